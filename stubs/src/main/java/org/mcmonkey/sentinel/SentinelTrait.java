// Stand-in for the Sentinel API (org.mcmonkey.sentinel), written from DalsalioHUD's calls.
package org.mcmonkey.sentinel;

import net.citizensnpcs.api.trait.Trait;

import org.mcmonkey.sentinel.targeting.SentinelTargetList;

public class SentinelTrait extends Trait {
    public SentinelTargetList allTargets = new SentinelTargetList();
    public SentinelTargetList allIgnores = new SentinelTargetList();

    public SentinelTrait() {
        super("sentinel");
    }
}
