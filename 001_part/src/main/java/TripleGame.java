/*
 * Runs a triple-finding card game on a 4 by 3 board of card frames, with a side column holding a
 * start/end button, a hint button, a pause button, the triples-left count and the clock. setImages
 * cuts the loaded sheets into card faces, frames and buttons, and sets ready3 once they are built;
 * paintContent draws nothing before that. newGame shuffles and deals, and onMouseMove hit-tests
 * the buttons and toggles card selections, testing every third pick with the same
 * all-equal-or-all-different rule that findSet uses. On a triple, the picked slots are refilled
 * from the deck, and the deck is rotated until the new hand contains a triple. A PollingThread
 * calls accepts about ten times a second while its id matches timerId, and endTriple turns the
 * elapsed ticks, hint penalties and solved count into the final score.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

public class TripleGame extends GamePanel {

    // -----------------------------------------------------------------------
    //  Configuration constants
    // -----------------------------------------------------------------------

    // Time penalty in seconds per hint used
    private static int helpPenalty = 5;
    // Multiplier in the final score formula
    private static int scoreFactor = 10000;
    // Bonus added to the solved count when all triples are found
    private static int bonusPoints = 11;
    // Number of triples to find in each game
    private static byte startTriples = 22;
    // Timing ticks per second
    private static int ticksPerSecond = 10;
    /**
     * Vertical gap in pixels between the stacked symbols on one card face.
     */
    private static int cardGap = 5;
    /**
     * Space in pixels between neighbouring card frames and between the grid, the button column and
     * the board frame.
     */
    private static int padding = 8;
    /**
     * The board size is used only to centre the grid and its frame in paintContent.
     */
    private static int boardWidth = 600;
    private static int boardHeight = 392;

    // -----------------------------------------------------------------------
    //  Game state
    // -----------------------------------------------------------------------
    byte[] deck = new byte[81];
    /**
     * Index of the next undealt card in deck; it starts at 12 after the deal and grows by 3 for
     * each triple found.
     */
    byte deckPos = 0;
    /**
     * Card numbers shown in the 12 slots, in row-major order: slot = row * 4 + col.
     */
    byte[] hand = new byte[12];
    /**
     * Per-slot flag for the player's current picks; selectedCount must always equal the number of
     * true entries.
     */
    boolean[] selected = new boolean[12];
    /**
     * Per-slot flag for the three slots revealed by the last hint; clearSelection resets it after
     * the next triple.
     */
    boolean[] helped = new boolean[12];
    /**
     * Triples still to find; newGame sets it to startTriples, and the game ends when it reaches 0.
     */
    byte triplesLeft = 0;
    byte selectedCount = 0;
    int score = 0;
    /**
     * Penalty seconds from hints, helpPenalty per hint; scoreFor adds it to the elapsed time.
     */
    int helpTotal = 0;
    byte helpsUsed = 0;
    /**
     * True from a hint until the next triple is taken, which greys out the hint button and blocks
     * a second hint.
     */
    boolean helpActive = false;
    /**
     * Pause flag: while set, paintContent hides the cards and status, and the mouse handlers react
     * only to the pause button.
     */
    boolean paused2 = false;

    /**
     * Clock thread of the running game; null after endTriple, which makes the pause button only
     * clear the pause flag.
     */
    PollingThread timer = null;
    /**
     * Elapsed time in clock ticks of 1000 / ticksPerSecond = 100 ms each, counted only while
     * gameOver is false.
     */
    int timeTicks = 0;
    /**
     * Clock text shown under "Time:"; it holds whole seconds plus hint penalty seconds.
     */
    String timeText = "0";

    /**
     * Current clock generation: accepts counts ticks only from the thread created with this value,
     * so incrementing it stops the running clock.
     */
    int timerId = 1;
    /**
     * File names passed to debugLog: index 0 after a triple is taken, 1 when a fourth card is
     * picked, 2 when all triples are found.
     */
    String[] soundFiles = {
        "sound/wusch.au",
        "sound/oh-oh.au",
        "sound/tusch.au"
    };
    // -----------------------------------------------------------------------
    //  Resources
    // -----------------------------------------------------------------------
    Cursor[] cursors;
    boolean cursorFailed = false;
    Image background = null;
    Image symbolsImage = null;
    /**
     * Card frames drawn behind each face: 0 for a normal slot, 1 for a selected slot, 2 for a
     * hinted slot.
     */
    Image[] symbolImages = new Image[3];
    Image cardsImage = null;
    /**
     * One prebuilt face per card number 0..80, indexed directly by the values in hand.
     */
    Image[] cardImages = new Image[81];
    /**
     * Tiles of the symbols sheet in three tints each, indexed as tileX * 9 + tileY * 3 + tint.
     */
    Image[] cardSymbols = new Image[27];
    Image buttonsImage = null;
    /**
     * Nine button states cut from a 3 by 3 sheet; paintContent picks the row by button and the
     * column by hover or pressed state.
     */
    Image[][] buttonImages = new Image[3][3];
    // -----------------------------------------------------------------------
    //  Layout dimensions
    // -----------------------------------------------------------------------
    int symbolW = 0;
    int symbolH = 0;
    int stepX = 0;
    int stepY = 0;
    int buttonW = 0;
    int buttonH = 0;
    int cardW = 0;
    int cardH = 0;
    /**
     * Height of a face holding three symbols and the two gaps between them.
     */
    int cardStackH = 0;
    /**
     * Top-left corner of the grid on the board; zero until the first paint that follows setImages.
     */
    int originX = 0;
    int originY = 0;
    int cardOffsetX = 0;
    int cardOffsetY = 0;

    int colX = 0;
    int row1Y = 0;
    int row2Y = 0;
    int row3Y = 0;
    int triplesRowY = 0;
    int resultY = 0;
    int resultH = 0;
    /**
     * Button under the pointer or pressed: 0 none, 1 start/end, 2 hint, 3 pause; onMouseUp fires a
     * button only if it is still this one.
     */
    int hoverButton = 0;
    int cursorIndex = -1;
    /**
     * Set at the end of setImages, after every derived image has been built; paintContent returns
     * early until then.
     */
    boolean ready3 = false;
    boolean playing = false;
    boolean showHand = false;
    /**
     * Shows the result box; endTriple sets it only when at least one triple was found, and newGame
     * clears it.
     */
    boolean showResult = false;
    /**
     * Starts as true so that ticks arriving before the first newGame are not counted.
     */
    boolean gameOver = false;
    int tick = 0;
    Font font;

    // -----------------------------------------------------------------------
    //  Lifecycle
    // -----------------------------------------------------------------------
    @Override
    public int getDefaultValue() {
        // Asset order matters, because setImages reads the loaded images by index in the same
        // order: buttons, symbols, cards, background.
        String[] assets = {"buttons.gif", "symbols.gif", "karten.gif", "background.jpg"};
        startLoadingWithPrefix("triple/", assets, assets.length, 1);
        font = new Font("SansSerif", Font.BOLD, 12);
        cursors = new Cursor[2];
        cursors[0] = new Cursor(Cursor.DEFAULT_CURSOR);
        cursors[1] = new Cursor(Cursor.HAND_CURSOR);
        setCursorIndex(0);
        // With gameOver set, accepts does not count time until newGame clears it.
        gameOver = true;
        return 1;
    }

    @Override
    public void onResize(int arg, int tick) {
        this.tick = tick;
        repaint();
    }

    @Override
    public void setImages(Image[] images, int count) {
        // Indices follow the asset list in getDefaultValue.
        buttonsImage = images[0];
        symbolsImage = images[1];
        cardsImage = images[2];
        background = images[3];

        Canvas canvas = getCanvas();
        MediaTracker tracker = new MediaTracker(canvas);

        // The symbols sheet holds a 3 by 3 grid of tiles, so one tile is a third of its width and
        // height.
        cardW = symbolsImage.getWidth(canvas) / 3;
        cardH = symbolsImage.getHeight(canvas) / 3;
        // Example: with 20-pixel tiles and cardGap 5, a stack is 3 * 20 + 2 * 5 = 70 pixels high.
        cardStackH = cardH * 3 + cardGap * 2;

        // Three tint colours in RGB, one per variant of each tile.
        int[] colors = {0x0000FF, 0xFF0000, 0x50A090};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int slot = 0; slot < 3; slot++) {
                    // Each of the nine tiles is cropped and then tinted three ways, giving 27
                    // images; the crop uses the outer loop for x and the middle loop for y.
                    cardSymbols[row * 9 + col * 3 + slot] = createImage(
                            new FilteredImageSource(
                                    new FilteredImageSource(symbolsImage.getSource(),
                                            new CropImageFilter(row * cardW, col * cardH, cardW, cardH)),
                                    new TintFilter(colors[slot], true)));
                    // Filtered images are produced asynchronously, so they are registered with the
                    // tracker and awaited before they are drawn into the faces.
                    tracker.addImage(cardSymbols[row * 9 + col * 3 + slot], 1);
                }
            }
        }

        buttonW = buttonsImage.getWidth(canvas) / 3;
        buttonH = buttonsImage.getHeight(canvas) / 3;
        // Buttons are copied into offscreen images by drawing the whole sheet shifted left and up,
        // so that the wanted cell lands at 0,0.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                buttonImages[row][col] = getImage(buttonW, buttonH);
                Graphics g = buttonImages[row][col].getGraphics();
                g.drawImage(buttonsImage, -col * buttonW, -row * buttonH, canvas);
                g.dispose();
            }
        }

        // The cards sheet holds three frames side by side: normal, selected and hinted.
        symbolW = cardsImage.getWidth(canvas) / 3;
        symbolH = cardsImage.getHeight(canvas);
        stepX = symbolW + padding;
        stepY = symbolH + padding;
        for (int i = 0; i < 3; i++) {
            symbolImages[i] = createImage(
                    new FilteredImageSource(cardsImage.getSource(),
                            new CropImageFilter(i * symbolW, 0, symbolW, symbolH)));
            tracker.addImage(symbolImages[i], 1);
        }

        // These offsets centre a face inside its frame; the same offsets are used for every slot.
        cardOffsetX = (symbolW - cardW) / 2;
        cardOffsetY = (symbolH - cardStackH) / 2;
        colX = 4 * stepX;
        // The pause button sits in the last row so that its bottom edge lines up with the bottom
        // of the third card row, which is 3 * stepY - padding.
        row3Y = 3 * stepY - padding - buttonH;
        row1Y = 0;
        row2Y = row1Y + buttonH + padding;
        triplesRowY = row2Y + buttonH + padding;
        // The result box also ends at 3 * stepY - padding, the same edge as the pause button; the
        // two are never drawn together, because the box shows only after a game ends and the pause
        // button only while playing.
        resultY = 3 * (stepY - buttonH) - padding;
        resultH = 3 * buttonH;

        // If waiting is interrupted, ready3 stays false and the board is never drawn.
        try {
            tracker.waitForAll();
        } catch (Exception e) {
            return;
        }

        // Builds all 81 faces: the three upper base-3 digits of a card number choose the tinted
        // tile, and the lowest digit, rep, chooses how many copies are stacked (rep + 1).
        for (int color = 0; color < 3; color++) {
            for (int shape = 0; shape < 3; shape++) {
                for (int fill = 0; fill < 3; fill++) {
                    Image filtered = cardSymbols[color * 9 + shape * 3 + fill];
                    for (int rep = 0; rep < 3; rep++) {
                        // Vertical centring of the stack: with one symbol (rep 0) the offset is
                        // cardH + cardGap, which puts it in the middle slot; with three (rep 2) it
                        // is 0.
                        int offset = (2 - rep) * (cardH + cardGap) / 2;
                        cardImages[color * 27 + shape * 9 + fill * 3 + rep] = getImage(cardW, cardStackH);
                        Graphics g = cardImages[color * 27 + shape * 9 + fill * 3 + rep].getGraphics();
                        g.setColor(Color.white);
                        g.fillRect(0, 0, cardW, cardStackH);
                        for (int j = 0; j <= rep; j++) {
                            g.drawImage(filtered, 0, j * (cardH + cardGap) + offset, canvas);
                        }
                        g.dispose();
                    }
                }
            }
        }
        ready3 = true;
        repaint();
    }

    @Override
    public void onExit() {
        // Bumping the generation stops the running clock; onEnter starts a new one when the pause
        // is lifted.
        timerId++;
    }

    @Override
    public void onEnter() {
        // The thread carries a new timerId; accepts ignores ticks from any thread created before
        // it, so a clock already running (newGame's, when restart or the client shows the game
        // again) stops.
        timer = new PollingThread(this, ++timerId, 1000 / ticksPerSecond);
        timer.start();
    }

    @Override
    public boolean accepts(int timerId2, int srcId) {
        // Ticks from a thread with an older id are refused, and false is returned to it.
        if (timerId == timerId2) {
            if (!gameOver) {
                timeTicks++;
                // scoreFor(1) gives whole seconds plus penalty seconds; for example, 57 ticks and
                // two hints give 57 / 10 + 10 = 15. The text is replaced only when it changes,
                // which avoids a repaint on every tick.
                int m = scoreFor(1);
                String s = new StringBuffer().append(m).toString();
                if (!s.equalsIgnoreCase(timeText)) {
                    timeText = s;
                    repaint();
                }
            }
            // Once the game is over, the current thread also gets false.
            return !gameOver;
        }
        return false;
    }

    @Override
    public void endLife2() {
        // Ends a running game first so that its score is reported before the panel shuts down.
        endTriple();
        super.endLife2();
    }

    @Override
    public void paintContent(Graphics g, Canvas canvas) {
        if (g == null) {
            return;
        }
        if (!ready3) {
            return;
        }
        g.setFont(font);
        // The origin can be computed only after setImages has set stepX and buttonW. For example,
        // with stepX 110 and buttonW 120: (600 - 440 - 120) / 2 = 20.
        if (originX == 0) {
            originX = (boardWidth - stepX * 4 - buttonW) / 2;
            originY = (boardHeight - stepY * 3 + padding) / 2;
        }

        g.drawImage(background, 0, 0, canvas);
        g.setColor(Color.gray);
        g.draw3DRect(originX - padding, originY - padding,
                boardWidth - 2 * (originX - padding),
                boardHeight - 2 * (originY - padding),
                false);
        // While paused, the cards, counts and other buttons are hidden, so the board cannot be
        // studied without the clock running.
        if (!paused2) {
            if (showHand) {
                for (int slot = 0; slot < 12; slot++) {
                    int col = slot % 4;
                    int row = slot / 4;
                    byte card = hand[slot];
                    int cx = originX + col * stepX;
                    int cy = originY + row * stepY;
                    // The frame shows the slot state, and selection takes priority over a hint
                    // marker.
                    if (selected[slot]) {
                        g.drawImage(symbolImages[1], cx, cy, canvas);
                    } else if (helped[slot]) {
                        g.drawImage(symbolImages[2], cx, cy, canvas);
                    } else {
                        g.drawImage(symbolImages[0], cx, cy, canvas);
                    }
                    int imgX = cx + cardOffsetX;
                    int imgY = cy + cardOffsetY;
                    // A card number indexes its face directly.
                    g.drawImage(cardImages[card], imgX, imgY, canvas);
                }
            }
            g.setColor(Color.black);
            int tx = originX + colX;
            int ty = originY + triplesRowY;
            drawText(g, "Triples:", tx, ty, 0);
            // The label is drawn left-aligned at the column edge and the value right-aligned at
            // the column's right edge; the returned next-line y plus padding places the time line
            // below.
            int timeY = drawText(g, new StringBuffer()
                    .append(triplesLeft).toString(),
                    tx + buttonW, ty, 2) + padding;
            drawText(g, "Time:", tx, timeY, 0);
            drawText(g, timeText, tx + buttonW, timeY, 2);
            // The top button shows the playing look (end) while a game runs and the start look
            // otherwise, with column 1 as its hover state.
            if (playing) {
                if (hoverButton != 1) {
                    g.drawImage(buttonImages[0][0], originX + colX, originY + row1Y, canvas);
                } else {
                    g.drawImage(buttonImages[0][1], originX + colX, originY + row1Y, canvas);
                }
            } else if (hoverButton != 1) {
                g.drawImage(buttonImages[1][0], originX + colX, originY + row1Y, canvas);
            } else {
                g.drawImage(buttonImages[1][1], originX + colX, originY + row1Y, canvas);
            }
            // The hint button uses its disabled look (column 2) when no game runs or a hint is
            // already shown.
            if (playing && !helpActive) {
                if (hoverButton != 2) {
                    g.drawImage(buttonImages[2][0], originX + colX, originY + row2Y, canvas);
                } else {
                    g.drawImage(buttonImages[2][1], originX + colX, originY + row2Y, canvas);
                }
            } else {
                g.drawImage(buttonImages[2][2], originX + colX, originY + row2Y, canvas);
            }
            // The result box stacks three centred lines, with each line's y taken from the
            // previous drawText return.
            if (showResult) {
                g.setColor(Color.darkGray);
                g.draw3DRect(originX + colX, originY + resultY, buttonW - 1, resultH - 1, true);
                g.setColor(Color.yellow.brighter().brighter());
                g.fillRect(originX + colX + 2, originY + resultY + 2, buttonW - 4, resultH - 4);
                g.setColor(Color.magenta.darker().darker());
                int ry = originY + resultY + padding;
                int rx = originX + colX + buttonW / 2;
                int yh = drawText(g, "SPIELENDE", rx, ry, 1) + padding;
                int yh2 = drawText(g, "Punkte:", rx, yh, 1);
                drawText(g, new StringBuffer()
                        .append(score).toString(), rx, yh2, 1);
            }
        }
        // The pause button is drawn even while paused, so the game can be resumed; it uses its
        // pressed look while paused or hovered.
        if (playing) {
            if (paused2 || hoverButton == 3) {
                g.drawImage(buttonImages[1][2], originX + colX, originY + row3Y, canvas);
            } else {
                g.drawImage(buttonImages[0][2], originX + colX, originY + row3Y, canvas);
            }
        }
    }

    @Override
    public void restart() {
        // onEnter starts a clock, but newGame at once starts another one with a higher timerId, so
        // only newGame's clock counts.
        onEnter();
        newGame();
    }

    // -----------------------------------------------------------------------
    //  Main game logic
    // -----------------------------------------------------------------------
    @Override
    public void onMouseMove(int x, int y, int mods) {
        int relX = x - originX;
        int relY = y - originY;
        // The hover state is recomputed on every event, and a miss leaves it at 0.
        hoverButton = 0;
        if (!paused2) {
            // The top button is hit-tested even when no game runs, so that a new game can be
            // started.
            if (relX >= colX && relX < colX + buttonW
                    && relY >= row1Y && relY < row1Y + buttonH) {
                hoverButton = 1;
                repaint();
                return;
            }
            if (playing) {
                if (relX >= colX && relX < colX + buttonW
                        && relY >= row2Y && relY < row2Y + buttonH) {
                    hoverButton = 2;
                    repaint();
                    return;
                }
                // The grid is split into cells of stepX by stepY; a hit must fall inside the frame
                // part of a cell, not in the padding after it, so the remainders are checked
                // against symbolW and symbolH.
                if (relX >= 0 && relY >= 0) {
                    int col = relX / stepX;
                    if (col >= 0 && col < 4) {
                        int row = relY / stepY;
                        if (row >= 0 && row < 3
                                && relX % stepX < symbolW && relY % stepY < symbolH) {
                            int idx = row * 4 + col;
                            // Picking a selected slot again deselects it; this is the only way out
                            // after three non-matching picks.
                            if (selected[idx]) {
                                selected[idx] = false;
                                selectedCount--;
                                repaint();
                                return;
                            }
                            // No fourth pick is allowed; selecting stops at three.
                            if (selectedCount < 3) {
                                selected[idx] = true;
                                repaint();
                                // On the third pick, the selected slots are collected in slot
                                // order and every digit is checked for all-equal or all-different;
                                // this is the same rule that findSet applies.
                                if (++selectedCount == 3) {
                                    byte[] picked = new byte[3];
                                    int pickCount = 0;
                                    for (int i = 0; i < 12; i++) {
                                        if (selected[i]) {
                                            picked[pickCount++] = hand[i];
                                        }
                                    }
                                    byte colorA = colorOf(picked[0]);
                                    byte colorB = colorOf(picked[1]);
                                    byte colorC = colorOf(picked[2]);
                                    if (colorA == colorB && colorB == colorC
                                            || colorA != colorB && colorA != colorC && colorB != colorC) {
                                        byte shapeA = shapeOf(picked[0]);
                                        byte shapeB = shapeOf(picked[1]);
                                        byte shapeC = shapeOf(picked[2]);
                                        if (shapeA == shapeB && shapeB == shapeC
                                                || shapeA != shapeB && shapeA != shapeC && shapeB != shapeC) {
                                            byte fillA = fillOf(picked[0]);
                                            byte fillB = fillOf(picked[1]);
                                            byte fillC = fillOf(picked[2]);
                                            if (fillA == fillB && fillB == fillC
                                                    || fillA != fillB && fillA != fillC && fillB != fillC) {
                                                byte countA = countOf(picked[0]);
                                                byte countB = countOf(picked[1]);
                                                byte countC = countOf(picked[2]);
                                                if (countA == countB && countB == countC
                                                        || countA != countB && countA != countC && countB != countC) {
                                                    playing = false;
                                                    // pos counts rotations starting at deckPos; if the
                                                    // loop runs out, pos ends above 81 and the game is
                                                    // ended below.
                                                    int pos = deckPos;
                                                    // Refill the hand, rotating the deck until the new hand contains a triple
                                                    do {
                                                        // The selected slots take the next deck cards in
                                                        // slot order; the check on deckIdx keeps a slot's
                                                        // old card if the deck has run out.
                                                        int deckIdx = deckPos;
                                                        for (int i = 0; i < 12; i++) {
                                                            if (selected[i] && deckIdx < 81) {
                                                                hand[i] = deck[deckIdx++];
                                                            }
                                                        }
                                                        // The refill is kept once the new hand contains a
                                                        // triple, so the player is never left without one.
                                                        if (findSet() > 0) {
                                                            break;
                                                        }
                                                        // Otherwise the undealt part of the deck is rotated
                                                        // left by one, moving the card at deckPos to the
                                                        // end, and the refill is tried again with the next
                                                        // cards.
                                                        byte firstCard = deck[deckPos];
                                                        for (int i = deckPos; i < 80; i++) {
                                                            deck[i] = deck[i + 1];
                                                        }
                                                        deck[80] = firstCard;
                                                    } while (++pos <= 81);
                                                    // The three dealt cards are consumed only now, after
                                                    // the rotation has settled which cards they are.
                                                    // With 22 triples, at most 12 + 22 * 3 = 78 cards
                                                    // are read.
                                                    deckPos += 3;
                                                    clearSelection();
                                                    triplesLeft--;
                                                    if (triplesLeft < 1) {
                                                        // playing must be true again before celebrate or
                                                        // endTriple is called, because endTriple does
                                                        // nothing unless a game is running.
                                                        playing = true;
                                                        celebrate();
                                                    } else if (pos > 81) {
                                                        // No rotation produced a hand with a triple, so the
                                                        // game ends early with the triples found so far.
                                                        playing = true;
                                                        endTriple();
                                                    } else {
                                                        debugLog(soundFiles[0]);
                                                        playing = true;
                                                        repaint();
                                                    }
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    // A non-triple leaves all three picks selected and takes no
                                    // penalty.
                                    return;
                                }
                                return;
                            }
                            // Reached only when a new slot is clicked while three slots are
                            // already selected.
                            debugLog(soundFiles[1]);
                            return;
                        }
                    }
                }
            }
        }
        // The pause button is tested outside the pause check, so it still responds while paused.
        if (playing && relX >= colX && relX < colX + buttonW
                && relY >= row3Y && relY < row3Y + buttonH) {
            hoverButton = 3;
            repaint();
        }
    }

    @Override
    public void onClick(int x, int y, int button) {
        // Only the cursor is changed here: the hand cursor shows while a game runs and the pointer
        // is over a card frame, and the default cursor shows otherwise.
        int cursor = 0;
        if (!paused2) {
            int relX = x - originX;
            int relY = y - originY;
            if (playing && relX >= 0) {
                int col = relX / stepX;
                if (col < 0 || col >= 4 || relY < 0) {
                    setCursorIndex(cursor);
                    return;
                }
                int row = relY / stepY;
                if (row < 0 || row >= 3) {
                    setCursorIndex(cursor);
                    return;
                }
                // The same in-frame test as in onMouseMove, so the cursor matches the area where a
                // pick counts.
                if (relX % stepX < symbolW && relY % stepY < symbolH) {
                    cursor = 1;
                }
            }
        }
        setCursorIndex(cursor);
    }

    @Override
    public void onMouseUp(int x, int y, int button) {
        // A button fires only if the release happens over the same button that was recorded as
        // hovered; hoverButton is cleared either way.
        int hover = hoverButton;
        hoverButton = 0;
        int relX = x - originX;
        int relY = y - originY;
        // Clicks on cards leave hoverButton at 0, so releasing over a card does nothing here.
        if (hover != 0) {
            repaint();
            if (!paused2) {
                if (relX >= colX && relX < colX + buttonW
                        && relY >= row1Y && relY < row1Y + buttonH) {
                    if (hover == 1) {
                        if (playing) {
                            endTriple();
                        } else {
                            newGame();
                        }
                    }
                    return;
                }
                if (relX >= colX && relX < colX + buttonW
                        && relY >= row2Y && relY < row2Y + buttonH) {
                    if (hover == 2 && !helpActive) {
                        useHelp();
                    }
                    return;
                }
            }
            // Pausing bumps timerId through onExit, which stops the clock; resuming starts a fresh
            // thread through onEnter, and timeTicks carries on from where it stopped.
            if (relX >= colX && relX < colX + buttonW
                    && relY >= row3Y && relY < row3Y + buttonH) {
                if (hover == 3) {
                    // Without a clock, when no game is running, the button only clears the pause
                    // flag.
                    if (timer != null) {
                        if (paused2) {
                            onEnter();
                        } else {
                            onExit();
                        }
                        paused2 = !paused2;
                    } else {
                        paused2 = false;
                    }
                    repaint();
                }
            }
        }
    }

    @Override
    public int getPreferredWidth() {
        return boardHeight;
    }

    // -----------------------------------------------------------------------
    //  Game flow
    // -----------------------------------------------------------------------
    private void newGame() {
        // Any running game is ended and scored before its state is overwritten.
        endTriple();
        do {
            deckPos = 0;
            // Slot value 0 marks an empty place; cards 1..80 are dropped into random empty places,
            // and the one place left over keeps 0, which is card 0. Each card number 0..80
            // therefore appears exactly once.
            for (byte i = 0; i < 81; i++) {
                deck[i] = 0;
            }
            for (byte i = 1; i < 81; i++) {
                int k;
                do {
                    // Retries until it lands on an empty place; k always lies in 0..80.
                    k = (int) Math.round(Math.random() * 81.0) % 81;
                } while (deck[k] != 0);
                deck[k] = i;
            }
            // Deals the first 12 cards; the whole shuffle is repeated until the opening hand
            // contains a triple.
            for (byte i = 0; i < 12; i++) {
                hand[i] = deck[deckPos++];
                selected[i] = false;
                helped[i] = false;
            }
            selectedCount = 0;
        } while (findSet() == 0);
        // The game state is reset only after the loop, so the prior game's timer, counts and hint
        // state remain until a dealable hand exists.
        playing = true;
        showHand = true;
        showResult = false;
        helpTotal = 0;
        triplesLeft = startTriples;
        helpsUsed = 0;
        helpActive = false;
        timeTicks = 0;
        timeText = "0";
        gameOver = false;
        // A new id makes any older clock thread stop counting, including the one from onEnter.
        timer = new PollingThread(this, ++timerId, 1000 / ticksPerSecond);
        timer.start();
        repaint();
    }

    private int scoreFor(int factor) {
        // With factor 1, this gives whole seconds plus penalty seconds. With factor
        // ticksPerSecond, it gives tenths of a second plus penalty tenths; for example, 57 ticks
        // and one hint give 57 + 50 = 107.
        return timeTicks * factor / ticksPerSecond + helpTotal * factor;
    }

    private void celebrate() {
        debugLog(soundFiles[2]);
        endTriple();
    }

    private void endTriple() {
        if (playing) {
            playing = false;
            gameOver = true;
            // The clock stops at once, so no tick is counted after the final time is taken.
            timerId++;
            timer = null;
            // m is the total time in tenths of a second including penalties; the shown time
            // becomes m / 10 whole seconds.
            int m = scoreFor(ticksPerSecond);
            timeText = new StringBuffer().append(m / ticksPerSecond).toString();
            // Each hint uses up one triple from the count; for example, 22 start, 3 left and 2
            // hints give 22 - 3 - 2 = 17 solved.
            int solved = startTriples - triplesLeft - helpsUsed;
            // A score is computed and reported only when at least one triple was taken; otherwise
            // score keeps its earlier value and no result box is shown.
            if (startTriples > triplesLeft) {
                int bonus = 0;
                if (triplesLeft == 0) {
                    bonus = bonusPoints;
                }
                // Example: all 22 found with no hints in 1200 ticks gives 22 * (22 + 11) * 10000 /
                // 1200 = 6050.
                score = solved * (solved + bonus) * scoreFactor / m;
                showResult = true;
            }
            repaint();
            if (startTriples > triplesLeft) {
                System.out.println(new StringBuffer()
                        .append("Triple beendet: ").append(score).append(" Punkte").toString());
                sendIdentity(score);
            }
        }
    }

    private void clearSelection() {
        // Called after every triple, so a hint's markers and the lock on the hint button last only
        // until the next find.
        for (int i = 0; i < 12; i++) {
            selected[i] = false;
            helped[i] = false;
        }
        selectedCount = 0;
        helpActive = false;
        repaint();
    }

    private void useHelp() {
        // findSet scans the current hand; a result of 0 means that no triple exists, because any
        // found triple has b at least 1, which makes the packed value nonzero.
        int found = findSet();
        if (found > 0) {
            // Unpacks the three slot indices from bits 16, 8 and 0; for example, slots 0, 4 and 9
            // are packed as 0x000409.
            helped[found >> 16 & 0xFF] = true;
            helped[found >> 8 & 0xFF] = true;
            helped[found & 0xFF] = true;
            // Each hint adds helpPenalty seconds to the time and reduces the solved count in
            // endTriple by one.
            helpTotal += helpPenalty;
            helpsUsed++;
            helpActive = true;
            repaint();
        } else {
            endTriple();
            System.out.println("Triple: Hilfe hat keine Triples mehr gefunden");
        }
    }

    // -----------------------------------------------------------------------
    //  Card property helpers
    // -----------------------------------------------------------------------
    private byte colorOf(byte card) { return (byte) (card % 3); }

    /**
     * The four helpers extract the four base-3 digits of a card number 0..80; a triple needs each
     * digit to be either the same on all three cards or different on all three.
     */
    private byte shapeOf(byte card) { return (byte) (card / 3 % 3); }

    private byte fillOf(byte card) { return (byte) (card / 9 % 3); }

    private byte countOf(byte card) { return (byte) (card / 27 % 3); }
    // -----------------------------------------------------------------------
    //  Set detection
    // -----------------------------------------------------------------------
    // Returns the three hand slots of the first triple packed into one int, or 0 if none.
    private int findSet() {
        // Tries every set of three distinct slots with a < b < c (220 of them) and returns the
        // first match in that order.
        byte a, b, c;
        for (a = 0; a < 12; a++) {
            byte cardA = hand[a];
            for (b = (byte) (a + 1); b < 12; b++) {
                byte cardB = hand[b];
                for (c = (byte) (b + 1); c < 12; c++) {
                    byte cardC = hand[c];
                    byte colorA = colorOf(cardA);
                    byte colorB = colorOf(cardB);
                    byte colorC = colorOf(cardC);
                    if (colorA == colorB && colorB == colorC
                            || colorA != colorB && colorA != colorC && colorB != colorC) {
                        byte shapeA = shapeOf(cardA);
                        byte shapeB = shapeOf(cardB);
                        byte shapeC = shapeOf(cardC);
                        if (shapeA == shapeB && shapeB == shapeC
                                || shapeA != shapeB && shapeA != shapeC && shapeB != shapeC) {
                            byte fillA = fillOf(cardA);
                            byte fillB = fillOf(cardB);
                            byte fillC = fillOf(cardC);
                            if (fillA == fillB && fillB == fillC
                                    || fillA != fillB && fillA != fillC && fillB != fillC) {
                                byte countA = countOf(cardA);
                                byte countB = countOf(cardB);
                                byte countC = countOf(cardC);
                                if (countA == countB && countB == countC
                                        || countA != countB && countA != countC && countB != countC) {
                                    // The slot indices are under 12, so each fits in its own byte
                                    // of the result.
                                    return a << 16 | b << 8 | c;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Zero means that no three slots form a triple.
        return 0;
    }
    // -----------------------------------------------------------------------
    //  Drawing helper
    // -----------------------------------------------------------------------
    private int drawText(Graphics g, String text, int x, int y, int align) {
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(text);
        int height = fm.getHeight();
        int ascent = fm.getAscent();
        int drawX = x;
        // align 0 draws from x to the right, 1 centres the text on x, and 2 ends it at x.
        if (align == 1) {
            drawX = x - w / 2;
        }
        if (align == 2) {
            drawX = x - w;
        }
        g.drawString(text, drawX, y + ascent);
        // y is the top of the text, not the baseline, and the returned y is the top of the next
        // line, so callers can stack lines.
        return y + height;
    }

    // -----------------------------------------------------------------------
    //  Cursor management
    // -----------------------------------------------------------------------
    private void setCursorIndex(int index) {
        // A request is skipped if it is the cursor already shown, if the index is out of range, or
        // after an earlier failure.
        if (!cursorFailed && cursorIndex != index && index < cursors.length) {
            try {
                getCanvas().setCursor(cursors[index]);
                cursorIndex = index;
            } catch (Exception e) {
                // After one failure, no further cursor changes are tried.
                cursorFailed = true;
            }
        }
    }
}
