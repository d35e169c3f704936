package sk.dalsalio.hud.protocol;

import sk.dalsalio.common.pack.ResourcePackGuard;
import sk.dalsalio.hud.DalsalioHUD;

/** Resource pack guard for the main HUD pack. */
public final class PackLoadGuard extends ResourcePackGuard {
  public PackLoadGuard(DalsalioHUD hud) {
    // Shares the pack id constant with VanillaBars, so both refer to one pack.
    super(hud, VanillaBars.MAIN_PACK_ID);
  }
}
