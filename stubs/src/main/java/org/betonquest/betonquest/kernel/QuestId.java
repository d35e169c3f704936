// Stand-in for BetonQuest (its identifiers), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel;

import java.util.Map;
import java.util.Objects;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.identifier.ActionIdentifier;
import org.betonquest.betonquest.api.identifier.CompassIdentifier;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.identifier.Identifier;
import org.betonquest.betonquest.api.identifier.JournalEntryIdentifier;
import org.betonquest.betonquest.api.identifier.NpcIdentifier;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;

/** "[!][package>]name": an entry of a package section (actions, conditions, objectives, journal, …). */
final class QuestId implements ActionIdentifier, ConditionIdentifier, ObjectiveIdentifier, JournalEntryIdentifier,
        CompassIdentifier, ConversationIdentifier, NpcIdentifier {
    private static final Map<Class<?>, String> SECTIONS = Map.of(ActionIdentifier.class, "actions",
            ConditionIdentifier.class, "conditions", ObjectiveIdentifier.class, "objectives",
            JournalEntryIdentifier.class, "journal", CompassIdentifier.class, "compasses",
            ConversationIdentifier.class, "conversations", NpcIdentifier.class, "npcs");

    private final Class<? extends Identifier> kind;
    private final QuestPackage pack;
    private final String name;
    private final boolean inverted;

    private QuestId(Class<? extends Identifier> kind, QuestPackage pack, String name, boolean inverted) {
        this.kind = kind;
        this.pack = pack;
        this.name = name;
        this.inverted = inverted;
    }

    /** Parses the input relative to the source package (or with its own "package>"); the entry must exist. */
    static QuestId parse(QuestCore core, Class<? extends Identifier> kind, QuestPackage source, String input)
            throws QuestException {
        String raw = input == null ? "" : input.strip();
        boolean inverted = kind == ConditionIdentifier.class && raw.startsWith("!");
        if (inverted) raw = raw.substring(1);
        int split = raw.indexOf('>');
        if (split < 0 && source == null) split = raw.indexOf('.');
        QuestPackage pack = split < 0 ? source : core.getPackages().get(raw.substring(0, split));
        String name = raw.substring(split + 1);
        if (pack == null) throw new QuestException("No package for '" + input + "'");
        String section = SECTIONS.get(kind);
        if (name.isEmpty() || !pack.getConfig().contains(section + "." + name)) {
            throw new QuestException("'" + name + "' is not defined in " + section + " of package " + pack.getQuestPath());
        }
        return new QuestId(kind, pack, name, inverted);
    }

    @Override
    public QuestPackage getPackage() {
        return pack;
    }

    @Override
    public String get() {
        return name;
    }

    @Override
    public String getFull() {
        return pack.getQuestPath() + ">" + name;
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public String readRawInstruction() throws QuestException {
        String raw = pack.getConfig().getString("npcs." + name);
        if (raw == null) throw new QuestException("No NPC " + getFull());
        return raw;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QuestId id && id.kind == kind && id.inverted == inverted && id.getFull().equals(getFull());
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, getFull(), inverted);
    }

    @Override
    public String toString() {
        return (inverted ? "!" : "") + getFull();
    }
}
