import java.awt.Point;
import java.util.Vector;

/**
 * Holds a list of rectangular regions. Each region is specified
 * with its id, its upper left corner and its extent; the regions
 * are stored as instances of this class.
 */
public class RegionList
{
	/**
	 * The outer list uses only regions. The other three fields are set only on the elements stored
	 * in it.
	 */
	protected int regionId;
	protected Point origin;
	protected Point extent;
	protected Vector regions = new Vector();

	public RegionList()
	{
	}

	public void addRegion(int id, int x0, int y0, int w, int h)
	{
		// Negative ids are refused because regionAt returns -1 to mean no region.
		if(id < 0) {
			throw new IllegalArgumentException("id must be >=0");
		}
		RegionList region = new RegionList();
		region.origin = new Point(x0, y0);
		region.extent = new Point(w, h);
		region.regionId = id;
		// Duplicate ids are accepted. findRegion returns the oldest one, while regionAt prefers
		// the newest one that covers the point.
		regions.addElement(region);
	}

	/**
	 * Internal function for locating a given region in the list.
	 * @param id the region selection criterion
	 * @return the expected region
	 * @throws IllegalArgumentException if no such region has
	 * been registered
	 */
	private RegionList findRegion(int id)
	{
		int current;
		for(current=0;current<regions.size();current++) {
			if(((RegionList)regions.elementAt(current)).regionId == id) {
				break;
			}
		}
		// The loop runs to the end only when no region has the id.
		if(current == regions.size()) {
			throw new IllegalArgumentException("unknown id "+id);
		}
		return ((RegionList)regions.elementAt(current));
	}

	public Point getOrigin(int id)
	{
		// Returns the stored Point itself, so changing it changes the region.
		return findRegion(id).origin;
	}

	public Point getExtent(int id)
	{
		return findRegion(id).extent;
	}

	public void setRegion(int id, int x0, int y0, int w, int h)
	{
		RegionList region = findRegion(id);
		region.origin = new Point(x0, y0);
		region.extent = new Point(w, h);
	}

	// Decreasing scan, so that the most recent regions are
	// found first. Edges are included.
	public int regionAt(int px, int py)
	{
		RegionList region;
		for(int current=regions.size()-1;current>=0;current--) {
			region = (RegionList)regions.elementAt(current);
			// Both edges are inclusive. For example, origin 10 with extent 5 covers 10 to 15,
			// which is six pixels.
			if(
				px >= region.origin.x &&
				px <= region.origin.x + region.extent.x &&
				py >= region.origin.y &&
				py <= region.origin.y + region.extent.y) {
				// found !!!
				return region.regionId;
			}
		}
		return -1;
	}
}
