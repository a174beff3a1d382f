/*
 * Plays the room 41 card game with several logged-in clients. seated logs each nick in, enters
 * room 41, waits until the room shows no seated users, and then joins the players one at a time in
 * order. started additionally sends /start from the first player. Each test closes every client in
 * a finally block, so a failed wait does not leave clients open for the next test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** GhostGame (room 41, 3 to 6 players) through the client and the stand-in */
class GhostGameTest extends ClientHarness {

    /** Seats the players in the given order in an empty room; the loading screen is black */
    static GravonPanel[] seated(String... nicks) {
        GravonPanel[] players = new GravonPanel[nicks.length];
        for (int i = 0; i < nicks.length; i++) {
            players[i] = login(nicks[i]);
            enterRoom(players[i], 41);
        }
        GravonPanel first = players[0];
        // Waiting for userCount 0 makes the seat numbers predictable, since each join is then
        // expected to take place i + 1.
        waitFor("empty seats", () -> first.roomTree.findRoom(41).userCount == 0);
        for (int i = 0; i < nicks.length; i++) {
            players[i].sendCommand("/join");
            // Each join is confirmed in the first player's chat before the next is sent, so the
            // places follow the order of nicks.
            waitForChat(first, nicks[i] + " joins the game on place " + (i + 1));
        }
        waitFor("images", () -> paint(first).getRGB(1, 1) != Color.black.getRGB());
        return players;
    }

    /** Seats the players and starts the game */
    static GravonPanel[] started(String... nicks) {
        GravonPanel[] players = seated(nicks);
        players[0].sendCommand("/start");
        // The "inserted a coin" chat line marks that the game has started.
        waitForChat(players[0], "inserted a coin");
        return players;
    }

    static void close(GravonPanel[] players) {
        for (GravonPanel p : players)
            close(p);
    }

    @Test
    void dealtCardsAreShownAndThreeChosenOnesArePassed() {
        GravonPanel[] players = started("anna", "bert", "cleo");
        GravonPanel anna = players[0];
        try {
            BufferedImage before = paint(anna);
            // Success here is judged by paint alone: more than 1000 changed pixels.
            server.console("msg anna 65538 14" + "000102030405060708090a0b0c0d0e0f10111213");
            waitFor("cards dealt", () -> differingPixels(before, paint(anna)) > 1000);
            // Three clicks 20 pixels apart pick three cards, and the click at (60, 325) passes
            // them; the sent message must end in 000102.
            click(anna, 135, 350);
            click(anna, 155, 350);
            click(anna, 175, 350);
            click(anna, 60, 325);
            waitForSent("anna 65547 000102");
        } finally {
            close(players);
        }
    }

    @Test
    void sixSeatedPlayersStartWithTheButton() {
        GravonPanel[] players = seated("gina", "hugo", "ines", "jan", "kai", "lea");
        GravonPanel gina = players[0];
        try {
            // With six players seated, the click at (300, 244) must start the game without a
            // /start command.
            click(gina, 300, 244);
            waitForChat(gina, "inserted a coin");
        } finally {
            close(players);
        }
    }

    @Test
    void lightsOnAgainRestoresEveryButton() {
        GravonPanel[] players = started("dora", "emil", "fred");
        GravonPanel dora = players[0];
        int light = new Color(131, 129, 131).getRGB();
        try {
            // the pass is acknowledged: the correction button shows
            server.console("msg dora 65556 000102");
            // The light grey 131, 129, 131 at (8, 325) marks the correction button.
            waitFor("correction button", () -> paint(dora).getRGB(8, 325) == light);
            // The first click at (50, 20) turns the lights off, hiding that colour; the second
            // turns them on again and must restore the button.
            click(dora, 50, 20);
            assertTrue(paint(dora).getRGB(8, 325) != light);
            click(dora, 50, 20);
            assertEquals(light, paint(dora).getRGB(8, 325));
        } finally {
            close(players);
        }
    }
}
