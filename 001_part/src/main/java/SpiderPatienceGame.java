/*
 * Runs a Spider-style patience game on a GamePanel. A deck of 104 values is built from eight
 * 13-rank sequences and shuffled. It is dealt into ten zero-terminated stacks, and the rest goes
 * to a stock whose slot 0 counts the cards left. A card value v has rank (v-1)%13 and suit
 * (v-1)/13, with 128 added while it lies face down. Button ids sent to actionPerformed start a
 * game, choose the suit count, deal or restart; onMouseMove lifts a same-suit run into dragCards,
 * onClick moves it, onMouseUp drops it, and removeCompleteSuite clears finished runs. paintContent
 * and findStackIndexAt compute the same card spacing, so hits match what is drawn.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SpiderPatienceGame extends GamePanel implements ActionListener {	
	/**
	 * 104 cards plus one slot, so every stack keeps a terminating zero after its top card and the
	 * stock can use slot 0 as its counter.
	 */
	static final int CARD_SLOTS = 50*2+5;
	PollingThread animator;
	ButtonBar buttons = new ButtonBar(this);
	
	/**
	 * Each row is one stack, read from index 0 up to the first zero; the last nonzero entry is the
	 * top card.
	 */
	int[][] stacks = new int[10][CARD_SLOTS];
	/**
	 * Slot 0 counts the undealt cards held in slots 1 to that count; dealing takes stock[stock[0]]
	 * and then lowers the count.
	 */
	int[] stock = new int[CARD_SLOTS]; 
	/**
	 * Keeps the last shuffle so Restart can lay out the same deal again; a zero in slot 0 means
	 * nothing has been shuffled yet.
	 */
	int[] shuffled = new int[104];
	
	int[] dragCards = new int[CARD_SLOTS];
	int dragSourceStack;
	boolean dragging;
	int dragX;
	int dragY;
	int grabOffsetX;
	int grabOffsetY;
	int grabCardOffset;
	int suitsDone;
	Image background;
	boolean gameStarted;
	private void clearBoard() {
		for (int i=0; i<CARD_SLOTS;i++) {
			dragCards[i] = 0;
			for (int j=0;j<10;j++) {
				stacks[j][i] = 0;
			}
		}
		dragging = false;
		suitsDone = 0;
	}
	/**
	 * Deals 54 cards from the top end of the stock: i runs from 104 down to 51 and fills the ten
	 * stacks row by row, so stacks 0 to 3 get six cards and stacks 4 to 9 get five. The 44 cards
	 * taken while i>60 are face down, leaving each top card face up. stock[0]=50 leaves five deals
	 * of ten.
	 */
	void prepareStacks() {
		System.arraycopy(shuffled,0,stock,1,104);
		// fill 10 stacks with total of 54 cards
		for (int n=0,i=104;i>50;i--,n++) {
			stacks[n%10][n/10] = stock[i];
			if (i>60) stacks[n%10][n/10]+=128;
		}
		stock[0] = 50;
		buttons.enable(2);
	}
	/**
	 * Suit index of each of the eight sequences, one row per suit count; with 2 suits, four
	 * sequences use suit 3 and four use suit 2.
	 */
	static final int[][] SUITE_PATTERNS = {
		{3,3,3,3,3,3,3,3},
		{3,3,3,3,2,2,2,2},
		{3,3,3,2,2,2,1,1},
		{3,3,2,2,1,1,0,0}
	};
	static final int HIDDEN_CARD_STEP = 8;
	static final int MAX_VISIBLE_STEP = 25;
	void shuffleDeck(int suites) {
		// prepare new serie
		int[] series = new int[104];
		for (int i = 0; i < 8; i++) {
	        for (int j = 0; j < 13; j++)    {
	        	try { 
					// Ranks 1 to 13 plus 13 per suit index, so suit 3 gives values 40 to 52 and no
					// card is ever 0.
					series[(i*13+j)] = (j+1)+13*(SUITE_PATTERNS[suites-1][i]);  
	        	} catch (Exception e) {
	        		System.out.println("suites: "+suites+" i: "+i);
	        	}
	     	}	
		}
		
		// shuffle
		for (int i = 0; i < series.length; i++) {
			int x = 0;
			// Draws positions until one still holds a card; taken entries are zeroed, which works
			// only because no card value is 0.
			do {
				x = (int)(Math.round(Math.random() *13 * 8 * 100)) % series.length;
			} while (series[x] == 0);
			
			shuffled[i] = series[x];
			series[x] = 0;
		}
		
		prepareStacks();
	}
	public synchronized void setImages(Image[] images, int tag) {
		if (tag == 1002) {
			background = images[0];
			repaint();
			return;
		}
		// Reorders the images so the index equals the card value: the last image of each group of
		// 13 becomes rank 1, the others move up one place, and slot 0 stays the card back.
		this.images  = new Image[53];
        this.images[0] = images[0];             
        for (int k=0;k<12;k++) {
            for (int j=0;j<4;j++) {
                this.images[k+2+j*13] = images[k+1+j*13];
            }
        }
        for (int k=0;k<4;k++) {
            this.images[k*13+1] = images[k*13+13]; 
        }
		
		repaint();
	}
	public int getDefaultValue() {
		
		clearBoard();
		
		String[] backgroundFiles = {
				"kartenbg.jpg"
		};
		startLoadingWithPrefix("karten2/", GamePanel.cardImageFiles, GamePanel.cardImageFiles.length, 1001);
		startLoadingWithPrefix("maingfx/", backgroundFiles, 1, 1002);
		
		animator = new PollingThread(this,1, 100);
        animator.pause();
        animator.start();

		// Id 2 (Deal) stays disabled until prepareStacks lays out a deck; ids 10 to 13 stay hidden
		// until Start.
		buttons.addItem(1,"Start",10,370,60,20);
		buttons.addItem(2,"Deal",680,370,60,20);
		buttons.disable(2);
		
		buttons.addItem(3,"Restart",80,370,60,20);
		
		for(int k=0;k<4;k++) {
			StringBuffer buf = new StringBuffer();
			buf.append(k+1);
			buf.append(" Suite");
			if (k!=0) buf.append('s');
			buttons.addItem(10+k, buf.toString(),340,120+30*k,70,20);
			buttons.hide(10+k);
		}
		
		
		
		return 0;
	}
	
	public synchronized void onExit() {
		onGameUpdate();
	}
    public synchronized void onEnter() {
	}
	public void endLife2() {
        animator.stop();
    }
	public void onGameUpdate() {
	}
    
	public void paintContent(Graphics graphics, Canvas comp) {
		if(images == null || background == null) {
		    graphics.setColor(Color.black);
	    	    graphics.fillRect(0,0,750,400);
	    	    graphics.setColor(Color.white);
	    	    graphics.drawString("Spieldaten werden geladen, bitte etwas Geduld",20,20);
	    	    return;
		}

	    graphics.drawImage(background, 0, 0, comp);
	    
		for (int k=0;k<10;k++) {
			int y=5;
			int cardCount = 0;
			int faceUpCount = 0;
			while (stacks[k][cardCount] >0) {
				if (stacks[k][cardCount] <128) faceUpCount++;
				cardCount++;
			}
			int step;
			// Face-up spacing shrinks to fit 342 pixels minus 8 per hidden card, capped at 25; for
			// example, 4 hidden and 20 face up gives (342-32)/20 = 15.
			if (faceUpCount!=0) {
				step = Math.min((342-8*(cardCount-faceUpCount))/faceUpCount,MAX_VISIBLE_STEP);				
			} else {
				step = MAX_VISIBLE_STEP;
			}
			for (int n=0;stacks[k][n] !=0; n++) {
				if (stacks[k][n] > 128) {
					graphics.drawImage(images[0],2+k*75,5+y,comp);
					y += HIDDEN_CARD_STEP;
				} else {
					graphics.drawImage(images[stacks[k][n]],2+k*75,5+y,comp);
					y+=step;
				}
			}
		}
		int y = 5;
		for (int n=0;dragCards[n] != 0; n++) {
			graphics.drawImage(images[dragCards[n]],dragX-grabOffsetX,dragY-grabOffsetY+y,comp);
			y += MAX_VISIBLE_STEP;
		}
		// Each deal uses ten stock cards, so stock[0]/10 is the number of deals left.
		GamePanel.drawShadowedText(graphics,"Left: " +(stock[0]/10),690,365,1,1,Color.black,Color.white);
		GamePanel.drawShadowedText(graphics,"Done: " +suitsDone,15,365,1,1,Color.black,Color.white);
		buttons.paint(graphics);
	}
	public void actionPerformed(ActionEvent anEvt) {
		if (anEvt==null) {
			repaint();
			return;
		}
		// Ids 10 to 13 become suit counts 1 to 4.
		if (anEvt.getID() >9) {
			shuffleDeck(anEvt.getID()-9);
			gameStarted = false;
			for (int k=0;k<4;k++) {
				buttons.hide(10+k);
			}
			repaint();
		} else if (anEvt.getID() == 2) {
			if (!checkDealAllowed()) return;
			if (stock[0] == 0) return;
			for (int k=0;k<10;k++) {
				int n=0;
				while (stacks[k][n] >0) n++; 
				// Stock cards carry no 128 mark, so they land face up, and each may complete a run
				// on its stack.
				stacks[k][n] = stock[stock[0]];
				stock[0]--;
				removeCompleteSuite(k,n);
			}
			if (stock[0] == 0) {
				buttons.disable(2);
			}
			repaint();
		} else if (anEvt.getID() == 3) {
			if (shuffled[0] == 0) return;
			clearBoard();
			prepareStacks();
			repaint();
		} else if (anEvt.getID() == 1) {
			clearBoard();
			gameStarted = true;
			for (int k=0;k<4;k++) {
				buttons.show(10+k);
			}
			repaint();
		}
		
		
	}
	boolean checkDealAllowed() {
		if (isDealAllowed()) return true;
		logMessage("* Deal is only allowed if either no stack is empty or every non-empty stack contains exactly one card\n");
		return false;
	}
	boolean isDealAllowed() {
		// The left side is the number of cards on the stacks. Above ten, no stack may be empty. At
		// ten or fewer, each nonempty stack must hold exactly one card; for example, 7 cards
		// spread over 7 stacks passes.
		if (104-stock[0]-suitsDone*13 > 10) {
			int n;
			for (n=0;n<10 && stacks[n][0] >0; n++);
			if (n==10) return true;
			else return false;
		} else {
			int n = 0;
			for (int i=0;i<10;i++) {
				if (stacks[i][0] >0) n++;
			}
			if (n != 104-stock[0]-suitsDone*13) return false;
			return true;
		}
	}
	/**
	 * Lifts the run from the hit card up only if that card is face up and the run is one suit in
	 * falling order. The cards leave the stack at once, and the grab offsets keep the run where
	 * the pointer took hold.
	 */
	public void onMouseMove(int x, int y, int modifiers) {
		if (buttons.press(x,y)) return;
		int xi = (x-2) / 75;
		int pos = findStackIndexAt(x,y,false);
		if (pos == -1) return;
		if (stacks[xi][pos] <128 && isRunInSequence(xi,pos)) {
			int n;
			for (n=0; stacks[xi][pos+n]!= 0; n++) {
				dragCards[n] = stacks[xi][pos+n];
				stacks[xi][pos+n] = 0;	
			}
			dragSourceStack = xi;
			dragging = true;
			dragX = x;
			dragY = y;
			grabOffsetX = x -(2+xi*75);
			grabOffsetY = grabCardOffset;

			repaint();
		}
	}
	int findStackIndexAt(int x, int y, boolean forDrop) {
		if (x<2) return -1;
		if (x>750-2) return -1;
		// Columns are 75 pixels apart and cards 71 wide, so the last 4 pixels of each column hit
		// nothing.
		if ((x-2)%75 >=71) return -1; // x on border
		if (y<5) return -1;

		// Removes the 5+5 pixel offset that paintContent uses for the first card.
		y-=10;
		int xi = (x-2) / 75;
		int pos = -1;
		int step, n=0;
		int topY=0;
		// With forDrop set, an empty stack answers 0 so cards can be dropped on it.
		if (forDrop && stacks[xi][0] == 0 && y>=0 && y <= 96) return 0;

		// spacing of the visible cards in this stack
		int cardCount = 0;
		int faceUpCount = 0;
		while (stacks[xi][cardCount] >0) {
			if (stacks[xi][cardCount] <128) faceUpCount++;
			cardCount++;
		}
		if (faceUpCount!=0) {
			step = Math.min((342-8*(cardCount-faceUpCount))/faceUpCount,MAX_VISIBLE_STEP);				
		} else {
			step = MAX_VISIBLE_STEP;
		}
		while (stacks[xi][n] >0 && pos == -1) {
			int h;
			if (stacks[xi][n] >128) {
				h =HIDDEN_CARD_STEP;
			} else {
				// The top card is hit over its full 96-pixel height, other cards only over their
				// visible strip. Bands share their edges, and the card with the lower index wins
				// because the loop stops at the first match. A point below all cards gives -1.
				if (stacks[xi][n+1] == 0) h = 96;
				else h= step;
			}
			if (y>= topY && y<= topY+h) {
				
				grabCardOffset = y-topY;
				pos = n;
			}
			topY += h;
			n ++;
		}
		return pos;
	}
	
	/**
	 * Each following card must equal one less than the card under it. The division test stops a
	 * run past rank 1, and face-down values never match; for example, 46,45,44 passes and 46,45,31
	 * fails.
	 */
	boolean isRunInSequence(int xi, int pos) {
		int i = stacks[xi][pos]-1;
		for (int k =pos+1;stacks[xi][k] != 0; k++) {
			if (i / 13 != (i-1) / 13) return false;
			i--;
			if (stacks[xi][k]-1 != i) return false;
		}
		return true;
	}
	/**
	 * Only tracks the pointer while a run is carried, so paintContent draws it there.
	 */
	public void onClick(int x, int y,int mods) {
		if (!dragging) return;
		dragX = x;
		dragY = y;
		repaint();
	}
	public void onMouseUp(int x, int y, int mods) {
		if (dragging) {
			boolean cardsDropped =false;
			int idx = dragSourceStack;
			// With forDrop set, any hit in the target column counts, and topIndex then moves to
			// the top card. An empty column answers 0, where the zero accepts any run.
			int topIndex = findStackIndexAt(x,y,true);
			// dest found ?
			int droppableStack = (x-2) / 75;
			while (topIndex > -1 && stacks[droppableStack][topIndex+1] != 0) topIndex++;
			// Accepts an empty stack or a top card one rank higher in any suit; otherwise the cards
			// go back to the source stack.
			if (topIndex >-1 && (stacks[droppableStack][topIndex] == 0 || ((stacks[droppableStack][topIndex]-1) %13) == ((dragCards[0]-1)%13)+1)) {
				idx = droppableStack;
				cardsDropped = true;				
			}
			// add to stack if applicaple
			int n;
			// If no target was accepted, idx is still the source stack, so the cards go back where
			// they came from.
			for (n=0;stacks[idx][n]!= 0;n++);			
			int i;
			for (i=0;dragCards[i]!=0; i++) {
				stacks[idx][n+i]=dragCards[i];
				dragCards[i] = 0;
			}
			// Index of the new top card, which removeCompleteSuite starts from.
			int pos = n + i-1;// = correct index

			// if dropped into another then revert visibility of previous?
			if (idx != dragSourceStack) {
				 // reverse visibility
				int k;
				// Only a move to another stack turns up the card now exposed on the source.
				for (k=0;stacks[dragSourceStack][k]!=0;k++);
				if (k!=0 && stacks[dragSourceStack][k-1]>128) {
					stacks[dragSourceStack][k-1]-=128;
				}
			}			
			if (cardsDropped) removeCompleteSuite(idx,pos);
			dragSourceStack = -1;
			dragging = false;
			repaint();
		} else {
			if (buttons.release(x,y)) return;
							
		}
		
	}
	/**
	 * Acts only when the card at yi is rank 1, then walks down while cards are face up and rise by
	 * one in one suit, stopping at rank 13. Example: for suit 1 from 14, expectedValue climbs from
	 * 13 to 25 and card 26 matches, so all 13 cards are zeroed, the new top card is turned up and
	 * suitsDone grows.
	 */
	void removeCompleteSuite(int xi, int yi) {
		if (yi<0) return;
		if ((stacks[xi][yi]-1)%13 != 0) return;
		// find run
		int expectedValue = stacks[xi][yi]-1;
		while (yi>=0 && (stacks[xi][yi]-1) % 13 != 12 && stacks[xi][yi]-1 == expectedValue && stacks[xi][yi]<128) {
			yi--;
			expectedValue++;
		}
		if (yi < 0) return;// underflow ?
		if (stacks[xi][yi]-1 != expectedValue) return;
		if (expectedValue %13 != 12) return;
		// ok jetzt ist das vielmals vermisste run gefunden worden
		while (stacks[xi][yi]!=0) stacks[xi][yi++]=0; // remove cards
		int n;
		for (n=0;stacks[xi][n]!= 0; n++);
		if (n != 0 && stacks[xi][n-1]>128) stacks[xi][n-1] -=128; // reverse visibility
		suitsDone++;
	}
	public int getPreferredHeight() {return 750;}
	public int getPreferredWidth() {return 400;}
}
