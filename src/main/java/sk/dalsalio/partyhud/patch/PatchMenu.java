package sk.dalsalio.partyhud.patch;

/** Menu ids for the patch GUI. */
public enum PatchMenu {
    /**
     * Each constant names one screen, stored in a PatchHolder.
     */
    INVITE_ONLINE_FROM_SELECT_SOURCE,
    INVITE_FRIENDS_FROM_SELECT_SOURCE,
    FRIENDS_ADD_FRIEND,
    MY_PARTY_V2,
    MY_PARTY_INVITE_FROM,
    MY_PARTY_INVITE_ONLINE,
    MY_PARTY_INVITE_FRIENDS
}
