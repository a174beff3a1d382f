import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** SchnauzGame in room 23 through the client and the stand-in */
class SchnauzGameTest extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    @Test
    void changedOptionsAreShownAndAClickedOptionIsSent() {
        panel = login("schorsch");
        SchnauzGame game = (SchnauzGame) enterRoom(panel, 23);
        panel.sendCommand("/join");
        waitFor("seat 1 and the images", () -> game.mySeat == 1 && game.dUI != null && game.dThumbs != null);
        BufferedImage before = paint(panel);
        // 36 cards on top of the default options
        server.console("msg schorsch 65793 001b");
        waitFor("options shown", () -> game.options == 27 && differingPixels(before, paint(panel)) > 0);
        // the 32 cards check box
        click(panel, 45, 133);
        waitForSent("schorsch 65793 001a");
    }

    @Test
    void aGameWhoseSeatsHaveAllBeenLeftContinuesForAWatcher() {
        panel = login("schani");
        SchnauzGame game = (SchnauzGame) enterRoom(panel, 23);
        // running, seat 1 on turn, seats 1 and 2 with three lives each, nobody seated any more
        server.console("snap schani 0101010000" + "00".repeat(6) + "0303" + "00".repeat(7) + "2710".repeat(9) + "00".repeat(12));
        waitFor("snapshot", () -> game.lives[1] == 3);
        server.console("token schani 3");
        panel.sendCommand("still here");
        waitForChat(panel, "(schani) still here");
    }
}
