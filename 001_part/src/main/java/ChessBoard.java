/*
 * Client-side chess board panel that keeps a position in `board` and a list of moves in
 * `moveHistory`, and paints both with turn, check and selection marks. Full snapshots arrive
 * through `parsePacket` and single moves through `onMessage`, which applies them with `movePiece`.
 * Two clicks in `onMouseMove` pick a source and a target square and send them as a move request;
 * the selection stays locked until a reply clears it. `getDefaultValue` must run before painting,
 * because it creates the two label strings and queues the images; until `setImages` supplies them,
 * `paintContent` shows only a loading notice. Squares are kept as `row * 8 + col` in the history
 * and as that plus one in the selection fields, where 0 means none.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

class ChessBoard extends GamePanel
{
  /**
   * Input is refused while this is 0; `onUpdate`, `onStart` and `onPause` set it to 1, `onInit` to
   * 3.
   */
  int state;
  /**
   * Perspective compared with `markerIndex` to decide whose click counts; the value 2 flips the
   * drawn board and the mouse mapping.
   */
  int side;
  /**
   * Whose turn it is: 1 or 2 moves the red arrow next to the first or second label, and 0 hides
   * it.
   */
  int markerIndex;
  int level;
  int checkState;
  /**
   * One-based square (`row * 8 + col + 1`) of the first click, or 0 when nothing is picked.
   */
  int selectedSquare;
  /**
   * One-based square of the second click; while it is non-zero a request is pending and further
   * clicks only beep.
   */
  int targetSquare;
  int[] clocks;
  /**
   * Each record is 0-based from square, 0-based to square and promotion byte; 2000 slots bound
   * both packets and single moves.
   */
  byte[][] moveHistory;
  int moveCount;
  boolean waiting;
  boolean gameOver;
  /**
   * Piece code per `[row][col]`: 0 is empty, 1–6 and 11–16 are the two colours, with 1/11 pawns
   * and 6/16 kings.
   */
  int[][] board;

  public ChessBoard()
  {
    clocks = new int[2];
    moveHistory = new byte[2000][3];
    board = new int[8][8];
  }

  /**
   * The `width` argument is not used; the array is indexed as `board code * 2 + square shade`,
   * with entry 34 as the background.
   */
  public synchronized void setImages(Image[] images, int width)
  {
    this.images = images;
    repaint();
  }

  public int getDefaultValue()
  {
    imageNames = new String[2];
    imageNames[0] = new String();
    imageNames[1] = new String();
    state = 0;
    selectedSquare = 0;
    checkState = 0;
    waiting = false;
    gameOver = false;
    markerIndex = 0;
    level = 0;
    clocks[0] = 0;
    clocks[1] = 0;
    images = null;
    moveCount = 0;
    setBackgroundColor(Color.black);
    String[] imageUrls = new String[35];
    imageUrls[0] = "schachgifs/w.gif";
    imageUrls[1] = "schachgifs/b.gif";
    imageUrls[2] = "schachgifs/wpw.gif";
    imageUrls[3] = "schachgifs/wpb.gif";
    imageUrls[4] = "schachgifs/wrw.gif";
    imageUrls[5] = "schachgifs/wrb.gif";
    imageUrls[6] = "schachgifs/wnw.gif";
    imageUrls[7] = "schachgifs/wnb.gif";
    imageUrls[8] = "schachgifs/wbw.gif";
    imageUrls[9] = "schachgifs/wbb.gif";
    imageUrls[10] = "schachgifs/wqw.gif";
    imageUrls[11] = "schachgifs/wqb.gif";
    imageUrls[12] = "schachgifs/wkw.gif";
    imageUrls[13] = "schachgifs/wkb.gif";
    imageUrls[14] = "schachgifs/w.gif";
    imageUrls[15] = "schachgifs/w.gif";
    imageUrls[16] = "schachgifs/w.gif";
    imageUrls[17] = "schachgifs/w.gif";
    imageUrls[18] = "schachgifs/w.gif";
    imageUrls[19] = "schachgifs/w.gif";
    imageUrls[20] = "schachgifs/w.gif";
    imageUrls[21] = "schachgifs/w.gif";
    imageUrls[22] = "schachgifs/bpw.gif";
    imageUrls[23] = "schachgifs/bpb.gif";
    imageUrls[24] = "schachgifs/brw.gif";
    imageUrls[25] = "schachgifs/brb.gif";
    imageUrls[26] = "schachgifs/bnw.gif";
    imageUrls[27] = "schachgifs/bnb.gif";
    imageUrls[28] = "schachgifs/bbw.gif";
    imageUrls[29] = "schachgifs/bbb.gif";
    imageUrls[30] = "schachgifs/bqw.gif";
    imageUrls[31] = "schachgifs/bqb.gif";
    imageUrls[32] = "schachgifs/bkw.gif";
    imageUrls[33] = "schachgifs/bkb.gif";
    imageUrls[34] = "schachgifs/sback.jpg";
    // Images 14–21 cover codes 7–10, which no piece uses, so they all reuse the first file.
    startLoading(imageUrls, 35, 1);
    for (int r = 0; r < 8; ++r)
      for (int c = 0; c < 8; ++c)
        board[r][c] = 0;
    side = 0;
    return 0;
  }

  public int parsePacket(byte[] buf, int size)
  {
    // Snapshot layout: byte 0 state, byte 1 turn, bytes 2–65 the 64 board codes row by row, byte
    // 66 check, bytes 67–70 two 16-bit clocks, then 3-byte history records.
    state = toUnsigned(buf[0]);
    markerIndex = buf[1];
    for (int r = 0; r < 8; ++r) {
      for (int c = 0; c < 8; ++c)
        board[r][c] = toUnsigned(buf[(r * 8 + c + 2)]);
    }
    checkState = toUnsigned(buf[66]);
    // Big-endian, for example bytes 1 and 44 give 1 * 256 + 44 = 300.
    clocks[0] = (toUnsigned(buf[67]) * 256 + toUnsigned(buf[68]));
    clocks[1] = (toUnsigned(buf[69]) * 256 + toUnsigned(buf[70]));
    int moveIndex = 0;
    try
    {
      // A size of 80 yields (80 - 71) / 3 = 3 records; sizes below 74 yield none.
      while (moveIndex < (size - 71) / 3) {
        moveHistory[moveIndex][0] = buf[(71 + moveIndex * 3)];
        moveHistory[moveIndex][1] = buf[(72 + moveIndex * 3)];
        moveHistory[moveIndex][2] = buf[(73 + moveIndex * 3)];
        ++moveIndex;
      }
    }
    catch (Exception e) {
      // Reached if the packet holds more than 2000 records or `size` exceeds the buffer;
      // `moveCount` then keeps the records copied before the failure.
      logMessage("# Exception während der Historie-Übertragung\n");
    }
    moveCount = moveIndex; selectedSquare = 0; targetSquare = 0; repaint();
    return 0;
  }

  public void onResume() {
    markerIndex = 0; side = 0; level = 0; state = 0; clocks[0] = 0; 
    clocks[1] = 0; checkState = 0; gameOver = false; waiting = false; moveCount = 0;
  }

  public void onUpdate() {
    state = 1;
  }
  public void onInit() {
    state = 3;
  }

  public void updateState(int perspective) {
    side = perspective;
  }

  public void paintContent(Graphics g, Canvas canvas) {
    if (images == null) {
      g.setColor(Color.black);
      g.fillRect(0, 0, 600, 380);
      g.setColor(Color.white);
      g.drawString("Spieldaten werden geladen, bitte etwas Geduld", 20, 20);
      return;
    }
    g.drawImage(images[34], 0, 0, canvas);

    g.setColor(Color.white); g.drawString(imageNames[0], 400, 50);
    g.setColor(Color.black); g.drawString(imageNames[1], 400, 80);
    if (markerIndex > 0) {
      int offset = (markerIndex - 1) * 30;
      g.setColor(Color.red); g.drawLine(378, 45 + offset, 386, 
        45 + offset); g.drawLine(378, 46 + offset, 386, 
        46 + offset); g.drawLine(385, 42 + offset, 385, 
        49 + offset); g.drawLine(386, 42 + offset, 386, 
        49 + offset); g.drawLine(387, 43 + offset, 387, 
        48 + offset); g.drawLine(388, 44 + offset, 388, 
        47 + offset); g.drawLine(389, 45 + offset, 389, 
        46 + offset);
    }

    Font prevFont = g.getFont();
    Font largeFont = new Font(prevFont.getName(), 0, 14);
    g.setColor(Color.white);
    g.setFont(largeFont);
    for (int i = 1; i < 9; ++i) {
      if (side == 2) { g.drawString(new StringBuffer().append((char)(72 - i + 1)).toString(), i * 33 + 13, 317); g.drawString(new StringBuffer().append(i).toString(), 10, i * 33 + 20); }
      else { g.drawString(new StringBuffer().append((char)(64 + i)).toString(), i * 33 + 13, 317); g.drawString(new StringBuffer().append(9 - i).toString(), 10, i * 33 + 20); }
     }
    if ((checkState == 1) || (checkState == 2)) g.drawString("Schach", 330, 20);

    g.setFont(prevFont);
    for (int col = 0; col < 8; ++col) {
      for (int row = 0; row < 8; ++row) {
        // Shade alternates per square, so row 0, column 0 gets 1.
        int cellColor = 1 - (col + row) % 2;
        // Unflipped, row 0 is drawn lowest at y 264; flipped, it is drawn at the top and columns
        // run right to left.
        if (side != 2) { g.drawImage(images[(board[row][col] * 2 + cellColor)], 
            col * 33 + 33, 264 - row * 33, canvas); } else {
          g.drawImage(images[(board[row][col] * 2 + cellColor)], 
            (7 - col) * 33 + 33, 33 + row * 33, canvas);
        }
      }
    }

    int fr;
    int fc;
    if (moveCount > 0) {
      g.setColor(Color.blue);
      // Remainder gives the column and quotient the row of the stored 0-based square, framing the
      // last move's two squares in blue.
      fr = moveHistory[(moveCount - 1)][0] % 8;
      fc = moveHistory[(moveCount - 1)][0] / 8;
      if (side != 2) g.drawRect(32 + fr * 33, 32 + (7 - fc) * 33, 33, 33); else
        g.drawRect(32 + (7 - fr) * 33, 32 + fc * 33, 33, 33);
      fr = moveHistory[(moveCount - 1)][1] % 8;
      fc = moveHistory[(moveCount - 1)][1] / 8;
      if (side != 2) g.drawRect(32 + fr * 33, 32 + (7 - fc) * 33, 33, 33); else
        g.drawRect(32 + (7 - fr) * 33, 32 + fc * 33, 33, 33);
    }

    g.setColor(Color.red);
    int col = (selectedSquare - 1) % 8;
    int row = (selectedSquare - 1) / 8;
    if (selectedSquare > 0) {
      if (side != 2) g.drawRect(32 + col * 33, 32 + (7 - row) * 33, 33, 33); else
        g.drawRect(32 + (7 - col) * 33, 32 + row * 33, 33, 33);
    }
    col = (targetSquare - 1) % 8;
    row = (targetSquare - 1) / 8;
    if (targetSquare > 0) {
      if (side != 2) g.drawRect(32 + col * 33, 32 + (7 - row) * 33, 33, 33); else
        g.drawRect(32 + (7 - col) * 33, 32 + row * 33, 33, 33);
    }

    g.setColor(Color.gray); g.drawRect(370, 100, 180, 200);
    g.setColor(Color.black); g.fillRect(371, 101, 178, 198);
    // Shows the last 12 lines of two moves each, starting on an even index; with 31 moves, 31 - 24
    // = 7 becomes 8, so lines start at number 5.
    int startIndex = moveCount - 24;
    if (startIndex % 2 == 1) startIndex++;
    if (startIndex < 0) startIndex = 0;
    int i = 0; g.setColor(Color.green);
    Font newFont = new Font("Monospaced", 0, 12);
    prevFont = g.getFont();
    g.setFont(newFont);

    try {
      while ((i < 12) && (i < (moveCount + 1) / 2)) {
        fr = moveHistory[(startIndex + i * 2)][0] % 8;
        fc = moveHistory[(startIndex + i * 2)][0] / 8;
        // Squares print as a letter from 'A' and a digit from '1', for example index 12 gives
        // column 4, row 1, "E2".
        String line = new StringBuffer().append(startIndex / 2 + i + 1).append("  ").append((char)(65 + fr)).append((char)(49 + fc)).append("-").toString();
        fr = moveHistory[(startIndex + i * 2)][1] % 8;
        fc = moveHistory[(startIndex + i * 2)][1] / 8;
        line = new StringBuffer().append(line).append((char)(65 + fr)).append((char)(49 + fc)).toString();
        // A line gets its second move only if it exists, so an odd count ends with a single move.
        if (startIndex + i * 2 + 1 < moveCount) {
          fr = moveHistory[(startIndex + i * 2 + 1)][0] % 8;
          fc = moveHistory[(startIndex + i * 2 + 1)][0] / 8;
          line = new StringBuffer().append(line).append(" , ").append((char)(65 + fr)).append((char)(49 + fc)).append("-").toString();
          fr = moveHistory[(startIndex + i * 2 + 1)][1] % 8;
          fc = moveHistory[(startIndex + i * 2 + 1)][1] / 8;
          line = new StringBuffer().append(line).append((char)(65 + fr)).append((char)(49 + fc)).toString();
        }
        g.drawString(line, 380, 115 + i * 15);
        i++;
      }
    }
    catch (Exception e) {
      System.out.println(e);
    }
    g.setFont(prevFont);
  }

  public void onStart()
  {
    state = 1;
  }

  public void onPause()
  {
    state = 1;
  }

  public void onMouseMove(int x, int y, int button) {
    // Beeps when input is off, when it is not this side's turn, or while a request is still
    // pending.
    if ((state == 0) || (side != markerIndex) || (targetSquare > 0)) { Toolkit.getDefaultToolkit().beep(); return; }

    if ((x >= 33) && (x < 297) && (y >= 33) && (y < 297)) {
      int col;
      int row;
      // Inverts the paint mapping, for example x 100, y 40 unflipped gives column 2, row 7, square
      // 59.
      if (side != 2) { col = (x - 33) / 33; row = 7 - (y - 33) / 33; } else {
        row = (y - 33) / 33;
        col = 7 - (x - 33) / 33;
      }
      if (selectedSquare == 0) {
        // The first click must land on an occupied square; the second may land anywhere.
        if (board[row][col] == 0) { Toolkit.getDefaultToolkit().beep(); return; }
        selectedSquare = (row * 8 + col + 1);
        repaint();
      } else {
        targetSquare = (row * 8 + col + 1);
        // Clicking the selected square again cancels the selection without sending anything.
        if (selectedSquare == targetSquare) {
          selectedSquare = 0; targetSquare = 0; repaint(); return;
        }

        repaint();
        byte[] buf = new byte[3];
        buf[0] = ((byte)selectedSquare);
        buf[1] = ((byte)targetSquare);
        // The request sends both one-based squares plus a fixed third byte; `targetSquare` stays
        // set until message 65542 or 65543 clears it.
        buf[2] = 4;
        sendPacket(65541, buf, 3);
        return;
      }
    } else {
      Toolkit.getDefaultToolkit().beep();
    }
  }

  private void movePiece(int pieceType, int fromRow, int fromCol, int toRow, int toCol, int promoPiece)
  {
    // en passant: pawn moves diagonally onto an empty square, the passed pawn is removed
    if (((fromRow == 3) && (toRow == 2) || (fromRow == 4) && (toRow == 5)) && 
      ((board[fromRow][fromCol] == 1) || (board[fromRow][fromCol] == 11)) && 
      (((fromCol - toCol == -1) || (fromCol - toCol == 1))) && (board[toRow][toCol] == 0))
    {
      board[toRow][toCol] = board[fromRow][fromCol];
      board[fromRow][fromCol] = 0;
      // The captured pawn stands on the mover's start row in the target column.
      if (toRow == 2) board[3][toCol] = 0; else board[4][toCol] = 0;
      return;
    }
    // castling: king moves two squares, the rook jumps over it
    if ((fromRow == toRow) && ((fromRow == 0) || (fromRow == 7)) && ((fromCol - toCol > 1) || (fromCol - toCol < -1)) && 
      ((board[fromRow][fromCol] == 6) || (board[fromRow][fromCol] == 16))) {
      board[toRow][toCol] = board[fromRow][fromCol];
      board[fromRow][fromCol] = 0;
      // A king landing on column 2 takes the rook from column 0 to 3; any other target moves it
      // from 7 to 5.
      if (toCol == 2) { board[toRow][3] = board[toRow][0]; board[toRow][0] = 0; } else {
        board[toRow][5] = board[toRow][7];
        board[toRow][7] = 0;
      }
      return;
    }
    // promotion: pawn reaching the last rank becomes the chosen piece
    if (((toRow == 0) || (toRow == 7)) && (((board[fromRow][fromCol] == 1) || (board[fromRow][fromCol] == 11))))
    {
      int color = board[fromRow][fromCol] > 10 ? 1 : 0;
      board[fromRow][fromCol] = 0;
      // For example `promoPiece` 4 for the second colour gives 4 + 1 + 10 = 15.
      board[toRow][toCol] = (promoPiece + 1 + 10 * color);
      return;
    }
    board[toRow][toCol] = board[fromRow][fromCol];
    board[fromRow][fromCol] = 0;
  }

  public void onMessage(int msgType, byte[] buf, int size)
  {
    switch (msgType) {
    case 65537:
      markerIndex = toUnsigned(buf[0]);
      repaint();
      break;
    case 65542:
      // Move message: byte 0 piece, bytes 1–2 one-based squares, byte 3 next turn, byte 4 check,
      // byte 5 promotion.
      markerIndex = toUnsigned(buf[3]);
      int fromIndex = toUnsigned(buf[1]) - 1;
      int toIndex = toUnsigned(buf[2]) - 1;
      int pieceType = toUnsigned(buf[0]);
      checkState = toUnsigned(buf[4]);
      int promotion = toUnsigned(buf[5]);

      // Squares outside 1–64, including 0, still update turn and check, but leave the board and
      // history unchanged.
      if ((fromIndex < 0) || (fromIndex >= 64) || (toIndex < 0) || (toIndex >= 64)) {
        repaint();
        break;
      }
      int fromRow = fromIndex / 8;
      int fromCol = fromIndex % 8;
      int toRow = toIndex / 8;
      int toCol = toIndex % 8;
      selectedSquare = 0; targetSquare = 0;
      movePiece(pieceType, fromRow, fromCol, toRow, toCol, promotion);
      moveHistory[moveCount][0] = ((byte)fromIndex);
      moveHistory[moveCount][1] = ((byte)toIndex);
      moveHistory[moveCount][2] = ((byte)promotion);
      moveCount += 1;
      // At the limit the count stays at 1999, so each later move overwrites the last slot.
      if (moveCount == 2000) --moveCount;
      repaint();
      break;
    case 65543:
      System.out.println("Fehlerhafter Zug...");
      selectedSquare = 0; targetSquare = 0; repaint();
      break;
    case 65544:
      state = 0; markerIndex = 0; 
      // A level byte of 0 is replaced by 3; this message also turns input off.
      level = toUnsigned(buf[0]); if (level == 0) level = 3;
      repaint(); break;
    case 65545:
      // Two big-endian 16-bit clock values, decoded as in `parsePacket`.
      clocks[0] = (toUnsigned(buf[0]) * 256 + toUnsigned(buf[1]));
      clocks[1] = (toUnsigned(buf[2]) * 256 + toUnsigned(buf[3]));
      repaint();
      break;
    default:
      break;
    }
  }

  public int getPreferredWidth()
  {
    return 330;
  }
}
