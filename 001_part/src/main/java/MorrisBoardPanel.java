/*
 * Draws a Mühle board of 24 fields and keeps its state in step with a server. parsePacket loads a
 * full snapshot, onMessage applies single placements, moves and removals, and onMouseMove turns
 * clicks into requests sent with sendPacket. All three share board, phase and currentPlayer, and
 * paintContent draws only from these fields. getDefaultValue must run first, because it allocates
 * the arrays that resetState and the handlers index. A move reported by the server starts a
 * PollingThread, whose ticks reach accepts and slide the stone over 20 steps, and onExit stops
 * that thread.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * Zeichenbereich für das "Mühle"-Spielbrett
 */
public class MorrisBoardPanel extends GamePanel {
    
    //Zustand dieses Objekts
    int state;
    
    //Eigene Spielernummer (1 oder 2)
    int myPlayer;
    
    //Belegung der Felder - 24 Felder, 0=frei, 1=P1, 2=P2
    int board[];
    
    //Anzahl der bereits gesetzten Steine bei jedem Spieler
    int placedCount[];
    
    //Anzahl der vom Brett genommenen Steine bei jedem Spieler
    int removedCount[];
    
    //Aktuelle Phase des Spiels
    int phase;
    
    //Diejenige Spielnummer, die gerade am Zug ist
    int currentPlayer;
    
    //Spiel-Flags
    int gameFlags;
    
    //Sonstige Flags
    int otherFlags;
    
    //Anzahl der verfügbaren Züge jedes Spielers
    int moveCount[];
    
    //weiterer Flag-Wert aus den Spieldaten
    int extraFlag;
    
    //Merkt, ob gerade eine Mühle gebildet wurde
    boolean millFormed;
    
    //Animation
    PollingThread animator;
    
    //Animationsdaten, wenn ein Stein gerade bewegt wird, bei Ruhe in movingTo=-1
    int movingTo;
    
    //Animationsdaten, von welchem Feld der Stein kommt (auf welchem Feld er steht)
    int movingFrom;
    
    //Animationsdaten, welchen Animationsschritt wir bereits ausgeführt haben, bei Ruhe 0
    int animStep;
    
    //während einer Spielphase: Gerade selektierter Stein, sonst: -1
    int selected;
    
    //Koordinaten der 24 Spielfelder
    private static int pointCoords[] = {
        317,53,
        432,53,
        546,53,
        352,88,
        432,88,
        511,88,
        387,123,
        432,123,
        476,123,
        317,168,
        352,168,
        387,168,
        476,168,
        511,168,
        546,168,
        387,212,
        432,212,
        476,212,
        352,246,
        432,246,
        511,246,
        317,282,
        432,282,
        546,282
    };
        
        
    /**
     * Setzt den Spielstand zurück
     */
    public void resetState() {
        // Clears the board and the per-player counters but leaves state, myPlayer, extraFlag and
        // the images alone. The arrays must already exist, so getDefaultValue has to have run
        // before this.
        for (int i=0; i<2; i++) {
            placedCount[i]=0;
            removedCount[i]=0;
            moveCount[i]=0;
        }
        for (int i=0; i<24; i++)
            board[i]=0;
        phase=gameFlags=otherFlags=0;
        currentPlayer=0;
        // A movingTo of -1 means no stone is sliding, and paintContent relies on that.
        movingTo=movingFrom=-1;
        animStep=0;
        selected=-1;
        millFormed=false;
    }
    
    /**
    * Initialisiert die Werte, die wir nach Programm-Start brauchen
    */
    public int getDefaultValue() {
        // Allocates the 24-field board and the two-entry per-player arrays, where index 0 belongs
        // to player 1 and index 1 to player 2.
        board = new int[24];
        placedCount = new int[2];
        removedCount = new int[2];
        moveCount = new int[2];
        // Names already set are kept. Entries 0 and 1 are drawn as the player labels and used in
        // the status and log texts.
        if (imageNames==null)
            imageNames = new String[2];
        // While images is null, paintContent shows the loading text instead of the board.
        images = null;
        state = 0;
        myPlayer = 0;
        setBackgroundColor(Color.black);
        animator=null;
        startLoading(new String[] { "muehle/alles3.jpg"}, 1, 1);
        return 0;
    }
    
    public void setImages(Image images[], int res) {
        // Once this array is stored, paintContent draws entry 0 as the background. res is not
        // used.
        this.images=images;
        repaint();
    }
        
    /**
    * Übernimmt den Spielstand aus den empfangenen Daten
    */
    public int parsePacket(byte data[], int alen) {
        // The reset comes first, so a packet that is too short still leaves a cleared board, with
        // only state taken from byte 0.
        resetState();
        state=toUnsigned(data[0]);
        // The layout needs 38 bytes: 3 header bytes, 24 fields, 2 placed counts, 2 removed counts,
        // 3 flag bytes and two 2-byte move counts.
        if (alen < 38) {
            System.out.println("(muehle::initGame) alen<38");
            return -1;
        }
        phase=toUnsigned(data[1]);
        currentPlayer=toUnsigned(data[2]);
        int pos=3;
        for (int i=0; i<24; i++)
            board[i]=toUnsigned(data[pos++]);
        for (int i=0; i<2; i++)
            placedCount[i]=toUnsigned(data[pos++]);
        for (int i=0; i<2; i++)
            removedCount[i]=toUnsigned(data[pos++]);
        gameFlags=toUnsigned(data[pos++]);
        otherFlags=toUnsigned(data[pos++]);
        extraFlag=toUnsigned(data[pos++]);
        // Each move count is two bytes, high byte first. For example, 0x01 followed by 0x2C gives
        // 1*256+44=300. Java evaluates the left operand first, so the pos++ reads happen in order.
        moveCount[0]=toUnsigned(data[pos++])*256+toUnsigned(data[pos++]);
        moveCount[1]=toUnsigned(data[pos++])*256+toUnsigned(data[pos++]);
        repaint();
        return 0;
    }
    
    /**
     * Setting state to 0 makes onMouseMove refuse every click until a handler sets a non-zero
     * state.
     */
    public void onResume() {
        myPlayer=0;
        state=0;
        resetState();
    }
    
    public void onUpdate() {
        state=1;
    }
    
    public void onInit() {
        // Ends any running animation: onExit interrupts the animator and leaves movingTo at -1, so
        // the stone is drawn on its field again.
        state=3;
        movingTo=movingFrom;
        animStep=20;
        onExit();
    }
    
    /**
    * Setzt die eigene Spielernummer
    */
    public void updateState(int seatNumber) {
        // Clicks are acted on only while this number equals currentPlayer.
        myPlayer=seatNumber;
    }
    
    public void onStart() {
        state=1;
    }
    
    public void onPause() {
        state=1;
    }
    
    /**
     * Zeichnet den Spielstand in den Bereich
     */
    public void paintContent(Graphics g, java.awt.Canvas cr) {
        if (images==null) {
            g.setColor(Color.black);
            g.fillRect(0, 0, 600, 340); 
            g.setColor(Color.white);
            g.drawString("Spieldaten werden geladen...", 20, 30);
            g.drawString("Bitte ein wenig Geduld", 20, 50);
        } else {
            // Each stone is a gray disc shifted 2 px left under a coloured disc, which gives a
            // shadow. Player 1 is white and player 2 is black.
            g.drawImage(images[0], 0, 0, cr);
            for (int i=0; i<24; i++) {
                // The field a stone is sliding to is skipped, because board already holds the
                // stone there and it is drawn at its moving position further down.
                if (board[i]>0 && i!=movingTo) {
                    g.setColor(Color.gray);
                    g.fillOval(pointCoords[i*2]-15-2, pointCoords[i*2+1]-15, 30, 30);
                    if (board[i]==1)
                        g.setColor(Color.white);
                    else
                        g.setColor(Color.black);
                    g.fillOval(pointCoords[i*2]-15, pointCoords[i*2+1]-15, 30, 30);
                    if (i==selected) {
                        g.setColor(Color.gray);
                        g.fillOval(pointCoords[i*2]-10, pointCoords[i*2+1]-10, 20, 20);
                    }
                }
            }
            if (movingTo>=0) {
                //Bewegter Stein
                float pct=(float)(animStep)/20f;
                int bx=Math.round((float)pointCoords[movingFrom*2]+(pointCoords[movingTo*2]-(float)pointCoords[movingFrom*2])*pct);
                int by=Math.round((float)pointCoords[movingFrom*2+1]+(pointCoords[movingTo*2+1]-(float)pointCoords[movingFrom*2+1])*pct);
                g.setColor(Color.gray);
                g.fillOval(bx-15-2, by-15, 30, 30);
                // The colour comes from the destination field, where onMessage has already put the
                // stone.
                if (board[movingTo]==1)
                    g.setColor(Color.white);
                else
                    g.setColor(Color.black);
                g.fillOval(bx-15, by-15, 30, 30);
            }
            Font oldFont=g.getFont();
            g.setFont(new Font(oldFont.getName(), Font.PLAIN, 18));
            g.setColor(Color.gray);
            // The name is drawn twice: gray 1 px left and below, then red if this player is to
            // move, otherwise white.
            g.drawString(imageNames[0], 89, 211);
            if (currentPlayer==1)
                g.setColor(Color.red);
            else
                g.setColor(Color.white);
            g.drawString(imageNames[0], 90, 210);
            g.setColor(Color.gray);
            g.fillOval(48, 195, 15, 15);
            g.setColor(Color.white);
            g.fillOval(50, 195, 15, 15);
            // Draws one reserve stone for each of the 9 not yet placed, 15 px apart and
            // overlapping. With placedCount 6, three gray bases sit at x 60, 75 and 90.
            for (int i=0; i<9-placedCount[0]; i++) {
                g.setColor(Color.gray);
                g.fillOval(60+15*i, 150, 30, 30);
                g.setColor(Color.white);
                g.fillOval(62+15*i, 150, 30, 30);
            }
            
            g.setColor(Color.gray);
            g.drawString(imageNames[1], 89, 301);
            if (currentPlayer==2)
                g.setColor(Color.red);
            else
                g.setColor(Color.white);
            g.drawString(imageNames[1], 90, 300);
            g.setColor(Color.gray);
            g.fillOval(48, 285, 15, 15);
            g.setColor(Color.black);
            g.fillOval(50, 285, 15, 15);
            // The same reserve row for player 2, 90 px lower and in black.
            for (int i=0; i<9-placedCount[1]; i++) {
                g.setColor(Color.gray);
                g.fillOval(60+15*i, 240, 30, 30);
                g.setColor(Color.black);
                g.fillOval(62+15*i, 240, 30, 30);
            }
            g.setFont(new Font(oldFont.getName(), Font.PLAIN, 16));
            g.setColor(Color.gray);
            // The status text is drawn gray and then white at the same fixed coordinates, so the
            // white text is what shows.
            drawStatusMessage(g);
            g.setColor(Color.white);
            drawStatusMessage(g);
            g.setFont(oldFont);
        }
    }
    
    /**
     * Schreibt Informationen über den aktuellen Spielstatus
     */
    public void drawStatusMessage(java.awt.Graphics g) {
        // currentPlayer is 0 after a reset or the end of a game, which has no name, so nothing is
        // written.
        if (currentPlayer<1 || currentPlayer>2)
            return;
        String curname=imageNames[currentPlayer-1];
        switch (phase) {
            case 1:
                g.drawString(curname+" muss einen Stein setzen", 20, 330);
                break;
            case 2:
                g.drawString(curname+" muss einen Stein verschieben", 20, 330);
                break;
            // Phase 11 follows a placement and phase 21 follows a move. currentPlayer%2 picks the
            // other player's name: player 1 gives index 1 and player 2 gives index 0.
            case 11:
            case 21:
                g.drawString(curname+" muss einen Stein von "+imageNames[currentPlayer%2]+" vom Brett nehmen", 20, 330);
                break;
        }
    }
    
    /**
     * Verarbeitet Klicks auf das Spielfeld - Bewegungsanfragen/Setzanfragen an den Server
     */
    public void onMouseMove(int x, int y, int buttons) {
        // Any click beeps and is dropped while state is 0 or it is not this player's turn.
        if (state==0 || myPlayer!=currentPlayer) { 
            System.out.println("am Zug: "+currentPlayer+", Spielernr: "+myPlayer);
            java.awt.Toolkit.getDefaultToolkit().beep();
            return;
        }
        // In phase 4 the click itself is sent without data, and the phase becomes 14 locally.
        if (phase==4) {
            sendPacket(0x1000C, null, 0);
            phase=14;
            return;
        }
        int clickedField=-1;
        // Each field answers to a 30 by 30 px square around its point. Fields lie at least 34 px
        // apart in x or y, so at most one square can match.
        for (int i=0; i<24; i++) {
            if (x>=pointCoords[i*2]-15 && 
                x<=pointCoords[i*2]+15 &&
                y>=pointCoords[i*2+1]-15 &&
                y<=pointCoords[i*2+1]+15)
                clickedField = i;
        }
        
        if (clickedField==-1) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            return;
        }
        
        if (phase==1) {
            movingTo=-1;
            byte data[] = new byte[1];
            // Fields are sent as 1 to 24, so index 0 goes out as 1.
            data[0]=(byte)(clickedField+1);
            sendPacket(0x10002, data, data.length);
        } else if (phase>10) {
            movingTo=-1;
            byte data[] = new byte[1];
            data[0]=(byte)(clickedField+1);
            sendPacket(0x10004, data, data.length);
        } else if (phase==2) {
            // The first click picks the source and the second sends both fields. selected is
            // cleared only by the replies 0x10008 or 0x1000B.
            if (selected!=-1) {
                byte data[] = new byte[2];
                data[0]=(byte)(selected+1);
                data[1]=(byte)(clickedField+1);
                sendPacket(0x10007, data, data.length);
            } else {
                selected=clickedField;
                repaint();
            }
        }
    }
        
        
    /**
     * Verarbeitet Nachrichten vom Server
     */
    public void onMessage(int command, byte data[], int length) {
        // Field numbers in messages count from 1 and have 1 subtracted before board is indexed.
        // Commands not listed are ignored.
        switch (command) {
            case 0x10001:
                currentPlayer=toUnsigned(data[0]);
                phase=1;
                repaint();
                break;
            case 0x10002:
                logMessage("* Dort kannst du nicht setzen, da ist bereits ein Stein\n");
                break;
            case 0x10003://Ein Spieler hat einen Stein gesetzt
                if (length<4) {
                    logMessage("# alen<4, 65539\n");
                } else {
                    int p = toUnsigned(data[0]);
                    int posnr = toUnsigned(data[1]);
                    board[posnr-1]=p;
                    // p is the player number, counted from 1, so its counter sits at p-1.
                    placedCount[p-1]++;
                    currentPlayer = toUnsigned(data[2]);
                    // flags holds two decimal digits: the units say whether a stone may be
                    // removed, and the tens change the phase. With 12, the units log the message
                    // and the tens switch to phase 2. With 11, phase 11 is set and then replaced
                    // by 2, because the tens test runs later.
                    int flags = toUnsigned(data[3]);
                    if (flags%10==1) //Mitspieler darf gegnerischen Stein entfernen
                        phase=11;
                    if (flags%10==2) //alle Steine in einer Mühle, es darf keiner entfernt werden
                        logMessage("* Mühle gesetzt, aber kein Stein kann entfernt werden\n");
                    if (flags/10==1) {
                        phase = 2;
                    }
                    if (flags/10==2) { //Eine Mühle wurde gebildet
                        millFormed=true;
                    }
                    repaint();
                }
                break;
            case 0x10005:
                switch (toUnsigned(data[0])) {
                    case 0:
                        logMessage("* Kein Stein auf diesem Feld\n");
                        break;
                    case 1:
                        logMessage("* Du kannst keinen eigenen Stein entfernen\n");
                        break;
                    case 2:
                        logMessage("* Du kannst keinen Stein aus einer Mühle nehmen\n");
                        break;
                }
                repaint();
                break;
            case 0x10006://ein stein wurde entfernt
                int p = toUnsigned(data[0]);
                // p%2 maps player 1 to index 1 and player 2 to index 0, which is the slot of the
                // other player, whose stone was taken.
                removedCount[p%2]++;
                int pos=toUnsigned(data[1]);
                board[pos-1]=0;
                currentPlayer=toUnsigned(data[2]);
                int flags = toUnsigned(data[3]);
                // Units 0 and 2 both go back to placing, and units 1 keeps removing. Tens 1 is
                // tested last and switches to moving.
                if (flags%10==0) //es können keine Steine mehr entfernt werden
                    phase = 1;
                if (flags%10==1) { //Der vor mir ziehende Spieler darf noch einen Stein entfernen
                    phase=11;
                    millFormed=false;
                }
                if (flags%10==2) { //Alle Steine sind in Mühlen, es darf kein anderer gerissen werden
                    phase=1;
                    logMessage("* Es kann kein zweiter Stein entfernt werden\n");
                }
                if (flags/10==1)
                    phase=2;
                repaint();
                break;
            case 0x10008: //Ein Stein wurde verschoben
                p=toUnsigned(data[0]);
                int start=toUnsigned(data[1]);
                int dest=toUnsigned(data[2]);
                // The board changes before the animation starts, so paintContent takes the colour
                // from dest and hides the resting stone there until the slide ends.
                board[start-1]=0;
                board[dest-1]=p;
                // Stops any earlier animation, so only the new animator feeds accepts.
                onExit();
                animator = new PollingThread(this, 0, 50);
                movingTo=dest-1;
                movingFrom=start-1;
                animStep=0;
                animator.start();
                currentPlayer = toUnsigned(data[3]);
                flags = toUnsigned(data[4]);
                // A removal after a move uses phase 21 rather than 11. Units 2 only logs and
                // leaves the phase as it is.
                if (flags%10==1) //Mitspieler darf gegnerischen Stein entfernen
                    phase=21;
                if (flags%10==2)//Alle Steine in Mühlen
                    logMessage("* Mühle gebaut, aber kein Stein kann entfernt werden\n");
                selected=-1;
                repaint();
                break;
            case 0x10009://Ein Stein wurde entfernt
                p = toUnsigned(data[0]);
                removedCount[p%2]++;
                pos=toUnsigned(data[1]);
                board[pos-1]=0;
                currentPlayer=toUnsigned(data[2]);
                flags = toUnsigned(data[3]);
                // Tens 1 only adds a log line. Whatever flags holds, the phase returns to moving.
                if (flags/10==1)
                    logMessage("* "+imageNames[currentPlayer-1]+" darf jetzt springen\n");
                phase=2;
                repaint();
                break;
            case 0x1000A:
                // data[5] is read here. The try block makes a short message print a stack trace
                // instead of leaving onMessage with an exception.
                try {
                    int winner = toUnsigned(data[0]);
                    int arg = toUnsigned(data[5]);
                    // winner%2 names the other player: winner 1 gives index 1 and winner 2 gives
                    // index 0. arg 2 selects the text about two stones left, and any other value
                    // selects the one about no possible moves.
                    logMessage("* "+imageNames[winner-1]+" hat gewonnen, weil "+imageNames[winner%2]);
                    logMessage((arg==2) ?" nur noch 2 Steine übrig hat.\n" :" nicht mehr ziehen kann.\n");
                    currentPlayer=0;
                    phase=0;
                    // state 2 marks a finished game, and currentPlayer 0 hides the status line.
                    state=2;
                    repaint();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0x1000B: //Verschiebeversuch fehlgeschlagen
                int result =toUnsigned(data[0]);
                // A failed move clears the selection, so the next click picks a new source.
                selected=-1;
                switch (result) {
                    case 0:
                        logMessage("* Kein Stein auf diesem Feld\n");
                        break;
                    case 1:
                        logMessage("* Du kannst nur eigene Steine bewegen\n");
                        break;
                    case 2:
                        logMessage("* Auf dem gewählten Feld liegt schon ein Stein\n");
                        break;
                    case 3:
                        logMessage("* Du kannst nur ein Feld weit ziehen\n");
                        break;
                }
                repaint();
                break;
        }
    }
    
    /**
    * holt sich Animationstakte
    */
    public boolean accepts(int id, int nr) {
        // nr becomes the current step. Step 20 matches the divisor in paintContent, where the
        // stone sits on its target, so movingTo is cleared, the animator is dropped and false is
        // returned. Any other step repaints and returns true.
        animStep=nr;
        if (animStep==20) { 
            movingTo=-1;
            repaint();
            animator=null;
            return false;
        }
        else {
            repaint();
            return true;
        }
    }
    
    public void onEnter() {
    }
    
    public void onExit() {
        // movingTo is cleared before the interrupt, so paintContent draws the stone on its field
        // even while the thread is still ending.
        movingTo=-1;
        if (animator!=null) {
            animator.interrupt();
        }
        animator=null;
    }
    
    /**
    * Freigeben aller Spiel-Ressourcen
    */
    public void endLife2() {
        // Releases the animation thread through onExit.
        onExit();
    }
    
    public int getPreferredWidth() {
        return 340;
    }
    
}
