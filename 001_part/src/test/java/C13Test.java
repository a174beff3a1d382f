/*
 * Tests of room 13's game, each on its own client driven by synthetic events. Which class is
 * loaded depends on the large-board option and on preferLcClasses. Each test sets these before
 * enterRoom and checks the class right after. The tests cover a snapshot's options, a press
 * outside the board during setup, the strip button for hidden lists, and the setup editor, which
 * is refused until the nick is registered.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C13 in room 13 through the client and the stand-in: C13lc in the standalone client, C13 where no local variant is wanted */
class C13Test extends ClientHarness {

    GravonPanel panel;

    @AfterEach
    void closeClient() {
        close(panel);
    }

    @Test
    void theOptionsOfASnapshotAreShownOnTheLargeBoardAndAClickAsksForAnother() {
        panel = login("stan");
        // Firing itemStateChanged with a SELECTED event turns the option on without a click on the
        // menu item.
        panel.itemStateChanged(new ItemEvent(panel.largeBoardItem, ItemEvent.ITEM_STATE_CHANGED, panel.largeBoardItem, ItemEvent.SELECTED));
        C13 game = (C13) enterRoom(panel, 13);
        assertEquals("C13lc", game.getClass().getName());
        panel.sendCommand("/join");
        waitFor("seat 1 and the images", () -> game.myPlayerIndex == 1 && game.pieceImages != null);
        BufferedImage before = paint(panel);
        // no game yet, game type 1, watchers allowed
        server.console("snap stan 000980");
        waitFor("game type 1 shown", () -> game.gameOptions == 9 && differingPixels(before, paint(panel)) > 0);
        // The click on the shown options must make the client ask for another setting, printed as
        // 0800.
        click(panel, 200, 152);
        waitForSent("stan 66049 0800");
    }

    @Test
    void aPressOnTheBoardsRightEdgeDuringTheSetupIsIgnored() {
        panel = login("stig");
        panel.itemStateChanged(new ItemEvent(panel.largeBoardItem, ItemEvent.ITEM_STATE_CHANGED, panel.largeBoardItem, ItemEvent.SELECTED));
        C13 game = (C13) enterRoom(panel, 13);
        panel.sendCommand("/join");
        waitFor("seat 1 and the images", () -> game.myPlayerIndex == 1 && game.pieceImages != null);
        // running, setup phase, an empty board
        server.console("snap stig 0101" + "00".repeat(133));
        waitFor("setup phase", () -> game.gameState == 1 && game.phase == 1);
        // x 516 lies right of the tenth column (5 + 10 * 51 = 515)
        click(panel, 516, 400);
        // Painting after the press runs the drawing code on the state the press left, so the test
        // fails if either one throws.
        paint(panel);
    }

    @Test
    void theStripButtonShowsTheListsAgain() {
        panel = login("stella");
        panel.preferLcClasses = false;
        C13 game = (C13) enterRoom(panel, 13);
        assertEquals("C13", game.getClass().getName());
        panel.listsItem.setState(false);
        panel.itemStateChanged(new ItemEvent(panel.listsItem, ItemEvent.ITEM_STATE_CHANGED, panel.listsItem, ItemEvent.DESELECTED));
        waitFor("lists hidden", () -> !panel.listPanel.isVisible());
        click(panel, 500, 110);
        // No wait is needed here, because Component.dispatchEvent handles the press and the
        // release synchronously.
        assertTrue(panel.listPanel.isVisible());
    }

    @Test
    void theSetupEditorNeedsARegisteredNick() {
        panel = login("stefan");
        C13 game = (C13) enterRoom(panel, 13);
        waitFor("the game's menu", () -> panel.gameMenu != null);
        MenuItem editor = null;
        // The editor item is found by its label. If no label matches, editor stays null and the
        // dispatch below throws a NullPointerException; if several match, the last one wins.
        for (int i = 0; i < panel.gameMenu.getItemCount(); i++)
            if (game.texts[98].equals(panel.gameMenu.getItem(i).getLabel()))
                editor = panel.gameMenu.getItem(i);
        editor.dispatchEvent(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, game.texts[98]));
        waitForChat(panel, game.texts[100]);
        assertTrue(!game.spectating);
        panel.sendCommand("/register pw");
        // The second try is only made once bit 1 of the own entry's flags is set.
        waitFor("registered", () -> (panel.playerList.findById(panel.localId).flags & 1) == 1);
        editor.dispatchEvent(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, game.texts[98]));
        assertTrue(game.spectating && game.phase == 1);
    }
}
