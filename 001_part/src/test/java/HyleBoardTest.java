/*
 * Tests the room 42 board. seated joins seat 1 and starts the game, SNAPSHOT is sent from the
 * server console, and the test reads board directly. A move is made by two clicks, one on the
 * piece and one on the target. Both tests expect the same move message, 0001, after their last two
 * clicks.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** HyleBoard in room 42: snapshot and move messages change the board, clicks send a move */
class HyleBoardTest extends ClientHarness {

    /** A 57-byte snapshot: running, player 1 on turn, player 2 the chaos side, a piece of colour 3 at row 0, column 0 */
    static final String SNAPSHOT = "01010201" + "03" + "00".repeat(48) + "00000000";

    static HyleBoard seated(GravonPanel panel) {
        HyleBoard game = (HyleBoard) enterRoom(panel, 42);
        panel.sendCommand("/join");
        waitFor("seat 1", () -> game.localPlayer == 1);
        panel.sendCommand("/start");
        waitFor("start", () -> game.gameState == 1);
        return game;
    }

    @Test
    void snapshotAndMoveAreShownAndTwoClicksSendTheMove() {
        GravonPanel panel = login("hyle1");
        HyleBoard game = seated(panel);
        BufferedImage empty = paint(panel);
        server.console("snap hyle1 " + SNAPSHOT);
        waitFor("snapshot", () -> game.board[0][0] == 3);
        BufferedImage piece = paint(panel);
        assertTrue(differingPixels(empty, piece) > 300);
        click(panel, 40, 240);
        click(panel, 80, 240);
        waitForSent("hyle1 65797 0001");
        // The test expects this message to move the colour 3 piece from board[0][0] to
        // board[0][1].
        server.console("msg hyle1 65798 00000102" + "04");
        waitFor("move", () -> game.board[0][1] == 3 && game.board[0][0] == 0);
        assertTrue(differingPixels(piece, paint(panel)) > 300);
        close(panel);
    }

    @Test
    void aClickOnTheLowerOrRightEdgeIsRefused() {
        GravonPanel panel = login("hyle2");
        HyleBoard game = seated(panel);
        server.console("snap hyle2 " + SNAPSHOT);
        waitFor("snapshot", () -> game.board[0][0] == 3);
        // The clicks at y 264 and x 264 lie on the lower and right edges. They must select
        // nothing, or the two clicks after them would send a different move.
        click(panel, 40, 264);
        click(panel, 264, 240);
        click(panel, 40, 240);
        click(panel, 80, 240);
        waitForSent("hyle2 65797 0001");
        close(panel);
    }
}
