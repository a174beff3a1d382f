/*
 * Runs the client side of a turn-based board game for up to five seats: it loads the artwork,
 * keeps a local copy of the game state, applies server messages to that copy, and turns button
 * presses and mouse clicks into packets for the server. State arrives either as a full snapshot
 * through parsePacket or as small updates through onMessage. Both end by calling updateButtons, so
 * the button bar matches turnState, the phase and whose turn it is. paintContent draws the board
 * at an x offset of 155 and a strip of seat panels from this same state, and most handlers share
 * the instance monitor with it. getDefaultValue must run before anything else, because it creates
 * the fonts and the button bar and starts the image loads that setImages later consumes in list
 * order.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.FilteredImageSource;

/**
 * Button ids 1 to 10 are created in getDefaultValue and come back through actionPerformed. Several
 * fields are parallel arrays indexed by seat (0 to 4), by field (0 to 48) or by visit index (0 to
 * 11).
 */
public class C30 extends GamePanel implements ActionListener {
    /**
     * Set by onTick. It bounds the seat loops, and the supply shows 2 * playerCount - 1 cards.
     */
    private int playerCount = 0;
    /**
     * 0 shows only the join/start button and hides the game layer. At 1 or above the board state
     * is drawn. onMessage sets 2 at game end and onInit sets 3.
     */
    private int phase = 0;
    /**
     * -1 means spectator. Every access that indexes per-seat arrays with it must check for >= 0
     * first, and most of them do.
     */
    private int mySeat = -1;
    /**
     * Selects the interaction. 1 is choosing hand cards to play, 2 is picking two supply cards, 3
     * is clicking a board field, and 4 is game over with Cont/Reset. Any other value hides every
     * button.
     */
    private int turnState;
    /**
     * Read as an index into plcl, fbcl and imageNames once turnState is 4, so it must then be a
     * valid seat.
     */
    private int gameWinner;
    /**
     * Once endLife2 sets this, accepts returns false for every source.
     */
    private boolean finished = false;
    /**
     * Denominator of the loading bar. It is set to the number of names in the main image list, and
     * imagesLoaded counts progress callbacks toward it.
     */
    private int imageCount = 0;
    private int imagesLoaded = 0;
    /**
     * Set at the end of setImages for set 1. Until then paintContent only draws the loading
     * screen.
     */
    private boolean imagesReady = false;
    private Font titleFont;
    private Font plainFont;
    private Font boldFont;
    private Font tinyFont;
    /**
     * Read by fixed index everywhere, so a language file must keep the same order as the 23-entry
     * fallback in requestRepaint.
     */
    private String[] texts;
    private ButtonBar buttonPanel;
    private Font headingFont;
    private Color textColor = new Color(146, 30, 57);
    /**
     * Flipped on every accepts call from source 1. It makes the symbol card and extra marker of
     * the last action blink while the local player is placing.
     */
    private boolean toggleFlag;
    /**
     * Horizontal step between the local hand's cards, kept in 30..80 by updateCardSpacing.
     */
    private int cardSpacing;
    /**
     * Shared by two views: hand positions during turnState 1 and supply positions during turnState
     * 2. Most messages clear it so stale picks never carry over.
     */
    private boolean[] selectedCards = new boolean[42];
    /**
     * Per seat, how many bid cards (96..99) that seat holds, as counted by refreshBonuses. It is
     * added to numInHand in the seat panel.
     */
    private int[] extraCards = new int[5];
    private Image splashImage;
    private Image[] boardImages = new Image[2];
    private Image[][] pieceImages = new Image[5][2];
    private Image[] symbolImages = new Image[6];
    private Image[] markerImages = new Image[2];
    private Image[] bonusImages = new Image[4];
    private Image[] colorMarkers = new Image[2];
    private Image jokerImage;
    private Image plusTwoImage;
    private Image cardBackImage;
    /**
     * First index 0 is used for normal cards and 1 when drawCard is called with big. Slot 4 is the
     * base card, slots 0..3 are tinted copies of slot 4 built in setImages, and slot 5 is the base
     * for cards 96 and above.
     */
    private Image[][] tintedCards = new Image[2][6];
    private Image scoreBadge;
    private Image seatBackground;
    private Image extraMarkerImage;
    private Image colorMarkers2;
    private Image tokenImage;
    private Image highlightImage;
    /**
     * Index into visitOrder and BONI. It is -1 before the first visit, so drawSeat skips it and
     * the loop in paintContent starts at tile 0.
     */
    private int currentTurn;
    /**
     * Symbol index (0..5) of the last action. It picks the blinking card, and the value 4 lets
     * fields be clicked even when already occupied.
     */
    private int lastAction;
    private int currentPlayer = -1;
    /**
     * Seat that receives the token image. A new visit also makes this seat the current player.
     */
    private int winner;
    private int mcount;
    /**
     * Local player's cards. Only the first numInHand[mySeat] entries are valid, and sortHand keeps
     * them ascending.
     */
    private int[] hand = new int[42];
    private int[] numInHand = new int[5];
    /**
     * Count per seat and symbol 0..3. It is drawn as a card stack, with a second offset card when
     * the count exceeds 1, and message 65549 resets counts above 1 to 0.
     */
    private int[][] riders = new int[5][4];
    /**
     * Count per seat and bonus tile 0..3. It grows from collected bets and visit bonuses, and each
     * nonzero count is drawn with a number badge.
     */
    private int[][] camels = new int[5][4];
    /**
     * Cards each seat has laid out in the current visit. nc[s] counts them and is cleared when the
     * seat passes.
     */
    private int[][] ncard = new int[5][42];
    private int[] nc = new int[5];
    private boolean[] passed = new boolean[5];
    private boolean[] symbolSeen = new boolean[6];
    /**
     * Nine slots, of which only the first 2 * playerCount - 1 are drawn or clickable. -1 marks an
     * emptied slot.
     */
    private int[] supplyCards = new int[9];
    /**
     * bidcolor[r] is the seat holding card 96 + r, or -1. refreshBonuses moves these cards into or
     * out of the local hand.
     */
    private int[] bidcolor = new int[4];
    /**
     * Slot 0 receives placements with a type below 4 and slot 1 all others (message 65552). -1
     * means the slot is empty.
     */
    private int[][] fieldOwners = new int[49][2];
    /**
     * Parallel to betplaces. -1 means no marker. Values 0 and 1 draw colorMarkers, and 2 and above
     * draw bonusImages[value - 1].
     */
    private int[] betcount = new int[16];
    /**
     * Visit order: visitOrder[k] is the field group visited at step k.
     */
    private int[] visitOrder = new int[12];
    private int[] scores = new int[5];
    /**
     * Background colour per seat, paired with the text colour at the same index in fbcl. tlcl
     * holds the panel background for active (0) and passed (1) seats.
     */
    private Color[] plcl = new Color[]{new Color(223, 200, 154), new Color(51, 51, 130), new Color(120, 74, 47), new Color(160, 66, 100), new Color(160, 161, 162)};
    private Color[] fbcl = new Color[]{Color.black, Color.white, Color.white, Color.white, Color.black};
    private Color[] tlcl = new Color[]{new Color(255, 248, 236), new Color(224, 224, 224)};
    /**
     * Colours handed to TintFilter to build the tinted card variants 0..3.
     */
    private int[] markercls = new int[]{16777152, 12648384, 16761024, 12632319};
    /**
     * Row of bid marker r in the 2x2 marker column. The square for r is drawn at y = 24 + 19 *
     * markerofs[r].
     */
    private int[] markerofs = new int[]{1, 0, 3, 2};
    /**
     * Top-left corner of each of the 49 fields in board coordinates, four per visit group and five
     * for the last group (44..48). Clicks are tested against a 23-pixel square from this corner.
     */
    private int[][] fieldCoords = new int[][]{{92, 38}, {197, -1}, {132, 96}, {178, 61}, {303, 13}, {322, 71}, {228, 95}, {285, 125}, {358, 10}, {435, 6}, {375, 66}, {458, 68}, {10, 134}, {86, 137}, {0, 195}, {101, 205}, {195, 161}, {272, 172}, {175, 240}, {261, 251}, {494, 152}, {551, 129}, {516, 214}, {583, 214}, {29, 255}, {97, 264}, {40, 340}, {95, 362}, {162, 298}, {180, 356}, {273, 308}, {268, 361}, {340, 231}, {428, 242}, {342, 280}, {430, 282}, {334, 325}, {439, 324}, {328, 370}, {455, 370}, {495, 258}, {579, 271}, {492, 311}, {538, 365}, {368, 117}, {444, 132}, {333, 182}, {456, 200}, {425, 175}};
    private boolean[] mirrored = new boolean[49];
    /**
     * Resting position of each group's visit tile. The current visit's tile is moved to (xi, yi)
     * instead.
     */
    private int[][] seatpositions = new int[][]{{131, 29}, {270, 71}, {400, 30}, {39, 159}, {218, 200}, {525, 164}, {56, 293}, {213, 322}, {373, 247}, {380, 338}, {529, 294}, {363, 147}};
    /**
     * Field indices where a bet marker can sit, parallel to betcount. The 16th entry (field 48) is
     * drawn with its own marker image.
     */
    private final int[] betplaces;
    private static final int NONE_ = -1;
    private static final int PURPLE = 0;
    private static final int RED = 1;
    private static final int LILA = 2;
    private static final int WHITE = 3;
    private static final int BROWN = 4;
    private static final int BEIGE = 5;
    /**
     * Row k lists up to two symbol indices for a card, with -1 meaning none. Cards reach a row
     * through thl.
     */
    private static final int[][] PARTS;
    /**
     * Maps card numbers 0..99 to a PARTS row, which is why drawCard only accepts p below 100.
     */
    private final int[] thl;
    private static final int RIDER1 = 0;
    private static final int RIDER2 = 1;
    private static final int RIDER3 = 2;
    private static final int RIDER4 = 3;
    /**
     * Board position of the extra marker, shown until symbol 4 has been seen.
     */
    private final int xb;
    private final int yb;
    /**
     * Where the current visit's tile is drawn, away from its usual seatpositions spot.
     */
    private final int xi;
    private final int yi;
    private final int xt;
    private final int st;
    private final int xspa;
    private final int yspa;
    private final int loi;
    private int[][] markplaces = new int[][]{{563, 4}, {593, 4}, {563, 72}, {593, 72}};
    /**
     * Twelve rows, one per visit index, each holding up to two bonus tile indices, with -1 for
     * none. drawSeat draws them and message 65554 awards them.
     */
    private static final int[][] BONI;

    static {
        // symbols printed on a card, indexed through thl
        PARTS = new int[][]{{5, 5}, {5, 3}, {5, 0}, {5, 2}, {5, 1}, {5, 4}, {4, 3}, {4, 2}, {0, 2}, {1, 0}, {3, 1}, {4, 1}, {4, 0}, {2, 3}, {3, 0}, {1, 2}, {5, -1}, {3, -1}, {0, -1}, {2, -1}, {1, -1}, {4, -1}, {-1, -1}};
        // bonus tiles of each visit
        BONI = new int[][]{{0, -1}, {2, 1}, {3, 2}, {0, 1}, {3, 1}, {0, 2}, {0, 3}, {0, 2}, {3, 1}, {3, 2}, {0, 1}, {0, 3}};
    }

    /**
     * Fills only the constant lookup tables. Fonts, buttons and images are created later in
     * getDefaultValue.
     */
    public C30() {
        // fields whose second piece is drawn first and mirrored
        for (int k : new int[]{3, 4, 5, 11, 15, 23, 26, 27, 31, 38, 39, 41, 43, 45, 48}) {
            mirrored[k] = true;
        }
        // board fields that carry a bet marker
        betplaces = new int[]{0, 6, 8, 9, 13, 14, 18, 21, 26, 27, 31, 34, 35, 39, 41, 48};
        // card number -> row in PARTS
        thl = new int[]{0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 7, 8, 9, 10,
                0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 7, 8, 9, 10,
                0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 11, 12, 13, 14, 15,
                0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 11, 12, 13, 14, 15,
                16, 16, 16, 16, 16, 16, 16, 17, 18, 19, 20, 21, 22, 16, 22, 21};
        xb = 528;
        yb = 47;
        xi = 567;
        yi = 33;
        xt = 55;
        st = 0;
        xspa = 19;
        yspa = 22;
        loi = 9;
    }

    /**
     * Order matters here. The button bar must exist before requestRepaint sets labels and calls
     * updateButtons, and resetState must run before any image or message handler reads the arrays.
     * Returns 0.
     */
    public synchronized int getDefaultValue() {
        plainFont = new Font("SansSerif", Font.PLAIN, 12);
        boldFont = new Font("SansSerif", Font.BOLD, 12);
        titleFont = new Font("SansSerif", Font.BOLD, 26);
        tinyFont = new Font("SansSerif", Font.PLAIN, 10);
        headingFont = new Font("Serif", Font.BOLD, 24);
        // Buttons 8 and 9 share a position because updateButtons shows only one of them at a time.
        // In turnState 3 it moves button 8 into the slot of button 7.
        buttonPanel = new ButtonBar(this, 1);
        buttonPanel.setDefaultFont(tinyFont);
        buttonPanel.addItem(1, "#Join", 30, 380, 95, 18);
        buttonPanel.addItem(2, "#Cont", 375, 213, 90, 22);
        buttonPanel.addItem(3, "#Reset", 470, 213, 90, 22);
        buttonPanel.addItem(4, "#Spielen", 160, 351, 80, 22);
        buttonPanel.addItem(5, "#Passen", 160, 376, 80, 22);
        buttonPanel.addItem(6, "#Nehmen", 420, 268, 95, 22);
        buttonPanel.addItem(7, "#Plan", 2, 380, 49, 18);
        buttonPanel.addItem(8, "#Gebote", 53, 380, 49, 18);
        buttonPanel.addItem(9, "#Hand", 53, 380, 49, 18);
        buttonPanel.addItem(10, "#Auslage", 104, 380, 49, 18);
        // Loads the localised strings, and through updateButtons shows the join button.
        requestRepaint(getCurrentIndex());
        mySeat = -1;
        phase = 0;
        resetState();
        String[] imgs1 = new String[]{"loadimage.jpg"};
        // The single splash image is requested as set 2, so setImages stores it in splashImage
        // rather than treating it as game art.
        startLoadingWithPrefix("tm/", imgs1, 1, 2);
        String[] imgs2 = new String[]{"spielplan.jpg", "rechts.jpg", "karte.gif", "karte_klein.gif", "kartes.gif", "kartes_klein.gif", "p_1.gif", "p_1a.gif", "p_2.gif", "p_2a.gif", "p_3.gif", "p_3a.gif", "p_4.gif", "p_4a.gif", "p_5.gif", "p_5a.gif", "bonus.gif", "bonus_2.gif", "bonus_1.gif", "bonus_r.gif", "bonus_t.gif", "bonus_g.gif", "bonus_e.gif", "agra.gif", "s_joker.gif", "s_plus2.gif", "ring.gif", "provinz.gif", "rueckseite.gif", "einfluss.gif", "f_prinzessin.gif", "f_general.gif", "f_moench.gif", "f_wesir.gif", "f_gmogul.gif", "f_elefant.gif", "marker.gif", "start.gif", "sondereinfluss.gif"};
        // setImages consumes these 39 images strictly in this order, so adding, removing or
        // reordering a name means changing the assignments there too.
        imageCount = imgs2.length;
        imagesLoaded = 0;
        startLoadingWithPrefix("tm/", imgs2, imgs2.length, 1);
        (new PollingThread(this, 1, 250)).start();
        return 0;
    }

    /**
     * Set 1 must arrive in the order of the name list in getDefaultValue, because the running
     * index i hands each image to its field one after another. Any other id is taken to be the
     * splash set.
     */
    public synchronized void setImages(Image[] imgs, int id) {
        int i;
        if (id == 1) {
            i = 0;
            boardImages[0] = imgs[i++];
            boardImages[1] = imgs[i++];
            tintedCards[0][4] = imgs[i++];
            tintedCards[1][4] = imgs[i++];
            tintedCards[0][5] = imgs[i++];
            tintedCards[1][5] = imgs[i++];
            for (int k = 0; k < 5; k++) {
                pieceImages[k][0] = imgs[i++];
                pieceImages[k][1] = imgs[i++];
            }

            markerImages[0] = imgs[i++];
            colorMarkers[0] = imgs[i++];
            colorMarkers[1] = imgs[i++];
            bonusImages[0] = imgs[i++];
            bonusImages[1] = imgs[i++];
            bonusImages[2] = imgs[i++];
            bonusImages[3] = imgs[i++];
            markerImages[1] = imgs[i++];
            plusTwoImage = imgs[i++];
            jokerImage = imgs[i++];
            extraMarkerImage = imgs[i++];
            seatBackground = imgs[i++];
            scoreBadge = imgs[i++];
            cardBackImage = imgs[i++];
            for (int k = 0; k < 6; k++) {
                symbolImages[k] = imgs[i++];
            }

            colorMarkers2 = imgs[i++];
            tokenImage = imgs[i++];
            highlightImage = imgs[i++];
            // Flagged ready before the tinted copies exist. Those copies are created below and
            // loaded asynchronously, and repaints fill them in through the observer.
            this.imagesReady = true;
            repaint();
            // The loading screen is no longer painted once imagesReady is set, so the splash image
            // is released.
            splashImage = null;
            Canvas obs = getCanvas();
            MediaTracker mt = new MediaTracker(obs);

            // For both sizes, four tinted copies of base slot 4 are built, one per markercls
            // colour, into slots 0..3.
            for (int k = 0; k < 2; k++) {
                for (int l = 0; l < 4; l++) {
                    tintedCards[k][l] = createImage(new FilteredImageSource(tintedCards[k][4].getSource(), new TintFilter(markercls[l])));
                    mt.addImage(tintedCards[k][l], 1);
                }
            }

            // With true, checkID starts loading any of these images that are not loading yet and
            // returns without waiting.
            mt.checkID(1, true);
        } else
            splashImage = imgs[0];

    }

    // progress callback of the image loader; set 1 holds the game graphics
    public void onResize(int id, int count) {
        if (id == 1) {
            imagesLoaded++;
            repaint();
        }
    }

    public synchronized void actionPerformed(ActionEvent e) {
        // A null event is only a repaint request. Button clicks arrive with the command "click"
        // and the button id as the event id.
        if (e == null)
            repaint();
        else if (e.getActionCommand().equalsIgnoreCase("click")) {
            int i;
            byte[] b;
            switch (e.getID()) {
                case 1:
                    // The same button joins when unseated and starts the game once seated.
                    if (this.mySeat < 0)
                        sendCommand("join");
                    else
                        sendCommand("start");
                    break;
                case 2:
                    sendCommand("cont");
                    break;
                case 3:
                    sendCommand("reset");
                    break;
                case 4:
                    // Collects at most two selected hand cards, in hand order. For example, with
                    // hand [3, 10, 22, 40, 96] and positions 1 and 4 selected, the bytes sent are
                    // 10 and 96.
                    b = new byte[2];
                    i = 0;

                    for (int k = 0; i < 2 && k < numInHand[this.mySeat]; k++) {
                        if (selectedCards[k])
                            b[i++] = (byte) hand[k];
                    }

                    // A single selected card is padded with -1, so the play packet is always two
                    // bytes. Zero selected cards sends nothing.
                    if (i == 1)
                        b[i++] = -1;

                    if (i == 2)
                        sendPacket(65537, b, 2);
                    break;
                case 5:
                    sendPacket(65538, null, 0);
                    break;
                case 6:
                    // Taking from the supply needs exactly two selected supply slots. Fewer
                    // selections send nothing.
                    b = new byte[2];
                    i = 0;

                    for (int k = 0; i < 2 && k < 9; k++) {
                        if (selectedCards[k])
                            b[i++] = (byte) supplyCards[k];
                    }

                    if (i == 2)
                        sendPacket(65540, b, 2);
                default:
            }
        }
    }

    /**
     * Rebuilds button visibility and enablement from phase, turnState, mySeat and the armed state
     * of the view toggles 7..10. Events are suspended during the changes and resumed at the end.
     */
    private void updateButtons() {
        this.buttonPanel.suspendEvents();
        if (this.phase == 0) {
            this.buttonPanel.show(1);

            for (int k = 2; k <= 10; ++k) {
                this.buttonPanel.hide(k);
            }

            this.buttonPanel.enable(1);
            // Label texts[6] joins and texts[7] starts. Start stays disabled while fewer than 3
            // players are present.
            if (this.mySeat < 0)
                this.buttonPanel.setLabel(1, texts[6]);
            else {
                this.buttonPanel.setLabel(1, texts[7]);
                if (this.playerCount < 3)
                    this.buttonPanel.disable(1);
            }
        } else {
            this.buttonPanel.hide(1);
            this.buttonPanel.hide(2);
            this.buttonPanel.hide(3);
            this.buttonPanel.hide(4);
            this.buttonPanel.hide(5);
            this.buttonPanel.hide(6);
            switch (this.turnState) {
                case 1:
                    this.buttonPanel.show(7);
                    // Play (4) and Pass (5) appear only on the local player's turn and only while
                    // neither the board view (7) nor the bids view (8) is armed. Play is enabled
                    // with 1 or 2 cards selected, which matches what actionPerformed will send.
                    if (this.mySeat == this.currentPlayer) {
                        if (this.mySeat >= 0 && !this.buttonPanel.isArmed(7) && !this.buttonPanel.isArmed(8)) {
                            this.buttonPanel.show(4);
                            this.buttonPanel.show(5);
                            int count = countSelected();
                            if (count != 1 && count != 2)
                                this.buttonPanel.disable(4);
                            else
                                this.buttonPanel.enable(4);
                        }

                        // Puts button 8 back at its usual spot, because turnState 3 moves it to x
                        // = 2.
                        this.buttonPanel.moveItem(8, 53, 380, false);
                        this.buttonPanel.show(8);
                        this.buttonPanel.hide(9);
                    } else {
                        this.buttonPanel.hide(8);
                        this.buttonPanel.show(9);
                    }

                    this.buttonPanel.show(10);
                    this.buttonPanel.enable(10);
                    break;
                case 2:
                    // Take (6) is offered only to the current player, and only with exactly two
                    // supply cards selected.
                    if (this.mySeat == this.currentPlayer && !this.buttonPanel.isArmed(7) && !this.buttonPanel.isArmed(8)) {
                        this.buttonPanel.show(6);
                        if (countSelected() == 2)
                            this.buttonPanel.enable(6);
                        else
                            this.buttonPanel.disable(6);
                    }

                    this.buttonPanel.show(7);
                    this.buttonPanel.show(8);
                    this.buttonPanel.hide(9);
                    this.buttonPanel.show(10);
                    // During supply selection the supply is already on screen, so its toggle stays
                    // visible but disabled.
                    this.buttonPanel.disable(10);
                    break;
                case 3:
                    // While placing, the board view toggle is hidden and the bids toggle takes its
                    // slot.
                    this.buttonPanel.hide(7);
                    this.buttonPanel.moveItem(8, 2, 380, false);
                    this.buttonPanel.show(8);
                    this.buttonPanel.show(9);
                    this.buttonPanel.show(10);
                    this.buttonPanel.enable(10);
                    break;
                case 4:
                    this.buttonPanel.show(2);
                    this.buttonPanel.show(3);
                    break;
                default:
                    for (int k = 1; k <= 10; ++k) {
                        this.buttonPanel.hide(k);
                    }
            }

            // A spectator has no hand, so the Hand toggle is never shown for one.
            if (this.mySeat < 0)
                this.buttonPanel.hide(9);
        }

        this.buttonPanel.resumeEvents();
    }

    /**
     * Counts across all 42 flags because the same array serves hand and supply selection.
     */
    private int countSelected() {
        int count = 0;

        for (int k = 0; k < 42; ++k) {
            if (this.selectedCards[k]) {
                ++count;
            }
        }

        return count;
    }

    /**
     * seat is 1-based here, so 0 becomes -1, a spectator.
     */
    public synchronized void updateState(int seat) {
        this.mySeat = seat - 1;
        updateButtons();
        repaint();
    }

    public synchronized void onStart() {
        this.phase = 1;
        resetState();
        updateButtons();
        repaint();
    }

    /**
     * Handled exactly like a start: phase 1 with cleared state.
     */
    public synchronized void onPause() {
        onStart();
    }

    /**
     * Returns to the lobby layout with all game state cleared.
     */
    public synchronized void onResume() {
        this.phase = 0;
        resetState();
        updateButtons();
        repaint();
    }

    /**
     * Puts every field into its "nothing known" state, mostly -1 or 0. parsePacket relies on this
     * for array entries beyond the counts it reads.
     */
    private synchronized void resetState() {
        this.currentPlayer = -1;
        this.currentTurn = -1;
        this.gameWinner = -1;

        for (int s = 0; s < 5; ++s) {
            this.scores[s] = 0;
            this.passed[s] = false;
            this.numInHand[s] = 0;
            this.extraCards[s] = 0;
            this.nc[s] = 0;

            for (int j = 0; j < 4; ++j) {
                this.riders[s][j] = 0;
                this.camels[s][j] = 0;
            }

            for (int j = 0; j < 42; ++j) {
                this.ncard[s][j] = -1;
            }
        }

        this.mcount = 0;

        for (int j = 0; j < 16; ++j) {
            this.betcount[j] = -1;
        }

        for (int k = 0; k < 42; ++k) {
            this.hand[k] = -1;
        }

        for (int l = 0; l < 9; ++l) {
            this.supplyCards[l] = -1;
        }

        for (int i1 = 0; i1 < 6; ++i1) {
            this.symbolSeen[i1] = false;
        }

        for (int i2 = 0; i2 < 49; ++i2) {
            for (int j2 = 0; j2 < 2; ++j2) {
                this.fieldOwners[i2][j2] = -1;
            }
        }

        this.lastAction = -1;
        this.turnState = 0;

        for (int j3 = 0; j3 < 12; ++j3) {
            // Identity order, so visit tiles are drawn in index order until the server sends a
            // real order.
            this.visitOrder[j3] = j3;
        }

        for (int k3 = 0; k3 < 4; ++k3) {
            this.bidcolor[k3] = -1;
        }

        this.winner = -1;
        // Default spacing until updateCardSpacing sees a hand.
        this.cardSpacing = 80;
        clearSelection();
    }

    public void endLife2() {
        finished = true;
    }

    /**
     * Switches to the game layer without clearing state, unlike onStart.
     */
    public void onUpdate() {
        this.phase = 1;
        updateButtons();
    }

    /**
     * Phase 3 is nonzero, so updateButtons takes the in-game branch and paintContent draws the
     * board.
     */
    public void onInit() {
        this.phase = 3;
        updateButtons();
    }

    public int getPreferredWidth() {
        return 400;
    }

    public int getPreferredHeight() {
        return 780;
    }


    /**
     * Rebuilds the whole state from a snapshot read from buf[0] on. Layout: eight header bytes,
     * then per seat passed, score, four rider/camel pairs, a count nc with nc cards, and a hand
     * count. After that come the local hand (only when seated), 12 visit indices, 49 x 2 field
     * owners, 16 bets, 9 supply cards, 6 symbol flags and 4 bid owners. Values are signed bytes,
     * so each stays within -128..127. Returns 0.
     */
    public synchronized int parsePacket(byte[] buf, int off) {
        int k = 0;
        // Clearing first leaves -1 in every slot past the counts read below.
        resetState();
        this.phase = buf[k++];
        this.turnState = buf[k++];
        this.gameWinner = buf[k++];
        this.currentPlayer = buf[k++];
        this.winner = buf[k++];
        this.lastAction = buf[k++];
        this.currentTurn = buf[k++];
        this.mcount = buf[k++];

        for (int s = 0; s < 5; ++s) {
            this.passed[s] = buf[k++] == 1;
            this.scores[s] = buf[k++];

            for (int j = 0; j < 4; ++j) {
                this.riders[s][j] = buf[k++];
                this.camels[s][j] = buf[k++];
            }

            this.nc[s] = buf[k++];

            for (int j = 0; j < this.nc[s]; ++j) {
                this.ncard[s][j] = buf[k++];
            }

            this.numInHand[s] = buf[k++];
        }

        // The hand bytes are present only when seated, so mySeat must already match the seat the
        // server built the snapshot for, or every later field is read shifted.
        if (this.mySeat >= 0) {
            for (int k2 = 0; k2 < this.numInHand[this.mySeat]; ++k2) {
                this.hand[k2] = buf[k++];
            }
        }

        for (int k2 = 0; k2 < 12; ++k2) {
            this.visitOrder[k2] = buf[k++];
        }

        for (int k2 = 0; k2 < 49; ++k2) {
            for (int l2 = 0; l2 < 2; ++l2) {
                this.fieldOwners[k2][l2] = buf[k++];
            }
        }

        for (int k2 = 0; k2 < 16; ++k2) {
            this.betcount[k2] = buf[k++];
        }

        for (int k2 = 0; k2 < 9; ++k2) {
            this.supplyCards[k2] = buf[k++];
        }

        for (int k2 = 0; k2 < 6; ++k2) {
            this.symbolSeen[k2] = buf[k++] == 1;
        }

        for (int k2 = 0; k2 < 4; ++k2) {
            this.bidcolor[k2] = buf[k++];
        }

        // Bid cards are merged into the hand before sorting. The hand sort, cleared selection and
        // spacing then match the new hand.
        refreshBonuses();
        sortHand();
        clearSelection();
        updateCardSpacing();
        updateButtons();
        return 0;
    }

    private void clearSelection() {
        for (int k = 0; k < 42; ++k) {
            this.selectedCards[k] = false;
        }
    }

    /**
     * Applies one incremental server message. cmd is read sequentially through j, with a layout
     * fixed per id, and the buttons are rebuilt at the end. csize is only logged.
     */
    public synchronized void onMessage(int id, byte[] cmd, int csize) {
        System.out.println("(TadschMahal) Daten empfangen: " + id + " (" + csize + " bytes)");
        int j = 0;

        int s;
        int r;
        int c;
        switch (id) {
            case 65541:
                // Game setup: 11 visit indices are received and the last is always group 11.
                // Fifteen bets are received and the 16th is fixed at 5. Every other seat starts
                // with six cards.
                for (s = 0; s < 11; ++s) {
                    this.visitOrder[s] = cmd[j++];
                }

                this.visitOrder[11] = 11;

                for (s = 0; s < 15; ++s) {
                    this.betcount[s] = cmd[j++];
                }

                this.betcount[15] = 5;

                for (s = 0; s < this.playerCount; ++s) {
                    if (s != this.mySeat) {
                        this.numInHand[s] = 6;
                    }
                }
                break;
            case 65542:
                // A new visit: turn index, nine supply cards and the seat that begins, which is
                // both winner and currentPlayer. Symbols and passes are cleared for the new visit.
                this.currentTurn = cmd[j++];

                for (s = 0; s < 9; ++s) {
                    this.supplyCards[s] = cmd[j++];
                }

                this.winner = cmd[j++];
                this.currentPlayer = this.winner;

                for (s = 0; s < 6; ++s) {
                    this.symbolSeen[s] = false;
                }

                for (s = 0; s < this.playerCount; ++s) {
                    this.passed[s] = false;
                }

                this.mcount = cmd[j++];
                clearSelection();
                this.turnState = 1;
                break;
            case 65543:
                for (s = 0; s < 6; ++s) {
                    // The local player's starting six cards, which assumes a seated client.
                    this.hand[s] = cmd[j++];
                }

                this.numInHand[this.mySeat] = 6;
                sortHand();
                updateCardSpacing();
                break;
            case 65544:
                // Seat s lays out card p and optionally card c (c < 0 means none). Card 96 as the
                // second card adds 2 points locally. For example, seat 2 playing 17 and 97
                // lengthens its layout by two, lowers numInHand[2] by one and extraCards[2] by
                // one.
                s = cmd[j++];
                int p = cmd[j++];
                c = cmd[j++];
                this.currentPlayer = cmd[j++];
                this.ncard[s][this.nc[s]++] = p;
                if (c >= 0) {
                    this.ncard[s][this.nc[s]++] = c;
                    if (c == 96) {
                        this.scores[s] += 2;
                    }
                }

                if (this.mySeat == s) {
                    removeCard(p);
                    if (c >= 0) {
                        removeCard(c);
                    }

                    updateCardSpacing();
                } else {
                    --this.numInHand[s];
                    if (c >= 0) {
                        if (c < 96) {
                            --this.numInHand[s];
                        } else {
                            --this.extraCards[s];
                        }
                    }
                }

                clearSelection();
                break;
            case 65545:
                int k;
                // Maps error codes 1..3 to texts 2..4. Every other code logs texts[5].
                switch (cmd[j++]) {
                    case 1:
                        k = 2;
                        break;
                    case 2:
                        k = 3;
                        break;
                    case 3:
                        k = 4;
                        break;
                    default:
                        k = 5;
                }

                logMessage(texts[k] + "\n");
                clearSelection();
                break;
            case 65546:
                // A single drawn card appended to the local hand. The draw pile count mcount drops
                // by one.
                s = cmd[j++];
                --this.mcount;
                this.hand[this.numInHand[this.mySeat]++] = s;
                sortHand();
                updateCardSpacing();
                clearSelection();
                break;
            case 65547:
                // The current player passes. Their laid-out cards are cleared and play moves to
                // supply selection.
                this.passed[this.currentPlayer] = true;
                this.nc[this.currentPlayer] = 0;
                this.turnState = 2;
                clearSelection();
                break;
            case 65548:
                // Seat s took supply cards r and c. Every supply slot holding either value is
                // emptied, and play returns to card selection.
                s = cmd[j++];
                r = cmd[j++];
                c = cmd[j++];
                this.currentPlayer = cmd[j++];
                if (this.mySeat == s) {
                    this.hand[this.numInHand[this.mySeat]++] = r;
                    this.hand[this.numInHand[this.mySeat]++] = c;
                    sortHand();
                    updateCardSpacing();
                } else {
                    this.numInHand[s] += 2;
                }

                for (k = 0; k < 9; ++k) {
                    if (this.supplyCards[k] == r || this.supplyCards[k] == c) {
                        this.supplyCards[k] = -1;
                    }
                }

                this.turnState = 1;
                clearSelection();
                break;
            case 65549:
                s = cmd[j++];
                r = cmd[j++];

                // Seat s receives card r and all four bid owners are replaced. refreshBonuses then
                // re-derives bid cards and extraCards from bidcolor.
                for (c = 0; c < 4; ++c) {
                    this.bidcolor[c] = cmd[j++];
                }

                if (s == this.mySeat) {
                    this.hand[this.numInHand[this.mySeat]++] = r;
                    sortHand();
                } else {
                    ++this.numInHand[s];
                }

                refreshBonuses();
                updateCardSpacing();

                int k1;
                // Rider counts above 1 drop to 0 for every seat and symbol, while counts of
                // exactly 1 stay.
                for (k1 = 0; k1 < 4; ++k1) {
                    for (k = 0; k < 5; ++k) {
                        if (this.riders[k][k1] > 1) {
                            this.riders[k][k1] = 0;
                        }
                    }
                }

                // Bets on fields belonging to the current visit's group are removed. seatOf maps
                // each bet field to its group.
                for (k1 = 0; k1 < 16; ++k1) {
                    if (seatOf(this.betplaces[k1]) == this.visitOrder[this.currentTurn]) {
                        this.betcount[k1] = -1;
                    }
                }

                clearSelection();
                break;
            case 65550:
                int[] win = new int[5];

                // The first five values are added to the scores but then overwritten by the five
                // totals that follow, so the totals decide the display.
                for (s = 0; s < 5; ++s) {
                    win[s] = cmd[j++];
                    this.scores[s] += win[s];
                }

                for (s = 0; s < 5; ++s) {
                    this.scores[s] = cmd[j++];
                }

                this.gameWinner = cmd[j++];
                logMessage(translateWithArg(texts[1], this.imageNames[this.gameWinner], Integer.toString(this.scores[this.gameWinner])) + "\n");
                this.turnState = 4;
                this.phase = 2;
                clearSelection();
                break;
            case 65551:
                // Records the symbol chosen by seat s. Symbols 0..3 also add a rider, and every
                // symbol is marked seen. Play moves to field placement.
                s = cmd[j++];
                this.lastAction = cmd[j++];
                if (this.lastAction < 4) {
                    ++this.riders[s][this.lastAction];
                }

                this.symbolSeen[this.lastAction] = true;
                this.turnState = 3;
                clearSelection();
                break;
            case 65552:
                // Seat s places a piece of type c on field r for cv points. A scoring slot-0
                // placement on a bet field collects that bet. Bet values 2..4 add a camel of index
                // value - 1, so a bet of 3 raises camels[s][2].
                s = cmd[j++];
                r = cmd[j++];
                c = cmd[j++];
                int cv = cmd[j++];
                this.scores[s] += cv;
                this.fieldOwners[r][c < 4 ? 0 : 1] = s;
                if (cv > 0 && c < 4) {
                    for (int k2 = 0; k2 < 16; ++k2) {
                        if (this.betplaces[k2] == r) {
                            int p1 = this.betcount[k2];
                            this.betcount[k2] = -1;
                            if (p1 > 1 && p1 < 5) {
                                ++this.camels[s][p1 - 1];
                            }
                            break;
                        }
                    }
                }
                break;
            case 65553:
                // Updates the draw pile count. Other seats' hand counts grow by one, while the
                // local hand arrives through its own message.
                s = cmd[j++];
                this.mcount = cmd[j++];
                if (s != this.mySeat) {
                    ++this.numInHand[s];
                }
                break;
            case 65554:
                // Seat s passes with points r + c. When r > 0, symbol 5 is marked seen, which
                // hides the current visit tile, and the visit's BONI tiles are credited to that
                // seat.
                s = cmd[j++];
                r = cmd[j++];
                c = cmd[j++];
                this.passed[s] = true;
                this.nc[s] = 0;
                this.scores[s] += r + c;
                if (r > 0) {
                    this.symbolSeen[5] = true;

                    for (int k2 = 0; k2 < 2; ++k2) {
                        if (BONI[this.currentTurn][k2] > -1) {
                            ++this.camels[s][BONI[this.currentTurn][k2]];
                        }
                    }
                }

                this.turnState = 2;
                clearSelection();
        }

        updateButtons();
    }

    /**
     * Removes only the first copy of p and shifts later cards left. The old last slot keeps a
     * stale value beyond the count. Nothing happens when unseated or when p is absent.
     */
    private void removeCard(int p) {
        if (this.mySeat >= 0) {
            for (int k = 0; k < this.numInHand[this.mySeat]; ++k) {
                if (p == this.hand[k]) {
                    --this.numInHand[this.mySeat];

                    for (int r = k; r < this.numInHand[this.mySeat]; ++r) {
                        this.hand[r] = this.hand[r + 1];
                    }

                    return;
                }
            }

        }
    }

    /**
     * Bid cards 96..99 are first removed from the hand, so repeated calls never duplicate them.
     * The local player's cards are then re-appended and other owners counted in extraCards. Only
     * the first playerCount entries of extraCards are zeroed.
     */
    private void refreshBonuses() {
        for (int k = 0; k < this.playerCount; ++k) {
            this.extraCards[k] = 0;
        }

        for (int k = 0; k < 4; ++k) {
            this.removeCard(96 + k);
            if (this.bidcolor[k] == this.mySeat && this.mySeat >= 0) {
                this.hand[this.numInHand[this.mySeat]++] = 96 + k;
            } else if (this.bidcolor[k] >= 0) {
                ++this.extraCards[this.bidcolor[k]];
            }
        }

    }

    /**
     * For each value 0..99 in turn, moves the first occurrence at or after z to position z.
     * Example: [40, 3, 96, 10] becomes [3, 40, 96, 10], then [3, 10, 96, 40], then [3, 10, 40,
     * 96]. A repeated value or one outside 0..99 is not placed by its pass and ends up behind the
     * sorted run.
     */
    private void sortHand() {
        if (this.mySeat >= 0) {
            int z = 0;

            for (int i = 0; i < 100; ++i) {
                for (int k = z; k < this.numInHand[this.mySeat]; ++k) {
                    if (this.hand[k] == i) {
                        this.hand[k] = this.hand[z];
                        this.hand[z++] = i;
                        break;
                    }
                }
            }

        }
    }

    /**
     * Source 1 toggles the blink flag and returns true. A repaint is triggered only when the local
     * player is placing, since only then does the blink show.
     */
    public synchronized boolean accepts(int source, int time) {
        if (this.finished) {
            return false;
        } else if (source == 1) {
            this.toggleFlag = !this.toggleFlag;
            if (this.turnState == 3 && this.currentPlayer == this.mySeat)
                repaint();

            return true;
        } else
            return false;
    }

    /**
     * Despite its name, this handles presses that change selection or send a placement. The button
     * bar gets the first chance at the event.
     */
    public synchronized void onMouseMove(int x, int y, int m) {
        if (buttonPanel.press(x, y))
            updateButtons();
        else if (turnState == 1) {
            // Hand hit area: card k covers x from 255 + k * cardSpacing to 80 pixels further.
            // Cards are scanned from the last one down so the card on top wins. An unselected card
            // ignores y below 320, because it is drawn 20 pixels lower than a selected one.
            if (y < 300 || y >= 400 || x < 255 || this.mySeat < 0)
                return;
            x -= 255;
            for (int k = numInHand[this.mySeat] - 1; k >= 0; k--)
                if (x >= k * cardSpacing && hand[k] >= 0 && x < 80 + cardSpacing * k && (selectedCards[k] || y >= 320)) {
                    selectedCards[k] = !selectedCards[k];
                    if (!selectedCards[k])
                        onClick(x + 255, y, m);
                    updateButtons();
                    return;
                }

        } else if (turnState == 2) {
            // Centres z = 2n - 1 supply cards spaced 50 apart. For 3 players z is 5 and x0 is (625
            // - 280) / 2 + 155 = 327, the same origin paintContent draws them at.
            int z = playerCount * 2 - 1;
            int x0 = (625 - (z * 50 + 30)) / 2 + 155;
            if (y < 125 || y >= 260 || x < x0)
                return;
            x -= x0;
            for (int k = z - 1; k >= 0; k--)
                if (x >= k * 50 && supplyCards[k] >= 0 && x < 80 + 50 * k) {
                    // Unselected supply cards sit 15 pixels lower, so y is shifted up to test both
                    // states against the same 125..244 band.
                    if (!selectedCards[k])
                        y -= 15;
                    if (y >= 125 && y < 245) {
                        selectedCards[k] = !selectedCards[k];
                        if (selectedCards[k])
                            onClick(x + x0, y + 15, m);
                        else
                            onClick(x + x0, y, m);
                        updateButtons();
                        return;
                    }
                }

        } else if (turnState == 3) {
            x -= 155;
            // Only fields of the current visit's group are clickable: 4 * p to 4 * p + 3, plus
            // field 48 for group 11. A field needs an empty slot 0 unless the last action was
            // symbol 4. The chosen field index is sent as one byte.
            int p = visitOrder[currentTurn];
            for (int k = 0; k < 4 + (p != 11 ? 0 : 1); k++)
                if (lastAction == 4 || fieldOwners[4 * p + k][0] < 0) {
                    int px = fieldCoords[4 * p + k][0];
                    int py = fieldCoords[4 * p + k][1];
                    if (x >= px && y >= py && x < px + 23 && y < py + 23) {
                        byte b[] = new byte[1];
                        b[0] = (byte) (4 * p + k);
                        sendPacket(65539, b, 1);
                        return;
                    }
                }

        }
    }

    /**
     * Repeats the hit tests of onMouseMove without changing anything. It sets cursor 12 over an
     * actionable card or field on the local player's turn when no view toggle (7..10) is armed,
     * and cursor 0 otherwise.
     */
    public synchronized void onClick(int x, int y, int m) {
        if (mySeat == currentPlayer && !buttonPanel.isArmed(7) && !buttonPanel.isArmed(8) && !buttonPanel.isArmed(9) && !buttonPanel.isArmed(10)) {
            if (turnState == 1) {
                if (y >= 300 && y < 400 && x >= 255) {
                    x -= 255;
                    for (int k = numInHand[this.mySeat] - 1; k >= 0; k--)
                        if (x >= k * cardSpacing && hand[k] >= 0 && x < 80 + cardSpacing * k && (selectedCards[k] || y >= 320)) {
                            setCursorType(12);
                            return;
                        }
                }

            } else if (turnState == 2) {
                int z = playerCount * 2 - 1;
                int x0 = (625 - (z * 50 + 30)) / 2 + 155;
                if (y >= 125 && y < 260 && x >= x0) {
                    x -= x0;
                    for (int k = z - 1; k >= 0; k--)
                        if (x >= k * 50 && supplyCards[k] >= 0 && x < 80 + 50 * k) {
                            if (!selectedCards[k])
                                y -= 15;
                            if (y >= 125 && y < 245) {
                                setCursorType(12);
                                return;
                            }
                        }
                }

            } else if (turnState == 3) {
                x -= 155;
                int p = visitOrder[currentTurn];
                for (int k = 0; k < 4 + (p != 11 ? 0 : 1); k++)
                    if (lastAction == 4 || fieldOwners[4 * p + k][0] < 0) {
                        int px = fieldCoords[4 * p + k][0];
                        int py = fieldCoords[4 * p + k][1];
                        if (x >= px && y >= py && x < px + 23 && y < py + 23) {
                            setCursorType(12);
                            return;
                        }
                    }

            }
        }
        setCursorType(0);
    }

    public synchronized void onMouseUp(int x, int y, int m) {
        // A release consumed by the button bar only refreshes buttons. Otherwise buttons and
        // cursor are both refreshed.
        if (buttonPanel.release(x, y))
            updateButtons();
        else {
            updateButtons();
            onClick(x, y, m);
        }
    }

    public void onTick(int np) {
        // Player count from outside. Buttons are refreshed because Start depends on at least 3
        // players.
        this.playerCount = np;
        updateButtons();
    }

    /**
     * k is the visit index and visitOrder[k] its field group. The current visit's tile moves to (xi, yi)
     * with a marker on its board spot, and is hidden once symbol 5 has been seen.
     */
    private void drawSeat(Graphics g, Canvas obs, int k) {
        if (k >= 0 && k < 12) {
            int s = this.visitOrder[k];
            int x;
            int y;
            if (this.currentTurn == k) {
                g.drawImage(colorMarkers2, this.seatpositions[s][0] + 15, this.seatpositions[s][1] + 2, obs);
                if (this.symbolSeen[5])
                    return;

                x = this.xi;
                y = this.yi;
            } else {
                x = this.seatpositions[s][0];
                y = this.seatpositions[s][1];
            }

            g.drawImage(this.seatBackground, x, y, obs);
            // The visit number is centred about 26 pixels right of the tile's left edge.
            g.drawString(Integer.toString(k + 1), x + 26 - g.getFontMetrics().stringWidth(Integer.toString(k + 1)) / 2, y + 23);
            // Tile 0 carries a single bonus, so its row starts further right.
            if (k == 0)
                x += 16;
            else
                x += 6;

            for (int i = 0; i < 2; ++i) {
                if (BONI[k][i] > -1) {
                    g.drawImage(this.bonusImages[BONI[k][i]], x, y + 24, obs);
                    x += 20;
                }
            }
        }
    }

    /**
     * Draws the board with an x offset of 155, then the seat panels, then the button bar on the
     * untranslated graphics. Before the images are ready it shows a title and a loading bar
     * instead.
     */
    public synchronized void paintContent(Graphics g, Canvas obs) {
        if (this.imagesReady) {
            int z = 74;
            Graphics g2 = g.create();
            g2.translate(155, 0);
            g2.drawImage(this.boardImages[0], 0, 0, obs);
            g2.setColor(Color.red.darker());
            g2.draw3DRect(0, 0, 624, 399, false);
            if (this.phase >= 1) {
                int j;
                g2.setColor(this.textColor);
                g2.setFont(this.headingFont);

                // Tiles of visits still to come stay at their resting spots. The current one is
                // drawn after the symbol cards so it lies on top.
                for (int x = this.currentTurn + 1; x < 12; ++x) {
                    this.drawSeat(g2, obs, x);
                }

                if (this.turnState != 4) {
                    // Symbol cards 0..3 form a 2x2 grid at x 512 or 542 and y 4 or 72. A card
                    // stays visible while unseen. During placement the last-played card blinks for
                    // the local current player and stays shown for everyone else.
                    for (int m = 0; m < 4; m++)
                        if (!symbolSeen[m] || (turnState == 3 && lastAction == m &&
                                (toggleFlag || currentPlayer != mySeat))) {
                            j = 512 + 30 * (m % 2);
                            g2.drawImage(cardBackImage, j, 4 + 68 * (m / 2), obs);
                            g2.drawImage(symbolImages[m], j + 5, 7 + 68 * (m / 2), obs);
                        }
                    if (!symbolSeen[4] || (turnState == 3 && lastAction == 4 && toggleFlag))
                        g2.drawImage(extraMarkerImage, xb, yb, obs);

                    this.drawSeat(g2, obs, this.currentTurn);

                    // Fifteen regular bets are drawn inside their field. The 16th uses its own
                    // marker, offset 4 pixels up and left from field 48.
                    for (int k = 0; k < 16; ++k) {
                        j = this.betcount[k];
                        if (j >= 0) {
                            int y = this.betplaces[k];
                            if (k < 15) {
                                g2.drawImage(this.markerImages[0], this.fieldCoords[y][0] + 5, this.fieldCoords[y][1] + 5, obs);
                                if (j < 2)
                                    g2.drawImage(this.colorMarkers[j], this.fieldCoords[y][0] + 5, this.fieldCoords[y][1] + 5, obs);
                                else
                                    g2.drawImage(this.bonusImages[j - 1], this.fieldCoords[y][0] + 5, this.fieldCoords[y][1] + 5, obs);
                            } else
                                g2.drawImage(this.markerImages[1], this.fieldCoords[48][0] - 4, this.fieldCoords[48][1] - 4, obs);
                        }

                    }
                }

                // On mirrored fields slot 1 is drawn first. When both slots hold a piece, the
                // second is offset by (22, 9), mirrored to (-22, -9) on mirrored fields.
                for (int y = 0; y < 49; ++y) {
                    int k = 0;
                    if (this.mirrored[y])
                        k = 1;

                    for (int side = 0; side < 2; ++side) {
                        int p = this.fieldOwners[y][k];
                        if (p >= 0) {
                            int x = 0;
                            int px = 0;
                            if (k > 0 && this.fieldOwners[y][0] >= 0) {
                                x += 22;
                                px += 9;
                                if (this.mirrored[y]) {
                                    x = -x;
                                    px = -px;
                                }
                            }

                            // The slot-1 piece switches to its alternate image while its field
                            // belongs to the current visit's group.
                            if (k != 0 && this.visitOrder[this.currentTurn] == seatOf(y))
                                g2.drawImage(this.pieceImages[p][1], this.fieldCoords[y][0] + x, this.fieldCoords[y][1] + px, obs);
                            else
                                g2.drawImage(this.pieceImages[p][0], this.fieldCoords[y][0] + x, this.fieldCoords[y][1] + px, obs);
                        }

                        k = (k + 1) % 2;
                    }
                }

                for (int r = 0; r < 4; ++r) {
                    j = this.bidcolor[r];
                    if (j >= 0) {
                        // Each held bid marker becomes a square in its owner's colour at x 55.
                        int k = 24 + 19 * this.markerofs[r];
                        g2.setColor(this.plcl[j]);
                        g2.fill3DRect(55, k, 16, 16, true);
                    }
                }

                if (this.turnState != 4) {
                    for (int c = 0; c < this.playerCount; ++c) {
                        int m = c;
                        // Layout rows are rotated so the local seat is drawn first. For example,
                        // with 4 players and mySeat 2, row 0 shows seat 2 and row 1 shows seat 3.
                        if (this.mySeat >= 0)
                            m = (c + this.mySeat) % this.playerCount;

                        // Laid-out cards are shown during turnStates 1 and 2 unless the board view
                        // is armed, or during placement when the bids view is armed.
                        if (this.nc[m] > 0 && ((this.turnState == 1 || this.turnState == 2) &&
                                !this.buttonPanel.isArmed(7) || this.turnState == 3 && this.buttonPanel.isArmed(8))) {
                            int x = 5;
                            g2.setColor(Color.black);
                            g2.fillRect(x - 2, 3 + z * c, this.nc[m] * 25 + 29, 80);

                            for (int p = 0; p < this.nc[m]; ++p) {
                                this.drawCard(g2, obs, this.ncard[m][p], x + p * 25, 5 + z * c, true);
                            }
                        }
                    }

                    // The local hand shows on the local player's turn in state 1 or during state 2
                    // when neither board nor bids view is armed, or whenever Hand or Supply is
                    // armed. Selected cards are raised only in state 1.
                    if (this.mySeat >= 0 && ((this.turnState == 1 && this.mySeat == this.currentPlayer ||
                            this.turnState == 2) && !this.buttonPanel.isArmed(7) && !this.buttonPanel.isArmed(8) ||
                            this.buttonPanel.isArmed(9) || this.buttonPanel.isArmed(10)) && this.numInHand[this.mySeat] > 0) {
                        for (int p = 0; p < this.numInHand[this.mySeat]; ++p) {
                            this.drawCard(g2, obs, this.hand[p], 90 + this.cardSpacing * p, this.selectedCards[p] && this.turnState == 1 ? 300 : 320, false);
                        }
                    }

                    // The supply panel appears automatically in state 2, or on demand through the
                    // Supply toggle. Its heading text depends on whether the local player is the
                    // one choosing.
                    if (this.turnState == 2 && !this.buttonPanel.isArmed(7) && !this.buttonPanel.isArmed(8) || this.buttonPanel.isArmed(10)) {
                        int er = this.playerCount * 2 - 1;
                        int x = er * 50 + 30;
                        int xx = (625 - x) / 2;
                        g2.setColor(this.tlcl[0]);
                        g2.fillRoundRect(xx - 10, 100, x + 20, 200, 20, 20);
                        g2.setColor(Color.black);
                        g2.drawRoundRect(xx - 10, 100, x + 20, 200, 20, 20);
                        g2.setFont(this.boldFont);
                        String msg;
                        if (this.mySeat == this.currentPlayer && this.turnState == 2)
                            msg = this.texts[17];
                        else
                            msg = this.texts[18];

                        g2.drawString(msg, (625 - g2.getFontMetrics().stringWidth(msg)) / 2, 120);

                        for (int k = 0; k < er; ++k) {
                            this.drawCard(g2, obs, this.supplyCards[k], xx + 50 * k, this.selectedCards[k] && this.turnState == 2 ? 125 : 140, false);
                        }
                    }
                } else {
                    g2.setColor(this.plcl[this.gameWinner]);
                    g2.fill3DRect(200, 160, 225, 80, true);
                    g2.setColor(this.fbcl[this.gameWinner]);
                    g2.setFont(this.boldFont);
                    String msg = this.texts[21];
                    g2.drawString(msg, (625 - g2.getFontMetrics().stringWidth(msg)) / 2, 179);
                    if (!this.imageNames[this.gameWinner].equalsIgnoreCase("****")) {
                        msg = translate(this.texts[22], this.imageNames[this.gameWinner]);
                        g2.setFont(this.plainFont);
                        g2.drawString(msg, (625 - g2.getFontMetrics().stringWidth(msg)) / 2, 196);
                    }
                }
            }

            // The net x offset becomes 155 - 780 = -625, so the right-panel image drawn at x 625
            // lands at the component's left edge, in the strip the board leaves free.
            g2.translate(-780, 0);
            g2.drawImage(this.boardImages[1], 625, 0, obs);

            for (int i = 0; i < this.playerCount; ++i) {
                int f = i;
                // Panel rows are rotated the other way so the local seat sits in the top row. With
                // 4 players and mySeat 2, seat 2 goes to row 0 and seat 0 to row 2.
                if (this.mySeat >= 0)
                    f = (i + this.playerCount - this.mySeat) % this.playerCount;

                if (this.phase >= 1 && this.passed[i])
                    g2.setColor(this.tlcl[1]);
                else
                    g2.setColor(this.tlcl[0]);

                g2.fillRect(630, 5 + z * f, 145, z - 2);
                g2.setColor(this.plcl[i]);
                g2.fillRect(633, 8 + z * f, 100, 24);
                g2.setFont(this.boldFont);
                // Four asterisks as a name mark a free seat, which gets a red placeholder label
                // instead.
                if (this.imageNames[i].equalsIgnoreCase("****")) {
                    g2.setColor(Color.red);
                    g2.drawString(this.translate(this.texts[19], Integer.toString(i + 1)), 635, 20 + z * f);
                    g2.setColor(this.fbcl[i]);
                } else {
                    g2.setColor(this.fbcl[i]);
                    g2.drawString(i + 1 + ". " + this.imageNames[i], 635, 20 + z * f);
                }

                g2.setFont(this.tinyFont);
                g2.drawString(this.translate(this.texts[20], Integer.toString(this.scores[i])), 635, 30 + z * f);
                if (this.phase > 0) {
                    g2.drawImage(this.scoreBadge, 753, 6 + z * f, obs);
                    g2.setColor(Color.white);
                    // The displayed card count includes bid cards held by that seat.
                    String text = Integer.toString(this.numInHand[i] + this.extraCards[i]);
                    g2.drawString(text, 764 - g2.getFontMetrics().stringWidth(text) / 2, 24 + z * f);
                    if (this.currentPlayer == i) {
                        g2.setColor(Color.red);
                        g2.fillOval(735, 12 + z * f, 16, 16);
                    }

                    if (this.winner == i)
                        g2.drawImage(this.tokenImage, 739, 13 + z * f, obs);

                    // Camel counts form a 2x2 grid: index k + 2u is drawn at column u and row k,
                    // with its count in a white box.
                    for (int u = 0; u < 2; ++u)
                        for (int k = 0; k < 2; ++k) {
                            if (this.camels[i][k + 2 * u] > 0) {
                                g2.drawImage(this.bonusImages[k + 2 * u], 732 + 21 * u, 34 + z * f + 21 * k, obs);
                                g2.setColor(Color.white);
                                g2.fillRect(742 + 21 * u, 44 + z * f + 21 * k, 10, 10);
                                g2.setColor(Color.black);
                                g2.drawRect(742 + 21 * u, 44 + z * f + 21 * k, 10, 10);
                                g2.drawString(Integer.toString(this.camels[i][k + 2 * u]), 745 + 21 * u, 53 + z * f + 21 * k);
                            }
                        }

                    // Riders are drawn from symbol 3 down, so lower symbols overlap higher ones. A
                    // count above 1 adds a second card 6 pixels to the right.
                    for (int k = 3; k >= 0; --k)
                        if (this.riders[i][k] > 0) {
                            if (this.riders[i][k] > 1) {
                                g2.drawImage(this.cardBackImage, 638 + 22 * k, 34 + z * f, obs);
                                g2.drawImage(this.symbolImages[k], 643 + 22 * k, 37 + z * f, obs);
                            }

                            g2.drawImage(this.cardBackImage, 632 + 22 * k, 34 + z * f, obs);
                            g2.drawImage(this.symbolImages[k], 637 + 22 * k, 37 + z * f, obs);
                        }
                }
            }

            g2.dispose();
            this.buttonPanel.paint(g);
        } else {
            g.setColor(Color.black);
            g.fillRect(0, 0, 780, 400);
            g.setFont(this.titleFont);
            int z = g.getFontMetrics().stringWidth(this.texts[0]);
            g.setColor(Color.yellow);
            g.drawString(this.texts[0], 390 - z / 2, 200);
            if (this.splashImage != null) {
                z = this.splashImage.getWidth(obs);
                // The bar reveals a fraction of the splash image equal to the loaded share. For
                // example, 20 of 39 images with a 300-pixel image shows 153 pixels.
                int x = this.imagesLoaded * z / this.imageCount;
                g.drawImage(this.splashImage, 390 - z / 2, 250, 390 - z / 2 + x, 250 + this.splashImage.getHeight(obs), 0, 0, x, this.splashImage.getHeight(obs), obs);
            }

        }
    }

    /**
     * Spreads the hand over about 500 pixels, clamped to 30..80. Six cards give 83, which becomes
     * 80, twelve give 41, and twenty give 25, which becomes 30. An empty or unseated hand keeps
     * the old value before clamping.
     */
    private void updateCardSpacing() {
        if (this.mySeat >= 0 && this.numInHand[this.mySeat] > 0)
            this.cardSpacing = 500 / this.numInHand[this.mySeat];

        if (this.cardSpacing < 30)
            this.cardSpacing = 30;
        else if (this.cardSpacing > 80)
            this.cardSpacing = 80;

    }

    /**
     * Draws card p (only 0..99) at (x, y), with big choosing the second image size. Cards below 96
     * use base slot 4, and those below 84 also get tint p / 21, cropped inside the border. For
     * example, card 45 gets tint 2, and thl[45] = 1 selects PARTS row {5, 3}.
     */
    private void drawCard(Graphics g, Canvas obs, int p, int x, int y, boolean big) {
        if (p >= 0 && p < 100) {
            if (p < 96) {
                g.drawImage(this.tintedCards[big ? 1 : 0][4], x, y, obs);
                if (p < 84)
                    if (big)
                        g.drawImage(this.tintedCards[1][p / 21], x + 2, y + 2, x + 48, y + 73, 2, 2, 48, 73, obs);
                    else
                        g.drawImage(this.tintedCards[0][p / 21], x + 4, y + 4, x + 76, y + 116, 4, 4, 76, 116, obs);
            } else
                g.drawImage(this.tintedCards[big ? 1 : 0][5], x, y, obs);

            switch (p) {
                case 96:
                    if (big)
                        g.drawImage(this.jokerImage, x + 2, y + 4, obs);
                    else
                        g.drawImage(this.jokerImage, x + 5, y + 8, obs);
                    break;
                case 98:
                    if (big)
                        g.drawImage(this.plusTwoImage, x + 2, y + 3, obs);
                    else
                        g.drawImage(this.plusTwoImage, x + 5, y + 7, obs);
            }

            // Cards 96..99 show two copies of symbol p - 96, each on a highlight backing.
            if (p > 95)
                if (big) {
                    g.drawImage(this.highlightImage, x + 7, y + 45, x + 24, y + 71, 0, 0, 26, 41, obs);
                    g.drawImage(this.symbolImages[p - 96], x + 12, y + 48, x + 22, y + 67, 0, 0, 20, 35, obs);
                    g.drawImage(this.highlightImage, x + 25, y + 43, x + 42, y + 69, 0, 0, 26, 41, obs);
                    g.drawImage(this.symbolImages[p - 96], x + 30, y + 46, x + 40, y + 65, 0, 0, 20, 35, obs);
                } else {
                    g.drawImage(this.highlightImage, x + 11, y + 72, obs);
                    g.drawImage(this.symbolImages[p - 96], x + 16, y + 75, obs);
                    g.drawImage(this.highlightImage, x + 41, y + 69, obs);
                    g.drawImage(this.symbolImages[p - 96], x + 46, y + 72, obs);
                }

            for (int k = 0; k < 2; ++k) {
                int r = PARTS[this.thl[p]][k];
                if (r > -1)
                    if (big)
                        g.drawImage(this.symbolImages[r], x + 2, y + 2 + 36 * k, obs);
                    else
                        g.drawImage(this.symbolImages[r], x + 5, y + 5 + 37 * k, obs);
            }

        }
    }

    /**
     * Groups four fields per visit group. Field 13 maps to group 3, and field 48, the fifth field
     * of the last group, maps to 11.
     */
    private int seatOf(int b) {
        if (b < 48)
            return b / 4;
        else
            return 11;
    }

    /**
     * Draws each newline-separated piece on its own line, spacing pixels apart. The loop ends when
     * indexOf returns -1, because j + 1 then becomes 0.
     */
    private void drawWrappedText(Graphics g, String s, int x, int y, int spacing) {
        int i = 0;
        int j;

        String t;
        do {
            if ((j = s.indexOf("\n", i)) != -1)
                t = s.substring(i, j);
            else
                t = s.substring(i);

            g.drawString(t, x, y);
            y += spacing;
        } while ((i = j + 1) > 0);

    }

    /**
     * Any failure loading the language resources falls back to built-in English strings. Labels
     * are then set on buttons 2..10, and updateButtons sets the label of button 1.
     */
    public void requestRepaint(int lang) {
        try {
            this.texts = new LanguageResources("tadschmahal", lang).getStrings();
        } catch (Exception e) {
            this.texts = new String[]{"Travelling to India...", "* %1 has won the game, having %2 points.", "* One card to bid must at least be coloured.", "* Playing two cards the second one must be white.", "* You may not change the colour of your bids.", "* Invalid cards played.", "Join", "Start", "Another game", "Reset board", "Place Bid", "Withdraw", "Take", "Board", "Bids", "Hand", "Supply", "Take two cards from the card supply:", "Card supply for this visit:", "Seat %1 free", "%1 points", "Game Over", "Winner is %1"};
        }

        this.buttonPanel.setLabel(2, this.texts[8]);
        this.buttonPanel.setLabel(3, this.texts[9]);
        this.buttonPanel.setLabel(4, this.texts[10]);
        this.buttonPanel.setLabel(5, this.texts[11]);
        this.buttonPanel.setLabel(6, this.texts[12]);
        this.buttonPanel.setLabel(7, this.texts[13]);
        this.buttonPanel.setLabel(8, this.texts[14]);
        this.buttonPanel.setLabel(9, this.texts[15]);
        this.buttonPanel.setLabel(10, this.texts[16]);
        this.updateButtons();
    }
}
