/*
 * Client side of a card table for three or four seats. It loads the card artwork, holds the
 * viewer's hand, the cards each seat has put out, finishing places and scores, draws all of this
 * around the viewer's own seat, and turns clicks into play packets. State arrives either as one
 * full snapshot through parsePacket or as single server commands through onMessage. Both write the
 * same per-seat arrays that paintContent reads. A click on the play button copies the selected
 * hand slots into cardsToPlay; resolveJoker then either fixes joker ranks itself or opens the rank
 * chooser (phase 2), and sendPlayedCards sends the list. getDefaultValue must run first, because
 * it allocates every array that resetAll and the other methods index.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

class TichuTable extends GamePanel {
    /**
     * Card codes in the viewer's 18 hand slots: 1 to 52 are plain cards, 53 and 54 the two jokers,
     * and 0 an empty slot. A slot emptied by a confirmed play keeps its position; the hand is not
     * re-sorted.
     */
    int[] hand;
    /**
     * Cards left in each seat's hand, indexed seat - 1. paintContent shows the number beside the
     * card back and hides it when it is 0.
     */
    int[] handCounts;
    /**
     * Cards each seat has put out, indexed seat - 1. Readers stop at the first 0, so zeroing slot
     * 0 hides a seat's whole play.
     */
    int[][] playedCards;
    /**
     * Per-seat scores as unsigned 16-bit values decoded high byte first; paintContent shows each
     * one with its total in brackets.
     */
    int[] roundScores;
    /**
     * Finishing place per seat; 0 means the seat has no place yet and no place text is drawn.
     */
    int[] places;
    int[] totalScores;
    /**
     * Parallel to hand: marks the slots chosen for the next play, which are drawn raised.
     */
    boolean[] selected;
    /**
     * The cards being sent. Joker codes here may be rewritten to 55 to 67 (small) or 68 to 80
     * (big) once a rank is known.
     */
    int[] cardsToPlay;
    int cardsToPlayCount;
    /**
     * Set from sending a play until the server confirms or rejects it; onMouseMove refuses clicks
     * while it is set.
     */
    boolean playPending;
    /**
     * 0 before a hand arrives, 1 while cards can be selected, 2 while the joker rank chooser is
     * open.
     */
    int phase;
    /**
     * Which joker still needs a rank in phase 2. When both are pending, the click handler resolves
     * the big one first.
     */
    boolean smallJokerPending;
    boolean bigJokerPending;
    /**
     * Clicks are handled only while this is 1. Round end sets 0, and onInit moves 1 to 3.
     */
    int gameState;
    /**
     * The viewer's seat, 1-based. 0 means watching: no hand is drawn and clicks are refused.
     */
    int mySeat;
    /**
     * Seat to act next, 1-based. It is compared with mySeat to show the turn arrow and the action
     * buttons.
     */
    int turnSeat;
    int playerCount;
    /**
     * Full-size card pictures indexed code - 1, used only for the viewer's own hand.
     */
    Image[] cardImages;
    /**
     * Small pictures for all 54 codes, indexed code - 1. Slots 0 to 51 are built from cardImages;
     * 52 and 53 are the two joker icons from the first image group.
     */
    Image[] cardFaces;
    Image[] backImages;
    /**
     * Counts finished faces: 2 from the first group and 52 from buildCardFaces. Painting waits for
     * 54, whichever group arrives first.
     */
    int loadedCount;
    /**
     * Download progress of each image group, set by onResize and summed for the loading bar.
     */
    int downloadedFirst;
    int downloadedSecond;

    public TichuTable() {
    }

    /**
     * Allocates every array before resetAll touches them, zeroes the seats, and requests the two
     * image groups. Group 1 holds 11 table images, with indices fixed by the order given here.
     * Group 3 holds the 54 full card pictures, ordered so that entry code - 1 belongs to card
     * code. setImages handles exactly these two group numbers.
     */
    public int getDefaultValue() {
        this.downloadedFirst = 0;
        this.downloadedSecond = 0;
        this.hand = new int[18];
        this.handCounts = new int[4];
        this.playedCards = new int[4][18];
        this.places = new int[4];
        this.roundScores = new int[4];
        this.totalScores = new int[4];
        this.cardsToPlay = new int[18];
        this.selected = new boolean[18];
        this.gameState = 0;
        this.mySeat = 0;
        this.turnSeat = 0;
        this.playerCount = 4;
        this.smallJokerPending = false;
        this.bigJokerPending = false;
        this.resetAll();
        this.images = null;
        this.cardImages = null;
        this.cardFaces = null;
        this.loadedCount = 0;
        // Allocated before loading starts, so setImages can fill slots 52 and 53 no matter which
        // group arrives first.
        this.cardFaces = new Image[54];
        this.startLoading(new String[]{"spacetichu/pfeil.gif", "spacetichu/backside.gif", "spacetichu/bombe.gif", "spacetichu/passe.gif", "spacetichu/spiel.gif", "spacetichu/tichu.gif", "zhengfen/mkljoker.gif", "zhengfen/mgrjoker.gif", "zhengfen/klask.gif", "zhengfen/grask.gif", "zhengfen/zhengbg.jpg"}, 11, 1);
        this.startLoading(new String[]{"spacetichu/karte2.jpg", "spacetichu/karte3.jpg", "spacetichu/karte4.jpg", "spacetichu/karte5.jpg", "spacetichu/karte6.jpg", "spacetichu/karte7.jpg", "spacetichu/karte8.jpg", "spacetichu/karte9.jpg", "spacetichu/karte10.jpg", "spacetichu/karte11.jpg", "spacetichu/karte12.jpg", "spacetichu/karte13.jpg", "spacetichu/karte1.jpg", "spacetichu/karte15.jpg", "spacetichu/karte16.jpg", "spacetichu/karte17.jpg", "spacetichu/karte18.jpg", "spacetichu/karte19.jpg", "spacetichu/karte20.jpg", "spacetichu/karte21.jpg", "spacetichu/karte22.jpg", "spacetichu/karte23.jpg", "spacetichu/karte24.jpg", "spacetichu/karte25.jpg", "spacetichu/karte26.jpg", "spacetichu/karte14.jpg", "spacetichu/karte28.jpg", "spacetichu/karte29.jpg", "spacetichu/karte30.jpg", "spacetichu/karte31.jpg", "spacetichu/karte32.jpg", "spacetichu/karte33.jpg", "spacetichu/karte34.jpg", "spacetichu/karte35.jpg", "spacetichu/karte36.jpg", "spacetichu/karte37.jpg", "spacetichu/karte38.jpg", "spacetichu/karte39.jpg", "spacetichu/karte27.jpg", "spacetichu/karte41.jpg", "spacetichu/karte42.jpg", "spacetichu/karte43.jpg", "spacetichu/karte44.jpg", "spacetichu/karte45.jpg", "spacetichu/karte46.jpg", "spacetichu/karte47.jpg", "spacetichu/karte48.jpg", "spacetichu/karte49.jpg", "spacetichu/karte50.jpg", "spacetichu/karte51.jpg", "spacetichu/karte52.jpg", "spacetichu/karte40.jpg", "zhengfen/kljoker.jpg", "zhengfen/grjoker.jpg"}, 54, 3);
        return 0;
    }

    /**
     * Group 1 becomes the table images, and its entries 6 and 7 become the faces for codes 53 and
     * 54. Group 3 becomes the full cards, from which the other 52 faces are built.
     */
    public void setImages(Image[] loaded, int group) {
        switch(group) {
            case 1:
                this.images = loaded;
                this.cardFaces[52] = loaded[6];
                this.cardFaces[53] = loaded[7];
                this.loadedCount += 2;
                break;
            case 3:
                this.cardImages = loaded;
                this.buildCardFaces(loaded);
        }

        this.repaint();
    }

    /**
     * Stores how many images of a group have arrived, so the loading screen can redraw its bar.
     */
    public void onResize(int group, int count) {
        switch(group) {
            case 1:
                this.downloadedFirst = count;
                break;
            case 3:
                this.downloadedSecond = count;
        }

        this.repaint();
    }

    // Builds the small 25x35 card faces from the middle part of each full card image
    public void buildCardFaces(Image[] source) {
        Canvas canvas = this.getCanvas();

        for(int i = 0; i < 52; ++i) {
            this.cardFaces[i] = this.getImage(25, 35);
            Graphics graphics = this.cardFaces[i].getGraphics();
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, 25, 35);
            // The offset and clip together show only the source's top-left 12x29 pixels, inside a
            // white frame that fills the rest of the 25x35 face.
            graphics.setClip(6, 3, 12, 29);
            graphics.drawImage(source[i], 6, 3, canvas);
            graphics.dispose();
        }

        // Together with the 2 joker icons, this brings the count to the 54 that paintContent waits
        // for.
        this.loadedCount += 52;
    }

    public void endLife2() {
    }

    /**
     * Reads a full table snapshot in this order: state, seat count, turn, 4x18 played cards, 18
     * hand cards, 4 places, 4 hand counts, then four round scores and four totals of two bytes
     * each, 117 bytes in all. A short array throws inside the try. The fields read so far are
     * kept, the rest stay as resetAll left them, and the hand is sorted either way.
     */
    public int parsePacket(byte[] data, int length) {
        this.resetAll();
        int offset = 0;

        try {
            this.gameState = toUnsigned(data[offset++]);
            // Any nonzero state reopens card selection, as phase 1.
            if (this.gameState > 0) {
                this.phase = 1;
            }

            this.playerCount = toUnsigned(data[offset++]);
            // A snapshot never leaves fewer than 3 seats, which the modulo steps in paintContent
            // and onMessage use.
            if (this.playerCount < 3) {
                this.playerCount = 3;
            }

            this.turnSeat = toUnsigned(data[offset++]);

            int seat;
            int slot;
            for(seat = 0; seat < 4; ++seat) {
                for(slot = 0; slot < 18; ++slot) {
                    // Resolved joker codes are folded back to 53 or 54, so each stored value
                    // indexes cardFaces.
                    this.playedCards[seat][slot] = shownCard(toUnsigned(data[offset++]));
                }
            }

            for(seat = 0; seat < 18; ++seat) {
                this.hand[seat] = toUnsigned(data[offset++]);
            }

            for(seat = 0; seat < 4; ++seat) {
                this.places[seat] = toUnsigned(data[offset++]);
            }

            for(seat = 0; seat < 4; ++seat) {
                this.handCounts[seat] = toUnsigned(data[offset++]);
            }

            // High byte first: bytes 1 and 44 give 1 * 256 + 44 = 300.
            this.roundScores[0] = toUnsigned(data[offset++]) * 256 + toUnsigned(data[offset++]);
            this.roundScores[1] = toUnsigned(data[offset++]) * 256 + toUnsigned(data[offset++]);
            this.roundScores[2] = toUnsigned(data[offset++]) * 256 + toUnsigned(data[offset++]);
            this.roundScores[3] = toUnsigned(data[offset++]) * 256 + toUnsigned(data[offset++]);
            this.totalScores[0] = toUnsigned(data[offset++]) * 256 + toUnsigned(data[offset++]);
            this.totalScores[1] = toUnsigned(data[offset++]) * 256 + toUnsigned(data[offset++]);
            this.totalScores[2] = toUnsigned(data[offset++]) * 256 + toUnsigned(data[offset++]);
            this.totalScores[3] = toUnsigned(data[offset++]) * 256 + toUnsigned(data[offset++]);
        } catch (Exception e) {
            System.out.println(new StringBuffer("(CZhengFen.initGame) Exception: ").append(e).toString());
        }

        // Sorts all 18 slots, so empty slots (sort key 0) end up behind the cards.
        this.sortHand(18);
        this.repaint();
        return 0;
    }

    /**
     * Clears everything tied to the current deal but keeps the scores, gameState, seats and
     * playerCount. Callers that need those cleared, such as onResume, set them separately.
     */
    public void resetAll() {
        int i;
        for(i = 0; i < 4; ++i) {
            for(int slot = 0; slot < 18; ++slot) {
                this.playedCards[i][slot] = 0;
            }
        }

        for(i = 0; i < 18; ++i) {
            this.hand[i] = 0;
            this.cardsToPlay[i] = 0;
        }

        this.cardsToPlayCount = 0;

        for(i = 0; i < 4; ++i) {
            this.places[i] = 0;
        }

        for(i = 0; i < 4; ++i) {
            this.handCounts[i] = 0;
        }

        for(i = 0; i < 18; ++i) {
            this.selected[i] = false;
        }

        this.playPending = false;
        this.smallJokerPending = false;
        this.bigJokerPending = false;
        this.phase = 0;
    }

    /**
     * A played card as it is shown: resolved jokers become the plain small or big joker. 55 to 67
     * is a small and 68 to 80 a big joker carrying its chosen rank; mapping both ranges keeps every
     * code within the 54 faces, so a small joker chosen as rank 7 arrives as 59 and is shown as 53.
     */
    private static int shownCard(int card) {
        if (card >= 55 && card <= 67) {
            return 53;
        }

        if (card >= 68 && card <= 80) {
            return 54;
        }

        return card;
    }

    /**
     * Full reset to a fresh table: the state drops to 0, the seat count returns to 4, the scores
     * are zeroed, and then the per-deal state is cleared.
     */
    public void onResume() {
        this.gameState = 0;
        this.turnSeat = 0;
        this.playerCount = 4;
        this.roundScores[0] = 0;
        this.roundScores[1] = 0;
        this.roundScores[2] = 0;
        this.roundScores[3] = 0;
        this.totalScores[0] = 0;
        this.totalScores[1] = 0;
        this.totalScores[2] = 0;
        this.totalScores[3] = 0;
        this.resetAll();
    }

    /**
     * Stores the viewer's seat; 0 makes the viewer a spectator in painting and click handling.
     */
    public void updateState(int seat) {
        this.mySeat = seat;
    }

    /**
     * Sets the seat count, which decides the three- or four-seat layout and the hand offset, then
     * redraws.
     */
    public void onTick(int count) {
        this.playerCount = count;
        this.repaint();
    }

    /**
     * Until both image groups are ready, this draws a loading bar. Afterwards it places the seats
     * clockwise from the viewer's left: left, top, right (four seats only), then bottom. For a
     * viewer in seat 2 of 4 that order is 3, 4, 1, 2, so the viewer is at the bottom. A spectator
     * sees seat 1 on the left and the last seat at the bottom. Each seat shows its number, name,
     * score and total, a card back with its hand count, the arrow when it is that seat's turn, its
     * played cards and its place.
     */
    public void paintContent(Graphics graphics, Canvas canvas) {
        if (this.images != null && this.loadedCount == 54 && this.cardImages != null) {
            int seatCount;
            if (this.playerCount < 4) {
                seatCount = 3;
            } else {
                seatCount = 4;
            }

            graphics.drawImage(this.images[10], 0, 0, canvas);
            graphics.setColor(Color.white);
            int seat;
            // A spectator starts the rotation at seat 1; a seated viewer starts at the seat after
            // their own.
            if (this.mySeat == 0) {
                seat = 1;
            } else {
                seat = this.mySeat % seatCount + 1;
            }

            // The seat's name is the imageNames entry at seat - 1.
            graphics.drawString(new StringBuffer(String.valueOf(seat)).append(". ").append(this.imageNames[seat - 1]).toString(), 20, 90);
            graphics.drawString(new StringBuffer("Punkte: ").append(this.roundScores[seat - 1]).append(" (").append(this.totalScores[seat - 1]).append(")").toString(), 10, 70);
            if (this.turnSeat == seat) {
                graphics.drawImage(this.images[0], 10, 80, canvas);
            }

            graphics.drawImage(this.images[1], 15, 95, canvas);
            if (this.handCounts[seat - 1] != 0) {
                graphics.drawString(new StringBuffer().append(this.handCounts[seat - 1]).toString(), 45, 120);
            }

            int cardCount;
            // Counts the played cards up to the first empty slot.
            for(cardCount = 0; cardCount < 18 && this.playedCards[seat - 1][cardCount] != 0; ++cardCount) {
            }

            int spacing;
            // Up to 9 cards use 26-pixel steps; 10 or more overlap at 16 pixels so the row stays
            // narrow.
            if (cardCount < 10) {
                spacing = 26;
            } else {
                spacing = 16;
            }

            int startX;
            // Centres the row on x 118. 3 cards start at 118 - 26 = 92 and sit at 92, 118 and 144.
            // 4 cards start at 131 - 52 = 79 and sit at 79, 105, 131 and 157, so the middle pair
            // straddles 118.
            if (cardCount % 2 == 1) {
                startX = 118 - (cardCount - 1) / 2 * spacing;
            } else {
                startX = 131 - cardCount / 2 * spacing;
            }

            int i;
            for(i = 0; i < cardCount; ++i) {
                // Drawn from the last played card to the first. Index code - 1 sends jokers 53 and
                // 54 to the two joker icons.
                graphics.drawImage(this.cardFaces[this.playedCards[seat - 1][cardCount - i - 1] - 1], startX + i * spacing, 140, canvas);
            }

            if (this.places[seat - 1] != 0) {
                graphics.setColor(Color.blue);
                graphics.drawString(new StringBuffer(String.valueOf(this.imageNames[seat - 1])).append(" ist auf Platz ").append(this.places[seat - 1]).toString(), 20, 160);
                graphics.setColor(Color.white);
            }

            // Next seat clockwise, wrapping from seatCount back to 1.
            int nextSeat = seat % seatCount + 1;
            graphics.drawString(new StringBuffer(String.valueOf(nextSeat)).append(". ").append(this.imageNames[nextSeat - 1]).toString(), 270, 20);
            graphics.drawString(new StringBuffer("Punkte: ").append(this.roundScores[nextSeat - 1]).append(" (").append(this.totalScores[nextSeat - 1]).append(")").toString(), 340, 20);
            if (this.turnSeat == nextSeat) {
                graphics.drawImage(this.images[0], 260, 10, canvas);
            }

            graphics.drawImage(this.images[1], 288, 25, canvas);
            if (this.handCounts[nextSeat - 1] != 0) {
                graphics.drawString(new StringBuffer().append(this.handCounts[nextSeat - 1]).toString(), 318, 50);
            }

            for(cardCount = 0; cardCount < 18 && this.playedCards[nextSeat - 1][cardCount] != 0; ++cardCount) {
            }

            if (cardCount < 10) {
                spacing = 26;
            } else {
                spacing = 16;
            }

            // The top seat's row is centred on x 288 by the same odd/even rule.
            if (cardCount % 2 == 1) {
                startX = 288 - (cardCount - 1) / 2 * spacing;
            } else {
                startX = 301 - cardCount / 2 * spacing;
            }

            for(i = 0; i < cardCount; ++i) {
                graphics.drawImage(this.cardFaces[this.playedCards[nextSeat - 1][cardCount - i - 1] - 1], startX + i * spacing, 70, canvas);
            }

            if (this.places[nextSeat - 1] != 0) {
                graphics.setColor(Color.blue);
                graphics.drawString(new StringBuffer(String.valueOf(this.imageNames[nextSeat - 1])).append(" ist auf Platz ").append(this.places[nextSeat - 1]).toString(), 230, 90);
                graphics.setColor(Color.white);
            }

            // After the top seat comes the right seat when there are four seats, or the bottom
            // seat when there are three.
            int otherSeat = nextSeat % seatCount + 1;
            if (seatCount == 4) {
                graphics.drawString(new StringBuffer(String.valueOf(otherSeat)).append(". ").append(this.imageNames[otherSeat - 1]).toString(), 520, 90);
                graphics.drawString(new StringBuffer("Punkte: ").append(this.roundScores[otherSeat - 1]).append(" (").append(this.totalScores[otherSeat - 1]).append(")").toString(), 470, 70);
                if (this.turnSeat == otherSeat) {
                    graphics.drawImage(this.images[0], 510, 80, canvas);
                }

                graphics.drawImage(this.images[1], 565, 95, canvas);
                if (this.handCounts[otherSeat - 1] != 0) {
                    graphics.drawString(new StringBuffer().append(this.handCounts[otherSeat - 1]).toString(), 550, 120);
                }

                if (this.phase == 5 && this.turnSeat == this.mySeat) {
                    graphics.setColor(Color.blue);
                    graphics.drawRect(490, 75, 105, 60);
                    graphics.setColor(Color.white);
                }

                for(cardCount = 0; cardCount < 18 && this.playedCards[otherSeat - 1][cardCount] != 0; ++cardCount) {
                }

                if (cardCount < 10) {
                    spacing = 26;
                } else {
                    spacing = 16;
                }

                if (cardCount % 2 == 1) {
                    startX = 457 - (cardCount - 1) / 2 * spacing;
                } else {
                    startX = 471 - cardCount / 2 * spacing;
                }

                // Decrementing first keeps this loop equal to the others: it still runs from the
                // last played card to the first.
                --cardCount;

                for(i = 0; i <= cardCount; ++i) {
                    graphics.drawImage(this.cardFaces[this.playedCards[otherSeat - 1][cardCount - i] - 1], startX + i * spacing, 140, canvas);
                }

                if (this.places[otherSeat - 1] != 0) {
                    graphics.setColor(Color.blue);
                    graphics.drawString(new StringBuffer(String.valueOf(this.imageNames[otherSeat - 1])).append(" ist auf Platz ").append(this.places[otherSeat - 1]).toString(), 400, 160);
                    graphics.setColor(Color.white);
                }

                // Moves on to the bottom seat; with four seats and a seated viewer, this is the
                // viewer's own seat.
                otherSeat = otherSeat % 4 + 1;
            }

            // The bottom seat's played cards go in the middle of the table at y 210, centred like
            // the top seat's row.
            for(cardCount = 0; cardCount < 18 && this.playedCards[otherSeat - 1][cardCount] != 0; ++cardCount) {
            }

            if (cardCount < 10) {
                spacing = 26;
            } else {
                spacing = 16;
            }

            if (cardCount % 2 == 1) {
                startX = 288 - (cardCount - 1) / 2 * spacing;
            } else {
                startX = 301 - cardCount / 2 * spacing;
            }

            for(i = 0; i < cardCount; ++i) {
                graphics.drawImage(this.cardFaces[this.playedCards[otherSeat - 1][cardCount - i - 1] - 1], startX + i * spacing, 210, canvas);
            }

            if (this.places[otherSeat - 1] != 0) {
                graphics.setColor(Color.blue);
                graphics.drawString(new StringBuffer(String.valueOf(this.imageNames[otherSeat - 1])).append(" ist auf Platz ").append(this.places[otherSeat - 1]).toString(), 230, 230);
                graphics.setColor(Color.white);
            }

            // A seated viewer gets the name at the left, the hand and the action buttons. A
            // spectator sees the bottom seat laid out like the top one.
            if (this.mySeat != 0) {
                graphics.drawString(new StringBuffer(String.valueOf(otherSeat)).append(". ").append(this.imageNames[otherSeat - 1]).toString(), 20, 250);
                graphics.drawString(new StringBuffer("Punkte: ").append(this.roundScores[otherSeat - 1]).append(" (").append(this.totalScores[otherSeat - 1]).append(")").toString(), 10, 230);
                if (this.turnSeat == otherSeat) {
                    graphics.drawImage(this.images[0], 10, 240, canvas);
                }

                graphics.drawImage(this.images[1], 10, 255, canvas);
                if (this.handCounts[otherSeat - 1] != 0) {
                    graphics.drawString(new StringBuffer().append(this.handCounts[otherSeat - 1]).toString(), 40, 280);
                }

                // 65 for four or more seats, 5 otherwise. onMouseMove uses the same offsets to
                // find the clicked slot.
                int handX;
                if (this.playerCount >= 4) {
                    handX = 65;
                } else {
                    handX = 5;
                }

                // selected cards are drawn raised
                for(int slot = 0; slot < 18; ++slot) {
                    if (this.hand[slot] != 0) {
                        if (this.selected[slot]) {
                            graphics.drawImage(this.cardImages[this.hand[slot] - 1], handX + 30 * slot, 260, canvas);
                        } else {
                            graphics.drawImage(this.cardImages[this.hand[slot] - 1], handX + 30 * slot, 290, canvas);
                        }
                    }
                }

                // Pass at y 230 and play at y 260, both at x 540, the areas onMouseMove tests.
                // They appear only on the viewer's turn.
                if (this.mySeat == this.turnSeat) {
                    graphics.drawImage(this.images[3], 540, 230, canvas);
                    graphics.drawImage(this.images[4], 540, 260, canvas);
                }
            } else {
                graphics.drawString(new StringBuffer(String.valueOf(otherSeat)).append(". ").append(this.imageNames[otherSeat - 1]).toString(), 270, 270);
                graphics.drawString(new StringBuffer("Punkte: ").append(this.roundScores[otherSeat - 1]).append(" (").append(this.totalScores[otherSeat - 1]).append(")").toString(), 10, 230);
                if (this.turnSeat == otherSeat) {
                    graphics.drawImage(this.images[0], 260, 260, canvas);
                }

                graphics.drawImage(this.images[1], 288, 275, canvas);
                if (this.handCounts[otherSeat - 1] != 0) {
                    graphics.drawString(new StringBuffer().append(this.handCounts[otherSeat - 1]).toString(), 318, 300);
                }
            }

            // When both jokers are pending, the big joker's chooser image is shown, matching the
            // order in which the click handler fills in ranks.
            if (this.phase == 2) {
                if (this.bigJokerPending) {
                    graphics.setColor(Color.white);
                    graphics.drawRect(175, 120, 250, 120);
                    graphics.drawImage(this.images[9], 175, 120, canvas);
                } else if (this.smallJokerPending) {
                    graphics.setColor(Color.white);
                    graphics.drawRect(175, 120, 250, 120);
                    graphics.drawImage(this.images[8], 175, 120, canvas);
                }
            }

        } else {
            graphics.setColor(Color.black);
            graphics.fillRect(0, 0, 600, 380);
            graphics.setColor(Color.white);
            graphics.drawString("Spieldaten werden geladen, bitte etwas Geduld...", 20, 20);
            // There are 11 + 54 = 65 images in all, so the bar grows to 398 pixels inside the
            // 400-wide frame. After 30 images it is round(30 * 398 / 65) = 184 pixels.
            int progress = Math.round((this.downloadedFirst + this.downloadedSecond) * 398.0F / 65.0F);
            graphics.setColor(new Color(100, 100, 200));
            graphics.fillRect(101, 301, progress, 19);
            graphics.setColor(Color.white);
            graphics.drawRect(100, 300, 400, 20);
        }
    }

    /**
     * Label for the ranks that cardRankValue gives plain cards, 3 to 15, where 14 is the ace and
     * 15 the two. Joker ranks 16 and 17, and any other value, get the error text.
     */
    public String rankName(int rank) {
        switch(rank) {
            case 3:
                return "3";
            case 4:
                return "4";
            case 5:
                return "5";
            case 6:
                return "6";
            case 7:
                return "7";
            case 8:
                return "8";
            case 9:
                return "9";
            case 10:
                return "10";
            case 11:
                return "J";
            case 12:
                return "Q";
            case 13:
                return "K";
            case 14:
                return "As";
            case 15:
                return "2";
            default:
                return "Fehler :-(";
        }
    }

    /**
     * Only acts in state 1, moving to state 3, in which onMouseMove refuses clicks. A seated
     * viewer with a play in flight or the chooser open also loses the selection and the pending
     * jokers and returns to phase 1.
     */
    public void onInit() {
        if (this.gameState == 1) {
            this.gameState = 3;
            if (this.mySeat > 0 && (this.playPending || this.phase == 2)) {
                for(int i = 0; i < 18; ++i) {
                    this.selected[i] = false;
                }

                this.playPending = false;
                if (this.phase == 2) {
                    this.phase = 1;
                    this.smallJokerPending = false;
                    this.bigJokerPending = false;
                }

                this.repaint();
            }
        }
    }

    /**
     * onStart, onPause and onUpdate each set state 1, the only state in which clicks are handled.
     */
    public void onStart() {
        this.gameState = 1;
    }

    public void onPause() {
        this.gameState = 1;
    }

    public void onUpdate() {
        this.gameState = 1;
    }

    /**
     * Acts only in state 1, when the viewer is seated and no play is awaiting an answer; otherwise
     * it beeps. In phase 1 it toggles a hand card, passes or plays. In phase 2 it takes a joker
     * rank. A position that matches nothing is logged.
     */
    public synchronized void onMouseMove(int x, int y, int button) {
        if (this.gameState == 1 && this.mySeat != 0 && !this.playPending) {
            if (this.phase == 1) {
                int handX;
                if (this.playerCount == 4) {
                    handX = 65;
                } else {
                    handX = 5;
                }

                if (x >= handX && x <= 595 && y > 290) {
                    // Slots are 30 pixels wide starting at handX. With handX 65, x 200 gives (200
                    // - 65) / 30 = 4. The last slot is capped at 17, so it stretches to x 595.
                    int slot = (x - handX) / 30;
                    if (slot > 17) {
                        slot = 17;
                    }

                    // Clicks on empty slots change nothing.
                    if (this.hand[slot] == 0) {
                        return;
                    }

                    this.selected[slot] = !this.selected[slot];
                    this.repaint();
                    return;
                }

                // pass button
                if (x >= 540 && x <= 581 && y >= 230 && y <= 251 && this.mySeat == this.turnSeat) {
                    // A pass is a play packet with card count 0, sent with the same command as
                    // sendPlayedCards.
                    byte[] passPacket = new byte[]{0};
                    this.sendPacket(65545, passPacket, 1);
                    this.repaint();
                    return;
                }

                // play button
                if (x >= 540 && x <= 581 && y >= 260 && y <= 281 && this.mySeat == this.turnSeat) {
                    byte hasJoker = 0;
                    int count = 0;

                    // Copies in slot order. Since the hand is sorted highest key first, the big
                    // joker (54) comes before the small one (53) and both come before plain cards;
                    // resolveJoker relies on this.
                    for(int slot = 0; slot < 18; ++slot) {
                        if (this.selected[slot]) {
                            this.cardsToPlay[count] = this.hand[slot];
                            // An empty selected slot is only logged; its 0 is still copied.
                            if (this.cardsToPlay[count] == 0) {
                                this.logMessage("# interner Fehler :-(");
                            }

                            if (this.cardsToPlay[count] > 52) {
                                hasJoker = 1;
                            }

                            ++count;
                        }
                    }

                    if (count == 0) {
                        Toolkit.getDefaultToolkit().beep();
                        this.logMessage("* Du musst erst Karten zum Spielen markieren\n");
                        return;
                    }

                    this.cardsToPlayCount = count;
                    // The chooser opens only when resolveJoker cannot derive a rank itself.
                    // Otherwise the cards go out at once, with any derived joker codes.
                    if (hasJoker == 1 && this.resolveJoker() == 1) {
                        this.phase = 2;
                        this.repaint();
                        return;
                    }

                    this.sendPlayedCards();
                    this.repaint();
                    return;
                }
            }

            // rank chooser for jokers: upper row starts at rank 3, lower row at rank 9
            if (this.phase == 2 && this.mySeat == this.turnSeat) {
                // Boxes start at x 203, 28 pixels apart and 25 wide, and the remainder test
                // rejects the 3-pixel gaps. x 260 gives 57 / 28 = 2 with remainder 1, so rank 5.
                // The upper row reaches x 368, so it covers ranks 3 to 8.
                if (x >= 203 && y >= 162 && x <= 368 && y <= 197 && (x - 175 - 28) % 28 < 25) {
                    int rank = (x - 175 - 28) / 28 + 3;
                    if (this.bigJokerPending) {
                        // A big joker with rank r becomes 65 + r, from 68 to 80. If the small
                        // joker still waits, the chooser stays open for a second click.
                        this.cardsToPlay[0] = 65 + rank;
                        this.bigJokerPending = false;
                        if (this.smallJokerPending) {
                            this.repaint();
                            return;
                        }
                    }

                    if (this.smallJokerPending) {
                        // The small joker is in slot 0 only when no big joker is played; otherwise
                        // it follows in slot 1. It becomes 52 + r, from 55 to 67.
                        if (this.cardsToPlay[0] == 53) {
                            this.cardsToPlay[0] = 52 + rank;
                        } else {
                            this.cardsToPlay[1] = 52 + rank;
                        }

                        this.smallJokerPending = false;
                    }

                    this.phase = 1;
                    this.sendPlayedCards();
                    this.repaint();
                    return;
                }

                // The lower row reaches x 396, and (396 - 203) / 28 = 6, so it covers ranks 9 to
                // 15.
                if (x >= 203 && y >= 200 && x <= 396 && y <= 235 && (x - 175 - 28) % 28 < 25) {
                    int rank = (x - 175 - 28) / 28 + 9;
                    if (this.bigJokerPending) {
                        this.cardsToPlay[0] = 65 + rank;
                        this.bigJokerPending = false;
                        if (this.smallJokerPending) {
                            this.repaint();
                            return;
                        }
                    }

                    if (this.smallJokerPending) {
                        if (this.cardsToPlay[0] == 53) {
                            this.cardsToPlay[0] = 52 + rank;
                        } else {
                            this.cardsToPlay[1] = 52 + rank;
                        }

                        this.smallJokerPending = false;
                    }

                    this.phase = 1;
                    this.sendPlayedCards();
                    this.repaint();
                    return;
                }

                // A phase 2 click outside the boxes beeps and is also logged below.
                Toolkit.getDefaultToolkit().beep();
            }

            this.logMessage("# Klick wurde nicht verwertet\n");
        } else {
            Toolkit.getDefaultToolkit().beep();
        }

    }

    /**
     * Packet layout: a count byte, then one byte per card code. playPending blocks further clicks
     * until command 65546 or 65547 clears it.
     */
    public void sendPlayedCards() {
        byte[] packet = new byte[20];
        packet[0] = (byte)this.cardsToPlayCount;

        for(int i = 0; i < this.cardsToPlayCount; ++i) {
            packet[1 + i] = (byte)this.cardsToPlay[i];
        }

        this.playPending = true;
        this.sendPacket(65545, packet, 1 + this.cardsToPlayCount);
    }

    /**
     * Applies one server command to the table. Both this method and onMouseMove are synchronized,
     * so a click is never handled while an update is half applied.
     */
    public synchronized void onMessage(int command, byte[] data, int length) {
        switch(command) {
            // New deal, at least 6 bytes: seat count, starting seat and four hand counts. The
            // previous deal is cleared and input reopens.
            case 65537:
                if (length < 6) {
                    this.logMessage("# Command error: 01 00 01\n");
                    return;
                }

                this.resetAll();
                this.gameState = 1;
                this.playerCount = toUnsigned(data[0]);
                this.turnSeat = toUnsigned(data[1]);

                for(int seat = 0; seat < 4; ++seat) {
                    this.handCounts[seat] = toUnsigned(data[2 + seat]);
                }

                this.phase = 0;
                this.repaint();
                break;
            case 65538:
                // Hand cards: a count byte followed by that many codes. The packet is rejected if
                // its length cannot hold them.
                if (length < 1 || length < toUnsigned(data[0]) + 1) {
                    this.logMessage("# Command error: 01 00 02\n");
                    return;
                }

                int cardCount = toUnsigned(data[0]);

                for(int i = 0; i < cardCount; ++i) {
                    this.hand[i] = toUnsigned(data[1 + i]);
                    this.logMessage(new StringBuffer("# Karten: ").append(this.hand[i]).append("\n").toString());
                }

                this.sortHand(cardCount);
                this.phase = 1;
                this.repaint();
                break;
            // A seat played or passed. Byte 0 is the seat, 1 its cards left, 2 the next seat, 4
            // the card count, and the codes follow. When byte 3 equals 2, every seat's played
            // cards are cleared first.
            case 65546: {
                int playedCount = 0;
                int seat = 0;

                try {
                    seat = toUnsigned(data[0]);
                    this.handCounts[seat - 1] = toUnsigned(data[1]);
                    if (toUnsigned(data[3]) == 2) {
                        for(int i = 0; i < 4; ++i) {
                            this.playedCards[i][0] = 0;
                        }

                        this.debugLog("sound/karten.au");
                    } else {
                        this.debugLog("sound/stich.au");
                    }

                    playedCount = toUnsigned(data[4]);
                    if (playedCount == 0) {
                        // a pass clears the table of every seat from the turn up to the passing one
                        while(this.turnSeat != seat) {
                            // With 4 seats, turn 3 and seat 1 passing, seats 3 and 4 are cleared
                            // here and seat 1 just after the loop.
                            this.playedCards[this.turnSeat - 1][0] = 0;
                            this.turnSeat = this.turnSeat % this.playerCount + 1;
                        }

                        this.playedCards[seat - 1][0] = 0;
                    } else {
                        int index;
                        for(index = 0; index < playedCount; ++index) {
                            this.playedCards[seat - 1][index] = shownCard(toUnsigned(data[5 + index]));
                        }

                        // A 0 after the last card ends the row for paintContent; a full row of 18
                        // needs none.
                        if (index < 18) {
                            this.playedCards[seat - 1][index] = 0;
                        }
                    }

                    // The next turn from the packet replaces the seat the pass loop walked to.
                    this.turnSeat = toUnsigned(data[2]);
                } catch (Exception e) {
                    this.logMessage("# Fehler bei Karten spielen...\n");
                }

                // For the viewer's own confirmed play, the slots still selected are the cards just
                // sent, so they leave the hand.
                if (this.mySeat == seat && playedCount != 0) {
                    for(int slot = 0; slot < 18; ++slot) {
                        if (this.selected[slot]) {
                            this.hand[slot] = 0;
                            this.selected[slot] = false;
                        }
                    }
                }

                // Cleared after a pass, a play or a parse error alike, so input reopens.
                this.playPending = false;
                this.repaint();
                break;
            }
            // The server rejected the play: the selection is dropped, the cards stay in the hand,
            // and input reopens.
            case 65547:
                this.logMessage("# Server sagt, Karten spielen fehlerhaft\n");
                if (this.mySeat > 0) {
                    for(int slot = 0; slot < 18; ++slot) {
                        this.selected[slot] = false;
                    }
                }

                this.playPending = false;
                this.repaint();
                break;
            // A finishing place for a seat; the seat byte is 1-based.
            case 65548: {
                int seat = toUnsigned(data[0]);
                int place = toUnsigned(data[1]);
                this.places[seat - 1] = place;
                this.repaint();
                break;
            }
            // Round end: totals come first here, then round scores, the reverse of parsePacket's
            // order. State 0 stops input until a new deal.
            case 65550:
                if (length < 16) {
                    this.logMessage("# Command error 01 00 0E\n");
                    return;
                }

                this.logMessage("# Runde zuende\n");
                this.gameState = 0;
                this.phase = 0;
                this.totalScores[0] = toUnsigned(data[0]) * 256 + toUnsigned(data[1]);
                this.totalScores[1] = toUnsigned(data[2]) * 256 + toUnsigned(data[3]);
                this.totalScores[2] = toUnsigned(data[4]) * 256 + toUnsigned(data[5]);
                this.totalScores[3] = toUnsigned(data[6]) * 256 + toUnsigned(data[7]);
                this.roundScores[0] = toUnsigned(data[8]) * 256 + toUnsigned(data[9]);
                this.roundScores[1] = toUnsigned(data[10]) * 256 + toUnsigned(data[11]);
                this.roundScores[2] = toUnsigned(data[12]) * 256 + toUnsigned(data[13]);
                this.roundScores[3] = toUnsigned(data[14]) * 256 + toUnsigned(data[15]);
                this.repaint();
        }

    }

    // Returns 1 when the player still has to choose a rank for a joker
    private int resolveJoker() {
        this.logMessage("# Joker aufloesen\n");
        // Jokers are expected at the front of cardsToPlay, so a value below 53 in slot 0 means
        // there is none.
        if (this.cardsToPlay[0] < 53) {
            this.logMessage("# jokerAufloesung: Doch kein Joker?\n");
            return 0;
        } else if (this.cardsToPlayCount == 1) {
            // A lone joker is sent unchanged as 53 or 54.
            return 0;
        } else {
            if (this.cardsToPlayCount == 2) {
                // With two cards, a second 53 means both jokers are played, and the player has to
                // choose ranks for both.
                if (this.cardsToPlay[1] == 53) {
                    this.bigJokerPending = true;
                    this.smallJokerPending = true;
                    return 1;
                }

                // One joker with one plain card takes that card's rank. A small joker with card 5
                // gets rank (5 - 1) % 13 + 3 = 7, so code 59.
                if (this.cardsToPlay[0] == 53) {
                    this.cardsToPlay[0] = 52 + this.cardRankValue(this.cardsToPlay[1]);
                } else {
                    this.cardsToPlay[0] = 65 + this.cardRankValue(this.cardsToPlay[1]);
                }
            } else if (this.cardsToPlayCount == 3 || this.cardsToPlayCount == 4) {
                // For three or four cards, slot 2 holds a plain card when the jokers lead, and its
                // rank goes to each joker present.
                if (this.cardsToPlay[0] == 53) {
                    this.cardsToPlay[0] = 52 + this.cardRankValue(this.cardsToPlay[2]);
                } else {
                    this.cardsToPlay[0] = 65 + this.cardRankValue(this.cardsToPlay[2]);
                    if (this.cardsToPlay[1] == 53) {
                        this.cardsToPlay[1] = 52 + this.cardRankValue(this.cardsToPlay[2]);
                    }
                }
            } else if (this.cardsToPlay[0] == 53) {
                this.smallJokerPending = true;
                this.logMessage("# kleinen Joker erfragen\n");
                return 1;
            } else {
                this.bigJokerPending = true;
                this.logMessage("# grossen Joker erfragen\n");
                if (this.cardsToPlay[1] == 53) {
                    this.smallJokerPending = true;
                    this.logMessage("# kleinen Joker auch erfragen\n");
                }
                return 1;
            }

            return 0;
        }
    }

    private int cardSortKey(int card) {
        // Rank first, suit second: card 1 gives 3, card 14 (same rank, next suit) gives 4, and
        // card 2 gives 7. Plain cards cover 3 to 54, jokers 99 and 100 sort above them, and empty
        // slots (0) sort below everything.
        if (card >= 1 && card <= 52) {
            return (card - 1) % 13 * 4 + (card - 1) / 13 + 3;
        } else if (card == 53) {
            return 99;
        } else {
            return card == 54 ? 100 : 0;
        }
    }

    private int cardRankValue(int card) {
        // Rank 3 to 15 from the position within each block of 13 codes; jokers get 16 and 17, and
        // other codes 0.
        if (card >= 1 && card <= 52) {
            return (card - 1) % 13 + 3;
        } else if (card == 53) {
            return 16;
        } else {
            return card == 54 ? 17 : 0;
        }
    }

    private int cardSuitValue(int card) {
        // Suit 1 to 4 from which block of 13 the code falls in; jokers and empty slots give 0.
        return card >= 1 && card <= 52 ? (card - 1) / 13 + 1 : 0;
    }

    // Bubble sort of the hand, highest sort key first
    public void sortHand(int count) {
        // Only the first count slots take part; a count of 0 or less leaves the hand as it is.
        for(int end = count - 1; end >= 0; --end) {
            for(int i = 0; i < end; ++i) {
                if (this.cardSortKey(this.hand[i]) < this.cardSortKey(this.hand[i + 1])) {
                    int swap = this.hand[i];
                    this.hand[i] = this.hand[i + 1];
                    this.hand[i + 1] = swap;
                }
            }
        }

    }

    public int getPreferredWidth() {
        return 380;
    }
}
