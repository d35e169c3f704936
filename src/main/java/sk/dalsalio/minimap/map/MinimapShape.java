/*
 * Two outline constants, saved by name in preset strings.
 */
package sk.dalsalio.minimap.map;

public enum MinimapShape {CIRCLE, SQUARE}
