// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.instruction.chain;

public interface NumberArgumentChain extends ArgumentChain<Number> {
    ArgumentChain<Number> inRange(Number min, Number maxExclusive);
}
