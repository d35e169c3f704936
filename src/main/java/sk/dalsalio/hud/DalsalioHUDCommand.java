/*
 * Handles the HUD command and its tab completion. onCommand matches the first argument against
 * packcheck, reload, pack, layout, popup, packurl and several avatar-refresh spellings. Each
 * branch is gated on a permission and, where state is stored per player, on the sender being a
 * player, and results are reported as colored chat. Most subcommands are refused until pack
 * hosting is ready. Reload and pack share one path that requests a build and refreshes avatars in
 * its callback.
 */
package sk.dalsalio.hud;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.model.HudLayout;
import sk.dalsalio.hud.util.PackHostingSetup;

public class DalsalioHUDCommand implements CommandExecutor, TabCompleter {
   private final DalsalioHUD plugin;

   public DalsalioHUDCommand(DalsalioHUD plugin) {
      this.plugin = plugin;
   }

   /**
    * Runs as the build callback: avatar pack data is invalidated and, only when
    * resource-pack.local.enabled is true, every online player goes through join handling again.
    */
   private void rebuildAndRefreshAvatars() {
      this.plugin.packs().requestBuildWithCallback(() -> {
         this.plugin.avatars().invalidatePacks();
         if (this.plugin.cfg().getBoolean("resource-pack.local.enabled", false)) {
            for (Player player : Bukkit.getOnlinePlayers()) {
               this.plugin.avatars().handleJoin(player);
            }
         }
      }, true);
   }

   public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
      // packcheck runs before the hosting gate so an admin can diagnose hosting that is not ready;
      // unlike later branches, this method sends no No permission line itself.
      if (args.length > 0 && args[0].equalsIgnoreCase("packcheck")) {
         if (!HudAccess.check(sender, "dalsalio.hud.admin")) {
            return true;
         }
         this.plugin.clientProfiles().describe(sender);
         // Single-pack mode runs its own check; otherwise the sender gets either the explanation
         // of unready hosting or a hint about the URL settings.
         if (this.plugin.singlePack() != null && this.plugin.singlePack().single()) {
            this.plugin.singlePack().check(sender);
         } else if (!PackHostingSetup.ready()) {
            PackHostingSetup.explain(sender);
         } else {
            sender.sendMessage(
               "Managed hosting is selected. Check resource-pack.static-url or local.base-url and a real generated ZIP URL. /enohud hud pack rebuilds it."
            );
         }

         return true;
      }

      // Without ready hosting only a buildable "pack" request may continue
      if ((args.length <= 0 || !args[0].equalsIgnoreCase("pack") || !PackHostingSetup.canBuild()) && !PackHostingSetup.ready()) {
         // For example, /enohud hud reload with hosting not ready ends here, while /enohud hud
         // pack passes when canBuild is true; once hosting is ready, every argument, including
         // none, passes.
         PackHostingSetup.explain(sender);
         return true;
      }

      if (args.length == 0) {
         sender.sendMessage(
            ChatColor.YELLOW
               + "/enohud hud reload | /enohud hud pack | /enohud hud packcheck | /enohud hud layout [name|list|reset] | /enohud hud popup <name> [args...] | /enohud hud packurl <set|reset|show> [url] | /enohud hud avatarrefresh"
         );
         return true;
      }

      // The configuration is reloaded first, so the rebuild is requested only after the reload has
      // run.
      if (args[0].equalsIgnoreCase("reload")) {
         if (!HudAccess.has(sender, "enorialshud.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
         }
         this.plugin.reloadAll(false);
         this.rebuildAndRefreshAvatars();
         sender.sendMessage(ChatColor.GREEN + "DalsalioHUD reloaded.");
         return true;
      }

      if (args[0].equalsIgnoreCase("pack")) {
         if (!HudAccess.has(sender, "enorialshud.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
         }
         // This only queues the rebuild; the success line reports the request, not a finished
         // pack.
         this.rebuildAndRefreshAvatars();
         sender.sendMessage(ChatColor.GREEN + "HUD pack rebuild queued.");
         return true;
      }

      if (args[0].equalsIgnoreCase("layout")) {
         if (!HudAccess.has(sender, "enorialshud.layout")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
         }
         // With no layout name, a player gets the layout GUI and the console gets the list of
         // layout keys.
         if (args.length == 1) {
            if (sender instanceof Player p) {
               this.plugin.renderer().openLayoutGui(p);
            } else {
               sender.sendMessage(
                  ChatColor.YELLOW
                     + "Layouts: "
                     + String.join(", ", this.plugin.layouts().getLayouts().stream().map(HudLayout::getKey).toList())
               );
            }
            return true;
         }
         if (args[1].equalsIgnoreCase("list")) {
            sender.sendMessage(
               ChatColor.YELLOW
                  + "Layouts: "
                  + String.join(", ", this.plugin.layouts().getLayouts().stream().map(HudLayout::getKey).toList())
            );
            return true;
         }
         // Reset clears the stored choice so the default layout applies. Because list and reset
         // are checked before the layout lookup, a layout keyed list or reset cannot be selected
         // here.
         if (args[1].equalsIgnoreCase("reset")) {
            if (sender instanceof Player p) {
               this.plugin.storage().clearLayout(p.getUniqueId());
               sender.sendMessage(ChatColor.YELLOW + "HUD layout reset to default.");
               return true;
            }
            sender.sendMessage(ChatColor.RED + "Only players.");
            return true;
         }
         // The name is validated before the player check, so the console still learns about
         // unknown layout names.
         if (!this.plugin.layouts().has(args[1])) {
            sender.sendMessage(ChatColor.RED + "Unknown layout: " + args[1]);
            sender.sendMessage(
               ChatColor.YELLOW
                  + "Layouts: "
                  + String.join(", ", this.plugin.layouts().getLayouts().stream().map(HudLayout::getKey).toList())
            );
            return true;
         }
         if (sender instanceof Player p) {
            this.plugin.storage().setLayout(p.getUniqueId(), args[1]);
            sender.sendMessage(ChatColor.GREEN + "HUD layout set to " + args[1] + ".");
            return true;
         }
         sender.sendMessage(ChatColor.RED + "Only players.");
         return true;
      }

      if (args[0].equalsIgnoreCase("popup")) {
         if (!HudAccess.check(sender, "dalsalio.hud.admin")) {
            return true;
         }
         if (sender instanceof Player p) {
            if (args.length < 2) {
               sender.sendMessage(ChatColor.RED + "Usage: /enohud hud popup <name> [args...]");
               return true;
            }
            // Everything after the popup name is forwarded: /enohud hud popup boss a b passes name
            // boss and args [a, b], and with only a name the array is empty.
            String[] popupArgs = new String[Math.max(0, args.length - 2)];
            if (popupArgs.length > 0) {
               System.arraycopy(args, 2, popupArgs, 0, popupArgs.length);
            }
            this.plugin.renderer().showPopup(p, args[1], popupArgs, 60L);
            return true;
         }
         sender.sendMessage(ChatColor.RED + "Only players.");
         return true;
      }

      if (args[0].equalsIgnoreCase("packurl")) {
         // The sender must be a player before the permission check because the override is stored
         // per player UUID; resource-pack.allow-player-url must also be enabled.
         if (!(sender instanceof Player p)) {
            sender.sendMessage(ChatColor.RED + "Only players.");
            return true;
         }
         if (!HudAccess.has(p, "enorialshud.packurl")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
         }
         if (!this.plugin.cfg().getBoolean("resource-pack.allow-player-url", false)) {
            sender.sendMessage(ChatColor.RED + "Player pack URL override is disabled.");
            return true;
         }
         if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /enohud hud packurl <set|reset|show> [url]");
            return true;
         }
         if (args[1].equalsIgnoreCase("show")) {
            String packUrl = this.plugin.storage().getPackUrl(p.getUniqueId());
            if (packUrl == null) {
               sender.sendMessage(ChatColor.YELLOW + "Pack URL: <server default>");
            } else {
               sender.sendMessage(ChatColor.YELLOW + "Pack URL: " + packUrl);
            }
            return true;
         }
         if (args[1].equalsIgnoreCase("reset")) {
            // Storing null removes the override, which show then reports as the server default.
            this.plugin.storage().setPackUrl(p.getUniqueId(), null);
            sender.sendMessage(ChatColor.GREEN + "Pack URL reset to server default.");
            return true;
         }
         if (args[1].equalsIgnoreCase("set")) {
            if (args.length < 3) {
               sender.sendMessage(ChatColor.RED + "Usage: /enohud hud packurl set <url>");
               return true;
            }
            this.plugin.storage().setPackUrl(p.getUniqueId(), args[2]);
            sender.sendMessage(ChatColor.GREEN + "Pack URL set to: " + args[2]);
            return true;
         }
      }

      // A packurl action other than show, reset or set also falls through to here. Five spellings
      // reach the avatar refresh: avatarrefresh, skinrefresh, refreshavatar, refreshskin and
      // avatar refresh; any other argument returns true with no reply.
      if (!args[0].equalsIgnoreCase("avatarrefresh")
         && !args[0].equalsIgnoreCase("skinrefresh")
         && !args[0].equalsIgnoreCase("refreshavatar")
         && !args[0].equalsIgnoreCase("refreshskin")
         && (!args[0].equalsIgnoreCase("avatar") || args.length < 2 || !args[1].equalsIgnoreCase("refresh"))) {
         return true;
      }

      if (sender instanceof Player p) {
         if (!HudAccess.has(p, "enorialshud.avatarrefresh")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
         }
         // A false result from refreshAvatar is reported as a failure; otherwise the refresh is
         // only queued.
         if (!this.plugin.avatars().refreshAvatar(p)) {
            sender.sendMessage(ChatColor.RED + "Avatar refresh failed.");
            return true;
         }
         sender.sendMessage(ChatColor.GREEN + "Avatar refresh queued. The HUD updates without reloading its resource pack.");
         return true;
      }
      sender.sendMessage(ChatColor.RED + "Only players.");
      return true;
   }

   /**
    * Suggestions are fixed lists plus layout keys, filtered neither by what has been typed nor by
    * permission; packcheck and the alternate refresh spellings are not offered.
    */
   public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
      ArrayList<String> out = new ArrayList<>();
      if (args.length == 1) {
         out.add("reload");
         out.add("pack");
         out.add("layout");
         out.add("popup");
         out.add("packurl");
         out.add("avatarrefresh");
         out.add("avatar");
      }

      if (args.length == 2 && args[0].equalsIgnoreCase("layout")) {
         out.add("list");
         out.add("reset");

         for (HudLayout l : this.plugin.layouts().getLayouts()) {
            out.add(l.getKey());
         }
      }

      if (args.length == 2 && args[0].equalsIgnoreCase("packurl")) {
         out.add("set");
         out.add("reset");
         out.add("show");
      }

      if (args.length == 2 && args[0].equalsIgnoreCase("avatar")) {
         out.add("refresh");
      }

      return out;
   }
}
