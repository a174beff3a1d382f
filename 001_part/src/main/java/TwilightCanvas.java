/*
 * Draws and drives the client side of a four-seat trick-taking card game on an AWT canvas. Server
 * state arrives either as a full snapshot through parsePacket or as numbered messages through
 * onMessage. Both update shared fields such as the hand, per-seat card counts, the cards on the
 * table and the scores, and paintContent lays these out around the viewing seat. Clicks in
 * onMouseMove select a hand card and send a play or a target choice back with sendPacket, and
 * playPending blocks further input until the server answers. A finished trick is held in
 * trickResult until a click or a later message calls resolveTrick.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * Card values run 1 to 28 throughout, with 0 meaning an empty place, and a value v is drawn from
 * index v - 1 of the card image arrays. Seats run 1 to 4 and index per-seat arrays at seat - 1.
 */
class TwilightCanvas extends GamePanel
{

    /**
     * Seven hand slots holding card values; a slot becomes 0 once its card is reported as played.
     */
    int hand[];
    /**
     * For each seat, two counts of cards still held: [0] for values up to 14 and [1] for values
     * above 14, as the decrement in message 65546 shows. Their sum is the number of card backs
     * drawn for that seat.
     */
    int kartenanzahl[][];
    /**
     * Card lying in each of the four trick slots, or 0 when the slot is empty.
     */
    int stichkarten[];
    /**
     * Two scores, each rebuilt from two bytes as high * 256 + low; index 0 is labelled Sonnenkult
     * and index 1 Mondkult.
     */
    int punkte[];
    int gegspieler[];
    int ppause;
    /**
     * Eight cards drawn in two rows of four; the first row appears only if [0] is non-zero, the
     * second only if [4] is.
     */
    int fegefeuer[];
    int tempel;
    /**
     * Phase 1 is the only one in which clicks are accepted; resolveTrick sets 2 when a round ends,
     * and onInit moves 1 to 3.
     */
    int phase;
    /**
     * Seat of the viewer, 1 to 4, or 0 for a viewer without a seat, who sees seats 1 to 4
     * clockwise from the left and has no hand drawn.
     */
    int aktseite;
    /**
     * Seat whose turn it is; that seat's name is marked with images[8].
     */
    int spieler;
    /**
     * Seat allowed to act, marked with images[9] when it differs from spieler. When it equals both
     * spieler and aktseite the target buttons appear, and when it equals aktseite the play button
     * appears.
     */
    int spielergew;
    /**
     * Selected hand slot, 0 to 6, or -1 when no card is selected.
     */
    int spiel;
    /**
     * Set when message 65547 stores a trick result that has not yet been applied.
     */
    boolean trickPending;
    boolean playPending;
    /**
     * Payload of message 65547: the winner seat byte followed by eight card bytes.
     */
    byte trickResult[];
    /**
     * Seat that won the last trick, shown by name when above 0; parsePacket and onResume reset it.
     */
    int letztestich;
    /**
     * Full-size card faces used for the hand, indexed by card value - 1.
     */
    Image m_kb[];
    /**
     * Small card faces drawn in the trick slots.
     */
    Image m_kbminis[];
    /**
     * 20 by 27 copies of m_kbminis, used for the two purgatory rows.
     */
    Image m_kbminiss[];

    public TwilightCanvas()
    {
    }

    /**
     * Stores one image group and repaints: group 1 holds the table graphics, 2 the small faces and
     * 3 the large faces. Group 2 must hold at least 28 images, because the loop scales each one
     * into m_kbminiss with hint 2, Image.SCALE_FAST.
     */
    public synchronized void setImages(Image aimage[], int i)
    {
        switch(i)
        {
        case 1:
            images = aimage;
            break;

        case 2:
            m_kbminis = aimage;
            m_kbminiss = new Image[28];
            for(i = 0; i < 28; i++)
                m_kbminiss[i] = m_kbminis[i].getScaledInstance(20, 27, 2);

            break;

        case 3:
            m_kb = aimage;
            break;
        }
        repaint();
    }

    /**
     * Resets all game state to its starting values, requests the three image groups and returns 0.
     * The group numbers in the last argument match the cases in setImages, and the counts 10, 28
     * and 28 match the lengths of the name arrays.
     */
    public int getDefaultValue()
    {
        hand = new int[7];
        kartenanzahl = new int[4][2];
        stichkarten = new int[4];
        punkte = new int[2];
        gegspieler = new int[2];
        ppause = 1000;
        fegefeuer = new int[8];
        tempel = 0;
        phase = 0;
        aktseite = 0;
        spieler = 0;
        spielergew = 0;
        spiel = -1;
        trickPending = false;
        playPending = false;
        letztestich = 0;
        // Group 1: index 0 is the background drawn first in paintContent, and the others serve as
        // card backs, seat markers and buttons.
        startLoading(new String[] {
            "twilight/twiback1.jpg", "twilight/mini31.gif", "twilight/mini30.gif", "twilight/mini29.gif", "twilight/mini41.gif", "twilight/mini40.gif", "twilight/mini32.gif", "twilight/spiel.gif", "twilight/pfeil.gif", "twilight/pfeil2.gif"
        }
, 10, 1);
        startLoading(new String[] {
            "twilight/mini1.gif", "twilight/mini2.gif", "twilight/mini3.gif", "twilight/mini4.gif", "twilight/mini5.gif", "twilight/mini6.gif", "twilight/mini7.gif", "twilight/mini8.gif", "twilight/mini9.gif", "twilight/mini10.gif", 
            "twilight/mini11.gif", "twilight/mini12.gif", "twilight/mini13.gif", "twilight/mini14.gif", "twilight/mini15.gif", "twilight/mini16.gif", "twilight/mini17.gif", "twilight/mini18.gif", "twilight/mini19.gif", "twilight/mini20.gif", 
            "twilight/mini21.gif", "twilight/mini22.gif", "twilight/mini23.gif", "twilight/mini24.gif", "twilight/mini25.gif", "twilight/mini26.gif", "twilight/mini27.gif", "twilight/mini28.gif"
        }
, 28, 2);
        startLoading(new String[] {
            "twilight/altarh2.jpg", "twilight/tempelh2.jpg", "twilight/obeliskh2.jpg", "twilight/seelen3h2.jpg", "twilight/seelen4h2.jpg", "twilight/seelen5h2.jpg", "twilight/seelen6h2.jpg", "twilight/seelen7h2.jpg", "twilight/novize5h2.jpg", "twilight/adeptin4h2.jpg", 
            "twilight/priester3h2.jpg", "twilight/hohepriester2h2.jpg", "twilight/hierarch1h2.jpg", "twilight/fegefeuerh2.jpg", "twilight/altard2.jpg", "twilight/tempeld2.jpg", "twilight/obeliskd2.jpg", "twilight/seelen3d2.jpg", "twilight/seelen4d2.jpg", "twilight/seelen5d2.jpg", 
            "twilight/seelen6d2.jpg", "twilight/seelen7d2.jpg", "twilight/novize5d2.jpg", "twilight/adeptin4d2.jpg", "twilight/priester3d2.jpg", "twilight/hohepriester2d2.jpg", "twilight/hierarch1d2.jpg", "twilight/fegefeuerd2.jpg"
        }
, 28, 3);
        return 0;
    }

    /**
     * Applies a full state snapshot of at least 34 bytes and returns 0, or returns 1 and changes
     * nothing if the buffer is short or a card byte is above 28. Layout: phase, spieler,
     * spielergew, four trick cards, eight purgatory cards, eight per-seat counts, seven hand
     * cards, then two 16-bit scores with the high byte first.
     */
    public int parsePacket(byte abyte0[], int i)
    {
        if(i < 34)
        {
            System.out.println("(CTwilight.initGame) ALERT alen<34");
            return 1;
        } else
        if(!cardsInRange(abyte0, 3, 12) || !cardsInRange(abyte0, 23, 7))
        {
            return 1;
        } else
        {
            phase = toUnsigned(abyte0[0]);
            spieler = toUnsigned(abyte0[1]);
            spielergew = toUnsigned(abyte0[2]);
            for(int j = 0; j < 4; j++)
                stichkarten[j] = toUnsigned(abyte0[3 + j]);

            for(int k = 0; k < 8; k++)
                fegefeuer[k] = toUnsigned(abyte0[7 + k]);

            kartenanzahl[0][0] = toUnsigned(abyte0[15]);
            kartenanzahl[0][1] = toUnsigned(abyte0[16]);
            kartenanzahl[1][0] = toUnsigned(abyte0[17]);
            kartenanzahl[1][1] = toUnsigned(abyte0[18]);
            kartenanzahl[2][0] = toUnsigned(abyte0[19]);
            kartenanzahl[2][1] = toUnsigned(abyte0[20]);
            kartenanzahl[3][0] = toUnsigned(abyte0[21]);
            kartenanzahl[3][1] = toUnsigned(abyte0[22]);
            for(int l = 0; l < 7; l++)
                hand[l] = toUnsigned(abyte0[23 + l]);

            // Example: bytes 1 and 44 give 256 * 1 + 44 = 300.
            punkte[0] = 256 * toUnsigned(abyte0[30]) + toUnsigned(abyte0[31]);
            punkte[1] = 256 * toUnsigned(abyte0[32]) + toUnsigned(abyte0[33]);
            // A snapshot carries no last-trick winner, so the label is hidden.
            letztestich = 0;
            repaint();
            return 0;
        }
    }

    /**
     * Returns true when each of the count bytes from offset on reads as 28 or less, so 0, the
     * empty marker, passes. Each caller checks the payload length first so that offset + count
     * stays within the data.
     */
    private boolean cardsInRange(byte data[], int offset, int count)
    {
        for(int n = 0; n < count; n++)
            if(toUnsigned(data[offset + n]) > 28)
                return false;

        return true;
    }

    /**
     * Clears the hand, the turn holders, the selection and both pending flags, but keeps scores,
     * per-seat counts, trick cards and purgatory. The hand stays empty until a snapshot or message
     * 65793 refills it.
     */
    public void onResume()
    {
        spieler = 0;
        spielergew = 0;
        for(int i = 0; i < 7; i++)
            hand[i] = 0;

        spiel = -1;
        trickPending = false;
        playPending = false;
        letztestich = 0;
    }

    /**
     * Sets the viewer seat; 0 switches the layout to the seatless view.
     */
    public void updateState(int i)
    {
        aktseite = i;
    }

    /**
     * Draws the table once all four image arrays are present, and a loading notice otherwise.
     * Seats are placed clockwise: left i, top k, right j2 and bottom k1, each being the previous
     * seat % 4 + 1.
     */
    public void paintContent(Graphics g, Canvas canvas)
    {
        if(images != null && m_kbminis != null && m_kbminiss != null && m_kb != null)
        {
            g.drawImage(images[0], 0, 0, canvas);
            g.setColor(new Color(255, 255, 255));
            int i;
            // A seatless viewer gets seat 1 on the left. Otherwise the seat after the viewer goes
            // on the left, so the bottom seat wraps round to the viewer: for aktseite 2, left is
            // 3, top 4, right 1 and bottom 2.
            if(aktseite == 0)
            {
                i = 1;
                g.drawImage(images[6], 280, 139, canvas);
            } else
            {
                i = aktseite % 4 + 1;
                // Odd viewer seats get images[1] at the centre, while even seats and the seatless
                // view get images[6].
                if(aktseite % 2 == 1)
                    g.drawImage(images[1], 268, 150, canvas);
                else
                    g.drawImage(images[6], 280, 139, canvas);
            }
            // Seat names come from imageNames at index seat - 1.
            g.drawString((new StringBuilder()).append(i).append(". ").append(imageNames[i - 1]).toString(), 20, 70);
            if(spieler == i)
                g.drawImage(images[8], 10, 60, canvas);
            else
            if(spielergew == i)
                g.drawImage(images[9], 10, 60, canvas);
            // Card backs are centred on y 180 with 35 pixels per card: for 5 cards the first sits
            // at 180 - 2 * 35 = 110 and the last at 250. Cards from count [0] are drawn first with
            // images[4], then those from count [1] with images[5].
            int j = kartenanzahl[i - 1][0] + kartenanzahl[i - 1][1];
            if(j != 0)
            {
                int l;
                for(l = 0; l < kartenanzahl[i - 1][0]; l++)
                    g.drawImage(images[4], 10, 180 - j / 2 * 35 + l * 35, canvas);

                for(; l < j; l++)
                    g.drawImage(images[5], 10, 180 - j / 2 * 35 + l * 35, canvas);

            }
            if(stichkarten[i - 1] != 0)
                g.drawImage(m_kbminis[stichkarten[i - 1] - 1], 210, 143, canvas);
            // Target button beside this opponent, shown only when the viewer holds the turn, may
            // act, and the opponent still has cards. onMouseMove tests the same 41 by 21 box at
            // 11,32.
            if(spieler == aktseite && j > 0 && spielergew == spieler && aktseite != 0)
                g.drawImage(images[7], 11, 32, canvas);
            int k = i % 4 + 1;
            g.drawString((new StringBuilder()).append(k).append(". ").append(imageNames[k - 1]).toString(), 270, 20);
            if(spieler == k)
                g.drawImage(images[8], 260, 10, canvas);
            else
            if(spielergew == k)
                g.drawImage(images[9], 260, 10, canvas);
            int i1 = kartenanzahl[k - 1][0] + kartenanzahl[k - 1][1];
            if(i1 != 0)
            {
                // The top seat's backs spread horizontally around x 300 with the same 35-pixel
                // step.
                int i2;
                for(i2 = 0; i2 < kartenanzahl[k - 1][0]; i2++)
                    g.drawImage(images[2], 300 - i1 / 2 * 35 + i2 * 35, 30, canvas);

                for(; i2 < i1; i2++)
                    g.drawImage(images[3], 300 - i1 / 2 * 35 + i2 * 35, 30, canvas);

            }
            if(stichkarten[k - 1] != 0)
                g.drawImage(m_kbminis[stichkarten[k - 1] - 1], 280, 80, canvas);
            // Its hit box in onMouseMove starts at 220,5.
            if(spieler == aktseite && i1 > 0 && spielergew == spieler && aktseite != 0)
                g.drawImage(images[7], 220, 5, canvas);
            int j2 = k % 4 + 1;
            g.drawString((new StringBuilder()).append(j2).append(". ").append(imageNames[j2 - 1]).toString(), 520, 70);
            if(spieler == j2)
                g.drawImage(images[8], 510, 60, canvas);
            else
            if(spielergew == j2)
                g.drawImage(images[9], 510, 60, canvas);
            int j1 = kartenanzahl[j2 - 1][0] + kartenanzahl[j2 - 1][1];
            if(j1 != 0)
            {
                int j3;
                for(j3 = 0; j3 < kartenanzahl[j2 - 1][0]; j3++)
                    g.drawImage(images[4], 550, 180 - j1 / 2 * 35 + j3 * 35, canvas);

                for(; j3 < j1; j3++)
                    g.drawImage(images[5], 550, 180 - j1 / 2 * 35 + j3 * 35, canvas);

            }
            if(stichkarten[j2 - 1] != 0)
                g.drawImage(m_kbminis[stichkarten[j2 - 1] - 1], 350, 143, canvas);
            // Its hit box in onMouseMove starts at 545,32.
            if(spieler == aktseite && j1 > 0 && spielergew == spieler && aktseite != 0)
                g.drawImage(images[7], 545, 32, canvas);
            // Four steps round the table return to the starting seat, so k1 is the viewer, or seat
            // 4 in the seatless view.
            int k1 = j2 % 4 + 1;
            if(stichkarten[k1 - 1] != 0)
                g.drawImage(m_kbminis[stichkarten[k1 - 1] - 1], 280, 207, canvas);
            if(aktseite != 0)
            {
                // Hand cards sit 50 pixels apart from x 100, which matches (x - 100) / 50 in
                // onMouseMove.
                for(int k2 = 0; k2 < 7; k2++)
                {
                    if(hand[k2] != 0)
                        g.drawImage(m_kb[hand[k2] - 1], 100 + 50 * k2, 285, canvas);
                    g.setColor(new Color(255, 255, 255));
                    g.drawString((new StringBuilder()).append(k1).append(". ").append(imageNames[k1 - 1]).toString(), 110, 270);
                    if(spieler == k1)
                        g.drawImage(images[8], 100, 260, canvas);
                    else
                    if(spielergew == k1)
                        g.drawImage(images[9], 100, 260, canvas);
                }

                // Play button; a click inside its box at 45,315 sends the selected card.
                if(spielergew == aktseite && aktseite != 0)
                    g.drawImage(images[7], 45, 315, canvas);
                // The selected card is drawn a second time, 30 pixels higher, to mark it.
                if(spiel >= 0 && hand[spiel] != 0)
                    g.drawImage(m_kb[hand[spiel] - 1], 100 + 50 * spiel, 255, canvas);
            } else
            {
                g.drawString((new StringBuilder()).append(k1).append(". ").append(imageNames[k1 - 1]).toString(), 230, 310);
                if(spieler == k1)
                    g.drawImage(images[8], 220, 300, canvas);
                else
                if(spielergew == k1)
                    g.drawImage(images[9], 220, 300, canvas);
                int l1 = kartenanzahl[k1 - 1][0] + kartenanzahl[k1 - 1][1];
                if(l1 != 0)
                {
                    int l2;
                    for(l2 = 0; l2 < kartenanzahl[k1 - 1][0]; l2++)
                        g.drawImage(images[2], 300 - l1 / 2 * 35 + l2 * 35, 320, canvas);

                    for(; l2 < l1; l2++)
                        g.drawImage(images[3], 300 - l1 / 2 * 35 + l2 * 35, 320, canvas);

                }
            }
            // The rows use the scaled 20 by 27 images, spaced 25 pixels apart.
            if(fegefeuer[0] != 0)
            {
                g.setColor(new Color(255, 255, 255));
                g.drawString("Fegefeuer:", 420, 130);
                for(int i3 = 0; i3 < 4; i3++)
                    g.drawImage(m_kbminiss[fegefeuer[i3] - 1], 420 + 25 * i3, 140, canvas);

                if(fegefeuer[4] != 0)
                {
                    for(int j4 = 0; j4 < 4; j4++)
                        g.drawImage(m_kbminiss[fegefeuer[4 + j4] - 1], 420 + 25 * j4, 180, canvas);

                }
            }
            // The label names the seat stored by resolveTrick.
            if(letztestich > 0)
            {
                g.setColor(new Color(255, 255, 255));
                g.drawString("Letzter Stich:", 370, 235);
                g.drawString(imageNames[letztestich - 1], 380, 255);
            }
            g.setColor(new Color(255, 255, 255));
            g.drawString("Punkte:", 80, 130);
            g.drawString("Sonnenkult", 80, 150);
            g.drawString((new StringBuilder()).append(punkte[0]).toString(), 90, 170);
            g.drawString("Mondkult", 80, 190);
            g.drawString((new StringBuilder()).append(punkte[1]).toString(), 90, 210);
            return;
        } else
        {
            // Loading screen filling 600 by 380 until every image group has arrived.
            g.setColor(new Color(0, 0, 0));
            g.fillRect(0, 0, 600, 380);
            g.setColor(new Color(255, 255, 255));
            g.drawString("Spieldaten werden geladen, bitte etwas Geduld", 20, 20);
            g.drawString("Twilight ist sehr umfangreich, daher kann das Laden", 20, 40);
            g.drawString("ein wenig Zeit in Anspruch nehmen", 20, 60);
            return;
        }
    }

    /**
     * Moves phase 1 to 3 and drops any pending play, so clicks stop being accepted; other phases
     * are left alone.
     */
    public void onInit()
    {
        if(phase == 1)
        {
            phase = 3;
            playPending = false;
        }
    }

    /**
     * onStart, onPause and onUpdate all return to phase 1, where clicks are accepted.
     */
    public void onStart()
    {
        phase = 1;
    }

    public void onPause()
    {
        phase = 1;
    }

    public void onUpdate()
    {
        phase = 1;
    }

    /**
     * Handles a click at x i, y j; the incoming k is ignored and the variable is reused for the
     * chosen target. Checks run in order: hand row, target buttons, play button, then applying a
     * pending trick, and each accepted branch returns.
     */
    public void onMouseMove(int i, int j, int k)
    {
        // Clicks count only in phase 1, for a seated player, while no played card is awaiting the
        // server's answer (playPending).
        if(phase != 1 || aktseite == 0 || playPending)
        {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // A first click on the hand row selects a slot: x 260 gives (260 - 100) / 50 = 3. At x 500
        // the slot would be 8, which the next check rejects.
        if(spiel < 0 && j >= 285 && i >= 100 && i <= 500)
        {
            int l = (i - 100) / 50;
            // only seven hand slots exist
            if(l >= 7 || hand[l] == 0)
                Toolkit.getDefaultToolkit().beep();
            else
            {
                spiel = l;
                repaint();
            }
            return;
        }
        // With a card selected, only a click on the same slot unselects it; any other hand slot
        // beeps, so choosing a different card needs a deselect first.
        if(spiel >= 0 && j >= 285 && i >= 100 && i <= 500)
        {
            if((i - 100) / 50 == spiel)
            {
                spiel = -1;
                repaint();
            }
            else
                Toolkit.getDefaultToolkit().beep();
            return;
        }
        // Target buttons: k is the clockwise offset from the viewer, with 1 for left, 2 for top
        // and 3 for right.
        if(spieler == aktseite && spielergew == spieler)
        {
            k = 0;
            if(i >= 11 && j >= 32 && i <= 52 && j <= 53)
                k = 1;
            else
            if(i >= 220 && j >= 5 && i <= 261 && j <= 26)
                k = 2;
            else
            if(i >= 545 && j >= 32 && i <= 586 && j <= 53)
                k = 3;
            if(k != 0)
            {
                byte abyte0[] = new byte[1];
                // Offset to seat: for aktseite 3 and k 1, (3 + 1) % 4 = 0, which maps to seat 4,
                // the seat drawn on the left.
                abyte0[0] = (byte)((aktseite + k) % 4);
                if(abyte0[0] == 0)
                    abyte0[0] = 4;
                // Sends the one-byte target seat with code 0x10004.
                sendPacket(0x10004, abyte0, 1);
                return;
            }
        }
        // Play button box, active when the viewer may act; without a selection it only beeps.
        if(spielergew == aktseite && i >= 45 && i <= 86 && j >= 315 && j <= 336)
        {
            if(spiel < 0)
            {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            // Blocks further clicks until message 65546 or 65543 clears playPending.
            playPending = true;
            byte abyte1[] = new byte[1];
            // Sends the card value, not the slot; the slot is cleared later when message 65546
            // reports the play.
            abyte1[0] = (byte)hand[spiel];
            sendPacket(0x10003, abyte1, 1);
            return;
        }
        // Any other click applies a trick result that is still on hold.
        if(trickPending)
            resolveTrick();
    }

    // Applies the stored trick result: first byte is the trick winner (0 ends the round), then the eight purgatory cards.
    public void resolveTrick()
    {
        // Clearing trickPending at the end makes repeated calls harmless. trickResult was range-checked when
        // message 65547 stored it.
        if(!trickPending)
            return;
        // The winner is a seat from 1 to 4, or 0, which ends the round; the storing message
        // limited it to 4.
        int winner = toUnsigned(trickResult[0]);
        for(int i = 0; i < 8; i++)
            fegefeuer[i] = toUnsigned(trickResult[1 + i]);

        letztestich = winner;
        // debugLog is passed a sound path when the viewer won the trick.
        if(winner == aktseite)
            debugLog("sound/karten.au");
        // A won trick gives the winner the turn and clears the four trick slots.
        if(winner != 0)
        {
            spieler = winner;
            spielergew = winner;
            for(int i = 0; i < 4; i++)
                stichkarten[i] = 0;

        } else
        {
            // Round over: the hand, trick and selection are cleared, and phase 2 stops input until
            // onStart, onPause, onUpdate or a snapshot sets phase back to 1.
            for(int i = 0; i < 7; i++)
                hand[i] = 0;

            for(int i = 0; i < 4; i++)
                stichkarten[i] = 0;

            spiel = -1;
            phase = 2;
        }
        trickPending = false;
        debugLog("sound/stich.au");
        repaint();
    }

    /**
     * Dispatches server messages by code i with payload abyte0 of length j. Most cases apply a
     * pending trick first so its result is not lost before new state lands, and cases that read
     * the payload check j before reading.
     */
    public void onMessage(int i, byte abyte0[], int j)
    {
        switch(i)
        {
        // Message 0x10009: byte 1 names the seat now allowed to act, and byte 0 is not read.
        // resolveTrick runs first, so this value replaces the one a pending trick sets.
        case 65545: 
            if(j < 2)
                return;
            resolveTrick();
            spielergew = toUnsigned(abyte0[1]);
            if(spielergew == aktseite)
                debugLog("sound/karten.au");
            repaint();
            return;

        // Message 0x1000A, a card played: slot, seat, card value, then the next seat. playPending
        // is cleared before validation, so even a rejected packet unblocks clicks.
        case 65546: 
            if(j < 4)
                return;
            resolveTrick();
            playPending = false;
            int slot = toUnsigned(abyte0[0]);
            int seat = toUnsigned(abyte0[1]);
            int card = toUnsigned(abyte0[2]);
            if(slot < 1 || slot > 4 || seat < 1 || seat > 4 || card > 28)
                return;
            // Values above 14 come off the seat's second count and lower ones off the first; a
            // card of 0 also decrements the first.
            if(card > 14)
                kartenanzahl[seat - 1][1]--;
            else
                kartenanzahl[seat - 1][0]--;
            // The viewer's own play empties the selected slot, relying on spiel still pointing at
            // the slot whose card was sent.
            if(seat == aktseite && spiel >= 0)
                hand[spiel] = 0;
            stichkarten[slot - 1] = card;
            spieler = toUnsigned(abyte0[3]);
            spielergew = spieler;
            if(spieler == aktseite)
                debugLog("sound/karten.au");
            spiel = -1;
            repaint();
            return;

        // Message 0x1000B, a trick result: winner seat up to 4 and eight cards up to 28. It is
        // only stored here, and resolveTrick applies it on the next click or on most later
        // messages.
        case 65547: 
            if(j < 9 || toUnsigned(abyte0[0]) > 4 || !cardsInRange(abyte0, 1, 8))
                return;
            trickResult = abyte0;
            trickPending = true;
            repaint();
            return;

        // Message 0x1000C: two 16-bit scores, high byte first.
        case 65548: 
            if(j < 4)
                return;
            punkte[0] = 256 * toUnsigned(abyte0[0]) + toUnsigned(abyte0[1]);
            punkte[1] = 256 * toUnsigned(abyte0[2]) + toUnsigned(abyte0[3]);
            repaint();
            return;

        // Message 0x10101: a new seven-card hand, each value checked before any is stored.
        case 65793: 
            if(j < 7 || !cardsInRange(abyte0, 0, 7))
                return;
            resolveTrick();
            for(int j1 = 0; j1 < 7; j1++)
                hand[j1] = toUnsigned(abyte0[j1]);

            repaint();
            return;

        // Message 0x10102: per-seat counts, two bytes per seat in seat order. The pending trick is
        // applied even when the length check then fails.
        case 65794: 
            resolveTrick();
            if(j < 8)
                return;
            kartenanzahl[0][0] = toUnsigned(abyte0[0]);
            kartenanzahl[0][1] = toUnsigned(abyte0[1]);
            kartenanzahl[1][0] = toUnsigned(abyte0[2]);
            kartenanzahl[1][1] = toUnsigned(abyte0[3]);
            kartenanzahl[2][0] = toUnsigned(abyte0[4]);
            kartenanzahl[2][1] = toUnsigned(abyte0[5]);
            kartenanzahl[3][0] = toUnsigned(abyte0[6]);
            kartenanzahl[3][1] = toUnsigned(abyte0[7]);
            repaint();
            return;

        // Message 0x10001: byte 0 is the seat whose turn it is, and that seat may also act.
        case 65537: 
            if(j < 1)
                return;
            resolveTrick();
            spieler = toUnsigned(abyte0[0]);
            spielergew = spieler;
            repaint();
            return;

        // Message 0x10007 reads no payload: it releases the click block and drops the selection,
        // leaving the hand unchanged.
        case 65543: 
            playPending = false;
            spiel = -1;
            repaint();
            return;
        }
    }

    public int getPreferredWidth()
    {
        return 380;
    }

}
