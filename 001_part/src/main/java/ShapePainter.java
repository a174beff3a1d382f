/*
 * Draws small widgets with AWT line and rectangle calls: a ring, a bevelled check box and an
 * etched frame.
 */
import java.awt.Color;
import java.awt.Graphics;

public class ShapePainter
{
  void drawSpinner(Graphics g, int x, int y, int r)
  {
    // Places a stroke 3 pixels wide and 4 rows tall at each whole degree around (x, y); angle 0 is
    // straight below the centre and 90 is to its right. Each py++ moves the next stroke one row
    // down, giving a ring about 4 pixels thick.
    for (int i = 0; i < 360; ++i) {
      int px = x + (int)Math.round(Math.sin(i / 180.0D * 3.141592653589793D) * r);
      int py = y + (int)Math.round(Math.cos(i / 180.0D * 3.141592653589793D) * r);
      g.drawLine(px, py, px + 3, py++);

      g.drawLine(px, py, px + 3, py++);

      g.drawLine(px, py, px + 3, py++);
      g.drawLine(px, py, px + 3, py++);
    }
  }

  void drawCheckBox(Graphics g, int x, int y, boolean checked) {
    g.setColor(new Color(180, 182, 180));
    g.drawRect(x, y, 12, 12);
    g.setColor(Color.black);
    g.drawRect(x + 1, y + 1, 11, 11);
    g.setColor(new Color(246, 242, 246));
    g.drawLine(x + 2, y + 11, x + 11, y + 11);
    g.drawLine(x + 11, y + 2, x + 11, y + 11);
    g.setColor(Color.white);
    g.drawLine(x + 1, y + 12, x + 12, y + 12);
    g.drawLine(x + 12, y + 1, x + 12, y + 12);

    // The current colour is still white, so this clears the interior to white.
    g.fillRect(x + 2, y + 2, 9, 9);
    if (!checked) {
      return;
    }

    g.setColor(Color.black);
    // Six 2x2 blocks per diagonal form a cross from (x+3, y+3) to (x+8, y+8) and from (x+8, y+3)
    // to (x+3, y+8).
    for (int i = 0; i < 6; ++i) {
      g.fillRect(x + 3 + i, y + 3 + i, 2, 2);
      g.fillRect(x + 8 - i, y + 3 + i, 2, 2);
    }
  }

  /**
   * The white rectangle is offset by one and drawn last, covering the outer right and bottom
   * edges. Top and left show black outside white, and right and bottom show white outside black.
   */
  void drawFrame(Graphics g, int x, int y, int w, int h) {
    g.setColor(Color.black);
    g.drawRect(x, y, w, h);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(Color.white);
    g.drawRect(x + 1, y + 1, w - 1, h - 1);
  }
}
