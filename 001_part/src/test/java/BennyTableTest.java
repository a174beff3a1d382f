import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** BennyTable in room 29 through the client and the stand-in */
class BennyTableTest extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    /** Seated at 1, started, dealt the given hand and shown five open cards with seat 1 to start */
    static BennyTable dealt(GravonPanel panel, String nick, String hand) {
        BennyTable game = (BennyTable) enterRoom(panel, 29);
        panel.sendCommand("/join");
        // Seat and images are awaited together, so /start is only sent once the client sits at
        // seat 1 and images3 is loaded.
        waitFor("seat 1 and the images", () -> game.currentPlayer == 1 && game.images3 != null);
        panel.sendCommand("/start");
        waitFor("game started", () -> game.phase == 1);
        server.console("msg " + nick + " 65536 " + hand);
        server.console("msg " + nick + " 65537 010506070809");
        waitFor("open cards", () -> game.stage == 1 && game.startPlayer == 1);
        return game;
    }

    @Test
    void aHandCardSwappedWithAnOpenCardIsSentAndShown() {
        panel = login("benno");
        BennyTable game = dealt(panel, "benno", "01020304050a");
        click(panel, 115, 310);
        click(panel, 50, 150);
        waitForSent("benno 65539 0201");
        BufferedImage before = paint(panel);
        server.console("msg benno 65541 01010b01");
        // Waiting on both the hand field and a changed paint checks that the reply is stored and
        // also drawn.
        waitFor("swap shown", () -> game.hand[1] == 5 && differingPixels(before, paint(panel)) > 0);
    }

    @Test
    void afterTheOwnBennyTheTableTakesInputAgain() {
        panel = login("bella");
        BennyTable game = dealt(panel, "bella", "190203040506");
        click(panel, 60, 310);
        click(panel, 480, 330);
        waitForSent("bella 65542 01");
        server.console("msg bella 65544 010b0c0d0e0f");
        waitFor("Benny played", () -> game.bennyPlayer == 1);
        click(panel, 480, 305);
        // The trailing space ends the expected text right after the code, so a packet with a
        // longer code cannot match.
        waitForSent("bella 65538 ");
    }

    @Test
    void afterTheOwnTimTheTableTakesInputAgain() {
        panel = login("tim");
        BennyTable game = dealt(panel, "tim", "1a0203040506");
        click(panel, 60, 310);
        click(panel, 480, 330);
        waitForSent("tim 65548 01");
        server.console("msg tim 65550 01");
        waitFor("Tim played", () -> game.timPlayer == 1);
        click(panel, 480, 305);
        waitForSent("tim 65538 ");
    }
}
