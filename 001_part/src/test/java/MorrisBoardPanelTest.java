import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** MorrisBoardPanel in room 45: snapshot and set messages change the board, a click sends the field */
class MorrisBoardPanelTest extends ClientHarness {

    @Test
    void snapshotAndSetStoneAreShownAndAClickSendsTheField() {
        GravonPanel panel = login("morris1");
        MorrisBoardPanel game = (MorrisBoardPanel) enterRoom(panel, 45);
        waitFor("images", () -> game.images != null);
        panel.sendCommand("/join");
        waitFor("seat 1", () -> game.myPlayer == 1);
        panel.sendCommand("/start");
        waitFor("start", () -> game.state == 1);
        BufferedImage empty = paint(panel);
        // running, setting phase, player 1 on turn, a white stone on field 0, one stone placed
        server.console("snap morris1 010101" + "01" + "00".repeat(23) + "0100" + "0000" + "000000" + "00000000");
        waitFor("snapshot", () -> game.board[0] == 1 && game.placedCount[0] == 1);
        BufferedImage snap = paint(panel);
        assertTrue(differingPixels(empty, snap) > 500);
        click(panel, 432, 53);
        waitForSent("morris1 65538 02");
        server.console("msg morris1 65539 02030100");
        waitFor("black stone on field 2", () -> game.board[2] == 2);
        assertTrue(differingPixels(snap, paint(panel)) > 500);
        close(panel);
    }
}
