import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * ClansGame (room 36) through the client and the stand-in. The placeholder map.gif holds no field
 * numbers, so fields can't be clicked; its button joins and starts.
 */
class ClansGameTest extends ClientHarness {

    @Test
    void theButtonJoinsAndStartsAndSnapshotAndEndOfGameAreShown() {
        GravonPanel anna = login("anna");
        ClansGame game = (ClansGame) enterRoom(anna, 36);
        // the loading screen is black
        waitFor("images", () -> paint(anna).getRGB(10, 10) != Color.black.getRGB());
        click(anna, 580, 172);
        waitForChat(anna, "anna joins the game on place 1");
        BufferedImage seated = paint(anna);
        click(anna, 580, 172);
        waitForChat(anna, "anna inserted a coin");
        // running, resources 1..5, anna has 7 points and level 1 and moves, no units on the map
        server.console("snap anna 0101" + "0102030405" + "07000000" + "01000000" + "01" + "0000" + "00".repeat(63));
        waitFor("snapshot", () -> differingPixels(seated, paint(anna)) > 500);
        server.console("msg anna 131076 0102030405" + "07000000" + "01000000" + "00");
        waitForChat(anna, "anna has won Clans with 7 points");
        close(anna);
    }
}
