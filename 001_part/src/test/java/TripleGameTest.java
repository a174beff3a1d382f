/*
 * Plays the triple-finding side game: start() presses the new-game button at a point taken from
 * the game's own layout fields, and triple() searches the hand so the test can click a valid
 * triple. The main test checks the clock stops while hidden, plays until no triple is left, then
 * checks the score report.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** TripleGame (3004) from the single games menu: 12 cards in 4 columns, the buttons right of them */
class TripleGameTest extends ClientHarness {

    static TripleGame start(GravonPanel panel) {
        TripleGame game = (TripleGame) startSingle(panel, 3004);
        waitFor("images", () -> game.ready3);
        paint(panel);
        // the first button: new game
        click(panel, game.originX + game.colX + game.buttonW / 2, game.originY + game.row1Y + game.buttonH / 2);
        assertTrue(game.playing);
        return game;
    }

    /** The slots of three cards whose four base-3 digits are each all equal or all different */
    static int[] triple(byte[] hand) {
        for (int a = 0; a < 12; a++)
            for (int b = a + 1; b < 12; b++)
                for (int c = b + 1; c < 12; c++) {
                    boolean triple = true;
                    // d runs 1, 3, 9, 27; three digits are all equal or all different exactly when
                    // their sum is a multiple of 3 (0+1+2 and 1+1+1 pass, 0+0+1 fails), and higher
                    // digits in hand/d only add multiples of 3.
                    for (int d = 1; d < 81; d *= 3)
                        triple &= (hand[a] / d + hand[b] / d + hand[c] / d) % 3 == 0;
                    if (triple)
                        return new int[] { a, b, c };
                }
        throw new AssertionError("no triple");
    }

    @Test
    void pausesWhileHiddenFindsAllTriplesAndStartsAnew() throws Exception {
        GravonPanel panel = login("tara");
        TripleGame game = start(panel);
        waitFor("the clock", () -> game.timeTicks > 0);
        panel.menuAction("view game");
        Thread.sleep(200);
        int ticks = game.timeTicks;
        Thread.sleep(500);
        assertEquals(ticks, game.timeTicks);
        panel.menuAction("view single");
        waitFor("the clock again", () -> game.timeTicks > ticks);

        // Slot s sits in column s % 4 and row s / 4; each click hits a card's centre.
        while (game.playing)
            for (int slot : triple(game.hand))
                click(panel, game.originX + slot % 4 * game.stepX + game.symbolW / 2, game.originY + slot / 4 * game.stepY + game.symbolH / 2);
        assertEquals(0, game.triplesLeft);
        // 00000bbc is 3004, followed by the score as eight hex digits.
        waitForSent("tara 50 00000bbc" + String.format("%08x", game.score));

        panel.menuAction("single 3004");
        assertTrue(game.playing);
        assertEquals(22, game.triplesLeft);
        // one clock, ten ticks a second
        Thread.sleep(1500);
        // Ten ticks a second give about 15 in 1.5 s; a second clock running as well would pass 22.
        assertTrue(game.timeTicks < 22, game.timeTicks + " ticks in 1.5 s");
        close(panel);
    }
}
