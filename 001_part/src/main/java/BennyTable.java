/*
 * Client-side view of a turn-based card table. The server's state arrives as a full snapshot in
 * parsePacket or as coded events in onMessage; both update shared fields that paintContent draws.
 * Clicks in onMouseMove become outgoing requests through sendPacket. Sending a request sets
 * waiting, which blocks further clicks and hides the action menu until a reply handler clears it.
 * getDefaultValue must run before resetRound, onResume or any packet handler, because it allocates
 * the arrays they write. Images arrive later through setImages, and until then paintContent only
 * shows a loading message.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

class BennyTable extends GamePanel {
	/**
	 * Six hand slots. A value of 0 means the slot is empty; any other value v is drawn with
	 * images3[v - 1].
	 */
	int[] hand;
	/**
	 * Five face-up table cards, using the same 0-empty, v-to-images3[v - 1] encoding as hand.
	 */
	int[] openCards;
	/**
	 * Player references here and below are 1-based seat numbers compared with currentPlayer; -1
	 * means nobody.
	 */
	int timPlayer;
	int pusher;
	int bennyPlayer;
	int swapPlayer;
	boolean allPushed;
	/**
	 * 0 hides the open cards, 1 is the only phase in which onMouseMove accepts clicks, and round
	 * end sets 2.
	 */
	int phase;
	int playerCount;
	/**
	 * 0 when this client has no seat, otherwise this client's 1-based seat number.
	 */
	int currentPlayer;
	int startPlayer;
	/**
	 * Deal and round end set 0, open cards set 1 and a played Tim sets 2; clicks are ignored while
	 * it is 0.
	 */
	int stage;
	/**
	 * Index into hand of the raised card, or -1 when no card is selected.
	 */
	int selectedCard;
	/**
	 * Indexed by seat number minus one, so points[0] belongs to seat 1.
	 */
	int[] points;
	int[] roundBonus;
	/**
	 * Card value shown on the discard spot; 0 draws nothing there.
	 */
	int discard;
	/**
	 * True from sending a request until a reply handler clears it; it suppresses the menu and
	 * click handling.
	 */
	boolean waiting;
	Image[] images3;
	Image background;

	public BennyTable() {
	}

	/**
	 * Accepts only load id 1, the id passed to startLoading in getDefaultValue. Each null entry is
	 * replaced by getImage(10, 10), so paintContent never indexes a null slot.
	 */
	public synchronized void setImages(Image images[], int id) {
		if (id != 1) {
			System.out.println("Assertion failed: id!=1");
			return;
		}
		images3 = images;
		for (int i = 0; i < 34; i++) {
			if (images3[i] == null) {
				logMessage("# WARNUNG: einige Bilder sind null !\n");
				images3[i] = getImage(10, 10);
			}
		}
		// Entry 26 is the seventh-from-last name loaded in getDefaultValue.
		background = images3[26];
		repaint();
	}

	/**
	 * Allocates the state arrays and resets them, then starts loading the 34 table images under id
	 * 1. images3 stays null until setImages, which keeps paintContent on its loading screen.
	 */
	public int getDefaultValue() {
		openCards = new int[5];
		hand = new int[6];
		points = new int[4];
		roundBonus = new int[4];
		images3 = null;
		resetRound();
		startLoading(new String[] { "moemmen/p1gelb.jpg", "moemmen/p2gelb.jpg",
				"moemmen/p3gelb.jpg", "moemmen/p4gelb.jpg", "moemmen/p1gruen.jpg",
				"moemmen/p2gruen.jpg", "moemmen/p3gruen.jpg", "moemmen/p4gruen.jpg",
				"moemmen/p1rot.jpg", "moemmen/p2rot.jpg", "moemmen/p3rot.jpg",
				"moemmen/p4rot.jpg", "moemmen/p1blau.jpg", "moemmen/p2blau.jpg",
				"moemmen/p3blau.jpg", "moemmen/p4blau.jpg", "moemmen/m2gelb.jpg",
				"moemmen/m3gelb.jpg", "moemmen/m2gruen.jpg", "moemmen/m3gruen.jpg",
				"moemmen/m2rot.jpg", "moemmen/m3rot.jpg", "moemmen/m2blau.jpg",
				"moemmen/m3blau.jpg", "moemmen/benny.jpg", "moemmen/tim.jpg",
				"moemmen/back5.jpg", "moemmen/ausspielen.gif", "moemmen/3minus.gif",
				"moemmen/schieben.gif", "moemmen/pfeil.gif", "moemmen/minibenny.gif",
				"moemmen/minitim.gif", "moemmen/deck.jpg" }, 34, 1);
		return 0;
	}

	/**
	 * Snapshot layout: byte 0 phase, 1 start player, 2 stage, 3 to 7 open cards, 8 Tim player, 9
	 * to 16 four scores, 17 discard, and optionally 18 to 23 the hand. Also drops any selection
	 * and pending request.
	 */
	public int parsePacket(byte[] streamBuf, int alen) {
		clearPending();
		selectedCard = -1;
		waiting = false;
		if (alen < 18) {
			System.out.println("(29) failed: alen<34");
			return 1;
		}
		phase = toUnsigned(streamBuf[0]);
		startPlayer = toUnsigned(streamBuf[1]);
		stage = toUnsigned(streamBuf[2]);
		for (int i = 0; i < 5; i++) {
			openCards[i] = toUnsigned(streamBuf[3 + i]);
		}
		timPlayer = toUnsigned(streamBuf[8]);
		for (int i = 0; i < 4; i++) {
			// Each score is two big-endian bytes offset by 30000. For example, bytes 117 and 58
			// give 117*256+58 = 30010, which is stored as 10.
			points[i] = toUnsigned(streamBuf[9 + i * 2]) * 256
					+ toUnsigned(streamBuf[10 + i * 2]) - 30000;
		}
		discard = toUnsigned(streamBuf[17]);
		// Only a longer packet carries this client's hand; a shorter one keeps the current hand.
		if (alen > 18) {
			for (int i = 0; i < 6; i++) {
				hand[i] = toUnsigned(streamBuf[18 + i]);
			}
		}
		repaint();
		return 0;
	}

	/**
	 * Returns every field to its no-round value. It needs the arrays from getDefaultValue.
	 */
	private void resetRound() {
		for (int i = 0; i < 5; i++) {
			openCards[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			hand[i] = 0;
		}
		playerCount = 0;
		for (int i = 0; i < 4; i++) {
			points[i] = 0;
			roundBonus[i] = 0;
		}
		discard = 0;
		timPlayer = -1;
		clearPending();
		phase = 0;
		playerCount = 0;
		currentPlayer = 0;
		startPlayer = 0;
		stage = 0;
		selectedCard = -1;
		waiting = false;
	}

	/**
	 * Clears the four status-line fields. Handlers call it before setting one of them, because
	 * paintContent draws all four at the same spot.
	 */
	private void clearPending() {
		pusher = -1;
		bennyPlayer = -1;
		swapPlayer = -1;
		allPushed = false;
	}

	public void onResume() {
		resetRound();
		repaint();
	}

	/**
	 * Seat 0 cannot have a request in flight, so any pending wait is dropped.
	 */
	public void updateState(int position) {
		this.currentPlayer = position;
		if (position == 0) {
			waiting = false;
		}
		repaint();
	}

	public void onTick(int playerCount) {
		this.playerCount = playerCount;
		repaint();
	}

	public void paintContent(Graphics g, Canvas canvas) {
		if (images3 == null) {
			g.setColor(Color.black);
			g.fillRect(0, 0, 600, 380);
			g.setColor(Color.white);
			g.drawString("Spieldaten werden geladen, bitte etwas Geduld", 20,
					20);
			return;
		}
		g.drawImage(background, 0, 0, canvas);
		g.setColor(Color.white);
		// Fewer than two players is drawn as a two-player table.
		int pc = playerCount;
		if (pc < 2) {
			pc = 2;
		}
		if (phase != 0) {
			// Offene Karten
			for (int i = 0; i < 5; i++) {
				if (openCards[i] != 0) {
					g.drawImage(images3[openCards[i] - 1], 40 + 90 * i, 110,
							canvas);
				}
			}
		}
		g.setColor(Color.blue.darker());
		if (bennyPlayer > 0) {
			g.drawString(imageNames[bennyPlayer - 1] + " spielt Benny !",
					200, 260);
		}
		if (pusher > 0) {
			g.drawString(imageNames[pusher - 1] + " schiebt", 200, 260);
		}
		if (allPushed) {
			g.drawString("Alle haben geschoben", 200, 260);
		}
		if (swapPlayer > 0) {
			g.drawString(imageNames[swapPlayer - 1] + " hat getauscht",
					200, 260);
		}
		// Discard pile
		g.drawImage(images3[33], 530, 110, 40, 65, canvas);
		if (discard != 0) {
			g.drawImage(images3[discard - 1], 530, 190, 40, 65, canvas);
		}
		// Eigene Position
		if (currentPlayer != 0) {
			for (int i = 0; i < 6; i++) {
				// The selected card is drawn 20 pixels higher than the rest.
				if (i == selectedCard) {
					if (hand[i] != 0) {
						g.drawImage(images3[hand[i] - 1], 50 + 60
								* i, 280, canvas);
					}
				} else {
					if (hand[i] != 0) {
						g.drawImage(images3[hand[i] - 1], 50 + 60
								* i, 300, canvas);
					}
				}
			}
			g.setColor(Color.black);
			g.drawString(currentPlayer + ". "
					+ imageNames[currentPlayer - 1] + " Punkte: "
					+ points[currentPlayer - 1] + " ("
					+ roundBonus[currentPlayer - 1] + ")", 20, 280);
			if (currentPlayer == bennyPlayer) {
				g.drawImage(images3[31], 10, 200, canvas);
			}
			if (currentPlayer == timPlayer) {
				g.drawImage(images3[32], 10, 200, canvas);
			}
			if (currentPlayer == startPlayer) {
				// The menu entries are images 29, 27 and 28 stacked 25 pixels apart; onMouseMove
				// maps clicks on them by that same spacing.
				if (!waiting) { // falls wir auf einen Befehl vom
					// Server warten, kein Menu anzeigen !
					g.drawImage(images3[29], 470, 300, canvas);
					g.drawImage(images3[27], 470, 325, canvas);
					g.drawImage(images3[28], 470, 350, canvas);
					g.drawImage(images3[30], 5, 270, canvas);
				}
			}
			// Top seat: with four players, index (currentPlayer+1)%4 is the seat opposite (seat 1
			// sees seat 3). With two players, currentPlayer%2 is the other seat (seat 2 sees seat
			// 1).
			if (pc == 4 || pc == 2) {
				int i;
				if (pc == 4) {
					i = (currentPlayer + 1) % 4;
				} else {
					i = currentPlayer % 2;
				}
				g.drawString((i + 1) + ". " + imageNames[i], 260, 20);
				g.drawString(" Punkte: " + points[i] + " ("
						+ roundBonus[i] + ")", 270, 40);
				if (startPlayer == i + 1) {
					g.drawImage(images3[30], 245, 10, canvas);
				}
				if (i + 1 == bennyPlayer) {
					g.drawImage(images3[31], 255, 30, canvas);
				}
				if (i + 1 == timPlayer) {
					g.drawImage(images3[32], 255, 30, canvas);
				}
			}
			// Left seat is currentPlayer%pc and right seat is (currentPlayer+pc-2)%pc. For
			// example, seat 1 of 4 sees seat 2 on the left and seat 4 on the right.
			if (pc == 3 || pc == 4) {
				int i = currentPlayer % pc;
				g.drawString((i + 1) + ". " + imageNames[i], 40, 20);
				g.drawString(" Punkte: " + points[i] + " ("
						+ roundBonus[i] + ")", 50, 40);
				if (startPlayer == i + 1) {
					g.drawImage(images3[30], 25, 10, canvas);
				}
				if (i + 1 == bennyPlayer) {
					g.drawImage(images3[31], 35, 30, canvas);
				}
				if (i + 1 == timPlayer) {
					g.drawImage(images3[32], 35, 30, canvas);
				}
				i = (currentPlayer + (pc - 2)) % pc;
				g.drawString((i + 1) + ". " + imageNames[i], 465, 20);
				g.drawString(" Punkte: " + points[i] + " ("
						+ roundBonus[i] + ")", 475, 40);
				if (startPlayer == i + 1) {
					g.drawImage(images3[30], 450, 10, canvas);
				}
				if (i + 1 == bennyPlayer) {
					g.drawImage(images3[31], 460, 30, canvas);
				}
				if (i + 1 == timPlayer) {
					g.drawImage(images3[32], 460, 30, canvas);
				}
			}
		} else {
			// Unseated view: every seat is drawn at a fixed position by seat number.
			g.setColor(Color.black);
			if (pc == 2 || pc == 3) {
				int i = pc - 1;
				g.drawString((i + 1) + ". " + imageNames[i], 260, 280);
				g.drawString(" Punkte: " + points[i] + " ("
						+ roundBonus[i] + ")", 270, 300);
				if (startPlayer == i + 1) {
					g.drawImage(images3[30], 245, 270, canvas);
				}
				if (i + 1 == bennyPlayer) {
					g.drawImage(images3[31], 255, 290, canvas);
				}
				if (i + 1 == timPlayer) {
					g.drawImage(images3[32], 255, 290, canvas);
				}
			}
			if (pc == 4) {
				g.drawString("3. " + imageNames[2], 380, 280);
				g.drawString(" Punkte: " + points[2] + " ("
						+ roundBonus[2] + ")", 390, 300);
				if (startPlayer == 3) {
					g.drawImage(images3[30], 365, 270, canvas);
				}
				if (bennyPlayer == 3) {
					g.drawImage(images3[31], 375, 290, canvas);
				}
				if (timPlayer == 3) {
					g.drawImage(images3[32], 375, 290, canvas);
				}
				g.drawString("4. " + imageNames[3], 50, 280);
				g.drawString(" Punkte: " + points[3] + " ("
						+ roundBonus[3] + ")", 60, 300);
				if (startPlayer == 4) {
					g.drawImage(images3[30], 35, 270, canvas);
				}
				if (bennyPlayer == 4) {
					g.drawImage(images3[31], 45, 290, canvas);
				}
				if (timPlayer == 4) {
					g.drawImage(images3[32], 45, 290, canvas);
				}
			}
			// Andere Spieler
			if (pc == 2) {
				g.drawString("1. " + imageNames[0], 260, 20);
				g.drawString(" Punkte: " + points[0] + " ("
						+ roundBonus[0] + ")", 270, 40);
				if (startPlayer == 1) {
					g.drawImage(images3[30], 245, 10, canvas);
				}
				if (bennyPlayer == 1) {
					g.drawImage(images3[31], 255, 30, canvas);
				}
				if (timPlayer == 1) {
					g.drawImage(images3[32], 255, 30, canvas);
				}
			}
			if (pc == 3 || pc == 4) {
				g.drawString("2. " + imageNames[1], 380, 20);
				g.drawString(" Punkte: " + points[1] + " ("
						+ roundBonus[1] + ")", 390, 40);
				if (startPlayer == 2) {
					g.drawImage(images3[30], 365, 10, canvas);
				}
				if (bennyPlayer == 2) {
					g.drawImage(images3[31], 375, 30, canvas);
				}
				if (timPlayer == 2) {
					g.drawImage(images3[32], 375, 30, canvas);
				}
				g.drawString("1. " + imageNames[0], 50, 20);
				g.drawString(" Punkte: " + points[0] + " ("
						+ roundBonus[0] + ")", 60, 40);
				if (startPlayer == 1) {
					g.drawImage(images3[30], 35, 10, canvas);
				}
				if (bennyPlayer == 1) {
					g.drawImage(images3[31], 45, 30, canvas);
				}
				if (timPlayer == 1) {
					g.drawImage(images3[32], 45, 30, canvas);
				}
			}
		}
	}

	/**
	 * Moves phase 1 to 3, which stops click handling; any other phase is left unchanged.
	 */
	public void onInit() {
		if (phase == 1) {
			phase = 3;
			waiting = false;
		}
	}

	public void onStart() {
		phase = 1;
	}

	public void onPause() {
		phase = 1;
		waiting = false;
	}

	public void onUpdate() {
		phase = 1;
	}

	/**
	 * Handles a click at x,y; w is not read. Any click that no branch accepts ends at the final
	 * beep.
	 */
	public synchronized void onMouseMove(int x, int y, int w) {
		if (phase != 1) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		if (currentPlayer != 0 && !waiting && stage != 0) {
			// einer von uns ist dran ! Vorher waiting checken !
			if (x >= 50 && x <= (50 + 60 * 6 - 20) && y >= 280) {
				// the player clicked in his hand
				if (selectedCard == -1) {
					selectedCard = (x - 50) / 60;
					repaint();
				} else {
					// While a card is raised, only clicking that same card again lowers it.
					if ((x - 50) / 60 != selectedCard) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					// unselect card
					selectedCard = -1;
					repaint();
				}
				return;
			}
			if (startPlayer == currentPlayer) {
				if (x >= 40 && x <= (40 + 450) && y >= 110 && y <= (110 + 130)) {
					//area of open cards clicked
					if (selectedCard == -1) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					// Cards sit 90 pixels apart and are about 80 wide, so a remainder above 80 is
					// the gap. For example, x=215 gives a remainder of 85 and beeps, while x=200
					// gives 70 and picks position 1.
					if ((x - 40) % 90 > 80) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					int pos = (x - 40) / 90;
					// send message: selected card pos
					waiting = true;
					byte[] buf = new byte[2];
					// Both the hand slot and the open position are sent 1-based. The swap-done
					// handler relies on selectedCard still holding this slot.
					buf[0] = (byte) (selectedCard + 1);
					buf[1] = (byte) (pos + 1);
					sendPacket(0x10003, buf, 2);
					repaint();
					return;
				}
				if (x >= 470 && x <= 470 + 80 && y >= 300 && y <= 300 + 71) {
					// Menu rows are 25 pixels apart; remainders 22 to 24 fall between entries. For
					// example, y=371 gives row 2.
					if ((y - 300) % 25 > 21) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					int pos = (y - 300) / 25;
					byte[] buf = new byte[1];
					switch (pos) {
					case 0: // schieben
						waiting = true;
						sendPacket(0x10002, null, 0);
						repaint();
						return;
					case 1: // ausspielen
						if (selectedCard < 0) {
							Toolkit.getDefaultToolkit().beep();
							return;
						}
						int card = hand[selectedCard];
						// nur Benny oder Tim kann ausgespielt werden
						if (card == 25) {
							// Benny
							waiting = true;
							buf[0] = (byte) (selectedCard + 1);
							sendPacket(0x10006, buf, 1);
							repaint();
							return;
						}
						if (card == 26) {
							// Tim
							waiting = true;
							buf[0] = (byte) (selectedCard + 1);
							sendPacket(0x1000C, buf, 1);
							repaint();
							return;
						}
						Toolkit.getDefaultToolkit().beep();
						return;
					case 2: // 3minus ausspielen
						waiting = true;
						sendPacket(0x10009, null, 0);
						repaint();
						return;
					}
				}
			}
		}
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Dispatches server events by code. Most handlers check the payload length first, update the
	 * fields, clear waiting where the event answers this client, then repaint.
	 */
	public synchronized void onMessage(int code, byte[] streamBuf, int alen) {
		switch (code) {
		case 0x10000: // Karten On Deal
			if (alen < 6) {
				return;
			}
			for (int i = 0; i < 6; i++) {
				hand[i] = toUnsigned(streamBuf[i]);
			}
			waiting = false;
			discard = 0;
			clearPending();
			stage = 0;
			repaint();
			break;
		case 0x10001: // Offene Karten
			if (alen < 6) {
				return;
			}
			// ein Feld Startspieler
			// 5 Felder Karten
			for (int i = 0; i < 5; i++) {
				// Byte 0 is the new start player and bytes 1 to 5 are the open cards.
				openCards[i] = toUnsigned(streamBuf[i + 1]);
			}
			startPlayer = toUnsigned(streamBuf[0]);
			waiting = false;
			stage = 1;
			clearPending();
			discard = 0;
			repaint();
			break;
		case 0x10002: // push
			if (alen < 3) {
				return;
			}
			clearPending();
			waiting = false;
			pusher = toUnsigned(streamBuf[0]);
			startPlayer = toUnsigned(streamBuf[1]);
			// Byte 2 is zero when a single player pushed. Otherwise it flags that everyone pushed,
			// and the open cards are re-read from bytes 2 to 6.
			if (toUnsigned(streamBuf[2]) == 0) {
				// einer hat geschoben
			} else {
				// alle haben geschoben
				allPushed = true;
				pusher = -1;
				for (int i = 0; i < 5; i++) {
					openCards[i] = toUnsigned(streamBuf[2 + i]);
				}
			}
			repaint();
			break;
		case 0x10004: // swap rejected
			logMessage("# Tausch abgelehnt\n");
			selectedCard = -1;
			waiting = false;
			repaint();
			break;
		case 0x10005: // swap done
		{
			clearPending();
			// Payload: byte 0 the swapping seat, byte 1 the 1-based open position, byte 2 the card
			// now lying there, byte 3 the next start player.
			swapPlayer = toUnsigned(streamBuf[0]);
			if (currentPlayer == swapPlayer) {
				// eigener Karten-Tausch, Karte wechseln
				int pos = toUnsigned(streamBuf[1]);
				// For this client's own swap, the card previously on the table moves into the slot
				// selected before sending. selectedCard must therefore still be a valid index
				// here.
				hand[selectedCard] = openCards[pos - 1];
				openCards[pos - 1] = toUnsigned(streamBuf[2]);
				selectedCard = -1;
				waiting = false;
			} else {
				openCards[toUnsigned(streamBuf[1]) - 1] = toUnsigned(streamBuf[2]);
			}
			startPlayer = toUnsigned(streamBuf[3]);
			repaint();
		}
		break;
		case 0x10007: // open cards rejected
			selectedCard = -1;
			waiting = false;
			repaint();
			break;
		case 0x10008: // Benny ausgespielt
		{
			if (alen < 6) {
				return;
			}
			clearPending();
			bennyPlayer = toUnsigned(streamBuf[0]);
			// The old fifth open card goes to the discard before bytes 1 to 5 replace all five.
			discard = openCards[4];
			for (int i = 0; i < 5; i++) {
				openCards[i] = toUnsigned(streamBuf[1 + i]);
			}
			if (currentPlayer == bennyPlayer) {
				// The played card leaves this client's hand through the still-set selection.
				hand[selectedCard] = 0;
				selectedCard = -1;
				waiting = false;
			}
			repaint();
		}
		break;
		case 0x1000A: // Benny rejected
			waiting = false;
			repaint();
			break;
		case 0x1000B: // 3 minus ausgespielt
		{
			if (alen < 6) {
				return;
			}
			clearPending();
			waiting = false;
			swapPlayer = toUnsigned(streamBuf[0]);
			// Uses the same discard-then-reload sequence as the Benny case; the playing seat is
			// shown through swapPlayer.
			discard = openCards[4];
			for (int i = 0; i < 5; i++) {
				openCards[i] = toUnsigned(streamBuf[1 + i]);
			}
			repaint();
		}
		break;
		case 0x1000D: // 3 minus rejected
			waiting = false;
			repaint();
			break;
		case 0x1000E: // Tim ausgespielt
		{
			if (alen < 1) {
				return;
			}
			clearPending();
			timPlayer = toUnsigned(streamBuf[0]);
			if (currentPlayer == timPlayer) {
				hand[selectedCard] = 0;
				selectedCard = -1;
				waiting = false;
			}
			stage = 2;
			repaint();
		}
		break;
		case 0x1000F: // Tim-Spieler zuruecksetzen
			timPlayer = -1;
			stage = 1;
			// Discard value 26 is drawn with images3[25], the same card value that the play menu
			// sends as Tim.
			discard = 26;
			repaint();
			break;
		// The round state is reset and phase 2 is set even if the scores are missing. A payload
		// shorter than 16 bytes returns without repainting.
		case 0x10101: // Runden Ende
			logMessage("# Rundenende\n");
			waiting = false;
			clearPending();
			timPlayer = -1;
			stage = 0;
			discard = 0;
			startPlayer = 0;
			phase = 2;
			if (alen < 16) {
				return;
			}
			for (int i = 0; i < 4; i++) {
				points[i] = toUnsigned(streamBuf[0 + i * 4]) * 256
						+ toUnsigned(streamBuf[1 + i * 4]) - 30000;
				// Round bonus uses the same two-byte encoding as the score but an offset of 100.
				// For example, bytes 0 and 110 give 10.
				roundBonus[i] = toUnsigned(streamBuf[2 + i * 4]) * 256
						+ toUnsigned(streamBuf[3 + i * 4]) - 100;
			}
			repaint();
			break;
		case 0x10108: // neue Karte
		{
			// 65800 is the decimal form of this case's code, 0x10108.
			logMessage("# 65800 Karte\n");
			if (alen < 1) {
				return;
			}
			int i;
			// erste freie Stelle in der Hand suchen
			for (i = 0; i < 6 && hand[i] != 0; i++) {
			}
			if (i == 6) {
				logMessage("# Fehler bei 65800: keine Karte 0\n");
				return;
			}
			hand[i] = toUnsigned(streamBuf[0]);
			waiting = false;
			repaint();
		}
		break;
		}
	}

	/**
	 * Returns a constant 380, independent of player count or loaded images.
	 */
	public int getPreferredWidth() {
		return 380;
	}
}
