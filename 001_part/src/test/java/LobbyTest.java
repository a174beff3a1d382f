/*
 * Covers login, lobby lists, chat and room changes for GravonPanel clients against the test
 * server. login returns once the client is logged in. waitForChat and waitFor poll the client, so
 * each check waits for server traffic instead of sleeping. Shown texts are compared through
 * getString with numbered texts and the formatText and translate helpers; only nicks and chat
 * lines are written out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Login, chat and room change through GravonPanel and ServerInterface against the stand-in */
class LobbyTest extends ClientHarness {

    @Test
    void loginShowsTheLobbyWithUsersAndRooms() {
        GravonPanel bob = login("bob");
        // screenState 2 is the lobby; 1 is the login form, as the refused-login test shows.
        assertEquals(2, bob.screenState);
        assertEquals("bob", bob.playerList.findById(bob.localId).nick);
        assertEquals("Zentrum", bob.roomTree.findRoom(0).name);
        // The room list fills after login, so the test waits until its item count equals
        // roomCount; the message shows both counts if the wait times out.
        waitFor("room list " + bob.roomList.getItemCount() + " " + bob.roomCount, () -> bob.roomList.getItemCount() == bob.roomCount);
        assertTrue(bob.statusLine.getText().contains("Zentrum"));
        close(bob);
    }

    @Test
    void refusedLoginsShowTheirTextAndTheFormStaysUsable() {
        GravonPanel dora = login("dora");
        // dora is already logged in, so a second login with the same nick is refused with text
        // 154.
        GravonPanel panel = login(open(), "dora", "");
        assertEquals(1, panel.screenState);
        assertEquals(panel.getString(154), panel.loginMessage.getText());
        // The same panel is reused for the later logins, proving the form stays usable after a
        // refusal: alice with the wrong password gives text 161, and with secret the lobby.
        login(panel, "alice", "wrong");
        assertEquals(panel.getString(161), panel.loginMessage.getText());
        login(panel, "alice", "secret");
        assertEquals(2, panel.screenState);
        close(panel);
        close(dora);
    }

    @Test
    void chatLinesReachEveryoneInTheRoomAndRoomChangesAreShown() {
        GravonPanel emil = login("emil");
        GravonPanel fred = login("fred");
        waitForChat(emil, GravonPanel.formatText(emil.getString(69), "fred"));
        fred.sendCommand("hello all");
        waitForChat(emil, "(fred) hello all");
        waitForChat(fred, "(fred) hello all");
        // a line longer than 4 KB, and one after it
        String longLine = "la".repeat(2500);
        fred.sendCommand(longLine);
        fred.sendCommand("still here");
        waitForChat(emil, "(fred) still here");
        assertTrue(emil.chatArea.getText().contains("(fred) " + longLine));
        fred.sendCommand("/raum 5");
        waitForChat(fred, GravonPanel.translate(fred.getString(77), "5", "Chat", null, null));
        waitForChat(emil, GravonPanel.formatText(emil.getString(75), "fred"));
        // emil's player list must show fred's new room, 5, not only the chat line.
        waitFor("fred in room 5 in emil's list", () -> emil.playerList.findById(fred.localId).roomId == 5);
        fred.sendCommand("only room 5");
        waitForChat(fred, "(fred) only room 5");
        // Chat is per room: emil, in room 0, must not see fred's line sent in room 5.
        assertTrue(!emil.chatArea.getText().contains("only room 5"));
        close(fred);
        waitFor("fred gone", () -> emil.playerList.findById(fred.localId) == null);
        close(emil);
    }

    @Test
    void theLobbyBoardChoosesAGameAndGoesToOneOfItsRooms() {
        GravonPanel vera = login("vera");
        // The click at (305, 46) selects lobby entry 6, and the click at (265, 160) goes to one of
        // that game's rooms, expected to be room 6 with a MadnBoard handler.
        click(vera, 305, 46);
        assertEquals(6, vera.lobbySelection);
        click(vera, 265, 160);
        waitFor("room 6", () -> vera.currentRoom == 6 && vera.gameHandler instanceof MadnBoard);
        close(vera);
    }

    @Test
    void closingSavesTheLanguage() throws Exception {
        File dir = Files.createTempDirectory("lang").toFile();
        Files.writeString(new File(dir, "language.ini").toPath(), "2");
        Gravon client = new Gravon();
        client.baseDir = dir.getPath() + File.separator;
        client.init();
        assertEquals(2, client.game.languageIndex);
        // The file is deleted before closing, so the "2" read afterwards must have been written by
        // close.
        new File(dir, "language.ini").delete();
        close(client.game);
        assertEquals("2", Files.readString(new File(dir, "language.ini").toPath()));
    }
}
