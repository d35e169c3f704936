/*
 * Public contract other plugins use to check modes, set a player's mode, start or stop that
 * player's navigation, and manage per-player quest route buttons.
 */
package sk.dalsalio.gps.api;

import java.util.Map;

import org.bukkit.entity.Player;

import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.nav.RouteDescriptor;

public interface DalsalioGpsApi {
    String apiVersion();

    boolean isModeEnabled(NavigationMode mode);
    NavigationMode getPlayerMode(Player player);
    void setPlayerMode(Player player, NavigationMode mode);

    boolean hasActiveNavigation(Player player);
    boolean stopNavigation(Player player, String source);

    /**
     * There are three ways to start: by target type and id, with an added explicit mode and source
     * tag, or from a prebuilt RouteDescriptor.
     */
    boolean startNavigation(Player player, GpsTargetType targetType, String targetId);
    boolean startNavigation(Player player, GpsTargetType targetType, String targetId, NavigationMode mode, String source);
    boolean startNavigation(Player player, RouteDescriptor descriptor, NavigationMode mode, String source);

    /**
     * Buttons are identified by routeId, which is also the key type of the map returned by
     * getQuestRouteButtons.
     */
    boolean addQuestRouteButton(Player player, String routeId, String displayName, GpsTargetType targetType, String targetId);
    boolean addQuestRouteButton(Player player, String routeId, String displayName, GpsTargetType targetType, String targetId, NavigationMode mode, String source);
    boolean removeQuestRouteButton(Player player, String routeId);
    int clearQuestRouteButtons(Player player);
    Map<String, GpsQuestRoute> getQuestRouteButtons(Player player);
}
