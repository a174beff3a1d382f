import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** TichuTable in room 49: snapshot and play messages are shown, selecting a card and "play" sends it */
class TichuTableTest extends ClientHarness {

    @Test
    void snapshotAndPlayAreShownAndPlayingASelectedCardSendsIt() {
        GravonPanel panel = login("tichu1");
        TichuTable game = (TichuTable) enterRoom(panel, 49);
        waitFor("images", () -> game.loadedCount == 54 && game.images != null);
        panel.sendCommand("/join");
        waitFor("seat 1", () -> game.mySeat == 1);
        panel.sendCommand("/start");
        waitFor("start", () -> game.gameState == 1);
        BufferedImage empty = paint(panel);
        // running, four players, seat 1 on turn, an empty table, own hand cards 5 and 10
        server.console("snap tichu1 010401" + "00".repeat(72) + "050a" + "00".repeat(16) + "00000000"
                + "020e0e0e" + "00".repeat(16));
        waitFor("snapshot", () -> game.hand[0] == 10 && game.hand[1] == 5);
        BufferedImage snap = paint(panel);
        assertTrue(differingPixels(empty, snap) > 500);
        click(panel, 70, 300);
        click(panel, 560, 270);
        waitForSent("tichu1 65545 010a");
        server.console("msg tichu1 65546 010102" + "00" + "010a");
        waitFor("card on the table", () -> game.playedCards[0][0] == 10 && game.hand[0] == 0);
        assertTrue(differingPixels(snap, paint(panel)) > 200);
        // the small joker played as a seven (code 59) is shown as the small joker
        server.console("msg tichu1 65546 010102" + "00" + "013b");
        waitFor("joker on the table", () -> game.playedCards[0][0] == 53);
        paint(panel);
        close(panel);
    }
}
