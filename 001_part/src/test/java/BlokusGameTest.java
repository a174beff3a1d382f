/*
 * One test of the Blokus game in room 26: it seats and starts the client and puts seat 1 on turn.
 * It then picks the one-cell piece from the tray, turns it with Enter, drags it onto the board and
 * checks the sent packet. Finally it feeds the placement back and waits for player 2 to be on turn
 * with a repainted board.
 */
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** BlokusGame in room 26 through the client and the stand-in */
class BlokusGameTest extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    @Test
    void aPieceTurnedWithEnterAndDroppedOnTheBoardIsSentAndShownWhenPlaced() {
        panel = login("bea");
        BlokusGame game = (BlokusGame) enterRoom(panel, 26);
        panel.sendCommand("/join");
        waitFor("seat 1 and the image", () -> game.mySeat == 1 && game.images != null);
        panel.sendCommand("/start");
        waitFor("game started", () -> game.gameState == 1);
        server.console("msg bea 70001 01");
        waitFor("player 1 on turn", () -> game.currentPlayer == 1);
        // the one-cell piece 0 lies in the tray at 425,40; its cell is at 445..454, 60..70
        mouse(panel, MouseEvent.MOUSE_PRESSED, 450, 65, 16);
        key(panel, KeyEvent.VK_ENTER, '\n');
        mouse(panel, MouseEvent.MOUSE_DRAGGED, 200, 150, 16);
        mouse(panel, MouseEvent.MOUSE_RELEASED, 200, 150, 16);
        waitForSent("bea 70002 0001090e");
        BufferedImage before = paint(panel);
        server.console("msg bea 70004 0001090e02");
        // The reply repeats the sent bytes 0001090e, so the piece drawn is the one that was
        // dropped.
        waitFor("piece shown on the board", () -> game.currentPlayer == 2 && differingPixels(before, paint(panel)) > 0);
    }
}
