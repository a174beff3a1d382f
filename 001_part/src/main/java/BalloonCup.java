/*
 * Draws and runs the client side of a two-seat card game: it loads its images, paints the board,
 * both hand rows and the cup chooser, turns mouse and button input into outgoing packets, and
 * applies incoming packets to its fields. parsePacket rebuilds every field from a full snapshot,
 * while onMessage applies single packets; while a card is moving or cards are blinking, onMessage
 * stores packets in pendingMessages as type, length and data triples instead. Those delays are
 * stepped through accepts with ids 1, 2 and 3, the same ids given to the PollingThread objects
 * started in onMessage, and each finished delay calls processPending to replay one stored triple.
 * The packet, mouse and paint methods are synchronized on the instance, and refreshButtons
 * recomputes which buttons show after state changes.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Extends GamePanel and receives button events through actionPerformed; the ButtonBar built in the
 * constructor gets this instance as its first argument.
 */
public class BalloonCup extends GamePanel implements ActionListener {

      // Anzahl Ticks bevor Ablegen der Plaettchen positiv quittiert wird.
      private int delayTicks=0;

      // ausgewaehlte Plaettchen
      private boolean[] selectedCards = new boolean[8];
      // Pokal, der gerade vergeben wird
      private int lastSlot;

      // true waehrend Drag and Drop aktiv
      private boolean dragging = false;
      // Index des Plaettchen das gerade gezogen wird (0...7)
      private int dragCard;
      // relative Position des Mausklicks innerhalb des Plaettchens
      private int dragOffsetX;
      private int dragOffsetY;
      // Position des Plaettchen
      private int dragX;
      /**
       * dragX and dragY hold the dragged card's top-left corner; onClick sets them to the pointer
       * minus the grab offset, so the card keeps its place under the pointer instead of jumping to
       * it.
       */
      private int dragY;
      // Position in die das gezogene Plaettchen abgelegt werden kann
      // ist -1, wenn keine gueltige Position
      private int dropColumn = -1;
      /**
       * 0 is the lower stack row drawn at y 269, 1 the upper row at y 80; onMouseUp sends it as
       * the third byte of packet 65537.
       */
      private int dropSide;

      // zurueckgestellte Datenpakete (Kennung, Laenge, Daten)
      private Vector pendingMessages = new Vector();
      /**
       * Seat 0 or 1 whose turn it is, or NO_PLAYER; set from the snapshot and by packets 65551 and
       * 65552. The drag, exchange and buy paths all compare it with localPlayer.
       */
      private int activePlayer = -1;
      /**
       * Set by onTick. Only rows for seats below this count are painted, and the start button
       * stays disabled while it is below 2.
       */
      private int visiblePlayers = 0;
      /**
       * STATE_IDLE or STATE_ACTIVE in normal play; parsePacket copies it from the first snapshot
       * byte, where 2 and 4 mark a finished round, and onInit sets 3. paintContent draws the board
       * for any value above 0.
       */
      private int gameState = 0;
      /**
       * This client's seat, 0 or 1, or -1 when it watches without a seat; updateState derives it
       * from a 1-based seat number.
       */
      private int localPlayer = -1;
      /**
       * True once a round has a result; it shows the result box and the continue and reset
       * buttons.
       */
      private boolean cupRound = false;
      /**
       * Seat that won the round, or 2 for a round without a winner; read only to choose the colour
       * of the result box.
       */
      private int cupOwner = -1;
      /**
       * Set by endLife2; accepts then returns false at once, so no further animation or blink step
       * runs.
       */
      private boolean stopped = false;
      // state-Werte fuer Spiel
      private static final int STATE_IDLE = 0;
      private static final int STATE_ACTIVE = 1;

      // activePlayer wenn kein Spieler aktiv ist.
      private static final int NO_PLAYER = -1;

      // Spielphasen
      private static final int PHASE_SETUP = 0;
      private static final int PHASE_PLAY = 1;
      private static final int PHASE_EXCHANGE = 2;
      private static final int PHASE_BUY = 3;
      private static final int PHASE_END = 4;
      /**
       * Set from the third snapshot byte or by packets: 65544 and 65551 set PHASE_PLAY, 65552
       * PHASE_EXCHANGE, 65549 PHASE_BUY, 65553 and 65554 PHASE_SETUP. It decides which mouse
       * gestures the handlers accept.
       */
      private int phase = PHASE_SETUP;
      // Anzahl Plaettchen im Nachziehstapel
      private int drawPile = 0;
      // Inhalt der Slots fuer jeden Spieler
      private int[][] slotCards = new int[2][8];
      // ausgelegte Plaettchen, Array [Spalte][Seite][Position]
      private int[][][] stacks = new int[4][2][4];
      // gewonnene Wuerfel je Spieler und Farbe
      private int[][] scoreCounts = new int[2][5];
      // Farben der Wuerfel je Spalte
      private int[][] cubeColors = new int[4][4];
      /**
       * Screen x and y of each cube as [column][cube][0 for x, 1 for y], filled by placeCubes and
       * drawn in that order. parsePacket treats a zero x for the first cube as never placed, which
       * holds because placeCubes gives x of at least 35.
       */
      private int[][][] cubePositions = new int[4][4][2];
      // Wuerfel, die noch im Sack sind
      private int remainingCards;
      // Landschaft der Spalte: 0 oder 1, -1 wenn leer
      private int[] slotState = new int[4];
      // Besitzer der Pokale, -1 wenn noch frei
      private int[] cupHolders = new int[5];
      // Verfuegbarkeit Pokale
      private boolean[] cupAvailable = new boolean[5];
      // Anzahl der Pokale, die gekauft werden koennen
      private int exchangeCount;
      // Auswahl fuer den Pokalkauf wird angezeigt
      private boolean mustExchange;
      // Plaettchen, das gerade ausgespielt wird, plus Ziel
      private int pickedCard;
      /**
       * Column and display side the animated card is heading for; accepts writes pickedCard into
       * that stack when the animation ends.
       */
      private int pickedColumn;
      private int pickedSide;

      /**
       * While true, onMessage queues incoming packets and paintContent draws pickedCard between
       * its start and its target.
       */
      private boolean animating;
      /**
       * Counts from 0 up to animSteps, advanced by accepts with id 1; the card is drawn
       * animStep/animSteps of the way along.
       */
      private int animStep;
      private int animSteps;
      /**
       * Holds the absolute target first and, after onMessage subtracts the start, the offset from
       * start to target.
       */
      private int animDx;
      private int animDy;
      /**
       * Screen position of the hand slot the played card leaves.
       */
      private int animStartX;
      private int animStartY;

      // Images
      private Image[] slotImages = new Image[2];
      /**
       * Indexed by cube colour 0 to 4, as stored in cubeColors and scoreCounts; setImages fills it
       * from images 3 to 7.
       */
      private Image[] cubeImages = new Image[5];
      /**
       * Card face images indexed by cardGroup of the card id; setImages fills it from images 13 to
       * 17.
       */
      private Image [] valueImages = new Image[5];
      private Image emptySlotImage;
      /**
       * Drawn for the draw pile and for any card id outside 0 to 44, such as the -1 of an empty
       * hand slot.
       */
      private Image backImage;
      private Image coinImage;
      private Image [] cupImages = new Image[5];
      private Image logoImage;
      private Image backgroundImage;
      /**
       * Drawn together with logoImage when the images are loaded but gameState is 0.
       */
      private Image loadingImage;

      /**
       * Used only for the title text of the loading bar screen.
       */
      private Font titleFont;
      private Font smallFont;
      private Font boldFont;
      private Font tinyFont;
      private Font bigFont;
      /**
       * Value digits on card faces in drawCard.
       */
      private Font cardFont;
      
      private Color[] colors = new Color[3];
      
      private int assetCount = 0;
      /**
       * Counted up by onResize and reset to 0 in getDefaultValue; the loading bar's numerator.
       */
      private int loadedAssets = 0;
      private boolean assetsReady = false;
      // Knoepfe
      private ButtonBar buttons; 
      /**
       * Localised strings from requestRepaint, looked up by fixed index; for example 15 to 19 are
       * the names used as texts[15 + cup].
       */
      private String [] texts;
      
      /**
       * Value printed on each of the 45 card ids, in five groups of 5, 7, 9, 11 and 13 cards whose
       * bounds are the ones cardGroup tests; card 12, the first of group 2, shows 1.
       */
      private static final int [] cardValues= { 1,4,7,10,13,
			            1,3,5,7,9,11,13,
				    1,2,4,6,7,8,10,12,13,
				    1,2,3,5,6,7,8,9,11,12,13,
				    1,2,3,4,5,6,7,8,9,10,11,12,13};

      /**
       * Maps a card id to its group by the running totals 5, 12, 21, 32 and 45, so card 20 gives 2
       * and card 21 gives 3; ids below 0 or from 45 up give -1. drawCard calls it only for ids 0
       * to 44, because -1 would fail as an index into valueImages.
       */
      private int cardGroup(int i) {
		if (i < 0)
			return -1;
		if (i < 5)
			return 0;
		if (i < 12)
			return 1;
		if (i < 21)
			return 2;
		if (i < 32)
			return 3;
		if (i < 45)
			return 4;
		return -1;
      }
      
      /**
       * Paths passed to debugLog: index 0 when a cup is won or bought, 1 when a round is won, 2
       * when a round ends without a winner.
       */
      private String [] soundFiles = {"sound/cash.au",
                                "sound/applause.au",
                                "sound/oh-oh.au"
      };

      /**
       * Builds the fonts, the row colours and a ButtonBar with six buttons whose ids 1 to 6 are
       * the cases of actionPerformed. The placeholder labels starting with # are replaced in
       * requestRepaint for ids 1, 2, 3, 5 and 6, and in refreshButtons for id 4.
       */
      public BalloonCup() {

        smallFont=new Font("Serif",Font.PLAIN,16);
	boldFont=new Font("SansSerif",Font.BOLD,12);
	titleFont=new Font("SansSerif",Font.BOLD,26);
        tinyFont=new Font("SansSerif",Font.PLAIN,10);
        bigFont=new Font("Serif",Font.BOLD,30);
        cardFont=new Font("Serif",Font.BOLD,20);


	buttons=new ButtonBar(this,1);

        // Matches the resumeEvents at the end of refreshButtons; the constructor itself does not
        // resume.
        buttons.suspendEvents();
        buttons.addItem(1,"#tauschen",253,321,80,22);
        buttons.addItem(2,"#cont",185,209,110,22);
        buttons.addItem(3,"#reset",305,209,110,22);
	buttons.addItem(4,"#join/start",255,290,90,22);
	buttons.addItem(5,"#keinpokal",245,239,110,22);
	buttons.addItem(6,"#pokalkauf",5,321,80,22);

	// Index 0 colors the local player's row, 1 the opponent's, and 2 is the neutral box for a
	// drawn round. A won round's box takes the winner's row colour.
	colors[1]=new Color(183,183,255);
	colors[0]=new Color(224,239,154);
	colors[2]=new Color(192,192,192);
      }

      /**
       * Loads the strings for getCurrentIndex through requestRepaint, resets to an idle client
       * without a seat, and starts loading the images below under the "bcup/" prefix; onResize
       * then counts loaded images and setImages receives them. Returns 0.
       */
      public synchronized int getDefaultValue() {
            requestRepaint(getCurrentIndex());
            localPlayer=NO_PLAYER;
            gameState=STATE_IDLE;
            resetState();
            // setImages reads this array by position, so inserting or moving a name shifts every
            // later image field.
            String [] images={
                "backg.jpg", //0
                "flachland.jpg",
                "gebirge.jpg",
                "wgrau.gif", //3
                "wblau.gif",
                "wgruen.gif",
                "wgelb.gif",
                "wrot.gif",
                "pgrau.gif", //8
                "pblau.gif",
                "pgruen.gif",
                "pgelb.gif",
                "prot.gif",
                "kgrau.gif",//13
                "kblau.gif",
                "kgruen.gif",
                "kgelb.gif",
                "krot.gif",
                "leer.gif", //18
                "cardback.gif",
                "sack.gif",
                "kosmos.gif",
                "titel.gif"
           };

           // assetCount is the divisor of the loading bar in paintContent.
           assetCount=images.length;

           startLoadingWithPrefix("bcup/",
			           images,
			           images.length,
			           1);

           // Reset after the load starts, so the bar counts from zero for this load.
           loadedAssets=0;
	   return 0;
      }
      
      /**
       * Copies the loaded images into fields by their index in the getDefaultValue list: 0 the
       * background, 1 and 2 the two column images chosen by slotState, 3 to 7 cubes, 8 to 12 cups,
       * 13 to 17 card faces, 18 to 22 single images.
       */
      public synchronized void setImages(Image[] images, int mapId){
            this.backgroundImage = images[0];
            this.slotImages[0] = images[1];
            this.slotImages[1] = images[2];
            // One index walks the three five-image blocks together, so the cube, cup and card-face
            // images for the same number share an index.
            for (int i = 0; i < 5; i ++){
                  this.cubeImages[i] = images[3 + i];
                  this.cupImages[i] = images[8 + i];
                  this.valueImages[i] = images[13 + i];
            }
            this.emptySlotImage = images[18];
            this.backImage = images[19];
            this.coinImage = images[20];
            this.logoImage = images[21];
            this.loadingImage = images[22];
            // Set last, so paintContent leaves the loading screen only once every image field is
            // assigned.
            this.assetsReady = true;
		repaint();
      }

      /**
       * Handles ButtonBar events: a null event only repaints, any command other than "click" is
       * ignored, and the event id picks the button.
       */
      public synchronized void actionPerformed(ActionEvent ev) {
	  int i;
          if (ev==null){
                repaint();
                return;
	  }
	  if (!ev.getActionCommand().equalsIgnoreCase("click")){
		return;
	  }
		
          switch (ev.getID()) {
		case 1: // Tauschen
			// Collects the card ids of the selected hand slots in slot order; with slots 2 and 5
			// selected holding cards 17 and 30, dat becomes 17, 30, -1, -1 and four bytes go out
			// as packet 65539.
			byte[] dat = new byte[8];
			int cnt = 0;
			for (i = 0; i < 8; i++) {
				if (selectedCards[i])
					dat[cnt++] = (byte) slotCards[localPlayer][i];
			}
			// Between one and four cards must be chosen; otherwise texts[2] is logged and nothing
			// is sent.
			if (cnt == 0 || cnt > 4) {
				logMessage(texts[2]);
				return;
			}
			// Unused places are padded with -1, so the packet is four bytes whatever the count.
			for (i = cnt; i < 4; i++)
				dat[i] = -1;
			sendPacket(65539, dat, 4);
			return;
		case 2: // Continue
			sendCommand("cont");
			return;
		case 3: // Reset
			sendCommand("reset");
			return;
                // One button serves both commands: a client without a seat sends join, a seated
                // one sends start.
                case 4: // Join
			if (localPlayer < 0)
				sendCommand("join");
			else
				sendCommand("start");
			return;
		// Closes the cup chooser; only in PHASE_BUY does it also send the empty packet 65550,
		// because in other phases the chooser was opened locally by button 6.
		case 5 : // Kein Pokalkauf
			mustExchange = false;
			if (phase == PHASE_BUY)
				sendPacket(65550, new byte[0], 0);
			refreshButtons();
			return;
		// Only opens the chooser; the chosen cup is sent from onMouseMove.
		case 6: // Pokalkauf
			mustExchange = true;
			refreshButtons();
			return;
	  }
      }

      /**
       * Recomputes the visibility, label and enabled state of every button from the current
       * fields, inside a suspendEvents and resumeEvents pair; call it after any field these tests
       * read has changed.
       */
      private void refreshButtons() {
	    // The exchange button shows only for the local active player in PHASE_EXCHANGE with the
	    // chooser closed; button 5 only while the chooser is open in the active state; button 6
	    // only when cups are offered, the chooser is closed and the local active player is not in
	    // PHASE_BUY.
	    buttons.suspendEvents();
		// Austauschknopf
		if (gameState == STATE_ACTIVE && phase == PHASE_EXCHANGE 
			&& activePlayer == localPlayer && !mustExchange){
			buttons.show(1);	
		}
		else
			buttons.hide(1);
		// kein Pokalkauf Knopf 					
		if (mustExchange  && gameState == STATE_ACTIVE)
			buttons.show(5);
		else
			buttons.hide(5);
		// Pokalkauf Knopf
		if (exchangeCount > 0 
		     && !mustExchange 
		     && gameState == STATE_ACTIVE 
		     && localPlayer == activePlayer 
		     && phase != PHASE_BUY){
			buttons.show(6);
		}
		else {
			buttons.hide(6);

	        }

		// Continue and reset are offered only once the round has a result.
		if (cupRound) {
			// Continue und Reset anzeigen
			buttons.show(2);
			buttons.show(3);
		}
		else {
			buttons.hide(2);
			buttons.hide(3);
		}
		
		// Enabled first so a disable from an earlier call does not persist; while idle the label
		// is Join for a client without a seat and Start for a seated one, disabled until two
		// players are visible, and outside the idle state the button is hidden.
		buttons.enable(4);
		if (gameState == STATE_IDLE) {
			if (localPlayer < 0)
				buttons.setLabel(4, texts[6]);
			else {
				buttons.setLabel(4, texts[7]);
				if (visiblePlayers < 2)
					buttons.disable(4);
			}
			buttons.show(4);
		}
		else
			buttons.hide(4);
		buttons.resumeEvents();
      }

      /**
       * Takes a 1-based seat, 0 meaning none: seat 2 gives localPlayer 1, seat 0 gives -1. Leaving
       * a seat, that is a seat below 1 while seated, first blanks the old seat's hand row.
       */
      public synchronized void updateState(int seat) {
            if (localPlayer >= 0 && seat < 1) {
                  for (int i = 0; i < 8; i++)
                        slotCards[localPlayer][i] = -1;
            }
            localPlayer = seat - 1;
            refreshButtons();
            repaint();
      }

      /**
       * Each call counts one more loaded image, whatever its arguments, and repaints so the
       * loading bar grows.
       */
      public void onResize(int index, int total) {
            loadedAssets++;
            repaint();
      }

      /**
       * Enters the active state with a cleared board.
       */
      public synchronized void onStart() {
            gameState = STATE_ACTIVE;
            resetState();
            refreshButtons();
            repaint();
      }

      /**
       * Same effect as onStart.
       */
      public synchronized void onPause() {
            onStart();
      }

      /**
       * Returns to the idle state with a cleared board.
       */
      public synchronized void onResume() {
            gameState = STATE_IDLE;
            resetState();
            refreshButtons();
            repaint();
      }

      /**
       * Clears the stacks, cube colours, hands, cup holders and scores, marks every column empty,
       * and sets the pile counters to 29 and 35 until a packet replaces them.
       */
      private void resetState() {
            activePlayer = NO_PLAYER;
            lastSlot = -1;
            for (int col = 0; col < 4; col++) {
                  slotState[col] = -1;
                  for (int side = 0; side < 2; side++) {
                        for (int j = 0; j < 4; j++) {
                              stacks[col][side][j] = -1;
                              cubeColors[col][j] = -1;
                        }
                  }
            }
            drawPile = 29;
            remainingCards = 35;
            for (int p = 0; p < 2; p++) {
                  for (int i = 0; i < 8; i++)
                        slotCards[p][i] = -1;
            }
            phase = PHASE_SETUP;
            for (int i = 0; i < 5; i++) {
                  cupHolders[i] = -1;
                  for (int p = 0; p < 2; p++)
                        scoreCounts[p][i] = 0;
            }
            cupRound = false;
      }

      /**
       * Sets stopped before delegating, so any later accepts call returns false.
       */
      public void endLife2() {
            stopped = true;
            super.endLife2();
      }

      /**
       * Marks the game active and refreshes the buttons; unlike onStart it keeps the board.
       */
      public void onUpdate() {
            gameState = STATE_ACTIVE;
            refreshButtons();
      }

      /**
       * gameState 3 makes paintContent draw the board, while refreshButtons hides every button
       * that needs STATE_ACTIVE or STATE_IDLE.
       */
      public void onInit() {
            gameState = 3;
            refreshButtons();
      }

      public int getPreferredWidth() {
            return 400;
      }

      public int getPreferredHeight() {
            return 600;
      }

      /**
       * Rebuilds all game fields from a full snapshot and clears the selection, blink, animation
       * and queue. Layout: gameState, activePlayer, phase and drawPile; 16 hand bytes, seat 0 then
       * seat 1; per column its landscape and, for each of its col+1 positions, a cube colour and
       * two stack cards; per cup its holder, offer flag and both seats' score counts; then
       * remainingCards, so 4 + 16 + 34 + 20 + 1 = 75 bytes. Returns 0.
       */
      public synchronized int parsePacket(byte[] data, int length) {
            int pos = 0;
            for (int i = 0; i < 8; i++)
                  selectedCards[i] = false;
            lastSlot = -1;
            // Stored packets are dropped because the snapshot replaces whatever they would have
            // changed.
            pendingMessages = new Vector();
            // Clearing animating and delayTicks lets onMessage handle the next packet at once
            // instead of queuing it.
            animating = false;
            delayTicks = 0;
            gameState = data[pos++];
            // Snapshot states 2 and 4 mean the round is over.
            cupRound = gameState == 2 || gameState == 4;
            activePlayer = data[pos++];
            phase = data[pos++];
            drawPile = data[pos++];
            for (int p = 0; p < 2; p++) {
                  for (int i = 0; i < 8; i++)
                        slotCards[p][i] = data[pos++];
            }
            for (int col = 0; col < 4; col++) {
                  slotState[col] = data[pos++];
                  // Column col holds col+1 positions, so column 0 reads 3 bytes after its
                  // landscape and column 3 reads 12.
                  for (int j = 0; j <= col; j++) {
                        cubeColors[col][j] = data[pos++];
                        // The sent side order is kept only for seat 0; seat 1 and a client without
                        // a seat swap it. Either way sent side s lands in the lower row, side 0,
                        // exactly when s is the seat drawn in the lower hand row.
                        for (int side = 0; side < 2; side++) {
                              // Seiten aus Sicht des lokalen Spielers
                              if (localPlayer == 0)
                                    stacks[col][side][j] = data[pos++];
                              else
                                    stacks[col][(side + 1) % 2][j] = data[pos++];
                        }
                  }
            }
            exchangeCount = 0;
            mustExchange = false;
            // Each cup takes 4 bytes; exchangeCount counts the cups whose offer flag is 1.
            for (int cup = 0; cup < 5; cup++) {
                  cupHolders[cup] = data[pos++];
                  if (data[pos++] == 1) {
                        cupAvailable[cup] = true;
                        exchangeCount++;
                  } else {
                        cupAvailable[cup] = false;
                  }
                  for (int p = 0; p < 2; p++)
                        scoreCounts[p][cup] = data[pos++];
            }
            // In PHASE_BUY with cups on offer the chooser opens right away.
            if (exchangeCount > 0 && phase == PHASE_BUY)
                  mustExchange = true;
            remainingCards = data[pos++];
            // cupOwner becomes the first player holding more than two cups, or 2 if neither does.
            // The value 2 selects the grey colors[2] box in paintContent, the same value case 65554 uses
            // for a drawn round.
            if (cupRound) {
                  // Sieger ist, wer mehr als 2 Pokale hat
                  cupOwner = 0;
                  // Counts the cups held by seat 0, then seat 1, stopping at the first count above
                  // 2. If seat 0 holds cups 0 and 2 and seat 1 holds 1, 3 and 4, seat 0 counts 2,
                  // seat 1 counts 3, and cupOwner ends at 1.
                  while (cupOwner < 2) {
                        int count = 0;
                        for (int cup = 0; cup < 5; cup++) {
                              if (cupHolders[cup] == cupOwner)
                                    count++;
                        }
                        if (count > 2)
                              break;
                        cupOwner++;
                  }
            }
            // A zero x for the first cube means no cube has been placed yet, since placeCubes
            // gives x of at least 35; later snapshots keep the existing layout.
            if (cubePositions[0][0][0] == 0) {
                  for (int col = 0; col < 4; col++)
                        placeCubes(col);
            }
            // Sorting both hands puts card ids in ascending order with empty slots last, the slot
            // order the mouse handlers and paintContent index by.
            sortHand(0);
            sortHand(1);
            refreshButtons();
            return 0;
      }

      /**
       * Applies one incremental packet by type, but only when nothing is animating or blinking;
       * otherwise the packet is queued whole. After a packet is handled, refreshButtons runs and
       * processPending may replay the next stored packet, so handling can recurse. Any exception
       * while reading data, such as from a short array, is printed, and the buttons and queue are
       * still processed.
       */
      public synchronized void onMessage(int type, byte[] data, int length) {
            System.out.println("(BallonCup) Daten empfangen: " + type + " (" + length + " bytes)");
            if (!animating && delayTicks <= 0) {
                  int pos = 0;
                  try {
                        switch (type) {
                              // Sets every column's landscape and cube colours, 2 to 5 bytes per
                              // column and 14 in all, and scatters each column's cubes anew.
                              case 65540:
                                    for (int col = 0; col < 4; col++) {
                                          slotState[col] = data[pos++];
                                          for (int j = 0; j <= col; j++)
                                                cubeColors[col][j] = data[pos++];
                                          placeCubes(col);
                                    }
                                    break;
                              // Replaces this client's whole hand with 8 card ids.
                              case 65541:
                                    for (int i = 0; i < 8; i++)
                                          slotCards[localPlayer][i] = data[pos++];
                                    sortHand(localPlayer);
                                    break;
                              // A card was played: card id, column, sent side, then the new pile
                              // count. The pile count is stored as a synthetic packet 131073 of
                              // length 1, so the counter changes only after the animation this
                              // case starts by setting animating and stepping accepts with id 1.
                              case 65542: {
                                    exchangeCount = 0;
                                    mustExchange = false;
                                    // Resets the pointer shape onClick may have set over a card.
                                    setCursorType(0);
                                    int handIndex = 7;
                                    pickedCard = data[pos++];
                                    pickedColumn = data[pos++];
                                    pickedSide = data[pos++];
                                    pendingMessages.addElement(new Integer(131073));
                                    pendingMessages.addElement(new Integer(1));
                                    byte[] pile = new byte[1];
                                    pile[0] = data[pos++];
                                    pendingMessages.addElement(pile);
                                    // Only the local active player can find the card in its hand;
                                    // it is blanked there and the animation starts from its slot,
                                    // while every other view starts from slot 7, which
                                    // paintContent can leave out of the mover's row during the
                                    // animation.
                                    if (localPlayer == activePlayer) {
                                          for (int i = 0; i < 8; i++) {
                                                if (slotCards[localPlayer][i] == pickedCard) {
                                                      slotCards[localPlayer][i] = -1;
                                                      handIndex = i;
                                                      break;
                                                }
                                          }
                                    }
                                    // Slots are 34 pixels apart from x 156, so slot 3 starts at x
                                    // 258.
                                    animStartX = 156 + 34 * handIndex;
                                    // The start y is the active player's hand row: 345 for the
                                    // lower row and 5 for the upper. With localPlayer 0 and
                                    // activePlayer 1 it is 345 - 340 = 5; without a seat, seat 0
                                    // is the upper row and gets 5.
                                    if (localPlayer != 0)
                                          animStartY = 5 + 340 * activePlayer;
                                    else
                                          animStartY = 345 - 340 * activePlayer;
                                    // Converts the received side into the display side, using the
                                    // same mapping parsePacket applies to the stacks.
                                    if (localPlayer < 0 && pickedSide == 0 || localPlayer >= 0 && localPlayer != pickedSide) {
                                          pickedSide = 1;
                                          animDy = 80;
                                    } else {
                                          pickedSide = 0;
                                          animDy = 269;
                                    }
                                    // The target x is the first empty position in the target
                                    // stack, and the formula centres the col+1 cards inside a
                                    // 135-pixel column: column 2, position 1 gives 34 + 5 + 276 +
                                    // 16 = 331.
                                    for (int i = 0; i <= pickedColumn; i++) {
                                          if (stacks[pickedColumn][pickedSide][i] < 0) {
                                                animDx = i * 34 + 5 + pickedColumn * 138 + (135 - (pickedColumn * 34 + 35)) / 2;
                                                break;
                                          }
                                    }
                                    // From here animDx and animDy are offsets from the start,
                                    // which paintContent scales by the step.
                                    animDx -= animStartX;
                                    animDy -= animStartY;
                                    animating = true;
                                    animStep = 0;
                                    // About one step per 10 pixels of straight distance: an offset
                                    // of 73 by -76 is about 105 pixels, so 10 steps.
                                    animSteps = (int) Math.sqrt(animDx * animDx + animDy * animDy) / 10;
                                    new PollingThread(this, 1, 50).start();
                                    break;
                              }
                              // Puts one drawn card into the first empty slot of this client's
                              // hand, then re-sorts.
                              case 65543:
                                    for (int i = 0; i < 8; i++) {
                                          if (slotCards[localPlayer][i] < 0) {
                                                slotCards[localPlayer][i] = data[pos++];
                                                break;
                                          }
                                    }
                                    sortHand(localPlayer);
                                    break;
                              // The active player exchanged cards: up to four card ids, negatives
                              // skipped, then the pile count. Slots of the active row holding
                              // those ids are marked selected; if any matched, they blink over 10
                              // steps of accepts with id 2 and the pile count waits in the queue
                              // until the blink ends, otherwise it is applied at once.
                              case 65544:
                                    phase = PHASE_PLAY;
                                    for (int i = 0; i < 8; i++)
                                          selectedCards[i] = false;
                                    for (int i = 0; i < 4; i++) {
                                          byte card = data[pos++];
                                          if (card >= 0) {
                                                for (int j = 0; j < 8; j++) {
                                                      if (slotCards[activePlayer][j] == card) {
                                                            selectedCards[j] = true;
                                                            delayTicks = 10;
                                                      }
                                                }
                                          }
                                    }
                                    if (delayTicks > 0) {
                                          pendingMessages.addElement(new Integer(131073));
                                          pendingMessages.addElement(new Integer(1));
                                          byte[] pile = new byte[1];
                                          pile[0] = data[pos++];
                                          pendingMessages.addElement(pile);
                                          new PollingThread(this, 2, 200).start();
                                          break;
                                    }
                                    drawPile = data[pos++];
                                    break;
                              // A column was won: seat, column, then either col+1 new cube colours
                              // or a negative byte. Each cube of the column adds one to that
                              // seat's count for its colour, so colours 1, 1, 4 in column 2 add 2
                              // to colour 1 and 1 to colour 4.
                              case 65545: {
                                    byte player = data[pos++];
                                    byte column = data[pos++];
                                    for (int i = 0; i < column + 1; i++)
                                          scoreCounts[player][cubeColors[column][i]]++;
                                    // A non-negative next byte means the column is refilled: its
                                    // landscape flips between 0 and 1, it gets col+1 new cube
                                    // colors, and both stacks are emptied. A negative byte leaves
                                    // the column at -1, and paintContent then skips it entirely.
                                    if (data[pos] >= 0) {
                                          slotState[column] = (slotState[column] + 1) % 2;
                                          for (int i = 0; i < column + 1; i++) {
                                                cubeColors[column][i] = data[pos++];
                                                // Each new cube lowers the count shown on the coin
                                                // image.
                                                remainingCards--;
                                                stacks[column][0][i] = -1;
                                                stacks[column][1][i] = -1;
                                          }
                                    } else {
                                          // Stacks are left as they are, because paintContent skips a
                                          // column at -1.
                                          slotState[column] = -1;
                                    }
                                    placeCubes(column);
                                    break;
                              }
                              // A cup was bought: seat, cup id, then the traded colours. The
                              // seat's count for the cup's own colour drops to 0 and each
                              // following byte takes 3 from its colour; bytes 0, 3, 1, 2 give seat
                              // 0 cup 3, zero its colour 3 and take 3 from colours 1 and 2.
                              case 65546: {
                                    exchangeCount = 0;
                                    mustExchange = false;
                                    byte player = data[pos++];
                                    lastSlot = data[pos++];
                                    debugLog(soundFiles[0]);
                                    // The message gets the seat's name from imageNames, the same
                                    // names the rows show, and the cup's name from texts[15 +
                                    // cup].
                                    logMessage(translateWithArg(texts[20], imageNames[player], texts[15 + lastSlot]));
                                    cupHolders[lastSlot] = player;
                                    scoreCounts[player][lastSlot] = 0;
                                    // i and pos advance together, so every byte after the cup id
                                    // is one traded colour.
                                    for (int i = pos; i < length; i++)
                                          scoreCounts[player][data[pos++]] -= 3;
                                    // Six ticks of 150 ms. paintContent hides the cup lastSlot on odd
                                    // delayTicks, which makes the newly taken cup blink.
                                    delayTicks = 6;
                                    new PollingThread(this, 3, 150).start();
                                    break;
                              }
                              // A cup was won: seat and cup id. The seat pays cup id + 3 of that
                              // cup's colour, so cup 2 costs 5, and the cup blinks as a bought one
                              // does.
                              case 65547: {
                                    byte player = data[pos++];
                                    lastSlot = data[pos++];
                                    debugLog(soundFiles[0]);
                                    logMessage(translateWithArg(texts[14], imageNames[player], texts[15 + lastSlot]));
                                    cupHolders[lastSlot] = player;
                                    scoreCounts[player][lastSlot] -= lastSlot + 3;
                                    delayTicks = 6;
                                    new PollingThread(this, 3, 150).start();
                                    break;
                              }
                              // Cups on offer: up to four ids, reading stops at length, and ids
                              // outside 0 to 4 are ignored; the chooser closes, and button 6 shows
                              // for the local active player while the count is above 0.
                              case 65548:
                                    exchangeCount = 0;
                                    mustExchange = false;
                                    for (int i = 0; i < 5; i++)
                                          cupAvailable[i] = false;
                                    for (int i = 0; i < 4; i++) {
                                          if (pos < length) {
                                                byte cup = data[pos++];
                                                if (cup >= 0 && cup < 5) {
                                                      exchangeCount++;
                                                      cupAvailable[cup] = true;
                                                }
                                          }
                                    }
                                    break;
                              // Only the seat named in the first byte reads the four cup bytes and
                              // gets the chooser opened; every client enters PHASE_BUY.
                              case 65549:
                                    if (localPlayer == data[pos++]) {
                                          exchangeCount = 0;
                                          for (int i = 0; i < 5; i++)
                                                cupAvailable[i] = false;
                                          for (int i = 0; i < 4; i++) {
                                                byte cup = data[pos++];
                                                if (cup >= 0 && cup < 5) {
                                                      exchangeCount++;
                                                      cupAvailable[cup] = true;
                                                }
                                          }
                                          mustExchange = true;
                                    }
                                    phase = PHASE_BUY;
                                    break;
                              // Next turn: clients other than the new active player drop their
                              // offer count, which hides button 6 for them.
                              case 65551:
                                    activePlayer = data[pos++];
                                    if (localPlayer != activePlayer)
                                          exchangeCount = 0;
                                    mustExchange = false;
                                    phase = PHASE_PLAY;
                                    break;
                              // The named seat must exchange; its 8 hand bytes follow and replace
                              // that row.
                              case 65552:
                                    activePlayer = data[pos++];
                                    if (localPlayer != activePlayer)
                                          exchangeCount = 0;
                                    mustExchange = false;
                                    logMessage(translate(texts[13], imageNames[activePlayer]));
                                    phase = PHASE_EXCHANGE;
                                    for (int i = 0; i < 8; i++)
                                          slotCards[activePlayer][i] = data[pos++];
                                    sortHand(activePlayer);
                                    break;
                              // A round was won by the seat in the byte; gameState 2 marks it over
                              // and stored packets are dropped.
                              case 65553:
                                    cupRound = true;
                                    exchangeCount = 0;
                                    mustExchange = false;
                                    phase = PHASE_SETUP;
                                    cupOwner = data[pos++];
                                    debugLog(soundFiles[1]);
                                    logMessage(translate(texts[4], imageNames[cupOwner]));
                                    gameState = 2;
                                    pendingMessages = new Vector();
                                    break;
                              // A round ended without a winner; cupOwner 2 picks the grey result
                              // box.
                              case 65554:
                                    cupRound = true;
                                    exchangeCount = 0;
                                    mustExchange = false;
                                    phase = PHASE_SETUP;
                                    cupOwner = 2;
                                    debugLog(soundFiles[2]);
                                    logMessage(texts[21]);
                                    gameState = 2;
                                    pendingMessages = new Vector();
                                    break;
                              // Pile count update; also the synthetic packet queued by 65542 and
                              // 65544.
                              case 131073:
                                    drawPile = data[pos++];
                                    break;
                              default:
                                    break;
                        }
                  } catch (Exception e) {
                        e.printStackTrace();
                  }
                  // Runs after every handled packet, including one that failed part way.
                  refreshButtons();
                  processPending();
            } else {
                  // waehrend einer Animation zurueckstellen
                  pendingMessages.addElement(new Integer(type));
                  pendingMessages.addElement(new Integer(length));
                  pendingMessages.addElement(data);
            }
      }

      /**
       * Steps one delay: id 1 moves the played card, id 2 counts down the exchange blink, id 3 the
       * cup blink. It returns true while that delay has steps left and false once it ends, after
       * which processPending may replay a stored packet.
       */
      public synchronized boolean accepts(int id, int count) {
            if (stopped)
                  return false;
            // On the last step the card is committed to the first empty stack position. This is
            // the same search onMessage used for the animation target, so the card lands where
            // it was aimed.
            if (id == 1 && animating) {
                  // With animSteps 10, calls 1 to 9 only repaint; the 10th ends the animation and
                  // commits the card.
                  if (++animStep < animSteps) {
                        repaint();
                        return true;
                  }
                  animating = false;
                  for (int i = 0; i <= pickedColumn; i++) {
                        if (stacks[pickedColumn][pickedSide][i] < 0) {
                              stacks[pickedColumn][pickedSide][i] = pickedCard;
                              break;
                        }
                  }
            }
            // Counts delayTicks down from 10. When it reaches 0, every slot of the active row is
            // blanked if the active player is not this client, but only the selected slots if it
            // is; the selection is cleared either way.
            if (id == 2) {
                  if (--delayTicks > 0) {
                        repaint();
                        return true;
                  }
                  for (int i = 0; i < 8; i++) {
                        if (localPlayer != activePlayer || selectedCards[i])
                              slotCards[activePlayer][i] = -1;
                        selectedCards[i] = false;
                  }
            }
            // Counts down the 6 blink steps; at the end lastSlot -1 stops paintContent hiding the
            // new cup.
            if (id == 3) {
                  if (--delayTicks > 0) {
                        repaint();
                        return true;
                  }
                  lastSlot = -1;
                  repaint();
            }
            // Reached when a delay has ended or the id had nothing to step, so stored packets
            // resume here.
            processPending();
            return false;
      }

      /**
       * One triple at a time is replayed, and only when nothing is animating or blinking.
       * onMessage calls back here, so the queue keeps draining until some packet starts a new
       * delay.
       */
      private void processPending() {
            // Needs more than two elements, one whole triple; elements 0 to 2 are read before
            // being removed, so the next triple moves to the front.
            if (!animating && delayTicks < 1 && pendingMessages.size() > 2) {
                  int type = (Integer) pendingMessages.elementAt(0);
                  int length = (Integer) pendingMessages.elementAt(1);
                  byte[] data = (byte[]) pendingMessages.elementAt(2);
                  for (int i = 0; i < 3; i++)
                        pendingMessages.removeElementAt(0);
                  onMessage(type, data, length);
            }
      }

      /**
       * Press handler: the button bar gets the event first. While active, an open chooser takes
       * the press as a cup choice; in PHASE_PLAY a press with modifiers 16 on one of the local
       * active player's cards starts a drag; in PHASE_EXCHANGE a press toggles that card's
       * selection.
       */
      public synchronized void onMouseMove(int x, int y, int modifiers) {
            if (buttons.press(x, y))
                  return;
            if (gameState == STATE_ACTIVE) {
                  if (mustExchange) {
                        // Chooser cups sit 40 pixels apart, 35 wide, in a row centred on x 300.
                        // With 2 cups the row starts at 300 - 37 = 263: x 310 gives offset 47, cup
                        // index 1 at 7 pixels in; x 300 gives 37, in the gap, and is ignored.
                        int offset = x - (300 - (exchangeCount * 40 - 5) / 2);
                        // y 175 to 224 is the cup row.
                        y -= 175;
                        if (offset >= 0 && y >= 0 && y < 50 && offset / 40 < exchangeCount && offset % 40 < 35) {
                              mustExchange = false;
                              int index = offset / 40;
                              byte[] dat = new byte[1];
                              for (int cup = 0; cup < 5; cup++) {
                                    // The index counts only available cups, in cup id order,
                                    // matching the drawing order in paintContent.
                                    if (cupAvailable[cup] && index-- == 0) {
                                          dat[0] = (byte) cup;
                                          break;
                                    }
                              }
                              // Sends the cup id as packet 65538; the chooser is already closed
                              // locally.
                              sendPacket(65538, dat, 1);
                              return;
                        }
                  } else if (phase == PHASE_PLAY && modifiers == 16 && localPlayer == activePlayer && !mustExchange) {
                        // Hand slots are 34 pixels wide from x 156 in a row from y 345, so x 230
                        // is slot 2 with a grab offset of 6.
                        x -= 156;
                        y -= 345;
                        if (x >= 0 && y >= 0 && y < 50 && x / 34 < 8 && slotCards[localPlayer][x / 34] >= 0) {
                              dragX = 156 + x / 34 * 34;
                              dragY = 345;
                              dragOffsetX = x % 34;
                              dragOffsetY = y;
                              dragCard = x / 34;
                              dragging = true;
                              dropColumn = -1;
                        }
                  } else if (phase == PHASE_EXCHANGE && localPlayer == activePlayer) {
                        x -= 156;
                        y -= 345;
                        if (x >= 0 && y >= 0 && y < 50 && x / 34 < 8 && slotCards[localPlayer][x / 34] >= 0) {
                              // Toggled slots are drawn 10 pixels lower once no blink is running.
                              selectedCards[x / 34] = !selectedCards[x / 34];
                              refreshButtons();
                        }
                  }
            }
      }

      /**
       * Called with pointer positions: during a drag it moves the card and picks the drop target;
       * otherwise, for the local active player in PHASE_PLAY or PHASE_EXCHANGE, it sets cursor
       * type 12 over one of their cards and 0 elsewhere.
       */
      public synchronized void onClick(int x, int y, int modifiers) {
            if (phase == PHASE_PLAY && activePlayer == localPlayer) {
                  if (dragging) {
                        dragX = x - dragOffsetX;
                        dragY = y - dragOffsetY;
                        // Columns are 138 pixels apart with 15 pixels of slack on the left; dragX
                        // 290 gives 305 / 138 = column 2.
                        int column = (dragX + 15) / 138;
                        // Integer division truncates toward zero, so without the dragX test any x
                        // down to -152 would also give column 0.
                        if (column < 4 && dragX >= -15) {
                              // Each band reaches about 20 pixels either side of a stack row, the
                              // upper at y 80 and the lower at y 269, measured at the card's top
                              // edge.
                              if (dragY >= 60 && dragY < 100) {
                                    dropSide = 1;
                                    dropColumn = column;
                              } else if (dragY >= 249 && dragY < 289) {
                                    dropSide = 0;
                                    dropColumn = column;
                              } else {
                                    dropColumn = -1;
                              }
                        } else {
                              dropColumn = -1;
                        }
                        repaint();
                  } else if (!mustExchange) {
                        x -= 156;
                        y -= 345;
                        if (x >= 0 && y >= 0 && y < 50 && x / 34 < 8 && slotCards[localPlayer][x / 34] >= 0)
                              setCursorType(12);
                        else
                              setCursorType(0);
                  }
            } else if (phase == PHASE_EXCHANGE && localPlayer == activePlayer) {
                  x -= 156;
                  y -= 345;
                  if (x >= 0 && y >= 0 && y < 50 && x / 34 < 8 && slotCards[localPlayer][x / 34] >= 0)
                        setCursorType(12);
                  else
                        setCursorType(0);
            } else {
                  setCursorType(0);
            }
      }

      /**
       * Release handler: the button bar gets it first. A drag ending on a valid target sends card
       * id, column and side as packet 65537, and the card stays in the hand until packet 65542
       * removes it. Drag state is cleared in every case.
       */
      public synchronized void onMouseUp(int x, int y, int modifiers) {
            if (buttons.release(x, y))
                  return;
            if (dragging && dropColumn >= 0 && activePlayer == localPlayer && gameState == STATE_ACTIVE) {
                  byte[] dat = new byte[3];
                  // The card id is sent, not its slot index.
                  dat[0] = (byte) slotCards[localPlayer][dragCard];
                  dat[1] = (byte) dropColumn;
                  dat[2] = (byte) dropSide;
                  sendPacket(65537, dat, 3);
            }
            dragging = false;
            dropColumn = -1;
            repaint();
      }

      /**
       * Stores the number of visible players, which the row painting and the start button depend
       * on.
       */
      public void onTick(int visiblePlayers) {
            this.visiblePlayers = visiblePlayers;
            refreshButtons();
      }

      /**
       * Paints in layers: before all images are in, only the loading bar; after that the
       * background, the columns and pile counters (or title images in state 0), both player rows,
       * the moving and dragged cards, the cup chooser, the result box, and the buttons on top.
       */
      public synchronized void paintContent(Graphics graphics, Canvas canvas) {
            if (assetsReady) {
                  graphics.drawImage(backgroundImage, 0, 0, canvas);
                  if (gameState > 0) {
                        for (int col = 0; col < 4; col++) {
                              // Columns at -1 were emptied by packet 65545 and are skipped with
                              // their stacks.
                              if (slotState[col] >= 0 && slotState[col] < 2) {
                                    graphics.drawImage(slotImages[slotState[col]], 5 + col * 138, 132, canvas);
                                    graphics.setFont(bigFont);
                                    graphics.setColor(Color.black);
                                    String s = String.valueOf(col + 1);
                                    // The column number sits on the right or the left of the
                                    // column image depending on slotState.
                                    if (slotState[col] == 0)
                                          graphics.drawString(s, 5 + col * 138 + 119 - graphics.getFontMetrics().stringWidth(s) / 2, 260);
                                    else
                                          graphics.drawString(s, 5 + col * 138 + 16 - graphics.getFontMetrics().stringWidth(s) / 2, 260);
                                    // Cubes are drawn in the y order placeCubes sorted them into.
                                    for (int j = 0; j <= col; j++)
                                          graphics.drawImage(cubeImages[cubeColors[col][j]], cubePositions[col][j][0], cubePositions[col][j][1], canvas);
                                    // Positions go right to left, each with its side 0 card at y
                                    // 269 and its side 1 card at y 80.
                                    for (int j = col; j >= 0; j--) {
                                          int cardX = j * 34 + 5 + col * 138 + (135 - (col * 34 + 35)) / 2;
                                          for (int side = 0; side < 2; side++) {
                                                if (stacks[col][side][j] >= 0) {
                                                      drawCard(graphics, canvas, stacks[col][side][j], cardX, 269 - 189 * side);
                                                } else {
                                                      // An empty position of the drop target gets an
                                                      // orange fill painted before the empty-slot image.
                                                      if (dropColumn == col && side == dropSide) {
                                                            graphics.setColor(Color.orange);
                                                            graphics.fillRoundRect(cardX, 269 - 189 * side, 35, 50, 5, 5);
                                                      }
                                                      graphics.drawImage(emptySlotImage, cardX, 269 - 189 * side, canvas);
                                                }
                                          }
                                    }
                              }
                        }
                        // Cups nobody holds stand in a column at x 560, 54 pixels apart.
                        for (int cup = 0; cup < 5; cup++) {
                              if (cupHolders[cup] < 0)
                                    graphics.drawImage(cupImages[cup], 560, 17 + cup * 54, canvas);
                        }
                        // The pile count is written on the card back, remainingCards on the coin.
                        graphics.drawImage(backImage, 560, 345, canvas);
                        String s = String.valueOf(drawPile);
                        graphics.setFont(boldFont);
                        graphics.setColor(Color.black);
                        graphics.drawString(s, 578 - graphics.getFontMetrics().stringWidth(s) / 2, 375);
                        graphics.drawImage(coinImage, 560, 295, canvas);
                        graphics.setColor(Color.white);
                        String s1 = String.valueOf(remainingCards);
                        graphics.drawString(s1, 578 - graphics.getFontMetrics().stringWidth(s1) / 2, 320);
                        graphics.drawImage(logoImage, 5, 65, canvas);
                  } else {
                        graphics.drawImage(loadingImage, 149, 128, canvas);
                        graphics.drawImage(logoImage, 416, 230, canvas);
                  }
                  for (int p = 0; p < 2; p++) {
                        Graphics g = graphics.create();
                        // The local seat's row is drawn at y 340 in colors[0] and the other at the
                        // top in colors[1]; without a seat, seat 0 is at the top and seat 1 at the
                        // bottom.
                        if (localPlayer < 0 && p == 0 || localPlayer >= 0 && localPlayer != p) {
                              g.setColor(colors[1]);
                        } else {
                              g.setColor(colors[0]);
                              g.translate(0, 340);
                        }
                        // Rows appear only for seats below visiblePlayers.
                        if (p < visiblePlayers) {
                              g.fillRect(5, 0, 547, 60);
                              g.setColor(Color.black);
                              g.drawRect(5, -1, 547, 61);
                              g.setFont(boldFont);
                              // Score cubes with a count above 0 are drawn 26 pixels apart with
                              // the count on top.
                              for (int color = 0; color < 5; color++) {
                                    if (scoreCounts[p][color] > 0) {
                                          g.drawImage(cubeImages[color], 18 + 26 * color, 28, canvas);
                                          String s = String.valueOf(scoreCounts[p][color]);
                                          g.drawString(s, 31 + 26 * color - g.getFontMetrics().stringWidth(s) / 2, 33);
                                    }
                              }
                              if (gameState > 0) {
                                    for (int i = 0; i < 8; i++) {
                                          // A slot is drawn if it is not blinking out, selected in
                                          // the active row on an odd delayTicks, and one of three
                                          // holds: it is in another seat's row and is not slot 7
                                          // during an animation of a card this client did not
                                          // play; the client has no seat and the row is not the
                                          // active one; or it is not the dragged card and holds a
                                          // card id. drawCard draws -1 as a card back, so empty
                                          // slots in other rows show face down.
                                          if ((!selectedCards[i] || delayTicks % 2 == 0 || p != activePlayer)
                                                      && (p != localPlayer && (activePlayer == localPlayer || !animating || i < 7)
                                                      || localPlayer < 0 && activePlayer != p
                                                      || (!dragging || dragCard != i) && slotCards[p][i] >= 0)) {
                                                // During PHASE_EXCHANGE the local player's selected
                                                // cards are drawn 10 pixels lower once the blink is
                                                // over.
                                                if (phase == PHASE_EXCHANGE && delayTicks <= 0 && selectedCards[i] && localPlayer == p)
                                                      drawCard(g, canvas, slotCards[p][i], 156 + 34 * i, 15);
                                                else
                                                      drawCard(g, canvas, slotCards[p][i], 156 + 34 * i, 5);
                                          }
                                    }
                              }
                              // Held cups pack leftwards from x 512, 35 pixels apart.
                              int cupX = 512;
                              for (int cup = 0; cup < 5; cup++) {
                                    if (cupHolders[cup] == p) {
                                          if (delayTicks % 2 == 0 || lastSlot != cup)
                                                g.drawImage(cupImages[cup], cupX, 5, canvas);
                                          cupX -= 35;
                                    }
                              }
                              g.setFont(smallFont);
                              // "****" marks a free seat.
                              if (imageNames[p].equalsIgnoreCase("****"))
                                    g.drawString("Platz " + (p + 1) + " frei", 18, 18);
                              else
                                    g.drawString(imageNames[p], 18, 18);
                              if (p == activePlayer) {
                                    g.setColor(Color.red);
                                    // Marks the active player's row in red with
                                    // GamePanel.drawDiagonalEdge.
                                    GamePanel.drawDiagonalEdge(g, 10, 7);
                              }
                        }
                        g.dispose();
                  }
                  // Linear interpolation: at step 5 of 10 the card is halfway from start to
                  // target.
                  if (animating)
                        drawCard(graphics, canvas, pickedCard, animDx * animStep / animSteps + animStartX, animDy * animStep / animSteps + animStartY);
                  // Drawn after the rows so the dragged card stays on top.
                  if (dragging && dragCard >= 0 && dragCard < 8 && slotCards[localPlayer][dragCard] >= 0)
                        drawCard(graphics, canvas, slotCards[localPlayer][dragCard], dragX, dragY);
                  // Chooser box: the lines of texts[3] split at newlines, then the offered cups in
                  // the same centred row that onMouseMove hit-tests.
                  if (mustExchange) {
                        graphics.setFont(boldFont);
                        int width = exchangeCount * 40 - 5;
                        graphics.setColor(colors[0]);
                        graphics.fill3DRect(150, 125, 300, 150, true);
                        graphics.setColor(Color.black);
                        String[] lines = split(texts[3], "\n");
                        for (int i = 0; i < lines.length; i++)
                              graphics.drawString(lines[i], 300 - graphics.getFontMetrics().stringWidth(lines[i]) / 2, 140 + 12 * i);
                        int cupX = 300 - width / 2;
                        for (int cup = 0; cup < 5; cup++) {
                              if (cupAvailable[cup]) {
                                    graphics.drawImage(cupImages[cup], cupX, 175, canvas);
                                    cupX += 40;
                              }
                        }
                  }
                  if (cupRound) {
                        // Colour index 2 when nobody won, else cupOwner XOR the viewer's seat, a
                        // seatless viewer counting as seat 1; it is 0, colors[0], when the winner
                        // owns the lower row. With localPlayer 1 and cupOwner 0 the box is
                        // colors[1].
                        graphics.setColor(colors[cupOwner == 2 ? 2 : cupOwner ^ (localPlayer < 0 ? 1 : localPlayer)]);
                        graphics.fill3DRect(150, 160, 300, 80, true);
                        graphics.setColor(Color.black);
                        graphics.setFont(smallFont);
                        graphics.drawString(texts[5], 300 - graphics.getFontMetrics().stringWidth(texts[5]) / 2, 190);
                  }
                  buttons.paint(graphics);
                  return;
            }
            // Ladeanzeige
            graphics.setColor(Color.black);
            graphics.fillRect(0, 0, 600, 400);
            graphics.setFont(titleFont);
            graphics.setColor(Color.red);
            graphics.drawString(texts[0], 300 - graphics.getFontMetrics().stringWidth(texts[0]) / 2, 200);
            graphics.setColor(Color.yellow);
            graphics.fill3DRect(100, 250, 400, 70, true);
            graphics.draw3DRect(109, 259, 382, 52, false);
            graphics.setColor(Color.black);
            graphics.fillRect(110, 260, 380, 50);
            graphics.setColor(Color.blue);
            // The filled width is 380 * loadedAssets / assetCount, so 11 of 23 images give 181
            // pixels.
            graphics.fill3DRect(110, 260, 380 * loadedAssets / assetCount, 50, true);
      }

      /**
       * Splits on a literal separator, keeping empty pieces: "a\nb\n" gives "a", "b" and "".
       */
      private String[] split(String s, String separator) {
            Vector parts = new Vector();
            while (true) {
                  int index = s.indexOf(separator);
                  if (index < 0) {
                        String[] result = new String[parts.size() + 1];
                        for (int i = 0; i < parts.size(); i++)
                              result[i] = (String) parts.elementAt(i);
                        result[parts.size()] = s;
                        return result;
                  }
                  parts.addElement(s.substring(0, index));
                  s = s.substring(index + separator.length());
            }
      }

      /**
       * Draws the face for ids 0 to 44, the cardGroup image with the cardValues number centred on
       * it, so card 12 shows the group 2 image with 1; any other id draws the card back.
       */
      private void drawCard(Graphics graphics, Canvas canvas, int card, int x, int y) {
            if (card >= 0 && card < 45) {
                  Graphics g = graphics.create();
                  g.setColor(Color.black);
                  g.setFont(cardFont);
                  // Translating a copy leaves the caller's origin untouched; the copy is disposed
                  // after drawing.
                  g.translate(x, y);
                  g.drawImage(valueImages[cardGroup(card)], 0, 0, canvas);
                  g.setFont(cardFont);
                  String s = String.valueOf(cardValues[card]);
                  g.drawString(s, 18 - g.getFontMetrics().stringWidth(s) / 2, 24);
                  g.dispose();
            } else {
                  graphics.drawImage(backImage, x, y, canvas);
            }
      }

      // verteilt die Wuerfel einer Spalte zufaellig ohne Ueberlappung
      private void placeCubes(int col) {
            // Picks random spots with x from 35 to 85 past col * 138 and y from 162 to 209,
            // keeping one only if it is at least 24 pixels apart in x or 11 in y from every cube
            // already placed, until col+1 cubes are placed; columns outside 0 to 3 are ignored.
            if (col >= 0 && col < 4) {
                  int placed = 0;
                  while (placed <= col) {
                        boolean free = true;
                        int x = (int) (Math.random() * 51.0) + 35 + col * 138;
                        int y = (int) (Math.random() * 48.0) + 162;
                        for (int i = 0; i < placed; i++) {
                              if (Math.abs(x - cubePositions[col][i][0]) < 24 && Math.abs(y - cubePositions[col][i][1]) < 11) {
                                    free = false;
                                    break;
                              }
                        }
                        if (free) {
                              cubePositions[col][placed][0] = x;
                              cubePositions[col][placed][1] = y;
                              placed++;
                        }
                  }
                  if (col > 0) {
                        // nach y sortieren, damit hintere Wuerfel zuerst gezeichnet werden
                        boolean swapped;
                        // Bubble sort on y; the x values are swapped along with them so each pair
                        // stays together.
                        do {
                              swapped = false;
                              for (int i = 0; i < col; i++) {
                                    if (cubePositions[col][i][1] > cubePositions[col][i + 1][1]) {
                                          int tmpY = cubePositions[col][i][1];
                                          cubePositions[col][i][1] = cubePositions[col][i + 1][1];
                                          cubePositions[col][i + 1][1] = tmpY;
                                          int tmpX = cubePositions[col][i][0];
                                          cubePositions[col][i][0] = cubePositions[col][i + 1][0];
                                          cubePositions[col][i + 1][0] = tmpX;
                                          swapped = true;
                                    }
                              }
                        } while (swapped);
                  }
            }
      }

      /**
       * Moves the hand's ids into ascending order with the empty -1 slots, which no id matches, at
       * the end: each id 0 to 44 found at or after next is swapped to position next. For 30, -1,
       * 5, 12 the result is 5, 12, 30, -1.
       */
      private void sortHand(int player) {
            int next = 0;
            for (int card = 0; card < 45; card++) {
                  for (int i = next; i < 8; i++) {
                        if (slotCards[player][i] == card) {
                              slotCards[player][i] = slotCards[player][next];
                              slotCards[player][next++] = card;
                        }
                  }
            }
      }

      /**
       * Loads the strings for the given language index from the "balloncup" resources; if that
       * throws, a built-in English list of 22 strings at the same indexes is used. Then buttons 1,
       * 2, 3, 5 and 6 are labelled, and refreshButtons labels button 4.
       */
      public void requestRepaint(int language) {
            try {
                  texts = new LanguageResources("balloncup", language).getStrings();
            } catch (Exception e) {
                  texts = new String[]{"Loading graphics...", "Exchange",
                              "* You must exchange at least 1 card and a maximum of 4 cards.\n",
                              "You may fetch a cup by 3:1\ntrading of award stones:", "* This Ballon Cup round goes to %1\n",
                              "Game Over", "Join", "Start", "Just 'nother one", "Clear the table",
                              "Active player may fetch a cup by 3:1 trading", "Better not", "Buy Cup",
                              "* %1 cannot move and has to exchange 1 to 4 cards\n", "* %1 wins the %2 cup\n", "grey", "blue",
                              "green", "yellow", "red", "* %1 buys the %2 cup\n",
                              "* Game cannot be continued properly, thus it is abandoned in a draw.\n"};
            }
            buttons.setLabel(1, texts[1]);
            buttons.setLabel(2, texts[8]);
            buttons.setLabel(3, texts[9]);
            buttons.setLabel(5, texts[11]);
            buttons.setLabel(6, texts[12]);
            refreshButtons();
      }
}
