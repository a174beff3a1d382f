/*
 * Drives the single-player dice game only through mouse clicks at fixed panel coordinates and then
 * reads its public state fields. The tests cover a full game that fills every category, a die
 * click between rolls, and a die click after the third roll.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** YahtzeeGame (3005) from the single games menu: Start at 20,290, roll at 400,55, dice at 45 + 60i,45 */
class YahtzeeGameTest extends ClientHarness {

    static YahtzeeGame start(GravonPanel panel) {
        // Clicking Start waits for the background because the board is not ready until it has
        // loaded; the click at 50,300 falls inside the Start area that the class comment places at
        // 20,290.
        YahtzeeGame game = (YahtzeeGame) startSingle(panel, 3005);
        waitFor("background", () -> game.background != null);
        click(panel, 50, 300);
        return game;
    }

    static void roll(GravonPanel panel) {
        click(panel, 460, 65);
    }

    /** Category c: the upper section (and the bonus, 6) on the left, the lower one on the right */
    static void score(GravonPanel panel, int c) {
        // Indices 0 to 6 go to the left column at x 230 and 7 to 13 to the right column at x 370,
        // with rows 17 pixels apart from y 169; for example, c = 9 gives 370, 169 + 2 * 17 = 203.
        click(panel, c < 7 ? 230 : 370, 169 + c % 7 * 17);
    }

    @Test
    void scoresEveryCategoryReportsTheTotalAndStartsAnew() {
        GravonPanel panel = login("yara");
        YahtzeeGame game = start(panel);
        // Category 6, the bonus, is never clicked; the assertion after the loop expects it to be
        // filled anyway.
        for (int c = 0; c < 14; c++)
            if (c != 6) {
                roll(panel);
                score(panel, c);
                assertNotEquals(-1, game.categories[c]);
            }
        assertNotEquals(-1, game.categories[6]);
        // 00000bbd is 3005, the game number, and it is followed by the total score as eight hex
        // digits.
        waitForSent("yara 50 00000bbd" + String.format("%08x", game.totalScore));
        click(panel, 50, 300);
        assertEquals(0, game.totalScore);
        assertEquals(-1, game.categories[0]);
        assertEquals(1, game.phase);
        close(panel);
    }

    @Test
    void marksEndWithTheRollSoNoRollIsSpentWithoutOne() {
        GravonPanel panel = login("yoko");
        YahtzeeGame game = start(panel);
        roll(panel);
        click(panel, 65, 65);
        roll(panel);
        roll(panel);
        // Three roll clicks, with a die click after the first, count only two rolls and leave
        // phase at 1.
        assertEquals(2, game.rollCount);
        assertEquals(1, game.phase);
        close(panel);
    }

    @Test
    void aDieClickedAfterTheThirdRollIsIgnored() {
        GravonPanel panel = login("yves");
        YahtzeeGame game = start(panel);
        for (int i = 0; i < 3; i++) {
            if (i > 0)
                click(panel, 65, 65);
            roll(panel);
        }
        assertEquals(2, game.phase);
        click(panel, 65, 65);
        score(panel, 13);
        assertNotEquals(-1, game.categories[13]);
        close(panel);
    }
}
