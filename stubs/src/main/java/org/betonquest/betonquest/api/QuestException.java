// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api;

public class QuestException extends Exception {
    private static final long serialVersionUID = 1L;

    public QuestException(String message) {
        super(message);
    }

    public QuestException(String message, Throwable cause) {
        super(message, cause);
    }
}
