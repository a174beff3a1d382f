/*
 * Runs a race board game for 4 or 6 seats (bit 0 of playerMode) on a GamePanel. parsePacket loads
 * a full snapshot, onMessage applies server events, and onMouseMove hit-tests the join buttons,
 * the die, the pieces and the base area to send packets or join commands. A piece move is animated
 * one field per accepts call: onMessage 0x10004 sets stepIndex, targetIndex, nextPlayer and busy,
 * performs the first step, and resumes the ticker while busy remains true. accepts pauses the
 * ticker when the move ends and switches its interval to 70 ms for the capture flash. waitForMove
 * runs any remaining steps at once, so events and clicks act on a settled board; paintContent,
 * accepts, onMouseMove, waitForMove and onMessage are all synchronized on the panel.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

public class MadnBoard extends GamePanel {
    /**
     * Top-left pixel of each seat's 2x2 base area, indexed by seat-1; the join buttons are also
     * placed relative to these points.
     */
    final static int startPositions[][] = {
            { 559, 39 },
            { 559, 309 },
            { 289, 309 },
            { 289, 39 }
    };

    int gameState;
    int localPlayer;
    /**
     * Index 0..39 is the ring track, where seat p's start field is (p-1)*10, and 48+4*(p-1)+slot
     * are that seat's home fields; a value is the owning seat number, with 0 meaning empty.
     */
    int[] pieceAt = new int[64];
    int[] startedCounts = new int[6];
    int currentPlayer;
    int turnPhase;
    /**
     * 0 means no roll and 1..6 a normal roll; 11..19 draw a red die and values above 20 a purple
     * one, each showing value%10 pips.
     */
    int diceValue;
    int[] piecesInBase = new int[6];
    int pendingCount;
    int playerMode;
    int extraRolls;
    int[] moveTotals = new int[6];
    int moveTotal;
    int targetIndex;
    /**
     * 99 means the moving piece is still in the base; accepts then places it on its start field.
     */
    int stepIndex;
    int nextPlayer;
    /**
     * Holds the piece that stood on stepIndex before the mover covered it; the next step puts it
     * back, and a nonzero value at the target means a capture.
     */
    int pieceOnStep;
    boolean capturePending;
    boolean busy;
    PollingThread ticker;
    String[] messages;
    /**
     * Index 0 is the pause notice; 0x10005 codes select messages[1+code]; 10 is the winner
     * template with %1 and %2; 11..14 are turn prompts and 15 is the join button label.
     */
    String[] defaultMessages = {
            "* Das Spiel ist unterbrochen. Es kann über Menü Spiel -> Spiel wieder aufnehmen fortgesetzt werden\n",
            "* Du kannst nicht während einem laufenden Spiel einsteigen\n",
            "* Du musst bei einer 6 raussetzen\n",
            "* Ungültiger Spielzug\n",
            "* Du musst das Startfeld freimachen\n",
            "* Du kannst dich nicht selbst rauswerfen\n",
            "* Ungültiges Zielfeld\n",
            "* Nur bei einer 6 kann man raussetzen\n",
            "",
            "",
            "* %1 hat das Spiel nach %2 Zügen gewonnen\n",
            "Du musst würfeln",
            "Du musst noch einmal würfeln",
            "Du kannst nicht ziehen",
            "Du musst eine Figur ziehen",
            "Einsteigen"
    };

    void resetBoard() {
        for (int i = 0; i < 64; i++) {
            pieceAt[i] = 0;
        }
        for (int player = 0; player < 6; player++) {
            // Every seat starts with all four pieces in its base.
            piecesInBase[player] = 4;
            moveTotals[player] = 0;
        }

        currentPlayer = 0;
        turnPhase = 0;
        diceValue = 0;
        pendingCount = 0;
        extraRolls = 0;
        busy = false;
    }

    public int getDefaultValue() {
        requestRepaint(getCurrentIndex());
        gameState = 0;
        localPlayer = 0;
        resetBoard();
        startLoadingWithPrefix("madn/", new String[] { "feld.jpg", "rot.gif", "gruen.gif", "gelb.gif", "blau.gif" },
                5, 1);
        // The ticker is created and started paused here; a move message resumes it only while an
        // animation is running.
        ticker = new PollingThread(this, 1, 250);
        ticker.pause();
        ticker.start();
        return 0;
    }

    public void endLife2() {
        ticker.stop();
    }

    public void requestRepaint(int language) {
        // The language argument is ignored; the default table is always used.
        messages = defaultMessages;
    }

    /**
     * Snapshot layout: 0 is the state, 1 the mode, 2..65 pieceAt, 66 the current player, 67 the
     * phase, 68 the dice, 69 extra rolls, 70..75 the base counts and 76..87 six big-endian totals.
     * If data is too short, the exception is reported, fields read before it keep their new
     * values, and the method still returns 0.
     */
    public int parsePacket(byte[] data, int length) {
        try {
            gameState = toUnsigned(data[0]);
            playerMode = toUnsigned(data[1]);

            for (int i = 0; i < 64; i++) {
                pieceAt[i] = toUnsigned(data[2 + i]);
            }
            currentPlayer = toUnsigned(data[66]);
            turnPhase = toUnsigned(data[67]);
            diceValue = toUnsigned(data[68]);
            extraRolls = toUnsigned(data[69]);

            for (int i = 0; i < 6; i++) {
                piecesInBase[i] = toUnsigned(data[70 + i]);
                // Seat index 2, for example, reads its total from bytes 80 and 81.
                moveTotals[i] = (toUnsigned(data[76 + i * 2]) << 8) + toUnsigned(data[77 + i * 2]);
            }
        } catch (Exception e) {
            showMessage("C6:iG:" + e);
        }
        repaint();
        return 0;
    }

    public void setImages(Image[] images, int index) {
        this.images = images;
        repaint();
    }

    public void onResume() {
        resetBoard();
        localPlayer = 0;
        gameState = 0;
    }

    public void onInit() {
        if (gameState == 1)
            gameState = 3;
    }

    public void onUpdate() {
        if (gameState == 3)
            gameState = 1;
        // skip to the next seat that is occupied
        if (imageNames[currentPlayer - 1].length() == 0) {
            do
                currentPlayer = currentPlayer % (4 + 2 * (playerMode & 1)) + 1;
            while (imageNames[currentPlayer - 1].length() == 0);
        }
    }

    public void updateState(int seatNumber) {
        localPlayer = seatNumber;
    }

    int getPlayerCount() {
        // Bit 0 of playerMode selects 6 seats instead of 4.
        return 4 + 2 * (playerMode & 1);
    }

    public void drawDie(Graphics graphics, int value, int x, int y) {
        // Example: 15 draws a red die with five pips, 23 a purple die with three, and 0 an empty
        // gold die.
        if (value > 10) {
            if (value < 20)
                graphics.setColor(Color.red);
            else
                graphics.setColor(new Color(235, 32, 249));
            value %= 10;
        } else
            graphics.setColor(new Color(190, 150, 0));
        graphics.fillRoundRect(x, y, 30, 30, 13, 13);
        graphics.setColor(Color.black);
        graphics.drawRoundRect(x, y, 30, 30, 13, 13);
        graphics.setColor(Color.black);
        if (value == 0)
            return;
        if (value == 1 || value == 3 || value == 5) {
            graphics.fillOval((x + 15) - 3, (y + 15) - 3, 6, 6);
            if (value == 3 || value == 5) {
                graphics.fillOval((x + 7) - 3, (y + 7) - 2, 6, 6);
                graphics.fillOval((x + 7) - 2 + 15, (y + 7) - 2 + 15, 6, 6);
                if (value == 5) {
                    graphics.fillOval((x + 7) - 3, (y + 7) - 2 + 15, 6, 6);
                    graphics.fillOval((x + 7) - 2 + 15, (y + 7) - 2, 6, 6);
                }
            }
        } else if (value == 2 || value == 4) {
            graphics.fillOval((x + 7) - 1, (y + 7) - 1, 6, 6);
            graphics.fillOval((x + 7) - 3 + 15, (y + 7) - 3 + 15, 6, 6);
            if (value == 4) {
                graphics.fillOval((x + 7) - 1, (y + 7) - 3 + 15, 6, 6);
                graphics.fillOval((x + 7) - 3 + 15, (y + 7) - 1, 6, 6);
            }
        } else {
            graphics.fillOval((x + 7) - 1, (y + 20), 6, 6);
            graphics.fillOval((x + 7) - 1, (y + 4), 6, 6);
            graphics.fillOval((x + 7) - 1, (y + 12), 6, 6);
            graphics.fillOval((x + 7) - 3 + 15, (y + 20), 6, 6);
            graphics.fillOval((x + 7) - 3 + 15, (y + 4), 6, 6);
            graphics.fillOval((x + 7) - 3 + 15, (y + 12), 6, 6);
        }
    }

    Color colorOf(int playerIndex) {
        Color color;
        switch (playerIndex) {
            case 0:
                color = Color.black;
                break;
            case 1:
                color = new Color(255, 0, 0);
                break;
            case 2:
                color = new Color(0, 255, 0);
                break;
            case 3:
                color = new Color(255, 255, 0);
                break;
            case 4:
                color = new Color(0, 125, 255);
                break;
            default:
                color = Color.white;
                break;
        }
        return color;
    }

    void drawHomePieces(Graphics graphics, Canvas canvas, int player) {
        // Base pieces fill a 2-column grid: piece k is offset by 30*(k%2) horizontally and
        // 30*(k/2) vertically.
        for (int piece = 0; piece < piecesInBase[player]; piece++) {
            graphics.drawImage(images[player + 1], startPositions[player][0] + 30 * (piece % 2),
                    startPositions[player][1] + 30 * (piece / 2), canvas);
        }
    }

    public synchronized void paintContent(Graphics graphics, Canvas canvas) {
        if (images == null) {
            graphics.setColor(Color.black);
            graphics.fillRect(0, 0, 650, 400);
            graphics.setColor(Color.white);
            graphics.drawString("Game data is loading, please wait..", 20, 30);
            return;
        }
        graphics.drawImage(images[0], 0, 0, canvas);
        for (int player = 0; player < 4; player++) {
            int offset;
            if (player == 0 || player == 3)
                offset = 0;
            else
                offset = 95;
            // Only the first four seats get a join button, shown when the name is empty or starts
            // with '*'; seats 1 and 2 are shifted 95 pixels down, and onMouseMove tests the same
            // rectangles.
            if (imageNames[player].length() == 0 || imageNames[player].charAt(0) == '*') {
                drawButton(graphics, (startPositions[player][0] + 29) - 40, (startPositions[player][1] - 30) + offset,
                        80, 20, true);
                drawCenteredShadowedText(graphics, messages[15], startPositions[player][0] + 29,
                        (startPositions[player][1] - 30) + offset + 13, 1, 1, Color.black, Color.white);
            }
        }

        graphics.setColor(Color.black);
        Font defaultFont = graphics.getFont();
        graphics.setFont(new Font(defaultFont.getName(), Font.BOLD, 16));
        for (int player = 0; player < getPlayerCount(); player++) {
            drawShadowedText(graphics, imageNames[player], 40, 200 + 30 * player, 1, 1, Color.black,
                    colorOf(player + 1));
            if (currentPlayer - 1 == player) {
                drawDiagonalEdge(graphics, 30, (200 + 30 * player) - 12);
            }
            drawHomePieces(graphics, canvas, player);
        }

        graphics.setFont(defaultFont);
        drawDie(graphics, diceValue, 200, 170);
        Point point = new Point();
        int piecePosition;
        // Only ring positions 0..39 are drawn here; the home fields are drawn in the next loop.
        for (piecePosition = 0; piecePosition < 40; piecePosition++) {
            if (pieceAt[piecePosition] > 0) {
                computePosition(point, piecePosition);
                graphics.drawImage(images[pieceAt[piecePosition]], point.x, point.y, canvas);
            }
        }

        for (int player = 0; player < getPlayerCount(); player++) {
            for (int slot = 0; slot < 4; slot++) {
                piecePosition = 48 + player * 4 + slot;
                if (pieceAt[piecePosition] > 0) {
                    computePosition(point, piecePosition);
                    graphics.drawImage(images[pieceAt[piecePosition]], point.x, point.y, canvas);
                }
            }
        }
        if (currentPlayer == localPlayer) {
            graphics.setFont(new Font(defaultFont.getName(), Font.BOLD, 14));
            String message = "";
            if (turnPhase == 1) {
                if (diceValue == 0) {
                    message = messages[11];
                } else if (diceValue > 20) {
                    message = messages[12];
                }
            } else if (turnPhase == 2 && !busy) {
                if (diceValue > 10) {
                    message = messages[13];
                } else {
                    message = messages[14];
                }
            }
            drawShadowedText(graphics, message, 20, 390, 1, 1, Color.black, Color.white);
            graphics.setFont(defaultFont);
        }
        // The red flash stays until the next accepts call completes the capture.
        if (capturePending) {
            graphics.setColor(Color.red);
            graphics.fillRect(250, 0, 400, 400);
        }
    }

    /**
     * Maps a field index to a column 0..10 of an 11x11 grid; computePosition gets the row from
     * this same function using a rotated index. Examples: 0 gives 6, 5 gives 7 and 12 gives 8.
     * Indexes 40..47 reuse the ring mapping.
     */
    int getTrackColumn(int position) {
        if (position <= 4)
            return 6;
        else if (position <= 8)
            return position + 2;
        else if (position <= 10)
            return 10;
        else if (position <= 14)
            return 20 - position;
        else if (position <= 18)
            return 6;
        else if (position <= 20)
            return 24 - position;
        else if (position <= 24)
            return 4;
        else if (position <= 28)
            return 28 - position;
        else if (position <= 30)
            return 0;
        else if (position <= 34)
            return position - 30;
        else if (position <= 38)
            return 4;
        else if (position == 39)
            return 5;
        else if ((position >= 40) && (position <= 47))
            return getTrackColumn(position % 40);
        else if (position <= 51)
            return 5;
        else if (position <= 55)
            return 61 - position;
        else if (position <= 59)
            return 5;
        else
            return position - 59;
    }

    void computePosition(Point point, int position) {
        point.x = 288 + 30 * getTrackColumn(position);
        // The row comes from the column of the index turned by 30 fields. Position 0 gives x =
        // 288+30*6 = 468 and row column 0, so y = 38. Home field 48 gives column 5 (x = 438) and
        // uses index (0+12)%16+48 = 60, giving 1, so y = 68.
        if (position <= 40)
            point.y = 38 + 30 * getTrackColumn((position + 30) % 40);
        else
            point.y = 38 + 30 * getTrackColumn(((position - 48) + 12) % 16 + 48);
    }

    public synchronized boolean accepts(int id, int ticks) {
        // Outside an animation a call changes nothing.
        if (!busy) return true;
        if (capturePending) {
            // This completes a capture: the captured piece's owner gets it back in base, and the
            // turn passes to nextPlayer.
            currentPlayer = nextPlayer;
            piecesInBase[pieceOnStep - 1]++;
            diceValue = 0;
            turnPhase = 1;
            busy = false;
            capturePending = false;
            ticker.setInterval(250);
            ticker.pause();
            checkWinner();
            repaint();
            return true;
        }
        if (stepIndex != 99) {
            // Put back whatever piece the mover covered on the previous field.
            pieceAt[stepIndex] = pieceOnStep;
            if (stepIndex < 40) {
                stepIndex = (stepIndex + 1) % 40;
                // Reaching your own start field again sends the piece into your home fields; for
                // seat 2 (start 10), the step from 9 goes to 48+4 = 52.
                if (stepIndex == (currentPlayer - 1) * 10) {
                    stepIndex = 48 + 4 * (currentPlayer - 1);
                }
            } else {
                stepIndex++;
            }
        } else {
            // Leaving the base puts the piece on the seat's start field, (seat-1)*10.
            piecesInBase[currentPlayer - 1]--;
            stepIndex = (currentPlayer - 1) * 10;
        }

        pieceOnStep = pieceAt[stepIndex];
        pieceAt[stepIndex] = currentPlayer;
        if (stepIndex == targetIndex) {
            // On a capture, the turn is finished by the following call, with the ticker at 70 ms
            // so the flash is short.
            if (pieceOnStep != 0) {
                capturePending = true;
                ticker.setInterval(70);
            } else {
                currentPlayer = nextPlayer;
                diceValue = 0;
                turnPhase = 1;
                busy = false;
                ticker.pause();
                checkWinner();
            }
        }
        repaint();
        return true;
    }

    public void onStart() {
        gameState = 1;
    }

    public void onPause() {
        // Any running animation is finished first, so its later steps cannot write onto the reset
        // board.
        waitForMove();
        resetBoard();
        gameState = 1;
    }

    public synchronized void onMouseMove(int mouseX, int mouseY, int modifiers) {
        int offset;
        // Join buttons are tested before any turn check, so a click there works regardless of
        // whose turn it is.
        for (int player = 0; player < 4; player++) {
            if (player == 0 || player == 3) {
                offset = 0;
            } else {
                offset = 95;
            }
            if (mouseX >= (startPositions[player][0] + 29) - 40
                    && mouseX <= ((startPositions[player][0] + 29) - 40) + 80
                    && mouseY >= (startPositions[player][1] - 30) + offset
                    && mouseY <= ((startPositions[player][1] - 30) + offset) + 20) {
                if (imageNames[player].length() == 0 || imageNames[player].charAt(0) == '*') {
                    sendCommand("join " + (player + 1));
                    return;
                }
            }
        }

        // Settle any animation so the board and turn read below are final.
        waitForMove();
        if (gameState == 3 && localPlayer > 0) {
            logMessage(messages[0]);
        }
        if (localPlayer != currentPlayer || localPlayer == 0 || gameState != 1) {
            return;
        }
        // This rectangle matches where drawDie draws the die. Values below 10 or above 20 roll in
        // phase 1 (0x10002); red values 11..19 send 0x10004 with no data.
        if (mouseX >= 200 && mouseX <= 230 && mouseY >= 170 && mouseY <= 200) {
            if (diceValue < 10 || diceValue > 20) {
                if (turnPhase == 1) {
                    sendPacket(0x10002, null, 0);
                }
            }
            if (diceValue > 10 && diceValue < 20) {
                sendPacket(0x10004, null, 0);
            }
            return;
        }
        if (turnPhase == 2) {
            Point boardPoint = new Point();
            // Positions go out 1-based (position+1), matching the 0x10004 handler's
            // subtract-by-one.
            for (int position = 0; position < 64; position++) {
                computePosition(boardPoint, position);
                if (mouseX >= boardPoint.x && mouseX <= boardPoint.x + 26 && mouseY >= boardPoint.y
                        && mouseY <= boardPoint.y + 26 && pieceAt[position] == localPlayer) {
                    byte[] packet = new byte[1];
                    packet[0] = (byte) (position + 1);
                    sendPacket(0x10004, packet, 1);
                    return;
                }
            }
            int playerIndex = localPlayer - 1;
            // A click in your own 56-pixel base square sends 100, which the move handler turns
            // into stepIndex 99, the from-base case.
            if (mouseX >= startPositions[playerIndex][0] && mouseX <= startPositions[playerIndex][0] + 56
                    && mouseY >= startPositions[playerIndex][1] && mouseY <= startPositions[playerIndex][1] + 56) {
                byte[] packet = new byte[1];
                packet[0] = 100;
                sendPacket(0x10004, packet, 1);
                return;
            }
        }
    }

    synchronized void waitForMove() {
        // Only accepts clears busy, so this loop performs the remaining steps synchronously.
        while (busy) {
            accepts(0, 0);
        }
    }

    public synchronized void onMessage(int code, byte[] data, int length) {
        waitForMove();
        switch (code) {
            case 0x10001: {
                currentPlayer = toUnsigned(data[0]);
                turnPhase = 1;
                repaint();
                break;
            }
            case 0x10002: {
                diceValue = toUnsigned(data[0]);
                if (diceValue < 10) {
                    turnPhase = 2;
                }
                repaint();
                break;
            }
            // data[1] is source+1 (0 means no move), data[2] is target+1, data[3] is the next
            // player, and data[4..5], when present, hold a big-endian move total. A source of 100
            // becomes stepIndex 99, a piece leaving its base.
            case 0x10004: {
                int sourceIndex = toUnsigned(data[1]);
                int targetIdx = toUnsigned(data[2]);
                if (length > 4) {
                    moveTotal = (toUnsigned(data[4]) << 8) + toUnsigned(data[5]);
                }
                if (sourceIndex != 0) {
                    stepIndex = sourceIndex - 1;
                    pieceOnStep = 0;
                    targetIndex = targetIdx - 1;
                    nextPlayer = toUnsigned(data[3]);
                    busy = true;
                    // The first step runs at once; the ticker is resumed only if that step did not
                    // already finish the move, as when a piece leaves its base onto an empty
                    // target.
                    accepts(0, 0);
                    if (busy) {
                        ticker.resumePolling();
                    }
                } else {
                    currentPlayer = toUnsigned(data[3]);
                    turnPhase = 1;
                    diceValue = 0;
                }
                repaint();
                break;
            }
            case 0x10005: {
                int messageIndex = toUnsigned(data[0]);
                // Server codes are offset by one because index 0 is the local pause notice.
                logMessage(messages[1 + messageIndex]);
                repaint();
                break;
            }
            case 0x10006: {
                for (int player = 0; player < 6; player++) {
                    moveTotals[player] = (toUnsigned(data[player * 2]) << 8) + toUnsigned(data[player * 2 + 1]);
                }
                repaint();
                break;
            }
            case 0x10201:
                logMessage(messages[1]);
                break;
        }
    }

    public int getPreferredWidth() {
        return 400;
    }

    public int getPreferredHeight() {
        return 650;
    }

    void checkWinner() {
        // Runs only when the turn has passed to seat 0. It logs the first seat whose four home
        // fields all hold its own pieces, with moveTotal filled in as the move count.
        if (currentPlayer != 0)
            return;
        for (int player = 0; player < 6; player++) {
            boolean allFinished = true;
            int slot = 0;
            while ((slot < 4) && allFinished) {
                int position = 48 + player * 4 + slot;
                if (pieceAt[position] != player + 1) {
                    allFinished = false;
                }
                slot++;
            }
            if (allFinished) {
                logMessage(translateWithArg(messages[10], imageNames[player], Integer.toString(moveTotal)));
                return;
            }
        }

    }
}
