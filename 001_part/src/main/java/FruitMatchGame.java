/*
 * Runs a local tile-clearing puzzle on an eight-by-eight grid, drawn as 40-pixel images with row 0
 * at the top. getDefaultValue fills the grid with random values 1 to 4 and starts loading the
 * images, which arrive through setImages; parsePacket can replace the whole grid. Each mouse event
 * inside a cell clears the linked group of equal tiles through clearConnected. dropIt then lets
 * tiles fall into gaps, and shiftLeft moves columns left into empty columns, printing the grid to
 * the console at each stage. onMessage ignores every command.
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

public class FruitMatchGame extends GamePanel {
    int n=8;
    private int gameState;
    /**
     * Indexed [row][column]. 0 marks a cleared cell; values 1 to 6 pick a fruit image, since
     * images[0] is the background.
     */
    int[][] board=new int[n][n];
    int lap=0;
    int naha=0;

    public int getDefaultValue() {
	String imageFiles[] = {"boing/tichutest1.jpg", "boing/banane.gif", "boing/kiwi.gif", "boing/zitrone.gif",
			"boing/apfel.gif", "boing/traube.gif", "boing/orange.gif"};
	for (int j=0; j<this.n; j++) {
	    for (int k=0; k<this.n; k++) {
		// Random*4+1 lies in [1,5), so floor gives tile values from 1 to 4.
		this.board[j][k]=((int)Math.floor(Math.random()*4+1));
	    }
	}
	startLoading(imageFiles, 7, 1);
	return 0;
    }

    /**
     * Stores whichever image array arrives, whatever its key. paintContent draws nothing until
     * this has happened.
     */
    public void setImages(Image[] pix, int key) {
	this.images = pix;
	this.repaint();
    }

    public void onResize(int w, int h) {
	lap = h;
	this.repaint();
    }

    public int parsePacket(byte[] buf, int alen) {
	this.gameState=toUnsigned(buf[0]);
	for (int j=0; j<this.n; j++) {
	    for (int k=0; k<this.n; k++) {
		// Cell (j, k) comes from offset 2 + 8j + k, so buf must hold at least 66 bytes.
		this.board[j][k]=toUnsigned(buf[(j*this.n)+k+2]);
	    }
	}
	this.repaint();
	return 0;
    }

    public void onResume() {
	this.gameState=0;
    }

    public void onUpdate() {
	this.gameState=1;
    }

    public void onInit() {
	this.gameState=3;
    }

    public void updateState(int v) {    }

    public void onDispose() {    }

    public void paintContent(Graphics g, Canvas myCanvas) {
	if (this.images!=null) {
	    g.drawImage(this.images[0], 0, 0, myCanvas);
	    for (int j=0; j<this.n; j++) {
		for (int k=0; k<this.n; k++) {
		    if (this.board[j][k]>0 && this.board[j][k]<this.images.length) {
			g.drawImage(this.images[this.board[j][k]], k*40, j*40, myCanvas);
		    }
		}
	    }
	}
    }

    public void onStart() {
	this.gameState=1;
    }

    public void onPause() {
	this.gameState=1;
    }

    /**
     * Depth-first fill that zeroes every cell equal to image that can be reached through
     * horizontal and vertical neighbours of (x0, y0), where x0 is the row. The start cell is
     * cleared only when a matching neighbour's recursion steps back onto it, so a lone tile with
     * no equal neighbour stays. Each cell is zeroed before recursing, which keeps it from being
     * visited twice.
     */
    public void clearConnected(int x0, int y0, int image) {
	System.out.println("Starte in " + x0 + "," + y0 + " und suche nach " + image);
	if (y0 != this.n - 1 && image == this.board[x0][y0+1]) {
	    this.board[x0][y0+1] = 0;
	    clearConnected(x0, y0+1, image);
	}
	if (x0 != this.n - 1 && image == this.board[x0+1][y0]) {
	    this.board[x0+1][y0] = 0;
	    clearConnected(x0+1, y0, image);
	}
	if (x0 != 0 && image == this.board[x0-1][y0]) {
	    this.board[x0-1][y0] = 0;
	    clearConnected(x0-1, y0, image);
	}
	if (y0 != 0 && image == this.board[x0][y0-1]) {
	    this.board[x0][y0-1] = 0;
	    clearConnected(x0, y0-1, image);
	}
    }

    public void onMouseMove(int x, int y, int code) {
	final int dx=0;
	final int dy=0;
	final int cellWidth=40;
	final int cellHeight=40;
	printBoard();
	for (int locx = dx; locx < cellWidth * this.n; locx+=cellWidth) {
	    // The bounds are strict, so a point on a cell border (x or y a multiple of 40) hits no
	    // cell and clears nothing.
	    if ((x > locx) && (x < locx +cellWidth )) {
		//Jetzt in der richtige x-Zelle
		for (int locy = dy; locy < cellHeight * this.n; locy+=cellHeight) {
		    if ((y > locy) && (y < locy +cellHeight)) {
			System.out.println("Feld " + (locy / cellHeight) + "," + (locx / cellWidth));
			if (this.board[locy / cellHeight][locx / cellWidth] != 0)
			{
			    // The cell's own value is the value to match; a click on an empty cell is skipped.
			    clearConnected(locy / cellHeight, locx / cellWidth, this.board[locy / cellHeight][locx / cellWidth]);
			}
		    }
		}
	    }
	}
	// Gravity and column shifting run after every event, even one that hit no cell.
	dropIt();
	shiftLeft();
	this.repaint();
    }

    public void dropIt() {
	System.out.println("(dropIt)Vorher:");
	printBoard();
	// A higher row index is lower on screen, so each nonzero tile moves one row down into an empty
	// cell below it. After a move into row 2 or deeper, the whole scan restarts recursively, which
	// lets a tile fall several rows.
	for (int x = 1; x < this.n; x++) {
	    for (int y = 0; y < this.n; y++) {
		if (this.board[x][y] == 0 && this.board[x-1][y] != 0) {
		    this.board[x][y] = this.board[x-1][y];
		    this.board[x-1][y] = 0;
		    if (x != 1) dropIt();
		}
	    }
	}
	System.out.println("(dropIt)Nachher:");
	printBoard();
    }

    public void printBoard() {
	for (int x = 0; x < this.n; x++) {
	    for (int y = 0; y < this.n; y++)
		System.out.print(this.board[x][y] + " ");
	    System.out.println();
	}
	System.out.println();
    }

    public void shiftLeft() {
	System.out.println("(shiftLeft)Vorher:");
	printBoard();
	// The outer loop only repeats the pass n times, so a column can travel more than one place
	// left across passes.
	for (int row = 0; row < this.n; row++) {
	    for (int y = this.n - 1; y > 0; y--) {
		// Only the bottom row is tested, relying on dropIt having let the tiles fall. Each cell of
		// column y then moves into column y-1 wherever that cell is free.
		if (this.board[this.n-1][y] != 0 && this.board[this.n-1][y-1] == 0) {
		    for(int x = this.n - 1; x >= 0; x--) {
			if (this.board[x][y-1] == 0) {
			    System.out.println("Verschiebe Spalte " + y + "nach Spalte " + (y -1));
			    this.board[x][y-1] = this.board[x][y];
			    this.board[x][y] = 0;
			}
		    }
		}
	    }
	}
	System.out.println("(shiftLeft)Nachher:");
	printBoard();
    }

    public void onMessage(int cmd, byte[] datagram, int alen) {    }

    public int getPreferredWidth() {
	return 320;
    }

    public int getPreferredHeight() {
	return 600;
    }
}
