/*
 * Plays the fruit matching single game through a logged-in client. startSingle opens game 3003,
 * and the test reads the game's board array directly. It clicks the centre of a chosen cell, then
 * checks both the board and the painted pixels. The tests treat a cell value of 0 as a cleared
 * cell, so at least two zeros after a click mean a group was removed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** FruitMatchGame (3003) from the single games menu: 8 x 8 fruits of 40 pixels */
class FruitMatchGameTest extends ClientHarness {

    /**
     * Flattens the rows into one stream and counts the cells equal to value.
     */
    static long count(int[][] board, int value) {
        return Arrays.stream(board).flatMapToInt(Arrays::stream).filter(v -> v == value).count();
    }

    @Test
    void clearsAGroupOfEqualFruitsAndStartsAnew() {
        GravonPanel panel = login("fred");
        FruitMatchGame game = (FruitMatchGame) startSingle(panel, 3003);
        waitFor("images", () -> game.images != null);
        // the first fruit with an equal right neighbour
        int cell = 0;
        // cell walks only columns 0 to 6 of each row, so cell % 7 + 1 is always a valid right
        // neighbour. For example, cell 9 is row 1, column 2, compared with column 3.
        while (game.board[cell / 7][cell % 7] != game.board[cell / 7][cell % 7 + 1])
            cell++;
        BufferedImage before = paint(panel);
        // Clicks the centre of the 40-pixel cell: for cell 9 that is (100, 60).
        click(panel, cell % 7 * 40 + 20, cell / 7 * 40 + 20);
        assertTrue(count(game.board, 0) >= 2);
        assertNotEquals(0, differingPixels(before, paint(panel)));

        panel.menuAction("single 3003");
        // The menu action must replace the side game with a new instance, so the old reference is
        // compared by identity.
        waitFor("a new game", () -> panel.sideGame != game && panel.sideGame instanceof FruitMatchGame && panel.sideGameActive);
        assertEquals(0, count(((FruitMatchGame) panel.sideGame).board, 0));
        close(panel);
    }

    @Test
    void dealsAllFourFruits() {
        GravonPanel panel = login("fritz");
        FruitMatchGame game = (FruitMatchGame) startSingle(panel, 3003);
        for (int fruit = 1; fruit <= 4; fruit++)
            assertNotEquals(0, count(game.board, fruit), "fruit " + fruit);
        close(panel);
    }
}
