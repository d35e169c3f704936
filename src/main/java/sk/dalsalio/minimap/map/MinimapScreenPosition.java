/*
 * Two screen-side constants, saved by name in preset strings.
 */
package sk.dalsalio.minimap.map;

public enum MinimapScreenPosition {LEFT, RIGHT}
