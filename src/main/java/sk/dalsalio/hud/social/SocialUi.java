/*
 * Builds the Adventure components used as titles for invite and trade inventories, drawn from
 * custom pack fonts and placed by pixel offsets. Every piece goes through at(), which adds equal
 * and opposite spaces around the element, so each is placed by its own left value. The player's
 * stored theme id selects the font families for art, headings, locks and buttons. Text is limited
 * to printable ASCII and shortened with ".." to fit widths measured by the pack's font metrics.
 */
package sk.dalsalio.hud.social;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.util.HudFontMetrics;
import sk.dalsalio.hud.util.SpaceUtil;

public final class SocialUi {
    private final DalsalioHUD hud;

    public SocialUi(DalsalioHUD hud) {
        this.hud = hud;
    }

    public Component background(Player player, boolean trade) {
        // The prefix is "trade_" or "invite_" followed by the theme id, and names the font family
        // for the tiles.
        var prefix = (trade ? "trade_" : "invite_") + hud.storage().theme(player.getUniqueId()).id();
        var image = Component.empty().color(NamedTextColor.WHITE);
        for (int row = 0; row < SocialArtwork.rows(trade); row++) {
            for (int column = 0; column < SocialArtwork.COLUMNS; column++) {
                // The tile at row r, column c uses glyph 0xef70 + r*COLUMNS + c and sits at LEFT +
                // c*TILE. Row 1, column 2 is glyph 0xef70 + COLUMNS + 2.
                image = image.append(at(LegacyText.font(
                    Component.text((char) (0xef70 + row * SocialArtwork.COLUMNS + column)),
                    Key.key("dalsalio:social/" + prefix)), SocialArtwork.LEFT + column * SocialArtwork.TILE));
            }
        }
        return image;
    }

    private Component at(Component image, int left) {
        // With left 20 this gives space(12), the element, then space(-12).
        return SpaceUtil.space(left - 8)
            .append(hud.packs().registry().metrics().neutral(image))
            .append(SpaceUtil.space(8 - left));
    }

    /**
     * slice picks the font "text_<slice>"; the invite detail uses slice 61, which gives
     * dalsalio:social/text_61.
     */
    public Component text(String value, int centre, int slice, int width, int color) {
        return text(value, centre, width, color, Key.key("dalsalio:social/text_" + slice));
    }

    public Component status(Player player, String text, int centre, int color, boolean enabled) {
        // The field is 70 wide, and 11 of that goes to the lock glyph from the 27 lock family.
        return lockText(player, text, centre, 70, color, enabled, 27, 11, Key.key("dalsalio:social/status"));
    }

    public Component action(Player player, String text, int color, boolean enabled) {
        return lockText(player, text, 43, 66, color, enabled, 111, 15, Key.key("dalsalio:social/text_113"));
    }

    private Component lockText(Player player, String text, int centre, int field, int color,
                               boolean enabled, int lock, int lockWidth, Key font) {
        // The label only gets what the lock leaves; for action() that is 66 - 15 = 51.
        var label = fitted(text, field - lockWidth, color, font);
        // This sets the left edge of the lock-plus-label group so the group centres on centre. For
        // example, centre 43, label centre 20 and lock 15 give round(15.5) = 16: the lock sits at
        // 16 and the label at 31.
        int box = Math.round(centre - hud.packs().registry().metrics().measure(label).center() - lockWidth / 2F);
        var lockImage = LegacyText.font(Component.text(enabled ? '\uefb1' : '\uefb2'),
            Key.key("dalsalio:social/locks_" + hud.storage().theme(player.getUniqueId()).id() + "_" + lock))
            .color(NamedTextColor.WHITE);
        return at(lockImage, box).append(at(label, box + lockWidth));
    }

    private Component text(String value, int centre, int width, int color, Key font) {
        var label = fitted(value, width, color, font);
        // Subtracting the measured centre of the label puts its visual centre on centre.
        return at(label, centre - Math.round(hud.packs().registry().metrics().measure(label).center()));
    }

    private Component fitted(String value, int width, int color, Key font) {
        var metrics = hud.packs().registry().metrics();
        // Any character outside space to tilde becomes "?".
        String safe = value.replaceAll("[^\\x20-\\x7e]", "?");
        // Only an over-wide string is cut. Characters are dropped from the end until safe + ".."
        // fits, possibly down to empty, and then ".." is appended.
        if (metrics.measure(LegacyText.font(Component.text(safe), font)).advance() > width) {
            while (!safe.isEmpty() && metrics.measure(LegacyText
                .font(Component.text(safe + ".."), font)).advance() > width) {
                safe = safe.substring(0, safe.length() - 1);
            }
            safe += "..";
        }
        return LegacyText.font(Component.text(safe), font)
            .color(TextColor.color(color));
    }

    public Component invite(Player player, String kind, String name, String detail) {
        return TextCompat.shadow(background(player, false)
            .append(heading(player, kind.equals("PARTY INVITATION") ? "party" : "request"))
            .append(playerName(player, name, 44))
            .append(text(detail, 88, 61, 155, 0xc3ccd2))
            .append(text("ACCEPT", 43, 91, 60, 0xc5f2ac))
            .append(text("DECLINE", 133, 91, 60, 0xffb4b4)), 0);
    }

    public Component money(String value, int center) {
        var amount = LegacyText.font(Component.text(value),
            Key.key("dalsalio:social/money")).color(TextColor.color(0xffdb89));
        var bounds = hud.packs().registry().metrics().measure(amount);
        // Amounts wider than 68 are rejected with an exception instead of being shortened, so
        // callers must keep them short.
        if (bounds.advance() > 68F) {
            throw new IllegalArgumentException("Money amount cannot fit in the trade window.");
        }
        return at(amount, center - Math.round(bounds.center()));
    }

    public Component trade(Player player, String name) {
        return TextCompat.shadow(background(player, true)
            .append(heading(player, "trade")).append(playerName(player, name, 17)), 0);
    }

    private Component playerName(Player player, String value, int top) {
        var name = LegacyText.font(Component.text(
            value.replaceAll("[^\\x20-\\x7e]", "?")), Key.key("dalsalio:social/name_" + top))
            .decorate(TextDecoration.BOLD)
            .color(TextColor.color(SocialArtwork.accent(hud.storage().theme(player.getUniqueId()))));
        // Centres the name on x = 88; top only selects the font, for example name_44 for invites
        // and name_17 for trades.
        int home = 88 - Math.round(hud.packs().registry().metrics().measure(name).center());
        return at(Component.empty().append(name), home);
    }

    private Component heading(Player player, String kind) {
        var headings = Component.empty().color(NamedTextColor.WHITE);
        var family = Key.key("dalsalio:social/heading_" + hud.storage().theme(player.getUniqueId()).id()
            + "_" + kind);
        // Four heading glyphs, 0xefc0 to 0xefc3, placed at 8, 48, 88 and 128.
        for (int i = 0; i < 4; i++) {
            headings = headings.append(at(LegacyText.font(Component.text((char) (0xefc0 + i)),
                family), 8 + 40 * i));
        }
        return headings;
    }

    public Component stateButton(Player player, String state) {
        var button = LegacyText.font(Component.text('\uefb0'), Key.key("dalsalio:social/state_"
            + hud.storage().theme(player.getUniqueId()).id() + "_" + state));
        return at(button, 5).color(NamedTextColor.WHITE);
    }
}
