// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import net.minecraft.network.protocol.Packet;

/** The "packet_handler" of a client connection; its channel is {@code k}. */
public class NetworkManager extends SimpleChannelInboundHandler<Packet<?>> {
    public Channel k;

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        this.k = context.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
    }

    public void sendPacket(Packet<?> packet) {
        if (k == null) {
            throw new IllegalStateException("connection has no channel");
        }
        k.writeAndFlush(packet);
    }
}
