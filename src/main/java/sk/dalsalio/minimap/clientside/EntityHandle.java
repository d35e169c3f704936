package sk.dalsalio.minimap.clientside;

/**
 * Opaque entity handle.
 *
 * @param entity platform-specific entity or entity metadata
 * @param <E>    platform-specific entity type
 */
public record EntityHandle<E>(E entity) {}
