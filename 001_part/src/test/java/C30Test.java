import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C30 in room 30 through the client and the stand-in */
class C30Test extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    /** A new visit: visit 0, nine supply cards, seat 0 to bid, 20 cards left */
    static final String VISIT = "00" + "000102030405060708" + "00" + "14";

    static void entered(GravonPanel panel) {
        enterRoom(panel, 30);
        // the board replaces the black loading screen
        waitFor("the images", () -> (paint(panel).getRGB(390, 10) & 0xffffff) != 0);
    }

    @Test
    void aDealtHandIsShownAndACardPlayedWithItsButtonIsSent() {
        panel = login("tara");
        entered(panel);
        panel.sendCommand("/join");
        waitFor("seat 1", () -> panel.ownSeat == 1);
        panel.sendCommand("/start");
        waitForChat(panel, GravonPanel.translate(panel.getString(129), "tara", null, null, null));
        BufferedImage board = paint(panel);
        server.console("msg tara 65542 " + VISIT);
        waitFor("supply shown", () -> differingPixels(board, paint(panel)) > 0);
        BufferedImage before = paint(panel);
        server.console("msg tara 65543 0a0b0c0d0e0f");
        waitFor("hand shown", () -> differingPixels(before, paint(panel)) > 0);
        // the first card of the hand, then the play button
        click(panel, 260, 350);
        click(panel, 200, 362);
        waitForSent("tara 65537 0aff");
    }

    @Test
    void aWatcherClickingTheHandAreaChangesNothing() {
        panel = login("udo");
        entered(panel);
        BufferedImage before = paint(panel);
        // bidding in visit 1 with seat 0 on turn; every seat holds 6 cards, nothing on the board
        String seats = ("00".repeat(11) + "06").repeat(5);
        server.console("snap udo 0101ff00ffff0014" + seats + "000102030405060708090a0b" + "ff".repeat(98 + 16)
                + "000102030405060708" + "00".repeat(6) + "ff".repeat(4));
        waitFor("the visit shown", () -> differingPixels(before, paint(panel)) > 0);
        BufferedImage visit = paint(panel);
        click(panel, 300, 350);
        assertEquals(0, differingPixels(visit, paint(panel)));
    }
}
