import java.awt.Frame;
import java.awt.Graphics;

/**
 * Frame subclass that paints the frame identified by an ID
 * through a layer painter interface.
 */
public class PaintFrame extends Frame {

	/** Object that does the actual painting */
	protected LayerPainter painter;

	/** ID of the layer to be painted */
	protected int layer;

	/**
	 * Create a new paint frame
	 * @param title Title of the frame
	 * @param painter LayerPainter object that paints layers
	 * @param layer Layer id to be painted
	 */
	public PaintFrame(String title, LayerPainter painter, int layer) {

		super(title);

		this.painter = painter;
		// The field is assigned before the check, but a null painter still aborts construction, so
		// paint never sees null.
		if (painter == null)
			throw new NullPointerException();

		this.layer = layer;
	}

	/* OVERRIDEN METHODS */

	/** 
	 * Paint the frame. 
	 * Painting is delegated to the object specified in the constructor, using the layer ID.
	 */
	public void paint(Graphics g) {
		painter.paintLayer(layer, g);
	}

}
