// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectList;

public class PacketPlayOutEntityEffect implements Packet<PacketListenerPlayOut> {
    private static final int FLAG_AMBIENT = 1;
    private static final int FLAG_VISIBLE = 2;
    private static final int FLAG_SHOW_ICON = 4;

    private final int a;
    private final byte b;
    private final byte c;
    private final int d;
    private final byte e;

    public PacketPlayOutEntityEffect(int entityId, MobEffect effect) {
        this.a = entityId;
        this.b = (byte) (MobEffectList.getId(effect.getMobEffect()) & 0xff);
        this.c = (byte) (effect.getAmplifier() & 0xff);
        this.d = Math.min(effect.getDuration(), 32767);
        byte flags = 0;
        if (effect.isAmbient()) flags |= FLAG_AMBIENT;
        if (effect.isShowParticles()) flags |= FLAG_VISIBLE;
        if (effect.isShowIcon()) flags |= FLAG_SHOW_ICON;
        this.e = flags;
    }

    /** getEntityId */
    public int c() {
        return a;
    }

    /** getEffectId */
    public byte d() {
        return b;
    }

    /** getEffectAmplifier */
    public byte e() {
        return c;
    }

    /** getEffectDurationTicks */
    public int f() {
        return d;
    }

    /** isEffectVisible */
    public boolean g() {
        return (e & FLAG_VISIBLE) == FLAG_VISIBLE;
    }

    /** isEffectAmbient */
    public boolean h() {
        return (e & FLAG_AMBIENT) == FLAG_AMBIENT;
    }

    /** effectShowsIcon */
    public boolean i() {
        return (e & FLAG_SHOW_ICON) == FLAG_SHOW_ICON;
    }
}
