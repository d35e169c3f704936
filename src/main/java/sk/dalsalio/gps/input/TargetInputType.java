/*
 * Kinds of built-in chat prompt, each with its own prompt text, permission and handler.
 */
package sk.dalsalio.gps.input;

public enum TargetInputType {
    PLAYER,
    MOB,
    LOCATION,
    NPC,
    BLOCK
}
