import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** FourInARowGame (room 38) through the client and the stand-in */
class FourInARowGameTest extends ClientHarness {

    @Test
    void snapshotShowsTheBoardAndAClickSendsTheColumn() {
        GravonPanel anna = login("anna");
        FourInARowGame game = (FourInARowGame) enterRoom(anna, 38);
        anna.sendCommand("/join");
        waitFor("seat 1", () -> game.mySide == 1);
        anna.sendCommand("/start");
        waitFor("game started", () -> game.phase == 1);
        BufferedImage before = paint(anna);
        // mode 1, seat 1 to move, a piece of seat 1 in row 0 column 0 and one of seat 2 beside it
        server.console("snap anna 0101" + "0102" + "00".repeat(40) + "0003" + "0001");
        waitFor("snapshot", () -> game.board[0][1] == 2 && game.scores[0] == 3);
        assertTrue(differingPixels(before, paint(anna)) > 100);
        click(anna, 100, 150);
        waitForSent("anna 65541 02");
        close(anna);
    }
}
