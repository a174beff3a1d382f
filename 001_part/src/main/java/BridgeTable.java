/*
 * Renders a four-seat bridge table and turns pointer events into outgoing one-byte messages. State
 * arrives two ways: parsePacket rebuilds everything from a full snapshot, while onMessage applies
 * single events such as a deal, a bid, the declaration or a played card; both write the fields
 * that paintContent reads, and each ends with repaint. m_sequenz selects the phase: 0 shows the
 * name list, 1 bidding, 2 an OK box after bidding, 22 after OK was pressed, and 3 card play. Card
 * codes index m_bilder, whose entry 0 is the back, and bids share one code: 0 pass, 1..35 level
 * and strain, 36 and 37 the two doubles.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * Inherits repaint, sendPacket, logMessage, toUnsigned, the image loaders and the drawing helpers
 * used below; only the state handling and the table layout live here.
 */
class BridgeTable extends GamePanel {

  // Variablen für den Spielstatus

  int[] m_bilddeck,           m_strohmannKarte;
  /**
   * m_gestartet must be 1 for onMouseMove to accept input. m_spielernr and m_amzug are seats 1..4,
   * with 0 meaning no seat or nobody to move. The two marked-card fields are slot indices into the
   * hands, or -1 for none.
   */
  int   m_gestartet,          m_spielernr,          m_amzug,
        m_sequenz,            m_markierteKarte,     m_markierteStrohmannkarte;
  boolean m_wurdeInitialisiert;
  /**
   * m_reizfarbe (1..5) and m_reiztiefe (1..7) hold the bid-panel selection, and 0 means unset.
   * m_kontrakt uses the bid code and m_kontra counts doubles (0, 1, 2).
   */
  int   m_reizfarbe,          m_reiztiefe,
        m_teiler,             m_alleinspieler,      m_strohmannIs,
        m_kontrakt,           m_kontra,
        m_stichzahlAlleinspieler,                   m_stiche;
  /**
   * Indexed by seat-1. m_abgelegteKarte is the trick on screen; m_heckabgelegteKarten buffers
   * cards played while a finished trick is still displayed.
   */
  int[] m_abgelegteKarte,     m_reservenKarte,      m_heckabgelegteKarten;
  int   m_hilfsvar;
  /**
   * m_reizListe[seat-1][0] is the bid count and slots 1..37 hold the bids. m_mallScore has one row
   * per deal, chosen by dealer-1, with one column per partnership (N/S, O/W).
   */
  int[][] m_reizListe,        m_mallScore;
  int[] m_totalScore;
  boolean m_erwarteAntwort,   m_stichErtig,         m_zeigeReiztab;
  Image[] m_bilder,           m_buttonbilder;
  /**
   * Loaded-image counters for groups 1 and 2; the loading bar in paintContent sums them against
   * 59.
   */
  int  m_geladeneBilder1, m_geladeneBilder2;



  public BridgeTable() {


  }


  // nimmt die angekommenen Bilder

  public synchronized void setImages(Image[] bilder, int gruppe) {
    // Group 1 carries the 53 card images, back first, and group 2 the six strain icons. Null
    // entries are replaced by a getImage(10,10) result so that the drawImage calls in the painters
    // always get an image; the loops assume arrays of at least 53 and 6 entries.
    if (gruppe==1) {
      m_bilder = bilder;
      for (int x = 0; x<53; x++) {
        if (m_bilder[x] == null) {
          logMessage("# WARNUNG: einige Bilder sind null !\n");
          m_bilder[x] = getImage(10,10);
        }
      }
      repaint();
    }
    else if (gruppe==2) {
      m_buttonbilder = bilder;
      for (int x = 0; x<6; x++) {
        if (m_buttonbilder[x] == null) {
          logMessage("# WARNUNG: einige Bilder sind null !\n");
          m_buttonbilder[x] = getImage(10,10);
        }
      }
      repaint();
    }
  }

  // erster Kontakt, Konfiguration

  public int getDefaultValue() {
    // The arrays must be allocated before resetState, which writes into every one of them.
    m_geladeneBilder1 = 0;
    m_geladeneBilder2 = 0;
    m_bilddeck = new int[13];
    m_strohmannKarte = new int[13];
    m_abgelegteKarte = new int[4];
    m_reservenKarte = new int[4];
    m_heckabgelegteKarten = new int[4];
    m_reizListe = new int[4][38];
    m_mallScore = new int[4][2];
    m_totalScore = new int[2];
    m_buttonbilder = null;
    m_bilder = null;
    m_spielernr = 0;
    resetState();
    // Icon index 0 repeats the first icon so that indices 1..5 line up with m_reizfarbe 1..5 and
    // with the strain+1 lookups in drawTable and paintContent.
    String[] dateiliste = { "bridge/minikreuz.gif",
                            "bridge/minikreuz.gif",
                            "bridge/minikaro.gif",
                            "bridge/miniherz.gif",
                            "bridge/minipik.gif",
                            "bridge/minisa.gif"
                          };
    // Group numbers 2 and 1 here are the ones setImages and onResize switch on.
    startLoading(dateiliste, 6, 2);
    startLoadingWithPrefix("karten/", cardImageFiles, 53, 1);
    return 0;
  }

  // Zurücksetzen auf den Anfangszustand

  private void resetState() {

    // Clears per-deal state only; m_spielernr, the score arrays and the images survive. For the
    // bid lists just the count in slot 0 is zeroed, which makes the old entries unreachable.
    for (int x = 0; x < 13; x++) {
      m_strohmannKarte[x] = 0;
    }

    for (int x = 0; x < 13; x++) {
      m_bilddeck[x] = 0;
    }
    m_gestartet = 0;
    m_amzug = 0;
    m_sequenz = 0;
    m_markierteKarte = -1;
    m_markierteStrohmannkarte = -1;
    m_erwarteAntwort = false;
    m_stichErtig = false;
    m_zeigeReiztab = false;
    m_teiler = 0;
    m_alleinspieler = 0;
    m_strohmannIs = 0;
    m_kontrakt = 0;
    m_kontra = 0;
    m_stichzahlAlleinspieler = 0;
    m_stiche = 0;
    for (int x = 0; x < 4; x++) {
      m_abgelegteKarte[x] = 0;
      m_reizListe[x][0] = 0;
      m_reservenKarte[x] = 0;
      m_heckabgelegteKarten[x] = 0;
    }
    m_hilfsvar = 0;
    m_wurdeInitialisiert = false;
    m_reizfarbe = 0;
    m_reiztiefe = 0;
  }


  // bei Mitteilung, dass ein Bild angekommen ist

  public void onResize(int typ, int anzahl) {
    // anzahl replaces the counter rather than adding to it. With all 53+6 images in,
    // paintContent's bar width is 59*398/59 = 398 pixels, exactly filling its 400-wide frame.
    switch (typ) {
      case 1:
        m_geladeneBilder1 = anzahl;
        break;
      case 2:
        m_geladeneBilder2 = anzahl;
        break;
    }
    repaint();

  }


  // Block mit Spielstatus ankommen

  public int parsePacket(byte[] status, int psize) {
    // Starting from resetState means any field after the point where a short array throws keeps
    // its reset value, while earlier fields keep what was already parsed.
    resetState();

    try {
    // Snapshot layout: bytes 0..7 header, 8..11 current trick, 12 a helper value, 13..25 own hand,
    // 26..38 dummy hand, 39..54 deal scores, 55..58 totals, 59 trick count, and from 60 the bid
    // lists.
    m_gestartet = toUnsigned(status[0]);

    m_sequenz = toUnsigned(status[1]);

    m_amzug = toUnsigned(status[2]);

    m_teiler = toUnsigned(status[3]);

    m_alleinspieler = toUnsigned(status[4]);
    // Dummy sits opposite the declarer: declarer 1 gives (1+1)%4+1 = 3, and 2→4, 3→1, 4→2.
    m_strohmannIs = (m_alleinspieler + 1 )%4 + 1;

    m_kontrakt = toUnsigned(status[5]);

    m_kontra = toUnsigned(status[6]);

    m_stichzahlAlleinspieler = toUnsigned(status[7]);


    int abgelegteKarteAmZug = 0;
    for (int x = 0; x < 4; x++) {
      m_abgelegteKarte[x] = toUnsigned(status[8+x]);
      if (m_abgelegteKarte[x] != 0)
        abgelegteKarteAmZug++;
    }
    // Four non-zero cards on the table mean the trick is complete and waits to be cleared.
    if (abgelegteKarteAmZug == 4)
      m_stichErtig = true;

    m_hilfsvar = toUnsigned(status[12]);

    for (int x = 0; x < 13; x++) {
      m_bilddeck[x] = toUnsigned(status[13+x]);
    }

    for (int x = 0; x < 13; x++) {
      m_strohmannKarte[x] = toUnsigned(status[26+x]);
    }

    int pos = 39;

    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 2; j++) {
        // Each score is a big-endian 16-bit value scaled by 10; bytes 0x01,0x2C give 300, stored
        // as 3000. Within one expression Java evaluates the two pos++ from left to right, so the
        // high byte comes first.
        m_mallScore[i][j] = 10*(toUnsigned(status[pos++])*256 + toUnsigned(status[pos++] ));
      }
    }

    // hier die Gesamtscores

    for (int i = 0; i < 2; i++) {
      m_totalScore[i] = 10*(toUnsigned(status[pos++])*256 + toUnsigned(status[pos++] ));
    }

    // hier die Anzahl der bislang gespielten Stiche

    m_stiche = toUnsigned(status[pos++]);


    // hier kommen die Reize

    pos = 60;
    // Each seat's list is count-prefixed: a count byte followed by that many bid codes, with the
    // count finally stored in slot 0.
    for (int x = 0; x<4; x++) {
      int anzahl = toUnsigned(status[pos]);
      pos++;
      for (int i=0; i < anzahl; i++) {
        m_reizListe[x][i+1]=toUnsigned(status[pos]);
        pos++;
      }
      m_reizListe[x][0] = anzahl;
    }

    // (m_kontrakt-1)%5 is the trump strain 0..4. Before a contract exists, m_kontrakt 0 gives -1
    // because Java keeps the sign of the remainder, so no card is treated as trump.
    sortieren(m_bilddeck, (m_kontrakt-1)%5);

    sortieren(m_strohmannKarte, (m_kontrakt-1)%5);
    } catch (Exception e) {
      logMessage("# Spielstatus: zu wenig Daten\n");
    }

    // Only a snapshot in the bidding phase sets m_wurdeInitialisiert.
    if (m_sequenz==1)
      m_wurdeInitialisiert = true;
    repaint();
    return 0;    }

  /**
   * Unlike resetState alone, this also drops the seat, so the view becomes a spectator one until
   * updateState assigns a seat again.
   */
  public void onResume() {
    resetState();
    m_spielernr = 0;
    repaint();
  }

  public void updateState(int numSpieler) {
    m_spielernr = numSpieler;

    // A spectator never waits for an answer, so the pending flag is cleared.
    if (m_spielernr==0)
      m_erwarteAntwort = false;
    repaint();

  }

  // bei Timer-Ticks

  public void onTick(int anzahl) {
    repaint();
  }

  /**
   * Bidding table with columns N, O, S, W, each 80 wide from x=50. Column shading follows
   * m_teiler: dealer 1 all green, dealer 4 all grey, dealer 2 shades columns 1 and 3 (O and W),
   * dealer 3 shades columns 0 and 2 (N and S).
   */
  public void drawTable(Graphics g, Canvas observer) {
      // Trennlinien
      Color grau = new Color(110,52,30);
      Color gruen = new Color(82,162,103);
      System.out.println("amzug: "+m_amzug+" teiler: "+m_teiler);
      for (int x = 0; x<4; x++) {
        if (m_teiler==1)
          g.setColor(gruen);
        else if (m_teiler==4)
          g.setColor(grau);
        else if ((x+1)%4==m_teiler || (x+3)%4==m_teiler)
          g.setColor(grau);
        else
          g.setColor(gruen);
        g.fillRect(50+x*80,30,80,250);
      }

      g.setColor(Color.black);
      g.drawRect(50, 30, 320, 250);
      g.drawRect(51, 31, 318, 248);
      for (int x = 0; x < 3; x++) {
        g.drawLine(130+x*80, 30, 130+x*80, 280);
        g.drawLine(131+x*80, 30, 131+x*80, 280);
      }

      g.drawLine(50, 50, 370, 50);
      g.drawLine(50, 51, 370, 51);

      // namen

      Font f = g.getFont();
      Font f1 = new Font(f.getName(), Font.PLAIN, 18);
      g.setColor(Color.white);
      g.setFont(f1);
      g.drawString("Nord", 70, 48);
      g.drawString("Ost", 150, 48);
      g.drawString("Süd", 230, 48);
      g.drawString("West", 310, 48);
      if (m_amzug > 0) {
        g.setColor(Color.white);
        // The marker sits above the column of the seat to move; seat 1 gives x = 60, inside the N
        // column at 50..130.
        drawDiagonalEdge(g, -20+80*m_amzug, 35);
        }

      g.setFont(new Font(f.getName(), Font.PLAIN, 16));

      // hier alle Reize darstellen

      for (int i=0, anf=0 ; i<4 ; i++) {
        for (int j=0 ; j<m_reizListe[i][0] ; j++) {
          // Seats before the dealer begin one row lower, so every round lines up on one row. With
          // dealer 3, N and O bid for the first time in row 1, level with S's opening in row 0.
          if (i<m_teiler-1)
            anf = 1;
          else
            anf = 0;
          if (m_reizListe[i][j+1]<36) {
            if (m_reizListe[i][j+1]!=0) {
              // Bid decoding mirrors handleBidClick: code 17 gives strain (16%5)=1, shown with
              // icon 2, and level 16/5+1 = 4.
              int strain = (m_reizListe[i][j+1]-1) % 5;
              int level = (m_reizListe[i][j+1]-1) / 5;
              g.drawImage(m_buttonbilder[strain+1],85+80*i,56+(anf+j)*20,observer);
              g.drawString(""+(level+1),70+80*i,67+(anf+j)*20);
            }
            else
              g.drawString("Passe",60+80*i,67+(anf+j)*20);
          }
          else {
            if (m_reizListe[i][j+1]==36)
              g.drawString("X",70+80*i,67+(anf+j)*20);
            else
              g.drawString("XX",70+80*i,67+(anf+j)*20);
          }
        }
      }

      g.setFont(f);
    }

    /**
     * Panel for the player to move: two rows of strain and level boxes, a third row for levels 6
     * and 7, and three action buttons stacked 30 pixels apart. The buttons are hidden while a
     * reply is pending.
     */
    public void drawBidPanel(Graphics g, Canvas observer) {
      // Panel
      g.setColor(new Color(0,150,0));
      g.fillRect(410,60,170,230);
      g.setColor(Color.black);
      g.drawRect(410, 60, 170, 230);
      g.drawRect(411, 61, 168, 228);
      g.drawLine(410, 94, 580, 94);
      g.drawLine(410, 95, 580, 95);
      g.setColor(Color.white);
      Font f = g.getFont();
      g.setFont(new Font(f.getName(), Font.PLAIN, 18));
      g.drawString("Gebot", 465, 85);
      // The top row (icons) sets m_reizfarbe and the second row (numbers 1..5) sets m_reiztiefe.
      // handleBidClick relies on the same boxes at 395+z*30, each 18 wide.
      for (int z=1 ; z<6 ; z++) {
        if (z==m_reizfarbe)
          g.setColor(Color.white);
        else
          g.setColor(Color.black);
        g.drawRect(395+z*30,110,18,18);
        g.drawImage(m_buttonbilder[z],398+z*30,113,observer);
        if (z==m_reiztiefe)
          g.setColor(Color.white);
        else
          g.setColor(Color.black);
        g.drawRect(395+z*30,140,18,18);
        g.drawString(""+z,398+z*30,156);
      }
      for (int z=6 ; z<8 ; z++) {
        if (z==m_reiztiefe)
          g.setColor(Color.white);
        else
          g.setColor(Color.black);
        g.drawRect(395+(z-5)*30,170,18,18);
        g.drawString(""+z,398+(z-5)*30,186);
      }
      g.setFont(new Font(f.getName(), Font.PLAIN, 14));
      drawPanel(g, 460,200,80,21,false);
      if (!m_erwarteAntwort) {
        g.setColor(Color.black);
        g.drawString("Reizen", 480, 215);
        drawPanel(g, 460,230,80,21,false);
        g.setColor(Color.black);
        g.drawString("Passen", 480, 245);
        drawPanel(g, 460,260,80,21,false);
        g.setColor(Color.black);
        if (m_kontra==0)
          g.drawString("Kontra", 480, 275);
        else
          g.drawString("Rekontra", 470, 275);
      }
      g.setFont(f);
    }

    /**
     * Returns true when the click landed on a control; onMouseMove stops there. The box index is
     * (x-395)/30 and a remainder above 18 is the gap between boxes. For example x=460 gives 65/30
     * = 2 with remainder 5, so strain 2.
     */
    public boolean handleBidClick(int xpos, int ypos) {
      // Reizpanel
      if (xpos>=425&&xpos<=563) {
        if (ypos>=110&&ypos<=128) {
          if ((xpos-395)%30>18)
            return false;
          m_reizfarbe = (xpos-395)/30;
          repaint();
          return true;
        }
        if (ypos>=140&&ypos<=158) {
          if ((xpos-395)%30>18)
            return false;
          m_reiztiefe = (xpos-395)/30;
          repaint();
          return true;
        }
        if (ypos>=170&&ypos<=188) {
          // The third row has only two boxes, at 425 and 455, so x above 473 is rejected; x=460
          // gives 5+2 = 7.
          if ((xpos-395)%30>18 || xpos>473)
            return false;
          m_reiztiefe = 5+(xpos-395)/30;
          repaint();
          return true;
        }
      }
      if (xpos >= 460 && xpos <= 540) {
        if (ypos >= 200 && ypos <= 281) {
          // The buttons sit at y 200, 230 and 260 and are 21 high, so a remainder above 21 falls
          // between them, and (y-200)/30 picks the button.
          if ((ypos-200)%30>21)
            return false;
          int ypanel = (ypos - 200) / 30;
          if (ypanel == 0) {
            // Without both a strain and a level, the click beeps but still counts as handled.
            if (m_reiztiefe==0 || m_reizfarbe==0) {
              Toolkit.getDefaultToolkit().beep();
              return true;
            }
            byte[] gebotsdaten = new byte[1];
            // Level 4 with strain 2 encodes as 3*5+2 = 17, the code drawTable decodes back.
            gebotsdaten[0] = (byte)((m_reiztiefe-1)*5 + m_reizfarbe);
            sendPacket(0x10002, gebotsdaten, 1);
            return true;
          }
          if (ypanel == 1) {
            byte[] gebotsdaten = new byte[1];
            gebotsdaten[0] = 0;
            sendPacket(0x10002, gebotsdaten, 1);
            return true;
          }
          if (ypanel == 2) {
            byte[] gebotsdaten = new byte[1];
            // Any recorded double turns the third button into a redouble (37); otherwise it
            // doubles (36).
            if (m_kontra > 0) {
              System.out.println("rekontra");
              gebotsdaten[0] = 37;
            }
            else
              gebotsdaten[0] = 36;
            sendPacket(0x10002, gebotsdaten, 1);
            return true;
          }

        }
      }
      return false;
    }



  /**
   * Start screen: one row per seat with the name from imageNames, and the dealer marked in the row
   * 110+30*(dealer-1).
   */
  public void drawPlayerNames(Graphics g, Canvas observer) {
    g.setColor(new Color(82,76,164));
    g.fillRect(150, 50, 300, 170);
    g.setColor(Color.yellow);
    g.drawRect(150, 50, 300, 170);
    g.drawRect(151, 51, 298, 168);
    g.drawLine(150, 80, 450, 80);
    g.drawLine(150, 81, 450, 81);
    g.drawLine(225, 80, 225, 220);
    g.drawLine(226, 80, 226, 220);
    g.drawLine(350, 80, 350, 220);
    g.drawLine(351, 80, 351, 220);
    Font alterFont = g.getFont();
    Font neuerFont = new Font(alterFont.getName(),Font.PLAIN,18);
    g.setFont(neuerFont);
    g.setColor(Color.white);
    g.drawString("Bridge", 270, 72);
    g.drawString("Nord", 160, 110);
    g.drawString("Ost", 160, 140);
    g.drawString("Süd", 160, 170);
    g.drawString("West", 160, 200);
    g.drawString(imageNames[0],235,110);
    g.drawString(imageNames[1],235,140);
    g.drawString(imageNames[2],235,170);
    g.drawString(imageNames[3],235,200);
    if (m_teiler!=0)
      g.drawString("Austeiler", 360,110+30*(m_teiler-1) );
    g.setFont(alterFont);
  }

  public void drawOkBox(Graphics g, Canvas observer) {
    g.setColor(new Color(0,150,0));
    g.fillRect(410,130,170,70);
    g.setColor(Color.black);
    g.drawRect(410, 130, 170, 70);
    g.drawRect(411, 131, 168, 68);
    drawPanel(g, 480,155,31,21,false);
    g.setColor(Color.black);
    g.drawString("OK", 488, 170);
  }

  /**
   * The hit box matches the button drawn by drawOkBox at 480,155, sized 31 by 21.
   */
  public boolean handleOkClick(int xpos, int ypos) {
    if (xpos>=480 && xpos<=511 && ypos>=155 && ypos<=176) {
      // ok geklickt
      m_sequenz = 22;
      sendPacket(0x1000A, null, 0);
      return true;
    }
    return false;
  }


   // Den Spieltisch darstellen

  public void paintContent(Graphics g, Canvas observer) {
    // Nothing is drawn from the images until both groups are in; until then the else branch shows
    // the loading bar.
    if (m_buttonbilder != null && m_bilder != null) {
     Color grau = new Color(221,104,60);
     Color gruen = new Color(82,162,103);

     // Hintergrundfarbe des Inhalts

     g.setColor(new Color(82,76,164));
     g.fillRect(0,0,600,380);

     // das Protokoll anmalen

     g.setColor(Color.white);
     g.drawLine(253,152,346,152);
     g.drawLine(346,152,346,234);
     g.drawLine(253,234,346,234);
     g.drawLine(253,152,253,234);
     g.drawLine(445, 0, 445, 145);
     g.drawLine(466, 0, 466, 145);
     g.drawLine(534, 0, 534, 145);
     g.drawLine(445, 27, 600, 27);
     g.drawLine(445, 116, 600, 116);
     g.drawLine(445, 119, 600, 119);
     g.drawLine(445, 145, 600, 145);
     g.drawString("N: "+imageNames[0],10,270);
     g.drawString("O: "+imageNames[1],10,290);
     g.drawString("S: "+imageNames[2],10,310);
     g.drawString("W: "+imageNames[3],10,330);
     Font altesFont = g.getFont();
     Font neuerFont = new Font(altesFont.getName(),Font.PLAIN, 16);
     g.setFont(neuerFont);
     g.setColor(new Color(147,190,181));
     g.drawString("1", 451, 45);
     g.drawString("2", 451, 67);
     g.drawString("3", 451, 89);
     g.drawString("4", 451, 111);
     g.setFont(altesFont);

     // Only positive deal scores are written, so a partnership's zero in the score grid stays
     // blank.
     for (int i = 0; i<4; i++) {
       if( m_mallScore[i][0] > 0)
         g.drawString(""+m_mallScore[i][0], 485, 21+22*(i+1));
       if( m_mallScore[i][1] > 0)
         g.drawString(""+m_mallScore[i][1], 548, 21+22*(i+1));
       }

     g.setFont(neuerFont);
     g.drawString(""+m_totalScore[0], 478, 139);
     g.drawString(""+m_totalScore[1], 544, 139);
     g.setColor(Color.white);
     g.drawString(""+m_teiler, 293, 199);
     g.setFont(altesFont);
     g.drawString("N / S", 479, 20);
     g.drawString("O / W", 542, 20);


     if (m_sequenz==0) {
       drawPlayerNames(g, observer);
       return;
     }

    // unten is the 0-based seat drawn at the bottom: the own seat when seated, else S (index 2)
    // for spectators. The other three follow clockwise as links, oben and rechts.
    int strohmannIs = m_strohmannIs;

    int unten;
    if (m_spielernr > 0) {
      for (int i=0 ; i<13 ; i++) {
         if (m_bilddeck[i]!=0) {
           // The selected card is raised from y=313 to 271, which is why the click zone in
           // onMouseMove starts at y=271.
           if (i == m_markierteKarte)
             g.drawImage(m_bilder[m_bilddeck[i]], 111+27*i,271, 47, 67, observer);
           else
             g.drawImage(m_bilder[m_bilddeck[i]],111+27*i,313, 47, 67, observer);
         }
       }
       unten=m_spielernr-1;
     }
     else
       unten=2;

      // Phases 1, 2 and 22 show only the bidding table plus, for 1 and 2, the panel or box below.
      // Any phase other than 3 returns before the hands are drawn.
      if (m_sequenz == 1 || m_sequenz == 2 || m_sequenz ==22) {
        drawTable(g,observer);
      }

    if (m_sequenz == 1 && m_spielernr>0 && m_amzug==m_spielernr) {
      drawBidPanel(g, observer);
      return;
    }
    else if (m_sequenz == 2 && m_spielernr>0) {
      drawOkBox(g, observer);
      return;
    }
    else if (m_sequenz == 3) {

    // The contract line shows the level (m_kontrakt-1)/5+1, the strain icon (m_kontrakt-1)%5+1,
    // any doubles, and the declarer's direction letter.
    String str = "Kontrakt: "+((m_kontrakt-1)/5+1)+"        ";
    if (m_kontra==2)
      str=str+"xx";
    if (m_kontra==1)
      str=str+"x";
    str=str+"("+directionName(m_alleinspieler-1)+")";
    g.drawImage(m_buttonbilder[(m_kontrakt-1)%5+1], 90, 13,observer);
    g.drawString(str, 12, 23);
    g.drawString("Stiche f. Alleinsp.: "+m_stichzahlAlleinspieler, 12, 63);
    g.drawString("Stiche f. Verteid.: "+(m_stiche-m_stichzahlAlleinspieler), 12, 83);
    if (!m_zeigeReiztab) {
      drawButton(g, 20, 103, 95, 20, true);
      drawShadowedText(g, "Reiz-Tabelle", 25, 116, 1, 1,Color.black, Color.white);
    }
    } else
      return;

    // unser Deck

    g.setFont(neuerFont);


    // This holds exactly when seated, since unten is then m_spielernr-1; a spectator instead gets
    // drawHand for the bottom seat, which only draws anything when that seat is the dummy.
    if (m_spielernr-1==unten) {

      // eventueller Button

      g.setFont(altesFont);

      // The dummy's seat never gets a play button; the declarer plays for it through the button
      // near the top hand.
      if (!m_stichErtig && m_spielernr==m_amzug && m_amzug != m_strohmannIs) {
        drawButton(g,500,330,95,20,true);
        drawShadowedText(g, "Karte spielen", 505, 343, 1, 1, Color.black, Color.white);
      }


      // No clear button for the dummy; dummy and spectators instead clear the old trick
      // automatically in onMessage when the next card arrives.
      if (m_spielernr != m_strohmannIs && m_stichErtig) {
        drawButton(g,500,300,95,20,true);
        drawShadowedText(g, "Abräumen", 510, 313, 1, 1, Color.black, Color.white);
      }

      g.setFont(neuerFont);
    } else {
      drawHand(g, observer, unten, 111, 313, 27, false);
      }

    // Unten



   if ( (m_teiler==2 && unten%2==1) || (m_teiler==3 && unten%2==0) || m_teiler==4) {
      g.setColor(grau);
    }
    else
      g.setColor(gruen);

    g.fillRect(286, 209, 26, 25);
    g.setColor(Color.white);
    g.drawString(directionName(unten), 292, 227);
    if (unten+1==m_teiler)
      g.drawLine(291,230,306,230);
    if (unten+1==m_amzug)
      g.fillOval(305, 212,5,5);

    // seine abgelegte Karte

    if (m_abgelegteKarte[unten]!=0)
      g.drawImage(m_bilder[m_abgelegteKarte[unten]], 274,238, 47, 67, observer);

    // Links

    int links=(unten+1)%4;

    drawHand(g, observer, links, 0, 157, 12, false);

    if ( (m_teiler==2 && links%2==1) || (m_teiler==3 && links%2==0) || m_teiler==4) {
      g.setColor(grau);
    }
    else
      g.setColor(gruen);

    g.fillRect(254, 180, 25, 25);
    g.setColor(Color.white);
    g.drawString(directionName(links), 260, 198);
    if (links+1==m_teiler)
      g.drawLine(259,201,274,201);
    if (links+1==m_amzug)
      g.fillOval(273, 183,5,5);
    if (m_abgelegteKarte[links]!=0)
      g.drawImage(m_bilder[m_abgelegteKarte[links]], 202,157, 47, 67, observer);

    // Oben

    int oben=(links+1)%4;


    // Passing true lets a marked dummy card drop by 20 pixels. When the player is the declarer,
    // the dummy opposite is always drawn here, and the cards at 210+12*i, 47 wide, span x
    // 210..401, the zone onMouseMove tests.
    drawHand(g, observer, oben, 210, 5, 12, true);

    // Shown to the declarer when the dummy is to move.
    if (!m_stichErtig && m_spielernr==m_alleinspieler && strohmannIs == m_amzug) {
      drawButton(g,340,100,95,20,true);
      g.setFont(altesFont);
      drawShadowedText(g, "Karte spielen", 345, 113, 1, 1, Color.black, Color.white);
      g.setFont(neuerFont);
    }

    if ( (m_teiler==2 && oben%2==1) || (m_teiler==3 && oben%2==0) || m_teiler==4) {
      g.setColor(grau);
    }
    else
      g.setColor(gruen);

    g.fillRect(286, 153, 26, 25);
    g.setColor(Color.white);
    g.drawString(directionName(oben), 292, 171);
    if (oben+1==m_teiler)
      g.drawLine(291,174,306,174);
    if (oben+1==m_amzug)
      g.fillOval(305, 156,5,5);
    if (m_abgelegteKarte[oben]!=0)
      g.drawImage(m_bilder[m_abgelegteKarte[oben]], 274,81, 47, 67, observer);

    // Rechts

    int rechts=(oben+1)%4;

    drawHand(g, observer, rechts, 409, 157, 12, false);

    if ( (m_teiler==2 && rechts%2==1) || (m_teiler==3 && rechts%2==0) || m_teiler==4) {
      g.setColor(grau);
    }
    else
      g.setColor(gruen);

    g.fillRect(320, 180, 25, 25);
    g.setColor(Color.white);
    g.drawString(directionName(rechts), 326, 198);
    if (rechts+1==m_teiler)
      g.drawLine(325,201,340,201);
    if (rechts+1==m_amzug)
      g.fillOval(339, 183,5,5);
    if (m_abgelegteKarte[rechts]!=0)
      g.drawImage(m_bilder[m_abgelegteKarte[rechts]], 351,157, 47, 67, observer);

    g.setFont(altesFont);
    // The bidding table is painted last so that it covers the play view while it is toggled on.
    if (m_zeigeReiztab)
      drawTable(g,observer);
    return;
    }
    else {

      // ein loading-Bild darstellen

      g.setColor(Color.black);
      g.fillRect(0,0,600,380);
      g.setColor(Color.white);
      g.drawString("Spieldaten werden geladen, bitte etwas Geduld", 20,20);
      g.drawString("Please wait while loading game data", 20,50);
      // Progress across all 59 images, scaled to 398 pixels inside the 400-wide frame.
      int balkenlaenge = Math.round((m_geladeneBilder1+m_geladeneBilder2)*398.0F/59.0F);
      g.setColor(new Color(100,100,200));
      g.fillRect(101, 301, balkenlaenge, 19);
      g.setColor(Color.white);
      g.drawRect(100, 300, 400, 20);

    }
    }

  /**
   * Draws a hand only when spieler (0-based) is the dummy's seat; every other seat is left blank.
   * The sum detects a dummy whose cards have not arrived yet; it is forced to 0 after 13 tricks.
   */
  public void drawHand(Graphics g, Canvas observer, int spieler, int xstart, int ystart, int deltax, boolean oben) {
    if (spieler+1==m_strohmannIs) {
      int summe=0;
      if (m_stiche!=13)
        for (int x = 0; x<13; x++)
          summe += m_strohmannKarte[x];
      else
        summe = 0;
      // Strohmann noch nicht aufgedeckt: Rückseiten zeigen
      if (summe==0 && m_stiche <= 0) {
        // Backs only before the first trick. After the last trick the sum is 0 but m_stiche is 13,
        // so the face loop runs and finds only empty slots.
        for (int i=0 ; i<13 ; i++) {
           g.drawImage(m_bilder[0],xstart+i*deltax,ystart, 47, 67, observer);
         }
         return;
      }
      for (int i=0 ; i<13 ; i++) {
        if (m_strohmannKarte[i]!=0) {
          if (oben && i == m_markierteStrohmannkarte)
            g.drawImage(m_bilder[m_strohmannKarte[i]], xstart+deltax*i,ystart+20, 47, 67, observer);
          else
            g.drawImage(m_bilder[m_strohmannKarte[i]], xstart+deltax*i,ystart, 47, 67, observer);
        }
      }
    }
    else
      return;


  }

    /**
     * Takes a 0-based seat, so callers subtract 1 from 1-based seat numbers; values outside 0..3
     * give an empty string.
     */
    public String directionName(int x) {
      switch (x) {
        case 0:
          return "N";
        case 1:
          return "O";
        case 2:
          return "S";
        case 3:
          return "W";
        default:
          return "";
      }
  }

    public void onInit() {
      // Only a started table (1) moves to state 3, and state 3 blocks all input in onMouseMove.
      if (m_gestartet==1) {
        m_gestartet = 3;
        m_erwarteAntwort = false;
      }
    }

    public void onStart() {
      m_gestartet = 1;
    }

    public void onPause() {
      m_gestartet = 1;
      m_erwarteAntwort = false;
    }

    public void onUpdate() {
      m_gestartet = 1;
    }


    /**
     * Input router: the phase decides which hit tests run, and the first one that matches consumes
     * the event. Every event is rejected with a beep while no seat is held, a reply is pending, or
     * m_gestartet is not 1.
     */
    public synchronized void onMouseMove (int x, int y, int trefferCode) {
      System.out.println("m_gestartet: "+m_gestartet+" m_spielernr: "+m_spielernr+" m_amzug: "+m_amzug+" m_zugPending: "+m_erwarteAntwort+" m_markierteKarte: "+m_markierteKarte+" m_sequenz: "+m_sequenz);
      System.out.println("x: "+x+" y: "+y);

      if (m_gestartet != 1 || m_spielernr == 0 || m_erwarteAntwort || m_sequenz == 0) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }

      if (m_sequenz==1&&m_amzug==m_spielernr)
        if (handleBidClick(x, y))
          return;

      if (m_sequenz==2)
        if (handleOkClick(x, y))
          return;

    if (m_sequenz != 3)
      return;


    // While the bidding table is shown, any click just closes it; the play controls below only
    // respond when it is hidden.
    if (x>=20 && x<=115 && y>=103 && y<=123 && !m_zeigeReiztab) {
      m_zeigeReiztab = true;
      repaint();
      return;
    }
    else if (m_zeigeReiztab) {
      m_zeigeReiztab = false;
      repaint();
      return;
    }

      // The dummy's owner cannot act at all during play.
      if (m_spielernr == m_strohmannIs) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }

      // Stich ablegen wenn einer geklickt wurde

      if (m_stichErtig && x >= 500 && x <= 595 && y >=300 && y <= 320) {
        raeumeStichAb();
        repaint();
        return;
      }

      // Karte angeklickt?

        if (x >= 111 && x <= 482 && y>= 271) {
          // Cards overlap every 27 pixels; the last card is fully visible, so x from 435 to 482
          // gives indices 12 or 13, and 13 is clamped to 12. Clicking the marked card again
          // unmarks it.
          int zaehler = (x-111)/27;
          if (zaehler>12) zaehler=12;
          if (m_bilddeck[zaehler]==0) {
            Toolkit.getDefaultToolkit().beep();
            return;
          }
          if (zaehler==m_markierteKarte) {
            m_markierteKarte=-1;
          }
          else
            m_markierteKarte=zaehler;
          repaint();
          return;
      }

      // Only the declarer may mark dummy cards, using a 12-pixel slot width; x=401 gives 191/12 =
      // 15, clamped to 12.
      if (m_spielernr == m_alleinspieler && x >= 210 && x <= 401 && y>= 5 && y <= 72) {
        int zaehler = (x-210)/12;
        if (zaehler>12) zaehler=12;
        if (m_strohmannKarte[zaehler]==0) {
          Toolkit.getDefaultToolkit().beep();
          return;
        }
        if (zaehler==m_markierteStrohmannkarte) {
          m_markierteStrohmannkarte=-1;
        }
        else
          m_markierteStrohmannkarte=zaehler;
          repaint();
        return;
      }

      // Button gedrückt?
      if (!m_stichErtig && m_spielernr==m_amzug && m_markierteKarte >= 0 && x >= 500 && x <= 595
        && y >= 330 && y <= 350) {
        byte[] abgelegt = new byte[1];
        // The card is not removed here: the hand changes only when 0x10006 confirms the play, and
        // the pending flag blocks input until that or a 0x10007 rejection arrives.
        abgelegt[0] = (byte)m_bilddeck[m_markierteKarte];
        m_erwarteAntwort = true;
        sendPacket(0x10005, abgelegt, 1);
        return;
      }
      // Same play request, but taking the card from the dummy's hand while the dummy is to move.
      if (!m_stichErtig && m_strohmannIs==m_amzug && m_spielernr==m_alleinspieler && m_markierteStrohmannkarte >= 0 && x >= 340 && x <= 440
        && y >= 100 && y <= 120) {
          byte[] abgelegt = new byte[1];
          abgelegt[0] = (byte)m_strohmannKarte[m_markierteStrohmannkarte];
          m_erwarteAntwort = true;
          sendPacket(0x10005, abgelegt, 1);
          return;
      }

    }

    public synchronized void onMessage(int typ, byte[] daten, int datenlaenge) {

    switch(typ) {

      // Karten bekommen

      case 0x10000:
        // Own hand; sorting with group 5 lifts no card, because codes 1..52 fall in groups 0..3,
        // so the hand is simply sorted in descending order.
        if (datenlaenge<13)
          return;
        for (int x = 0; x < 13; x++) {
          m_bilddeck[x] = toUnsigned(daten[x]);
          }
        sortieren(m_bilddeck, 5);
        m_erwarteAntwort = false;
        repaint();
        break;

      // Austeilen

      case 0x10001:
        // New deal: bids, trick, buffers and dummy cards are cleared even when the payload is
        // empty; only the dealer and the phase change need the byte.
        m_zeigeReiztab = false;
        for (int i=0 ; i<4 ; i++) {
          m_reizListe[i][0]=0;
          m_abgelegteKarte[i] = 0;
          m_reservenKarte[i] = 0;
        }
        for (int x = 0; x < 13; x++) {
          m_strohmannKarte[x] = 0;
        }
        if (datenlaenge<1)
          return;
        m_teiler = toUnsigned(daten[0]);
        // The dealer bids first.
        m_amzug=m_teiler;
        m_stichzahlAlleinspieler=0;
        m_stiche = 0;
        m_erwarteAntwort=false;
        m_sequenz = 1;
        repaint();
        break;

      // neues Gebot in der Reizphase

      case 0x10003:
        // Payload: seat, bid code and the next seat to move. A seat outside 1..4 or a full bid
        // list drops the message.
        if (datenlaenge<3)
          return;
        int spieler = toUnsigned(daten[0]);
        int bid = toUnsigned(daten[1]);
        if (spieler < 1 || spieler > 4
            || m_reizListe[spieler-1][0] + 1 >= m_reizListe[spieler-1].length)
          return;
        m_reizListe[spieler-1][m_reizListe[spieler-1][0]+1]=bid;
        m_reizListe[spieler-1][0]++;
        // Both 36 and 37 set m_kontra to 1, and a real bid resets it to 0, while a pass leaves it
        // unchanged.
        if (bid>35)
          m_kontra=1;
        if (bid>0 && bid <36)
          m_kontra=0;
        m_amzug=toUnsigned(daten[2]);
        // No seat to move ends bidding and shows the OK box.
        if (m_amzug==0)
          m_sequenz = 2;
        repaint();
        break;

      // der Strohmann kommt ins Spiel

      case 0x10004:
        // Payload: declarer, contract, doubles and the first seat to play. The own hand is
        // re-sorted now that the trump strain is known.
        if (datenlaenge<4)
          return;
          System.out.println("5540");
        m_alleinspieler=toUnsigned(daten[0]);
        m_strohmannIs=(m_alleinspieler+1)%4+1;
        m_kontrakt=toUnsigned(daten[1]);
        m_kontra=toUnsigned(daten[2]);
        m_amzug=toUnsigned(daten[3]);
        sortieren(m_bilddeck, (m_kontrakt-1)%5);
        m_sequenz=3;
        repaint();
        break;

      // Ein Spieler hat eine Karte abgelegt

      case 0x10006:
        // Payload: seat, card, next seat to move and the trick result, where 0 means the trick is
        // still open, 1 means declarer's side won, and any other value the defenders.
        if (datenlaenge!=4) {
          logMessage("# 65542 alen !=4\n");
          return;
        }

        // Clears a finished trick for viewers without a clear button before the next card is
        // placed.
        if ( (m_spielernr == 0 || m_spielernr == m_strohmannIs) && m_stichErtig )
          raeumeStichAb();

        int position = toUnsigned(daten[0]);
        int karte = toUnsigned(daten[1]);
        if (position < 1 || position > 4)
          return;
        // While the previous trick is still shown, new cards wait in m_heckabgelegteKarten until
        // raeumeStichAb moves them over.
        if (m_stichErtig)
          m_heckabgelegteKarten[position-1] = karte;
        else
          m_abgelegteKarte[position-1] = karte;

        // Cards are removed from a hand by value, so the hand only shrinks once the play is
        // confirmed.
        if (position==m_strohmannIs) {
          int i;

          for (i=0 ; i<13 ; i++) {
             if (m_strohmannKarte[i]==karte) break;
          }
          if (i==13)
            logMessage("# Dummy hat gespielte Karte nicht\n");
          else
            m_strohmannKarte[i]=0;
          m_markierteStrohmannkarte=-1;
       }

        if (position==m_spielernr) {
          int i;

          for (i=0 ; i<13 ; i++) {
             if (m_bilddeck[i]==karte) break;
          }
          if (i==13)
            logMessage("# Habe die gespielte Karte nicht\n");
          else
            m_bilddeck[i]=0;
          m_markierteKarte=-1;
        }

        m_amzug = toUnsigned(daten[2]);

        // war es die letzte Karte des Stichs ?

        int stichGewinner = toUnsigned(daten[3]);

        if (stichGewinner!=0) {
          m_stichErtig = true;
          m_stiche++;
          if (stichGewinner == 1) {
            m_stichzahlAlleinspieler++;
            logMessage("* Stich geht an den Alleinspieler\n");
          }
          else
            logMessage("* Stich geht an die Verteidiger\n");
        }
        m_erwarteAntwort=false;
        repaint();
        break;

      // ungültige Karte

      case 0x10007:
        logMessage("# Karten spielen abgelehnt\n");
        logMessage("* Du musst die aufgespielte Farbe bedienen\n");
        m_erwarteAntwort = false;
        m_markierteKarte=-1;
        m_markierteStrohmannkarte=-1;
        repaint();
        break;

      // das Spiel ist zuende

      case 0x10008:
        logMessage("* Das Spiel ist zuende\n");
        m_amzug=0;
        m_markierteKarte=-1;
        m_markierteStrohmannkarte=-1;
        m_erwarteAntwort=false;
        m_stichErtig=false;
        // scores werden übertragen
        if (m_teiler >= 1 && m_teiler <= 4) {
          // The scores land in the row of the current dealer and only when more than 3 bytes
          // arrived; either way that row is added to the totals.
          if (datenlaenge>3) {
            m_mallScore[m_teiler-1][0] = 10*(toUnsigned(daten[0])*256 + toUnsigned(daten[1]));
            m_mallScore[m_teiler-1][1] = 10*(toUnsigned(daten[2])*256 + toUnsigned(daten[3]));
          }
          m_totalScore[0] += m_mallScore[m_teiler-1][0];
          m_totalScore[1] += m_mallScore[m_teiler-1][1];
        }
        repaint();
        break;

      // das Gebot war ungültig

      case 0x1000E:
        if (datenlaenge!=1)
          return;
        // The code picks the explanation shown for a refused bid; codes outside 1..7 are ignored
        // without a message.
        switch(toUnsigned(daten[0])) {
          case 1:
            logMessage("* Du musst mindestens so viele Stiche bieten wie das letzte Gebot\n");
            break;
          case 2:
            logMessage("* Bei gleicher Stichzahl musst du eine höhere Farbe bieten\n");
            break;
          case 3:
            logMessage("* Es wurde bereits Kontra gesagt\n");
            break;
          case 4:
            logMessage("* Du kannst nicht Kontra auf das Gebot der eigenen Partei sagen\n");
            break;
          case 5:
            logMessage("* Es wurde bereits Rekontra gesagt\n");
            break;
          case 6:
            logMessage("* Rekontra kann nur auf Kontra gesagt werden\n");
            break;
          case 7:
            logMessage("* Du kannst nicht Rekontra auf das Kontra der eigenen Partei sagen\n");
            break;
        }
        break;

      // Karten des Strohmanns bekommen

      case 0x1000F:
        if (datenlaenge<13)
          return;
        for (int x = 0; x < 13; x++) {
          m_strohmannKarte[x] = toUnsigned(daten[x]);
        }
        // Sorted with the contract's trump strain so the dummy's layout matches the own hand.
        sortieren(m_strohmannKarte, (m_kontrakt-1)%5);
        repaint();
        break;

      default:
        break;
    }
  }

  /**
   * Moves the buffered cards into the visible trick; cards that arrived while the old trick was
   * shown become the start of the new one.
   */
  private synchronized void raeumeStichAb() {
    for (int i=0 ; i<4 ; i++) {
      m_abgelegteKarte[i] = m_heckabgelegteKarten[i];
      m_heckabgelegteKarten[i] = 0;
    }
    m_stichErtig = false;
  }

  /**
   * Sorts 13 card codes in descending order with trump first. Trump cards get +100 so they outrank
   * every other card, a bubble sort orders them descending so that empty slots (0) sink to the
   * end, and the +100 is then removed. With trump 2 (codes 27..39), code 30 becomes 130 and is
   * placed ahead of 52.
   */
  private void sortieren(int[] deck, int trumpf) {

    for (int x=0; x<13; x++)
      if (deck[x]!=0 && (deck[x]-1)/13==trumpf)
        deck[x]+=100;

    for (int j=0; j<12; j++) {
      for (int x=0; x<12-j; x++) {
        if (deck[x]<deck[x+1]) {
          int temp=deck[x];
          deck[x]=deck[x+1];
          deck[x+1]=temp;
        }
      }
    }
    for (int x=0; x<13; x++)
        if (deck[x]>99)
          deck[x]-=100;
  }

  public int getPreferredWidth() {
    return 380;
  }

}
