import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** ChainGame (room 34) through the client and the stand-in; it paints nothing and sends nothing */
class ChainGameTest extends ClientHarness {

    @Test
    void snapshotAndMessageAreKept() {
        GravonPanel anna = login("anna");
        ChainGame game = (ChainGame) enterRoom(anna, 34);
        anna.sendCommand("/join");
        waitFor("seat 1", () -> game.player == 1);
        anna.sendCommand("/start");
        waitFor("game started", () -> game.phase == 1);
        // phase 1, at 2, field 5 holds 3, points 1*256+2 and 7
        server.console("snap anna 0102" + "0000000000" + "03" + "00".repeat(58) + "0102" + "0007");
        waitFor("snapshot", () -> game.feld[5] == 3);
        assertEquals(2, game.at);
        assertEquals(258, game.punkte[0]);
        assertEquals(7, game.punkte[1]);
        server.console("msg anna 65536 09");
        waitFor("message", () -> game.at == 9);
        close(anna);
    }
}
