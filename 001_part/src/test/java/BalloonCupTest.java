import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** BalloonCup in room 31 through the client and the stand-in */
class BalloonCupTest extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    static GamePanel seated(GravonPanel panel, int seat) {
        GamePanel game = enterRoom(panel, 31);
        // the background replaces the black loading screen
        waitFor("the images", () -> (paint(panel).getRGB(590, 5) & 0xffffff) != 0);
        panel.sendCommand("/join " + seat);
        waitFor("seat " + seat, () -> panel.ownSeat == seat);
        return game;
    }

    @Test
    void aCardDraggedOntoAColumnIsSent() {
        panel = login("bruno");
        seated(panel, 1);
        panel.sendCommand("/start");
        waitForChat(panel, GravonPanel.translate(panel.getString(129), "bruno", null, null, null));
        BufferedImage before = paint(panel);
        // active, player 1 to play; hand 1..8, no cards on the columns, no cups taken
        String columns = "";
        for (int col = 0; col < 4; col++)
            columns += "00" + "00ffff".repeat(col + 1);
        server.console("snap bruno 01000114" + "0102030405060708" + "ff".repeat(8) + columns + "ff000000".repeat(5) + "0a");
        waitFor("hand shown", () -> differingPixels(before, paint(panel)) > 0);
        // the first hand card to the own side of column 1
        mouse(panel, MouseEvent.MOUSE_PRESSED, 161, 350, 16);
        mouse(panel, MouseEvent.MOUSE_DRAGGED, 20, 265, 16);
        mouse(panel, MouseEvent.MOUSE_RELEASED, 20, 265, 16);
        waitForSent("bruno 65537 010000");
    }

    @Test
    void theRoundResultIsBoxedInTheWinnersColour() {
        panel = login("bianca");
        seated(panel, 2);
        // seat 2 (the own one, drawn at the bottom in its light green) won the round
        server.console("msg bianca 65553 01");
        int[] box = new int[1];
        // the own row colour or the other row's
        waitFor("result box", () -> (box[0] = paint(panel).getRGB(160, 170) & 0xffffff) == 0xe0ef9a || box[0] == 0xb7b7ff);
        assertEquals(0xe0ef9a, box[0]);
    }
}
