import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** ScarabGame in room 15 through the client and the stand-in */
class ScarabGameTest extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    static ScarabGame seatedAndStarted(GravonPanel panel) {
        ScarabGame game = (ScarabGame) enterRoom(panel, 15);
        panel.sendCommand("/join");
        waitFor("seat 1 and the images", () -> game.my == 1 && game.images2 != null);
        panel.sendCommand("/start");
        waitFor("game started", () -> game.phase == 1);
        return game;
    }

    @Test
    void theBoardIsShownAndAClickedFieldIsSentAsTheAnchor() {
        panel = login("sam");
        ScarabGame game = seatedAndStarted(panel);
        BufferedImage before = paint(panel);
        // player 1 chooses; every field holds tile 1 except the anchor field 1
        server.console("msg sam 65537 0100" + "01".repeat(99));
        waitFor("board shown", () -> game.stage == 1 && differingPixels(before, paint(panel)) > 0);
        // the board's last pixel column (391) lies beside field 10
        click(panel, 391, 11 + 38 * 2 + 10);
        click(panel, 11 + 38 * 3 + 10, 11 + 38 * 2 + 10);
        waitForSent("sam 65538 18");
        assertEquals(1, sent("sam 65538"));
    }

    @Test
    void aRefusedTileIsOnlyReported() {
        panel = login("sara");
        ScarabGame game = seatedAndStarted(panel);
        panel.sendCommand("/debug");
        // phase 1, tile stage, player 1 on turn, anchor at field 1; player 1 holds tile 1
        server.console("snap sara 0102010100" + "00" + "01".repeat(99) + "012c".repeat(4) + "0101" + "000000");
        waitFor("tile stage", () -> game.stage == 2 && game.player == 1);
        click(panel, 450, 54);
        click(panel, 11 + 38 * 5 + 10, 11 + 38 * 5 + 10);
        waitForSent("sara 65540 3801");
        server.console("msg sara 65540 00");
        // a later answer, shown once the refusal is through
        server.console("msg sara 65538 00");
        waitForChat(panel, "* Dieses Feld ist unerreichbar");
        assertTrue(panel.chatArea.getText().contains("* Du kannst den Stein nur auf ein leeres Feld legen"));
        assertFalse(panel.chatArea.getText().contains("C15 65541"));
    }
}
