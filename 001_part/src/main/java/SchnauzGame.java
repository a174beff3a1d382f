/*
 * Client for a three-card Schnauz table with up to nine seats. It draws an options screen, the
 * table with each seat's cards, lives and bubbles, and dialogs for the dealer's choice, the payers
 * and the standings, and it turns mouse input into packets. Server messages reach onMessage, which
 * stores cards in newHand, newTable or key and starts a numbered activity. Each accepts() call
 * runs one step of that animation in check(), moving cards between krpos, pos and handcard until
 * it sets phase and pauses the timer. flushMessages plays a running animation to its end, so
 * handlers that change state call it first and see final card positions.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

/**
 * Card values use dImages indices throughout: -1 is an empty slot, 0 a card back and 1..36 faces.
 * Adding 37 selects the rotated copy for sideways seats.
 */
class SchnauzGame
   extends GamePanel implements HitTester {

   /**
    * Packets and the fields currentSeat, dealerSeat, knockerpos and mySeat number seats 1..9,
    * while the arrays below are indexed 0..8, hence the many seat-1 lookups.
    */
   private final static int MAX_SEATS = 9;
   private final static int CMD_DEAL = 1;
   private final static int CMD_JOIN = 2;
   private final static int CMD_PLAY = 3;
   private final static int CMD_PASS = 4;
   private final static int CMD_KNOCK = 5;
   private final static int CMD_SCORE = 6;
   private final static int CMD_EXCHANGE = 7;

   /**
    * After doConversions, entries 0..36 are the upright cards (0 the back, 1..36 faces) and 37..73
    * the same cards turned a quarter for sideways seats.
    */
   Image[] dImages;
   /**
    * Thumbnails with the same 0..73 indexing: 47x64 upright and 64x47 rotated.
    */
   Image[] dThumbs;
   Image[] dUI;
   /**
    * Bubble images picked by layout column 12: indices 0 and 2 are full size, 1 and 3 the copies
    * scaled to 64x51.
    */
   Image[] dChips;
   String[] text;
   Color tableColor = new Color(0,129,65);
   Color[] savedColors;
   /**
    * Number of the running card animation (1..7) that check() steps through, 0 when idle; progress
    * counts the steps taken.
    */
   int activity;
   PollingThread timer;
   int progress;
   int imageLoadProgress;
   int dataLoadProgress;
   /**
    * Set to 1 by onStart, onPause and onUpdate and moved from 1 to 3 by onInit.
    */
   int gameState;
   /**
    * 1-based own seat, 0 while only watching; move input is ignored with 0.
    */
   int mySeat;
   int numPlayers;
   /**
    * Set after a move is sent so that further clicks are ignored until a reply clears it (65539,
    * 65542, onInit, onPause, or updateState with seat 0).
    */
   boolean waiting;
   int[] newHand = new int[3]; // own hand cards sent by the server
   int[] newTable = new int[3]; // table cards sent by the server
   /**
    * nextSeat, handPos and tablePos are 1-based values from a 65542 packet, used by animations
    * 4..6. droppedCard is the hit code (1..7) where the dragged card was picked up, and 0 when no
    * card is held.
    */
   int nextSeat, handPos, tablePos, droppedCard;
   /**
    * Pointer position and the grab point inside the card, so a dragged card keeps its offset under
    * the cursor.
    */
   int dragX, dragY, dragOffsetX, dragOffsetY;

   // result data of a round, sent by the server
   byte[] key;
   /**
    * doBids false together with resultDisplayed false shows the paying dialog; its OK button then
    * sets one of the two.
    */
   boolean doBids;
   boolean resultDisplayed;
   /**
    * Card on the extra hand spot to the right of the table cards.
    */
   int handcard;
   /**
    * 1-based seat numbers (Integers) that lose a life this round; null means every seat except the
    * winner pays.
    */
   Vector payers;
   String[] payerLines = new String[3];
   /**
    * 0 options screen, 1 dealer decides on the first hand, 2 play, 3 after a result; 11 and 12 are
    * set while the deal and table animations run.
    */
   int phase;
   int currentSeat, dealerSeat;
   int[] pos = new int[3]; // table cards
   int[][] krpos = new int[MAX_SEATS][3]; // hand cards of every seat
   int[] lives = new int[MAX_SEATS], score = new int[MAX_SEATS], state = new int[MAX_SEATS]; // score: money
   /**
    * 1-based seat of the first knocker, 0 while nobody has knocked; a nonzero value disables the
    * pass button.
    */
   int knockerpos;
   /**
    * A nonzero classicflag means a round result is present. Its high nibble is the 1-based seat
    * named in the result bubble and its low nibble selects text[20+n]. options is a bit set whose
    * meanings the checkOptions labels show.
    */
   int classicflag, options;

   // format: name pos x/y, cards pos x/y, card distance, cards vertical flag, lives pos x/y,
   // lives vertical flag, lives distance, bubble pos x/y, bubble image, knocker flag pos x/y
   private final static int[][] playerLayout4 = {
      { 58, 70, 10, 80, 81, 1, 20, 323, 0, 25, 60, 73, 0, 48, 27},
      { 300, 12, 184, 20, 81, 0, 429, 30, 1, 25, 251, 70, 2, 423, 2},
      { 542, 70, 494, 80, 81, 1, 506, 28, 0, 25, 444, 188, 2, 527, 2},
      { 300, 390, 184, 278, 81, 0, 150, 287, 1, 25, 260, 223, 0, 371, 373}};
   /**
    * Rows 0..5 serve six players, with row 5 the own seat drawn large; with five players row 6
    * replaces rows 0 and 1.
    */
   private final static int[][] playerLayout6 = {
      { 70, 223, 40, 233, 52, 1, 14, 279, 1, 21, 86, 242, 1, 6, 236},
      { 70, 24, 40, 33, 52, 1, 14, 78, 1, 20, 88, 56, 1, 6, 36},
      { 300, 14, 225, 20, 52, 0, 384, 23, 1, 20, 265, 66, 3, 192, 25},
      { 530, 24, 496, 33, 52, 1, 572, 79, 1, 20, 446, 51, 3, 564, 37},
      { 530, 223, 496, 233, 52, 1, 572, 281, 1, 20, 450, 242, 3, 565, 239},
      { 280, 393, 170, 281, 76, 0, 141, 289, 1, 25, 247, 221, 0, 206, 254},
      { 70, 103, 40, 113, 52, 1, 14, 159, 1, 21, 86, 122, 1, 6, 116}};
   // the last row only holds the position of the own cards
   private final static int[][] playerLayout9 = {
      { 56, 265, 18, 300, 52, 0, 12, 278, 0, 21, 116, 258, 1, 79, 269},
      { 56, 140, 18, 177, 52, 0, 12, 154, 0, 20, 109, 135, 1, 76, 145},
      { 56, 13, 18, 46, 52, 0, 12, 23, 0, 20, 123, 4, 1, 83, 15},
      { 300, 15, 225, 21, 52, 0, 203, 24, 1, 20, 267, 54, 3, 214, -3},
      { 300, 116, 225, 121, 52, 0, 203, 125, 1, 20, 267, 159, 3, 213, 97},
      { 521, 13, 430, 46, 52, 0, 535, 24, 0, 20, 412, 4, 1, 493, 18},
      { 540, 126, 430, 159, 52, 0, 535, 138, 0, 20, 424, 117, 1, 495, 131},
      { 540, 240, 430, 269, 52, 0, 535, 248, 0, 20, 421, 226, 1, 496, 241},
      { 300, 394, 226, 316, 52, 0, 201, 320, 1, 20, 266, 276, 1, 229, 287},
      { 0, 0, 198, 212, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
   };

   /**
    * German texts, selected by getDefaultValue; endtext holds the English texts at the same
    * indices.
    */
   String[] othertext = {"Schnauz Spieloptionen", "32 Karten", "36 Karten", "Mit Feuer (3*As = 33)", "Mit Schieben", "Neuer Tisch bei alle Schieben",
                     "Bei Feuer zahlen alle", "Bei Punktgleichheit zahlt 1. Klopfer", "Mit Handschnauz", "Handschnauz auch im 2. Wurf", "2. Klopfer beendet Durchgang",
                     "Teilnehmer", "Einsteigen", "Spiel starten", "Erster Wurf", "Ersten Wurf behalten?", "Ja",
                     "Nein", "Schieben", "Klopfen", "Alle tausch.", "Schnauz!", "Feuer!", "Handschnauz", "Schiebe!", "Klopfe!", "Zahlen",
                     "Alle ausser ", " m\u00fcssen zahlen!", " muss zahlen!", " und ", "Ok", " bekommt den Pott!\n", "* Alle sind untergegangen, keiner bekommt den Pott!", "Spielstand"};
   String[] endtext = {"Schnauz game options", "32 cards", "36 cards", "With \"Fire\" (3*As = 33)", "With pass", "New table if all passed",
                     "All pay on fire", "1st \"Klopfer\" pays on equal points", "With \"Handschnauz\"", "\"Handschnauz\" also in second hand", "2nd \"Klopfer\" ends round",
                     "Participants", "Join", "Start game", "First hand", "Keep first hand?", "Yes",
                     "No", "Pass", "Klopfen", "Exchg. all", "Schnauz!", "Fire!", "Handschnauz", "Pass!", "Klopfe!", "Paying",
                     "All but ", " must pay!", " must pay!", " and ", "Ok", " wins the pott!\n", "* All sunk, nobody wins the pott!", "Standings"};

   /**
    * Per size (0 thumbnails, 1 large): token diameter, inner ring diameter, inner ring offset,
    * card width and card height.
    */
   private final static int[][] cardSize = {{14,10,2,47,64},{22,16,3,71,96}};

   // clean up data
   private void cancelGame(boolean nextPartner) {
   	// Finish any running animation first so that a later step cannot overwrite the reset below; if
   	// that throws, the timer is at least paused.
   	try {flushMessages();} catch (Exception e) {
   		timer.pause();
   	}
   	key = null;
   	payers = null;
   	// drawnCard is declared further down; both drag fields are cleared so that no half-finished
   	// drag survives the reset.
   	droppedCard = drawnCard = 0;
   	doBids = true;
   	resultDisplayed = false;
   	gameState = 0;
   	waiting = false;
   	phase = 0;
   	currentSeat = 0;
   	dealerSeat = 0;
   	for (int i=0;i<3;i++) { // clear table
   		pos[i] = -1;
   		payerLines[i] = null;
   	}
   	for (int i=0;i<MAX_SEATS;i++) {
   		// Only a new set of partners clears lives and score; onPause passes false to keep them
   		// between games.
   		if (nextPartner) lives[i] = score[i] = 0; // reset lives and score
   		state[i] = 0;
   		for (int j=0;j<3;j++)
   			krpos[i][j] = -1;
   	}
   	handcard = -1; // clear card in the right hand
   	knockerpos = 0;
   	classicflag = 0;
   	// 26 sets bits 2, 8 and 16 (fire, pass, all pay on fire) and leaves bit 1 clear, which means
   	// 32 cards, as the checkOptions labels show.
   	options = 26;
   }

   /**
    * Draws a 13x13 frame whose corner pixels stay open. When checked, it adds an X made of six 2x2
    * squares on each diagonal, from (x+3,y+3) to (x+8,y+8) and from (x+8,y+3) to (x+3,y+8).
    */
   void drawCheckBox(Graphics g, int x, int y, boolean checked, Color cross, Color frame) {
      g.setColor(frame);
      g.drawLine(x+1,y,x+11,y);
      g.drawLine(x,y+1,x,y+11);
      g.drawLine(x+12,y+1,x+12,y+11);
      g.drawLine(x+1,y+12,x+11,y+12);
      if (!checked) return;
      g.setColor(cross);
      for (int i=0;i<6;i++) {
         g.fillRect(x+3+i,y+3+i,2,2);
         g.fillRect(x+8-i,y+3+i,2,2);
      }
   }

   // options screen
   synchronized void outputOptions(Graphics g, Canvas parent) {
   	// title graphic
   	g.drawImage(dUI[7],157,10,parent);
      // checkOptions hit-tests these rows with the same oX, oY offsets, so y values here and there
      // must change together.
      Font oldfont = g.getFont();
      g.setColor(Color.white);
      int oX = 15, oY = 105;
      int oXl = 350, oYl = 285;
      int oXr = 220;

      g.drawRoundRect(oX,oY+5,oXl,oYl-10,10,10);
      g.drawRoundRect(oX+oXl,oY+5,oXr,oYl-10,10,10);
      g.setColor(tableColor);
      // Table-coloured lines cut a gap into the top borders where the group titles are written.
      g.drawLine(oX+20,oY+5,oX+20+g.getFontMetrics().stringWidth(text[0])+20,oY+5);
      g.drawLine(oX+oXl+20,oY+5,oX+oXl+20+g.getFontMetrics().stringWidth(text[11])+20,oY+5);
      g.setColor(Color.white);

      // options left side
      g.drawString(text[0],oX+30,oY+10);
      g.drawString(text[11],oX+oXl+30,oY+10);
      g.drawString(text[1],oX+50,oY+34);
      // Bit 1 is a radio pair: clear means 32 cards, set means 36 cards.
      drawCheckBox(g,oX+25,oY+23,(options&1)==0,Color.white,Color.white);
      g.drawString(text[2],oX+50,oY+54);
      drawCheckBox(g,oX+25,oY+43,(options&1)>0,Color.white,Color.white);
      g.drawLine(oX+4,oY+66,oX+oXl-5,oY+66);

      g.drawString(text[3],oX+50,oY+87);
      drawCheckBox(g,oX+25,oY+76,(options&2)>0,Color.white,Color.white);
      g.drawString(text[6],oX+70,oY+107);
      drawCheckBox(g,oX+45,oY+96,(options&16)>0,Color.white,Color.white);
      g.drawLine(oX+4,oY+119,oX+oXl-5,oY+119);

   	g.drawString(text[4],oX+50,oY+141);
   	drawCheckBox(g,oX+25,oY+130,(options&8)>0,Color.white,Color.white);
   	g.drawString(text[5],oX+70,oY+161);
   	drawCheckBox(g,oX+45,oY+150,(options&4)>0,Color.white,Color.white);
      g.drawLine(oX+4,oY+173,oX+oXl-5,oY+173);

      g.drawString(text[7],oX+50,oY+194);
      drawCheckBox(g,oX+25,oY+183,(options&32)>0,Color.white,Color.white);

      g.drawString(text[10],oX+50,oY+214);
      drawCheckBox(g,oX+25,oY+203,(options&64)>0,Color.white,Color.white);

      g.drawLine(oX+4,oY+226,oX+oXl-5,oY+226);

      g.drawString(text[8],oX+50,oY+247);
      drawCheckBox(g,oX+25,oY+236,(options&128)>0,Color.white,Color.white);
      g.drawString(text[9],oX+70,oY+267);
      drawCheckBox(g,oX+45,oY+256,(options&256)>0,Color.white,Color.white);


      // participants right side
      g.setFont(new Font(oldfont.getName(),Font.BOLD,oldfont.getSize()));
   	for (int i=0;i<MAX_SEATS;i++) {
   		g.setColor(savedColors[i]);
   		// All nine seats are listed, empty ones included, each in its seat colour.
   		g.drawString((i+1)+".  "+imageNames[i],oX+oXl+25,oY+45+i*20);
   	}
   	g.setFont(oldfont);
      // The join button is drawn only for watchers and the start button only for seated players;
      // checkOptions tests both areas without looking at mySeat.
      if (mySeat==0) {
      	drawButton(g,oX+oXl+oXr/2-50,oY+220,100,20,true);
      	drawCenteredShadowedText(g,text[12],oX+oXl+oXr/2,oY+233,1,1,Color.black,Color.white);
      }
      if (mySeat>0) {
      	drawButton(g,oX+oXl+oXr/2-50,oY+250,100,20,true);
         drawCenteredShadowedText(g,text[13],oX+oXl+oXr/2,oY+263,1,1,Color.black,Color.white);
      }
   }

   // checks clicks on the options screen, returns true if the click was handled
   boolean checkOptions(int x, int y) {
      // Any click in the left column counts as handled, even one that misses every box. Options
      // are not changed locally: a seated player sends the new value as command 65793, and the
      // screen changes when that command comes back through onMessage.
      boolean event=true;
      int oX = 15, oY = 105;
      int oXl = 350;
      int oXr = 220;

		int newoptions = -1;

      if (x>=oX+25 && x<=oX+oXl) {
         if (y>=oY+23 && y<=oY+36) newoptions = 0; // 32 cards
         if (y>=oY+43 && y<=oY+56) newoptions = 1; // 36 cards
         if (y>=oY+76 && y<=oY+89) newoptions = 2; // fire
         if (y>=oY+96 && y<=oY+109) newoptions = 16; // all pay on fire
         if (y>=oY+130 && y<=oY+143) newoptions = 8; // pass
         if (y>=oY+150 && y<=oY+163) newoptions = 4; // new table if all passed
         if (y>=oY+183 && y<=oY+196) newoptions = 32;
         if (y>=oY+203 && y<=oY+216) newoptions = 64;
         if (y>=oY+236 && y<=oY+249) newoptions = 128; // Hand
         if (y>=oY+256 && y<=oY+269) newoptions = 256; // Hand auch 2. Wurf

         if (newoptions!=-1) {
				// The card count clears bit 1 and adds 0 or 1. Every other box flips its bit: with
				// options 26 a pass click gives 18-8+8... that is 26 minus 8, so 18, and a second
				// click gives 18+8=26.
				if (newoptions <=1) newoptions=(options & 65534)+newoptions;
				else newoptions = (options & (65535-newoptions))+newoptions-(options & newoptions); // toggle the bit
				byte[] key = new byte[2];
				// High byte first, matching how command 65793 and parsePacket read options.
				key[0]=(byte)(newoptions>>8);
				key[1]=(byte)(newoptions&255);
				if (mySeat>0) sendPacket(65793,key,2);
         }
         return event;
      }
      // The right-column buttons are 100x20 and centred on the middle of that column.
      if (x>=oX+oXl+oXr/2-50 && x<=oX+oXl+oXr/2+50) {
      	if (y>=oY+220 && y<=oY+240) { // join
      		sendCommand("join");
      		repaint();
      		return event;
      	}
      	if (y>=oY+250 && y<=oY+270) { // start
      		sendCommand("start");
      		repaint();
      		return event;
      	}
      }
      event=false;
      return event;
   }

   /**
    * Returns the bubble text for seat index i, or null. While a result is present only the seat
    * that classicflag names gets one: 0x21 gives seat index 1 and text[21]. Otherwise bits 4 and 8
    * of state select text[24] for a pass (state 5) or text[25] for a knock (state 10 or 11).
    */
   String findText(int i) {
      String k = null;
      if (classicflag>0) {
         if (i==classicflag/16-1) k = text[20+(classicflag&15)];
      } else {
         if ((state[i]&12)==4) k = text[24];
         else if ((state[i]&12)==8)  k = text[25];
      }
      return k;
   }


   /**
    * Even chip indices are the full-size bubbles with 14-point text, odd ones the 64x51 copies
    * with 10-point text. The text centre moves down 8 or 6 pixels per index step.
    */
   void drawExtra(Graphics g, Canvas c, int x, int y, String s, int chips) {
   	g.drawImage(dChips[chips],x,y,c);
      Font o = g.getFont();
      if (chips%2==0) {
         g.setFont(new Font(o.getName(),Font.BOLD,14));
         drawCenteredShadowedText(g, s, x+47, y+34+8*chips, 1, 1, Color.black,Color.white);
      } else {
         g.setFont(new Font(o.getName(),Font.BOLD,10));
         drawCenteredShadowedText(g, s, x+32, y+23+6*(chips-1), 1, 1, Color.black,Color.white);
      }
      g.setFont(o);
   }

   /**
    * Placeholder for an empty card slot: a green fill and a black outline without corner pixels,
    * matching the cut corners that doConversions gives the cards.
    */
   void emptyHand(Graphics g, int x, int y, int w, int h) {
   	g.setColor(new Color(0,130,0));
   	g.fillRect(x+1,y+1,w-2,h-2);
   	g.setColor(Color.black);
   	g.drawLine(x+1,y,x+w-2,y);
   	g.drawLine(x,y+1,x,y+h-2);
		g.drawLine(x+w-1,y+1,x+w-1,y+h-2);
   	g.drawLine(x+1,y+h-1,x+w-2,y+h-1);
   }

   /**
    * The box is 300 wide at x 150, so text centred at x 300 sits in its middle; v is the top and h
    * the height. The black copy 10 pixels down and right is the shadow, and the fillRect squares
    * off the lower corners of the title bar.
    */
   void mark(Graphics g, int v, int h) { // dialog box with title bar
      int x = 150;
      g.setColor(Color.black);
      g.fillRoundRect(10+x,10+v,300,h,20,20);
      g.setColor(new Color(0,42,135));
      g.fillRoundRect(x,v,300,h,20,20);
      g.setColor(new Color(20,158,226));
      g.fillRoundRect(x,v,300,25,20,20);
      g.fillRect(x,v+15,300,12);
      g.setColor(Color.black);
      g.drawRoundRect(x,v,300,h,20,20);
      g.drawLine(x,v+27,x+300,v+27);
   }

   // Parameter: layout holds the layout rows, seat is the seat index, f is the font to be used,
   // i is the layout row, size selects the card size (0 -> thumbnails, 1 -> large), images holds the card images
   void outputLocationData(int[][] layout, Graphics g, Canvas parent, int seat, Font f, int i, int size, Image[] images) {
   	// Layout columns feed the label, card and life positions, in the order given in the comment
   	// above playerLayout4.
   	int x=0,y=0;
   	int pX = layout[i][0], pY = layout[i][1];
      int tX = layout[i][2], tY = layout[i][3];
      int tD = layout[i][4], tWL = layout[i][5];
      int eX = layout[i][6], eY = layout[i][7], eWL = layout[i][8], eD = layout[i][9];
      g.setFont(f);
      String label = ""+(seat+1)+". "+imageNames[seat];
      int width = g.getFontMetrics().stringWidth(label);
      // Keeps the centred name inside the left edge: with width 100 and pX 58, pX becomes 62 and
      // the label starts at x 12.
      if (width/2+10>pX) pX = width/2+12;
      drawShadowedText(g, label, pX-width/2, pY, 1, 1, Color.black,savedColors[seat]);
      if (seat+1==currentSeat) drawDiagonalEdge(g,pX-width/2-10,pY-10);
      int p,s;
      // With fewer than three lives the first token moves one step along its row, so two lives
      // draw one token one step in.
      if (lives[seat]<3) {
      	if (eWL==0) eX+=eD;
      	else eY+=eD;
      }
      // Exactly one life shows the dUI[1] image. Otherwise lives-1 tokens are drawn.
      if (lives[seat]==1) 	g.drawImage(dUI[1],eX,eY,cardSize[size][0],cardSize[size][0],parent);
      else {
	      // Draws lives-1 yellow tokens with an inner ring; zero lives draws none.
	      for (int i2=0;i2<lives[seat]-1;i2++) {
	      	g.setColor(Color.yellow);
	      	g.fillOval(eX,eY,cardSize[size][0],cardSize[size][0]);
	      	g.setColor(Color.black);
	      	g.drawOval(eX,eY,cardSize[size][0],cardSize[size][0]);
	      	g.drawOval(eX+cardSize[size][2],eY+cardSize[size][2],cardSize[size][1],cardSize[size][1]);
	      	if (eWL!=0) eY+=eD;
         	else eX+=eD;
	      }
      }
     	// The knock marker is placed at layout columns 13 and 14, and only for the first knocker.
     	if (seat+1==knockerpos) g.drawImage(dUI[3],layout[i][13],layout[i][14],parent);
   	if (tWL == 0) { // zwischen einzel-Karten in einer horizontalen Reihe
         y = tY; s = 0;
      } else {        // vertikale Folge von Karten
         // Vertical seats use the rotated images at index card+37, and their empty slots swap
         // width and height.
         x = tX; s = 37;
      }
      for (p = 0; p<3; p++) {
         if (tWL == 0) { x = tX + tD * p; }
         else          { y = tY + tD * p; }
         // -1 draws an empty slot, while 0 draws the back image.
         if (krpos[seat][p]!=-1)
         	g.drawImage(images[krpos[seat][p]+s],x,y,parent);
         else { // If card missing
         	if (tWL==0)	emptyHand(g,x, y, cardSize[size][3],cardSize[size][4]);
         	else 			emptyHand(g,x, y, cardSize[size][4],cardSize[size][3]);
         }
      }
      String a=findText(seat);
      if (a!=null) drawExtra(g,parent,layout[i][10],layout[i][11],a,layout[i][12]);
   }

   /**
    * Draws up to four seats on rows 0..3 of playerLayout4 with large cards. Two players use rows 1
    * and 3, three players rows 1..3.
    */
   void draw4(Graphics g, Canvas parent) {
      int p;
      // table cards
      for (p = 0; p < 3; p++) {
      	if (pos[p]>=0)
      		g.drawImage(dImages[pos[p]], 148 + (71+5) * p, 150, parent);
      	else {
      		emptyHand(g,148 + (71+5) * p, 150, cardSize[1][3], cardSize[1][4]);
      	}
      }
   	if (handcard==-1) {
   		emptyHand(g,381, 150, cardSize[1][3], cardSize[1][4]);
   	}	else g.drawImage(dImages[handcard], 381, 150, parent);

   	Font f = g.getFont();
      Font f2 = new Font(f.getName(),Font.BOLD,f.getSize());

      // start far enough before the own seat that the own seat gets the bottom row
      int p2;
      // Steps back numPlayers-1 active seats from the own seat, so that walking forward through
      // the rows ends with the own seat on row 3. Example: active indices 0, 2 and 5 with mySeat 3
      // start at index 5, giving seats 5, 0 and 2 on rows 1, 2 and 3.
      if (mySeat!=0) {
			p2 = mySeat-1;
			for (int i=0;i<numPlayers-1;i++) {
				do {p2 = (p2-1+MAX_SEATS) % MAX_SEATS;} while (!isActivePartnerPos(p2));
         }
	   } else p2 = 0;

		if (numPlayers==4) {
			outputLocationData(playerLayout4,g,parent,p2,f2,0,1,dImages);
			do {p2 = (p2+1) % MAX_SEATS;} while (!isActivePartnerPos(p2));
		}
		outputLocationData(playerLayout4,g,parent,p2,f2,1,1,dImages);
		do {p2 = (p2+1) % MAX_SEATS;} while (!isActivePartnerPos(p2));
		if (numPlayers>=3) {
			outputLocationData(playerLayout4,g,parent,p2,f2,2,1,dImages);
			do {p2 = (p2+1) % MAX_SEATS;} while (!isActivePartnerPos(p2));
		}
		outputLocationData(playerLayout4,g,parent,p2,f2,3,1,dImages);

      if (mySeat>0) {
      	drawButton(g,440,325,100,20,true);
      	drawButton(g,440,350,100,20,true);
      	drawButton(g,440,375,100,20,true);
      	Color t1,t2;
      	// Pass looks enabled only when the pass option (bit 8) is on, it is the own turn, nobody
      	// has knocked and state bit 1 (set by a pass) is clear. hitTest4 refuses the click under
      	// the same option, knock and state tests.
      	if ((options&8)>0 && mySeat==currentSeat && knockerpos==0 && (state[mySeat-1]&1)==0) t1 = Color.white; else t1 = Color.gray;
      	drawCenteredShadowedText(g,text[18],490,338,1,1,Color.black,t1);
      	if (mySeat==currentSeat) t2 = Color.white; else t2 = Color.gray;
      	drawCenteredShadowedText(g,text[19],490,363,1,1,Color.black,t2);
      	drawCenteredShadowedText(g,text[20],490,388,1,1,Color.black,t2);
      }

      // Moving card
      if (phase==2 && drawnCard != 0)
      	g.drawImage(dImages[drawnCard],dragX-dragOffsetX,dragY-dragOffsetY,parent);
   }

   /**
    * Maps a point to 1..3 for the own hand slots, 4..6 for table slots, 7 for the hand spot, 8..10
    * for pass, knock and exchange all, or 0 for a miss. Card hits also store the grab offset.
    * Slots are 71 wide at a pitch of 81 (own hand) or 76 (table), and the modulus rejects the
    * gaps: x 270 gives 86%81=5, so slot 2 with offset 5.
    */
   int hitTest4(int x, int y) {
   	if (y>=150+128 && y<=150+128+96) {
   		if (x>=184 && x<=416 && ((x-184)%(71+10))<=71) {
   			dragOffsetX = (x-184)%(71+10);
   			dragOffsetY = y-150-128;
   			return ((x-184)/(71+10))+1;
   		}
   	}
   	if (y>=150 && y<=150+96) {
   		if (x>=148 && x<=371 && ((x-148)%(71+5))<=71) {
   			dragOffsetX = (x-148)%(71+5);
   			dragOffsetY = y-150;
   			return ((x-148)/(71+5))+4;
   		}
         else if (x>=381 && x<=381+71) {
            dragOffsetX = x-381;
            dragOffsetY = y-150;
            return 7;
         }
		}
      // Three 20-pixel buttons spaced 25 apart: y 350 gives a=1, knock, while y 346 leaves 21 and
      // falls in the gap.
      if (x>=440 && x<=540 && y>=325 && y<=395 && (y-325)%25<=20) {
      	int a = (y-325)/25;
			// A disabled pass button returns 0, so no pass packet goes out.
			if (a==0 && ((options&8)==0||knockerpos>0||(state[mySeat-1]&1)>0)) return 0;
      	else return 8+a;
      }
   	return 0;
   }


   /**
    * Six seats use rows 0..4 with thumbnails and row 5, the own seat, with large cards; five seats
    * use row 6 instead of rows 0 and 1.
    */
   void draw6(Graphics g, Canvas parent) {
      int h;

      // table cards
		for (h=0;h<3;h++) {
			if (pos[h]>=0)
				g.drawImage(dImages[pos[h]],148+(71+5)*h,135,parent);
			else {
				emptyHand(g,148+(71+5)*h,135, cardSize[1][3],cardSize[1][4]);
			}
		}
      if (handcard==-1) { // Take card area
      	emptyHand(g,381, 135, cardSize[1][3],cardSize[1][4]);
      }	else
      	g.drawImage(dImages[handcard], 381, 135, parent);

      Font f = g.getFont();
      Font f2 = new Font(f.getName(),Font.BOLD,f.getSize());

      int j2;
      if (mySeat!=0) {
			j2 = mySeat-1;
			for (int i=0;i<numPlayers-1;i++) {
				do {j2 = (j2-1+MAX_SEATS) % MAX_SEATS;} while (!isActivePartnerPos(j2));   // Seat in use
         }
      } else j2 = 0;

      // The same backward start as in draw4 puts the own seat on row 5, the last row drawn.
      if (numPlayers==6) {
			outputLocationData(playerLayout6,g,parent,j2,f2,0,0,dThumbs);
			do {j2 = (j2+1) % MAX_SEATS;} while (!isActivePartnerPos(j2));
			outputLocationData(playerLayout6,g,parent,j2,f2,1,0,dThumbs);
			do {j2 = (j2+1) % MAX_SEATS;} while (!isActivePartnerPos(j2));
      } else {
			outputLocationData(playerLayout6,g,parent,j2,f2,6,0,dThumbs);
			do {j2 = (j2+1) % MAX_SEATS;} while (!isActivePartnerPos(j2));
      }
		for (h = 2; h<5; h++) {
			outputLocationData(playerLayout6,g,parent,j2,f2,h,0,dThumbs);
			do {j2 = (j2+1) % MAX_SEATS;} while (!isActivePartnerPos(j2));
      }
		outputLocationData(playerLayout6,g,parent,j2,f2,5,1,dImages);

	 	if (mySeat>0) {
			drawButton(g,405,310,80,20,true);
			drawButton(g,405,340,80,20,true);
			drawButton(g,405,370,80,20,true);
			Color t1,t2;
			if ((options&8)>0 && mySeat==currentSeat && knockerpos==0 && (state[mySeat-1]&1)==0) t1 = Color.white; else t1 = Color.gray;
			drawCenteredShadowedText(g,text[18],445,338-15,1,1,Color.black,t1);
			if (mySeat==currentSeat) t2 = Color.white; else t2 = Color.gray;
			drawCenteredShadowedText(g,text[19],445,368-15,1,1,Color.black,t2);
			drawCenteredShadowedText(g,text[20],445,398-15,1,1,Color.black,t2);
			}
      // Move drawn card
      if (phase==2 && drawnCard != 0)
      	g.drawImage(dImages[drawnCard],dragX-dragOffsetX,dragY-dragOffsetY,parent);
   }

   /**
    * Uses the same codes as hitTest4, with the own cards at y 281 spaced 76 and the table at y
    * 135. Buttons are 30 apart, so y 340..360 is knock and 370..390 exchange all.
    */
   int hitTest6(int x, int y) {
   	if (y>=281 && y<=281+96) {
   		if (x>=170 && x<=393 && ((x-170)%76)<=71) {
   			dragOffsetX = (x-170)%(71+5);
   			dragOffsetY = y-281;
   			return ((x-170)/(71+5))+1;
   		}
   	}
   	if (y>=135 && y<=135+96) {
   		if (x>=148 && x<=371 && ((x-148)%(71+5))<=71) {
   			dragOffsetX = (x-148)%(71+5);
   			dragOffsetY = y-135;
   			return ((x-148)/(71+5))+4;
   		}
         else if (x>=381 && x<=452) {
            dragOffsetX = x-381;
            dragOffsetY = y-135;
            return 7;
         }
		}
	   if (x>=405 && x<=485 && y>=310 && y<=390 && (y-310)%30<=20) {
   		int a = (y-310)/30;
			if (a==0 && ((options&8)==0||knockerpos>0||(state[mySeat-1]&1)>0)) return 0;
      	else return 8+a;
      }
   	return 0;
   }

   /**
    * Seven to nine seats, all drawn with thumbnails. Row 9 of playerLayout9 supplies only the
    * table position; table cards are 52 apart and the hand spot sits 161 to the right.
    */
   void draw9(Graphics g, Canvas parent) {
      int h;

      // table cards
      for (h=0;h<3;h++) {
      	if (pos[h]>=0)
      		g.drawImage(dThumbs[pos[h]],playerLayout9[9][2]+52*h,playerLayout9[9][3],parent);
      	else emptyHand(g,playerLayout9[9][2]+52*h,playerLayout9[9][3],cardSize[0][3], cardSize[0][4]);
      }
      if (handcard==-1)
      	emptyHand(g,playerLayout9[9][2]+156+5,playerLayout9[9][3],cardSize[0][3], cardSize[0][4]);
      else g.drawImage(dThumbs[handcard],playerLayout9[9][2]+156+5,playerLayout9[9][3],parent); // Take card area

      Font f = g.getFont();
      Font f2 = new Font(f.getName(),Font.BOLD,f.getSize());
		int j2;

      if (mySeat!=0) {
			j2 = mySeat-1;
			for (int i=0;i<numPlayers-1;i++) {
				do {j2 = (j2-1+MAX_SEATS) % MAX_SEATS;} while (!isActivePartnerPos(j2));   // Seat in use
         }
      } else j2 = 0;

		// Eight or fewer players skip row 4, and seven players also skip row 7, so the own seat
		// still lands on row 8: seven players use rows 0..3, 5, 6 and 8.
		for (h = 0; h<9; h++) {
			if (numPlayers<=8 && h==4) h++;
			if (numPlayers==7 && h==7) h++;
			outputLocationData(playerLayout9,g,parent,j2,f2,h,0,dThumbs);
			do {j2 = (j2+1) % MAX_SEATS;} while (!isActivePartnerPos(j2));   // Seat in use
      }

      // Exchange all sits to the right of pass rather than below knock, which is why hitTest9
      // tests it separately.
      if (mySeat>0) {
			drawButton(g,395,340,80,20,true);
			drawButton(g,395,370,80,20,true);
			drawButton(g,495,340,80,20,true);
			Color t1,t2;
			if ((options&8)>0 && mySeat==currentSeat && knockerpos==0 && (state[mySeat-1]&1)==0) t1 = Color.white; else t1 = Color.gray;
			drawCenteredShadowedText(g,text[18],435,353,1,1,Color.black,t1);
			if (mySeat==currentSeat) t2 = Color.white; else t2 = Color.gray;
			drawCenteredShadowedText(g,text[19],435,383,1,1,Color.black,t2);
			drawCenteredShadowedText(g,text[20],535,353,1,1,Color.black,t2);
      }

      // Move drawn card
      if (phase==2 && drawnCard != 0)
      	g.drawImage(dImages[drawnCard],dragX-dragOffsetX,dragY-dragOffsetY,parent);
   }

   /**
    * Thumbnail geometry: slots 47 wide at a pitch of 52, own cards at y 316..380, table at y
    * 212..276 and the hand spot at x 359..406.
    */
   int hitTest9(int x, int y) {
   	if (y>=316 && y<=380) {
   		if (x>=226 && x<=377 && ((x-226)%52)<=47) {
   			dragOffsetX = (x-226)%52;
   			dragOffsetY = y-316;
   			return ((x-226)/52)+1;
   		}
   	}
   	if (y>=212 && y<=276) {
   		if (x>=198 && x<=349 && ((x-198)%52)<=47) {
   			dragOffsetX = (x-198)%52;
   			dragOffsetY = y-212;
   			return ((x-198)/52)+4;
   		}
         else if (x>=359 && x<=406) {
            dragOffsetX = x-359;
            dragOffsetY = y-212;
            return 7;
         }
		}
	   if (x>=395 && x<=475) {
         if (y>=340 && y<=360) {
				if ((options&8)==0||knockerpos>0||(state[mySeat-1]&1)>0) return 0;
      		else return 8;
         }
			if (y>=370 && y<=390) return 9;
      }
      // Exchange all returns 10, which onMouseMove maps to code 3.
      if (x>=495 && x<=575 && y>=340 && y<=360) return 10;
   	return 0;
   }

   /**
    * n=1 delivers the 36 card faces and n=2 the nine UI images, matching the last argument of the
    * two startLoadingWithPrefix calls. Only when both have arrived does doConversions build the
    * derived images; until then paintContent shows the loading screen.
    */
   public synchronized void setImages(Image[] a, int n) {
   	if (n==1) {
   		dImages = a;
   	} else if (n==2) {
        	dUI = a;
   	}
   	if (dUI!=null && dImages!=null) {
   		doConversions();
      }
   	repaint();
   }

   // prepare images: card frames, rotated cards, thumbnails and chips
   void doConversions() {
      MediaTracker t = new MediaTracker(getCanvas());
   	Image[] orig = dImages;
      dImages = new Image[37+37];
      Color rand = new Color(17,119,71);
   	for (int i=0; i<37;i++) {
   		dImages[i] = getImage(71,96);
   		Graphics gc = dImages[i].getGraphics();
   		if (i!=0) gc.drawImage(orig[i-1],0,0,null);
   		else gc.drawImage(dUI[0],0,0,null); // cardback
   		// Two pixels at each corner are painted in a table green so the corners look cut.
   		gc.setColor(rand); // Edges
         gc.drawLine(0,0,1,0);
         gc.drawLine(0,0,0,1);
         gc.drawLine(71-1,96-1,71-2,96-1);
         gc.drawLine(71-1,96-1,71-1,96-2);
         gc.drawLine(0,96-1,1,96-1);
         gc.drawLine(0,96-1,0,96-2);
         gc.drawLine(71-1,0,71-2,0);
         gc.drawLine(71-1,0,71-1,1);

   		gc.dispose();
   	}
   	for (int i=0;i<37;i++) {
   		dImages[37+i] = convertFlip(dImages[i]);
   	}
   	dChips = new Image[4];
   	dChips[0] = dUI[2];
   	dChips[2] = dUI[6];
   	dChips[1] = dUI[2].getScaledInstance(64,51,Image.SCALE_SMOOTH);
   	// Scaled images load asynchronously; registering them lets waitForAll block until they are
   	// complete. IDs 101 and 102 stay apart from the thumbnail IDs 0..73.
   	t.addImage(dChips[1],101);
   	dChips[3] = dUI[6].getScaledInstance(64,51,Image.SCALE_SMOOTH);
   	t.addImage(dChips[3],102);

   	dThumbs = new Image[74];
   	for (int i=0;i<74;i++) {
   		if (i<37)
   			dThumbs[i] = dImages[i].getScaledInstance(47,64,Image.SCALE_SMOOTH);
   		else dThumbs[i] = dImages[i].getScaledInstance(64,47,Image.SCALE_SMOOTH);
   		t.addImage(dThumbs[i],i);
   	}
   	try {
         t.waitForAll();
   	} catch (InterruptedException e) {
   		showMessage("C23: Interrupted");
   	}
   	dImages[0] = dUI[0]; // Kartenrueckseite, cardback
   	for (int i=1;i<37;i++)
   		dImages[i] = orig[i-1];
      System.gc();
   }

   // rotate a card by 90 degrees for the sideways seats
   Image convertFlip(Image in) {
      // Pixel (j,i) of a w x h image moves to column i, row w-1-j of an h x w image, a quarter
      // turn counter-clockwise, so a 71x96 card becomes 96x71. Returns null when grabbing is
      // interrupted or aborted.
      int w = in.getWidth(null), h=in.getHeight(null);
      int[] pixbuf = new int[w*h];
      PixelGrabber pg = new PixelGrabber(in, 0,0, w,h, pixbuf, 0,w);
      try {
         pg.grabPixels();
      } catch (InterruptedException e) {
         return null;
      }
      if ((pg.getStatus()&ImageObserver.ABORT)!=0) return null;
      int[] reversebuf = new int[w*h];
      for (int i=0;i<h;i++) {
      	for (int j=0;j<w;j++) {
      		reversebuf[(w-j-1)*h+i] = pixbuf[i*w+j];
      	}
      }
      MemoryImageSource src;
      src = new MemoryImageSource(h,w,reversebuf,0,h);
      src.setAnimated(false);
      return createImage(src);
   }

   /**
    * Runs one animation step. When a result packet waits in key and nothing else is animating, it
    * then starts result animation 7 with the timer polling. Always returns true; flushMessages
    * calls it in a loop.
    */
   public synchronized boolean accepts(int n, int m) {
   	check();
      if (key!=null) {
      	if (activity == 0) {
      		activity = 7;
	      	progress = 0;
	      	timer.resumePolling(); }
      }
   	return true;
   }

   // seat index of the n-th active player
   int index(int n) {
   	int i=0;
   	int j=0;
   	while (true) {
   		if (isActivePartnerPos(j)) {
   			if (i==n) break;
   			i++;
   		}
   		j++;
   	}
   	return j;
   }

   // one step of the current card animation
   synchronized void check() {
   	if (activity == 1) { // deal the first hands
   		int lastPos,index;
	      while (true) {
	      	// progress walks through (numPlayers+1)*3 steps: one card per player plus one table
	      	// card in each of three rounds. With 3 players, steps 0..3 deal slot 0 and steps 4..7
	      	// slot 1; a target without lives is skipped within the same call.
	      	lastPos = progress/(numPlayers+1);
	      	index = progress%(numPlayers+1);
	      	if (index!=numPlayers)
	      		index = (index+dealerSeat)%numPlayers; // Anhaelt, bei wem loszulegen
         	if (index==numPlayers || lives[index(index)]!=0) break;
         	progress++;
         }
      	if (index!=numPlayers) { // one card to a seat
      		// Only the own seat sees faces, taken from newHand. Every other seat gets 0, the card
      		// back.
      		if (index(index)==mySeat-1) krpos[index(index)][lastPos] = newHand[lastPos];
      		else krpos[index(index)][lastPos] = 0;
			} else { // one card to the table
	         // Table cards are dealt face down.
	         pos[lastPos] = 0;
			}
			progress ++;
	   	// After the last step the dealer decides on the first hand (phase 1).
	   	if (progress>=(numPlayers+1)*3) { // 3 Karten
	   		progress = 0;
	   		activity = 0;
	   		timer.pause();
	   		phase = 1; } // dealer decides on the first hand
	   	repaint();
	   	return;
   	}
   	if (activity == 2) { // first hand goes to the table, dealer gets new cards
      	// Steps 0..2 clear one table slot and the dealer's matching slot and show a back on the
      	// hand spot. Steps 3..5 refill slots 2, 1, 0 from newTable and newHand, and step 5 clears the
      	// hand spot.
      	if (progress<3) {
      		// handcard 0 shows a back on the hand spot while the dealer's cards move.
      		handcard = 0;
      		pos[progress] = -1; // empty card
         	krpos[dealerSeat-1][progress] = -1;  // empty field
         	progress++;
         	repaint(); return; }
      	if (progress<6) {
         	pos[5-progress] = newTable[5-progress];
         	if (dealerSeat==mySeat) krpos[dealerSeat-1][5-progress] = newHand[5-progress];
         	else krpos[dealerSeat-1][5-progress] = 0;
         	if (progress==5) handcard = -1;
         	progress++;
	      	repaint();
	      	// On the sixth call progress reaches 6 and execution falls through to finish within
	      	// the same call.
	      	if (progress!=6) return;
   	   }
      	phase = 2;
   		progress = 0;
   		activity = 0;
   		timer.pause();
		   repaint();
		   return;
   	}
   	if (activity == 3) {
      	// first hand kept, show the table cards
         pos[progress] = newTable[progress];
         progress++;
         repaint();
         if (progress!=3) return;
   		phase = 2;
   		progress = 0;
   		activity = 0;
   		timer.pause();
   		return;
   	}
   	if (activity ==4) {
   		// another player swaps one card with the table
   		switch(progress) {
   			// Step 0 empties the seat's slot and shows newHand[0] on the hand spot. Step 1 gives
   			// the seat a back and empties the table slot. Step 2 lays the hand-spot card on that
   			// table slot.
   			case 0:	krpos[currentSeat-1][handPos-1] = -1;
   							handcard = newHand[0]; break;
   			case 1:  krpos[currentSeat-1][handPos-1] = 0;
   							pos[tablePos-1] = -1; break;
   			case 2: 	pos[tablePos-1] = handcard; handcard = -1; break;
   		}
   		progress++;
   		repaint();
   		if (progress!=3) return;
   		// The turn moves only when the animation ends.
   		currentSeat = nextSeat;
   		progress = 0;
   		activity = 0;
   		timer.pause();
   		return;
   	}
   	if (activity ==5) {
   		// a player exchanges all three cards with the table
   		if (progress<3) {
   			// newHand keeps the old table cards so that steps 3..5 can hand them to the seat.
   			newHand[progress] = pos[progress];
   			krpos[currentSeat-1][progress] = -1;
   			pos[progress] = -1;
   		}
   		if (progress>=3) {
	   		if (currentSeat==mySeat) krpos[currentSeat-1][progress-3] = newHand[progress-3];
	   		else krpos[currentSeat-1][progress-3] = 0;
	   		pos[progress-3] = newTable[progress-3];
   		}
	   	progress++;
	   	repaint();
	   	if (progress<6) return;
	   	currentSeat = nextSeat;
   		progress =0;
   		activity = 0;
   		timer.pause();
         return;
      }
   	if (activity ==6) { // new table cards
	   	if (progress<3) {
	   		pos[progress]=-1;
	   	} else {
	   		this.pos[progress-3]=newTable[progress-3];
	   	}
	   	progress++;
	   	repaint();
	   	if (progress<6) return;
	   	currentSeat = nextSeat;
   		progress =0;
   		activity = 0;
   		timer.pause();
	      return;
   	}
   	if (activity ==7) {
   		// reveal all hands and settle the round
         if (progress == 0) {
         	// key holds classicflag in byte 0, then three cards for each active seat in index()
         	// order, then the 1-based seat numbers of the payers.
         	classicflag = toUnsigned(key[0]);
         	// payersStart is where the list of paying seats starts. Example: 3 players and 2 listed seats
         	// give key.length 12 and payersStart 10, and payerLines[0] becomes "A und B" plus text[28].
         	int payersStart = 1+numPlayers*3;
	         if (payersStart!=key.length) {
	         	int i = 0;
	         	payers = new Vector();
	         	while (i+payersStart<key.length) {
	         		payers.addElement(new Integer(toUnsigned(key[i+payersStart])));
	         		// Names go four to a line in payerLines. The separator after a name stays on
	         		// that name's line, and text[30] comes before the last name.
	         		if (payerLines[i/4]==null) payerLines[i/4] = new String();
	         		payerLines[i/4] += imageNames[toUnsigned(key[i+payersStart])-1];
	         		i++;
	         		if (i+payersStart<key.length-1) payerLines[(i-1)/4] += ", ";
	         		if (i+payersStart==key.length-1) payerLines[(i-1)/4] += text[30];
	         	}
					// A single payer takes the singular text[29]; several take the plural text[28]
					// at line i/4, which is the names' own line for up to three payers.
					if (i==1) payerLines[0] += text[29];
				   else {
				   	if (payerLines[i/4]==null) payerLines[i/4] = new String();
	         		payerLines[i/4] += text[28];
	         	}
	         } else {
	         	// Without a payer list, every seat except the one classicflag names pays.
	         	payerLines[0] = text[27]+imageNames[(classicflag>>4)-1];
	         	payerLines[1] = text[28];
	         	payerLines[2] = null;
	         }
         }
      	repaint();
      	if (progress<3) {
      		for (int i=0;i<numPlayers;i++) {
      			// Reveals card slot number progress of every active seat; a seat without lives
      			// that sent 0 shows an empty slot instead of a back.
      			krpos[index(i)][progress] = toUnsigned(key[1+i*3+progress]);
      			if (lives[index(i)]==0 && krpos[index(i)][progress]==0) krpos[index(i)][progress]=-1;
      		}
	   		progress++;
	   		return;
         }
         if (progress==3) {
         	// Each loser gives up one life.
         	if (payers == null)
         		for (int i=0;i<MAX_SEATS;i++) {
	         		if (lives[i]>0 && i!=classicflag/16-1) lives[i]--;
            	} else {
            		for (int i=0;i<payers.size();i++)
            			lives[((Integer)payers.elementAt(i)).intValue()-1]--;
            	}
               int count=0;
               int restmitspieler=0;
               for (int i=0;i<MAX_SEATS;i++) {           // players still in the game
                  if (lives[i]>0) {count++;restmitspieler=i;}
               }
               if (count == 1) showMessage("* "+imageNames[restmitspieler]+text[32]);
               if (count == 0) showMessage(text[33]);
               // When exactly one seat keeps lives it wins a pot of 30 per player: 4 players add
               // 120, shown as 1,20.
               if (count==1) score[restmitspieler]+=numPlayers*30;  // winner gets the pot
         }
      	// Steps 4 and 5 only pause before the result shows.
      	progress ++;
   		if (progress<6) return;
   		// Clearing key keeps accepts() from starting the result again, and doBids false brings up
   		// the paying dialog.
   		key = null;
   		doBids = false;
   		phase = 3;
   		activity = 0;
   		progress = 0;
   		timer.pause();
   		return;
   	}
   	// With no activity, or an unknown one, the timer is simply stopped.
   	progress = 0;
   	activity = 0;
   	timer.pause();
   	repaint();
   }

   /**
    * Sets up the German texts, a new polling thread and a full reset, then starts loading nine UI
    * images as set 2 and 36 card faces as set 1. The thread is started paused.
    */
   public int getDefaultValue() {
   	initcolors();
   	text = othertext;
   	imageLoadProgress = dataLoadProgress = 0;
   	dUI= null;
   	dImages = null;
   	mySeat = 0;
   	activity = 0;
   	timer = new PollingThread(this,1,250);
   	cancelGame(true);
      String[] cards = new String[36];
      for (int i=0;i<36;i++) {
      	// i 0..3 give entries 5, 18, 31 and 44 and i 4 gives 6, so successive cards cycle through
      	// four groups spaced 13 apart before moving to the next entry.
      	cards[i] = GamePanel.cardImageFiles[5+13*(i%4)+i/4];
      }
   	startLoadingWithPrefix("schnauzen/",new String[]{"cardback.gif", "kurven.gif","blase.gif","klopfen2.gif","hg.jpg","cards.gif",
      "blase3.gif", "logo.gif", "hg-orig.jpg" },9,2);
      startLoadingWithPrefix("karten2/",cards, 36, 1);
      timer.pause();
      timer.start();
   	return 0;
   }

   /**
    * Stores the count reported for kind 1 or 2; their sum drives the loading bar in paintContent.
    */
   public void onResize(int kind, int loaded) {
   	switch (kind) {
   		case 1: imageLoadProgress = loaded; break;
   		case 2: dataLoadProgress = loaded; break;
   	}
   	repaint();
   }

   // restore the game status sent by the server
   public int parsePacket(byte a[], int len) {
   	// The reset wipes every seat first, so fields missing from the packet stay at their cleared
   	// values.
   	cancelGame(true);
   	try {
   		// Status layout: gameState, phase, currentSeat, dealerSeat, knockerpos, 3 table cards, 3
   		// own cards, 9 lives, 9 two-byte scores, 9 states, 2 option bytes, classicflag. 27 hand
   		// bytes follow only when classicflag is nonzero.
   		int h=0;
   		gameState = toUnsigned(a[h++]);
   		phase = toUnsigned(a[h++]);
   		currentSeat = toUnsigned(a[h++]);
   		dealerSeat = toUnsigned(a[h++]);
   		knockerpos = toUnsigned(a[h++]);
   		for (int i=0;i<3;i++) {
   			// Before the deal (phase 0) the table bytes are skipped and the slots stay empty.
   			if (phase!=0)
   				pos[i] = toUnsigned(a[h++]);
   			else {pos[i] = -1; h++;}
   		}
   		if (mySeat>0) for (int i=0;i<3;i++) {
  				krpos[mySeat-1][i] = toUnsigned(a[h++]);
  				// A 0 byte means no card and becomes -1, the empty slot.
  				if (krpos[mySeat-1][i]==0) krpos[mySeat-1][i]--;
   		}
  		else h+=3;
   		for (int i=0;i<MAX_SEATS;i++) lives[i] = toUnsigned(a[h++]);
   		// Each score is two bytes, high byte first, offset by 10000 and scaled by 10: bytes 0x27
   		// 0x24 give 10020, which is score 200, shown as 2,00.
   		for (int i=0;i<MAX_SEATS;i++) score[i] = ((toUnsigned(a[h++])<<8)+toUnsigned(a[h++])-10000)*10;
   		for (int i=0;i<MAX_SEATS;i++) state[i] = toUnsigned(a[h++]);
   		options = (toUnsigned(a[h++])<<8)+toUnsigned(a[h++]);
   		classicflag = toUnsigned(a[h++]);
   		if (classicflag>0) {
   			// round finished, all hands are open
	   		for (int j=0;j<MAX_SEATS;j++) {
	   			for (int i=0;i<3;i++) {
		   			krpos[j][i] = toUnsigned(a[h++]);
		   			if (krpos[j][i]==0) krpos[j][i]--;
         		}
      		}
	         int naktive=0;
	         for (int i=0;i<MAX_SEATS;i++) {
	         	if (lives[i]>0) naktive++;
	         }
	         // If at most one seat still has lives the game is over, and the standings show
	         // instead of the paying dialog.
	         if (naktive<=1) {
	         	doBids = false;
	         	resultDisplayed = true;
	         }
   		}
			else if (phase>0) for (int j=0;j<MAX_SEATS;j++) {
	   			if (lives[j]>0&&j!=mySeat-1) for (int i=0;i<3;i++) {
		   			krpos[j][i] = 0;
         	}
      	}
   		// onTick recounts numPlayers from the seats.
   		onTick(numPlayers);
   	} catch (Exception e) {
   		// Reading past the end of a short packet lands here with the partial state kept.
   		showMessage("# Spielstatus: zu wenig Daten\n");
   	}
   	repaint();
   	return 0;
   }

   /**
    * Full reset to a watcher with no players.
    */
   public void onResume() {
   	cancelGame(true);
   	mySeat = 0;
   	numPlayers = 0;
   	repaint();
   }

   public void updateState(int seat) {
   	// Animations are finished before the own seat changes, since check() tests mySeat to decide
   	// which cards show faces.
   	if (timer!=null) flushMessages();
   	mySeat = seat;
   	System.out.println("Platz: "+seat);
   	if (seat==0) waiting = false; // Activate input
   	repaint();
   }
   public void  onTick(int players) {
   	// A seat counts when isActivePartnerPos accepts it.
   	numPlayers = 0;
   	for (int i=0;i<MAX_SEATS;i++) {
   		if (isActivePartnerPos(i)) numPlayers++;
   	}
   	repaint();
	}

   // update GUI
   public synchronized void paintContent(Graphics g, Canvas parent) {
   	if (dUI==null || dImages==null) {
         g.setColor(tableColor);
         g.fillRect(0,0,600,400);
         g.setColor(Color.white);
         g.drawString("Spieldaten werden geladen, bitte etwas Geduld",20,20);
         g.drawString("Please wait while loading game data",20,50);
         // The bar is scaled so that a combined count of 59 fills all 398 pixels.
         int rest = Math.round((imageLoadProgress+dataLoadProgress)*398f/59f);
         g.setColor(Color.red);
         g.fillRect(101,301,rest,19);
         g.setColor(Color.white);
         g.drawRect(100,300,400,20);
         return;
   	}

   	// clear
   	if (phase == 0) g.drawImage(dUI[8],0,0,parent);
   	else g.drawImage(dUI[4],0,0,parent);
   	// settings
   	if (phase == 0) {
   		outputOptions(g,parent);
   		return;
   	}
   	// game surface
		if (numPlayers>0) {
			// Up to 4 players use the large layout, 5 or 6 the mixed one and more the thumbnail
			// layout; onMouseMove and onMouseUp pick their hit test with the same thresholds.
			if (numPlayers<=4) draw4(g,parent);
			else if (numPlayers<=6) draw6(g,parent);
			else draw9(g,parent);
		}
      // dealer decides on the first hand
      Font f = g.getFont();
      Font f2 = new Font(f.getName(),Font.PLAIN, f.getSize()+2);
      // Dialog for the dealer's choice; onMouseMove tests its Yes and No buttons at x 230..280 and
      // 320..370, y 220..240.
      if (phase==1 && mySeat==dealerSeat) {
      	mark(g,135-18,150);
      	g.setFont(f2);
      	drawCenteredShadowedText(g,text[14],150+150,135+0,1,1,Color.black,Color.white);
      	g.setFont(f);
      	drawCenteredShadowedText(g,text[15],150+150,190,1,1,Color.black,Color.white);
      	drawButton(g,230,220,50,20,true);
         drawCenteredShadowedText(g,text[16],254,220+13,1,1,Color.black,Color.white);
         drawButton(g,230+90,220,50,20,true);
         drawCenteredShadowedText(g,text[17],344,220+13,1,1,Color.black,Color.white);
      }
      // result of a round, or the standings
      if (classicflag>0 && activity==0 || numPlayers==0) {
      	g.setFont(f);
      	// Show who has to pay
      	if (!doBids && !resultDisplayed && numPlayers>0) {
      		mark(g,135-18,150);
	      	drawCenteredShadowedText(g, text[26], 150+150, 135, 1, 1, Color.black,Color.white);
	      	for (int i=0;i<3;i++)
	      		if (payerLines[i]!=null)
	         	drawCenteredShadowedText(g, payerLines[i], 150+150, 170+i*15, 1, 1, Color.black,Color.white);
         	// The OK button (x 280..320, y 220..240) is handled at the top of onMouseMove.
         	drawButton(g,280,220,40,20,true);
	      	drawCenteredShadowedText(g, text[31], 150+150, 220+13, 1, 1, Color.black,Color.white);
      	}
      	if ((!doBids && resultDisplayed) || numPlayers==0) {
      		int boxHeight=150;
      		// The box grows 20 pixels per player above four and is centred on y 190: seven players
      		// give height 210 and top 85. With no players, all nine seats are listed in a box 250
      		// high.
      		if (numPlayers>4) boxHeight+= (numPlayers-4)*20;
      		if (numPlayers==0) boxHeight=250;
      		mark(g,190-boxHeight/2,boxHeight);
	      	drawCenteredShadowedText(g, text[34], 150+150, 190-boxHeight/2+18, 1, 1, Color.black,Color.white);
	      	if (numPlayers>0) for (int i=0;i<numPlayers;i++) {
	      		g.setColor(savedColors[index(i)]);
	      		g.drawString(""+(index(i)+1)+". "+imageNames[index(i)],190,190-boxHeight/2+50+20*i);
	      		// Scores in hundredths are printed with a comma and two decimals: -1050 prints as
	      		// -10,50.
	      		g.drawString((score[index(i)]<0?"-":"")+(Math.abs(score[index(i)])/100)+","+(Math.abs(score[index(i)])%100/10)+(Math.abs(score[index(i)])%10)+" teuro",150+150+60,190-boxHeight/2+50+20*i);
	      	} else for (int i=0;i<MAX_SEATS;i++) {
	      		g.setColor(savedColors[i]);
	      		g.drawString(""+(i+1)+". "+imageNames[i],190,190-boxHeight/2+50+20*i);
	      		g.drawString((score[i]<0?"-":"")+(Math.abs(score[i])/100)+","+(Math.abs(score[i])%100/10)+(Math.abs(score[i])%10)+" teuro",150+150+60,190-boxHeight/2+50+20*i);
	      	}
      	}
     	}
   }


   public synchronized void onClick(int x, int y, int button) {
   	// While a card is held, it follows the pointer through dragX and dragY.
   	if (drawnCard>0) {
   		dragX = x; dragY = y;
   		repaint();
   	}
   }


   public synchronized void onMouseUp(int x, int y, int button) {
   	if (drawnCard==0) return; // no card currently dragged
   	// The drop target comes from the same hit test used at pickup; the card ends on the target or
   	// goes back to its source.
   	int hit;
   	if (numPlayers<=4) hit=hitTest4(x, y);
   	else if (numPlayers<=6) hit=hitTest6(x, y);
   	else hit=hitTest9(x, y);
   	// dropped into the hand
		if (hit>=1 && hit<=3) {
			// A swap needs an empty own slot, a card on the hand spot and a dragged table card
			// (codes 4..6). Example: after own slot 2 was laid on the hand spot, dropping table
			// code 5 on slot 2 sends {2, 2, 2}, and the hand-spot card takes table slot 2.
			if (krpos[mySeat-1][hit-1]==-1 && handcard!=-1 && droppedCard>3 && droppedCard<7) {
				// table card dropped into the free hand slot: swap it
				byte[] out = new byte[3];
				out[0]=2;
				out[1]=(byte)hit;
				out[2]=(byte)(droppedCard-3);
				// The own move is applied here at once, so action 2 for the own seat in onMessage
				// only moves the turn.
				sendPacket(65541,out,out.length);
				krpos[mySeat-1][hit-1] = drawnCard;
				pos[droppedCard-4] = handcard;
				handcard = -1;
				droppedCard = drawnCard = 0;
				repaint();
				waiting = true;
				return;
			}
         else if (droppedCard==7 && krpos[mySeat-1][hit-1]==-1) {
            krpos[mySeat-1][hit-1] = drawnCard;
            drawnCard = droppedCard = 0;
            repaint();
            return;
         }
      }
      // Any dragged card may be laid on an empty hand spot.
      if (hit==7 && handcard==-1) { // Drop card in right hand.
      	handcard = drawnCard;
      	drawnCard = droppedCard = 0;
         repaint();
         return;
      }
      // illegal, return
      if (droppedCard<4) krpos[mySeat-1][droppedCard-1] = drawnCard;
      else if (droppedCard<7) pos[droppedCard-4] = drawnCard;
      else handcard = drawnCard;
      drawnCard = droppedCard = 0;
   	repaint(); // No action.
   }

   boolean isActivePartnerPos(int i) {
   	try {
	   	// A seat stays active while it has a name or lives left, so a player who left mid-round
	   	// keeps the seat until onUpdate(). Indices outside the array count as inactive.
	   	if ((imageNames[i] != null && imageNames[i].length()>0) || lives[i]>0) return true;
	   } catch (Exception e) {
	   	return false;
	   }
	   return false;
   }


   // card being dragged
   int drawnCard;
   /**
    * Handles pointer input in this order: OK on the paying dialog, the options screen, the
    * dealer's choice and, in phase 2, card pickup and the three buttons. Animations are finished
    * first so that hits see final card positions.
    */
   public synchronized void onMouseMove(int x, int y, int button) {
   	int hit;
   	flushMessages();
   	if (!doBids && !resultDisplayed && classicflag>0 && x>=280 && x<=320 && y>=220 && y<=240) {
      	// Ok on the paying dialog
      	int count = 0;
      	for (int i=0;i<MAX_SEATS;i++)
      		if (lives[i]!=0) count++;
      	// With at most one seat left, the standings follow; otherwise doBids true hides the dialog
      	// until the next result.
      	if (count<=1) resultDisplayed = true;
      	else		doBids = true;
      	repaint();
      	return;
      }
   	if (phase == 0) {
   		if (checkOptions(x,y)) return;
   	}
      // From here on, only the seated player whose turn it is and who is not waiting for a reply
      // can act.
      if (mySeat==0 || waiting || mySeat!=currentSeat) return;

      if (phase == 1 && mySeat==dealerSeat && y>=220 && y<=240) {
			byte[] out = null;
			// Yes (keep the first hand) sends 0 and No sends 1; 65540 later reports the choice in
			// a[4], where 1 replaces the dealer's cards.
			if (x>=230 && x<=280) {
				out = new byte[1]; out[0] = 0; }
			if (x>=230+90 && x<=280+90) {
				out = new byte[1]; out[0] = 1; }
   		if (out!=null) {
	   		sendPacket(65538,out, 1);
	   		waiting = true;
	   	}
			return;
      }
      if (phase!=2) return;
      if (numPlayers<=4) hit=hitTest4(x, y);
   	else if (numPlayers<=6) hit=hitTest6(x, y);
   	else hit=hitTest9(x, y);
      if (hit==0) return;
     	// Only face cards (values above 0) of the own hand can be lifted. The source is emptied
     	// and remembered in droppedCard for the return in onMouseUp.
     	if (hit<=3 && krpos[mySeat-1][hit-1]>0) { // pick up a card from the hand
	     	drawnCard = krpos[mySeat-1][hit-1];
	     	droppedCard = hit;
         dragX = x;
         dragY = y;
	     	krpos[mySeat-1][hit-1] = -1;
	     	repaint();
	     	return;
     	} else if (hit>=4 && hit<=6 && pos[hit-4]!=-1) {
         	drawnCard = pos[hit-4];
         	droppedCard = hit;
         	dragX = x;
         	dragY = y;
         	pos[hit-4] = -1;
         	repaint();
        	return;
      } else if (hit==7 && handcard!=-1) {
      	drawnCard = handcard;
         	droppedCard = hit;
         	dragX = x;
         	dragY = y;
         	handcard = -1;
         	repaint();
        	return;
      }
      if (hit>=8 && hit<=10) {
			byte[] out = new byte[1];
			// The codes sent are 0 pass, 1 knock and 3 exchange all. Code 2 is the single-card
			// swap sent from onMouseUp.
			if (hit==10) hit++;
			out[0] = (byte)(hit-8); // pass, knock, exchange all
			sendPacket(65541,out, 1);
			waiting = true;
      }
   }


   public void onInit() {
   	flushMessages();
   	// Moves gameState from 1 to 3 and unblocks input; any other state is left as it is.
   	if (gameState==1) {
   		gameState = 3;
   		waiting = false; }
   }
   public void onStart() {
   	flushMessages();
   	gameState = 1;
   	// Every named seat starts with four lives.
   	for (int j=0;j<MAX_SEATS;j++) {
      	if (imageNames[j]!=null && imageNames[j].length()>0)
      		lives[j] = 4;
     	}
   }
   public void onPause() {
   	flushMessages();
   	// Lives and score are kept. If the previous game ended with at most one seat alive, every
   	// active seat gets four lives for a new game.
   	cancelGame(false);
   	int count = 0;
   	for (int i=0;i<MAX_SEATS;i++)
   		if (lives[i]>0) count++;
   	if (count<=1)
	   	for (int j=0;j<MAX_SEATS;j++) {
	      	if (this.isActivePartnerPos(j)) {
	      		lives[j] = 4;
	      	}
	     	}
   	gameState = 1;
   	waiting = false;
   }
   public void onUpdate() {
   	flushMessages();
   	gameState = 1;
   	// Removes seats whose name has gone while they still have lives, which isActivePartnerPos kept
   	// active until now.
   	for (int j=0;j<MAX_SEATS;j++) {
   		if (((imageNames[j]==null || imageNames[j].length()==0)) && lives[j]>0) {
            numPlayers--;
   			lives[j] = 0;
   			state[j] = 0;
   			krpos[j][0] = krpos[j][1] = krpos[j][2] = 0;
   			// If the leaving seat was the first knocker, state bit 2 is cleared on all seats and
   			// knocking is open again.
   			if (knockerpos==j+1) {
   				for (int i=0;i<MAX_SEATS;i++)
   					state[i] &= 253;
   				knockerpos = 0;
   			}
   			// The turn moves to the next seat with lives, wrapping 9 to 1. With no seat holding
   			// lives the turn comes back round to this seat.
   			if (currentSeat==j+1)
   				for (int k=0;k<MAX_SEATS;k++) {
   					currentSeat=currentSeat%MAX_SEATS+1;
   					if (lives[currentSeat-1]!=0) break;
   				}
   		}
   	}
   }

   /**
    * Pauses the timer and plays every remaining animation step at once. A result pending in key is
    * started by accepts() and also played to its end.
    */
   synchronized void flushMessages() {
   	timer.pause();
   	while (activity!=0) accepts(1,0);
   	progress = 0;
   }

	void cancelMentions() {
   	for (int j=0;j<MAX_SEATS;j++) {
      	// Keeps state bits 1 and 2 and drops the bubble bits 4 and 8 once the next action arrives.
      	state[j] = state[j] & 3;
     	}
	}

   public synchronized void onMessage(int command, byte[] a, int size) {
   	try {
   	// The result is the only command that does not finish the running animation first. It is kept
   	// in key and started by accepts() once activity returns to 0.
   	if (command!=65543) flushMessages();
   	switch (command) {
         // Stored for later, since the deal and exchange animations read newHand.
         case 65536: // own hand cards
            for (int i=0;i<3;i++) newHand[i] = toUnsigned(a[i]);
            repaint();
            return;
         case 65537: // deal the first hands
            // Phase 11 marks the deal animation; check() sets phase 1 at its end.
            phase = 11;
            dealerSeat = toUnsigned(a[0]);
            currentSeat = dealerSeat;
            activity = 1;
            progress = 0;
            timer.resumePolling();
            repaint();
   			return;
         case 65539:
            for (int i=0;i<3;i++) newHand[i] = toUnsigned(a[i]);
            waiting = false;
            repaint();
            return;
   		case 65540: // table cards after the dealer's choice
   			// a[0..2] are the table cards, a[3] the player to move and a[4] the dealer's choice.
   			currentSeat = toUnsigned(a[3]);
   			for (int i=0;i<3;i++) newTable[i] = toUnsigned(a[i]);
   			phase = 12;
   			progress = 0;
   			// 1 means the first hand was not kept, so the dealer's cards are replaced from newHand.
   			// Otherwise only the table cards are turned up.
   			if (toUnsigned(a[4])==1) {
   				activity = 2;
   			} else  activity = 3;
   			timer.resumePolling();
            repaint();
            return;
   		case 65542: {
   			cancelMentions();
   			// a[0] is the next seat and a[1] the action; any further bytes depend on the action.
   			int action = toUnsigned(a[1]);
            waiting = false;
            switch (action) {
               case 0:
               	// 5 sets bit 4 for the pass bubble and bit 1, which disables pass for this seat
               	// afterwards.
               	state[currentSeat-1] = 5;  // pass
               	if (size>2) { // all passed, new table cards
               		for (int i=0;i<3;i++) newTable[i] = toUnsigned(a[i+2]);
               		nextSeat = toUnsigned(a[0]);
               		progress = 0;
               		activity = 6;
                  	timer.resumePolling();
		                repaint();
               		break;
               	}
               	currentSeat = toUnsigned(a[0]);
               	repaint(); break;
               // 10 sets bubble bit 8 and bit 2, and bit 1 is kept, so a seat that passed still
               // cannot pass.
               case 1: state[currentSeat-1] = 10+(state[currentSeat-1]&1); // knock
               	if (knockerpos==0) knockerpos = currentSeat;
               	currentSeat = toUnsigned(a[0]);
               	repaint(); break;
               case 2: state[currentSeat-1]= state[currentSeat-1]&3; repaint();
               	// swap one card
               	if (currentSeat==mySeat) {
               		currentSeat = toUnsigned(a[0]);
               		break;
               	}
               	nextSeat = toUnsigned(a[0]);
               	handPos = toUnsigned(a[2]);
               	tablePos = toUnsigned(a[3]);
               	newHand[0] = toUnsigned(a[4]);
               	progress = 0;
               	activity = 4;
                  timer.resumePolling();
               	break;
               case 3: state[currentSeat-1]= state[currentSeat-1]&3;
               	// exchange all cards
               	repaint();
	               for (int i=0;i<3;i++) newTable[i] = toUnsigned(a[2+i]);
	               if (currentSeat==mySeat) {
	               	// The own seat receives the former table cards; check() also copies them into
	               	// newHand in steps 0..2.
	               	for (int i=0;i<3;i++) newHand[i] = pos[i];
	               }
                  nextSeat = toUnsigned(a[0]);
	               progress = 0;
	               activity = 5;
               	timer.resumePolling();
                  break;
            }
            break;
   		}
         case 65543: // result of the round
	   		// Stored as a copy in key, which check() reads over six steps.
	   		key = new byte[size]; System.arraycopy(a,0,key,0,size);
	   		if (activity == 0) {
	   			activity = 7;
		      	progress = 0;
		      	timer.resumePolling();
	   		}
	   		break;
		case 65793: // options changed
			// Two bytes, high byte first, the same order checkOptions sends.
			options = (toUnsigned(a[0])<<8)+(toUnsigned(a[1]));
			repaint();
			return;
   	}
   } catch (Exception e) {
   	e.printStackTrace();
   }
   }
   public int getPreferredWidth() {
   	return 400;
   }

   public SchnauzGame() {}

   void initcolors() {
   	// One colour per seat, used for names in the options list, at the table and in the standings.
   	savedColors = new Color[MAX_SEATS];
      savedColors[0]= new Color(255,0,0);
      savedColors[1]= new Color(255,255,0);
      savedColors[2]= new Color(0,255,255);
      savedColors[3]= new Color(255,160,0);
      savedColors[4]= new Color(0,255,0);
      savedColors[5]= new Color(0,0,255);
      savedColors[6]= new Color(0,0,0);
      savedColors[7]= new Color(255,255,255);
      savedColors[8]= new Color(255,0,255);
    }
}
