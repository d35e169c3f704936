// Stand-in for the Citizens API (net.citizensnpcs.api), written from DalsalioHUD's calls.
package net.citizensnpcs.api.trait;

public abstract class Trait {
    private final String name;

    protected Trait(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
