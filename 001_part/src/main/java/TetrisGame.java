/*
 * Runs a falling-block game on a 10-column, 20-row grid inside a GamePanel. getDefaultValue
 * allocates the grids, renders twelve tile images and starts the timer, whose ticks reach accepts
 * and advance the game through kreuzund. Each tick either moves the current 4x4 piece down one row
 * or, if the previous tick found it resting, merges it into spielfeld, clears full rows, updates
 * score and speed, and spawns the piece shown in the preview. Key presses shift, rotate or drop
 * the piece through collision checks that read the per-column lowest-row offsets kept beside each
 * piece matrix. The state-changing methods are synchronized on the panel, so timer steps, key
 * handling and painting do not interleave.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;

/**
 * Tetris panel: a 10x20 field, a falling 4x4 piece and a preview of the next piece. Game steps are
 * driven by the timer through accepts.
 */
public class TetrisGame extends GamePanel {
  /**
   * Tick source; its ticks arrive in accepts, and its interval is reset from intervall whenever
   * steinFest recomputes the level.
   */
  PollingThread timer = new PollingThread(this,1000,1000);
  /**
   * Playing field indexed [column][row], 10 by 20; 0 is empty, any other value is the type of the
   * piece that settled there and doubles as an index into images.
   */
  int[][] spielfeld;
  /**
   * st is the type of the falling piece; drehung is its rotation, kept in 0..3 by steinDreh.
   */
  int st,drehung;
  /**
   * Falling piece as a 4x4 matrix indexed [column][row], filled by drehstein with 0 or the piece
   * type.
   */
  int[][] stein;
  /**
   * Scratch matrix where steinDreh builds a candidate rotation before it is checked and copied
   * into stein.
   */
  int[][] rotstein;
  int[][] naechstes;
  /**
   * Per column of stein, the lowest occupied row, or -1 for an empty column; kreuzProbe tests only
   * the cell just below that row, and the move checks skip -1 columns.
   */
  int[] steinoffset;
  int[] rotsteinoffset;
  int[] nstoffset;
  int naechsterstein;
  /**
   * level is gelegt/10, so it rises every ten cleared lines; gelegt counts cleared lines, not
   * placed pieces.
   */
  int level;
  int gelegt;
  int punkte;
  /**
   * Field cell of the matrix's top-left corner; x can drop below 0 when the piece's leading
   * columns are empty.
   */
  int x,y;
  /**
   * Set when a tick found the piece blocked below; the next tick then fixes it, and a move or
   * rotation that frees the space clears it again.
   */
  boolean gelandet;
  int p1,p2;
  /**
   * pausemode makes accepts skip the game step; gamerunning turns false at game over so onEnter
   * will not resume.
   */
  boolean pausemode,gamerunning;
  int intervall;
  
  private synchronized void initSpielfeld() {
    /**
       * erzeugt eine leere start-configuration und vorbereitungen
       */
      for (int i=0;i<20;i++)
        for (int j=0;j<10;j++) spielfeld[j][i]=0;
      for (int i=0;i<4;i++) {
        for (int j=0;j<4;j++) {
          stein[i][j]=0;
          rotstein[i][j]=0;
        }
        steinoffset[i]=0;
      }
      st=0;
      naechsterstein=0;
      level=0;
      x=1000;
      y=1000;
      p1=0;
      p2=0;
      gelegt=0;
      punkte=0;
      // Same value steinFest computes for level 0, 800-60*0.
      intervall=800;
        timer.setInterval(intervall);
    } 

  /**
   * Replaces the background in images[0] with im[0]; once it is non-null the repaint draws the
   * board instead of the loading text.
   */
  public synchronized void setImages(Image[] im,int d) {
    /**
       * image neu setzen und überschreiben
       */
    images[0]=im[0];
    repaint();
  } 

  public synchronized int getDefaultValue() {
    /**
       * alles laden und vorbereitungen treffen
       */
      spielfeld = new int[10][20];
      stein = new int[4][4];
      rotstein = new int[4][4];
      naechstes = new int[4][4];
      steinoffset = new int[4];
      rotsteinoffset = new int[4];
      nstoffset = new int[4];
      initSpielfeld();
      // Slot 0 holds the background and stays null until loading delivers it; slots 1 to 12 hold
      // one pre-rendered tile per piece type.
      images = new Image[13];
      images[0]=null;
      startLoading(new String[] {"tetris/tetris-project.jpg"},1,1001);
      // Each tile is drawn once into a 15x15 offscreen image, so painting only copies images.
      for (int i=1;i<13;i++) {
        images[i] =getCanvas().createImage(15,15);
        Graphics g=images[i].getGraphics();
        drawTile(g,0,0,i);
        g.dispose();
      }
      // Seeds the queue so naechsterStein can take it as the current piece and pick a fresh
      // preview; round(random*6)+1 yields 1 to 7, with 1 and 7 half as likely as the others.
      naechsterstein=(int)Math.round(Math.random()*6)+1;
      naechsterStein();
      gamerunning=true;
      // The timer starts only after the first piece exists, so the first tick has something to
      // move.
      timer.start();
      return 0;
    } 

  /**
   * Pauses ticks and sets pausemode, so accepts skips the game step even if a tick still arrives.
   */
  public synchronized void onExit() {
    /**
       * ereignisbearbeitung
       */
    timer.pause();
    pausemode=true;
  } 

  /**
   * Draws one 15x15 bevelled tile at the origin of g: black base, lighter top and right edges,
   * darker left and bottom edges, and an 11x11 face; farbe 1 to 12 picks the colour set, any other
   * value leaves all three white.
   */
  private synchronized void drawTile(Graphics g,int x,int y,int farbe) {
    /**
       * zeichnet einen Spielstein in eine mit g übergebene grafiksingstanz
       */
      // schatten und färsgebung der Spielsteine Definieren
      Color highlight=Color.white;
      Color face=Color.white;
      Color shadow=Color.white;
      switch (farbe) {
        case 1 : 
          highlight=new Color(251,206,147);face=new Color(182,137,78);shadow=new Color(107,65,5);break;
        case 2 : 
          highlight=new Color(255,197,199);face=new Color(254,98,102);shadow=new Color(196,17,21);break;
        case 3 : 
          highlight=new Color(55,213,239);face=new Color(56,142,193);shadow=new Color(55,55,193);break;
        case 4 : 
          highlight=new Color(5,212,18);face=new Color(5,122,18);shadow=new Color(5,67,18);break;
        case 5 : 
          highlight=new Color(254,46,69);face=new Color(155,45,69);shadow=new Color(61,46,70);break;
        case 6 : 
          highlight=new Color(162,255,131);face=new Color(82,194,48);shadow=new Color(24,107,0);break;
        case 7 : 
          highlight=new Color(213,252,13);face=new Color(143,171,0);shadow=new Color(71,84,2);break;
        case 8 : 
          highlight=new Color(158,237,252);face=new Color(90,167,185);shadow=new Color(16,93,111);break;
        case 9 : 
          highlight=new Color(215,207,255);face=new Color(147,124,255);shadow=new Color(76,36,246);break;
        case 10 : 
          highlight=new Color(239,202,219);face=new Color(170,131,150);shadow=new Color(96,57,76);break;
        case 11 : 
          highlight=new Color(184,223,254);face=new Color(113,154,186);shadow=new Color(39,80,112);break;
        case 12 : 
          highlight=new Color(230,213,185);face=new Color(159,143,117);shadow=new Color(85,69,43);break;
      }
      g.setColor(Color.black);
      g.fillRect(0+0,0+0,15,15);
      g.setColor(highlight);g.drawRect(1+0,0+0,12,1);
      g.setColor(face);g.fillRect(2+0,2+0,11,11);
      g.setColor(shadow);g.drawRect(0+0,1+0,1,12);g.drawRect(1+0,13+0,12,1);
      g.setColor(highlight);g.drawRect(13+0,1+0,1,12);
    } 

  /**
   * Resumes ticks after onExit, except after game over, when gamerunning stays false.
   */
  public synchronized void onEnter() {
    /**
       * ereignisbearbeitung
       */
    if (gamerunning) {
      timer.resumePolling();
      pausemode=false;
    }
  } 

  /**
   * Stops the timer with stopPolling and blocks the game step through pausemode.
   */
  public synchronized void endLife2() {
    /**
       * ereignisbearbeitung
       */
    timer.stopPolling();
    pausemode=true;
  } 

  /**
   * Until images[0] is set only the loading text appears; afterwards it draws background, settled
   * cells, the falling piece and the preview in 15-pixel cells, then the counters.
   */
  public synchronized void paintContent(Graphics g,Canvas c) {
    /**
       * alles zeichnen was auf dem Bildschirm stehen soll
       */
      if (images[0]==null) {
        g.setColor(Color.black);
        g.fillRect(0,0,600,380);
        g.setColor(Color.white);
        g.drawString("Spieldaten werden geladen, bitte etwas Geduld",20,20);
      } else {
        g.drawImage(images[0],0,0,c);
        for (int i=0;i<10;i++)
          for (int j=0;j<20;j++) {
            // Field cell (i,j) maps to pixel (48+15i, 28+15j); e.g. cell (9,19) lands at
            // (183,313).
            if (spielfeld[i][j]>0) g.drawImage(images[spielfeld[i][j]],48+i*15,28+j*15,c);
          }
        for (int i=0;i<4;i++)
          for (int j=0;j<4;j++) {
            // The piece matrix is shifted by its field position x,y on the same grid.
            if (stein[i][j]>0) g.drawImage(images[stein[i][j]],48+(i+x)*15,28+(j+y)*15,c);
          }
        for (int i=0;i<4;i++)
          for (int j=0;j<4;j++) {
            // The preview has its own fixed origin at (310,220), independent of x and y.
            if (naechstes[i][j]>0) g.drawImage(images[naechstes[i][j]],310+i*15,220+j*15,c);
          }
          Font oldFont=g.getFont();
          // Counters use an 18-point font; the old font is restored afterwards so later drawing is
          // unaffected.
          g.setFont(new Font(oldFont.getName(),Font.PLAIN,18));
        g.setColor(Color.white);
        // Level, cleared lines and score sit in one column at x=415, 25 pixels apart.
        g.drawString(""+level,10+405,100+16);
        g.drawString(""+gelegt,10+405,125+16);
        g.drawString(""+punkte,10+405,150+16);
        g.setFont(oldFont);
      }
    } 

  /**
   * Returns 1 if any non-empty column would hit the floor or an occupied cell one row lower,
   * otherwise 0. Only when move is true and the way is free does it move the piece down one row.
   */
  private synchronized int kreuzProbe(boolean move) {
    /**
       * wenn move true prüfe ob im Spielfeld Platz ist zum nach unten bewegen
       */
      for (int i=0;i<4;i++) {
        // Columns past the right edge end the scan; they hold no blocks because steinNach and
        // steinDreh reject any non-empty column outside the field.
        if (x+i>=10) break;
        if (steinoffset[i]>=0) {
          // Only the cell under each column's lowest block is checked; e.g. y=3 with offset 2
          // tests row 6, and ny=20 means the piece rests on the floor.
          int ny=y+steinoffset[i]+1;
          if (ny>=20) return 1;
          if (spielfeld[x+i][ny]>0) return 1;
        }
      }
      if (move) {
        y++;
        repaint();
      }
      return 0;
    } 

  /**
   * Merges the piece into spielfeld, removes full rows among the four rows it spans, then updates
   * lines, score, level and tick interval.
   */
  private synchronized void steinFest() {
    /**
       * Spielstein in das spielfeld integrieren
       */
      for (int i=0;i<4;i++)
        for (int ii=0;ii<4;ii++) {
          // Cells outside the field are dropped; zero cells of the piece add nothing.
          if (x+i<10 && x+i>=0 && y+ii<20) {
            spielfeld[x+i][y+ii]+=stein[i][ii];
          }
        }
      ////////////////////////////Prüfe ob linie einer komplett ist
      int linien=0; ////linien löschen
      // Rows are scanned top to bottom from y, so shifting the rows above a cleared row never
      // moves a row still to be checked.
      for (int i=0;i<4 && y+i<20;i++) {
        for (int ii=0;ii<10;ii++) {
          // A gap ends this row's scan; reaching column 9 means all ten cells are filled.
          if (spielfeld[ii][y+i]==0) break;
          if (ii==10-1) {
            //löschden
            for (int iii=y+i-1;iii>=0;iii--) {
              for (int iiii=0;iiii<10;iiii++) {
                spielfeld[iiii][iii+1]=spielfeld[iiii][iii];
              }
            }
            //lösche 0-reihe
            for (int iii=0;iii<10;iii++ ) {
              spielfeld[iii][0]=0;
            }
            linien++;
          }
        }
      }
      gelegt+=linien;
      // One line scores 50, two score 100, three 400, four 1000; zero lines add nothing.
      switch (linien) {
        case 1 : 
        case 2 : 
          punkte+=linien*50;
          break;
        case 3 : 
          punkte+=400;
          break;
        case 4 : 
          punkte+=1000;
          break;
      }
      /////////////////////////////prüfe sppedlevel hoch mit erreichen der nächsten 10 Linien
      level=gelegt/10;
      // Interval falls by 60 per level and wraps every ten levels: gelegt=25 gives level 2 and
      // 680, level 9 gives 260, level 10 returns to 800.
      intervall=800-60*(level%10);
        timer.setInterval(intervall);
    } 

  public synchronized void onKeyPressed(KeyEvent ke) {
    /**
       * ereignisbearbeitung
       */
      int tastenCode=ke.getKeyCode();
      if (tastenCode==KeyEvent.VK_LEFT) {
        steinNach(-1);
        ke.consume();
      }
      if (tastenCode==KeyEvent.VK_RIGHT) {
        steinNach(1);
        ke.consume();
      }
      // Drops the piece as far as it goes without setting gelandet, so the next tick flags it and
      // the one after fixes it, leaving time to slide sideways.
      if (tastenCode==KeyEvent.VK_DOWN) {
        while (kreuzProbe(true)!=1);
        ke.consume();
      }
      if (tastenCode==KeyEvent.VK_UP) {
        steinDreh(1);
          ke.consume();
      }
    } 

  /**
   * Moves the piece by offset columns if every non-empty column stays inside and no occupied cell
   * meets an occupied field cell; returns 1 on success, 0 with nothing changed.
   */
  private synchronized int steinNach(int offset) {
    /**
       * bewege stein nach offset
       */
      int newX=x+offset;
      for (int i=0;i<4;i++) {
        if (steinoffset[i]==-1) continue;
        if (newX+i>=10 || newX+i<0) return 0;
        for (int ii=0;ii<4;ii++) {
          // Rows past the floor are not read, which keeps the index within spielfeld.
          if (y+ii<20 && spielfeld[newX+i][y+ii]>0 && stein[i][ii]>0) return 0;
        }
      }
      x=newX;
      // Sliding off a ledge cancels the pending landing so the piece keeps falling.
      if (gelandet && kreuzProbe(false)==0) gelandet=false;
      repaint();
      return 1;
    } 

  /**
   * Builds the next rotation in rotstein and adopts it only if every occupied cell lies inside the
   * field on an empty cell; returns 1 if rotated, else 0.
   */
  private synchronized int steinDreh(int offset) {
    /**
       * drehe Stein nach offset
       */
      int newRotation=(drehung+offset+4)%4;
      // Steinmatrix erzeugen lassen in rotstein
      drehstein(rotstein,rotsteinoffset,st,newRotation);
      for (int i=0;i<4;i++) {
        if (rotsteinoffset[i]==-1) continue;
        if (x+i>=10 || x+i<0) return 0;
        for (int ii=0;ii<4;ii++) {
          // Unlike steinNach, a cell past the floor rejects the rotation, since the rotated shape
          // can reach lower than the current one.
          if (rotstein[i][ii]>0 && (y+ii>=20 || spielfeld[x+i][y+ii]>0)) return 0;
        }
      }
      drehung=newRotation;
      for (int i=0;i<4;i++) {
        for (int k=0;k<4;k++) stein[i][k]=rotstein[i][k];
        steinoffset[i]=rotsteinoffset[i];
      }
      if (gelandet && kreuzProbe(false)==0) gelandet=false;
      repaint();
      return 1;
    } 

  private synchronized void naechsterStein() {
    /**
       * Spielstein erzeugen und platzieren
       */
      st=naechsterstein;
      // speed=min(level/10,3) widens the type range to 1..7+speed, so types 8 to 10 appear only
      // from level 10; e.g. level 25 gives speed 2 and types 1 to 9.
      int speed=level/10;
      if (speed>3) speed=3;
      naechsterstein=(int)Math.round(Math.random()*(6+speed))+1;
      drehstein(naechstes,nstoffset,naechsterstein,0);
      drehung=0;
      drehstein(stein,steinoffset,st,0);
      // Steinmatrix erzeugen lassen in stein
      x=4;
      y=0;
      boolean canput=true;
      for (int i=0;i<4 && canput;i++) {
        if (steinoffset[i]==-1) continue;
        if (x+i>=10 || x+i<0) {
          canput=false;
          break;
        }
        for (int ii=0;ii<4;ii++) {
          if (y+ii<20 && spielfeld[x+i][y+ii]>0 && stein[i][ii]>0) {
            canput=false;
            break;
          }
        }
      }
      // Game over: gamerunning is cleared before onExit so onEnter will not resume, and the final
      // score is logged and passed to sendIdentity.
      if (!canput) {
        gamerunning=false;
        onExit();
        logMessage("* Game over ! Du hast "+punkte+" Punkte erreicht !\n");
        sendIdentity(punkte);
      }
    } 

  /**
   * Two-phase step: a tick that finds the piece blocked only sets gelandet; the next tick fixes it
   * and spawns a new piece, unless a move in between freed the way.
   */
  private synchronized void kreuzund() {
    /**
       * Schaltet um zwischen kreuz und festpunkt
       */
      if (gelandet) {
        steinFest();
        naechsterStein();
        gelandet=false;
      } else {
        if (kreuzProbe(true)==1) gelandet=true;
      }
      repaint();
    } 

  /**
   * Timer callback; runs one game step unless paused, printing markers to standard output around
   * it.
   */
  public synchronized boolean accepts(int d1,int d2) {
    /**
       * Threadfunktion
       */
      System.out.println("Timer begonnen");
      if (!pausemode) kreuzund();
      System.out.println("Timer beendet");
      return true;
    } 

  /**
   * Arguments come row by row: pXY goes to s[X][Y], so the first four set row 0 from left to
   * right.
   */
  private synchronized void fuelleself(int[][] s,int p00,int p10,int p20,int p30,int p01,int p11,int p21,int p31,int p02,int p12,
      int p22,int p32,int p03,int p13,int p23,int p33) {
    /**
       * füllt die 4x4-Steinmatrix zeilenweise
       */
      s[0][0]=p00;
      s[1][0]=p10;
      s[2][0]=p20;
      s[3][0]=p30;
      s[0][1]=p01;
      s[1][1]=p11;
      s[2][1]=p21;
      s[3][1]=p31;
      s[0][2]=p02;
      s[1][2]=p12;
      s[2][2]=p22;
      s[3][2]=p32;
      s[0][3]=p03;
      s[1][3]=p13;
      s[2][3]=p23;
      s[3][3]=p33;
    } 

  private synchronized void fuelleofsett(int[] ofs,int ofs0,int ofs1,int ofs2,int ofs3) {
    /**
       * setzt die unterste belegte Zeile je Spalte (-1 = leere Spalte)
       */
      ofs[0]=ofs0;
      ofs[1]=ofs1;
      ofs[2]=ofs2;
      ofs[3]=ofs3;
    } 

  /**
   * Loads shape st in rotation dreh into the given matrix and offset array, then multiplies each
   * cell by st so occupied cells hold the type and thus its tile index; types 4 and 9 ignore dreh,
   * and types 5 to 7 share one shape for rotations 0 and 2 and another for 1 and 3.
   */
  private synchronized void drehstein(int[][] stein,int[] steinoffset,int st,int dreh) {
    /**
       * lade Steinmatrix nach stein
       */
      switch (st) {
        case 1 : 
          /**
             * lade alle steine
             */
          switch (dreh) {
            case 0 : 
              // Rows 0 and 1 fill column 1 and row 2 fills columns 1 and 2, so the offsets are
              // -1,2,2,-1.
              fuelleself(stein,0,1,0,0,0,1,0,0,0,1,1,0,0,0,0,0);
              fuelleofsett(steinoffset,-1,2,2,-1);
              break;
            case 2 : 
              fuelleself(stein,0,1,1,0,0,0,1,0,0,0,1,0,0,0,0,0);
              fuelleofsett(steinoffset,-1,0,2,-1);
              break;
            case 1 : 
              fuelleself(stein,0,0,0,0,1,1,1,0,1,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,2,1,1,-1);
              break;
            case 3 : 
              fuelleself(stein,0,0,1,0,1,1,1,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,1,1,-1);
              break;
          }
          break;
        case 2 : 
          switch (dreh) {
            case 0 : 
              fuelleself(stein,0,1,0,0,0,1,0,0,1,1,0,0,0,0,0,0);
              fuelleofsett(steinoffset,2,2,-1,-1);
              break;
            case 2 : 
              fuelleself(stein,0,1,1,0,0,1,0,0,0,1,0,0,0,0,0,0);
              fuelleofsett(steinoffset,-1,2,0,-1);
              break;
            case 1 : 
              fuelleself(stein,1,0,0,0,1,1,1,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,1,1,-1);
              break;
            case 3 : 
              fuelleself(stein,0,0,0,0,1,1,1,0,0,0,1,0,0,0,0,0);
              fuelleofsett(steinoffset,1,1,2,-1);
              break;
          }
          break;
        case 3 : 
          switch (dreh) {
            case 0 : 
              fuelleself(stein,0,0,0,0,1,1,1,0,0,1,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,2,1,-1);
              break;
            case 2 : 
              fuelleself(stein,0,1,0,0,1,1,1,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,1,1,-1);
              break;
            case 1 : 
              fuelleself(stein,0,1,0,0,1,1,0,0,0,1,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,2,-1,-1);
              break;
            case 3 : 
              fuelleself(stein,0,1,0,0,0,1,1,0,0,1,0,0,0,0,0,0);
              fuelleofsett(steinoffset,-1,2,1,-1);
              break;
          }
          break;
        case 4 : 
          fuelleself(stein,1,1,0,0,1,1,0,0,0,0,0,0,0,0,0,0);
          fuelleofsett(steinoffset,1,1,-1,-1);
          break;
        case 5 : 
          switch (dreh) {
            case 0 : 
            case 2 : 
              fuelleself(stein,1,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,0,0,0,0);
              break;
            case 1 : 
            case 3 : 
              fuelleself(stein,0,1,0,0,0,1,0,0,0,1,0,0,0,1,0,0);
              fuelleofsett(steinoffset,-1,3,-1,-1);
              break;
          }
          break;
        case 6 : 
          switch (dreh) {
            case 0 : 
            case 2 : 
              fuelleself(stein,1,1,0,0,0,1,1,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,0,1,1,-1);
              break;
            case 1 : 
            case 3 : 
              fuelleself(stein,0,1,0,0,1,1,0,0,1,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,2,1,-1,-1);
              break;
          }
          break;
        case 7 : 
          switch (dreh) {
            case 0 : 
            case 2 : 
              fuelleself(stein,0,1,1,0,1,1,0,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,1,0,-1);
              break;
            case 1 : 
            case 3 : 
              fuelleself(stein,1,0,0,0,1,1,0,0,0,1,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,2,-1,-1);
              break;
          }
          break;
        // Types 8 to 10 are only drawn from level 10 on; type 8 is a three-cell corner, 9 a
        // five-cell cross and 10 a five-cell U.
        case 8 : 
          switch (dreh) {
            case 0 : 
              fuelleself(stein,1,1,0,0,1,0,0,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,0,-1,-1);
              break;
            case 1 : 
              fuelleself(stein,1,1,0,0,0,1,0,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,0,1,-1,-1);
              break;
            case 2 : 
              fuelleself(stein,0,1,0,0,1,1,0,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,1,-1,-1);
              break;
            case 3 : 
              fuelleself(stein,1,0,0,0,1,1,0,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,1,-1,-1);
              break;
          }
          break;
        case 9 : 
          fuelleself(stein,0,1,0,0,1,1,1,0,0,1,0,0,0,0,0,0);
          fuelleofsett(steinoffset,1,2,1,-1);
          break;
        case 10 : 
          switch (dreh) {
            case 0 : 
              fuelleself(stein,1,0,1,0,1,1,1,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,1,1,-1);
              break;
            case 2 : 
              fuelleself(stein,1,1,1,0,1,0,1,0,0,0,0,0,0,0,0,0);
              fuelleofsett(steinoffset,1,0,1,-1);
              break;
            case 1 : 
              fuelleself(stein,0,1,1,0,0,1,0,0,0,1,1,0,0,0,0,0);
              fuelleofsett(steinoffset,-1,2,2,-1);
              break;
            case 3 : 
              fuelleself(stein,1,1,0,0,0,1,0,0,1,1,0,0,0,0,0,0);
              fuelleofsett(steinoffset,2,2,-1,-1);
              break;
          }
          break;
      }
      // fülle steine in stein
      for (int i=0;i<4;i++)
        for (int k=0;k<4;k++) stein[k][i]*=st;
    } 

  public int getPreferredWidth() {
    return 360;
  }
}
