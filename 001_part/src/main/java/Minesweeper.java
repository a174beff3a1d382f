/*
 * Runs a Minesweeper game inside a GamePanel, drawing it with AWT from three sprite sheets and
 * taking level choices from a checkbox menu. Two parallel grids hold the game: board stores a mine
 * (-1) or the count of neighbouring mines, and cellStates stores covered (0), revealed (1) or
 * flagged (2). A press goes through onMouseMove, which also places the mines on the first press
 * inside the board, and the release goes through onMouseUp, which reveals cells and decides a win
 * or a loss. Both handlers share buttonState and the cursor cell, and must undo the same centring
 * offset that paintContent applies. Choosing a level calls setLevel, which resizes the grid and
 * starts a new game.
 */
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class Minesweeper extends GamePanel implements ItemListener {
  private static final String title = "Minesweeper";
  /**
   * Sets the height of the background fill in paintContent, and is also the value that
   * getPreferredWidth returns.
   */
  private static int panelHeight = 316;
  private boolean destroyed;
  /**
   * Indexed by level number (0 to 3), the same numbers that setLevel and itemStateChanged use.
   */
  private CheckboxMenuItem[] levelItems = new CheckboxMenuItem[LEVEL_COUNT];
  private boolean timerRunning = false;
  /**
   * Set in placeMines, in hundredths of a second (milliseconds divided by 10).
   */
  private long startTime;
  /**
   * Last reading taken by getElapsedTime, used to spot a clock that runs backwards; placeMines
   * resets it to -1 so the first reading is always accepted.
   */
  private int lastElapsed;
  private boolean timedOut;
  /**
   * In board a cell holds MINE or a neighbour count from 0 to 8; in cellStates it holds COVERED,
   * REVEALED or FLAGGED. The code below compares against the literal values.
   */
  private static final byte MINE = -1;
  private static final byte COVERED = 0;
  private static final byte EMPTY = 0;
  private static final byte REVEALED = 1;
  private static final byte FLAGGED = 2;
  private static final int LEVEL_LOW = 0;
  private static final int LEVEL_MEDIUM = 1;
  private static final int LEVEL_HIGH = 2;
  private static final int LEVEL_USER = 3;
  private static final int LEVEL_COUNT = 4;
  /**
   * Frame index into faceImage: 0 normal, 1 after a left press on the board, 2 after a loss, 3
   * after a win, 4 while the face itself is pressed.
   */
  private int faceState = 0;
  /**
   * Indexed [column][row] and sized for the largest level (30 by 16); only the first columns by
   * rows cells are in play.
   */
  private byte[][] board = new byte[BOARD_WIDTH_MAX][BOARD_HEIGHT_MAX];
  private byte[][] cellStates = new byte[BOARD_WIDTH_MAX][BOARD_HEIGHT_MAX];
  /**
   * Cell under the last press, or -1 after newGame; it can hold out-of-range values when a press
   * lands outside the board.
   */
  private int cursorX;
  private int cursorY;
  // Mask of pressed mouse buttons: 16 = left, 4 = right
  private int buttonState;
  /**
   * True from the first press on the board until the game ends; onEnter uses it to resume the
   * timer, and newGame uses it to count an abandoned game as a loss.
   */
  private boolean minesPlaced;
  private boolean playing;
  /**
   * Non-mine cells still covered; reaching zero after a release means a win.
   */
  private int safeCellsLeft;
  private int minesLeft;
  private String minesLeftText;
  private String timeText;
  /**
   * Left edge of the timer display: columns * 16 - 37, so 443 for 30 columns, which keeps the
   * three 13 px digits against the right side of the header.
   */
  private int counterX;
  private static final int TIMER_LEFT = 13;
  private static final int MINES_LEFT_X = 14;
  private static final int DIGITS_TOP = 13;
  /**
   * Keeps the 26 px face centred over the board: with 8 columns, faceX is 60, and its centre at 73
   * equals 9 + 8 * 16 / 2.
   */
  private int faceX;
  private static final int MAX_COUNT = 99;
  private static final int BOARD_WIDTH_MAX = 30;
  private static final int BOARD_HEIGHT_MAX = 16;
  private int totalMines;
  private int columns;
  private int rows;
  private Image cellImage;
  private Image faceImage;
  private Image digitImage;
  /**
   * Five strings: four level names, then the win message with %1 and %2 placeholders.
   * requestRepaint chooses the language.
   */
  private String[] labels;

  /**
   * Builds the four level items and checks the hard one, which matches level 2, the level that
   * getDefaultValue selects.
   */
  public Minesweeper() {
    this.levelItems[0] = new CheckboxMenuItem("#leicht");
    this.levelItems[0].setActionCommand("low");
    this.levelItems[0].addItemListener(this);
    this.levelItems[1] = new CheckboxMenuItem("#mittel");
    this.levelItems[1].setActionCommand("medium");
    this.levelItems[1].addItemListener(this);
    this.levelItems[2] = new CheckboxMenuItem("#schwer");
    this.levelItems[2].setActionCommand("high");
    this.levelItems[2].addItemListener(this);
    this.levelItems[2].setState(true);
    this.levelItems[3] = new CheckboxMenuItem("#zuf\u00e4llig");
    this.levelItems[3].setActionCommand("user");
    this.levelItems[3].addItemListener(this);
    this.timerRunning = false;
    new PollingThread(this, 1, 250).start();
  }

  /**
   * Sets the labels for the current language, starts loading the three sprite sheets and selects
   * the hard level. The order of names must match the indices that setImages reads.
   */
  public int getDefaultValue() {
    this.timerRunning = false;
    this.requestRepaint(this.getCurrentIndex());
    String[] names = {"fields.gif", "smilies.gif", "digits.gif"};
    this.startLoadingWithPrefix("mines/", names, names.length, 1);
    this.setLevel(2);
    return 1;
  }

  public void onResize(int width, int height) {
  }

  /**
   * images[0], images[1] and images[2] arrive in the order of the names in getDefaultValue: cells,
   * faces, digits.
   */
  public void setImages(Image[] images, int count) {
    this.cellImage = images[0];
    this.faceImage = images[1];
    this.digitImage = images[2];
    this.repaint();
  }

  @Override
  public void onExit() {
    this.timerRunning = false;
  }

  @Override
  public void onEnter() {
    // Resumes the timer only while a game with placed mines is running; startTime is not reset, so
    // time spent away still counts.
    this.timerRunning = this.minesPlaced;
  }

  @Override
  public boolean accepts(int x, int y) {
    // Once endLife2 has run this returns false. Otherwise the timer text is refreshed when the
    // timer runs: an elapsed of 4530 hundredths becomes 45 seconds and shows as "045".
    if (!this.destroyed) {
      if (this.timerRunning) {
        this.timeText = this.formatCounter(this.getElapsedTime() / 100);
        this.repaint();
      }
      return true;
    }
    return false;
  }

  @Override
  public void endLife2() {
    this.destroyed = true;
    super.endLife2();
  }

  public void paintContent(Graphics graphics, Canvas canvas) {
    Graphics g = graphics.create();
    int boardHeight = this.rows * 16;
    int boardWidth = this.columns * 16;
    g.setColor(Color.lightGray);
    g.fillRect(0, 0, 600, panelHeight);
    // Centres the board in a 582 by 256 area: 30 columns (480 px) and 16 rows (256 px) give an
    // offset of (51, 0). The mouse handlers subtract the same offset.
    g.translate((582 - boardWidth) / 2, (256 - boardHeight) / 2);
    // Gray and white lines form a bevelled frame: the header panel spans y 6 to 42, the two
    // counters are sunken boxes, and the board frame runs from y 49 to boardHeight + 54.
    g.setColor(Color.gray);
    g.drawLine(6, 6, boardWidth + 11, 6);
    g.drawLine(6, 7, boardWidth + 10, 7);
    g.drawLine(6, 6, 6, 42);
    g.drawLine(7, 6, 7, 42);
    g.drawLine(13, 35, 13, 12);
    g.drawLine(13, 12, 53, 12);
    g.drawLine(this.counterX - 1, 35, this.counterX - 1, 12);
    g.drawLine(this.counterX - 1, 12, this.counterX + 39, 12);
    g.drawLine(6, 49, boardWidth + 11, 49);
    g.drawLine(7, 50, boardWidth + 10, 50);
    g.drawLine(8, 51, boardWidth + 9, 51);
    g.drawLine(6, 49, 6, boardHeight + 54);
    g.drawLine(7, 50, 7, boardHeight + 53);
    g.drawLine(8, 51, 8, boardHeight + 52);
    g.setColor(Color.white);
    g.drawLine(8, 41, boardWidth + 10, 41);
    g.drawLine(boardWidth + 10, 41, boardWidth + 10, 7);
    g.drawLine(7, 42, boardWidth + 11, 42);
    g.drawLine(boardWidth + 11, 42, boardWidth + 11, 6);
    g.drawLine(14, 36, 53, 36);
    g.drawLine(53, 36, 53, 12);
    g.drawLine(this.counterX, 36, this.counterX + 39, 36);
    g.drawLine(this.counterX + 39, 36, this.counterX + 39, 12);
    g.drawLine(9, boardHeight + 52, boardWidth + 9, boardHeight + 52);
    g.drawLine(8, boardHeight + 53, boardWidth + 10, boardHeight + 53);
    g.drawLine(7, boardHeight + 54, boardWidth + 11, boardHeight + 54);
    g.drawLine(boardWidth + 11, 50, boardWidth + 11, boardHeight + 55);
    g.drawLine(boardWidth + 10, 51, boardWidth + 10, boardHeight + 54);
    g.drawLine(boardWidth + 9, 52, boardWidth + 9, boardHeight + 53);
    if (this.faceImage != null) {
      // Face frames are 26 px wide and sit side by side, so frame n starts at x = 26 * n.
      g.drawImage(this.faceImage, this.faceX, 12, this.faceX + 26, 38, this.faceState * 26, 0, (this.faceState + 1) * 26, 26, canvas);
    }
    // Cells are 16 px squares starting at (9, 52). In the cell sheet, counts 1 to 8 sit at x = 16
    // * (n - 1); then come the flag (128), mine (144), mine under the cursor (160), open empty
    // (176), covered (192) and crossed flag (208).
    if (this.cellImage != null) {
      for (int col = 0; col < this.columns; ++col) {
        for (int row = 0; row < this.rows; ++row) {
          if (this.cellStates[col][row] == 1) {
            if (this.board[col][row] == -1) {
              // After a loss from a click, the cursor sits on the mine that was revealed, so that
              // mine gets its own frame.
              if (this.cursorX == col && this.cursorY == row) {
                g.drawImage(this.cellImage, 9 + col * 16, 52 + row * 16, 25 + col * 16, 68 + row * 16, 160, 0, 176, 16, canvas);
                continue;
              }
              g.drawImage(this.cellImage, 9 + col * 16, 52 + row * 16, 25 + col * 16, 68 + row * 16, 144, 0, 160, 16, canvas);
              continue;
            }
            if (this.board[col][row] == 0) {
              g.drawImage(this.cellImage, 9 + col * 16, 52 + row * 16, 25 + col * 16, 68 + row * 16, 176, 0, 192, 16, canvas);
              continue;
            }
            g.drawImage(this.cellImage, 9 + col * 16, 52 + row * 16, 25 + col * 16, 68 + row * 16, 16 * (this.board[col][row] - 1), 0, 16 * this.board[col][row], 16, canvas);
            continue;
          }
          if (this.cellStates[col][row] == 0) {
            // Shows covered cells as pressed: with only left held (16), the cursor cell; with both
            // buttons held (20), the 3 by 3 block around the cursor.
            if (this.buttonState == 16 && col == this.cursorX && row == this.cursorY || this.buttonState == 20 && col > this.cursorX - 2 && col < this.cursorX + 2 && row > this.cursorY - 2 && row < this.cursorY + 2) {
              g.drawImage(this.cellImage, 9 + col * 16, 52 + row * 16, 25 + col * 16, 68 + row * 16, 176, 0, 192, 16, canvas);
              continue;
            }
            g.drawImage(this.cellImage, 9 + col * 16, 52 + row * 16, 25 + col * 16, 68 + row * 16, 192, 0, 208, 16, canvas);
            continue;
          }
          if (this.cellStates[col][row] != 2) continue;
          // Once play has ended, a flag on a cell without a mine is drawn with the crossed frame.
          if (!this.playing && this.board[col][row] != -1) {
            g.drawImage(this.cellImage, 9 + col * 16, 52 + row * 16, 25 + col * 16, 68 + row * 16, 208, 0, 224, 16, canvas);
            continue;
          }
          g.drawImage(this.cellImage, 9 + col * 16, 52 + row * 16, 25 + col * 16, 68 + row * 16, 128, 0, 144, 16, canvas);
        }
      }
    }
    this.drawText(g, canvas, this.timeText, this.counterX, DIGITS_TOP);
    this.drawText(g, canvas, this.minesLeftText, MINES_LEFT_X, DIGITS_TOP);
  }

  /**
   * Each character '0' to '9' picks a 13 by 23 frame. Any other character is skipped but still
   * uses its 13 px slot, so "045" fills x, x + 13 and x + 26.
   */
  private void drawText(Graphics graphics, Canvas canvas, String text, int x, int y) {
    if (this.digitImage != null) {
      for (int index = 0; index < text.length(); ++index) {
        int digit = text.charAt(index) - 48;
        if (digit < 0 || digit >= 10) continue;
        graphics.drawImage(this.digitImage, x + 13 * index, y, x + 13 * (index + 1), y + 23, digit * 13, 0, (digit + 1) * 13, 23, canvas);
      }
    }
  }

  @Override
  public void restart() {
    // newGame stops the timer again and, if mines were placed, first scores the abandoned game as
    // a loss.
    this.onEnter();
    this.newGame();
  }

  @Override
  public void onMouseMove(int x, int y, int button) {
    int localX = x - (582 - this.columns * 16) / 2;
    int localY = y - (256 - this.rows * 16) / 2;
    if (localX >= this.faceX && localX < this.faceX + 26 && localY >= 12 && localY < 38 && button == 16) {
      this.faceState = 4;
    } else if (this.playing) {
      // The cursor only moves when buttonState is 0 or 4, so once left is down the cursor stays on
      // the cell where it went down.
      if ((this.buttonState | 4) == 4) {
        // Math.floor keeps points left of or above the board negative: localX 5 gives floor(-0.25)
        // = -1, whereas an int cast would give 0 and hit the first column.
        this.cursorX = (int)Math.floor((localX - 9) / 16.0);
        this.cursorY = (int)Math.floor((localY - 52) / 16.0);
      }
      if (this.cursorX >= 0 && this.cursorX < this.columns && this.cursorY >= 0 && this.cursorY < this.rows) {
        if (!this.minesPlaced) {
          // The first press inside the board places the mines, leaving out the cell under the
          // cursor, and starts the timer.
          this.placeMines();
        }
        if (button == 16) {
          this.faceState = 1;
          // Pressing left while right is held makes the chord state 20; otherwise left alone is
          // recorded.
          if (this.buttonState == 4) {
            this.buttonState |= 0x10;
          } else {
            this.buttonState = 16;
          }
        } else if (button == 4) {
          // Pressing right while left is held joins the chord without touching flags. A lone right
          // press toggles the flag and moves minesLeft, which can go negative when there are more
          // flags than mines.
          if ((this.buttonState & 0x10) == 16) {
            this.buttonState |= 4;
          } else {
            if (this.cellStates[this.cursorX][this.cursorY] == 0) {
              this.cellStates[this.cursorX][this.cursorY] = 2;
              --this.minesLeft;
            } else if (this.cellStates[this.cursorX][this.cursorY] == 2) {
              this.cellStates[this.cursorX][this.cursorY] = 0;
              ++this.minesLeft;
            }
            this.minesLeftText = this.formatCounter(this.minesLeft);
            this.buttonState = 4;
          }
        }
      }
    }
    this.repaint();
  }

  @Override
  public void onMouseUp(int x, int y, int button) {
    boolean hitMine = false;
    int localX = x - (582 - this.columns * 16) / 2;
    int localY = y - (256 - this.rows * 16) / 2;
    // A new game starts only when the press also began on the face (faceState 4) and the release
    // lands on it.
    if (localX >= this.faceX && localX < this.faceX + 26 && localY >= 12 && localY < 38 && this.faceState == 4) {
      this.newGame();
    } else if (this.playing) {
      this.faceState = 0;
      if (this.cursorX >= 0 && this.cursorX < this.columns && this.cursorY >= 0 && this.cursorY < this.rows) {
        // The chord acts on release of either button. The &= ~button below clears only the released bit,
        // so releasing the second button matches neither branch and reveals nothing more.
        if ((this.buttonState | button) == 20) {
          // Both buttons: reveal neighbours once the number of flags around matches
          int minX = this.cursorX > 0 ? this.cursorX - 1 : 0;
          int maxX = this.cursorX < this.columns - 1 ? this.cursorX + 1 : this.columns - 1;
          int minY = this.cursorY > 0 ? this.cursorY - 1 : 0;
          int maxY = this.cursorY < this.rows - 1 ? this.cursorY + 1 : this.rows - 1;
          // Example of a chord: a revealed 2 with exactly two flags around it reveals its 3 by 3
          // block. revealCell leaves flagged and revealed cells alone, so only covered cells open,
          // and a misplaced flag lets a mine be revealed.
          if (this.cellStates[this.cursorX][this.cursorY] == 1) {
            byte neighbourMines = this.board[this.cursorX][this.cursorY];
            if (neighbourMines > 0) {
              int flagCount = 0;
              for (int nx = minX; nx <= maxX; ++nx) {
                for (int ny = minY; ny <= maxY; ++ny) {
                  if (this.cellStates[nx][ny] != 2) continue;
                  ++flagCount;
                }
              }
              if (flagCount == neighbourMines) {
                for (int nx = minX; nx <= maxX; ++nx) {
                  for (int ny = minY; ny <= maxY; ++ny) {
                    if (!this.revealCell(nx, ny)) continue;
                    hitMine = true;
                    // The cursor moves to the mine that was hit, so paintContent draws that mine
                    // in its own frame.
                    this.cursorX = nx;
                    this.cursorY = ny;
                  }
                }
              }
            }
          }
        } else if (this.buttonState == 16) {
          // A plain left release reveals the cursor cell and, if it is empty, the area that floods
          // from it.
          hitMine = this.revealCell(this.cursorX, this.cursorY);
        }
        if (hitMine) {
          this.loseGame();
        } else if (this.safeCellsLeft == 0) {
          this.winGame();
        }
      }
      this.buttonState &= ~button;
    }
    this.repaint();
  }

  public Menu getMenu() {
    Menu menu = new Menu("Minesweeper");
    menu.add(this.levelItems[0]);
    menu.add(this.levelItems[1]);
    menu.add(this.levelItems[2]);
    menu.addSeparator();
    menu.add(this.levelItems[3]);
    return menu;
  }

  /**
   * Returns panelHeight (316).
   */
  public int getPreferredWidth() {
    return panelHeight;
  }

  private void newGame() {
    this.timerRunning = false;
    // Starting over during a game with placed mines scores that game as a loss first.
    if (this.minesPlaced) {
      this.loseGame();
    }
    this.cursorX = -1;
    this.cursorY = -1;
    // Clears the full maximum size, not just columns by rows, so leftovers from a larger level
    // cannot show up in a smaller one.
    for (int x = 0; x < BOARD_WIDTH_MAX; ++x) {
      for (int y = 0; y < BOARD_HEIGHT_MAX; ++y) {
        this.board[x][y] = 0;
        this.cellStates[x][y] = 0;
      }
    }
    this.counterX = this.columns * 16 - 37;
    this.faceX = this.columns * 8 - 4;
    this.buttonState = 0;
    this.playing = true;
    this.minesPlaced = false;
    this.timeText = "000";
    this.minesLeft = this.totalMines;
    this.minesLeftText = this.formatCounter(this.minesLeft);
    // Stays 0 until placeMines sets it on the first press.
    this.safeCellsLeft = 0;
    this.faceState = 0;
    this.repaint();
  }

  /**
   * Pads to three digits: 7 gives "007", 45 gives "045", and 1000 or more gives "999". Negative
   * values fall into the first branch, so -3 gives "00-3".
   */
  private String formatCounter(int value) {
    if (value < 10) {
      return new StringBuffer("00").append(value).toString();
    }
    if (value < 100) {
      return new StringBuffer("0").append(value).toString();
    }
    if (value < 1000) {
      return new StringBuffer().append(value).toString();
    }
    return "999";
  }

  /**
   * Returns true only when this call uncovers a mine. A covered cell whose count is 0 recursively
   * opens its in-bounds neighbours. The recursion ends because each cell turns from covered to
   * revealed at most once, and each safe cell opened decrements safeCellsLeft exactly once.
   */
  private boolean revealCell(int x, int y) {
    if (this.cellStates[x][y] == 0) {
      this.cellStates[x][y] = 1;
      if (this.board[x][y] == -1) {
        this.repaint();
        return true;
      }
      if (this.board[x][y] == 0) {
        int x0 = x > 0 ? x - 1 : x;
        int x1 = x < this.columns - 1 ? x + 1 : x;
        int y0 = y > 0 ? y - 1 : y;
        int y1 = y < this.rows - 1 ? y + 1 : y;
        for (int nx = x0; nx <= x1; ++nx) {
          for (int ny = y0; ny <= y1; ++ny) {
            this.revealCell(nx, ny);
          }
        }
      }
      --this.safeCellsLeft;
    }
    this.repaint();
    return false;
  }

  private void placeMines() {
    if (!this.minesPlaced) {
      this.lastElapsed = -1;
      this.timedOut = false;
      this.minesPlaced = true;
      // minesLeft still equals totalMines here, because a flag can only be set after this runs in
      // the same press.
      for (int n = 0; n < this.minesLeft; ++n) {
        int x;
        int y;
        // The first clicked cell never holds a mine
        do {
          x = (int)Math.floor(Math.random() * this.columns);
          y = (int)Math.floor(Math.random() * this.rows);
        } while (this.board[x][y] == -1 || x == this.cursorX && y == this.cursorY);
        this.board[x][y] = -1;
      }
      // Each mine adds one to every non-mine cell in its 3 by 3 block, so a cell touching two
      // mines ends at 2.
      for (int x = 0; x < this.columns; ++x) {
        for (int y = 0; y < this.rows; ++y) {
          if (this.board[x][y] != -1) continue;
          for (int nx = x - 1; nx < x + 2; ++nx) {
            if (nx < 0 || nx >= this.columns) continue;
            int ny = y - 1;
            while (ny < y + 2) {
              if (ny >= 0 && ny < this.rows && this.board[nx][ny] != -1) {
                this.board[nx][ny]++;
              }
              ++ny;
            }
          }
        }
      }
      this.startTime = System.currentTimeMillis() / 10L;
      this.timerRunning = true;
      this.timeText = "000";
      // Every cell that is not a mine starts out covered, for example 64 - 10 = 54 on the easy
      // level.
      this.safeCellsLeft = this.columns * this.rows - this.totalMines;
    }
  }

  private void setLevel(int level) {
    int width;
    int height;
    int mines;
    switch (level) {
      case 0: {
        width = 8;
        height = 8;
        mines = 10;
        break;
      }
      case 1: {
        width = 16;
        height = 16;
        mines = 40;
        break;
      }
      case 2: {
        width = 30;
        height = 16;
        mines = 99;
        break;
      }
      default: {
        // The random level is 8 to 30 columns by 8 to 16 rows, with 1 to 1.25 times one mine per
        // 6.67 cells. For example, 10 by 10 gives 14 to 18 mines, and 30 by 16 gives at most 89.
        width = (int)Math.floor(Math.random() * 23.0) + 8;
        height = (int)Math.floor(Math.random() * 9.0) + 8;
        mines = (int)Math.floor((1.0 + Math.random() / 4.0) * (width * height / 6.67));
      }
    }
    // Checks only the item of the chosen level, so the menu reflects the level however it was
    // selected.
    for (int index = 0; index < LEVEL_COUNT; ++index) {
      this.levelItems[index].setState(index == level);
    }
    this.columns = width;
    this.rows = height;
    this.totalMines = mines;
    this.newGame();
  }

  private void winGame() {
    int elapsed = this.getElapsedTime();
    this.playing = false;
    this.timerRunning = false;
    this.minesPlaced = false;
    this.minesLeftText = "000";
    this.faceState = 3;
    for (int x = 0; x < this.columns; ++x) {
      for (int y = 0; y < this.rows; ++y) {
        // On a win, every mine that is still covered is shown flagged.
        if (this.cellStates[x][y] != 0 || this.board[x][y] != -1) continue;
        this.cellStates[x][y] = 2;
      }
    }
    // score = 5e7 * mine density * mines / elapsed hundredths. For example, the easy level (10
    // mines in 64 cells) won in 3000 hundredths scores 26041.
    int score = (int)(5.0E7f * ((float)this.totalMines / (this.columns * this.rows)) * this.totalMines / elapsed);
    // labels[4] carries %1 and %2 placeholders; the game name and the score are passed after it.
    this.logMessage(this.translateWithArg(this.labels[4], "Minesweeper", new StringBuffer(String.valueOf(score)).toString()));
    this.repaint();
  }

  private void loseGame() {
    int elapsed = this.getElapsedTime();
    this.playing = false;
    this.timerRunning = false;
    this.minesPlaced = false;
    int safeCells = this.rows * this.columns - this.totalMines;
    int safeFound = 0;
    int wrongFlags = 0;
    for (int x = 0; x < this.columns; ++x) {
      for (int y = 0; y < this.rows; ++y) {
        // Uncovers every covered mine; revealed safe cells and flags on safe cells both count
        // toward safeFound.
        if (this.cellStates[x][y] == 0 && this.board[x][y] == -1) {
          this.cellStates[x][y] = 1;
          continue;
        }
        if (this.cellStates[x][y] == 1 && this.board[x][y] != -1) {
          ++safeFound;
          continue;
        }
        if (this.cellStates[x][y] != 2) continue;
        if (this.board[x][y] == -1) {
          ++wrongFlags;
          continue;
        }
        --wrongFlags;
        ++safeFound;
      }
    }
    this.faceState = 2;
    // Each safe cell not found adds 100 hundredths (one second) to the time, and the result is
    // scaled by the share of safe cells found. For example, easy with 44 of 54 found in 3000
    // hundredths gives 39062500 / 4000 / 54 * 44 = 7957.
    this.sendIdentity((int)(2.5E7f * ((float)this.totalMines / (this.columns * this.rows)) * this.totalMines / (elapsed + 100 * (safeCells - safeFound)) / safeCells * safeFound));
    this.repaint();
  }

  @Override
  public void requestRepaint(int index) {
    switch (index) {
      case 0: {
        this.labels = new String[]{"Leicht", "Mittel", "Schwer", "Zufall", "* Du gewinnst %1 mit %2 Punkten.\n"};
        break;
      }
      default: {
        this.labels = new String[]{"Easy", "Medium", "Hard", "Random", "* You win %1 with %2 points.\n"};
      }
    }
    for (int index2 = 0; index2 < LEVEL_COUNT; ++index2) {
      this.levelItems[index2].setLabel(this.labels[index2]);
    }
  }

  /**
   * Returns hundredths of a second since startTime, capped at 99900, which formatCounter shows as
   * "999".
   */
  private int getElapsedTime() {
    long elapsed;
    if (this.timedOut) {
      elapsed = 99900L;
    } else {
      elapsed = System.currentTimeMillis() / 10L - this.startTime;
      if (elapsed > 99900L) {
        elapsed = 99900L;
      }
      // A clock running backwards freezes the timer at its maximum
      if (elapsed < this.lastElapsed) {
        this.timedOut = true;
        elapsed = 99900L;
      } else {
        this.lastElapsed = (int)elapsed;
      }
    }
    return (int)elapsed;
  }

  /**
   * Calls setLevel with the index of the item that fired. Because setLevel re-checks that item,
   * unchecking the current level leaves it checked and still restarts the game.
   */
  public void itemStateChanged(ItemEvent event) {
    for (int index = 0; index < LEVEL_COUNT; ++index) {
      if (event.getSource() != this.levelItems[index]) continue;
      this.setLevel(index);
      break;
    }
  }
}
