import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** MadnBoard in rooms 6 and 21 through the client and the stand-in */
class MadnBoardTest extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    /** gameState 1, four seats, pieceAt 0 = owner of position 0, player 1 to move in the given phase and throw */
    static String snapshot(int pieceAt0, int phase, int dice) {
        return String.format("0100%02x", pieceAt0) + "00".repeat(63) + String.format("01%02x%02x00", phase, dice) + "030404040404" + "00".repeat(12);
    }

    static MadnBoard seatedAndStarted(GravonPanel panel, int room) {
        MadnBoard game = (MadnBoard) enterRoom(panel, room);
        panel.sendCommand("/join");
        waitFor("seat 1", () -> game.localPlayer == 1);
        panel.sendCommand("/start");
        waitFor("game started and images", () -> game.gameState == 1 && game.images != null);
        return game;
    }

    @Test
    void aClickOnTheDieRollsAndTheThrowIsShown() {
        panel = login("mara");
        MadnBoard game = seatedAndStarted(panel, 21);
        server.console("snap mara " + snapshot(0, 1, 0));
        waitFor("snapshot", () -> game.turnPhase == 1 && game.currentPlayer == 1);
        BufferedImage before = paint(panel);
        click(panel, 215, 185);
        waitForSent("mara 65538 ");
        server.console("msg mara 65538 06");
        waitFor("throw shown", () -> differingPixels(before, paint(panel)) > 0);
    }

    @Test
    void aMoveRunsStepByStepToItsTarget() {
        panel = login("mats");
        MadnBoard game = seatedAndStarted(panel, 6);
        server.console("snap mats " + snapshot(1, 2, 4));
        waitFor("snapshot", () -> game.pieceAt[0] == 1);
        // the piece of player 1 goes from position 0 to position 4, then player 1 rolls again
        server.console("msg mats 65540 000105010000");
        waitFor("piece on its target", () -> !game.busy && game.pieceAt[4] == 1 && game.pieceAt[0] == 0);
    }

    @Test
    void aClickOnAnEmptyFinishSlotIsIgnored() {
        panel = login("mick");
        MadnBoard game = seatedAndStarted(panel, 6);
        server.console("snap mick " + snapshot(1, 2, 4));
        waitFor("snapshot", () -> game.turnPhase == 2 && game.pieceAt[0] == 1);
        // the first finish slot of player 1 (empty) lies where the loop's position 64 would be
        click(panel, 445, 75);
        click(panel, 475, 45);
        waitForSent("mick 65540 01");
        assertEquals(1, server.printed.stream().filter(l -> l.startsWith("mick ")).count());
    }
}
