/*
 * Tests the Tichu canvas in room 11: the grand call question, the phoenix on the table, a score
 * reset and the dealer's selection of table cards. seated() joins seat 1 and waits for all 56 card
 * images; snapshot() builds the hex snapshot text from its variable parts, and the @AfterEach
 * closes each test's panel.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** TichuGameCanvas in room 11 through the client and the stand-in */
class TichuGameCanvasTest extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    /** Snapshot: header, no played cards, the table hand, dealer, finish places, calls, card counts, totals and round scores */
    static String snapshot(String header, String tableHand, String dealer, String counts, String total, String round) {
        // Two hex digits per byte: 56 zero bytes of played cards, 14 bytes of table hand, and one
        // two-byte total and round score each repeated for all four seats.
        return header + "00".repeat(56) + tableHand + dealer + "0000" + "00".repeat(8) + counts + total.repeat(4) + round.repeat(4);
    }

    static TichuGameCanvas seated(GravonPanel panel) {
        TichuGameCanvas game = (TichuGameCanvas) enterRoom(panel, 11);
        panel.sendCommand("/join");
        waitFor("seat 1 and the images", () -> game.mySeat == 1 && game.imageCounter == 56 && game.cardImages != null);
        return game;
    }

    @Test
    void aNewRoundAsksForTheGrandCallAndNoIsSent() {
        panel = login("tina");
        TichuGameCanvas game = seated(panel);
        panel.sendCommand("/start");
        waitFor("game started", () -> game.gameState == 1);
        BufferedImage before = paint(panel);
        server.console("msg tina 65537 0102");
        waitFor("the question painted", () -> game.phase == 1 && differingPixels(before, paint(panel)) > 0);
        click(panel, 370, 185);
        // The click answers the question; 01 is what "no" sends.
        waitForSent("tina 65538 01");
    }

    @Test
    void thePhoenixPlayedWithAValueIsShownAsThePhoenix() {
        panel = login("tess");
        TichuGameCanvas game = seated(panel);
        // seat 1 plays the phoenix as a seven (56 + 7)
        server.console("msg tess 65546 010d020000013f");
        waitFor("phoenix on the table", () -> game.tablePlayed[0][0] == 55);
        paint(panel);
    }

    @Test
    void aResetClearsEveryScoreShown() {
        panel = login("theo");
        TichuGameCanvas game = seated(panel);
        BufferedImage fresh = paint(panel);
        // totals 50 and round scores 20 for all four seats
        server.console("snap theo " + snapshot("00000000", "00".repeat(14), "00", "00000000", "7562", "03fc"));
        waitFor("scores", () -> game.totalScores[2] == 50 && differingPixels(fresh, paint(panel)) > 0);
        panel.sendCommand("/reset");
        waitFor("reset", () -> game.totalScores[0] == 0);
        assertEquals(0, differingPixels(fresh, paint(panel)));
    }

    @Test
    void theDealerClickingRightOfTheTableHandSelectsNothing() {
        panel = login("tom");
        TichuGameCanvas game = seated(panel);
        // passing phase, seat 1 deals and holds the table hand of 14 cards
        server.console("snap tom " + snapshot("01000200", "01cb0ab11aec84d32034fc727add", "01", "0e0e0e0e", "7530", "03e8"));
        waitFor("snapshot", () -> game.phase == 2 && game.dealer == 1);
        // 482 lies right of the last table card and must select nothing; 470 lands on the 14th
        // card, index 13.
        click(panel, 482, 40);
        click(panel, 470, 40);
        assertTrue(game.selectedTable[13]);
    }
}
