/*
 * Draws a 3 by 3 board, both players' scores and a marker for whose turn it is, and turns clicks
 * into cell choices sent as packets. Until setImages supplies the pictures, it shows a progress
 * bar that is driven by onResize. board[x][y] holds 0 for empty, or 1 or 2, which is also the
 * index of that mark's image. parsePacket loads a full snapshot; onMessage applies single updates
 * to turn, cells, first player and scores.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

public class TicTacToeScreen extends GamePanel implements HitTester
{
  int[][] board = new int[3][3];
  int phase;
  int mySide;
  int currentSide;
  
  int[] scores = new int[2];
  
  int firstPlayer;
  int loadProgress;

  public int getDefaultValue()
  {
    loadProgress = 0;
    phase = 0;
    images = null;
    currentSide = 0;
    firstPlayer = 0;
    scores[0] = 0;
    scores[1] = 0;
    startLoading(new String[] { "tictac/titel.jpg", "tictac/x-neu.gif", "tictac/o-neu.gif", "tictac/feld.jpg", "tictac/back.jpg" }, 5, 1);
    for (int i = 0; i < 3; i++)
    {
      for (int j = 0; j < 3; j++)
        board[i][j] = 0;
    }
    mySide = 0;
    return 0;
  }

  public int getPreferredWidth()
  {
    return 320;
  }

  public void setImages(Image[] images, int n)
  {
    this.images = images;
    repaint();
  }

  public void onInit()
  {
    phase = 3;
  }

  public void onUpdate()
  {
    phase = 1;
  }

  public void onPause()
  {
    phase = 1;
  }

  public void onStart()
  {
    phase = 1;
  }

  public void onResize(int osx, int osy)
  {
    loadProgress = osy;
    repaint();
  }

  public void updateState(int player)
  {
    mySide = player;
  }

  public void paintContent(Graphics g, Canvas cv)
  {
    g.setColor(Color.black);
    g.fillRect(0, 0, 600, 320);
    if (images == null)
    {
      g.setColor(Color.white);
      g.drawString("Spieldaten werden geladen, bitte etwas Geduld...", 20, 20);
      // Maps progress 0..4 onto the 398 pixels inside the frame, so progress 2 fills 199 pixels.
      int l = Math.round((float)(398 * loadProgress) / (float)4);
      g.setColor(new Color(100, 100, 200));
      g.fillRect(101, 281, l, 19);
      g.setColor(Color.white);
      g.drawRect(100, 280, 400, 20);
    }
    else
    {
      g.drawImage(images[0], 80, 0, cv);
      g.drawImage(images[3], 184, 95, cv);
      for (int x = 0; x < 3; x++)
        for (int y = 0; y < 3; y++)
          if (board[x][y] != 0)
            g.drawImage(images[board[x][y]], x * 51 + 150 + 55, y * 51 + 110, cv);
      String text1, text2;
      text1 = "" + scores[0] + " Punkte";
      text2 = "" + scores[1] + " Punkte";
      g.setColor(Color.black);
      g.drawImage(images[1], 420, 150, cv);
      g.drawImage(images[2], 420, 210, cv);
      g.setColor(Color.white);
      // The text beside each mark icon comes from imageNames, with its score on the row below.
      g.drawBytes(imageNames[0].getBytes(), 0, imageNames[0].length(), 480, 165);
      g.drawBytes(imageNames[1].getBytes(), 0, imageNames[1].length(), 480, 225);
      g.drawBytes(text1.getBytes(), 0, text1.length(), 480, 180);
      g.drawBytes(text2.getBytes(), 0, text2.length(), 480, 240);
      g.setColor(Color.white);
      if (phase == 1)
      {
        // highlight the box of the side whose turn it is
        for (int s = 0; s < 3; s++)
        {
          // Side 1 gets the upper box around the first mark icon, and any other side gets the
          // lower box; the three nested rectangles make a 3-pixel border.
          if (currentSide == 1)
            g.drawRect(415 + s, 145 + s, 150 - 2 * s, 60 - 2 * s);
          else
            g.drawRect(415 + s, 205 + s, 150 - 2 * s, 60 - 2 * s);
        }
      }
    }
  }

  public void onMouseMove(int x, int y, int mod)
  {
    if ((phase == 0) || (mySide != currentSide))
    {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    // The explicit x and y checks are needed because integer division truncates toward zero: x=180
    // would give posx 0 and be taken as column 0.
    int posx = (x - 205) / 51;
    int posy = (y - 110) / 51;
    if (x < 205 || y < 110 || posx > 2 || posy > 2)
      return;
    byte data[] = new byte[1];
    // The cell is sent as 1..9, row by row. A click at (310,170) gives posx 2 and posy 1, so 6 is
    // sent.
    data[0] = (byte)(posy * 3 + posx + 1);
    sendPacket(65541, data, 1);
  }

  public void onMessage(int msg_id, byte data[], int length)
  {
    switch (msg_id)
    {
      case 65537:
      {
        currentSide = toUnsigned(data[0]);
        repaint();
        break;
      }
      case 65542:
      {
        currentSide = toUnsigned(data[2]);
        // The inverse of the click encoding: cell 6 becomes index 5 and goes to board[2][1]. Bad
        // cells or marks are ignored, but the turn still updates.
        int cell = toUnsigned(data[1]) - 1;
        int mark = toUnsigned(data[0]);
        if (cell >= 0 && cell < 9 && mark >= 0 && mark <= 2)
          board[cell % 3][cell / 3] = mark;
        repaint();
        break;
      }
      case 65544:
      {
        phase = 0;
        currentSide = 0;
        firstPlayer = toUnsigned(data[0]);
        // A first player of 0 is stored as 3.
        if (firstPlayer == 0)
          firstPlayer = 3;
        repaint();
        break;
      }
      case 65545:
      {
        // Each score is two big-endian bytes, so bytes {1, 4} give 260.
        scores[0] = toUnsigned(data[0]) * 256 + toUnsigned(data[1]);
        scores[1] = toUnsigned(data[2]) * 256 + toUnsigned(data[3]);
        repaint();
        break;
      }
    }
  }

  public int parsePacket(byte data[], int size)
  {
    phase = toUnsigned(data[0]);
    currentSide = data[1];
    for (int x = 0; x < 3; x++)
    {
      for (int y = 0; y < 3; y++)
      {
        // The snapshot stores the nine cells row by row from byte 2. Any value outside 0..2 is
        // stored as empty, so it can never index past the mark images.
        int v = toUnsigned(data[y * 3 + x + 2]);
        board[x][y] = (v >= 0 && v <= 2) ? v : 0;
      }
    }

    // Bytes 11..14 hold the two big-endian scores, laid out just like the score message.
    scores[0] = toUnsigned(data[11]) * 256 + toUnsigned(data[12]);
    scores[1] = toUnsigned(data[13]) * 256 + toUnsigned(data[14]);
    repaint();
    return 0;
  }

  public void onResume()
  {
    currentSide = 0;
    mySide = 0;
    firstPlayer = 0;
    phase = 0;
    scores[0] = 0;
    scores[1] = 0;
  }
}
