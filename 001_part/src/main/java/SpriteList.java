import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.Vector;

/**
 * List of positioned images identified by integer ids
 */

class SpriteList
{
	/**
	 * List of integer ids for the sprites
	 */
	protected Vector ids = new Vector();
	
	/**
	 * List of Image objects corresponding to each ID
	 */
	protected Vector images = new Vector();
	
	/**
	 * Screen position of all sprites
	 */
	protected Vector positions = new Vector();
	
	/**
	 * Create an empty sprite list.
	 */
	public SpriteList()
	{
		
	}
	
	/**
	 * Add a sprite to the layer
	 * @param image Image to be added
	 * @param id Integer ID corresponding to the image
	 * @param x	Initial x coordinate of the image
	 * @param y Initial y coordinate of the image
	 * @exception IllegalArgumentException Illegal ID specified
	 * @exception NullPointerException No image specified
	 */
	public void addImage(Image image, int id,
		int x, int y) throws IllegalArgumentException, NullPointerException
	{
		// Negative ids are refused, which keeps -1 free as hitTest's no-hit result.
		if (id < 0)
			throw new IllegalArgumentException();
		if (image == null)
			throw new NullPointerException();
		
		// add image
		ids.addElement(new Integer(id));
		// The three vectors stay index-aligned, and every add, remove and clear touches all of
		// them. Duplicate ids are accepted.
		positions.addElement(new Point(x, y));
		images.addElement(image);
	}
	
	/**
	 * Remove all images from the layer.
	 */
	public void clear()
	{
		ids.removeAllElements();
		images.removeAllElements();
		positions.removeAllElements();
	}
	
	/**
	 * Get the image indexed with a particular ID
	 * @param id Id index of the image to be returned
	 * @return Image to be returned, null if nothing found
	 */
	public Image getImage(int id)
	{
		// The scan returns the first match, which with duplicate ids is the earliest added.
		int i = 0;
		while (i < ids.size() && ((Integer)ids.elementAt(i)).intValue()
								!= id)
			i++;
		if (i == ids.size())
			return null;
		else
			return (Image)images.elementAt(i);
	}
	
	/**
	 * Get position of an image indexed with a particular ID
	 * @param id Id index of the image to be returned
	 * @return Image position to be returned, null if nothing found
	 */
	public Point getPosition(int id)
	{
		// The stored Point itself is returned, so changing its x or y moves the sprite.
		int i = 0;
		while (i < ids.size() && ((Integer)ids.elementAt(i)).intValue()
								!= id)
			i++;
		if (i == ids.size())
			return null;
		else
			return (Point)positions.elementAt(i);
	}
	
	/**
	 * Remove an image from the layer identified by its id
	 * @param id Integer ID of the image to be removed
	 * @return True if an image was removed, false if the specified id was
	 * not found
	 * @exception IllegalArgumentException Thrown if a negative id was
	 * specified
	 */
	public boolean removeById(int id) throws IllegalArgumentException
	{
		if (id < 0)
			throw new IllegalArgumentException();
		
		// look up image id
		int i = 0;
		while (i < ids.size() && ((Integer)ids.elementAt(i)).intValue()
								!= id)
			i++;
		// Only the earliest sprite with this id is removed.
		if (i == ids.size())
			return false;

		// remove image
		ids.removeElementAt(i);
		images.removeElementAt(i);
		positions.removeElementAt(i);		
		
		return true;
	}
	
	/**
	 * Do a hit test at particular coordinates
	 * @param x X coordinate to be hit tested
	 * @param y Y coordinate to be hit tested
	 * @return ID of the topmost image found, -1 if none
	 */
	public int hitTest(int x, int y)
	{
		// search from the topmost image down
		int i = ids.size()-1;
		// The scan starts from the last-added sprite, which drawAll paints on top.
		while (i >= 0)
		{
			Point position = (Point)positions.elementAt(i);
			Image image = (Image)images.elementAt(i);
	
			// Both edges are inclusive, so a 10-pixel-wide image at x=0 is hit for x from 0 to 10.
			// While a width is still unknown, getWidth returns -1 and the image is never hit.
			if (x >= position.x &&
				x <= position.x + image.getWidth(null) &&
				y >= position.y &&
				y <= position.y + image.getHeight(null))
			{
				return ((Integer)ids.elementAt(i)).intValue();
			}
			i--;
		}
		return -1;
	}
	
	/**
	 * Paint all images in the drawable onto the specified graphics object
	 * @param gc Graphics object to paint onto
	 * @param observer Image observer
	 */
	public void drawAll(Graphics gc, ImageObserver observer)
	{
		// Sprites are drawn in insertion order, so later ones cover earlier ones.
		for (int i = 0; i< ids.size(); i++)
		{
			Point position = (Point)positions.elementAt(i);
			gc.drawImage((Image)images.elementAt(i),
						position.x, position.y, observer);
		}
	}
}
