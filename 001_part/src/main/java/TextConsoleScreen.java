/*
 * Runs a text console in a game panel: green text over a background picture, ending in a "> "
 * prompt. Keys edit the buffer. Enter sends the current line to sendCommand when it starts with
 * '/'; otherwise it goes out as a packet of mode 65537 and input blocks until onMessage gets a
 * reply of that mode. The reply is appended with a new prompt and waiting is cleared.
 * getDefaultValue sets up the buffer and starts loading the picture, which arrives through
 * setImages with mode 1.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;

public class TextConsoleScreen extends GamePanel
{
  String text;
  int counter;

  int version;
  FontMetrics metrics;

  Image[] images4;

  private static String prompt = "> ";
  /**
   * True between sending a line and receiving its reply; key presses are ignored meanwhile.
   */
  public boolean waiting;

  private void appendText(String str)
  {
    text = new StringBuffer(String.valueOf(text)).append(str).toString();
  }

  public int getDefaultValue() {
    metrics = getCanvas().getFontMetrics(getCanvas().getFont());
    if (metrics == null)
      logMessage("* Fehler beim Initialisieren\n");
    String[] imageFiles = { "exoton.jpg" };
    text = new String(new StringBuffer("Exoton Phase 1\nOk\n").append(prompt).toString());

    // Until the picture arrives through setImages, paintContent shows a wait message.
    startLoadingSized("exoton/", imageFiles, 1);
    return 0;
  }

  public int getPreferredWidth()
  {
    return 360;
  }

  public void setImages(Image[] images, int mode)
  {
    // Only mode 1 is accepted; other modes return without repainting.
    switch (mode)
    {
      case 1:
        images4 = images;
        break;
      default:
        return;
    }

    repaint();
  }

  public int parsePacket(byte[] buffer, int length) {
    repaint();
    return 0;
  }

  public void paintContent(Graphics g, Canvas c) {
    int line = 0;

    g.setColor(Color.black);
    g.fillRect(0, 0, 600, 360);
    g.setColor(Color.green);

    if (images4 == null) {
      g.drawString("Please wait...", 20, 30);
      return;
    }

    g.drawImage(images4[0], 0, 0, c);

    FontMetrics fm = g.getFontMetrics();

    if (fm == null) {
      g.drawString("Error", 30, 30);
      return;
    }

    int lines = 1;

    for (int i = 0; i < text.length(); ++i) {
      if (text.charAt(i) == '\n') 
        lines++;
    }
    // Once the text is taller than the panel, the first line moves up so the last one ends at 360
    // and older lines scroll off the top. With line height 15, 5 lines start at 75 - 60 = 15, and
    // 30 lines start at 360 - 435 = -75.
    int startY = Math.min(360, lines * fm.getHeight());
    startY -= (lines - 1) * fm.getHeight();

    int start = 0;
    line = 0;
    for (int i = 0; i < text.length(); ++i) {
      if (text.charAt(i) == '\n' || i == text.length() - 1) {
        // The last character also closes a line; if it is not a newline, i moves past it so it is
        // included.
        if (i == text.length() - 1 && text.charAt(i) != '\n') {
          i++;
        }
        g.drawString(text.substring(start, i), 2, startY + line * fm.getHeight());
        start = i + 1;
        line++;
      }
    }
  }

  /**
   * True when the buffer ends in a bare prompt after a newline or is under 3 characters, so
   * backspace cannot eat into the prompt.
   */
  private boolean isPromptOnly() {
    boolean status = false;
    if (text.length() < 3) {
      return true;
    }
    if (text.charAt(text.length() - 1) == ' ' && text.charAt(text.length() - 2) == '>' && text.charAt(text.length() - 3) == '\n') {
      status = true;
    }
    return status;
  }

  public synchronized void onKeyPressed(KeyEvent e)
  {
    if (waiting) {
      return;
    }
    switch (e.getKeyCode()) {
      case 8:
        if (!isPromptOnly()) {
          text = text.substring(0, text.length() - 1);
        }break;
      case 10:
        // find the start of the current input line
        int p = text.length() - 1;
        while (p >= 0 && text.charAt(p) != '\n') {
          p--;
        }
        // Assumes the current line begins with the prompt and takes the rest as input; empty input
        // does nothing.
        String input = text.substring(p + 1 + prompt.length());
        if (input.length() != 0) {
          if (input.charAt(0) == '/') {
            sendCommand(input.substring(1));
            // Commands get a new prompt at once and do not wait for a reply.
            appendText(new StringBuffer("\n").append(prompt).toString());
            break;
          }
          sendPacket(65537, input.getBytes(), input.getBytes().length);
          appendText("\n");
          waiting = true;
        }
        break;

      default:
        StringBuffer buf = new StringBuffer();
        char keyChar = e.getKeyChar();
        System.out.println(new StringBuffer("KeyChar: ").append(keyChar).append(" int: ").append((int)keyChar).toString());

        // CHAR_UNDEFINED comes from keys such as Shift that type nothing.
        if (keyChar != '\uffff') {
          buf.append(keyChar);
          appendText(buf.toString());
        }
    }
    e.consume();
    repaint();
  }

  public synchronized boolean accepts(int width, int length)
  {
    return true;
  }

  public synchronized void onMessage(int mode, byte[] msg, int origin)
  {
    switch (mode) {
      case 65537:
        // Decoded with the platform default charset; all other modes are ignored.
        String s = new String(msg);
        appendText(new StringBuffer(String.valueOf(s)).append('\n').append(prompt).toString());
        waiting = false;
        repaint();
        return;
    }
  }
}
