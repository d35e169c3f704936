// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.conversation;

import org.betonquest.betonquest.api.text.Text;

public class ConversationData {
    private final PublicData publicData;

    public ConversationData(PublicData publicData) {
        this.publicData = publicData;
    }

    public PublicData getPublicData() {
        return publicData;
    }

    public record PublicData(Text quester) {
    }
}
