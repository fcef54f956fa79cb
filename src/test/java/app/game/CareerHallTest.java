/*
 * Checks that a character sent to a table by his conversation keeps acting at it: after Vinny
 * answers Tricky on day one, Tricky's index is the first link of a node whose label ends in
 * .replay, that node's state reaches 3 and then 2, and his animation index is 5.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerHallTest {

    @Test
    public void aCharacterSentToATableKeepsPlayingItsReplay() {
        CareerDayTest.enterDayOne();
        CareerDayTest.talkTo(17);
        CareerDayTest.answer("WHO ARE YOU?");
        CareerDayTest.answer("COOL");
        int tricky = VenueScreen.indexOfCharacter(17);
        int node = VenueScreen.nodeOf(tricky);
        assertTrue("Tricky has a table", node != -1);
        assertEquals(tricky, VenueScreen.nodeLinks[node][0]);
        assertTrue(VenueScreen.nodeLabels[node].endsWith(".replay"));
        Midlet.waitFor("Tricky to walk to the cue ball", () -> VenueScreen.nodeState[node] == 3);
        Midlet.waitFor("the replay's shot from there", () -> VenueScreen.nodeState[node] == 2);
        assertEquals("Tricky shoots", 5, VenueScreen.animIndex[tricky]);
    }
}
