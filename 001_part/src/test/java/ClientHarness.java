import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.GameServer;

/**
 * Starts the game-server stand-in and opens clients as Gravon.main does, for the tests: one
 * window per client, logged in through its own login form.
 */
class ClientHarness {

    static final String IMAGES = new File("images").getAbsolutePath() + File.separator;

    static GameServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new GameServer(0);
        server.register("alice", "secret");
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** Opens the standalone client's window on the login form */
    static GravonPanel open() {
        Gravon client = new Gravon();
        client.baseDir = IMAGES;
        client.serverHost = "localhost";
        client.init();
        client.game.serverPort = server.getPort();
        return client.game;
    }

    /** Fills the login form and presses its button */
    static GravonPanel login(GravonPanel panel, String nick, String password) {
        panel.loginNickField.setText(nick);
        panel.loginPasswordField.setText(password);
        panel.actionPerformed(new ActionEvent(panel.loginButton, ActionEvent.ACTION_PERFORMED, "OK"));
        return panel;
    }

    static GravonPanel login(String nick) {
        GravonPanel panel = login(open(), nick, "");
        waitFor("login of " + nick, () -> panel.roomTree != null && panel.playerList != null && panel.playerList.findById(panel.localId) != null);
        return panel;
    }

    static void close(GravonPanel panel) {
        panel.applet.frame.dispose();
        panel.disconnectAll();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForChat(GravonPanel panel, String text) {
        waitFor("chat line " + text, () -> panel.chatArea.getText().contains(text));
    }

    /** Waits for a game packet that the stand-in printed, "nick code hex" */
    static void waitForSent(String line) {
        waitFor("game packet " + line + " in " + server.printed, () -> server.printed.contains(line));
    }

    /** Goes to the room and waits until its game is loaded */
    static GamePanel enterRoom(GravonPanel panel, int room) {
        panel.sendCommand("/raum " + room);
        waitFor("game of room " + room, () -> panel.currentRoom == room && panel.gameHandler != null
                && panel.shownGame() == panel.gameHandler);
        return panel.gameHandler;
    }

    /** What the game shown paints, on an image of the board's size */
    static BufferedImage paint(GravonPanel panel) {
        Dimension size = panel.getPreferredBoardSize();
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        panel.shownGame().paintContent(g, panel.boardCanvas);
        g.dispose();
        return image;
    }

    static int differingPixels(BufferedImage a, BufferedImage b) {
        int count = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    count++;
        return count;
    }

    /** A mouse event on the board canvas: MOUSE_PRESSED, MOUSE_MOVED, MOUSE_DRAGGED, MOUSE_RELEASED */
    static void mouse(GravonPanel panel, int id, int x, int y, int modifiers) {
        panel.boardCanvas.dispatchEvent(new MouseEvent(panel.boardCanvas, id, System.currentTimeMillis(), modifiers, x, y, 1, false));
    }

    static void click(GravonPanel panel, int x, int y) {
        mouse(panel, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_MASK);
        mouse(panel, MouseEvent.MOUSE_RELEASED, x, y, InputEvent.BUTTON1_MASK);
    }

    static void key(GravonPanel panel, int keyCode, char c) {
        panel.boardCanvas.dispatchEvent(new KeyEvent(panel.boardCanvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, c));
    }

    /** Starts single game id from the single games menu */
    static GamePanel startSingle(GravonPanel panel, int id) {
        panel.menuAction("single " + id);
        waitFor("single game " + id, () -> panel.sideGame != null && panel.sideGame.getGameId() == id && panel.sideGameActive);
        return panel.sideGame;
    }

    /** How many game packets the stand-in printed that start with prefix */
    static long sent(String prefix) {
        synchronized (server.printed) {
            return server.printed.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }
}
