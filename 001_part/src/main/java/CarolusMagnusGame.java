import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Client for the game "Carolus Magnus".
 */
public class CarolusMagnusGame extends GamePanel implements ActionListener {

    // -- Game state from client's perspective -------------------------------------------

    /** Knight slot each board field belongs to. */
    int[] knightSlots = new int[15];
    /** Number of knight slots in use. */
    int slotCount = 15;
    /** Slot where Karl stands, -1 for none. */
    int pendingSlot = -1;
    /** Owner of the castle on each field, -1 for none. */
    int[] slotOwner = new int[15];
    /** Knights of each colour per slot. */
    int[][] tileCounts = new int[15][5];
    /** Knights of each colour in the castle yard of each player. */
    int[][] usedCounts = new int[4][5];
    /** Knights of each colour in the reserve of each player. */
    int[][] handCounts = new int[4][5];
    /** Own reserve as last received from the server. */
    int[] myHand = new int[5];
    /** Jokers still to be assigned by this client. */
    int freeJokers = 0;
    /** Number of players. */
    int playerCount = 0;
    /** Order tiles played by each player, 0 for none. */
    int[][] reserves = new int[4][5];
    /** Order tiles already used by each player. */
    boolean[][] knightPlaced = new boolean[4][5];
    /** Current order tile of each player, 0 for none. */
    int[] reserveValue = new int[4];
    /** Order tile chosen by this client (1-5), 0 for none. */
    int pickedIndex = 0;
    /** Currently playing player. */
    int activePlayer = 0;
    /**
     * Phase of current turn: 0=not set, 1=assign jokers, 2=waiting for other players,
     * 3=choose order tile, 4-7=place knights, 8=move Karl, 9=assign jokers at end of turn
     */
    int turnPhase = 0;
    /** Player controlling each knight colour, -1 for none. */
    int[] tileOwner = new int[5];
    /** Game setting received from the server. */
    int gameSetting = 0;
    /** Reserve phase received from the server. */
    int reservePhase = 0;
    /** Start field of each knight slot. */
    int[] slotMap = new int[15];
    /** Middle field of each knight slot, where its knights are drawn. */
    int[] displayOrder = new int[15];

    // -- Client game state --------------------------------------------------------------

    /** Colour of the knight being dragged, -1 for none. */
    int selectedColumn = -1;
    /** Slot under the mouse while placing, -1 for none. */
    int hoverSlot = -1;
    /** Slot chosen on mouse release, -1 for none. */
    int pressedSlot = -1;
    /** Game phase: 0=not started, 1=playing, 2=game over (show scores), 3=interrupted */
    int gameState = 0;
    /** Seated player or -1 for watcher. */
    int selectedPlayer = -1;
    /** Number of resize calls, used for the loading bar. */
    int loadProgress = 0;
    /** It is this client's turn to act. */
    boolean canPlay = false;
    /** Hint for current actions. */
    String statusHint = "";
    /** Final score of each player. */
    int[] scores = new int[4];
    /** Game is over, shows scores on client. */
    boolean scoring = false;

    // -- Shared resources ---------------------------------------------------------------

    /** Font for the loading message. */
    Font titleFont;
    /** Small font for text. */
    Font smallFont;
    /** Small mono font for order tiles. */
    Font monoFont;
    /** Big mono font for order tiles. */
    Font bigMonoFont;
    /** Font for castle counts. */
    Font scoreFont;
    /** Buttons shown over the board. */
    ButtonBar menu;
    /** Cursors to use for the game: 0=default, 1=hand, 2=wait. */
    Cursor[] cursors = new Cursor[3];
    /** Currently selected cursor id. */
    int cursorIndex = -1;
    /** To avoid retrying after failed setting of cursor type. */
    boolean cursorFailed = false;
    /** Mouse button is held down. */
    boolean dragging = false;
    /** Last mouse position while placing a knight. */
    int mouseX = 0;
    int mouseY = 0;

    // -- Image resources ----------------------------------------------------------------

    /** Main background. */
    Image background;
    /** Castle images: white, black, grey. */
    Image[] playerIcons = new Image[3];
    /** Karl figure. */
    Image jokerIcon;
    /** Karl marker at the chosen target. */
    Image karlIcon;
    /** Knight images of the five colours. */
    Image[] diceIcons = new Image[5];
    /** Backgrounds of order tiles. */
    Image[] priorityIcons = new Image[3];
    /** Border images between regions, [from][to]. */
    Image[][] tileImages = new Image[14][15];
    /** Active player marker. */
    Image activeIcon;
    /** Status images, indexed by turn phase. */
    Image[] messageImages = new Image[10];
    /** Number of image sets loaded, 2 when all are there. */
    int imagesLoaded;
    /** Flag if something went wrong when loading the images. */
    boolean imageMissing = false;

    /** Knight colour of the last moves of other players. */
    int[] knightSlotsUsed = new int[4];
    /** Target field of the last moves of other players, 15 for the castle yard. */
    int[] knightTargets = new int[4];
    /** Remaining blink ticks of the last moves of other players. */
    int[] cooldowns = new int[4];

    // -- Definitions for graphics -------------------------------------------------------

    /** Neighbouring regions whose borders are drawn. */
    int[][] regionLinks = {
            { 1, 2, 14 },
            { 2, 3, 11, 13, 14 },
            { 3, 4 },
            { 4, 6, 9 },
            { 5, 6 },
            { 6, 7 },
            { 7, 8, 9 },
            { 8 },
            { 9, 10 },
            { 10, 11 },
            { 11, 12 },
            { 12, 13 },
            { 13 },
            { 14 }
    };
    /** Positions of the border images. */
    int[][] labelPositions = {
            { 310, 88 },
            { 395, 68 },
            { 269, 26 },
            { 353, 89 },
            { 312, 153 },
            { 269, 154 },
            { 268, 111 },
            { 269, 89 },
            { 354, 153 },
            { 438, 133 },
            { 396, 154 },
            { 327, 217 },
            { 313, 218 },
            { 410, 240 },
            { 396, 218 },
            { 355, 240 },
            { 370, 303 },
            { 285, 304 },
            { 272, 283 },
            { 271, 240 },
            { 266, 305 },
            { 201, 262 },
            { 187, 262 },
            { 180, 240 },
            { 187, 196 },
            { 142, 219 },
            { 118, 219 },
            { 145, 154 },
            { 185, 133 },
            { 142, 90 },
            { 185, 69 } };
    /** Positions of Karl on each field. */
    int[][] karlPositions = {
            { 325, 55 },
            { 373, 78 },
            { 375, 113 },
            { 416, 140 },
            { 456, 204 },
            { 370, 253 },
            { 330, 275 },
            { 294, 294 },
            { 206, 244 },
            { 206, 205 },
            { 120, 210 },
            { 206, 168 },
            { 120, 115 },
            { 203, 77 },
            { 286, 38 } };
    /** Positions of castles on each field. */
    int[][] slotPositions = {
            { 334, 19 },
            { 290, 84 },
            { 412, 111 },
            { 331, 148 },
            { 463, 176 },
            { 418, 240 },
            { 330, 233 },
            { 339, 319 },
            { 246, 283 },
            { 250, 193 },
            { 167, 281 },
            { 178, 188 },
            { 122, 86 },
            { 244, 105 },
            { 240, 31 } };
    /** Positions of the five knight colours on each field. */
    int[][][] tilePositions = {
            { { 287, 16 }, { 307, 29 }, { 358, 54 }, { 348, 72 }, { 383, 62 } },
            { { 289, 119 }, { 323, 118 }, { 286, 150 }, { 307, 139 }, { 342, 130 } },
            { { 421, 79 }, { 443, 97 }, { 463, 108 }, { 433, 115 }, { 397, 138 } },
            { { 349, 184 }, { 327, 212 }, { 347, 206 }, { 373, 200 }, { 392, 182 } },
            { { 455, 141 }, { 463, 160 }, { 411, 212 }, { 430, 222 }, { 438, 203 } },
            { { 403, 274 }, { 467, 281 }, { 433, 289 }, { 446, 269 }, { 412, 298 } },
            { { 304, 267 }, { 352, 246 }, { 285, 278 }, { 315, 286 }, { 381, 226 } },
            { { 319, 332 }, { 297, 369 }, { 381, 324 }, { 315, 352 }, { 295, 342 } },
            { { 227, 291 }, { 217, 329 }, { 208, 309 }, { 254, 346 }, { 243, 324 } },
            { { 274, 227 }, { 298, 236 }, { 236, 225 }, { 242, 246 }, { 265, 250 } },
            { { 149, 286 }, { 161, 254 }, { 122, 284 }, { 135, 266 }, { 142, 246 } },
            { { 247, 179 }, { 229, 167 }, { 255, 161 }, { 199, 149 }, { 218, 147 } },
            { { 135, 181 }, { 117, 192 }, { 169, 160 }, { 156, 179 }, { 140, 161 } },
            { { 185, 110 }, { 173, 133 }, { 163, 115 }, { 160, 82 }, { 180, 91 } },
            { { 263, 50 }, { 222, 56 }, { 200, 60 }, { 242, 72 }, { 262, 80 } }
    };

    // -- Definitions for mouse hits -----------------------------------------------------

    /** Field index for each cell of the click grid, [row][column], -1 outside. */
    int[][] slotGrid = {
            { 12, 13, 14, 14, 0, -1, -1, -1, -1 },
            { 12, 13, 13, 14, 14, 0, -1, -1, -1 },
            { 12, 12, 11, 13, 1, 0, 0, -1, -1 },
            { 10, 11, 11, 11, 1, 1, 1, 2, -1 },
            { 10, 10, 9, 9, -1, 3, 2, 2, 2 },
            { -1, 10, 8, 9, 9, 3, 3, 3, 4 },
            { -1, -1, 8, 8, 6, 6, 6, 4, 4 },
            { -1, -1, -1, 8, 7, 6, 5, 5, 4 },
            { -1, -1, -1, -1, 7, 7, 7, 5, 5 }
    };

    // -- Definitions for colours and menu -----------------------------------------------

    /**
     * Player box layout: x,y (top left), order tile x/y, order stack step x/y, OK button x/y,
     * order stack x/y, castle count x/y. The castle count is only shown for the first two
     * players.
     */
    int[][] playerBoxes = {
            { 5, 40, 110, 40, 21, -6, 5, 10, 152, 28, 110, 3 },
            { 505, 40, 450, 40, -21, -6, 505, 10, 432, 28, 471, 3 },
            { 5, 216, 110, 320, 21, 6, 5, 370, 152, 350, 110, 363 },
            { 505, 216, 450, 320, -21, 6, 505, 370, 432, 350 } };
    /** Colors of the players. */
    Color[] colors = { Color.white, Color.black, Color.lightGray };

    // -- Constructor and main control ---------------------------------------------------

    /**
     * Sets up menu and default state.
     */
    public CarolusMagnusGame() {
        // Create menu component
        menu = new ButtonBar(this, 1);
        menu.suspendEvents();
        menu.addItemWithColors(5, "Mitspielen", 505, 373, 90, 22, null, null);
        menu.addItem(1, "Platz 1 frei", playerBoxes[0][0], playerBoxes[0][1], 90, 22);
        menu.addItem(2, "Platz 2 frei", playerBoxes[1][0], playerBoxes[1][1], 90, 22);
        menu.addItem(3, "Platz 3 frei", playerBoxes[2][0], playerBoxes[2][1], 90, 22);
        menu.addItem(4, "Platz 4 frei", playerBoxes[3][0], playerBoxes[3][1], 90, 22);
        // OK and Reset buttons
        menu.addItem(6, "OK", 0, 0, 42, 20);
        menu.addItem(7, "Reset", 0, 0, 42, 20);
        menu.disable(6);
        menu.hide(6);
        menu.disable(7);
        menu.hide(7);
        // Display stuff
        smallFont = new Font("sans-serif", Font.PLAIN, 12);
        monoFont = new Font("Monospaced", Font.BOLD, 12);
        bigMonoFont = new Font("Monospaced", Font.BOLD, 30);
        scoreFont = new Font("sans-serif", Font.BOLD, 24);
    }

    /**
     * Prepares appearance of game at start.
     */
    public int getDefaultValue() {
        logLanguage(getCurrentIndex());
        imagesLoaded = 0;
        selectedPlayer = -1;
        gameState = 0;
        // Set standard, hand and wait cursors
        cursors[0] = new Cursor(Cursor.DEFAULT_CURSOR);
        cursors[1] = new Cursor(Cursor.HAND_CURSOR);
        cursors[2] = new Cursor(Cursor.WAIT_CURSOR);
        setCursorType2(0);
        // Initialise graphics
        titleFont = new Font("sans-serif", Font.BOLD, 28);
        // Load background
        String[] images =
                { "background.jpg", "burg_weiss.gif", "burg_schwarz.gif",
                        "burg_grau.gif", "karl.gif", "wrot.gif", "wgruen.gif",
                        "wgelb.gif", "wblau.gif", "wlila.gif", "active.gif",
                        "prio0.gif", "prio1.gif", "prio2.gif", "karl2.gif",
                        "stat1.gif", "stat3.gif", "stat4.gif", "stat5.gif",
                        "stat6.gif", "stat7.gif", "stat8.gif", "stat9.gif" };
        // Set ids 1 and 3 are the action values setImages uses to tell the two sets apart.
        startLoadingWithPrefix("cmagnus/", images, images.length, 1);
        // Prepare loading of border images
        int k = 0;
        // Counts one border image per link pair, 31 in all.
        for (int i = 0; i < regionLinks.length; i++) {
            k += regionLinks[i].length;
        }
        images = new String[k];
        k = 0;
        for (int i = 0; i < regionLinks.length; i++) {
            for (int j = 0; j < regionLinks[i].length; j++) {
                images[k++] = new StringBuffer("grenze").append(i + 1).append("-")
                        .append(regionLinks[i][j] + 1).append(".gif").toString();
            }
        }
        startLoadingWithPrefix("cmagnus/", images, images.length, 3);
        // Prepare display, hide menu
        resetState();
        updateButtons();
        return 0;
    }

    /**
     * Updates display for language change.
     */
    public void requestRepaint(int newLanguage) {
        logLanguage(newLanguage);
        repaint();
    }

    /**
     * Resize cycle advancing the loading bar.
     */
    public void onResize(int currentWidth, int currentHeight) {
        loadProgress++;
        repaint();
    }

    /**
     * Stores loaded image resources: set 1 holds the base images, set 3 the border images.
     */
    public void setImages(Image[] loadedImages, int action) {
        /*
         * {0}"background.jpg", {1-3}"burg_*.gif", {4}"karl.gif", {5-9}knight colours,
         * {10}"active.gif", {11-13}"prioX.gif", {14}"karl2.gif", {15-22}"statX.gif"
         */
        if (action == 1) {
            // Indices follow the order of the names list in getDefaultValue, and both must change
            // together.
            background = loadedImages[0];
            playerIcons[0] = loadedImages[1];
            playerIcons[1] = loadedImages[2];
            playerIcons[2] = loadedImages[3];
            jokerIcon = loadedImages[4];
            for (int i = 0; i < 5; i++) {
                diceIcons[i] = loadedImages[5 + i];
            }
            activeIcon = loadedImages[10];
            priorityIcons[0] = loadedImages[11];
            priorityIcons[1] = loadedImages[12];
            priorityIcons[2] = loadedImages[13];
            karlIcon = loadedImages[14];
            // Store messages
            messageImages[1] = loadedImages[15];
            messageImages[3] = loadedImages[16];
            messageImages[4] = loadedImages[17];
            messageImages[5] = loadedImages[18];
            messageImages[6] = loadedImages[19];
            messageImages[7] = loadedImages[20];
            messageImages[8] = loadedImages[21];
            messageImages[9] = loadedImages[22];
            imagesLoaded++;
        }
        if (action == 3) {
            int k = 0;
            for (int i = 0; i < regionLinks.length; i++) {
                for (int j = 0; j < regionLinks[i].length; j++) {
                    // Names were built by walking regionLinks row by row, so the same walk assigns
                    // them back.
                    tileImages[i][regionLinks[i][j]] = loadedImages[k++];
                }
            }
            imagesLoaded++;
        }
        // Check if all images are available
        for (int i = 0; i < loadedImages.length; i++) {
            // A null image anywhere in the set flags imageMissing, but the set still counts as
            // loaded.
            if (loadedImages[i] == null)
                imageMissing = true;
        }
        repaint();
    }

    /**
     * Returns 400.
     */
    public int getPreferredWidth() {
        return 400;
    }

    // -- Technical interface ------------------------------------------------------------

    /**
     * New data set received from the server.
     */
    public int parsePacket(byte[] packet, int len) {
        System.out.println("Carolus Magnus data set received");
        // The packet layout is 8 header bytes, 2 bytes per field, then 24 bytes per colour (15
        // slots, 4 players x 2, owner), 20 order tile bytes and the reserve phase: 8 + 30 + 120 +
        // 20 + 1 = 179 bytes. Java bytes are signed, so -1 arrives as -1.
        int index = 0;
        scoring = packet[index++] == 1;
        gameState = packet[index++];
        playerCount = packet[index++];
        // Starts from the full reserve size, 9 with three players and otherwise 7, and the colour
        // loop subtracts the own reserve. The own counts are only taken when selectedPlayer is
        // already set.
        freeJokers = (playerCount == 3)?9:7;
        activePlayer = packet[index++];
        turnPhase = packet[index++];
        gameSetting = packet[index++];
        slotCount = packet[index++];
        pendingSlot = packet[index++];
        pressedSlot = -1;
        // Run for fields
        for (int i = 0; i < 15; i++) {
            knightSlots[i] = packet[index++];
            slotOwner[i] = packet[index++];
        }
        // Run for knight colours
        for (int i = 0; i < 5; i++) {
            // Knights on slots
            for (int x = 0; x < 15; x++) {
                tileCounts[x][i] = packet[index++];
            }
            // Player stuff (max. 4 players)
            for (int j = 0; j < 4; j++) {
                usedCounts[j][i] = packet[index++];
                handCounts[j][i] = packet[index++];
                // Used flags of all players are cleared here and rebuilt from the order tiles
                // below.
                knightPlaced[j][i] = false;
            }
            // Colour owner
            tileOwner[i] = packet[index++];
            // My stuff
            if (selectedPlayer >= 0) {
                myHand[i] = handCounts[selectedPlayer][i];
                freeJokers -= myHand[i];
            }
        }
        // Order tiles of all players
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 5; i++) {
                int rank = packet[index++];
                reserves[j][i] = rank;
            }
        }
        pickedIndex = 0;
        reservePhase = packet[index++];
        for (int j = 0; j < 4; j++) {
            // Store current order tile
            if (reservePhase == 0 && reserves[j][4] > 0) {
                // At reservePhase 0 a filled fifth entry means the stack still holds the finished
                // round, so there is no current tile. A phase of 5 or more leaves reserveValue
                // unchanged, which keeps the array index in range.
                reserveValue[j] = 0;
            } else if (reservePhase < 5) {
                reserveValue[j] = reserves[j][reservePhase];
            }
            // Mark played order tiles as used
            for (int i = 0; i < 5; i++) {
                int rank = reserves[j][i];
                // The same finished-round rule applies: such a stack marks no tile as used.
                if ((reservePhase != 0 || reserves[j][4] <= 0) && rank > 0) {
                    // Entries hold tile values 1 to 5, so a value v marks index v - 1.
                    // knightPlaced is indexed by tile value, not by play order.
                    knightPlaced[j][rank - 1] = true;
                }
            }
        }
        // Runs after knightSlots is filled, so slotMap and displayOrder match the received layout
        // before the next paint.
        computeSlotOrder();
        updateButtons();
        return 0;
    }

    /**
     * Start of game received from the server.
     */
    public void onStart() {
        gameState = 1;
        resetState();
        updateButtons();
    }

    /**
     * Update of game status received from the server.
     */
    public void onUpdate() {
        gameState = 1;
        updateButtons();
    }

    /**
     * Game is paused.
     */
    public void onInit() {
        gameState = 3;
        updateButtons();
    }

    /**
     * Game is running again from a clean state.
     */
    public void onPause() {
        gameState = 1;
        resetState();
        updateButtons();
    }

    /**
     * Player states changed, update panel.
     * 
     * @param newPlayerIndex
     *            Index of selected player, starting at 1.
     */
    public void updateState(int newPlayerIndex) {
        // Seats arrive 1-based, so 0 becomes -1 for a watcher.
        selectedPlayer = newPlayerIndex - 1;
        menu.suspendEvents();
        if (selectedPlayer >= 0) {
            menu.moveItem(6, playerBoxes[selectedPlayer][6], playerBoxes[selectedPlayer][7],
                    false);
            // Reset sits 48 px right of OK: the 42 px button width plus a 6 px gap.
            menu
                    .moveItem(7, playerBoxes[selectedPlayer][6] + 48,
                            playerBoxes[selectedPlayer][7], false);
        }
        updateButtons();
    }

    /**
     * Player count changed, update panel.
     * 
     * @param newPlayerCount
     *            Players in game.
     */
    public void onTick(int newPlayerCount) {
        playerCount = newPlayerCount;
        updateButtons();
    }

    /**
     * Clears the seated player.
     */
    public void deselectPlayer() {
        selectedPlayer = -1;
        updateButtons();
    }

    /**
     * Back to the state before the game; clear everything.
     */
    public void onResume() {
        selectedPlayer = -1;
        gameState = 0;
        resetState();
        updateButtons();
    }

    /** Helper for state update to reset game stuff. */
    private void resetState() {
        // Every field starts as its own slot, with 15 slots and no castles.
        for (int l = 0; l < 15; l++) {
            knightSlots[l] = l;
            slotMap[l] = l;
            displayOrder[l] = l;
            slotOwner[l] = -1;
        }
        // This runs over five colours, but reserveValue has four entries and is only cleared for l
        // below 4.
        for (int l = 0; l < 5; l++) {
            // Colour owners
            tileOwner[l] = -1;
            // Current order tile
            if (l < 4)
                reserveValue[l] = 0;
            for (int i = 0; i < 4; i++) {
                // Castle yard, used and played order tiles
                usedCounts[i][l] = 0;
                knightPlaced[i][l] = false;
                reserves[i][l] = 0;
                // Reserve
                handCounts[i][l] = 0;
            }
        }
        slotCount = 15;
        activePlayer = -1;
        freeJokers = 0;
        canPlay = false;
        pendingSlot = -1;
        turnPhase = 0;
        reservePhase = 0;
        scoring = false;
    }

    /**
     * A message incl. data from the server received.
     */
    public void onMessage(int type, byte[] p, int len) {
        System.out.println(new StringBuffer("Daten empfangen: ").append(type).toString());
        int index = 0;
        switch (type) {
        case 65537:
            scoring = false;
            // Only playerCount reserves are sent per colour, so three players give 2 + 5 x (15 +
            // 3) + 1 = 93 bytes.
            playerCount = p[index++];
            pendingSlot = p[index++];
            pressedSlot = -1;
            freeJokers = (playerCount == 3)?9:7;
            for (int i = 0; i < 5; i++) {
                // Knights on slots
                for (int x = 0; x < 15; x++) {
                    tileCounts[x][i] = p[index++];
                }
                // Player stuff
                for (int j = 0; j < playerCount; j++) {
                    handCounts[j][i] = p[index++];
                }
                // My stuff
                if (selectedPlayer >= 0) {
                    myHand[i] = handCounts[selectedPlayer][i];
                    freeJokers -= myHand[i];
                }
            }
            turnPhase = p[index++];
            // With no jokers left to assign this client has nothing to do in setup, so it shows
            // the waiting phase 2 instead of phase 1.
            if (turnPhase == 1 && freeJokers == 0) {
                turnPhase = 2;
            }
            
            break;

        case 65538:
            if (selectedPlayer >= 0) {
                freeJokers = (playerCount == 3)?9:7;
                for (int i = 0; i < 5; i++) {
                    myHand[i] = p[index++];
                    handCounts[selectedPlayer][i] = myHand[i];
                    freeJokers -= myHand[i];
                }
            }
            if (turnPhase == 1 && freeJokers == 0) {
                turnPhase = 2;
            }
            break;

        case 65539:
            // Receive data: playerIndex hand[] turn state
            byte playerIndex = p[index++];
            // playerIndex is used directly as an array index and must be 0 to 3. Jokers are only
            // recounted when it is the own seat.
            if (playerIndex == selectedPlayer) {
                freeJokers = (playerCount == 3)?9:7;
            }
            // Set new reserve
            for (int i = 0; i < 5; i++) {
                handCounts[playerIndex][i] = p[index++];
                if (playerIndex == selectedPlayer) {
                    myHand[i] = handCounts[playerIndex][i];
                    freeJokers -= myHand[i];
                }
            }
            // Receive turn state
            activePlayer = p[index++];
            reservePhase = p[index++];
            turnPhase = p[index++];
            // Phase 3 starts a new order tile choice, so no player has a current tile yet.
            if (turnPhase == 3) {
                for (int j = 0; j < 4; j++) {
                    // Clear current order tiles
                    reserveValue[j] = 0;
                }
                // Clears all used order tiles at the start of a round
                if (reservePhase == 0) {
                    // reservePhase 0 at phase 3 is the start of a round, so all tiles become
                    // available again.
                    for (int j = 0; j < 4; j++) {
                        for (int i = 0; i < 5; i++) {
                            knightPlaced[j][i] = false;
                        }
                    }
                }
            }
            break;

        case 65540:
            // Receive data: hand[][] turn state
            for (int j = 0; j < 4; j++) {
                // Set new reserve
                for (int i = 0; i < 5; i++) {
                    handCounts[j][i] = p[index++];
                }
            }
            if (selectedPlayer >= 0) {
                freeJokers = (playerCount == 3)?9:7;
                for (int i = 0; i < 5; i++) {
                    myHand[i] = handCounts[selectedPlayer][i];
                    freeJokers -= myHand[i];
                }
            }
            // Receive turn state
            activePlayer = p[index++];
            reservePhase = p[index++];
            turnPhase = p[index++];
            break;

        case 65541:
            // Server rejected the sent data, restore the own reserve
            System.out.println("CMagnus: Server meldet Empfang ungültiger Daten");
            // This returns before updateButtons. restoreHand itself sets OK and Reset for the
            // current phase.
            computeSlotOrder();
            restoreHand();
            return;

        case 65542:
            // Sets order tiles for one player
            playerIndex = p[index++];
            for (int i = 0; i < 5; i++) {
                byte selectedIndex = p[index++];
                reserves[playerIndex][i] = selectedIndex;
                // Last played tile becomes the current one
                if (selectedIndex > 0) {
                    // Zero entries are unplayed; the last non-zero entry becomes the current tile.
                    reserveValue[playerIndex] = selectedIndex;
                }
            }
            // A tile value v marks index v - 1, as in parsePacket.
            knightPlaced[playerIndex][reserveValue[playerIndex] - 1] = true;
            // Record turn state
            activePlayer = p[index++];
            reservePhase = p[index++];
            turnPhase = p[index++];
            pickedIndex = 0;
            break;

        case 65543:
        case 65544:
        case 65545:
        case 65546:
        case 65547:
        case 65560:
        case 65561:
        case 65562:
        case 65563:
            int usedSet = 0;
            int newPosition = 0;
            int placedSlot = 0;
            // Incoming: playerIndex [colour target owner] ... turnPhase
            playerIndex = p[index++];
            // Types 65546, 65547, 65562 and 65563 carry no knight move and skip colour, target and
            // owner.
            if ((type != 65546) && (type != 65547) &&
                    (type != 65562) && (type != 65563)) {
                usedSet = p[index++];
                newPosition = p[index++];
                // Let the move of another player blink
                if (selectedPlayer != playerIndex) {
                    // This reads turnPhase before it is overwritten from the packet further down.
                    // Phases 4 to 7 are the first to fourth knight and give blink slots 0 to 3, so
                    // the order of these reads matters.
                    placedSlot = turnPhase - 4;
                    if (placedSlot >= 0 && placedSlot < 4) {
                        knightSlotsUsed[placedSlot] = usedSet;
                        if (newPosition < 15) {
                            // Targets are stored as display fields because paintContent compares
                            // them with displayOrder of each slot. The value 15 stands for the
                            // castle yard.
                            knightTargets[placedSlot] = displayOrder[newPosition];
                        } else
                            knightTargets[placedSlot] = 15;
                        // Blink for ten ticks
                        cooldowns[placedSlot] = 10;
                        // accepts counts the ten ticks down. paintContent hides the target on odd
                        // counts, so the knight vanishes five times and stays visible once the
                        // count reaches 0.
                        new PollingThread(this, placedSlot, 300).start();
                    }
                }
                if (newPosition == 15) {
                    usedCounts[playerIndex][usedSet]++;
                } else {
                    tileCounts[newPosition][usedSet]++;
                }
                handCounts[playerIndex][usedSet]--;
                // Set new colour owner
                tileOwner[usedSet] = p[index++];
            }
            if (type != 65543) {
                // Only types without bit 0x10 resend the mover's reserve, that is 65544 to 65547.
                // Types with the bit are final moves and send scores instead.
                if ((type & 0x10) == 0) {
                    // Refresh reserve of player
                    for (int i = 0; i < 5; i++) {
                        handCounts[playerIndex][i] = p[index++];
                    }
                    if (selectedPlayer >= 0) {
                        freeJokers = (playerCount == 3)?9:7;
                        for (int i = 0; i < 5; i++) {
                            myHand[i] = handCounts[selectedPlayer][i];
                            freeJokers -= myHand[i];
                        }
                    }
                }
                // Refresh Karl and castles
                pendingSlot = p[index++];
                for (int i = 0; i < 15; i++) {
                    slotOwner[i] = p[index++];
                }
            }
            // Finally receive turn state
            turnPhase = p[index++];
            // Slots changed after Karl's move
            if (type == 65545 || type == 65547
                    || type == 65561 || type == 65563) {
                // After Karl moves, slots may be merged. The server resends slotCount slots with
                // five counts each, then the slot number of all 15 fields.
                slotCount = p[index++];
                for (int i = 0; i < slotCount; i++) {
                    for (int j = 0; j < 5; j++) {
                        tileCounts[i][j] = p[index++];
                    }
                }
                for (int i = 0; i < 15; i++) {
                    knightSlots[i] = p[index++];
                }
                // Must follow the knightSlots read, because the blink target correction and
                // paintContent use the new displayOrder.
                computeSlotOrder();
                if ((type & 0xb) == 9 && newPosition < 15 &&
                        displayOrder[newPosition] != knightTargets[placedSlot]) {
                    knightTargets[placedSlot] = displayOrder[newPosition];
                }
                // Read scores if this is the final move of the game
                if ((type & 0x10) == 16) {
                    // Scores of playerCount players follow. gameState 2 together with scoring
                    // switches the boxes to the score display.
                    for (int j = 0; j < playerCount; j++) {
                        scores[j] = p[index++];
                    }
                    gameState = 2;
                    scoring = true;
                }
            }
            // Clear any interaction states
            selectedColumn = -1;
            // Any held knight or chosen target is dropped, so no selection from before this update
            // is submitted.
            hoverSlot = -1;
            pressedSlot = -1;
            break;
        }
        // All messages may change state of active buttons
        updateButtons();
    }

    /**
     * Counts down the blinking of a move; returns whether to continue.
     */
    public boolean accepts(int index, int value) {
        // Returning false ends the countdown, once the count reaches 0 or the index lies outside 0
        // to 3.
        if (index >= 0 && index < 4 && cooldowns[index] > 0) {
            cooldowns[index]--;
            repaint();
            return true;
        } else {
            return false;
        }
    }

    /** Draws an order tile with its number. */
    private void drawMarker(Graphics g, Canvas canvas, int x, int y, int symbolId, int value,
            boolean large) {
        // Small tiles are scaled to 16 x 16; large ones use the image size.
        if (large) {
            g.drawImage(priorityIcons[symbolId], x, y, canvas);
        } else {
            g.drawImage(priorityIcons[symbolId], x, y, 16, 16, canvas);
        }
        // The shadow offset is 1 px for small tiles and 3 px for large ones, with the text moved
        // to sit inside the tile.
        int shadow = 1;
        if (large) {
            g.setFont(bigMonoFont);
            x += 11;
            y += 28;
            shadow = 3;
        } else {
            g.setFont(monoFont);
            x += 5;
            y += 12;
        }
        switch (symbolId) {
        case 1:
            g.setColor(Color.gray);
            g.drawString(new StringBuffer().append(value).toString(), x + shadow, y + shadow);
            g.setColor(Color.yellow);
            g.drawString(new StringBuffer().append(value).toString(), x, y);
            break;
        case 2:
            g.setColor(Color.black);
            g.drawString(new StringBuffer().append(value).toString(), x + shadow, y + shadow);
            g.setColor(Color.white);
            g.drawString(new StringBuffer().append(value).toString(), x, y);
            break;
        default:
            g.setColor(Color.white);
            g.drawString(new StringBuffer().append(value).toString(), x + shadow, y + shadow);
            g.setColor(Color.darkGray);
            g.drawString(new StringBuffer().append(value).toString(), x, y);
            break;
        }
    }

    /**
     * Draws the board, player boxes and menu, or a loading bar while images are loaded.
     */
    public void paintContent(Graphics g, Canvas canvas) {
        if (background != null) {
            g.drawImage(background, 0, 0, canvas);
            // tileImages[13][14] is the last border image stored by setImages, so its presence
            // means the whole border set is available.
            if (tileImages[13][14] != null) {
                // Draw region borders
                int x = 0;
                // x walks labelPositions in the same order as the pairs of regionLinks: 31 pairs
                // and 31 positions. A new link needs a position at the matching place.
                for (int i = 0; i < regionLinks.length; i++) {
                    for (int j = 0; j < regionLinks[i].length; j++) {
                        int k = regionLinks[i][j];
                        // Draw border only between different knight slots
                        if (knightSlots[i] != knightSlots[k]) {
                            // Borders are only drawn between fields of different slots, so merged
                            // fields appear as one region.
                            g.drawImage(tileImages[i][k], labelPositions[x][0],
                                    labelPositions[x][1], canvas);
                        }
                        x++;
                    }
                }
            }
        }
        // Both image sets (1 and 3) must be stored before the board is drawn. titleFont is dropped
        // here, and getDefaultValue creates it again before any new loading.
        if (imagesLoaded == 2) {
            titleFont = null;
            g.setFont(smallFont);
            // Draw player colours, id, knights
            for (int i = 0; i < playerCount; i++) {
                // Draw background
                int x = playerBoxes[i][0];
                int y = playerBoxes[i][1];
                // With four players the seats share two colours by parity, i % 2.
                if (playerCount < 4)
                    g.setColor(colors[i]);
                else
                    g.setColor(colors[i % 2]);
                g.fillRect(x, y, 90, 122);
                if (i % 2 == 0)
                    g.setColor(Color.gray);
                else
                    g.setColor(Color.lightGray);
                // Draw name
                int headerDiff = (90 - g.getFontMetrics().stringWidth(imageNames[i])) / 2;
                g.drawString(imageNames[i], x + headerDiff + 1, y + 16);
                if (i % 2 == 0)
                    g.setColor(Color.black);
                else
                    g.setColor(Color.white);
                g.drawString(imageNames[i], x + headerDiff, y + 15);
                if (gameState != 0) {
                    // Draw castle yard
                    g.drawString("Burghof:", x + 5, y + 80);
                    // Mark the colour being placed
                    if (i == selectedPlayer && selectedColumn >= 0) {
                        g.setColor(Color.orange);
                        g.fillOval(x + selectedColumn * 16, y + 39, 26, 26);
                    }
                    // Count remaining jokers
                    g.setColor(Color.black);
                    // Jokers still open for this player: 9 with three players, otherwise 7, minus
                    // the reserve counts.
                    int jokersLeft = (playerCount == 3)?9:7;
                    for (int j = 0; j < 5; j++) {
                        jokersLeft -= handCounts[i][j];
                        g.drawImage(diceIcons[j], x + 5 + j * 16, y + 44, canvas);
                        String countNumber = new StringBuffer().append(handCounts[i][j]).toString();
                        g.drawString(countNumber, x
                                + 5
                                + 16
                                * j
                                + (8 - g.getFontMetrics().stringWidth(countNumber) / 2), y + 56);
                        // Hide castle yard count while a move into it blinks
                        boolean isVisible = true;
                        // Only the active player moves knights, so yard blinking only applies to
                        // the active box.
                        if (activePlayer == i) {
                            for (int k = 0; k < 4; k++) {
                                if (cooldowns[k] % 2 != 0) {
                                    if (knightSlotsUsed[k] == j && knightTargets[k] == 15) {
                                        isVisible = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (isVisible) {
                            // Draw castle yard
                            g.drawImage(diceIcons[j], x + 5 + j * 16, y + 84, canvas);
                            String countText = new StringBuffer().append(usedCounts[i][j]).toString();
                            g.drawString(countText, x + 5 + j
                                    * 16
                                    + (8 - g.getFontMetrics().stringWidth(countText) / 2), y + 96);
                        }
                    }
                    // Show knight progress or jokers left
                    String reserveText = "Reserve:";
                    // During knight phases this shows the knight number out of the knights per
                    // turn, 4 with three players, otherwise 3. Example: phase 5 with four players
                    // gives "Reserve: 2/3".
                    if (activePlayer == i && turnPhase > 3 && turnPhase < 8) {
                        reserveText += " "
                                + (turnPhase - 3) + "/"
                                + ((playerCount == 3)?4:3);
                    } else {
                        if (jokersLeft > 0 && !scoring && (turnPhase < 3 || turnPhase == 9)) {
                            reserveText += " (" + jokersLeft + ")";
                        }
                    }
                    if (i % 2 == 0)
                        g.setColor(Color.black);
                    else
                        g.setColor(Color.white);
                    g.drawString(reserveText, x + 5, y + 40);
                    // Frame the active player
                    if (activePlayer == i && turnPhase > 2) {
                        g.setColor(Color.red);
                        g.drawRect(x, y, 90, 122);
                        g.drawRect(x + 1, y + 1, 88, 120);
                        for (int k = 2; k < 7; k++) {
                            g.drawLine(x + k, y + 3 + k, x + k, y + 15 - k);
                            g.drawLine(x + 90 - k, y + 3 + k, x + 90 - k, y + 15 - k);
                        }
                    }
                }
            }

            // Mark owned colours
            g.setFont(new Font("Monospaced", Font.BOLD, 16));
            int jokerIncrement = 8 - g.getFontMetrics().stringWidth("*") / 2;
            for (int i = 0; i < playerCount; i++) {
                if (i % 2 == 0)
                    g.setColor(Color.black);
                else
                    g.setColor(Color.white);
                int x = playerBoxes[i][0];
                int y = playerBoxes[i][1];
                for (int j = 0; j < 5; j++) {
                    if (tileOwner[j] == i) {
                        g.drawString("*", x + 5 + j * 16 + jokerIncrement, y + 114);
                    }
                }
            }
            // Draw order tiles
            for (int i = 0; i < playerCount; i++) {
                // Player id image
                int symbolId = i;
                // Four players use two tile colours by seat parity, matching the box colours.
                if (playerCount == 4)
                    symbolId = i % 2;
                int curX, curY;
                // Current order tile
                curX = playerBoxes[i][2];
                curY = playerBoxes[i][3];
                if (reserveValue[i] > 0)
                    drawMarker(g, canvas, curX, curY, symbolId, reserveValue[i], true);
                // Stack of played order tiles
                curX = playerBoxes[i][8];
                curY = playerBoxes[i][9];
                int markerPosX = playerBoxes[i][4];
                int markerPosY = playerBoxes[i][5];
                // At reservePhase 0 the stack is only drawn when the fifth entry is filled, as in
                // parsePacket. The current tile is skipped below because it is drawn large above.
                if (reservePhase != 0 || reserves[i][4] > 0) {
                    for (int j = 4; j >= 0; j--) {
                        if (reserves[i][j] > 0 && reserveValue[i] != reserves[i][j]) {
                            drawMarker(g, canvas, curX, curY, symbolId, reserves[i][j], false);
                            curX += markerPosX;
                            curY += markerPosY;
                        }
                    }
                }
                // Draw unused order tiles or final scores
                curX = playerBoxes[i][0] + 1;
                curY = playerBoxes[i][1] + 128;
                if (!scoring) {
                    for (int j = 0; j < 5; j++) {
                        if (!knightPlaced[i][j]) {
                            // pickedIndex holds the tile value 1 to 5, hence j + 1.
                            if (pickedIndex == j + 1 && i == selectedPlayer) {
                                g.setColor(Color.red);
                                g.fillOval(curX + j * 18 - 2, curY - 2, 20, 20);
                            }

                            drawMarker(g, canvas, curX + j * 18, curY, symbolId, j + 1, false);
                        }
                    }
                } else {
                    // Draw to fixed position
                    curX += 44;
                    curY += 8;
                    String scoreText = new StringBuffer().append(scores[i]).append(" Punkte").toString();
                    g.setFont(smallFont);
                    GamePanel
                            .drawShadowedText(g, scoreText, curX - g
                                    .getFontMetrics().stringWidth(scoreText) / 2, curY, 1, 1,
                                    Color.yellow, Color.blue);
                }
            }
            // Draw castle counts
            for (int i = 0; i < ((playerCount == 4)?2:playerCount); i++) {
                // Only rows 0 to 2 of playerBoxes hold castle count positions. With four players
                // only seats 0 and 1 get a count, one per colour pair.
                int castleCount = 0;
                for (int j = 0; j < 15; j++) {
                    if (slotOwner[j] == i)
                        castleCount++;
                }
                int curX = playerBoxes[i][10];
                int curY = playerBoxes[i][11];
                g.drawImage(playerIcons[i], curX, curY, canvas);
                g.setFont(scoreFont);
                String scoreText = new StringBuffer().append(castleCount).toString();
                curX = curX
                        + (playerIcons[i].getWidth(null) - g.getFontMetrics().stringWidth(scoreText))
                        / 2;
                curY += 26;
                if (i > 0) {
                    GamePanel.drawShadowedText(g, scoreText, curX, curY, 2, 2, Color.black,
                            Color.white);
                } else {
                    GamePanel.drawShadowedText(g, scoreText, curX, curY, 2, 2, Color.white,
                            Color.black);
                }
            }
            g.setFont(smallFont);
            // Draw knight counts on the slots
            for (int i = 0; i < slotCount; i++) {
                // tilePositions is indexed by field, so a slot's knights are drawn at its middle
                // field.
                int knightIndex = displayOrder[i];
                for (int j = 0; j < 5; j++) {
                    // A zero count is still drawn on the hovered or pressed slot for the held
                    // colour, as a preview of the placement.
                    if (tileCounts[i][j] > 0 || ((hoverSlot == i || pressedSlot == i) &&
                            selectedColumn == j && turnPhase > 3 && turnPhase < 8)) {
                        // Hide while a move onto it blinks
                        boolean isVisible = true;
                        for (int k = 0; k < 4; k++) {
                            if (cooldowns[k] % 2 != 0) {
                                if (knightSlotsUsed[k] == j && knightTargets[k] == knightIndex) {
                                    isVisible = false;
                                    break;
                                }
                            }
                        }
                        if (isVisible) {
                            int curX = tilePositions[knightIndex][j][0];
                            int curY = tilePositions[knightIndex][j][1];
                            if (selectedColumn == j) {
                                if (pressedSlot == i) {
                                    g.setColor(Color.black);
                                    g.fillOval(curX - 5, curY - 5, 26, 26);
                                } else if (hoverSlot == i) {
                                    g.setColor(Color.white);
                                    g.fillOval(curX - 5, curY - 5, 26, 26);
                                }
                            }
                            // Mark colour owner
                            int owner = this.tileOwner[j];
                            if (owner >= 0) {
                                if (playerCount < 4)
                                    g.setColor(colors[owner]);
                                else
                                    g.setColor(colors[owner % 2]);
                                g.fillRect(curX - 2, curY - 2, 16 + 2 + 2, 16 + 2 + 2);
                            }
                            g.drawImage(diceIcons[j], curX, curY, canvas);
                            // Center count on the knight
                            String countText = new StringBuffer().append(tileCounts[i][j]).toString();
                            int curX2 = curX
                                    + (8 - g.getFontMetrics().stringWidth(countText) / 2);
                            g.setColor(Color.black);
                            g.drawString(countText, curX2, curY + 12);
                        }
                    }
                }
            }
            // Draw castles of the owners
            for (int i = 0; i < 15; i++) {
                if (slotOwner[i] >= 0) {
                    g.drawImage(playerIcons[slotOwner[i]], slotPositions[i][0],
                            slotPositions[i][1], canvas);
                }
            }

            // Draw Karl at current slot
            if (pendingSlot >= 0) {
                // Karl is drawn at the field stored in slotMap for his slot.
                int field = slotMap[pendingSlot];
                g.drawImage(jokerIcon, karlPositions[field][0], karlPositions[field][1], canvas);
            }
            // Draw Karl at selected slot
            if (turnPhase == 8 && hoverSlot >= 0) {
                int field = slotMap[hoverSlot];
                g.drawImage(karlIcon, karlPositions[field][0], karlPositions[field][1], canvas);
            }
            if (turnPhase == 8 && pressedSlot >= 0) {
                int field = slotMap[pressedSlot];
                g.drawImage(karlIcon, karlPositions[field][0], karlPositions[field][1], canvas);
            }
            // Draw message cues
            if (gameState == 1 && turnPhase > 0 && turnPhase < 10
                    && messageImages[turnPhase] != null) {
                // messageImages 0 and 2 are never assigned, hence the null test. Images are
                // centred on 300/200.
                g.drawImage(messageImages[turnPhase], 300
                        - messageImages[turnPhase].getWidth(canvas) / 2, 200
                        - messageImages[turnPhase].getHeight(canvas) / 2, canvas);
            }
            // Show pause message
            if (gameState == 3) {
                g.setColor(Color.orange);
                g.fillRect(200, 190, 200, 20);
                g.draw3DRect(200, 190, 200, 20, true);
                g.setColor(Color.black);
                String pauseTxt = "Spiel ist unterbrochen";
                g.drawString(pauseTxt, 300 - g.getFontMetrics().stringWidth(pauseTxt) / 2, 205);
            }
            // Draw menu
            menu.paint(g);
            // Draw knight under the mouse while placing
            if (dragging && mouseX != 0 && selectedColumn >= 0) {
                // mouseX is set to 0 when a knight is picked up, so the dragged image only appears
                // after the first mouse movement.
                g.drawImage(diceIcons[selectedColumn], mouseX - 8, mouseY - 8, canvas);
            }
        } else {
            // Display image loading progress indicator
            g.setFont(titleFont);
            String title = "Daten werden geladen...";
            int textLen = g.getFontMetrics().stringWidth(title);
            g.setColor(Color.green.darker());
            g.drawString(title, 300 - textLen / 2, 200);
            g.fill3DRect(96, 250, 408, 30, true);
            // Each resize call adds 400 / 54 px. Example: 27 calls give a 200 px bar.
            int barWidth = loadProgress * 400 / 54;
            g.draw3DRect(100, 254, barWidth, 22, false);
            g.setColor(Color.black);
            g.fillRect(101, 255, barWidth - 2, 20);
        }
    }

    // -- Graphical interface ------------------------------------------------------------

    /** Returns the knight slot at the given location, -1 for none. */
    private int slotAt(int curX, int curY) {
        // Compute grid cell of a skewed grid
        int result = -1;
        // The click grid is skewed. Columns are 42 px wide from x 112, and each column is shifted
        // up by 21.5 px before cutting 43 px rows. The sign is tested before each division because
        // integer division truncates toward zero and would fold -1 to -41 into cell 0. Example:
        // (200, 150) gives column 2 and row (150 - 93 + 43) / 43 = 2, which is grid field 11.
        int column = curX - 112;
        if (column >= 0) {
            column = column / 42;
            int y = curY - 93 + (int) (column * 21.5);
            if (y >= 0) {
                y = y / 43;
                if (y < slotGrid.length) {
                    int[] row = slotGrid[y];
                    if (column < row.length) {
                        result = row[column];
                        // The grid holds field numbers, but callers get the knight slot of that
                        // field, so every field of a merged slot hits the same target. Cells of -1
                        // are returned unchanged.
                        if (result >= 0 && result < 15)
                            result = knightSlots[result];
                    }
                }
            }
        }
        return result;
    }

    /** Mouse movement while placing a knight or Karl, or choosing an order tile. */
    public void onClick(int curX, int curY, int modifiers) {
        if (canPlay) {
            int x = playerBoxes[selectedPlayer][0];
            int y = playerBoxes[selectedPlayer][1];
            if (selectedColumn >= 0 || turnPhase == 8) {
                // Use any slot under the mouse
                int target = slotAt(curX, curY);
                // Castle yard of the own box counts as target 15
                if (target == -1 && turnPhase != 8) {
                    // The castle yard is an 80 x 30 px area at box +5/+84, where the yard knights
                    // are drawn. It only counts when no slot is hit and Karl is not being moved.
                    int dx = curX - x - 5;
                    if (dx >= 0 && dx < 80) {
                        int dy = curY - y - 84;
                        if (dy >= 0 && dy < 30)
                            target = 15;
                    }
                }
                // Limit Karl's move to the value of the order tile
                if (target != -1 && turnPhase == 8 && reserveValue[selectedPlayer] < slotCount) {
                    // Counts the steps forward from Karl's slot around the ring of slotCount
                    // slots. Example: with 12 slots, Karl on 10 and the mouse on 2, (2 - 10 + 12)
                    // % 12 = 4, which is allowed for a tile of 4 or 5. Staying put (0) is refused.
                    // When the tile value reaches slotCount, no limit is applied.
                    int pos = (target - pendingSlot + slotCount) % slotCount;
                    if (pos > reserveValue[selectedPlayer] || pos == 0)
                        target = -1;
                }
                if (target != hoverSlot) {
                    if (target >= 0)
                        setCursorType2(1);
                    else
                        setCursorType2(0);
                    hoverSlot = target;
                }
                mouseX = curX;
                mouseY = curY;
                repaint();
                return;
            }
            if (turnPhase == 3) {
                int tileValue = 0;
                int dx = curX - x - 1;
                if (dx >= 0) {
                    int dy = curY - y - 128;
                    if (dy >= 0 && dy < 16) {
                        // Check for an unused order tile
                        int tile = dx / 18;
                        // Tiles lie 18 px apart and 16 px high at box +1/+128. Example: dx 40
                        // gives index 2, which is tile value 3.
                        if (tile < 5 && !knightPlaced[selectedPlayer][tile]) {
                            tileValue = tile + 1;
                        }
                    }
                }
                // Highlight the order tile under the mouse
                if (tileValue != pickedIndex) {
                    pickedIndex = tileValue;
                    if (pickedIndex > 0) {
                        setCursorType2(1);
                    } else
                        setCursorType2(0);
                    repaint();
                }
                return;
            }
            setCursorType2(0);
        }
    }

    /** Mouse press to take a knight from the reserve, add a joker or choose an order tile. */
    public void onMouseMove(int curX, int curY, int modifiers) {
        if (menu.press(curX, curY))
            return;
        if (canPlay) {
            dragging = true;
            int x = playerBoxes[selectedPlayer][0];
            int y = playerBoxes[selectedPlayer][1];
            // A press acts in knight phases, or in the joker phases 1 and 9 while jokers remain.
            if ((turnPhase > 3 && turnPhase < 8)
                    || ((turnPhase == 1 || turnPhase == 9) && freeJokers > 0)) {
                int dx = curX - x - 5;
                if (dx >= 0) {
                    int dy = curY - y - 44;
                    if (dy >= 0 && dy < 16) {
                        // The reserve row lies at box +5/+44, 16 px per colour and 16 px high.
                        // Example: dx 37 gives colour 2.
                        int colour = dx / 16;
                        if (colour < 5) {
                            // Within this branch only phases 1 and 9 reach here. The added knight
                            // stays local until OK sends the reserve, and Reset restores it from
                            // myHand.
                            if (turnPhase <= 3 || turnPhase >= 8) {
                                // Assign a joker to this colour
                                handCounts[selectedPlayer][colour]++;
                                menu.suspendEvents();
                                // OK is enabled when the last joker has been assigned.
                                if (--freeJokers == 0)
                                    menu.enable(6);
                                menu.enable(7);
                                menu.resumeEvents();
                                return;
                            }
                            if (handCounts[selectedPlayer][colour] > 0) {
                                // Place the knight on mouse release
                                selectedColumn = colour;
                                hoverSlot = -1;
                                pressedSlot = -1;
                                setCursorType2(0);
                                // mouseX 0 suppresses the drag image until the next mouse
                                // movement.
                                mouseX = 0;
                                return;
                            }
                        }
                    }
                }
                return;
            }
            if (turnPhase == 3) {
                int dx = curX - x - 1;
                if (dx >= 0) {
                    int dy = curY - y - 128;
                    if (dy >= 0 && dy < 16) {
                        // Check for an unused order tile
                        int index = dx / 18;
                        if (index < 5 && !knightPlaced[selectedPlayer][index]) {
                            pickedIndex = index + 1;
                            repaint();
                        }
                    }
                }
                return;
            }
        }
    }

    /** Mouse release to place a knight or Karl, or confirm an order tile. */
    public void onMouseUp(int x, int y, int modifiers) {
        setCursorType2(0);
        if (menu.release(x, y))
            return;
        dragging = false;
        if (canPlay) {
            // hoverSlot is already limited by onClick (Karl's range, the own yard), so a valid
            // target is submitted on release.
            pressedSlot = hoverSlot;
            if (hoverSlot >= 0) {
                repaint();
                submitAction();
                return;
            }
            int boxX = playerBoxes[selectedPlayer][0];
            int boxY = playerBoxes[selectedPlayer][1];
            if (turnPhase == 3) {
                int dx = x - boxX - 1;
                if (dx >= 0) {
                    int dy = y - boxY - 128;
                    if (dy >= 0 && dy < 16) {
                        // Check for an unused order tile
                        int index = dx / 18;
                        if (index < 5 && !knightPlaced[selectedPlayer][index]) {
                            // Release on the pressed tile selects it
                            if (pickedIndex == index + 1) {
                                // A tile is only chosen when the press and the release hit the
                                // same tile.
                                submitAction();
                            }
                            pickedIndex = -1;
                            return;
                        }
                    }
                }
                return;
            }
            repaint();
        }
    }

    // -- Event handler ------------------------------------------------------------------

    /**
     * Handles the menu buttons; a null event repaints.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt == null) {
            repaint();
            return;
        }
        switch (evt.getID()) {
        // Seat buttons use their seat number 1 to 4 as id, and it is sent with the join command.
        case 1:
        case 2:
        case 3:
        case 4:
            // Player joins in
            sendCommand(new StringBuffer("join ").append(evt.getID()).toString());
            break;

        case 5:
            // Start game or join
            if (selectedPlayer >= 0) {
                sendCommand("start");
            } else {
                sendCommand("join");
            }
            break;

        case 6:
            // Send to server
            submitAction();
            break;

        case 7:
            // Reset reserve
            restoreHand();
            break;
        }
    }

    // -- Helper methods -----------------------------------------------------------------

    /** Sets external state of game cursor. */
    private void setCursorType2(int cursorId) {
        // cursorIndex starts at -1, so the first call always sets a cursor. After one exception no
        // further attempts are made.
        if (!cursorFailed && cursorIndex != cursorId && cursorId < cursors.length) {
            // Give up after the first failure
            try {
                getCanvas().setCursor(cursors[cursorId]);
                cursorIndex = cursorId;
            } catch (Exception e) {
                cursorFailed = true;
            }
        }
    }

    /** Updates menu contents depending on state. */
    private void updateButtons() {
        menu.suspendEvents();
        if (gameState != 0) {
            menu.hide(5);
        } else {
            if (selectedPlayer >= 0) {
                menu.setLabel(5, "Start");
            } else {
                menu.setLabel(5, "Einsteigen");
            }
            menu.show(5);
        }
        // Buttons for free places
        if (gameState != 0) {
            for (int i = 0; i < playerCount; i++) {
                // A name of "****" marks a free seat, which gets a join button.
                if (imageNames[i].equals("****")) {
                    if (selectedPlayer >= 0) {
                        menu.disable(i + 1);
                    } else {
                        menu.enable(i + 1);
                    }
                    menu.show(i + 1);
                } else {
                    menu.hide(i + 1);
                }
            }
        } else {
            for (int i = 1; i < 5; i++) {
                menu.hide(i);
            }
        }
        // OK and Reset buttons as state requires
        menu.hide(6);
        menu.hide(7);
        // In phase 1 every seated player assigns jokers at once; otherwise only the active player
        // acts. Phase 2 means waiting for others, so nobody can play.
        if (gameState == 1 && selectedPlayer >= 0
                && (turnPhase == 1 || selectedPlayer == activePlayer)
                && turnPhase != 2) {
            canPlay = true;
            // OK and Reset are only used for joker assignment. OK is enabled only when all jokers
            // are assigned.
            if (turnPhase == 1 || turnPhase == 9) {
                menu.show(6);
                menu.show(7);
                if (freeJokers == 0)
                    menu.enable(6);
                else
                    menu.disable(6);
            }
        } else
            canPlay = false;
        menu.resumeEvents();
        updateStatus();
    }

    /** Updates status display according to current state. */
    private void updateStatus() {
        String status, upgradeStatus = "";
        statusHint = "";
        switch (gameState) {
        case 0:
            status = "Vor Spielbeginn";
            break;

        case 3:
            status = "Spiel unterbrochen";
            break;

        case 1:
            // Extended message if a player is on turn
            if (turnPhase > 2) {
                String nameText =
                        new StringBuffer().append(imageNames[activePlayer]).append(" ist dran").toString();
                switch (turnPhase) {
                case 3:
                    status = new StringBuffer().append(
                            nameText).append(" mit Auswählen eines Zahlenplättchens").toString();
                    statusHint = "Reihenfolgeplättchen wählen";
                    break;

                case 4:
                    status = new StringBuffer().append(nameText).append(", den ersten Ritter einzusetzen").toString();
                    statusHint = "1. Ritter einsetzen";
                    break;

                case 5:
                    status = new StringBuffer().append(nameText).append(", den zweiten Ritter einzusetzen").toString();
                    statusHint = "2. Ritter einsetzen";
                    break;

                case 6:
                    status = new StringBuffer().append(nameText).append(", den dritten Ritter einzusetzen").toString();
                    statusHint = "3. Ritter einsetzen";
                    break;

                case 7:
                    status = new StringBuffer().append(nameText).append(", den vierten Ritter einzusetzen").toString();
                    statusHint = "4. Ritter einsetzen";
                    break;

                case 8:
                    status = new StringBuffer().append(nameText).append(" und muß Karl ziehen").toString();
                    statusHint = "Karl versetzen";
                    break;

                case 9:
                    status = new StringBuffer().append(nameText).append(" neue Ritter für Joker zu bestimmen").toString();
                    statusHint = "Zug abschließen";
                    if (freeJokers > 0)
                        statusHint = new StringBuffer().append("Joker bestimmen und ").append(statusHint).toString();
                    break;

                default:
                    status = new StringBuffer().append(nameText).append(", aber keiner weiß was zu tun ist???").toString();
                    break;
                }
            } else {
                if (turnPhase == 1) {
                    status = "Du mußt noch Joker für den Spielaufbau bestimmen.";
                    statusHint = "Ritter auffüllen.";
                } else {
                    status = "Mindestens ein Spieler muß noch Joker für die erste Reserve bestimmen.";
                    statusHint = "Warten auf Mitspieler...";
                }
            }
            break;

        default:
            status = "???";
        }
        System.out.println(new StringBuffer().append("*** Status: ").append(status).toString() );
    }

    /** Sets reserve of player to last received value and clears the selection. */
    private void restoreHand() {
        menu.suspendEvents();
        if (selectedPlayer >= 0) {
            freeJokers = (playerCount == 3)?9:7;
            for (int i = 0; i < 5; i++) {
                handCounts[selectedPlayer][i] = myHand[i];
                freeJokers -= myHand[i];
            }
            pickedIndex = 0;
            selectedColumn = -1;
            hoverSlot = -1;
            pressedSlot = -1;
            setCursorType2(0);
            // && binds tighter than ||, so OK stays disabled outside phases 1 and 9, or while
            // jokers remain.
            if (turnPhase != 9 && turnPhase != 1 || freeJokers != 0) {
                menu.disable(6);
            } else {
                menu.enable(6);
            }
            menu.disable(7);
        } else {
            menu.hide(6);
            menu.hide(7);
        }
        menu.resumeEvents();
    }

    /** Sends selected action to server. */
    private void submitAction() {
        int count = 0;
        // Five bytes cover the largest payload, the five reserve counts.
        byte[] p = new byte[5];
        menu.suspendEvents();
        switch (turnPhase) {
        case 1:
        case 9:
            // Send reserve
            for (int i = 0; i < 5; i++) {
                p[count++] = (byte) handCounts[selectedPlayer][i];
            }
            sendPacket(131073, p, count);
            break;

        case 3:
            // Send chosen order tile
            if (pickedIndex >= 0) {
                p[count++] = (byte) pickedIndex;
                sendPacket(131074, p, count);
            }
            break;

        case 4:
        case 5:
        case 6:
        case 7:
            // A placement needs both the held colour and a released target. The target 15 is the
            // castle yard.
            if (selectedColumn >= 0 && pressedSlot >= 0) {
                // Send knight placement
                p[count++] = (byte) selectedColumn;
                p[count++] = (byte) pressedSlot;
                sendPacket(131075, p, count);
            }
            break;

        case 8:
            // Send Karl's move
            if (pressedSlot >= 0) {
                p[count++] = (byte) pressedSlot;
                sendPacket(131076, p, count);
            }
            break;

        default:
            menu.hide(6);
            menu.hide(7);
            break;
        }
        // Both buttons stay disabled until the server answers. updateButtons then decides
        // visibility.
        menu.disable(6);
        menu.disable(7);
        updateButtons();
    }

    /** Computes for each knight slot its start field and the field to draw its knights at. */
    private void computeSlotOrder() {
        // Each knight slot is a run of neighbouring fields on the ring of 15, and the run may wrap
        // past field 14 to field 0. This loop scans downward and ends on the lowest field of the
        // run that reaches the highest index. Example: a slot on fields 3 to 5 gives firstIndex 3.
        for (int i = 0; i < slotCount; i++) {
            int firstIndex = -1;
            for (int j = 14; j >= 0; j--) {
                if (knightSlots[j] == i) {
                    firstIndex = j;
                } else {
                    // Stop at the end of the run
                    if (firstIndex != -1)
                        break;
                }
            }
            // This scan goes upward and ends on the highest field of the run that starts lowest.
            // That field is stored in slotMap, where Karl is drawn. Example: fields 3 to 5 give
            // secondIndex 5, so slotMap is 5 and displayOrder is 3 + (5 - 3) / 2 = 4.
            int secondIndex = -1;
            for (int j = 0; j < 15; j++) {
                if (knightSlots[j] == i) {
                    secondIndex = j;
                } else {
                    // Stop at the end of the run
                    if (secondIndex != -1)
                        break;
                }
            }
            // Store start field
            slotMap[i] = secondIndex;
            // Slot may wrap around the end of the ring
            if (secondIndex < firstIndex)
                secondIndex += 15;
            // For a wrapped slot on fields 13, 14, 0 and 1, firstIndex is 13 and secondIndex 1
            // becomes 16. The middle is 13 + 3 / 2 = 14, and % 15 brings results past 14 back onto
            // the ring.
            int pos = firstIndex + (secondIndex - firstIndex) / 2;
            // Knight counts and blink targets are compared against these middle fields, so this
            // must be recomputed whenever knightSlots or slotCount change.
            displayOrder[i] = pos % 15;
        }
    }

    /** Logs language id to system console. */
    private void logLanguage(int newLanguage) {
        System.out.println(new StringBuffer().append("Language set to: ").append(newLanguage).toString() );
    }
}
