/*
 * Bridges the HUD API to BetonQuest and to the HUD's own quest log and quest markers. Quest log
 * calls degrade to false or an empty list when the HUD's BetonQuest integration or its quest log
 * is absent. Conversation calls go through BetonQuest's own API and turn its QuestException into
 * unchecked exceptions for callers.
 */
package sk.dalsalio.hud.api;

import java.util.List;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.betonquest.HudBetonQuest;
import sk.dalsalio.minimap.quest.BetonQuestMarkers;

final class HudBqApi {
    /**
     * Refreshes the log before searching, so a freshly accepted quest can be found; an unknown key
     * returns false rather than throwing.
     */
    static boolean track(DalsalioHUD hud, Player player, String key) {
        HudBetonQuest betonQuest = hud.betonQuest();
        if (betonQuest == null || betonQuest.questLog() == null) {
            return false;
        }
        try {
            betonQuest.questLog().refresh(player);
            if (betonQuest.questLog().entries(player).stream().noneMatch(entry -> entry.key().equals(key))) {
                return false;
            }
            betonQuest.questLog().select(player, key);
            return true;
        } catch (QuestException exception) {
            throw new IllegalStateException("Cannot select BetonQuest quest", exception);
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot select BetonQuest quest", exception);
        }
    }


    static List<HudTypes.Quest> quests(DalsalioHUD hud, Player player) {
        HudBetonQuest betonQuest = hud.betonQuest();
        if (betonQuest == null || betonQuest.questLog() == null) {
            return List.of();
        }
        // Converts each entry to an immutable API record, in the log's order.
        return betonQuest.questLog().entries(player).stream().map(entry -> new HudTypes.Quest(
                entry.key(), entry.title(), entry.objective(), entry.accepted(), entry.tracked())).toList();
    }

    /**
     * The quest log and the map markers are refreshed independently; either one may be missing.
     */
    static void refresh(DalsalioHUD hud, Player player) {
        try {
            HudBetonQuest betonQuest = hud.betonQuest();
            if (betonQuest != null && betonQuest.questLog() != null) {
                betonQuest.questLog().refresh(player);
            }
            BetonQuestMarkers markers = BetonQuestMarkers.get();
            if (markers != null) {
                markers.refresh(player);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot refresh BetonQuest projection", exception);
        }
    }

    static boolean start(Player player, String key, Location location) {
        try {
            BetonQuestApi api = BetonQuest.getInstance().getBetonQuestApi();
            // A player without an online profile makes orElseThrow throw NoSuchElementException,
            // which is not caught here.
            OnlineProfile profile = api.profiles()
                    .getProfile(player)
                    .getOnlineProfile()
                    .orElseThrow();
            ConversationIdentifier identifier = api.identifiers()
                    .getFactory(ConversationIdentifier.class)
                    .parseIdentifier(null, key);
            // An already running conversation, or one BetonQuest refuses, returns false instead of
            // replacing it.
            if (api.conversations().hasActive(profile)
                    || !api.conversations().canStart(profile, identifier)) {
                return false;
            }
            api.conversations().start(profile, identifier, location, null);
            return true;
        } catch (QuestException exception) {
            throw new IllegalArgumentException("Unknown or invalid conversation: " + key, exception);
        }
    }

    /**
     * The HUD-rendered conversation is tried first; the native one is cancelled only if the HUD
     * had none.
     */
    static boolean cancel(DalsalioHUD hud, Player player) {
        if (hud.betonQuest() != null && hud.betonQuest().cancelConversation(player)) {
            return true;
        }
        BetonQuestApi api = BetonQuest.getInstance().getBetonQuestApi();
        OnlineProfile profile = api.profiles().getProfile(player);
        if (!api.conversations().hasActive(profile)) {
            return false;
        }
        api.conversations().cancel(profile.getOnlineProfile().orElseThrow());
        return true;
    }
}
