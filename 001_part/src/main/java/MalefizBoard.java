/*
 * Keeps a 13 by 17 board game in step with a server and draws it on a canvas. Full snapshots
 * arrive through parsePacket and single events through onMessage; both write the shared fields
 * board, pieces, phase, dice and currPlayer, then repaint. onMouseMove reads phase to decide what
 * a click means, uses mapClickToCell to turn pixels into cell coordinates in tx/ty, and sends
 * packets. Selection state (sx/sy, tx/ty) lasts across clicks, so a move or a barrier choice takes
 * more than one call. getDefaultValue must run before painting because it loads the images array
 * that every draw method indexes.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;

/**
 * Malefiz spielbrett
 */
public class MalefizBoard extends GamePanel{
	/**
	 * Indexed [row][col]. Cell values the drawing code knows: 100 is no cell and is not drawn, 1
	 * to 4 are player pieces, 10 is a barrier and 11 is an X-barrier. Row 0 is drawn at the
	 * bottom.
	 */
	int[][] board = new int[13][17];
	
	/* Phasen:
	 *  1           : wuerfeln
	 *  2           : figur auswaehlen
	 *  3           : barrikade setzen
	 *  4           : barrikade X setzen
	 *  12          : barrikade aussuchen
	 */
	int phase;
	/**
	 * Stones still to show per player, drawn as a row of discs under each player entry.
	 */
	int[] pieces = new int[4];
	/**
	 * A value above 10 marks a roll that cannot be used. It is drawn red, with 10 taken off to get
	 * the pips.
	 */
	int dice;
	int gameState;
	int localPlayer;
	int currPlayer;
	int seat;
	/**
	 * Selected source cell, where 1000 means nothing is selected and sy == 100 means a piece in
	 * the home area.
	 */
	int sx,sy;
	/**
	 * Last result of mapClickToCell: 1000 means invalid, ty == 100 means the home area and ty ==
	 * 13 means the goal.
	 */
	int tx,ty;
	
	Color highlightColor;
	
	/**
	 * Resets the fields and loads eight images, whose indexes the draw code uses: 0 and 1 are
	 * start icons, 2 to 5 are player icons, 6 is the goal and 7 is the background. Filling the
	 * board with 100 leaves it blank until a snapshot arrives.
	 */
	public int getDefaultValue(){
		gameState = 0;
		currPlayer = 0;
		seat = 0;
		sx = 1000;
		sy = 1000;
		dice = 0;
		phase = 1;
		pieces[0] = 5;
		pieces[1] = 5;
		pieces[2] = 5;
		pieces[3] = 5;
		images = loadImages(new String[] {"malefiz/baum.jpg" , "malefiz/haus.jpg"
			, "malefiz/rot.gif", "malefiz/gruen.gif"
			, "malefiz/gelb.gif",  "malefiz/blau.gif"
			, "malefiz/ziel.gif", "malefiz/hinterg.gif"}, 8);
		
		for (int i=0; i<13; i++){
			for (int j=0; j<17; j++){
				board[i][j] = 100;
			}
		}
		localPlayer = 0;
		return 0;
	}
	
	/**
	 * Layout: byte 0 gameState, 1 currPlayer, 2 phase, then 221 board bytes row by row from index
	 * 3, then pieces at 224 to 227 and dice at 228, so 229 bytes in all. For example, row 2, col 5
	 * is read from 2*17+5+3 = 42.
	 */
	public int parsePacket(byte[] data, int alen){
		if (alen < 229){
			System.out.println("(malefiz_initGame) alen<229");
			return -1;
		}

		gameState   = toUnsigned(data[0]);
		currPlayer  = toUnsigned(data[1]);
		phase       = toUnsigned(data[2]);
		
		for (int i=0; i<13; i++){
			for (int j=0; j<17; j++){
				board[i][j] = toUnsigned(data[i*17+j+3]);
			}
		}
		pieces[0] = data[224];
		pieces[1] = data[225];
		pieces[2] = data[226];
		pieces[3] = data[227];

		dice = data[228];
		
		// Clears the selection, since the new board may no longer hold the selected piece.
		sx=1000; sy=1000;
		repaint();
		return 0;
	}
	
	
	/**
	 * Phase 0 matches no status text and no click case, so the panel stays idle until the server
	 * sends a phase.
	 */
	public void onResume(){
			currPlayer = 0;
			localPlayer = 0;
			seat = 0;
			phase = 0;
			dice = 0;
			pieces[0] = 5;
			pieces[1] = 5;
			pieces[2] = 5;
			pieces[3] = 5;
			gameState = 0;
	}
	
	public void onInit(){
		// Clicks are accepted only while gameState is 1, so moving to state 3 blocks input until
		// onUpdate moves it back.
		if (gameState==1){
			gameState=3;
		}
	}
	public void onUpdate(){
		if (gameState==3){
			gameState=1;
		}
	}
	public void updateState(int seatNumber){
		localPlayer = seatNumber;
	}
	
	public void drawGoalMarker(Graphics g, Canvas c){
		g.drawImage(images[6],162,2,70,35,c);
		g.setColor(Color.black);
		g.fillRect(196,37,3,6);
	}
	
	/* *************************************************************************
	 * Malefiz Player color
	 * *************************************************************************
	 */
	public Color playerColor(int p){
		// Players are numbered 1 to 4. Any other value, including 0, gives black.
		Color result=Color.black;
		switch(p){
		case 1: result=new Color(213 ,16 ,32 ); break;
		case 2: result=new Color(24 ,141 ,90); break;
		case 3: result=new Color(255 ,230 ,0); break;
		case 4: result=new Color(49,125,189); break;
		}
		return result;
	}
	
	/* *************************************************************************
	 * Start images
	 * *************************************************************************
	 */
	public void drawStartImages(Graphics g, Canvas c){
		if (images[0]!=null){
			g.drawImage(images[0],40,125,75,25,c);
		}
		if (images[1]!=null){
			g.drawImage(images[1],280,110,80,40,c);
		}
	}

	/* *************************************************************************
	 * Draw player icons
	 * *************************************************************************
	 */
	public void drawPlayerIcon(Graphics g, Canvas c,int i){
		g.setColor(Color.black);
		// Player i's icon sits at x = 49 + 84*i (for example, 133 for i = 1), the same x1 that
		// mapClickToCell tests for the local player.
		g.fillRect(28+(i*4+2)*21,310,3,6);
		g.drawImage(images[i+2],49+i*4*21,313,45,43,c);
	}
	
	/* *************************************************************************
	 * Draw player entries
	 * *************************************************************************
	 */
	public void drawPlayerEntry(Graphics g, Canvas c,int i,boolean onTurn){
		// A name of "****" or an empty name marks a free seat. The join button is drawn at y = 75
		// + 70*i, the band that onMouseMove tests.
		if (imageNames[i].compareTo("****") == 0|| imageNames[i].length()==0) {
                    drawButton(g,425,75+i*70,80,20,true);
                    drawShadowedText(g,"Einsteigen",430,88+i*70,1,1,Color.black,Color.white);
                } else {
                    if (onTurn){
                        g.setColor(Color.white);
                    } else {
                        g.setColor(Color.black);
                    }
                    g.drawString(imageNames[i], 425, 95+i*70);
                }
		for (int j=0; j<pieces[i];j++){
			g.setColor(playerColor(i+1));
			g.fillOval(426+j*20,100+i*70+1,17,17);
			g.setColor(Color.black);
			g.drawOval(430+j*20,100+i*70+5,9,9);
		}
	}
	
	
	/* *************************************************************************
	 * Status message
	 * *************************************************************************
	 */
	public void drawStatusMessage(Graphics g,Canvas c){
		// The prompt is shown only to the player whose turn it is.
		if (currPlayer!=localPlayer){
			return;
		}
		g.setColor(Color.black);
		switch (phase){
		case 1:  
			g.drawString("Du musst wuerfeln",381,351);
			break;
		case 2:
			// The Ok button drawn here at 559,336 is the area that onMouseMove case 2 checks for
			// an unusable roll.
			if (dice>10){
				g.drawString("Du kannst nicht ziehen",381,351);
                                drawPanel(g,559,336,31,21,true);   
                                g.setColor(Color.black);
                                g.drawString("Ok",565,352);
                                g.setColor(Color.white);
                                g.drawString("Ok",566,351);
			} else {
				g.drawString("Du musst einen Stein versetzen",381,351);
			}
			break;
		case 3:
			g.drawString("Du musst eine Barricade setzen",381,351);
			break;
		case 4:
			g.drawString("Du musst eine X-Barrikade setzen",381,351);
			break;
		case 12:
			g.drawString("Suche eine Barrikade aus",381,351);
			break;
		}
	}
	
	
	/* *************************************************************************
	 * Draw dice
	 * *************************************************************************
	 */
	 public void drawDiceFace(Graphics g,Canvas c,int dice){
		 // The parameter hides the dice field, so taking off 10 changes only the local copy. A
		 // face of 0 draws a blank die; 6, and any value other than 0 to 5, draws two columns of
		 // three pips.
		 if (dice>10){
			 g.setColor(Color.red);
			 dice-=10;
		 } else {
			 g.setColor(new Color(190,150,0));
		 }
		 g.fillRoundRect(420,20,30,30,13,13);
		 g.setColor(Color.black);
		 g.drawRoundRect(420,20,30,30,13,13);
		 g.setColor(Color.black);
		 if (dice==0){
			 return;
		 }
		 if (dice==1 || dice==3 || dice==5){
			 g.fillOval(426+6,40-8,6,6);
			 if (dice==3 || dice==5){
				 g.fillOval(426-2,40-15,6,6);
				 g.fillOval(439+1,40,6,6);
				 if (dice == 5){
					 g.fillOval(426-2,40,6,6);
					 g.fillOval(439+1,40-15,6,6);
				 }
			 }
		 } else if (dice==2 || dice==4){
			 g.fillOval(426,40-14,6,6);
			 g.fillOval(439,40-1,6,6);
			 if (dice==4){
				 g.fillOval(439,40-14,6,6);
				 g.fillOval(426,40-1,6,6);
			 }
		 }  else {
			 g.fillOval(426,40-16,6,6);
			 g.fillOval(426,40-8,6,6);
			 g.fillOval(426,40,6,6);
			 g.fillOval(439,40-16,6,6);
			 g.fillOval(439,40-8,6,6);
			 g.fillOval(439,40,6,6);
		 } 
	 }
	 
	 /* *************************************************************************
	  * Draw board cell
	  * *************************************************************************
	  */
	 public void drawCell(Graphics g,Canvas c,int row,int col,boolean shade){
		 // Row 100 stands for the home area, which has no board cell. Returning here keeps the
		 // array index in range.
		 if (row==100){
			 return;
		 }
		 int cell = board[row][col];
		 if (cell == 100){
			 return;
		 }
		 g.setColor(Color.black);
		 // Cell pixels: x = 20 + 21*col and y = 40 + 21*(12 - row). For example, row 12, col 0 is
		 // drawn at (20,40).
		 g.fillOval(20+col*21,40+(12-row)*21,19,19);
		 // Only links to the right and upper neighbour are drawn, so each link is drawn once; the
		 // guards keep col+1 and row+1 inside the array.
		 if (col<16 && board[row][col+1]!=100){
			 g.fillRect(20+18+col*21,40+8+(12-row)*21,5,3);
		 }
		 if (row<12 && board[row+1][col]!=100){
			 g.fillRect(20+8+col*21,40-3+(12-row)*21,3,6);
		 }
		 if (cell>0 && cell<5){
			 // shade draws a piece white to mark it as the current selection.
			 if (shade){
				 g.setColor(Color.white);
			 } else {
				 g.setColor(playerColor(cell));
			 }
			 g.fillOval(20+col*21+1,40+(12-row)*21+1,17,17);
			 g.setColor(Color.black);
			 g.drawOval(20+col*21+5,40+(12-row)*21+5,9,9);
		 } 
		 if (cell==10){
			 g.setColor(new Color(196,196,196));
			 g.fillOval(20+col*21+1,40+(12-row)*21+1,17,17);
		 }
		 // X-barrier: a grey disc with a cross, turned white when shaded.
		 if (cell==11){
			 if (!shade){
				 g.setColor(new Color(196,196,196));
			 } else {
				 g.setColor(Color.white);
			 }
			 g.fillOval(20+col*21+1,40+(12-row)*21+1,17,17);
			 g.setColor(Color.black);
			 g.drawLine(col*21+27,(12-row)*21+47,col*21+32,(12-row)*21+52);
			 g.drawLine(col*21+27,(12-row)*21+52,col*21+32,(12-row)*21+47);
		 }
	 }
	 
	 
	public void paintContent(Graphics g,Canvas c){
		// Drawing order sets layering: background, then icons, die and player area, then board
		// cells, then the selection highlight, and the status text last.
		g.drawImage(images[7],0,0,c);
		// Start icons
		if (images[0]!=null){
			g.drawImage(images[0],40,125,75,25,c);
		}
		if (images[1]!=null){
			g.drawImage(images[1],280,110,80,40,c);
		}
		
		// Draw goal marker
		//------------------------------------
		g.drawImage(images[6],162,2,70,35,c);
		g.setColor(Color.black);
		g.fillRect(196,37,3,6);
		drawDiceFace(g,c,dice);
		
		// Draw symbols
		for (int i=0; i<4;i++){
			drawPlayerIcon(g,c,i);
			// currPlayer counts from 1, while i counts from 0.
			drawPlayerEntry(g,c,i,i==(currPlayer-1));
		}
		
		// Draw board
		//---------------------------------------------
		for (int i=0; i<13; i++){
			for (int j=0; j<17; j++){
				drawCell(g,c,i,j,false);
			}
		}
		if (sx != 1000){
			// sy == 100 means a home piece is selected, so a frame goes around the icon instead.
			// With localPlayer 2, sx = 6 and the frame's x is 48 + 4*21 = 132, one pixel left of
			// the icon at 133.
			if (sy!=100){
				drawCell(g,c,sy,sx,true);
				// In phase 12, tx/ty hold the X-barrier chosen to move, so it is shaded too.
				if (phase == 12){
					drawCell(g,c,ty,tx,true);
				}
			} else {
				g.setColor(Color.white);
				g.drawRect(20+28+(sx-2)*21,312,47,45);
			}
		}
		drawStatusMessage(g,c);
	}
	
	public void onStart(){
		gameState = 1;
	}
	public void onPause(){
		gameState = 1;
	}


	/* *************************************************************************
	 * Mapping window coordinates to logical coordinates of board cells and pieces
	 * *************************************************************************
	 */
	public void mapClickToCell(int x,int iy){
			// Vertical bands: 314 to 355 is the home strip, which only matches the local player's
			// icon; 20 to 309 is the board; above 20 is the goal, mapped to row 13, col 8.
			// Anything else, including 310 to 313, is invalid.
			if (iy > 313 && iy<356){
				int x1 = 49+(localPlayer-1)*4*21;
				if (x>x1 && x<x1+45){
					ty = 100;
					tx = localPlayer*4-2;
				} else {
					tx = 1000;
					ty = 1000;
				}
			} else if (iy > 19 && iy<310) {
				// floorDiv rounds down for clicks left of or above the grid, so they fail the
				// range test instead of landing on cell 0. For example, x = 65 and iy = 90 give
				// col 2 and row 12 - 2 = 10.
				tx = Math.floorDiv(x-20,21);
				ty = 12-Math.floorDiv(iy-40,21);
				if (tx<0 || tx > 16 || ty <0 || ty >12){
					tx = 1000;
					ty = 1000;
				}
			} else if (iy < 20) {
				tx = 8;
				ty = 13;
			} else { 
				tx = 1000;
				ty = 1000;
			}
	}
	

	/* *************************************************************************
	 * Mouse interaction handling
	 * *************************************************************************
	 */
	public void onMouseMove(int x, int y,int buttons){
		
		// The join test runs before the turn check, so a seat can be taken at any time. For
		// example, y = 150 gives iy = 75, 75 % 70 = 5 < 21, so seat 75/70 + 1 = 2.
		if (x>=425 && x<=505){
			int iy = y - 75;
			if (iy>0 && iy<230){
				if ((iy%70)<21){
					int m = iy/70;
					m++;
					sendCommand("join "+m);
					return;
				}
			}
		} 
		// check game state and player
		if (gameState != 1 || localPlayer != currPlayer){
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		
		switch (phase){
		case 1:
			if (x>=420 && x<=450 && y>=20 && y<=50){
				// A click on the die requests a roll, with no payload.
				sendPacket(65538,null,0);
				return;
			} else {
				 Toolkit.getDefaultToolkit().beep();
				 return;
			}
		case 2:
			// An unusable roll is confirmed with a move packet of six zero bytes, which onMessage
			// 65542 treats as no move.
			if (dice>10){
				if (x>=559 && x<=590 && y>=336 && y<=357){
					byte[] data = new byte[6];
					data[0] = 0; 
					data[1] = 0;
					data[2] = 0;
					data[3] = 0;
					data[4] = 0;
					data[5] = 0;
					sendPacket(65541,data,6);
				}
				return;
			}
			mapClickToCell(x,y);
			if (tx==1000 || ty==1000){
				 Toolkit.getDefaultToolkit().beep();
				 return;
			}
			
			if (sx!=1000){
				// Moving onto an X-barrier does not send yet: phase 12 keeps the target in tx/ty
				// and waits for a click on the barrier's new place.
				if (tx >= 0 && ty >= 0 && tx <=16 && ty<=12 && board[ty][tx] == 11){
					phase = 12;
					repaint();
					return;
				}
				byte[] data = new byte[6];
				data[0] = (byte)sy; 
				data[1] = (byte)sx;
				data[2] = (byte)ty;
				data[3] = (byte)tx;
				data[4] = 0;
				data[5] = 0;
				sendPacket(65541,data,6);
			} else {
				// The home area at row 100 skips the ownership test so a home piece can be chosen;
				// the goal at row 13 holds no piece to choose.
				if (ty == 13 || (ty >=0 && ty <13&&tx>=0 && tx<17&&board[ty][tx]!=localPlayer)){
					 Toolkit.getDefaultToolkit().beep();
					 return;
				}
				// A home selection stores sy = 100, which paintContent draws as a frame.
				sx = tx; sy=ty;
				repaint();
			}
			return;
		case 12:
			// mapClickToCell overwrites tx/ty, so the pending X-barrier target is saved first. It
			// is restored after an invalid click, so the choice survives the retry.
			int ty1 = ty;
			int tx1 = tx;
			mapClickToCell(x,y);
			if (tx==1000 || ty==1000){
				 Toolkit.getDefaultToolkit().beep();
				 tx = tx1;
				 ty = ty1;
				 return;
			}
			// Payload: source, target (the X-barrier cell), then the barrier's new cell.
			byte[] data = new byte[6];
			data[0] = (byte)sy; 
			data[1] = (byte)sx;
			data[2] = (byte)ty1;
			data[3] = (byte)tx1;
			data[4] = (byte)ty;
			data[5] = (byte)tx;
			sendPacket(65541,data,6);
			return;
		case 3: case 4:
			mapClickToCell(x,y);
			if (tx==1000 || ty==1000){
				 Toolkit.getDefaultToolkit().beep();
				 return;
			}
			// Barrier placement sends only row and col. The board is updated when the server
			// answers with 65545 or 65798.
			byte[] data1 = new byte[2];
			data1[0] = (byte)ty;
			data1[1] = (byte)tx;
			sendPacket(65797,data1,2);
			return;
		}
	}
	
	/* *************************************************************************
	 * Message handling
	 * *************************************************************************
	 */
	public void onMessage(int code, byte[] data,int alen){
		switch (code){
		case 65537:
			currPlayer = toUnsigned(data[0]);
			phase = 1;
			repaint();
			break;
		case 65539:
			dice = toUnsigned(data[0]);
			phase = 2;
			repaint();
			break;
		case 65542:
			// Payload: byte 0 mover, bytes 1 and 2 from, bytes 3 and 4 to, bytes 5 and 6 barrier,
			// byte 7 phase, byte 8 next player, bytes 9 to 12 piece counts.
			currPlayer = toUnsigned(data[8]);
			int mover = toUnsigned(data[0]);
			phase = toUnsigned(data[7]);
			for (int i=0; i<4; i++){
				int q;
				quantum:{
					q= toUnsigned(data[9+i]);
					if (q==pieces[i]) break quantum;
					pieces[i] =q;
				}
			}
			int fromRow = toUnsigned(data[1]);
			int fromCol = toUnsigned(data[2]);
			int toRow = toUnsigned(data[3]);
			int toCol = toUnsigned(data[4]);
			int barrierRow = toUnsigned(data[5]);
			int barrierCol = toUnsigned(data[6]);
			// All four zero means no move, as sent for an unusable roll. Coordinates out of range,
			// such as home row 100, skip that write, so a move out of home only fills the target.
			if (fromRow!=0 || fromCol!=0 || toRow!=0 || toCol!=0){
				if (fromRow<13 && fromCol<17){
					board[fromRow][fromCol]=0;
				}
				// When a barrier row is given, the target cell is not written and the barrier cell
				// is cleared instead.
				if (toRow<13 && toCol<17 && barrierRow==0){
					board[toRow][toCol]=mover;
				}
			}
			if (barrierRow!=0 && barrierRow<13 && barrierCol<17){
				board[barrierRow][barrierCol]=0;
			}
			sx=1000; sy=1000;
			dice= 0;
			repaint();
			break;
		case 65543:
			{
				// Rejected move: the selection is dropped, and phase 12 falls back to 2 so the
				// player picks again.
				System.out.println("Fehlerhafter Zug...");
				sx = 1000;
				Toolkit.getDefaultToolkit().beep();
				sy = 1000;
				if (phase == 12){
					phase = 2;
				}
				if (alen!=0){
					// A first byte of 1 selects the plain-barrier message; any other value selects
					// the X-barrier message.
					if (toUnsigned(data[0])==1){
						logMessage("* Dort kann man keine Barrikade setzen\n");
					} else {
						logMessage("* Eine X-Barrikade darf nicht unterhalb der 5. Linie stehen\n");
					}
				}
				repaint(); 
			} break;
		case 65544:
			gameState = 0;
			currPlayer = 0;
			phase = 0;
			dice =0;
			// Ends the game state and stores the seat number from the payload.
			seat = toUnsigned(data[0]);
			repaint();
			break;
		case 65545:
			currPlayer = toUnsigned(data[0]);
			if (alen==3){
				int row = toUnsigned(data[1]);
				int col = toUnsigned(data[2]);
				
				// The placed barrier's kind comes from the phase before it is reset to 1, so this
				// check must come before phase = 1.
				if (phase== 3 && row<13 && col<17){
					board[row][col] = 10;
				}
				if (phase== 4 && row<13 && col<17){
					board[row][col] = 11;	
				}
			}
			phase = 1;
			repaint();	
			break;
		case 65798:
			{
				// The same update as 65545, with the next player in byte 3 and the cell in bytes 1
				// and 2, and no length check.
				currPlayer = toUnsigned(data[3]);
				int row = toUnsigned(data[1]);
				int col = toUnsigned(data[2]);
				if (phase== 3 && row<13 && col<17){
					board[row][col] = 10;
				}
				if (phase== 4 && row<13 && col<17){
					board[row][col] = 11;	
				}
				phase = 1;
				repaint();
			}
			break;
		}
	}
	public int getPreferredWidth(){
		return 360;
	}
}
