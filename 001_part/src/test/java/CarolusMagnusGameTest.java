import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** CarolusMagnusGame (room 33) through the client and the stand-in */
class CarolusMagnusGameTest extends ClientHarness {

    static CarolusMagnusGame seated(GravonPanel panel) {
        CarolusMagnusGame game = (CarolusMagnusGame) enterRoom(panel, 33);
        panel.sendCommand("/join");
        waitFor("seat", () -> game.selectedPlayer >= 0);
        panel.sendCommand("/start");
        waitFor("game started", () -> game.gameState == 1);
        waitFor("images", () -> game.imagesLoaded == 2);
        return game;
    }

    static String hex(int b) {
        // Masking with 255 keeps two digits for any int, so -1 becomes ff.
        return String.format("%02x", b & 255);
    }

    /** A 179-byte snapshot of a running game of four with every field its own slot and no knights */
    static String snapshot(int active, int phase) {
        // The eight header bytes, 15 field pairs (30 bytes), five blocks of 24 (120) and 21 zero
        // bytes add up to the 179 bytes.
        StringBuilder s = new StringBuilder("000104" + hex(active) + hex(phase) + "000f00");
        for (int i = 0; i < 15; i++)
            s.append(hex(i)).append("ff");
        for (int i = 0; i < 5; i++)
            s.append("00".repeat(23)).append("ff");
        return s.append("00".repeat(21)).toString();
    }

    @Test
    void snapshotShowsTheTurnAndAClickOnAnOrderTileSendsIt() {
        GravonPanel anna = login("anna");
        CarolusMagnusGame game = seated(anna);
        int me = game.selectedPlayer;
        BufferedImage before = paint(anna);
        server.console("snap anna " + snapshot(me, 3));
        waitFor("snapshot", () -> game.turnPhase == 3 && game.canPlay);
        assertTrue(differingPixels(before, paint(anna)) > 500);
        // order tile 2 of the own box
        int x = game.playerBoxes[me][0] + 1 + 18 + 5, y = game.playerBoxes[me][1] + 128 + 5;
        click(anna, x, y);
        waitForSent("anna 131074 02");
        close(anna);
    }

    @Test
    void aKnightPlacedBeforeAMergeBlinksOnTheMergedSlot() {
        GravonPanel bert = login("bert");
        CarolusMagnusGame game = seated(bert);
        // The other seat is 1 when the client sits at 0 and 0 otherwise, so the message acts for a
        // seat that is not its own.
        int other = game.selectedPlayer == 0 ? 1 : 0;
        server.console("snap bert " + snapshot(other, 4));
        waitFor("snapshot", () -> game.turnPhase == 4);
        // 65545: the other player puts a knight of colour 0 on slot 4, Karl moves and fields 4 to 6 become slot 4
        StringBuilder m = new StringBuilder(hex(other) + "0004ff" + "0000000000" + "00" + "ff".repeat(15) + "05" + "0d");
        m.append("00".repeat(13 * 5));
        for (int field = 0; field < 15; field++)
            m.append(hex(field < 4 ? field : field < 7 ? 4 : field - 2));
        server.console("msg bert 65545 " + m);
        waitFor("merge", () -> game.slotCount == 13);
        assertEquals(5, game.displayOrder[4]);
        assertEquals(5, game.knightTargets[0]);
        close(bert);
    }
}
