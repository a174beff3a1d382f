/*
 * Exercises the menu bar, its dialogs and typed commands on logged-in clients. item finds a menu
 * item by its text number, searching submenus recursively. choose fires the event a user would
 * cause: an ItemEvent after flipping a checkbox item, and an ActionEvent otherwise. answer fills
 * the text fields of the open InputDialog with the given title and presses its OK. Results are
 * read from chat lines, client fields and open windows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import org.junit.jupiter.api.Test;

/** The menu bar, its dialogs, typed local commands, wake-ups and notices */
class MenuTest extends ClientHarness {

    /** The menu item labelled with text n, anywhere in the menu bar */
    static MenuItem item(GravonPanel panel, int n) {
        // Searches each top-level menu in turn and returns the first match; the error names the
        // text when nothing matches.
        for (int i = 0; i < panel.menuBar.getMenuCount(); i++) {
            MenuItem found = find(panel.menuBar.getMenu(i), panel.getString(n));
            if (found != null)
                return found;
        }
        throw new AssertionError("no menu item " + panel.getString(n));
    }

    private static MenuItem find(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            // The submenu is searched before its own label is checked, but a matching label still
            // wins, so a submenu carrying the text is returned itself before anything inside it.
            MenuItem found = item instanceof Menu ? find((Menu) item, label) : null;
            if (item.getLabel().equals(label))
                return item;
            if (found != null)
                return found;
        }
        return null;
    }

    static void choose(GravonPanel panel, int n) {
        MenuItem item = item(panel, n);
        // setState fires no event, so the state is flipped first and the ItemEvent is dispatched
        // by hand, reporting the new state as SELECTED or DESELECTED.
        if (item instanceof CheckboxMenuItem) {
            CheckboxMenuItem box = (CheckboxMenuItem) item;
            box.setState(!box.getState());
            box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, box.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        } else
            item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
    }

    /** Fills the open dialog titled with text n and presses OK */
    static void answer(GravonPanel panel, int title, String... values) {
        // Only displayable InputDialog frames count, which skips dialogs already disposed. The
        // values fill the fields in order, and any further fields keep their text.
        for (Frame frame : Frame.getFrames())
            if (frame instanceof InputDialog && frame.isDisplayable() && frame.getTitle().equals(panel.getString(title))) {
                InputDialog dialog = (InputDialog) frame;
                for (int i = 0; i < values.length; i++)
                    dialog.fields[i].setText(values[i]);
                // OK is pressed by calling actionPerformed directly, with the OK button as source.
                dialog.actionPerformed(new ActionEvent(dialog.okButton, ActionEvent.ACTION_PERFORMED, "OK"));
                return;
            }
        throw new AssertionError("no dialog " + panel.getString(title));
    }

    @Test
    void commandsMenu() {
        GravonPanel gina = login("gina");
        GravonPanel otto = login("otto");
        otto.sendCommand("/raum 5");
        waitFor("otto in room 5", () -> gina.playerList.findById(otto.localId).roomId == 5);
        choose(gina, 9);
        // Listing lines give the nick, 21 spaces and the room number. Item 9 must show gina in
        // room 0 but not otto in room 5, while item 8 shows otto too.
        waitForChat(gina, "* gina" + " ".repeat(21) + "0");
        assertFalse(gina.chatArea.getText().contains("* otto" + " ".repeat(21) + "5"));
        choose(gina, 8);
        waitForChat(gina, "* otto" + " ".repeat(21) + "5");
        choose(gina, 10);
        waitForChat(gina, GravonPanel.translate(gina.getString(83), "0", "Zentrum", null, null));
        choose(gina, 12);
        waitForChat(gina, "      5     1  Chat");
        choose(gina, 13);
        answer(gina, 13, "gisela");
        waitForChat(gina, GravonPanel.translate(gina.getString(74), "gina", "gisela", null, null));
        choose(gina, 18);
        waitForChat(gina, GravonPanel.formatText(gina.getString(78), gina.getString(110)));
        choose(gina, 21);
        // Item 21 is chosen twice before text 94 appears; the dialog titled 95 then takes old,
        // new1 and new2, and text 107 follows.
        choose(gina, 21);
        waitForChat(gina, gina.getString(94));
        answer(gina, 95, "old", "new1", "new2");
        waitForChat(gina, gina.getString(107));
        choose(gina, 89);
        // The dialog titled 89 has four fields, and the last one is left empty.
        answer(gina, 89, "gisela", "pw1", "pw2", "");
        waitForChat(gina, gina.getString(108));
        choose(gina, 24);
        // Item 24 empties the chat area.
        assertEquals("", gina.chatArea.getText());
        close(otto);
        close(gina);
    }

    @Test
    void optionsMenuMirrorsTheServersOptionBits() {
        GravonPanel hans = login("hans");
        // The options arrive from the server after login, so the test waits until item 135 shows
        // ticked.
        waitFor("options", () -> ((CheckboxMenuItem) item(hans, 135)).getState());
        choose(hans, 26);
        // chatWrap follows the server's option bits, so it is waited for rather than read at once.
        waitFor("word wrap from the server", () -> hans.chatWrap);
        choose(hans, 177);
        // Item 177 turns soundEnabled off on the connection, and its checkbox must then show
        // unticked.
        waitFor("wake-ups ignored", () -> !hans.loginConnection.soundEnabled);
        assertFalse(((CheckboxMenuItem) item(hans, 177)).getState());
        choose(hans, 141);
        // Item 141 sets boardSize to 1 and must leave item 140 unticked.
        assertEquals(1, hans.boardSize);
        assertFalse(((CheckboxMenuItem) item(hans, 140)).getState());
        ServerInterface before = hans.loginConnection;
        // Item 138 makes the client log in again; the test waits for a new connection object and
        // its own entry in the new player list.
        choose(hans, 138);
        waitFor("logged in again", () -> hans.loginConnection != before && hans.playerList != null
                && hans.playerList.findById(hans.localId) != null);
        close(hans);
    }

    @Test
    void gameMenuSendsTheGameCommands() {
        GravonPanel ida = login("ida");
        enterRoom(ida, 21);
        choose(ida, 29);
        // Item 29 seats ida, which shows as ownSeat 1 and her nick in roomNames[0].
        waitFor("seated", () -> ida.ownSeat == 1 && "ida".equals(ida.roomNames[0]));
        choose(ida, 30);
        waitForChat(ida, GravonPanel.formatText(ida.getString(129), "ida"));
        choose(ida, 35);
        waitForChat(ida, GravonPanel.formatText(ida.getString(68), "ida"));
        close(ida);
    }

    @Test
    void viewMenuSwitchesBoardAndLists() {
        GravonPanel jan = login("jan");
        GamePanel game = enterRoom(jan, 21);
        // shownGame returns the room's game panel while the board is shown, null after item 42,
        // and the panel again after item 39.
        assertEquals(game, jan.shownGame());
        choose(jan, 42);
        assertEquals(null, jan.shownGame());
        choose(jan, 39);
        assertEquals(game, jan.shownGame());
        choose(jan, 43);
        assertFalse(jan.listPanel.isVisible());
        choose(jan, 44);
        // Item 44 leaves the game room for room 0, where gameHandler is null.
        waitFor("back in room 0", () -> jan.currentRoom == 0 && jan.gameHandler == null);
        close(jan);
    }

    @Test
    void typedLocalCommandsAndWhispers() {
        GravonPanel kai = login("kai");
        GravonPanel lea = login("lea");
        kai.sendCommand("/zoom fine");
        // /zoom fine is handled locally, so zoomState is 1 at once; only the confirmation line is
        // waited for.
        assertEquals(1, kai.zoomState());
        waitForChat(kai, kai.getString(103));
        kai.sendCommand("/debug");
        waitForChat(kai, kai.getString(105));
        kai.sendCommand("/whisper lea");
        waitForChat(kai, GravonPanel.formatText(kai.getString(86), "lea"));
        kai.sendCommand("psst");
        waitForChat(lea, "(*kai*) psst");
        // After lea chooses item 168, kai's next whisper must open a query window keyed by kai's
        // nick and stay out of lea's chat area.
        choose(lea, 168);
        kai.sendCommand("again");
        waitFor("query window", () -> lea.queryFrames.get("kai") != null);
        assertFalse(lea.chatArea.getText().contains("again"));
        kai.sendCommand("/whisper");
        // /whisper without a nick gives text 85.
        waitForChat(kai, kai.getString(85));
        close(lea);
        close(kai);
    }

    @Test
    void aWakeUpOpensOneWindowPerSender() {
        GravonPanel max = login("max");
        GravonPanel nia = login("nia");
        nia.sendCommand("/wecken max");
        nia.sendCommand("/wecken max");
        waitForChat(max, GravonPanel.formatText(max.getString(80), "nia"));
        waitFor("second wake-up", () -> max.chatArea.getText().split("nia!").length > 2);
        // Two wake-ups from the same sender share one window, kept in openWindows under the
        // sender's nick.
        assertEquals(1, max.loginConnection.openWindows.size());
        ((Frame) max.loginConnection.openWindows.get("nia")).dispose();
        close(nia);
        close(max);
    }
}
