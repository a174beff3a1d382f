/*
 * Plays the Tetris side game by key events, reading its state straight from the fields y, st,
 * drehung and gamerunning: the piece stops while another view is shown, dropping pieces ends the
 * game with one score report, and a piece on the floor can still turn.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/** TetrisGame (3001) from the single games menu, played by keys */
class TetrisGameTest extends ClientHarness {

    @Test
    void pausesWhileHiddenFillsTheFieldAndStartsAnew() throws Exception {
        GravonPanel panel = login("tina");
        TetrisGame game = (TetrisGame) startSingle(panel, 3001);
        waitFor("first step", () -> game.y > 0);
        panel.menuAction("view game");
        int y = game.y;
        Thread.sleep(2000);
        assertEquals(y, game.y);
        panel.menuAction("view single");
        waitFor("steps again", () -> game.y > y);

        // every piece dropped at once: the field fills up in the middle
        long end = System.currentTimeMillis() + 60000;
        // 00000bb9 is 3001, the game's number; the loop stops at the first report or after 60
        // seconds.
        while (sent("tina 50 00000bb9") == 0 && System.currentTimeMillis() < end) {
            key(panel, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
            Thread.sleep(100);
        }
        // Exactly one report, so further down keys after the end send nothing more.
        assertEquals(1, sent("tina 50 00000bb9"));
        assertFalse(game.gamerunning);

        panel.menuAction("single 3001");
        waitFor("a new game", () -> panel.sideGame != game && panel.sideGame instanceof TetrisGame && panel.sideGameActive);
        assertTrue(((TetrisGame) panel.sideGame).gamerunning);
        close(panel);
    }

    @Test
    void turnsAPieceLyingOnTheFloor() throws Exception {
        GravonPanel panel = login("toni");
        TetrisGame game = (TetrisGame) startSingle(panel, 3001);
        // Set under the game's lock; the down key then finishes the current piece, so piece 3
        // becomes the current one.
        synchronized (game) {
            game.naechsterstein = 3;
        }
        key(panel, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        waitFor("the T piece", () -> game.st == 3);
        // to the left wall and down onto the floor (rows 17, 18), then a quarter turn into rows 17..19
        for (int i = 0; i < 5; i++)
            key(panel, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        key(panel, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        assertEquals(17, game.y);
        // After the turn, drehung 1 shows it was accepted though the piece already lies on the
        // floor at y 17.
        key(panel, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        assertEquals(1, game.drehung);
        close(panel);
    }
}
