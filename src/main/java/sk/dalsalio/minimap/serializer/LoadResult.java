/*
 * Lists three possible results of a load, named by their constants.
 */
package sk.dalsalio.minimap.serializer;

public enum LoadResult {
    SUCCESS, CONFIG_NOT_EXISTS, BACKUP_PREFERRED,
}
