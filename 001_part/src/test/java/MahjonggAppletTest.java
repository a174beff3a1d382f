/*
 * Tests the room 43 game, reading private fields through the field helper. seated waits for
 * readyToDraw before joining. Options and refusals are sent from the server console and checked in
 * the game's fields, its painting and the chat.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** MahjonggApplet in room 43: an options message changes the options shown, "OK" sends the options */
class MahjonggAppletTest extends ClientHarness {

    /** A private field of the game, read by reflection */
    static Object field(MahjonggApplet game, String name) {
        try {
            java.lang.reflect.Field f = MahjonggApplet.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so a missing field fails the test
            // instead of returning null.
            throw new AssertionError(e);
        }
    }

    static MahjonggApplet seated(GravonPanel panel) {
        MahjonggApplet game = (MahjonggApplet) enterRoom(panel, 43);
        waitFor("tiles", () -> (Boolean) field(game, "readyToDraw"));
        panel.sendCommand("/join");
        // mySeat counts from 0, so the first seat shows as 0.
        waitFor("seat 1", () -> (Integer) field(game, "mySeat") == 0);
        return game;
    }

    @Test
    void anOptionsMessageIsShownAndOkSendsTheOptions() {
        GravonPanel panel = login("mahjongg1");
        MahjonggApplet game = seated(panel);
        BufferedImage before = paint(panel);
        // penalty on, limit 3000, not ready, scoring system 0
        server.console("msg mahjongg1 65537 010bb800000000");
        waitFor("options", () -> game.penaltyOption && game.scoreLimit == 3000);
        assertTrue(differingPixels(before, paint(panel)) > 50);
        click(panel, 420, 310);
        // The OK click at (420, 310) must send message 131073 carrying the options just received.
        waitForSent("mahjongg1 131073 01010bb80000");
        close(panel);
    }

    @Test
    void aRefusedMahjonggCallSaysSo() {
        GravonPanel panel = login("mahjongg2");
        MahjonggApplet game = (MahjonggApplet) enterRoom(panel, 43);
        String[] messages = (String[]) field(game, "messages");
        // The test expects messages[39] in the chat for this message and checks that messages[160]
        // does not appear.
        server.console("msg mahjongg2 65566 fe");
        waitForChat(panel, messages[39].trim());
        assertTrue(!panel.chatArea.getText().contains(messages[160].trim()));
        close(panel);
    }
}
