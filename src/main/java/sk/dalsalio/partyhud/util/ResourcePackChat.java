/*
 * Handles a chat request by ignoring args and calling requestPack, with false, on DalsalioHUD's
 * avatars() for the sender.
 */
package sk.dalsalio.partyhud.util;

import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;

public final class ResourcePackChat {
  private ResourcePackChat() {}

  public static void handle(Player sender, String[] args) {
    if (sender == null) return;
    DalsalioHUD.getInstance().avatars().requestPack(sender, false);
  }
}
