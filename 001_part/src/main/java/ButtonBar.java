import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Holds every button in parallel arrays that share one index, from 0 to count-1. The listener gets
 * a null event whenever the look of the bar changes. On a click it gets an ActionEvent whose id is
 * the button id.
 */
public class ButtonBar
{
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BEVEL = 1;

	private static final int DEFAULT_CAPACITY = 10;

	private ActionListener listener;
	private boolean eventsEnabled = true;
	// Item characteristics
	private int style;
	/**
	 * An index into the arrays, not a button id. -1 means no button is pressed.
	 */
	private int armedIndex;
	private boolean shadowed;
	private Font defaultFont;
	// Item data
	private int count;
	private int[] ids;
	private Font[] fonts;
	private Color[] backgrounds;
	private Color[] foregrounds;
	private int[] xs;
	private int[] ys;
	private int[] widths;
	private int[] heights;
	private boolean[] enabled;
	private boolean[] visible;
	private String[] labels;
	/**
	 * An offset of 0 means the label position is not computed yet. paint fills in textXs and
	 * textYs on its next pass.
	 */
	private int[] textXs;
	private int[] textYs;

	public ButtonBar(ActionListener al, int style)
	{
		listener = al;
		this.style = style;
		// Only the bevel style starts with shadowed labels. setStyle does not change this flag
		// later.
		shadowed = style == STYLE_BEVEL;
		defaultFont = new Font("Dialog", Font.PLAIN, 12);
		count = 0;
		ids = new int[DEFAULT_CAPACITY];
		fonts = new Font[DEFAULT_CAPACITY];
		backgrounds = new Color[DEFAULT_CAPACITY];
		foregrounds = new Color[DEFAULT_CAPACITY];
		xs = new int[DEFAULT_CAPACITY];
		ys = new int[DEFAULT_CAPACITY];
		widths = new int[DEFAULT_CAPACITY];
		heights = new int[DEFAULT_CAPACITY];
		enabled = new boolean[DEFAULT_CAPACITY];
		visible = new boolean[DEFAULT_CAPACITY];
		labels = new String[DEFAULT_CAPACITY];
		textXs = new int[DEFAULT_CAPACITY];
		textYs = new int[DEFAULT_CAPACITY];
		resetIds();
		armedIndex = -1;
	}

	/**
	 * Creates a button bar with the bevel appearance.
	 * @param al the listener receiving ActionEvents from this object
	 */
	public ButtonBar(ActionListener al)
	{
		this(al, STYLE_BEVEL);
	}

	/**
	 * Clears the ids of all unused slots
	 */
	private void resetIds()
	{
		// Only the slots from count to the end are cleared, so the ids of live buttons are kept.
		for(int i=count;i<ids.length;i++) {
			ids[i] = 0;
		}
	}

	/**
	 * Insures that the button bar can hold all given items
	 * @param itemCount the number of items we hope to add
	 */
	private void ensureCapacity(int itemCount)
	{
		if(itemCount <= ids.length) {
			return;
		}
		// Grows past the request so that later adds need no copy. For example, adding an 11th
		// button to 10 slots gives 21 slots. Only the first count entries of each array are
		// copied.
		int len = itemCount + DEFAULT_CAPACITY;
		int[] oldIds = ids;
		ids = new int[len];
		System.arraycopy(oldIds, 0, ids, 0, count);
		Font[] oldFonts = fonts;
		fonts = new Font[len];
		System.arraycopy(oldFonts, 0, fonts, 0, count);
		Color[] oldForegrounds = foregrounds;
		foregrounds = new Color[len];
		System.arraycopy(oldForegrounds, 0, foregrounds, 0, count);
		Color[] oldBackgrounds = backgrounds;
		backgrounds = new Color[len];
		System.arraycopy(oldBackgrounds, 0, backgrounds, 0, count);
		int[] oldXs = xs;
		xs = new int[len];
		System.arraycopy(oldXs, 0, xs, 0, count);
		int[] oldYs = ys;
		ys = new int[len];
		System.arraycopy(oldYs, 0, ys, 0, count);
		int[] oldWidths = widths;
		widths = new int[len];
		System.arraycopy(oldWidths, 0, widths, 0, count);
		int[] oldHeights = heights;
		heights = new int[len];
		System.arraycopy(oldHeights, 0, heights, 0, count);
		boolean[] oldEnabled = enabled;
		enabled = new boolean[len];
		System.arraycopy(oldEnabled, 0, enabled, 0, count);
		boolean[] oldVisible = visible;
		visible = new boolean[len];
		System.arraycopy(oldVisible, 0, visible, 0, count);
		String[] oldLabels = labels;
		labels = new String[len];
		System.arraycopy(oldLabels, 0, labels, 0, count);
		int[] oldTextXs = textXs;
		textXs = new int[len];
		System.arraycopy(oldTextXs, 0, textXs, 0, count);
		int[] oldTextYs = textYs;
		textYs = new int[len];
		System.arraycopy(oldTextYs, 0, textYs, 0, count);
		resetIds();
	}

	/**
	 * Adds a button to the bar. The colors to use with the button
	 * will be guessed from the colors of the last button added, if
	 * any. If none is found, system default colors are used.
	 * @param id the id of the button
	 * @param label the label of the button
	 * @param x the x coordinate of the button, in pixels
	 * @param y the y coordinate of the button, in pixels
	 * @param width the width of the button, in pixels
	 * @param height the height of the button, in pixels
	 * @return true unless the id used already belongs to an existing button
	 */
	public boolean addItem(int id, String label, int x, int y, int width, int height)
	{
		return addItemWithColors(id, label, x, y, width, height, null, null);
	}

	/**
	 * Adds a button to the bar. The foreground color of the last
	 * button added will be repeated, with style defaults for the
	 * first button.
	 * @param id the id of the button
	 * @param label the label of the button
	 * @param x the x coordinate of the button, in pixels
	 * @param y the y coordinate of the button, in pixels
	 * @param width the width of the button, in pixels
	 * @param height the height of the button, in pixels
	 * @param background the background color of the button
	 * @return true unless the id used already belongs to an existing button
	 */
	public boolean addItemWithBackground(int id, String label, int x, int y, int width, int height, Color background)
	{
		return addItemWithColors(id, label, x, y, width, height, background, null);
	}

	/**
	 * Adds a button to the bar, specifying its exact colors. Invoking
	 * this method with null colors is equivalent to using
	 * {@link #addItem(int, String, int, int, int, int) addItem}.
	 * @param id the id of the button
	 * @param label the label of the button
	 * @param x the x coordinate of the button, in pixels
	 * @param y the y coordinate of the button, in pixels
	 * @param width the width of the button, in pixels
	 * @param height the height of the button, in pixels
	 * @param background the background color of the button
	 * @param foreground the foreground color of the button
	 * @return true unless the id used already belongs to an existing button
	 */
	public boolean addItemWithColors(int id, String label, int x, int y, int width, int height, Color background, Color foreground)
	{
		// A duplicate id is refused before anything changes, so ids stay unique among live
		// buttons.
		for(int j=0;j<count;j++) {
			if(ids[j] == id) {
				return false;
			}
		}
		ensureCapacity(count + 1);
		if(background == null) {
			// The first button gets style colors. Each later one copies the colors that the
			// previous button has now, including any recoloring done since it was added.
			if(count == 0) {
				switch(style) {
				case STYLE_BEVEL:
					background = new Color(131, 129, 131);
					break;
				default:
					background = SystemColor.control;
				}
			} else {
				background = backgrounds[count-1];
			}
		}
		if(foreground == null) {
			if(count == 0) {
				switch(style) {
				case STYLE_BEVEL:
					foreground = Color.white;
					break;
				default:
					foreground = SystemColor.controlText;
				}
			} else {
				foreground = foregrounds[count-1];
			}
		}
		ids[count] = id;
		// Keeps the default font of this moment. A later setDefaultFont does not affect buttons
		// already added.
		fonts[count] = defaultFont;
		backgrounds[count] = background;
		foregrounds[count] = foreground;
		xs[count] = x;
		ys[count] = y;
		widths[count] = width;
		heights[count] = height;
		enabled[count] = true;
		visible[count] = true;
		labels[count] = label;
		// Zero offsets make paint center the label the first time it draws this button.
		textXs[count] = 0;
		textYs[count] = 0;
		count++;
		return true;
	}

	/**
	 * Performs an internal lookup to get the index of a button
	 * based on its id
	 * @param id the id of the button
	 * @return the index of the button in the lists, or -1 if
	 * no such button was found
	 */
	private int indexOf(int id)
	{
		for(int index=0;index<count;index++) {
			if(ids[index] == id) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Specifies whether buttons should be painted as beveled
	 * or simply colored.
	 * Parameter values should be one of {@link #STYLE_PLAIN},
	 * or {@link #STYLE_BEVEL}.
	 */
	public void setStyle(int style)
	{
		this.style = style;
		// This notifies even while events are suspended. It leaves the shadowed flag as it was.
		listener.actionPerformed(null);
	}

	/**
	 * Specifies which font is given to items added from now on.
	 * @param f the default font
	 */
	public void setDefaultFont(Font f)
	{
		// A null font is ignored and the previous default is kept.
		if(f != null) {
			defaultFont = f;
		}
	}

	/**
	 * Queries the font given to newly added items.
	 * @return the default font
	 */
	public Font getDefaultFont()
	{
		return defaultFont;
	}

	/**
	 * Specifies the font to use for a specific item
	 * @param id the id of the button
	 * @param f the font to use
	 */
	public void setFont(int id, Font f)
	{
		if(f != null) {
			int index = indexOf(id);
			if(index >= 0) {
				fonts[index] = f;
				// Hidden buttons and suspended events change the data without a notification.
				if(visible[index] && eventsEnabled) {
					listener.actionPerformed(null);
				}
			}
		}
	}

	/**
	 * Queries the font used by a specific item
	 * @param id the id of the button
	 * @return the font to use, or the default font if the button id is unknown
	 */
	public Font getFont(int id)
	{
		int index = indexOf(id);
		if(index >= 0) {
			return fonts[index];
		}
		return defaultFont;
	}

	/**
	 * Specifies the foreground color used by a specific button
	 * @param id the id of the button
	 * @param c the new foreground color
	 */
	public void setForeground(int id, Color c)
	{
		if(c != null) {
			int index = indexOf(id);
			if(index >= 0) {
				foregrounds[index] = c;
				if(visible[index] && eventsEnabled) {
					listener.actionPerformed(null);
				}
			}
		}
	}

	/**
	 * Queries the foreground color used by a specific button
	 * @param id the id of the button
	 * @return the foreground color, or null if the button id is unknown
	 */
	public Color getForeground(int id)
	{
		int index = indexOf(id);
		if(index >= 0) {
			return foregrounds[index];
		}
		return null;
	}

	/**
	 * Specifies the background color used by a specific button
	 * @param id the id of the button
	 * @param c the new background color
	 */
	public void setBackground(int id, Color c)
	{
		if(c != null) {
			int index = indexOf(id);
			if(index >= 0) {
				backgrounds[index] = c;
				if(visible[index] && eventsEnabled) {
					listener.actionPerformed(null);
				}
			}
		}
	}

	/**
	 * Queries the background color used by a specific button
	 * @param id the id of the button
	 * @return the background color, or null if the button id is unknown
	 */
	public Color getBackground(int id)
	{
		int index = indexOf(id);
		if(index >= 0) {
			return backgrounds[index];
		}
		return null;
	}

	/**
	 * Makes a specific button clickable
	 * @param id the id of the button
	 */
	public void enable(int id)
	{
		int index = indexOf(id);
		// Nothing happens, and nobody is notified, when the button is already in the requested
		// state.
		if(index >= 0 && !enabled[index]) {
			enabled[index] = true;
			if(eventsEnabled && visible[index]) {
				listener.actionPerformed(null);
			}
		}
	}

	/**
	 * Forbids a specific button to be clicked
	 * @param id the id of the button
	 */
	public void disable(int id)
	{
		int index = indexOf(id);
		if(index >= 0 && enabled[index]) {
			enabled[index] = false;
			if(eventsEnabled && visible[index]) {
				listener.actionPerformed(null);
			}
		}
	}

	/**
	 * Makes a specific button visible
	 * @param id the id of the button
	 */
	public void show(int id)
	{
		int index = indexOf(id);
		if(index >= 0 && !visible[index]) {
			visible[index] = true;
			// A visibility change always notifies while events are enabled, because the button
			// appears or disappears either way.
			if(eventsEnabled) {
				listener.actionPerformed(null);
			}
		}
	}

	/**
	 * Makes a specific button invisible
	 * @param id the id of the button
	 */
	public void hide(int id)
	{
		int index = indexOf(id);
		if(index >= 0 && visible[index]) {
			visible[index] = false;
			if(eventsEnabled) {
				listener.actionPerformed(null);
			}
		}
	}

	/**
	 * Queries whether a button can be clicked by the user or not
	 * @param id the id of the button
	 * @return true if the button can be clicked, false if it can not be
	 */
	public boolean isEnabled(int id)
	{
		int index = indexOf(id);
		if(index >= 0) {
			return enabled[index];
		}
		return false;
	}

	/**
	 * Queries whether a button is displayed or not
	 * @param id the id of the button
	 * @return true if the button is visible, false otherwise
	 */
	public boolean isVisible(int id)
	{
		int index = indexOf(id);
		if(index >= 0) {
			return visible[index];
		}
		return false;
	}

	/**
	 * Changes the label of a button
	 * @param id the id of the button
	 * @param label the new label
	 */
	public void setLabel(int id, String label)
	{
		int index = indexOf(id);
		if(index >= 0) {
			labels[index] = label;
			textXs[index] = 0; // force auto arrangement
			if(visible[index] && eventsEnabled) {
				listener.actionPerformed(null);
			}
		}
	}

	/**
	 * Moves a button to a new position. <code>x</code> and
	 * <code>y</code> can be new coordinates (non-relative) or
	 * new coordinates offsets (relative).
	 * @param id the id of the button
	 * @param x the new x position or the x offset
	 * @param y the new y position or the y offset
	 * @param relative <code>true</code> to use relative positioning,
	 * <code>false</code> to use absolute positionning
	 */
	public void moveItem(int id, int x, int y, boolean relative)
	{
		int index = indexOf(id);
		if(index >= 0) {
			if(relative) {
				// Relative mode adds the offsets to the current position. For example, x 10 with
				// offset -3 gives 7.
				xs[index] = xs[index] + x;
				ys[index] = ys[index] + y;
			} else {
				xs[index] = x;
				ys[index] = y;
			}
			if(visible[index] && eventsEnabled) {
				listener.actionPerformed(null);
			}
		}
	}

	/**
	 * Resizes a specific button
	 * @param id the id of the button
	 * @param width the new width or zero to unchange it
	 * @param height the new height or zero to unchange it
	 */
	public void resizeItem(int id, int width, int height)
	{
		int index = indexOf(id);
		if(index >= 0) {
			// Zero keeps the current size. Any other value, negative included, is stored as given.
			// Label offsets are not recomputed.
			if(width != 0) {
				widths[index] = width;
			}
			if(height != 0) {
				heights[index] = height;
			}
			if(visible[index] && eventsEnabled) {
				listener.actionPerformed(null);
			}
		}
	}

	/**
	 * Specifies whether a shade should be displayed below
	 * the buttons labels. <code>true</code> is where items
	 * should be shadowed.
	 * @param shadowed a shadow instruction
	 */
	public void setShadowed(boolean shadowed)
	{
		this.shadowed = shadowed;
		if(eventsEnabled) {
			listener.actionPerformed(null);
		}
	}

	/**
	 * Queries whether items are shadowed or not
	 * @return <code>true</code> if they are
	 */
	public boolean isShadowed()
	{
		return shadowed;
	}

	/**
	 * Stops notifying the listener on button property changes.
	 * Don't forget to invoke
	 * {@link #resumeEvents() resumeEvents} once updates for
	 * this button bar are all done.
	 */
	public void suspendEvents()
	{
		eventsEnabled = false;
	}

	/**
	 * Notifies the listener on button property changes again,
	 * and notifies it once right away.
	 */
	public void resumeEvents()
	{
		// Notifies once even if nothing changed while events were suspended.
		eventsEnabled = true;
		listener.actionPerformed(null);
	}

	/**
	 * Paints the button bar on the given graphics context.
	 */
	public void paint(Graphics grfx)
	{
		// The caller's color and font are restored after the loop.
		Color oldColor = grfx.getColor();
		Font oldFont = grfx.getFont();
		for(int index=0;index<count;index++) {
			if(!visible[index]) {
				continue;
			}
			// Draw the button
			switch(style) {
			case STYLE_BEVEL:
				// Top and left edges
				if(armedIndex == index && enabled[index]) {
					grfx.setColor(backgrounds[index]);
				} else {
					grfx.setColor(backgrounds[index].brighter());
				}
				// The edges stop short of the corners. For example, at x 0 and width 20 the top
				// edge runs from x 1 to x 17.
				grfx.drawLine(xs[index]+1, ys[index], xs[index]+widths[index]-3, ys[index]);
				grfx.drawLine(xs[index], ys[index]+1, xs[index], ys[index]+heights[index]-3);
				if(armedIndex != index || !enabled[index]) {
					grfx.setColor(backgrounds[index].brighter().brighter());
					grfx.drawLine(xs[index]+1, ys[index], xs[index], ys[index]+1);
				}
				grfx.setColor(backgrounds[index]);
				grfx.fillRect(xs[index]+1, ys[index]+1, widths[index]-2, heights[index]-2);
				if(armedIndex != index || !enabled[index]) {
					grfx.setColor(backgrounds[index].darker());
					grfx.drawLine(xs[index]+1, ys[index]+heights[index]-2, xs[index]+widths[index]-3, ys[index]+heights[index]-2);
					grfx.drawLine(xs[index]+widths[index]-2, ys[index]+1, xs[index]+widths[index]-2, ys[index]+heights[index]-3);
				}
				// The outer bottom and right edges are always the darkest. They are drawn whether
				// the button is pressed or not.
				grfx.setColor(backgrounds[index].darker().darker());
				grfx.drawLine(xs[index]+1, ys[index]+heights[index]-1, xs[index]+widths[index]-2, ys[index]+heights[index]-1);
				grfx.drawLine(xs[index]+widths[index]-1, ys[index]+1, xs[index]+widths[index]-1, ys[index]+heights[index]-2);
				// A single pixel that fills the inner bottom-right corner.
				grfx.drawLine(xs[index]+widths[index]-2, ys[index]+heights[index]-2, xs[index]+widths[index]-2, ys[index]+heights[index]-2);
				break;
			// Any style value other than bevel is painted plain.
			case STYLE_PLAIN:
			default:
				grfx.setColor(backgrounds[index]);
				grfx.fillRect(xs[index], ys[index], widths[index], heights[index]);
				if(armedIndex == index && enabled[index]) {
					grfx.setColor(backgrounds[index].darker());
					grfx.drawLine(xs[index], ys[index]+heights[index]-1, xs[index], ys[index]);
					grfx.drawLine(xs[index], ys[index], xs[index]+widths[index]-1, ys[index]);
				} else {
					grfx.setColor(backgrounds[index].brighter());
					grfx.drawLine(xs[index], ys[index]+heights[index]-1, xs[index], ys[index]);
					grfx.drawLine(xs[index], ys[index], xs[index]+widths[index]-1, ys[index]);
					grfx.setColor(backgrounds[index].darker());
					grfx.drawLine(xs[index]+1, ys[index]+heights[index]-2, xs[index]+widths[index]-2, ys[index]+heights[index]-2);
					grfx.drawLine(xs[index]+widths[index]-2, ys[index]+1, xs[index]+widths[index]-2, ys[index]+heights[index]-2);
				}
				grfx.setColor(Color.black);
				grfx.drawLine(xs[index], ys[index]+heights[index]-1, xs[index]+widths[index]-1, ys[index]+heights[index]-1);
				grfx.drawLine(xs[index]+widths[index]-1, ys[index], xs[index]+widths[index]-1, ys[index]+heights[index]-1);
				break;
			}
			grfx.setFont(fonts[index]);
			// The label is centered with the metrics of its own font. For example, width 80 and a
			// string width of 30 give textX 25. Height 20, font height 15 and ascent 12 give textY
			// (20-15)/2+12 = 14. Only addItem and setLabel reset these offsets, so a later resize
			// or font change keeps the old ones.
			if(textXs[index] == 0) {
				int strWidth = grfx.getFontMetrics().stringWidth(labels[index]);
				textXs[index] = (widths[index] - strWidth) / 2;
				int strHeight = grfx.getFontMetrics().getHeight();
				textYs[index] = (heights[index] - strHeight) / 2 + grfx.getFontMetrics().getAscent();
			}
			// Display the text
			if(!enabled[index] && armedIndex != index) {
				// Engraved look for disabled buttons
				grfx.setColor(backgrounds[index].brighter());
				grfx.drawString(labels[index], xs[index] + textXs[index] + 1, ys[index] + textYs[index] + 1 );
				grfx.setColor(backgrounds[index].darker());
				grfx.drawString(labels[index], xs[index] + textXs[index], ys[index] + textYs[index] );
			} else {
				// A pressed label moves one pixel right and down, along with its shadow.
				int deltaDown = 0;
				if(armedIndex == index) {
					deltaDown = 1;
				}
				if(shadowed) {
					// The bevel style draws the shadow in black. The plain style uses the
					// background darkened twice.
					if(style == STYLE_BEVEL) {
						grfx.setColor(Color.black);
					} else {
						grfx.setColor(backgrounds[index].darker().darker());
					}
					grfx.drawString(labels[index], xs[index] + textXs[index] + 1 + deltaDown, ys[index] + textYs[index] + 1 + deltaDown);
				}
				grfx.setColor(foregrounds[index]);
				grfx.drawString(labels[index], xs[index] + textXs[index] + deltaDown, ys[index] + textYs[index] + deltaDown);
			}
		}
		grfx.setFont(oldFont);
		grfx.setColor(oldColor);
	}

	/**
	 * Catches mousePress events
	 * @param x the x coordinate of the mouse event
	 * @param y the y coordinate of the mouse event
	 * @return <code>true</code> if the event affected the control
	 */
	public boolean press(int x, int y)
	{
		// itemAt skips disabled and hidden buttons, so these cannot be pressed.
		int hit = itemAt(x, y);
		if(hit >= 0) {
			armedIndex = hit;
			listener.actionPerformed(null);
			return true;
		}
		return false;
	}

	/**
	 * Catches mouseRelease events
	 * @param x the x coordinate of the mouse event
	 * @param y the y coordinate of the mouse event
	 * @return <code>true</code> if the event affected the control
	 */
	public boolean release(int x, int y)
	{
		if(armedIndex >= 0) {
			// The bar is disarmed and repainted before the click is reported. A click is only
			// reported when the release lands on the button that was pressed.
			int armed = armedIndex;
			int hit = itemAt(x, y);
			armedIndex = -1;
			listener.actionPerformed(null);
			if(hit == armed) {
				listener.actionPerformed(new ActionEvent(this, ids[hit], "click"));
				return true;
			}
		}
		return false;
	}

	/**
	 * Queries whether the user has pushed a button,
	 * without having released it yet
	 * @param id the id of the button to poll
	 * @return <code>true</code> if the button is armed (pushed)
	 */
	public boolean isArmed(int id)
	{
		if(armedIndex >= 0) {
			// armedIndex is a position, so it is mapped to its id before comparing.
			if(id == ids[armedIndex])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Performs an internal lookup of the button hit by a click
	 * at given coordinates
	 * @param x the x coordinate of the mouse event
	 * @param y the y coordinate of the mouse event
	 * @return the index of the button hit by the mouse, or
	 * -1 if no button satisfies that condition
	 */
	private int itemAt(int x, int y)
	{
		// Look the index in reverse, so that most recently
		// created items will be picked first
		for(int index=count-1;index>=0;index--) {
			// Hit areas are half-open. For example, x 5 with width 10 covers x 5 to 14. Disabled
			// and hidden buttons let the click fall through to an earlier button below them.
			if(x >= xs[index] && x < xs[index] + widths[index] &&
				y >= ys[index] && y < ys[index] + heights[index] &&
				enabled[index] && visible[index])
				{
					return index;
				}
		}
		return -1;
	}
}
