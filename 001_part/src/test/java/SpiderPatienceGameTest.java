/*
 * Drives the Spider patience side game with mouse clicks on the client panel and checks the stock
 * count, the stacks array and the painted image. deal() starts a one-suit deal; stack() overwrites
 * a stack directly so a test can set up an exact position before clicking.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** SpiderPatienceGame (3002) from the single games menu: ten stacks 75 pixels apart, buttons at y 370 */
class SpiderPatienceGameTest extends ClientHarness {

    /** Start, then "1 Suite": a new deal */
    static SpiderPatienceGame deal(GravonPanel panel) {
        SpiderPatienceGame game = (SpiderPatienceGame) startSingle(panel, 3002);
        waitFor("images", () -> game.images != null && game.background != null);
        click(panel, 40, 380);
        click(panel, 375, 130);
        // 50 cards left in the stock shows the deal went through; each later deal takes ten.
        assertEquals(50, game.stock[0]);
        return game;
    }

    static void stack(SpiderPatienceGame game, int stack, int... cards) {
        // A fresh array of zeros, so slots after the given cards read as empty; more cards than
        // CARD_SLOTS would make arraycopy throw.
        game.stacks[stack] = new int[SpiderPatienceGame.CARD_SLOTS];
        System.arraycopy(cards, 0, game.stacks[stack], 0, cards.length);
    }

    @Test
    void dealsAndAbandonsADealAndStartsAnew() {
        GravonPanel panel = login("sina");
        SpiderPatienceGame game = deal(panel);
        // clone() of a 2D array copies only the outer array, so each row is cloned too; otherwise
        // the saved deal would share rows with the game and change with it.
        int[][] dealt = game.stacks.clone();
        for (int i = 0; i < 10; i++)
            dealt[i] = dealt[i].clone();
        BufferedImage before = paint(panel);
        // One card onto each of the ten stacks: the stock drops from 50 to 40.
        click(panel, 710, 380);
        assertEquals(40, game.stock[0]);
        assertTrue(differingPixels(before, paint(panel)) > 0);
        // Restart lays the same deal again
        click(panel, 110, 380);
        assertArrayEquals(dealt, game.stacks);
        assertEquals(0, differingPixels(before, paint(panel)));

        panel.menuAction("single 3002");
        waitFor("a new game", () -> panel.sideGame != game && panel.sideGame instanceof SpiderPatienceGame && panel.sideGameActive);
        close(panel);
    }

    @Test
    void restartBeforeTheFirstDealLeavesTheTableEmpty() {
        GravonPanel panel = login("sirk");
        SpiderPatienceGame game = (SpiderPatienceGame) startSingle(panel, 3002);
        waitFor("images", () -> game.images != null && game.background != null);
        BufferedImage before = paint(panel);
        // Nothing has been dealt, so there is nothing to lay again and the image stays the same.
        click(panel, 110, 380);
        assertEquals(0, differingPixels(before, paint(panel)));
        close(panel);
    }

    @Test
    void dealsWhenEveryCardLeftLiesAlone() {
        GravonPanel panel = login("sepp");
        SpiderPatienceGame game = deal(panel);
        // seven suits done, one deal left in the stock, three cards on the table
        for (int i = 0; i < 10; i++)
            stack(game, i);
        // Seven finished suits are 91 cards; with 10 in the stock and these three, all 104 are
        // accounted for, and stack 9 starts empty.
        stack(game, 0, 5);
        stack(game, 1, 9);
        stack(game, 2, 12);
        game.suitsDone = 7;
        game.stock[0] = 10;
        click(panel, 710, 380);
        assertEquals(0, game.stock[0]);
        assertTrue(game.stacks[9][0] > 0);
        close(panel);
    }

    @Test
    void dropsOnlyOnTheTopCardOfAStack() {
        GravonPanel panel = login("sven");
        SpiderPatienceGame game = deal(panel);
        for (int i = 0; i < 10; i++)
            stack(game, i);
        stack(game, 0, 5, 9);
        stack(game, 1, 4);
        // the four from stack 1 dragged over the five in stack 0, whose top card is the nine
        mouse(panel, java.awt.event.MouseEvent.MOUSE_PRESSED, 110, 30, 16);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_DRAGGED, 30, 20, 16);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_RELEASED, 30, 20, 16);
        // The four stays put and stack 0 gains no third card, so the drop was refused.
        assertEquals(4, game.stacks[1][0]);
        assertEquals(0, game.stacks[0][2]);
        close(panel);
    }
}
