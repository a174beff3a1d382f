/*
 * One chess test in room 35: it seats and starts a client, pushes a snapshot with a single white
 * pawn, selects the pawn and clicks its target.
 */
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** ChessBoard (room 35) through the client and the stand-in */
class ChessBoardTest extends ClientHarness {

    @Test
    void snapshotShowsThePiecesAndTwoClicksSendTheMove() {
        GravonPanel anna = login("anna");
        ChessBoard game = (ChessBoard) enterRoom(anna, 35);
        anna.sendCommand("/join");
        waitFor("seat 1", () -> game.side == 1);
        anna.sendCommand("/start");
        waitFor("game started", () -> game.state == 1);
        waitFor("images", () -> game.images != null);
        BufferedImage before = paint(anna);
        // running, white to move, a white pawn on e2 (rank 1, file 4)
        server.console("snap anna 0101" + "00".repeat(12) + "01" + "00".repeat(51) + "00" + "00000000");
        waitFor("snapshot", () -> game.board[1][4] == 1);
        assertTrue(differingPixels(before, paint(anna)) > 0);
        click(anna, 175, 241);
        // The pawn sits at byte 12 (rank 1 times 8 plus file 4), while the selection reads 13. The
        // packet's 0d and 1d are 13 and 29, which is two ranks of 8 further.
        waitFor("e2 selected", () -> game.selectedSquare == 13);
        click(anna, 175, 175);
        waitForSent("anna 65541 0d1d04");
        close(anna);
    }
}
