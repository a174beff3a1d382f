/*
 * Runs a two-player game on a 7x7 board, with one seat that may be marked as the machine seat.
 * parsePacket loads a full 57-byte snapshot, onMessage applies later server events, paintContent
 * draws the board and status, and onMouseMove turns clicks into outgoing packets. All of these
 * share the board of color ids, the selection pair selectedFrom/selectedTo, and gameState,
 * currentPlayer, localPlayer and machinePlayer, which decide whether a click is accepted. A move
 * takes two clicks that set selectedFrom and then selectedTo. selectedTo stays set after the
 * packet is sent, so further clicks only beep until a 0x10106 message, or a 0x10007 for a
 * non-machine seat, clears it.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;

public class HyleBoard extends GamePanel {
    int gameState;
    int localPlayer;
    /**
     * Each cell holds a color id as mapped by colorFor, with 0 meaning empty; row 0 is drawn at
     * the bottom of the board.
     */
    int[][] board = new int[7][7]; // 0 = empty
    int currentPlayer;
    int moveCount;
    int machinePlayer;
    int activeColor;
    int selectedFrom;
    int selectedTo;
    int[] counters = new int[2];

    public int getDefaultValue() {
        gameState = 0;
        currentPlayer = 0;
        // 1000 marks "nothing selected"; real cell indexes are col + row*7, from 0 to 48.
        selectedFrom = 1000;
        selectedTo = 1000;
        machinePlayer = 0;
        moveCount = 0;
        counters[0] = 0;
        counters[1] = 0;
        setBackgroundColor(Color.black);
        images = loadImages(new String[] {
                "hyle/bg.jpg"
        }, 1);
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                board[i][j] = 0;
            }
        }
        localPlayer = 0;
        return 0;
    }

    /**
     * Snapshot layout: byte 0 is the state, 1 the current player, 2 the machine seat, 3 the active
     * color, 4..52 the 49 cells row by row, and 53..56 two big-endian 16-bit counters. Any other
     * length returns 1 and leaves the state unchanged. For example, row 2 col 3 is read from
     * data[2*7+3+4] = data[21].
     */
    public int parsePacket(byte[] data, int length) {
        if (length != 57) {
            System.out.println("(CHyle::initGame) alen != 57");
            return 1;
        } else {
            gameState = toUnsigned(data[0]);
            currentPlayer = data[1];
            selectedFrom = 1000;
            selectedTo = 1000;
            machinePlayer = data[2];
            activeColor = data[3];
            for (int row = 0; row < 7; row++)
                for (int col = 0; col < 7; col++) {
                    board[row][col] = toUnsigned(data[row * 7 + col + 4]);
                }
            // Big-endian: the bytes 0x01 then 0x02 give 1*256+2 = 258.
            counters[0] = toUnsigned(data[53]) * 256 + toUnsigned(data[54]);
            counters[1] = toUnsigned(data[55]) * 256 + toUnsigned(data[56]);
            repaint();
            return 0;
        }
    }

    public void onResume() {
        selectedFrom = 1000;
        selectedTo = 1000;
        currentPlayer = 0;
        localPlayer = 0;
        moveCount = 0;
        gameState = 0;
        counters[0] = 0;
        counters[1] = 0;
        machinePlayer = 0;
        activeColor = 0;
    }

    public void onUpdate() {
        gameState = 1;
    }

    public void onInit() {
        gameState = 3;
    }

    public void updateState(int player) {
        localPlayer = player;
    }

    public void paintContent(Graphics graphics, Canvas canvas) {
        if (images[0] != null)
            graphics.drawImage(images[0], 0, 0, canvas);
        graphics.setColor(Color.white);
        graphics.drawString("Hyle - Ein Spiel von Eric Solomon", 15, 320);
        for (int col = 0; col < 7; col++)
            for (int row = 0; row < 7; row++)
                if (board[row][col] != 0) {
                    graphics.setColor(colorFor(board[row][col]));
                    // Column sets x = col*35+30 and row sets y = 234-row*34, so row 6 col 0 is
                    // drawn at (30, 30) and row 0 at the bottom.
                    graphics.fillOval(col * 35 + 29 + 1, 234 - row * 34, 24, 24);
                }

        graphics.setColor(colorFor(activeColor));
        graphics.fillOval(460, 30, 26, 26);
        for (int player = 0; player < 2; player++) {
            // currentPlayer is a 1-based seat number, so player index 0 is highlighted when
            // currentPlayer is 1, and only while a game is running.
            if (gameState != 0 && currentPlayer == player + 1)
                graphics.setColor(Color.white);
            else
                graphics.setColor(Color.blue);
            graphics.drawString(imageNames[player], 425, 95 + player * 70);
            // Role labels appear only when some seat is marked as the machine seat (machinePlayer
            // > 0).
            if (machinePlayer > 0) {
                if (player + 1 == machinePlayer)
                    graphics.drawString("CHAOSMACHER", 425, 110 + player * 70);
                else
                    graphics.drawString("MUSTERMACHER", 425, 110 + player * 70);
            }
        }

        // This button is drawn only while the game runs, the local seat is set, and neither the
        // current nor the local player is the machine seat; onMouseMove hit-tests the same
        // 320..440 by 50..80 rectangle.
        if (gameState > 0 && currentPlayer != machinePlayer && localPlayer != machinePlayer && localPlayer > 0) {
            graphics.setColor(Color.white);
            graphics.drawRect(320, 50, 120, 30);
            graphics.drawRect(321, 51, 118, 28);
            graphics.drawString("Nichts schieben", 330, 70);
        }
    }

    /**
     * Ids 1 to 7 map to fixed colors; 0 and any unknown id give black.
     */
    private Color colorFor(int colorId) {
        Color c;
        switch (colorId) {
            case 0:
                c = Color.black;
                break;
            case 1:
                c = new Color(255, 0, 72);
                break;
            case 2:
                c = new Color(255, 246, 0);
                break;
            case 3:
                c = new Color(12, 255, 0);
                break;
            case 4:
                c = new Color(255, 131, 0);
                break;
            case 5:
                c = new Color(255, 0, 229);
                break;
            case 6:
                c = new Color(0, 255, 233);
                break;
            case 7:
                c = new Color(80, 0, 255);
                break;
            default:
                c = Color.black;
                break;
        }
        return c;
    }

    public void onStart() {
        gameState = 1;
    }

    public void onPause() {
        gameState = 1;
    }

    public void onMouseMove(int x, int y, int modifiers) {
        // Clicks beep and are dropped when no game is running, it is not the local player's turn,
        // or a move has been sent and not yet answered.
        if (gameState == 0 || localPlayer != currentPlayer || selectedTo != 1000) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // The button sends the same 0x10105 code as a real move, but with both cells set to 0.
        if (currentPlayer != machinePlayer && x > 320 && x < 440 && y > 50 && y < 80) {
            byte dat[] = new byte[2];
            dat[0] = 0;
            dat[1] = 0;
            sendPacket(0x10105, dat, 2);
            return;
        }
        // The board occupies pixels 33..263 on both axes, as 7 cells of 33 pixels.
        if (x < 33 || x >= 264 || y < 33 || y >= 264) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // convert pixel coordinates to board column and row
        x = (x - 33) / 33;
        // Row is flipped so the top of the screen is row 6: a click at (100, 40) gives x = 67/33 =
        // 2 and y = 6 - 7/33 = 6, which is cell 2+42 = 44.
        y = 6 - (y - 33) / 33;
        // The machine seat places with a single click, sending one cell byte under 0x10005 rather
        // than a from/to pair.
        if (localPlayer == machinePlayer) {
            byte dat[] = new byte[1];
            dat[0] = (byte) (x + y * 7);
            sendPacket(0x10005, dat, 1);
            return;
        }
        if (selectedFrom == 1000) {
            // The first click must land on an occupied cell.
            if (board[y][x] == 0) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            selectedFrom = x + y * 7;
            repaint();
            return;
        }
        selectedTo = x + y * 7;
        // Clicking the selected cell again cancels the selection instead of sending a move.
        if (selectedFrom == selectedTo) {
            selectedFrom = 1000;
            selectedTo = 1000;
            repaint();
            return;
        }
        repaint();
        byte dat[] = new byte[2];
        dat[0] = (byte) selectedFrom;
        dat[1] = (byte) selectedTo;
        sendPacket(0x10105, dat, 2);
    }

    public void onMessage(int code, byte[] data, int length) {
        switch (code) {
            default:
                break;
            // data[1] is the source cell, data[2] the target, data[3] the next player and data[4]
            // the new active color. Cell 44 splits into row 6, col 2. When source equals target
            // the board is left unchanged.
            case 0x10106: {
                int from = toUnsigned(data[1]);
                int to = toUnsigned(data[2]);
                activeColor = toUnsigned(data[4]);
                int fromRow = from / 7;
                int fromCol = from % 7;
                int toRow = to / 7;
                int toCol = to % 7;
                selectedFrom = 1000;
                selectedTo = 1000;
                if (fromRow != toRow || fromCol != toCol) {
                    board[toRow][toCol] = board[fromRow][fromCol];
                    board[fromRow][fromCol] = 0;
                }
                currentPlayer = toUnsigned(data[3]);
                repaint();
                break;
            }
            case 0x10007:
                System.out.println("Fehlerhafter Zug...");
                // The machine seat only beeps; other seats also have their selection cleared so
                // they can pick a move again.
                if (localPlayer == machinePlayer)
                    Toolkit.getDefaultToolkit().beep();
                else {
                    selectedFrom = 1000;
                    selectedTo = 1000;
                    repaint();
                    Toolkit.getDefaultToolkit().beep();
                }
                break;
            case 0x10001:
                currentPlayer = toUnsigned(data[0]);
                repaint();
                break;
            // The placed piece takes the current activeColor, so that value must already have come
            // from a snapshot or a 0x10106 message.
            case 0x10006: {
                currentPlayer = toUnsigned(data[2]);
                int cell = toUnsigned(data[1]);
                int row = cell / 7;
                int col = cell % 7;
                board[row][col] = activeColor;
                repaint();
                break;
            }
            case 0x10008:
                // Setting gameState to 0 makes onMouseMove reject further clicks.
                gameState = 0;
                currentPlayer = 0;
                repaint();
                break;
            case 0x10009:
                // Same big-endian counter encoding as bytes 53..56 of the snapshot.
                counters[0] = toUnsigned(data[0]) * 256 + toUnsigned(data[1]);
                counters[1] = toUnsigned(data[2]) * 256 + toUnsigned(data[3]);
                repaint();
                break;
        }
    }

    public int getPreferredWidth() {
        return 330;
    }
}
