// Stand-in for Mojang Brigadier (com.mojang.brigadier), written from DalsalioHUD's calls.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getRemainingLength();

    int getTotalLength();

    int getCursor();

    String getRead();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
