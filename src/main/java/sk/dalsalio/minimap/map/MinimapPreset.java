/*
 * Snapshots a minimap's display settings, copies them back onto a minimap, and turns them into and
 * out of a pipe-separated string. capture reads every setting from a Minimap, and apply writes
 * them back. The first five fields are always written; each of the others is written only when
 * non-null, so a preset missing a value leaves the minimap's current value alone. serialize writes
 * fourteen fields. deserialize accepts five or more, sets any missing trailing fields to null, and
 * returns null for input it cannot parse.
 */
package sk.dalsalio.minimap.map;

import sk.dalsalio.minimap.radar.RadarCategory;

public record MinimapPreset(MinimapScreenPosition position, MinimapSize size, MinimapShape shape, boolean dangerRingEnabled, boolean fogStylingEnabled, Boolean coordinatesEnabled, Integer frameStyle, Integer colorProfile, Boolean combatZoomEnabled, Boolean radarMasterEnabled, Boolean radarAggressiveEnabled, Boolean radarNeutralEnabled, Boolean radarFriendlyEnabled, Integer zoomLevel) {
    /**
     * Leaves zoomLevel null, so apply keeps the minimap's existing zoom.
     */
    public MinimapPreset(MinimapScreenPosition position, MinimapSize size, MinimapShape shape, boolean dangerRingEnabled, boolean fogStylingEnabled, Boolean coordinatesEnabled, Integer frameStyle, Integer colorProfile, Boolean combatZoomEnabled, Boolean radarMasterEnabled, Boolean radarAggressiveEnabled, Boolean radarNeutralEnabled, Boolean radarFriendlyEnabled) {
        this(position, size, shape, dangerRingEnabled, fogStylingEnabled, coordinatesEnabled, frameStyle, colorProfile, combatZoomEnabled, radarMasterEnabled, radarAggressiveEnabled, radarNeutralEnabled, radarFriendlyEnabled, null);
    }

    /**
     * Sets every optional setting to null, so apply changes only position, size, shape and the two
     * styling flags.
     */
    public MinimapPreset(MinimapScreenPosition position, MinimapSize size, MinimapShape shape, boolean dangerRingEnabled, boolean fogStylingEnabled) {
        this(position, size, shape, dangerRingEnabled, fogStylingEnabled, null, null, null, null, null, null, null, null);
    }
    public static MinimapPreset capture(Minimap minimap) {
        return new MinimapPreset(minimap.screenPosition(), minimap.size(), minimap.shape(), minimap.dangerRingEnabled(), minimap.fogStylingEnabled(), minimap.coordinatesEnabled(), minimap.frameStyle(), minimap.colorProfile(), minimap.combatZoomEnabled(), minimap.radarMasterEnabled(), minimap.radarEnabled(RadarCategory.AGGRESSIVE), minimap.radarEnabled(RadarCategory.NEUTRAL), minimap.radarEnabled(RadarCategory.FRIENDLY), minimap.zoomLevel());
    }

    public void apply(Minimap minimap) {
        minimap.screenPosition(position);
        minimap.size(size);
        minimap.shape(shape);
        minimap.dangerRingEnabled(dangerRingEnabled);
        minimap.fogStylingEnabled(fogStylingEnabled);
        // Skips each nullable setting when it is absent.
        if (coordinatesEnabled != null) minimap.coordinatesEnabled(coordinatesEnabled);
        if (frameStyle != null) minimap.frameStyle(frameStyle);
        if (colorProfile != null) minimap.colorProfile(colorProfile);
        if (combatZoomEnabled != null) minimap.combatZoomEnabled(combatZoomEnabled);
        if (radarMasterEnabled != null) minimap.radarMasterEnabled(radarMasterEnabled);
        if (radarAggressiveEnabled != null) minimap.radarEnabled(RadarCategory.AGGRESSIVE, radarAggressiveEnabled);
        if (radarNeutralEnabled != null) minimap.radarEnabled(RadarCategory.NEUTRAL, radarNeutralEnabled);
        if (radarFriendlyEnabled != null) minimap.radarEnabled(RadarCategory.FRIENDLY, radarFriendlyEnabled);
        if (zoomLevel != null) minimap.zoomLevel(zoomLevel);
    }

    private static String value(Object object) {
        // A null becomes an empty field, a Boolean becomes "1" or "0", and anything else uses
        // toString. For example, coordinatesEnabled true gives "1" and frameStyle null gives "".
        return object == null ? "" : object instanceof Boolean bool ? bool ? "1" : "0" : object.toString();
    }

    public String serialize() {
        // If every optional field is null, the output is "LEFT|SMALL|CIRCLE|1|0|||||||||": five
        // filled fields followed by nine empty ones.
        return position.name() + "|" + size.name() + "|" + shape.name() + "|" + (dangerRingEnabled ? "1" : "0") + "|" + (fogStylingEnabled ? "1" : "0") + "|" + String.join("|", value(coordinatesEnabled), value(frameStyle), value(colorProfile), value(combatZoomEnabled), value(radarMasterEnabled), value(radarAggressiveEnabled), value(radarNeutralEnabled), value(radarFriendlyEnabled), value(zoomLevel));
    }

    public static MinimapPreset deserialize(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // The -1 limit keeps trailing empty fields, so "LEFT|SMALL|CIRCLE|1|" still splits into
        // five parts instead of four.
        String[] parts = raw.split("\\|", -1);
        // Fewer than five fields cannot fill the required settings.
        if (parts.length < 5) return null;
        try {
            // A boolean field is true only for "1" or a case-insensitive "true"; any other text is
            // false. Unknown enum names from valueOf, and bad numbers from Integer.valueOf
            // (NumberFormatException extends IllegalArgumentException), both end in the catch
            // below.
            return new MinimapPreset(MinimapScreenPosition.valueOf(parts[0]), MinimapSize.valueOf(parts[1]), MinimapShape.valueOf(parts[2]), "1".equals(parts[3]) || "true".equalsIgnoreCase(parts[3]), "1".equals(parts[4]) || "true".equalsIgnoreCase(parts[4]), bool(parts, 5), number(parts, 6), number(parts, 7), bool(parts, 8), bool(parts, 9), bool(parts, 10), bool(parts, 11), bool(parts, 12), number(parts, 13));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Returns null when the field is past the end or blank, so the matching setting is left
     * unchanged on apply.
     */
    private static Boolean bool(String[] parts, int index) {
        return index >= parts.length || parts[index].isBlank() ? null : "1".equals(parts[index]) || "true".equalsIgnoreCase(parts[index]);
    }

    private static Integer number(String[] parts, int index) {
        // Text that is not a number throws here, and deserialize turns that into a null preset.
        return index >= parts.length || parts[index].isBlank() ? null : Integer.valueOf(parts[index]);
    }
}
