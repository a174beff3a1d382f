import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** MalefizBoard in room 44: snapshot and dice messages are shown, a click on the die sends the roll */
class MalefizBoardTest extends ClientHarness {

    /** running, player 1 on turn, phase 1 (roll), every cell an empty field, 5 pieces each */
    static final String STATE = "010101" + "00".repeat(221) + "05050505";

    static MalefizBoard seated(GravonPanel panel) {
        MalefizBoard game = (MalefizBoard) enterRoom(panel, 44);
        panel.sendCommand("/join");
        waitFor("seat 1", () -> game.localPlayer == 1);
        panel.sendCommand("/start");
        waitFor("start", () -> game.gameState == 1);
        return game;
    }

    @Test
    void snapshotAndDiceAreShownAndAClickOnTheDieSendsTheRoll() {
        GravonPanel panel = login("malefiz1");
        MalefizBoard game = seated(panel);
        BufferedImage empty = paint(panel);
        server.console("snap malefiz1 " + STATE + "00");
        waitFor("snapshot", () -> game.board[0][0] == 0 && game.currPlayer == 1);
        BufferedImage snap = paint(panel);
        assertTrue(differingPixels(empty, snap) > 1000);
        click(panel, 435, 35);
        waitForSent("malefiz1 65538 ");
        server.console("msg malefiz1 65539 05");
        waitFor("dice", () -> game.dice == 5 && game.phase == 2);
        assertTrue(differingPixels(snap, paint(panel)) > 20);
        // above the board, where the goal lies: nothing is chosen
        click(panel, 196, 10);
        assertEquals(1000, game.sx);
        paint(panel);
        close(panel);
    }

    @Test
    void aSnapshotWithoutTheDieByteIsRefusedWhole() {
        GravonPanel panel = login("malefiz2");
        MalefizBoard game = seated(panel);
        server.console("snap malefiz2 " + STATE);
        server.console("msg malefiz2 65539 04");
        waitFor("dice", () -> game.dice == 4);
        assertEquals(100, game.board[0][0]);
        close(panel);
    }
}
