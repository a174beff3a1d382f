/*
 * Client view and controller for a four-seat Tichu card game in which one seat is an extra "table"
 * hand, played by the seat stored in dealer. getDefaultValue allocates every array and starts two
 * image loads. setImages and onResize report those loads back, and paintContent shows a progress
 * bar until all 56 card sprites exist. Server state arrives either as a full snapshot through
 * parsePacket or as coded messages through onMessage. Both write the hand, table, score and phase
 * fields that paintContent draws. Pointer handlers move cards between hand and pass slots, reorder
 * the hand and send coded packets, and the phase number decides which dialogs are drawn and which
 * clicks count, so the painter and the handlers must use the same phase values and hit-box
 * coordinates.
 */
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listens to its own Tichu menu: the checkbox item reaches itemStateChanged and the sort item
 * reaches actionPerformed.
 */
class TichuGameCanvas extends GamePanel implements ActionListener, ItemListener {
	Menu tichuMenu;
	CheckboxMenuItem linksrumItem;
	/**
	 * hand holds one card number per slot, with 0 for an empty slot; handOrder maps a drawn column
	 * to a hand slot and is reset to the identity whenever the hand is re-dealt or the sort menu
	 * is used.
	 */
	int hand[], handOrder[];
	/**
	 * -1 means no card is being dragged; onMouseMove stores the column plus 100 for a freshly
	 * selected card, and onClick strips the 100 on the first move, which is how onMouseUp tells a
	 * real drag from a plain click.
	 */
	int dragIndex;
	/**
	 * Indexed by seat minus 1; the number is drawn beside each seat, and a value of 14 with no
	 * call enables the Tichu button.
	 */
	int cardCounts[];
	/**
	 * Cards shown in front of each seat (index seat minus 1), read up to the first 0; clearing
	 * element 0 therefore hides a whole stack.
	 */
	int tablePlayed[][];
	/**
	 * 1 is set by message 66050 and 2 by message 69634; the marker drawn is images[12 - value], so
	 * 1 shows images[11] and 2 shows images[10].
	 */
	int tichuCalls[];
	/**
	 * Scores arrive as two bytes with an offset, and finishPlaces holds the finishing place per
	 * seat, with 0 meaning not finished.
	 */
	int totalScores[], finishPlaces[], roundScores[];
	/**
	 * playType is sent as the first byte of every play packet; wish and dragonTrick are drawn as
	 * text when above 0.
	 */
	int wish, playType, dragonTrick;
	/**
	 * passLeft holds the cards placed in the pass targets from the own hand, and passLeftSlots
	 * records the hand slot each came from, so a card can be put back exactly where it was.
	 */
	int passLeft[], passLeftSlots[];
	int passMarks[];
	/**
	 * selectedHand is indexed by hand slot, not by drawn column; selectedHandIdx is the one card
	 * picked up during passing, or -1.
	 */
	boolean selectedHand[];
	int selectedHandIdx;
	boolean bombInHand;
	/**
	 * partnerSeat is always computed as (dealer + 1) % 4 + 1, the seat two places after dealer,
	 * and it is the seat whose cards are kept in tableHand.
	 */
	int dealer, partnerSeat;
	int roundNumber;
	int tableHand[] = new int[14];
	/**
	 * The dealer's pass targets for the table hand; only indices 0 and 2 are filled by the click
	 * handler, and passRightSlots records the tableHand slots they came from.
	 */
	int passRight[] = new int[3];
	int passRightSlots[] = new int[3];
	boolean selectedTable[] = new boolean[14];
	int selectedTableIdx;
	boolean bombInTable;
	/**
	 * Starts true and is flipped by the menu; it reverses the order in which seats are laid out
	 * and mirrors the left and right pass targets.
	 */
	boolean leftRotation;
	/**
	 * While true, the confirmation dialog is drawn and onMouseMove accepts only its two buttons;
	 * tichuSeatPending is the seat a later Yes click announces.
	 */
	boolean confirmTichuOpen;
	int tichuSeatPending;
	boolean dragging;
	/**
	 * The cards of the play being built, in hand-slot order, with playCount entries used; sendPlay
	 * copies them into the packet.
	 */
	int playSequence[], playCount;
	/**
	 * Set by sendPlay and cleared by messages 65546 and 65547 or by onInit; while set, every click
	 * only beeps.
	 */
	boolean waitingPlayResult;
	int phase;
	boolean dsvConfirmed;
	boolean passed[];
	/**
	 * 1 while play is active (onStart, onPause, onUpdate), 0 after a round ends and 3 after
	 * onInit; input is accepted only at 1.
	 */
	int gameState;
	/**
	 * 0 means watching without a hand: parsePacket reads no hand bytes and onMouseMove rejects all
	 * input.
	 */
	int mySeat;
	int currentSeat;
	/**
	 * The two values offered in phase 24 when card 55 could stand for either.
	 */
	int phoenixLow, phoenixHigh;
	Image cardImages[], cardSprites[], spareImages[];
	/**
	 * imageCounter counts sprites made so far and must reach 56 (4 from part 1 plus 52 from part
	 * 3) before the table is drawn; loadedStageA and loadedStageB feed the progress bar.
	 */
	int imageCounter, loadedStageA, loadedStageB;

	public TichuGameCanvas() {
	}

	/**
	 * Must run before anything else, because resetState and all the parsers write into the arrays
	 * allocated here; the image loads it starts finish later through setImages.
	 */
	public int getDefaultValue() {
		tichuMenu = null;
		linksrumItem = null;
		passed = new boolean[4];
		for (int i = 0; i < 4; i++)
			passed[i] = false;
		tichuCalls = new int[4];
		hand = new int[14];
		handOrder = new int[14];
		cardCounts = new int[4];
		tablePlayed = new int[4][14];
		passLeft = new int[3];
		passLeftSlots = new int[3];
		passMarks = new int[3];
		finishPlaces = new int[4];
		totalScores = new int[4];
		roundScores = new int[4];
		playSequence = new int[14];
		selectedHand = new boolean[14];
		gameState = 0;
		mySeat = 0;
		currentSeat = 0;
		dragIndex = -1;
		dragging = false;
		// resetState is called only after every array it clears has been allocated above.
		resetState();
		images = null;
		cardImages = null;
		cardSprites = null;
		imageCounter = 0;
		// Slots 0 to 51 are filled by splitCardImages and slots 52 to 55 by setImages from part 1,
		// so a card number n is drawn with cardSprites[n - 1].
		cardSprites = new Image[56];
		leftRotation = true;
		loadedStageA = 0;
		loadedStageB = 0;
		// The 15 images of part 1 are used by index in paintContent: 0 marks the current seat, 1
		// sits at every seat, 2 to 5 are the bomb, pass, play and Tichu buttons, 6 to 9 become
		// sprites 52 to 55, 10 and 11 are call markers, 12 is the phase 14 overlay, 13 is the
		// background and 14 marks a seat that has passed.
		String cardFiles[] = { "spacetichu/pfeil.gif", "spacetichu/backside.gif", "spacetichu/bombe.gif", "spacetichu/passe.gif", "spacetichu/spiel.gif", "spacetichu/tichu.gif", "spacetichu/mkarte53.jpg", "spacetichu/mkarte54.jpg",
				"spacetichu/mkarte55.jpg", "spacetichu/mkarte56.jpg", "spacetichu/tichugr.gif", "spacetichu/tichukl.gif", "spacetichu/wunschdia.gif", "trichu/trichu.jpg", "spacetichu/cards.gif" };
		// The last argument tags the load as part 1, the same tag onResize and setImages switch
		// on.
		startLoading(cardFiles, 15, 1);
		String cards[] = { "spacetichu/karte1.jpg", "spacetichu/karte2.jpg", "spacetichu/karte3.jpg", "spacetichu/karte4.jpg", "spacetichu/karte5.jpg", "spacetichu/karte6.jpg", "spacetichu/karte7.jpg", "spacetichu/karte8.jpg",
				"spacetichu/karte9.jpg", "spacetichu/karte10.jpg", "spacetichu/karte11.jpg", "spacetichu/karte12.jpg", "spacetichu/karte13.jpg", "spacetichu/karte14.jpg", "spacetichu/karte15.jpg", "spacetichu/karte16.jpg",
				"spacetichu/karte17.jpg", "spacetichu/karte18.jpg", "spacetichu/karte19.jpg", "spacetichu/karte20.jpg", "spacetichu/karte21.jpg", "spacetichu/karte22.jpg", "spacetichu/karte23.jpg", "spacetichu/karte24.jpg",
				"spacetichu/karte25.jpg", "spacetichu/karte26.jpg", "spacetichu/karte27.jpg", "spacetichu/karte28.jpg", "spacetichu/karte29.jpg", "spacetichu/karte30.jpg", "spacetichu/karte31.jpg", "spacetichu/karte32.jpg",
				"spacetichu/karte33.jpg", "spacetichu/karte34.jpg", "spacetichu/karte35.jpg", "spacetichu/karte36.jpg", "spacetichu/karte37.jpg", "spacetichu/karte38.jpg", "spacetichu/karte39.jpg", "spacetichu/karte40.jpg",
				"spacetichu/karte41.jpg", "spacetichu/karte42.jpg", "spacetichu/karte43.jpg", "spacetichu/karte44.jpg", "spacetichu/karte45.jpg", "spacetichu/karte46.jpg", "spacetichu/karte47.jpg", "spacetichu/karte48.jpg",
				"spacetichu/karte49.jpg", "spacetichu/karte50.jpg", "spacetichu/karte51.jpg", "spacetichu/karte52.jpg", "spacetichu/karte53.jpg", "spacetichu/karte54.jpg", "spacetichu/karte55.jpg", "spacetichu/karte56.jpg" };
		// Part 3 delivers the 56 full card images, which become cardImages and the source of the
		// first 52 sprites.
		startLoading(cards, 56, 3);
		return 0;
	}

	/**
	 * Despite the name, this receives load progress for parts 1 and 3 and stores it for the
	 * progress bar drawn by paintContent.
	 */
	public void onResize(int loadPart, int loadedCount) {
		switch (loadPart) {
		case 1:
			loadedStageA = loadedCount;
			break;
		case 3:
			loadedStageB = loadedCount;
			break;
		}
		repaint();
	}

	/**
	 * Part 1 keeps the UI images and copies four of them into sprite slots 52 to 55, adding 4 to
	 * imageCounter; part 3 keeps the card images and cuts 52 sprites. Drawing waits until both
	 * parts have arrived, because it needs imageCounter to equal 56.
	 */
	public void setImages(Image[] sourceImages, int loadPart) {
		switch (loadPart) {
		case 1:
			images = sourceImages;
			cardSprites[52] = sourceImages[6];
			cardSprites[53] = sourceImages[7];
			cardSprites[54] = sourceImages[8];
			cardSprites[55] = sourceImages[9];
			imageCounter += 4;
			break;
		case 3:
			cardImages = sourceImages;
			splitCardImages(sourceImages);
			break;
		}
		repaint();
	}

	/**
	 * Each sprite is a 25x35 white image; the card is drawn at (6,3) with the clip set to 12x29
	 * there, so only the card's own top-left 12x29 corner shows.
	 */
	public void splitCardImages(Image[] sourceImages) {
		Canvas canvas = getCanvas();
		for (int i = 0; i < 52; i++) {
			Image sprite = getImage(25, 35);
			cardSprites[i] = sprite;
			Graphics g = sprite.getGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, 25, 35);
			g.setClip(6, 3, 12, 29);
			g.drawImage(sourceImages[i], 6, 3, canvas);
			g.dispose();
		}
		imageCounter += 52;
	}

	/**
	 * Dropping the menu means a later getMenu call builds a fresh one.
	 */
	public void endLife2() {
		tichuMenu = null;
		super.endLife2();
	}

	/**
	 * A played card as it is drawn: values above 56 are card 55 carrying a chosen value (56 plus
	 * value, as built by resolvePhoenix), so they are drawn as card 55.
	 */
	private static int shownCard(int card) {
		return card > 56 ? 55 : card;
	}

	/**
	 * Reads a full state snapshot: 4 header bytes, 56 table bytes, 14 table-hand bytes, dealer,
	 * wish, dragonTrick, 4 places, 4 calls, 4 counts and two sets of 4 two-byte scores, 105 bytes
	 * in all, followed by the own hand when mySeat is above 0. A short packet throws inside the
	 * try; the error is logged and every field not yet read keeps the value resetState gave it.
	 */
	public int parsePacket(byte[] data, int dataLen) {
		// Clearing first means fields missing from the snapshot start at their reset values rather
		// than at stale ones.
		resetState();
		int pos = 0;
		try {
			gameState = toUnsigned(data[pos++]);
			roundNumber = toUnsigned(data[pos++]);
			phase = toUnsigned(data[pos++]);
			currentSeat = toUnsigned(data[pos++]);
			for (int seat = 0; seat < 4; seat++)
				for (int slot = 0; slot < 14; slot++) {
					tablePlayed[seat][slot] = shownCard(toUnsigned(data[pos++]));
				}
			for (int i = 0; i < 14; i++)
				tableHand[i] = toUnsigned(data[pos++]);
			dealer = toUnsigned(data[pos++]);
			// Example: dealer 2 gives 3 and then 3 % 4 + 1 = 4.
			partnerSeat = dealer + 1;
			partnerSeat = partnerSeat % 4 + 1;
			wish = toUnsigned(data[pos++]);
			dragonTrick = toUnsigned(data[pos++]);
			for (int i = 0; i < 4; i++)
				finishPlaces[i] = toUnsigned(data[pos++]);
			for (int i = 0; i < 4; i++) {
				tichuCalls[i] = toUnsigned(data[pos++]);
				// A call value of 3 is shown the same as no call.
				if (tichuCalls[i] == 3)
					tichuCalls[i] = 0;
			}
			for (int i = 0; i < 4; i++)
				cardCounts[i] = toUnsigned(data[pos++]);
			// Big-endian unsigned value minus 30000, so negative totals can be sent; bytes 117 and
			// 48 give 117*256 + 48 = 30000, which decodes to 0.
			totalScores[0] = toUnsigned(data[pos++]) * 256 + toUnsigned(data[pos++]) - 30000;
			totalScores[1] = toUnsigned(data[pos++]) * 256 + toUnsigned(data[pos++]) - 30000;
			totalScores[2] = toUnsigned(data[pos++]) * 256 + toUnsigned(data[pos++]) - 30000;
			totalScores[3] = toUnsigned(data[pos++]) * 256 + toUnsigned(data[pos++]) - 30000;
			// Same layout with an offset of 1000: bytes 4 and 76 give 1100, which decodes to 100.
			roundScores[0] = toUnsigned(data[pos++]) * 256 + toUnsigned(data[pos++]) - 1000;
			roundScores[1] = toUnsigned(data[pos++]) * 256 + toUnsigned(data[pos++]) - 1000;
			roundScores[2] = toUnsigned(data[pos++]) * 256 + toUnsigned(data[pos++]) - 1000;
			roundScores[3] = toUnsigned(data[pos++]) * 256 + toUnsigned(data[pos++]) - 1000;
			// Watchers get no hand bytes; more than 14 remaining bytes would throw on hand and end
			// up in the catch.
			if (mySeat > 0) {
				int remaining = dataLen - pos;
				for (int i = 0; i < remaining; i++)
					hand[i] = toUnsigned(data[pos++]);
			}
		} catch (Exception e) {
			logMessage(new StringBuffer("# (17) Exception: ").append(e).toString());
			showMessage("(17) initGame1");
		}
		// In phase 12 the pass slots point at hand slots 11 to 13, the same slots phase 3 uses
		// below.
		if (phase == 12) {
			passLeftSlots[0] = 11;
			passLeftSlots[1] = 12;
			passLeftSlots[2] = 13;
		}
		// In phase 3 the last three hand bytes are the received cards; they are moved into the
		// pass targets and their slots emptied, so the phase 3 confirm click can put them back
		// into slots 11 to 13.
		if (phase == 3)
			for (int i = 0; i < 3; i++) {
				passLeft[i] = hand[11 + i];
				hand[11 + i] = 0;
				passLeftSlots[i] = 11 + i;
				selectedHandIdx = -1;
			}
		// The dealer never gets the large-call question, so phase 1 becomes 21 for that seat.
		if (phase == 1 && mySeat > 0 && mySeat == dealer)
			phase = 21;
		// Sorting puts empty slots (key 0) last, so after the phase 3 move the eleven remaining
		// cards fill slots 0 to 10 and slots 11 to 13 stay free for the received cards.
		sortCards(hand, 14);
		sortCards(tableHand, 14);
		// detectBomb expects sorted input, so the bomb checks run after sorting.
		bombInHand = checkBomb(hand);
		bombInTable = checkBomb(tableHand);
		repaint();
		return 0;
	}

	/**
	 * Clears per-round state only; scores, roundNumber, mySeat, gameState, currentSeat and
	 * leftRotation are kept. The arrays must already exist, which is why getDefaultValue allocates
	 * them first.
	 */
	public void resetState() {
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 14; j++)
				tablePlayed[i][j] = 0;
		for (int i = 0; i < 14; i++) {
			hand[i] = 0;
			playSequence[i] = 0;
			// The identity order makes the drawn columns match the sorted slots again.
			handOrder[i] = i;
			tableHand[i] = 0;
			selectedTable[i] = false;
		}
		playCount = 0;
		wish = 0;
		dealer = 0;
		partnerSeat = 0;
		selectedTableIdx = -1;
		dragIndex = -1;
		dragging = false;
		playType = 0;
		bombInHand = false;
		dragonTrick = 0;
		for (int i = 0; i < 4; i++)
			finishPlaces[i] = 0;
		for (int i = 0; i < 4; i++)
			tichuCalls[i] = 0;
		for (int i = 0; i < 4; i++)
			cardCounts[i] = 0;
		for (int i = 0; i < 14; i++)
			selectedHand[i] = false;
		for (int i = 0; i < 3; i++) {
			passLeft[i] = 0;
			passLeftSlots[i] = 0;
			passMarks[i] = 0;
		}
		for (int i = 0; i < 3; i++) {
			passRight[i] = 0;
			passRightSlots[i] = 0;
		}
		for (int i = 0; i < 4; i++)
			passed[i] = false;
		selectedHandIdx = -1;
		bombInHand = false;
		bombInTable = false;
		waitingPlayResult = false;
		phase = 0;
		phoenixLow = 0;
		phoenixHigh = 0;
		confirmTichuOpen = false;
	}

	// Maps a player number to a seat number, skipping the seat taken by the table.
	int relativeSeat(int serverSeat) {
		// With dealer 3 the table seat is (3 + 1) % 4 + 1 = 1, so player 1 moves to seat 4 and the
		// others keep their numbers.
		if (dealer == 3) {
			if (serverSeat == 1) return 4;
			return serverSeat;
		}
		// Example with dealer 1: the table seat is 3, so players 1 and 2 keep seats 1 and 2 and
		// player 3 moves to seat 4.
		if (serverSeat >= (dealer + 1) % 4 + 1) return serverSeat + 1;
		return serverSeat;
	}

	// Maps a seat number back to a player number; the table's seat maps to 4.
	int absoluteSeat(int seatNum) {
		if (dealer == 3) {
			if (seatNum == 4) return 1;
			if (seatNum == 1) return 4;
			return seatNum;
		}
		// Example with dealer 1: seat 4 gives 3, seat 3 (the table) gives 4, and seats 1 and 2
		// stay.
		int tableSeat = (dealer + 1) % 4 + 1;
		if (seatNum > tableSeat) return seatNum - 1;
		if (seatNum == tableSeat) return 4;
		return seatNum;
	}

	/**
	 * Unlike resetState, this also clears both score arrays, gameState and currentSeat.
	 */
	public void onResume() {
		gameState = 0;
		currentSeat = 0;
		for (int i = 0; i < 4; i++)
			totalScores[i] = roundScores[i] = 0;
		resetState();
	}

	/**
	 * 0 makes this client a watcher; any other value is a player number that relativeSeat turns
	 * into a seat.
	 */
	public void updateState(int seat) {
		mySeat = seat;
	}

	public void onTick(int newStage) {
		// The fourth name entry gets the label "Tisch", so messages about seat 4 from absoluteSeat
		// show that label.
		imageNames[3] = "Tisch";
	}

	/**
	 * Lays out the four seats left, top, right and bottom: each next seat is s % 4 + 1, and with
	 * leftRotation it is advanced once more, which amounts to stepping back one seat instead. For
	 * a player the bottom seat is always their own; for a watcher it is the table seat. Dialogs
	 * for the current phase are drawn last, on top of everything.
	 */
	public synchronized void paintContent(Graphics g, Canvas canvas) {
		String descName;
		int cellSpacing;
		int startX;
		int seatOffset;
		// Until both loads are done, only a progress bar is drawn; 71 is the 15 part-1 images plus
		// the 56 card images.
		if (images == null || imageCounter != 56 || cardImages == null) {
			g.setColor(Color.black);
			g.fillRect(0, 0, 600, 380);
			g.setColor(Color.white);
			g.drawString("Spieldaten werden geladen, bitte etwas Geduld...", 20, 20);
			int progress = loadedStageA + loadedStageB;
			// Example: 15 part-1 images plus 20 cards give round(35 * 398 / 71) = 196 px of the
			// 398 px bar.
			int pct = Math.round(progress * 398.0F / 71.0F);
			g.setColor(new Color(100, 100, 200));
			g.fillRect(101, 301, pct, 19);
			g.setColor(Color.white);
			g.drawRect(100, 300, 400, 20);
			return;
		}
		g.drawImage(images[13], 0, 0, canvas);
		g.setColor(Color.white);
		boolean atTop = false;
		boolean oneUp = false;
		// A watcher starts from the seat after the table seat, so the walk ends with the table
		// seat at the bottom; a player starts from the seat after their own.
		if (mySeat == 0)
			seatOffset = partnerSeat % 4 + 1;
		else {
			seatOffset = relativeSeat(mySeat) % 4 + 1;
			// The dealer has the table hand drawn along the top edge, so oneUp pushes the side and
			// centre rows 20 px down.
			if (mySeat == dealer)
				oneUp = true;
		}
		Font savedFont = g.getFont();
		g.setFont(new Font(savedFont.getName(), 0, 16));
		g.setColor(Color.white);
		String roundStr = new StringBuffer("Runde: ").append(roundNumber).toString();
		g.drawString(roundStr, 300 - g.getFontMetrics().stringWidth(roundStr) / 2, 165 + (oneUp ? 20 : 0));
		g.setFont(savedFont);
		// Example without rotation for player seat 2: left 3, top 4, right 1, bottom 2; with
		// rotation the walk goes 1, 4, 3, 2.
		int actualSeat = seatOffset;
		if (leftRotation)
			actualSeat = (actualSeat + 1) % 4 + 1;
		String seatName = new StringBuffer(String.valueOf(absoluteSeat(actualSeat))).append(". ").append(imageNames[absoluteSeat(actualSeat) - 1]).toString();
		g.drawString(seatName, 20, 90 + (oneUp ? 20 : 0));
		if (currentSeat == actualSeat && phase > 3 && phase < 10)
			g.drawImage(images[0], 10, 80 + (oneUp ? 20 : 0), canvas);
		g.drawImage(images[1], 15, 95 + (oneUp ? 20 : 0), canvas);
		if (passed[actualSeat - 1])
			g.drawImage(images[14], 17, 135 + (oneUp ? 20 : 0), canvas);
		if (cardCounts[actualSeat - 1] != 0)
			g.drawString(new StringBuffer().append(cardCounts[actualSeat - 1]).toString(), 45, 120 + (oneUp ? 20 : 0));
		if (tichuCalls[actualSeat - 1] > 0)
			g.drawImage(images[12 - tichuCalls[actualSeat - 1]], 70, 105 + (oneUp ? 20 : 0), canvas);
		// The blue frame marks the left box that can be clicked in phase 5; it is shown only to
		// the player on turn, or to the dealer when the table is on turn.
		if (phase == 5 && (relativeSeat(mySeat) == currentSeat || mySeat == dealer && currentSeat == partnerSeat)) {
			g.setColor(Color.blue);
			g.drawRect(5, 75 + (oneUp ? 20 : 0), 115, 60);
			g.setColor(Color.white);
		}
		int stackCount;
		for (stackCount = 0; stackCount < 14 && tablePlayed[actualSeat - 1][stackCount] != 0; stackCount++)
			;
		// Stacks of 10 or more cards use 17 px steps instead of 26; startX centres the row near x
		// = 131. Example: 4 cards start at 131 - 2*26 = 79, and 3 cards start at 118 - 26 = 92;
		// both rows span about 79 to 182.
		cellSpacing = stackCount >= 10 ? 17 : 26;
		startX = stackCount % 2 != 1 ? 131 - stackCount / 2 * cellSpacing : 118 - (stackCount - 1) / 2 * cellSpacing;
		// Cards are drawn from the last array entry to the first.
		for (int i = 0; i < stackCount; i++)
			g.drawImage(cardSprites[tablePlayed[actualSeat - 1][stackCount - i - 1] - 1], startX + i * cellSpacing, 140 + (oneUp ? 20 : 0), canvas);
		if (finishPlaces[actualSeat - 1] != 0) {
			g.setColor(Color.blue);
			String placeStr = new StringBuffer(String.valueOf(imageNames[absoluteSeat(actualSeat) - 1])).append(" ist auf Platz ").append(finishPlaces[actualSeat - 1]).toString();
			g.drawString(placeStr, 20, 160 + (oneUp ? 20 : 0));
			g.setColor(Color.white);
		}
		// The table hand is drawn face up, top left, when the table sits in the left position.
		if (actualSeat == partnerSeat) {
			int gap = 17;
			for (int i = 0; i < 14; i++)
				if (tableHand[i] != 0)
					g.drawImage(cardSprites[tableHand[i] - 1], 10 + i * gap, 25, canvas);
		}
		int seat2 = actualSeat % 4 + 1;
		if (leftRotation)
			seat2 = (seat2 + 1) % 4 + 1;
		// The dealer sees the table hand along the top in slot order, with selected cards raised
		// 20 px, plus the table's own pass, play, bomb and Tichu buttons; the click handler uses
		// the same coordinates.
		if (mySeat == dealer && dealer > 0) {
			for (int i = 0; i < 14; i++) {
				if (tableHand[i] == 0)
					continue;
				if (selectedTable[i])
					g.drawImage(cardSprites[tableHand[i] - 1], 118 + 26 * i, 10, canvas);
				else
					g.drawImage(cardSprites[tableHand[i] - 1], 118 + 26 * i, 30, canvas);
			}
			g.drawString("-Tisch-", 40, 20);
			if (currentSeat == seat2 && phase > 3 && phase < 10)
				g.drawImage(images[0], 30, 10, canvas);
			if (passed[seat2 - 1])
				g.drawImage(images[14], 375, 5, canvas);
			if (tichuCalls[seat2 - 1] > 0)
				g.drawImage(images[12 - tichuCalls[seat2 - 1]], 50, 30, canvas);
			// The table's Tichu button appears only while the table still has 14 cards and no
			// call, outside phases 0, 1 and 11.
			if (cardCounts[partnerSeat - 1] == 14 && tichuCalls[partnerSeat - 1] == 0 && phase > 1 && phase != 11)
				g.drawImage(images[5], 50, 40, canvas);
			// Pass and play are offered only on the table's turn and while no play is pending;
			// otherwise a table bomb shows the bomb button.
			if (phase == 4 && partnerSeat == currentSeat && !waitingPlayResult) {
				g.drawImage(images[3], 500, 20, canvas);
				g.drawImage(images[4], 500, 50, canvas);
			} else if (bombInTable && phase == 4)
				g.drawImage(images[2], 550, 35, canvas);
			// atTop picks the score column at the end: true puts the scores at x = 10, used when
			// the top-left area is free of the table hand.
			atTop = true;
		} else {
			String szName = new StringBuffer(String.valueOf(absoluteSeat(seat2))).append(". ").append(imageNames[absoluteSeat(seat2) - 1]).toString();
			g.drawString(szName, 270, 20);
			if (currentSeat == seat2 && phase > 3 && phase < 10)
				g.drawImage(images[0], 260, 10, canvas);
			g.drawImage(images[1], 288, 25, canvas);
			if (passed[seat2 - 1])
				g.drawImage(images[14], 290, 65, canvas);
			if (cardCounts[seat2 - 1] != 0)
				g.drawString(new StringBuffer().append(cardCounts[seat2 - 1]).toString(), 318, 50);
			// The seat drawn on the right is computed here in advance; if it is the table, the
			// table hand goes top right and the scores move left.
			int partnerCandidate = seat2 % 4 + 1;
			if (leftRotation)
				partnerCandidate = (partnerCandidate + 1) % 4 + 1;
			if (partnerCandidate == partnerSeat)
				atTop = true;
			if (tichuCalls[seat2 - 1] > 0)
				if (atTop)
					g.drawImage(images[12 - tichuCalls[seat2 - 1]], 225, 35, canvas);
				else
					g.drawImage(images[12 - tichuCalls[seat2 - 1]], 350, 35, canvas);
		}
		// The top seat's stack is centred near x = 301 by the same spacing rule.
		for (stackCount = 0; stackCount < 14 && tablePlayed[seat2 - 1][stackCount] != 0; stackCount++)
			;
		cellSpacing = stackCount >= 10 ? 17 : 26;
		startX = stackCount % 2 != 1 ? 301 - stackCount / 2 * cellSpacing : 288 - (stackCount - 1) / 2 * cellSpacing;
		for (int j = 0; j < stackCount; j++)
			g.drawImage(cardSprites[tablePlayed[seat2 - 1][stackCount - j - 1] - 1], startX + j * cellSpacing, 70 + (oneUp ? 20 : 0), canvas);
		if (finishPlaces[seat2 - 1] != 0) {
			g.setColor(Color.blue);
			String finStr = new StringBuffer(String.valueOf(imageNames[absoluteSeat(seat2) - 1])).append(" ist auf Platz ").append(finishPlaces[seat2 - 1]).toString();
			g.drawString(finStr, 230, 90 + (oneUp ? 20 : 0));
			g.setColor(Color.white);
		}
		int seat3 = seat2 % 4 + 1;
		if (leftRotation)
			seat3 = (seat3 + 1) % 4 + 1;
		g.drawString(new StringBuffer(String.valueOf(absoluteSeat(seat3))).append(". ").append(imageNames[absoluteSeat(seat3) - 1]).toString(), 520, 90 + (oneUp ? 20 : 0));
		if (currentSeat == seat3 && phase > 3 && phase < 10)
			g.drawImage(images[0], 510, 80 + (oneUp ? 20 : 0), canvas);
		g.drawImage(images[1], 565, 95 + (oneUp ? 20 : 0), canvas);
		if (passed[seat3 - 1])
			g.drawImage(images[14], 567, 135 + (oneUp ? 20 : 0), canvas);
		if (cardCounts[seat3 - 1] != 0)
			g.drawString(new StringBuffer().append(cardCounts[seat3 - 1]).toString(), 550, 120 + (oneUp ? 20 : 0));
		if (tichuCalls[seat3 - 1] > 0)
			g.drawImage(images[12 - tichuCalls[seat3 - 1]], 500, 105 + (oneUp ? 20 : 0), canvas);
		if (phase == 5 && (relativeSeat(mySeat) == currentSeat || mySeat == dealer && currentSeat == partnerSeat)) {
			g.setColor(Color.blue);
			g.drawRect(490, 75 + (oneUp ? 20 : 0), 105, 60);
			g.setColor(Color.white);
		}
		for (stackCount = 0; stackCount < 14 && tablePlayed[seat3 - 1][stackCount] != 0; stackCount++)
			;
		cellSpacing = stackCount >= 10 ? 17 : 26;
		// For the right seat the count is decremented and the loop runs to it inclusively, giving
		// the same last-to-first order as the other stacks.
		startX = stackCount % 2 != 1 ? 471 - stackCount / 2 * cellSpacing : 457 - (stackCount - 1) / 2 * cellSpacing;
		stackCount--;
		for (int i = 0; i <= stackCount; i++)
			g.drawImage(cardSprites[tablePlayed[seat3 - 1][stackCount - i] - 1], startX + i * cellSpacing, 140 + (oneUp ? 20 : 0), canvas);
		if (finishPlaces[seat3 - 1] != 0) {
			g.setColor(Color.blue);
			String finStr = new StringBuffer(String.valueOf(imageNames[absoluteSeat(seat3) - 1])).append(" ist auf Platz ").append(finishPlaces[seat3 - 1]).toString();
			g.drawString(finStr, 400, 160 + (oneUp ? 20 : 0));
			g.setColor(Color.white);
		}
		if (seat3 == partnerSeat) {
			int gap = 17;
			for (int i = 0; i < 14; i++)
				if (tableHand[i] != 0)
					g.drawImage(cardSprites[tableHand[i] - 1], 565 - i * gap, 25, canvas);
		}
		int seat4 = seat3 % 4 + 1;
		if (leftRotation)
			seat4 = (seat4 + 1) % 4 + 1;
		// The bottom seat's stack sits in the middle of the table at y = 210.
		for (stackCount = 0; stackCount < 14 && tablePlayed[seat4 - 1][stackCount] != 0; stackCount++)
			;
		cellSpacing = stackCount >= 10 ? 17 : 26;
		startX = stackCount % 2 != 1 ? 301 - stackCount / 2 * cellSpacing : 288 - (stackCount - 1) / 2 * cellSpacing;
		for (int i = 0; i < stackCount; i++)
			g.drawImage(cardSprites[tablePlayed[seat4 - 1][stackCount - i - 1] - 1], startX + i * cellSpacing, 210 + (oneUp ? 20 : 0), canvas);
		if (finishPlaces[seat4 - 1] != 0) {
			g.setColor(Color.blue);
			String finStr = new StringBuffer(String.valueOf(imageNames[absoluteSeat(seat4) - 1])).append(" ist auf Platz ").append(finishPlaces[seat4 - 1]).toString();
			g.drawString(finStr, 230, 230 + (oneUp ? 20 : 0));
			g.setColor(Color.white);
		}
		// A watcher sees the table hand face up at the bottom, with the wish and the dragon-trick
		// text along the lower edge.
		if (mySeat == 0) {
			g.drawString(new StringBuffer(String.valueOf(absoluteSeat(seat4))).append(". ").append(imageNames[absoluteSeat(seat4) - 1]).toString(), 270, 270);
			if (currentSeat == seat4 && phase > 3 && phase < 10)
				g.drawImage(images[0], 260, 260, canvas);
			if (tichuCalls[seat4 - 1] > 0)
				g.drawImage(images[12 - tichuCalls[seat4 - 1]], 350, 285, canvas);
			g.drawImage(images[1], 288, 275, canvas);
			if (passed[seat4 - 1])
				g.drawImage(images[14], 290, 325, canvas);
			if (cardCounts[seat4 - 1] != 0)
				g.drawString(new StringBuffer().append(cardCounts[seat4 - 1]).toString(), 318, 300);
			if (wish > 0) {
				g.setColor(Color.white);
				String wishText = wishText();
				g.drawString(wishText, 450 - g.getFontMetrics().stringWidth(wishText) / 2, 372);
			}
			if (dragonTrick > 0) {
				g.setColor(Color.green);
				// A dragonTrick of 6 prints a fixed text; any other value is treated as a seat and
				// named through absoluteSeat.
				if (dragonTrick != 6) {
					descName = new StringBuffer().append(imageNames[absoluteSeat(dragonTrick) - 1]).append(" hat den Drachenstich bekommen").toString();
					g.drawString(descName, 175 - g.getFontMetrics().stringWidth(descName) / 2, 372);
				} else
					g.drawString("Drachenstich geht an die Gegner", 175 - g.getFontMetrics().stringWidth("Drachenstich geht an die Gegner") / 2, 372);
				g.setColor(Color.white);
			}
			for (int i = 0; i < 14; i++)
				if (tableHand[i] > 0)
					g.drawImage(cardSprites[tableHand[i] - 1], 118 + 26 * i, 320, canvas);
		} else {
			g.drawString(new StringBuffer(String.valueOf(absoluteSeat(seat4))).append(". ").append(imageNames[absoluteSeat(seat4) - 1]).toString(), 20, 250 + (oneUp ? 20 : 0));
			if (wish > 0)
				g.drawString(wishText(), 150, 275 + (oneUp ? 20 : 0));
			if (dragonTrick > 0) {
				g.setColor(Color.green);
				if (dragonTrick != 6)
					g.drawString(new StringBuffer().append(imageNames[absoluteSeat(dragonTrick) - 1]).append(" hat den Drachenstich bekommen").toString(), 190, 260 + (oneUp ? 20 : 0));
				else
					g.drawString("Drachenstich geht an die Gegner", 190, 260 + (oneUp ? 20 : 0));
				g.setColor(Color.white);
			}
			if (currentSeat == seat4 && phase > 3 && phase < 10)
				g.drawImage(images[0], 10, 240 + (oneUp ? 20 : 0), canvas);
			g.drawImage(images[1], 10, 255 + (oneUp ? 20 : 0), canvas);
			if (passed[seat4 - 1])
				g.drawImage(images[14], 12, 295 + (oneUp ? 20 : 0), canvas);
			if (cardCounts[seat4 - 1] != 0)
				g.drawString(new StringBuffer().append(cardCounts[seat4 - 1]).toString(), 40, 280 + (oneUp ? 20 : 0));
			// The own hand is drawn in handOrder order at 30 px steps from x = 55 with the full
			// card images; selected cards are raised 30 px.
			for (int cardNum = 0; cardNum < 14; cardNum++) {
				int cardSlot = handOrder[cardNum];
				if (hand[cardSlot] == 0)
					continue;
				if (selectedHand[cardSlot])
					g.drawImage(cardImages[hand[cardSlot] - 1], 55 + 30 * cardNum, 260 + (oneUp ? 20 : 0), canvas);
				else
					g.drawImage(cardImages[hand[cardSlot] - 1], 55 + 30 * cardNum, 290 + (oneUp ? 20 : 0), canvas);
			}
			// The Tichu button is shown only with 14 cards, no call yet, and a phase above 1 other
			// than 11; once a call is made, its marker is shown instead.
			if (cardCounts[relativeSeat(mySeat) - 1] == 14 && tichuCalls[relativeSeat(mySeat) - 1] == 0 && phase > 1 && phase != 11)
				g.drawImage(images[5], 540, 320, canvas);
			else if (tichuCalls[relativeSeat(mySeat) - 1] > 0)
				g.drawImage(images[12 - tichuCalls[relativeSeat(mySeat) - 1]], 15, 210 + (oneUp ? 20 : 0), canvas);
			if (phase == 4 && relativeSeat(mySeat) == currentSeat && mySeat > 0 && !waitingPlayResult) {
				g.drawImage(images[3], 540, 230, canvas);
				g.drawImage(images[4], 540, 260, canvas);
			} else if (bombInHand && phase == 4)
				g.drawImage(images[2], 540, 190, canvas);
			// Passing targets: the dealer gets four 54x80 boxes, own cards in the lower row
			// (passLeft) and table cards in the upper row (passRight), using indices 0 and 2 only.
			// Other players get three 80x120 boxes whose middle is always index 1. leftRotation
			// swaps which index is drawn on the left.
			if (gameState == 1 && phase == 2) {
				g.setColor(Color.white);
				int leftSlot = 0;
				int rightSlot = 2;
				if (leftRotation) {
					leftSlot = 2;
					rightSlot = 0;
				}
				if (mySeat == dealer) {
					g.drawRect(240, 150, 120, 30);
					g.drawString("Karten tauschen", 250, 170);
					g.setColor(Color.blue);
					if (passLeft[leftSlot] != 0)
						g.drawImage(cardImages[passLeft[leftSlot] - 1], 140, 180, 54, 80, canvas);
					else
						g.drawRect(140, 180, 54, 80);
					if (passRight[leftSlot] != 0)
						g.drawImage(cardImages[passRight[leftSlot] - 1], 140, 80, 54, 80, canvas);
					else
						g.drawRect(140, 80, 54, 80);
					if (passLeft[rightSlot] != 0)
						g.drawImage(cardImages[passLeft[rightSlot] - 1], 405, 180, 54, 80, canvas);
					else
						g.drawRect(405, 180, 54, 80);
					if (passRight[rightSlot] != 0)
						g.drawImage(cardImages[passRight[rightSlot] - 1], 405, 80, 54, 80, canvas);
					else
						g.drawRect(405, 80, 54, 80);
				} else {
					g.drawRect(240, 210, 120, 30);
					g.drawString("Karten tauschen", 250, 230);
					if (passLeft[leftSlot] != 0)
						g.drawImage(cardImages[passLeft[leftSlot] - 1], 120, 95, canvas);
					else {
						g.setColor(Color.blue);
						g.drawRect(120, 95, 80, 120);
					}
					if (passLeft[1] != 0)
						g.drawImage(cardImages[passLeft[1] - 1], 260, 70, canvas);
					else {
						g.setColor(Color.blue);
						g.drawRect(260, 70, 80, 120);
					}
					if (passLeft[rightSlot] != 0)
						g.drawImage(cardImages[passLeft[rightSlot] - 1], 405, 95, canvas);
					else {
						g.setColor(Color.blue);
						g.drawRect(405, 95, 80, 120);
					}
				}
			}
			// Phase 3 draws every received card with index value - 1 and no zero check, so each
			// shown slot must hold a card.
			if (gameState == 1 && phase == 3) {
				g.setColor(Color.white);
				int leftSlot = 0;
				int rightSlot = 2;
				if (leftRotation) {
					leftSlot = 2;
					rightSlot = 0;
				}
				if (mySeat == dealer) {
					g.drawRect(230, 150, 140, 30);
					g.drawString("Karten erhalten", 240, 170);
					g.drawImage(cardImages[passRight[rightSlot] - 1], 140, 80, 54, 80, canvas);
					g.drawImage(cardImages[passRight[leftSlot] - 1], 405, 80, 54, 80, canvas);
					g.drawImage(cardImages[passLeft[leftSlot] - 1], 140, 180, 54, 80, canvas);
					g.drawImage(cardImages[passLeft[rightSlot] - 1], 405, 180, 54, 80, canvas);
				} else {
					g.drawRect(230, 210, 140, 30);
					g.drawString("Karten erhalten", 240, 230);
					g.drawImage(cardImages[passLeft[leftSlot] - 1], 120, 95, canvas);
					g.drawImage(cardImages[passLeft[rightSlot] - 1], 405, 95, canvas);
					g.drawImage(cardImages[passLeft[1] - 1], 260, 70, canvas);
				}
			}
		}
		// Yes and No boxes at x 200 to 260 and 340 to 400, y 170 to 200; onMouseMove tests the
		// same boxes.
		if (phase == 1 && mySeat > 0) {
			g.setColor(Color.black);
			g.fillRect(175, 100, 250, 120);
			g.setColor(Color.white);
			g.drawRect(175, 100, 250, 120);
			g.drawString("Grosses Tichu ansagen ?", 185, 120);
			g.drawRect(200, 170, 60, 30);
			g.drawRect(340, 170, 60, 30);
			g.drawString("ja", 215, 190);
			g.drawString("nein", 355, 190);
		}
		// Phase 14 shows the images[12] overlay; its two rows of 28 px cells are decoded by
		// onMouseMove into playType.
		if (phase == 14) {
			g.setColor(Color.black);
			g.fillRect(175, 150, 250, 120);
			g.setColor(Color.white);
			g.drawRect(175, 150, 250, 120);
			g.drawImage(images[12], 175, 150, canvas);
		} else if (phase == 5 && (currentSeat == relativeSeat(mySeat) || mySeat == dealer && partnerSeat == currentSeat)) {
			g.setColor(Color.black);
			g.fillRect(200, 125, 200, 30);
			g.setColor(Color.white);
			g.drawRect(200, 125, 200, 30);
			g.drawString("Drachenstich verschenken", 210, 145);
		}
		// Phase 24 offers phoenixLow and phoenixHigh by name; the left box picks the low value and
		// the right box the high value.
		if (phase == 24) {
			g.setColor(Color.black);
			g.fillRect(175, 100, 250, 120);
			g.setColor(Color.white);
			g.drawRect(175, 100, 250, 120);
			g.drawString("Was soll der Phoenix darstellen ?", 185, 120);
			g.drawRect(200, 170, 60, 30);
			g.drawRect(340, 170, 60, 30);
			g.drawString(cardName(phoenixLow), 215, 190);
			g.drawString(cardName(phoenixHigh), 355, 190);
		}
		// Button boxes 210 to 251 and 349 to 390 at y 200 to 221 match the checks at the top of
		// onMouseMove.
		if (confirmTichuOpen) {
			GamePanel.drawRaisedPanel(g, 150, 140, 300, 100);
			g.setColor(Color.black);
			g.drawString("Wirklich Tichu ansagen?", 210, 170);
			GamePanel.drawPanel(g, 210, 200, 41, 21, true);
			GamePanel.drawPanel(g, 349, 200, 41, 21, true);
			g.setColor(Color.black);
			g.drawString("Ja", 223, 215);
			g.drawString("Nein", 356, 215);
		}
		// The dealer sees no scores while play is active.
		if (mySeat != 0 && mySeat == dealer && gameState == 1)
			return;
		int scoreX;
		if (atTop)
			scoreX = 10;
		else
			scoreX = 450;
		g.setColor(Color.white);
		// Only the first three name and score entries are listed.
		for (int i = 0; i < 3; i++)
			g.drawString(new StringBuffer(String.valueOf(imageNames[i])).append(": ").append(totalScores[i]).append(" (").append(roundScores[i]).append(")").toString(), scoreX, 20 + 15 * i);
	}

	/**
	 * Maps values 2 to 14 to labels; any other value gets the error text.
	 */
	public String cardName(int num) {
		switch (num) {
		case 14:
			return "As";

		case 2:
			return "2";

		case 3:
			return "3";

		case 4:
			return "4";

		case 5:
			return "5";

		case 6:
			return "6";

		case 7:
			return "7";

		case 8:
			return "8";

		case 9:
			return "9";

		case 10:
			return "10";

		case 11:
			return "J";

		case 12:
			return "Q";

		case 13:
			return "K";
		}
		return "Fehler :-(";
	}

	/**
	 * Built once and then reused until endLife2 clears it.
	 */
	public Menu getMenu() {
		if (tichuMenu == null) {
			tichuMenu = new Menu("Tichu");
			linksrumItem = new CheckboxMenuItem("Linksrum spielen");
			tichuMenu.add(linksrumItem);
			linksrumItem.setState(leftRotation);
			linksrumItem.addItemListener(this);
			MenuItem sortItem = new MenuItem("Karten sortieren");
			sortItem.addActionListener(this);
			tichuMenu.add(sortItem);
		}
		return tichuMenu;
	}

	/**
	 * Toggles the field and writes it back to the checkbox rather than reading the event state, so
	 * the two stay equal; repaint redraws both the seat layout and the pass-target mapping.
	 */
	public void itemStateChanged(ItemEvent it) {
		if (it.getSource() == linksrumItem) {
			leftRotation = !leftRotation;
			linksrumItem.setState(leftRotation);
			repaint();
			return;
		}
	}

	/**
	 * Only resets the drawn order to slot order; slots are already sorted, so this undoes manual
	 * dragging.
	 */
	public void actionPerformed(ActionEvent a) {
		if (a.getActionCommand().equals("Karten sortieren")) {
			dragIndex = -1;
			for (int i = 0; i < 14; i++)
				handOrder[i] = i;
			repaint();
			return;
		}
	}

	/**
	 * Drops a pending step: gameState becomes 3, and phases 11, 12 and 13 fall back to 1, 2 and 3 so
	 * the same input can be made again.
	 */
	public void onInit() {
		if (gameState == 1) {
			logMessage("# (11) gerufen bei gest==1");
			gameState = 3;
			if (mySeat > 0) {
				// A pending play or an open choice overlay (14 or 24) also drops all card
				// selections.
				if (waitingPlayResult || phase == 14 || phase == 24) {
					for (int i = 0; i < 14; i++) {
						selectedHand[i] = false;
						selectedTable[i] = false;
					}
					waitingPlayResult = false;
				}
				if (phase == 11)
					phase = 1;
				if (phase == 12)
					phase = 2;
				if (phase == 13)
					phase = 3;
			}
			repaint();
		}
	}

	public void onStart() {
		gameState = 1;
	}

	/**
	 * Starts a round display: all seats show 14 cards and the phase goes back to 0.
	 */
	public void onPause() {
		gameState = 1;
		resetState();
		for (int i = 0; i < 4; i++)
			cardCounts[i] = 14;
		phase = 0;
		repaint();
	}

	public void onUpdate() {
		gameState = 1;
	}

	/**
	 * A drag that moved a card (dragging set by onClick) unselects the card it was holding, so
	 * dragging reorders without leaving a selection. A press with no movement keeps dragIndex at
	 * 100 or above, skips this, and keeps the selection.
	 */
	public synchronized void onMouseUp(int x, int y, int button) {
		if (dragIndex >= 0 && dragIndex < 100) {
			if (dragging) {
				selectedHand[handOrder[dragIndex % 100]] = false;
				repaint();
			}
		}
		dragIndex = -1;
		dragging = false;
	}

	/**
	 * Moves the held card from column dragIndex to the column under the pointer, shifting the
	 * cards between. Example: from 2 to 5, handOrder[2..4] take the old [3..5] and handOrder[5]
	 * takes the old [2]. Only presses in the hand row count.
	 */
	public synchronized void onClick(int x, int y, int button) {
		if (dragIndex == -1)
			return;
		if (dragIndex > 99)
			dragIndex -= 100;
		int cardYAdjust = 0;
		if (mySeat > 0 && mySeat == dealer)
			cardYAdjust = 20;
		if (x >= 55 && x <= 525 && y > 290 + cardYAdjust) {
			// x can reach 525, which gives (525 - 55) / 30 = 15, so the column is clamped to 13.
			int newPos = (x - 55) / 30;
			if (newPos > 13)
				newPos = 13;
			if (newPos == dragIndex)
				return;
			dragging = true;
			int temp = handOrder[dragIndex];
			if (newPos < dragIndex) {
				for (int i = dragIndex; i > newPos; i--)
					handOrder[i] = handOrder[i - 1];

			} else {
				for (int i = dragIndex; i < newPos; i++)
					handOrder[i] = handOrder[i + 1];

			}
			handOrder[newPos] = temp;
			dragIndex = newPos;
			repaint();
			return;
		}
	}

	/**
	 * Main click handler. It rejects input unless play is active for a player with no pending
	 * play, then checks regions in a fixed order: the confirm dialog, passing, received-card
	 * confirm, hand and table selection, the phase 4 buttons, the choice overlays, the phase 5
	 * boxes, and the Tichu and bomb buttons. Most branches return after acting, so an earlier
	 * match wins.
	 */
	public synchronized void onMouseMove(int x, int y, int button) {
		if (gameState != 1 || mySeat == 0) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		if (waitingPlayResult) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		int yOffset = 0;
		if (mySeat == dealer)
			yOffset = 20;
		// While the dialog is open it is modal: clicks outside its two buttons are ignored without
		// a beep.
		if (confirmTichuOpen) {
			if (y >= 200 && y <= 221) {
				if (x >= 210 && x <= 251) {
					// In phase 1 the dialog confirms the large call (value 2, versus 1 for No
					// below) and moves to phase 11; otherwise it announces a call for
					// tichuSeatPending.
					if (phase == 1) {
						byte dat[] = new byte[1];
						dat[0] = 2;
						sendPacket(65538, dat, 1);
						phase = 11;
					} else {
						byte dat[] = new byte[1];
						dat[0] = (byte) tichuSeatPending;
						sendPacket(66049, dat, 1);
					}
					confirmTichuOpen = false;
					repaint();
					return;
				}
				if (x >= 349 && x <= 390) {
					confirmTichuOpen = false;
					repaint();
					return;
				}
			}
			return;
		}
		// Passing takes two clicks: the first picks up a hand or table card, or takes a card back
		// out of a target; the second places the held card in an empty target, or clicking the
		// same card again puts it down.
		if (phase == 2) {
			// Only the dealer may hold a table card, so for others the table selection is forced
			// clear.
			if (mySeat != dealer)
				selectedTableIdx = -1;
			if (selectedHandIdx == -1 && selectedTableIdx == -1) {
				if (mySeat != dealer) {
					if (x >= 240 && x <= 360 && y >= 210 && y <= 240) {
						// All three targets must be filled before the confirm box sends anything;
						// otherwise it beeps.
						if (passLeft[0] != 0 && passLeft[1] != 0 && passLeft[2] != 0) {
							phase = 12;
							byte dat[] = new byte[4];
							dat[0] = (byte) mySeat;
							dat[1] = (byte) passLeft[0];
							dat[2] = (byte) passLeft[1];
							dat[3] = (byte) passLeft[2];
							sendPacket(65540, dat, 4);
							repaint();
						} else {
							Toolkit.getDefaultToolkit().beep();
						}
						return;
					}
				} else if (x >= 240 && x <= 360 && y >= 150 && y <= 180) {
					// The dealer sends two packets, one for the own seat and one for the table
					// seat, each with a 0 middle byte; the table's cards go out as passRight[2]
					// then passRight[0].
					if (passLeft[0] != 0 && passLeft[2] != 0 && passRight[0] != 0 && passRight[2] != 0) {
						phase = 12;
						byte dat[] = new byte[4];
						dat[0] = (byte) dealer;
						dat[1] = (byte) passLeft[0];
						dat[2] = 0;
						dat[3] = (byte) passLeft[2];
						sendPacket(65540, dat, 4);
						dat[0] = (byte) partnerSeat;
						dat[1] = (byte) passRight[2];
						dat[2] = 0;
						dat[3] = (byte) passRight[0];
						sendPacket(65540, dat, 4);
						repaint();
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
					return;
				}
				// In this phase the column number is used directly as the hand slot, without
				// handOrder.
				if (x >= 55 && x <= 525 && y > 290 + yOffset) {
					int slot = (x - 55) / 30;
					if (slot > 13)
						slot = 13;
					if (hand[slot] == 0)
						return;
					selectedHandIdx = slot;
					selectedHand[selectedHandIdx] = true;
					repaint();
					return;
				}
				// Table cards are 26 px wide from x = 118; x up to 481 gives columns 0 to 13.
				if (mySeat == dealer && x >= 118 && x <= 481 && y < 65) {
					int slot = (x - 118) / 26;
					if (tableHand[slot] == 0) {
						return;
					} else {
						selectedTableIdx = slot;
						selectedTable[selectedTableIdx] = true;
						repaint();
						return;
					}
				}
				// Hit boxes are numbered 0 to 2 for own targets and 10 and 12 for table targets;
				// leftRotation mirrors them with 2 - n or 22 - n, so 0 and 2 swap and 10 and 12
				// swap.
				int cardPos = -1;
				if (mySeat != dealer) {
					if (x >= 120 && x <= 200 && y >= 95 && y <= 215)
						cardPos = 0;
					if (x >= 260 && x <= 340 && y >= 70 && y <= 190)
						cardPos = 1;
					if (x >= 405 && x <= 485 && y >= 95 && y <= 215)
						cardPos = 2;
					if (leftRotation && cardPos > -1 && cardPos != 1)
						cardPos = 2 - cardPos;
				} else {
					if (x >= 140 && x <= 194 && y >= 80 && y <= 160)
						cardPos = 10;
					if (x >= 405 && x <= 459 && y >= 80 && y <= 160)
						cardPos = 12;
					if (x >= 140 && x <= 194 && y >= 180 && y <= 260)
						cardPos = 0;
					if (x >= 405 && x <= 459 && y >= 180 && y <= 260)
						cardPos = 2;
					if (leftRotation && cardPos != -1)
						if (cardPos < 10)
							cardPos = 2 - cardPos;
						else
							cardPos = 22 - cardPos;
				}
				// Clicking a filled own target puts the card back into its recorded slot; clicking
				// an empty one beeps.
				if (cardPos > -1 && cardPos < 10) {
					if (passLeft[cardPos] != 0) {
						hand[passLeftSlots[cardPos]] = passLeft[cardPos];
						passLeft[cardPos] = 0;
						repaint();
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
					return;
				}
				if (cardPos > 9) {
					if (passRight[cardPos - 10] != 0) {
						tableHand[passRightSlots[cardPos - 10]] = passRight[cardPos - 10];
						passRight[cardPos - 10] = 0;
						repaint();
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
					return;
				}
			} else {
				// Only a click on the held card itself puts it down; any other card column beeps.
				if (x >= 55 && x <= 525 && y > 290) {
					int slot = (x - 55) / 30;
					if (slot > 13)
						slot = 13;
					if (selectedHandIdx != slot) {
						Toolkit.getDefaultToolkit().beep();
					} else {
						selectedHand[selectedHandIdx] = false;
						selectedHandIdx = -1;
						repaint();
					}
					return;
				}
				if (mySeat == dealer && x >= 118 && x <= 482 && y < 65) {
					int slot = (x - 118) / 26;
					if (selectedTableIdx != slot) {
						Toolkit.getDefaultToolkit().beep();
					} else {
						selectedTable[selectedTableIdx] = false;
						selectedTableIdx = -1;
						repaint();
					}
					return;
				}
				int cardPos = -1;
				if (mySeat != dealer) {
					if (x >= 120 && x <= 200 && y >= 95 && y <= 215)
						cardPos = 0;
					if (x >= 260 && x <= 340 && y >= 70 && y <= 190)
						cardPos = 1;
					if (x >= 405 && x <= 485 && y >= 95 && y <= 215)
						cardPos = 2;
					if (leftRotation && cardPos > -1)
						cardPos = 2 - cardPos;
				} else {
					if (x >= 140 && x <= 194 && y >= 80 && y <= 160)
						cardPos = 10;
					if (x >= 405 && x <= 459 && y >= 80 && y <= 160)
						cardPos = 12;
					if (x >= 140 && x <= 194 && y >= 180 && y <= 260)
						cardPos = 0;
					if (x >= 405 && x <= 459 && y >= 180 && y <= 260)
						cardPos = 2;
					if (leftRotation && cardPos > -1)
						if (cardPos < 10)
							cardPos = 2 - cardPos;
						else
							cardPos = 22 - cardPos;
				}
				if (cardPos > -1 && cardPos < 9 && selectedHandIdx != -1) {
					if (passLeft[cardPos] != 0) {
						Toolkit.getDefaultToolkit().beep();
					} else {
						// The origin slot is recorded so that a take-back click or message 66309
						// can restore the card.
						passLeft[cardPos] = hand[selectedHandIdx];
						passLeftSlots[cardPos] = selectedHandIdx;
						hand[selectedHandIdx] = 0;
						selectedHand[selectedHandIdx] = false;
						selectedHandIdx = -1;
						repaint();
					}
					return;
				}
				if (cardPos > 9 && selectedTableIdx != -1) {
					if (passRight[cardPos - 10] != 0) {
						Toolkit.getDefaultToolkit().beep();
					} else {
						passRight[cardPos - 10] = tableHand[selectedTableIdx];
						passRightSlots[cardPos - 10] = selectedTableIdx;
						tableHand[selectedTableIdx] = 0;
						selectedTable[selectedTableIdx] = false;
						selectedTableIdx = -1;
						repaint();
					}
					return;
				}
			}
		}
		// The confirm box sits at y 150 for the dealer and 210 for others, as drawn by
		// paintContent.
		int yStart = 210;
		if (mySeat == dealer)
			yStart = 150;
		// Confirming in phase 3 puts the received cards into the slots the passed cards left,
		// clears every selection and target, re-sorts both hands, recomputes both bomb flags and
		// sends an empty 65543 packet. Any other click in this phase beeps and then still reaches
		// the checks below.
		if (phase == 3) {
			if (x >= 230 && x <= 370 && y >= yStart && y <= yStart + 30) {
				phase = 13;
				if (mySeat != dealer)
					for (int n = 0; n < 3; n++)
						hand[passLeftSlots[n]] = passLeft[n];

				else {
					hand[passLeftSlots[0]] = passLeft[0];
					hand[passLeftSlots[2]] = passLeft[2];
					tableHand[passRightSlots[0]] = passRight[0];
					tableHand[passRightSlots[2]] = passRight[2];
				}
				selectedHandIdx = -1;
				selectedTableIdx = -1;
				for (int i = 0; i < 14; i++) {
					selectedHand[i] = false;
					selectedTable[i] = false;
				}
				for (int n = 0; n < 3; n++) {
					passLeft[n] = 0;
					passRight[n] = 0;
				}
				sortCards(hand, 14);
				sortCards(tableHand, 14);
				bombInHand = checkBomb(hand);
				bombInTable = checkBomb(tableHand);
				sendPacket(65543, null, 0);
				repaint();
				return;
			}
			Toolkit.getDefaultToolkit().beep();
		}
		// In phases 4 and 13 a hand click toggles the card at the drawn column through handOrder;
		// a card that becomes selected also starts a possible drag in onMouseUp and onClick.
		if (phase == 4 || phase == 13)
			if (x >= 55 && x <= 525 && y > 290 + yOffset) {
				int pos = (x - 55) / 30;
				if (pos > 13)
					pos = 13;
				int visiblepos = pos;
				pos = handOrder[pos];
				if (hand[pos] == 0)
					return;
				selectedHand[pos] = !selectedHand[pos];
				if (selectedHand[pos])
					dragIndex = visiblepos + 100;
				repaint();
				return;
			}
			else if (x >= 118 && x <= 481 && y < 65) {
				int slot = (x - 118) / 26;
				if (tableHand[slot] == 0) {
					return;
				} else {
					selectedTable[slot] = !selectedTable[slot];
					repaint();
					return;
				}
			}
		// The own pass and play buttons are at x 540, and the dealer's table pass and play buttons
		// are at x 500; each works only on its own turn.
		if (phase == 4) {
			if (x >= 540 && x <= 581 && y >= 230 && y <= 251) {
				if (relativeSeat(mySeat) != currentSeat)
					return;
				// Passing is refused while any card is still marked.
				for (int i = 0; i < 14; i++) {
					if (hand[i] != 0 && selectedHand[i] == true) {
						logMessage("* Du kannst nicht passen, wenn du Karten zum Spielen markiert hast\n");
						return;
					}
				}
				// A pass is sent as a play of type 0 with 0 cards, with the same code sendPlay
				// uses.
				byte dat[] = new byte[2];
				dat[0] = 0;
				dat[1] = 0;
				sendPacket(65545, dat, 2);
				repaint();
				return;
			}
			if (x >= 540 && x <= 581 && y >= 260 && y <= 281) {
				if (relativeSeat(mySeat) != currentSeat)
					return;
				boolean hasPhoenix = false;
				boolean hasDragon = false;
				int count = 0;
				// Selected cards are collected in slot order. Slots are kept sorted by sortKey
				// from high to low, so card 55 comes first unless 56 is also selected, and
				// resolvePhoenix only looks at index 0.
				for (int i = 0; i < 14; i++) {
					if (selectedHand[i]) {
						playSequence[count] = hand[i];
						if (playSequence[count] == 0)
							logMessage("# (11) interner Fehler :-(");
						if (playSequence[count] == 55)
							hasPhoenix = true;
						if (playSequence[count] == 54)
							hasDragon = true;
						count++;
					}
				}
				if (count == 0) {
					Toolkit.getDefaultToolkit().beep();
					logMessage("* Du musst erst Karten zum Spielen markieren\n");
					return;
				}
				playCount = count;
				playType = 0;
				// With card 54 in the play, phase 14 opens so a type can be chosen first; card 55
				// is then resolved without offering a choice.
				if (hasDragon == true) {
					if (hasPhoenix == true)
						resolvePhoenix();
					phase = 14;
					repaint();
					return;
				}
				// A result of 1 means two values were possible, so phase 24 asks which one before
				// anything is sent.
				if (hasPhoenix == true) {
					int res = resolvePhoenix();
					if (res == 1) {
						phase = 24;
						repaint();
						return;
					}
				}
				logMessage(new StringBuffer("# (11) ph aufgeloest(?): ").append(playSequence[0]).append("\n").toString());
				sendPlay();
				repaint();
				return;
			}
			if (x >= 500 && x <= 541 && y >= 20 && y <= 41) {
				if (mySeat != dealer || currentSeat != partnerSeat)
					return;
				for (int i = 0; i < 14; i++) {
					if (tableHand[i] != 0 && selectedTable[i] == true) {
						logMessage("* Du kannst nicht passen, wenn du Karten zum Spielen markiert hast\n");
						return;
					}
				}
				byte dat[] = new byte[2];
				dat[0] = 0;
				dat[1] = 0;
				sendPacket(65545, dat, 2);
				repaint();
				return;
			}
			// Same steps as the own play button, using the table hand and its selection.
			if (x >= 500 && x <= 541 && y >= 50 && y <= 71) {
				if (mySeat != dealer || currentSeat != partnerSeat)
					return;
				boolean hasPhoenix = false;
				boolean hasDragon = false;
				int count = 0;
				for (int i = 0; i < 14; i++) {
					if (selectedTable[i]) {
						playSequence[count] = tableHand[i];
						if (playSequence[count] == 0)
							logMessage("# (11) interner Fehler :-(");
						if (playSequence[count] == 55)
							hasPhoenix = true;
						if (playSequence[count] == 54)
							hasDragon = true;
						count++;
					}
				}
				if (count == 0) {
					Toolkit.getDefaultToolkit().beep();
					logMessage("* Du musst erst Karten zum Spielen markieren\n");
					return;
				}
				playCount = count;
				playType = 0;
				if (hasDragon == true) {
					if (hasPhoenix == true)
						resolvePhoenix();
					phase = 14;
					repaint();
					return;
				}
				if (hasPhoenix == true) {
					int res = resolvePhoenix();
					if (res == 1) {
						phase = 24;
						repaint();
						return;
					}
				}
				logMessage(new StringBuffer("# (11) ph aufgeloest(?): ").append(playSequence[0]).append("\n").toString());
				sendPlay();
				repaint();
				return;
			}
		}
		// Upper row: cells of 28 px from x = 213, with the last 4 px of each cell a dead gap;
		// cells 0 to 6 give playType 2 to 8. Example: x = 250 gives cell 1 with remainder 9, so
		// playType 3. The phase returns to 4 before the play is sent.
		if (phase == 14 && (relativeSeat(mySeat) == currentSeat || mySeat == dealer && currentSeat == partnerSeat))
			if (x >= 213 && x <= 406 && y >= 193 && y <= 228) {
				int upperCell = (x - 213) / 28;
				if ((x - 175 - 38) % 28 <= 24) {
					playType = upperCell + 2;
					phase = 4;
					sendPlay();
					repaint();
					return;
				}
				Toolkit.getDefaultToolkit().beep();
			} else if (x >= 185 && x <= 406 && y >= 230 && y <= 265) {
				// Lower row: cells from x = 185; cells 0 to 5 give playType 9 to 14, and later
				// cells give 0.
				int lowerCell = (x - 175 - 10) / 28;
				if ((x - 175 - 10) % 28 <= 24) {
					if (lowerCell >= 6)
						playType = 0;
					else
						playType = lowerCell + 9;
					phase = 4;
					sendPlay();
					repaint();
					return;
				}
				Toolkit.getDefaultToolkit().beep();
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		// Yes only opens the confirmation dialog; No sends value 1 at once and moves to phase 11.
		if (phase == 1) {
			if (x >= 200 && y >= 170 && x <= 260 && y <= 200) {
				confirmTichuOpen = true;
				repaint();
				return;
			}
			if (x >= 340 && y >= 170 && x <= 400 && y <= 200) {
				byte dat[] = new byte[1];
				dat[0] = 1;
				sendPacket(65538, dat, 1);
				phase = 11;
				repaint();
				return;
			}
			Toolkit.getDefaultToolkit().beep();
		}
		// The chosen value is sent as 56 plus value in place of card 55, for example 56 + 6 = 62;
		// shownCard draws any value above 56 as card 55 again.
		if (phase == 24 && (relativeSeat(mySeat) == currentSeat || mySeat == dealer && currentSeat == partnerSeat)) {
			if (x >= 200 && y >= 170 && x <= 260 && y <= 200) {
				playSequence[0] = phoenixLow + 56;
				sendPlay();
				phase = 4;
				repaint();
				return;
			}
			if (x >= 340 && y >= 170 && x <= 400 && y <= 200) {
				playSequence[0] = phoenixHigh + 56;
				sendPlay();
				phase = 4;
				repaint();
				return;
			}
			Toolkit.getDefaultToolkit().beep();
		}
		if (phase == 5 && (relativeSeat(mySeat) == currentSeat || mySeat == dealer && currentSeat == partnerSeat)) {
			boolean swapTeams = leftRotation;
			// Each box sends the seat number drawn in that position. Example for seat 2 without
			// rotation: the left box sends 2 % 4 + 1 = 3 and the right box sends (2 + 2) % 4 + 1 =
			// 1.
			if (x >= 5 && y >= 75 && x <= 120 && y <= 135) {
				byte dat[] = new byte[1];
				if (swapTeams)
					dat[0] = (byte) ((relativeSeat(mySeat) + 2) % 4 + 1);
				else
					dat[0] = (byte) (relativeSeat(mySeat) % 4 + 1);
				sendPacket(66561, dat, 1);
				repaint();
				return;
			}
			if (x >= 490 && y >= 75 && x <= 595 && y <= 135) {
				byte dat[] = new byte[1];
				if (swapTeams)
					dat[0] = (byte) (relativeSeat(mySeat) % 4 + 1);
				else
					dat[0] = (byte) ((relativeSeat(mySeat) + 2) % 4 + 1);
				sendPacket(66561, dat, 1);
				repaint();
				return;
			}
			Toolkit.getDefaultToolkit().beep();
		}
		// The own Tichu button opens the dialog with the player's own seat as the one to announce.
		if (cardCounts[relativeSeat(mySeat) - 1] == 14 && tichuCalls[relativeSeat(mySeat) - 1] == 0 && phase > 1 && phase != 11 && x >= 540 && x <= 581 && y >= 320 && y <= 341) {
			confirmTichuOpen = true;
			tichuSeatPending = relativeSeat(mySeat);
			repaint();
			return;
		}
		// The same button for the table seat, shown to the dealer at (50,40).
		if (mySeat == dealer && cardCounts[partnerSeat - 1] == 14 && tichuCalls[partnerSeat - 1] == 0) {
			if (x >= 50 && x <= 91 && y >= 40 && y <= 61) {
				confirmTichuOpen = true;
				tichuSeatPending = partnerSeat;
				repaint();
				return;
			}
		}
		// Bomb requests carry only the seat, own or table, and are sent without a repaint.
		if (bombInHand && phase == 4 && x >= 540 && y >= 190 && x <= 581 && y <= 211) {
			byte dat[] = new byte[1];
			dat[0] = (byte) relativeSeat(mySeat);
			sendPacket(65793, dat, 1);
			return;
		}
		if (mySeat == dealer && bombInTable && x >= 550 && x <= 591 && y >= 35 && y <= 56) {
			byte dat[] = new byte[1];
			dat[0] = (byte) partnerSeat;
			sendPacket(65793, dat, 1);
			return;
		}
	}

	/**
	 * Packet layout: playType, card count, then the cards, so the length is 2 + playCount. Input
	 * stays blocked until the server answers with 65546 or 65547.
	 */
	public void sendPlay() {
		byte dat[] = new byte[2 + 14];
		dat[0] = (byte) playType;
		dat[1] = (byte) playCount;
		for (int i = 0; i < playCount; i++)
			dat[2 + i] = (byte) playSequence[i];

		waitingPlayResult = true;
		sendPacket(65545, dat, 2 + playCount);
	}

	public synchronized void onMessage(int code, byte payload[], int len) {
		switch (code) {
		default:
			break;

		// First eight cards of a new deal: only those are sorted, and the drawn order is reset.
		case 65536:
			if (len < 8) {
				logMessage("# 65536 versagt\n");
				return;
			}
			for (int i = 0; i < 8; i++)
				hand[i] = toUnsigned(payload[i]);

			for (int i = 0; i < 14; i++)
				handOrder[i] = i;

			sortCards(hand, 8);
			repaint();
			break;

		// Answer to the large-call question: byte 1 equal to 1 means no call, any other value sets
		// call 2; the answering seat becomes 21 if it is this player.
		case 69634:
			if (len < 2) {
				logMessage("# (11) Command error: 69634");
				return;
			}
			logMessage("# (11) Grosses Tichu ja/nein\n");
			int seat = toUnsigned(payload[0]);
			if (absoluteSeat(seat) == mySeat)
				phase = 21;
			if (toUnsigned(payload[1]) == 1) {
				tichuCalls[seat - 1] = 0;
			} else {
				debugLog("sound/tichu.au");
				tichuCalls[seat - 1] = 2;
			}
			cardCounts[seat - 1] = 14;
			repaint();
			break;

		case 65795:
			logMessage("# (11) Server hat b abgelehnt\n");
			break;

		// New round: every seat shows 8 cards, except dealer and table, which show 14; the dealer
		// skips the large-call question (phase 21), everyone else gets phase 1.
		case 65537:
			for (int i = 0; i < 4; i++)
				cardCounts[i] = 8;

			try {
				dealer = toUnsigned(payload[1]);
				roundNumber = toUnsigned(payload[0]);
				partnerSeat = (dealer + 1) % 4 + 1;
			} catch (Exception e) {
				showMessage("(11,65537)");
			}
			cardCounts[partnerSeat - 1] = 14;
			cardCounts[dealer - 1] = 14;
			dragIndex = -1;
			if (mySeat == dealer)
				phase = 21;
			else
				phase = 1;
			repaint();
			break;

		// Remaining cards: others get 6 more cards in slots 8 to 13, while the dealer gets both
		// full 14-card hands, own first and table second, in 28 bytes. Then passing starts in
		// phase 2.
		case 65539:
			if (mySeat != dealer) {
				if (len < 6) {
					logMessage("# (11) Command error: 65539");
					return;
				}
				for (int i1 = 0; i1 < 6; i1++)
					hand[i1 + 8] = toUnsigned(payload[i1]);

			} else {
				if (len < 28) {
					logMessage("# (11) Command error: 65539(2)");
					return;
				}
				for (int i1 = 0; i1 < 14; i1++) {
					hand[i1] = toUnsigned(payload[i1]);
					tableHand[i1] = toUnsigned(payload[i1 + 14]);
				}

			}
			for (int i1 = 0; i1 < 4; i1++)
				cardCounts[i1] = 14;

			sortCards(hand, 14);
			bombInHand = checkBomb(hand);
			sortCards(tableHand, 14);
			bombInTable = checkBomb(tableHand);
			dragIndex = -1;
			phase = 2;
			repaint();
			break;

		// Received cards, with byte 0 as the seat they are meant for. A non-dealer always fills
		// passLeft; the dealer fills passLeft for the own seat and passRight for the table seat.
		// All passed flags are set here and cleared per seat by message 69895.
		case 65542:
			if (len < 4) {
				logMessage("# (11) Command error: 65542");
				return;
			}
			for (int i1 = 0; i1 < 4; i1++)
				passed[i1] = true;

			logMessage("# Karten erhalten\n");
			int whoPasses = toUnsigned(payload[0]);
			if (mySeat != dealer || absoluteSeat(whoPasses) == mySeat) {
				for (int i1 = 0; i1 < 3; i1++)
					passLeft[i1] = toUnsigned(payload[i1 + 1]);

			} else if (mySeat == dealer && whoPasses == partnerSeat) {
				for (int i1 = 0; i1 < 3; i1++)
					passRight[i1] = toUnsigned(payload[i1 + 1]);

			}
			phase = 3;
			repaint();
			break;

		// Marks a seat as having passed, ignoring seat numbers outside 1 to 4; for this player the
		// phase becomes 22.
		case 65541:
			if (len < 1) {
				logMessage("# (11) Command error: 65541");
				return;
			}
			int passingSeat = toUnsigned(payload[0]);
			if (absoluteSeat(passingSeat) == mySeat)
				phase = 22;
			if (passingSeat > 0 && passingSeat < 5)
				passed[passingSeat - 1] = true;
			repaint();
			break;

		// Play begins: the table hand is replaced by the 14 bytes after the first, and byte 0
		// names the seat on turn.
		case 65544:
			if (len < 15) {
				logMessage("# (11) Command error: 65542");
				return;
			}
			logMessage("# (11) Spiel beginnt\n");
			debugLog("sound/stich.au");
			for (int i1 = 0; i1 < 14; i1++)
				tableHand[i1] = toUnsigned(payload[1 + i1]);

			sortCards(tableHand, 14);
			currentSeat = toUnsigned(payload[0]);
			phase = 4;
			repaint();
			break;

		// Layout: seat, its remaining card count, next seat, wish, trick-end flag (2), number of
		// cards, then the cards. playedCount lives outside the try so the steps below see 0 if the
		// count was never read.
		case 65546:
			// Both locals start at 0, so if the try fails, the own-hand and table-hand clean-up
			// below does nothing.
			int absSeat = 0;
			int playedCount = 0;
			try {
				absSeat = toUnsigned(payload[0]);
				cardCounts[absSeat - 1] = toUnsigned(payload[1]);
				wish = toUnsigned(payload[3]);
				// At a trick end every stack is hidden by clearing its first slot; dragonTrick
				// survives only if a 66562 confirmation came since the last trick end.
				if (toUnsigned(payload[4]) == 2) {
					for (int i1 = 0; i1 < 4; i1++)
						tablePlayed[i1][0] = 0;

					if (dsvConfirmed)
						dsvConfirmed = false;
					else
						dragonTrick = 0;
					debugLog("sound/stich.au");
				} else {
					debugLog("sound/karten.au");
				}
				playedCount = toUnsigned(payload[5]);
				// A pass (0 cards) clears the stacks of every seat from currentSeat forward up to
				// and including the passing seat. Example: currentSeat 2 and passing seat 4 clear
				// 2, 3 and 4. currentSeat is changed here and then overwritten from byte 2.
				if (playedCount == 0) {
					for (; currentSeat != absSeat; currentSeat = currentSeat % 4 + 1)
						tablePlayed[currentSeat - 1][0] = 0;

					tablePlayed[absSeat - 1][0] = 0;
				} else {
					int i1 = 0;
					for (; i1 < playedCount; i1++)
						tablePlayed[absSeat - 1][i1] = shownCard(toUnsigned(payload[6 + i1]));

					// A 0 after the new cards ends the stack, so a shorter play hides the older
					// cards behind it.
					if (i1 < 14)
						tablePlayed[absSeat - 1][i1] = 0;
				}
				currentSeat = toUnsigned(payload[2]);
			} catch (Exception e) {
				logMessage("# (11) Fehler bei Karten spielen...\n");
				showMessage("(11) Karten spielen");
			}
			// The own played cards leave the hand by their selection marks, so the selection must
			// still match what sendPlay sent.
			if (relativeSeat(mySeat) == absSeat && playedCount != 0) {
				for (int i1 = 0; i1 < 14; i1++)
					if (selectedHand[i1]) {
						hand[i1] = 0;
						selectedHand[i1] = false;
					}

				bombInHand = checkBomb(hand);
			}
			for (int i1 = 0; i1 < 14; i1++)
				selectedTable[i1] = false;

			// Table cards are removed by value instead. shownCard has already turned a resolved
			// value above 56 back into 55, so card 55 is found.
			if (absSeat == partnerSeat && playedCount != 0) {
				for (int i1 = 0; i1 < playedCount; i1++) {
					int k;
					for (k = 0; k < 14 && tableHand[k] != tablePlayed[absSeat - 1][i1]; k++);
					if (k != 14)
						tableHand[k] = 0;
					else
						logMessage("# Warnung: Tisch hat gespielte Karte nicht\n");
				}

				bombInTable = checkBomb(tableHand);
			}
			waitingPlayResult = false;
			repaint();
			break;

		// Records the finishing place of one seat.
		case 65548:
			int finishedSeat = toUnsigned(payload[0]);
			int place = toUnsigned(payload[1]);
			finishPlaces[finishedSeat - 1] = place;
			repaint();
			break;

		// A rejected play keeps the cards but clears every selection and unblocks input.
		case 65547:
			logMessage("# (11) Server sagt, Karten spielen fehlerhaft\n");
			if (mySeat > 0) {
				for (int i1 = 0; i1 < 14; i1++) {
					selectedHand[i1] = false;
					selectedTable[i1] = false;
				}
			}
			waitingPlayResult = false;
			repaint();
			break;

		// Round end: scores use the same offsets as parsePacket. The dealer's round score is
		// compared with that of the player after the dealer; example with dealer 1:
		// absoluteSeat(2) is 2, so players 1 and 2 are compared. After round 9 the game result is
		// also logged.
		case 65550:
			logMessage("# (11) Runde zuende\n");
			gameState = 0;
			phase = 0;
			roundScores[0] = toUnsigned(payload[0]) * 256 + toUnsigned(payload[1]) - 1000;
			roundScores[1] = toUnsigned(payload[2]) * 256 + toUnsigned(payload[3]) - 1000;
			roundScores[2] = toUnsigned(payload[4]) * 256 + toUnsigned(payload[5]) - 1000;
			roundScores[3] = toUnsigned(payload[6]) * 256 + toUnsigned(payload[7]) - 1000;
			totalScores[0] = toUnsigned(payload[8]) * 256 + toUnsigned(payload[9]) - 30000;
			totalScores[1] = toUnsigned(payload[10]) * 256 + toUnsigned(payload[11]) - 30000;
			totalScores[2] = toUnsigned(payload[12]) * 256 + toUnsigned(payload[13]) - 30000;
			totalScores[3] = toUnsigned(payload[14]) * 256 + toUnsigned(payload[15]) - 30000;
			if (roundScores[dealer - 1] > roundScores[absoluteSeat(dealer % 4 + 1) - 1])
				logMessage(new StringBuffer("* ").append(imageNames[dealer - 1]).append(" hat mit dem Tisch die Runde mit ").append(roundScores[dealer - 1]).append(" Punkten für sich entschieden.\n")
						.toString());
			if (roundScores[dealer - 1] < roundScores[absoluteSeat(dealer % 4 + 1) - 1])
				logMessage(new StringBuffer("* ").append(imageNames[absoluteSeat((dealer + 2) % 4 + 1) - 1]).append(" und ").append(imageNames[absoluteSeat(dealer % 4 + 1) - 1])
						.append(" haben die Runde mit ").append(roundScores[absoluteSeat(dealer % 4 + 1) - 1]).append(" Punkten gewonnen.\n").toString());
			if (roundScores[dealer - 1] == roundScores[absoluteSeat(dealer % 4 + 1) - 1])
				logMessage(new StringBuffer("* Die Runde ging mit ").append(roundScores[dealer - 1]).append(" Punkten unentschieden aus.\n").toString());
			if (roundNumber == 9)
				announceGameWinner();
			repaint();
			break;

		case 65794:
			if (len < 1) {
				logMessage("# (11) 65794: command error\n");
				return;
			}
			// Only the seat on turn changes.
			currentSeat = toUnsigned(payload[0]);
			repaint();
			break;

		// Stores the seat chosen in phase 5 and marks it confirmed, so the next trick end keeps
		// dragonTrick.
		case 66562:
			logMessage("# (11) dsv bestaetigt (" + toUnsigned(payload[0]) + ")\n");
			dragonTrick = toUnsigned(payload[0]);
			dsvConfirmed = true;
			phase = 4;
			repaint();
			break;

		// Rejected passing: each card in a target goes back to its recorded slot, all targets are
		// emptied, and passing starts again.
		case 66309:
			logMessage("# (11) Schupfen nicht ok\n");
			for (int i1 = 0; i1 < 3; i1++) {
				if (passLeft[i1] != 0)
					hand[passLeftSlots[i1]] = passLeft[i1];
				passLeft[i1] = 0;
				if (passRight[i1] != 0) {
					tableHand[passRightSlots[i1]] = passRight[i1];
				}
				passRight[i1] = 0;
			}

			phase = 2;
			repaint();
			break;

		case 66563:
			logMessage("# (11) Fehler beim Dsv\n");
			break;

		case 66050:
			logMessage("# (11) stelle 17");
			// Sets call value 1 for the seat in byte 0.
			tichuCalls[toUnsigned(payload[0]) - 1] = 1;
			debugLog("sound/tichu.au");
			repaint();
			break;

		// Opens phase 5 for the seat in byte 0, which then picks a recipient with the side boxes.
		case 65551:
			logMessage("# (11) Sequenz 5 eingeleitet\n");
			currentSeat = toUnsigned(payload[0]);
			phase = 5;
			repaint();
			break;

		// Clears one seat's passed flag; for this player the phase becomes 23.
		case 69895:
			if (len < 1) {
				logMessage("# (11) Command error: 69895");
				return;
			}
			int clearedSeat = toUnsigned(payload[0]);
			if (absoluteSeat(clearedSeat) == mySeat)
				phase = 23;
			if (clearedSeat > 0 && clearedSeat < 5)
				passed[clearedSeat - 1] = false;
			repaint();
			break;
		}
	}

	/**
	 * Compares only the first three totals. Ties are counted against the running best. Example:
	 * 100, 100, 50 gives two winners, 0 and 1, while 100, 100, 100 gives three and is logged as a
	 * draw.
	 */
	private void announceGameWinner() {
		int biggestScore = 0;
		int numberOfWinners = 1;
		int twinsPlayer = 0;
		for (int i = 1; i < 3; i++)
			if (totalScores[i] == totalScores[biggestScore]) {
				numberOfWinners++;
				twinsPlayer = i;
			} else if (totalScores[i] > totalScores[biggestScore]) {
				biggestScore = i;
				numberOfWinners = 1;
			}

		if (numberOfWinners == 1)
			logMessage(new StringBuffer("* ").append(imageNames[biggestScore]).append(" hat das Spiel mit ").append(totalScores[biggestScore]).append(" Punkten gewonnen!\n").toString());
		else if (numberOfWinners == 2)
			logMessage(new StringBuffer("* ").append(imageNames[biggestScore]).append(" und ").append(imageNames[twinsPlayer]).append(" haben das Spiel mit ").append(totalScores[biggestScore])
					.append(" Punkten gewonnen!\n").toString());
		else
			logMessage(new StringBuffer("* Das Spiel ging mit ").append(totalScores[0]).append(" unentschieden aus!\n").toString());
	}

	/**
	 * Values below 11 are printed as numbers, 11 to 14 as named ranks, and anything above 14 as an
	 * error text.
	 */
	private String wishText() {
		if (wish < 11)
			return new StringBuffer("Es wird eine ").append(wish).append(" gew\374nscht").toString();
		if (wish == 11)
			return "Es wird ein Junge gew\374nscht";
		if (wish == 12)
			return "Es wird eine Dame gew\374nscht";
		if (wish == 13)
			return "Es wird ein K\366nig gew\374nscht";
		if (wish == 14)
			return "Es wird ein As gew\374nscht";
		else
			return "Wunsch-Fehler";
	}

	/**
	 * Needs playSequence with card 55 at index 0 and the rest in falling value. It either writes
	 * 56 plus a value into index 0 and returns 0, leaves index 0 unchanged and returns 0, or sets
	 * phoenixLow and phoenixHigh and returns 1 so the player can choose.
	 */
	private int resolvePhoenix() {
		logMessage("# (11) Ph aufloesen\n");
		if (playSequence[0] != 55)
			return 0;
		if (playCount == 1)
			return 0;
		// A pair or triple copies the value of the other card: 55 with a 13 becomes 56 + 13 = 69.
		if (playCount == 2 || playCount == 3) {
			playSequence[0] = 56 + cardValue(playSequence[1]);
			return 0;
		}
		// Two pairs: if the last two cards match, card 55 pairs with index 1, otherwise with the
		// last card. Example: 55, 9, 5, 5 becomes 56 + 9 = 65.
		if (playCount == 4) {
			if (cardValue(playSequence[3]) == cardValue(playSequence[2]))
				playSequence[0] = 56 + cardValue(playSequence[1]);
			else
				playSequence[0] = 56 + cardValue(playSequence[3]);
			return 0;
		}
		// Full house: card 55 completes the pair after three equal values. With two pairs either
		// value works: 55, 9, 9, 5, 5 offers 5 and 9.
		if (playCount == 5) {
			if (cardValue(playSequence[3]) == cardValue(playSequence[2]) && cardValue(playSequence[2]) == cardValue(playSequence[1])) {
				playSequence[0] = 56 + cardValue(playSequence[4]);
				return 0;
			}
			if (cardValue(playSequence[4]) == cardValue(playSequence[3]) && cardValue(playSequence[3]) == cardValue(playSequence[2])) {
				playSequence[0] = 56 + cardValue(playSequence[1]);
				return 0;
			}
			if (cardValue(playSequence[4]) == cardValue(playSequence[3]) && cardValue(playSequence[2]) == cardValue(playSequence[1])) {
				phoenixLow = cardValue(playSequence[4]);
				phoenixHigh = cardValue(playSequence[2]);
				return 1;
			}
		}
		// Consecutive pairs: pairs are stepped off from the end to find the single card, then the
		// check confirms everything before it is paired. Example: 55, 8, 8, 7, 6, 6 stops at the 7
		// and gives 63.
		if (playCount % 2 == 0) {
			int k = playCount - 1;
			for (; cardValue(playSequence[k]) == cardValue(playSequence[k - 1]); k -= 2);
			int j = k - 1;
			for (; j != 0 && cardValue(playSequence[j]) == cardValue(playSequence[j - 1]); j -= 2);
			if (j == 0) {
				playSequence[0] = 56 + cardValue(playSequence[k]);
				return 0;
			}
		}
		// Straight: counting up from the lowest card until a value is missing. A gap at k is
		// filled with the value one above index k+1. Example: 55, 9, 7, 6, 5 stops at k = 1 and
		// gives 56 + 8 = 64.
		int k = playCount - 1;
		int value = cardValue(playSequence[k]);
		logMessage("## (11) Loese-Test\n");
		for (; cardValue(playSequence[k]) == value; k--) {
			value++;
			logMessage(new StringBuffer("## (11) k nach ++: ").append(value).append("\n").toString());
		}

		// k reached 0 means no gap, so card 55 extends an end: above the top if the bottom is card
		// 54 or a 2, below the bottom if the top is an ace, otherwise either end is offered.
		if (k == 0) {
			if (playSequence[playCount - 1] == 54 || cardValue(playSequence[playCount - 1]) == 2) {
				playSequence[0] = 56 + cardValue(playSequence[1]) + 1;
				return 0;
			}
			if (cardValue(playSequence[1]) == 14) {
				playSequence[0] = 56 + cardValue(playSequence[playCount - 1]) - 1;
				return 0;
			} else {
				phoenixLow = cardValue(playSequence[playCount - 1]) - 1;
				phoenixHigh = cardValue(playSequence[1]) + 1;
				return 1;
			}
		} else {
			playSequence[0] = 56 + cardValue(playSequence[k + 1]) + 1;
			return 0;
		}
	}

	/**
	 * Cards 1 to 52 are ranked by value first and suit second, giving keys 2 to 53; for example
	 * card 1 gives 2 and card 14 gives 3. Card 56 gets 100, 55 gets 99, 54 gets 1, and anything
	 * else, including 0 for an empty slot, gets 0.
	 */
	private int sortKey(int cardIdx) {
		if (cardIdx >= 1 && cardIdx <= 52)
			return (cardIdx - 1) % 13 * 4 + (cardIdx - 1) / 13 + 2;
		if (cardIdx == 56)
			return 100;
		if (cardIdx == 55)
			return 99;
		return cardIdx != 54 ? 0 : 1;
	}

	/**
	 * Cards 1 to 52 give values 2 to 14, card 54 gives 1, and every other number, including 0,
	 * gives 90.
	 */
	private int cardValue(int cardIdx) {
		if (cardIdx >= 1 && cardIdx <= 52)
			return (cardIdx - 1) % 13 + 2;
		return cardIdx != 54 ? 90 : 1;
	}

	private int cardSuit(int cardIdx) {
		if (cardIdx >= 1 && cardIdx <= 52)
			return (cardIdx - 1) / 13 + 1;
		else
			return 0;
	}

	/**
	 * Bubble sort of the first len entries from high to low sortKey; equal keys are never swapped,
	 * and empty slots end up last.
	 */
	public void sortCards(int hnd[], int len) {
		for (int i = len - 1; i >= 0; i--) {
			for (int k = 0; k < i; k++)
				if (sortKey(hnd[k]) < sortKey(hnd[k + 1])) {
					int tmp = hnd[k];
					hnd[k] = hnd[k + 1];
					hnd[k + 1] = tmp;
				}

		}

	}

	/**
	 * Logs the result of detectBomb and returns it unchanged.
	 */
	private boolean checkBomb(int hnd[]) {
		boolean bomb = detectBomb(hnd);
		if (bomb)
			logMessage("# (11) Bombe vorhanden\n");
		else
			logMessage("# (11) Keine Bombe vorhanden\n");
		return bomb;
	}

	/**
	 * Needs a hand sorted by sortKey so equal values sit together. The first pass finds four cards
	 * of one value, skipping value 90. The second pass follows each suit in slot order and returns
	 * true once five of its values fall by exactly one each, for example 9, 8, 7, 6, 5 of one
	 * suit.
	 */
	private boolean detectBomb(int hnd[]) {
		int run = 1;
		int v = cardValue(hnd[13]);
		for (int i = 12; i >= 0; i--) {
			if (cardValue(hnd[i]) == v) {
				run++;
				if (run == 4 && v != 90)
					return true;
			} else {
				v = cardValue(hnd[i]);
				run = 1;
			}
		}

		for (int s = 1; s <= 4; s++) {
			int v2 = 0;
			int run2 = 0;
			for (int k = 0; k < 14; k++)
				if (run2 == 0 && cardSuit(hnd[k]) == s) {
					run2 = 1;
					v2 = cardValue(hnd[k]);
					logMessage(new StringBuffer("# (11) Auswerung bei a=0, i=").append(s).append(", k=").append(v2).append("\n").toString());
				} else if (run2 > 0 && cardSuit(hnd[k]) == s) {
					logMessage(new StringBuffer("# (11) Auswerung bei a>0, i=").append(s).append("\n").toString());
					if (cardValue(hnd[k]) == v2 - 1) {
						logMessage("# (11) Auswerung bei a++\n");
						run2++;
						v2--;
						if (run2 > 4)
							return true;
					} else {
						run2 = 1;
						v2 = cardValue(hnd[k]);
					}
				}

		}

		return false;
	}

	public int getPreferredWidth() {
		return 380;
	}
}
