import java.awt.BorderLayout;
import java.awt.Frame;

/**
 * Gravon application with a German window title
 */
class GermanGravon extends Gravon {

	/**
	 * Create the main window.
	 */
	public synchronized void createWindow(boolean loading) {

		// create game panel
		game = new AppletGame(this, loading);
		// This matches the base createWindow except for the AppletGame panel and the German title.
		game.languageIndex = language;

		frame = new Frame("Gravon - Das Spieleparadies");
		frame.setLayout(new BorderLayout());

		// add game
		game.mainFrame = frame;
		frame.add(game, "Center");

		// add event listeners
		frame.addComponentListener(this);
		frame.addWindowListener(this);

		// show window
		frame.setLocation(50, 20);
		frame.pack();
		frame.show();

		game.showSplash();
	}

	/**
	 * Program entry point
	 * @param args Array of command line arguments
	 */
	public static void main(String[] args) {

		// create instance of self
		instance = new GermanGravon();

		// set base directory
		try {
			// With no argument, the ArrayIndexOutOfBoundsException is caught and baseDir falls
			// back to an empty string.
			instance.baseDir = new String(args[0]);
		} catch (Exception e) {
			instance.baseDir = new String("");
		}

		// initialize
		instance.init();
	}
}
