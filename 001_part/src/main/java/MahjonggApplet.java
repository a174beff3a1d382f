/*
 * Runs the client side of a four-seat tile game: it keeps a local copy of the table (hands,
 * flowers and seasons put aside, discard piles, melds, claims and scores), paints it onto a canvas
 * and turns pointer, key and menu input into packets sent with sendPacket. Server packets arrive
 * through onMessage for single events and parsePacket for a full state snapshot; both update
 * fields and then call updateButtons so the button bars match the new state. Dealing and flower
 * replacement are shown step by step: `accepts` handles step codes 2 to 5, the same numbers given
 * to the PollingThread instances started here, and returns true after each step that leaves more
 * to do. turnPhase links these parts: values below 10 belong to the deal, 11 to 14 to flower
 * replacement (one value per wind) and 15 to normal play. Tile images are cut from one sheet in
 * four rotations so that each screen side can draw its tiles turned.
 */
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

/**
 * Mahjongg game panel.
 **/
public class MahjonggApplet extends GamePanel implements ActionListener, ItemListener {

	public static void main(String[] args) {

	}

	/**
	 * Set once by endLife2; from then on `accepts` refuses every step, so no further deal or
	 * replacement animation runs.
	 */
	private boolean gameEnded = false;

	public void endLife2() {
		logMessage("# endLife() gerufen");
		gameEnded = true;
	}

	public void onEnter() {

	}

	public void onExit() {

	}

	/**
	 * Performs one animation step for the action code `aktion` and returns true if it changed
	 * something and more steps may follow, false when the sequence is over. Code 2 deals and
	 * replaces flowers, 3 waits for enough points before passing, 4 handles the player's own draw
	 * and 5 handles another seat's draw. pendingDiscard works as a two-state toggle between "tile
	 * put aside" and "replacement drawn".
	 */
	public boolean accepts(int aktion, int punkte) {
		if (gameEnded)
			return false;
		if (aktion == 2) {
			// Deal phase. The first call of each pair only sets pendingDiscard; the second
			// advances turnPhase and takes tiles off the wall. Starting from phase 4, phases 5 to
			// 7 take 16 tiles each, phase 8 takes 4 and phase 9 takes 1, which is 53 tiles in all
			// (4 × 13 + 1).
			if (turnPhase < 11) {
				if (!pendingDiscard) {
					pendingDiscard = true;
				} else {
					turnPhase++;

					if (turnPhase < 10) {
						// tiles dealt from the wall
						if (turnPhase < 8) {
							wallCount -= 16;
						} else if (turnPhase < 9) {
							wallCount -= 4;
						} else
							wallCount -= 1;
					}
					repaint();
					pendingDiscard = false;
				}
				return true;
			}
			// Phases 11 to 14 visit one wind each, starting at the round wind, so the seat holding
			// the round wind replaces its flowers first. A seat with nothing left to put aside
			// falls through to turnPhase++ and the loop moves on to the next wind within the same
			// call.
			int idx;

			do {
				// seatPlayer maps a wind to a seat. (turnPhase − 11 + roundWind) % 4 walks the
				// winds in order; for example, roundWind 2 at phase 13 gives wind 0.
				idx = seatPlayer[(turnPhase - 11 + roundWind) % 4];
				if (idx == mySeat) {
					if (pendingDiscard) {
						// replacement tile from the wall
						hand[handSize++] = incomingTiles[0];
						wallCount--;
						for (int i = 0; i < 7; i++)
							incomingTiles[i] = incomingTiles[i + 1];
						incomingTiles[7] = 0;
						pendingDiscard = false;
						repaint();
						return true;
					}
					for (int i = 0; i < 14; i++) {
						// put aside flower and season tiles
						if (hand[i] > 34) {
							debugLog(soundFiles[0]);
							discards[idx][discardCount[idx]++] = hand[i];
							handSize--;
							for (int j = i; j < handSize; j++)
								hand[j] = hand[j + 1];
							hand[handSize] = 0;
							pendingDiscard = true;
							repaint();
							return true;
						}
					}
				} else {
					if (pendingDiscard) {
						// another player draws a replacement tile
						wallCount--;
						pendingDiscard = false;
						repaint();
						return true;
					}
					// claimableTiles holds, for each of the eight bonus kinds (codes 35 to 42),
					// the seat that has it. A match is laid out as code i + 35 and marked −1 so it
					// is not laid out twice.
					for (int i = 0; i < 8; i++) {
						if (claimableTiles[i] == idx) {
							debugLog(soundFiles[0]);
							discards[idx][discardCount[idx]++] = i + 35;
							claimableTiles[i] = -1;
							repaint();
							pendingDiscard = true;
							return true;
						}
					}
				}

				turnPhase++;
			} while (turnPhase < 15);

			// Replacement has finished for all four winds. The hand is sorted, and the seat whose
			// wind equals the round wind preselects its 14th tile (index 13) because it moves
			// first.
			sortHand();
			selectedHandIndex = -1;
			if (mySeat >= 0 && seatWinds[mySeat] == roundWind)
				selectedHandIndex = 13;
			updateButtons();
			return false;


		} else if (aktion == 3) {
			if (!waitingOthers) {
				// Keeps waiting (returns true) while an offered tile is pending and the points
				// passed in are below minimumFans; otherwise it passes once and stops.
				if (claimedTile > 0 && punkte < minimumFans)
					return true;
				requestPass();
			}
			return false;
		} else if (aktion == 4) {
			// Own draw that revealed bonus tiles. Steps alternate between putting the first bonus
			// tile from the hand aside and pulling the next tile from incomingTiles. When no bonus
			// tile is left, the last tile is selected and stepping ends.
			if (mySeat >= 0) {
				if (!pendingDiscard) {
					for (int i = 0; i < 14; i++) {
						// put aside flower and season tiles
						if (hand[i] > 34) {
							debugLog(soundFiles[0]);
							discards[mySeat][discardCount[mySeat]++] = hand[i];
							handSize--;
							for (int j = i; j < handSize; j++)
								hand[j] = hand[j + 1];
							hand[handSize] = 0;
							pendingDiscard = true;
							repaint();
							return true;
						}
					}
					selectedHandIndex = handSize - 1;
					updateButtons();
					return false;
				} else {
					// pulled from wall
					wallCount--;
					hand[handSize++] = incomingTiles[0];
					for (int i = 0; i < 7; i++)
						incomingTiles[i] = incomingTiles[i + 1];
					incomingTiles[7] = 0;
					pendingDiscard = false;
					repaint();
					return true;
				}
			}
			return false;
		} else if (aktion == 5) {
			// Another seat's draw. Each bonus tile at the head of incomingTiles goes onto
			// currentSeat's pile, and the following step counts a replacement off the wall. A head
			// tile of 34 or below ends the sequence.
			if (!pendingDiscard) {
				if (incomingTiles[0] > 34) {
					debugLog(soundFiles[0]);
					pendingDiscard = true;
					// gleich ablegen
					discards[currentSeat][discardCount[currentSeat]++] = incomingTiles[0];
					for (int i = 0; i < 7; i++)
						incomingTiles[i] = incomingTiles[i + 1];
					incomingTiles[7] = 0;
					repaint();
					return true;
				}
				return false;
			} else {
				wallCount--;
				pendingDiscard = false;
				repaint();
				return true;
			}

		}
		return false;
	}

	/**
	 * Score weights for special hands under scoring system 1: scoreTile maps entry code c > 100 to
	 * index c − 101 and pays weight × scoreLimit / 10. For example, weight 5 with a limit of 3000
	 * gives 1500 points. The table has 22 entries, covering codes 101 to 122.
	 */
	private static final float tilePointValues[] = new float[]{
			10, 5, 5, 10, 20, 20, 10, 20, 20, 20,
			10, 20, 5, 10, 20, 10, 5, 5, 10, 10,
			10, 10
	};

	private static final boolean verboseLog = false;
	private static final boolean showHints = true;
	private static final int boardX = 120;
	private static final int boardY = 135;
	private static final int rackX = 513;
	private static final int seatMarginX = 18;
	private static final int seatSpacing = 76;
	private static final int rowMarginX = 6;
	private static final int rowMarginY = 18;
	private static final int bonusSlot = 284;
	private static final int bonusSlotTwo = 292;
	private static final int spareSlot = 11;
	/**
	 * Table felt colour used for panels, selection highlights and popups.
	 */
	private static final Color greenFelt = new Color(148, 168, 132);
	private static final Color creamColor = new Color(245, 233, 201);
	private Image backgroundImage;
	private Image tableImage;
	private Image logoImage;
	private Image infoImage;
	private Image claimedMarkImage;
	private Image[] scrollArrows = new Image[2];
	private Image[] tileBackImages = new Image[2];
	private Image[] tileFrameImages = new Image[3];
	private Image[] windImages = new Image[4];
	/**
	 * First index is tile code − 1 (codes 1 to 42); second is the rotation 0 to 3, which also
	 * equals the screen position plnum the tile is drawn at.
	 */
	private Image[][] tileImages = new Image[42][4];
	private Image[] checkboxImages = new Image[2];
	private Image[] radioImages = new Image[3];
	private Image[] dealerMarkers = new Image[4];
	/**
	 * One row per screen position (0 = bottom, then around the table). The first eight numbers
	 * give the 1-based pile slot drawn at each of the eight grid cells, and the last two are the x
	 * and y offset of the grid. Row 0, for example, shows slots 4,3,2,1 in its first row of cells.
	 */
	private int[][] discardLayout = new int[][]{
			{
					4, 3, 2, 1, 8, 7, 6, 5,
					388, bonusSlot
			},
			{
					1, 2, 3, 4, 5, 6, 7, 8,
					426, 0
			},
			{
					5, 6, 7, 8, 1, 2, 3, 4,
					86, 0
			},
			{
					8, 7, 6, 5, 4, 3, 2, 1,
					0, 162
			}
	};
	/**
	 * Layout for the discard piles drawn by paintExposed. Twelve 1-based slot numbers per screen
	 * position, followed by the x and y offset of the block. The same mapping is reused for the
	 * second layer of twelve tiles.
	 */
	private int[][] meldLayout = new int[][]{
			{
					9, 10, 11, 12, 5, 6, 7, 8, 1, 2, 3, 4,
					124, 165
			},
			{
					12, 9, 6, 3, 11, 8, 5, 2, 10, 7, 4, 1,
					232, 189
			},
			{
					4, 3, 2, 1, 8, 7, 6, 5, 12, 11, 10, 9,
					264, 84
			},
			{
					1, 4, 7, 10, 2, 5, 8, 11, 3, 6, 9, 12,
					124, 84
			}
	};
	/**
	 * Layout for the melds drawn by paintConcealed. Eighteen cells per screen position, each
	 * holding a 1-based index into meldFlags or 0 for a cell left empty, followed by the x and y
	 * offset.
	 */
	private int[][] concealedLayout = new int[][]{
			{
					1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0, 0, 0, 0,
					0, bonusSlot
			},
			{
					0, 0, 14, 13, 0, 0, 6, 5, 4, 3, 2, 1, 12, 11, 10, 9, 8, 7,
					391, 108
			},
			{
					0, 0, 12, 11, 10, 9, 8, 7, 14, 13, 6, 5, 4, 3, 2, 1, 0, 0,
					194, 0
			},
			{
					7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 13, 14,
					0, 0
			}
	};
	private Font titleFont;
	private Font serifFont;
	private Font boldSerifFont;
	private Font smallFont;
	private Font nameFont;
	private ButtonBar buttonPanel;
	private ButtonBar scoreButtons;
	private ButtonBar dialogButtons;
	/**
	 * Menu entries by index: 0 click-to-discard, 1 save, 2 load, 3 delete, 4 sort hand, 5 skip on
	 * right click, 6 automatic pass, 7 enable only possible buttons. getMenu adds them in a
	 * different order.
	 */
	private MenuItem[] menuItems = new MenuItem[8];
	/**
	 * Each element is a byte record from the server: a 4-byte identifier followed by the displayed
	 * name.
	 */
	private Vector savedGames = new Vector();
	private boolean loadDialogOpen = false;
	private boolean deleteDialogOpen = false;
	private int selectedSave = -1;
	private int saveScrollOffset = 0;
	/**
	 * Text table indexed by number; filled by loadStrings and read everywhere for labels and log
	 * lines.
	 */
	private String messages[];
	/**
	 * 0 lobby, 1 playing, 2 game finished (set when the final result arrives), 3 interrupted
	 * (paintContent shows a banner).
	 */
	private int gameState = 0;
	private int readyCount = 0;
	/**
	 * Zero-based seat of this client, or −1 when only watching. Set by updateState.
	 */
	private int mySeat = -1;
	private int loadedSteps;
	private int loadTotal = 1;
	private boolean imagesLoaded = false;
	/**
	 * Counts prepared tile images; paintLoading scales it against 42 × 4 = 168.
	 */
	private int tilesLoaded = 0;
	private boolean readyToDraw = false;
	private int logoOffsetX;
	private int logoOffsetY;
	private boolean handSortOff = false;
	/**
	 * When true, releasing the mouse on the selected tile does not discard it. The menu check box
	 * shows the inverse value.
	 */
	private boolean smartDiscard = false;
	private boolean rightClickSkip = true;
	private boolean autoPass = true;
	private boolean autoButtons = true;
	boolean playerReady;
	boolean penaltyOption;
	boolean specialHandsOption;
	int fansLevel;
	int scoreLimit;
	boolean flowersOption;
	int minimumFans;
	int deadWallSize;
	int scoringSystem;
	private boolean dealPending = false;
	/**
	 * Per seat: whether it has picked its wind tile during seating. paintPlayerNames marks these
	 * seats.
	 */
	private boolean hasDeclared[] = new boolean[4];
	/**
	 * Index 0 to 3 of the face-down wind tile this client picked, or −1 before the pick; that tile
	 * is drawn face up.
	 */
	private int revealedSeat = -1;
	/**
	 * seatWinds[seat] = wind and seatPlayer[wind] = seat are inverse maps and are always written
	 * together. −1 means not yet known.
	 */
	private int[] seatWinds = new int[4];
	private int[] seatPlayer = new int[4];
	private int dealerWind = 0;
	private int roundWind = 0;
	private int handNumber = 0;
	private int currentSeat = 0;
	private int[] hand = new int[14];
	private int handSize = 0;
	/**
	 * Tiles drawn and not yet placed, head first. Empty slots hold 0.
	 */
	private int[] incomingTiles = new int[8];
	private int[] claimableTiles = new int[8];
	/**
	 * Per seat, the flower and season tiles it has put aside (codes 35 to 42), with discardCount
	 * holding the number used.
	 */
	private int[][] discards = new int[4][8];
	private int[] discardCount = new int[4];
	private int selectedHandIndex;
	/**
	 * Pixel shift of this player's hand to the right of its own melds, 27 px per meld tile (set in
	 * rebuildMelds).
	 */
	private int rackOffset = 0;
	/**
	 * Per seat, the tiles it discarded that nobody claimed, in order; exposedCount holds how many
	 * there are. Up to 24 are drawn, in two layers of 12.
	 */
	private int[][] exposedMelds = new int[4][24];
	private int[] exposedCount = new int[4];
	/**
	 * Per seat, one code per meld: 256 × type + tile. Types are 1 chow (tile is its lowest tile),
	 * 2 pair, 3 pung, 4 melded kong and 5 concealed kong. For example, 256 × 3 + 5 = 773 is a pung
	 * of tile 5.
	 */
	private int[][] meldData = new int[4][8];
	private int[] meldCount = new int[4];
	/**
	 * meldData expanded to one entry per drawn tile. The low six bits hold the tile code (codes
	 * stay below 64); bit 64 draws a fourth tile stacked on top, bit 128 a face-down stacked tile.
	 */
	private int[][] meldFlags = new int[4][14];
	private Vector kanChoices;
	private boolean kanSelectOpen = false;
	private Vector chowChoices;
	private boolean chowSelectOpen = false;
	private boolean pendingDiscard = false;
	private int hoverIndex;
	/**
	 * Claim progress shown at the bottom of the table: 0 none, 1 passed, 2 to 5 chow, pung, kong
	 * or mahjongg declared. paintScorePanel draws message claimStatus + 50.
	 */
	private int claimStatus = 0;
	private int wallCount = 0;
	private boolean announceShown = false;
	/**
	 * Tile code offered for robbing a kong (0 when none); kongValue is the number drawn beside it.
	 */
	private int kongFlag = 0;
	private int kongValue;
	private boolean scoreShown = false;
	/**
	 * Phase counter shared by the deal packets, `accepts` and painting: 1 to 3 while the deal
	 * packets arrive, 4 to 9 for the dealing animation, 11 to 14 for flower replacement and 15 for
	 * play.
	 */
	private int turnPhase = 0;
	/**
	 * True between a press (onMouseMove) and the release (onMouseUp); onClick uses it to drag
	 * tiles instead of hovering.
	 */
	private boolean mouseDown = false;
	private boolean hoverSelected = false;
	/**
	 * True while the server is expected to act first; in `accepts`, code 3 does not pass while it
	 * is set.
	 */
	private boolean waitingOthers = false;
	/**
	 * Tile on offer after a discard, or 0. After this client's own discard it holds that tile
	 * until the server answers.
	 */
	private int claimedTile = 0;
	/**
	 * Bits from countHandValue for the tile on offer: 1 chow, 2 pung, 4 kong, 8 mahjongg.
	 * updateButtons enables only matching claim buttons when autoButtons is on.
	 */
	private int chowMask = 0;
	private boolean scoreButtonsOn = false;
	private int[] playerScores = new int[4];
	/**
	 * Per seat, the scoring entry codes of the last hand as sent by the server; handCount holds
	 * how many there are and handFlags the 14 hand tiles with their row and stacking bits.
	 */
	private int[][] handTiles = new int[4][40];
	private int[] handCount = new int[4];
	private int[][] handFlags = new int[4][14];
	private int winnerSeat;
	private boolean scorePending;
	private int[] totals = new int[4];
	/**
	 * scoreDeltas[a][b] is what seat a gains from seat b (negative when a pays), filled by
	 * computeDeltas.
	 */
	private int[][] scoreDeltas = new int[4][4];
	private int[] penalties = new int[4];
	private boolean showPenaltyRow;
	private int detailSeat;
	private int detailScroll;
	private int[] oldScores = new int[4];
	private int selectedTileIndex;
	/**
	 * During play, whether a seat has called the offered tile; during scoring, whether it has
	 * confirmed with OK.
	 */
	private boolean hasCalled[] = new boolean[4];
	private String soundFiles[] = new String[]{
			"sound/klik.au",
			"sound/plok.au",
			"sound/blip.au",
			"sound/mahjongg.au",
			"sound/crack.au"
	};
	/**
	 * 1 while the custom limit field takes key input, 0 otherwise.
	 */
	private int limitEditing;
	private String limitText;
	protected int dealerSeat;
	private int meldCounter;

	/**
	 * Builds fonts, the three button bars and the menu items. Each bar starts with events
	 * suspended; updateButtons resumes buttonPanel after arranging it.
	 */
	public MahjonggApplet() {
		titleFont = new Font("SansSerif", Font.BOLD, 28);
		serifFont = new Font("Serif", Font.PLAIN, 14);
		boldSerifFont = new Font("Serif", Font.BOLD, 14);
		smallFont = new Font("SansSerif", Font.PLAIN, 10);
		nameFont = new Font("SansSerif", Font.BOLD, 12);

		buttonPanel = new ButtonBar(this, 1);
		buttonPanel.suspendEvents();
		// Button ids are what actionPerformed switches on: 1 join/start, 2 confirm options, 3 to 7
		// the claim row, 8 the x-ray toggle, 9 cancel in choice popups, 10 and 11 yes and no, 12
		// reset.
		buttonPanel.addItem(1, "Join", 500, 368, 90, 22);
		buttonPanel.addItem(2, "OK", 380, 300, 90, 22);
		buttonPanel.addItem(9, "#Abbruch", 246, 0, 108, 22);
		buttonPanel.addItem(10, "#JA", 320, 200, 30, 20);
		buttonPanel.addItem(11, "#NEIN", 360, 200, 30, 20);
		buttonPanel.addItem(12, "#RESET", 250, 210, 100, 22);
		buttonPanel.setDefaultFont(new Font("SansSerif", Font.PLAIN, 10));
		buttonPanel.addItem(3, "weiter", 6, 377, 55, 18);
		buttonPanel.addItem(4, "Chi", 66, 377, 45, 18);
		buttonPanel.addItem(5, "Pong", 116, 377, 45, 18);
		buttonPanel.addItem(6, "Kan", 166, 377, 45, 18);
		buttonPanel.addItem(7, "Mahjongg", 216, 377, 65,
				18);
		buttonPanel.addItem(8, "#R\u00f6ntgen", 513, 377, 81, 18);
		// Sit buttons 200 to 203, one per side panel, placed at the panel rows (18 + i × 76).
		for (int i = 0; i < 4; i++)
			buttonPanel.addItem(200 + i, "Sit#" + i, 552, 18 + i * 76
					+ 3, 40, 18);

		dialogButtons = new ButtonBar(this, 1);
		dialogButtons.suspendEvents();
		dialogButtons.addItem(13, "#OK", 205, 260, 90, 22);
		dialogButtons.addItem(14, "#ABBRUCH", 305, 260, 90, 22);

		scoreButtons = new ButtonBar(this, 1);
		scoreButtons.suspendEvents();
		scoreButtons.setDefaultFont(new Font("SansSerif", Font.PLAIN, 10));
		// Score view: 99 totals, 100 to 103 one player's details, 104 OK.
		scoreButtons.addItem(99, "#total", 430, 205, 60, 20);
		scoreButtons.addItem(100, "#1", 430, 235, 60, 20);
		scoreButtons.addItem(101, "#2", 430, 260, 60, 20);
		scoreButtons.addItem(102, "#3", 430, 285, 60, 20);
		scoreButtons.addItem(103, "#4", 430, 310, 60, 20);
		scoreButtons.addItem(104, "#OK", 430, 350, 60, 20);

		menuItems[0] = new CheckboxMenuItem();
		menuItems[0].setActionCommand("SmartDiscard");
		((CheckboxMenuItem) menuItems[0]).addItemListener(this);
		((CheckboxMenuItem) menuItems[0]).setState(!smartDiscard);

		menuItems[1] = new MenuItem();
		menuItems[1].setActionCommand("SaveGame");
		menuItems[1].addActionListener(this);
		menuItems[1].setEnabled(false);

		menuItems[2] = new MenuItem();
		menuItems[2].setActionCommand("LoadGame");
		menuItems[2].addActionListener(this);

		menuItems[3] = new MenuItem();
		menuItems[3].setActionCommand("DeleteGame");
		menuItems[3].addActionListener(this);

		menuItems[4] = new CheckboxMenuItem();
		menuItems[4].setActionCommand("sortHand");
		((CheckboxMenuItem) menuItems[4]).addItemListener(this);

		menuItems[5] = new CheckboxMenuItem();
		menuItems[5].setActionCommand("contClick");
		((CheckboxMenuItem) menuItems[5]).addItemListener(this);
		((CheckboxMenuItem) menuItems[5]).setState(rightClickSkip);

		menuItems[6] = new CheckboxMenuItem();
		menuItems[6].setActionCommand("autoPass");
		((CheckboxMenuItem) menuItems[6]).addItemListener(this);
		((CheckboxMenuItem) menuItems[6]).setState(rightClickSkip);

		menuItems[7] = new CheckboxMenuItem();
		menuItems[7].setActionCommand("autoButtons");
		((CheckboxMenuItem) menuItems[7]).addItemListener(this);
		((CheckboxMenuItem) menuItems[7]).setState(rightClickSkip);
	}

	/**
	 * Resets the option defaults, loads the texts for the current language and starts preloading
	 * the 26 images. setImages later receives them in the same order as fileList, so the two lists
	 * must stay aligned. It must run before any painting, because paintLoading reads messages.
	 */
	public int getDefaultValue() {
		this.loadStrings(getCurrentIndex());
		mySeat = -1;
		gameState = 0;
		scoreShown = false;
		minimumFans = 0;
		deadWallSize = 14;
		scoreLimit = 0;
		fansLevel = 0;
		penaltyOption = false;
		flowersOption = true;
		specialHandsOption = true;
		scoringSystem = 1;

		// Index 1 is the tile sheet and the other entries are single images; setImages depends on
		// these positions.
		String fileList[] = new String[]{
				"startback.jpg",
				"ziegel.gif",
				"tileb.gif",
				"tilebh.gif",
				"tilev.gif",
				"tileh.gif",
				"tilep.gif",
				"tisch.jpg",
				"player_e.gif",
				"player_s.gif",
				"player_w.gif",
				"player_n.gif",
				"title.gif",
				"mahjongg.gif",
				"aw-kreisu.gif",
				"aw-kreis.gif",
				"aw-boxu.gif",
				"aw-box.gif",
				"rw0.gif",
				"rw1.gif",
				"rw2.gif",
				"rw3.gif",
				"haken.gif",
				"pfeil1.gif",
				"pfeil2.gif",
				"aw-boxd.gif"
		};
		loadTotal = fileList.length;
		startPreloadingWithPrefix("mahjongg/", fileList, fileList.length, 1);
		logMessage(messages[131]);
		return 0;
	}

	/**
	 * Maps the preloaded images by fileList position, then cuts the tile sheet into 42 × 4 images.
	 * Only when MediaTracker reports all tiles ready does readyToDraw turn on and the table
	 * replace the loading screen. An interrupted wait returns early and leaves the loading screen
	 * in place.
	 */
	public void setImages(Image images[], int loadedSteps) {
		backgroundImage = images[0];
		tileBackImages[0] = images[2];
		tileBackImages[1] = images[3];
		tileFrameImages[0] = images[4];
		tileFrameImages[1] = images[5];
		tileFrameImages[2] = images[6];
		tableImage = images[7];
		windImages[0] = images[8];
		windImages[1] = images[9];
		windImages[2] = images[10];
		windImages[3] = images[11];
		logoImage = images[12];
		infoImage = images[13];
		checkboxImages[0] = images[14];
		checkboxImages[1] = images[15];
		radioImages[0] = images[16];
		radioImages[1] = images[17];
		dealerMarkers[0] = images[18];
		dealerMarkers[1] = images[19];
		dealerMarkers[2] = images[20];
		dealerMarkers[3] = images[21];
		claimedMarkImage = images[22];
		scrollArrows[0] = images[23];
		scrollArrows[1] = images[24];
		radioImages[2] = images[25];

		imagesLoaded = true;
		Canvas canvas = getCanvas();
		MediaTracker tracker = new MediaTracker(canvas);
		tilesLoaded = 0;
		int transparentBg[] = new int[155800];
		for (int pix = 0; pix < transparentBg.length; pix++)
			transparentBg[pix] = creamColor.getRGB() & 0xffffff | 0xd0000000;
		// Buffer for the whole sheet: 7 columns × 25 px by 6 rows × 33 px, which is 175 × 198
		// pixels.
		int maskPixels[] = new int[25 * 7 * 33 * 6];
		grabPixels(images[1], maskPixels);
		// cut the tile sheet (7 columns, 6 rows) into tiles in all four rotations
		for (int world = 0; world < 7; world++)
			for (int surface = 0; surface < 6; surface++)
				for (int rot = 0; rot < 4; rot++) {
					// The offset picks column `world` and row `surface` inside the 175-pixel-wide
					// sheet, and tiles are numbered row by row. For example, column 2, row 1
					// starts at 50 + 5775 = 5825 and becomes index 9, tile code 10.
					tileImages[surface * 7 + world][rot] = createTileImage(
							maskPixels, 25, 33, world * 25 + surface *
									7 * 25 * 33, 175, rot
					);
					tracker.addImage(tileImages[surface * 7 + world][rot], 1);
					tilesLoaded++;
				}

		try {
			tracker.waitForAll();
		} catch (Exception e) {
			return;
		}
		readyToDraw = true;
		updateButtons();
	}

	/**
	 * Copies all pixels of `image` into `pixels` through PixelGrabber. `pixels` must hold at least
	 * width × height values. Returns false if the grab is interrupted or aborted.
	 */
	private boolean grabPixels(Image image, int pixels[]) {
		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);
		int rotatedPixels[] = new int[imageWidth * imageHeight];
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, imageWidth,
				imageHeight, rotatedPixels, 0, imageWidth);
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {
			System.out
					.println("(Mahjongg) interrupted waiting for rotating pixels");
			return false;
		}
		if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
			System.out.println("(Mahjongg) image rotation aborted or errored");
			return false;
		}

		System.arraycopy(rotatedPixels, 0, pixels, 0, imageWidth * imageHeight);
		rotatedPixels = null;
		return true;
	}

	/**
	 * Cuts one width × height tile starting at `offset` in a sheet with row length `scansize` and
	 * returns it rotated. Rotation 0 copies it, 2 turns it 180° by writing from the last pixel
	 * backwards, 1 turns the top row into the left column (counter-clockwise) and 3 turns it into
	 * the right column (clockwise). Odd rotations swap the output width and height.
	 */
	private Image createTileImage(int pixels[], int width, int height,
								  int offset, int scansize, int rotation) {
		int rotatedPixels[] = new int[width * height];
		int pos = 0;
		int i = 0;
		int j = 0;
		int imageWidth, imageHeight;
		if (rotation % 2 == 0) {
			imageWidth = width;
			imageHeight = height;
		} else {
			imageWidth = height;
			imageHeight = width;
		}
		// For 180° the write position starts at the last pixel and only moves backwards.
		if (rotation == 2)
			pos = width * height - 1;
		for (i = 0; i < height; i++) {
			int src = offset + i * scansize;
			switch (rotation) {
				case 1:
					// Rotation 1 writes source pixel (row i, column j) to output row width − 1 −
					// j, column i. For example, a 25 × 33 tile's pixel (0,0) lands at 33 × 24 =
					// 792.
					pos = height * (width - 1) + i;
					break;
				case 3:
					// Rotation 3 writes source (i, j) to output row j, column height − 1 − i, so
					// each source row becomes an output column read downward.
					pos = height - 1 - i;
					break;
				default:
					break;
			}
			for (j = 0; j < width; j++) {
				rotatedPixels[pos] = pixels[src++];
				switch (rotation) {
					case 1:
						pos -= height;
						break;
					case 2:
						pos--;
						break;
					case 3:
						pos += height;
						break;
					default:
						pos++;
						break;
				}
			}
		}

		MemoryImageSource source = new MemoryImageSource(imageWidth, imageHeight, rotatedPixels, 0, imageWidth);
		source.setAnimated(false);

		return createImage(source);
	}

	/**
	 * Counts each callback in loadedSteps, which paintLoading uses as the progress of the first
	 * loading phase.
	 */
	public void onResize(int width, int height) {
		loadedSteps++;
		repaint();
	}

	/**
	 * Restores the full table from a state snapshot. Fields are read in a fixed order: options,
	 * seat winds, round info, own hand, per-seat piles and melds, the claim and score state, and
	 * optional trailing bytes for limit, scoring system and dealer. Ends at turnPhase 15, so a
	 * restored game skips the deal animation, and resets the hand to automatic sorting.
	 */
	public int parsePacket(byte data[], int length) {
		handSortOff = false;
		((CheckboxMenuItem) menuItems[4]).setState(true);
		int pos = 0;
		gameState = data[pos++];
		menuItems[2].setEnabled(gameState == 0);

		playerReady = (data[pos++] == 1);
		penaltyOption = (data[pos++] == 1);
		specialHandsOption = (data[pos++] == 1);
		fansLevel = toUnsigned(data[pos++]);
		pos++; // skipped
		flowersOption = (data[pos++] == 1);
		minimumFans = toUnsigned(data[pos++]);
		minimumFans = 0;
		deadWallSize = data[pos++];

		dealPending = (data[pos++] == 1);
		// One byte with bit i set when seat i has picked its wind tile.
		int pull = toUnsigned(data[pos++]);
		for (int i = 0; i < 4; i++) {
			hasDeclared[i] = (pull & (1 << i)) != 0;
			seatWinds[i] = data[pos++];
			// Rebuilds the wind-to-seat map together with seatWinds so the two stay inverse.
			seatPlayer[seatWinds[i]] = i;
		}

		scoreShown = (data[pos++] == 1);
		dealerWind = data[pos++];
		roundWind = data[pos++];
		handNumber = data[pos++];
		currentSeat = data[pos++];
		wallCount = toUnsigned(data[pos++]);
		handSize = data[pos++];

		for (int i = 0; i < handSize; i++)
			hand[i] = data[pos++];
		for (int i = handSize; i < 14; i++)
			hand[i] = 0;
		for (int player = 0; player < 4; player++) {
			discardCount[player] = data[pos++];
			for (int i = 0; i < discardCount[player]; i++)
				discards[player][i] = data[pos++];
			exposedCount[player] = data[pos++];
			for (int i = 0; i < exposedCount[player]; i++)
				exposedMelds[player][i] = data[pos++];
			meldCount[player] = data[pos++];

			for (int i = 0; i < meldCount[player]; i++) {
				// Meld codes come as two bytes, low byte first. For example, bytes 5 and 3 give 5
				// + 256 × 3 = 773, a pung of tile 5.
				meldData[player][i] = data[pos] + 256 * data[pos + 1];
				pos += 2;
			}
			rebuildMelds(player);
			hasCalled[player] = (data[pos++] == 1);
		}

		claimedTile = data[pos++];
		kongFlag = data[pos++];
		announceShown = (kongFlag != 0);
		kongValue = -1;
		scoreButtonsOn = (data[pos++] == 1);
		menuItems[1].setEnabled(scoreButtonsOn);
		winnerSeat = data[pos++];

		for (int player = 0; player < 4; player++) {
			playerScores[player] = readInt(data, pos);
			pos += 4;
		}

		// Score details are present only while the score view is on: per seat 14 hand-tile flags,
		// two 4-byte integers (total and penalties), then a counted list of score entry codes.
		if (scoreButtonsOn) {
			scorePending = (data[pos++] == 1);

			for (int player = 0; player < 4; player++) {
				for (int i = 0; i < 14; i++) {
					handFlags[player][i] = toUnsigned(data[pos++]);
				}
				totals[player] = readInt(data, pos);
				penalties[player] = readInt(data, pos + 4);
				pos += 8;

				handCount[player] = data[pos++];
				for (int i = 0; i < handCount[player]; i++)
					handTiles[player][i] = toUnsigned(data[pos++]);
				sortTiles();
			}
		}
		// The limit is two bytes, high byte first. The preset values 0, 1000, 3000 and 5000 leave
		// limitText null; any other value is kept as text for the custom field.
		if (pos < length)
			scoreLimit = (toUnsigned(data[pos++]) << 8)
					+ toUnsigned(data[pos++]);
		if (scoreLimit != 0 && scoreLimit != 1000 && scoreLimit != 3000
				&& scoreLimit != 5000)
			limitText = scoreLimit + "";
		else
			limitText = null;

		if (pos < length) {
			scoringSystem = toUnsigned(data[pos++]);
		}
		if (pos < length)
			dealerSeat = toUnsigned(data[pos++]);
		// Deltas are recomputed before removeZeroTiles. removeZeroTiles depends on scoringSystem,
		// which the trailing bytes may have just changed.
		computeDeltas();
		sortHand();
		removeZeroTiles();

		selectedHandIndex = -1;
		turnPhase = 15;
		updateButtons();
		return 0;
	}

	/**
	 * Starts play locally: clears the round, switches to state 1, blocks loading and waits for
	 * seating (dealPending).
	 */
	public void onStart() {
		clearRound();
		gameState = 1;
		menuItems[2].setEnabled(false);
		dealPending = true;
		updateButtons();
	}

	public void onPause() {
		onStart();
	}

	/**
	 * Returns to the lobby without a seat; loading a saved game becomes possible again.
	 */
	public void onResume() {
		mySeat = -1;
		gameState = 0;
		menuItems[2].setEnabled(true);
		scoreShown = false;
		clearRound();
		updateButtons();
	}

	/**
	 * Clears seating and per-hand tiles. The wall count starts at 144 minus the dead wall, and 8
	 * fewer without flowers: with a dead wall of 14 that gives 130, or 122.
	 */
	private void clearRound() {
		dealPending = false;
		revealedSeat = -1;
		for (int i = 0; i < 4; i++) {
			seatWinds[i] = -1;
			seatPlayer[i] = -1;
			hasDeclared[i] = false;
			discardCount[i] = 0;
		}
		scoreButtonsOn = false;
		menuItems[1].setEnabled(false);
		dealerWind = 0;
		roundWind = 0;
		handNumber = 0;
		for (int i = 0; i < 14; i++)
			hand[i] = 0;
		for (int i = 0; i < 8; i++) {
			incomingTiles[i] = 0;
			for (int pl = 0; pl < 4; pl++)
				discards[pl][i] = 0;
		}
		wallCount = 144 - deadWallSize;
		if (!flowersOption)
			wallCount -= 8;
	}


	/**
	 * Marks the game as interrupted: state 3 shows the banner, and waitingOthers blocks the pass
	 * logic.
	 */
	public void onInit() {
		waitingOthers = true;
		gameState = 3;
		menuItems[2].setEnabled(false);
		updateButtons();
	}

	public void onUpdate() {
		gameState = 1;
		menuItems[2].setEnabled(false);
		updateButtons();
	}

	/**
	 * Maps a point to a hand slot, or −1. Only in normal play (phase 15) and outside the score
	 * view. The hand row spans 47 px from y = 321 and each tile is 27 px wide, shifted by the
	 * margin and rackOffset. For example, x = 100 with no melds gives (100 − 6) / 27 = 3.
	 */
	private int tileIndexAt(int x, int y) {
		if (turnPhase <= 14 || scoreButtonsOn)
			return -1;
		x -= rowMarginX + rackOffset;
		y -= 321;
		if (x >= 0 && y >= 0 && y < 47) {
			int value = x / 27;
			if (value >= 0 && value < handSize)
				return value;
		}
		return -1;
	}

	/**
	 * Handles pointer movement: sets the cursor over choice popups and hand tiles. While mouseDown
	 * is set it drags the selected tile to the slot under the pointer.
	 */
	public void onClick(int x, int y, int button) {
		int i;
		int selectedButton;

		if (kanSelectOpen) {
			if (x > 246 && x < 374) {
				// Popups are centred in the 400-px height and are n × 50 + 55 px tall; rows start
				// 21 px below the top and are 50 px each. With 2 choices the top is at (400 − 155)
				// / 2 = 122, so y = 150 gives 7, row 0.
				selectedButton = y - (400 - (kanChoices.size() * 50 + 55))
						/ 2 - 21;
				if (selectedButton >= 0 && selectedButton / 50
						< kanChoices.size()) {
					setCursorType(Cursor.HAND_CURSOR);
					return;
				}
			}
			setCursorType(Cursor.DEFAULT_CURSOR);
			return;
		}

		if (chowSelectOpen) {
			if (x > 259 && x < 360) {
				selectedButton = y - (400 - (chowChoices.size() * 50 + 55))
						/ 2 - 21;
				if (selectedButton >= 0 && selectedButton / 50
						< chowChoices.size()) {
					setCursorType(Cursor.HAND_CURSOR);
					return;
				}
			}
			setCursorType(Cursor.DEFAULT_CURSOR);
			return;
		}

		selectedButton = tileIndexAt(x, y);
		if (selectedButton < 0) {
			if (!mouseDown) {
				setCursorType(Cursor.DEFAULT_CURSOR);
				hoverSelected = false;
			}
		} else if (!mouseDown) {
			setCursorType(Cursor.HAND_CURSOR);
			hoverSelected = true;
		} else if (mouseDown && selectedHandIndex >= 0
				&& selectedButton != selectedHandIndex) {
			hoverIndex = -1;
			if (hoverSelected) {
				// Moving a tile left shifts the tiles in between one slot right, and moving it
				// right shifts them left. For example, dragging slot 5 to slot 2 moves slots 2 to
				// 4 into 3 to 5. Manual order turns automatic sorting off and unchecks its menu
				// item.
				int moved = hand[selectedHandIndex];
				if (selectedButton < selectedHandIndex) {
					handSortOff = true;
					((CheckboxMenuItem) menuItems[4]).setState(false);
					for (i = selectedHandIndex; i > selectedButton; i--)
						hand[i] = hand[i - 1];
				} else {
					handSortOff = true;
					((CheckboxMenuItem) menuItems[4]).setState(false);
					for (i = selectedHandIndex; i < selectedButton; i++)
						hand[i] = hand[i + 1];
				}
				hand[selectedButton] = moved;
				selectedHandIndex = selectedButton;
				repaint();
			}
		}
	}

	/**
	 * Handles a press. It first ends any custom limit edit, then offers the press in turn to the
	 * open dialog, the score buttons, the main button bar, the options panel, the score-detail
	 * arrows and finally the game area. The first handler that takes the press returns.
	 */
	public void onMouseMove(int x, int y, int mod) {
		int button;
		int idx;

		commitLimit();
		mouseDown = true;
		hoverIndex = -1;

		if (!imagesLoaded || !readyToDraw)
			return;

		if (loadDialogOpen || deleteDialogOpen) {
			if (dialogButtons.press(x, y))
				return;
			// Save-list arrows sit at x 430 to 444; the up arrow at y 140 to 159, the down arrow
			// at y 221 to 240. Eight rows are visible, so scrolling down stops at size − 8.
			if (saveScrollOffset > 0 && x > 429 && x < 445 && y > 139 &&
					y < 160) {
				saveScrollOffset--;
				repaint();
				return;
			}
			if (saveScrollOffset < savedGames.size() - 8 && x > 429 &&
					x < 445 && y > 220 && y < 241) {
				saveScrollOffset++;
				repaint();
				return;
			}
			x -= 150;
			y -= 110;
			if (x > 4 && x < 275 && y > 29 && y < 134) {
				// List rows are 13 px high, starting 30 px into the dialog. For example, y = 175
				// gives (65 − 30) / 13 = 2, the third visible row.
				idx = (y - 30) / 13;
				if (idx + saveScrollOffset < savedGames.size()) {
					selectedSave = idx + saveScrollOffset;
					repaint();
					return;
				}
			}
			return; // clicked outside of button area
		}

		if (scoreButtonsOn && scoreButtons.press(x, y))
			return;

		if (buttonPanel.press(x, y))
			return;

		// Only seat 0 sets options, and only before confirming. Rows are 20 px apart and only
		// their upper 13 px react. Row 0 or 1 picks the scoring system, 2 to 4 toggle penalty,
		// special hands and flowers, 5 and 6 are the limit and 7 and 8 are the fans level.
		if (mySeat == 0 && !playerReady) {
			x -= 130;
			y -= 175;
			if (x >= 0 && x < 277) {
				idx = y / 20;
				y %= 20;
				if (y >= 0 && y < 13) {
					switch (idx) {
						case 0:
						case 1:
							scoringSystem = idx;
							break;
						case 2:
							penaltyOption = !penaltyOption;
							sendOptions();
							break;
						case 3:
							specialHandsOption = !specialHandsOption;
							sendOptions();
							break;
						case 4:
							flowersOption = !flowersOption;
							sendOptions();
							break;
						case 5:
						case 6:
							// Limit columns are 75 px wide. Column 0 toggles between 0 and 3000;
							// column 1 is 1000 (row 5) or 5000 (row 6); column 2 is 3000, or in
							// row 6 starts the custom field with the value 1 as a marker. Options
							// are sent only after that edit ends.
							int col = x / 75;
							if (col == 0) {
								if (scoreLimit == 0)
									scoreLimit = 3000;
								else
									scoreLimit = 0;
							} else if (col == 1) {
								if (idx == 5)
									scoreLimit = 1000;
								else
									scoreLimit = 5000;
							} else if (col == 2) {
								if (idx == 5)
									scoreLimit = 3000;
								else {
									scoreLimit = 1;
									startLimitEdit();
								}
							}
							if (scoreLimit != 1)
								sendOptions();
							break;
						case 7:
						case 8:
							// Left of x = 75 toggles fans between off (0) and 2. Otherwise each
							// 40-px column picks a level from 2, and row 8 adds 4. For example, x
							// = 160 in row 8 gives 85 / 40 + 2 + 4 = 8.
							if (x < 75)
								if (fansLevel > 0)
									fansLevel = 0;
								else
									fansLevel = 2;
							else
								fansLevel = ((x - 75) / 40) + 2
										+ (idx == 8 ? 4 : 0);
							sendOptions();
							break;
					}
					repaint();
				}
			}
		}

		// Score-detail scroll arrows at x 410 to 425: up at y 206 to 226 relative to the screen,
		// down 144 px lower. The down arrow only reacts while more than 12 lines remain below.
		if (scoreButtonsOn) {
			// scroll arrows of the score details
			x -= 409;
			if (x > 0 && x < 17) {
				y -= 205;
				if (detailScroll > 0 && y > 0 && y < 22) {
					detailScroll--;
					repaint();
					return;
				}
				if (detailSeat >= 0 && detailScroll + 12 < handCount[detailSeat]
						&& y > 144 && y < 166) {
					detailScroll++;
					repaint();
					return;
				}
			}
		}

		if (mySeat >= 0 && gameState == 1) {
			if (dealPending) {
				// Seating: four face-down wind tiles 30 px apart from x = 240, 36 px high starting
				// at y = 210. For example, x = 305 picks tile (305 − 240) / 30 = 2. Only one pick
				// is sent per round.
				if (revealedSeat < 0) {
					x -= 240;
					y -= 210;
					if (x >= 0 && y >= 0 && y < 36) {
						idx = x / 30;
						if (idx < 4) {
							byte pk[] = new byte[1];
							pk[0] = (byte) idx;
							sendPacket(131074, pk, 1);
						}
					}
				}
			} else if (kanSelectOpen) {
				if (x > 246 && x < 374) {
					idx = y - (400 - (kanChoices.size() * 50 + 55))
							/ 2 - 21;
					if (idx >= 0) {
						int choice = idx / 50;
						if (choice < kanChoices.size()) {
							byte pk[] = new byte[1];
							// The byte sent is the tile code of the chosen kong; the popup closes
							// before the packet goes out.
							pk[0] = ((Integer) kanChoices.elementAt(choice)).byteValue();
							kanSelectOpen = false;
							kanChoices = null;
							updateButtons();
							sendPacket(131083, pk, 1);
						}
					}
				}
			} else if (chowSelectOpen) {
				if (x > 259 && x < 360) {
					idx = y - (400 - (chowChoices.size() * 50 + 55))
							/ 2 - 21;
					if (idx >= 0) {
						int choice = idx / 50;
						if (choice < chowChoices.size()) {
							byte pk[] = new byte[1];
							pk[0] = ((Integer) chowChoices.elementAt(choice)).byteValue();
							chowSelectOpen = false;
							chowChoices = null;
							updateButtons();
							sendPacket(131087, pk, 1);
						}
					}
				}
			} else {
				button = tileIndexAt(x, y);
				if (button < 0)
					return;
				else if (button == selectedHandIndex) {
					hoverIndex = button;
				} else {
					selectedHandIndex = button;
					repaint();
				}
			}
		}
	}

	/**
	 * Handles a release. Buttons get the release first. Out of turn, or while an offered tile is
	 * pending, the release only clears the selection, or with a right click and rightClickSkip on
	 * passes on the offered tile. On the player's own turn, a release after pressing the selected
	 * tile discards it unless smartDiscard is set.
	 */
	public void onMouseUp(int x, int y, int mod) {
		mouseDown = false;

		if (!imagesLoaded || !readyToDraw)
			return;


		if (loadDialogOpen || deleteDialogOpen) {
			dialogButtons.release(x, y);
			return;
		}

		if (scoreButtonsOn)
			if (scoreButtons.release(x, y))
				return;

		if (buttonPanel.release(x, y))
			return;

		if (mySeat < 0)
			return;
		if (kanSelectOpen || chowSelectOpen)
			return;

		if (currentSeat != mySeat || claimedTile > 0) {
			if (selectedHandIndex >= 0) {
				selectedHandIndex = -1;
				repaint();
			} else if (mod == InputEvent.BUTTON3_MASK && rightClickSkip
					&& currentSeat != mySeat && claimedTile > 0) {
				claimStatus = 1;
				requestPass();
			}
			return;
		}

		if (hoverIndex >= 0) {
			if (!smartDiscard)
				discardSelected();
			hoverIndex = -1;
		}
	}

	/**
	 * Sends the selected tile as a discard and removes it from the hand at once. claimedTile keeps
	 * it on offer locally until the server answers. Tiles with code 0 or below are never sent.
	 */
	private void discardSelected() {
		if (selectedHandIndex >= 0 && gameState == 1)
			if (hand[selectedHandIndex] > 0) {
				byte data[] = new byte[1];
				data[0] = ((byte) hand[selectedHandIndex]);
				sendPacket(131080, data, 1);
				claimedTile = hand[selectedHandIndex];
				handSize--;
				for (int i = selectedHandIndex; i < handSize; i++)
					hand[i] = hand[i + 1];
				selectedHandIndex = -1;
				hand[handSize] = 0;
			}
		hoverIndex = -1;
	}

	/**
	 * Passes on the offered tile once. waitingOthers then stays true until the next offer, so
	 * `accepts` code 3 does not pass a second time.
	 */
	private void requestPass() {
		if (claimedTile > 0 && gameState == 1) {
			waitingOthers = true;
			sendPacket(131082, null, 0);
			updateButtons();
		}
	}

	/**
	 * Asks for the tile just discarded to be taken back; it is only sent while a tile is on offer
	 * during play.
	 */
	private void requestMeld() {
		if (claimedTile > 0 && gameState == 1) {
			waitingOthers = true;
			sendPacket(131081, null, 0);
		}
	}

	/**
	 * Paints the whole panel. The lobby and seating screens come first, otherwise the table. Draw
	 * order sets overlap: the far seats' melds and piles first, this player's melds and hand last,
	 * then popups, the game-over box, the buttons and the score table. Dialogs and the
	 * interruption banner are drawn over everything.
	 */
	public void paintContent(Graphics g, Canvas canvas) {
		if (!imagesLoaded || !readyToDraw) {
			paintLoading(g, canvas);
			return;
		}
		if (gameState == 0 || dealPending) {
			g.drawImage(backgroundImage, 0, 0, canvas);
			g.drawImage(logoImage, (600 - logoImage.getWidth(null)) / 2
					+ logoOffsetX, 50 + logoOffsetY, canvas);
			paintPlayerNames(g, canvas);
			if (dealPending)
				paintClaimSeats(g, canvas);
			else if (mySeat != 0 && !playerReady) {
				g.drawImage(infoImage, 300 - infoImage.getWidth(null) / 2, 135,
						canvas);
				if (readyCount > 0) {
					g.setColor(Color.yellow);
					g.setFont(boldSerifFont);
					String text = translate(messages[6], imageNames[0]);
					g.drawString(text, 300 - g.getFontMetrics().stringWidth(text) / 2,
							235);
				}
			} else
				paintOptions(g, canvas);
			buttonPanel.paint(g);
		} else {
			g.drawImage(tableImage, 0, 0, canvas);

			paintPlayerPanels(g, canvas);
			paintScorePanel(g, canvas);

			if (turnPhase < 10) {
				if (mySeat < 0) {
					g.setColor(Color.yellow);
					g.setFont(boldSerifFont);
					g.drawString(messages[159], (127 + 120)
							- g.getFontMetrics().stringWidth(messages[159]) /
							2, 180);
				} else {
					// Dealing view: phases 4 to 7 show 0, 4, 8 or 12 backs; phase 8 shows 13;
					// later phases show 14 only for the seat holding the round wind, which draws
					// the extra tile.
					int concealedCount = 0;

					if (turnPhase > 7) {
						if (turnPhase == 8 || seatWinds[mySeat] != roundWind)
							concealedCount = 13;
						else
							concealedCount = 14;
					} else
						concealedCount = (turnPhase - 4) * 4; // phases 4-7 -> 0,4,8,12
					paintHiddenTiles(g, canvas, concealedCount);
				}
			} else {
				// Screen positions go 0 bottom, then 1, 2 and 3 around the table. Position 0 is
				// this player's and is painted last so it overlaps the others.
				paintConcealed(g, canvas, 3);
				paintDiscards(g, canvas, 3);
				paintDiscards(g, canvas, 2);
				paintConcealed(g, canvas, 2);
				paintDiscards(g, canvas, 1);
				paintConcealed(g, canvas, 1);
				paintExposed(g, canvas, 3);
				paintExposed(g, canvas, 2);
				paintExposed(g, canvas, 0);
				paintExposed(g, canvas, 1);
				paintConcealed(g, canvas, 0);
				paintHand(g, canvas);
				paintDiscards(g, canvas, 0);

				if (kanSelectOpen) {
					paintKanChoices(g, canvas);
				} else if (chowSelectOpen) {
					paintChowChoices(g, canvas);
				} else if (announceShown)
					paintClaimBox(g, canvas);
			}
			if (scoreShown)
				paintPopup(g, canvas);
			buttonPanel.paint(g);
			// The score table is hidden while the x-ray button (8) is held down, so the table
			// underneath can be inspected.
			if (scoreButtonsOn && !scoreShown && !buttonPanel.isArmed(8))
				paintScoreTable(g, canvas);
		}

		if (loadDialogOpen || deleteDialogOpen) {
			paintSavedGames(g, canvas);
			dialogButtons.paint(g);
		}

		if (gameState == 3 && !loadDialogOpen &&
				!deleteDialogOpen) {
			g.setColor(Color.orange);
			g.fillRect(200, 190, 200, 20);
			g.draw3DRect(200, 190, 200, 20, true);
			g.setColor(Color.black);
			String text = "Spiel ist unterbrochen";
			g.setFont(serifFont);
			g.drawString(text, 300 - g.getFontMetrics().stringWidth(text) / 2,
					205);
		}
	}

	/**
	 * Takes the 1-based seat number (0 for none). A seated player moving to seat 1 becomes the
	 * options owner, so ready is cleared and options are sent again. Observers and players leaving
	 * a seat lose their hand view.
	 */
	public void updateState(int seat) {
		if (mySeat >= 0 && mySeat != seat - 1 && seat == 1) {
			playerReady = false;
			sendOptions();
		} else if (mySeat < 0 || seat == 0)
			for (int i = 0; i < 14; i++) hand[i] = 0;
		mySeat = seat - 1;
		updateButtons();
	}

	/**
	 * Rebuilds visibility and enabled state of every button from the current fields; it is called
	 * after each state change. Events are suspended during the rebuild so that half-updated
	 * buttons cannot fire.
	 */
	private void updateButtons() {
		buttonPanel.suspendEvents();
		for (int i = 0; i < 4; i++) {
			int player = seatPlayer[i];
			// A sit button shows only while a game runs, this client has no seat, and the seat
			// holding that wind has an empty or "****" name.
			if (gameState > 0 && mySeat < 0 && player >= 0 &&
					(imageNames == null || imageNames[player] == null ||
							imageNames[player].length() == 0 || imageNames[player].equals("****"))) {
				buttonPanel.show(200 + i);
				buttonPanel.enable(200 + i);
			} else {
				buttonPanel.hide(200 + i);
				buttonPanel.disable(200 + i);
			}
		}
		for (int button = 1; button < 13; button++)
			buttonPanel.hide(button);

		for (int button = 99; button < 105; button++)
			scoreButtons.hide(button);

		if (gameState != 0) {
			if (scoreButtonsOn && !scoreShown) {
				// Draw or pending score: only OK is shown, at the centre while pending and lower
				// right after a draw. After a win, the totals and per-player buttons are shown as
				// well.
				if (scorePending || winnerSeat < 0) {
					if (!scorePending)
						scoreButtons.moveItem(104, 430, 280, false);
					else
						// all-at once scoring reposition ok button
						scoreButtons.moveItem(104, 270, 205, false);

					scoreButtons.show(104);
				} else {
					// score-by-score buttons at right
					scoreButtons.moveItem(104, 430, 350, false);
					for (int button = 99; button < 105; button++)
						scoreButtons.show(button);
				}

				// Per-player buttons are labelled in wind order starting from this player's wind,
				// or seat 0's wind for observers. OK stays disabled for observers and for seats
				// that have already confirmed.
				int idx = seatWinds[0];
				scoreButtons.disable(104);
				if (mySeat >= 0) {
					idx = seatWinds[mySeat];
					if (!hasCalled[mySeat])
						scoreButtons.enable(104);
				}
				for (int i = 0; i < 4; i++) {
					int pl = seatPlayer[idx];
					scoreButtons.setLabel(100 + i, imageNames[pl]);
					idx = (idx + 1) % 4;
				}
				for (int button = 3; button < 8; button++) {
					buttonPanel.show(button);
					buttonPanel.disable(button);
				}
				buttonPanel.show(8);
				buttonPanel.enable(8);
			} else if (!dealPending) {
				buttonPanel.show(8);
				buttonPanel.disable(8);
				// X-ray becomes useful once a discard pile passes 12 tiles, since only then does
				// paintExposed draw a second layer for it to hide.
				for (int i = 0; i < 4; i++)
					if (exposedCount[i] > 12) {
						buttonPanel.enable(8);
						break;
					}
				if (mySeat >= 0) {
					for (int button = 3; button < 8; button++) {
						buttonPanel.show(button);
						buttonPanel.disable(button);
					}
					if (kanSelectOpen) {
						buttonPanel.disable(8);
						int yLower = kanChoices.size() * 50 + 55;
						buttonPanel.moveItem(9, 246, (400 - yLower) / 2 + yLower - 27, false);
						buttonPanel.resizeItem(9, 108, 22);
						buttonPanel.show(9);
						buttonPanel.enable(9);
					} else if (chowSelectOpen) {
						buttonPanel.disable(8);
						int yLower = chowChoices.size() * 50 + 55;
						buttonPanel.moveItem(9, 246, (400 - yLower) / 2 + yLower - 27, false);
						buttonPanel.resizeItem(9, 108, 22);
						buttonPanel.show(9);
						buttonPanel.enable(9);
					} else if (announceShown) {
						buttonPanel.disable(8);
						buttonPanel.show(10);
						buttonPanel.enable(10);
						buttonPanel.show(11);
						buttonPanel.enable(11);
					} else if (currentSeat == mySeat && turnPhase > 14) {
						if (claimedTile == 0) {
							buttonPanel.setLabel(3, messages[16]);
							buttonPanel.enable(3);
							buttonPanel.enable(6);
							buttonPanel.enable(7);
						} else {
							buttonPanel.setLabel(3, messages[22]);
							buttonPanel.enable(3);
						}
					} else {
						buttonPanel.setLabel(3, messages[15]);
						if (claimedTile > 0) {
							buttonPanel.enable(3);
							// Chow is possible only for the seat whose wind follows the
							// discarder's wind; for example, the discarder has wind 3 and this
							// player has wind 0. With autoButtons on, each claim button also needs
							// its bit in chowMask.
							if ((seatWinds[currentSeat] + 1) % 4 == seatWinds[mySeat]
									&& ((chowMask & 1) > 0 || !autoButtons))
								buttonPanel.enable(4);
							if (!autoButtons || (chowMask & 2) > 0)
								buttonPanel.enable(5);

							if (!autoButtons || (chowMask & 4) > 0)
								buttonPanel.enable(6);
							if (!autoButtons || (chowMask & 8) > 0)
								buttonPanel.enable(7);
						}
					}
				}
			}
			// After game over or while interrupted, all play buttons except x-ray are disabled;
			// the reset button appears only in the game-over popup.
			if (gameState > 1 || scoreShown) {
				for (int button = 3; button < 12; button++)
					if (button != 8)
						buttonPanel.disable(button);
				scoreButtons.disable(104);
				if (scoreShown) buttonPanel.show(12);
			}
		} else {
			// Lobby: button 1 joins while fewer than four players are ready and starts once all
			// four are. Seat 0 must first confirm the options with button 2.
			buttonPanel.show(1);
			if (mySeat < 0) {
				buttonPanel.setLabel(1, messages[0]);
				if (readyCount < 4)
					buttonPanel.enable(1);
				else
					buttonPanel.disable(1);
			} else {
				buttonPanel.setLabel(1, messages[1]);
				if (playerReady && readyCount == 4)
					buttonPanel.enable(1);
				else
					buttonPanel.disable(1);
				if (!playerReady && mySeat == 0) {
					buttonPanel.disable(1);
					buttonPanel.show(2);
				}
			}
		}
		buttonPanel.resumeEvents();
	}

	/**
	 * Stores the number of ready players that the lobby buttons depend on.
	 */
	public void onTick(int readyCount) {
		this.readyCount = readyCount;
		updateButtons();
	}

	/**
	 * Applies one server event to local state. Every case ends with the shared check on turnPhase
	 * and with updateButtons, so any case may trigger the deal animation or change the buttons.
	 */
	public void onMessage(int packetType, byte data[], int length) {
		System.out.println("(Mahjongg) Daten empfangen: " +
				packetType + " (" + length + " bytes)");
		int pos = 0;
		int idx, chiType;

		switch (packetType) {
			case 65537:
				// Option flags: bit 1 penalty, bit 2 special hands, bit 4 flowers; then the 16-bit
				// limit, high byte first, followed by ready, fans and scoring system.
				int flags = data[pos++];
				penaltyOption = (flags & 1) != 0;
				specialHandsOption = (flags & 2) != 0;
				flowersOption = (flags & 4) != 0;
				scoreLimit = (toUnsigned(data[pos++]) << 8) +
						toUnsigned(data[pos++]);
				if (scoreLimit != 0 && scoreLimit != 1000
						&& scoreLimit != 3000 && scoreLimit != 5000)
					limitText = scoreLimit + "";
				else
					limitText = null;
				playerReady = (data[pos++] == 1);
				minimumFans = toUnsigned(data[pos++]);
				fansLevel = toUnsigned(data[pos++]);
				scoringSystem = toUnsigned(data[pos++]);
				minimumFans = 0;
				break;
			case 65539:
				// The result of this client's seating pick: data[1] is the wind it got, data[0]
				// which of the four face-down tiles it picked.
				if (mySeat >= 0) {
					seatWinds[mySeat] = data[1];
					seatPlayer[data[1]] = mySeat;
					revealedSeat = data[0];
					hasDeclared[mySeat] = true;
					debugLog(soundFiles[1]);
				}
				break;
			case 65540:
				hasDeclared[data[0]] = true;
				break;
			case 65541:
				// Start of a hand: seat winds, dealer wind, round wind and hand number. The seat
				// holding the round wind moves first. The log line is skipped for the very first
				// hand, where all three values are 0.
				resetHandState();
				for (int i = 0; i < 4; i++) {
					seatWinds[i] = data[pos++];
					seatPlayer[seatWinds[i]] = i;
				}
				dealerWind = data[pos++];
				roundWind = data[pos++];
				handNumber = data[pos++];
				currentSeat = seatPlayer[roundWind];
				if (dealerWind != 0 || roundWind != 0 || handNumber != 0)
					logMessage(translateWithArg(messages[136], messages[43 + dealerWind],
							imageNames[currentSeat]));
				break;
			case 65542:
				// Own starting hand: 14 slots with empty ones skipped, then 8 tiles for the
				// incomingTiles queue.
				resetHandState();
				handSize = 0;
				for (int i = 0; i < 14; i++) {
					int tile = data[pos++];
					if (tile > 0)
						hand[handSize++] = tile;
				}
				for (int i = handSize; i < 14; i++)
					hand[i] = 0;
				sortHand();
				for (int i = 0; i < 8; i++)
					incomingTiles[i] = data[pos++];
				break;
			case 65543:
				// Each of the three deal packets calls resetHandState, which counts turnPhase 1,
				// 2, 3; the check after the switch then starts the dealing steps.
				resetHandState();
				for (int i = 0; i < 8; i++)
					claimableTiles[i] = data[pos++];
				break;
			case 65544:
				debugLog(soundFiles[2]);
				// A tile is on offer. Pending calls are cleared, chowMask is recomputed for this
				// player, and with autoPass on and nothing possible the client waits 200 to 500 ms
				// and passes.
				claimedTile = data[pos++];
				waitingOthers = false;
				if (minimumFans != 0)
					new PollingThread(this, 3, 1000).start();
				claimStatus = 0;
				for (int player = 0; player < 4; player++)
					hasCalled[player] = false;
				if (currentSeat == mySeat)
					sortHand();
				if (mySeat >= 0)
					chowMask = countHandValue(claimedTile);
				if (chowMask != 0 || mySeat < 0 || !autoPass)
					break;
				claimStatus = 1;
				// Math.random() × 300 rounds to 0..300, plus 200 gives 200..500 ms. The sleep
				// blocks the thread that delivered the packet.
				long measuredDelayOne = Math.round(Math.random() * 300) + 200;
				try {
					Thread.sleep(measuredDelayOne);
				} catch (InterruptedException e) {
				}
				requestPass();
				break;
			case 65545:
				waitingOthers = true;
				chowSelectOpen = false;
				kanSelectOpen = false;
				for (int player = 0; player < 4; player++)
					hasCalled[player] = false;
				// The offered tile returns to the discarder's hand and is selected if nothing else
				// is.
				if (currentSeat == mySeat && mySeat >= 0) {
					hand[handSize++] = claimedTile;
					if (selectedHandIndex < 0)
						selectedHandIndex = handSize - 1;
				}
				claimedTile = 0;
				claimStatus = 0;
				break;
			case 65548:
				debugLog(soundFiles[1]);
				waitingOthers = true;
				chowSelectOpen = false;
				kanSelectOpen = false;
				// Nobody claimed the tile, so it joins the discarder's pile; the turn moves on and
				// one tile is counted off the wall for the next draw.
				exposedMelds[currentSeat][exposedCount[currentSeat]++] =
						claimedTile;
				claimedTile = 0;
				for (int player = 0; player < 4; player++)
					hasCalled[player] = false;
				advanceTurn();
				if (wallCount > 0)
					wallCount--;
				break;
			case 65549:
				for (int i = 0; i < 8; i++)
					incomingTiles[i] = 0;
				// Own draw. The first byte goes into the hand; while the value read is a bonus
				// tile (above 34), the next byte goes into incomingTiles. For example, bytes 37
				// and 12 put 37 in the hand and 12 at the queue head, and code 4 steps then lay 37
				// aside and take 12.
				do {
					idx = data[pos++];
					if (pos == 1) {    // received own handtile
						hand[handSize] = idx;
						if (idx > 0)
							handSize++;
					} else
						incomingTiles[pos - 2] = idx;
				} while (idx > 34);
				if (pos > 1)
					new PollingThread(this, 4, 300)
							.start();
				else
					selectedHandIndex = handSize - 1;
				break;
			case 65550:
				// Another seat's draw that revealed bonus tiles; the replacement sequence is
				// animated with code 5 steps 600 ms apart.
				if (currentSeat == mySeat)
					break;
				for (idx = 0; idx < length; idx++)
					incomingTiles[idx] = data[pos++];
				for (; idx < 8; idx++)
					incomingTiles[idx] = 0;
				new PollingThread(this, 5, 600).start();
				break;
			case 65551:
				claimStatus = 2;
				break;
			case 65552:
				claimStatus = 3;
				break;
			case 65553:
				claimStatus = 4;
				break;
			case 65554:
				claimStatus = 5;
				break;
			case 65555:
				logMessage(messages[30]);
				break;
			case 65556:
				// Penalty notices: the seat index, then the 16-bit points, low byte first. For
				// example, bytes 2, 44, 1 give 44 + 256 = 300 points from seat 2.
				chiType = data[0];
				int punkte = toUnsigned(data[1])
						+ (toUnsigned(data[2]) << 8);
				logMessage(translateWithArg(messages[40], imageNames[chiType],
						punkte + ""));
				break;
			case 65557:
				logMessage(messages[32]);
				break;
			case 65558:
				chiType = data[0];
				punkte = toUnsigned(data[1]) + (toUnsigned(data[2]) << 8);
				logMessage(translateWithArg(messages[41], imageNames[chiType],
						punkte + ""));
				break;
			case 65559:
				logMessage(messages[28]);
				break;
			case 65560:
				chiType = data[0];
				punkte = toUnsigned(data[1]) + (toUnsigned(data[2]) << 8);
				logMessage(translateWithArg(messages[42], imageNames[chiType],
						punkte + ""));
				break;
			case 65561:
				debugLog(soundFiles[4]);
				// The discarder's name is taken before currentSeat switches to the claiming seat,
				// which moves next.
				String naam = imageNames[currentSeat];
				waitingOthers = true;
				chowSelectOpen = false;
				kanSelectOpen = false;
				currentSeat = data[pos++];
				chiType = data[pos++];
				meldData[currentSeat][meldCount[currentSeat]++] =
						256 * 1 + chiType;
				rebuildMelds(currentSeat);
				if (currentSeat == mySeat && mySeat >= 0) {
					hand[handSize++] = claimedTile;
					for (int i = chiType; i < chiType + 3; i++)
						for (int j = handSize - 1; j >= 0; j--)
							if (hand[j] == i) {
								hand[j] = 0;
								break;
							}
					compactHand();
				}
				claimStatus = 0;
				String text = translateWithTwoArgs(messages[33], imageNames[currentSeat],
						tileName(claimedTile), naam);
				claimedTile = 0;
				logMessage(text);
				break;
			case 65562:
				debugLog(soundFiles[4]);
				naam = imageNames[currentSeat];
				waitingOthers = true;
				chowSelectOpen = false;
				kanSelectOpen = false;
				currentSeat = data[pos++];
				meldData[currentSeat][meldCount[currentSeat]++] =
						256 * 3 + claimedTile;
				rebuildMelds(currentSeat);
				if (currentSeat == mySeat && mySeat >= 0) {
					// Pung: the claimed tile never entered the hand, so only the two matching
					// copies are removed.
					int got = 0;
					for (int i = handSize - 1; got < 2 && i >= 0; i--)
						if (hand[i] == claimedTile) {
							hand[i] = 0;
							got++;
						}
					compactHand();
				}
				claimStatus = 0;
				text = translateWithTwoArgs(messages[34], imageNames[currentSeat],
						tileName(claimedTile), naam);
				claimedTile = 0;
				logMessage(text);
				break;
			case 65563:
				debugLog(soundFiles[4]);
				naam = imageNames[currentSeat];
				waitingOthers = true;
				chowSelectOpen = false;
				kanSelectOpen = false;
				currentSeat = data[pos++];
				meldData[currentSeat][meldCount[currentSeat]++] =
						256 * 4 + claimedTile;
				rebuildMelds(currentSeat);
				if (currentSeat == mySeat && mySeat >= 0) {
					int got = 0;
					// Kong: three copies leave the hand, and the kong takes one replacement off
					// the wall.
					for (int i = 0; got < 3; i++)
						if (hand[i] == claimedTile) {
							hand[i] = 0;
							got++;
						}
					compactHand();
				}
				claimStatus = 0;
				text = translateWithTwoArgs(messages[35], imageNames[currentSeat],
						tileName(claimedTile), naam);
				claimedTile = 0;
				logMessage(text);
				if (wallCount > 0)
					wallCount--;
				break;
			case 65564:
			case 65565:
				debugLog(soundFiles[4]);
				chiType = data[pos++];
				// extend a melded pung, or meld a concealed kong
				if (packetType != 65564) {
					for (int i = 0; i < meldCount[currentSeat]; i++)
						if (meldData[currentSeat][i] == 256 * 3 + chiType) {
							meldData[currentSeat][i] += 256;
							break;
						}
					text = translate(messages[38], imageNames[currentSeat]);
				} else {
					text = translate(messages[37], imageNames[currentSeat]);
					meldData[currentSeat][meldCount[currentSeat]++] =
							256 * 5 + chiType;
				}
				rebuildMelds(currentSeat);
				if (currentSeat == mySeat && mySeat >= 0) {
					for (int i = 0; i < handSize; i++)
						if (hand[i] == chiType) {
							hand[i] = 0;
						}
					compactHand();
				}
				logMessage(text);
				if (wallCount > 0)
					wallCount--;
				break;
			case 65566:
				if (length != 0 && data[0] != -2)
					logMessage(messages[160]);
				else
					logMessage(messages[39]);
				break;
			case 65567:
				chowSelectOpen = false;
				kanSelectOpen = false;
				for (int player = 0; player < 4; player++)
					hasCalled[player] = false;
				// Draw: the score view opens with no winner and with scorePending set.
				scoreButtonsOn = true;
				menuItems[1].setEnabled(true);
				currentSeat = -1;
				scorePending = true;
				winnerSeat = -1;
				logMessage("* " + messages[57] + "\n");
				break;
			case 65568:
				debugLog(soundFiles[3]);
				for (int player = 0; player < 4; player++)
					hasCalled[player] = false;
				chowSelectOpen = false;
				kanSelectOpen = false;
				scoreButtonsOn = true;
				menuItems[1].setEnabled(true);
				scorePending = false;
				detailSeat = -1;
				detailScroll = 0;
				// Win result. A winner byte of 128 or more flags a changed decision and carries
				// the seat as the value minus 128. The details follow the same per-seat layout as
				// in parsePacket, and the previous scores are kept in oldScores for the table.
				winnerSeat = toUnsigned(data[pos++]);
				boolean redecided = false;
				if (winnerSeat >= 128) {
					winnerSeat -= 128;
					redecided = true;
				}
				if (claimedTile > 0) {
					// When winning on a discard, the winner's hand receives the tile so the hand
					// is complete in the display.
					if (winnerSeat == mySeat && mySeat >= 0)
						hand[handSize++] = claimedTile;
					logMessage(translateWithTwoArgs(messages[36], imageNames[winnerSeat],
							tileName(claimedTile), imageNames[currentSeat]));
				} else if (!redecided)
					logMessage(translate(messages[135], imageNames[winnerSeat]));
				else
					logMessage(translate(messages[167], imageNames[winnerSeat]));
				currentSeat = -1;
				claimedTile = 0;
				selectedTileIndex = data[pos++];
				for (int player = 0; player < 4; player++) {
					oldScores[player] = playerScores[player];
					for (int i = 0; i < 14; i++) {
						handFlags[player][i] = toUnsigned(data[pos++]);
					}
					handCount[player] = data[pos++];
					for (int i = 0; i < handCount[player]; i++)
						handTiles[player][i] = toUnsigned(data[pos++]);
					for (int i = handCount[player]; i < 40; i++)
						handTiles[player][i] = 0;
					totals[player] = readInt(data, pos);
					penalties[player] = readInt(data, pos + 4);
					pos += 8;
				}
				removeZeroTiles();
				for (int player = 0; player < 4; player++) {
					playerScores[player] = readInt(data, pos);
					pos += 4;
				}
				dealerSeat = toUnsigned(data[pos++]);
				computeDeltas();
				sortTiles();
				break;
			case 65569:
				for (int i = 0; i < 4; i++) hasCalled[i] = false;
				scoreButtonsOn = true;
				menuItems[1].setEnabled(true);
				currentSeat = -1;
				scorePending = false;
				winnerSeat = -1;
				break;
			case 65570:
				idx = toUnsigned(data[pos++]);
				if (idx < 4) hasCalled[idx] = true;
				break;
			case 65571:
				// A kong can be robbed; kongValue is the number shown beside the tile.
				kongFlag = data[pos++];
				if (kongFlag > 0) {
					announceShown = true;
					kongValue = 4;
				} else
					announceShown = false;
				break;
			case 65572:
				announceShown = true;
				idx = data[pos++];
				// This player's own kong can be robbed; one copy of the tile leaves the hand.
				for (int i = handSize - 1; i >= 0; i--)
					if (hand[i] == idx) {
						hand[i] = 0;
						compactHand();
						break;
					}
				break;
			case 65575:
				chiType = data[pos++];
				logMessage(translateWithArg(messages[134], imageNames[chiType],
						playerScores[chiType] + ""));
				scoreShown = true;
				// Game over: saving and loading are disabled; scoreShown shows the popup and the
				// reset button.
				gameState = 2;
				menuItems[1].setEnabled(false);
				menuItems[2].setEnabled(false);
				break;
			case 16843010:
				savedGames = new Vector();
				// Records are a 4-byte identifier followed by name bytes up to a 0 byte. The
				// loop's pos++ skips that terminator. Each stored record keeps the identifier,
				// which load and delete send back.
				for (idx = 0; pos < length; idx++, pos++) {
					byte tmp[] = new byte[length];
					int j;
					for (j = 0; j < 4; j++)
						tmp[j] = data[pos++];
					while (data[pos] != 0)
						tmp[j++] = data[pos++];
					byte record[] = new byte[j];
					for (int k = 0; k < j; k++)
						record[k] = tmp[k];
					savedGames.addElement(record);
				}
				if (savedGames.size() > 0)
					logMessage(translate(messages[139], savedGames.size() + ""));
				break;
		}
		// After the third deal packet, the deal animation starts: code 2 steps every 300 ms.
		if (turnPhase == 3) {
			turnPhase++;
			new PollingThread(this, 2, 300).start();
		}
		updateButtons();
	}

	/**
	 * Compute the payments between the players for the current scoring system
	 */
	private void computeDeltas() {
		// Scoring system 1: each pair of seats settles. The winner takes its total from every
		// other seat; two losers settle the difference between their totals. A payment is doubled
		// when either seat holds the round wind. For example, losers with totals 10 and 6 settle 4
		// points.
		if (scoringSystem == 1) {
			// original chinese scoring
			for (int plus = 0; plus < 4; plus++)
				for (int minus = 0; minus < 4; minus++) {
					if (plus != minus) {
						int factor = 1;
						if ((seatWinds[plus] + 4 - roundWind) % 4 == 0
								|| (seatWinds[minus] + 4 - roundWind) % 4 == 0)
							factor = 2;
						if (plus == winnerSeat)
							scoreDeltas[plus][minus] = totals[plus] * factor;
						else if (minus == winnerSeat)
							scoreDeltas[plus][minus] = -totals[minus] * factor;
						else
							scoreDeltas[plus][minus] = (totals[plus] - totals[minus])
									* factor;
					}
				}
			return;
		}

		// hong kong scoring
		if (winnerSeat < 0)
			return;

		// Scoring system 0 doubles every payment if the winner's entries include code 24, and also
		// for the dealer.
		boolean pao = false;
		for (int i = 0; i < handCount[winnerSeat] && !pao; i++)
			if (handTiles[winnerSeat][i] == 24)
				pao = true;

		int factor;
		int total = totals[winnerSeat];

		// Fan count to base payment: 0, 1, 2, 3 give 1, 2, 4, 8; 4 to 6 give 16; 7 to 9 give 32;
		// more gives 64; the special-hand value 200 gives 128. For example, 5 fans with the dealer
		// paying makes 32.
		if (total <= 3)
			factor = 1 << total;
		else if (total <= 6)
			factor = 16;
		else if (total <= 9)
			factor = 32;
		else if (total != 200)
			factor = 64;
		else
			factor = 128;

		if (total == 0 && pao)
			factor = 0;

		// Only payments to or from the winner are non-zero; losers do not settle among themselves.
		for (int plus = 0; plus < 4; plus++) {
			if (plus != winnerSeat) {
				for (int minus = 0; minus < 4; minus++)
					if (minus == winnerSeat) {
						scoreDeltas[plus][minus] = -factor;
						if (pao || plus == dealerSeat)
							scoreDeltas[plus][minus] *= 2;
					} else
						scoreDeltas[plus][minus] = 0;
			} else // the winner
				for (int minus = 0; minus < 4; minus++)
					if (minus != winnerSeat) {
						scoreDeltas[plus][minus] = factor;
						if (pao || minus == dealerSeat)
							scoreDeltas[plus][minus] *= 2;
					} else
						scoreDeltas[plus][minus] = 0;
		}
	}

	/**
	 * Build the exposed melds for every player
	 */
	private void rebuildMelds(int player) {
		// Expands the seat's meld codes into meldFlags, three entries per meld, with the fourth
		// kong tile as a flag on the middle entry. For this player it also moves the hand right
		// past the melds: a pung plus a chow gives 6 × 27 = 162 px.
		int pos = 0;
		int tile;
		for (int meld = 0; meld < meldCount[player]; meld++) {
			int meldCode = meldData[player][meld];
			tile = meldCode % 256;

			switch (meldCode / 256) {
				case 1: // chow
					for (int j = tile; j < tile + 3; j++)
						meldFlags[player][pos++] = j;
					break;
				case 2: // pair
					for (int j = 0; j < 2; j++)
						meldFlags[player][pos++] = tile;
					break;
				case 3: // pung
					for (int j = 0; j < 3; j++)
						meldFlags[player][pos++] = tile;
					break;
				case 4: // melded kong, fourth tile stacked on the middle one
					for (int j = 0; j < 3; j++)
						meldFlags[player][pos++] = tile + (j == 1 ? 64 : 0);
					break;
				case 5: // concealed kong, hidden tile stacked on the middle one
					for (int j = 0; j < 3; j++)
						meldFlags[player][pos++] = tile + (j == 1 ? 128 : 0);
					break;
			}
		}
		for (int j = pos; j < 14; j++)
			meldFlags[player][j] = 0;
		if (player == mySeat)
			rackOffset = pos * 27;
	}

	/**
	 * Reads four bytes, low byte first, as sign and magnitude: the low 31 bits are the value and
	 * the top bit negates it. For example, bytes 16, 39, 0, 128 give −10000.
	 */
	private int readInt(byte data[], int position) {
		int res = toUnsigned(data[position]) + 256 *
				toUnsigned(data[position + 1]) + 65536 *
				toUnsigned(data[position + 2]) + 16777216 *
				(toUnsigned(data[position + 3]) & 127);
		if (data[position + 3] < 0)
			res *= -1;
		return res;
	}

	/**
	 * Remove empty slots from the hand
	 */
	private void compactHand() {
		// Removes every 0 slot in place and shrinks handSize. The inner loop repeats while a new 0
		// moves into slot i, so runs of zeros are handled. For example, [3,0,0,7] becomes [3,7]
		// with handSize 2.
		for (int i = 0; i < handSize; i++) {
			if (hand[i] < 1)
				do {
					for (int j = i; j < handSize - 1; j++)
						hand[j] = hand[j + 1];
					handSize--;
					hand[handSize] = 0;
				} while (hand[i] < 1 && i < handSize);
		}
	}

	/**
	 * Advance the deal phase and reset the state for a new hand
	 */
	private synchronized void resetHandState() {
		selectedHandIndex = -1;
		handSortOff = false;
		((CheckboxMenuItem) menuItems[4]).setState(true);
		// Counts turnPhase 1, 2, 3 across the three deal packets and restarts at 1 for a new hand.
		// Only the restart clears all per-hand arrays.
		if (turnPhase > 2)
			turnPhase = 1;
		else
			turnPhase++;
		if (turnPhase == 1) {
			rackOffset = 0;
			claimStatus = 0;
			dealPending = false;
			wallCount = 144 - deadWallSize;
			if (!flowersOption)
				wallCount -= 8;
			revealedSeat = -1;
			hand = new int[14];
			handSize = 0;
			discards = new int[4][8];
			discardCount = new int[4];
			exposedMelds = new int[4][24];
			exposedCount = new int[4];
			claimedTile = 0;
			scoreButtonsOn = false;
			menuItems[1].setEnabled(false);
			handTiles = new int[4][40];
			handCount = new int[4];
			handFlags = new int[4][14];
			winnerSeat = -1;
			scorePending = false;
			meldData = new int[4][8];
			meldCount = new int[4];
			meldFlags = new int[4][14];
			totals = new int[4];
			showPenaltyRow = false;
			detailSeat = -1;
			detailScroll = 0;
			hasCalled = new boolean[4];
			waitingOthers = true;
			chowSelectOpen = false;
			kanSelectOpen = false;
			// Observers count one extra step here, so they reach phase 3 one packet earlier.
			if (mySeat < 0)
				turnPhase++;    // observers skip a phase

		}
	}

	/**
	 * Find next player for 4-wind game
	 */
	private void advanceTurn() {
		// The next seat is the one holding the next wind (0, 1, 2, 3, 0 …).
		currentSeat = seatPlayer[(seatWinds[currentSeat] + 1) % 4];
	}

	public int getPreferredWidth() {
		return 400;

	}

	/**
	 * Rates what the offered tile would allow this player, returning the chowMask bits: +2 for two
	 * copies in hand (pung), +4 more for three (kong), +1 for a chow if this player is next after
	 * the discarder, and +8 if the tile completes a winning hand. Suit tiles 1 to 27 form three
	 * runs of nine.
	 */
	protected int countHandValue(int challenge) {
		challenge--; // lowest tile is 0
		int pairCount = 0, points = 0;
		boolean sequences[] = new boolean[4];
		for (int j = 0; j < handSize; j++) {
			int k = hand[j] - 1; // lowest tile is 0
			if (k == challenge)
				pairCount++;
			// Records which neighbours at −2, −1, +1, +2 of the same suit are in hand; a chow
			// needs two adjacent ones. For example, offered tile 14 with 12 and 13 in hand sets
			// positions 0 and 1.
			if (k / 9 == challenge / 9 && challenge < 27) {
				if (k % 9 == challenge % 9 - 2)
					sequences[0] = true;
				else if (k % 9 == challenge % 9 - 1)
					sequences[1] = true;
				else if (k % 9 == challenge % 9 + 1)
					sequences[2] = true;
				else if (k % 9 == challenge % 9 + 2)
					sequences[3] = true;
			}
		}
		if (pairCount >= 2) // ready pung
			points += 2;
		if (pairCount == 3) // ready kong
			points += 4;
		// may chow
		if ((sequences[0] && sequences[1] || sequences[1] && sequences[2]
				|| sequences[2] && sequences[3])
				&& (seatWinds[currentSeat] + 1) % 4 == seatWinds[mySeat])
			points++;

		// try the tile in the hand for mahjongg
		hand[handSize++] = challenge + 1;
		if (checkWinningHand()) // sets plus pair
			points += 8;
		else if (isSevenPairs()) // seven pairs or thirteen orphans
			points += 8;
		hand[--handSize] = 0;
		return points;
	}

	/**
	 * Sorts the first handSize entries ascending by repeated neighbour swaps.
	 */
	private void sortArray(int hand2[], int handSize) {
		for (int i = handSize - 1; i >= 1; i--)
			for (int j = 0; j < i; j++)
				if (hand2[j] > hand2[j + 1]) {
					int k = hand2[j];
					hand2[j] = hand2[j + 1];
					hand2[j + 1] = k;
				}
	}

	/**
	 * Tests a closed 14-tile hand without melds for seven pairs, or for a hand of one each of
	 * codes 28 to 34 in the top seven sorted places plus terminals 1, 9, 10, 18, 19, 27 with one
	 * of them doubled. A sorted copy is used so the hand's order is unchanged.
	 */
	private boolean isSevenPairs() {
		if (meldCount[mySeat] > 0 || handSize != 14)
			return false; // only without melds

		int pairs[] = new int[14];
		System.arraycopy(hand, 0, pairs, 0, 14);
		sortArray(pairs, 14);

		// seven pairs
		int i;
		for (i = 0; i < 7; i++)
			if (pairs[i * 2] != pairs[i * 2 + 1])
				break;
		if (i == 7) return true;

		// thirteen orphans: all winds and dragons at the end
		for (i = 13; i > 6; i--)
			if (pairs[i] != i + 21)
				return false;

		// look for the pair, otherwise fail
		for (i = 0; i < 6; i++)
			if (pairs[i] == pairs[i + 1])
				break;
		if (i == 6) return false;

		// remaining tiles must be the terminals
		int j = 0;
		for (int k = 0; k < 7; k++)
			if (k != i) pairs[j++] = pairs[k];
		if (pairs[0] != 1 || pairs[1] != 9 || pairs[2] != 10 ||
				pairs[3] != 18 || pairs[4] != 19 || pairs[5] != 27)
			return false;
		return true;
	}

	/**
	 * Resets the set counter and starts the recursive search on the hand.
	 */
	private boolean checkWinningHand() {
		meldCounter = 0;
		return checkSets(hand);
	}

	/**
	 * Backtracking search: takes the first tile still present and tries to remove a chow starting
	 * there (ranks 1 to 7), then a pair, then a pung, from a copy. It recurses on what remains.
	 * Success is an empty remainder where the sets found plus this player's melds make four; pairs
	 * are not counted as sets.
	 */
	private boolean checkSets(int hand[]) {
		for (int i = 0; i < handSize; i++) {
			if (hand[i] <= 0)
				continue;
			int val = hand[i];

			for (int j = 0; j < 3; j++) {
				int exists = 0;
				int tmp[] = new int[14];
				for (int k = 0; k < handSize; k++)
					tmp[k] = hand[k];

				int cnt = 0;
				if (j == 0) { // check for chow
					// A chow starts only at tile codes below 26 and ranks 1 to 7, so the run stays
					// within one suit; for example, rank 8 would need a rank 10.
					if (hand[i] < 26 && ((hand[i] - 1) % 9) + 1 < 8)
						for (int k = 0; k < 3; k++)
							for (int l = handSize - 1; l >= 0; l--)
								if (tmp[l] == val + k) {
									cnt++;
									tmp[l] = 0;
									break;
								}
					if (cnt == 3)
						exists = 1;
				} else {
					for (int k = handSize - 1; k >= 0 && cnt < j + 1; k--)
						if (tmp[k] == val) {
							cnt++;
							tmp[k] = 0;
						}
					if (cnt == j + 1)
						exists = 1;
				}

				if (exists != 0) {
					if (j != 1) meldCounter++; // a pair is not counted as a set
					exists = 0;
					for (int k = 0; k < handSize; k++)
						if (tmp[k] > 0) {
							exists = 1;
							if (checkSets(tmp)) {
								return true;
							}

							break;
						}
					// meldCounter is shared across the recursion and is decremented again on
					// failure, so each branch sees the sets found along its own path.
					if (exists == 0 && meldCounter + meldCount[mySeat] == 4)
						return true;

					if (j != 1) meldCounter--;
				}
			}
		}
		return false;
	}

	/**
	 * Reloads texts for the given language and relabels all controls.
	 */
	public void requestRepaint(int type) {
		loadStrings(type);
	}

	/**
	 * Applies a menu check box change. Checking sort hand resorts at once; unchecking only stops
	 * later sorting.
	 */
	public synchronized void itemStateChanged(ItemEvent e) {
		if (e != null) {
			int state = e.getStateChange();
			String command =
					((MenuItem) e.getSource()).getActionCommand();
			if (command.equalsIgnoreCase("SmartDiscard")) {
				smartDiscard = !(state == ItemEvent.SELECTED);
			} else if (command.equalsIgnoreCase("sortHand")) {
				handSortOff = !(state == ItemEvent.SELECTED);
				if (state == ItemEvent.SELECTED) {
					sortHand();
					repaint();
				}
			} else if (command.equalsIgnoreCase("contclick"))
				rightClickSkip = state == ItemEvent.SELECTED;
			else if (command.equalsIgnoreCase("autoPass"))
				autoPass = state == ItemEvent.SELECTED;
			else if (command.equalsIgnoreCase("autoButtons"))
				autoButtons = state == ItemEvent.SELECTED;
		}
	}

	/**
	 * Handles button clicks (the event id is the button id) and the save, load and delete menu
	 * commands. A null event only repaints.
	 */
	public synchronized void actionPerformed(ActionEvent event) {
		if (event == null)
			repaint();
		else if (event.getActionCommand().equalsIgnoreCase("click")) {
			switch (event.getID()) {
				case 13:
					// load dialog button pressed; is a savegame selected?
					if (selectedSave >= 0 && selectedSave
							< savedGames.size()) {
						byte pk[] = (byte[]) savedGames.elementAt(selectedSave);
						if (loadDialogOpen)
							sendPacket(16843011, pk, 4);
						else if (deleteDialogOpen)
							sendPacket(16843012, pk, 4);
					} else {
						logMessage(messages[146]);
						return; // load/delete dialog stays open
					}
				// Cancel, and also the end of a successful OK, which falls through here to close
				// the dialog.
				case 14:
					loadDialogOpen = false;
					deleteDialogOpen = false;
					updateButtons();
					break;

				case 1:
					if (mySeat < 0)
						sendCommand("join");
					else
						sendCommand("start");
					break;
				case 2:
					playerReady = true;
					sendOptions();
					break;
				case 3:
					if (gameState == 1) {
						if (claimedTile == 0) {
							if (selectedHandIndex >= 0)
								discardSelected();
						} else if (mySeat >= 0) {
							if (currentSeat != mySeat) {
								claimStatus = 1;
								requestPass();
							} else {
								requestMeld();
							}
						}
					}
					break;
				case 4:
					if (gameState == 1) {
						byte[] pk;
						chowChoices = new Vector(1, 1);
						waitingOthers = true;
						// Only suit tiles can form a chow. Candidate lowest tiles run from the
						// offered rank − 2 to the offered rank, clipped to ranks 1 to 7 in the
						// same suit; each candidate needs its other two tiles in hand. For
						// example, 5 offered with 3, 4, 6 held gives choices 3 and 4.
						if (claimedTile > 0 && claimedTile < 28) {
							int c = (claimedTile - 1) / 9;
							int low = (claimedTile - 1) % 9 + 1 - 2;
							int high = low + 2;
							if (low < 1) low = 1;
							if (high > 7) high = 7;
							low = c * 9 + low;
							high = c * 9 + high;
							for (int j = low; j <= high; j++) {
								int mask = 0;
								for (int i = j; i < j + 3; i++) {
									if (i == claimedTile) continue;
									for (int k = 0; k < handSize; k++)
										if (hand[k] == i) {
											mask++;
											break;
										}
								}
								if (mask == 2)
									chowChoices.addElement(new Integer(j));
							}
						}
						// No choice still sends 0 so the server gets an answer; a single choice is
						// sent without showing the popup.
						if (chowChoices.size() == 0) {
							chowChoices = null;
							pk = new byte[1];
							pk[0] = 0;
							sendPacket(131087, pk, 1);
							return;
						} else if (chowChoices.size() == 1) {
							// automatically choose from the only choice
							pk = new byte[1];
							pk[0] = ((Integer) chowChoices
									.elementAt(0)).byteValue();
							sendPacket(131087, pk, 1);
							chowChoices = null;
							return;
						} else {
							chowSelectOpen = true;
							updateButtons();
						}
					}
					break;
				case 5:
					waitingOthers = true;
					if (gameState == 1)
						sendPacket(131088, null, 0);
					break;
				case 6:
					if (gameState == 1) {
						if (currentSeat == mySeat) {
							// concealed kongs in the hand and pungs that can be extended
							kanChoices = new Vector(1, 1);

							// On the player's own turn, a kong is possible with four copies in
							// hand or by adding a held copy to an existing pung meld. Out of turn
							// the button claims the offered tile for a kong.
							for (int i = 1; i < 35; i++) {
								int mask = 0;
								for (int j = 0; j < handSize; j++)
									if (hand[j] == i) mask++;
								if (mask == 4) // hand tiles
									kanChoices.addElement(new Integer(i));
							}

							for (int i = 0; i < meldCount[mySeat]; i++) {
								int tmp = meldData[mySeat][i];
								if (tmp / 256 == 3) { // a pung marked earlier
									tmp %= 256;
									for (int j = 0; j < handSize; j++)
										if (hand[j] == tmp) {
											kanChoices.addElement(new Integer(tmp));
											break;
										}
								}
							}

							byte pk[];

							if (kanChoices.size() == 0) {
								kanChoices = null;
								logMessage(messages[28]);
								return;
							} else if (kanChoices.size() == 1) {
								// automatically choose from the only choice
								pk = new byte[1];
								pk[0] = ((Integer) kanChoices
										.elementAt(0)).byteValue();
								sendPacket(131083, pk, 1);
								kanChoices = null;
								return;
							} else {
								kanSelectOpen = true;
								updateButtons();
							}
						} else {
							waitingOthers = true;
							sendPacket(131089, null, 0);
						}
					}
					break;
				case 7:
					waitingOthers = true;
					if (gameState == 1)
						sendPacket(131090, null, 0);
					break;
				case 9:
					if (gameState == 1) {
						kanSelectOpen = false;
						kanChoices = null;
						chowSelectOpen = false;
						chowChoices = null;
						updateButtons();
					}
					break;
				case 10:
					if (gameState == 1) {
						announceShown = false;
						kongFlag = 0;
						kongValue = 0;
						updateButtons();
						sendPacket(131109, null, 0);
					}
					break;
				case 11:
					if (gameState == 1) {
						announceShown = false;
						kongFlag = 0;
						kongValue = 0;
						updateButtons();
						sendPacket(131110, null, 0);
					}
					break;
				case 12:
					if (gameState != 1) {
						sendCommand("reset");
					}
					break;
				case 99:
					detailSeat = -1;
					detailScroll = 0;
					updateButtons();
					break;
				case 100:
				case 101:
				case 102:
				case 103:
					int idx;
					// Button 100 + i names the i-th seat counted from this player's wind. Since
					// 100 is a multiple of 4, (idx + id) % 4 equals (idx + i) % 4 and matches the
					// labels.
					idx = seatWinds[0];
					if (mySeat > 0)
						idx = seatWinds[mySeat];
					detailSeat = seatPlayer[(idx + event.getID())
							% 4];
					detailScroll = 0;
					updateButtons();
					break;
				case 104:
					if (gameState == 1) {
						sendPacket(131106, null, 0);
					}
					break;
				case 200:
				case 201:
				case 202:
				case 203:
					// Join commands carry a 1-based seat number.
					sendCommand("join " + (seatPlayer[event.getID()
							- 200] + 1));
					break;
			}
		} else if (event.getActionCommand().equalsIgnoreCase("SaveGame")) {
			// request saving game: is the game at a suitable point?
			if (!scoreButtonsOn || gameState != 1 &&
					gameState != 3)
				logMessage(messages[140]); // no, inform user
			else {
				sendPacket(16843009, null, 0);
				logMessage(messages[142]);
			}
		} else if (event.getActionCommand().equalsIgnoreCase("LoadGame")) {
			// loading only works while no game is running
			if (gameState != 0)
				logMessage(messages[141]);
			else {
				saveScrollOffset = 0;
				selectedSave = 0;
				loadDialogOpen = true;
				updateButtons();
			}
		} else if (event.getActionCommand().equalsIgnoreCase("DeleteGame")) {
			// delete a saved game from the server
			saveScrollOffset = 0;
			selectedSave = -1;
			deleteDialogOpen = true;
			updateButtons();
		}
	}

	/**
	 * Sends the options in 6 bytes: ready, flags (1 penalty, 2 special hands, 4 flowers), the
	 * limit as two bytes with the high byte first, fans level and scoring system. For example, a
	 * limit of 3000 is sent as 11 and 184.
	 */
	private void sendOptions() {
		byte pk[] = new byte[6];
		int j = 0;

		byte flags = (byte) 0;
		if (penaltyOption)
			flags |= 1;
		if (specialHandsOption)
			flags |= 2;
		if (flowersOption)
			flags |= 4;

		pk[j++] = (byte) (playerReady ? 1 : 0);
		pk[j++] = flags;
		pk[j++] = (byte) (scoreLimit >> 8);
		pk[j++] = ((byte) (scoreLimit & 255));
		pk[j++] = ((byte) fansLevel);
		pk[j++] = (byte) scoringSystem;

		sendPacket(131073, pk, j);
	}

	/**
	 * Load the texts for the given language
	 */
	private void loadStrings(int language) {
		// Languages above 1 come from LanguageResources, with English as the fallback. In that
		// case no case of the switch matches and the loaded table stays. Every table must have at
		// least 208 entries, because indices up to 207 are read.
		if (language > 1) { // various international strings
			try {
				LanguageResources lr = new LanguageResources("mahjongg", language);
				messages = lr.getStrings();
			} catch (Exception e) {
				language = 1;
			}
		}
		switch (language) {
			case 0:    // german language
				messages = new String[]{
						"Einsteigen", "Start", "Grafiken werden vorbereitet...",
						"Daten werden geladen...", "OK", "Bitte Optionen einstellen:",
						"Vor dem Spiel mu\u00df %1 noch die Optionen einstellen.", "Optionen",
						"Strafe f\u00fcr falsches Rufen", "Spezialh\u00e4nde erlaubt",
						"Mit Blumen und Jahreszeiten", "Limit:", "W\u00e4hle deinen Platzwind:",
						"Sitzreihenfolge wird bestimmt...", "frei", "weiter", "ablegen",
						"Chi", "Pong", "Kan", "Mahjongg", "R\u00f6ntgen", "Zur\u00fcck", "Osten",
						"S\u00fcden", "Westen", "Norden", "Abbruch",
						"* Kein Kan m\u00f6glich!\n", "Kan ausw\u00e4hlen:", "* Kein Chi m\u00f6glich!\n",
						"Chi ausw\u00e4hlen:", "* Kein Pong m\u00f6glich!\n", "* %1 ruft %2 von %3 zum Chi\n",
						"* %1 ruft %2 von %3 zum Pong\n", "* %1 ruft %2 von %3 zum Kan\n",
						"* %1 ruft %2 von %3 zum Mahjongg\n", "* %1 meldet einen halbverdeckten Kan\n",
						"* %1 meldet einen offenen Kan\n", "* Du kannst kein Mahjongg rufen!\n",
						"* %1 ruft unerlaubt Chi und zahlt %2 Punkte Strafe\n",
						"* %1 ruft unerlaubt Pong und zahlt %2 Punkte Strafe\n",
						"* %1 ruft unerlaubt Kan und zahlt %2 Punkte Strafe\n", "Ostrunde", "S\u00fcdrunde",
						"Westrunde", "Nordrunde", "%1. Spieler", "%1. Hand", "Mauer: %1", "%1 rufen?",
						"Warte auf Mitspieler...", "Chi gerufen...", "Pong gerufen...", "Kan gerufen...",
						"Mahjongg gerufen...", "%1 abgelegt...", "Die Hand endet unentschieden", "Punktwertung",
						"Punkte bisher:", "Punkte f\u00fcr Hand:", "Gesamt:", "Strafpunkte:",
						"Neue Punkte:", "Abbruch der Hand wegen ung\u00fcltigem Mahjongg-Ruf",
						"%1 macht Mahjongg:", "Offene Figuren:", "Verdeckte Figuren:",
						"Blumen und Jahreszeiten:", "Wertung f\u00fcr %1:", "Mahjongg",
						"Offener Pong aus Mittelziegeln", "Verdeckter Pong aus Mittelziegeln", "Offener Pong aus Randziegeln",
						"Verdeckter Pong aus Randziegeln", "Offener Pong aus Drachen", "Verdeckter Pong aus Drachen",
						"Offener Pong aus Winden", "Verdeckter Pong aus Winden", "Offener Kan aus Mittelziegeln",
						"Halbverdeckter Kan aus Mittelziegeln", "Offener Kan aus Randziegeln",
						"Halbverdeckter Kan aus Randziegeln", "Offener Kan aus Drachen",
						"Halbverdeckter Kan aus Drachen", "Offener Kan aus Winden", "Halbverdeckter Kan aus Winden",
						"Paar aus Drachen", "Paar aus Platzwinden", "Paar aus Rundenwinden",
						"Jahreszeitenziegel", "Blumenziegel", "Nur Chis",
						"Mahjongg mit selbstgezogenem Ziegel", "Schlu\u00dfziegel vervollst\u00e4ndigt Schlu\u00dfpaar",
						"Schlu\u00dfziegel einzig m\u00f6glicher Ziegel f\u00fcr Chi", "Pong aus Drachen",
						"Pong aus Winden", "Pong aus Platzwinden", "Pong aus Rundenwinden",
						"Pong aus Platz- und Rundenwinden", "Kan", "Kan aus Drachen",
						"Kan aus Winden", "Kan aus Platzwinden", "Kan aus Rundenwinden",
						"Kan aus Platz- und Rundenwinden", "Verdeckte Hand",
						"Vollst\u00e4ndig verdeckte Hand", "Nur Pongs oder Kans plus Schlu\u00dfpaar", "Nur Trumpf",
						"Unreines Farbenspiel / Saubere Hand", "Reines Farbenspiel / Reine Hand",
						"Schlu\u00dfziegel letzter Ziegel von der Mauer", "Schlu\u00dfziegel letzter abgelegter Ziegel",
						"Schlu\u00dfziegel von der toten Mauer", "Beraubung des Kan",
						"Jahreszeitenziegel des Platzwindes", "Jahreszeitenziegel des Rundenwindes",
						"Alle 4 Jahreszeitenziegel", "Blumenziegel des Platzwindes",
						"Blumenziegel des Rundenwindes", "Alle 4 Blumenziegel",
						"Blumenstrau\u00df", "Total", "Total (Limit erreicht)",
						"Der Kan kann beraubt werden...", "Kan berauben und Mahjongg rufen?",
						"Ja", "Nein", "Zur\u00fccksetzen",
						"* Herzlichen Willkommen bei Mahjongg\n" +
								"  F\u00fcr Einsteiger empfiehlt sich die Lekt\u00fcre von www.tile-rules.example\n",
						"Das Spiel ist beendet", "Markierten Ziegel ablegen",
						"* %1 gewinnt die Mahjongg-Partie mit %2 Punkten\n",
						"* %1 macht Mahjongg mit selbstgezogenem Ziegel\n",
						"* Eine neue Mahjongg-Hand wird gestartet: %1," +
								" %2 ist Osten.\n",
						"Spiel speichern", "Spiel laden...", "* Du hast %1 gespeicherte Spiele\n",
						"* Speichern einer Partie ist nur w\u00e4hrend der Punktwertung" +
								" einer laufenden Partie m\u00f6glich.\n",
						"* Laden eines Spiels nur in R\u00e4umen mit zur\u00fcckgesetzten Spielen.\n",
						"* Aktueller Spielstand wird gespeichert.\n", "Spielstand laden:", "Welcher Spielstand soll gel\u00f6scht werden?",
						"Spiel l\u00f6schen...", "* Kein Spielstand ausgew\u00e4hlt.\n",
						"Zahlen", "Bambus", "Kreise", "Roter Drache", "Gr\u00fcner Drache", "Weisser Drache", "Ostwind", "S\u00fcdwind", "Westwind", "Nordwind",
						"Hand sortieren", "Weiter mit Rechtsklick", "Handziegel werden verteilt...", "* Nicht genug Fans um Mahjongg zu rufen\n", "eingeben",
						"Automatisch Passen", "Nur m\u00f6gliche Buttons aktiv", "Spielen", "Spezialhand: Himmelsgewinn", "Spezialhand: Erdgewinn",
						"* %1 entscheidet sich um und ruft den Ziegel zum Mahjongg\n", "", "Spezialhand:", "Spezialhand: Neun Laternen (Handspiel)", "Spezialhand: Neun Laternen", "Spezialhand: Flush",
						"Spezialhand: Royal Flush", "Spezialhand: Gr\u00fcne Hand", "Spezialhand: Himmelsleiter", "Spezialhand: Sich windende Schlange", "Spezialhand: Vier-Kan-Spiel (Farbspiel)",
						"Spezialhand: Die Zwillinge der Erde (Farbspiel)", "Spezialhand: 13 Wunder", "Spezialhand: Die Zwillinge des Himmels (mit Ecksteinen)", "Spezialhand: Die Zwillinge des Himmels (ohne Ecksteinen)", "Spezialhand: Spiel der mittleren Linie",
						"Spezialhand: Kopf- und Schwanz-Spiel", "Spezialhand: Vierfreudenspiel (rein)", "Spezialhand: Vierfreudenspiel (unrein)", "Spezialhand: Die drei grossen Gelehrten", "Spezialhand: Die Zwillinge der Erde (Mischspiel)",
						"Spezialhand: Himmelsleiter", "Spezialhand: Vier-Kan-Spiel (Mischspiel)", "Spezialhand: Himmelsgewinn", "Spezialhand: Erdgewinn", "Spezialhand: Vier Kans", "Spezialhand: Nur Randziegelpongs/kans + Randziegelpaar",
						"Spezialhand: Versteckter Schatz", "Spezialhand: 7 Zwillinge", "Spezialhand: Rubin-Drachen", "Spezialhand: Jade-Drachen", "Spezialhand: Perlen-Drachen",
						"", "2 Drachenpong/kan", "2 Drachenpong/kan + Drachenpaar", "3 Drachenpong/kan", "Keine Blumen/Jahreszeiten", "Nur Drachen und Winde", "1 Drachenpong/kan", "Hong Kong Punktesystem", "Original chinesisches Punktesystem"
				};
				break;
			case 1:    // English
				messages = new String[]{
						"Join", "Start", "Preparing images...",
						"Loading graphics...", "OK", "Please check the game options:",
						"Before the game can start, %1 has to set the options.", "Options",
						"Penalty for false claims", "Special hands allowed", "Use Season Tiles",
						"Limit:", "Choose your own wind:",
						"Player's seats are being determined...", "free", "Skip", "Discard",
						"Chow", "Pung", "Kong", "Mahjongg", "X-Ray", "ReCall", "East", "South",
						"West", "North", "Cancel",
						"* Kong not possible!\n", "Choose Kong:",
						"* Chow not possible!\n", "Choose Chow:", "* Pung not possible!\n",
						"* %1 claims %2 from %3 for Chow\n", "* %1 claims %2 from %3 for Pung\n",
						"* %1 claims %2 from %3 for Kong\n", "* %1 claims %2 from %3 and declares Mahjongg\n",
						"* %1 melds concealed Kong\n", "* %1 melds Kong\n",
						"* You cannot declare out!\n", "* %1 claims wrong Chow and pays %2\n", "* %1 claims wrong Pung und pays %2\n", "* %1 claims wrong Kong and pays %2\n",
						"East round", "South round", "West round", "North round",
						"Player %1", "Hand %1", "Wall: %1", "Claim %1?", "Waiting for other players...",
						"Chow declared...", "Pung declared...", "Kong declared...", "Mahjongg declared...",
						"%1 discarded...", "Hand ends in a draw", "Total points", "Old score:",
						"Tile points:", "Total:", "Penalties:", "New score:",
						"Hand abandoned due to false declaration of Mahjongg", "%1 declared Mahjongg:",
						"Melded:", "Concealed:", "Flowers and Seasons:", "Scoring for %1:",
						"Mahjongg", "Melded Pung of Simples", "Concealed Pung of Simples", "Melded Pung of Terminals", "Concealed Pung of Terminals", "Melded Pung of Dragons",
						"Concealed Pung of Dragons", "Melded Pung of Winds", "Concealed Pung of Winds", "Melded Kong of Simples",
						"Concealed Kong of Simples", "Melded Kong of Terminals", "Concealed Kong of Terminals",
						"Melded Kong of Dragons", "Concealed Kong of Dragons", "Melded Kong of Winds", "Concealed Kong of Winds",
						"Pair of Dragons", "Pair of own Wind", "Pair of Wind of the Round",
						"Flower", "Season", "Only Chows", "Self-drawn last tile", "Out on a pair",
						"Out on a one-chance Chow", "Pung of Dragons", "Pung of Winds",
						"Pung of own Wind", "Pung of Wind of the round", "Pung of Double Wind",
						"Kong", "Kong of Dragons", "Kong of Winds", "Kong of own Wind",
						"Kong of Wind of the round", "Kong of Double Wind", "Concealed Hand",
						"Fully concealed Hand", "Pung Hand", "All Terminals and Honors",
						"One suit and Honors", "One suit only", "Out on the last tile of the Wall",
						"Out on the last discard", "Out on a supplement tile", "Out by Robbing the Kong", "Flower of own Wind",
						"Flower of Wind of the round", "All Flowers", "Season of own Wind",
						"Season of Wind of the round", "All Seasons", "All Flowers and Seasons", "Total",
						"Total (Limit applied)", "Kong can be robbed...",
						"Rob the Kong and declare out?", "Yes", "No", "Reset",
						"* Welcome to Mahjongg\n" +
								"  If you are new to this game, please refer to www.tile-guide.example\n" +
								"  for a rules overview\n",
						"Game Over", "Discard selected tile", "* %1 wins the game of Mahjongg having %2 points\n", "* %1 declares Mahjongg with self-drawn tile\n",
						"* A new Mahjongg hand begins: %1, %2 is East.\n",
						"Save this game", "Load a game...",
						"* You have %1 saved games\n",
						"* Saving games only applicable in scoring table between hands\n",
						"* Games can only be loaded in rooms with resetted games.\n",
						"* Game is being saved.\n", "Load a game:", "Which game should be deleted?",
						"Delete a game...", "* You did not select a game.\n",
						"Character", "Bamboo", "Dots", "Red Dragon", "Green Dragon",
						"White Dragon", "East Wind", "South Wind", "West Wind", "North Wind",
						"Sort Hand", "Skip on right click",
						"Tiles are being dealt...", "* Not enough fans to call mahjongg\n", "enter", "Automatically pass", "Enable only possible buttons", "Sit",
						"Special hand: Himmelsgewinn", "Special hand: Erdgewinn",
						"* %1 redecided to claim this tile to call Mahjongg\n",
						"", "Special hand:", "Special hand: Nine Connected Sons(hand)", "Special hand: Nine Connected Sons", "Special hand: Flush", "Special hand: Royal Flush", "Special hand: Jade Dragon",
						"Special hand: Stairs To Heaven", "Special hand: Winding Snake", "Special hand: Four Kongs (pure suite)", "Special hand: Twins Of Earth (pure suite)",
						"Special hand: Unique Wonders", "Special hand: Twins Of Heaven (incl. terminals)",
						"Special hand: Twins Of Heaven (without terminals)", "Special hand: Spiel der mittleren Linie", "Special hand: All Terminals",
						"Special hand: All Honors (pure)", "Special hand: All Honors (not pure)", "Special hand: Big Three Dragons",
						"Special hand: Twins Of Earth (mixed suite)", "Special hand: Stairs To Heaven", "Special hand: Four Kongs (mixed suite)",
						"Special hand: Heavenly Hand", "Special hand: Earthly Hand", "Special hand: Four kongs", "Special hand: Only terminal pongs/kongs", "Special hand: Hidden Treasure",
						"Special hand: Seven twins", "Special hand: Ruby dragon", "Special hand: Jade dragon", "Special hand: Pearl dravon",
						"", "2 Pungs/Kongs of Dragons", "2 Pungs/Kongs of Dragons and a Pair of Dragons", "3 Pungs/Kongs of Dragons", "No Flowers, no Seasons", "Only Wragons and Winds", "1 Pung/Kong of Dragons",
						"Hong Kong scoring", "Original chinese scoring"
				};
				break;
		}
		// Relabels every control from the new table; buttonPanel must already exist, so this
		// cannot run before the constructor.
		buttonPanel.suspendEvents();
		buttonPanel.setLabel(2, messages[4]);
		buttonPanel.setLabel(4, messages[17]);
		buttonPanel.setLabel(5, messages[18]);
		buttonPanel.setLabel(6, messages[19]);
		buttonPanel.setLabel(7, messages[20]);
		buttonPanel.setLabel(8, messages[21]);
		buttonPanel.setLabel(9, messages[27]);
		buttonPanel.setLabel(10, messages[128]);
		buttonPanel.setLabel(11, messages[129]);
		buttonPanel.setLabel(12, messages[130]);
		for (int seat = 0; seat < 4; seat++)
			buttonPanel.setLabel(200 + seat, messages[164]);

		dialogButtons.setLabel(13, messages[4]);
		dialogButtons.setLabel(14, messages[27]);
		scoreButtons.setLabel(99, messages[124]);
		scoreButtons.setLabel(104, messages[4]);

		menuItems[0].setLabel(messages[133]);
		menuItems[1].setLabel(messages[137]);
		menuItems[2].setLabel(messages[138]);
		menuItems[3].setLabel(messages[145]);
		menuItems[4].setLabel(messages[157]);
		menuItems[5].setLabel(messages[158]);
		menuItems[6].setLabel(messages[162]);
		menuItems[7].setLabel(messages[163]);
		updateButtons();
	}

	public Menu getMenu() {
		final Menu menu = new Menu("Mahjongg");
		menu.add(menuItems[1]);
		menu.add(menuItems[2]);
		menu.add(menuItems[3]);
		menu.addSeparator();
		menu.add(menuItems[0]);
		menu.add(menuItems[5]);
		menu.add(menuItems[4]);
		menu.add(menuItems[6]);
		menu.add(menuItems[7]);
		return (menu);
	}

	/**
	 * Edits the custom limit: digits are appended while the text stays under 5 characters and its
	 * value at most 65535, the largest value the two limit bytes in sendOptions can carry.
	 * Backspace (8) deletes and Enter (10) finishes.
	 */
	public void onKeyPressed(KeyEvent ev) {
		if (limitEditing == 0)
			return;

		char key = ev.getKeyChar();
		if (key >= 48 && key <= 57) {
			if (limitText.length() < 5 && Integer.parseInt(limitText + key) <= 65535) {
				limitText = limitText + key;
			}
			ev.consume();
			repaint();
		} else if (key == 8) {
			if (limitText.length() > 1)
				limitText = limitText.substring(0, limitText.length() -
						1);
			else
				limitText = "";
			ev.consume();
			repaint();
		} else if (key == 10) {
			finishLimitEdit();
			ev.consume();
			repaint();
		}
	}

	/**
	 * Sort the hand unless the player arranged it manually
	 */
	private void sortHand() {
		// Moves each code from 1 to 42, in order, to the front of the unsorted part; zeros are
		// left at the end. For example, [7,0,3,7] becomes [3,7,7,0].
		if (!handSortOff) {
			int pos = 0;
			for (int tile = 1; tile < 43; tile++)
				for (int i = pos; i < 14; i++)
					if (hand[i] == tile) {
						hand[i] = hand[pos];
						hand[pos++] = tile;
					}
		}
	}

	private void startLimitEdit() {
		limitEditing = 1;
		if (limitText == null)
			limitText = "";
		repaint();
	}

	/**
	 * An empty field means no limit. Preset values clear limitText so the preset checkbox shows
	 * instead of the field. The options are sent even if the value did not change.
	 */
	private void finishLimitEdit() {
		limitEditing = 0;
		if (limitText.length() == 0)
			scoreLimit = 0;
		else
			scoreLimit = Integer.parseInt(limitText);
		if (scoreLimit == 0 || scoreLimit == 1000 || scoreLimit == 5000
				|| scoreLimit == 3000)
			limitText = null;
		sendOptions();
		repaint();
	}

	private void commitLimit() {
		if (limitEditing == 1)
			finishLimitEdit();
	}

	/**
	 * Two loading phases share one 400-px bar: first the loaded files against the file count, then
	 * the prepared tiles against 168. For example, 84 tiles draw 200 px.
	 */
	private void paintLoading(Graphics g, Canvas canvas) {
		int loadWidth;
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, canvas);
			g.drawImage(logoImage,
					(600 - logoImage.getWidth(null)) / 2 + logoOffsetX,
					50 + logoOffsetY, canvas);
		} else {
			g.setColor(new Color(67, 100, 74));
			g.fillRect(0, 0, 600, 400);
		}
		g.setFont(titleFont);
		if (!imagesLoaded) {
			int width = g.getFontMetrics().stringWidth(messages[3]);
			g.setColor(Color.yellow);
			g.drawString(messages[3], 300 - width / 2, 200);
			loadWidth = loadedSteps * 400 / loadTotal;
		} else {
			int width = g.getFontMetrics().stringWidth(messages[2]);
			g.setColor(Color.yellow);
			g.drawString(messages[2], 300 - width / 2, 200);
			loadWidth = tilesLoaded * 400 / 168;
		}
		g.fill3DRect(96, 250, 408, 30, true);
		g.draw3DRect(100, 254, loadWidth, 22, false);
		g.setColor(Color.black);
		g.fillRect(101, 255, loadWidth - 2, 20);
	}

	/**
	 * Draw the names (and markers of joined players)
	 */
	private void paintPlayerNames(Graphics g, Canvas canvas) {
		Graphics dc = g.create();
		dc.setFont(serifFont);
		for (int i = 0; i < 4; i++) {
			dc.setColor(greenFelt);
			dc.fillRect(10 + i * 120, 368, 115, 22);
			String name;
			try {
				// "****" marks a free seat; it is drawn in red as a "free" label with the 1-based
				// seat number. A missing name draws as empty text.
				if (imageNames[i].equals("****")) {
					dc.setColor(Color.red);
					name = translate(messages[14], i + 1 + "");
				} else {
					dc.setColor(Color.black);
					name = imageNames[i];
				}
			} catch (Exception ex) {
				name = "";
			}
			dc.drawString(name, 68 + i * 120
					- dc.getFontMetrics().stringWidth(name) / 2, 384);
			if (hasDeclared[i] && dealPending)
				g.drawImage(claimedMarkImage, i * 120 + 115, 376, canvas);
		}
		dc.dispose();
	}

	private void paintClaimSeats(Graphics g, Canvas canvas) {
		g.setColor(Color.yellow);
		g.setFont(boldSerifFont);
		if (mySeat >= 0) {
			int seatsX = 220;
			int seatsY = 200;
			g.drawString(messages[12], 300
					- g.getFontMetrics().stringWidth(messages[12]) / 2,
					185);
			g.drawRect(seatsX, seatsY, 160, 66);
			for (int idx = 0; idx < 4; idx++) {
				if (revealedSeat != idx)
					g.drawImage(tileBackImages[0],
							seatsX + idx * 30 + 20, seatsY + 10, canvas);
				else {
					g.drawImage(tileFrameImages[0],
							seatsX + idx * 30 + 20, seatsY + 10, canvas);
					g.drawImage(tileImages[seatWinds[mySeat] + 30][0],
							seatsX + idx * 30 + 21, seatsY + 11, canvas);
				}
			}
		} else
			g.drawString(messages[13], 300 -
					g.getFontMetrics().stringWidth(messages[13]) / 2, 185);
	}

	/**
	 * Paint the names at the table edges and the player panels at the right
	 */
	private synchronized void paintPlayerPanels(Graphics g, Canvas canvas) {
		// Panels start with this player's wind (wind 0 for observers) and go round the winds.
		// Panel 0 is labelled at the bottom right, 1 at the top right, 2 at the top centre and 3
		// at the top left.
		int wind = 0;
		if (mySeat >= 0)
			wind = seatWinds[mySeat];
		for (int panel = 0; panel < 4; panel++) {
			Graphics dc = g.create();
			dc.setFont(nameFont);
			int player = seatPlayer[wind];
			String name = "****";
			if (player != -1)
				name = imageNames[player];
			String label = name;
			boolean free = false;
			if (!name.equalsIgnoreCase("****") && name.length() != 0)
				label = name + " (" + (player + 1) + ")";
			else {
				name = messages[14] + "(" + (player + 1) + ")";
				free = true;
			}
			if (player == currentSeat)
				dc.setColor(Color.yellow);
			else
				dc.setColor(Color.white);
			switch (panel) {
				case 0:
					dc.drawString(label, 503 - dc.getFontMetrics().stringWidth(label), 394);
					break;
				case 1:
					dc.drawString(label, 503 - dc.getFontMetrics().stringWidth(label), 13);
					break;
				case 2:
					dc.drawString(label, 255 - dc.getFontMetrics().stringWidth(label) / 2, 13);
					break;
				case 3:
					dc.drawString(label, 6, 13);
					break;
			}
			// The wind shown is relative to the round wind: the seat holding the round wind shows
			// index 0.
			int windIndex = (wind + 4 - roundWind) % 4;
			dc.translate(513, 18 + panel * seatSpacing);
			dc.setColor(greenFelt);
			dc.fillRect(0, 0, 81, 71);
			if (player == currentSeat) {
				dc.setColor(Color.red);
				dc.drawRect(0, 0, 81, 70);
				dc.drawRect(-1, -1, 83, 72);
			}
			dc.drawImage(windImages[windIndex], (81 - windImages[windIndex].getWidth(null)) / 2,
					(76 - windImages[windIndex].getHeight(null)) / 2, canvas);
			if (!free)
				GamePanel.drawShadowedText(dc, name, 3, 13, 1, 1, Color.white, Color.black);
			else
				GamePanel.drawShadowedText(dc, name, 3, 13, 1, 1, Color.white, Color.red);
			dc.setFont(new Font("SansSerif", Font.PLAIN, 11));
			dc.drawString(messages[windIndex + 23], 4, 26);
			dc.drawString(playerScores[player] + "", 4, 39);
			try {
				// The tile on offer is drawn in the discarder's panel; other seats that have
				// called it get a mark.
				if (claimedTile > 0) {
					if (currentSeat == player) {
						dc.setColor(Color.white);
						dc.fillRoundRect(50, 32, 27, 35, 3, 3);
						dc.drawImage(tileImages[claimedTile - 1][0], 51, 33, canvas);
					} else if (hasCalled[player])
						dc.drawImage(claimedMarkImage, 70, 60, canvas);
				}
			} catch (Exception e) {
			}
			if (seatWinds[player] == 0)
				dc.drawImage(dealerMarkers[dealerWind], 3, 43, canvas);
			if (scoreButtonsOn && hasCalled[player])
				dc.drawImage(claimedMarkImage, 70, 60, canvas);
			wind = (wind + 1) % 4;
			dc.dispose();
		}
	}

	/**
	 * Paint info in corners and statistics at right
	 */
	private void paintScorePanel(Graphics g, Canvas canvas) {
		Graphics dc = g.create();
		dc.setFont(smallFont);
		// The claim line shows the claim status if one is set, otherwise asks whether to claim the
		// tile, or for this player's own discard reports it as discarded.
		if (claimedTile > 0 && mySeat >= 0) {
			dc.setColor(greenFelt.brighter());
			if (currentSeat != mySeat && mySeat >= 0 || claimStatus != 0) {
				if (claimStatus != 0)
					dc.drawString(messages[claimStatus + 50], 285, 390);
				else
					dc.drawString(translate(messages[50], tileName(claimedTile)),
							285, 390);
			} else
				dc.drawString(translate(messages[56], tileName(claimedTile)),
						285, 390);
		}
		dc.translate(513, 322);
		dc.setColor(Color.black);
		dc.fillRect(0, 0, 81, 50);
		dc.setColor(greenFelt.brighter());
		String text = messages[43 + dealerWind];
		dc.drawString(text,
				40 - dc.getFontMetrics().stringWidth(text) / 2, 12);
		String text2 = translate(messages[47],
				roundWind + 1 + "");
		dc.drawString(text2,
				40 - dc.getFontMetrics().stringWidth(text2) / 2, 23);

		text2 = translate(messages[48],
				handNumber + 1 + "");
		dc.drawString(text2,
				40 - dc.getFontMetrics().stringWidth(text2) / 2, 34);

		text2 = translate(messages[49], wallCount + "");
		dc.drawString(text2,
				40 - dc.getFontMetrics().stringWidth(text2) / 2, 45);
		dc.dispose();
	}

	/**
	 * Converts a tile code to display text: codes 1 to 27 become suit name plus rank, higher codes
	 * read messages[150 + code − 28]. For example, code 14 gives messages[148] with "-5". Codes of
	 * 0 or below give an empty string.
	 */
	private String tileName(int tileCode) {
		if (tileCode-- <= 0)
			return ("");
		if (tileCode < 27)
			return messages[147 + tileCode / 9] + "-" + (tileCode % 9 + 1);
		return messages[150 + tileCode - 27];
	}

	/**
	 * Paint backs of tiles to hide identity
	 */
	private void paintHiddenTiles(Graphics g, Canvas canvas, int concealedCount) {
		Graphics dc = g.create();
		dc.translate(rowMarginX, 310);
		for (int i = 0; i < concealedCount; i++)
			dc.drawImage(tileBackImages[0], i * 27, 11, canvas);
		dc.dispose();
	}

	/**
	 * Paint player's hand
	 */
	private void paintHand(Graphics g, Canvas canvas) {
		Graphics dc = g.create();
		// The selected tile is drawn 11 px higher than the rest of the row.
		dc.translate(rowMarginX + rackOffset, 310);
		for (int i = 0; i < handSize; i++) {
			if (hand[i] > 0) {
				if (selectedHandIndex == i) {
					dc.drawImage(tileFrameImages[2], i * 27, 0, canvas);
					dc.drawImage(tileImages[hand[i] - 1][0], i * 27 + 1, 13, canvas);
				} else {
					dc.drawImage(tileFrameImages[2], i * 27, 11, canvas);
					dc.drawImage(tileImages[hand[i] - 1][0], i * 27 + 1, 24, canvas);
				}
			}
		}
		dc.dispose();
	}

	private void paintChowChoices(Graphics g, Canvas canvas) {
		if (chowChoices == null || chowChoices.size() <= 0) {
			chowSelectOpen = false;
			chowChoices = null;
			return;
		}
		int j;
		int width = 128;
		int height = chowChoices.size() * 50 + 55;
		Graphics dc = g.create();
		dc.translate(236, (400 - height) / 2);
		dc.setColor(greenFelt);
		dc.fillRect(0, 0, width, height);
		dc.setColor(Color.yellow);
		dc.drawRect(0, 0, width, height);
		dc.setFont(boldSerifFont);
		String text = messages[31];
		dc.drawString(text, (128
						- dc.getFontMetrics().stringWidth(text)) / 2,
				18);
		dc.translate(23, 5);
		for (int i = 0; i < chowChoices.size(); i++) {
			// Each chow choice is stored as its lowest tile code; the three consecutive tiles from
			// it are drawn.
			int tileIndex = ((Integer) chowChoices.elementAt(i))
					.intValue() - 1;
			for (j = 0; j < 3; j++) {
				dc.drawImage(tileFrameImages[0], j * 27, i * 50 + 21, canvas);
				dc.drawImage(tileImages[tileIndex + j][0], j * 27 + 1,
						i * 50 + 22, canvas);
			}
		}
		dc.dispose();
	}

	private void paintKanChoices(Graphics g, Canvas canvas) {
		if (kanChoices == null || kanChoices.size() <= 0) {
			kanSelectOpen = false;
			kanChoices = null;
			return;
		}
		int j;
		int width = 128;
		int height = kanChoices.size() * 50 + 55;
		Graphics dc = g.create();
		dc.translate(236, (400 - height) / 2);
		dc.setColor(greenFelt);
		dc.fillRect(0, 0, width, height);
		dc.setColor(Color.yellow);
		dc.drawRect(0, 0, width, height);
		dc.translate(10, 5);
		dc.setFont(boldSerifFont);
		String text = messages[29];
		dc.drawString(text, (108 - dc.getFontMetrics().stringWidth(text)) / 2, 13);
		for (int i = 0; i < kanChoices.size(); i++) {
			int tileIndex = ((Integer) kanChoices.elementAt(i)).intValue() - 1;
			for (j = 0; j < 4; j++) {
				dc.drawImage(tileFrameImages[0], j * 27, i * 50 + 21, canvas);
				dc.drawImage(tileImages[tileIndex][0], j * 27 + 1, i * 50 + 22, canvas);
			}
		}
		dc.dispose();
	}

	private void paintClaimBox(Graphics g, Canvas canvas) {
		Graphics dc = g.create();
		dc.setColor(creamColor);
		dc.setFont(boldSerifFont);
		// For this player's own kong the box asks whether to allow robbing; for other seats it
		// shows the tile that can be robbed and kongValue.
		if (currentSeat == mySeat && mySeat >= 0) {
			dc.fill3DRect(200, 180, 200, 40, true);
			dc.setColor(Color.black);
			dc.drawString(messages[126],
					300 - dc.getFontMetrics().stringWidth(messages[126]) / 2, 205);
		} else if (kongFlag > 0) {
			dc.fill3DRect(200, 172, 200, 55, true);
			dc.translate(200, 172);
			dc.setColor(Color.white);
			dc.drawRoundRect(10, 10, 27, 35, 3, 3);
			dc.drawImage(tileImages[kongFlag - 1][0], 11, 11, canvas);
			dc.setColor(Color.black);
			dc.drawString(messages[127], 45, 22);
			dc.setFont(smallFont);
			dc.drawString(kongValue + "", 185, 18);
		}
		dc.dispose();
	}

	private void paintPopup(Graphics g, Canvas canvas) {
		Graphics dc = g.create();
		dc.translate(200, 150);
		dc.setColor(creamColor);
		dc.setFont(boldSerifFont);
		dc.fill3DRect(0, 0, 200, 100, true);
		dc.setColor(Color.black);
		dc.drawString(messages[132],
				100 - dc.getFontMetrics().stringWidth(messages[132]) / 2, 40);
		dc.dispose();
	}

	/**
	 * Paint the melds of a player
	 */
	private void paintConcealed(Graphics g, Canvas canvas, int plnum) {
		// Draws one screen position's melds from meldFlags, mapping the screen position to a seat
		// through this player's wind. Tiles go in one row at the bottom, two rows of 8 at the top
		// and columns of 6 on the sides, using that side's rotated images.
		Graphics dc = g.create();
		dc.translate(rowMarginX + concealedLayout[plnum][18],
				rowMarginY + concealedLayout[plnum][19]);
		int idx;
		if (mySeat < 0)
			idx = plnum;
		else
			idx = (seatWinds[mySeat] + plnum) % 4;
		idx = seatPlayer[idx];
		for (int layoutSlot = 0; layoutSlot < 18; layoutSlot++) {
			int flagSlot = concealedLayout[plnum][layoutSlot] - 1;
			if (flagSlot < 0)
				continue; // empty slot
			// The & 63 mask drops the stacking bits to get the tile code.
			int code = meldFlags[idx][flagSlot] & 63;
			if (code <= 0)
				continue;

			int x, y;
			x = y = 0;
			// compute x/y coords
			if (plnum == 0)
				x = layoutSlot * 27;
			else if (plnum == 2) {
				x = layoutSlot % 8 * 27;
				y = layoutSlot / 8 * 35;
			} else {
				y = layoutSlot % 6 * 27;
				x = layoutSlot / 6 * 35;
			}

			// draw tile frame -- vertical or horizontal?
			if (plnum % 2 == 0)
				dc.drawImage(tileFrameImages[0], x, y, canvas);
			else
				dc.drawImage(tileFrameImages[1], x, y, canvas);
			dc.drawImage(tileImages[code - 1][plnum], x + 1, y + 1, canvas);

			// fourth tile of a kong stacked on top
			if ((meldFlags[idx][flagSlot] & 64) == 64) {
				if (plnum % 2 == 0)
					dc.drawImage(tileFrameImages[0], x, y - 14, canvas);
				else
					dc.drawImage(tileFrameImages[1], x, y - 14, canvas);
				dc.drawImage(tileImages[code - 1][plnum], x + 1, y - 13, canvas);
			} else if ((meldFlags[idx][flagSlot] & 128) == 128) {
				if (plnum % 2 == 0)    // hidden kong tile
					dc.drawImage(tileBackImages[0], x, y - 14, canvas);
				else
					dc.drawImage(tileBackImages[1], x, y - 14, canvas);
			}
		}
		dc.dispose();
	}

	/**
	 * Paint the discard pile of a player, marking the tile just discarded
	 */
	private void paintExposed(Graphics g, Canvas canvas, int plnum) {
		Graphics dc = g.create();
		dc.translate(rowMarginX + meldLayout[plnum][12],
				rowMarginY + meldLayout[plnum][13]);
		int idx;
		if (mySeat < 0)
			idx = plnum;
		else
			idx = (seatWinds[mySeat] + plnum) % 4;
		idx = seatPlayer[idx];

		int x, y;
		int group;
		int layoutSlot;
		// Discard piles hold 24 tiles in two layers of 12, the second drawn 14 px higher. Holding
		// x-ray during play draws only the lower layer.
		for (int drawSlot = 0;
			 drawSlot < ((buttonPanel.isArmed(8) && !scoreButtonsOn) ? 12 :
					 24); drawSlot++) {
			layoutSlot = meldLayout[plnum][drawSlot % 12] - 1;
			group = 0;
			if (drawSlot > 11)
				group = 12;
			if (layoutSlot + group >= exposedCount[idx]
					|| exposedMelds[idx][layoutSlot + group] <= 0) {
				// The slot right after the last discarded tile is drawn only for the discarding
				// seat while its tile is on offer, with a yellow frame.
				if (layoutSlot + group != exposedCount[idx] ||
						claimedTile <= 0 || idx != currentSeat)
					continue;
			}
			x = drawSlot % 4;
			y = drawSlot % 12 / 4;
			if (plnum % 2 == 0) {
				x = x * 27;
				y = y * 35;
			} else {
				x = x * 35;
				y = y * 27;
			}
			if (group > 0) y -= 14;

			// draw tile frame -- vertical or horizontal?
			if (plnum % 2 == 0)
				dc.drawImage(tileFrameImages[0], x, y, canvas);
			else
				dc.drawImage(tileFrameImages[1], x, y, canvas);

			if (layoutSlot + group == exposedCount[idx]) {
				dc.drawImage(tileImages[claimedTile - 1][plnum], x + 1, y + 1, canvas);
				dc.setColor(Color.yellow);
				if (plnum % 2 == 0) {
					dc.drawRect(x, y, 26, 34);
					dc.drawRect(x + 1, y + 1, 24, 32);
				} else {
					dc.drawRect(x, y, 34, 26);
					dc.drawRect(x + 1, y + 1, 32, 24);
				}
			} else
				dc.drawImage(tileImages[exposedMelds[idx][layoutSlot + group] - 1]
						[plnum], x + 1, y + 1, canvas);
		}
		dc.dispose();
	}

	/**
	 * Paint the flowers and seasons put aside by a player
	 */
	private void paintDiscards(Graphics g, Canvas canvas, int plnum) {
		Graphics dc = g.create();
		dc.translate(rowMarginX + discardLayout[plnum][8],
				rowMarginY + discardLayout[plnum][9]);
		int idx;
		if (mySeat < 0)
			idx = plnum;
		else
			idx = (seatWinds[mySeat] + plnum) % 4;
		idx = seatPlayer[idx];
		for (int i = 0; i < 8; i++) {
			int discardSlot = discardLayout[plnum][i] - 1;
			if (discardSlot >= discardCount[idx] || discards[idx][discardSlot] <= 0)
				continue;
			// Cells form two rows of four; on the sides (odd plnum) x and y are swapped so the
			// pile runs vertically.
			int x = i % 4 * 27;
			int y = i / 4 * 35;
			// draw tile frame -- vertical or horizontal?
			if (plnum % 2 == 0) {
				dc.drawImage(tileFrameImages[0], x, y, canvas);
				dc.drawImage(tileImages[discards[idx][discardSlot] - 1][plnum], x + 1, y + 1, canvas);
			} else {
				dc.drawImage(tileFrameImages[1], y, x, canvas);
				dc.drawImage(tileImages[discards[idx][discardSlot] - 1][plnum], y + 1, x + 1, canvas);
			}
		}
		dc.dispose();
	}

	private void paintAllDiscards(Graphics g, Canvas canvas) {
		for (int plnum = 0; plnum < 4; plnum++)
			paintDiscards(g, canvas, plnum);
	}

	/**
	 * Paint the panel with options to choose from
	 */
	private void paintOptions(Graphics g, Canvas canvas) {
		// Layout matches the hit tests in onMouseMove: rows at 20-px steps from y = 175, limit
		// columns at 75 px, fans columns 40 px apart from x = 205.
		g.setColor(Color.black);
		g.fillRect(120, 135, 360, 220);
		g.setColor(Color.yellow);
		g.drawRect(120, 135, 360, 220);
		g.setFont(boldSerifFont);
		int x = 130;
		int y = 135;
		int ty = 146;
		if (mySeat == 0 && !playerReady)
			g.drawString(messages[5], x, ty + 10);
		else
			g.drawString(messages[7], x, ty + 10);

		g.drawImage(infoImage, x + 277, y + 10, canvas);
		g.draw3DRect(x, y + 27, 277, 3, true);

		g.setFont(serifFont);

		if (penaltyOption)
			g.drawImage(radioImages[1], x, y + 80, canvas);
		else
			g.drawImage(radioImages[0], x, y + 80, canvas);
		g.drawString(messages[8], x + 20, ty + 80);

		if (specialHandsOption)
			g.drawImage(radioImages[1], x, y + 100, canvas);
		else
			g.drawImage(radioImages[0], x, y + 100, canvas);
		g.drawString(messages[9], x + 20, ty + 100);

		g.setColor(Color.yellow);
		if (flowersOption)
			g.drawImage(radioImages[1], x, y + 120, canvas);
		else
			g.drawImage(radioImages[0], x, y + 120, canvas);
		g.drawString(messages[10], x + 20, ty + 120);

		if (scoreLimit != 0)
			g.drawImage(radioImages[1], x, y + 140, canvas);
		else
			g.drawImage(radioImages[0], x, y + 140, canvas);
		g.drawString(messages[11], x + 20, ty + 140);

		if (scoreLimit == 0)
			g.setColor(Color.gray);
		else {
			if (scoreLimit == 1000)
				g.drawImage(checkboxImages[1], x + 75, y + 140, canvas);
			else
				g.drawImage(checkboxImages[0], x + 75, y + 140, canvas);
			if (scoreLimit == 3000)
				g.drawImage(checkboxImages[1], x + 150, y + 140, canvas);
			else
				g.drawImage(checkboxImages[0], x + 150, y + 140, canvas);

			if (scoreLimit == 5000)
				g.drawImage(checkboxImages[1], x + 75, y + 160, canvas);
			else
				g.drawImage(checkboxImages[0], x + 75, y + 160, canvas);
			// The fourth limit box is checked only for a custom value, that is anything other than
			// the three presets or 0.
			if (scoreLimit == 1000 || scoreLimit == 5000
					|| scoreLimit == 0 || scoreLimit == 3000)
				g.drawImage(checkboxImages[0], x + 150, y + 160, canvas);
			else
				g.drawImage(checkboxImages[1], x + 150, y + 160, canvas);
		}

		g.drawString("1000", x + 95, ty + 140);
		g.drawString("3000", x + 170, ty + 140);
		g.drawString("5000", x + 95, ty + 160);
		if (limitText == null)
			g.drawString(messages[161], x + 170, ty + 160);
		else {
			if (limitEditing == 1) {
				g.drawRect(x + 168, ty + 148, 50, 14);
				int xp = x + 170 +
						g.getFontMetrics().stringWidth(limitText);
				g.drawLine(xp, ty + 150, xp, ty + 160);
			}
			g.drawString(limitText, x + 170, ty + 160);
		}

		g.setColor(Color.yellow);
		g.drawImage(
				radioImages[fansLevel == 0 ? 0 : 1], x, y + 180, canvas);
		g.drawString("Fans:", x + 20, ty + 180);

		if (fansLevel == 0)
			g.setColor(Color.gray);
		else {
			g.drawImage(checkboxImages[fansLevel == 2 ? 1 : 0], x + 75, y + 180, canvas);
			g.drawImage(checkboxImages[fansLevel == 3 ? 1 : 0], x + 115, y + 180, canvas);
			g.drawImage(checkboxImages[fansLevel == 4 ? 1 : 0], x + 155, y + 180, canvas);
			g.drawImage(checkboxImages[fansLevel == 5 ? 1 : 0], x + 195, y + 180, canvas);
			g.drawImage(checkboxImages[fansLevel == 6 ? 1 : 0], x + 75, y + 200, canvas);
			g.drawImage(checkboxImages[fansLevel == 7 ? 1 : 0], x + 115, y + 200, canvas);
			g.drawImage(checkboxImages[fansLevel == 8 ? 1 : 0], x + 155, y + 200, canvas);
			g.drawImage(checkboxImages[fansLevel == 9 ? 1 : 0], x + 195, y + 200, canvas);
		}

		for (int i = 0; i < 4; i++) {
			g.drawString(i + 2 + "", x + 95 + 40 * i, ty + 180);
			g.drawString(i + 6 + "", x + 95 + 40 * i, ty + 200);
		}

		g.setColor(Color.yellow);
		g.drawImage(checkboxImages[scoringSystem == 0 ? 1 : 0], x + 5, y + 40, canvas);
		g.drawImage(checkboxImages[scoringSystem == 1 ? 1 : 0], x + 5, y + 60, canvas);
		g.drawString(messages[206], x + 20 + 5, ty + 40);
		g.drawString(messages[207], x + 20 + 5, ty + 60);
	}

	/**
	 * Paint the scroll panel with saved games
	 */
	private synchronized void paintSavedGames
			(Graphics g, Canvas canvas) {
		int x = 150;
		int y = 110;
		int width = 300;
		int height = 180;
		g = g.create();
		g.translate(x, y);
		g.setColor(creamColor);
		g.fill3DRect(0, 0, width, height, true);
		g.setColor(Color.black);
		g.setFont(boldSerifFont);
		if (loadDialogOpen)
			g.drawString(messages[143], 5, 20);
		else
			g.drawString(messages[144], 5, 20);
		g.setFont(new Font(smallFont.getName(),
				Font.PLAIN, smallFont.getSize() + 1));

		// Shows up to eight records from saveScrollOffset; the text starts after the 4-byte
		// identifier.
		for (int i = 0; i + saveScrollOffset < savedGames.size() && i < 8; i++) {
			if (i + saveScrollOffset == selectedSave) {
				Graphics dc = g.create();
				dc.setColor(greenFelt);
				dc.fillRect(5, 30 + i * 13, 270, 13);
				dc.dispose();
			}
			g.drawString(new String(
					(byte[]) savedGames.elementAt(i + saveScrollOffset)
			).substring(4), 6, 40 + i * 13);
		}

		g.setColor(creamColor);
		g.fillRect(275, 30, 24, 104);
		if (saveScrollOffset > 0) {
			g.drawImage(scrollArrows[0], 280, 30, canvas);
		}
		if (saveScrollOffset + 8 < savedGames.size()) {
			g.drawImage(scrollArrows[1], 280, 95 + 16, canvas);
		}
		g.dispose();
	}

	/**
	 * Paint the score table or the scoring details of one player
	 */
	private void paintScoreTable(Graphics g, Canvas canvas) {
		// Without details the table has one 60-px column per seat, ordered from this player's
		// wind, with values right-aligned at 130 + 60 × i. It shows old score, points, what each
		// seat gets from each other seat, their sum, penalties if enabled, and the new score.
		int height = 13;
		int width = 130;
		int off = 60;

		Graphics dc = g.create();
		dc.setColor(creamColor);
		if (scorePending) {
			dc.translate(150, 170);
			dc.fill3DRect(0, 0, 300, 65, true);
			dc.setColor(Color.black);
			dc.setFont(serifFont);
			String text = messages[57];
			dc.drawString(text, 150 - dc.getFontMetrics().stringWidth(text) / 2, 25);
		} else {
			if (winnerSeat < 0) {
				dc.translate(95, 90);
				dc.fill3DRect(0, 0, 410, 220, true);
			} else {
				dc.translate(95, 10);
				dc.fill3DRect(0, 0, 410, 380, true);
			}
			dc.setColor(Color.black);
			dc.setFont(new Font(smallFont.getName(), Font.BOLD, smallFont.getSize() + 1));
			dc.translate(15, 18);

			if (detailSeat < 0) {
				String text;

				if (winnerSeat < 0) {
					dc.drawString(messages[64], 0, 0);
					dc.translate(0, 26);
				} else {
					text = translate(messages[65], imageNames[winnerSeat]);
					dc.drawString(text, 0, 0);
					dc.translate(0, 177);
				}
				dc.drawString(messages[58], 0, 0);
				dc.drawString(messages[59], 0, 52);
				dc.drawString(messages[60], 0, 65);
				dc.drawString(messages[61], 0, 143);
				int row = 12;
				if (showPenaltyRow)
					dc.drawString(messages[62], 0, row++ * height);
				dc.drawString(messages[63], 0, row * height);
				dc.setFont(new Font(smallFont.getName(), Font.PLAIN, smallFont.getSize() + 1));
				int idx = seatWinds[0];
				if (mySeat > 0) idx = seatWinds[mySeat];

				for (int i = 0; i < 4; i++) {
					int pl = seatPlayer[idx];
					int rel = (idx + 4 - roundWind) % 4;
					FontMetrics cursor = dc.getFontMetrics();
					dc.drawString(imageNames[pl], 0, (7 + i) * height);
					dc.drawString(imageNames[pl], width + off * i - cursor.stringWidth
							(imageNames[pl]), height);
					dc.drawString(messages[23 + rel],
							width + off * i - cursor.stringWidth(messages[23 + rel]), 26);

					text = oldScores[pl] + "";
					dc.drawString(text, width + off * i - cursor.stringWidth(text), 52);
					text = totals[pl] + "";
					dc.drawString(text, width + off * i - cursor.stringWidth(text), 65);

					int pll = seatWinds[0];
					if (mySeat > 0) pll = seatWinds[mySeat];
					// tmpln adds up the seat's row of scoreDeltas, giving its net gain for the
					// hand.
					int tmpln = 0;
					for (int other = 0; other < 4; other++) {
						int pl2 = seatPlayer[pll];
						if (i == other)
							text = "-";
						else {
							text = scoreDeltas[pl][pl2] + "";
							tmpln += scoreDeltas[pl][pl2];
						}
						dc.drawString(text, width + off * i - cursor.stringWidth(text),
								(7 + other) * height);
						pll = (pll + 1) % 4;
					}
					text = tmpln + "";
					dc.drawString(text, width + off * i - cursor.stringWidth(text), 143);
					int tmpin = 12;
					if (showPenaltyRow) {
						text = penalties[pl] + "";
						dc.drawString(text, width + off * i -
										cursor.stringWidth(text),
								tmpin++ * height);
					}
					text = playerScores[pl] + "";
					dc.drawString(text, width + off * i -
							cursor.stringWidth(text),
							tmpin++ * height);
					if (winnerSeat == pl) {
						dc.setColor(greenFelt.darker());
						dc.fillOval(120 + off * i, -8, 10, 10);
						dc.setColor(Color.black);
					}
					idx = (idx + 1) % 4;
				}

				dc.drawLine(0, 80, 310, 80);
				dc.drawLine(0, 132, 310, 132);
				if (winnerSeat >= 0) {
					dc.translate(0, -150);
					paintTileRow(dc, canvas, winnerSeat, false);
				}
			} else {
				dc.drawString(translate(messages[69], imageNames[detailSeat]),
						0, 0);
				dc.drawString(messages[58], 0, 160);
				dc.setFont(new Font(smallFont.getName(), Font.PLAIN, smallFont.getSize() + 1));
				dc.translate(0, 26);
				paintTileRow(dc, canvas, detailSeat, true);
				dc.translate(0, 160);
				paintScoreLines(dc, canvas, detailSeat);
			}
		}
		dc.dispose();
		scoreButtons.paint(g);
	}

	/**
	 * Draws a seat's 14 hand-tile flags. Bit 128 puts a tile in the concealed row and bit 64 adds
	 * a kong's fourth tile. In detail mode the tiles are scaled from 25 × 33 to 20 × 26. A single
	 * entry above 100 marks a special hand, shown by name instead of the usual row titles.
	 */
	private void paintTileRow(Graphics g, Canvas canvas, int player, boolean detail) {
		int xt = 0;
		int xh = 0;
		int yt = 5;
		int yh = 75;
		int padding = 27;
		boolean wider = handCount[player] == 1 &&
				handTiles[player][0] > 100;
		if (detail && !wider) {
			g.drawString(messages[66], 0, 0);
			g.drawString(messages[67], 0, 43);
			g.drawString(messages[68], 0, 86);
			yt = 3;
			yh = 46;
			padding = 20;
		} else if (wider) {
			g.drawString(messages[handTiles[player][0] +
					69], 0, 0);
			if (detail)
				g.drawString(messages[68], 0, 86);
		} else {
			g.drawString(messages[66], 0, 0);
			g.drawString(messages[67], 0, 70);
		}

		for (int i = 0; i < 14; i++) {
			int tc = handFlags[player][i];
			if (tc <= 0)
				continue;
			int xp, yp;
			if ((tc & 128) == 0) {
				xp = xt;
				xt += padding;
				yp = yt;
			} else {
				xp = xh;
				xh += padding;
				yp = yh;
			}

			int j = (tc & 63) - 1;
			if (detail && !wider) {
				g.setColor(Color.white);
				if (selectedTileIndex == i && player == winnerSeat)
					g.setColor(new Color(192, 192, 192));
				g.fillRoundRect(xp, yp, 20, 26, 3, 3);
				g.drawImage(tileImages[j][0], xp, yp, xp + 20 - 1, yp + 26 - 1,
						0, 0, 25 - 1, 33 - 1, canvas);

				if ((tc & 64) == 64) {
					if ((tc & 128) == 0) {
						xp = xt;
						xt += padding;
					} else {
						xp = xh;
						xh += padding;
					}
					g.fillRoundRect(xp, yp, 20, 26, 3, 3);
					g.drawImage(tileImages[j][0], xp, yp, xp + 20 - 1, yp + 26 - 1,
							0, 0, 25 - 1, 33 - 1, canvas);
				}
				continue;
			}
			g.drawImage(tileFrameImages[0], xp, yp, canvas);
			if (selectedTileIndex == i && player == winnerSeat) {
				g.setColor(new Color(192, 192, 192));
				g.fillRoundRect(xp, yp, 27, 35, 3, 3);
			}
			g.drawImage(tileImages[j][0], xp + 1, yp + 1, canvas);

			if ((tc & 64) == 64) {
				g.drawImage(tileFrameImages[0], xp, yp - 14, canvas);
				g.drawImage(tileImages[j][0], xp + 1, yp - 13, canvas);
			}
		}

		if (detail) {
			g.setColor(Color.white);
			// In detail mode the seat's flowers and seasons follow in a row of small tiles.
			for (int i = 0; i < discardCount[player]; i++) {
				g.fillRoundRect(i * 20 + 1, 89, 20, 26, 3, 3);
				g.drawImage(tileImages[discards[player][i] - 1][0], i * 20,
						89, i * 20 + 19, 115, 0, 0, 25 - 1, 33 - 1,
						canvas);
			}
		}
	}

	/**
	 * Lists up to 13 lines from detailScroll: each entry's points or multiplier, then a total line
	 * that reads "limit applied" when the total equals scoreLimit. System 1 shows a multiplier as
	 * "x" followed by 2 to the power th; system 0 shows fans or "max" for 200.
	 */
	private void paintScoreLines(Graphics g, Canvas canvas, int player) {
		g.setColor(Color.black);

		if (detailScroll > 0)
			g.drawImage(scrollArrows[0], 300, -8, canvas);
		if (detailScroll + 12 < handCount[player])
			g.drawImage(scrollArrows[1], 300, 136, canvas);

		for (int i = 0; i + detailScroll < handCount[player] + 1 && i < 13; i++) {
			int tc;
			int tl = 0;
			int th = 0;
			String tmp = "";
			if (i + detailScroll < handCount[player]) {
				tc = handTiles[player][i + detailScroll];
				Vector sums = scoreTile(tc);
				tl = ((Integer) sums.elementAt(0)).intValue();
				th = ((Integer) sums.elementAt(1)).intValue();

				if (tl > 0)
					tmp = tl + "";
				else if (th > 0) {
					if (scoringSystem == 1) {
						tmp = "x" + (1 << th);
					} else if (scoringSystem == 0) {
						if (th != 200)
							tmp = th + "";
						else
							tmp = "max";
					}
				}
				// Entry codes 55 to 99 take their text 76 places further on; for example, code 57
				// reads messages[202].
				if (tc > 54 && tc < 100) tc += 76;
			} else {
				if (totals[player] == scoreLimit &&
						handCount[player] > 1)
					// limit met
					tc = 56;
				else
					// total score
					tc = 55;
				tl = totals[player];
				tmp = tl + "";
				g.drawLine(0, (i - 1) * 13 + 2, 270,
						(i - 1) * 13 + 2);
			}

			if (tmp.length() > 0 && tc != 0) {
				g.drawString(tmp, 60 - g.getFontMetrics().stringWidth(tmp),
						i * 13);
				g.drawString(messages[tc + 69], 70, i * 13);
			}

		}
	}

	/**
	 * Keeps only the entries that score something under the current scoring system, preserving
	 * their order.
	 */
	private void removeZeroTiles() {
		for (int player = 0; player < 4; player++) {
			int offs = 0;
			for (int i = 0; i < handCount[player]; i++) {
				Vector sums = scoreTile(handTiles[player][i]);
				int tl = ((Integer) sums.elementAt(0)).intValue();
				int th = ((Integer) sums.elementAt(1)).intValue();
				if (tl + th > 0)
					handTiles[player][offs++] = handTiles[player][i];
			}
			handCount[player] = offs;
		}
	}

	/**
	 * Returns a two-element Vector: points and, under system 1, doublings, or under system 0 fans.
	 * Codes not listed score 0. System 0 treats codes of 100 and above as special hands worth 200;
	 * system 1 pays codes above 101 a share of the limit through tilePointValues.
	 */
	private Vector scoreTile(int tc) {
		int tl = 0;
		int th = 0;
		switch (scoringSystem) {
			case 0:
				switch (tc) {
					case 23:
					case 24:
					case 29:
					case 30:
					case 35:
					case 36:
					case 46:
					case 47:
					case 48:
					case 50:
					case 53:
					case 58:
					case 60:
						th++;
						break;
					case 31:
					case 37:
					case 55:
						th += 2;
						break;
					case 40:
					case 42:
						th += 3;
						break;
					case 43:
					case 57:
						th += 6;
						break;
					case 56:
						th += 4;
						break;
					case 59:
						th += 7;
						break;
				}

				// special hand
				if (tc >= 100) th = 200;
				break;
			case 1:
				switch (tc) {
					case 1:
					case 23:
						tl += 20;
						break;
					case 2:
					case 18:
					case 19:
					case 20:
					case 24:
					case 25:
					case 26:
						tl += 2;
						break;
					case 3:
					case 4:
					case 6:
					case 8:
					case 21:
					case 22:
						tl += 4;
						break;
					case 5:
					case 7:
					case 9:
					case 10:
						tl += 8;
						break;
					case 11:
					case 12:
					case 14:
					case 16:
						tl += 16;
						break;
					case 13:
					case 15:
					case 17:
						tl += 32;
						break;
					case 27:
					case 28:
					case 32:
					case 38:
					case 40:
					case 42:
					case 44:
					case 45:
					case 46:
					case 47:
					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
						th++;
						break;
					case 29:
					case 30:
					case 33:
					case 34:
					case 39:
						th += 2;
						break;
					case 31:
					case 35:
					case 36:
					case 41:
					case 43:
						th += 3;
						break;
					case 37:
						th += 4;
						break;
				}

				// special hand
				if (tc > 100) {
					th = 1;
					tl = Math.round(tilePointValues[tc - 101]
							* scoreLimit / 10.0F);
				}
				break;
		}
		Vector result = new Vector();
		result.addElement(new Integer(tl));
		result.addElement(new Integer(th));
		return (result);
	}

	/**
	 * Sort the scoring entries of every player
	 */
	private synchronized void sortTiles() {
		// Sorts each seat's entries ascending. Each pass swaps the first pair found out of order
		// and restarts; it ends after a pass with no swap.
		for (int pl = 0; pl < 4; pl++) {
			boolean changed = false;
			do {
				for (int i = 1; i < handCount[pl]; i++) {
					if (handTiles[pl][i] >= handTiles[pl][i - 1]) {
						changed = false;
						continue;
					}
					int tmp = handTiles[pl][i];
					handTiles[pl][i] = handTiles[pl][i - 1];
					handTiles[pl][i - 1] = tmp;
					changed = true;
					break;
				}
			} while (changed);
		}
	}
}
