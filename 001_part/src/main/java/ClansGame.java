import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.Vector;

/**
 *  ClansGame steuert das Erscheinungsbild und Verhalten des Clansspiels.
 */

public class ClansGame extends GamePanel implements ActionListener {

	// Konstanten

	private final int slotLimit = 14;
	private final int reserveLimit = 12; // Anzahl der Huettenplaetze

	private int mapWidth = 511; // Breite der Spielkarte

	private int freeSiteIndex = 0; // Anzahl bereits vergebener Huetten

	private int[] resourceCounts = new int[5]; // Anzahl Rohstoffe je Sorte

	// Punktestand je Spieler
	private int[] scores = new int[4];

	// Level-Symbol je Spieler (zero-based, -1 = keines)
	private int[] slotTypes = new int[4];

	// Welcher Spieler ist jetzt dran (zero-based)
	private int currentSeat = -1;

	// Welcher Spieler ist als naechstes dran (zero-based)
	private int pendingSeat = -1;

	// Einheiten (Sorte 0-4) je Feld
	private Vector[] seatRegions = new Vector[60];

	// Felder, die zur Auswahl stehen: zero-based
	private int[] selectedSeats = new int[3];
	
	// Dörfer, die bereits gesperrt sind:
	private boolean[] seatLocked = new boolean[60];

	// Hoechste Punktzahl
	private int maxScore;

	// Phase 0 - vor Spielbeginn
	// Phase 1 - Spiel laeuft
	// Phase 2 - Zielfeld muss ausgewaehlt werden
	// Phase 3 - Spiel beendet
	private int phase = 0;

	// Anzahl der angemeldeten Spieler
	private int slotCount = 0;

	// Anzeigemodus: 0 = ohne Level-Symbole, sonst mit
	private int displayMode = 0;

	// Index dieses Spielers; >=0, <0 = Zuschauer
	private int localSeat = -1;

	// Darf der lokale Spieler gerade ziehen?
	private boolean mayMove = false;

	// Zielfeld muss ausgewaehlt werden
	private boolean placing = false;

	// Spiel ist vorbei?
	private boolean finished = false;

	// Spiel wurde gestoppt
	private boolean stopped = false;

	// Ladedaten
	// -----------------------------------------------------------------

	// Anzahl zu ladender Dateien:
	private int loadTotal = 0;

	// Anzahl der Dateien, die bereits geladen wurden:
	private int loadedCount = 0;

	// Feld unter Mauszeiger

	private int hoverSeat = -1;

	// Moving-Variablen
	// -----------------------------------------------------------------

	// Bewegen sich gerade Batiken?

	private boolean moving = false;

	private int movingFrom;

	private int movingTo;

	private int moveSteps; // Bewegungsschritte

	private int stepIndex; // aktueller Bewegungsschritt

	private int deltaX;

	private int deltaY;

	// Pending-Variablen
	// -----------------------------------------------------------------

	// Befinden sich noch Orte in der Warteschlange:

	private boolean hasPending = false;

	// Blinken die Batiken in den Pending-Orten gerade?

	private boolean blinkState;

	// Warteschlange der als naechstes zu sperrenden Orte

	private Vector pendingQueue = new Vector();

	private int blinkCounter;

	// Drag-Variablen
	// -----------------------------------------------------------------

	// Feld, auf dem die Maustaste gedrueckt wurde

	private int selectedSeat = -1;

	// Zielfeld beim Ziehen

	private int targetSeat = -1;

	// Mausposition beim Druecken der Maustaste

	private int dragStartX;

	private int dragStartY;

	// Werden Batiken gerade von "selectedSeat" nach "targetSeat" 
	// verschoben?

	private boolean dragging = false;

	// Verschiebung der Batiken

	private int dragDX;

	private int dragDY;

	// Letzter Zug je Spieler
	// ------------------------------------------------------
	// Codiert als Startfeld + 64 * Zielfeld.

	private int[] lastMoves = new int[4];

	// Spielerkasten, auf dem sich der Mauszeiger gerade befindet
	// (-1 = keiner)

	private int hoverPlayer = -1;

	// Vorgeladene Grafiken
	// -----------------------------------------------------------------

	private Image background;

	private Image[] unitImages = new Image[5];

	// Ikons fuer die verschiedenen Levels
	private Image[] levelImages = new Image[6];

	// Huettensymbol
	private Image hutImage;

	// Chip-Symbol
	private Image coinImage;

	// Die grosse Spielkarte. Jeder Pixel in "mapPixels" enthaelt
	// die Feldnummer +1 (0 = kein Feld)

	private byte[] mapPixels;

	// Sind alle Grafiken geladen worden?

	private boolean imagesReady = false;

	// GUI
	// -----------------------------------------------------------------

	// Fonts

	private Font titleFont;

	private Font smallFont;

	private Font boldFont;

	// Sprachunabhaengige Strings

	String[] soundFiles = { "sound/blip.au", "sound/cash.au",
			"sound/applause.au" };

	// Sprachabhaengige Strings

	private String[] labels;

	// Menueleiste

	private ButtonBar menuPanel;

	// Koordinaten der Doerfer auf der Karte
	private int[][] seatCoords = { { 25, 15 }, { 101, 19 }, { 54, 46 },
			{ 23, 87 }, { 88, 79 }, { 155, 31 }, { 222, 17 }, { 261, 65 },
			{ 287, 20 }, { 346, 30 }, { 400, 14 }, { 484, 17 }, { 447, 45 },
			{ 418, 76 }, { 484, 83 }, { 482, 131 }, { 434, 194 }, { 485, 184 },
			{ 480, 228 }, { 453, 261 }, { 395, 316 }, { 475, 304 },
			{ 448, 348 }, { 403, 379 }, { 492, 369 }, { 340, 353 },
			{ 295, 382 }, { 259, 341 }, { 215, 384 }, { 150, 361 },
			{ 97, 377 }, { 26, 380 }, { 53, 341 }, { 18, 302 }, { 77, 297 },
			{ 35, 252 }, { 19, 213 }, { 85, 193 }, { 26, 170 }, { 42, 130 },
			{ 136, 110 }, { 229, 107 }, { 184, 141 }, { 141, 174 },
			{ 211, 173 }, { 297, 110 }, { 383, 102 }, { 338, 137 },
			{ 276, 157 }, { 383, 175 }, { 289, 220 }, { 374, 221 },
			{ 330, 245 }, { 282, 274 }, { 360, 277 }, { 149, 234 },
			{ 214, 222 }, { 172, 270 }, { 132, 295 }, { 225, 288 } };

	// Nachbarfelder je Feld
	private int[][] seatNeighbours = {
	/* 0 */{ 1, 2, 3 }, { 0, 2, 4, 5 }, { 0, 1, 3, 4 }, { 0, 2, 4, 39 },
			{ 1, 2, 3, 5, 39, 40 },
			/* 5 */{ 1, 4, 6, 7, 40 }, { 5, 7, 8 }, { 5, 6, 8, 9, 41, 45 },
			{ 6, 7, 9 }, { 7, 8, 10, 13, 46 },
			/* 10 */{ 9, 11, 12, 13 }, { 10, 12, 14 }, { 10, 11, 13, 14 },
			{ 9, 10, 12, 14, 15, 46 }, { 11, 12, 13, 15 },
			/* 15 */{ 13, 14, 16, 17, 46 }, { 15, 17, 18, 19, 49, 51 },
			{ 15, 16, 18 }, { 16, 17, 19 }, { 16, 18, 20, 21, 54 },
			/* 20 */{ 19, 21, 22, 23, 25, 54 }, { 19, 20, 22, 24 },
			{ 20, 21, 23, 24 }, { 20, 22, 24, 25 }, { 21, 22, 23 },
			/* 25 */{ 20, 23, 26, 27, 54 }, { 25, 27, 28 },
			{ 25, 26, 28, 29, 53, 59 }, { 26, 27, 29 },
			{ 27, 28, 30, 34, 58 },
			/* 30 */{ 29, 31, 32, 34 }, { 30, 32, 33 }, { 30, 31, 33, 34 },
			{ 31, 32, 34, 35 }, { 29, 30, 32, 33, 35, 58 },
			/* 35 */{ 33, 34, 36, 37, 58 }, { 35, 37, 38 },
			{ 35, 36, 38, 39, 43, 55 }, { 36, 37, 39 }, { 3, 4, 37, 38, 40 },
			/* 40 */{ 4, 5, 39, 42, 43 }, { 7, 42, 44, 45 },
			{ 40, 41, 43, 44 }, { 37, 40, 42, 44, 55 },
			{ 41, 42, 43, 48, 56 },
			/* 45 */{ 7, 41, 46, 47, 48 }, { 9, 13, 15, 45, 47, 49 },
			{ 45, 46, 48, 49 }, { 44, 45, 47, 50, 56 }, { 16, 46, 47, 51 },
			/* 50 */{ 48, 51, 52, 53, 56 }, { 16, 49, 50, 52, 54 },
			{ 50, 51, 53, 54 }, { 27, 50, 52, 54, 59 },
			{ 19, 20, 25, 51, 52, 53 },
			/* 55 */{ 37, 43, 56, 57, 58 }, { 44, 48, 50, 55, 57, 59 },
			{ 55, 56, 58, 59 }, { 29, 34, 35, 55, 57, 59 },
			{ 27, 53, 56, 57, 58 } };

	// Koordinaten der Huetten:
	private int[][] hutCoords = { { 539, 216 }, { 539, 239 }, { 539, 263 },
			{ 539, 286 }, { 539, 326 }, { 539, 349 }, { 539, 372 },
			{ 605, 218 }, { 605, 245 }, { 605, 296 }, { 605, 323 },
			{ 605, 372 } };

	/**
	 * Konstruktor: legt Fonts und Menueleiste an.
	 */
	public ClansGame() {
		smallFont = new Font("sans-serif", Font.PLAIN, 12);
		boldFont = new Font("sans-serif", Font.BOLD, 12);
		titleFont = new Font("sans-serif", Font.BOLD, 26);
		menuPanel = new ButtonBar(this, 1);
		menuPanel.suspendEvents();
		menuPanel.addItem(1, "#", 531, 162, 100, 22);
		menuPanel.hide(1);
	}

	/**
	 * Methode getDefaultValue()
	 * <br>Setzt das Spiel zurueck und startet das Laden der Grafiken.
	 */
	public synchronized int getDefaultValue() {

		requestRepaint(getCurrentIndex());

		currentSeat = -1;
		displayMode = 0;
		phase = 0;

		clearState();

		String files[] = { /* 0 */"background.jpg", "map.gif",
				/* 2 */"huette1.gif", "huette2.gif", "huette3.gif",
				"huette4.gif", "huette5.gif", /* 7 */"huetteg1.jpg",
				"huetteg2.jpg", "huetteg3.jpg", "huetteg4.jpg",
				"huetteg5.jpg", "huettegx.jpg", /* 13 */"chip.gif", "chip2.gif" };
		loadTotal = files.length;
		startLoadingWithPrefix ("clans/",files, files.length, 1);
		loadedCount = 0;

		return 0;
	}

	/**
	 * Methode actionPerformed(e)
	 * <br>Sobald der Button gedrueckt wird, wird eine "join"-, "start"- bzw.
	 * "cont"-Nachricht gesendet.
	 */
	public synchronized void actionPerformed(ActionEvent e) {

		if (e == null) {
			repaint();
		}

		else if (e.getID() == 1) {
			if (phase == 0) {
				if (localSeat >= 0) {
					sendCommand("start");
				} else {
					sendCommand("join");
				}
			} else if (phase == 3) {
				sendCommand("cont");
			}
		}
	}

	/**
	 * Klassenmethode updateMenuItems ()
	 * <br>Die updateMenuItems-Methode bearbeitet die Optionsleiste. Button wird sichtbar, 
	 * je nachdem welche Phase gerade im Spiel ist.
	 */
	private void updateMenuItems() {
		if (phase == 0) {
			menuPanel.moveItem(1, 531, 162, false);
			if (localSeat < 0) {
				menuPanel.setLabel(1, labels[0]); // 1.Phase: Join
			} else {
				menuPanel.setLabel(1, labels[1]); // 1.Phase: Start
			}
			menuPanel.show(1);
		} else if (phase == 3) { // Spiel ist beendet, 3.Phase: Restart
			menuPanel.moveItem(1, 531, 362, false);
			menuPanel.setLabel(1, labels[2]);
			menuPanel.show(1);
		} else {
			menuPanel.hide(1);
		}
	}

	/**
	 * Methode updateState(s)
	 * <br>Setzt den Platz des lokalen Spielers (1-based uebergeben).
	 */
	public synchronized void updateState(int s) {
		// The seat is passed 1-based, so 0 gives -1, which means spectator.
		localSeat = (s - 1);
		updateMenuItems();
		repaint();
	}

	/**
	 * Methode onResize()
	 * <br>Zaehlt die geladenen Dateien hoch.
	 */
	public void onResize(int w, int h) {
		loadedCount++;
		repaint();
	}

	/**
	 * Methode setImages(imgs, result)
	 * <br>Die setImages-Methode setzt die fuer das Spiel notwendigen Grafiken.
	 * 
	 */
	public synchronized void setImages(Image imgs[], int result) {

		background = imgs[0];

		mapPixels = new byte[imgs[1].getWidth(null) * imgs[1].getHeight(null)];
		grabMap(imgs[1]);

		for (int i = 0; i < 5; i++) {
			unitImages[i] = imgs[2 + i];
		}
		for (int i = 0; i < 6; i++) {
			levelImages[i] = imgs[7 + i];
		}
		hutImage = imgs[13];
		coinImage = imgs[14];

		imagesReady = true;
		repaint();
	}

	/**
	 * Methode onStart()
	 * <br>Loescht die Spielvariablen und zeigt die Level-Symbole an.
	 */
	public synchronized void onStart() {
		displayMode = 1;
		clearState();
		updateMenuItems();
		repaint();
	}

	/**
	 * Methode onPause()
	 * <br>Wie onStart().
	 */
	public synchronized void onPause() {
		onStart();
	}

	/**
	 * Methode onResume()
	 * <br>Setzt das Spiel in die Phase vor Spielbeginn zurueck.
	 */
	public synchronized void onResume() {
		displayMode = 0;
		phase = 0;
		clearState();
		updateMenuItems();
		repaint();
	}

	/**
	 * Klassenmethode clearState()
	 * <br>Die clearState-Methode loescht die Spielvariablen.
	 * 
	 */
	private void clearState() {
		resourceCounts = new int[5];
		scores = new int[4];
		freeSiteIndex = 0;
		seatRegions = new Vector[60];
		seatLocked = new boolean[60];
		moving = false;
		hasPending = false;
		pendingQueue.removeAllElements();
		placing = false;
		finished = false;
		maxScore = -1;
		selectedSeat = -1;
		for (int i = 0; i < 4; i++) {
			slotTypes[i] = -1;
		}
	}

	/**
	 * Methode endLife2()
	 * <br>Die endLife2-Methode stoppt die Timer-Verarbeitung des Spiels.
	 * 
	 */
	public void endLife2() {
		stopped = true;
	}

	/**
	 * Methode onUpdate()
	 * <br>Schaltet die Level-Symbole ein und zeichnet neu.
	 * 
	 */
	public void onUpdate() {
		displayMode = 1;
		repaint();
	}

	/**
	 * Methode onInit()
	 * <br>Setzt den Anzeigemodus 3 und zeichnet neu.
	 */
	public void onInit() {
		displayMode = 3;
		repaint();
	}

	public int getPreferredWidth() {
		return 400;
	}

	public int getPreferredHeight() {
		return 650;
	}

	/**
	 * Methode parsePacket(data, offset)
	 * <br>Der vom Spiel bekommene Datenstring wird in seine einzelnen 
	 * Bestandteile "geparst".
	 * 
	 */
	public synchronized int parsePacket(byte[] data, int offset) {
		int pointer = 0;

		// Aktuelle Zugsituation einlesen

		// Phase
		phase = data[pointer++];
		finished = (phase == 3);
		switch (phase) {
		case 0:
			displayMode = 0;
			break;
		case 1:
		case 2:
			displayMode = 1;
			break;
		case 3:
			displayMode = 3;
			break;
		}

		// freeSiteIndex
		freeSiteIndex = data[pointer++] - 1;

		// resourceCounts
		for (int i = 0; i < resourceCounts.length; i++)
			resourceCounts[i] = toUnsigned(data[pointer++]);

		// Punktestand der Spieler
		for (int i = 0; i < scores.length; i++)
			scores[i] = toUnsigned(data[pointer++]);

		// Spielerlevel
		for (int i = 0; i < slotTypes.length; i++)
			slotTypes[i] = data[pointer++] - 1;

		// Wer ist am Zug?
		currentSeat = data[pointer++] - 1;

		// Spiel beendet?
		if (finished) {
			computeMaxScore();
			setOnline(false);

		}
		// Spiel nicht beendet:
		else {
			maxScore = -1;
			setOnline(currentSeat == localSeat && localSeat >= 0);
		}

		// zwei Bytes ueberspringen
		pointer += 2;

		// Seatmap
		int[] seatMap = new int[60];
		for (int i = 0; i < seatMap.length; i++)
			seatMap[i] = data[pointer++] - 1;
		buildRegions(seatMap);

		// Besetzte Felder ohne besetzte Nachbarn sind gesperrt
		for (int i = 0; i < 60; i++) {
			seatLocked[i] = true;
			if (seatRegions[i] != null && seatRegions[i].size() != 0) {
				for (int j = 0; j < seatNeighbours[i].length; j++) {
					if (seatRegions[seatNeighbours[i][j]] != null
							&& seatRegions[seatNeighbours[i][j]].size() > 0) {
						seatLocked[i] = false;
					}
				}
			}
		}

		// Selected Seats
		for (int i = 0; i < selectedSeats.length; i++)
			selectedSeats[i] = data[pointer++] - 1;
		// Target selection is offered only if setOnline above has just made the local player able
		// to move.
		placing = selectedSeats[1] >= 0 && mayMove;

		// Laufende Animationen aufheben
		moving = false;

		hasPending = false;
		pendingQueue.removeAllElements();

		// Menuleiste neu anzeigen:
		updateMenuItems();

		repaint();

		return 0;
	}

	/**
	 * Methode onMessage(type, data, length)
	 * <br>Verarbeitet eine empfangene Nachricht.
	 */
	public synchronized void onMessage(int type, byte[] data, int length) {

		System.out.println("(Clans) Daten empfangen: " + type + " ("
				+ length + " bytes)");

		int pointer = 0;
		switch (type) {

		// Login eines Spielers
		case 131073:
			// Slots loeschen
			for (int i = 0; i < 4; i++)
				slotTypes[i] = -1;

			// Eigenen Slot fuellen
			if (localSeat >= 0) {
				// The message carries the local player's level + 1 in its first byte.
				slotTypes[localSeat] = data[pointer] - 1;
			}
			break;

		// Spielstart
		case 131074: {

			// Startspieler
			currentSeat = data[pointer++] - 1;
			setOnline(currentSeat == localSeat && localSeat >= 0);

			// Seatmap
			int[] seatMap = new int[60];
			for (int i = 0; i < seatMap.length; i++)
				seatMap[i] = data[pointer++] - 1;
			buildRegions(seatMap);

			phase = 1;

			// Letzte Zuege vergessen
			lastMoves = new int[4];

			// Menuleiste neu anzeigen:
			updateMenuItems();

			break;
		}

		// Es wurde ein Zug ausgefuehrt.
		case 131075:

			debugLog(soundFiles[0]);

			// Naechster Zug
			pendingSeat = data[pointer++] - 1;

			// Extrahieren
			movingFrom = data[pointer++] - 1;
			movingTo = data[pointer++] - 1;
			// The last move is packed as start + 64 * target, which fits because seats only go up
			// to 59. Example: from 5 to 7 gives 5 + 448 = 453. The value is unpacked again in
			// paintContent.
			int v = movingFrom + 64 * movingTo;
			// This must run before currentSeat is switched to pendingSeat, so the move is stored
			// for the player who made it.
			lastMoves[currentSeat] = v;

			// Das Startfeld sperren
			seatLocked[movingFrom] = true;

			// The local player's own move is applied at once without animation. Other players'
			// moves are animated and merged at the end of the animation.
			if (localSeat == currentSeat) {
				// Sofort zusammenfuehren:
				mergeSeat(movingFrom, movingTo);

				// Der naechste Spieler ist an der Reihe.
				currentSeat = pendingSeat;
				setOnline(currentSeat == localSeat && localSeat >= 0);

			} else {
				setOnline(false);
				// Animation starten

				moving = true;
				stepIndex = 1;
				deltaX = seatCoords[movingTo][0] - seatCoords[movingFrom][0];
				deltaY = seatCoords[movingTo][1] - seatCoords[movingFrom][1];
				// Each 50 ms step covers about 3 px. Example: deltaX 30 and deltaY 40 give a
				// distance of 50, so 16 steps take about 0.8 s.
				moveSteps = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY) / 3;

				// Animations-Timer starten
				new PollingThread(this, 1, 50).start();
			}

			// Neue Selected Seats:
			for (int i = 0; i < 3; i++)
				selectedSeats[i] = data[pointer++] - 1;
			placing = selectedSeats[1] >= 0;
			phase = placing ? 2 : 1;

			break;

		// Das Spiel ist beendet
		case 131076: {
			finished = true;
			displayMode = 2;
			phase = 3;

			// Menuleiste neu anzeigen:
			updateMenuItems();
			pendingSeat = -1;
			setOnline(false);

			// ResourceCounts
			for (int i = 0; i < resourceCounts.length; i++)
				resourceCounts[i] = toUnsigned(data[pointer++]);

			// Punktestand der Spieler
			for (int i = 0; i < scores.length; i++)
				scores[i] = toUnsigned(data[pointer++]);

			// Neue Slottypes
			for (int i = 0; i < slotTypes.length; i++)
				slotTypes[i] = data[pointer++] - 1;

			// ergattertes Feld extrahieren
			int f = data[pointer++] - 1;
			// A field captured in the final message is locked first. The winner is then announced
			// at the end of that lock animation, not here.
			if (f >= 0) {
				freeSiteIndex++;
				pendingQueue.addElement(new Integer(f));

				// During a move animation the cash sound is held back, because the move timer
				// plays it when the move ends.
				if (!moving) {
					debugLog(soundFiles[1]);
				}
				if (!hasPending) {
					hasPending = true;
					new PollingThread(this, 2, 300).start();
				}
			}
			if (!hasPending) {
				currentSeat = -1;
				announceWinner();
			}

			break;
		}

		// Ein Feld wurde ergattert.
		case 131078:

			// Eine Huette weniger
			freeSiteIndex++;

			// Punkt fuer den aktuellen Spieler
			scores[currentSeat]++;
			setOnline(false); // Im Moment ist gar nix auszufuehren

			// ResourceCounts
			for (int i = 0; i < resourceCounts.length; i++)
				resourceCounts[i] = toUnsigned(data[pointer++]);

			// Naechster Zug
			pendingSeat = data[pointer++] - 1;

			// Neue Selected Seats:
			for (int i = 0; i < 3; i++)
				selectedSeats[i] = data[pointer++] - 1;
			placing = selectedSeats[1] >= 0;
			phase = placing ? 2 : 1;

			// ergattertes Feld extrahieren

			int f = data[pointer++] - 1;
			pendingQueue.addElement(new Integer(f));

			if (!hasPending) {
				hasPending = true;
				new PollingThread(this, 2, 300).start();
				if (!moving) {
					debugLog(soundFiles[1]);
				}
			}
			break;

		default:
			break;
		}
		repaint();
	}

	/**
	 * Methode accepts(option, key)
	 * <br>Timer-Rueckruf: option 1 = Bewegungsanimation, option 2 = Sperranimation.
	 * Liefert true, solange der Timer weiterlaufen soll.
	 */
	public synchronized boolean accepts(int option, int key) {

		// Once stopped, every timer ends on its next tick.
		if (stopped) {
			return false;
		}

		if (option == 1)
		{ // Bewegungsanimation
			if (moving) {
				// The move ends when stepIndex reaches moveSteps. Only then are the units merged,
				// so during the animation they are still drawn from the start field.
				if (++stepIndex < moveSteps) {
					repaint();

					return true;
				}
				moving = false;
				mergeSeat(movingFrom, movingTo);
				// If a lock is still queued, the turn is handed on only when the lock animation
				// ends, not here.
				if (!hasPending) {
					currentSeat = pendingSeat;
					setOnline(currentSeat == localSeat && localSeat >= 0);
				} else {
					debugLog(soundFiles[1]);
				}
				repaint();
			}
			return false;
		} else if (option == 2 && hasPending)
		{ // Sperranimation
			// The lock animation waits while a move animation runs. Returning true keeps this
			// timer alive until then.
			if (moving) {
				return true;
			} else {
				blinkCounter++;
				blinkState = !blinkState;

				// Each queued region blinks for 7 ticks of the 300 ms timer, about 2.1 s, before
				// it is locked.
				if (blinkCounter > 6) {
					blinkCounter = 0;

					// Eine weitere Region sperren:
					int lockedSeat = ((Integer) pendingQueue.elementAt(0))
							.intValue();
					seatLocked[lockedSeat] = true;

					// Bei allen fuenf Sorten je ein Einzelstueck streichen
					int[] usableAmount = new int[5];
					int usableTotal = 0;
					for (int i = 0; i < seatRegions[lockedSeat].size(); i++) {
						int r = ((Integer) seatRegions[lockedSeat]
								.elementAt(i)).intValue();
						usableAmount[r]++;
						if (usableAmount[r] == 1) {
							usableTotal++;
						}
					}
					if (usableTotal == 5) {
						for (int i = 0; i < 5; i++) {
							if (usableAmount[i] == 1) {
								for (int j = 0; j < seatRegions[lockedSeat]
										.size(); j++) {
									if (((Integer) seatRegions[lockedSeat]
											.elementAt(j)).intValue() == i) {
										seatRegions[lockedSeat]
												.removeElementAt(j);
										// Only the first match is removed. Leaving the inner loop
										// right after removeElementAt keeps the index shift from
										// skipping anything.
										break;
									}
								}
							}
						}
					}

					// Ende:
					pendingQueue.removeElementAt(0);
					hasPending = (pendingQueue.size() > 0);
					if (!hasPending) {

						if (finished) {
							announceWinner();
						}

						currentSeat = pendingSeat;
						setOnline(currentSeat == localSeat && localSeat >= 0);
					}
				}

				repaint();
				return hasPending;
			}
		}

		return false;
	}

	/**
	 * Klassenmethode announceWinner ()
	 * <br>Die announceWinner-Methode berechnet den Sieger und gibt eine Nachricht
	 * aus.
	 */
	private void announceWinner() {

		debugLog(soundFiles[2]);

		computeMaxScore();

		if (maxScore >= 0) {

			String s = "";
			int n = 0;
			int c = 7;
			// Names are prepended, so the list ends in the lowest seat. Example: seats 0, 1 and 3
			// tied give "D, B und A". Two or more winners switch to the plural verb in labels[8].
			for (int i = 0; i < slotCount; i++) {
				if (scores[i] == maxScore) {
					switch (n++) {
					case 0:
						s = imageNames[i];
						break;
					case 1:
						s = imageNames[i] + " und " + s;
						c = 8;
						break;
					default:
						s = imageNames[i] + ", " + s;
						break;
					}
				}
			}

			logMessage(translateWithTwoArgs(labels[6], s,labels[c], String.valueOf(maxScore)));
		}
		
	}

	/**
	 * Klassenmethode computeMaxScore()
	 * <br>Die computeMaxScore-Methode berechnet die maximale Punktzahl fuer den Sieger.
	 */
	private void computeMaxScore() {
		// Siegerpunktzahl:
		maxScore = -1;
		for (int i = 0; i < slotCount; i++) {
			if (scores[i] > maxScore) {
				maxScore = scores[i];
			}
		}
	}

	/**
	 * Klassenmethode setOnline()
	 * <br>Die setOnline-Methode legt fest, ob der lokale Spieler ziehen darf.
	 */
	private synchronized void setOnline(boolean c) {
		mayMove = c;
		// Losing the right to move drops any hover, drag target or selection and resets the
		// cursor.
		if (!mayMove) {
			hoverSeat = -1;
			targetSeat = -1;
			selectedSeat = -1;
			setCursorType(Frame.DEFAULT_CURSOR);
			repaint();
		}
	}

	/**
	 * Methode onMouseMove (x, y, button)
	 * <br>Maustaste gedrueckt.
	 */
	public synchronized void onMouseMove(int x, int y, int button) {

		// The menu button takes a press first. Every other press clears the previous selection.
		if (menuPanel.press(x, y)) {
			return;
		}

		selectedSeat = -1;

		// Spielerkaesten anklicken
		if (!moving && !hasPending && !placing && x >= 514 && x < 648 && y >= 13) {
			// Player boxes are 34 px tall starting at y = 13. Example: y = 90 gives (90 - 13) / 34
			// = 2. A stored move of 0 counts as no move yet.
			int i = (y - 13) / 34;
			if (i < 4) {
				if (lastMoves[i] != 0) {
					hoverPlayer = i;
					repaint();
					return;
				}
			}
		}

		// Andere Interaktionen nur, wenn Online

		if (mayMove) {
			int i = seatAt(x, y);
			if (i >= 0) {
				if (placing) {
					for (int t = 0; t < 3; t++) {
						if (selectedSeats[t] == i) {
							byte[] data = new byte[1];
							// Seats are sent 1-based, like all single seat bytes in messages.
							data[0] = (byte) (i + 1);
							sendPacket(65538, data, 1); // TargetSelection
							// Clearing placing here means further clicks send nothing until the
							// next message sets it again.
							placing = false;
							break;
						}
					}
				} else {

					if (seatRegions[i].size() > 0) {
						selectedSeat = i;
						dragging = true;
						dragDX = 0;
						dragDY = 0;
						targetSeat = -1;
						dragStartX = x;
						dragStartY = y;
					}
				}
			}
		}
		repaint();
	}

	/**
	 * Methode onClick(x, y, button)
	 * <br>Mausbewegung: Ziehen bzw. Hervorheben des Feldes unter dem Mauszeiger.
	 */
	public synchronized void onClick(int x, int y, int button) {
		if (mayMove) {
			if (dragging) {
				dragDX = x - dragStartX;
				dragDY = y - dragStartY;

				// Ist das Feld unter dem Zeiger ein gueltiges Verschiebungsziel?
				int i = seatAt(x, y);
				targetSeat = -1;
				// A drag target must be a neighbour that already holds units. If the source holds
				// 7 or more units, the target must hold at least as many. When seatAt returns -1,
				// isNeighbour is false and the size lookup is never reached.
				if (isNeighbour(selectedSeat, i) && seatRegions[i].size() > 0) {
					if (seatRegions[selectedSeat].size() < 7
							|| seatRegions[i].size() >= seatRegions[selectedSeat].size()) {
						targetSeat = i;
					}
				}
				repaint();
			} else {
				int i = seatAt(x, y);
				// Only unlocked seats are highlighted or offered for selection.
				if (i >= 0 && !seatLocked[i]) {
					if (placing) {
						
						for (int t = 0; t < 3; t++) {

							if (selectedSeats[t] == i) {
								setCursorType(Frame.HAND_CURSOR);
								return;
							}
						}
					} else {
						
						if (seatRegions[i] != null && seatRegions[i].size() > 0) {
							
							if (hoverSeat != i) {
								hoverSeat = i;
								setCursorType(Frame.HAND_CURSOR);
								repaint();
							}
							return;
						}
					}
				}
				
				setCursorType(Frame.DEFAULT_CURSOR);
				if (hoverSeat != -1) {
					hoverSeat = -1;
					repaint();
				}
			}
		}
	}

	/**
	 * Methode onMouseUp(x, y, button)
	 * <br>Maustaste losgelassen: beendet ein Ziehen und sendet den Zug.
	 */
	public synchronized void onMouseUp(int x, int y, int button) {

		// The first call updates the drag target to the release point. The second call, after the
		// drag has ended, refreshes hover and cursor.
		onClick(x, y, 0);
		hoverPlayer = -1;
		if (dragging) {
			if (targetSeat >= 0 && selectedSeat >= 0) {
				byte[] data = new byte[2];
				data[0] = (byte) (selectedSeat + 1);
				data[1] = (byte) (targetSeat + 1);
				sendPacket(65537, data, 2); // TargetSelection
			}
			selectedSeat = -1;
			targetSeat = -1;
			dragging = false;
			onClick(x, y, 0);
		} else if (menuPanel.release(x, y)) {
			return;
		}
		repaint();
	}

	public Menu getMenu() {
		return super.getMenu();
	}

	/**
	 * Methode onTick (i)
	 * <br>Setzt die Anzahl der Spieler.
	 */
	public void onTick(int i) {
		slotCount = i;
		repaint();
	}

	// Hilfsmethoden

	/**
	 * Klassenmethode seatAt()
	 * <br>Die seatAt-Methode gibt das Feld an der gegebenen Position zurueck
	 * (-1 = keines).
	 * 
	 */
	private synchronized int seatAt(int x, int y) {
		// The index is x + y * mapWidth. mapWidth is taken from the map image in grabMap, while
		// the height bound of 400 is fixed.
		if (y >= 0 && y < 400 && x >= 0 && x < mapWidth) {
			byte c = mapPixels[x + y * mapWidth];
			// Bytes are signed, so channel values above 127 come out negative. Only 1..60 map to
			// seats 0..59.
			if (c > 0 && c < 61) {
				return c - 1;
			}
		}
		return -1;
	}

	/**
	 * Klassenmethode isNeighbour()
	 * <br>Die isNeighbour-Methode ueberprueft, ob es sich um benachbarte Felder 
	 * handelt.
	 */
	private synchronized boolean isNeighbour(int seat1, int seat2) {

		// Negative seats and start seats above 59 are never neighbours.
		if (seat1 >= 0 && seat2 >= 0 && seat1 < 60) {
			for (int i = 0; i < seatNeighbours[seat1].length; i++) {
				if (seatNeighbours[seat1][i] == seat2) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	// Zeichenmethoden

	/**
	 * Methode paintContent(gr, c)
	 * <br>Zeichnet das Spiel bzw. den Ladebildschirm.
	 */
	public synchronized void paintContent(Graphics gr, Canvas c) {

		// The loading screen is shown until setImages has stored every image.
		if (imagesReady) {

			// Hintergrund und Karte
			gr.drawImage(background, 0, 0, c);

			// Freie Huetten
			drawFreeHuts(gr, c);

			// Seats
			drawSeatList(gr, c);

			// Rohstoffe
			if (phase != 0) {
				drawStock(gr, c);
			}

			// Markierte Seats
			if (moving) {
				highlightSeat(gr, movingFrom, Color.red.darker());
				highlightSeat(gr, movingTo, Color.red);
			}

			else if (hasPending) {
				if (blinkState) {
					highlightSeat(gr, (((Integer) pendingQueue.elementAt(0))
							.intValue()), Color.blue);
				}
			}

			else if (dragging) {

				if (selectedSeat >= 0) {
					highlightSeat(gr, selectedSeat, Color.magenta.darker());
				}
				if (targetSeat >= 0) {
					highlightSeat(gr, targetSeat, Color.magenta);
				}
			}

			else if (placing) {
				for (int i = 0; i < 3; i++) {
					if (selectedSeats[i] >= 0) {
						highlightSeat(gr, selectedSeats[i], Color.red);
					}
				}
			}

			else if (hoverSeat >= 0) {
				highlightSeat(gr, hoverSeat, Color.magenta);
			}

			// Sperren
			for (int i = 0; i < 60; i++) {
				// The start field of a move is not outlined blue.
				if (i != movingFrom && seatLocked[i]) {
					if (seatRegions[i] != null && seatRegions[i].size() > 0) {
						highlightSeat(gr, i, Color.blue);
					}
				}
			}

			// Letzter Zug des Spielers unter dem Mauszeiger
			if (hoverPlayer >= 0) {
				int v = lastMoves[hoverPlayer];
				// This undoes the start + 64 * target packing. Example: 453 % 64 = 5 is the start
				// field and 453 / 64 = 7 is the target field.
				int fromSeat = v % 64;
				int toSeat = v / 64;
				highlightSeat(gr, fromSeat, Color.red.darker());
				highlightSeat(gr, toSeat, Color.red);
			}

			// Einheiten auf der Karte zeichnen
			for (int i = 0; i < 60; i++) {
				// The units being moved or dragged are skipped here and drawn last with their
				// offset, so they appear on top.
				if (!dragging || i != selectedSeat) {
					if (!moving || i != movingFrom) {
						drawMovingUnits(gr, c, i, 0, 0);
					}
				}
			}

			if (moving) {
				// This is linear interpolation with the multiplication done first, so integer
				// division does not round to 0. Example: deltaX 60, moveSteps 20 and stepIndex 5
				// give a 15 px offset.
				drawMovingUnits(gr, c, movingFrom, deltaX * stepIndex
						/ moveSteps, deltaY * stepIndex / moveSteps);
			} else if (dragging) {
				if (selectedSeat >= 0) {
					drawMovingUnits(gr, c, selectedSeat, dragDX, dragDY);
				}
			}

			menuPanel.paint(gr);

		} else {

			gr.setColor(Color.black);
			gr.fillRect(0, 0, 650, 400);

			gr.setFont(titleFont);
			gr.setColor(Color.red);
			// The title is centred on x = 325, half of the 650 px width.
			gr.drawString((labels[3]), 325
					- gr.getFontMetrics().stringWidth(labels[3]) / 2, 200);
			gr.setColor(Color.yellow);
			gr.fill3DRect(100, 250, 450, 70, true);
			gr.draw3DRect(109, 259, 432, 52, false);
			gr.setColor(Color.black);
			gr.fillRect(110, 260, 430, 50);
			gr.setColor(Color.blue);
			// The bar width is 430 * loaded / total, multiplied first so it does not round to 0.
			// Example: 7 of 15 files give 200 px.
			gr.fill3DRect(110, 260, 430 * loadedCount / loadTotal, 50, true);
		}
	}

	/**
	 * Klassenmethode drawFreeHuts(gr, c)
	 * <br>Die drawFreeHuts-Methode zeichnet die noch nicht vergebenen Huetten.
	 * 
	 */
	private synchronized void drawFreeHuts(Graphics gr, Canvas c) {
		if (freeSiteIndex >= 0) {
			// Huts from freeSiteIndex up to reserveLimit - 1 are still free. A negative index
			// draws none.
			for (int i = freeSiteIndex; i < reserveLimit; i++) {
				gr.drawImage(hutImage, hutCoords[i][0], hutCoords[i][1], c);
			}
		}
	}

	/**
	 * Klassenmethode drawSeatList(gr, c)
	 * <br>Die drawSeatList-Methode zeichnet die Spielerliste mit Namen,
	 * Punktestand und Level.
	 * 
	 */
	private synchronized void drawSeatList(Graphics gr, Canvas c) {

		// Drawing happens on a copy, so translate does not move the caller's origin. The copy is
		// disposed at the end.
		gr = gr.create();
		gr.translate(514, 13);

		for (int i = 0; i < slotCount; i++) {
			if (i == hoverPlayer) {
				gr.setColor(new Color(255, 128, 0));
			} else if (finished && scores[i] == maxScore) {
				gr.setColor(new Color(255, 0, 0));
			} else if (i == currentSeat) {
				gr.setColor(new Color(251, 255, 184));
			} else {
				gr.setColor(new Color(192, 192, 192));
			}

			gr.fillRect(0, i * 34, 134, 35);
			gr.setColor(Color.black);
			gr.drawRect(0, i * 34, 134, 35);

			gr.setFont(boldFont);
			String s = imageNames[i];
			// A seat name of "****" is shown as an empty seat with its 1-based number.
			if (s.equalsIgnoreCase("****")) {
				s = translate(labels[5], ((i + 1) + ""));
			}
			gr.drawString(s, 3, 34 * i + 14);

			gr.setFont(smallFont);

			if (!finished) {
				gr.drawImage(coinImage, 3, 34 * i + 18, c);
				gr.drawString("x " + scores[i], 21, 34 * i + 30);
			} else {
				gr.drawString(scores[i] + labels[4], 3, 34 * i + 30);
			}

			if (displayMode != 0) {
				// A level of -1 uses icon 5.
				if (slotTypes[i] < 0) {
					gr.drawImage(levelImages[5], 105, 34 * i + 6, c);
				} else {
					gr.drawImage(levelImages[slotTypes[i]], 105, 34 * i + 6, c);
				}
			}
		}
		gr.dispose();
	}

	/**
	 * Klassenmethode drawStock(gr, canvas)
	 * <br>Die drawStock-Methode zeichnet die Rohstoffbestaende.
	 * 
	 */
	private synchronized void drawStock(Graphics gr, Canvas c) {

		gr = gr.create();
		gr.translate(514, 153);

		gr.setFont(boldFont);
		gr.setColor(Color.black);
		for (int i = 0; i < 5; i++) {
			// The resource icons reuse level icons 0..4 at 27 px spacing. Each count is centred
			// under its icon at 13 + 27 * i.
			gr.drawImage(levelImages[i], 27 * i, 0, c);
			String v = (resourceCounts[i] + "");
			gr.drawString(v, 13 + i * 27 - gr.getFontMetrics().stringWidth(v) / 2, 39);
		}

		gr.dispose();
	}

	/**
	 * Klassenmethode drawMovingUnits(gr, c, seatIndex, x, y)
	 * <br>Die drawMovingUnits-Methode zeichnet die Einheiten eines Feldes,
	 * spiralfoermig um den Feldmittelpunkt angeordnet und um (ax, ay) verschoben.
	 * 
	 */
	private synchronized void drawMovingUnits(Graphics g, Canvas c,
			int seatIndex, int ax, int ay) {

		if (seatIndex < 0 || seatIndex >= 60 || seatRegions[seatIndex] == null
				|| seatRegions[seatIndex].size() <= 0) {
			return;
		}

		// Alle Einheiten um dieses Seat verteilen...
		int px = seatCoords[seatIndex][0];
		int py = seatCoords[seatIndex][1];
		int u = 0;
		int ui = ((Integer) seatRegions[seatIndex].elementAt(0)).intValue();
		int mode = 0; // 0=im eigenen Feld, 1=in leeren Nachbarfeldern
		int dx = 0;
		int dy = 0;
		int ring = 0; // aktueller Ring
		int step = 0;
		int ringSteps = 0; // Schritte im aktuellen Ring
		boolean found = false;

		// Places the seat's units on hexagonal rings around the seat point. Ring k holds 6k spots
		// 14 px apart. A step of (7, 12) is close to 14 px at 60 degrees, so the rings stay even.
		// The loop only returns once every unit has been drawn.
		while (true) {

			int t = seatAt(px + dx, py + dy);

			// Passt die Stelle zum Modus und liegt sie weit genug im Bild?
			if ((t != -1)
					&& (((t == seatIndex) ? 1 : 0) ^ ((mode == 1) ? 1 : 0)) != 0
					&& (mode == 0 || seatRegions[t] == null || seatRegions[t].size() == 0)
					&& (px + dx - 5 >= 0) && (px + dx + 5 < mapWidth)
					&& (py + dy - 5 >= 0) && (py + dy + 5 < 400)) {

				g.drawImage(unitImages[ui], px + dx - 7 + ax, py + dy - 7
						+ ay, c);
				u++;

				if (u >= seatRegions[seatIndex].size()) {
					return;
				}
				ui = ((Integer) seatRegions[seatIndex].elementAt(u))
						.intValue();
				found = true;
			}
			// At a ring change the position moves 14 px right onto the next ring and no turn is
			// taken. Example: ring 1 starts at (14, 0), then visits (7,-12), (-7,-12), (-14,0),
			// (-7,12) and (7,12).
			if (++step >= ringSteps) {
				step = 0;
				// If a whole ring in mode 0 found no spot, the seat is full. The walk then
				// restarts from the centre in mode 1 and spills the remaining units into empty
				// neighbouring fields.
				if (found || mode == 1) {
					ring++;
					ringSteps = ring * 6;
					dx = dx + 14;
				} else {
					mode = 1;
					dx = 0;
					dy = 0;
					ring = 0;
					ringSteps = 0;
				}
				found = false;
				continue;
			}
			switch (step / ring) {
			case 0:
				dx += 7;
				dy -= 12;
				break;
			case 1:
				dx -= 7;
				dy -= 12;
				break;
			case 2:
				dx -= 14;
				break;
			case 3:
				dx -= 7;
				dy += 12;
				break;
			case 4:
				dx += 7;
				dy += 12;
				break;
			case 5:
				dx = dx + 14;
				break;
			}
		}
	}

	/**
	 * Klassenmethode highlightSeat (gr, seatIndex, c)
	 * <br>Die highlightSeat-Methode umrandet das Feld mit der gegebenen 
	 * Farbe.
	 * 
	 */
	private synchronized void highlightSeat(Graphics gr, int seatIndex, Color c) {
		int FONT_SIZE_FACTOR = 2;
		int DISTANCE_FACTOR = 100;
		int DISTANCE_FACTOR_Y = 80;

		if (seatIndex < 0 || seatIndex >= 60) {
			return;
		}

		Color tempColor = gr.getColor();
		gr.setColor(c);
		for (int x = seatCoords[seatIndex][0] - DISTANCE_FACTOR; x < seatCoords[seatIndex][0]
				+ DISTANCE_FACTOR; x++) {
			for (int y = seatCoords[seatIndex][1] - DISTANCE_FACTOR_Y; y < seatCoords[seatIndex][1]
					+ DISTANCE_FACTOR_Y; y++) {
				// A pixel counts as outline if it belongs to the seat and any of its 8 neighbours
				// does not. The scan covers only 200 x 160 px around the seat point, so larger
				// fields are outlined only inside that window.
				if (seatAt(x, y) == seatIndex) {
					if (seatAt(x - 1, y) != seatIndex) {
						gr.fillRect(x, y, 2, 2);
					} else if (seatAt(x, y - 1) != seatIndex) {
						gr.fillRect(x, y, 2, 2);
					} else if (seatAt(x + 1, y) != seatIndex) {
						gr.fillRect(x, y, 2, 2);
					} else if (seatAt(x, y + 1) != seatIndex) {
						gr.fillRect(x, y, 2, 2);
					} else if (seatAt(x - 1, y - 1) != seatIndex) {
						gr.fillRect(x, y, 2, 2);
					} else if (seatAt(x - 1, y + 1) != seatIndex) {
						gr.fillRect(x, y, 2, 2);
					} else if (seatAt(x + 1, y - 1) != seatIndex) {
						gr.fillRect(x, y, 2, 2);
					} else if (seatAt(x + 1, y + 1) != seatIndex) {
						gr.fillRect(x, y, 2, 2);
					}
				}
			}
		}
		gr.setColor(tempColor);
	}

	// Regionsmischung

	/**
	 * Klassenmethode mergeSeat(from, to)
	 * <br>Die mergeSeat-Methode verschiebt alle Einheiten von einem Feld
	 * auf ein anderes.
	 * 
	 */
	private synchronized void mergeSeat(int from, int to) {
		// Units are appended in order. The start field then gets a new empty Vector.
		for (int i = 0; i < seatRegions[from].size(); i++) {
			seatRegions[to].addElement(seatRegions[from].elementAt(i));
		}
		seatRegions[from] = new Vector();
	}

	/**
	 * Klassenmethode buildRegions(seatMap)
	 * <br>Die buildRegions-Methode verteilt die Einheiten auf die Felder;
	 * die Sorte einer Einheit ist ihr Index / 12.
	 * 
	 */
	private synchronized void buildRegions(int[] seatMap) {

		seatRegions = new Vector[60];
		for (int i = 0; i < 60; i++) {
			seatRegions[i] = new Vector();
		}

		for (int i = 0; i < 60; i++) {
			if (seatMap[i] >= 0 && seatMap[i] < 60) {
				// Unit i belongs to sort i / 12, so units 0..59 form five sorts of twelve.
				// Example: unit 25 has sort 2. A seat value outside 0..59 leaves the unit off the
				// map.
				seatRegions[seatMap[i]].addElement(new Integer(i / 12));
			}
		}

		for (int i = 0; i < 60; i++) {
			seatRegions[i].trimToSize();
		}
	}

	/**
	 * Klassenmethode grabMap(img)
	 * <br>Liest die Feldnummern aus den Pixeln der Karte.
	 * 
	 */
	private boolean grabMap(Image img) {
		int width = img.getWidth(null);
		int height = img.getHeight(null);

		int[] pixels = new int[width * height];
		mapPixels = new byte[width * height];
		PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0,
				width);

		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			System.out.println("(Clans) grapping map pixels interrupted");
			return false;
		}

		if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
			System.out.println("(Clans) map grabbing aborted or errored");
			return false;
		}

		for (int i = 0; i < height * width; i++) {
			// Only the low 8 bits of each ARGB pixel are kept. The map image must carry seat + 1
			// in that channel, with 0 meaning no field.
			mapPixels[i] = (byte) (pixels[i] & 0xff);
		}
		mapWidth = width;
		return true;
	}

	/**
	 * Methode requestRepaint(languageID)
	 * <br>Setzt die sprachabhaengigen Strings (0 = Deutsch, sonst Englisch).
	 */
	public void requestRepaint(int languageID) {
		switch (languageID) {
		// Language 0 is German and every other value is English. The labels are indexed by
		// position throughout the class.
		case 0: {
			labels = new String[] { "Einsteigen", "Starten", "Neu starten",
					"Clans wird geladen", " Punkte", "Platz %1 frei",
					"* %1 %2 Clans mit %3 Punkten gewonnen.\n", "hat", "haben" };
			break;
		}

		default:
			labels = new String[] { "Join", "Start", "Restart",
					"Clans is loading", " points", "Seat %1 empty",
					"* %1 %2 won Clans with %3 points.\n", "has", "have" };

			updateMenuItems();
			repaint();
		}
	}
}
