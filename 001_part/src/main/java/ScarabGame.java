/*
 * Client view of a four-seat game on a ten-by-ten board. parsePacket loads a full snapshot,
 * onMessage applies server events, onMouseMove turns clicks into packets, and paintContent draws
 * the shared state. Play alternates between stage 1, where the current player picks a root cell
 * via 65538, and stage 2, where they place a stone from their hand or pass via 65540. The wait
 * flag blocks further clicks until the server's reply clears it. counthand must rerun after any
 * hand change so the tallies and mpunkte drawn on screen stay current.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

class ScarabGame extends GamePanel
{
 int phase=0,my,player=0;
 int[]board=new int[100];
 /**
  * Each row is one seat's hand: slot 0 holds the stone count and slots 1..count hold stone numbers
  * 1 to 24.
  */
 int [][]hands=new int[4][50];
 int root; /* Wurzel */
 int direction;
 int stage=0;
 int[]punkte=new int[4];
	Image[]images2;
private final static String subdir="scarab/";
	private final static String[]imgnames={"feld.jpg",
	 "p1.jpg","p2.jpg","p3.jpg","p4.jpg","p5.jpg","p6.jpg","p7.jpg","p8.jpg",
	 "m1.jpg","m2.jpg","m3.jpg","m4.jpg","m5.jpg","m6.jpg","m7.jpg","m8.jpg",
	 "p1p.jpg","p3p.jpg","p5p.jpg","p7p.jpg","m2p.jpg","m4p.jpg","m6p.jpg","m8p.jpg",
	"ankh.jpg"};
int loading;
/**
 * Per-seat tally of 16 value classes; indexes 0-7 score +1..+8 and indexes 8-15 score -1..-8 in
 * counthand.
 */
int[][]count=new int[4][16];
int[]mpunkte=new int[4];
public ScarabGame()
 {
 }
public void counthand()
 {
 int n,i;
 for(n=0;n<4;n++)
   {
   for(i=0;i<16;i++)
    count[n][i]=0;
   for(i=0;i<hands[n][0];i++)
     {
	 // Stones 1-16 map straight to class c-1, 17-20 to the even classes 0, 2, 4, 6, and 21-24 to
	 // 9, 11, 13, 15, so stone 18 counts like stone 3.
	 int c=hands[n][i+1];
	 if(c==0) continue;
	 else if(c<17) count[n][c-1]++;
	 else if(c<21) count[n][(c-17)*2]++;
	 else if(c<25) count[n][(c-21)*2+9]++;
	 }
	mpunkte[n]=0;
   for(i=0;i<8;i++)
     {
     // A hand holding stones 3 and 10 gives count[2]=1 and count[9]=1, so mpunkte is 3 - 2 = 1.
     mpunkte[n]+=count[n][i]*(i+1);
     mpunkte[n]-=count[n][i+8]*(i+1);
	 }
   }
 }
int pendingroot;
boolean wait;
/* gewaehlter Stein, 0 = keiner */
int selstone;
public synchronized void onMouseMove(int xpos,int ypos,int mo)
 {
 // Clicks are ignored with a beep unless in phase 1, a seat is assigned, no reply is pending and
 // it is this seat's turn.
 if(phase!=1 || my==0|| wait || my!=player)
	{
    Toolkit.getDefaultToolkit().beep();
    return;
	}
 if(stage==1&&xpos>=11&&xpos<391&&ypos>=11&&ypos<391)
  {
  xpos-=11;
  ypos-=11;
  // Board cells sit on a 38-pixel pitch starting at 11; a click more than 33 pixels into a cell
  // lands in the gap and only beeps.
  if(xpos%38>33||ypos%38>33)
    {
    Toolkit.getDefaultToolkit().beep();
    return;
    }
  int c=xpos/38,r=ypos/38;
  // Cells are numbered 1-based row-major, so column 2, row 3 gives 2+30+1 = 33, the same numbering
  // root and pendingroot use.
  pendingroot=c+r*10+1;
  byte []daten=new byte[1];
  daten[0]=(byte)pendingroot;
  // wait stays true until the 65538 or 65539 reply clears it.
  wait=true;
  sendPacket(65538,daten,1);
  repaint();
  return;
  }
 if(stage==2&&player>0&&player==my)
  {
  if(xpos>=440&&xpos<=550&&ypos>=360&&ypos<=380)
    {
    // Passing sends cell 0 and stone 0.
    byte[]s={0,0};
    wait=true;
    sendPacket(65540,s,2); /* kein Stein */
    return;
    }
  if(xpos>=445&&xpos<=555&&ypos>=49&&ypos<=349)
    {
    /* Steine */
    xpos-=445;
    ypos-=49;
    if(xpos%38>34||ypos%38>34)
      {
      Toolkit.getDefaultToolkit().beep();
      return;
      }
    // The hand panel has three columns of eight, so column c, row r is stone c*8+r+1; column 1,
    // row 2 is stone 11. Stones the seat does not hold are ignored.
    int c=xpos/38,r=ypos/38;
    if(!ownstone(c*8+r+1)) return;
    selstone=c*8+r+1;
    repaint();
    return;
    }
  /* Feld */
  if(selstone>0&&xpos>=11&&xpos<391&&ypos>=11&&ypos<391)
    {
    xpos-=11;
    ypos-=11;
    if(xpos%38>34||ypos%38>34)
      {
      Toolkit.getDefaultToolkit().beep();
      return;
      }
    int c=xpos/38,r=ypos/38;
    // The placement packet carries the 1-based cell, then the selected stone.
    byte[]s={(byte)(r*10+c+1),(byte)selstone};
    wait=true;
    sendPacket(65540,s,2);
    repaint();
    return;
    }
  }
 }
/**
 * Linear search of the own seat's hand slots 1..count; returns false when no seat is assigned.
 */
boolean ownstone(int stone)
 {
 if(my==0) return false;
 int n=0;
 while (n<hands[my-1][0]&&hands[my-1][n+1]!=stone)n++;
 if(n==hands[my-1][0])return false;
 else return true;
 }
public void onInit()
 {
 repaint();
 }
public void onStart()
	{
	phase=1;
	}
public void onPause()
	{
	phase=1;
	}
public void onUpdate()
	{
	phase=1;
	}

public void paintContent(Graphics g,java.awt.Canvas ac)
 {
 int x,y;
 if(images2==null)
   {
   g.setColor(java.awt.Color.black);
   g.fillRect(0,0,600,400);
   g.setColor(java.awt.Color.white);
   g.drawString("Spieldaten werden geladen, bitte etwas Geduld...",20,20);
   // With loading at 25 the bar fills 398 pixels, the full inside of the 400-pixel frame.
   int barWidth=Math.round(loading*398.0F/25.0F);
   g.setColor(new java.awt.Color(100,100,200));
   g.fillRect(101,301,barWidth,19);
   g.setColor(java.awt.Color.white);
   g.drawRect(100,300,400,20);
   return;
   }
 g.drawImage(images2[0],0,0,ac);
 g.setColor(java.awt.Color.black);
 g.fillRect(400,0,200,400);
 for (int i=0;i<100;i++)
  {
  if(board[i]>0)
   {
   x=i%10;
   y=i/10;
   g.drawImage(images2[board[i]],11+38*x,11+38*y,ac);
   }
  }
 // Rows 0-7 list classes 7 down to 0 as +8..+1, and rows 8-15 list classes 8-15 as -1..-8; each
 // seat gets a column showing only nonzero counts.
 for(int i=0;i<16;i++)
   {
   int j;
   if(i<8)
	 {
	 j=7-i;
     g.setColor(java.awt.Color.green);
     g.drawString("+"+(8-i),420,150+15*i);
	 }
   else
	 {
	 j=i;
     g.setColor(java.awt.Color.red);
     g.drawString("-"+(i-7),420,150+15*i);
	 }
   g.setColor(java.awt.Color.white);
   for(int k=0;k<4;k++) 
	   if(count[k][j]>0)
	     g.drawString(""+count[k][j],460+k*30,150+i*15);
   }
 java.awt.Font f=g.getFont();
 g.setFont(new java.awt.Font(f.getName(),1,f.getSize()));
 g.setColor(java.awt.Color.white);
 g.drawLine(455,379,580,379);
 for(int i=0;i<4;i++) if(mpunkte[i]!=0)
   g.drawString(""+mpunkte[i],460+30*i,394);
 g.setColor(java.awt.Color.yellow);
 for(int i=0;i<4;i++)
  {
  int len=imageNames[i].length();
  if(len>8)len=8;
  for(int j=0;j<len;j++)
   g.drawString(""+imageNames[i].charAt(j),460+i*30,40+j*12);
  }
 g.setFont(f);
 g.setColor(java.awt.Color.red);
 if(player>0)
  {
  // A small red wedge sits above the current player's column, 30 pixels per seat.
  int markerOffset=(player-1)*30;
  g.drawLine(463+markerOffset,20,463+markerOffset,20);
  g.drawLine(462+markerOffset,19,464+markerOffset,19);
  g.drawLine(461+markerOffset,18,465+markerOffset,18);
  g.drawLine(460+markerOffset,17,466+markerOffset,17);
  g.drawLine(459+markerOffset,16,467+markerOffset,16);
  g.drawLine(458+markerOffset,15,468+markerOffset,15);
  g.drawLine(458+markerOffset,14,468+markerOffset,14);
  }
 if(root!=0)
  {
  g.setColor(java.awt.Color.red);
  x=(root-1)%10;
  y=(root-1)/10;
  g.fillOval(13+38*x,13+38*y,30,30);
  g.setColor(java.awt.Color.black);
  // The bar across the root shows direction: horizontal for 1, vertical for 2, none for 0.
  if(direction==1) g.fillRect(15+38*x,26+38*y,26,4);
  else if(direction==2) g.fillRect(26+38*x,15+38*y,4,26);
  }
 if(pendingroot!=0)
  {
  x=(pendingroot-1)%10;
  y=(pendingroot-1)/10;
  g.setColor(java.awt.Color.white);
  g.drawRect(10+38*x,10+38*y,36,35);
  }
 if(stage==2&&player>0&&player==my)
  {
  g.setColor(java.awt.Color.black);
  g.fillRect(420,10,160,380);
  g.setColor(java.awt.Color.red);
  g.drawRect(420,10,160,380);
  if(selstone==0) drawShadowedText(g,"Wähle einen Stein",440,30,1,1,java.awt.Color.gray,java.awt.Color.white);
  else drawShadowedText(g,"Wähle ein Feld",440,30,1,1,java.awt.Color.gray,java.awt.Color.white);
  // Columns hold stones 1-8, 9-16 and 17-24, matching the c*8+r+1 mapping in onMouseMove, and only
  // stones in the own hand are drawn.
  for(int i=0;i<8;i++)
	{
    if(ownstone(i+1)) g.drawImage(images2[i+1],445,49+38*i,ac);
    if(ownstone(i+9)) g.drawImage(images2[i+9],483,49+38*i,ac);
    if(ownstone(i+17)) g.drawImage(images2[i+17],521,49+38*i,ac);
	}
  drawButton(g,440,360,110,20,true);
  drawShadowedText(g,"Keinen Stein",450,373,1,1,java.awt.Color.black,java.awt.Color.white);
  if(selstone!=0)
   {
   g.setColor(java.awt.Color.white);
   // The highlight column is (selstone-1)/8 and its row is (selstone-1)%8, the inverse of that
   // mapping.
   g.drawRect(444+38*((selstone-1)/8),48+38*((selstone-1)%8),35,35);
   }
  }
 }
public synchronized void onMessage(int textart,byte[] daten,int alen)
 {
 int e;
 switch(textart)
  {
  case 65537: /* Ankerstein u. Board erfragen */
   // One seat byte plus 100 board bytes.
   if (alen < 101)
    {
    showMessage("C15 65537");
    return;
    }
   resetval();
   player=toUnsigned(daten[0]);
   for(int c=0;c<100;c++)
	{
	board[c]=toUnsigned(daten[1+c]);
	// root ends as the last empty cell, 1-based, since later zeros overwrite earlier ones.
	if(board[c]==0) root=c+1;
	}
   stage=1;
   direction=0;
   repaint();
   break;
  case 65538: /* Ankerstein wählen kommt zurück */
   if(alen<1)
    {
    showMessage("C15 65538");
    return;
    }
   e=toUnsigned(daten[0]);
   switch(e)
    {
	case 0: logMessage("* Dieses Feld ist unerreichbar\n");break;
	case 1: logMessage("* In diese Richtung kannst du nicht ziehen\n");break;
	case 2: logMessage("* Das Zielfeld darf nicht leer sein\n");break;
    }
   wait=false;
   pendingroot=0;
   repaint();
   break;
  case 65539: /* Ankerstein Bewegung bekannt */
   if(alen<4)
    {
    showMessage("C15 65539");
    return;
    }
   // The packet numbers seats from 1; the hands array is indexed from 0.
   int mover=toUnsigned(daten[0])-1; /* ziehender Spieler */
   int oldRoot=root;
   root=toUnsigned(daten[1]);
   player=toUnsigned(daten[2]);
   // The stone under the new root leaves the board and is appended to the mover's hand.
   e=board[root-1];
   board[root-1]=0;
   hands[mover][0]++;
   hands[mover][hands[mover][0]]=e;
   counthand();
   // Once set, direction alternates: 1%2+1 = 2 and 2%2+1 = 1. On the first move, staying in the
   // same column gives 1 and any other move gives 2.
   if(direction!=0) direction=direction%2+1;
   else if ((oldRoot-1)%10==(root-1)%10) direction=1;
   else direction=2;
   // A fourth byte of 1 moves play on to stone placement.
   if(toUnsigned(daten[3])==1) stage=2;
   wait=false;
   pendingroot=0;
   repaint();
   break;
  case 65540: /* Stein gesendet kommt zurück */
   if(alen<1)
    {
    showMessage("C15 65540");
    return;
    }
   e=toUnsigned(daten[0]);
   switch(e)
    {
	case 0: logMessage("* Du kannst den Stein nur auf ein leeres Feld legen\n");break;
	case 1: logMessage("* Diesen Stein besitzt du nicht\n");break;
	case 2: logMessage("* Feld oder Stein ungültig\n");break;
    }
   wait=false;
   break;
  case 65541: /* gesendeter Stein umgeholt message kommt an */
   if(alen<4)
    {
    showMessage("C15 65541");
    return;
    }
   int num=toUnsigned(daten[2]);
   int i=toUnsigned(daten[1]);
   // A zero cell or stone means the player passed, so the board and hand stay unchanged.
   if(num!=0&&i!=0)
	 {
     board[i-1]=num;
	 int s=toUnsigned(daten[0]);
	 int k=0;
	 for(int j=0;j<hands[s-1][0]&&hands[s-1][j+1]!=num;j++)k++;
     if(k==hands[s-1][0]) showMessage("C15 65541 -2");
	 else
	   {
	   // The stone is removed by copying the last hand slot over it and shrinking the count, so
	   // hand order is not kept.
	   hands[s-1][k+1]=hands[s-1][hands[s-1][0]];
	   hands[s-1][0]--;
	   }
	 }
   counthand();
   player=toUnsigned(daten[3]);
   wait=false;
   selstone=0;
   stage=1;
   repaint();
   break;
  case 65542: /* Spielende */
   if(alen<8)
    {
    showMessage("C15 65542");
    return;
    }
   // A nonzero value in any of the first four bytes marks that seat as a winner, reported with the
   // score counthand last computed.
   for(i=0;i<4;i++)
    if(toUnsigned(daten[i])>0)
	    {
	    logMessage("* "+imageNames[i]+" hat das Spiel mit "+mpunkte[i]+" Punkten gewonnen\n");
	    }
	stage=0;
	player=0;
   repaint();
   break;
  }
 }
public int getDefaultValue()
 {
 phase=0;
 my=0;
 player=0;
 resetval();
 loading=0;
 // Starts loading all 26 images; progress arrives through onResize.
 startLoadingWithPrefix(subdir,imgnames,26,1);
 return 0;
 }
public void onResize(int mode,int param)
 {
 switch(mode)
  {
  // Mode 1 reports how many images have loaded, which drives the progress bar.
  case 1: loading=param;break;
  }
 repaint();
 }
public void resetval()
 {
 int i;
 for(i=0;i<100;i++)
   {
   board[i]=0;
   }
 for(i=0;i<4;i++ )
  {
  hands[i][0]=0;
  punkte[i]=0;
  }
 root=0;
 stage=0;
 direction=0;
 pendingroot=0;
 wait=false;
 selstone=0;
 }
/**
 * Snapshot layout: phase, stage, player, root, direction, 100 board cells, four two-byte scores,
 * then each seat's count followed by its stones. Scores are stored with an offset of 300, so bytes
 * 1 and 44 give 300 - 300 = 0.
 */
public int parsePacket(byte[]daten,int alen)
 {
 resetval();
 int z=0;
 try
  {
  phase=toUnsigned(daten[z++]);
  stage=toUnsigned(daten[z++]);
  player=toUnsigned(daten[z++]);
  root=toUnsigned(daten[z++]);
  direction=toUnsigned(daten[z++]);
  for(int i=0;i<100;i++)
   board[i]=toUnsigned(daten[z++]);

  for(int i=0;i<4;i++)
   {
   punkte[i]=toUnsigned(daten[z++])*256+toUnsigned(daten[z++])-300;
   }

  for(int i=0;i<4;i++)
   {
   hands[i][0]=toUnsigned(daten[z++]);
   for(int k=0;k<hands[i][0];k++)
    hands[i][k+1]=toUnsigned(daten[z++]);
   }
  }
 catch(Exception e)
  {
  // Earlier fields keep their parsed values and later ones keep what resetval left; counthand
  // still runs afterwards.
  showMessage("C15 init "+e);
  }
 counthand();
 repaint();
 return 0;
 }
public void onResume()
 {
 phase=0;
 player=0;
 resetval();
 }
public void endLife2()
 {
 super.endLife2();
 }
public void setImages(Image[]i,int offset)
 {
 images2=i;
 repaint();
 }
public void updateState(int spieler)
 {
 // my is this client's own seat, 1-based, compared with player to decide whose turn it is.
 my=spieler;
 }
public int getPreferredWidth()
	{
	return 400;
	}
}
