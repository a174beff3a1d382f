/*
 * Shows a six-seat race board game in its own AWT window, turns mouse clicks into outgoing
 * packets, and turns incoming messages into board state. A banner panel offers two buttons.
 * Choosing one selects the small or large coordinate table, starts loading that board image and
 * opens the window, whose canvas calls paintLayer. Painting goes through an off-screen buffer that
 * is rebuilt only while the dirty flag set by repaint is on. A move message may carry a path,
 * which onMessage stores in undoFields; a PollingThread then steps through it by calling accepts,
 * and onExit cuts that animation short.
 */
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class GameBoardApplet extends GamePanel implements LayerPainter,
	MouseListener, WindowListener {
    /**
     * Left, top, right and bottom of each seat's start zone on the small board, one row per seat
     * 1..6; fieldAt and drawSelection read the corners in that order.
     */
    final static int[][] smallZoneRects = {{118, 5, 190, 75},
					   {363, 3, 435, 75},
					   {482, 217, 549, 286},
					   {369, 414, 442, 483},
					   {125, 413, 195, 485},
					   {6, 218, 77, 293}};
    /**
     * Zone rectangles for the board size in use: the small table itself, or a scaled copy for the
     * large board.
     */
    int[][] zoneRects;
    /**
     * Top-left corner of each field for the chosen board; discs are drawn there and the hit box in
     * fieldAt starts there.
     */
    int[][] fieldPoints;
    /**
     * Field corners for the 975 by 660 large board, indexed by the same field numbers as
     * smallPoints.
     */
    final static int[][] largePoints = {{108, 173},
					{133, 161},
					{157, 146},
					{182, 132},
					{207, 118},
					{234, 100},
					{262, 85},
					{288, 70},
					{311, 53},
					{335, 38},
					{358, 25},
					{382, 38},
					{407, 52},
					{432, 67},
					{455, 81},
					{484, 96},
					{511, 112},
					{537, 128},
					{562, 140},
					{587, 154},
					{610, 167},
					{616, 194},
					{616, 223},
					{614, 252},
					{613, 279},
					{614, 312},
					{613, 344},
					{612, 374},
					{614, 402},
					{614, 431},
					{613, 457},
					{591, 473},
					{567, 488},
					{541, 502},
					{516, 516},
					{489, 534},
					{461, 550},
					{434, 565},
					{411, 581},
					{386, 596},
					{363, 609},
					{339, 596},
					{314, 582},
					{289, 567},
					{266, 552},
					{237, 537},
					{209, 521},
					{183, 505},
					{158, 493},
					{133, 479},
					{110, 465},
					{104, 438},
					{104, 410},
					{106, 380},
					{107, 352},
					{106, 319},
					{107, 287},
					{108, 257},
					{107, 229},
					{107, 200},
					{132, 188},
					{358, 54},
					{585, 181},
					{588, 443},
					{363, 580},
					{135, 451},
					{157, 202},
					{182, 189},
					{206, 173},
					{231, 159},
					{258, 142},
					{285, 126},
					{312, 109},
					{335, 96},
					{360, 81},
					{382, 95},
					{408, 108},
					{432, 123},
					{460, 138},
					{487, 153},
					{515, 168},
					{538, 182},
					{562, 196},
					{566, 222},
					{567, 250},
					{566, 279},
					{566, 311},
					{566, 343},
					{565, 374},
					{565, 401},
					{564, 429},
					{541, 445},
					{517, 460},
					{492, 475},
					{464, 492},
					{437, 508},
					{410, 525},
					{386, 538},
					{362, 553},
					{339, 539},
					{314, 526},
					{289, 511},
					{261, 496},
					{233, 480},
					{206, 464},
					{183, 451},
					{159, 436},
					{154, 411},
					{154, 382},
					{155, 353},
					{155, 320},
					{155, 289},
					{155, 257},
					{156, 230},
					{179, 321},
					{270, 163},
					{448, 158},
					{542, 310},
					{452, 471},
					{273, 475},
					{205, 231},
					{233, 214},
					{257, 201},
					{284, 185},
					{312, 168},
					{337, 152},
					{361, 138},
					{385, 151},
					{408, 166},
					{435, 181},
					{463, 197},
					{490, 210},
					{513, 224},
					{518, 251},
					{516, 279},
					{516, 310},
					{516, 343},
					{516, 372},
					{516, 400},
					{490, 419},
					{466, 432},
					{439, 448},
					{411, 465},
					{385, 481},
					{361, 496},
					{337, 483},
					{313, 468},
					{286, 452},
					{258, 436},
					{231, 422},
					{207, 408},
					{203, 381},
					{205, 353},
					{205, 321},
					{205, 289},
					{205, 258},
					{230, 246},
					{360, 167},
					{488, 238},
					{491, 385},
					{362, 466},
					{233, 394},
					{255, 260},
					{282, 243},
					{309, 226},
					{336, 209},
					{362, 195},
					{384, 207},
					{411, 222},
					{439, 238},
					{465, 253},
					{468, 278},
					{468, 310},
					{468, 342},
					{467, 371},
					{441, 390},
					{414, 406},
					{386, 424},
					{360, 438},
					{337, 426},
					{310, 410},
					{282, 394},
					{257, 380},
					{253, 354},
					{253, 322},
					{253, 290},
					{277, 322},
					{320, 246},
					{401, 242},
					{445, 309},
					{402, 387},
					{321, 390},
					{302, 322},
					{302, 289},
					{334, 267},
					{362, 250},
					{388, 264},
					{417, 280},
					{420, 309},
					{420, 343},
					{388, 365},
					{360, 383},
					{334, 368},
					{304, 352},
					{336, 330},
					{336, 301},
					{362, 287},
					{388, 303},
					{387, 332},
					{360, 347},
					{362, 316}};
    /**
     * Field corners for the 740 by 500 small board.
     */
    final static int[][] smallPoints = {{82, 131},
					{100, 122},
					{119, 110},
					{138, 100},
					{156, 90},
					{177, 76},
					{198, 64},
					{218, 52},
					{236, 40},
					{254, 29},
					{271, 19},
					{289, 29},
					{308, 39},
					{327, 51},
					{345, 62},
					{367, 73},
					{387, 85},
					{407, 97},
					{426, 106},
					{445, 116},
					{462, 127},
					{467, 147},
					{467, 168},
					{466, 191},
					{465, 212},
					{465, 236},
					{464, 260},
					{464, 284},
					{465, 304},
					{465, 326},
					{464, 346},
					{448, 358},
					{429, 369},
					{410, 380},
					{391, 391},
					{370, 404},
					{349, 416},
					{329, 428},
					{311, 440},
					{293, 452},
					{275, 461},
					{257, 451},
					{238, 441},
					{219, 429},
					{201, 418},
					{179, 407},
					{159, 395},
					{139, 382},
					{120, 373},
					{100, 363},
					{83, 352},
					{79, 332},
					{79, 310},
					{80, 288},
					{81, 267},
					{80, 242},
					{81, 218},
					{82, 194},
					{81, 173},
					{81, 151},
					{100, 142},
					{271, 41},
					{443, 137},
					{446, 335},
					{275, 440},
					{102, 342},
					{119, 153},
					{138, 143},
					{156, 131},
					{175, 120},
					{196, 108},
					{216, 95},
					{236, 82},
					{254, 72},
					{273, 61},
					{290, 71},
					{309, 81},
					{328, 92},
					{349, 104},
					{370, 116},
					{390, 127},
					{407, 137},
					{426, 148},
					{429, 168},
					{429, 189},
					{429, 211},
					{429, 236},
					{428, 259},
					{428, 283},
					{428, 303},
					{427, 325},
					{410, 337},
					{391, 348},
					{372, 360},
					{352, 373},
					{331, 385},
					{310, 397},
					{293, 408},
					{274, 418},
					{257, 408},
					{238, 398},
					{219, 387},
					{198, 375},
					{177, 363},
					{156, 352},
					{138, 341},
					{120, 331},
					{117, 311},
					{116, 289},
					{117, 267},
					{117, 243},
					{117, 219},
					{117, 194},
					{118, 174},
					{136, 243},
					{205, 123},
					{339, 120},
					{411, 235},
					{343, 356},
					{207, 359},
					{156, 175},
					{176, 162},
					{195, 152},
					{215, 140},
					{236, 127},
					{255, 115},
					{273, 104},
					{292, 114},
					{309, 125},
					{330, 136},
					{351, 148},
					{371, 159},
					{389, 169},
					{392, 190},
					{391, 211},
					{391, 235},
					{391, 259},
					{391, 282},
					{391, 303},
					{371, 317},
					{353, 327},
					{332, 340},
					{311, 352},
					{292, 365},
					{274, 375},
					{255, 365},
					{238, 354},
					{217, 343},
					{195, 330},
					{175, 320},
					{157, 309},
					{154, 288},
					{155, 268},
					{155, 243},
					{156, 219},
					{155, 196},
					{174, 187},
					{273, 126},
					{370, 180},
					{372, 291},
					{274, 353},
					{176, 299},
					{193, 197},
					{214, 184},
					{234, 171},
					{255, 159},
					{274, 147},
					{291, 157},
					{312, 168},
					{333, 180},
					{352, 191},
					{354, 211},
					{354, 234},
					{354, 259},
					{354, 281},
					{334, 296},
					{314, 308},
					{292, 321},
					{273, 332},
					{256, 322},
					{235, 311},
					{213, 299},
					{194, 288},
					{192, 268},
					{192, 244},
					{192, 219},
					{210, 244},
					{243, 186},
					{303, 183},
					{337, 234},
					{304, 293},
					{243, 296},
					{229, 244},
					{229, 219},
					{253, 202},
					{274, 189},
					{294, 200},
					{316, 212},
					{318, 234},
					{318, 259},
					{294, 277},
					{273, 290},
					{253, 279},
					{231, 267},
					{254, 250},
					{254, 228},
					{274, 218},
					{293, 229},
					{293, 251},
					{273, 262},
					{274, 239}};
    /**
     * Owner of each field: 0 empty, 1 to 6 a seat's piece, 10 the gray marker set by marker
     * messages; any other value is drawn black.
     */
    int[] fieldOwners = new int[211];
    /**
     * 1 roll, 2 move, 3 place a barricade, as drawPrompt and mousePressed read it.
     */
    int turnPhase;
    /**
     * Pieces each seat still holds off the board, drawn as discs in its side panel.
     */
    int[] pieceCounts = new int[6];
    /**
     * Last roll; a value above 10 means the roll allows no move, and 0 draws an empty die.
     */
    int diceValue;
    /**
     * Only the value 1 lets clicks act on the board; onInit parks 1 as 3, and onUpdate turns 3
     * back into 1.
     */
    int gameState;
    int localPlayer;		// 1..6
    int currentPlayer;
    int startPlayer;
    /**
     * -1 for none, 0..210 for a field holding one of the local player's pieces, 211 for the start
     * zone.
     */
    int selectedField;
    String[] playerNames;
    /**
     * Set by repaint and cleared by paintLayer once the buffer has been shown.
     */
    boolean dirty;
    Frame frame;
    LayerCanvas canvas;
    Image buffer;
    PollingThread timeoutThread;
    /**
     * Generation counter: each animation thread gets the current value, and bumping it makes
     * accepts ignore calls that carry an older id.
     */
    int timeoutId;
    /**
     * Steps of the path animation still to show; 0 when none is running.
     */
    int undoDepth;
    /**
     * Owner of the field that the animated piece currently covers, restored when the piece moves
     * on.
     */
    int savedOwner;
    int undoOwner;
    /**
     * Slot 0 holds the move's goal and slots 1..undoDepth hold the path in reverse, so counting
     * undoDepth down walks the path forward.
     */
    int[] undoFields = new int[6];
    Image backgroundImage;
    int boardSize;		// 0 = small, 1 = large

    /**
     * Finishes any running path animation at once. The counter bump makes a late accepts call
     * return false without touching the board. If steps remain, the covered field gets its owner
     * back and the piece lands on its goal, undoFields[0]. Nothing happens when no thread is
     * running.
     */
    synchronized public void onExit() {
	if ((timeoutThread != null)) {
	    timeoutId++;
	    timeoutThread.interrupt();
	    timeoutThread = null;
	    if ((undoDepth != 0)) {
		fieldOwners[undoFields[undoDepth]] = savedOwner;
		fieldOwners[undoFields[0]] = undoOwner;
		repaint();
	    }
	}
    }

    public void endLife2() {
	onExit();
	if ((frame != null)) {
	    frame.dispose();
	    frame = null;
	}
	super.endLife2();
    }

    /**
     * Builds the board window around a single-layer canvas that paints through paintLayer and
     * reports clicks to mousePressed. createImage is called only after pack, because AWT returns
     * null from it until the frame is displayable. The buffer size matches getSize for the chosen
     * board.
     */
    public void openWindow() {
	canvas = new LayerCanvas(this, 1);
	frame = new Frame("Gravon: Royalfiz - Spielbrett");
	frame.addWindowListener(this);
	frame.setBackground(Color.black);
	frame.setLayout(new BorderLayout());
	Container container = new Panel();
	container.setLayout(new BorderLayout());
	container.add(canvas, BorderLayout.CENTER);
	frame.add(container, BorderLayout.CENTER);
	frame.setLocation(20, 20);
	container.validate();
	canvas.addMouseListener(this);
	frame.validate();
	frame.pack();
	frame.setResizable(false);
	switch (boardSize) {
	case 0:
	    buffer = frame.createImage(740, 500);
	    break;
	case 1:
	    buffer = frame.createImage(975, 660);
	    break;
	}
	frame.show();
    }

    /**
     * Fixed canvas sizes for each board; any other boardSize gives 200 by 200.
     */
    public Dimension getSize(int layer) {
	switch (boardSize) {
	case 0:
	    return new Dimension(740, 500);
	case 1:
	    return new Dimension(975, 660);
	default:
	    return new Dimension(200, 200);
	}
    }

    /**
     * Marks the buffer stale before asking both the board canvas and the panel to repaint.
     */
    public void repaint() {
	dirty = true;
	if ((canvas != null))
	    canvas.repaint();
	super.repaint();
    }

    /**
     * Empties the board and gives every seat five pieces in hand; parsePacket calls it first so no
     * stale value mixes into a snapshot.
     */
    public void resetGame() {
	onExit();
	currentPlayer = 0;
	startPlayer = 0;
	selectedField = -1;
	diceValue = 0;
	turnPhase = 1;
	pieceCounts[0] = 5;
	pieceCounts[1] = 5;
	pieceCounts[2] = 5;
	pieceCounts[3] = 5;
	pieceCounts[4] = 5;
	pieceCounts[5] = 5;
	for (int field = 0; field < 211; field++)
	    fieldOwners[field] = 0;
    }

    /**
     * Starts loading the banner with request id 1, which setImages stores into images.
     */
    public int getDefaultValue() {
	gameState = 0;
	timeoutId = 0;
	timeoutThread = null;
	startLoading(new String[] {"malefiz6/banner.jpg"}, 1, 1);
	resetGame();
	return 0;
    }

    /**
     * Until the banner arrives, shows loading text. Afterwards it draws the two buttons at y
     * 40..60 and 70..90, the ranges onMouseMove tests.
     */
    public void paintContent(Graphics g, Canvas canvas) {
	if (images == null) {
	    g.setColor((Color.gray).darker());
	    g.fillRect(0, 0, 600, 120);
	    GamePanel.drawOutlinedText(g, "Royalfiz", 200, 60, 1, 1,
				       Color.black, Color.white);
	    g.setColor(Color.white);
	    g.drawString(("Spieldaten werden geladen, bitte etwas Geduld..."),
			 20, 20);
	} else {
	    g.drawImage(images[0], 0, 0, canvas);
	    drawButton(g, 20, 40, 170, 20, true);
	    drawShadowedText(g, ("Spielfeld \u00f6ffnen (klein)"), 30, 53, 1,
			     1, Color.black, Color.white);
	    drawButton(g, 20, 70, 170, 20, true);
	    drawShadowedText(g, ("Spielfeld \u00f6ffnen (gross)"), 30, 83, 1,
			     1, Color.black, Color.white);
	}
    }

    synchronized public void onMouseMove(int x, int y, int modifiers) {
	// Acts only once the banner is loaded, and y of 70 or more picks the large board. Any open
	// window is closed and the old background dropped, so paintLayer shows the loading screen
	// until the new board image arrives.
	if ((x >= 20) && (x <= 190) && (((y >= 40) && (y <= 60)) ||
					((y >= 70) && (y <= 90)))
	    && images != null) {
	    if ((frame != null)) {
		frame.dispose();
		frame = null;
	    }
	    backgroundImage = null;
	    if ((y >= 70)) {
		boardSize = 1;
		startLoading(new String[] {"malefiz6/feld1024.jpg"}, 1, 3);
		fieldPoints = largePoints;
		// 1.32 scales small coordinates to large ones; for example, the first zone's left edge 118
		// becomes 155.76, which rounds to 156.
		zoneRects = new int[6][4];
		// scale the small board's zones up to the large board
		for (int zone = 0; zone < 6; zone++) {
		    for (int corner = 0; corner < 4; corner++)
			zoneRects[zone][corner]
			    = (int) Math.round((smallZoneRects[zone][corner]
						* 1.32));
		}
	    } else {
		boardSize = 0;
		startLoading(new String[] {"malefiz6/feld.jpg"}, 1, 2);
		fieldPoints = smallPoints;
		// The static array is shared, not copied, so it must not be written through zoneRects.
		zoneRects = smallZoneRects;
	    }
	    openWindow();
	    repaint();
	}
    }

    public int getPreferredWidth() {
	return 120;
    }

    /**
     * Ids 2 and 3 belong to the small and large board. An image for a size no longer chosen is
     * dropped, so switching sizes while loading keeps the right background.
     */
    public void setImages(Image[] loaded, int requestId) {
	switch (requestId) {
	case 1:
	    images = loaded;
	    break;
	case 2:
	    if ((boardSize == 0))
		backgroundImage = loaded[0];
	    break;
	case 3:
	    if ((boardSize == 1))
		backgroundImage = loaded[0];
	    break;
	}
	repaint();
    }

    /**
     * Full-state snapshot: bytes 0 to 2 hold state, current player and phase, bytes 3 to 212 the
     * owners of fields 0..209, bytes 213 to 218 the hand counts, and byte 219 the die. Shorter
     * input is refused with -1, and field 210 keeps the 0 set by resetGame.
     */
    public int parsePacket(byte[] data, int length) {
	if (length < 220) {
	    logMessage("# alen<220");
	    return -1;
	}
	resetGame();
	gameState = toUnsigned(data[0]);
	currentPlayer = toUnsigned(data[1]);
	turnPhase = toUnsigned(data[2]);
	for (int field = 0; field < 210; field++)
	    fieldOwners[field] = toUnsigned(data[3 + field]);
	// These bytes are read signed, unlike the ones above.
	pieceCounts[0] = data[213];
	pieceCounts[1] = data[214];
	pieceCounts[2] = data[215];
	pieceCounts[3] = data[216];
	pieceCounts[4] = data[217];
	pieceCounts[5] = data[218];
	diceValue = data[219];
	repaint();
	return 0;
    }

    public void onResume() {
	gameState = 0;
	resetGame();
    }

    /**
     * Stops the animation; a running game (1) is held as 3, so clicks are refused until onUpdate.
     */
    public void onInit() {
	onExit();
	if ((gameState == 1))
	    gameState = 3;
    }

    public void onStart() {
	gameState = 1;
    }

    public void onPause() {
	gameState = 1;
    }

    public void onUpdate() {
	if ((gameState == 3))
	    gameState = 1;
    }

    public void updateState(int player) {
	localPlayer = player;
    }

    public void mouseReleased(MouseEvent event) { }

    public void mouseExited(MouseEvent event) { }

    public void mouseEntered(MouseEvent event) { }

    public void mouseClicked(MouseEvent event) { }

    public void windowDeactivated(WindowEvent event) { }

    public void windowActivated(WindowEvent event) { }

    public void windowDeiconified(WindowEvent event) { }

    public void windowIconified(WindowEvent event) { }

    public void windowClosed(WindowEvent event) { }

    public void windowOpened(WindowEvent event) { }

    /**
     * Closing only disposes the frame; the banner buttons can open a new one.
     */
    synchronized public void windowClosing(WindowEvent event) {
	if ((frame != null)) {
	    frame.dispose();
	    frame = null;
	}
    }

    /**
     * Rebuilds the buffer only when dirty and otherwise reuses the last one. With no board image
     * yet, it draws the loading screen straight onto g and returns with dirty still set, so the
     * next paint tries again. The background is drawn first, and the selection frame last so it
     * lies on top of the pieces.
     */
    public void paintLayer(int layer, Graphics g) {
	if ((dirty)) {
	    if ((backgroundImage == null)) {
		g.setColor((Color.gray).darker());
		switch (boardSize) {
		case 0:
		    g.fillRect(0, 0, 740, 540);
		    break;
		case 1:
		    g.fillRect(0, 0, 975, 660);
		    break;
		}
		GamePanel.drawOutlinedText(g, "Royalfiz", 200, 60, 1, 1,
					   Color.black, Color.white);
		g.setColor(Color.white);
		g.drawString(("Spieldaten werden geladen, bitte etwas Geduld..."),
			     20, 20);
		return;
	    }
	    Graphics graphics = buffer.getGraphics();
	    graphics.drawImage(backgroundImage, 0, 0, canvas);
	    drawPlayerPanels(graphics);
	    drawDice(graphics);
	    drawPrompt(graphics);
	    drawPieces(graphics);
	    drawSelection(graphics);
	    graphics.dispose();
	}
	g.drawImage(buffer, 0, 0, canvas);
	dirty = false;
    }

    /**
     * Seats 1 to 6 get their own colors, 10 is gray, and any other owner is black.
     */
    public Color getPlayerColor(int owner) {
	Color color = Color.black;
	switch (owner) {
	case 1:
	    color = new Color(255, 93, 76);
	    break;
	case 2:
	    color = new Color(250, 197, 41);
	    break;
	case 3:
	    color = new Color(160, 65, 183);
	    break;
	case 4:
	    color = new Color(0, 1, 231);
	    break;
	case 5:
	    color = new Color(23, 224, 6);
	    break;
	case 6:
	    color = new Color(255, 255, 24);
	    break;
	case 10:
	    color = new Color(196, 196, 196);
	}
	return color;
    }

    /**
     * Only the start-zone selection (211) gets a frame here; a selected field is drawn white by
     * drawPieces instead. It indexes with localPlayer - 1, so localPlayer must be in 1..6.
     */
    public void drawSelection(Graphics g) {
	if ((selectedField == 211)) {
	    g.setColor(Color.white);
	    int left = zoneRects[localPlayer - 1][0];
	    int top = zoneRects[localPlayer - 1][1];
	    g.drawRect(left, top, zoneRects[localPlayer - 1][2] - left,
		       zoneRects[localPlayer - 1][3] - top);
	}
    }

    /**
     * A free seat (name "****" or empty) gets a join button spanning y from 35 + 70 * seat to 55 +
     * 70 * seat, the band mousePressed tests. The name of the player on turn is white. Below it,
     * one disc is drawn per piece in hand, 20 pixels apart.
     */
    public void drawPlayerPanels(Graphics graphics) {
	int left = 0;
	switch (boardSize) {
	case 0:
	    left = 575;
	    break;
	case 1:
	    left = 800;
	    break;
	}
	for (int seat = 0; seat < 6; seat++) {
	    if ((imageNames[seat]).compareTo("****") == 0
		|| (imageNames[seat]).length() == 0) {
		drawButton(graphics, left, 75 + seat * 70 - 40, 80, 20, true);
		drawShadowedText(graphics, ("Einsteigen"), left + 5,
				 48 + seat * 70, 1, 1, Color.black,
				 Color.white);
	    } else {
		if ((seat == currentPlayer - 1))
		    graphics.setColor(Color.white);
		else
		    graphics.setColor(Color.black);
		graphics.drawString(imageNames[seat], left,
				    55 + seat * 70);
	    }
	    for (int piece = 0; piece < pieceCounts[seat]; piece++) {
		graphics.setColor(getPlayerColor(seat + 1));
		graphics.fillOval(left + 1 + piece * 20,
				  100 + seat * 70 + 1 - 40, 17, 17);
		graphics.setColor(Color.black);
		graphics.drawOval(left + 5 + piece * 20,
				  100 + seat * 70 + 5 - 40, 9, 9);
	    }
	}
    }

    public void drawDice(Graphics g) {
	int left = 0;
	switch (boardSize) {
	case 0:
	    left = 500;
	    break;
	case 1:
	    left = 700;
	    break;
	}
	int pips = diceValue;
	// values above 10 mark a roll that allows no move
	if ((pips > 10)) {
	    g.setColor(Color.red);
	    pips -= 10;
	} else
	    g.setColor(new Color(190, 150, 0));
	g.fillRoundRect(left, 20, 30, 30, 13, 13);
	g.setColor(Color.black);
	g.drawRoundRect(left, 20, 30, 30, 13, 13);
	g.setColor(Color.black);
	// A zero value leaves the die face empty.
	if (pips == 0)
	    return;
	if ((pips == 1 || pips == 3 || pips == 5)) {
	    g.fillOval(left + 12, 32, 6, 6);
	    if ((pips == 3 || pips == 5)) {
		g.fillOval(left + 4, 25, 6, 6);
		g.fillOval(left + 20, 40, 6, 6);
		if ((pips == 5)) {
		    g.fillOval(left + 4, 40, 6, 6);
		    g.fillOval(left + 20, 25, 6, 6);
		}
	    }
	} else if ((pips == 2 || pips == 4)) {
	    g.fillOval(left + 6, 26, 6, 6);
	    g.fillOval(left + 19, 39, 6, 6);
	    if ((pips == 4)) {
		g.fillOval(left + 19, 26, 6, 6);
		g.fillOval(left + 6, 39, 6, 6);
	    }
	} else {
	    // Any value outside 0 to 5, such as 6, draws six pips.
	    g.fillOval(left + 6, 40, 6, 6);
	    g.fillOval(left + 6, 24, 6, 6);
	    g.fillOval(left + 6, 32, 6, 6);
	    g.fillOval(left + 19, 40, 6, 6);
	    g.fillOval(left + 19, 24, 6, 6);
	    g.fillOval(left + 19, 32, 6, 6);
	}
    }

    /**
     * Only the player on turn sees a prompt. In phase 2, a die above 10 adds an Ok button at left
     * + 70, 470, 40 by 20, the same box mousePressed checks. The caller's font is restored
     * afterwards.
     */
    public void drawPrompt(Graphics g) {
	int left = 0;
	switch (boardSize) {
	case 0:
	    left = 490;
	    break;
	case 1:
	    left = 700;
	    break;
	}
	if (currentPlayer != localPlayer)
	    return;
	Font font = g.getFont();
	switch (turnPhase) {
	case 1:
	    drawOutlinedText(g, ("Du musst wuerfeln"), left + 20, 470, 1, 1,
			     Color.black, Color.white);
	    break;
	case 2:
	    if ((diceValue > 10)) {
		drawOutlinedText(g, ("Du kannst nicht ziehen"), left,
				 460, 1, 1, Color.black, Color.white);
		g.setFont(font);
		drawButton(g, left + 70, 470, 40, 20, true);
		drawShadowedText(g, ("Ok"), left + 82, 483, -1, 1,
				 Color.black, Color.white);
	    } else
		drawOutlinedText(g, ("Du musst einen Stein versetzen"), left,
				 470, 1, 1, Color.black, Color.white);
	    break;
	case 3:
	    drawOutlinedText(g, ("Du musst eine Barricade setzen"), left,
			     470, 1, 1, Color.black, Color.white);
	}
	g.setFont(font);
    }

    /**
     * Each field 0..210 with an owner gets a disc, 14 pixels on the small board or 19 on the
     * large, and the selected field is white. Markers (owner 10) skip the inner black ring that
     * pieces get.
     */
    public void drawPieces(Graphics graphics) {
	for (int i = 0; i < 211; i++) {
	    if (fieldOwners[i] > 0) {
		if (i != selectedField)
		    graphics.setColor(getPlayerColor(fieldOwners[i]));
		else
		    graphics.setColor(Color.white);
		switch (boardSize) {
		case 0:
		    graphics.fillOval((fieldPoints[i][0]) + 1,
				      (fieldPoints[i][1]) + 1, 14, 14);
		    break;
		case 1:
		    graphics.fillOval((fieldPoints[i][0]) + 1,
				      (fieldPoints[i][1]) + 1, 19, 19);
		    break;
		}
		if (fieldOwners[i] != 10) {
		    graphics.setColor(Color.black);
		    switch (boardSize) {
		    case 0:
			graphics.drawOval((fieldPoints[i][0]) + 1 + 3,
					  (fieldPoints[i][1]) + 1 + 3,
					  8, 8);
			break;
		    case 1:
			graphics.drawOval((fieldPoints[i][0]) + 1 + 4,
					  (fieldPoints[i][1]) + 1 + 4, 
					  10, 10);
			break;
		    }
		}
	    }
	}
    }

    /**
     * Seat buttons are checked before any turn check, so joining works at any time. Example: y =
     * 110 gives offset 75, and 75 % 70 = 5 < 21, so seat 75 / 70 + 1 = 2 is sent.
     */
    public void mousePressed(MouseEvent event) {
	int x = event.getX();
	int y = event.getY();
	int left = 0;
	switch (boardSize) {
	case 0:
	    left = 575;
	    break;
	case 1:
	    left = 800;
	    break;
	}
	if (x >= left && x <= left + 80) {
	    int offset = y - 35;
	    if (offset > 0 && offset < 420 && offset % 70 < 21) {
		int seat = offset / 70 + 1;
		sendCommand(new StringBuffer().append("join ").append
			    (seat).toString());
		return;
	    }
	}
	// Every other click needs a running game and the local player's turn; otherwise it beeps.
	if ((gameState != 1 || localPlayer != currentPlayer)) {
	    Toolkit.getDefaultToolkit().beep();
	    return;
	}
	// Any running animation is finished first, so the board shows the final state before the click
	// is handled.
	onExit();
	switch (turnPhase) {
	case 1:
	    switch (boardSize) {
	    case 0:
		left = 500;
		break;
	    case 1:
		left = 700;
		break;
	    }
	    // Same box as the die drawn by drawDice.
	    if (x >= left && x <= left + 30 && y >= 20
		&& y <= 50)
		sendPacket(65538, null, 0);
	    else
		Toolkit.getDefaultToolkit().beep();
	    break;
	case 2:
	    if ((diceValue > 10)) {
		switch (boardSize) {
		case 0:
		    left = 490;
		    break;
		case 1:
		    left = 700;
		    break;
		}
		if (x >= left + 70 && x <= left + 110
		    && y >= 470 && y <= 490) {
		    // The Ok button sends the move packet with both bytes set to 220.
		    byte[] payload = new byte[2];
		    payload[0] = (byte) 220;
		    payload[1] = (byte) 220;
		    sendPacket(65541, payload, 2);
		}
	    } else {
		// The first click, on an own piece or the start zone, selects it. The next click on any
		// field sends the selection and the target as a move. The selection stays until a move or
		// error message clears it.
		int field = fieldAt(x, y);
		if ((field == -1))
		    Toolkit.getDefaultToolkit().beep();
		else if ((selectedField != -1)) {
		    byte[] payload = new byte[2];
		    payload[0] = (byte) selectedField;
		    payload[1] = (byte) field;
		    sendPacket(65541, payload, 2);
		} else if (field < 0 || field > 210 ||
			   fieldOwners[field] == localPlayer) {
		    selectedField = field;
		    repaint();
		} else
		    Toolkit.getDefaultToolkit().beep();
	    }
	    break;
	case 3:
	    // Phase 3 sends the clicked field, or 211 for a zone, as one byte.
	    int target = fieldAt(x, y);
	    if ((target == -1))
		Toolkit.getDefaultToolkit().beep();
	    else {
		byte[] payload = new byte[1];
		payload[0] = (byte) target;
		sendPacket(65797, payload, 1);
	    }
	    break;
	}
    }

    /**
     * Returns the first field whose box, from its corner out to +17 on each axis, holds the point,
     * then 211 for any start zone, else -1. Fields win wherever they overlap a zone.
     */
    public int fieldAt(int x, int y) {
	for (int i = 0; i < 211; i++) {
	    if (x >= fieldPoints[i][0]
		&& x <= fieldPoints[i][0] + 17
		&& y >= fieldPoints[i][1]
		&& y <= fieldPoints[i][1] + 17)
		return i;
	}
	for (int i = 0; i < 6; i++) {
	    if (x >= zoneRects[i][0] && y >= zoneRects[i][1]
		&& x <= zoneRects[i][2] && y <= zoneRects[i][3])
		return 211;
	}
	return -1;
    }

    /**
     * A call whose id differs from timeoutId returns false and changes nothing. Each accepted call
     * restores the field the piece covered, moves one slot nearer undoFields[0], saves that
     * field's owner and places the piece there. It returns true while steps remain; at depth 0 it
     * clears timeoutThread and returns false.
     */
    synchronized public boolean accepts(int id, int tick) {
	if ((id != timeoutId))
	    return false;
	fieldOwners[undoFields[undoDepth]] = savedOwner;
	undoDepth--;
	savedOwner = fieldOwners[undoFields[undoDepth]];
	fieldOwners[undoFields[undoDepth]] = undoOwner;
	repaint();
	if ((undoDepth == 0)) {
	    timeoutThread = null;
	    return false;
	}
	return true;
    }

    synchronized public void onMessage(int type, byte[] data, int length) {
	switch (type) {
	// Hands the turn to the player in byte 0, starting with a roll.
	case 65537:
	    currentPlayer = toUnsigned(data[0]);
	    turnPhase = 1;
	    repaint();
	    break;
	// A roll result arrives and the turn moves on to phase 2.
	case 65539:
	    diceValue = toUnsigned(data[0]);
	    turnPhase = 2;
	    repaint();
	    break;
	// Move result: byte 0 is the owner, 1 from, 2 to, 3 the phase, 4 the next player, 5 to 10 the
	// hand counts, and 11 onward a path. A from or to of 211 or more leaves those fields
	// untouched.
	case 65542:
	    onExit();
	    currentPlayer = toUnsigned(data[4]);
	    int owner = toUnsigned(data[0]);
	    turnPhase = toUnsigned(data[3]);
	    for (int seat = 0; seat < 6; seat++)
		pieceCounts[seat] = toUnsigned(data[5 + seat]);
	    int from = toUnsigned(data[1]);
	    int to = toUnsigned(data[2]);
	    if (from < 211)
		fieldOwners[from] = 0;
	    // A path of 1 to 5 fields, all on the board, is animated; otherwise the piece lands
	    // directly on to. Example: length 14 gives three path bytes p0, p1, p2, stored as
	    // undoFields 3 = p0, 2 = p1, 1 = p2 and 0 = to. The piece shows on p0 first, then accepts
	    // moves it to p1, p2 and to.
	    if (length > 11 && length - 11 < undoFields.length
		&& to < fieldOwners.length && pathOnBoard(data, length)) {
		for (int step = 0; step < length - 11; step++)
		    undoFields[length - 11 - step]
			= toUnsigned(data[11 + step]);
		undoFields[0] = to;
		undoDepth = length - 11;
		savedOwner = fieldOwners[undoFields[undoDepth]];
		fieldOwners[undoFields[undoDepth]] = owner;
		undoOwner = owner;
		timeoutId++;
		timeoutThread = new PollingThread(this, timeoutId, 250);
		timeoutThread.start();
	    } else if ((to < 211))
		fieldOwners[to] = owner;
	    selectedField = -1;
	    diceValue = 0;
	    repaint();
	    break;
	// Rejected move: the selection is cleared and a beep sounds.
	case 65543:
	    logMessage("# Zugfe\n");
	    selectedField = -1;
	    Toolkit.getDefaultToolkit().beep();
	    repaint();
	    break;
	// Stops play, clears the turn and the die, and stores byte 0 as startPlayer.
	case 65544:
	    gameState = 0;
	    currentPlayer = 0;
	    turnPhase = 0;
	    diceValue = 0;
	    startPlayer = toUnsigned(data[0]);
	    repaint();
	    break;
	// Passes the turn; a two-byte message also puts the marker value 10 on field data[1].
	case 65545:
	    currentPlayer = toUnsigned(data[0]);
	    turnPhase = 1;
	    if ((length == 2) && toUnsigned(data[1]) < fieldOwners.length)
		fieldOwners[toUnsigned(data[1])] = 10;
	    repaint();
	    break;
	// Puts the marker value 10 on field data[1] and gives the turn to data[2].
	case 65798:
	    currentPlayer = toUnsigned(data[2]);
	    turnPhase = 1;
	    if (toUnsigned(data[1]) < fieldOwners.length)
		fieldOwners[toUnsigned(data[1])] = 10;
	    repaint();
	    break;
	}
    }

    /**
     * True only when every path byte from offset 11 on indexes a board field, so the animation
     * writes only inside fieldOwners.
     */
    private boolean pathOnBoard(byte[] data, int length) {
	for (int step = 11; step < length; step++) {
	    if (toUnsigned(data[step]) >= fieldOwners.length)
		return false;
	}
	return true;
    }
}
