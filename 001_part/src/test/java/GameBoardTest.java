/*
 * Checks the room 39 prototype board. seated joins and starts it through chat commands. Snapshots
 * and messages typed on the server console then change the game's fields, which the tests read
 * directly. The board window is opened by a click on the launcher button drawn on the client's
 * panel.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** GameBoard (room 39, a prototype board with its own window) through the client and the stand-in */
class GameBoardTest extends ClientHarness {

    static GameBoard seated(GravonPanel panel) {
        GameBoard game = (GameBoard) enterRoom(panel, 39);
        panel.sendCommand("/join");
        waitFor("seat", () -> game.view > 0);
        panel.sendCommand("/start");
        waitFor("game started", () -> game.state == 1);
        return game;
    }

    @Test
    void loadsPaintsKeepsTheSnapshotAndTheButtonOpensTheBoardWindow() {
        GravonPanel anna = login("anna");
        GameBoard game = seated(anna);
        waitFor("images", () -> game.loaded && game.backgroundImage != null);
        // the launcher button, drawn once everything is loaded
        assertEquals(new Color(131, 129, 131).getRGB(), paint(anna).getRGB(244, 258));
        // The test only checks that state takes the first byte of this snapshot, 3.
        server.console("snap anna 03" + "00".repeat(219));
        waitFor("snapshot", () -> game.state == 3);
        server.console("msg anna 65538 0204");
        // The two message bytes are expected to land in p and currentLocations[0], one byte each.
        waitFor("message", () -> game.p == 2 && game.currentLocations[0] == 4);
        click(anna, 300, 265);
        assertTrue(game.frame != null && game.frame.isShowing());
        close(anna);
    }

    @Test
    void ranksAreTakenOneByteEach() {
        GravonPanel bert = login("bert");
        GameBoard game = seated(bert);
        server.console("msg bert 65540 010203");
        waitFor("ranks", () -> game.rankCount == 3);
        // Three rank bytes fill the first three of the seven slots, and the other four stay 0.
        assertArrayEquals(new int[] { 1, 2, 3, 0, 0, 0, 0 }, game.ranks);
        close(bert);
    }
}
