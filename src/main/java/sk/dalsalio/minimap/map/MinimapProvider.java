package sk.dalsalio.minimap.map;

import sk.dalsalio.minimap.clientside.ClientsideMinimapFactory;
import sk.dalsalio.minimap.clientside.MinimapPacketSender;
import sk.dalsalio.minimap.listener.MinimapListener;
import sk.dalsalio.minimap.map.icon.provider.MinimapIconProvider;

/** The services a minimap uses to build, draw and send its layers. */
public interface MinimapProvider {
    /**
     * Each accessor returns one of the services a minimap works with; none of them takes any
     * argument.
     */
    MinimapListener minimapListener();

    MinimapIconProvider iconProvider();

    ClientsideMinimapFactory clientsideMinimapFactory();

    MinimapPacketSender packetSender();
}
