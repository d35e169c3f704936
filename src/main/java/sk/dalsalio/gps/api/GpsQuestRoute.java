/*
 * One quest route button: its id, label, target, navigation mode and source tag.
 */
package sk.dalsalio.gps.api;

import sk.dalsalio.gps.NavigationMode;

public record GpsQuestRoute(
        String id,
        String displayName,
        GpsTargetType targetType,
        String targetValue,
        NavigationMode mode,
        String source
) {
}
