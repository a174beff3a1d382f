import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** GermanGravon: its AppletGame panel shows game 3006 (Minesweeper) at once, without a server */
class GermanGravonTest extends ClientHarness {

    @Test
    void showsMinesweeperWithoutLoginAndPlaysItToItsEnd() throws Exception {
        GermanGravon client = new GermanGravon();
        client.baseDir = IMAGES;
        client.init();
        GravonPanel panel = client.game;
        assertEquals("Gravon - Das Spieleparadies", client.frame.getTitle());
        waitFor("game 3006 shown", () -> panel.sideGame instanceof Minesweeper && panel.sideGameActive);
        assertNull(panel.playerList);
        Field playing = Minesweeper.class.getDeclaredField("playing");
        playing.setAccessible(true);
        // cell (c, r) lies at 68 + 16c, 60 + 16r; the game ends on a mine (its score report goes nowhere)
        for (int i = 0; i < 30 * 16 && playing.getBoolean(panel.sideGame); i++)
            click(panel, 68 + i % 30 * 16, 60 + i / 30 * 16);
        assertFalse(playing.getBoolean(panel.sideGame));
        close(panel);
    }
}
