// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.item;

/** Server item stack; the stand-in carries a copy of a Bukkit stack instead of item, count and NBT. */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack b = new ItemStack(null);

    private final org.bukkit.inventory.ItemStack bukkit;

    public ItemStack(org.bukkit.inventory.ItemStack bukkit) {
        this.bukkit = bukkit == null ? null : bukkit.clone();
    }

    /**
     * Unlike the server, air counts as non-empty here.
     */
    public boolean isEmpty() {
        return this == b || bukkit == null || bukkit.getAmount() <= 0;
    }

    public org.bukkit.inventory.ItemStack getBukkitStack() {
        return bukkit == null ? null : bukkit.clone();
    }

    @Override
    public String toString() {
        return isEmpty() ? "EMPTY" : String.valueOf(bukkit);
    }
}
