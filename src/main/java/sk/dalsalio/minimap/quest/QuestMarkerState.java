/*
 * Quest marker states, each with an icon name and a priority; only UNAVAILABLE is hidden, and
 * ACTIVE, INCOMPLETE and COMPLETE stay on the map edge.
 */
package sk.dalsalio.minimap.quest;

import java.util.List;

public enum QuestMarkerState {
    UNAVAILABLE("quest_unavailable", 10),
    AVAILABLE("quest_available", 20),
    DAILY("quest_daily", 20),
    INCOMPLETE("quest_incomplete", 30),
    ACTIVE("quest_active", 40),
    COMPLETE("quest_complete", 50);

    private final String icon;
    private final int priority;

    QuestMarkerState(String icon, int priority) {
        this.icon = icon;
        this.priority = priority;
    }

    public String icon() { return icon; }
    public int priority() { return priority; }
    public boolean visibleOnMap() { return this != UNAVAILABLE; }
    public boolean keepOnMapEdge() { return this == ACTIVE || this == INCOMPLETE || this == COMPLETE; }

    /**
     * Uses the bundled defaults only, not a Store's reloaded mapping, and resolves without an
     * owner package.
     */
    public static QuestMarkerState fromLines(List<String> lines) {
        return QuestMarkerMappings.defaults().fromLines(lines);
    }
}
