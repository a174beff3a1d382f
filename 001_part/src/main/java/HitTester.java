/**
 * Interface for actors that perform hit testing for layers and drawables
 */

public interface HitTester
{
	/**
	 * Hit-test the specified coordinates
	 * @param x X coordinate to be hit-tested
	 * @param y Y coordinate to be hit-tested
	 * @return True if the specified location is in the 'drawable' corresponding to this hit tester
	 */
	public abstract boolean accepts(int x, int y);
}
