import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Canvas subclass that paints a layer according to a specified layer painter
 */
public class LayerCanvas extends Canvas {

	/**
	 * Layer painter object that is in control of this canvas
	 */
	protected LayerPainter painter;

	/** ID of the layer to be painted */
	protected int layer;

	/**
	 * Create a new layer canvas
	 * @param painter Object that controls the painting of this layer
	 * @param layer Layer ID to be painted by this canvas
	 */
	public LayerCanvas(LayerPainter painter, int layer) {

		this.painter = painter;
		if (painter == null)
			throw new NullPointerException();

		this.layer = layer;
	}

	/* OVERRIDEN METHODS */

	/** 
	 * Paint the layer corresponding to this canvas.
	 * Painting is delegated to the LayerPainter object associated with this canvas, using
	 * the layer ID.
	 */
	public void paint(Graphics gc) {
		// Exceptions from the painter are printed and swallowed, so the paint call returns
		// normally and the canvas may be left partly drawn.
		try {
			painter.paintLayer(layer, gc);
		} catch (Exception e) {
			System.out.println("Exception while SP: " + e);
			e.printStackTrace();
		}
	}

	/** Override to avoid premature clearing of graphics */
	public void update(Graphics g) {
		// Skipping the default background clear avoids flicker. The painter must cover the whole
		// canvas itself.
		paint(g);
	}

	/** Implements Component.getMinimumSize */
	public Dimension getMinimumSize() {
		// The minimum and preferred sizes both come from the painter, so layouts never shrink the
		// canvas below the layer size.
		return painter.getSize(layer);
	}

	/** Implements Component.getPreferredSize */
	public Dimension getPreferredSize() {
		return painter.getSize(layer);
	}

}
