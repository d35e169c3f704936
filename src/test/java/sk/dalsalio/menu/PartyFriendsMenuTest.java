/*
 * Drives the party and friends menus for Alice, an operator, and Bob, who is not, through clicks
 * and chat lines. Each step checks a player's window title or the message sent to the other
 * player. The party test invites Bob and removes him, lets him rejoin from the open parties list,
 * and has Alice hand the lead to him. The friends test sends a request through a chat prompt,
 * accepts it from Bob's request card, and removes the friend again.
 */
package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;

import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;

/** J20: party menus (manage, members promote/kick, invite, open parties, find party) and friends menus. */
class PartyFriendsMenuTest extends MenuFixture {
    @Test
    void partyIsCreatedInvitedKickedJoinedAndHandedOver() {
        server = TestServer.start(folder);
        run(server, "join Alice op", "join Bob", "Alice: /enohud party", "click Alice 28", "click Alice 32", "click Alice 28");
        assertTitle("Alice", "MANAGE PARTY Members 1 players Invite player Leave party");
        // The invite card opens a name prompt, and a name with a space and '!' breaks its 1 to 16
        // letter rule.
        assertTrue(run(server, "click Alice 32", "Alice: no such!").contains("Use 1 to 16 letters"));
        assertTrue(run(server, "Alice: Bob").contains("(to Bob) [Party] You have been invited by Alice"));
        run(server, "Bob: /enohud party accept", "Alice: /enohud party", "click Alice 28", "click Alice 28");
        assertTitle("Alice", "PARTY MEMBERS Alice Leader Bob Back");
        run(server, "click Alice 32");
        assertTitle("Alice", "BOB Bob Member Make leader Remove member");
        // On Bob's page the third card removes him, so the list goes back to Alice alone.
        run(server, "click Alice 57");
        assertTitle("Alice", "PARTY MEMBERS Alice Leader Back");

        run(server, "Bob: /enohud party", "click Bob 28", "click Bob 57");
        assertTitle("Bob", "OPEN PARTIES Alice Back");
        // The single card in OPEN PARTIES joins Alice's party, and Alice gets the message.
        assertTrue(run(server, "click Bob 40").contains("(to Alice) [Party] Bob joined the party."));
        // Choosing Bob and then his second card makes him leader, which the member list shows as
        // Bob Leader.
        run(server, "Alice: /enohud party", "click Alice 28", "click Alice 28", "click Alice 32", "click Alice 32");
        assertTitle("Alice", "PARTY MEMBERS Alice Bob Leader Back");
        run(server, "Alice: /enohud party", "click Alice 57");
        assertTitle("Alice", "FIND PARTY");
    }

    @Test
    void friendIsRequestedAcceptedListedAndRemoved() {
        server = TestServer.start(folder);
        run(server, "join Alice op", "join Bob", "Alice: /enohud friends", "click Alice 40");
        assertTrue(run(server, "Alice: Bo b").contains("Use 1 to 16 letters"));
        assertTrue(run(server, "Alice: Bob").contains("Friend request sent to Bob."));
        run(server, "Bob: /enohud friends");
        assertTitle("Bob", "FRIENDS Add friend Request Alice Back");
        run(server, "click Bob 41");
        assertTitle("Bob", "ALICE Accept Decline");
        // The first of Bob's two cards accepts the request, and Alice is told.
        assertTrue(run(server, "click Bob 37").contains("(to Alice) Bob accepted your friend request."));
        run(server, "Alice: /enohud friends");
        assertTitle("Alice", "FRIENDS Add friend Bob Online Back");
        run(server, "click Alice 41");
        assertTitle("Alice", "BOB Invite to party Remove friend");
        // The second card on Bob's page removes him, which leaves only the add card and Back.
        run(server, "click Alice 41");
        assertTitle("Alice", "FRIENDS Add friend Back");
    }
}
