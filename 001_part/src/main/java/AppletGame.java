/**
 * GravonPanel variant used by GermanGravon
 */

class AppletGame extends GravonPanel {

	/**
	 * Create a new game
	 * @param applet Applet associated with the game
	 * @param loading Flag passed on to GravonPanel
	 */
	public AppletGame(gravonApplet applet, boolean loading) {
		super(applet, loading);
	}

	/** 
	 * Create the server interface, build the board and show the splash screen.
	 */
	public void showSplash() {
		// create server interface
		loginConnection = new ServerInterface(this);

		// The board is built only after loginConnection exists and before the screen state
		// changes.
		buildBoardUi();

		screenState = 2;
		leaveGame(3006, 0);

	}
}
