import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Interface for repainting GUI layers and supplying layer sizes.
 */
public interface LayerPainter {

	/**
	 * Paint a portion of the board identified by an id
	 * @param layer ID of the portion of the board to be painted
	 * @param gc Graphics object to be drawn on
	 */
	public abstract void paintLayer(int layer, Graphics gc);

	/**
	 * Get the size of the specified layer
	 * @param layer Layer whose size is requested
	 * @return Size of the specified layer
	 */
	public abstract Dimension getSize(int layer);
}
