/*
 * Tests the card viewer in room 37. text turns a string into a fixed-width hex field for the
 * snapshot. The test joins, starts and pushes a card, checks its image and text, then checks that
 * a click asks for the following card, 0006 after 0005.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** CardViewScreen (room 37) through the client and the stand-in */
class CardViewScreenTest extends ClientHarness {

    static String text(String s, int len) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < len; i++)
            b.append(String.format("%02x", i < s.length() ? (int) s.charAt(i) : 0));
        return b.toString();
    }

    @Test
    void snapshotShowsTheCardAndAClickAsksForTheNext() {
        GravonPanel anna = login("anna");
        CardViewScreen game = (CardViewScreen) enterRoom(anna, 37);
        anna.sendCommand("/join");
        waitFor("seat", () -> game.canSelect == 1);
        anna.sendCommand("/start");
        waitFor("game started", () -> game.phase == 1);
        BufferedImage before = paint(anna);
        // phase 1, card 5 named back1.jpg (the image that exists), a creature 2/3, blue, rare
        server.console("snap anna 01" + "0005" + text("back1.jpg", 16) + "01020301" + text("Wolf", 30)
                + "020000000000" + "0000" + "01" + text("Tier", 30) + text("beisst", 6));
        waitFor("snapshot", () -> game.card.image != null);
        assertTrue(game.card.text.equals("beisst"));
        assertTrue(differingPixels(before, paint(anna)) > 500);
        click(anna, 100, 100);
        waitForSent("anna 65537 0006");
        close(anna);
    }
}
