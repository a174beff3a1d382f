/*
 * Starts a game server and runs AutoJoinClient. It then picks out the new frames that hold a
 * GravonPanel and checks that exactly four clients appear. Each one must end up in room 21 with
 * all four names and a MadnBoard game. Its own seat must match where its nick stands in the room
 * list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.GameServer;

/** AutoJoinClient logs in four users who take the seats of room 21 (on the client's own port) */
class AutoJoinClientTest {

    @Test
    void fourUsersAreSeatedInRoom21() throws Exception {
        GameServer server = new GameServer(7000);
        server.start();
        // Frames that exist before the run are excluded below, so only the client windows count.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        AutoJoinClient.main(new String[] { ClientHarness.IMAGES, "localhost" });
        List<GravonPanel> clients = new ArrayList<>();
        for (Frame frame : Frame.getFrames())
            if (!before.contains(frame) && frame.isDisplayable() && frame.getComponentCount() > 0 && frame.getComponent(0) instanceof GravonPanel)
                clients.add((GravonPanel) frame.getComponent(0));
        assertEquals(4, clients.size());
        for (GravonPanel client : clients) {
            ClientHarness.waitFor("four names in room 21", () -> client.currentRoom == 21
                    && Arrays.asList(client.roomNames).containsAll(Arrays.asList("s1", "s2", "s3", "s4")));
            ClientHarness.waitFor("the room's game", () -> client.gameHandler instanceof MadnBoard);
            // Seats are 1-based: a nick at index 2 of roomNames must have ownSeat 3.
            assertEquals(Arrays.asList(client.roomNames).indexOf(client.playerList.findById(client.localId).nick) + 1, client.ownSeat);
        }
        clients.forEach(ClientHarness::close);
        server.stop();
    }
}
