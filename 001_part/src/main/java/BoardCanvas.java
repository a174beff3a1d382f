import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Canvas subclass that paints a layer of the game board.
 */
public class BoardCanvas extends Canvas {

	/** ID of the layer to be painted */
	protected int layer;

	/** GravonPanel object that this layer belongs to */
	protected GravonPanel board;

	/**
	 * Create a new canvas that displays one particular layer.
	 * @param board Board object that this layer belongs to
	 * @param layer ID of the layer to be displayed
	 */
	public BoardCanvas(GravonPanel board, int layer) {

		this.board = board;
		// A null board aborts construction, so paint and the size methods never dereference null.
		if (board == null)
			throw new NullPointerException();

		this.layer = layer;
	}

	/* OVERRIDEN METHODS */

	/** 
	 * Paint the layer corresponding to this canvas.
	 * Painting is delegated to the GravonPanel object associated with this canvas, using
	 * the layer ID.
	 */
	public void paint(Graphics g) {
		board.paintBoard(layer, g);
	}

	/** Override to avoid premature clearing of graphics */
	public void update(Graphics g) {
		// Skipping the default background clear avoids flicker. paintBoard must therefore cover
		// the whole canvas itself.
		paint(g);
	}

	/** Implements Component.getMinimumSize */
	public Dimension getMinimumSize() {
		// The minimum and preferred sizes are the same, so layouts never shrink the canvas below
		// the board size.
		return board.getPreferredBoardSize();
	}

	/** Implements Component.getPreferredSize */
	public Dimension getPreferredSize() {
		return board.getPreferredBoardSize();
	}

}
