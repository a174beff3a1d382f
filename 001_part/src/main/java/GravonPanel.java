import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.function.Consumer;

/**
 * The client's main panel: the login form, then the main screen with the board, the chat, the
 * command line, the user and room lists and the menu bar. It holds the connection and the game
 * that is loaded for the current room, and a single player game beside it.
 */
public class GravonPanel extends Panel implements ActionListener, ItemListener {

	/** Server host used when the applet names none */
	static String serverHost = "www.games.example";

	/** Game ids and the classes that play them; ids from 3001 on are single player games */
	static final int[] gameIds = { 3, 6, 11, 13, 15, 23, 26, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
			39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 3001, 3002, 3003, 3004, 3005, 3006 };
	static final String[] gameClasses = { "C3", "MadnBoard", "TichuGameCanvas", "C13", "ScarabGame",
			"SchnauzGame", "BlokusGame", "BennyTable", "C30", "BalloonCup", "BridgeTable",
			"CarolusMagnusGame", "ChainGame", "ChessBoard", "ClansGame", "CardViewScreen",
			"FourInARowGame", "GameBoard", "GameBoardApplet", "GhostGame", "HyleBoard",
			"MahjonggApplet", "MalefizBoard", "MorrisBoardPanel", "StrategoApplet2",
			"TextConsoleScreen", "TicTacToeScreen", "TichuTable", "TwilightCanvas", "TetrisGame",
			"SpiderPatienceGame", "FruitMatchGame", "TripleGame", "YahtzeeGame", "Minesweeper" };
	static final int FIRST_SINGLE_GAME = 3001;

	gravonApplet applet;
	Frame mainFrame;
	int languageIndex;
	/** TCP port of the game server */
	int serverPort = 7000;
	boolean preferLcClasses;

	ServerInterface loginConnection;
	/** The game of the current room, and the single player game beside it */
	GamePanel gameHandler;
	/** The room game being loaded (0 = none): the room change and token 0x05 both ask for it */
	int loadingGameId;
	/** Held while game data is handed to the room's game and while that game is taken away */
	private final Object gameLock = new Object();
	GamePanel sideGame;
	boolean sideGameActive;
	/** The single player game can be restarted (its getDefaultValue() gave 1); else it is loaded anew */
	boolean sideGameRestarts;
	/** True while the lobby board is shown instead of the room's game */
	boolean showLobby = true;

	BoardCanvas boardCanvas;
	/** 0 = 800x600, 1 = 1024x768 */
	int boardSize;

	final Object rosterLock = new Object();
	User playerList;
	int playerCount;
	Room roomTree;
	int roomCount;
	int localId;
	int currentRoom;

	/** Seating of the current room, replayed to a freshly loaded game */
	String[] roomNames = new String[16];
	int ownSeat;
	int seatCount;

	boolean showNewFlag;
	boolean soundOption;
	boolean chatWrap;
	boolean scrollFix;
	boolean autoQuery;
	boolean debugMode;
	boolean hideLists;
	int zoomMode;
	String whisperNick;

	StatusLamp loadingIndicator;
	/** 1 = login form, 2 = main screen */
	int screenState;

	TextField loginNickField;
	TextField loginPasswordField;
	Button loginButton;
	Label loginMessage;

	TextArea chatArea;
	TextField commandField;
	Label statusLine;
	Button viewButton;
	Panel listPanel;
	List userList;
	List roomList;
	Panel chatPanel;

	MenuBar menuBar;
	Menu gameMenu;
	CheckboxMenuItem[] optionItems = new CheckboxMenuItem[8];
	CheckboxMenuItem autoQueryItem, listsItem, smallBoardItem, largeBoardItem;
	Hashtable queryFrames = new Hashtable();
	Hashtable openDialogs = new Hashtable();

	/** Nick and password of the last login, for Reconnect */
	String lastNick = "", lastPassword = "";

	/** Game selected on the lobby board, -1 = all rooms */
	int lobbySelection = -1;
	Image boardImage;
	/** Board size of the last layout */
	Dimension laidOutSize;

	private MessageDialog[] languageTables = new MessageDialog[3];

	public GravonPanel(gravonApplet applet, boolean loading) {
		this.applet = applet;
		this.preferLcClasses = loading;
		for (int i = 0; i < 16; i++)
			roomNames[i] = "";
	}

	/* TEXTS */

	public String getString(int n) {
		int lang = languageIndex < 0 || languageIndex > 2 ? 1 : languageIndex;
		if (languageTables[lang] == null)
			languageTables[lang] = lang == 0 ? new CLang0() : lang == 1 ? new CLang1() : new CLang2();
		return languageTables[lang].describe(n);
	}

	public static String formatText(String fmt, String arg) {
		return translate(fmt, arg);
	}

	/** Fills %1, %2.. of fmt with the arguments; a missing argument gives an empty string */
	public static String translate(String fmt, String... args) {
		for (int i = 0; i < args.length; i++)
			fmt = fill(fmt, "%" + (i + 1), args[i]);
		return fmt;
	}

	private static String fill(String fmt, String key, String value) {
		int at = fmt.indexOf(key);
		if (at < 0)
			return fmt;
		return fmt.substring(0, at) + (value == null ? "" : value) + fill(fmt.substring(at + key.length()), key, value);
	}

	/** Prints text n with %1 to %5 filled */
	public void sendMessage(int n, String s1, String s2, String s3, String s4, String s5) {
		appendChat(translate(getString(n), s1, s2, s3, s4, s5));
	}

	public void sendMessage(int n, String s1) {
		sendMessage(n, s1, null, null, null, null);
	}

	public void sendMessage(int n, String s1, String s2) {
		sendMessage(n, s1, s2, null, null, null);
	}

	public void appendChat(String s) {
		if (chatArea == null) {
			System.out.print(s);
			return;
		}
		// the tree lock first, as in addNotify, so that a rebuilt frame can't deadlock with this
		synchronized (getTreeLock()) {
			chatArea.append(s);
		}
		if (scrollFix)
			chatArea.setCaretPosition(chatArea.getText().length());
	}

	public void printError(String s) {
		System.out.println(s);
		if (debugMode || screenState != 2)
			appendChat("# " + s + "\n");
	}

	/* SCREENS */

	/** First screen: the login form */
	public void showSplash() {
		removeAll();
		setLayout(new BorderLayout());
		Panel form = new Panel(new GridLayout(0, 2, 4, 4));
		loginNickField = new TextField(16);
		loginPasswordField = new TextField(16);
		loginPasswordField.setEchoChar('*');
		loginButton = new Button("OK");
		form.add(new Label(getString(90)));
		form.add(loginNickField);
		form.add(new Label(getString(91)));
		form.add(loginPasswordField);
		form.add(new Label(""));
		form.add(loginButton);
		loginButton.addActionListener(this);
		loginPasswordField.addActionListener(this);
		loginNickField.addActionListener(this);
		Panel center = new Panel();
		center.add(form);
		add(center, "Center");
		loginMessage = new Label("", Label.CENTER);
		add(loginMessage, "South");
		setSize(getPreferredSize());
		screenState = 1;
		validate();
	}

	public Dimension getPreferredSize() {
		Dimension board = getPreferredBoardSize();
		return new Dimension(board.width + (hideLists ? 0 : 180), board.height + 190);
	}

	/** Logs in with the nick and password of the form; true when the main screen is shown */
	boolean login(String nick, String password) {
		loginMessage.setText(getString(166));
		ServerInterface connection = new ServerInterface(this);
		String error = connection.connect(nick, "", "", password, 0);
		if (error != null && error.equals(getString(1))) {
			// no direct connection: try the http gateway
			connection.closeStreams();
			connection = new HttpConnector(this);
			error = connection.connect(null, null, nick, password, languageIndex);
			if (error == null)
				new MessageDialog("GameLounge", getString(175));
		}
		if (error != null) {
			connection.closeStreams();
			loginMessage.setText(error);
			return false;
		}
		lastNick = nick;
		lastPassword = password;
		loginConnection = connection;
		if (screenState != 2)
			buildBoardUi();
		connection.start();
		connection.startPing();
		return true;
	}

	/** Main screen after login */
	public void buildBoardUi() {
		removeAll();
		setLayout(new BorderLayout());
		boardCanvas = new BoardCanvas(this, 0);
		boardCanvas.setBackground(Color.white);
		BoardListener listener = new BoardListener();
		boardCanvas.addMouseListener(listener);
		boardCanvas.addMouseMotionListener(listener.motion);
		boardCanvas.addKeyListener(listener.keys);
		add(boardCanvas, "Center");

		listPanel = new Panel(new GridLayout(2, 1));
		userList = new List();
		roomList = new List();
		roomList.addActionListener(this);
		userList.addActionListener(this);
		listPanel.add(userList);
		listPanel.add(roomList);
		add(listPanel, "East");
		listPanel.setVisible(!hideLists);

		chatPanel = new Panel(new BorderLayout());
		Panel top = new Panel(new BorderLayout());
		statusLine = new Label("");
		viewButton = new Button(getString(176));
		viewButton.addActionListener(this);
		loadingIndicator = new StatusLamp();
		loadingIndicator.setPreferredSize(new Dimension(12, 30));
		top.add(loadingIndicator, "West");
		top.add(statusLine, "Center");
		top.add(viewButton, "East");
		chatPanel.add(top, "North");
		chatArea = newChatArea("");
		chatPanel.add(chatArea, "Center");
		commandField = new TextField();
		commandField.addActionListener(this);
		chatPanel.add(commandField, "South");
		add(chatPanel, "South");

		buildMenuBar();
		screenState = 2;
		relayout();
		boardCanvas.requestFocus();
	}

	private TextArea newChatArea(String text) {
		TextArea area = new TextArea(text, 6, 60, chatWrap ? TextArea.SCROLLBARS_VERTICAL_ONLY : TextArea.SCROLLBARS_BOTH);
		area.setEditable(false);
		return area;
	}

	public void setChatWrap(boolean wrap) {
		if (wrap == chatWrap || chatArea == null) {
			chatWrap = wrap;
			return;
		}
		chatWrap = wrap;
		TextArea old = chatArea;
		chatArea = newChatArea(old.getText());
		chatPanel.remove(old);
		chatPanel.add(chatArea, "Center");
		chatPanel.validate();
	}

	public void setOption1State(boolean on) {
		scrollFix = on;
	}

	/** Shows (true) or hides the user and room lists */
	public void setHideMode(boolean shown) {
		hideLists = !shown;
		if (listPanel != null) {
			listPanel.setVisible(shown);
			relayout();
		}
		if (listsItem != null)
			listsItem.setState(shown);
	}

	public int zoomState() {
		return zoomMode;
	}

	public void relayoutBoard() {
		validate();
		repaintBoard();
	}

	public void layoutBoard(int w, int h) {
		relayoutBoard();
	}

	private void relayout() {
		laidOutSize = getPreferredBoardSize();
		invalidate();
		if (mainFrame != null && applet.frame == mainFrame)
			applet.rebuildFrame();
		else
			validate();
	}

	/* CONNECTION */

	/** Sends a typed line: local commands are handled here, the rest goes to the server */
	public void sendCommand(String text) {
		if (text.length() == 0)
			return;
		String[] word = text.trim().split(" +", 2);
		String cmd = word[0].toLowerCase();
		String arg = word.length > 1 ? word[1] : "";
		if (cmd.equals("/zoom")) {
			if (arg.equals("fast"))
				zoomMode = 0;
			else if (arg.equals("fine"))
				zoomMode = 1;
			else {
				appendChat(getString(101));
				appendChat(getString(99 + zoomMode));
				return;
			}
			appendChat(getString(102 + zoomMode));
			repaintBoard();
		} else if (cmd.equals("/debug")) {
			debugMode = !debugMode;
			appendChat(getString(debugMode ? 105 : 106));
		} else if (cmd.equals("/wrap")) {
			setChatWrap(!chatWrap);
			if (optionItems[0] != null)
				optionItems[0].setState(chatWrap);
			appendChat(getString(chatWrap ? 82 : 81));
			sendOptions();
		} else if (cmd.equals("/whisper")) {
			whisperNick = arg.length() > 0 ? arg : null;
			if (whisperNick == null)
				appendChat(getString(85));
			else
				sendMessage(86, whisperNick);
		} else if (cmd.equals("/query") && arg.length() > 0) {
			queryFrame(arg);
		} else if (whisperNick != null && !text.startsWith("/")) {
			sendLine("/msg " + whisperNick + " " + text);
		} else
			sendLine(text);
	}

	/** Sends a line to the server as a chat packet */
	void sendLine(String text) {
		byte[] bytes = text.getBytes();
		byte[] packet = new byte[bytes.length + 9];
		packet[3] = (byte) 0xA0;
		packet[6] = (byte) ((bytes.length + 1) >> 8);
		packet[7] = (byte) (bytes.length + 1);
		System.arraycopy(bytes, 0, packet, 8, bytes.length);
		try {
			loginConnection.sendPacket(packet);
		} catch (Exception e) {
			printError("send: " + e);
		}
	}

	/** Closes the connection and ends the threads */
	public void disconnectAll() {
		unloadGame();
		if (sideGame != null) {
			sideGame.endLife2();
			sideGame = null;
		}
		closeConnection();
		for (Enumeration e = queryFrames.elements(); e.hasMoreElements();)
			((Frame) e.nextElement()).dispose();
		queryFrames.clear();
		applet.onStop();
	}

	private void closeConnection() {
		if (loginConnection != null)
			loginConnection.shutdown();
		loginConnection = null;
	}

	/** Logs in again with the last nick and password */
	void reconnect() {
		unloadGame();
		closeConnection();
		if (loginMessage == null)
			loginMessage = new Label();
		appendChat(login(lastNick, lastPassword) ? "" : "# " + loginMessage.getText() + "\n");
	}

	/* OPTIONS */

	/** Option bits in the order of token 0x1D */
	private boolean optionBit(int i) {
		ServerInterface c = loginConnection;
		switch (i) {
		case 0: return chatWrap;
		case 1: return scrollFix;
		case 2: return c != null && c.echoEnabled;
		case 3: return showNewFlag;
		case 4: return c != null && c.commandFilter;
		case 5: return soundOption;
		case 6: return c != null && c.timestamps;
		default: return c != null && !c.soundEnabled;
		}
	}

	/** Sets the menu check boxes from the option flags */
	public void syncOptionStates() {
		for (int i = 0; i < 8; i++)
			if (optionItems[i] != null)
				optionItems[i].setState(i == 7 ? !optionBit(i) : optionBit(i));
		refreshLists();
	}

	/** Sends the option bits of the check boxes to the server, which answers with token 0x1D */
	void sendOptions() {
		int bits = 0;
		for (int i = 0; i < 8; i++) {
			boolean on = optionItems[i] == null ? optionBit(i) : optionItems[i].getState();
			if (i == 7 ? !on : on)
				bits |= 1 << i;
		}
		sendLine("/option " + bits);
	}

	/* MENUS */

	private MenuItem item(Menu menu, int text, String action) {
		MenuItem item = new MenuItem(getString(text));
		item.setActionCommand(action);
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	private CheckboxMenuItem check(Menu menu, int text) {
		CheckboxMenuItem item = new CheckboxMenuItem(getString(text));
		item.addItemListener(this);
		menu.add(item);
		return item;
	}

	void buildMenuBar() {
		menuBar = new MenuBar();
		Menu commands = new Menu(getString(7));
		item(commands, 8, "who");
		item(commands, 9, "room who");
		item(commands, 10, "where");
		item(commands, 11, "/raum 0");
		item(commands, 12, "rooms");
		item(commands, 13, "nick");
		item(commands, 14, "goto");
		Menu status = new Menu(getString(15));
		item(status, 16, "/status");
		item(status, 17, "/status " + getString(109));
		item(status, 18, "/status " + getString(110));
		item(status, 19, "/status " + getString(111));
		item(status, 20, "status");
		commands.add(status);
		item(commands, 21, "passwd");
		item(commands, 89, "register");
		item(commands, 22, "/serverstatus");
		item(commands, 23, "memory");
		item(commands, 24, "clear");
		menuBar.add(commands);

		Menu options = new Menu(getString(25));
		int[] optionTexts = { 26, 27, 135, 136, 137, 164, 173, 177 };
		for (int i = 0; i < 8; i++)
			optionItems[i] = check(options, optionTexts[i]);
		autoQueryItem = check(options, 168);
		item(options, 138, "reconnect");
		Menu resolution = new Menu(getString(139));
		smallBoardItem = check(resolution, 140);
		largeBoardItem = check(resolution, 141);
		smallBoardItem.setState(boardSize == 0);
		largeBoardItem.setState(boardSize == 1);
		options.add(resolution);
		menuBar.add(options);

		Menu game = new Menu(getString(28));
		item(game, 29, "/join");
		item(game, 30, "/start");
		item(game, 31, "/cont");
		item(game, 32, "kick");
		item(game, 33, "rejoin");
		item(game, 34, "/resume");
		item(game, 35, "/reset");
		item(game, 133, "/undoreset");
		item(game, 36, "/resync");
		menuBar.add(game);

		Menu single = new Menu(getString(37));
		for (int i = 0; i < gameIds.length; i++)
			if (gameIds[i] >= FIRST_SINGLE_GAME) {
				MenuItem entry = new MenuItem(gameClasses[i]);
				entry.setActionCommand("single " + gameIds[i]);
				entry.addActionListener(this);
				single.add(entry);
			}
		menuBar.add(single);

		Menu view = new Menu(getString(38));
		item(view, 39, "view game");
		item(view, 40, "view single");
		Menu management = new Menu(getString(41));
		item(management, 42, "view lobby");
		listsItem = check(management, 43);
		listsItem.setState(!hideLists);
		view.add(management);
		item(view, 44, "/raum 0");
		menuBar.add(view);
		syncOptionStates();
		if (mainFrame != null)
			mainFrame.setMenuBar(menuBar);
	}

	/** Puts the menu of the game shown into the menu bar */
	private void updateGameMenu() {
		if (menuBar == null)
			return;
		if (gameMenu != null)
			menuBar.remove(gameMenu);
		GamePanel shown = shownGame();
		gameMenu = shown == null ? null : shown.getMenu();
		if (gameMenu != null)
			menuBar.add(gameMenu);
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == loginButton || source == loginPasswordField || source == loginNickField) {
			login(loginNickField.getText().trim(), loginPasswordField.getText());
		} else if (source == commandField) {
			String text = commandField.getText();
			commandField.setText("");
			sendCommand(text);
		} else if (source == viewButton) {
			showView(showLobby ? "view game" : "view lobby");
		} else if (source == roomList) {
			sendCommand("/raum " + roomList.getSelectedItem().trim().split(" ")[0]);
		} else if (source == userList) {
			queryFrame(userList.getSelectedItem().split(" ")[0]);
		} else
			menuAction(e.getActionCommand());
	}

	void menuAction(String action) {
		if (action.startsWith("/"))
			sendCommand(action);
		else if (action.equals("who"))
			User.printAllUsers(this);
		else if (action.equals("room who"))
			User.printUsersInRoom(this, currentRoom);
		else if (action.equals("where"))
			sendMessage(83, "" + currentRoom, roomName(currentRoom));
		else if (action.equals("rooms"))
			Room.printRoomList(this);
		else if (action.equals("memory")) {
			Runtime.getRuntime().gc();
			appendChat("* " + Runtime.getRuntime().freeMemory() / 1024 + " KB\n");
		} else if (action.equals("clear"))
			chatArea.setText("");
		else if (action.equals("reconnect"))
			reconnect();
		else if (action.startsWith("single "))
			leaveGame(Integer.parseInt(action.substring(7)), 0);
		else if (action.startsWith("view "))
			showView(action);
		else if (action.equals("nick"))
			new InputDialog(this, 13, new int[] { 115 }, "/nick %1", 0, 0);
		else if (action.equals("goto"))
			new InputDialog(this, 14, new int[] { 112 }, "/raum %1", 0, 0);
		else if (action.equals("status"))
			new InputDialog(this, 20, new int[] { 15 }, "/status %1", 0, 0);
		else if (action.equals("kick"))
			new InputDialog(this, 32, new int[] { 114 }, "/kick %1", 0, 0);
		else if (action.equals("rejoin"))
			new InputDialog(this, 33, new int[] { 113 }, "/rejoin %1", 0, 0);
		else if (action.equals("passwd"))
			openDialog(95, 94, new int[] { 96, 97, 98 }, "/passwd %1 %2", 2, 107);
		else if (action.equals("register")) {
			InputDialog dialog = openDialog(89, 87, new int[] { 90, 91, 92, 93 }, "/register %2 %4", 2, 108);
			if (dialog != null) {
				dialog.fields[0].setText(playerList.findById(localId).nick);
				dialog.fields[0].setEditable(false);
			}
		}
	}

	/** Opens a dialog unless one with that title is open already (then prints busy and gives null) */
	private InputDialog openDialog(int title, int busy, int[] labels, String command, int repeat, int mismatch) {
		if (openDialogs.get(getString(title)) != null) {
			appendChat(getString(busy));
			return null;
		}
		InputDialog dialog = new InputDialog(this, title, labels, command, repeat, mismatch);
		openDialogs.put(getString(title), dialog);
		return dialog;
	}

	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		if (source == autoQueryItem)
			autoQuery = autoQueryItem.getState();
		else if (source == listsItem)
			setHideMode(listsItem.getState());
		else if (source == smallBoardItem || source == largeBoardItem) {
			boardSize = source == largeBoardItem ? 1 : 0;
			smallBoardItem.setState(boardSize == 0);
			largeBoardItem.setState(boardSize == 1);
			relayout();
			repaintBoard();
		} else
			sendOptions();
	}

	/* VIEWS */

	void showView(String view) {
		GamePanel before = shownGame();
		sideGameActive = view.equals("view single") && sideGame != null;
		showLobby = view.equals("view lobby") || (!sideGameActive && gameHandler == null);
		viewChanged(before);
	}

	GamePanel shownGame() {
		if (sideGameActive && sideGame != null)
			return sideGame;
		return showLobby ? null : gameHandler;
	}

	/** Tells the games that were hidden or shown, and fits the board to the game shown */
	private void viewChanged(GamePanel before) {
		GamePanel shown = shownGame();
		if (viewButton != null)
			viewButton.setLabel(getString(shown == null ? 134 : 176));
		if (before != shown) {
			if (before != null)
				before.onExit();
			if (shown != null)
				shown.onEnter();
			updateGameMenu();
		}
		if (boardCanvas != null && !getPreferredBoardSize().equals(laidOutSize))
			relayout();
		repaintBoard();
	}

	public Dimension getPreferredBoardSize() {
		GamePanel shown = shownGame();
		if (shown == null)
			return new Dimension(600, 340);
		return new Dimension(shown.getPreferredHeight(), shown.getPreferredWidth());
	}

	/* GAMES */

	static String gameClassName(int id) {
		for (int i = 0; i < gameIds.length; i++)
			if (gameIds[i] == id)
				return gameClasses[i];
		return null;
	}

	static int gameIdOf(String className) {
		if (className.endsWith("lc"))
			className = className.substring(0, className.length() - 2);
		for (int i = 0; i < gameIds.length; i++)
			if (gameClasses[i].equals(className))
				return gameIds[i];
		return -1;
	}

	/**
	 * Switches to the game of the current room (0 = none: back to the lobby board). A single
	 * player game id starts that game beside the room's game, or starts it anew.
	 */
	public void leaveGame(int gameId, int mode) {
		if (gameId >= FIRST_SINGLE_GAME) {
			if (sideGame != null && sideGame.getGameId() == gameId && sideGameRestarts) {
				sideGame.restart();
				showView("view single");
				return;
			}
		} else if (gameId != 0 && gameId == loadingGameId)
			return;
		else {
			unloadGame();
			loadingGameId = 0;
		}
		String name = gameClassName(gameId);
		if (name == null) {
			if (gameId != 0)
				appendChat("# Spieleklasse nicht gefunden (" + gameId + ")\n");
			showView(sideGameActive ? "view single" : "view lobby");
			return;
		}
		appendChat(getString(2));
		if (gameId < FIRST_SINGLE_GAME)
			loadingGameId = gameId;
		new WorkerThread(this, name, mode).start();
	}

	/** Takes a game loaded by WorkerThread */
	public void setGameHandler(GamePanel game, int mode) {
		if (game == null) {
			loadingGameId = 0;
			return;
		}
		int id = gameIdOf(game.getClass().getName());
		game.gameId = id;
		game.setApp(this);
		boolean restarts = game.getDefaultValue() == 1;
		GamePanel before = shownGame();
		if (id >= FIRST_SINGLE_GAME) {
			if (sideGame != null) {
				if (before == sideGame)
					before = null;
				sideGame.endLife2();
			}
			sideGame = game;
			sideGameActive = true;
			sideGameRestarts = restarts;
		} else {
			if (id != loadingGameId) {
				game.endLife2();
				return;
			}
			unloadGame();
			before = shownGame();
			game.setImageNames(roomNames, ownSeat, seatCount);
			gameHandler = game;
			loadingGameId = 0;
			sideGameActive = false;
			showLobby = false;
		}
		viewChanged(before);
	}

	/** Ends the room's game, if one is loaded */
	void unloadGame() {
		GamePanel game = gameHandler;
		if (game == null)
			return;
		GamePanel before = shownGame();
		synchronized (gameLock) {
			gameHandler = null;
		}
		showLobby = true;
		if (before == game) {
			game.onExit();
			before = null;
		}
		game.endLife2();
		viewChanged(before);
	}

	public void setRoomState(String[] names, int seat, int count) {
		roomNames = names;
		ownSeat = seat;
		seatCount = count;
		toGame(game -> game.setImageNames(names, seat, count));
	}

	/** Hands a call to the room's game, if one is loaded, under the lock that unloadGame takes */
	private void toGame(Consumer<GamePanel> call) {
		synchronized (gameLock) {
			if (gameHandler != null)
				call.accept(gameHandler);
		}
	}

	public void onGameData(int code, byte[] data, int len) {
		toGame(game -> game.onMessage(code, data, len));
	}

	/** Game started */
	public void sendStandardB() {
		toGame(GamePanel::onStart);
	}

	/** New game or round from a clean board */
	public void sendStandardC() {
		toGame(GamePanel::onPause);
	}

	/** Interrupted game continues */
	public void sendStandardA() {
		toGame(GamePanel::onUpdate);
	}

	/** Game interrupted */
	public void sendStandardD() {
		toGame(GamePanel::onInit);
	}

	/** Back to no game: the seating is replayed */
	public void sendStandardE() {
		toGame(game -> {
			game.onResume();
			game.setImageNames(roomNames, ownSeat, seatCount);
		});
	}

	public void sendGameCommand(byte command) {
		toGame(game -> game.onRefresh(command));
	}

	/** A full snapshot of the room's game */
	public void sendBytes(byte[] data, int len) {
		toGame(game -> game.parsePacket(data, len));
	}

	/** Ends the current game before a room change */
	public void sendGameResign() {
		loadingGameId = 0;
		unloadGame();
	}

	/* USERS AND ROOMS */

	public void movePlayerRoom(User user) {
		refreshLists();
	}

	public void onPlayerLeft(User user) {
		if (user.nick.equals(whisperNick)) {
			whisperNick = null;
			appendChat(getString(85));
		}
	}

	/** The room with this number, or null while the room list is empty or lacks it */
	Room findRoom(int number) {
		return roomTree == null ? null : roomTree.findRoom(number);
	}

	String roomName(int number) {
		Room room = findRoom(number);
		return room == null ? getString(56) : room.name;
	}

	public void repaintBoard() {
		refreshLists();
		if (boardCanvas != null)
			boardCanvas.repaint();
	}

	/** What the lists show, and the lock for updating them */
	private String[] shownUsers = new String[0], shownRooms = new String[0];
	private final Object listLock = new Object();

	/** Rebuilds the user and room lists and the status line where they changed */
	private void refreshLists() {
		if (userList == null)
			return;
		String[] users, rooms;
		synchronized (rosterLock) {
			users = new String[playerCount > 0 ? playerCount : 0];
			int i = 0;
			for (User u = playerList; u != null && i < users.length; u = u.next)
				users[i++] = soundOption ? u.nick : u.nick + " (" + u.roomId + ") " + u.statusText;
			rooms = new String[roomCount > 0 ? roomCount : 0];
			i = 0;
			for (Room r = roomTree; r != null && i < rooms.length; r = r.next)
				rooms[i++] = r.number + " " + r.name + " ("
						+ (playerList == null ? 0 : r.countUsersInRoom(playerList)) + ")";
		}
		synchronized (listLock) {
			shownUsers = fillList(userList, users, shownUsers);
			shownRooms = fillList(roomList, rooms, shownRooms);
		}
		String status = translate(getString(165), "" + currentRoom, roomName(currentRoom), "" + playerCount, null);
		if (!status.equals(statusLine.getText()))
			statusLine.setText(status);
	}

	private String[] fillList(List list, String[] items, String[] shown) {
		if (java.util.Arrays.equals(items, shown))
			return shown;
		list.removeAll();
		for (int i = 0; i < items.length; i++)
			list.add(items[i]);
		return items;
	}

	/* WHISPERS AND QUERY WINDOWS */

	/** Shows a whisper "(*nick*) text" in a query window when Auto-Query is on */
	public boolean handleWhisper(String line) {
		int end = line.indexOf(line.charAt(1) + ")");
		if (!autoQuery || end < 2)
			return false;
		queryFrame(line.substring(2, end)).append(line + "\n");
		return true;
	}

	/** The text area of the query window for nick, opened if needed */
	TextArea queryFrame(final String nick) {
		Frame frame = (Frame) queryFrames.get(nick);
		if (frame == null) {
			frame = new Frame(nick);
			TextArea text = new TextArea(8, 40);
			text.setEditable(false);
			final TextField input = new TextField();
			input.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sendLine("/msg " + nick + " " + input.getText());
					input.setText("");
				}
			});
			frame.add(text, "Center");
			frame.add(input, "South");
			frame.addWindowListener(applet);
			frame.pack();
			queryFrames.put(nick, frame);
		}
		frame.show();
		return (TextArea) frame.getComponent(0);
	}

	/** Closes a query window */
	public void closeQueryFrame(WindowEvent event) {
		Frame frame = (Frame) event.getSource();
		queryFrames.remove(frame.getTitle());
		frame.dispose();
	}

	/* BOARD */

	public void paintBoard(int layer, Graphics g) {
		Dimension size = boardCanvas.getSize();
		if (size.width <= 0 || size.height <= 0)
			return;
		if (boardImage == null || boardImage.getWidth(null) != size.width || boardImage.getHeight(null) != size.height)
			boardImage = boardCanvas.createImage(size.width, size.height);
		Graphics bg = boardImage.getGraphics();
		bg.setColor(boardCanvas.getBackground());
		bg.fillRect(0, 0, size.width, size.height);
		GamePanel shown = shownGame();
		try {
			if (shown != null)
				shown.paintContent(bg, boardCanvas);
			else
				paintLobby(bg);
		} catch (Exception e) {
			printError("paint: " + e);
		}
		bg.dispose();
		g.drawImage(boardImage, 0, 0, null);
	}

	/** The lobby board: the welcome text, the games and the rooms of the game chosen */
	void paintLobby(Graphics g) {
		g.setColor(Color.black);
		g.setFont(new Font("SansSerif", Font.BOLD, 16));
		g.drawString(getString(45), 20, 30);
		g.setFont(new Font("SansSerif", Font.PLAIN, 12));
		g.drawString(getString(46) + playerCount + getString(47), 20, 60);
		g.drawString(getString(48), 20, 75);
		g.drawString(getString(49), 20, 105);
		g.drawString(getString(50), 20, 120);
		g.drawString(getString(59), 20, 135);
		synchronized (rosterLock) {
			Room rooms = roomTree;
			g.drawString(getString(51), 300, 20);
			for (int i = 0, n = 0; rooms != null && i < gameIds.length; i++)
				if (rooms.findOwned(gameIds[i]) != null) {
					n++;
					g.setColor(gameIds[i] == lobbySelection ? Color.blue : Color.black);
					g.drawString(gameClasses[i] + " (" + rooms.countOwned(gameIds[i]) + ")", 300 + n / 16 * 150, 20 + n % 16 * 15);
				}
			g.setColor(Color.black);
			int selection = Math.max(lobbySelection, 0);
			Room room = rooms == null || playerList == null ? null : rooms.findOwned(selection);
			if (room == null)
				g.drawString(getString(52), 20, 165);
			// each room is a box of getSeatCount() pixels: its line, then its seats two by two
			for (int y = 150; room != null && y < 340; y += room.getSeatCount(), room = room.findNextOwned(selection)) {
				String game = gameClassName(room.gameId);
				g.drawString(getString(53) + room.number + getString(54) + playerList.countInRoom(room.number) + "  "
						+ (game == null ? getString(55) : game), 20, y + 15);
				g.drawString(getString(58), 260, y + 15);
				String[] names = room.getUserNames(this);
				int seats = room.visibility == 0 ? room.maxUsers : room.getUserCount();
				for (int i = 0; i < seats && i < 16; i++)
					g.drawString(names[i].length() > 0 ? names[i] : getString(131), 30 + i % 2 * 110, y + 27 + i / 2 * 12);
			}
		}
	}

	/** A click on the lobby board: a game row selects its rooms, "Go!" enters a room */
	void lobbyClick(int x, int y) {
		synchronized (rosterLock) {
			if (roomTree == null)
				return;
			if (x >= 300) {
				int row = (x - 300) / 150 * 16 + (y - 8) / 15, n = 0;
				lobbySelection = -1;
				for (int i = 0; i < gameIds.length && row > 0; i++)
					if (roomTree.findOwned(gameIds[i]) != null && ++n == row)
						lobbySelection = gameIds[i];
			} else if (x >= 250 && y >= 150) {
				int selection = Math.max(lobbySelection, 0), top = 150;
				Room room = roomTree.findOwned(selection);
				for (; room != null && top + room.getSeatCount() <= y; room = room.findNextOwned(selection))
					top += room.getSeatCount();
				if (room != null && y < top + 20)
					sendCommand("/raum " + room.number);
			}
		}
		repaintBoard();
	}

	/** Forwards mouse and keys on the board to the game shown */
	class BoardListener extends MouseAdapter {
		MouseMotionAdapter motion = new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				GamePanel game = shownGame();
				if (game != null)
					game.onClick(e.getX(), e.getY(), e.getModifiers());
			}

			public void mouseDragged(MouseEvent e) {
				mouseMoved(e);
			}
		};

		KeyAdapter keys = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				GamePanel game = shownGame();
				if (game != null)
					game.onKeyPressed(e);
			}
		};

		public void mousePressed(MouseEvent e) {
			boardCanvas.requestFocus();
			GamePanel game = shownGame();
			if (game != null)
				game.onMouseMove(e.getX(), e.getY(), e.getModifiers());
			else
				lobbyClick(e.getX(), e.getY());
		}

		public void mouseReleased(MouseEvent e) {
			GamePanel game = shownGame();
			if (game != null)
				game.onMouseUp(e.getX(), e.getY(), e.getModifiers());
		}
	}
}
