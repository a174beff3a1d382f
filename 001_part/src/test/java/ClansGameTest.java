import static org.junit.jupiter.api.Assertions.assertEquals;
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

    static Object field(ClansGame game, String name) throws Exception {
        java.lang.reflect.Field f = ClansGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    /** Captures field f for seat 1, and waits until the message is taken (seat 1 then has points) */
    static void capture(ClansGame game, int f, int points) throws Exception {
        server.console("msg anne 131078 0102030405" + "01" + "000000" + String.format("%02x", f + 1));
        waitFor("capture of " + f, () -> {
            try {
                return ((int[]) field(game, "scores"))[0] == points;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void aSnapshotOrANewGameDropsTheCapturesStillQueuedForLocking() throws Exception {
        GravonPanel anne = login("anne");
        ClansGame game = (ClansGame) enterRoom(anne, 36);
        waitFor("images", () -> paint(anne).getRGB(10, 10) != Color.black.getRGB());
        click(anne, 580, 172);
        waitForChat(anne, "anne joins the game on place 1");
        String snapshot = "snap anne 0101" + "0102030405" + "%02x000000" + "01000000" + "01" + "0000" + "00".repeat(63);
        server.console(String.format(snapshot, 7));
        capture(game, 5, 8);
        server.console(String.format(snapshot, 10));
        capture(game, 9, 11);
        assertEquals(java.util.List.of(9), field(game, "pendingQueue"));
        server.console("token anne 1");
        capture(game, 12, 1);
        assertEquals(java.util.List.of(12), field(game, "pendingQueue"));
        close(anne);
    }
}
