/*
 * Logs clients in through the HTTP gateway of the test server. startGateway starts the server's
 * HTTP side on a free port and points the JVM's http.proxyHost and http.proxyPort at it.
 * openWithoutSocket gives a client a game-server port with nothing listening, so its login must
 * fall back to the gateway. The proxy properties hold for the whole class, socket logins included,
 * and are cleared after all tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Login through the http gateway when the direct connection fails */
class GatewayTest extends ClientHarness {

    @BeforeAll
    static void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which getHttpPort reads back.
        server.startHttp(0, null);
        // bert's password holds + and &, which must reach the gateway unchanged for the last test
        // to log in.
        server.register("bert", "s+cr&t");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getHttpPort());
    }

    @AfterAll
    static void dropProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A client whose game-server port has nothing listening */
    static GravonPanel openWithoutSocket() throws Exception {
        GravonPanel panel = open();
        // Binding port 0 and closing the socket at once leaves a port number that nothing listens
        // on, as long as no other process takes it in between.
        try (ServerSocket closed = new ServerSocket(0)) {
            panel.serverPort = closed.getLocalPort();
        }
        return panel;
    }

    @Test
    void gatewayUserChatsAndChangesRoomsWithASocketUser() throws Exception {
        GravonPanel olga = login("olga");
        GravonPanel paul = login(openWithoutSocket(), "paul", "");
        // The fallback shows in the connection type: loginConnection becomes an HttpConnector.
        assertTrue(paul.loginConnection instanceof HttpConnector);
        boolean warned = false;
        // Looks for an open MessageDialog with an OK button whose first container's first
        // component shows text 175, the notice the client gives on this fallback.
        for (Frame frame : Frame.getFrames())
            warned |= frame instanceof MessageDialog && frame.isDisplayable() && ((MessageDialog) frame).okButton != null
                    && frame.getComponentCount() > 0 && paul.getString(175).equals(((java.awt.TextArea) ((java.awt.Container) frame.getComponent(0)).getComponent(0)).getText());
        assertTrue(warned);
        waitFor("paul's lists", () -> paul.playerList != null && paul.playerList.findById(olga.localId) != null);
        paul.sendCommand("hi from the gateway");
        waitForChat(olga, "(paul) hi from the gateway");
        olga.sendCommand("hi back");
        waitForChat(paul, "(olga) hi back");
        paul.sendCommand("/raum 5");
        // Text 75, formatted with paul, is what olga must see when paul leaves her room.
        waitForChat(olga, GravonPanel.formatText(olga.getString(75), "paul"));
        waitFor("paul in room 5", () -> paul.currentRoom == 5);
        close(paul);
        close(olga);
    }

    @Test
    void refusedGatewayLoginShowsItsError() throws Exception {
        GravonPanel panel = login(openWithoutSocket(), "alice", "wrong");
        // screenState 1 is the login form: a refused login leaves the client there, with the
        // gateway's error text shown as it is.
        assertEquals(1, panel.screenState);
        assertEquals("error", panel.loginMessage.getText());
        close(panel);
    }

    @Test
    void aPasswordWithUrlCharactersLogsInThroughTheGateway() throws Exception {
        GravonPanel panel = login(openWithoutSocket(), "bert", "s+cr&t");
        waitFor("bert's lists", () -> panel.playerList != null && panel.playerList.findById(panel.localId) != null);
        close(panel);
    }
}
