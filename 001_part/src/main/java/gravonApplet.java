import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.Hashtable;

/**
 *	Applet that hosts the Gravon game panel
 */
public class gravonApplet extends Applet implements ComponentListener, ActionListener, WindowListener {

	/**
	 * The board
	 */
	protected GravonPanel game;

	/**
	 * The main frame
	 */
	protected Frame frame;

	/**
	 * Button for restarting game in standalone mode
	 */
	private Button restartButton;

	/**
	 * True if the game is shown in its own frame
	 */
	boolean standalone = false;

	boolean ready;

	/**
	 * Desired language to be used
	 */
	public int language;

	public String serverHost = null;

	/**
	 *	Hash table of AudioClip objects that have been loaded
	 */
	protected Hashtable sounds;

	/**
	 * Daemon thread that handles queued sounds
	 */
	protected WorkerThread soundThread;

	/** Stub */
	public void windowDeactivated(WindowEvent event) {
	}

	/** Stub */
	public void windowActivated(WindowEvent event) {
	}

	/** Stub */
	public void windowDeiconified(WindowEvent event) {
	}

	/** Stub */
	public void windowIconified(WindowEvent event) {
	}

	/** Stub */
	public void windowClosed(WindowEvent event) {
	}

	/** Close the main frame, or forward the event to the game */
	public void windowClosing(WindowEvent event) {
		// Only a close on the main frame shuts everything down. Close requests from any other
		// window this object listens to are handed to the game.
		System.out.println("Closing");
		// window closing
		if (frame != null && event.getSource() == frame) {
			// close all related windows
			closeFrame();
		}
		// forward event
		else if (game != null) {
			game.closeQueryFrame(event);
		}
	}

	/** Stub */
	public void windowOpened(WindowEvent event) {
	}

	/** Stub */
	public void onStop() {
		// nothing to do at the moment
	}

	/**
	 * Initialize the game instance
	 */
	public void init() {

		String frameParam = getParameter("frame");

		// A missing frame parameter also selects standalone mode, and any number other than 1
		// keeps the game embedded. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException out of init.
		if (frameParam == null)
			standalone = true;
		else if (Integer.valueOf(frameParam).intValue() == 1)
			standalone = true;

		String languageParam = getParameter("language");

		if (languageParam == null)
			language = 0;
		else {
			// A missing parameter gives 0, and values above 2 fall back to 1. For example,
			// language=5 becomes 1 and language=2 stays 2.
			language = Integer.valueOf(languageParam).intValue();
			if (language > 2)
				language = 1;
		}

		// In standalone mode the applet area holds only the restart button, and the game runs in
		// its own Frame, built right away.
		if (standalone) {

			// create restart button
			restartButton = new Button("Gravon neu starten");
			setLayout(new BorderLayout());
			add(restartButton, "Center");
			// A click reaches actionPerformed, which builds a new window only after the previous
			// one was closed.
			restartButton.addActionListener(this);
			validate();

			// create window immediately
			createWindow(false);

		} else {

			// in embedded mode, add the game panel directly to the applet
			game = new GravonPanel(this, false);
			game.languageIndex = language;
			add(game);
			// This makes resizes of the applet reach componentResized, which stretches the panel
			// to the applet bounds.
			addComponentListener(this);

			// This is the starting size until the first resize event.
			game.setBounds(0, 0, 600, 520);

			game.showSplash();
		}

		// start sound daemon
		startSoundDaemon();
	}

	/**
	 * Add sound to audio queue
	 * @param name Name of the sound to be queued
	 */
	public void queueSound(String name) {
		// This requires init to have run, because soundThread stays null until startSoundDaemon.
		soundThread.enqueue(name);
	}

	/**
	 * Starts the sound daemon.
	 */
	protected void startSoundDaemon() {

		// create sound hash table
		sounds = new Hashtable();

		// create sound thread
		soundThread = new WorkerThread(game);
		// The worker is given the current game panel, so this must run after the panel exists. In
		// standalone mode that panel comes from createWindow in init.
		soundThread.setName("SoundDaemon");
		// As a daemon, the thread does not keep the JVM running once all other threads end.
		soundThread.setDaemon(true);
		soundThread.start();
	}

	/** Stub */
	public void start() {
	}

	/** 
	 * Load images
	 * @param filenames Array of filenames of images
	 * @param nr Number of images to load from the specified array
	 * @param preload If true, wait until each image has been loaded
	 * @return Array of Image objects corresponding to the specified filenames (null where waiting was interrupted) 
	 */
	public Image[] loadImages(String[] filenames, int nr, boolean preload) {

		// initialize result array
		Image[] result = new Image[nr];

		// initialize media tracker
		MediaTracker tracker = new MediaTracker(this);

		// read images
		for (int i = 0; i < nr; i++) {

			// read image
			result[i] = getImage(getCodeBase(), filenames[i]);
			// Without preload the images load in the background and may be incomplete when first
			// drawn. nr must not exceed filenames.length.
			if (preload) {
			// add image to tracker
				tracker.addImage(result[i], 0);
			
			// await load operation
			try {
				// Every image shares tracker ID 0, so each wait also covers the images added
				// before it.
				tracker.waitForID(0);
			} catch (InterruptedException e) {
				// An interrupted wait leaves this slot null, and the remaining images are still
				// requested.
				result[i] = null;
			}
			}
		}

		return result;
	}

	/**
	 * Create an empty image
	 * @param w Width of the image
	 * @param h Height of the image
	 * @return Empty image drawable to using a Graphics object
	 */
	public Image newImage(int w, int h) {
		return createImage(w, h);
	}

	/**
	 * Create an image using a custom image producer
	 * @param producer Image producer
	 * @return Image corresponding to the specified source
	 */
	public Image newImage(ImageProducer producer) {
		return createImage(producer);
	}

	/**
	 * Load and return an AudioClip object
	 * @param base Codebase (Normally simply getCodeBase)
	 * @param name Filename of the sound file
	 * @return Newly loaded sound file
	 */
	public AudioClip loadAudio(URL base, String name) {
		return getAudioClip(base, name);
	}

	/**
	 * Play a sound, and load it if necessary
	 * @param name Filename of the sound to be played
	 */
	public void playSound(String name) {

		// Clips are cached by file name. A failed load is not cached, so it is retried on every
		// call.
		AudioClip clip = (AudioClip) sounds.get(name);

		if (clip == null) {

			// sound not in cache
			clip = loadAudio(getCodeBase(), name);
			if (clip == null) {
				game.printError("Sound could not be loaded " + name);
				return;
			}
			sounds.put(name, clip);
		}

		clip.play();
	}

	/* GUI EVENT HANDLERS */
	/** Stub */
	public void componentHidden(ComponentEvent event) {
	}

	/** Stub */
	public void componentMoved(ComponentEvent event) {
	}

	/** Relayout the game panel in response to a size change */
	public void componentResized(ComponentEvent event) {

		if (game != null) {
			// In standalone mode the events come from the frame, and the board is relaid out only
			// while a frame exists.
			if (standalone) {
				if (frame != null)
					game.relayoutBoard();
			} else {
				// determine new size
				Rectangle newSize = getBounds();
				// In embedded mode the panel always covers the applet's full bounds.
				game.setBounds(0, 0, newSize.width, newSize.height);
				game.layoutBoard(newSize.width, newSize.height);
			}
		}
	}

	/** Stub */
	public void componentShown(ComponentEvent event) {
	}

	/** Create the main game window */
	public synchronized void actionPerformed(ActionEvent e) {
		// This is synchronized with createWindow and closeFrame, so a click cannot interleave with
		// a close.
		if (frame == null && standalone)
			createWindow(false);
	}

	/**
	 * Create the main window. Called when the button is pressed, or initially
	 * to build a standalone window.
	 */
	public synchronized void createWindow(boolean loading) {

		// create game panel
		game = new GravonPanel(this, loading);
		game.languageIndex = language;

		frame = new Frame("Gravon - Gamers' Paradise");
		frame.setLayout(new BorderLayout());

		// add game
		game.mainFrame = frame;
		frame.add(game, "Center");

		// add event listeners
		frame.addComponentListener(this);
		frame.addWindowListener(this);

		// show window
		frame.setLocation(50, 20);
		// pack runs before show so the frame opens at the panel's preferred size.
		frame.pack();
		frame.show();

		// The splash starts only after the frame is visible.
		game.showSplash();
	}

	/**
	 * Re-add the game panel to the frame and lay the frame out again.
	 */
	public void rebuildFrame() {

		// remove board from frame
		frame.remove(game);
		// invalidate followed by validate and pack resizes the frame to the panel's new preferred
		// size.
		frame.invalidate();

		// re-add board
		frame.add(game, "Center");
		frame.removeComponentListener(this);
		frame.removeWindowListener(this);
		frame.addComponentListener(this);
		frame.addWindowListener(this);
		frame.validate();
		frame.pack();
	}

	/**
	 * Close the frame if it is opened
	 */
	public synchronized void closeFrame() {

		// no frame
		if (frame == null)
			return;

		// game is cleared last because disconnectAll is called on it. Afterwards componentResized
		// ignores events, and the restart button may build a new window.
		frame.dispose();
		frame = null;
		game.mainFrame = null;
		game.disconnectAll();
		game = null;
	}
}
