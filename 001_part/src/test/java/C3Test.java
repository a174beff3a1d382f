import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C3 in room 3 through the client and the stand-in */
class C3Test extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    /** gameState 1, player 1 to roll, a stone of player 1 at row 0 column 2 of a row of empty fields */
    static final String BOARD = "010101" + "000001" + "00".repeat(14) + "64".repeat(17 * 12) + "04050505" + "0000";

    static C3 seatedAndStarted(GravonPanel panel) {
        C3 game = (C3) enterRoom(panel, 3);
        panel.sendCommand("/join");
        waitFor("seat 1", () -> game.localPlayer == 1);
        panel.sendCommand("/start");
        waitFor("game started", () -> game.gameState == 1);
        return game;
    }

    @Test
    void aClickOnTheDieRollsAndTheThrowIsShown() {
        panel = login("carla");
        C3 game = seatedAndStarted(panel);
        server.console("snap carla " + BOARD);
        waitFor("snapshot", () -> game.board[0][2] == 1);
        BufferedImage before = paint(panel);
        click(panel, 435, 35);
        waitForSent("carla 65538 ");
        server.console("msg carla 65539 05");
        waitFor("throw shown", () -> differingPixels(before, paint(panel)) > 0);
    }

    @Test
    void aMoveIsAnimatedToItsTarget() {
        panel = login("carlo");
        C3 game = seatedAndStarted(panel);
        server.console("snap carlo " + BOARD);
        waitFor("snapshot", () -> game.board[0][2] == 1);
        // stone 1 from row 0 column 2 to row 0 column 6, then phase 1 for player 2
        server.console("msg carlo 65542 0100020006010204050505");
        // the middle of the target field (row 0, column 6) turns red
        waitFor("stone drawn on its target", () -> (paint(panel).getRGB(20 + 6 * 21 + 3, 40 + 12 * 21 + 9) & 0xffffff) == 0xd51020);
    }
}
