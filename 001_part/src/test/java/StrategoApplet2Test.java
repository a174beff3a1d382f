import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * StrategoApplet2 in room 46 (its local variant StrategoApplet2lc in the standalone client): the
 * client's strip opens the board window; snapshot and move messages change the board, two clicks
 * on it send the move.
 */
class StrategoApplet2Test extends ClientHarness {

    /** Running, movement phase, side 1 on turn, a red piece (code 5) on row 0, column 0 */
    static final String SNAPSHOT = "01" + "00000000" + "0201" + "05" + "00".repeat(99) + "0000" + "00" + "00000000"
            + "00".repeat(12) + "0000" + "00" + "0000";

    /** Joined on side 1, before the start, with the board window open */
    static StrategoApplet2 joined(GravonPanel panel) {
        StrategoApplet2 game = (StrategoApplet2) enterRoom(panel, 46);
        waitFor("images", () -> game.currentPieceImages != null);
        panel.sendCommand("/join");
        waitFor("side 1", () -> game.playerSide == 1);
        click(panel, 80, 110);
        waitFor("board window", () -> game.gameFrame.isShowing());
        return game;
    }

    static StrategoApplet2 seated(GravonPanel panel) {
        StrategoApplet2 game = joined(panel);
        panel.sendCommand("/start");
        waitFor("start", () -> game.gameState == 1);
        return game;
    }

    /** A left click on the game's own board window, in its 720x540 board space */
    static void boardClick(StrategoApplet2 game, int x, int y) {
        x = x * game.canvasSize.width / 720;
        y = y * game.canvasSize.height / 540;
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            game.boardCanvas.dispatchEvent(new MouseEvent(game.boardCanvas, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false));
    }

    /** What the board window shows */
    static BufferedImage board(StrategoApplet2 game) {
        BufferedImage image = new BufferedImage(720, 540, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        game.drawGame(g, game.boardCanvas);
        g.dispose();
        return image;
    }

    @Test
    void snapshotAndMoveAreShownAndTwoClicksSendTheMove() {
        GravonPanel panel = login("stratego1");
        StrategoApplet2 game = seated(panel);
        assertEquals(StrategoApplet2lc.class, game.getClass());
        BufferedImage empty = board(game);
        server.console("snap stratego1 " + SNAPSHOT);
        waitFor("snapshot", () -> game.board[0][0] == 5 && game.gamePhase == 2);
        BufferedImage snap = board(game);
        assertTrue(differingPixels(empty, snap) > 1000);
        boardClick(game, 20, 490);
        boardClick(game, 20, 440);
        waitForSent("stratego1 65541 010b");
        server.console("msg stratego1 65542 010b0002");
        waitFor("move", () -> game.board[1][0] == 5 && game.board[0][0] == 0);
        assertTrue(differingPixels(snap, board(game)) > 1000);
        close(panel);
    }

    @Test
    void afterAnInterruptionAMoveCanBePickedAgain() {
        GravonPanel panel = login("stratego2");
        StrategoApplet2 game = seated(panel);
        server.console("snap stratego2 " + SNAPSHOT);
        waitFor("snapshot", () -> game.board[0][0] == 5 && game.gamePhase == 2);
        server.console("token stratego2 8");
        waitFor("interrupted", () -> game.gameState == 3);
        server.console("token stratego2 3");
        waitFor("continued", () -> game.gameState == 1);
        boardClick(game, 20, 490);
        boardClick(game, 20, 440);
        waitForSent("stratego2 65541 010b");
        close(panel);
    }

    @Test
    void anOptionCheckboxKeepsTheChosenVariant() {
        GravonPanel panel = login("stratego3");
        StrategoApplet2 game = joined(panel);
        // variant 1 (Killer Stratego), visitors allowed, ranking on
        server.console("msg stratego3 66050 00000118");
        waitFor("options", () -> game.gameOptions == 0x118);
        boardClick(game, 200, 265);
        waitForSent("stratego3 66049 00000108");
        close(panel);
    }
}
