/*
 * Checks the text console in room 47: typed keys appear on screen, Enter sends the line as hex,
 * and the reply is appended after it.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** TextConsoleScreen in room 47: typed keys and Enter send the line, the server's reply is shown */
class TextConsoleScreenTest extends ClientHarness {

    @Test
    void aTypedLineIsSentAndTheReplyShown() {
        GravonPanel panel = login("console1");
        TextConsoleScreen game = (TextConsoleScreen) enterRoom(panel, 47);
        waitFor("images", () -> game.images4 != null);
        panel.sendCommand("/join");
        waitForChat(panel, "console1");
        BufferedImage prompt = paint(panel);
        key(panel, KeyEvent.VK_H, 'h');
        key(panel, KeyEvent.VK_I, 'i');
        BufferedImage typed = paint(panel);
        assertTrue(differingPixels(prompt, typed) > 10);
        key(panel, KeyEvent.VK_ENTER, '\n');
        // 6869 is "hi" in ASCII hex; waiting stays true until the reply 48656c6c6f, "Hello",
        // arrives.
        waitForSent("console1 65537 6869");
        assertTrue(game.waiting);
        server.console("msg console1 65537 48656c6c6f");
        waitFor("reply", () -> !game.waiting);
        // The line, the reply and a fresh "> " prompt.
        assertTrue(game.text.endsWith("hi\nHello\n> "));
        assertTrue(differingPixels(typed, paint(panel)) > 10);
        close(panel);
    }
}
