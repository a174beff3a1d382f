import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** BridgeTable (room 32) through the client and the stand-in */
class BridgeTableTest extends ClientHarness {

    static BridgeTable seated(GravonPanel panel) {
        BridgeTable game = (BridgeTable) enterRoom(panel, 32);
        panel.sendCommand("/join");
        waitFor("seat", () -> game.m_spielernr > 0);
        panel.sendCommand("/start");
        waitFor("game started", () -> game.m_gestartet == 1);
        waitFor("images", () -> game.m_bilder != null && game.m_buttonbilder != null);
        return game;
    }

    /** A snapshot: started, the phase, seat to move, dealer, declarer, contract, own hand 1..13 and the dummy's 14..26 */
    static String snapshot(int phase, int toMove, int dealer, int declarer, int contract) {
        // Each card is two hex digits: the hand holds 01 to 0d (1 to 13) and the dummy 0e to 1a
        // (14 to 26).
        String hand = "", dummy = "";
        for (int i = 1; i <= 13; i++) {
            hand += String.format("%02x", i);
            dummy += String.format("%02x", 13 + i);
        }
        // After the leading 01 come the five arguments as one byte each, then seven zero bytes;
        // for example, snapshot(1, 2, 1, 0, 0) starts 010102010000.
        return String.format("01%02x%02x%02x%02x%02x00000000000000", phase, toMove, dealer, declarer, contract)
                + hand + dummy + "00".repeat(21) + "00000000";
    }

    @Test
    void biddingSnapshotShowsTheTableAndPassSendsTheBid() {
        GravonPanel anna = login("anna");
        BridgeTable game = seated(anna);
        BufferedImage names = paint(anna);
        server.console("snap anna " + snapshot(1, game.m_spielernr, 1, 0, 0));
        waitFor("bidding", () -> game.m_sequenz == 1 && game.m_bilddeck[0] != 0);
        assertTrue(differingPixels(names, paint(anna)) > 1000);
        click(anna, 480, 240);
        waitForSent("anna 65538 00");
        close(anna);
    }

    @Test
    void withDealerSouthNorthAndSouthAreVulnerable() {
        GravonPanel bert = login("bert");
        BridgeTable game = seated(bert);
        server.console("snap bert " + snapshot(1, 0, 3, 0, 0));
        waitFor("bidding", () -> game.m_sequenz == 1 && game.m_teiler == 3);
        BufferedImage table = paint(bert);
        Color vulnerable = new Color(110, 52, 30);
        assertEquals(vulnerable.getRGB(), table.getRGB(230, 150), "south");
        assertEquals(vulnerable.getRGB(), table.getRGB(60, 150), "north");
        close(bert);
    }

    @Test
    void playingWithNoCardSelectedSendsNothing() {
        GravonPanel cleo = login("cleo");
        BridgeTable game = seated(cleo);
        int seat = game.m_spielernr;
        // the play phase, own turn, the partner declares
        server.console("snap cleo " + snapshot(3, seat, 1, seat % 4 + 1, 1));
        waitFor("play", () -> game.m_sequenz == 3 && game.m_amzug == seat);
        // The first click at 510,340 comes before any card is picked. Only the third click, after
        // the click on the hand at 115,320, must produce the packet carrying the first card of
        // m_bilddeck.
        click(cleo, 510, 340);
        click(cleo, 115, 320);
        click(cleo, 510, 340);
        waitForSent("cleo 65541 " + String.format("%02x", game.m_bilddeck[0]));
        close(cleo);
    }

    @Test
    void playingForTheDummyWithNoCardSelectedSendsNothing() {
        GravonPanel dirk = login("dirk");
        BridgeTable game = seated(dirk);
        int seat = game.m_spielernr;
        // the play phase, the own seat declares and the dummy is to play
        server.console("snap dirk " + snapshot(3, (seat + 1) % 4 + 1, 1, seat, 1));
        waitFor("play", () -> game.m_sequenz == 3 && game.m_alleinspieler == seat);
        click(dirk, 350, 110);
        click(dirk, 215, 30);
        click(dirk, 350, 110);
        waitForSent("dirk 65541 " + String.format("%02x", game.m_strohmannKarte[0]));
        close(dirk);
    }
}
