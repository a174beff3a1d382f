/*
 * Runs a loading screen in the host panel and, once every image set has arrived, a separate board
 * window that draws each player's location cards. getDefaultValue starts several asynchronous
 * image loads whose ids (1 to 4 and 10) come back through setImages and onResize, which fill the
 * image arrays, record progress and flip loaded. Clicking the button in the panel calls
 * openWindow, whose LayerCanvas calls paintLayer; that rebuilds the back buffer through paintBoard
 * only while the dirty flag set by repaint is on. onMessage and parsePacket update the shared
 * counters (cardHands, p, ranks, currentLocations), and mouse presses on the board select or
 * dismiss an enlarged card.
 */
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class GameBoard extends GamePanel implements LayerPainter, MouseListener, WindowListener
{
	int state;
	int view;
	
	String extraImageNames[];
	
	/**
	 * Loaded twice, with the "ofua/m-" prefix into locationImages (board sprites) and with "ofua/"
	 * into cardImages (enlarged view), so both arrays share this index order.
	 */
	static final String locationFileNames[] = {
		"abtei.jpg", "friedhof.jpg", "jagdschloss.jpg", "kontor.jpg", "rathaus.jpg",
		"taverne.jpg", "wachturm.jpg", "bibliothek.jpg", "geisterstadt.jpg", "kathedrale.jpg",
		"laboratorium.jpg", "schloss.jpg", "tempel.jpg", "wehrturm.jpg", "drachenhort.jpg",
		"hafen.jpg", "kerker.jpg", "markt.jpg", "schmiede.jpg", "tunierplatz.jpg",
		"zunfthaus.jpg", "festung.jpg", "hexenschule.jpg", "kirche.jpg", "palast.jpg",
		"sternwarte.jpg", "universitaet.jpg"
	};

	static final String characterFileNames[] = {
		"meuchler.jpg", "dieb.jpg", "magier.jpg", "koenig.jpg", "prediger.jpg",
		"haendler.jpg", "baumeister.jpg", "soeldner.jpg"
	};
	
	// ressources
	Image locationImages[], cardImages[], counterImages[];
	
	boolean loaded;
	int loadProgress[] = new int[4];
	boolean dirty;
	
	Frame frame;
	LayerCanvas canvas;
	Image backBuffer;
	Image backgroundImage;
	Image overlayImage;
	
	int cardCount;

	int displayMode = 0;
	
	SpriteList cards;
	
	int selectedCard = -1;

	public void clearCounters()
	{
		// clear counters
		for (int i = 0; i < 66; i += 1) cardHands[i] = 0;
		// Only column 0 of each row, the card count, is zeroed; the location entries stay but are
		// no longer read because layoutSlots and drawSlots loop up to that count.
		for (int i = 0; i < 6; i += 1) cardsUsed[i][0] = 0;
		for (int i = 0; i < 6; i += 1) gold[i] = 0;
		p = 0;
		pPrevious = 0;
		for (int i = 0; i < 7; i += 1) ranks[i] = 0;
		rankCount = 0;
		currentLocations[0] = 0;
		currentLocations[1] = 0;
	}
	
	public void initTables()
	{	
          // Must stay between 3 and 6, because relayout and paintBoard index layoutOrder with
          // cardCount - 3.
          cardCount = 5;
          
          // Each row starts with its card count, followed by 1-based location numbers into
          // locationFileNames; a row holds at most 10 locations because rows are 11 wide.
          cardsUsed[0][0] = 3;
          cardsUsed[0][1] = 1;
          cardsUsed[0][2] = 2;
          cardsUsed[0][3] = 3;
          
          cardsUsed[1][0] = 4;
          cardsUsed[1][1] = 5;
          cardsUsed[1][2] = 6;
          cardsUsed[1][3] = 7;
          cardsUsed[1][4] = 8;
          
          cardsUsed[2][0] = 5;
          cardsUsed[2][1] = 9;
          cardsUsed[2][2] = 10;
          cardsUsed[2][3] = 11;
          cardsUsed[2][4] = 12;
          cardsUsed[2][5] = 25;
          
          cardsUsed[3][0] = 6;
          cardsUsed[3][1] = 13;
          cardsUsed[3][2] = 14;
          cardsUsed[3][3] = 15;
          cardsUsed[3][4] = 16;
          cardsUsed[3][5] = 26;
          cardsUsed[3][6] = 1;
          
          cardsUsed[4][0] = 7;
          cardsUsed[4][1] = 17;
          cardsUsed[4][2] = 18;
          cardsUsed[4][3] = 19;
          cardsUsed[4][4] = 20;
          cardsUsed[4][5] = 24;
          cardsUsed[4][6] = 2;
          cardsUsed[4][7] = 5;
          
          cardsUsed[5][0] = 9;
          cardsUsed[5][1] = 21;
          cardsUsed[5][2] = 22;
          cardsUsed[5][3] = 23;
          cardsUsed[5][4] = 24;
          cardsUsed[5][5] = 13;
          cardsUsed[5][6] = 3;
          cardsUsed[5][7] = 7;
          cardsUsed[5][8] = 19;
          cardsUsed[5][9] = 9;
          
          imageNames[0] = "Adler1";
          imageNames[1] = "Adler2";
          imageNames[2] = "Adler3";
          imageNames[3] = "Adler4";
          imageNames[4] = "Adler5";
          imageNames[5] = "Adler6";
          
          for (int i = 0; i < 6; i += 1) gold[i] = 5;

          // Rebuilds the sprite list from the tables just filled, so it must come after them.
          relayout();
	}

	/**
	 * Row cardCount - 3 gives each slot a position code: code/2 is the screen row and an odd code
	 * puts the slot on the right, mirrored. For cardCount 5, slot 3 has code 4, so it sits in row
	 * 2 at y 30 + 340 = 370 on the left.
	 */
	final int layoutOrder[][] = {
		{ 0, 1, 2, 0, 0, 0 },
		{ 0, 1, 3, 2, 0, 0 },
		{ 0, 1, 3, 4, 2, 0 },
		{ 0, 1, 3, 5, 4, 2 },
	};
	
	final static int xOffsets[][] = {
		{ 187, 562, 377, 0, 0, 0, },
		{ 187, 562, 562, 187, 0, 0, },
		{ 187, 562, 562, 377, 187, 0, },
		{ 187, 562, 562, 562, 187, 187, },		
	};
	
	final static int yOffsets[][] = {
		{ 0, 0, 130, 0, 0, 0, },
		{ 0, 0, 130, 130, 0, 0, },
		{ 0, 0, 130, 260, 130, 0, },
		{ 0, 0, 130, 260, 260, 130, },		
	};
	
	void layoutSlots(int index, int yOffset, boolean mirrored, boolean longSlot)
	{
		// Only a left-side long slot is pushed 187 pixels right; mirrored slots are anchored from
		// the right edge instead.
		int xOffset = (!mirrored && longSlot) ? 187 : 0;
		
		// spacing
		int spacing;
		// Up to four cards use a fixed 75-pixel step; more cards share 280 pixels, so nine cards
		// step 280/8 = 35.
		if (cardsUsed[index][0] <= 4) spacing = 75;
		else spacing = 280/(cardsUsed[index][0] - 1);
			 
		for (int j = 0; j < cardsUsed[index][0]; j += 1) {
			int location = cardsUsed[index][j + 1] - 1;
			if (!mirrored) {
				// The sprite id packs the slot index above bit 8 and the location index in the low
				// byte, which paintBoard later recovers with & 0xff.
				cards.addImage(locationImages[location], (index << 8) + location, 10 + spacing*j + xOffset, 30 + yOffset);
			} else {
				// The last card always lands at x 680 and the earlier ones step left by spacing,
				// so the row grows toward the centre.
				cards.addImage(locationImages[location], (index << 8) + location, 680 - spacing*(cardsUsed[index][0] - 1 - j), 30 + yOffset);
			}
		}		
	}
	
	public void relayout()
	{
		cards.clear();
		
		if (view == 0) {
			for (int i = 0; i < cardCount; i += 1) {
				// With three or five slots the lone centred slot is widened; this test must match
				// the one in paintBoard.
				boolean longSlot = (cardCount == 3 && i == 2) || (cardCount == 5 && i == 3);
				
					layoutSlots(i, 30 + 170*(layoutOrder[cardCount - 3][i]/2), layoutOrder[cardCount - 3][i]%2 != 0, longSlot); 
			}
		} else { // show only selected slot
			// A view other than 0 shows only slot view - 1, in a single row at y 260.
			layoutSlots(view - 1, 260, false, false);
		}
	}

	public void paintBoard(Graphics g)
	{
		// Every board repaint reloads the tables and rebuilds the sprite list before drawing.
		initTables();
		
		g.drawImage(images[0], 0, 0, canvas);
		
		cards.drawAll(g, canvas);
		
		if (view == 0) {
			for (int i = 0; i < cardCount; i += 1) {
				boolean longSlot = (cardCount == 3 && i == 2) || (cardCount == 5 && i == 3);
				
					drawSlots(g, i, 30 + 170*(layoutOrder[cardCount - 3][i]/2), layoutOrder[cardCount - 3][i]%2 != 0, longSlot); 
			}
		} else {
			drawSlots(g, view - 1, 260, false, false);
		}

		// A line joins the enlarged card at (265, 95) to a point offset by (110, 175) from the
		// selected sprite's position.
		if (selectedCard >= 0) {
			Point pt = cards.getPosition(selectedCard);
			
			g.setColor(Color.white);
			g.drawLine(265, 95, pt.x + 110, pt.y + 175);

			g.drawImage(cardImages[selectedCard & 0xff], 265, 95, canvas);
		}
	}

	void drawSlots(Graphics g, int index, int yOffset, boolean mirrored, boolean longSlot)
	{
		int xOffset = (!mirrored && longSlot) ? 187 : 0;
		
		if (!mirrored) {
			drawShadowedText(g, imageNames[index], xOffset + 30, yOffset + 20, 1, 1, Color.black, Color.white);

			// draw coins
			g.drawImage(images[3], xOffset + 100, yOffset + 6, frame);
			drawShadowedText(g, "* "+gold[index], xOffset + 130, yOffset + 20, 1, 1, Color.black, Color.white);
			g.drawImage(images[4], xOffset + 160, yOffset + 0, frame);
			
		} else {
			// On the mirrored side the name is right-aligned so that it ends at x 720.
			drawShadowedText(g, imageNames[index], 720 - g.getFontMetrics().stringWidth(imageNames[index]), yOffset + 20, 1, 1, Color.black, Color.white);

			// draw coins
			g.drawImage(images[3], 590, yOffset + 6, frame);
			drawShadowedText(g, "* "+gold[index], 620, yOffset + 20, 1, 1, Color.black, Color.white);
			g.drawImage(images[4], 540, yOffset + 0, frame);			
		}		
	}
	
	public void endLife2()
	{
		if (frame != null) {
			// The board window is disposed before the superclass teardown so that it does not
			// outlive the panel.
			frame.dispose();
			frame = null;
		}
		
		super.endLife2();
	}
	
	public void openWindow()
	{
		canvas = new LayerCanvas(this, 1);

		frame = new Frame("Ludoria: Ohne Furcht und Adel - Spielbrett");
		frame.addWindowListener(this);
		frame.setBackground(Color.black);
		frame.setLayout(new BorderLayout());
		Panel pnl = new Panel();
		pnl.setLayout(new BorderLayout());
		pnl.add(canvas, BorderLayout.CENTER);
		frame.add(pnl, BorderLayout.CENTER);
		frame.setLocation(20, 20);
		pnl.validate();

		canvas.addMouseListener(this);

		frame.validate();
		// pack makes the frame displayable, which AWT requires before createImage returns a back
		// buffer instead of null.
		frame.pack();
		frame.setResizable(false);

		switch (displayMode) {
		case 0:
			// These sizes must match getSize and the fills in paintLayer for the same displayMode.
			backBuffer = frame.createImage(750, 540);
			break;
		case 1:
			backBuffer = frame.createImage(100, 100);
			break;
		}

		frame.show();
	}

	public Dimension getSize(int what)
	{
		switch (displayMode) {
		case 0:
			return new Dimension(750, 540);
		case 1:
			return new Dimension(100, 100);
		}
		
		return null;
	}
	
	public void repaint()
	{
		// Without this flag paintLayer would keep copying the old back buffer.
		dirty = true;

		if (canvas != null) canvas.repaint();
		
		super.repaint();
	}
	
	public int getDefaultValue()
	{
		state = 0;
		
		cards = new SpriteList();
		
		// loading
		
		String bkgFileNames[] = { "feld4.jpg", "back.jpg", "ablauf.jpg", "gold.gif", "cards.gif" };

		loaded = false;
		for (int i = 0; i < 4; i += 1) loadProgress[i] = 0;

		// Each call's last argument is the id that setImages and onResize later receive; the cover
		// uses 10, the board sets 1 to 4.
		startLoadingWithPrefix("ofua/", new String[] { "cover.jpg" }, 1, 10);
		
		startLoadingWithPrefix("ofua/", bkgFileNames, bkgFileNames.length, 1);
		
		startLoadingWithPrefix("ofua/m-", locationFileNames, locationFileNames.length, 2);

		startLoadingWithPrefix("ofua/", locationFileNames, locationFileNames.length, 3);

		startLoadingWithPrefix("ofua/", characterFileNames, characterFileNames.length, 4);
		
		// A placeholder overlay that setImages discards once the cover image (id 10) arrives.
		overlayImage = ImageEffects.createNoiseImage(getCanvas(), 600, 285, Color.green.darker(), 20, 3);
		
		clearCounters();
		return 0;
	}

	public void onResize(int which, int percent)
	{
		// id 10 is the cover image, which has no progress slot
		if (which != 10) loadProgress[which - 1] = percent;
		
		repaint();
	}
	
	public synchronized void paintContent(Graphics g, Canvas canvas)
	{
		if (backgroundImage != null) g.drawImage(backgroundImage, 0, 0, canvas);
		else {
			g.setColor(Color.black);
			// The height of the black area comes from getPreferredWidth, 285, so the fill covers
			// 600 by 285.
			g.fillRect(0, 0, 600, getPreferredWidth());
		}
		
		if (!loaded) {
			Font fntSave = g.getFont();
			g.setFont(new Font(g.getFont().getName(), Font.PLAIN, 20));
			drawCenteredOutlinedText(g, "Spiel wird geladen, bitte etwas Geduld...", 300, 250, 1, 1, Color.black, Color.white);
			g.setFont(fntSave);

			g.setColor(new Color(145,198,255));
			g.draw3DRect(100, 260, 400, 20, false);
			g.draw3DRect(101, 261, 398, 18, false);
			g.draw3DRect(102, 262, 396, 16, false);

			// Adds the four progress slots and scales the total to the bar width, so a total of 32
			// fills 394 * 32 / 64 = 197 pixels.
			int progress = Math.round( 394.0f*(loadProgress[0] + loadProgress[1] + loadProgress[2] + loadProgress[3])/64.0f );
			
			g.setColor(new Color(49,124,198));
			g.fillRect(103, 263, progress, 15);
		} else {
			int w = g.getFontMetrics().stringWidth("Spielfeld \u00f6ffnen");
			
			// ok button
			drawButton(g, 290 - w/2, 255, w + 20, 20, true);

			drawShadowedText(g, "Spielfeld \u00f6ffnen", 300 - w/2, 268, 1, 1, Color.black, Color.white);
		}
	}

	public synchronized void onMouseMove(int x, int y, int button)
	{
		// a click in the button row (re)opens the board window
		if (y >= 255 && y <= 275 && images != null) {
			// Any open board window is disposed first, so at most one exists.
			if (frame != null) {
				frame.dispose();
				frame = null;
			}
			
			openWindow();
			repaint();
		}
	}

	public int getPreferredWidth()
	{
		return 285;
	}
	
	public synchronized void setImages(Image data[], int id)
	{
		switch (id) {
		case 1:
			// screen background
			images = data;
			break;
		case 2:
			// locations
			locationImages = data;
			break;
		case 3:
			// location cards
			cardImages = data;
			break;
		case 4:
			// characters
			counterImages = data;
			break;
		case 10:
			backgroundImage = ImageEffects.vignette(getCanvas(), data[0], 6);
			
			overlayImage = null;
			break;			
		}
		
		// The sets may arrive in any order, and loaded turns true on whichever of the four arrives
		// last; the cover (id 10) does not count.
		if (images != null && locationImages != null && cardImages != null && counterImages != null) loaded = true;
		
		repaint();
	}

	final static boolean flagged[][] = {
		{ false, false, true, false, false, false },
		{ false, false, false, false, false, false },
		{ false, false, false, true, false, false },
		{ false, false, false, false, false, false },
	};
	
	int cardHands[] = new int[66];

	int cardsUsed[][] = new int[6][11];
	int gold[] = new int[6];
	
	int p, pPrevious, ranks[] = new int[7];

	int rankCount;
	
	public int parsePacket(byte a[], int alen)
	{
		// Shorter packets are logged and rejected with -1 without changing any state.
		if (alen < 220) { logMessage("# alen<220"); return -1; }

		clearCounters();
		
		// Only the first byte is read from the packet, as an unsigned state value.
		state = toUnsigned(a[0]);		
				
		repaint();
		return 0;
	}

	int currentDescriptionLen;
	int currentLocations[] = new int[2];

	public void onResume() {
	  state = 0;
	
	  clearCounters();
	}
	
	/**
	 * The state 1 to 3 step runs after onExit returns; onUpdate moves 3 back to 1.
	 */
	public void onInit() { onExit(); if (state == 1) state = 3;
	}
	public void onStart() { state = 1;
	}
	public void onPause() { state = 1;
	}
	public void onUpdate() { if (state == 3) state = 1;
	}
	/**
	 * 0 shows every slot; a value n shows only slot n - 1.
	 */
	public void updateState(int mode) { view = mode;
	}

	public void mouseReleased(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	
	public void windowDeactivated(WindowEvent e) {}
	
	public void windowActivated(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}
	
	public void windowIconified(WindowEvent e) {}

	public void windowClosed(WindowEvent e) {}
	
	public void windowOpened(WindowEvent e) {}
	
	public synchronized void windowClosing(WindowEvent e)
	{
		// Nulling the frame lets a click on the panel button open a fresh window.
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
	}

	public synchronized void paintLayer(int layer, Graphics g)
	{
		// A clean buffer is copied unchanged, so drawing happens only after repaint.
		if (dirty) {
			if (!loaded) {
				g.setColor(Color.gray.darker());
				switch (displayMode) {
				case 0:
					g.fillRect(0, 0, 750, 540);
					break;
				case 1:
					g.fillRect(0, 0, 100, 100);
					break;
				}

				drawOutlinedText(g, "Ohne Furcht und Adel wird geladen, bitte etwas Geduld...", 200, 60, 1, 1, Color.black, Color.white);
				
				// Returns before dirty is cleared, so the loading text is drawn again on each
				// paint until loading finishes.
				return;
			}

			// draw everything to back buffer			
			Graphics g2 = backBuffer.getGraphics();
			
			paintBoard(g2);
			
			g2.dispose();
		}
		
		g.drawImage(backBuffer, 0, 0, canvas);
		dirty = false;
	}

	public void mousePressed(MouseEvent e)
	{
		int x = e.getX(), y = e.getY();
		
		// While a card is enlarged, any click only dismisses it and no hit test is done.
		if (selectedCard >= 0) {
			selectedCard = -1;
			repaint();
			return;
		}
		
		// hitTest gives back the packed sprite id or -1, and the packed id is stored as is.
		int index = cards.hitTest(x, y);
		System.out.println(index);
		if (index != -1) {
			selectedCard = index;
			repaint();
			return;
		}
	}

	public synchronized void onMessage(int which, byte data[], int len)
	{
		switch (which) {
		case 0x10001:
			// Reads four unsigned bytes into cardHands[1..4] and keeps the count, 4, in
			// cardHands[0].
			for (int i = 0; i < 4; i += 1) cardHands[i+1] = toUnsigned(data[i]);
			cardHands[0] = 4;
			repaint();
			break;
		case 0x10002:
			p = toUnsigned(data[0]); pPrevious = p;
			for (int i = 0; i < 2; i += 1) currentLocations[i] = 0;
			// Copies at most two locations, limited by the declared length, the array size and the
			// real buffer size; with len 2, only currentLocations[0] is set.
			for (int i = 0; i < len - 1 && i < currentLocations.length && i + 1 < data.length; i += 1) { currentLocations[i] = toUnsigned(data[i + 1]); }
			currentDescriptionLen = 1;			
			repaint();
			break;
		case 0x10003:
			p = toUnsigned(data[0]);
			repaint();
			break;
		case 0x10004:
			// Caps the copy at the seven rank slots; the rankCount assignment follows the loop and
			// runs once.
			int count = Math.min(len, ranks.length);
			for (int i = 0; i < count; i += 1) ranks[i] = toUnsigned(data[i]); rankCount = count;
			repaint();
			break;
		}		
	}
}
