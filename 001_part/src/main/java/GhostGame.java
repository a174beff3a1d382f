/*
 * Client-side screen and controls for a trick-taking card game with 60 cards and 3 to 6 seats,
 * drawn on an AWT canvas. Server data comes in two ways: full snapshots through parsePacket and
 * single events through onMessage. Both write the shared fields (phase, currentTurn, hand, pile,
 * score and the rest) and then call drawButtons, which rebuilds the visible buttons from those
 * fields. Clicks and mouse hits become sendPacket or sendCommand calls, and local state changes
 * only when the server answers. getDefaultValue must run first to load strings and start image
 * preloading. setImages later fills the image arrays, and paintContent shows a loading bar until
 * then.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.FilteredImageSource;

public class GhostGame extends GamePanel implements ActionListener {

  /* === Gameplay Variables === */
  private int phase=0, currentTurn=-1, playerCount=0;
  /**
   * gameState is 0 in the lobby and 2 while round scores are shown; any value above 0 counts as in
   * a game. assignedId is this client's 0-based seat, or -1 while not joined.
   */
  private int gameState=0, assignedId=-1;
  private boolean gameOver=false, imagesReady=false;
  private int loadProgress=0, totalResources=0;

  /* === Language Specific === */
  private String[] translations;
  private Font selectFont, btnFont, playerFont, infoFont;

  /* === Visuals / Assets === */
  private ButtonBar buttons;
  private boolean darkMode=false;
  private Image background;
  /**
   * These hold 11 card faces per set. tintedCards holds five rows of them, built by redrawCards:
   * four tinted rows and one untinted row, indexed by cardRow and cardColumn.
   */
  private Image[] cards=new Image[11],
                  ghostCards=new Image[11],
                  tintedCards[]=new Image[5][11];
  private Image cardBack, selector[]=new Image[2],
                cardSelect, ghost[]=new Image[3],
                boxHook[]=new Image[4];
  /**
   * ghostStep counts down from 5 to 0 while a ghost is shown in dark mode, and is -1 when no ghost
   * is shown. ghostX and ghostY give that ghost's random position.
   */
  private int ghostStep=-1, ghostX, ghostY;
  /**
   * Number of hand slots in use: 60 divided by the player count, so 20, 15, 12 or 10.
   */
  private int handSize;
  private String[] SndFileNames={"sound/blip.au","sound/cash.au","sound/applause.au","sound/oh-oh.au"};

  /* === Cards / Scoreboard === */
  private int pile[]=new int[6], hand[]=new int[20];
  /**
   * Runs parallel to hand, which holds card ids with -1 for an empty slot. A selected card is
   * drawn raised at y 314 instead of 340.
   */
  private boolean selected[]=new boolean[20];
  /**
   * Per-seat trick counts for the current round. These are shown only in phases 2 and 5.
   */
  private int tricks[]=new int[6];
  /**
   * score holds the running totals. diagram holds each seat's points for the round just ended, as
   * shown in the scoring box.
   */
  private int score[]=new int[6], diagram[]=new int[6];
  /**
   * A true entry shows the ready marker in the player box during phases 0 and 1.
   */
  private boolean playerReady[]=new boolean[6];
  private int curRound;
  /**
   * Set by MSG_SETSCORE so that the next MSG_ENDROUND does not add round points on top of an
   * absolute score.
   */
  private boolean diagramed[]=new boolean[6];
  /**
   * True after a trick has been awarded. The next played card clears the table first, and
   * paintContent shows who received the trick.
   */
  private boolean returningStack;

  /* === Options / Layout === */
  private int persecuter;
  private boolean disposed=false;
  private Color darkModeColor=new Color(96, 96, 96);
  /**
   * Row 0 tints the plain card faces and row 1 tints the ghost card faces. Columns 0 to 3 match
   * tintedCards rows 0 to 3.
   */
  private static final int tintColors[][]={
       {0xff8080, 0xa0a0ff, 0xa0ffa0, 0xffffb0, 0xffffff},
       {0xff0000, 0x0000ff, 0x00ff00, 0xffff00, 0xffffff}};
  /**
   * Horizontal step in pixels between hand cards for 3, 4, 5 and 6 players, indexed by
   * playerCount-3. Fewer players means more cards, so the cards sit closer together.
   */
  private int spreadX[]={20, 27, 34, 42};

  /**
   * Indexed by playerCount-1, then by screen slot. Each entry is {box x, box y, pile card x, pile
   * card y}. Slot 0 is the bottom seat, and paintContent rotates seats so this client lands there.
   */
  private static final int layout[][][]={
      {{240, 343, 260, 214}},
      {{240, 343, 260, 214}, {240, 10, 260, 60}},
      {{240, 343, 260, 214}, {120, 10, 140, 60}, {360, 10, 380, 60}},
      {{240, 343, 260, 214}, {10, 170, 158, 137}, {240, 10, 260, 60}, {470, 170, 362, 137}},
      {{240, 343, 260, 214}, {40, 190, 170, 190}, {170, 10, 210, 60}, {310, 10, 310, 60}, {440, 190, 350, 190}},
      {{240, 343, 260, 214}, {40, 220, 170, 202}, {40, 90, 170, 72}, {240, 10, 260, 60}, {440, 90, 350, 72}, {440, 220, 350, 202}}
  };

  /* === Optional Variants === */
  private boolean forced=false,BigBadSeven=false,pissedOff=false;


  /***** Constructor *****/
  public GhostGame() {
    // Button ids 1 to 12 are contiguous, and drawButtons and redrawCards loop over
    // BTN_JOIN..BTN_RUNTER on that basis. The "#" labels are only placeholders until
    // requestRepaint sets the translated text.
    buttons = new ButtonBar(this, 1);

    /* Identify translation text items by string; the actual translation is 
       done in requestRepaint() */
    buttons.addItem (BTN_JOIN, "#JOIN", 255, 233, 90, 22);
    buttons.addItem (BTN_START, "#START", 255, 233, 90, 22);

    buttons.addItem (BTN_CONT, "#CONT", 240, 255, 120, 22);
    buttons.addItem (BTN_RESET, "#RESET", 240, 280, 120, 22);

    buttons.addItem (BTN_LIGHT, "#LICHT", 10, 10, 90, 22);
    buttons.addItem (BTN_SEND, "#ABGEBEN", 6, 314, 120, 22);
    buttons.addItem (BTN_TAKE, "#NEHMEN", 6, 314, 120, 22);
    buttons.addItem (BTN_DROP, "#SPIELEN", 6, 314, 90, 22);
    buttons.addItem (BTN_TRICK, "#STICH NEHMEN", 6, 314, 120, 22);
    buttons.addItem (BTN_FIX, "#KORREKTUR", 6, 314, 120, 22);
    buttons.addItem (BTN_PISSEDOFF, "#ALLE RAUF", 175, 210, 120, 22);
    buttons.addItem (BTN_RUNTER, "#ICH RUNTER", 305, 210, 120, 22);
  }
  
/** @brief Loads the translations, fonts and images and starts the
  * animation timer.
  * */
  public synchronized int getDefaultValue() {
    
    // Translations must be loaded before anything below reads translations[21] or drawButtons sets
    // labels.
    requestRepaint(getCurrentIndex());
    assignedId=-1;
    gameState=0;
    resetCards();
    darkMode=false;

    String names[]={
        "bg.jpg","augen1.gif","augen2.gif","augen3.gif", "karte.gif","cardpick.gif",
        "backside.gif","karte01.gif","karte02.gif","karte03.gif","karte04.gif","karte05.gif",
        "karte06.gif","karte07.gif","karte08.gif","karte09.gif","karte10.gif","karte11.gif",
        "geist01a.gif","geist02a.gif","geist03a.gif","geist04a.gif", "geist05a.gif",
        "geist06a.gif","geist07a.gif","geist08a.gif","geist09a.gif", "geist10a.gif",
        "geist11a.gif", "cardpick2.gif","box0.gif","box1.gif","box2.gif","box3.gif"
    };
    // totalResources is the denominator of the loading bar, and onResize increments loadProgress
    // once per resource.
    totalResources = names.length;
    startPreloadingWithPrefix("gespenster/", names, names.length, 1);
    loadProgress=0;

    selectFont = new Font("SansSerif", Font.PLAIN, 12);
    btnFont = new Font("SansSerif", Font.BOLD, 12);
    playerFont = new Font("SansSerif", Font.BOLD, 26);
    infoFont = new Font("SansSerif", Font.PLAIN, 10);

    (new PollingThread(this, ACT_IMGLOAD, 150)).start();

    // translations[21] is logged once on startup, so it relies on requestRepaint having filled the
    // array above.
    logMessage(""+translations[21]+"\n");
    return 0;
  }
    
  /**
   * Indices follow the order of the names array in getDefaultValue: 0 background, 1-3 ghost
   * frames, 4-6 single images, 7-17 card faces, 18-28 ghost faces, 29 second selector, 30-33
   * variant boxes.
   */
  public synchronized void setImages (Image images[], int mediaTrackerID) {
    background=images[0];
    for (int i=0;i<3;i++) ghost[i]=images[1+i];
    cardBack=images[4];
    selector[0]=images[5];
    cardSelect=images[6];
    for (int i=0;i<11;i++) {
      cards[i]=images[7+i];
      ghostCards[i]=images[18+i];
    }
    selector[1]=images[29];
    for (int i=0;i<4;i++) boxHook[i]=images[30+i];

    // Passing !darkMode keeps the current mode while building the tinted card rows from the
    // freshly loaded faces. imagesReady is set only after that, so paintContent never draws empty
    // tinted slots.
    redrawCards(!darkMode);
    imagesReady=true;
    repaint();
  }

    /** @brief Advances the loading progress bar.
      */
    public void onResize(int w, int h) {
      // Each call counts one more loaded resource. For example, 17 of 34 gives paintContent a
      // loading bar 200 px wide.
      loadProgress++;    
      repaint();
    }
  
  /** @brief Handles clicks on the game buttons.
    * @param ev the click event, or null to only repaint.
    */
  public synchronized void actionPerformed(ActionEvent ev) {
    byte dat[];

    // A null event only forces a repaint.
    if (ev==null) {
      repaint();
      return;
    }

    if (ev.getActionCommand().equalsIgnoreCase("click")) switch (ev.getID()) {
    case BTN_JOIN:
      sendCommand("join");
      break;
    case BTN_START:
      sendCommand("start");
      break;
    case BTN_CONT:
      sendCommand("cont");
      break;
    case BTN_RESET:
      sendCommand("reset");
      break;
    case BTN_LIGHT:
      // Passing the current mode flips it, because redrawCards stores the opposite of its
      // argument.
      redrawCards(darkMode);
      drawButtons();
      break;
    case BTN_SEND:
      // Only the first three selected cards are sent. With fewer than three selected, the buttons
      // are rebuilt and the server is asked to resync instead.
      dat=new byte[3];
      int j=0;
      for (int i=0;i<handSize && j<3;i++) {
        if (selected[i]) dat[j++]=(byte)hand[i];
      }
      if (j!=3) {
        drawButtons();
        sendCommand("resync");
      }
      else
        sendPacket(MSG_SPREAD, dat, 3);
      break;
    case BTN_TAKE:
      sendPacket(MSG_TAKE3, null, 0);
      break;
    case BTN_DROP:
      // Only the first selected card is played; the break stops after one packet.
      for (int i=0;i<handSize;i++)
        if (selected[i]) {
          dat=new byte[1];
          dat[0]=(byte)hand[i];
          sendPacket(MSG_PLAY, dat, 1);
          break;
        }
      break;
    case BTN_TRICK:
      sendPacket(MSG_TAKETRICK, null, 0);
      break;
    case BTN_FIX:
      sendPacket(MSG_CORRECT, null, 0);
      break;
    case BTN_PISSEDOFF:
      // The choice travels as one byte: 1 for the BTN_PISSEDOFF option and 0 for the BTN_RUNTER
      // option.
      dat=new byte[1];
      dat[0]=1;
      sendPacket(MSG_PISSEDOFF, dat, 1);
      break;
    case BTN_RUNTER:
      dat=new byte[1];
      dat[0]=0;
      sendPacket(MSG_PISSEDOFF, dat, 1);
      break;
    }
  }

  private  void drawButtons() {
    // Every button is hidden first, and the rules below show only what the current state allows.
    // Events stay suspended until the rebuild is done.
    buttons.suspendEvents();
    for (int i=BTN_JOIN;i<=BTN_RUNTER;i++) 
      buttons.hide(i);

    buttons.show(BTN_LIGHT);
    buttons.setLabel(BTN_LIGHT, translations[darkMode?1:2]);

    // A full room of six hides JOIN from outsiders, while joined players still see START.
    if (gameState==0 && (playerCount<6 || assignedId>=0)) {
      if (assignedId<0) buttons.show(BTN_JOIN);  // only show JOIN button when not yet joined
      else {
        buttons.show(BTN_START);
        // A game can start only with at least 3 players; spreadX and handSize also assume 3
        // to 6.
        if (playerCount>=3) buttons.enable(BTN_START);
        else buttons.disable(BTN_START);
      }
    }

    /* the player who captured all bad ghosts chooses how the points are applied */
    if (persecuter==assignedId && phase==3) {
        buttons.show(BTN_PISSEDOFF);
        buttons.show(BTN_RUNTER);
    }

    // Phase values as set by onMessage: 0 passing three cards, 1 taking received cards, 2 playing,
    // 3 waiting on the capture choice, 4 round over, 5 this client must take the trick.
    if (assignedId>=0 && gameState>0) {
      if (phase==0 && playerReady[assignedId]) buttons.show(BTN_FIX);
      if (phase==4) {
        buttons.show(BTN_CONT);
        buttons.show(BTN_RESET);
      }
      if (phase==5 && assignedId==currentTurn)
        buttons.show(BTN_TRICK);

      if (phase==0 && !playerReady[assignedId]) {
        buttons.show(BTN_SEND);
        buttons.enable(BTN_SEND);
        int z=0;
        for (int i=0;i<handSize;i++) if (selected[i]) z++;
        // SEND stays visible but disabled until exactly three cards are selected.
        if (z!=3) buttons.disable(BTN_SEND);
      }
      if (phase==1 && playerReady[assignedId]) buttons.show(BTN_TAKE);
      // DROP is moved above each selected card in turn, so it ends over the last selected one. For
      // example, with four players and card 3 selected, x = 40 + 3*27 = 121.
      if (phase==2 && currentTurn==assignedId)
        for (int i=0;i<handSize;i++) if (selected[i]) {
          buttons.show(BTN_DROP);
          buttons.moveItem(BTN_DROP, 40+i*spreadX[playerCount-3], 314,
                false);
        }
    }
    buttons.resumeEvents();

  }

    public synchronized void updateState(int assignedId) {
    // The incoming id is 1-based. For example, 3 becomes seat 2, and 0 becomes -1, meaning not
    // joined.
    this.assignedId=assignedId-1;
    drawButtons();
    repaint();
    }
    /**
     * Starting behaves the same as onPause: enter game state 1 with a cleared table.
     */
    public synchronized void onStart() {
    onPause();
    }

    public synchronized void onPause() {
    gameState=1;
    resetCards();
    drawButtons();
    repaint();
    }

    public synchronized void onResume() {
    gameState=0;
    resetCards();
    drawButtons();
    repaint();
    }

    /**
     * Only the table piles and trick counts are cleared. The hand and scores stay until the server
     * sends new ones.
     */
    private void resetCards() {
    phase=0;
    for (int i=0;i<6;i++) {
      pile[i]=-1;
      tricks[i]=0;
    }
    }

    public void endLife2() {
    disposed=true;
    }
    public void onUpdate() {
    gameState=1;
    drawButtons();
    }
    public void onInit() {
        gameState=3;
        drawButtons();
    }
    public int getPreferredWidth() { return 400; }
    public int getPreferredHeight(){ return 600; }


  /** @brief Restores the complete game state from a server snapshot.
    */
  public synchronized int parsePacket(byte[] b, int len) {
    int pos=0;

    // Fixed layout: 9 header bytes, then 6 bytes for each of six seats, then 20 hand bytes only
    // when this client has a seat. That makes 45 or 65 bytes in all.
    gameState=b[pos++];
    phase=b[pos++];
    currentTurn=b[pos++];
    forced= (b[pos++] == 1);
    BigBadSeven=(b[pos++] == 1);
    pissedOff=(b[pos++] == 1);
    curRound=b[pos++];
    gameOver=(b[pos++] == 1);
    persecuter=b[pos++];

    for (int i=0;i<6;i++) {
        diagramed[i]=false;
        tricks[i]=(int)b[pos++];
        pile[i]=(int)b[pos++];
        playerReady[i]=(b[pos++]==1);
        diagram[i]=(int)b[pos++];
        // Little-endian 16-bit value with an unsigned low byte and a signed high byte, read in
        // that order because Java evaluates the left operand first. For example, 0x2C,0x01 gives
        // 300, and 0xF6,0xFF gives 246 - 256 = -10.
        score[i]=(0xff & (int)b[pos++]) + 256*b[pos++];
    }
    if (assignedId>=0) {
        for (int i=0;i<20;i++) {
          hand[i]=(int)b[pos++];
          selected[i]=false;
        }
        sortCards();
    }
    // A snapshot taken in phase 5 means a trick is waiting to be taken, so the next played card
    // must clear the table.
    if (phase==5) returningStack=true;
    else returningStack=false;

    drawButtons();
    return 0;
  }

  public synchronized void onMessage(int cmd, byte[] b, int len) {
    int pos=0;

    System.out.println("(Gespenster) Daten empfangen: "+cmd+" ("+len+" bytes)");
    switch (cmd) {
    case MSG_STARTEDGAME:
      for (int i=0;i<20;i++) selected[i]=false;
      curRound=b[pos++];
      currentTurn=b[pos++];
      phase=0;
      // Relies on onTick having set playerCount. A count of zero would throw an
      // ArithmeticException here.
      handSize=60/playerCount;
      for (int i=0;i<playerCount;i++) {
        // Scores use the same low-byte-first 16-bit encoding as parsePacket.
        score[i]=(toUnsigned(b[pos++])+b[pos++]*256);
      }
      debugLog(SndFileNames[0]);
      break;
    case MSG_DEALINGCARDS:
      // The first byte is the number of dealt cards. The remaining slots up to 20 are marked empty
      // with -1.
      int cardCount=(int)b[pos++];
      for (int i=0;i<20;i++) {
        if (i<cardCount) hand[i]=(int)b[pos++];
        else hand[i]=-1;
      }
      sortCards();
      break;
    case MSG_PLAYERASKREADY:
      int playerId=(int)b[pos++];
      boolean ready = (b[pos++])!=0;
      if (playerId>=0 && playerId<6) {
        playerReady[playerId] = ready;
        // When this client is marked not ready, its selection is dropped so passing starts over.
        if (playerId==assignedId && ready==false) {
          for (int i=0;i<20;i++) selected[i]=false;
        }
      }
      break;
    case MSG_PLAYERCARD:
        // The first card after an awarded trick clears the previous trick from the table before it
        // is placed.
        if (returningStack) {
          for (int i=0;i<6;i++) pile[i]=-1;
          returningStack=false;
        }

        playerId=(int)b[pos++];
        int cid=(int)b[pos++];
        if (playerId>=0 && playerId<6) {
          pile[playerId]=cid;
          if (playerId==assignedId) {
            // The played card is found by value and its slot becomes an empty gap, which drawCard
            // skips.
            int idx=findHandCardIdx(cid);
            if (idx>=0) {
              hand[idx]=-1;
              selected[idx]=false;
            }
          }
        }
        // The byte after the card names the next seat to play.
        currentTurn=b[pos++];
        if (currentTurn==assignedId) debugLog(SndFileNames[0]);

        break;

    case MSG_GIVETRICKTO:
      returningStack=true;
      int pid=(int)b[pos++];
      if (pid>=0 && pid<6) {
        currentTurn=pid;
        // The trick count rises for the winner. Only the winner enters phase 5, which shows the
        // take-trick button.
        tricks[currentTurn]+=1;
        if (pid==assignedId) {
          phase=5;
          debugLog(SndFileNames[0]);
        }
      }
      break;

    case MSG_ENDROUND:
      for (int i=0;i<playerCount;i++) {
        diagram[i]=(int)b[pos++];
        // Round points are added unless the game is over or MSG_SETSCORE already set this seat's
        // total this round. The flag is cleared for the next round.
        if (!gameOver && !diagramed[i]) score[i]+=diagram[i];
        diagramed[i]=false;
      }
      currentTurn=-1;
      phase=4;
      gameState=2;
      debugLog(SndFileNames[1]);
      break;

    case MSG_SETSCORE:
      playerId=(int)b[pos++];
      if (playerId>=0 && playerId<6) {
          diagramed[playerId]=true;
          // This is an absolute score from a single unsigned byte, so 0 to 255, and not an
          // increment.
          score[playerId]=toUnsigned(b[pos++]);
      }
      logMessage(""+ translateWithArg (translations[19], imageNames[playerId], "" + score[playerId]) + "\n");
      break;
    case MSG_GAMEOVER:
      gameOver=true;
      for (int i=0;i<playerCount;i++) {
          score[i]=toUnsigned(b[pos++])+256*b[pos++];
      }
      // The lowest score wins, and ties go to the lower seat because of the strict comparison. For
      // example, scores 40, 25, 25 give seat 1 as the winner.
      int lowest=score[0],winner=0;
      for (int i=1;i<playerCount;i++) {
        if (lowest>score[i]) {
          lowest=score[i];
          winner=i;
        }
      }
      debugLog(SndFileNames[2]);
      logMessage(""+ translateWithArg (translations[20], imageNames[winner], "" + lowest) + "\n");
      break;

    case MSG_PISSEDOFFBEGUN:
          debugLog(SndFileNames[3]);
          logMessage(""+translations[11]+"\n");
          break;
    case MSG_PISSEDOFFOVER:
        debugLog(SndFileNames[3]);
        logMessage(""+translations[12]+"\n");
        break;


    case MSG_RECEIVECARDS:
      for (int i=0;i<20;i++) selected[i]=false;
      // Each of the three received cards fills the first empty slot and is marked selected so it
      // shows raised. sortCards then keeps each mark with its card.
      for (int i=0;i<3;i++)
        for (int j=0;j<20;j++) if (hand[j]<0) {
          hand[j]=(int)b[pos++];
          selected[j]=true;
          break;
        }

      sortCards();
      phase=1;
      debugLog(SndFileNames[0]);
      break;

    case MSG_PLAYERASKUNREADY:
        playerId=(int)b[pos++];
        if (playerId>=0 && playerId<6) {
          playerReady[playerId] = false;
          if (playerId==assignedId) {
            for (int i=0;i<20;i++) selected[i]=false;
          }
        }
        break;

    case MSG_ASKPISSEDOFF:
        phase=3;
        persecuter=(int)b[pos++];
        break;
    case MSG_WAITFORTURN:
      phase=2;
      if (currentTurn==assignedId) debugLog(SndFileNames[0]);
      break;
    case MSG_SPREADACK:
      // The three bytes are the cards just passed. They are removed from the hand by value,
      // leaving gaps.
      playerReady[assignedId]=true;
      for (int i=0;i<3;i++) {
        int idx=findHandCardIdx(b[i]);
        if (idx>=0)
          hand[idx]=-1;
      }
      drawButtons();
      break;
    case MSG_TAKENTRICK:
      returningStack=false;
      // Taking the trick clears the table. A client still in phase 5 drops back to play phase 2.
      for (int i=0;i<6;i++) pile[i]=-1;
      /* wenn noch picken, dann zurückstufen */
      if (phase==5) {
          phase=2;
      }
      break;

    case MSG_VARIANTE_SET:
        // Unlike the other cases, the three variant flags are read at fixed offsets 0 to 2.
        forced=(b[0]==1);
        BigBadSeven=(b[1]==1);
        pissedOff=(b[2]==1);
        break;
    default:
      System.out.println("Unbekannter Befehl von Server: "+Integer.toHexString(cmd)+"\n");
      break;
    }
    drawButtons();
  }

  /**
   * Works like a selection sort over card values 0 to 59. idx skips empty slots, each found value
   * is swapped into idx, and gaps stay in place. For example, [5,-1,2] becomes [2,-1,5].
   */
  private synchronized void sortCards() { // orders the hand by card number, each card keeping its selection
    for (int i=0,idx=0;i<60 && idx<20;i++) {
      for (;idx<20 && hand[idx]<0;idx++);
      for (int ridx=idx;ridx<20;ridx++) if (hand[ridx]==i) {
        boolean b=selected[idx];
        selected[idx]=selected[ridx];
        selected[ridx]=b;
        hand[ridx]=hand[idx];
        hand[idx++]=i;
        break;
      }
    }
  }

  /**
   * Only ACT_IMGLOAD, the id given to the PollingThread, is handled. Once endLife2 has run, every
   * id is refused.
   */
  public synchronized boolean accepts(int j, int k) {
    if (disposed) return false;

    switch(j) {
    case ACT_IMGLOAD:
      if (darkMode && ghost[0]!=null) {
        if (ghostStep<0) {
          // Each tick in dark mode has a 1 in 35 chance of starting a ghost at a random spot
          // inside the 600x400 area. ghostStep then counts down 5..0, and paintContent shows
          // frames 0,1,2,2,1,0.
          if ((int)Math.floor(Math.random()*35)==0) {
            ghostStep=5;
            ghostX=(int)Math.floor(Math.random()*(600-ghost[0].getWidth(null)));
            ghostY=(int)Math.floor(Math.random()*(400-ghost[0].getHeight(null)));
            repaint();
          }
        } else {
          ghostStep--;
          repaint();
        }
      } else ghostStep=-1;
      return true;
    }
    return false;
  }

  /** @brief Handles a mouse button press inside the game area.
    * @param x The x-coordinate of the mouse cursor.
    * @param y The y-coordinate of the mouse cursor.
    * @param m The current modifier keys.
    */
  public synchronized void onMouseMove(int x, int y, int m) {
    // A hit on a button takes priority over any card or variant hit.
    if (buttons.press(x,y)) return;

    if (assignedId<0) return;

    // Cards can be picked only while passing and not yet ready, or while it is this client's turn
    // to play.
    if (gameState==1 && (phase==0 && !playerReady[assignedId] || assignedId==currentTurn && phase==2)) { /* selektiere Karten */
      if (y<314 || y>=400 || x<130) return;
      x-=130;
      // Testing from the top card down makes the topmost drawn card win. For example, with four
      // players x=200 gives 70 after the offset; i=2 is the first with 70>=54, and 70<134, so card
      // 2 is hit. An unraised card reacts only at y>=340.
      for (int i=handSize-1;i>=0;i--) {
        if (x>=i*spreadX[playerCount-3] && hand[i]>=0)
          if (x<80+i*spreadX[playerCount-3] && (selected[i] || y>=340)) {
            if (phase==0) {
              selected[i]=!selected[i];
              // onClick is called only to refresh the cursor for the new raised or lowered
              // position.
              onClick(x+130,y,m);
            }
            else {
              // In play phase the first click selects only this card, and a second click on the
              // already selected card sends it.
              if (!selected[i]) {
                for (int j=0;j<20;j++) selected[j]=false;
                selected[i]=true;
              } else {
                byte dat[]=new byte[1];
                dat[0]=(byte)hand[i];
                sendPacket(MSG_PLAY, dat, 1);
              }
            }
            drawButtons();
            return;
          }
      }
    }
    else if (gameState==0 && (x>=230 && x<370)) {
        if (y>=166 && y<=208) {
            // Variant rows sit 16 px apart from y 166, with an 11 px hot zone each. Example: y=185
            // gives row=1, rowOffset=3, which toggles BigBadSeven.
            int row=(y-166)/16, rowOffset=(y-166)%16;
            if (rowOffset<11 && row>=0 && row<3) {
                byte b[]=new byte[3];
                b[0]=(byte)(forced?1:0);
                b[1]=(byte)(BigBadSeven?1:0);
                b[2]=(byte)(pissedOff?1:0);
                // The three current flags are sent with one flipped. The local flags change only
                // when the server echoes MSG_VARIANTE_SET.
                b[row]=(byte)((b[row]+1)%2);
                sendPacket(MSG_VARIANTE_SET, b, 3);
                return;
            }
        }
    }
  }


  /** @brief Shows the hand cursor above clickable cards and variant boxes.
    */
  public synchronized void onClick(int x, int y, int m) {
    // Uses the same hit areas as onMouseMove, so the hand cursor appears exactly where a press
    // would act.
    if (assignedId>=0) {
      if (gameState==1 && (phase==0 && !playerReady[assignedId] || assignedId==currentTurn && phase==2)) {
        if (y<314 || y>=400 || x<130) {
          setCursorType(Cursor.DEFAULT_CURSOR);
          return;
        }
        x-=130;
        for (int i=handSize-1;i>=0;i--) {
          if (x>=i*spreadX[playerCount-3] && hand[i]>=0)
            if (x<80+i*spreadX[playerCount-3] && (selected[i] || y>=340)) {
              setCursorType(Cursor.HAND_CURSOR);
              return;
            }
        }
      } else if (gameState==0 && (x>=230 && x<370)) {
        if (y>=166 && y<=208) {
              int row=(y-166)/16, rowOffset=(y-166)%16;
              if (rowOffset<11 && row>=0 && row<3) {
                  setCursorType(Cursor.HAND_CURSOR);
                  return;
              }
        }
      }
    }
    setCursorType(Cursor.DEFAULT_CURSOR);
  }

  /** @brief Called when a mouse button is released within the game window.
   */
  public synchronized void onMouseUp(int x, int y, int m) {
    // Only button releases are handled; cards and variant boxes act on press.
    if (buttons.release(x,y)) return;
  }

  public Menu getMenu() {
      return super.getMenu();
  }

  public void onTick(int numPlayers) {
    this.playerCount=numPlayers;
    // A count of zero leaves handSize unchanged.
    if (numPlayers>0) handSize=60/numPlayers;
    drawButtons();
  }

  public synchronized void paintContent(Graphics gfx, Canvas cnv) {
    if (!imagesReady) { 
      gfx.setColor(Color.black);
      gfx.fillRect(0, 0, 600, 400);
        gfx.setFont(playerFont);
        int w=gfx.getFontMetrics().stringWidth(translations[0]);
        gfx.setColor(Color.red);
        gfx.drawString(translations[0], 300-w/2, 200);
        gfx.setColor(Color.red.darker());
        gfx.fill3DRect(96, 250, 400+8, 30, true);
        // Bar width scales progress to 400 px against the count from getDefaultValue.
        int xsize=loadProgress*400/totalResources;
        gfx.draw3DRect(100, 254, xsize, 22, false);
        gfx.setColor(Color.black);
        gfx.fillRect(101, 255, xsize-2, 20);
      return;
    }
    if (darkMode) {
      gfx.setColor(Color.black);
      gfx.fillRect(0, 0, 600, 400);
      if (ghostStep>=0 && ghostStep<3)
        gfx.drawImage(ghost[ghostStep], ghostX, ghostY, cnv);
      else if (ghostStep>=3 && ghostStep<6)
        gfx.drawImage(ghost[5-ghostStep], ghostX, ghostY, cnv);
    } else {
      gfx.drawImage(background, 0, 0, cnv);
    }
    int p=0, firstBox=0;

    if (assignedId>=0) {
      p=assignedId;
      if (gameState>0) firstBox=1;
    }
    for (int i=0;i<playerCount;i++) {
      // Seats are rotated so this client sits in slot 0. For example, with four players and
      // assignedId 2, slots 0..3 show seats 2,3,0,1.
      int t=(p+i)%playerCount;
      // During a game slot 0 gets no box, because this client's box is drawn beside the hand at
      // (6,340).
      if (i>=firstBox)
        drawPlayerBox(gfx, cnv, layout[playerCount-1][i][0], layout[playerCount-1][i][1], t);
      if (gameState>0 && pile[t]>=0)
        drawCard(gfx, cnv, pile[t], layout[playerCount-1][i][2], layout[playerCount-1][i][3], false);
    }
    if (assignedId>=0 && gameState>0) {
      drawPlayerBox(gfx, cnv, 6, 340, assignedId);
      // Empty slots are passed to drawCard as -1 and are skipped there, so gaps show as missing
      // cards.
      for (int i=0;i<handSize;i++) {
        int y=340;
        if (selected[i]) y=314;
        drawCard(gfx, cnv, hand[i], 130+i*spreadX[playerCount-3], y, true);
      }
    }
    // Only one overlay is shown, in this order: lobby variant box, pass prompt, round scoring,
    // capture choice, trick receiver.
    if (gameState==0) {
      if (darkMode) gfx.setColor(darkModeColor);
      else {
          gfx.setColor(Color.black);
          gfx.fillRoundRect(220, 120, 160, 160, 30, 30);
          gfx.setColor(Color.yellow);
      }
      gfx.drawRoundRect(220, 120, 160, 160, 30, 30);
      gfx.setFont(btnFont);
      gfx.drawString(translations[22], 300-gfx.getFontMetrics().stringWidth(translations[22])/2, 145);
      gfx.setFont(selectFont);
      gfx.drawString(translations[23], 250, 176);
      gfx.drawString(translations[24], 250, 192);
      gfx.drawString(translations[25], 250, 208);
      int offs = darkMode?2:0;
      // Images 0/1 are for light mode and 2/3 for dark mode. The second of each pair shows an
      // enabled variant. The y values 166, 182 and 198 match the 16 px hit rows in onMouseMove.
      gfx.drawImage(boxHook[offs+(forced?1:0)], 230, 166, cnv);
      gfx.drawImage(boxHook[offs+(BigBadSeven?1:0)], 230, 182, cnv);
      gfx.drawImage(boxHook[offs+(pissedOff?1:0)], 230, 198, cnv);
    } else if (gameState>0 && phase==0 && assignedId>=0 && !playerReady[assignedId]) {
      String s2=translations[3];
      // Cards pass to the next seat. For example, with four players seat 3 passes to seat 0.
      int nid=(assignedId+1)%playerCount;
      s2 = translate (s2, imageNames[nid]);
      
      gfx.setFont(btnFont);
      if (darkMode) {
        GamePanel.drawShadowedText(gfx, s2, 300-gfx.getFontMetrics().stringWidth(s2)/2, 200,
          1, 1, Color.black, darkModeColor);
      } else {
        GamePanel.drawShadowedText(gfx, s2, 300-gfx.getFontMetrics().stringWidth(s2)/2, 200,
          1, 1, Color.black, Color.white);
      }
    } else if (gameState==2) {
          if (darkMode) gfx.setColor(darkModeColor);
          else {
              gfx.setColor(Color.black);
              gfx.fillRoundRect(225, 90, 150, 220, 30, 30);
              gfx.setColor(Color.blue);
          }
          gfx.drawRoundRect(225, 90, 150, 220, 30, 30);
          gfx.setFont(btnFont);
          gfx.drawString(translations[17], 300-gfx.getFontMetrics().stringWidth(translations[17])/2, 115);
          gfx.setFont(selectFont);
          if (!darkMode) gfx.setColor(Color.white);
          for (int i=0;i<playerCount;i++) {
            gfx.drawString(imageNames[i], 230, 135+i*16);
            String s=diagram[i]+"";
            gfx.drawString(s, 370-gfx.getFontMetrics().stringWidth(s), 135+i*16);
          }
    } else if (phase==3) {
      // Only the capturing player sees the choice box that goes with the BTN_PISSEDOFF and
      // BTN_RUNTER buttons; everyone else sees who captured.
      if (persecuter==assignedId) {
          if (darkMode) gfx.setColor(darkModeColor);
          else {
              gfx.setColor(Color.black);
              gfx.fillRoundRect(170, 150, 260, 100, 30, 30);
              gfx.setColor(Color.red);
          }
          gfx.drawRoundRect(170, 150, 260, 100, 30, 30);
          if (!darkMode) gfx.setColor(Color.white);
        gfx.setFont(btnFont);
        gfx.drawString(translations[27], 300-gfx.getFontMetrics().stringWidth(translations[27])/2, 180);
      } else {
        String s=translations[26];
        s=translate (s, imageNames[persecuter]);
        gfx.setFont(btnFont);
        if (darkMode) {
          GamePanel.drawShadowedText(gfx, s, 300-gfx.getFontMetrics().stringWidth(s)/2, 200,
            1, 1, Color.black, darkModeColor);
        } else {
          GamePanel.drawShadowedText(gfx, s, 300-gfx.getFontMetrics().stringWidth(s)/2, 200,
            1, 1, Color.black, Color.white);
        }
      }
    } else if (returningStack) {
      String s=translations[16];
      // currentTurn holds the trick winner here, as set by MSG_GIVETRICKTO.
      s = translate (s, imageNames[currentTurn]);
      gfx.setFont(btnFont);
      if (darkMode) {
        GamePanel.drawShadowedText(gfx, s, 300-gfx.getFontMetrics().stringWidth(s)/2, 200,
          1, 1, Color.black, darkModeColor);
      } else {
        GamePanel.drawShadowedText(gfx, s, 300-gfx.getFontMetrics().stringWidth(s)/2, 200,
          1, 1, Color.black, Color.white);
      }
    }

    
    buttons.paint(gfx);
  }

  /* LOW LEVEL FUNKTIONEN */

  private void drawPlayerBox(Graphics gfx, Canvas cnv, int x, int y, int id) {
    String s=""+(id+1)+". ";
    gfx.setFont(selectFont);
    if (darkMode) {
      gfx.setColor(darkModeColor);
      gfx.drawString(s, x+4, y+13);
      gfx.drawString(imageNames[id], x+19, y+13);
      gfx.setFont(infoFont);
      gfx.drawString(translate (translations[13], "" + score[id]), x+19, y+25);
      if (phase==2 || phase==5)
        gfx.drawString(translate(translations[14], "" + tricks[id]), x+19, y+36);
      if (phase<2 && playerReady[id])
        gfx.drawImage(selector[1], x+4, y+19, cnv);
    } else {
      GamePanel.drawShadowedText(gfx, s, x+4, y+13, 1, 1, Color.black, Color.white);
      GamePanel.drawShadowedText(gfx, imageNames[id], x+19, y+13, 1, 1, Color.black, Color.white);
      gfx.setFont(infoFont);
      GamePanel.drawShadowedText(gfx, translate (translations[13], "" + score[id]), x+19, y+25,
        1, 1, Color.black, Color.white);
      if (phase==2 || phase==5)
        GamePanel.drawShadowedText(gfx, translate (translations[14], "" + tricks[id]),
          x+19, y+36, 1, 1, Color.black, Color.white);
      // In light mode the frame is red for the seat to play and gray otherwise. In dark mode the
      // frame keeps darkModeColor.
      if (currentTurn==id) gfx.setColor(Color.red);
      else gfx.setColor(Color.gray);
      if (phase<2 && playerReady[id])
        gfx.drawImage(selector[0], x+4, y+19, cnv);
    }
    // In dark mode only the seat to play gets a frame.
    if (darkMode && currentTurn!=id) {
    } else {
      gfx.drawRect(x, y, 120, 40);
      gfx.drawRect(x+1, y+1, 118, 38);
    }
  }

  /* Z-LEVEL FUNKTIONEN */

  private void redrawCards(boolean dark) {
    // The argument is the opposite of the resulting mode. true builds the light set from plain
    // faces with tintColors row 0, and false builds the dark set from ghost faces with row 1. Row
    // 4 uses the faces untinted.
    darkMode=!dark;
    Canvas cnv=getCanvas();
    MediaTracker tracker=new MediaTracker(cnv);
    for (int j=0;j<5;j++) {
      for (int i=0;i<11;i++) {
        if (j==4) {
          if (dark) tintedCards[4][i]=cards[i];
          else tintedCards[4][i]=ghostCards[i];
        }
        else {
          if (dark) tintedCards[j][i]=createImage(new FilteredImageSource(
            cards[i].getSource(), new TintFilter(tintColors[0][j])));
          else tintedCards[j][i]=createImage(new FilteredImageSource(
            ghostCards[i].getSource(), new TintFilter(tintColors[1][j])));
          tracker.addImage(tintedCards[j][i], 1);
        }
      }
    }
    try {
      // Waits until every tinted image is built, so painting never meets half-made images. An
      // interruption is ignored.
      tracker.waitForAll();
    } catch (Exception e) {
    }
    if (darkMode) {
      for (int i=BTN_JOIN;i<=BTN_RUNTER;i++) {
        buttons.setBackground(i, new Color(32, 32, 32));
        buttons.setForeground(i, darkModeColor);
      }
    } else {
      for (int i=BTN_JOIN;i<=BTN_RUNTER;i++) {
        buttons.setBackground(i, new Color(131, 129, 131));
        buttons.setForeground(i, Color.white);
      }
    }
    drawButtons();
  }

  /**
   * Only the first handSize slots are searched, and -1 means the card is not held.
   */
  private int findHandCardIdx(int i) {
    for (int j=0;j<handSize;j++)
      if (hand[j]==i) return j;
    return -1;
  }

  /**
   * Ids below 44 map to row id/11 and column id%11, and ids 44 to 59 all use row 4. Ids 50 to 55
   * share column 6 and 56 to 59 use columns 7 to 10. For example, 53 gives row 4, column 6.
   */
  private int cardColumn(int i) { if (i<0) return -1; if (i<51) return i%11; if (i>54) return i-49; return 6; }
  private int cardRow(int i) { if (i<0) return -1; if (i<55) return i/11; return 4; }

  private void drawCard(Graphics gfx, Canvas cnv, int id, int x, int y, boolean spot) {
    int column=cardColumn(id), row=cardRow(id);

    if (column>=0 && row>=0) {
      // The card back goes under the face in light mode. In dark mode it goes only under hand
      // cards, so table cards show just the tinted face.
      if (!darkMode || spot) gfx.drawImage(cardBack, x, y, cnv);
      gfx.drawImage(tintedCards[row][column], x, y, cnv);
    }
  }

    public void requestRepaint(int langcode) {
        try {
            // If the strings cannot be loaded, the built-in English table below is used.
            // drawButtons and paintContent index up to 29.
            LanguageResources load=new LanguageResources("gespenster", langcode);
            translations=load.getStrings();
        } catch (Exception e) {
          translations=new String[]{
            "Ghosts are being awaken...", //0
            "Lights on", //1
            "Lights off", //2
            "Pass 3 cards to %1...", //3
            "Join", //4
            "Start", //5
            "Next Round", //6
            "Reset", //7
            "Pass cards", //8
            "Receive cards", //9
            "Play card", //10
            "(The bad 7) White cards may not be played on the first trick", //11
            "(The bad 7) You have to play a card matching the lead", //12
            "Points: %1", //13
            "Tricks: %1", //14
            "Discard", //15
            "%1 receives the trick", //16
            "Round's Scoring:", //17
            "Change the pass", //18
            "(Die b\u00f6se 7) Points of %1 are being cut down to %2", //19
            "(Die b\u00f6se 7) %1 has won this game having %2 points", //20
            "(Die b\u00f6se 7) Whooo... how shiny! Somebody who can switch off the lights?", //21
            "Variations:", //22
            "Capture", //23
            "Good Ghosts", //24
            "Going Back", //25
            "%1 has captured all bad ghosts", //26
            "All bad ghosts captured!", //27
            "Others +75 points", //28
            "Me -75 points" //29
          };
        }

        // These replace the "#" placeholder labels set in the constructor.
        buttons.setLabel(BTN_JOIN, translations[4]);
        buttons.setLabel(BTN_START, translations[5]);
        buttons.setLabel(BTN_CONT, translations[6]);
        buttons.setLabel(BTN_RESET, translations[7]);
        buttons.setLabel(BTN_SEND, translations[8]);
        buttons.setLabel(BTN_TAKE, translations[9]);
        buttons.setLabel(BTN_DROP, translations[10]);
        buttons.setLabel(BTN_TRICK, translations[15]);
        buttons.setLabel(BTN_FIX, translations[18]);
        
        buttons.setLabel(BTN_PISSEDOFF, translations[28]);
        buttons.setLabel(BTN_RUNTER, translations[29]);
        
        drawButtons();
    }

    public void onDelay(int time) {
    repaint();
    }

    private static final int ACT_IMGLOAD = 1;

    private static final int
      BTN_JOIN      = 1,
      BTN_START     = 2,
      BTN_CONT      = 3,
      BTN_RESET     = 4,
      BTN_LIGHT     = 5,
      BTN_SEND      = 6,
      BTN_TAKE      = 7,
      BTN_DROP      = 8,
      BTN_TRICK     = 9,
      BTN_FIX       = 10,
      BTN_PISSEDOFF = 11,
      BTN_RUNTER    = 12;

  /**
   * Message ids shared with the server. onMessage dispatches on the received ones, and sendPacket
   * sends MSG_SPREAD, MSG_TAKE3, MSG_PLAY, MSG_TAKETRICK, MSG_CORRECT, MSG_PISSEDOFF and
   * MSG_VARIANTE_SET.
   */
  private static final int
            MSG_STARTEDGAME=0x00010001,
            MSG_DEALINGCARDS=0x00010002,
            MSG_PLAYERASKREADY=0x00010003,
            MSG_PLAYERCARD=0x00010004,
            MSG_GIVETRICKTO=0x00010005,
            MSG_ENDROUND=0x00010006,
            MSG_SETSCORE=0x00010007,
            MSG_GAMEOVER=0x00010008,
            MSG_PISSEDOFFBEGUN=0x00010009,
      MSG_PISSEDOFFOVER=0x0001000A,

            MSG_SPREAD=0x0001000B,
            MSG_PLAY=0x0001000C,
            MSG_RECEIVECARDS=0x0001000D,
        MSG_PLAYERASKUNREADY=0x0001000E,
      MSG_TAKE3=0x0001000F,
        MSG_CORRECT = 0x00010010,
            MSG_ASKPISSEDOFF = 0x00010011,
        MSG_TAKETRICK = 0x00010012,
        MSG_WAITFORTURN = 0x00010013,
            MSG_SPREADACK=0x00010014,
            MSG_TAKENTRICK=0x00010015,
            MSG_PISSEDOFF=0x00010016,
        MSG_VARIANTE_SET=0x00020001;


} // end of GhostGame
