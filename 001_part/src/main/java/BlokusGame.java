/*
 * Runs the client side of a four-player tile-placement board game on a 20x20 grid inside a
 * GamePanel. It draws the board, each seat's remaining pieces and the score list, lets the local
 * player drag, turn and mirror pieces, and exchanges moves with a server. Full game state arrives
 * through parsePacket, while onMessage applies single events (turn change, rejected move, accepted
 * placement, surrender, round scores) to the shared fields board, pieceAvailable, currentPlayer
 * and surrendered. Mouse input runs as press (onMouseMove), drag (onClick) and release
 * (onMouseUp), and a drop on the board sends the move and sets awaitingServer until the server
 * answers. The board is drawn turned to suit the viewer's seat, and drops are mapped back to
 * absolute cells before sending.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;

class BlokusGame extends GamePanel
{
	// Spielerfarben
	static final Color[] PLAYER_COLORS        = new Color[]{new Color(0, 0, 255), new Color(248, 211, 7), new Color(255, 0, 0), new Color(42, 196, 0)};
	static final Color[] PLAYER_COLORS_LIGHT  = new Color[]{new Color(170, 194, 255), new Color(239, 255, 122), new Color(255, 142, 142), new Color(168, 255, 181)};

	/**
	 * Starting corner of each player, row in CORNER_ROW and column in CORNER_COL: index 0 at
	 * (0,0), 1 at (19,0), 2 at (19,19), 3 at (0,19); paintContent marks each with a small square
	 * in that player's colour.
	 */
	static final int[]    CORNER_ROW          = new int[]{0, 19, 19, 0};
	static final int[]    CORNER_COL          = new int[]{0, 0, 19, 19};

	// Konstanten der Spielablage
	// { Startzeile, Startspalte, Rotation }
	static final int[] PIECE_LAYOUT = new int[]{
		13, -4, 0,
		13, -1, 0,
		22,  1, 0,
		65,  1, 1,
		10,  0, 3,
		18, -4, 0,
		68,  3, 0,
		36,  4, 2,
		25, -4, 0,
		32, -1, 0,
		67, -2, 1,
		47, -2, 1,
		37, -2, 3,
		42, -1, 0,
		15,  2, 0,
		27,  3, 0,
		43,  5, 3,
		52, -2, 0,
		52,  3, 0,
		57, -3, 0,
		60,  2, 2,

		13, -4, 0,
		13, -1, 0,
		22,  1, 0,
		65,  1, 1,
		10,  0, 3,
		18, -4, 0,
		68,  3, 0,
		36,  4, 2,
		25, -4, 0,
		32, -1, 0,
		67, -2, 1,
		47, -2, 1,
		37, -2, 3,
		42, -1, 0,
		15,  2, 0,
		27,  3, 0,
		43,  5, 3,
		52, -2, 0,
		52,  3, 0,
		57, -3, 0,
		60,  2, 2
	};


	// 21 Steine, je 5x5 Felder
	static final boolean[] PIECE_BITS = new boolean[]
	{
		false, false, false, false, false,
		false, false, false, false, false,
		false, false, true , false, false,
		false, false, false, false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, false, true , true , false,
		false, false, false, false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, true , true , true , false,
		false, false, false, false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, true , true , true , true ,
		false, false, false, false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		true , true , true , true , true ,
		false, false, false, false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, true , true , true , false,
		false, false, true , false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, false, true , true , false,
		false, false, true , false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, true , true , true , true ,
		false, false, true , false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, true , false, true , false,
		false, true , true , true , false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, true , false, false,
		false, true , true , true , false,
		false, false, true , false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, true , true , true , false,
		false, true , false, false, false,
		false, true , false, false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, true , false,
		false, true , true , true , false,
		false, true , false, false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, true , false,
		false, false, true , true , false,
		false, true , true , false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, false, true , true , false,
		false, false, true , true , false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, true , true , true , false,
		false, true , true , false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, true , false, false,
		false, false, true , false, false,
		false, false, true , true , false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, true , false, false,
		false, false, true , false, false,
		false, false, true , false, false,
		false, false, true , true , false,

		false, false, false, false, false,
		false, true , true , true , false,
		false, false, true , false, false,
		false, false, true , false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, false, true , true , false,
		false, true , true , false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, false, false, false,
		false, false, true , true , true ,
		false, true , true , false, false,
		false, false, false, false, false,

		false, false, false, false, false,
		false, false, true , false, false,
		false, false, true , true , false,
		false, true , true , false, false,
		false, false, false, false, false
	};


  /**
   * Read by position: 0 is the loading text, 2-5 are rejection reasons picked as 1 + server
   * response code in onMessage, 6-9 are surrender notices per player with %1 replaced by the name,
   * 10 and 11 are labels; ENGLISH_TEXTS keeps the same order.
   */
  String[] GERMAN_TEXTS =
  {
    "Spieldaten werden geladen, bitte etwas Geduld...",
    "* Datenfehler\n",
    "* Stein überlappt mit anderen Steinen, er kann dort nicht gesetzt werden\n",
    "* Stein grenzt direkt an einen anderen eigenen Stein, das ist nicht erlaubt\n",
    "* Steine können nur an die Ecken anderer eigener Steine angelegt werden\n",
    "* Der erste Stein muss an die eigene Spielfeldecke angelegt werden\n",
    "* Blau (%1) hat aufgegeben\n",
    "* Gelb (%1) hat aufgegeben\n",
    "* Rot (%1) hat aufgegeben\n",
    "* Grün (%1) hat aufgegeben\n",
    "Punkte",
    "Aufgeben"
  };

  String[] ENGLISH_TEXTS =
  {
    "Game data is loading, please wait...",
    "* Data error, please report this to support@boardgames.example\n",
    "* Tile overlaps with other tiles, this is not allowed\n",
    "* Tile touches another tile of yours, this is not allowed\n",
    "* Tile must be set at a corner of another of your tiles\n",
    "* The first tile must be set in your corner of the game field\n",
    "* Blue (%1) did surrender\n",
    "* Yellow (%1) did surrender\n",
    "* Red (%1) did surrender\n",
    "* Green (%1) did surrender\n",
    "Points",
    "Surrender"
  };


	// Klassenvariablen
	int[][] board = new int[20][20];
	/**
	 * pieceAvailable[seat - 1][piece] is true while that player still holds the piece; board cells
	 * hold 0 for empty or the owning player 1-4.
	 */
	boolean[][] pieceAvailable = new boolean[4][21]; // Spieler, Stein
	boolean[] surrendered = new boolean[4];
	int currentPlayer; // Am Zug (1-4), 0: niemand
	/**
	 * totalScores adds up roundScores over rounds and is cleared only by resetGame(true).
	 */
	int[] totalScores = new int[4], roundScores = new int[4];
	/**
	 * Set after sending a move or surrender; while true, onMouseMove ignores presses. Cleared by
	 * replies 70003, 70004 and 70005, by onInit and by resetGame.
	 */
	boolean awaitingServer;

	/**
	 * gameState must be 1 for the local player to drop pieces on the board; mySeat is 1-4 when
	 * playing and 0 when only watching.
	 */
	int gameState, mySeat, pendingActions;
	String[] messages;

	/**
	 * Scratch buffer overwritten by each loadPieceShape call in painting and hit testing, so it
	 * holds only the shape loaded last.
	 */
	boolean[] pieceCells = new boolean[25];

	PollingThread gameThread;

	/**
	 * Together with the fields below, holds the last accepted placement from message 70004;
	 * clearTurnState resets them.
	 */
	boolean[] placedCells = new boolean[25]; // Aktuelles Packet
	int pressedPiece, pressedSlot, placeOffsetX, placeOffsetY, nextPlayer; // Aktuelles Packet


	/**
	 * Stops the polling thread before the parent's teardown runs.
	 */
	public void endLife2()
	{
		gameThread.stop();
		super.endLife2();
	}


	public BlokusGame()
	{
	}


	/**
	 * Sets up a fresh client: empty state, texts for the current language, the background image
	 * load and the polling thread.
	 */
	public int getDefaultValue()
	{
		gameState = 0;
		mySeat = 0;
		pendingActions = 0;

		// Passing true also zeroes the scores and puts every tray piece at its home position.
		resetGame(true);

		// Sprache
		requestRepaint(getCurrentIndex());

		startLoadingWithPrefix("blokus/", new String[]{"blokus.jpg"}, 1, 2);

		// Hintergrund-Thread starten
		gameThread = new PollingThread(this, 1, 50);
		gameThread.pause();
		gameThread.start();

		return 0;
	}


	/**
	 * Accepts any id and tick count.
	 */
	public boolean accepts(int id, int ticks)
	{
		return true;
	}


	// Spielfeld zeichnen
	public void paintContent(Graphics g, Canvas c)
	{
		// Am Anfang
		if(images == null)
		{
			// Loading screen, shown until setImages supplies a non-null image array.
			g.setColor(Color.green.darker());
			g.fillRect(0, 0, 700, 400);
			g.setColor(Color.white);
			drawShadowedText(g, messages[0], 20, 30, 1, 1, Color.black, Color.white);
			return;
		}


		// Bild einfügen
		g.drawImage(images[0], 0, 0, c);


		// Namensliste (+Punktzahl und Durchgestrichen)
		Font f = g.getFont();
		g.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
		for(int i = 0; i < 4; i++)
		{
			g.setColor(PLAYER_COLORS[i].brighter());

			// A surrendered player's name gets an X appended.
			if(surrendered[i] == true)
			{
				// Durchgestrichen
				g.drawString(imageNames[i] + "   X", 543, 100 + 30 * i);
			}
			else
			{
				// Normal
				g.drawString(imageNames[i], 543, 100 + 30 * i);
			}

			// Punkte
			String s = " " + totalScores[i];
			// Right-aligns the score so every number ends at x = 650.
			g.drawString(s, 650 - g.getFontMetrics().stringWidth(s), 100 + 30 * i);

			// Am Zug
			g.setColor(Color.red);
			// currentPlayer is 1-based, so with 0 (nobody to move) no row gets the marker.
			if(i == currentPlayer - 1)
				drawDiagonalEdge(g, 528, 90 + 30 * i);
		}
		g.setFont(f);


		// Schaltflächen, wenn ich mitspiele
		if(mySeat != 0)
		{
			// The surrender button covers x 610-690, y 370-390, the same area onMouseMove tests;
			// the two 20px buttons at x 550 and 580 are the mirror buttons.
			drawButton(g, 610, 370, 80, 20, true);
			drawCenteredShadowedText(g, messages[11], 650, 383, 1, 1, Color.black, Color.white);

			drawButton(g, 550, 340, 20, 20, true);
			drawDownArrow(g, 550, 340);
			drawButton(g, 580, 340, 20, 20, true);
			// drawRightArrow takes y before x, so this draws at x 580, y 340.
			drawRightArrow(g, 340, 580);
		}


		// Spielfeld zeichnen
		int rotation = mySeat - 1;
		// Spectators (seat 0) get the same view as seat 1.
		if(rotation == -1)
			rotation++;

		int tx = 0, ty = 0;
		// Each board cell (r, c2) is mapped to a screen column tx and row ty by the view rotation,
		// then placed at a 13px pitch one pixel inside the origin (100, 69); e.g. rotation 0, cell
		// (0,0) gives tx 19, ty 0, pixel (348, 70).
		for(int r = 0; r < 20; r++)
			for(int c2 = 0; c2 < 20; c2++)
			{
				switch(rotation)
				{
					case 0:
						tx = 19 - c2;
						ty = r;
						break;
					case 1:
						tx = r;
						ty = c2;
						break;
					case 2:
						tx = c2;
						ty = 19 - r;
						break;
					case 3:
						tx = 19 - r;
						ty = 19 - c2;
						break;
					default:
						break;
				}

				if(board[r][c2] == 0)
				{
					g.setColor(new Color(70, 70, 70));
					g.fillRect(100 + 1 + 13 * tx, 69 + 1 + 13 * ty, 12, 12);
					g.setColor(Color.gray.darker());
					g.drawRect(100 + 1 + 13 * tx, 69 + 1 + 13 * ty, 12, 12);
				}
				else
					drawTile(g, 100 + 1 + 13 * tx, 69 + 1 + 13 * ty, board[r][c2], 12);
			}


		// Rand
		g.setColor(Color.gray.darker());
		// 261 = 20 cells times 13px plus one pixel for the closing line.
		g.drawRect(100, 69, 261, 261);


		// Ecken
		for(int k = 0; k < 4; k++)
		{
			// Same mapping as the grid, so each corner marker lands in the matching cell.
			switch(rotation)
			{
				case 0:
					tx = 19 - CORNER_COL[k];
					ty = CORNER_ROW[k];
					break;
				case 1:
					tx = CORNER_ROW[k];
					ty = CORNER_COL[k];
					break;
				case 2:
					tx = CORNER_COL[k];
					ty = 19 - CORNER_ROW[k];
					break;
				case 3:
					tx = 19 - CORNER_ROW[k];
					ty = 19 - CORNER_COL[k];
					break;
				default:
					break;
			}

			g.setColor(PLAYER_COLORS[k]);
			// 7px square inset 3px inside the 12px cell.
			g.fillRect(100 + 1 + 3 + 13 * tx, 69 + 1 + 3 + 13 * ty, 7, 7);
			g.setColor(Color.white);
		}


		// Steine
		for(int i = 0; i < 21; i++)
		{
			// Other seats' trays use the fixed layout rotation, not pieceRotation, since only the
			// local player can turn pieces.
			loadPieceShape(pieceCells, i, PIECE_LAYOUT[i * 3 + 2]);

			// Stapel der anderen Spieler
			for(int px = 0; px < 5; px++)
				for(int py = 0; py < 5; py++)
				{
					if(pieceCells[py * 5 + px])
					{
						// The three other seats' trays are drawn from the same layout with axes
						// swapped or mirrored; seats are relative to the viewer, so with rotation
						// 1 (seat 2) these are seats 1, 4 and 3.
						if(pieceAvailable[(rotation + 3) % 4][i])
							drawTile(g, 4 + 1 + px * 10 + 1 + PIECE_LAYOUT[i * 3] * 5, 4 + 3 + py * 10 + PIECE_LAYOUT[i * 3 + 1] * 5, ((rotation + 3) % 4) + 1, 9);

						if(pieceAvailable[(rotation + 2) % 4][i])
							drawTile(g, PIECE_LAYOUT[i * 3 + 1] * 5 + py * 10 + 7, 415 - (PIECE_LAYOUT[i * 3] * 5 + px * 10), ((rotation + 2) % 4) + 1, 9);

						if(pieceAvailable[(rotation + 1) % 4][i])
							drawTile(g, 446 - (PIECE_LAYOUT[i * 3] * 5 + px * 10), PIECE_LAYOUT[i * 3 + 1] * 5 + py * 10 + 3 + 335, ((rotation + 1) % 4) + 1, 9);
					}
				}

			// Eigene Steine: Nur wenn der Spieler diesen Stein noch hat
			if(pieceAvailable[rotation][i])
			{
				// Reloads the shape with the local player's own rotation 0-7.
				loadPieceShape(pieceCells, i, pieceRotation[i]);

				// Auswahlrahmen anzeigen
				if(selectedPiece == i)
				{
					g.setColor(Color.white);
					for(int px = 0; px < 5; px++)
						for(int py = 0; py < 5; py++)
						{
							if(pieceCells[py * 5 + px])
							{
								// While dragged left of x 340 (over the board), frame and tiles
								// use the 13px board pitch to preview the cell size; otherwise the
								// 10px tray pitch.
								if(dragging && pieceX[i] < 340) // Quadratisch
									g.drawRect(pieceX[i] + px * 13 - 1, pieceY[i] + py * 13 - 1, 14, 14);
								else
									g.drawRect(pieceX[i] + px * 10 - 1, pieceY[i] + py * 10 - 1, 11, 11);
							}
						}
				}

				// Stein
				for(int px = 0; px < 5; px++)
					for(int py = 0; py < 5; py++)
						if(pieceCells[py * 5 + px])
						{
							if(selectedPiece == i && dragging && pieceX[i] < 340)
								drawTile(g, pieceX[i] + px * 13, pieceY[i] + py * 13, rotation + 1, 12);
							else
								drawTile(g, pieceX[i] + px * 10, pieceY[i] + py * 10, rotation + 1, 9);
						}
			}
		}
	}


	/**
	 * Top-left screen positions of the local player's pieces; set from PIECE_LAYOUT in resetGame,
	 * moved by drags and restored to homeX/homeY when a drop fails or is rejected.
	 */
	int[] pieceX = new int[21];
	int[] pieceY = new int[21];
	/**
	 * 0-3 are clockwise quarter turns, 4-7 the same after a vertical flip (see loadPieceShape).
	 */
	int[] pieceRotation = new int[21];

	/**
	 * -1 means no piece is selected.
	 */
	int selectedPiece = -1;
	boolean dragging = false;
	/**
	 * Set when the already selected piece is pressed again; a drag clears it, otherwise the
	 * release deselects the piece.
	 */
	boolean deselectPending = false;
	/**
	 * Pointer offset inside the piece, captured on press, so the piece keeps its place under the
	 * pointer and the drop can compute the piece's top-left corner.
	 */
	int dragGrabX, dragGrabY, homeX, homeY;


	/**
	 * player is 1-based; draws a raised border with draw3DRect, then fills the inside one pixel
	 * in.
	 */
	void drawTile(Graphics g, int x, int y, int player, int width)
	{
		g.setColor(PLAYER_COLORS[player - 1]);
		g.draw3DRect(x, y, width, width, true);

		g.setColor(PLAYER_COLORS[player - 1]);
		width--;
		g.fillRect(x + 1, y + 1, width, width);
	}


	/**
	 * Down arrow in a 20px button at (x, y): a shaft at x + 9 and two stepped sides of four lines
	 * each.
	 */
	void drawDownArrow(Graphics g, int x, int y)
	{
		g.setColor(Color.white);
		for(int k = 0; k < 4; k++)
			g.drawLine(x + 5 + k, y + 6 + k, x + 5 + k, y + 6 + k + (3 - k) * 2);

		for(int k = 0; k < 4; k++)
			g.drawLine(x + 13 - k, y + 6 + k, x + 13 - k, y + 6 + k + (3 - k) * 2);

		g.drawLine(x + 9, y + 4, x + 9, y + 14);
	}


	/**
	 * Takes y before x, unlike drawDownArrow.
	 */
	void drawRightArrow(Graphics g, int y, int x)
	{
		g.setColor(Color.white);
		for(int k = 0; k < 4; k++)
			g.drawLine(x + 6 + k, y + 5 + k, x + 6 + k + (3 - k) * 2, y + 5 + k);

		for(int k = 0; k < 4; k++)
			g.drawLine(x + 6 + k, y + 13 - k, x + 6 + k + (3 - k) * 2, y + 13 - k);

		g.drawLine(x + 4, y + 9, x + 14, y + 9);
	}


	// Bilder wurden geladen: "Repaint" anfordern
	public void setImages(Image[] newImages, int set)
	{
		// Once images is non-null, paintContent stops showing the loading screen.
		images = newImages;
		repaint();
	}


	// Immer gleiche Größe (700x400)
	public int getPreferredWidth()
	{
		return 400;
	}


	public int getPreferredHeight()
	{
		return 700;
	}


	// Spielaktionen
	public synchronized void onMouseMove(int x, int y, int modifiers)
	{
		// No new presses while a move or surrender awaits the server's answer.
		if(awaitingServer)
			return;

		// Meine Aktionen
		if(mySeat == 0)
			return;

		// Stein anklicken
		int found = -1;
		// Hit test: the loop conditions stop at the first available own piece with a filled cell
		// under the point, so the lower index wins where pieces overlap.
		for(int i = 0; i < 21 && found == -1; i++)
			if(pieceAvailable[mySeat - 1][i])
			{
				loadPieceShape(pieceCells, i, pieceRotation[i]);

				for(int px = 0; px < 5 && found == -1; px++)
					for(int py = 0; py < 5 && found == -1; py++)
					{
						// A cell counts 10px wide (offsets 0-9) and 11px high (0-10).
						if(pieceCells[py * 5 + px] && x >= pieceX[i] + px * 10 && x <= pieceX[i] + px * 10 + 9 && y >= pieceY[i] + py * 10 && y <= pieceY[i] + py * 10 + 10)
							found = i;
					}
			}

		// Stein anklicken
		if(found != -1)
		{
			// Nochmal angeklickt -> Beim Freigeben wieder wegmachen
			if(selectedPiece == found)
				deselectPending = true;

			// Home position is kept for snapping back; the grab offset keeps the drag relative to
			// where the piece was pressed.
			selectedPiece = found; // Ausgewaehlten Stein merken
			dragging = true;
			homeX = pieceX[found];
			homeY = pieceY[found];
			dragGrabX = x - pieceX[found];
			dragGrabY = y - pieceY[found];
			repaint();
			return;
		}


		// Spiegeln
		if(y >= 340 && y <= 360 && selectedPiece != -1)
		{
			if(x >= 550 && x <= 570)
			{
				// Toggles the mirror flag (rot / 4 flips between 0 and 1) and maps quarter turn q
				// to (2 - q) mod 4; e.g. 0 gives 6, 1 gives 5, 5 gives 1.
				pieceRotation[selectedPiece] = (1 - pieceRotation[selectedPiece] / 4) * 4 + (10 - pieceRotation[selectedPiece]) % 4;
				repaint();
				return;
			}
			else if(x >= 580 && x <= 600)
			{
				// Toggles the mirror flag and maps q to (-q) mod 4; e.g. 0 gives 4, 1 gives 7, 7
				// gives 1.
				pieceRotation[selectedPiece] = (1 - pieceRotation[selectedPiece] / 4) * 4 + (8 - pieceRotation[selectedPiece]) % 4;
				repaint();
				return;
			}
		}


		// Aufgeben
		if(y >= 370 && y <= 390 && x >= 610 && x <= 690 && mySeat == currentPlayer)
		{
			// Surrender sends message 70004 with no payload; the surrender itself is applied on
			// reply 70005.
			awaitingServer = true;
			sendPacket(70004, null, 0);
			return;
		}
	}


	// Freilassen
	public synchronized void onMouseUp(int x, int y, int modifiers)
	{
		// Stein sogleich einsetzen
		if(x >= 70 && x < 370 && selectedPiece != -1)
		{
			// Only on the local player's turn with gameState 1; otherwise the piece falls through
			// to the snap back below.
			if(mySeat == currentPlayer && gameState == 1) // Richtiger Zug
			{
				// 95 and 64 are the board origin minus 5, so the piece snaps to the cell its
				// top-left edge is nearest to; e.g. piece left edge at x 139 gives bx 44 and tx 3,
				// and edges 134-146 all give cell 3.
				int bx = x - 95;
				int by = y - 64;

				bx -= dragGrabX;
				by -= dragGrabY;

				// Abrunden bei negativen Werten
				if(by < 0) by -= 13;
				if(bx < 0) bx -= 13;

				int tx = bx / 13, ty = by / 13;

				// Zumindest noch teilw. im Feld
				if(tx >= -5 && tx <= 20 && ty >= -5 && ty <= 20)
				{
					// Relative zu absoluten Koordinaten
					int rx = tx, ry = ty;
					int rot = pieceRotation[selectedPiece];

					// Seat 2 uses the screen cells unchanged; the other seats turn the box
					// position and add matching quarter turns to rot, keeping the mirror flag (rot
					// / 4 * 4). 20 - 5 - n mirrors a 5-wide box within 20 cells, so n 0 becomes
					// 15.
					switch(mySeat)
					{
						case 1:
							tx = ry;
							ty = 20 - 5 - rx;
							rot = (rot + 3) % 4 + rot / 4 * 4;
							break;
						case 2:
							tx = rx;
							ty = ry;
							break;
						case 3:
							tx = 20 - 5 - ry;
							ty = rx;
							rot = (rot + 1) % 4 + rot / 4 * 4;
							break;
						case 4:
							tx = 20 - 5 - rx;
							ty = 20 - 5 - ry;
							rot = (rot + 2) % 4 + rot / 4 * 4;
							break;
						default:
							break;
					}

					// Offsetting by 5 keeps -5..20 as 0..25 in a byte; reply 70004 subtracts 5
					// again.
					byte[] packet = new byte[4];
					packet[0] = (byte)(selectedPiece); // Stein
					packet[1] = (byte)rot; // Rotation
					packet[2] = (byte)(tx + 5); // X
					packet[3] = (byte)(ty + 5); // Y

					sendPacket(70002, packet, 4);
					// The piece stays where it was dropped until the reply: 70003 snaps it back,
					// 70004 removes it from the tray and writes the board.
					awaitingServer = true;
					dragging = false;
					return;
				}
			}

			// Drop off the board or not allowed: return to where the piece was picked up.
			pieceX[selectedPiece] = homeX;
			pieceY[selectedPiece] = homeY;
		}

		dragging = false;
		// Completes the toggle started by pressing the selected piece again.
		if(deselectPending)
			selectedPiece = -1;
		deselectPending = false;
		repaint();
	}



	// Stein ziehen
	public synchronized void onClick(int x, int y, int modifiers)
	{
		// Acts only while a piece is being dragged, between press and release.
		if(dragging == false || selectedPiece == -1)
			return;

		deselectPending = false;

		// 70 lets the piece move over the board; 370 keeps it right of the board (x 100-361) when
		// no move is possible.
		int left = 70;
		if(mySeat != currentPlayer || gameState != 1)
			left = 370;

		pieceX[selectedPiece] = Math.max(x - dragGrabX, left);
		pieceY[selectedPiece] = y - dragGrabY;
		repaint();
	}



	// Spielstand vom Server parsen
	public int parsePacket(byte[] data, int length)
	{
		// Clears everything, scores included, before reading the new state.
		resetGame(true);
		int index = 0;

		// Byte order: state, current player, 400 board bytes row by row, 3 bytes of piece flags
		// per player, one surrender byte, 415 in all.
		try
		{
			// Allgemeines
			gameState = toUnsigned(data[index++]);
			currentPlayer = toUnsigned(data[index++]);

			// Spielfeld
			for(int i = 0; i < 20; i++)
				for(int j = 0; j < 20; j++)
					board[i][j] = toUnsigned(data[index++]);

			for(int i = 0; i < 4; i++)
			{
				// 21 Steine
				int j = toUnsigned(data[index++]);
				// Most significant bit first: 0x80 of the first byte is piece 0.
				for(int k = 0; k < 8; k++)
				{
					pieceAvailable[i][k] = (j & 0x80) == 0x80;
					j <<= 1;
				}

				j = toUnsigned(data[index++]);
				for(int k = 0; k < 8; k++)
				{
					pieceAvailable[i][8 + k] = (j & 0x80) == 0x80;
					j <<= 1;
				}

				j = toUnsigned(data[index++]);
				// Pieces 16-20 sit in the low five bits; shifting by 3 moves 0x10 to 0x80, so 0x10
				// is piece 16 and 0x01 piece 20.
				j <<= 3;
				for(int k = 0; k < 5; k++)
				{
					pieceAvailable[i][16 + k] = (j & 0x80) == 0x80;
					j <<= 1;
				}
			}

			// Aufgegeben
			int flags = toUnsigned(data[index++]);
			// Bit 0 is seat 1 up to bit 3 for seat 4.
			surrendered[0] = (flags & 1) > 0;
			surrendered[1] = (flags & 2) > 0;
			surrendered[2] = (flags & 4) > 0;
			surrendered[3] = (flags & 8) > 0;
		}
		catch(Exception e)
		{
			// On short or malformed data the exception is shown; fields read before it keep their
			// new values, the rest stay reset.
			showMessage("(C26.initGame) Exception: " + e);
		}

		repaint();
		return 0;
	}


	// Neues Spiel anfangen
	public void onResume()
	{
		// Full reset including scores and seat.
		gameState = 0;
		mySeat = 0;
		resetGame(true);
	}


	// Eigener Platz
	public void updateState(int seat)
	{
		// Seat 0 means only watching.
		mySeat = seat;
		System.out.println("Platz:" + seat);
		repaint();
	}


	public void onInit()
	{
		// Moves state 1 to 3 and releases any wait for the server; other states stay unchanged.
		if(gameState == 1)
		{
			gameState = 3;
			awaitingServer = false;
		}
	}


	public void onStart()
	{
		gameState = 1;
	}


	public void onPause()
	{
		// Passing false keeps the total scores for the next round.
		resetGame(false);
		gameState = 1;
	}


	public void onUpdate()
	{
		gameState = 1;
	}


	// Nachricht vom Server
	public synchronized void onMessage(int message, byte[] data, int length)
	{
		switch(message)
		{
			case 70001:
			{
				// data[0] is the player now to move.
				currentPlayer = toUnsigned(data[0]);
				repaint();
				break;
			}

			case 70003:
			{
				// Rejection code; 1 + code selects the text: 1 overlap, 2 touching an own piece, 3
				// not at a corner of an own piece.
				int responseCode = toUnsigned(data[0]);

				// Code 3 while the mover still holds all 21 pieces becomes 4, the
				// first-piece-in-own-corner message.
				if(responseCode == 3)
				{
					// Noch alle Steine vorhanden: erster Zug
					int i;
					// Stops at the first used piece, so i reaches 21 only when every piece is
					// still available.
					for(i = 0; i < 21 && pieceAvailable[currentPlayer - 1][i]; i++);
					if(i == 21)
						responseCode++;
				}

				// Fehlermeldung ausgeben
				if(responseCode != 0)
					logMessage(messages[1 + responseCode]);

				awaitingServer = false;
				// Returns the rejected piece to where it was picked up.
				pieceX[selectedPiece] = homeX;
				pieceY[selectedPiece] = homeY;
				dragging = false;

				repaint();
				break;
			}


			// Spielstand-Infos
			case 70004:
			{
				// Erfolgreich -> Stein wurde eingesetzt
				awaitingServer = false;

				// Derzeit am Zug
				int usedPiece = toUnsigned(data[0]);
				// Removes the piece from the mover's tray before currentPlayer advances.
				pieceAvailable[currentPlayer - 1][usedPiece] = false;

				// Payload: piece, rotation, x + 5, y + 5, next player.
				loadPieceShape(placedCells, usedPiece, toUnsigned(data[1]));
				placeOffsetX = toUnsigned(data[2]) - 5;
				placeOffsetY = toUnsigned(data[3]) - 5;
				nextPlayer = toUnsigned(data[4]);


				// Eintragen
				for(int i = 0; i < 25; i++)
					if(placedCells[i])
						board[placeOffsetX + i % 5][placeOffsetY + i / 5] = currentPlayer;

				// Allgemeines
				currentPlayer = nextPlayer;

				repaint();
				break;
			}


			case 70005:
			{
				awaitingServer = false;

				// The surrendering player is currentPlayer before the update; index 6 + player - 1
				// picks that colour's text, with %1 filled by translate using the player's name.
				surrendered[currentPlayer - 1] = true;
				logMessage(translate(messages[6 + currentPlayer - 1], imageNames[currentPlayer - 1]));
				currentPlayer = toUnsigned(data[0]);
				repaint();
				break;
			}


			case 70006:
			{
				// Rundenpunkte
				for(int i = 0; i < 4; i++)
				{
					// Low 7 bits of each of the four bytes, players 1-4 in order.
					roundScores[i] = toUnsigned(data[i]) & 0x7F;
					totalScores[i] += roundScores[i];
				}

				// Builds a log line such as "* name: 3, name: 0, ..." from the round scores.
				String s = "* ";
				for(int i = 0; i < 4; i++)
				{
					s += imageNames[i] + ": " + roundScores[i];
					if(i != 3)
						s += ", ";
				}
				s += "\n";

				logMessage(s);
				repaint();
				break;
			}
		}
	}


	// Form eines Steins laden, Rotation > 3: gespiegelt
	void loadPieceShape(boolean[] shape, int stone, int rotation)
	{
		// Copy of the shape before each quarter turn, since turning in place would overwrite cells
		// still to be read.
		boolean[] rotated = new boolean[25];

		// Base shape is the 25 cells at offset stone * 25, row-major.
		for(int k = 0; k < 25; k++)
			shape[k] = PIECE_BITS[stone * 25 + k];

		if(rotation == 0)
			return;
		// Rotation 4-7 first flips vertically by swapping rows 0 and 4 and rows 1 and 3 (row 2
		// stays), then turns rotation % 4 times, so 4 is a flip alone.
		if(rotation > 3)
		{
			for(int k = 0; k < 5; k++)
			{
				boolean temp = shape[k];
				shape[k] = shape[5 * 4 + k];
				shape[5 * 4 + k] = temp;

				temp = shape[k + 5];
				shape[k + 5] = shape[5 * 3 + k];
				shape[5 * 3 + k] = temp;
			}
			rotation = rotation % 4;
		}

		for(int k = 0; k < rotation; k++)
		{
			for(int i = 0; i < 25; i++)
				rotated[i] = shape[i];

			// Each pass turns clockwise on screen: cell (row c, col r) moves to (row r, col 4 -
			// c); e.g. index 13 (row 2, col 3) goes to index 17 (row 3, col 2).
			for(int r = 0; r < 5; r++)
				for(int c = 0; c < 5; c++)
					shape[r * 5 + (4 - c)] = rotated[c * 5 + r];
		}
	}


	// Sprache wählen
	public void requestRepaint(int language)
	{
		// 0 selects German, any other value English.
		switch(language)
		{
			case 0:
				messages = GERMAN_TEXTS;
				break;

			default:
				messages = ENGLISH_TEXTS;
				break;
		}
		repaint();
	}


	private void resetGame(boolean reset)
	{
		clearTurnState();

		// 0 means nobody to move, so no turn marker is drawn.
		currentPlayer = 0;
		for(int i = 0; i < 4; i++)
		{
			surrendered[i] = false;
			// Totals are kept when reset is false.
			if(reset)
				totalScores[i] = roundScores[i] = 0;

			for(int k = 0; k < 21; k++)
				pieceAvailable[i][k] = true;
		}

		for(int i = 0; i < 20; i++)
			for(int k = 0; k < 20; k++)
				board[i][k] = 0;

		awaitingServer = false;

		// Freie Steine
		for(int i = 0; i < 21; i++)
		{
			// Home position from the layout, column entry to x and row entry to y at 5px per unit;
			// piece 0 (13, -4, 0) gets (425, 40) and rotation (0 + 1) % 4 = 1, one quarter turn
			// past the layout rotation used for other seats' trays.
			pieceX[i] = 305 + 5 * (20 - PIECE_LAYOUT[i * 3 + 1]);
			pieceY[i] = -25 + 5 * (PIECE_LAYOUT[i * 3]);
			pieceRotation[i] = (PIECE_LAYOUT[i * 3 + 2] + 1) % 4;
		}

		selectedPiece = -1;
		dragging = false;
		deselectPending = false;
		// -1 marks that no grab is in progress.
		dragGrabX = dragGrabY = homeX = homeY = -1;
	}


	public void clearTurnState()
	{
		while(pendingActions > 0)
			accepts(1, 1);

		placedCells = new boolean[25];
		pressedPiece = -1;
		pressedSlot = -1;
		placeOffsetX = 0;
		placeOffsetY = 0;
		nextPlayer = 0;
	}


	public void onKeyPressed(KeyEvent evt)
	{
		if(selectedPiece == -1)
			return;

		// Enter steps through 0-7: four quarter turns, then the four mirrored ones, then back to
		// 0.
		if(evt.getKeyCode() == KeyEvent.VK_ENTER)
		{
			pieceRotation[selectedPiece] = (pieceRotation[selectedPiece] + 1) % 8;
			repaint();
		}
	}
}
