import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** Minesweeper (3006) from the single games menu: hard level, 30 x 16 cells */
class MinesweeperTest extends ClientHarness {

    @Test
    void stepsOnAMineReportsTheScoreAndStartsAnew() {
        GravonPanel panel = login("mina");
        startSingle(panel, 3006);
        waitFor("face image", () -> paint(panel).getRGB(300, 20) == new Color(0xe0d040).getRGB());
        for (int game = 1; game <= 2; game++) {
            // cell (c, r) lies at 68 + 16c, 60 + 16r; one of them is a mine, and the game ends there
            for (int i = 0; i < 30 * 16; i++)
                click(panel, 68 + i % 30 * 16, 60 + i / 30 * 16);
            int reports = game;
            waitFor("score " + game + " of game 3006", () -> sent("mina 50 00000bbe") == reports);
            // started anew from the menu
            panel.menuAction("single 3006");
            assertTrue(panel.sideGameActive);
        }
        close(panel);
    }
}
