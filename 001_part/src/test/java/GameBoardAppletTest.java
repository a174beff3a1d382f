/*
 * Drives the room 40 board launcher. loaded enters the room and waits for the banner images, and a
 * click on the client's panel opens a separate board frame. window and windowClick paint and press
 * that frame's canvas directly rather than going through the screen. Snapshots are typed on the
 * server console as hex strings, and messages the client sends are matched as text by waitForSent.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** GameBoardApplet (room 40): a launcher on the client's board opens its own board window */
class GameBoardAppletTest extends ClientHarness {

    /**
     * Waits until images is non-null so that later paints and clicks see the loaded game.
     */
    static GameBoardApplet loaded(GravonPanel panel) {
        GameBoardApplet game = (GameBoardApplet) enterRoom(panel, 40);
        waitFor("banner", () -> game.images != null);
        return game;
    }

    /** What the board window shows */
    static BufferedImage window(GameBoardApplet game) {
        // The board window is painted into this off-screen image: repaint is called first, then
        // paintLayer draws layer 0 into g, which is disposed afterwards.
        BufferedImage image = new BufferedImage(740, 500, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        game.repaint();
        game.paintLayer(0, g);
        g.dispose();
        return image;
    }

    /** A press on the board window's canvas */
    static void windowClick(GameBoardApplet game, int x, int y) {
        // The press is dispatched on the canvas itself with button 1 and a click count of 1, so
        // the board window's mouse handling runs without a real mouse.
        game.canvas.dispatchEvent(new MouseEvent(game.canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false));
    }

    @Test
    void snapshotIsShownInTheBoardWindowAndAClickOnTheDieRolls() {
        GravonPanel anna = login("anna");
        GameBoardApplet game = loaded(anna);
        anna.sendCommand("/join");
        waitFor("seat", () -> game.localPlayer > 0);
        anna.sendCommand("/start");
        waitFor("game started", () -> game.gameState == 1);
        click(anna, 100, 50);
        waitFor("small board", () -> game.frame != null && game.backgroundImage != null);
        BufferedImage empty = window(game);
        // running, own turn to roll, own pieces on fields 0 to 4, five in reserve, die 3
        server.console("snap anna 01" + String.format("%02x", game.localPlayer) + "01"
                + String.format("%02x", game.localPlayer).repeat(5) + "00".repeat(205) + "050505050505" + "03");
        waitFor("snapshot", () -> game.fieldOwners[4] == game.localPlayer && game.diceValue == 3);
        assertTrue(differingPixels(empty, window(game)) > 500);
        windowClick(game, 510, 30);
        waitForSent("anna 65538 ");
        close(anna);
    }

    @Test
    void theRightPartOfTheLauncherButtonsOpensTheBoard() {
        GravonPanel bert = login("bert");
        GameBoardApplet game = loaded(bert);
        // A click at x 180, on the right part of the launcher, must open the frame at once,
        // without any waiting.
        click(bert, 180, 50);
        assertTrue(game.frame != null);
        close(bert);
    }

    @Test
    void belowTheSixthSeatThereIsNoJoinButton() {
        GravonPanel cleo = login("cleo");
        GameBoardApplet game = loaded(cleo);
        click(cleo, 100, 50);
        waitFor("board window", () -> game.frame != null);
        // The first press lies below the sixth seat and must produce no seat 7 line in the chat,
        // while the second press joins seat 1.
        windowClick(game, 600, 460);
        windowClick(game, 600, 40);
        waitFor("seat 1", () -> game.localPlayer == 1);
        assertTrue(!cleo.chatArea.getText().contains("seat 7"), cleo.chatArea.getText());
        close(cleo);
    }
}
