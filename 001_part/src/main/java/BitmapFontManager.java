/*
 * Cuts a horizontal strip image into glyphs for characters 33 to 127, using fully white pixel
 * columns as separators, and draws strings with them. The constructor grabs the pixels and records
 * each glyph's start column and width. It stores per-pixel coverage bytes in glyphBitmaps, then
 * tints them into glyphImages and, when a shadow colour is set, into shadowImages. Drawing splits
 * text on newlines, measures each line for alignment, paints a shadow pass shifted by the shadow
 * offset and then the text pass. lastX and lastBaseline keep where the previous draw ended, so
 * drawText and drawTextToImage can continue from there.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

public class BitmapFontManager
{
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;
  /**
   * Indexed by character code minus 32; slot 0 is the space, whose width is the white margin
   * before the first glyph.
   */
  int[] charWidths;
  /**
   * Per glyph, one coverage byte per pixel, row by row: baseHeight rows of charWidths[i] bytes
   * each, where 0xFF is full ink and 0 is none.
   */
  byte[][] glyphBitmaps;
  Image[] glyphImages;
  /**
   * Null while no shadow colour is set; hasShadow tests shadowColor rather than this array.
   */
  Image[] shadowImages;
  int spacing;
  int extraLeading;
  /**
   * Height of the strip image and of every glyph; each line advances by this plus extraLeading.
   */
  int baseHeight;
  Color textColor;
  Color shadowColor;
  int shadowOffsetX;
  int shadowOffsetY;
  int boldOffset;
  /**
   * lastX and lastBaseline are written by every draw, the shadow pass included, and read by
   * drawText and drawTextToImage.
   */
  int lastX;
  int lastBaseline;
  /**
   * Used only by drawTextAt and drawTextToImageAt; the value times half the line width is
   * subtracted from x.
   */
  int alignment;

  public BitmapFontManager(Image image)
  {
    this(image, Color.black, null);
  }

  public BitmapFontManager(Image image, Color color) {
    this(image, color, null);
  }

  /**
   * A null textColor makes setTextColor throw, while a null shadowColor leaves the font without a
   * shadow.
   */
  public BitmapFontManager(Image image, Color textColor, Color shadowColor)
  {
    this.charWidths = new int[96];
    this.glyphBitmaps = new byte[96][];
    this.glyphImages = new Image[96];

    this.spacing = 1;
    this.extraLeading = 0;

    this.baseHeight = 0;

    this.shadowOffsetX = 2;
    this.shadowOffsetY = 2;

    this.boldOffset = 0;

    this.lastX = 0;
    this.lastBaseline = 0;

    this.alignment = ALIGN_LEFT;

    int width = -1;
    int[] pixels = null;

    // getHeight and getWidth return -1 until the image size is known, so these loops spin until it
    // is; a strip that never loads keeps them spinning.
    this.baseHeight = -1;
    while (this.baseHeight == -1) {
      this.baseHeight = image.getHeight(null);
    }
    while (width == -1) {
      width = image.getWidth(null);
    }
    pixels = new int[width * this.baseHeight];

    // Grabs the whole strip with its width as scanline stride, so pixel (x, y) sits at y * width +
    // x.
    PixelGrabber pg = new PixelGrabber(image, 0, 0, width, this.baseHeight, pixels, 0, width);
    try
    {
      pg.grabPixels();
    } catch (InterruptedException e) {
      System.err.println("FontManager interrupted waiting for pixels");
      Thread.currentThread().interrupt();
      throw new IllegalStateException("FontManager interrupted waiting for pixels");
    }

    // An aborted grab leaves the pixel array unusable, so construction fails instead of slicing
    // it.
    if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
      System.err.println("FontManager image fetch aborted or errored");
      throw new IllegalArgumentException("FontManager image fetch aborted or errored");
    }

    int[] starts = new int[96];
    for (int i = 0; i < 96; ++i) {
      starts[i] = 0;
      this.charWidths[i] = 0;
    }
    int index = 0;

    // Walks columns left to right. A column counts as white only if the RGB of every pixel is
    // 0xFFFFFF, with alpha ignored. Each white-to-ink edge opens the next slot, so the first glyph
    // gets slot 1, and each ink-to-white edge closes it. Scanning stops once slot 95 closes. For
    // example, ink in columns 4-8 and 11-13 gives starts 4 and 11 with widths 5 and 3.
    boolean onWhite = true;
    for (int x = 0; x < width; ++x) {
      boolean allWhite = true;
      for (int y = 0; y < this.baseHeight; ++y) {
        if ((pixels[(y * width + x)] & 0xFFFFFF) == 16777215) continue;
        allWhite = false;
        break;
      }

      if (onWhite != allWhite) {
        if (onWhite) {
          index++;
          starts[index] = x;
        } else {
          this.charWidths[index] = (x - starts[index]);
          if (index == 95)
            break;
        }
        onWhite = allWhite;
      }
    }
    // A glyph touching the right edge never meets an ink-to-white edge, so it takes the remaining
    // columns.
    if (this.charWidths[index] == 0) {
      this.charWidths[index] = (width - starts[index]);
    }
    // The space width is the white margin before the first glyph, 4 in the example above.
    this.charWidths[0] = starts[1];

    for (int i = 1; i < 96; ++i) {
      // Slots with no glyph in the strip keep width 0, a null bitmap and a null image.
      if (this.charWidths[i] <= 0) continue;
      this.glyphBitmaps[i] = new byte[this.baseHeight * this.charWidths[i]];
      int ri = 0;
      for (int y = 0; y < this.baseHeight; ++y) {
        int rowOffset = starts[i] + y * width;
        for (int x = 0; x < this.charWidths[i]; ++x)
        {
          int pixel = pixels[(rowOffset + x)];

          // Pixels with partial alpha keep it as their coverage; only fully opaque pixels are
          // converted below.
          int alpha = pixel >> 24 & 0xFF;

          // opaque pixels take their alpha from the inverted brightness
          if (alpha == 255) {
            alpha = ((pixel >> 16 & 0xFF) + (pixel >> 8 & 0xFF) + (pixel >> 0 & 0xFF)) / 3;
            // The bitwise NOT, cut to a byte, gives 255 minus the average: black 0 becomes 0xFF,
            // white 255 becomes 0 and mid grey 128 becomes 127.
            alpha ^= -1;
          }

          this.glyphBitmaps[i][(ri++)] = ((byte)alpha);
        }
      }
    }
    // textColor is still null here, so the equality test in setTextColor fails and glyphImages get
    // built.
    setTextColor(textColor);
    setShadowColor(shadowColor);
  }

  public void setBold(boolean bold)
  {
    // Bold draws each glyph twice, a tenth of the base height apart: height 24 gives 2. Below 10
    // pixels the offset is 0, so isBold stays false.
    if (bold)
      this.boldOffset = (this.baseHeight / 10);
    else
      this.boldOffset = 0;
  }

  public boolean isBold()
  {
    if (this.boldOffset != 0) {
      return true;
    }
    return false;
  }

  public void setExtraLeading(int pixels)
  {
    this.extraLeading = pixels;
  }

  public int getExtraLeading()
  {
    return this.extraLeading;
  }

  public void setSpacing(int pixels)
  {
    this.spacing = pixels;
  }

  public int getSpacing() {
    return this.spacing;
  }

  public void setTotalHeight(int height) {
    // Goes negative when height is below baseHeight, pulling lines closer together.
    this.extraLeading = (height - this.baseHeight);
  }

  public int getTotalHeight() {
    return this.baseHeight + this.extraLeading;
  }

  public void setAlignment(int alignment) {
    // Any value outside 0 to 2 falls back to left alignment.
    if ((alignment >= ALIGN_LEFT) && (alignment <= ALIGN_RIGHT))
      this.alignment = alignment;
    else
      this.alignment = ALIGN_LEFT;
  }

  public int getAlignment()
  {
    return this.alignment;
  }

  public void setShadowOffset(int offsetX, int offsetY) {
    this.shadowOffsetX = offsetX;
    this.shadowOffsetY = offsetY;
  }

  public int getBaseHeight() {
    return this.baseHeight;
  }

  /**
   * Always yields at least one line: an empty string gives one empty line, and a trailing newline
   * gives an empty last line. pos becomes 0 only when no further newline is found, which ends the
   * loop.
   */
  private Vector splitLines(String text) {
    Vector lines = new Vector(1);
    int pos = 0;
    do {
      int sep = text.indexOf("\n", pos);
      if (sep != -1)
        lines.addElement(text.substring(pos, sep));
      else
        lines.addElement(text.substring(pos));
      pos = sep + 1;
    }while (pos > 0);

    return lines;
  }

  private int[] measureLines(Vector lines) {
    int[] widths = new int[lines.size()];
    for (int i = 0; i < lines.size(); ++i)
      widths[i] = measureWidth(lines.elementAt(i).toString());
    return widths;
  }

  /**
   * Adds width plus spacing per character and drops the trailing spacing; characters outside 32 to
   * 127 add nothing. With widths 5 and 6 and spacing 1, "AB" gives 5+1+6+1-1 = 12.
   */
  private int measureWidth(String text) {
    int width = 0;
    for (int i = 0; i < text.length(); ++i) {
      int ch = text.charAt(i) - ' ';
      if ((ch < 0) || (ch >= 96)) continue;
      width += this.charWidths[ch] + this.spacing;
    }
    if (width != 0)
      width -= this.spacing;
    return width;
  }

  /**
   * Widest line, widened by the horizontal shadow offset when a shadow is drawn.
   */
  public int getMaxLineWidth(String text) {
    int maxWidth = 0;
    int[] widths = measureLines(splitLines(text));
    for (int i = 0; i < widths.length; ++i)
      maxWidth = Math.max(maxWidth, widths[i]);
    if (hasShadow())
      maxWidth += this.shadowOffsetX;
    return maxWidth;
  }

  /**
   * One baseHeight for the first line, plus baseHeight + extraLeading per newline, plus the
   * vertical shadow offset. Two lines of height 20 with leading 2 and shadow offset 2 give 20+22+2
   * = 44.
   */
  public int getTextHeight(String text) {
    int height = this.baseHeight;
    for (int i = 0; i < text.length(); ++i) {
      if (text.charAt(i) == '\n')
        height += this.baseHeight + this.extraLeading;
    }
    if (hasShadow())
      height += this.shadowOffsetY;
    return height;
  }

  public void setTextColor(Color color) throws NullPointerException {
    if (color == null) {
      throw new NullPointerException();
    }
    // Rebuilds the tinted glyphs only when the colour actually changes.
    if (!color.equals(this.textColor)) {
      buildGlyphImages(this.glyphImages, color);

      this.textColor = color;
    }
  }

  public void setShadowColor(Color color)
  {
    // Null drops the shadow images; a different colour gets a fresh array instead of overwriting
    // the old images.
    if (color == null) {
      this.shadowImages = null;
      this.shadowColor = null;
    } else if (!color.equals(this.shadowColor)) {
      if (color != null) {
        this.shadowImages = new Image[96];
        buildGlyphImages(this.shadowImages, color);
      }

      this.shadowColor = color;
    }
  }

  public void setColors(Color textColor, Color shadowColor)
    throws NullPointerException
  {
    if (textColor == null) {
      throw new NullPointerException();
    }
    setTextColor(textColor);
    setShadowColor(shadowColor);
  }

  public boolean hasShadow() {
    // A shadow with zero offset on both axes would hide under the text, so it counts as no shadow.
    if ((this.shadowColor != null) && ((this.shadowOffsetX != 0) || (this.shadowOffsetY != 0))) {
      return true;
    }
    return false;
  }

  /**
   * Tints every stored glyph. The coverage byte becomes the pixel alpha, and each channel is the
   * colour channel ORed with 255 minus the coverage. Full ink therefore keeps the exact colour,
   * and lower coverage lightens toward white. For coverage 0x80 and red 0x40 the result is 0x7F |
   * 0x40 = 0x7F.
   */
  private void buildGlyphImages(Image[] dstImages, Color color) {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();

    for (int i = 1; i < 96; ++i) {
      if (this.charWidths[i] <= 0) continue;
      int[] pixels = new int[this.baseHeight * this.charWidths[i]];

      // y walks the flat pixel index, not a row.
      for (int y = 0; y < pixels.length; ++y) {
        int newR = ((this.glyphBitmaps[i][y] ^ 0xFFFFFFFF) & 0xFF) | r;
        int newG = ((this.glyphBitmaps[i][y] ^ 0xFFFFFFFF) & 0xFF) | g;
        int newB = ((this.glyphBitmaps[i][y] ^ 0xFFFFFFFF) & 0xFF) | b;

        // The byte is sign-extended to int, but the shift by 24 pushes the extra bits out, leaving
        // the coverage as the top byte.
        pixels[y] = (this.glyphBitmaps[i][y] << 24 | newR << 16 | newG << 8 | newB << 0);
      }
      dstImages[i] = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(this.charWidths[i], this.baseHeight, pixels, 0, this.charWidths[i]));
    }
  }

  public int drawTextToImage(Image dstImage, String text)
  {
    // Continues from where the last draw ended, always left-aligned.
    return drawTextToImageAligned(dstImage, text, this.lastX, this.lastBaseline, ALIGN_LEFT);
  }

  public int drawTextToImageAt(Image dstImage, String text, int x, int y)
  {
    return drawTextToImageAligned(dstImage, text, x, y, this.alignment);
  }

  public int drawTextToImageAligned(Image dstImage, String text, int x, int y, int alignment)
  {
    // Each call takes and disposes its own Graphics; a null image draws nothing and returns 0.
    if (dstImage != null) {
      Graphics g = dstImage.getGraphics();
      int result = drawTextAligned(g, text, x, y, alignment);
      g.dispose();
      return result;
    }
    return 0;
  }

  public int drawText(Graphics g, String text) {
    return drawTextAligned(g, text, this.lastX, this.lastBaseline, ALIGN_LEFT);
  }

  public int drawTextAt(Graphics g, String text, int x, int y) {
    return drawTextAligned(g, text, x, y, this.alignment);
  }

  /**
   * Returns the y below the last line, where a following block can start. The shadow pass runs
   * first so the text pass paints over it.
   */
  public int drawTextAligned(Graphics g, String text, int x, int y, int alignment) {
    Vector lines = splitLines(text);
    int[] widths = measureLines(lines);
    if (hasShadow()) {
      drawLines(g, lines, widths, x + this.shadowOffsetX, y + this.shadowOffsetY, alignment, this.shadowImages);
    }
    return drawLines(g, lines, widths, x, y, alignment, this.glyphImages);
  }

  private int drawLines(Graphics g, Vector lines, int[] widths, int x, int y, int alignment, Image[] glyphImages)
  {
    int baseline = y;
    for (int z = 0; z < lines.size(); ++z) {
      // Alignments 0, 1 and 2 subtract none, half and all of the line width; centring a 40-pixel
      // line at x 100 starts it at 80.
      int thisX = x - alignment * widths[z] / 2;
      int nextBaseline = drawGlyphs(g, lines.elementAt(z).toString(), thisX, baseline, glyphImages);
      // Records the start y of the line just drawn, not the next one, so drawText continues on
      // that line after lastX.
      this.lastBaseline = baseline;
      baseline = nextBaseline;
    }
    return baseline;
  }

  /**
   * y is the top edge of the glyph images, since drawImage places their top-left corner there.
   */
  private int drawGlyphs(Graphics g, String text, int x, int y, Image[] glyphImages)
  {
    int currentX = x;
    if (glyphImages != null) {
      for (int i = 0; i < text.length(); ++i) {
        int ch = text.charAt(i);
        // A space uses slot 0's width, even though slot 0 has no image.
        if (ch == 32) {
          currentX += this.charWidths[0] + this.spacing;
        }
        else {
          ch -= 32;
          // Space is handled above, so ch <= 0 only catches control characters; they and codes
          // above 127 do not move the pen.
          if ((ch <= 0) || (ch >= 96))
            continue;
          if (glyphImages[ch] != null) {
            g.drawImage(glyphImages[ch], currentX, y, null);

            // The second copy shifts the pen, so a bold glyph also advances boldOffset further.
            if (this.boldOffset > 0) {
              currentX += this.boldOffset;
              g.drawImage(glyphImages[ch], currentX, y, null);
            }
            currentX += this.charWidths[ch] + this.spacing;
          }
          else
          {
            // A printable character without a glyph in the strip advances like a space.
            currentX += this.charWidths[0] + this.spacing;
          }
        }
      }
    }this.lastX = currentX;
    return y + this.extraLeading + this.baseHeight;
  }
}
