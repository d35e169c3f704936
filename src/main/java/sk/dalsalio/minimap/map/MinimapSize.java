/*
 * Three size constants, saved by name in preset strings.
 */
package sk.dalsalio.minimap.map;

public enum MinimapSize {SMALL, MEDIUM, LARGE}
