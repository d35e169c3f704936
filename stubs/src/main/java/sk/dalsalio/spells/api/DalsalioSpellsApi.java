// Stand-in for the DalsalioSpells API (sk.dalsalio.spells.api), written from DalsalioHUD's calls.
package sk.dalsalio.spells.api;

import org.bukkit.entity.Player;

public interface DalsalioSpellsApi {
    void setResource(Player player, String resource, double amount);

    void addResource(Player player, String resource, double amount);

    Stats getStats(Player player);

    void setStats(Player player, Stats stats);

    record Stats(int strength, int agility, int manaControl, int stealth, int nature) {
    }
}
