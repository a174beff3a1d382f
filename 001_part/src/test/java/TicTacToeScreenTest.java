import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** TicTacToeScreen in room 48: snapshot and move messages change the board, a click sends the field */
class TicTacToeScreenTest extends ClientHarness {

    @Test
    void snapshotAndMoveAreShownAndAClickSendsTheField() {
        GravonPanel panel = login("ttt1");
        TicTacToeScreen game = (TicTacToeScreen) enterRoom(panel, 48);
        waitFor("images", () -> game.images != null);
        panel.sendCommand("/join");
        waitFor("seat 1", () -> game.mySide == 1);
        panel.sendCommand("/start");
        waitFor("start", () -> game.phase == 1);
        BufferedImage empty = paint(panel);
        // running, side 1 on turn, an O in the top right corner, scores 2 and 3
        server.console("snap ttt1 0101" + "000002" + "000000" + "000000" + "00020003");
        waitFor("snapshot", () -> game.board[2][0] == 2 && game.scores[1] == 3);
        BufferedImage snap = paint(panel);
        assertTrue(differingPixels(empty, snap) > 100);
        // beside the board and on the score boxes: no move
        click(panel, 190, 190);
        click(panel, 450, 170);
        click(panel, 230, 135);
        waitForSent("ttt1 65541 01");
        assertEquals(1, sent("ttt1 65541"));
        server.console("msg ttt1 65542 010502");
        waitFor("move", () -> game.board[1][1] == 1 && game.currentSide == 2);
        assertTrue(differingPixels(snap, paint(panel)) > 100);
        close(panel);
    }
}
