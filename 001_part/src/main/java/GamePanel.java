/*
 * Abstract base for a game drawn on the board canvas of a GravonPanel. setApp links the game to
 * that panel and marks it ready. Repainting, chat, image loading, packets and the cursor all go
 * through that panel, so most of them need setApp with a non-null panel first. Subclasses override
 * the empty on* hooks, and the base updateState and onTick only repaint. Outgoing data gets a
 * 12-byte header in sendPacket and is written on the panel's login connection. The static draw
 * helpers paint bevels, panels and shadowed or outlined text with plain Graphics calls.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.image.ImageProducer;
import java.io.IOException;

public abstract class GamePanel implements HitTester {

    /**
     * Null until setApp is given a panel. repaint, logMessage, setBackgroundColor and
     * getLanguageCount dereference it directly and throw without it, while getCanvas,
     * getCurrentIndex, getCounter and getDeck catch the failure and return null or 0.
     */
    private GravonPanel app;
    /** The id the client loaded this game under */
    int gameId;
    /**
     * Set to true by setApp with a non-null panel and cleared by endLife2.
     */
    private boolean ready;
    /**
     * Read by updateState: while true, a non-zero state also triggers onFrame(-1).
     */
    private  boolean paused= false;

    public final static int MODE_ONE = 1;
    public final static int MODE_TWO = 2;

    public Image[] images;
    /**
     * setImageNames stores the caller's array itself here, so later changes the caller makes to
     * that array are seen through this field.
     */
    public String[] imageNames;

// card images
    static public String[] cardImageFiles = {
        "cardback.gif",
        "kreuz-2.gif", "kreuz-3.gif", "kreuz-4.gif", "kreuz-5.gif",
        "kreuz-6.gif", "kreuz-7.gif", "kreuz-8.gif", "kreuz-9.gif",
        "kreuz-10.gif", "kreuz-junge.gif", "kreuz-dame.gif",
        "kreuz-koenig.gif", "kreuz-as.gif",
        "karo-2.gif", "karo-3.gif", "karo-4.gif", "karo-5.gif",
        "karo-6.gif", "karo-7.gif", "karo-8.gif", "karo-9.gif",
        "karo-10.gif", "karo-junge.gif", "karo-dame.gif", "karo-koenig.gif",
        "karo-as.gif",
        "herz-2.gif", "herz-3.gif", "herz-4.gif", "herz-5.gif", "herz-6.gif",
        "herz-7.gif", "herz-8.gif", "herz-9.gif", "herz-10.gif",
        "herz-junge.gif", "herz-dame.gif", "herz-koenig.gif", "herz-as.gif",
        "pik-2.gif", "pik-3.gif", "pik-4.gif", "pik-5.gif", "pik-6.gif",
        "pik-7.gif", "pik-8.gif", "pik-9.gif", "pik-10.gif",
        "pik-junge.gif", "pik-dame.gif", "pik-koenig.gif", "pik-as.gif"
    };


    public void setApp(GravonPanel app) {
        this.app = app;
        // setApp(null) stores null but leaves ready as it was, so a game that was ready still
        // reports ready afterwards.
        if(app!=null) ready=true;
    }


    /**
     * Drops the first character of the runtime class name, strips a trailing "lc" and parses the
     * rest. A class X123lc yields 123, while a package-qualified name, or any other name that
     * doesn't parse, yields -1.
     */
    int parseClassId() {
        try {
            // class names may carry an "lc" suffix
            String str = getClass().getName().substring(1);
            if(str.endsWith("lc")) str=str.substring(0, str.length()-2);
            return Integer.parseInt(str);
        }
        catch (Exception ignored) {
            return -1;
        }
    }

    public int getGameId() {
        return gameId;
    }

    /** Starts a local game anew; local games override it */
    public void restart() {
    }

    public int getDefaultValue() {
        return 0;
    }

    public int parsePacket(byte[] a, int l) {
        return 0;
    }

    public void onStart() {};
    public void onPause() {};
    public void onResume() {};
    public void onInit() {};
    public void onUpdate() {};

    public void onMouseMove(int x, int y, int modifiers) {};
    public void onMouseUp(int x, int y, int modifiers) {};
    public void onClick(int x, int y, int modifiers) {};
    public void onKeyPressed(KeyEvent evt) {};
    public void paintContent(Graphics g, Canvas c) {};
    public void onDataReceived(byte[] a, int l) {};
    /**
     * A non-zero state while paused first calls onFrame(-1); the board is repainted in every case.
     */
    public void updateState(int state) {
        if(state!=0 && paused) onFrame(-1);
        repaint();
    };
    /**
     * The base version ignores count and only repaints.
     */
    public void onTick(int count) {
        repaint();
    };
    public void onMessage(int code, byte[] a, int l) {};
    public int getPreferredWidth() { return 340; }
    public int getPreferredHeight() { return 600; }

    /**
     * Writes to the chat through app before clearing ready, so it throws if app was never set.
     */
    public void endLife2() {
        logMessage("# endLife() gerufen");
        ready=false;
    }

    public void onEnter() {
    };
    public void onExit() {
    };

    public void setImages(Image images[], int set) {}

    public Menu getMenu() {
        return null;
    }

    public void setBackgroundColor(Color color) {
        app.boardCanvas.setBackground(color);
    }

    /**
     * Load images.
     * @param resourceNames names of the image files
     */
    public Image[] loadImages(String[] resourceNames, int callback) {
        return app.applet.loadImages(resourceNames, callback, true);
    }

    /**
     * Same as startLoadingWithPrefix with an empty prefix.
     */
    protected void startLoading(String[] resourceNames, int callback, int index) {
        startLoadingWithPrefix("", resourceNames, callback, index);
    }

    protected synchronized void startLoadingWithPrefix(String prefix,
            String[] resourceNames, int callback, int index) {
        new WorkerThread(prefix, resourceNames, callback, app, index, this, false).start();
    }

    /**
     * The Sized and the non-prefixed preload variants pass resourceNames.length where the others
     * pass callback, and pass callback where they pass index. The preload variants differ from the
     * load variants only in the final true.
     */
    protected synchronized void startLoadingSized(String prefix,
            String[] resourceNames, int callback) {
        new WorkerThread(prefix, resourceNames, resourceNames.length, app, callback, this, false).start();
    }

    protected synchronized void startPreloadingWithPrefix(String prefix,
            String[] resourceNames, int callback, int index) {
        new WorkerThread(prefix, resourceNames, callback, app, index, this, true).start();
    }

    protected synchronized void startPreloading(String prefix,
            String[] resourceNames, int callback) {
        new WorkerThread(prefix, resourceNames, resourceNames.length, app, callback, this, true).start();
    }

    /**
     * The array a must hold at least l bytes. The payload copy runs outside the try, so a shorter
     * array throws ArrayIndexOutOfBoundsException to the caller instead of being caught.
     */
    public void sendPacket(int code, byte[] a, int l) {
        // 12-byte big-endian header followed by the payload

        byte export[] = new byte[l + 12];

        for (int i = 0; i < 12; i++)
            export[i] = (byte)0;
        // Byte 3 is fixed at 31, and bytes 0 to 2, 4 and 5 stay zero.
        export[3] = 31;

        // Bytes 6 and 7 carry l + 4, the size of the code field plus the payload, big-endian, with
        // only the low 16 bits kept. For l = 8 they are 0x00 0x0C, and for l = 65532 the sum 65536
        // wraps to 0x00 0x00.
        export[6] = (byte)((l + 4) >> 8);
        export[7] = (byte)((l + 4) & 0xff);

// code
        export[8] = (byte)(code >> 24);
        // Bytes 8 to 11 hold code, most significant byte first, so code 50 becomes 00 00 00 32.
        export[9] = (byte)(code >> 16);
        export[10] = (byte)(code >> 8);
        export[11] = (byte)(code & 0xff);

// payload
        for (int i = 0; i < l; i++)
            export[12 + i] = a[i];

// jetzt absenden
        try {
            // A failed write, or no connection at all, is only printed to standard output; the
            // caller is not told and nothing is resent.
            app.loginConnection.sendPacket(export, l + 12);
        }
        catch (Exception ioe) {
            System.out.println("(CSpiel) Exception while writing to server");
        }
    }



    public boolean isReady() {
        return ready;
    }

    public void logMessage(String s) {
        app.appendChat(s);
    };

    /**
     * Prefixes a slash, so sendCommand("quit") hands "/quit" to the panel.
     */
    public void sendCommand(String cmd) {
        app.sendCommand("/" + cmd);
    }

    /**
     * Passes the text to the applet's queueSound only while the panel's showNewFlag is set;
     * otherwise the text is dropped.
     */
    public void debugLog(String cmd) {
        if (app.showNewFlag)
            app.applet.queueSound(cmd);
    }

    /**
     * Returns null instead of throwing when app is not set.
     */
    public Canvas getCanvas() {
        try {
            return app.boardCanvas;
        }
        catch (Exception E) {
            return null;
        }
    }
    /**
     * Runs updateState with ownSeat and then onTick with count after storing the names, so
     * overriding subclasses already see the new names. With the base hooks this repaints twice.
     */
    public void setImageNames(String[] names, int ownSeat, int count) {
        this.imageNames = names;
        updateState(ownSeat);
        onTick(count);
    }

    /**
     * Maps a signed byte to 0..255: -1 gives 255, -128 gives 128, and non-negative values are
     * unchanged.
     */
    public int toUnsigned(byte i) {
        if (i >= 0)
            return i;
        return 256 + i;
    }

    public void repaint() {
        app.repaintBoard();
    }

    // services

    public void drawImageOrFill(Image img, Graphics g, Canvas c,
                                Color color, int x, int y, int w, int h) {
        // With no image, the rectangle is filled with color. Otherwise the image is drawn at the
        // origin of g but clipped to the rectangle, so only the part of it lying under x, y, w, h
        // shows, and the previous clip is put back.
        if (img == null) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        } else {
            Shape oldClip = g.getClip();
            g.setClip(x, y, w, h);
            g.drawImage(img, 0, 0, c);
            g.setClip(oldClip);
        }
    }

    public boolean accepts(int id, int ticks) {
        return false;
    }

    public Image getImage(int width, int height) {
        return app.applet.newImage(width, height);
    }

    public Image createImage(ImageProducer producer) {
        return app.applet.newImage(producer);
    }

    public void onChange(int index) {
    }

    /**
     * Zeichnet einen angehobenen Hintergrund
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean focus) {
        // Gray face with white top and left edges and a darker bottom and right edge. With focus,
        // a black rectangle is added one pixel outside that area.
        g.setColor(new Color(0xbd, 0xbe, 0xbd));
        g.fillRect(x, y, width, height);
        g.setColor(new Color(0xff, 0xff, 0xff));
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y, x, y + height);
        g.setColor(new Color(0x83, 0x81, 0x83));
        g.drawLine(x + 1, y + height, x + width, y + height);
        g.drawLine(x + width, y + 1, x + width, y + height);
        if (focus) {
            g.setColor(Color.black);
            g.drawRect(x - 1, y - 1, width + 2, height + 2);
        }
    }

    /**
     * Zeichnet einen Knopf-ähnlichen Hintergrund
     */
    public static void drawButton(Graphics g, int x, int y, int width, int height, boolean focus) {
        drawBevelBox(g, x, y, width, height, focus,
                new Color(106, 109, 106), new Color(131, 129, 131),
                new Color(0x94, 0x91, 0x94));
    }

    /**
     * Zeichnet einen Knopf-ähnlichen Hintergrund
     */
    public static void drawBevelBox(Graphics g, int x, int y, int width, int height, boolean focus, Color dark, Color medium, Color bright) {
        // White single pixels sit beside the top-left corner, then come bright top and left edges,
        // a medium fill of the inside, and dark inner and black outer bottom-right edges. The
        // outermost corner pixels are never painted, which gives rounded corners.
        g.setColor(new Color(255, 255, 255));
        g.drawLine(x + 1, y, x + 1, y);
        g.drawLine(x, y + 1, x, y + 1);
        g.setColor(bright);
        g.drawLine(x + 2, y, x + width - 3, y);
        g.drawLine(x, y + 2, x, y + height - 3);
        g.setColor(medium);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(dark);
        g.drawLine(x + 1, y + height - 2, x + width - 3, y + height - 2);
        g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 3);
        g.setColor(new Color(0x00, 0x00, 0x00));
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        g.drawLine(x + width - 2, y + height - 2, x + width - 2, y + height - 2);
    }


    /**
     * Draws six vertical lines in the current colour, each one pixel further right and one pixel
     * shorter at both ends. Together they form a right-pointing triangle, 12 pixels tall at x and
     * 2 pixels tall at x + 5.
     */
    public static void drawDiagonalEdge(Graphics g, int x, int y) {
        g.drawLine(x, y, x, y + 11);
        g.drawLine(x + 1, y + 1, x + 1, y + 10);
        g.drawLine(x + 2, y + 2, x + 2, y + 9);
        g.drawLine(x + 3, y + 3, x + 3, y + 8);
        g.drawLine(x + 4, y + 4, x + 4, y + 7);
        g.drawLine(x + 5, y + 5, x + 5, y + 6);
    }

    /**
     * Zeichnet einen angehobenen Hintergrund mit Fokusrahmen
     */
    public static void drawRaisedPanel(Graphics g, int x, int y, int width, int height) {
        drawPanel(g, x, y, width, height, true);
    }

    public static void drawShadowedText(Graphics g, String text, int x, int y,
            int sx, int sy, Color dark, Color normal) {
        // Dunkle Zeichen zum Schatten werfen
        g.setColor(dark);
        g.drawString(text, x + sx, y + sy);
        // normale Zeichen darueber schreiben
        g.setColor(normal);
        g.drawString(text, x, y);
    }

    public static void drawCenteredText(Graphics g, String text, int x, int y) {
        FontMetrics metrics = g.getFontMetrics();
        int strWidth = metrics.stringWidth(text);
        // x is the horizontal centre and y stays the baseline: a string 40 pixels wide at x = 100
        // starts at 80.
        g.drawString(text, x - strWidth / 2, y);
    }

    public static void drawCenteredShadowedText(Graphics g, String text, int x, int y,
            int sx, int sy, Color dark, Color normal) {
        FontMetrics metrics = g.getFontMetrics();
        int strWidth = metrics.stringWidth(text);
        // Centres on x before both the shadow and the text are drawn, so the shadow keeps its sx,
        // sy offset from the centred text.
        x -= strWidth / 2;
        // Dunkle Zeichen zum Schatten werfen
        g.setColor(dark);
        g.drawString(text, x + sx, y + sy);
        // normale Zeichen darueber schreiben
        g.setColor(normal);
        g.drawString(text, x, y);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y,
            int sx, int sy, Color outlineColor, Color textColor) {
        // Umriss in vier Richtungen versetzt zeichnen
        g.setColor(outlineColor);
        // Four copies go at the diagonal offsets (±sx, ±sy) under the text; offsets straight up,
        // down, left or right are not drawn.
        g.drawString(text, x + sx, y + sy);
        g.drawString(text, x - sx, y + sy);
        g.drawString(text, x + sx, y - sy);
        g.drawString(text, x - sx, y - sy);
        // normale Zeichen darueber schreiben
        g.setColor(textColor);
        g.drawString(text, x, y);
    }

    public static void drawCenteredOutlinedText(Graphics g, String text, int x, int y,
            int sx, int sy, Color outlineColor, Color textColor) {
        // Centring happens before outlining, so the four outline copies are offset around the
        // centred position.
        FontMetrics metrics = g.getFontMetrics();
        int strWidth = metrics.stringWidth(text);
        x -= strWidth / 2;
        drawOutlinedText(g, text, x, y, sx, sy, outlineColor, textColor);
    }

    /**
     * Zeichnet einen Rahmen der angegebenen Breite: oben und links in der
     * ersten Farbe, rechts und unten in der zweiten.
     */
    public static void drawNestedBorder(Graphics g, int x, int y, int width, int height,
            int distance, Color dark, Color normal) {
        // Pass i draws one ring inset by i pixels, so the border is distance pixels wide, and a
        // distance of 0 or less draws nothing. The normal right and bottom lines start one pixel
        // in, so the dark top-right and bottom-left corner pixels stay dark.
        for (int i = 0; i < distance; i++) {
            g.setColor(dark);
            g.drawLine(x + i, y + i, x + width - i, y + i);
            g.drawLine(x + i, y + i, x + i, y + height - i);
            g.setColor(normal);
            g.drawLine(x + width - i, y + 1 + i, x + width - i, y + height - i);
            g.drawLine(x + 1 + i, y + height - i, x + width - i, y + height - i);
        }
    }

    public void onResize(int set, int index) {
    }

    /**
     * Gibt eine Meldung über die Anwendung aus.
     */
    public void showMessage(String message) {
        // Hands the text to the panel's printError, so it throws when app is not set.
        app.printError(message);
    }

    public String translate(String origin, String arg1) {
        // Unused placeholders are passed as null to the shared GravonPanel.translate.
        return translateFull(origin, arg1, null, null, null);
    }

    public String translateWithArg(String origin, String arg1, String arg2) {
        return translateFull(origin, arg1, arg2, null, null);
    }

    public String translateWithTwoArgs(String origin, String arg1,
            String arg2, String arg3) {
        return translateFull(origin, arg1, arg2, arg3, null);
    }

    public String translateFull(String origin, String arg1,
            String arg2, String arg3, String arg4) {
        String result = GravonPanel.translate(origin, arg1, arg2, arg3, arg4);
        return result;
    }

    public void requestRepaint(int language) {
        repaint();
    }

    /**
     * Returns the panel's languageIndex, or 0 when app is not set.
     */
    public int getCurrentIndex() {
        try {
            return app.languageIndex;
        }
        catch (NullPointerException e) {
            return 0;
        }
    }

    public void onRefresh(int index) {
        repaint();
    }

    /**
     * Returns the panel's boardSize, or 0 when app is not set.
     */
    public int getCounter() {
        try {
            return app.boardSize;
        }
        catch (NullPointerException ignore) {
            return 0;
        }
    }

    /**
     * Returns app.zoomState(); unlike the getters above, it throws when app is not set.
     */
    public int getLanguageCount() {
        return app.zoomState();
    }

    public void onDelay(int amount) {
    }

    /**
     * Looks up the local player in the panel's player list by app.localId. Any exception,
     * including a missing app, gives null.
     */
    User getDeck() {
        try {
            return app.playerList.findById(app.localId);
        }
        catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Sets the cursor type of the game canvas.
     */
    public void setCursorType(int type) {
        // Sets a new Cursor only when the type differs from the current one. A null canvas or an
        // invalid type throws, the exception is swallowed, and the cursor stays as it was.
        try {
            Component com = getCanvas();
            if (com.getCursor().getType() != type)
                com.setCursor(new Cursor(type));
        }
        catch (Exception ignore) {
        }
    }

    /**
     * A false condition only shows a message naming the runtime class, and execution then
     * continues.
     */
    protected void assertTrue(boolean condition) {
        if (!condition) {
            showMessage("Assertion failed: " + getClass().getName());
        }
    }

    /*package*/ void onFrame(int index) {
    }

    /**
     * Sends the id the game was loaded under followed by the given value with code 50.
     */
    public void sendIdentity(int score) {
        // The 8-byte body goes out through sendPacket, so bytes 6 and 7 of the header carry 12.
        int idnum = getGameId();
        // Byte 0 is zero, bytes 1 to 3 hold the low 24 bits of the id, and bytes 4 to 7 hold score,
        // all big-endian. An id of 70000 gives 0x01 0x11 0x70.
        byte[] data = new byte[8];
        data[0] = 0;
        data[1] = (byte)(idnum >> 16);
        data[2] = (byte)(idnum >> 8);
        data[3] = (byte)(idnum & 0xff);
        data[4] = (byte)(score >> 24);
        data[5] = (byte)(score >> 16);
        data[6] = (byte)(score >> 8);
        data[7] = (byte)(score & 0xff);
        sendPacket(50, data, 8);
    }

    public void setEnabled2(boolean enabled) {
        app.setHideMode(enabled);
    }
}
