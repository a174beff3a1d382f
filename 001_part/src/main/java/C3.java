/*
 * Renders and drives the client side of a four-player race game on a 13 by 17 grid, where a cell
 * holds 100 for no field, 0 for an empty field, 1 to 4 for a player's stone and 10 for a
 * barricade; row 13 column 8 is the goal and row 100 the start area. A full snapshot enters
 * through parsePacket, and incremental server messages enter through onMessage. Pointer input in
 * onMouseMove becomes packets or commands according to the current phase. Moves the server reports
 * are replayed step by step: canReach rebuilds the route into pathRow and pathCol, and accepts
 * walks the stone along it, applying the move's trailing fields at the end. waitWhileBusy finishes
 * any running replay before input or messages are handled.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

public class C3 extends GamePanel
{
  /**
   * Indexed [row][col], with row 0 drawn at the bottom. Any value above 5 blocks a path in
   * canReach, so barricades and non-fields stop movement but stones do not.
   */
  int board[][] = new int[13][17];
  int phase; // 1:wuerfeln;2:Stein versetzen;3:Barricade setzen
  /**
   * Stones still waiting in each player's start area, drawn as discs beside the player's name.
   */
  int stonesPerPlayer[] = new int[4];
  /**
   * 0 shows the options dialog, 1 lets the local player act, the welcome message sets 2, and 3 is
   * a suspended 1 toggled by onInit and onUpdate.
   */
  int gameState;
  /**
   * A value above 10 means the roll leaves no legal move; paintDice shows it in red after
   * subtracting 10.
   */
  int diceRoll;
  /**
   * player is whose turn it is (1 to 4, or 0 for none); localPlayer is this client's seat, and
   * turn input is acted on only when they match.
   */
  int player,localPlayer;
  /**
   * Route found by canReach, with index 0 as the start; seven entries hold a start plus up to six
   * steps.
   */
  int pathRow[] = new int[7];
  int pathCol[] = new int[7];
  int pathStep;
  int seatIndex;
  /**
   * 1000 marks no selection or a click outside any target; row 100 means the start area and row 13
   * the goal.
   */
  int selectedCol,selectedRow,hoverCol,hoverRow;
  /**
   * Bit 0 is the option drawn as a checkbox in the gameState 0 dialog.
   */
  int optionFlags;
  /**
   * Board value under the animated stone, restored when the stone moves on.
   */
  int savedCell;
  boolean animating;
  /**
   * Copy of the move message being replayed: byte 0 is the stone value, 3 and 4 the destination, 5
   * the next phase, 6 the next player, and 7 to 10 the stone counts.
   */
  byte pendingMove[];
  Color backgroundColor;
  PollingThread animator;

  /**
   * Resets to a fresh game with no fields, five stones each and phase 1, and loads eight images
   * used by index: 7 background, 6 goal, 0 and 1 side pictures, 2 to 5 player icons. The animator
   * is started paused and is resumed only when onMessage begins a replay.
   */
  public int getDefaultValue() {
   gameState = 0;
   player = 0;
   seatIndex = 0;
   selectedCol   = 1000;
   selectedRow   = 1000;

   diceRoll     = 0;
   phase     = 1;
   stonesPerPlayer[0] = 5;
   stonesPerPlayer[1] = 5;
   stonesPerPlayer[2] = 5;
   stonesPerPlayer[3] = 5;
   images = loadImages(new String[]
     {"malefiz/baum.gif","malefiz/haus.gif","malefiz/rot.gif","malefiz/gruen.gif",
      "malefiz/gelb.gif","malefiz/blau.gif","malefiz/ziel2.gif","malefiz/hinterg.gif"},8);
   for (int i=0;i<13;i++)
     for (int j=0;j<17;j++)
       board[i][j] = 100;
   localPlayer = 0;
   animator = new PollingThread(this,1,200);
   animator.pause();
   animator.start();
   return 0;
  }

  /**
   * Depth-first search from (row,col) to the target that writes each visited cell into
   * pathRow/pathCol at its depth, so after true unwinds those arrays hold the route; the caller
   * fills index 0. comeDir blocks stepping straight back: stepping via row-1 passes 3, which
   * disables the row+1 branch in the next call.
   */
  boolean canReach(int row,int col,
      int targetRow,int targetCol,int depth,int comeDir)
  {
    // Seven entries fit only a start plus six steps, so searching deeper would overrun pathRow.
    if (depth==7) return false;
    if (depth!=0) { pathRow[depth]=row; pathCol[depth]=col; }
    // The target test precedes the blocking test, so a route may end on a barricade; only the
    // cells passed through must hold 5 or less.
    if ((col==targetCol) && (row==targetRow) ) return true;
    // The start area's only exit is the player's entry field on row 0, e.g. column 2 for player 1
    // and column 10 for player 3.
    if (row==100 && canReach(0,2+4*(player-1),
          targetRow,targetCol,depth+1,-1)) return true;
    if (board[row][col]>5) return false;
    if (row>0 && comeDir!=1 && canReach(row-1,col,
          targetRow,targetCol,depth+1,3)) return true;
    if (col>0 && comeDir!=2 && canReach(row,col-1,
          targetRow,targetCol,depth+1,4)) return true;
    if (row<12 && comeDir!=3 && canReach(row+1,col,
          targetRow,targetCol,depth+1,1)) return true;
    if (col<16 && comeDir!=4 && canReach(row,col+1,
          targetRow,targetCol,depth+1,2)) return true;
    // The goal sits above (12,8); the extra call records (13,8) as the last path entry and
    // succeeds at once.
    if ((targetRow==13)&&(row==12)&&(col==8) &&
          canReach(13,8,13,8,depth+1,1)) return true;
    return false;
  }

  /**
   * Bytes 0 to 2 hold state, turn and phase; bytes 3 to 223 hold the board row by row, so cell
   * (2,5) is at 3+2*17+5=42; bytes 224 to 229 hold stone counts, dice and options. Input shorter
   * than 230 bytes returns -1. The last six bytes are read signed, unlike the board.
   */
  public int parsePacket(byte[] data,int len)
  {
   if (len<230)
   { System.out.println("(malefiz_initGame) alen<230");
     return -1; }
   gameState = toUnsigned(data[0]);
   player = toUnsigned(data[1]);
   phase = toUnsigned(data[2]);
   for (int i=0;i<13;i++)
    for (int j=0;j<17;j++)
    { board[i][j] = toUnsigned(data[3+i*17+j]); }
   stonesPerPlayer[0] = data[224];
   stonesPerPlayer[1] = data[225];
   stonesPerPlayer[2] = data[226];
   stonesPerPlayer[3] = data[227];
   diceRoll     = data[228];
   optionFlags   = data[229];
   // A selection made against the previous state is dropped.
   selectedCol   = 1000;
   selectedRow   = 1000;
   repaint();
   return 0;
  }

  /**
   * Returns turn, seat and counters to the pre-game state but leaves the board and images
   * untouched.
   */
  public void onResume()
  {
   player = localPlayer = seatIndex = phase =
      diceRoll = 0;
   stonesPerPlayer[0] = 5;
   stonesPerPlayer[1] = 5;
   stonesPerPlayer[2] = 5;
   stonesPerPlayer[3] = 5;
   gameState = 0;
  }

  public void onInit()
  {
   // Only a running game (1) is suspended, and onUpdate restores only 3, so other states pass
   // through both unchanged.
   if (gameState==1) gameState = 3;
  }

  public void onUpdate()
  {
   if (gameState==3) gameState = 1;
  }

  public void updateState(int seatNumber) { localPlayer = seatNumber; }

  public void paintHeader(Graphics g,Canvas whom)
  {
   Image head = images[6];
   g.drawImage(head,180,2,whom);
   g.setColor(Color.black);
   // The bar matches the upward connector paintCell draws from cell (12,8): 28+8*21=196 and
   // 37+0=37.
   g.fillRect(196,37,3,6);
  }

  /**
   * Seats 1 to 4 use the same order as images 2 to 5; any other value, including 0, gives black.
   */
  public Color playerColor(int p)
  {
   Color col=Color.black;
   switch (p) {
    case 1: col = new Color(0xd5,0x10,0x20); break;
    case 2: col = new Color(0x18,0x8d,0x5a); break;
    case 3: col = new Color(0xff,0xe6,0x00); break;
    case 4: col = new Color(0x31,0x7d,0xbd); break; }
   return col;
  }

  public void paintSideImages(Graphics g,Canvas whom)
  {
   if (images[0]!=null)
     g.drawImage(images[0],40,125,whom);
   if (images[1]!=null)
     g.drawImage(images[1],280,110,whom);
  }

  public void paintPlayerIcon(Graphics g,Canvas whom,int j)
  {
    g.setColor(Color.black);
    g.fillRect(28+(j*4+2)*21,310,3,6);
    // Icons for 0-based seat j are 84 pixels (four columns) apart, matching the start-area hit box
    // in mapClickToCell.
    g.drawImage(images[j+2],49+j*4*21,313,45,43,whom);
  }

  public void paintPlayerSlot(Graphics g,
       Canvas whom,int j,boolean myturn)
  {
    // A name of "****" or an empty name marks a free seat, and onMouseMove maps its button to slot
    // j+1.
    if (!((imageNames[j].compareTo("****")==0) ||
          (imageNames[j].length()==0)) )
    {
      if (myturn) g.setColor(Color.white); else
         g.setColor(Color.black);
      g.drawString(imageNames[j],425,95+j*70);
    }
    else // display join button in place of player name
    {
     GamePanel.drawButton(g,425,75+j*70,80,20,true);
     GamePanel.drawShadowedText(g,"Einsteigen",
      430,75+13+j*70,1,1,Color.black,Color.white);
    }
    for (int i2=0;i2<stonesPerPlayer[j];i2++)
    {
     g.setColor(playerColor(j+1));
     g.fillOval(426+i2*20,100+j*70+1,17,17);
     g.setColor(Color.black);
     g.drawOval(430+i2*20,100+j*70+5,9,9);
    }
  }

  public void paintStatus(Graphics g,Canvas whom)
  {
   // Prompts appear only for the player whose turn it is.
   if (player!=localPlayer) return;
   g.setColor(Color.black);
   switch (phase) {
    case 1: g.drawString("Du musst wuerfeln",381,
      39+12+300);
      break;
    case 2: if (diceRoll>10)
            { g.drawString("Du kannst nicht ziehen",381,
               39+12+300);
              // onMouseMove tests this same rectangle to send an all-zero move, which is a pass.
              GamePanel.drawPanel(g,559,336,31,21,true);
              g.setColor(Color.black);
              g.drawString("Ok",565,337+12+3);
              g.setColor(Color.white);
              g.drawString("Ok",566,337+12+2);
            } else {
              g.drawString("Du musst einen Stein versetzen",
                        381,39+12+300); }
            break;
    case 3: g.drawString("Du musst eine Barricade setzen",
                 381,39+12+300);
            break; }
  }

  /**
   * The parameter shadows the field, so subtracting 10 affects only this drawing. 1, 3 and 5 share
   * the centre pip and 2 and 4 share a diagonal; the last branch draws six pips for any other
   * value.
   */
  public void paintDice(Graphics g,Canvas whom,int diceRoll)
  {
   if (diceRoll>10)
    { g.setColor(Color.red);
      diceRoll-=10; }
    else { g.setColor(new Color(0xbe,0x96,0)); }
   g.fillRoundRect(420,20,30,30,13,13);
   g.setColor(Color.black);
   g.drawRoundRect(420,20,30,30,13,13);
   g.setColor(Color.black);
   if (diceRoll==0) return;
   if ( (diceRoll==1) || (diceRoll==3) || (diceRoll==5) )
   {
    g.fillOval(432,32,6,6);
    if ((diceRoll==3) || (diceRoll==5))
    { g.fillOval(432-8,35-10,6,6);
     g.fillOval(432+8,35+5,6,6);
     if (diceRoll==5)
     { g.fillOval(424,40,6,6);
      g.fillOval(440,25,6,6); }
    }
   } else
   if ((diceRoll==2) || (diceRoll==4))
   {
    g.fillOval(426,26,6,6);
    g.fillOval(439,39,6,6);
    if (diceRoll==4)
    { g.fillOval(439,26,6,6);
      g.fillOval(426,39,6,6); }
   } else {
    g.fillOval(426,40,6,6);
    g.fillOval(426,24,6,6);
    g.fillOval(426,32,6,6);
    g.fillOval(439,40,6,6);
    g.fillOval(439,24,6,6);
    g.fillOval(439,32,6,6); }
  }

  /**
   * Cell (row,col) is drawn at x 20+col*21 and y 40+(12-row)*21, so (12,0) lands at (20,40).
   * forceMyColor paints a stone white to mark the selection.
   */
  public void paintCell(Graphics g,Canvas whom,
            int row,int col,boolean forceMyColor)
  {
   if (row==100) return;
   if (board[row][col]==100) return;
   g.setColor(Color.black);
   g.fillOval(20+col*21,40+(12-row)*21,19,19);
   // A short bar to the right neighbour, and one upward to row+1, joins adjacent fields.
   if ((col<16) && (board[row][col+1]!=100))
     g.fillRect(38+col*21,48+(12-row)*21,5,3);
   if ((row<12) && (board[row+1][col]!=100))
     g.fillRect(28+col*21,37+(12-row)*21, 3,6);
   if ( board[row][col]>0 && board[row][col]<5)
   {
    if (forceMyColor) g.setColor(Color.white); else
       g.setColor(playerColor(board[row][col]));
    g.fillOval(20+col*21+1,40+(12-row)*21+1,17,17);
    g.setColor(Color.black);
    g.drawOval(20+col*21+5,40+(12-row)*21+5,9,9);
   }
   if (board[row][col]==10)
   {
     g.setColor(new Color(196,196,196));
     g.fillOval(20+col*21+1,40+(12-row)*21+1,17,17);
   }
  }

  /**
   * Drawing order matters: the background comes first and the cells after the slots, then the
   * white selection, the status text, and last the options dialog when gameState is 0, so the
   * dialog overlays the board.
   */
  public void paintContent(Graphics g,Canvas whom)
  {
   Image boardImage = images[7];
   g.drawImage(boardImage,0,0,whom);
   if (images[0]!=null)
     g.drawImage(images[0],40,125,75,25,whom);
   if (images[1]!=null)
     g.drawImage(images[1],280,110,80,40,whom);
   Image head = images[6];
   g.drawImage(head,166,6,whom);
   g.setColor(Color.black);
   g.fillRect(196,37,3,6);
   paintDice(g,whom,diceRoll);
   for (int j=0;j<4;j++)
   {
    paintPlayerIcon(g,whom,j);
    paintPlayerSlot(g,whom,j,j==player-1);
   }
   for (int j=0;j<13;j++)
     for (int j2=0;j2<17;j2++)
     {
       paintCell(g,whom,j,j2,false);
     }
   if (selectedCol!=1000)
   {
    // A start-area selection has no cell, so a frame goes around the icon: column 4p-2 gives x
    // 48+(p-1)*84, one pixel left of the icon.
    if (selectedRow!=100) paintCell(g,whom,selectedRow,
       selectedCol,true); else
    { g.setColor(Color.white); g.drawRect(
          48+(selectedCol-2)*21,312,47,45); }
   }
   paintStatus(g,whom);
   if (gameState==0)
   {
    g.setColor(new Color(0,0x88,0xdd));
    g.fillRoundRect(195,115,210,60,10,10);
    g.setColor(Color.black);
    g.drawRoundRect(200,120,200,50,10,10);
    drawCheckBox(g,220,138,(optionFlags&1)>0,Color.black,Color.black);
    g.setColor(Color.black);
    g.drawString("Bei 6 nochmal",245,149);
   }
  }

  /**
   * Draws a 13-pixel outline in ce and, when checked, a cross of twelve 2x2 dots in c along both
   * diagonals.
   */
  void drawCheckBox(Graphics g, int x, int y, boolean checked, Color c, Color ce) {
    g.setColor(ce);
    g.drawLine(x+1,y,x+11,y);
    g.drawLine(x,y+1,x,y+11);
    g.drawLine(x+12,y+1,x+12,y+11);
    g.drawLine(x+1,y+12,x+11,y+12);
    if (!checked) return;
    g.setColor(c);
    for (int i=0; i<6; i++) {
      g.fillRect(x+3+i,y+3+i,2,2);
      g.fillRect(x+8-i,y+3+i,2,2);
    }
  }

  public void onStart()
  {
   gameState = 1;
  }

  public void onPause()
  {
   gameState = 1;
  }
  /**
   * Inverts paintCell's layout into hoverRow/hoverCol, using 1000 for misses; x 62 and y 61 give
   * column floorDiv(42,21)=2 and row 12-21/21=11. floorDiv keeps x below 20 negative so it is
   * rejected rather than rounded to column 0.
   */
  public void mapClickToCell(int x,int y)
  {
    if ((y>39) && (y<39+272))
    {
      hoverCol = Math.floorDiv(x-20,21);
      hoverRow = 12-(y-40)/21;
      if ((hoverCol<0)||(hoverCol>16) ||
          (hoverRow<0)||(hoverRow>12))
      { hoverCol = 1000;
        hoverRow = 1000; }
    }
    else if ((y>8)&&(y<8+27)&&(x>=184)&&(x<=212))
    { hoverCol = 8;
      hoverRow = 13; }
    else if ((y>313)&&(y<313+43))
    {
      // Only the local player's own icon counts; a hit gives row 100 and column 4p-2, the entry
      // column that canReach uses.
      int homeX = 49+(localPlayer-1)*4*21;
      if ((x>homeX)&&(x<homeX+45))
      { hoverRow=100;
        hoverCol=localPlayer*4-2; }
      else { hoverRow=1000;hoverCol=1000; }
    }
    else { hoverCol = 1000; hoverRow = 1000; }
  }
  /**
   * Serves as the click handler: it finishes any replay, then tries the join buttons, the option
   * checkbox and the current phase's turn action; most misses beep.
   */
  public void onMouseMove(int x,int y,int mods)
  {
   byte arr[] = new byte[16];
   waitWhileBusy();
   if ((x>=425)&&(x<=505))
   {
    // Slots are 70 pixels apart with a 21-pixel button band; y 150 gives j=75, and 75%70=5, so
    // slot 2.
    int j = y-75;
    if (j>0 && j<230)
      if (j%70<21)
      { j = j/70+1; // requested slot
        sendCommand("join "+j);
        return; }
    }
   if ((gameState == 0) && (localPlayer > 0) &&
      (x>=220)&&(x<=220+20)&&(y>=138)&&(y<=158))
   { arr[0] = (byte) ((optionFlags&0xfe)+(1-(optionFlags&1)));
     sendPacket(66049,arr,1);
     return; }
   if ((gameState==1)&&(localPlayer == player))
   {
   switch (phase)
   {
   case 1: if ((x>=420)&&(x<=450)&&(y>=20)&&(y<=50))
           { sendPacket(65536+2,null,0); return; }
           else
           { Toolkit.getDefaultToolkit().beep(); return; }
   case 2: if (diceRoll>10)
           { if ((x>=559)&&(x<=559+31)&&
               (y>=336)&&(y<=336+21))
             { arr[0]=0;arr[1]=0;arr[2]=0;arr[3]=0;
               sendPacket(65536+5,arr,4); }
             return; }
           mapClickToCell(x,y);
           if ( (hoverRow==1000) || (hoverCol==1000) )
             { Toolkit.getDefaultToolkit().beep();  return; }
           else
           {
             if (selectedCol==1000)
             {
               // The first click picks a source, which must hold the local player's stone; rows
               // outside 0 to 12, such as the start area, skip this check.
               if (hoverRow>=0 && hoverRow<13
                && hoverCol>=0 && hoverCol <17
                && board[hoverRow][hoverCol]!=localPlayer)
               { Toolkit.getDefaultToolkit().beep();
                 return; }
               selectedCol = hoverCol; selectedRow = hoverRow;
               repaint();
             }
             else
             {
               // The selection stays until the server answers, either with a move or with message
               // 65543, which clears it.
               arr[0] = (byte) selectedRow;
               arr[1] = (byte) selectedCol;
               arr[2] = (byte) hoverRow;
               arr[3] = (byte) hoverCol;
               sendPacket(65536+5,arr,4);
             }
             return;
           }
   case 3: mapClickToCell(x,y);
           if ( (hoverRow==1000) || (hoverCol==1000) )
             { Toolkit.getDefaultToolkit().beep();  return; }
           else
           {
             // The board changes only when the server reports the barricade back.
             arr[0] = (byte) hoverRow;
             arr[1] = (byte) hoverCol;
             sendPacket(65797,arr,2);
             return;
           }
   }
   } // of if gameState
   else
   {
    Toolkit.getDefaultToolkit().beep();
   }
  }

  /**
   * One replay step, also looped by waitWhileBusy: it restores what the stone covered, advances
   * pathStep and covers the next cell. Row 100 has nothing to restore and row 13 nothing to cover.
   * On the route (0,2),(1,2),(2,2), the first call empties (0,2) and shows the stone on (1,2), and
   * the second finishes on (2,2), then applies turn, phase and counts.
   */
  public synchronized boolean accepts(int a,int b)
  {
   if (!animating) return true;
   int theChip = toUnsigned(pendingMove[0]);
   if (pathRow[pathStep]!=100)
    board[pathRow[pathStep]][pathCol[pathStep]]=savedCell;
   pathStep++;
   if (pathRow[pathStep]!=13)
   {
    savedCell = board[pathRow[pathStep]][pathCol[pathStep]];
    board[pathRow[pathStep]][pathCol[pathStep]]=theChip;
   }
   if ( (pathRow[pathStep]==toUnsigned(pendingMove[3]))
     && (pathCol[pathStep]==toUnsigned(pendingMove[4])) )
   {
    animator.pause();
    animating = false;
    for (int j=0; j<4; j++)
    { int p = toUnsigned(pendingMove[7+j]);
      if (p!=stonesPerPlayer[j]) {
         stonesPerPlayer[j]=p;
       }
    }
    phase = toUnsigned(pendingMove[5]);
    player = toUnsigned(pendingMove[6]);
    selectedCol = 1000; selectedRow = 1000;
    diceRoll = 0;
    repaint();
    return true;
   }
   else
   { repaint();
    return true; }
  }


  public synchronized void waitWhileBusy()
  {
   while (animating) accepts(0,0);
  }

  // on receiving new packet
  public synchronized void onMessage(int type,byte[] data,int len)
  {
   // The previous replay must finish first, or its steps would overwrite cells that this message
   // changes.
   waitWhileBusy();
   switch (type) {
   case 65537: // player wuerfelt
    player = toUnsigned(data[0]);
    phase = 1;
    repaint();
    break;
   case 65539: // wurf mitgeteilt
    diceRoll = toUnsigned(data[0]);
    phase = 2;
    repaint();
    break;
   case 65542: // steinzug mitgeteilt
   {
    int row1=toUnsigned(data[1]);
    int col1=toUnsigned(data[2]);
    int row2=toUnsigned(data[3]);
    int col2=toUnsigned(data[4]);
    // An all-zero route is a pass: the trailing fields are applied as at the end of a replay, with
    // no animation.
    if ((row1==0) && (col1==0) && (row2==0) && (col2==0))
    {
      phase = toUnsigned(data[5]);
      for (int j=0; j<4; j++)
      { int p = toUnsigned(data[7+j]);
        if (p!=stonesPerPlayer[j]) {
           stonesPerPlayer[j]=p;
         }
      }
      player = toUnsigned(data[6]);
      selectedCol = 1000; selectedRow = 1000;
      diceRoll = 0;
      repaint();
    }
    else
    {
     pathRow[0] = row1;
     pathCol[0] = col1;
     // The result is ignored; the call only fills pathRow/pathCol for accepts.
     canReach(row1,col1,row2,col2,0,-1);
     if (onBoard(row1,col1)) // the start area lies outside the board
     board[row1][col1]=0;
     pendingMove = new byte[len];
     System.arraycopy(data,0,pendingMove,0,len);
     pathStep = 0;
     savedCell = 0;
     animating = true;
     // The first step runs at once, and the animator continues only if that step did not reach the
     // destination.
     accepts(0,0);
     if (animating) animator.resumePolling();
    }
    break; }
   case 65536+7: // steinkonflikt mitgeteilt
    selectedCol = 1000;
    Toolkit.getDefaultToolkit().beep();
    selectedRow = 1000;
    repaint();
    break;
   case 65544: // welcome
    gameState = 2;
    player = 0;
    phase = 0;
    diceRoll = 0;
    seatIndex = toUnsigned(data[0]);
    repaint();
    break;
   case 65545: // neuer spieler
    player = toUnsigned(data[0]);
    phase = 1;
    // A three-byte message also carries a barricade position.
    if (len==3)
    { int r=toUnsigned(data[1]);
      int c=toUnsigned(data[2]);
      if (onBoard(r,c)) board[r][c]=10;
    }
    repaint(); break;
   case 65798: // barricade
    player = toUnsigned(data[3]);
    phase = 1;
    { int r=toUnsigned(data[1]);
      int c=toUnsigned(data[2]);
      if (onBoard(r,c)) board[r][c]=10;
    }
    repaint(); break;
   case 66050: // Optionen
   optionFlags = toUnsigned(data[0]);
   repaint();
   break; } }

  private boolean onBoard(int r,int c)
  {
   return r>=0 && r<board.length && c>=0 && c<board[r].length;
  }

  public int getPreferredWidth() { return 360; }

} // class C3
