// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.inventory;

/** A menu type; the stand-in keeps only the chest types and their registry names. */
public class Containers<T extends Container> {
    public static final Containers<Container> a = new Containers<>("minecraft:generic_9x1");
    public static final Containers<Container> b = new Containers<>("minecraft:generic_9x2");
    public static final Containers<Container> c = new Containers<>("minecraft:generic_9x3");
    public static final Containers<Container> d = new Containers<>("minecraft:generic_9x4");
    public static final Containers<Container> e = new Containers<>("minecraft:generic_9x5");
    public static final Containers<Container> f = new Containers<>("minecraft:generic_9x6");
    /** HOPPER */
    public static final Containers<Container> p = new Containers<>("minecraft:hopper");

    private final String key;

    private Containers(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
