import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** TwilightCanvas in room 50: snapshot and card messages are shown, picking and playing a card sends it */
class TwilightCanvasTest extends ClientHarness {

    @Test
    void snapshotAndPlayedCardAreShownAndPlayingACardSendsIt() {
        GravonPanel panel = login("twilight1");
        TwilightCanvas game = (TwilightCanvas) enterRoom(panel, 50);
        waitFor("images", () -> game.images != null && game.m_kbminiss != null && game.m_kb != null);
        panel.sendCommand("/join");
        waitFor("seat 1", () -> game.aktseite == 1);
        panel.sendCommand("/start");
        waitFor("start", () -> game.phase == 1);
        BufferedImage empty = paint(panel);
        // seat 1 to play and chosen, no tricks, two cards each, own hand cards 3 and 5, scores 7 and 9
        server.console("snap twilight1 010101" + "00000000" + "00".repeat(8) + "0101".repeat(4)
                + "0305" + "00".repeat(5) + "00070009");
        waitFor("snapshot", () -> game.hand[0] == 3 && game.punkte[1] == 9);
        BufferedImage snap = paint(panel);
        assertTrue(differingPixels(empty, snap) > 1000);
        click(panel, 120, 300);
        click(panel, 60, 320);
        waitForSent("twilight1 65539 03");
        server.console("msg twilight1 65546 01010302");
        waitFor("card in the trick", () -> game.stichkarten[0] == 3 && game.hand[0] == 0);
        assertTrue(differingPixels(snap, paint(panel)) > 500);
        close(panel);
    }
}
