/*
 * Screen kinds a GuiHolder can carry as its type.
 */
package sk.dalsalio.partyhud.ui;

public enum GuiType {
  HUB,
  MAIN,
  CREATE_MODE,
  SELECT_SOURCE,
  OPEN_PARTIES,
  FRIENDS,
  ONLINE,
  INVITES,
  MY_PARTY,
  VOTE_KICK
}
