/*
 * Paints one 10 by 10 lamp on a black canvas, in a colour picked from three state values; each
 * setter repaints it.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

public class StatusLamp extends Canvas {
  int greenState  = 0;
  int redState    = 0;
  int yellowState = 0;
  

  public void setGreenState (int f)  { greenState  = f; repaint(); }
  public void setYellowState(int f)  { yellowState = f; repaint(); }
  public void setRedState   (int f)  { redState  = f; repaint(); }

  public StatusLamp() {
    setBackground(Color.black);
  }

  /**
   * Later checks override earlier ones, so red beats green, and green beats yellow; greenState 2
   * also shows yellow. When all states are 0, no colour is set and the square uses the colour g
   * already holds.
   */
  public void paint(Graphics g) {
    if (yellowState>0) { g.setColor(Color.yellow); }
    if (greenState==1) g.setColor(Color.green );
    if (greenState==2) g.setColor(Color.yellow );
    if (redState>0) { g.setColor(Color.red); }
    g.fillRect(0,10,10,10);
  }
}
