/*
 * Shows one card's picture and details, and lets the player step to the next card by asking for it
 * in a packet. parsePacket decodes the card record into the shared card object, loads and scales
 * its image, then repaints; paintContent draws from that same object. phase and canSelect gate the
 * request: phase is set by the packet or the lifecycle calls, and canSelect turns on only after
 * updateState. onResume clears all three back to their empty state.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

public class CardViewScreen extends GamePanel
{
  int phase;
  int canSelect;
  CardInfo card;
  
  public int getDefaultValue()
  {
    phase = 0;
    canSelect = 0;
    card = new CardInfo();
    setBackgroundColor(Color.black);
    // The background is slot 0 of images; paintContent draws it first so the card picture lands on
    // top.
    images = loadImages(new String[] { "magic/back1.jpg" }, 1);
    return 0;
  }

  public int getPreferredWidth()
  {
    return 360;
  }

  public void onInit()
  {
  }

  public void onUpdate()
  {
  }

  public void onPause()
  {
    phase = 1;
  }

  public void onStart()
  {
    phase = 1;
  }

  public void updateState(int player)
  {
    canSelect = 1;
  }

  public void paintContent(Graphics g, Canvas cv)
  {
    if (images[0] != null)
      g.drawImage(images[0], 0, 0, cv);
    if ((card.quantity != 0) && (card.image != null))
    {
      g.drawImage(card.image, 0, 0, cv);
      // every line keeps its fixed row, even when an optional line is left out
      int ys = 150;
      g.setColor(Color.white);
      // The card's quantity field is what is shown as its ID and what onMouseMove counts from.
      g.drawString(new StringBuffer("ID: ").append(card.quantity).append(", ").append(card.description).toString(), 280, ys);
      ys += 15;
      if (card.extra.compareTo("") != 0)
      {
        g.drawString(new StringBuffer("Kreatur-Typ: ").append(card.extra).toString(), 280, ys);
      }
      ys += 15;
      g.drawString(new StringBuffer("Text: ").append(card.text).toString(), 280, ys);
      ys += 15;
      g.drawString(new StringBuffer("Kategorie: ").append(card.getCardTypeName()).toString(), 280, ys);
      ys += 15;
      if (card.cost + card.attack > 0)
      {
        g.drawString(new StringBuffer("St\u00e4rke: ").append(card.cost).append("/").append(card.attack).toString(), 280, ys);
      }
      ys += 15;
      g.drawString(new StringBuffer("Farbe: ").append(card.getColorName()).toString(), 280, ys);
      ys += 15;
      g.drawString(new StringBuffer("Vorkommen: ").append(card.getFrequencyName()).toString(), 280, ys);
      // The wider step leaves a blank row between the fixed detail rows and the cost rows.
      ys += 30;
      // Unlike the rows above, each cost row moves ys only when drawn, so the costs stack with no
      // gaps; with stats {0,2,0,1,0,0} the two rows land on consecutive lines.
      if (card.stats[0] > 0)
      {
        g.drawString(new StringBuffer("Kostet ").append(card.stats[0]).append(" blaues Mana").toString(), 280, ys);
        ys += 15;
      }
      if (card.stats[1] > 0)
      {
        g.drawString(new StringBuffer("Kostet ").append(card.stats[1]).append(" gruenes Mana").toString(), 280, ys);
        ys += 15;
      }
      if (card.stats[2] > 0)
      {
        g.drawString(new StringBuffer("Kostet ").append(card.stats[2]).append(" rotes Mana").toString(), 280, ys);
        ys += 15;
      }
      if (card.stats[3] > 0)
      {
        g.drawString(new StringBuffer("Kostet ").append(card.stats[3]).append(" weisses Mana").toString(), 280, ys);
        ys += 15;
      }
      if (card.stats[4] > 0)
      {
        g.drawString(new StringBuffer("Kostet ").append(card.stats[4]).append(" schwarzes Mana").toString(), 280, ys);
        ys += 15;
      }
      if (card.stats[5] > 0)
      {
        g.drawString(new StringBuffer("Kostet ").append(card.stats[5]).append(" beliebiges Mana").toString(), 280, ys);
        ys += 15;
      }
    }
  }

  public void onMouseMove(int px, int py, int mod)
  {
    if ((phase == 0) || (canSelect != 1))
    {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    byte data[] = new byte[2];
    // Picks the next ID to request, wrapping in both directions. ID 0 (no card yet) gives 1, which
    // becomes 199; 350 gives 351, which wraps to 1; 5 simply gives 6.
    int id = card.quantity + 1;
    if (id == 1)
      id = 199;
    if (id > 350)
      id = 1;
    // Big-endian split: ID 300 is sent as bytes {1, 44}.
    data[0] = (byte)(id / 256);
    data[1] = (byte)(id % 256);
    sendPacket(65537, data, 2);
  }

  public void onMessage(int msg_id, byte data[], int size)
  {
  }

  public int parsePacket(byte data[], int size)
  {
    phase = toUnsigned(data[0]);
    int ptr = 1;
    // Record layout after the phase byte: 2-byte big-endian ID, 16-byte name, type, cost, attack,
    // color, 30-byte description, six cost bytes, 2-byte rarity, frequency, 30-byte extra, and the
    // rest as text.
    card.quantity = toUnsigned(data[ptr++]) * 256;
    card.quantity += toUnsigned(data[ptr++]);
    if (card.quantity != 0)
    {
      card.name = "magic/";
      // Fixed-width fields end early at a zero byte, but ptr then always skips the whole field
      // width.
      for (int ii = 0; ii < 16; ii++)
      {
        if (toUnsigned(data[ptr + ii]) == 0)
          break;
        card.name = new StringBuffer(String.valueOf(card.name)).append((char)toUnsigned(data[ptr + ii])).toString();
      }

      ptr += 16;
      card.cardType = toUnsigned(data[ptr++]);
      card.cost = toUnsigned(data[ptr++]);
      card.attack = toUnsigned(data[ptr++]);
      card.color = toUnsigned(data[ptr++]);
      card.description = "";
      for (int ii = 0; ii < 30; ii++)
      {
        if (toUnsigned(data[ptr + ii]) == 0)
          break;
        card.description = new StringBuffer(String.valueOf(card.description)).append((char)toUnsigned(data[ptr + ii])).toString();
      }

      ptr += 30;
      for (int ii = 0; ii < 6; ii++)
        card.stats[ii] = toUnsigned(data[ptr++]);

      card.rarity = toUnsigned(data[ptr++]) * 256;
      card.rarity += toUnsigned(data[ptr++]);
      card.frequency = toUnsigned(data[ptr++]);
      card.extra = "";
      for (int ii = 0; ii < 30; ii++)
      {
        if (toUnsigned(data[ptr + ii]) == 0)
          break;
        card.extra = new StringBuffer(String.valueOf(card.extra)).append((char)toUnsigned(data[ptr + ii])).toString();
      }

      ptr += 30;
      card.text = "";
      // The text has no terminator or length and takes every byte left up to size.
      while (ptr < size) 
      {
        card.text = new StringBuffer(String.valueOf(card.text)).append((char)toUnsigned(data[ptr++])).toString();
        
      }
    }
    String imageFiles[] = new String[1];
    imageFiles[0] = card.name;
    Image img[] = loadImages(imageFiles, 1);
    // Scaled to 252 by 360 with Image.SCALE_SMOOTH; the detail text starts at x=280, to the right
    // of this picture.
    img[0] = img[0].getScaledInstance(252, 360, 4);
    card.image = img[0];
    repaint();
    return 0;
  }

  public void onResume()
  {
    phase = 0;
    card = new CardInfo();
    canSelect = 0;
  }
}
