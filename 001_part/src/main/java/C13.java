/*
 * Runs the client for a two-player board game played on a 10x10 grid of cells. It loads the piece
 * images and draws the board, the piece tray and the options screen into a 720x540 back buffer. It
 * turns mouse clicks into setup placements, moves, rescue choices and dialog answers, and sends
 * each as a numbered packet. Server data comes back through parsePacket (a full state) and
 * onMessage (single events). Both rewrite board2D, onBoardCounts, phase, turnPlayer and the clock
 * fields that drawBoard reads. getDefaultValue must run first, because it allocates the arrays
 * that every other method uses.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.MemoryImageSource;

class C13 extends GamePanel implements LayerPainter,
    WindowListener, MouseListener, MouseMotionListener, ActionListener,
    ComponentListener {

    /**
     * Number of pieces for each rank index 0..11 in a full setup. The twelve entries add up to 40,
     * which fills a player's four rows of ten cells. selectBaseCounts uses this table when the
     * mode bits (gameOptions & 3) are 0 or 2. In mode 0, loadArrangement treats a load as complete
     * only when 40 cells were filled.
     */
    static final int[] standardPieceCounts = 
        { 6, 1, 8, 5, 4, 4, 4, 3, 2, 1, 1, 1 };

    /**
     * Per-rank counts for mode 1. They add up to 8, which is the number loadArrangement needs
     * before it sets readyToStart in that mode. It is also the number of opponent cells read for
     * each side from the start-of-play message in onMessage.
     */
    static final int[] reducedPieceCounts =
        { 1, 1, 2, 1, 0, 0, 0, 0, 0, 1,  1, 1 };

    /**
     * Per-rank counts for mode 3. They add up to 20. The rescue code in mousePressed compares
     * on-board counts with this table directly, because rescues are only offered when the mode
     * bits equal 3.
     */
    static final int[] extendedPieceCounts =
        { 2, 1, 4, 2, 2, 2, 2, 1, 1, 1,  1, 1 };
    /**
     * Order in which a new selection is searched when the selected rank runs out during setup:
     * rank index 0 first, then 11 down to 9, then 1, then 8 down to 2. Each index 0..11 appears
     * once, so the search checks every rank before it leaves selectedPiece at 0.
     */
    static final int[] rankOrder =
        { 0,11,10, 9, 1, 8, 7, 6, 5, 4,  3, 2 };

    /**
     * Per-move allowance in seconds, indexed by (optionBits & 0x30) / 16. The options screen
     * writes clock values 0, 8 or 24. Both 0 and 8 give index 0 (4 seconds). 24 keeps 0x10 set and
     * gives index 1 (6 seconds). accepts spends this allowance before it starts taking time from
     * clockElapsed.
     */
    static final int[] clockSeconds = { 4, 6, 0, 0 };

    /**
     * Points at one of the three static count tables, as chosen by selectBaseCounts. Code that
     * needs counts it can change copies this table into handCounts and leaves the table itself
     * alone.
     */
    int[] pieceCounts;

    LayerCanvas board;
    /**
     * Progress of the 65-image load, set by onResize. The loading bar is drawn 398 * loadPercent /
     * 65 pixels wide, so a value of 13 draws a bar 80 pixels wide.
     */
    int loadPercent;

    /**
     * Everything is drawn here at the fixed 720x540 layout size and then stretched onto the
     * canvas. This is why the hard-coded coordinates in drawBoard and mousePressed hold at any
     * window size.
     */
    Image backBuffer;
    /**
     * The image set in use, chosen by updateImageSet from the six sets below. Indices follow the
     * load order in getDefaultValue: 0 is the board, 1..12 and 13..24 are the two sides' pieces,
     * 25..28 are extra piece tiles, 29..36 are the move arrows and 37..40 are the option-screen
     * marks. Loaded images 41..64 are only read when the flat sets are built.
     */
    Image[] pieceImages;
    Image[] plainImages;
    Image[] numberedImages;
    Image[] invertedImages;

    Image[] flatImages;
    Image[] flatNumberedImages;
    Image[] flatInvertedImages;

    /**
     * 0 selects the 30-pixel-wide tile sets and 1 selects the 40-pixel flat sets. Together with
     * imageStyle (0 plain, 1 numbered rising, 2 numbered falling) it forms the index 3 *
     * imageStyleSet + imageStyle, from 0 to 5. updateImageSet switches on that index and sendStyle
     * sends it.
     */
    int imageStyleSet;

    /**
     * Piece code (1..24) that a click on an empty own cell places during setup, or 0 when nothing
     * is selected. The rank is (selectedPiece - 1) % 12 and the side is (selectedPiece - 1) / 12.
     */
    int selectedPiece;
    int imageStyle;

    /**
     * Setup drag state. dragging is set when a press picks a piece from the tray or the board.
     * dragMoved is set once the pointer moves, or at once when a piece is lifted from the board.
     */
    boolean dragging;
    boolean dragMoved;
    /**
     * Holds a rank index while the tray is hit-tested, then a piece code while a drag runs. dragX
     * and dragY are in layout coordinates.
     */
    int dragPiece;
    int dragX;
    int dragY;
    /**
     * Board row and column of the piece chosen to move, -1 when none. targetRow and targetCol hold
     * the destination until the server confirms or rejects the move.
     */
    int selRow;
    int selCol;
    int targetRow;
    int targetCol;

    /**
     * 0 when this client has no seat. Otherwise 1 for the side stored in rows 0..3 with codes
     * 1..12, or 2 for rows 6..9 with codes 13..24. Screen mapping flips rows for everyone except
     * player 2 and flips columns for player 2, so each seated player sees their own rows at the
     * bottom.
     */
    int myPlayerIndex;
    /**
     * 0 shows the options screen and 1 is a running game. 2 is set when an end-of-game message
     * arrives. onInit may set 3, and parsePacket turns 3 back into 1 when the clock option is on.
     */
    int gameState;
    /**
     * Cell values are 0 for empty or a piece code. Codes 1..24 carry rank and side, and pieces
     * whose rank this client is not shown carry 25 + side. Cells holding 30 are neither drawn nor
     * counted. A cell index is row * 10 + col and goes on the wire as index + 1, so a byte of 0
     * can mean "no cell".
     */
    int[][] board2D;
    int[] fromCell;
    /**
     * From and to cells (1-based) of the last announced move. The combat handler and the phase 3
     * highlight read them.
     */
    int[] moveCells;
    /**
     * 1 is setup, 2 is movement and 3 shows a combat result. 50 means a rescue is being chosen
     * before a move is sent, and 51 means one is being chosen after a combat. Values above 10 come
     * from the onMessage handlers that set 11 or add 10.
     */
    int phase;
    /**
     * The side to move (1 or 2), or 0 when nobody is to move. moveKind is the result code of the
     * last combat, which onMessage's combat handler switches on.
     */
    int turnPlayer;
    int moveKind;

    int[] playerTimes;
    /**
     * Pieces still on the board for each rank. Entries 0..11 are player 1's and 12..23 are player
     * 2's, so (code - 1) indexes it directly for codes 1..24.
     */
    int[] onBoardCounts;
    /**
     * readyToStart is set once the hand is empty, or once a load fills the expected number of
     * cells, and it enables the Done button. awaitingReply blocks setup input until the server
     * answers.
     */
    boolean readyToStart;
    boolean awaitingReply;
    /**
     * Blocks new move clicks in phase 2 until the move is answered. It is cleared by the move,
     * error and draw-offer handlers.
     */
    boolean moveSent;
    /**
     * 1-based cells of the last plain move. The arrow is drawn from them, and lastFrom 0 hides the
     * arrow.
     */
    int lastFrom;
    int lastTo;
    /**
     * 0 means no dialog, 1 is the give-up question, 2 the draw question and 3 the answer to an
     * opponent's draw offer. The dialog title is texts[40 + dialogKind].
     */
    int dialogKind;
    /**
     * Player number that has a draw offer pending, or 0 when no offer is open.
     */
    int drawOfferer;
    /**
     * Bits 0..1 select the mode and its piece table, and bits 2..6 are the checkboxes drawn in
     * drawSidePanel. Bit 2 (value 4) also stops pieces being turned into side-only codes.
     */
    int gameOptions;
    /**
     * Player number passed with the end-of-game message. That handler uses it to pick the names
     * that fill the message.
     */
    int lastSender;

    /**
     * Pixel position and direction code (1..8) of the last-move arrow, filled in by computeArrow.
     * The arrow image drawn is pieceImages[28 + arrowDir].
     */
    int arrowX;
    int arrowY;
    int arrowDir;
    /**
     * Switches the tray numbers in play from pieces on the board to pieces captured, which is
     * total minus on board.
     */
    boolean mirrored;

    Menu gameMenu;
    PopupMenu popupMenu;
    /**
     * Static, so every instance of this class shares whether the board window was last left open.
     * getDefaultValue reopens the window when it is true.
     */
    static boolean windowVisible = false;
    Frame frame;
    Frame dialogFrame;
    TextField nameField;

    /**
     * Records which step an OK button press continues. 1..20 confirms loading slot n. 21..40
     * confirms overwriting save slot n - 20 and opens the name dialog. 41..60 saves the typed name
     * into slot n - 40. 0 means no dialog is pending.
     */
    int pendingAction;
    Button okButton;
    Button cancelButton;

    /**
     * True when the mode bits equal 2. In this mode every setup placement or removal is sent to
     * the server, and the board changes only when the answer comes back through onMessage.
     */
    boolean setupMode = false;

    /**
     * One entry per player. When bit 0x80 is set, the low seven bits hold a cell index that
     * drawBoard marks with an "x". Values whose low bits are 100 or more, such as 230 (0x80 | 102)
     * or 255, keep the bit but mark nothing.
     */
    int[] flagCell;
    /**
     * Pieces of each rank index still to be placed during setup.
     */
    int[] handCounts;

    /**
     * 1-based cell of a piece just rescued, shown with a caption until hideRescuedPiece runs on
     * the next move. pendingRescue marks that the move being built qualifies for a rescue.
     */
    int rescuedCell;
    boolean pendingRescue;

    /**
     * Names of the 20 saved-setup slots, null for an empty slot. The name-list message and
     * saveArrangement fill it.
     */
    String[] savedNames;

    /**
     * rescueSource is the rank index picked in the tray and rescueTarget is the 0-based cell for
     * the rescued piece; both are -1 until picked. sideFlip is 0 or 1. In the editor with bit 2
     * set it picks the side being placed; otherwise updateState sets it to this player's own side.
     */
    int rescueSource;
    int rescueTarget;
    int sideFlip;

    /**
     * slotItems[menu][slot]: menu 0 is gameMenu and menu 1 is the popup. Slots 0..19 are the Load
     * submenu and 20..39 the Save submenu. addMenuItems fills it and refreshMenuLabels relabels
     * it.
     */
    MenuItem [][] slotItems;
    Image bannerImage = null;
    PollingThread ticker = null;
    /**
     * Flips on every accepts call, which makes the phase 3 Ok label flash. opponentAsked replaces
     * that button with a two-line waiting caption.
     */
    boolean blink;
    boolean opponentAsked;

    /**
     * Translucent black tile laid over tray slots that are used up. Its width follows the tile set
     * (30 or 40) and is rebuilt in updateImageSet. lineImage is a checkered strip drawn across a
     * disabled option row.
     */
    Image highlightImage = null;
    Image checkerImage = null;
    Image lineImage = null;

    /**
     * Draws the options screen over the board even during a game. boardSize is the canvas size
     * used to scale the back buffer and the mouse coordinates, and it is refreshed on resize.
     */
    boolean showOverlay;
    Dimension boardSize;

    /**
     * True while the local setup editor is open. Most server-driven methods return early while it
     * is set, so they cannot wipe the board being edited.
     */
    boolean spectating;

    /**
     * Clock values in seconds. serverClock is the game clock, clockElapsed holds the two players'
     * clocks, clockRemaining the per-move allowance, and clockStamp the wall-clock second of the
     * last sync or tick. accepts and several packet handlers change them, always while holding
     * clockLock.
     */
    long serverClock, clockElapsed[] = new long[2], clockStamp;
    int clockRemaining[] = new int[2], optionBits;
    Object clockLock = new Object();

    /**
     * Points at one of the three language tables, as chosen by requestRepaint. All code reads
     * fixed indices, so the tables must stay aligned: an entry added to one needs an entry at the
     * same index in the other two.
     */
    String[] texts;
    String[] germanTexts = {
        "Gamehall: Stratego - Spielbrett",
        "Spieldaten werden geladen, bitte etwas Geduld...",
        "Aufbauphase",
        "Fertig",
        "Zugphase",
        "Kampfphase",
        "Spielfeld öffnen",

        "* Du darfst deine Figuren nur in den unteren 4 Reihen aufstellen\n",
        "* Da steht bereits eine Figur\n",
        "* Kein Spiel gestartet. (Menü Spiel -> Spiel starten)\n",
        "Laden",

        "Leerer Speicherplatz",
        "* Bei der Aufstellung ist ein Fehler\n",
        "* Diese Aufstellung ist nicht erlaubt, da du direkt von Anfang an keine Figur bewegen kannst\n",
        "Speichern",
        "* Felder ungültig\n",

        "* Auf dem Quellfeld steht keine Figur von dir\n",
        "* Du kannst keine eigene Figur angreifen\n",
        "* Bomben und Fahnen kann man nicht bewegen\n",
        "* Ziehen auf oder über einen See ist nicht erlaubt\n",
        "* Figuren dürfen nicht diagonal laufen und ausser dem Aufklärer nur ein Feld weit\n",

        "* Der Aufklärer kann nicht diagonal ziehen\n",
        "* Der Aufklärer kann keine Figur überspringen\n",
        "* Du darfst die Figur nur 5 mal hin- und herbewegen\n",
        "* Du kannst gerade kein Remise anbieten\n",
        "* %1 hat das Spiel gewonnen, da %2 keine Figur mehr bewegen kann!\n",

        "* %1 hat die gegnerische Fahne erobert und damit gewonnen!\n",
        "* Das Spiel ging unentschieden aus\n",
        "Stellung wirklich laden?",
        "Ja",
        "Nein",

        "Alte Stellung überschreiben?",
        "Ok",
        "Abbruch",
        "Name für die Stellung:",
        "* Du musst einen Namen für die Stellung angeben\n",

        "* Stellung %1 wurde geladen\n",
        "Geschlagen:",
        "Auf dem Feld:",
        "Aufg.",
        "Remis",

        "Wirklich aufgeben?",
        "Wirklich Remis anbieten?",
        "Dein Gegner bietet Remis an",
        "Willst du annehmen?",
        "Reset",

        "* %1 hat aufgegeben und damit hat %2 das Spiel gewonnen!\n",
        "* %1 und %2 haben sich auf Remise geeinigt\n",
        "* %1 bietet %2 ein Remise an\n",
        "* Remise-Angebot wurde abgelehnt\n",
        "Spieloptionen:",

        "* Dieser Zug würde die Mehrfeldregel verletzen. Du darfst nicht ein oder mehrere Figuren des Gegners ununterbrochen bedrohen ohne zu schlagen.\n",
        "Einsteigen",
        "* Diese Stellung passt nicht zum gewählten Spieltyp\n",
        "Spiel Starten",
        "Freie Stellung",

        "Ranking",
        "Offen spielen",
        "Zuschauer erlaubt",
        "Rangzahlen",
        "Nicht anzeigen",

        "Figuren",
        "Europäisch",
        "Amerikanisch",
        "Aufsteigend anzeigen (Feldmarschall=10, Standart)",
        "Absteigend anzeigen (Feldmarschall=1)",

        "OK",
        "Akzeptieren",
        "Ablehnen",
        "Warten auf Bestätigung des Mitspielers",
        "Warten auf die Einstellungen des Mitspielers",

        "Mitspielern Download der Partie erlauben",
        "Generellen Download der Partie erlauben",
        "* Captains dürfen nur entweder 1 oder 2 Felder ziehen\n",
        "* Captains dürfen nur 2 Felder ziehen, wenn das Feld dazwischen frei ist\n",
        "* Dies ist kein Zug, der eine Rettung erlaubt\n",

        "* Diese Figur hat schon einmal eine andere befreit\n",
        "* Die zu befreiende Figur ist nicht in deinem Vorrat\n",
        "* Ungültiges Feld für Befreiung\n",
        "* Aufklärer können keine Figuren befreien\n",
        " hat eine Figur befreit",

        "Befreien",
        "Nicht befreien",
        "Befreiung",
        "* Keine Fahne aufgestellt\n",
        "* Keine bewegliche Figur vorhanden\n",

        "* Kollision mit bereits gestellter Figur\n",
        "* Feld ist leer oder keine eigene Figur, Figuren entfernen unmöglich\n",
        "* Setzen einer zweiten Fahne nicht erlaubt\n",
        "* Ungültiges Feld oder ungültige Figur\n",
        "Du musst für die Befreiung eine Figur und ein Zielfeld auswählen!",

        "Warten auf Ok",
        "des Mitspielers",
        "Rot",
        "Blau",
        "* Das Spiel wurde ohne Wertung beendet, da seit 15 min kein Spieler mehr anwesend ist\n",

        "* %1 hat gewonnen, da %2 seit mehr als 15 min nicht gezogen hat oder nicht mehr im Spiel ist\n",
        "Fenster auf Originalgrösse",
        "Stellungseditor",
        "* Während du an einem Spiel teilnimmst, kann der Stellungseditor nicht aktiviert werden\n",
        "* Nur registrierte User können Stellungen speichern/laden\n",

        "Spiegeln",
        "Ende",
        "User- und Raumlisten",
        "anzeigen",
        "* Die Bronstein-Zeit des Spiels ist abgelaufen. Das Spiel endet unentschieden\n",

        "* Spieler %1 hat gewonnen, da Spieler %2's Uhr abgelaufen ist\n",
        "Ohne Uhr",
        "Bronstein: 30 Spiel /  8 Spieler / 4 Zug",
        "Bronstein: 50 Spiel / 12 Spieler / 6 Zug",
    };
    String[] englishTexts = {
        "Gamehall: Stratego - Game field",
        "Game data is loading, please wait...",
        "Deployment phase",
        "Done",
        "Movement phase",
        "Combat phase",
        "Open game field",

        "* You may only deploy your units in the lower 4 rows\n",
        "* A piece already stands there\n",
        "* No game started. (Menu Game -> Start)\n",
        "Load",

        "Empty",
        "* There is an error in your arrangement\n",
        "* This arrangement is not legal because none of your pieces can move.\n",
        "Save",
        "* Fields invalid\n",

        "* None of your pieces are on the source field\n",
        "* You can not attack your own pieces\n",
        "* Bombs and the flag are not movable\n",
        "* Move onto or over a sea is not allowed\n",
        "* Pieces may not move diagonally and except for the scout, can only move one field\n",

        "* A scout can not move diagonally\n",
        "* A scout can not jump over other pieces\n",
        "* You may not move a piece more than 5 times forward and back\n",
        "* You can offer a surrender only three times in a game\n",
        "* %1 won the game, because %2 can not move any pieces!\n",

        "* %1 has captured the opponent's flag and won the game!\n",
        "* The game is a draw.\n",
        "Really load arrangement?",
        "Yes",
        "No",

        "Overwrite old arrangement?",
        "Ok",
        "Cancel",
        "Name for this arrangement:",
        "* You must enter a name for the arrangement\n",

        "* Arrangement %1 was loaded\n",
        "Beaten:",
        "On the field:",
        "Give up",
        "Draw",

        "Really give up?",
        "Really offer a draw?",
        "Your opponent offers a draw",
        "Will you accept?",
        "Reset",

        "* %1 gave up and so %2 won the game!\n",
        "* %1 and %2 agreed on a draw\n",
        "* %1 offers %2 a draw\n",
        "* Offer was rejected\n",
        "Game options:",

        "* This move would violate the more-squares-rule. You may not continously chase one or more pieces of your opponent without beating one.\n",
        "Join",
        "* This setup does not match the choosen game type\n",
        "Start game",
        "Free arrangement",

        "Ranking",
        "Play open",
        "Watching for visitors allowed",
        "Rank numbers",
        "Dont show numbers",

        "Pieces",
        "European set",
        "American set",
        "Use increasing numbers (Marshall=10, default)",
        "Use decreasing numbers (Marshall=1)",

        "OK",
        "Accept",
        "Reject",
        "Waiting for ackn. of opponent",
        "Waiting for opponent to set options",

        "Participants may download this game",
        "Everyone may download this game",
        "* Captains may only move 1 or 2 fields\n",
        "* Captains may only move 2 fields if the field between is empty\n",
        "* This is no move which enables rescueing\n",

        "* This peace already rescued another piece\n",
        "* The piece you want to rescue is not in your graveyard\n",
        "* Invalid field for rescued piece\n",
        "* Scouts can not rescue pieces\n",
        " has rescued a piece",

        "Rescue",
        "Don't rescue",
        "Rescue",
        "* There is no flag in this setup\n",
        "* There is no movable piece\n",

        "* There is already a piece on this field\n",
        "* Field is empty or does not contain a piece you can remove\n",
        "* You can not set a second flag\n",
        "* Invalid field or invalid piece\n",
        "You have to choose a piece and a field for the rescue!",

        "Waiting for OK",
        "of opponent",
        "Red",
        "Blue",
        "* The game was ended and will not count because both players were missing for more than 15 minutes\n",

        "* %1 won the game because %2 did not make a move or was not in the game for more than 15 minutes\n",
        "Window to original size",
        "Setup editor",
        "* While you are participating a game, the setup editor can not be activated\n",
        "* Only registered users can load/save setups\n",

        "Mirror",
        "Quit",
        "Show user and room",
        "lists",
        "* The Bronstein clock of the game ended. The game is a draw\n",

        "* Player %1 wins because player %2 has run out of time\n",
        "No clock",
        "Bronstein: 30 Game /  8 Player / 4 Move",
        "Bronstein: 50 Game / 12 Player / 6 Move",
    };
    String[] dutchTexts = {
        "Gamehall: Stratego - Speelbord",
        "Spel wordt geladen, even geduld a.u.b...",
        "Opstelfase",
        "Klaar",
        "Speelfase",

        "Gevechtsfase",
        "Speelbord openen",
        "* Je mag je stukken alleen op de onderste vier rijen opstellen\n",
        "* Daar staat al een stuk\n",
        "* Geen spel gestart (menu Spel -> Starten)\n",

        "Openen",
        "Lege geheugenplaats",
        "* Er is een fout in de opstelling\n",
        "* Deze opstelling is niet toegestaan, want je kan in je eerste zet geen stuk zetten\n",
        "Opslaan",

        "* Velden ongeldig\n",
        "* Op het bronveld staat geen stuk van jou\n",
        "* Je kunt geen stukken van jezelf aanvallen\n",
        "* Je kunt bommen en vlaggen niet bewegen\n",
        "* Je kunt een stuk niet op of over een meer zetten\n",

        "* Stukken mogen niet diagonaal lopen, en behalve de verkenner allemaal maar een plaats\n",
        "* De verkenner kan niet diagonaal lopen\n",
        "* De verkenner kan niet over een stuk heen springen\n",
        "* Je mag een stuk niet meer dan 5 keer heen en weer zetten\n",
        "* Je kan maar een keer per beurt remise aanbieden\n",

        "* %1 heeft het spel gewonnen, omdat %2 geen zet meer kan doen!\n",
        "* %1 heeft de vijandelijke vlag veroverd en heeft dus gewonnen\n",
        "* Het spel is onbeslist geeindigd\n",
        "Wil je deze opstelling echt laden?",
        "Ja",
        "Nee",

        "Oude stelling overschrijven?",
        "Ok",
        "Annuleren",
        "Naam voor deze opstelling: ",
        "* Je moet een naam voor de opstelling geven\n",

        "* Opstelling %1 wordt geladen\n",
        "Geslagen:",
        "Op het veld:",
        "Aufg.",
        "Remise",

        "Echt opgeven?",
        "Echt remise aanbieden?",
        "De tegenstander biedt remise aan",
        "Wil je dat aannemen?",
        "Reset",

        "* %1 heeft het opgegeven, en dus heeft %2 het spel gewonnen!",
        "* %1 en %2 hebben tot remise besloten",
        "%1 biedt %2 remise aan\n",
        "* Het aanbod is geweigerd\n",
        "Wedstrijdopties:",
        "* Deze zet zou de meerveldenregel overtreden. Je mag niet continu een of meerdere stukken van je opponent bejagen zonder er een te kunnen slaan.\n",
        "Aanschuiven",
        "* This setup does not match the choosen game type\n",
        "Start wedstrijd",
        "Vrije instelling",

        "Rangorde",
        "Open spelen",
        "Toeschouwers toegestaan",
        "Rangnummers",
        "Verberg rangnummers",

        "Stukken",
        "Europese set",
        "Amerikaanse set",
        "Use increasing numbers (Marshall=10, default)",
        "Use decreasing numbers (Marshall=1)",

        "OK",
        "Accept",
        "Reject",
        "Waiting for ackn. of opponent",
        "Waiting for opponent to set options",

        "Participants may download this game",
        "Everyone may download this game",
        "* Captains may only move 1 or 2 fields\n",
        "* Captains may only move 2 fields if the field between is empty\n",
        "* This is no move which enables rescueing\n",

        "* This peace already rescued another piece\n",
        "* The piece you want to rescue is not in your graveyard\n",
        "* Invalid field for rescued piece\n",
        "* Scouts can not rescue pieces\n",
        " has rescued a piece",

        "Rescue",
        "Don't rescue",
        "Rescue",
        "* There is no flag in this setup\n",
        "* There is no movable piece\n",

        "* There is already a piece on this field\n",
        "* Field is empty or does not contain a piece you can remove\n",
        "* You can not set a second flag\n",
        "* Invalid field or invalid piece\n",
        "You have to choose a piece and a field for the rescue!",

        "Waiting for OK",
        "of opponent",
        "Red",
        "Blue",
        "* The game was ended and will not count because both players were missing for more than 15 minutes\n",


        "* %1 won the game because %2 did not make a move or was not in the game for more than 15 minutes\n",
        "Window to original size",
        "Setup editor",
        "* While you are participating a game, the setup editor can not be activated\n",
        "* Only registered users can load/save setups\n",

        "Mirror",
        "Quit",
        "Show user and room",
        "lists",
        "* The Bronstein clock of the game ended. The game is a draw\n",

        "* Player %1 wins because player %2 has run out of time\n",
        "No clock",
        "Bronstein: 30 Game /  8 Player / 4 Move",
        "Bronstein: 50 Game / 12 Player / 6 Move",
    };

    /**
     * Puts the board, hand counts and every per-game flag back to a fresh setup state for the
     * current mode. It returns at once while the editor is open, so the edited board survives. It
     * reads the arrays allocated in getDefaultValue, so it cannot run before that.
     */
    private void resetBoardState() {
        if (spectating) return;
        // Value 8 ticks the checkbox next to texts[58] and clears the mode bits. selectBaseCounts
        // below therefore picks the 40-piece standard table.
        gameOptions = 8;
        selectBaseCounts();
        int row;
        for (row = 0; row < 10; row++) {
            int col;
            for (col = 0; col < 10; col++) {
                board2D[row][col] = 0;
            }
        }
        for (row = 0; row < 2; row++) {
            fromCell[row] = 0;
            moveCells[row] = 0;
        }
        int idx;
        // Hand and on-board counts both start from the full table; idx + 12 is player 2's half of
        // onBoardCounts.
        for (idx = 0; idx < 12; idx++) {
            handCounts[idx] = pieceCounts[idx];
            onBoardCounts[idx] = pieceCounts[idx];
            onBoardCounts[idx + 12] = pieceCounts[idx];
        }
        dragging = false;
        dragMoved = false;
        readyToStart = false;
        awaitingReply = false;
        moveSent = false;
        // -1 means no cell is chosen. drawBoard and the move clicks in mousePressed test for
        // exactly -1.
        selRow = -1;
        selCol = -1;
        targetRow = -1;
        targetCol = -1;
        lastFrom = 0;
        lastTo = 0;
        selectedPiece = 0;
        lastSender = 0;
        dialogKind = 0;
        turnPlayer = 0;
        opponentAsked = false;
        showOverlay = false;
        setupMode = false;
        optionBits = 128;
        flagCell[0] = 0;
        flagCell[1] = 0;
        rescuedCell = 0;
        pendingRescue = false;
        // With both rescue fields back at -1, the rescue button refuses to send until a new rank
        // and a new cell are chosen.
        rescueSource = -1;
        rescueTarget = -1;
    }

    /** Default constructor. */
    public C13() {
    }

    /**
     * Builds the whole client. It allocates the arrays, resets the state, picks the text table and
     * menus, starts the image loads, then builds the window and starts the ticker. The order
     * matters: resetBoardState needs the arrays, and requestRepaint must run before the Frame,
     * whose title is texts[0] and which receives the popup menu.
     */
    public int getDefaultValue() {
        sideFlip = 0;
        spectating = false;
        board2D = new int[10][10];
        fromCell = new int[2];
        moveCells = new int[2];
        playerTimes = new int[2];
        handCounts = new int[12];
        onBoardCounts = new int[24];
        savedNames = new String[20];
        slotItems = new MenuItem[2][40];
        flagCell = new int[2];
        mirrored = false;
        imageStyle = 1;
        imageStyleSet = 0;
        resetBoardState();
        // Sets texts and builds gameMenu and popupMenu. The frame code below needs both.
        requestRepaint(getCurrentIndex());
        // The last argument is the id that setImages switches on: 2 for this banner and 1 for the
        // 65 images below. That 65 is also the total behind the loading bar.
        startLoadingWithPrefix("stratego/",
                new String[] {
                    "banner.jpg"
                }, 1, 2);
        startLoadingWithPrefix("stratego/",
                new String[] {
                    "feld4.jpg",
                    "r1.jpg",
                    "r2.jpg",
                    "r3.jpg",
                    "r4.jpg",

                    "r5.jpg",
                    "r6.jpg",
                    "r7.jpg",
                    "r8.jpg",
                    "r9.jpg",

                    "r10.jpg",
                    "r11.jpg",
                    "r12.jpg",
                    "b1.jpg",
                    "b2.jpg",

                    "b3.jpg",
                    "b4.jpg",
                    "b5.jpg",
                    "b6.jpg",
                    "b7.jpg",

                    "b8.jpg",
                    "b9.jpg",
                    "b10.jpg",
                    "b11.jpg",
                    "b12.jpg",
                    "red.jpg",
                    "black.jpg",

                    "r13.jpg",
                    "b13.jpg",
                    "pfeil1.gif",
                    "pfeil2.gif",

                    "pfeil3.gif",
                    "pfeil4.gif",
                    "pfeil5.gif",
                    "pfeil6.gif",
                    "pfeil7.gif",

                    "pfeil8.gif",
                    "aw-box.gif",
                    "aw-kreis.gif",
                    "aw-boxu.gif",
                    "aw-kreisu.gif",

                    "afbombneu.gif",
                    "afsneu.gif",
                    "af2neu.gif",
                    "af3neu.gif",
                    "af4neu.gif",
                    "af5neu.gif",
                    "af6neu.gif",
                    "af7neu.gif",
                    "af8neu.gif",
                    "af9neu.gif",
                    "af10neu.gif",

                    "afflagneu.gif",
                    "afbombnb.gif",
                    "afsnb.gif",
                    "af2nb.gif",
                    "af3nb.gif",

                    "af4nb.gif",
                    "af5nb.gif",
                    "af6nb.gif",
                    "af7nb.gif",
                    "af8nb.gif",

                    "af9nb.gif",
                    "af10nb.gif",
                    "afflagnb.gif",
                }, 65, 1);
        board = new LayerCanvas(this, 1);
        frame = new Frame(texts[0]);
        frame.addWindowListener(this);
        frame.addComponentListener(this);
        frame.setLayout(new BorderLayout());
        Container ctnPanel = new Panel();
        ctnPanel.setLayout(new BorderLayout());
        ctnPanel.add(board, "Center");
        frame.add(ctnPanel, "Center");
        frame.setLocation(55, 25);
        ctnPanel.validate();
        // The canvas sends its mouse events here in canvas pixels. The handlers convert them to
        // layout coordinates with scaleX and scaleY.
        board.addMouseListener(this);
        board.addMouseMotionListener(this);
		if (popupMenu != null) {
			frame.add(popupMenu);
		}
        frame.validate();
        // pack makes the frame displayable, and AWT's createImage returns null for a component
        // that is not displayable yet, so the back buffer is created afterwards. paintLayer draws
        // nothing while backBuffer is null. boardSize is also read after pack, so it holds the
        // laid-out size.
        frame.pack();
        boardSize = board.getSize();
        backBuffer = frame.createImage(720, 540);
        // checkerImage is a 400x300 black tile at alpha 170. lineImage is a 250x18 checkerboard of
        // opaque and fully transparent pixels.
        checkerImage = createPatternImage(400, 300, 170, false);
        lineImage = createPatternImage(250, 18, 0, true);
        if (windowVisible) {
            frame.show();
            frame.toFront();
            frame.requestFocus();
        }
        // The ticker is stopped and dropped in endLife2.
        ticker = new PollingThread(this, 1, 100);
        ticker.start();
        return 0;
    }

    public Dimension getSize(int type) {
        return new Dimension(720, 540);
    }

    public void repaint() {
        if (board != null) {
            board.repaint();
        }
        super.repaint();
    }

    /**
     * Clock tick. It takes the whole seconds passed since clockStamp and moves the stamp forward
     * by that amount, so calls within the same second change nothing. Both clocks only run while a
     * game exists and a side is to move. The method returns true after toggling blink.
     */
    public boolean accepts(int timerId, int arg) {
        int mover = turnPlayer;
        if (gameState != 0 && mover > 0) {
            synchronized (clockLock) {
                long passed = System.currentTimeMillis() / 1000 - clockStamp;
                if (passed != 0) {
                    clockStamp += passed;
                    serverClock -= passed;
                    // In the movement phase the mover spends clockRemaining first, and any overrun
                    // comes off clockElapsed. Example: 1 second left and 3 seconds passed gives
                    // clockRemaining -2, so clockElapsed drops by 2 and clockRemaining is set to
                    // 0.
                    if (phase == 2) {
                        int idx = mover - 1;
                        this.clockRemaining[idx] = (int) (this.clockRemaining[idx] - passed);
                        if (this.clockRemaining[idx] < 0) {
                            clockElapsed[idx] += this.clockRemaining[idx];
                            this.clockRemaining[idx] = 0;
                        }
                    }
                    repaint();
                }
            }
        }
        // blink toggles on every call, even with no game running, so the phase 3 Ok label keeps
        // flashing.
        blink = !blink;
        return true;
    }

    public void onRefresh(int resId) {
        System.out.println("Res-Update");
        // An update to resource 1 hides the board window.
        if (resId == 1) {
            frame.setVisible(false);
        }
    }

    /**
     * Renders the full layout into the back buffer, then draws it scaled to the current canvas
     * size.
     */
    public void paintLayer(int layerId, Graphics gr) {
        if (backBuffer == null) {
            return;
        }
        Graphics gbb = backBuffer.getGraphics();
        drawBoard(gbb, board);
        gbb.dispose();
        gr.drawImage(backBuffer, 0, 0, boardSize.width, boardSize.height, board);
    }

    /**
     * Paints one frame in 720x540 layout coordinates: pieces, coordinate labels, tray and counts,
     * names and clocks, the controls for the current phase, any dialog, then the options screen.
     * Board cells are 51x52 pixels, with outlines from (5, 5) and tiles from (16, 7). The tray
     * spans x 570..705 from y 190.
     */
    public void drawBoard(Graphics g, Canvas c) {
        // Until setImages has built the sets, only the loading text and progress bar are drawn.
        if (pieceImages == null) {
            g.setColor(Color.black);
            g.fillRect(0, 0, 720, 540);
            g.setColor(Color.white);
            g.drawString(texts[1], 20, 20);
            int fillWidth = Math.round( 398.0f * loadPercent / 65 );
            g.setColor(new Color(100, 100, 200));
            g.fillRect(101, 301, fillWidth, 19);
            g.setColor(Color.white);
            g.drawRect(100, 300, 400, 20);
            return;
        }
        g.setColor(Color.black);
        g.fillRect(0, 0, 720, 540);
        g.drawImage(pieceImages[0], 0, -1, c);
        int row;
        for (row = 0; row < 10; row++) {
            int rowLabel;
            // Row numbers count from the viewer's side: player 2 sees board row 0 at the top and
            // everyone else sees row 9 at the top. The same loop variable also places the column
            // letters, flipped the opposite way.
            if (myPlayerIndex == 2) {
                rowLabel = row;
            }
            else {
                rowLabel = 9 - row;
            }
            GamePanel.drawOutlinedText(g, (rowLabel + 1) + "", 525, 39 + row * 52, 1, 1, Color.gray.darker(), Color.white);
            int colLabel;
            if (myPlayerIndex == 2) {
                colLabel = 9 - row;
            }
            else {
                colLabel = row;
            }
            // column letters skip 'J'
            if (colLabel == 9) {
                colLabel++;
            }
            GamePanel.drawOutlinedText(g, (char) (colLabel + 65) + "", 29 + row * 51, 538, 1, 1, Color.gray.darker(), Color.white);
        }
        int xOffs1 = 0;
        int xOffs2 = 0;
        // The flat tiles are 40 pixels wide instead of 30, so they are shifted 5 pixels left and
        // their count text 3 pixels right.
        if (imageStyleSet > 0) {
            xOffs1 = -5;
            xOffs2 = 3;
        }
        for (row = 0; row < 10; row++) {
            int col;
            for (col = 0; col < 10; col++) {
                int pc;
                // Maps a screen cell to a board cell the same way boardIndexAt does: player 2
                // flips columns, and everyone else flips rows.
                if (myPlayerIndex != 2) {
                    pc = board2D[9 - row][col];
                }
                else {
                    pc = board2D[row][9 - col];
                }
                if (pc != 0 && pc != 30) {
                    // In mode 3 with the classic tiles, codes 4 and 16 (rank index 3) use images
                    // 27 and 28 instead. (pc - 1) / 12 gives 0 for code 4 and 1 for code 16.
                    if ((gameOptions & 3) == 3 && (pc == 4 || pc == 16) && imageStyleSet == 0) {
                        g.drawImage(pieceImages[27 + (pc - 1) / 12], 16 + col * 51 + xOffs1, 7 + row * 52, c);
                    }
                    else {
                        g.drawImage(pieceImages[pc], 16 + col * 51 + xOffs1, 7 + row * 52, c);
                    }
                }
            }
        }
        if ((gameOptions & 3) == 3) {
            // Marks this player's tracked cell with a white "x", but only when bit 0x80 is set and
            // the low bits name a real cell, that is, below 100.
            if (myPlayerIndex > 0 && (flagCell[myPlayerIndex - 1] & 0x80) > 0 && (flagCell[myPlayerIndex - 1] & 0x7f) < 100) {
                g.setColor(Color.white);
                int flagPos = flagCell[myPlayerIndex - 1] & 0x7f;
                int flagCol = flagPos % 10;
                int flagRow = flagPos / 10;
                if (myPlayerIndex != 2) {
                    flagRow = 9 - flagRow;
                }
                else {
                    flagCol = 9 - flagCol;
                }
                g.drawString("x", 46 + flagCol * 51, 15 + flagRow * 52);
            }
        }
        int selectedRank = -1;
        int shownSide;
        // The tray shows this player's side, or in the editor with bit 2 set the side picked by
        // sideFlip. Without a seat it shows side 0. selectedRank lets the tray outline the
        // selected rank.
        if (myPlayerIndex > 0) {
            if (setupMode && (gameOptions & 4) > 0) {
                shownSide = sideFlip;
            }
            else {
                shownSide = myPlayerIndex - 1;
            }
            if (selectedPiece != 0) {
                selectedRank = (selectedPiece - 1) % 12;
            }
        }
        else {
            shownSide = 0;
        }
        Font font = g.getFont();
        g.setFont(new Font(font.getName(), 1, 16));
        Color colRed = Color.red;
        Color colBlue = Color.blue;
        int xOffs3 = 70;
        int n;
        // Slots 0..5 go in the left column (x 570) and slots 6..11 in the right column (x 640),
        // top to bottom. Slot n shows rank index 11 - n, and 12 * shownSide + 12 - n is that
        // rank's piece code. handIndexAt reverses this mapping.
        for (n = 0; n < 12; n++) {
            if (n == 6) {
                xOffs3 = 0;
                // For the flat set, the second column's tile and text offsets move 5 pixels right.
                if (xOffs1 != 0) {
                    xOffs1 += 5;
                    xOffs2 += 5;
                }
            }
            // Slot 8 holds rank index 3, so in mode 3 it uses images 27 and 28, matching the
            // board.
            if ((gameOptions & 3) == 3 && n == 8 && imageStyleSet == 0) {
                g.drawImage(pieceImages[27 + shownSide], 640 - xOffs3 + xOffs1, 190 + 55 * (n % 6), c);
            }
            else {
                g.drawImage(pieceImages[12 * shownSide + 12 - n], 640 - xOffs3 + xOffs1, 190 + 55 * (n % 6), c);
            }
            int redTotal = pieceCounts[11 - n];
            int blueTotal = pieceCounts[11 - n];
            // While a rescue is chosen, the picked rank is outlined. Ranks with nothing captured
            // (total minus on board equals 0) are dimmed, because none of them can be rescued.
            if (phase >= 50) {
                if (rescueSource == 11 - n) {
                    g.setColor(Color.white);
                    g.drawRect(639 - xOffs3 + xOffs1, 189 + 55 * (n % 6), 65, 51);
                }
                if (myPlayerIndex == 1 && redTotal - onBoardCounts[11 - n] == 0 || myPlayerIndex == 2 && blueTotal - onBoardCounts[23 - n] == 0) {
                    g.drawImage(highlightImage, 640 - xOffs3 + xOffs1, 190 + 55 * (n % 6), c);
                }
            }
            // During setup each slot shows "x" and the number still to place. It is dimmed at 0,
            // and the selected rank is outlined.
            if (phase == 1) {
                GamePanel.drawShadowedText(g, "x" + handCounts[11 - n], 675 - xOffs3 + xOffs2, 221 + 55 * (n % 6), 1, 1, Color.gray.darker(), Color.white);
                if (handCounts[11 - n] == 0) {
                    g.drawImage(highlightImage, 640 - xOffs3 + xOffs1, 190 + 55 * (n % 6), c);
                }
                if (selectedRank == 11 - n) {
                    g.setColor(Color.white);
                    g.drawRect(639 - xOffs3 + xOffs1, 189 + 55 * (n % 6), 65, 51);
                }
            }
            else if (phase > 1) {
                // From movement onward each slot shows both sides' counts in red and blue. With
                // mirrored set it shows captured pieces instead: 8 in total with 5 on the board
                // shows 3.
                int redCount = onBoardCounts[11 - n];
                int blueCount = onBoardCounts[23 - n];
                if (mirrored) {
                    redCount = redTotal - redCount;
                    blueCount = blueTotal - blueCount;
                }
                GamePanel.drawShadowedText(g, redCount + "", 675 - xOffs3 + xOffs2, 221 + 55 * (n % 6), 1, 1, Color.black, colRed);
                GamePanel.drawShadowedText(g, blueCount + "", 693 - xOffs3 + xOffs2, 221 + 55 * (n % 6), 1, 1, Color.black, colBlue);
            }
        }
        g.setFont(font);
        Font font2 = new Font(font.getName(), 0, 14);
        if (!spectating) {
            int n2;
            for (n2 = 0; n2 < 2; n2++) {
                // A seat whose imageNames entry is empty or "****" gets a join button; the join
                // branch of mousePressed handles the click. Otherwise the entry is drawn as the
                // seat's name in that side's colour.
                if (imageNames[n2].compareTo("") == 0 || imageNames[n2].compareTo("****") == 0) {
                    GamePanel.drawButton(g, 570, 50 + 30 * n2, 80, 20, true);
                    GamePanel.drawShadowedText(g, texts[52], 610 - g.getFontMetrics().stringWidth(texts[52]) / 2, 63 + n2 * 30, 1, 1, Color.black, Color.white);
                }
                else {
                    g.setFont(font2);
                    GamePanel.drawShadowedText(g, imageNames[n2], 570, 65 + 30 * n2, 1, 1, Color.gray.darker(), (n2 == 0) ? colRed : colBlue);
                }
                // With clock bit 8 set, each seat's clock is drawn right-aligned to x 710.
                if ((optionBits & 8) > 0 && phase > 1) {
                    String strTime = this.formatTime( clockElapsed[n2] );
                    g.setFont(font);
                    g.drawString( strTime, 710 - g.getFontMetrics().stringWidth(strTime), 65 + 30 * n2);
                }
                if ((gameOptions & 3) == 3) {
                    g.setFont(font2);
                    int markerCount;
                    // In mode 3 each seat gets a number. 255 gives 0, and any other value gives 2
                    // minus bit 0x80: 2 before a cell is recorded, 1 after.
                    if (flagCell[n2] == 255) {
                        markerCount = 0;
                    }
                    else {
                        markerCount = 2 - ((flagCell[n2] & 0x80) >> 7);
                    }
                    g.setColor((n2 == 0) ? colRed : colBlue);
                    g.drawString(markerCount + "", 560, 65 + 30 * n2);
                }
                g.setFont(font);
            }
        }
        // Game clock at the top right, drawn while a game with the clock option is in movement or
        // later.
        if ((optionBits & 8) > 0 && gameState > 0 && phase > 1) {
            String strTime = formatTime(serverClock);
            g.setFont(font);
            g.setColor(Color.white);
            g.drawString(strTime, 710 - g.getFontMetrics().stringWidth(strTime), 30);
        }
        // Phase controls are drawn for seated players, or for anyone when the gameOptions bit 8
        // checkbox is set.
        if ((gameOptions & 8) > 0 || myPlayerIndex > 0) {
            g.setColor(Color.red);
            if (turnPlayer == 1) {
                GamePanel.drawDiagonalEdge(g, 560, 55);
            }
            else if (turnPlayer == 2) {
                GamePanel.drawDiagonalEdge(g, 560, 85);
            }
            if (phase == 1) {
                if (!spectating) {
                    GamePanel.drawShadowedText(g, texts[2], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                }
                else {
                    GamePanel.drawShadowedText(g, texts[98], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                }
                // The Done button appears once the hand is complete, and always in setupMode or in
                // the editor. In the editor it is captioned texts[102].
                if (readyToStart || setupMode || spectating) {
                    GamePanel.drawButton(g, 570, 120, 50, 20, true);
                    if (!spectating) {
                        GamePanel.drawShadowedText(g, texts[3], 594 - g.getFontMetrics().stringWidth(texts[3]) / 2, 133, 1, 1, Color.black, Color.white);
                    }
                    else {
                        GamePanel.drawShadowedText(g, texts[102], 594 - g.getFontMetrics().stringWidth(texts[3]) / 2, 133, 1, 1, Color.black, Color.white);
                    }
                }
                if (myPlayerIndex > 0) {
                    // Second button: Reset normally, or in the editor with bit 2 set a side switch
                    // labelled texts[94 - sideFlip].
                    if (!setupMode || (gameOptions & 4) > 0) {
                        GamePanel.drawButton(g, 570, 150, 50, 20, true);
                        String label;
                        if (setupMode && (gameOptions & 4) > 0) {
                            label = texts[94 - sideFlip];
                        }
                        else {
                            label = texts[45];
                        }
                        GamePanel.drawShadowedText(g, label, 594 - g.getFontMetrics().stringWidth(texts[3]) / 2, 163, 1, 1, Color.black, Color.white);
                    }
                    // The row-mirror button (texts[101]) at x 640..700, which mousePressed passes
                    // to mirrorSetupRows.
                    if (!setupMode) {
                        GamePanel.drawButton(g, 640, 135, 60, 20, true);
                        GamePanel.drawCenteredShadowedText(g, texts[101], 640 + 30, 148, 1, 1, Color.black, Color.white);
                    }
                }
                // The dragged tile is drawn offset from the pointer so that the pointer sits
                // inside it.
                if (dragMoved) {
                    if ((gameOptions & 3) == 3 && (dragPiece == 4 || dragPiece == 16) && imageStyleSet == 0) {
                        g.drawImage(pieceImages[27 + (dragPiece - 1) / 12], dragX - 15, dragY - 25, c);
                    }
                    else {
                        g.drawImage(pieceImages[dragPiece], dragX - 15, dragY - 25, c);
                    }
                }
            }
            // Red outlines for the chosen piece and target cell, flipped the same way as the board
            // cells.
            if (phase == 2 || phase == 50) {
                g.setColor(Color.red);
                if (myPlayerIndex != 2) {
                    if (selRow != -1) {
                        g.drawRect(5 + selCol * 51, 5 + (9 - selRow) * 52, 51, 52);
                    }
                    if (targetRow != -1) {
                        g.drawRect(5 + targetCol * 51, 5 + (9 - targetRow) * 52, 51, 52);
                    }
                }
                else {
                    if (selRow != -1) {
                        g.drawRect(5 + (9 - selCol) * 51, 5 + selRow * 52, 51, 52);
                    }
                    if (targetRow != -1) {
                        g.drawRect(5 + (9 - targetCol) * 51, 5 + targetRow * 52, 51, 52);
                    }
                }
            }
            if (phase == 2) {
                GamePanel.drawShadowedText(g, texts[4], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                // lastFrom is nonzero only after a plain move. computeArrow sets the position and
                // the image index.
                if (lastFrom > 0) {
                    this.computeArrow(lastFrom, lastTo);
                    g.drawImage(pieceImages[28 + arrowDir], arrowX, arrowY, c);
                }
            }
            if (phase == 3) {
                GamePanel.drawShadowedText(g, texts[5], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                // Each seated player gets the flashing Ok button until opponentAsked is set, then
                // a waiting caption.
                if (myPlayerIndex > 0) {
                    if (!opponentAsked) {
                        GamePanel.drawButton(g, 570, 120, 50, 20, true);
                        if (blink) {
                            GamePanel.drawShadowedText(g, "Ok", 594 - g.getFontMetrics().stringWidth("Ok") / 2, 133, 1, 1, Color.black, Color.white);
                        }
                    }
                    else {
                        g.setColor(Color.white);
                        GamePanel.drawCenteredShadowedText(g, texts[91], 594, 123, 1, 1, Color.black, Color.white);
                        GamePanel.drawCenteredShadowedText(g, texts[92], 594, 143, 1, 1, Color.black, Color.white);
                    }
                }
            }
            // moveCells are 1-based, so 57 means index 56: row 5 goes into fromx and column 6 into
            // fromy. Player 2 flips columns and everyone else flips rows, matching the board.
            if (phase == 3 || phase == 51) {
                int fromx = (moveCells[0] - 1) / 10;
                int fromy = (moveCells[0] - 1) % 10;
                int targetx = (moveCells[1] - 1) / 10;
                int targety = (moveCells[1] - 1) % 10;
                if (myPlayerIndex == 2) {
                    fromy = 9 - fromy;
                    targety = 9 - targety;
                }
                else {
                    fromx = 9 - fromx;
                    targetx = 9 - targetx;
                }
                g.setColor(Color.white);
                g.drawRect(5 + fromy * 51, 5 + fromx * 52, 51, 52);
                g.drawRect(5 + targety * 51, 5 + targetx * 52, 51, 52);
                g.setColor(Color.white.darker());
                g.drawRect(6 + fromy * 51, 6 + fromx * 52, 49, 50);
                g.drawRect(6 + targety * 51, 6 + targetx * 52, 49, 50);
            }
            // A 20x20 toggle with a small hand-drawn glyph. Its caption, texts[37] or texts[38],
            // names what the tray numbers currently show.
            if (phase == 2 || phase == 3 || phase >= 50) {
                GamePanel.drawButton(g, 560, 160, 20, 20, true);
                g.setColor(Color.black);
                g.drawLine(567, 167, 572, 167);
                g.drawLine(567, 171, 572, 171);
                g.drawLine(566, 168, 566, 170);
                g.drawLine(571, 170, 571, 172);
                g.setColor(Color.white);
                g.drawLine(566, 166, 571, 166);
                g.drawLine(566, 170, 571, 170);
                g.drawLine(565, 167, 565, 169);
                g.drawLine(570, 169, 570, 171);
                if (mirrored) {
                    GamePanel.drawShadowedText(g, texts[37], 560 + 30, 173, 1, 1, Color.gray.darker(), Color.white);
                }
                else {
                    GamePanel.drawShadowedText(g, texts[38], 560 + 30, 173, 1, 1, Color.gray.darker(), Color.white);
                }
            }
            // Give-up and draw buttons. A click opens dialogKind 1 or 2 through mousePressed.
            if ((phase == 2 || phase == 3) && myPlayerIndex > 0) {
                GamePanel.drawButton(g, 660, 105, 55, 20, true);
                GamePanel.drawShadowedText(g, texts[39], 687 - g.getFontMetrics().stringWidth(texts[39]) / 2, 118, 1, 1, Color.black, Color.white);
                GamePanel.drawButton(g, 660, 130, 55, 20, true);
                GamePanel.drawShadowedText(g, texts[40], 687 - g.getFontMetrics().stringWidth(texts[40]) / 2, 143, 1, 1, Color.black, Color.white);
            }
            if (rescuedCell > 0) {
                // The caption names the rescued piece's owner: the code's side, (code - 1) / 12,
                // indexes imageNames.
                int cell = board2D[(rescuedCell - 1) / 10][(rescuedCell - 1) % 10];
                cell = (cell - 1) / 12;
                GamePanel.drawCenteredOutlinedText(g, imageNames[cell] + "" + texts[80], 260, 230, 1, 1, Color.black, Color.white);
                cell = rescuedCell - 1;
                g.setColor(Color.white);
                if (myPlayerIndex != 2) {
                    g.drawRect(5 + cell % 10 * 51, 5 + (9 - cell / 10) * 52, 51, 52);
                }
                else {
                    g.drawRect(5 + (9 - cell % 10) * 51, 5 + cell / 10 * 52, 51, 52);
                }
            }
            // Rescue controls: the phase title, the rescue button at x 540..600 and the decline
            // button at x 615..715. The chosen target cell is outlined.
            if (phase >= 50) {
                GamePanel.drawShadowedText(g, texts[83], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                GamePanel.drawButton(g, 540, 120, 60, 20, true);
                GamePanel.drawCenteredShadowedText(g, texts[81], 540 + 30, 133, 1, 1, Color.black, Color.white);
                GamePanel.drawButton(g, 615, 120, 100, 20, true);
                GamePanel.drawCenteredShadowedText(g, texts[82], 615 + 50, 133, 1, 1, Color.black, Color.white);
                if (this.rescueTarget != -1) {
                    int cell = this.rescueTarget;
                    g.setColor(Color.white);
                    if (myPlayerIndex != 2) {
                        g.drawRect(5 + cell % 10 * 51, 5 + (9 - cell / 10) * 52, 51, 52);
                    }
                    else {
                        g.drawRect(5 + (9 - cell % 10) * 51, 5 + cell / 10 * 52, 51, 52);
                    }
                }
            }
            if (dialogKind > 0) {
                g.setColor(Color.gray.darker());
                g.fillRect(235, 190, 250, 110);
                g.setColor(Color.gray);
                g.draw3DRect(235, 190, 250, 110, true);
                g.setFont(font2);
                // The title comes from texts[41..43]. Kind 3 adds the question line from
                // texts[44].
                GamePanel.drawShadowedText(g, texts[40 + dialogKind], 360 - g.getFontMetrics().stringWidth(texts[40 + dialogKind]) / 2, 220, 1, 1, Color.black, Color.white);
                if (dialogKind == 3) {
                    GamePanel.drawShadowedText(g, texts[44], 360 - g.getFontMetrics().stringWidth(texts[43]) / 2, 240, 1, 1, Color.black, Color.white);
                }
                g.setFont(font);
                GamePanel.drawButton(g, 280, 260, 40, 20, true);
                GamePanel.drawButton(g, 400, 260, 40, 20, true);
                GamePanel.drawShadowedText(g, texts[29], 300 - g.getFontMetrics().stringWidth(texts[29]) / 2, 273, 1, 1, Color.black, Color.white);
                GamePanel.drawShadowedText(g, texts[30], 420 - g.getFontMetrics().stringWidth(texts[30]) / 2, 273, 1, 1, Color.black, Color.white);
            }
        }
        // The options screen covers the middle of the board whenever no game is running.
        if (gameState == 0 || showOverlay) {
            this.drawSidePanel(g, c);
        }
    }

    /**
     * Draws the options screen: four mode rows, five checkboxes, three clock rows and, at the
     * bottom, the controls for the current negotiation state. mousePressed hit-tests the same
     * coordinates, so layout changes must be made in both places.
     */
    public void drawSidePanel(Graphics g, Canvas c) {
        g.setColor(Color.black);
        g.fillRect(160, 120, 400, 420);
        g.setColor(new Color(255, 177, 43));
        g.drawLine(168, 128, 175, 128);
        g.drawLine(168, 128, 168, 532);
        g.drawLine(168, 532, 552, 532);
        g.drawLine(552, 128, 552, 532);
        g.drawString(texts[50], 180, 133);
        g.drawLine(168 + 17 + g.getFontMetrics().stringWidth(texts[50]), 128, 552, 128);
        String classicLabel = "Classic";
        g.drawImage(pieceImages[40], 190, 150, c);
        g.drawString(classicLabel, 190 + 25, 160 - 1);
        g.drawImage(pieceImages[40], 190, 170, c);
        g.drawString("Barrage", 190 + 25, 180 - 1);
        g.drawImage(pieceImages[40], 190, 190, c);
        g.drawString(texts[55], 190 + 25, 200 - 1);
        g.drawImage(pieceImages[40], 190, 210, c);
        g.drawString("Ultimate Lightning", 190 + 25, 220 - 1);
        // The mode mark sits at y 150 + 20 * (gameOptions & 3): mode 2 puts it at 190, the third
        // row.
        g.drawImage(pieceImages[38], 190, 150 + 20 * (gameOptions & 3), c);
        g.drawLine(168 + 6, 150 + 90, 566 - 20, 150 + 90);
        // 39 - boolToIndex gives image 37 for a set bit and image 39 for a clear one. The rows
        // from the top test bits 0x10, 4 and 8, then 0x20 and 0x40.
        g.drawImage(pieceImages[39 - boolToIndex( (gameOptions & 0x10) > 0)], 190, 260, c);
        g.drawString(texts[56], 190 + 25, 269 + 1 - 1);
        // The strip marks the first checkbox unavailable when bit 2 is set or the mode is 2.
        // mousePressed clears bit 0x10 in the same case.
        if ((gameOptions & 4) > 0 || (gameOptions & 3) == 2) {
            g.drawImage(lineImage, 190, 259, c);
        }
        g.drawImage(pieceImages[39 - boolToIndex( (gameOptions & 4) > 0)],  190, 280, c);
        g.drawString(texts[57], 190 + 25, 289 + 1 - 1);
        g.drawImage(pieceImages[39 - boolToIndex( (gameOptions & 8) > 0)],  190, 300, c);
        g.drawString(texts[58], 190 + 25, 309 + 1 - 1);
        g.drawLine(168 + 6, 330, 566 - 20, 330);
        g.drawImage(pieceImages[39 - boolToIndex( (gameOptions & 0x20) > 0)],  190, 350, c);
        g.drawString(texts[71], 190 + 25, 359 + 1 - 1);
        g.drawImage(pieceImages[39 - boolToIndex( (gameOptions & 0x40) > 0)],  190, 370, c);
        g.drawString(texts[72], 190 + 25, 379 + 1 - 1);
        g.drawLine(168 + 6, 400, 566 - 20, 400);
        g.drawImage(pieceImages[40], 190, 420, c);
        g.drawString(texts[107], 190 + 25, 429 + 1 - 1);
        g.drawImage(pieceImages[40], 190, 440, c);
        g.drawString(texts[108], 190 + 25, 449 + 1 - 1);
        g.drawImage(pieceImages[40], 190, 460, c);
        g.drawString(texts[109], 190 + 25, 469 + 1 - 1);
        // Clock value 0 marks row 0 and 8 marks row 1. 24 gives (8 >> 3) + (16 >> 4) = 2, the
        // third row.
        g.drawImage(pieceImages[38], 190, 420 + 20 * (((optionBits & 8) >> 3) + ((optionBits & 48) >> 4)), c);
        // Players without a seat see the options but no buttons.
        if (myPlayerIndex == 0) {
            return;
        }
        // With optionBits bits 1 and 2 both set, a start button appears. Otherwise the player
        // whose index matches bit 0 gets OK until bit 1 is set, then a wait caption. The other
        // player waits until bit 1 is set, then gets accept and reject until bit 2 is set.
        if ((optionBits & 6) == 6) {
            GamePanel.drawButton(g, 360 - 50, 500 - 10, 100, 20, true);
            GamePanel.drawCenteredShadowedText(g, texts[54], 360, 503, 1, 1, Color.black, Color.white);
        }
        else if (myPlayerIndex - 1 == (optionBits & 1)) {
            if ((optionBits & 2) == 0) {
                GamePanel.drawButton(g, 360 - 50, 500 - 10, 100, 20, true);
                GamePanel.drawCenteredShadowedText(g, texts[66], 360, 503, 1, 1, Color.black, Color.white);
            }
            else {
                GamePanel.drawCenteredShadowedText(g, texts[69], 360, 503, 1, 1, Color.black, Color.white);
            }
        }
        else if ((optionBits & 2) == 0) {
            GamePanel.drawCenteredShadowedText(g, texts[70], 360, 503, 1, 1, Color.black, Color.white);
        }
        else if ((optionBits & 4) == 0) {
            GamePanel.drawButton(g, 360 - 150, 500 - 10, 100, 20, true);
            GamePanel.drawCenteredShadowedText(g, texts[67], 360 - 100, 503, 1, 1, Color.black, Color.white);
            GamePanel.drawButton(g, 360 + 30, 500 - 10, 100, 20, true);
            GamePanel.drawCenteredShadowedText(g, texts[68], 360 + 80, 503, 1, 1, Color.black, Color.white);
        }
    }

    /**
     * Formats seconds as m:ss, for example 125 gives "2:05". The mask keeps the low 14 bits, so a
     * negative input comes out as a positive value below 16384.
     */
    protected String formatTime( long secs ) {
        StringBuffer sb = new StringBuffer();
        secs &= 0x000003FFF;
        sb.append( secs / 60 );
        sb.append( ':' );
        if( ( secs % 60 ) < 10 ) sb.append( '0' );
        sb.append( secs % 60 );
        return sb.toString();
    }

    /**
     * The offset subtracted from image index 39 to choose between the two checkbox images.
     */
    protected int boolToIndex( boolean flag ) {
        if( flag ) return 2;
        return 0;
    }

    /**
     * Computes the arrow's position and direction from two 1-based cells, where x is the row and y
     * the column. Example for player 1: cells 23 and 25 give row 2 and columns 2 and 4, so arrowX
     * = 2 * 51 + 23 + 51 = 176, arrowY = 7 * 52 + 23 = 387, and the direction is 1.
     */
    public void computeArrow(int src, int dest) {
        int x1 = (src - 1) / 10;
        int y1 = (src - 1) % 10;
        int x2 = (dest - 1) / 10;
        int y2 = (dest - 1) % 10;
        // The y formulas below already flip rows. For player 2, flipping both axes here cancels
        // that row flip and adds the column flip used for player 2's view.
        if (myPlayerIndex == 2) {
            x1 = 9 - x1;
            x2 = 9 - x2;
            y1 = 9 - y1;
            y2 = 9 - y2;
        }
        // Midpoint of the two rows in screen space, where row r is drawn at (9 - r) * 52. The +23
        // lands inside the cell; arrowX below does the same for columns.
        if (x1 < x2) {
            arrowY = (9 - x1) * 52 + 23 + ((9 - x2) * 52 - (9 - x1) * 52) / 2;
        }
        else {
            arrowY = (9 - x2) * 52 + 23 + ((9 - x1) * 52 - (9 - x2) * 52) / 2;
        }
        if (y1 < y2) {
            arrowX = y1 * 51 + 23 + (y2 * 51 - y1 * 51) / 2;
        }
        else {
            arrowX = y2 * 51 + 23 + (y1 * 51 - y2 * 51) / 2;
        }
        // The eight conditions cannot hold together, so at most one assignment runs. When both
        // cells are the same, none match and arrowDir keeps its previous value.
        if (x1 == x2 && y1 < y2) {
            arrowDir = 1;
        }
        if (x1 == x2 && y1 > y2) {
            arrowDir = 3;
        }
        if (y1 == y2 && x1 < x2) {
            arrowDir = 4;
        }
        if (y1 == y2 && x1 > x2) {
            arrowDir = 2;
        }
        if (x1 < x2 && y1 < y2) {
            arrowDir = 5;
        }
        if (x1 > x2 && y1 < y2) {
            arrowDir = 6;
        }
        if (x1 < x2 && y1 > y2) {
            arrowDir = 8;
        }
        if (x1 > x2 && y1 > y2) {
            arrowDir = 7;
        }
    }

    /**
     * Builds a w x h ARGB image in memory with black RGB. Without stripes every pixel gets the
     * given alpha. With stripes, pixels whose row parity equals their column parity are opaque
     * black and the rest use the given alpha, which gives a checkerboard.
     */
    private Image createPatternImage(int w, int h, int alpha, boolean stripes) {
        int[] pix = new int[w * h];
        int i;
        for (i = 0; i < w * h; i++) {
            if (stripes && i / w % 2 == i % 2) {
                pix[i] = 0xff000000;
            }
            else {
                pix[i] = alpha << 24;
            }
        }
        return createImage( new MemoryImageSource( w, h, pix, 0, w ));
    }

    /**
     * Picks the active set from the combined style index and rebuilds the highlight at the
     * matching tile width. It is synchronized with setImages, so a set is never picked while the
     * sets are being built.
     */
    public synchronized void updateImageSet() {
        switch (imageStyle + 3 * imageStyleSet) {
            case 0:
                pieceImages = plainImages;
                break;
            case 1:
                pieceImages = numberedImages;
                break;
            case 2:
                pieceImages = invertedImages;
                break;
            case 3:
                pieceImages = flatImages;
                break;
            case 4:
                pieceImages = flatNumberedImages;
                break;
            case 5:
                pieceImages = flatInvertedImages;
                break;
        }
        if (imageStyleSet == 0) {
            highlightImage = createPatternImage(30, 50, 130, false);
        }
        else {
            highlightImage = createPatternImage(40, 50, 130, false);
        }
        repaint();
    }

    /**
     * Receives loaded images by id. For id 1 it keeps the plain set and derives five more sets of
     * 41 images, then picks one with updateImageSet; id 2 stores the banner. The 41 slots end at
     * index 40, the highest index drawBoard and drawSidePanel read.
     */
    public synchronized void setImages(Image[] resultSet, int resId) {
        switch (resId) {
            case 1: {
                plainImages = resultSet;
                numberedImages = new Image[41];
                System.arraycopy(plainImages, 0, numberedImages, 0, 41);
                Color redColor = new Color(206, 30, 32);
                Color blueColor = new Color(21, 37, 60);
                int n = 2;
                // n runs through 2..11 and then 14..23. At n 11 the extra += 2 skips 12 and 13, so
                // codes 1, 12, 13 and 24 (rank indices 0 and 11) keep their plain tiles.
                while (n <= 23) {
                    numberedImages[n] = getImage(30, 50);
                    Graphics gr = numberedImages[n].getGraphics();
                    gr.drawImage(plainImages[n], 0, 0, this.getCanvas());
                    Color clr;
                    String txt;
                    // Rising numbers: code 2 gets "1" and code 11 gets "10". Blue codes use n -
                    // 13, so code 14 gets "1".
                    if (n < 12) {
                        txt = (n - 1) + "";
                        clr = redColor;
                    }
                    else {
                        txt = (n - 13) + "";
                        clr = blueColor;
                    }
                    gr.setColor(clr);
                    // A small box in the side colour at the tile's bottom-right corner, behind the
                    // digit drawn next.
                    gr.fillRect(/*x*/ 22, /*y*/ 39, /*w*/ 8, /*h*/ 11);
                    Font f = gr.getFont();
                    gr.setFont(new Font(f.getName(), /*style*/ 0, /*size*/ 10));
                    GamePanel.drawOutlinedText(gr, txt, /*x*/30 - gr.getFontMetrics().stringWidth(txt), /*y*/ 48, 1, 1, clr, Color.white);
                    gr.dispose();
                    if (n == 11) {
                        n += 2;
                    }
                    n++;
                }
                invertedImages = new Image[41];
                System.arraycopy(plainImages, 0, invertedImages, 0, 41);
                n = 2;
                while (n <= 23) {
                    invertedImages[n] = getImage(30, 50);
                    Graphics gr = invertedImages[n].getGraphics();
                    gr.drawImage(plainImages[n], 0, 0, this.getCanvas());
                    String label;
                    Color clr;
                    if (n < 12) {
                        // Falling numbers: code 2 gives 10, which is shown as "S", and code 11
                        // gives "1". Blue uses 24 - n, so code 14 also gives "S".
                        label = (12 - n) + "";
                        clr = redColor;
                    }
                    else {
                        label = (24 - n) + "";
                        clr = blueColor;
                    }
                    if (label.equals("10")) {
                        label = "S";
                    }
                    gr.setColor(clr);
                    gr.fillRect(22, 39, 8, 11);
                    Font f = gr.getFont();
                    gr.setFont(new Font(f.getName(), /*style*/ 0, /*size*/ 10));
                    GamePanel.drawOutlinedText(gr, label, /*x*/ 30 - gr.getFontMetrics().stringWidth(label), /*y*/ 48, 1, 1, clr, Color.white);
                    gr.dispose();
                    if (n == 11) {
                        n += 2;
                    }
                    n++;
                }
                flatImages = new Image[41];
                System.arraycopy(plainImages, 0, flatImages, 0, 41);
                n = 0;
                // The flat set takes loaded images 41..52 and 53..64 into slots 1..24; all other
                // slots stay from the plain set.
                while (n < 12) {
                    flatImages[1 + n] = plainImages[41 + n];
                    flatImages[13 + n] = plainImages[53 + n];
                    ++n;
                }
                // Slots 25 and 26 become solid 40x50 fills in the two side colours, used for
                // pieces drawn with the side-only codes.
                flatImages[25] = getImage(40, 50);
                Graphics redGraphics = flatImages[25].getGraphics();
                redGraphics.setColor(redColor);
                redGraphics.fillRect(0, 0, 40, 50);
                redGraphics.dispose();
                flatImages[26] = getImage(40, 50);
                Graphics blueGraphics = flatImages[26].getGraphics();
                blueGraphics.setColor(blueColor);
                blueGraphics.fillRect(0, 0, 40, 50);
                blueGraphics.dispose();
                flatNumberedImages = new Image[41];
                System.arraycopy(flatImages, 0, flatNumberedImages, 0, 41);
                int idx = 2;
                while (idx <= 23) {
                    String label;
                    flatNumberedImages[idx] = getImage(40, 50);
                    Graphics gr = flatNumberedImages[idx].getGraphics();
                    gr.drawImage(flatImages[idx], 0, 0, this.getCanvas());
                    if (idx < 12) {
                        label = (idx - 1) + "";
                    }
                    else {
                        label = (idx - 13) + "";
                    }
                    // Flat tiles get the number in bold black at the top-left corner instead of a
                    // coloured box.
                    gr.setFont(new Font(gr.getFont().getName(), 1, 10));
                    GamePanel.drawShadowedText(gr, label, 4, 10, 0, 0, Color.black, Color.black);
                    gr.dispose();
                    if (idx == 11) {
                        idx += 2;
                    }
                    ++idx;
                }
                flatInvertedImages = new Image[41];
                System.arraycopy(flatImages, 0, flatInvertedImages, 0, 41);
                idx = 2;
                while (idx <= 23) {
                    String label;
                    flatInvertedImages[idx] = getImage(40, 50);
                    Graphics gr = flatInvertedImages[idx].getGraphics();
                    gr.drawImage(flatImages[idx], 0, 0, this.getCanvas());
                    if (idx < 12) {
                        label = (12 - idx) + "";
                    }
                    else {
                        label = (24 - idx) + "";
                    }
                    if (label.equals("10")) {
                        label = "S";
                    }
                    gr.setFont(new Font(gr.getFont().getName(), 1, 10));
                    GamePanel.drawShadowedText(gr, label, 4, 10, 0, 0, Color.black, Color.black);
                    gr.dispose();
                    if (idx == 11) {
                        idx += 2;
                    }
                    ++idx;
                }
                this.updateImageSet();
                this.repaint();
                break;
            }
            case 2:
                bannerImage = resultSet[0];
                this.repaint();
                break;
        }
    }

    /**
     * Only id 1, the 65-image load, drives the progress bar.
     */
    public void onResize(int arg, int percent) {
        if (arg == 1) {
            loadPercent = percent;
            this.repaint();
        }
    }

    /**
     * Closes any open dialog window and the board window, and stops the ticker before the parent's
     * shutdown runs.
     */
    public void endLife2() {
        if (dialogFrame != null) {
            dialogFrame.dispose();
        }
        if (frame != null) {
            frame.setVisible(false);
            frame.dispose();
        }
        if (ticker != null) {
            ticker.stopPolling();
            ticker = null;
        }
        super.endLife2();
    }

    public int getPreferredWidth() {
        if (getCounter() == 0) {
            return 142;
        }
        return 540;
    }

    public int getPreferredHeight() {
        if (getCounter() == 0) {
            return 600;
        }
        return 720;
    }

    public void paintContent(Graphics g, Canvas c) {
        // With getCounter() at 0, only the banner strip is drawn, holding a progress bar and two
        // buttons. onMouseUp hit-tests these buttons at the same coordinates.
        if (getCounter() == 0) {
            if (bannerImage == null) {
                g.setColor(Color.gray.darker());
                g.fillRect(0, 0, 600, 142);
            }
            else {
                g.drawImage(bannerImage, 0, 0, c);
            }
            if (pieceImages == null) {
                g.setColor(Color.white);
                g.drawString(texts[1], 20, 20);
                int fillWidth = Math.round(398.0f * loadPercent / 65);
                g.setColor(new Color(100, 100, 200));
                g.fillRect(101, 25, fillWidth, 14);
                g.setColor(Color.white);
                g.drawRect(100, 25, 400, 15);
            }
            GamePanel.drawButton(g, 20, 100, 120, 20, true);
            GamePanel.drawButton(g, 440, 90, 140, 40, true);
            try {
                GamePanel.drawCenteredShadowedText(g, texts[6], 20 + 60, 100 + 13, 1, 1, Color.black, Color.white);
                GamePanel.drawCenteredShadowedText(g, texts[103], 440 + 70, 90 + 15, 1, 1, Color.black, Color.white);
                GamePanel.drawCenteredShadowedText(g, texts[104], 440 + 70, 90 + 31, 1, 1, Color.black, Color.white);
            }
            catch (Exception ex) {
                this.showMessage("C13.ex4: " + ex);
            }
        }
        else {
            drawBoard(g, c);
        }
    }

    /**
     * Forwards this callback to mousePressed as a MouseEvent on the canvas, so the same handler
     * serves both entry points. It is ignored in banner mode.
     */
    public synchronized void onMouseMove(int x, int y, int modifiers) {
        if (getCounter() == 0) {
            return;
        }
        MouseEvent event = new MouseEvent(this.getCanvas(), 0, 0, modifiers, x, y, 0, false);
        this.mousePressed(event);
    }

    /**
     * In banner mode the left button shows the board window and records windowVisible, and the
     * right button calls setEnabled2(true). Otherwise the call is forwarded to mouseReleased.
     */
    public synchronized void onMouseUp(int x, int y, int modifiers) {
        if (getCounter() == 0) {
            if (x >= 20 && x <= 140 && y >= 100 && y <= 120 && frame != null) {
                frame.show();
                frame.toFront();
                frame.requestFocus();
                windowVisible = true;
                return;
            }
            if (x >= 440 && x <= 580 && y >= 90 && y <= 130) {
                setEnabled2(true);
            }
            return;
        }
        MouseEvent event = new MouseEvent(this.getCanvas(), 0, 0, 0, x, y, 0, false);
        this.mouseReleased(event);
    }

    /**
     * Forwarded to mouseDragged, which only acts while a drag is running.
     */
    public synchronized void onClick(int x, int y, int modifiers) {
        MouseEvent event = new MouseEvent(this.getCanvas(), 0, 0, 0, x, y, 0, false);
        this.mouseDragged(event);
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    /**
     * actionPerformed also calls this with null after packing the window, so it must not read its
     * argument.
     */
    public void componentResized(ComponentEvent e) {
        boardSize = board.getSize();
    }

    /**
     * Hides the window rather than disposing it, so the banner button can show it again.
     */
    public void windowClosing(WindowEvent e) {
        if (e.getSource() == frame) {
            frame.setVisible(false);
            windowVisible = false;
        }
    }

    /**
     * Drops a dragged setup piece. Releases with no drag running only open the popup menu. Outside
     * the editor the piece goes onto the board at once. In setupMode the placement is sent and
     * applied when onMessage gets the answer.
     */
    public synchronized void mouseReleased(MouseEvent e) {
        int x = scaleX(e.getX());
        int y = scaleY(e.getY());
        if (!dragging) {
            if (e.isPopupTrigger()) {
                this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
            return;
        }
        dragging = false;
        boolean wasMoved = dragMoved;
        dragMoved = false;
        if (awaitingReply) {
            return;
        }
        // A release off the board without movement counts as a click on the tray slot: it selects
        // that piece, or clears the selection if it was already selected.
        if (boardIndexAt(x, y) == -1) {
            if (!wasMoved) {
                if (selectedPiece != dragPiece) {
                    selectedPiece = dragPiece;
                }
                else {
                    selectedPiece = 0;
                }
            }
            this.repaint();
            return;
        }
        int col = (x - 5) / 51;
        int row = (y - 5) / 52;
        // Screen rows 0..5 are the opponent's rows and the middle. Drops there are refused unless
        // setupMode is on.
        if (row < 6 && !setupMode) {
            this.logMessage(texts[7]);
            this.repaint();
            return;
        }
        if (myPlayerIndex == 2) {
            col = 9 - col;
        }
        else {
            row = 9 - row;
        }
        if (board2D[row][col] != 0) {
            this.logMessage(texts[8]);
            this.repaint();
            return;
        }
        if (setupMode) {
            byte[] data = new byte[2];
            data[0] = (byte) (row * 10 + col + 1);
            if ((gameOptions & 4) != 0) {
                // With bit 2 set the code for the side picked by sideFlip is sent; otherwise the
                // side 0 code. For example dragPiece 16 gives rank 3, so 4 is sent.
                data[1] = (byte) ((dragPiece - 1) % 12 + 1 + sideFlip * 12);
            }
            else {
                data[1] = (byte) ((dragPiece - 1) % 12 + 1);
            }
            awaitingReply = true;
            this.sendPacket( 65538, data, 2);
            this.repaint();
            return;
        }
        // Local placement: the code goes onto the board, then dragPiece is reduced to a rank index
        // to update the hand.
        board2D[row][col] = dragPiece;
        if (dragPiece > 12) {
            dragPiece -= 12;
        }
        --dragPiece;
        --handCounts[dragPiece];
        // When the last piece of the selected rank is used, the selection moves to the first rank
        // in rankOrder that still has pieces.
        if (handCounts[dragPiece] == 0) {
            if ((selectedPiece - 1) % 12 == dragPiece) {
                selectedPiece = 0;
                int k = 0;
                while (k < 12 && selectedPiece == 0) {
                    if (handCounts[rankOrder[k]] > 0) {
                        selectedPiece = rankOrder[k] + 1 + 12 * (myPlayerIndex - 1);
                    }
                    ++k;
                }
            }
        }
        int remaining = 0;
        int k = 0;
        while (k < 12) {
            remaining += handCounts[k];
            ++k;
        }
        // The Done button needs an empty hand.
        if (remaining == 0) {
            readyToStart = true;
        }
        this.repaint();
    }

    /**
     * Mirrors this player's four setup rows left to right (row 0 up for player 1, row 6 up for
     * player 2). Swapping col and 9 - col for col 0..4 swaps each pair once.
     */
    private void mirrorSetupRows() {
        int top = (myPlayerIndex - 1) * 6;
        int row = top;
        while (row < top + 4) {
            int col = 0;
            while (col < 5) {
                int tmp = board2D[row][9 - col];
                board2D[row][9 - col] = board2D[row][col];
                board2D[row][col] = tmp;
                ++col;
            }
            ++row;
        }
        this.repaint();
    }

    /**
     * Single entry for board clicks, handled in order: popup, join buttons, mirror toggle, the
     * no-seat stop, the options screen, an open dialog, then setup, moves and rescue. An open
     * dialog returns before any game click, so it blocks the board.
     */
    public synchronized void mousePressed(MouseEvent e) {
        int x = scaleX(e.getX());
        int y = scaleY(e.getY());
        if (e.isPopupTrigger()) {
            this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
            e.consume();
            return;
        }
        // The join buttons answer while no game runs, or at any time when the clock option is on.
        // The y band picks seat 1 or seat 2.
        if (gameState != 1 || (optionBits & 8) > 0) {
            if (x >= 570 && x <= 650) {
                if (y >= 50 && y <= 70) {
                    this.sendCommand("join 1");
                }
                if (y >= 80 && y <= 100) {
                    this.sendCommand("join 2");
                }
            }
        }
        // The tray toggle comes before the seat check, so players without a seat can use it too.
        if ((phase == 2 || phase == 3 || phase >= 50) && x >= 560 && x <= 580 && y >= 160 && y <= 180) {
            mirrored = !mirrored;
            this.repaint();
            return;
        }
        if (myPlayerIndex == 0) {
            return;
        }
        // Clicks on the options screen. They build new option values and send them; gameOptions
        // changes only when an options message arrives in onMessage.
        if (gameState == 0 && x >= 160 && x <= 560 && y >= 120 && y <= 510) {
            boolean changed = false;
            if (x >= 190 && x <= 390) {
                int options = gameOptions;
                int bits = this.optionBits & 0x38;
                // Rows are 20 pixels apart and only the top 11 pixels of each row count: (y - 150)
                // % 20 < 11. Example: y 175 gives 25 % 20 = 5, so row 1 and mode 1.
                if (y >= 150 && y <= 220 && (y - 150) % 20 < 11) {
                    options = (options & 0xfc) + (y - 150) / 20;
                    changed = true;
                }
                if (y >= 260 && y <= 310 && (y - 260) % 20 < 11) {
                    changed = true;
                    switch ((y - 260) / 20) {
                        case 0: {
                            // Each formula toggles one bit: (options & ~bit) + bit - (options &
                            // bit). With options 0x18 it gives 0x08 + 16 - 16 = 0x08; with 0x08 it
                            // gives 0x08 + 16 - 0 = 0x18.
                            options = (options & 0xef) + 16 - (options & 0x10);
                            break;
                        }
                        case 1: {
                            options = (options & 0xfb) + 4 - (options & 4);
                            break;
                        }
                        case 2: {
                            options = (options & 0xf7) + 8 - (options & 8);
                            break;
                        }
                    }
                }
                if (y >= 350 && y <= 380 && (y - 350) % 20 < 11) {
                    changed = true;
                    switch ((y - 350) / 20) {
                        case 0: {
                            options = (options & 0xdf) + 32 - (options & 0x20);
                            break;
                        }
                        case 1: {
                            options = (options & 0xbf) + 64 - (options & 0x40);
                            break;
                        }
                    }
                }
                // Clock rows write 0, 8 or 24 into the clock field after & 0xc7 clears it. bits
                // starts from optionBits & 0x38, so only clock bits are sent.
                if (y >= 420 && y <= 480 && (y - 420) % 20 < 11) {
                    changed = true;
                    switch ((y - 420) / 20) {
                        case 0: {
                            bits = (bits & 0xc7) + 0;
                            break;
                        }
                        case 1: {
                            bits = (bits & 0xc7) + 8;
                            break;
                        }
                        case 2: {
                            bits = (bits & 0xc7) + 24;
                            break;
                        }
                    }
                }
                // Clears 0x10 when the current gameOptions has bit 2 set or mode 2, the same test
                // that draws lineImage over that row.
                if ((gameOptions & 4) > 0 || (gameOptions & 3) == 2) {
                    options &= 0xef;
                }
                if (changed) {
                    byte[] data = new byte[2];
                    data[0] = (byte) options;
                    data[1] = (byte) bits;
                    this.sendPacket( 66049, data, 2);
                    this.repaint();
                }
            }
            // Bottom controls, matching drawSidePanel. The centre button either starts the game
            // or, for the setting player, sends the proposal. The other player's accept sends the
            // same empty packet followed by "start"; reject sends a different one.
            if (y >= 490 && y <= 510) {
                if (x >= 310 && x <= 410) {
                    if ((optionBits & 6) == 6) {
                        this.sendCommand("start");
                        return;
                    }
                    if (myPlayerIndex - 1 == (optionBits & 1) && (optionBits & 2) == 0) {
                        this.sendPacket( 66053, null, 0);
                    }
                }
                if (myPlayerIndex - 1 != (optionBits & 1) && (optionBits & 2) == 2) {
                    if (x >= 210 && x <= 310) {
                        this.sendPacket( 66053, null, 0);
                        this.sendCommand("start");
                        return;
                    }
                    if (x >= 390 && x <= 490) {
                        this.sendPacket( 66056, null, 0);
                    }
                }
            }
            return;
        }
        if (dialogKind > 0) {
            if (y >= 260 && y <= 280) {
                if (x >= 400 && x <= 440) {
                    // No: when answering an opponent's offer it sends answer 2 and leaves the
                    // dialog open, since dialogKind stays set until a server message clears it.
                    // Otherwise it just closes the dialog.
                    if (drawOfferer > 0 && myPlayerIndex != drawOfferer) {
                        byte[] data = new byte[1];
                        data[0] = 2;
                        this.sendPacket( 65549, data, 1);
                    }
                    else {
                        dialogKind = 0;
                    }
                    this.repaint();
                }
                // Yes: kinds 1 and 2 send an empty packet and close the dialog. Kind 3 sends
                // answer 1 in the same packet type as the refusal.
                if (x >= 280 && x <= 320) {
                    switch (dialogKind) {
                        case 1: {
                            this.sendPacket( 65546, null, 0);
                            dialogKind = 0;
                            break;
                        }
                        case 2: {
                            this.sendPacket( 65547, null, 0);
                            dialogKind = 0;
                            break;
                        }
                        case 3: {
                            byte[] data = new byte[1];
                            data[0] = 1;
                            this.sendPacket( 65549, data, 1);
                            break;
                        }
                    }
                    this.repaint();
                }
            }
            return;
        }
        if (gameState != 1) {
            return;
        }
        // The combat Ok button sends an empty acknowledgement and passes a sound path to debugLog.
        if (myPlayerIndex > 0 && phase == 3) {
            if (x >= 570 && x <= 620) {
                if (y >= 120 && y <= 140) {
                    this.sendPacket( 65543, null, 0);
                    this.repaint();
                    this.debugLog("sound/karten.au");
                    return;
                }
            }
        }
        if (phase == 1) {
            int idx;
            byte[] setup;
            // While a setup request is unanswered, every setup click is ignored.
            if (awaitingReply) {
                return;
            }
            if (x >= 640 && x <= 700) {
                if (y >= 135 && y <= 155) {
                    this.mirrorSetupRows();
                    return;
                }
            }
            if (x >= 570 && x <= 620) {
                if (y >= 120 && y <= 140) {
                    // Done while in the editor leaves it: the flag is cleared first so onResume
                    // resets again, then a resync is requested and the menus are refreshed.
                    if (spectating) {
                        spectating = false;
                        this.onResume();
                        this.sendCommand("resync");
                        this.refreshMenuLabels();
                        this.repaint();
                        return;
                    }
                    if (setupMode) {
                        awaitingReply = true;
                        this.sendPacket( 65557, null, 0);
                        return;
                    }
                    // Sends the 40 cells of the four own rows (rows 0..3 or 6..9) in row order, as
                    // stored, and waits for the answer.
                    if (readyToStart) {
                        setup = new byte[40];
                        int pos = 0;
                        int row = 0;
                        if (myPlayerIndex == 2) {
                            row = 6;
                        }
                        while (pos < 40) {
                            int col = 0;
                            while (col < 10) {
                                setup[pos++] = (byte) board2D[row][col];
                                ++col;
                            }
                            ++row;
                        }
                        awaitingReply = true;
                        this.sendPacket( 65538, setup, 40);
                        return;
                    }
                }
                if (y >= 150 && y <= 170) {
                    // Editor side switch: the hand is recounted for the newly picked side as the
                    // full table minus that side's pieces on the board, skipping empty cells and
                    // 30.
                    if (setupMode && (gameOptions & 4) > 0) {
                        sideFlip = 1 - sideFlip;
                        idx = 0;
                        while (idx < 12) {
                            handCounts[idx] = pieceCounts[idx];
                            ++idx;
                        }
                        int row = 0;
                        while (row < 10) {
                            int col = 0;
                            while (col < 10) {
                                if (board2D[row][col] != 0 && board2D[row][col] != 30 && (board2D[row][col] - 1) / 12 == sideFlip) {
                                    --handCounts[(board2D[row][col] - 1) % 12];
                                }
                                ++col;
                            }
                            ++row;
                        }
                        this.repaint();
                        return;
                    }
                    // Reset: clears rows 6 * (myPlayerIndex - 1) to that value + 3 and refills the
                    // hand.
                    dragging = false;
                    idx = 0;
                    while (idx < 12) {
                        handCounts[idx] = pieceCounts[idx];
                        ++idx;
                    }
                    int col = 0;
                    while (col < 10) {
                        int row = 6 * (myPlayerIndex - 1);
                        while (row < 4 + 6 * (myPlayerIndex - 1)) {
                            board2D[row][col] = 0;
                            ++row;
                        }
                        ++col;
                    }
                    this.repaint();
                    return;
                }
            }
            int handIdx = handIndexAt(x, y);
            if (handIdx != -1) {
                dragPiece = handIdx;
                // An exhausted rank cannot be picked up. The rank index then becomes a piece code
                // for the side being placed: + 1 for side 0, + 13 for player 2, or + sideFlip * 12
                // + 1 in the editor.
                if (handCounts[dragPiece] == 0) {
                    return;
                }
                dragging = true;
                dragX = x;
                dragY = y;
                if (setupMode && (gameOptions & 4) > 0) {
                    dragPiece += sideFlip * 12 + 1;
                }
                else if (myPlayerIndex == 2) {
                    dragPiece += 13;
                }
                else {
                    ++dragPiece;
                }
                this.repaint();
                return;
            }
            if (boardIndexAt(x, y) != -1) {
                int col = (x - 5) / 51;
                int row = (y - 5) / 52;
                // Screen rows 0..5 are ignored outside the editor.
                if (row <= 5) {
                    if (!setupMode) return;
                }
                if (myPlayerIndex == 2) {
                    col = 9 - col;
                }
                else {
                    row = 9 - row;
                }
                int pc = board2D[row][col];
                if (pc > 0) {
                    // Clicking an occupied cell in the editor sends a 1-byte removal request with
                    // the 1-based cell.
                    if (setupMode) {
                        dragPiece = 0;
                        byte[] data = new byte[1];
                        data[0] = (byte) (row * 10 + col + 1);
                        this.sendPacket( 65538, data, 1);
                        awaitingReply = true;
                        this.repaint();
                        return;
                    }
                    // Outside the editor the piece goes back to the hand and is lifted, already
                    // marked as moved, so it follows the pointer until released.
                    if (pc > 12) {
                        pc -= 12;
                    }
                    ++handCounts[pc - 1];
                    dragPiece = board2D[row][col];
                    board2D[row][col] = 0;
                    readyToStart = false;
                    dragX = scaleX(e.getX());
                    dragY = scaleY(e.getY());
                    dragging = true;
                    dragMoved = true;
                    this.repaint();
                    return;
                }
                if (selectedPiece > 0) {
                    // Editor placement by click: dragPiece keeps the code so that the answer
                    // handled in onMessage can place it on the board.
                    if (setupMode) {
                        byte[] data = new byte[2];
                        data[0] = (byte) (row * 10 + col + 1);

                        if ((gameOptions & 4) == 0) {
                            data[1] = (byte) ((selectedPiece - 1) % 12 + 1);
                        }
                        else {
                            data[1] = (byte) ((selectedPiece - 1) % 12 + 1 + sideFlip * 12);
                        }
                        dragPiece = selectedPiece;
                        dragX = col;
                        dragY = row;
                        this.sendPacket( 65538, data, 2);
                        awaitingReply = true;
                        this.repaint();
                        return;
                    }
                    // Local placement by click, using the same hand bookkeeping as mouseReleased.
                    // readyToStart is set when the hand is empty.
                    board2D[row][col] = selectedPiece;
                    pc = selectedPiece;
                    if (pc > 12) {
                        pc -= 12;
                    }
                    --handCounts[pc - 1];
                    int piecesInHand = 0;
                    idx = 0;
                    int pieceClass;
                    while (idx < 12) {
                        piecesInHand += handCounts[idx];
                        ++idx;
                    }
                    if (piecesInHand == 0) {
                        readyToStart = true;
                        selectedPiece = 0;
                    }
                    if (piecesInHand != 0) {
                        if (handCounts[pc - 1] == 0) {
                            selectedPiece = 0;
                            pieceClass = 0;
                            while (pieceClass < 12) {
                                if (selectedPiece != 0) break;
                                if (handCounts[rankOrder[pieceClass]] != 0) {
                                    selectedPiece = rankOrder[pieceClass] + 1 + 12 * (myPlayerIndex - 1);
                                }
                                ++pieceClass;
                            }
                        }
                    }
                    this.repaint();
                    return;
                }
                return;
            }
        }
        // Move input only on this player's turn, and only while no move is waiting for an answer.
        if (phase == 2 && !moveSent && turnPlayer == myPlayerIndex) {
            int cell = boardIndexAt(x, y);
            if (cell != -1) {
                int row = cell / 10;
                int col = cell % 10;
                // The first click must land on one of this player's pieces; clicks elsewhere are
                // ignored.
                if (selRow == -1) {
                    if (board2D[row][col] != 0 && (board2D[row][col] - 1) / 12 == myPlayerIndex - 1) {
                        lastFrom = 0;
                        selRow = row;
                        selCol = col;
                        this.repaint();
                        return;
                    }
                    return;
                }
                // Clicking the chosen cell again deselects it.
                if (row == selRow && col == selCol) {
                    selRow = -1;
                    selCol = -1;
                    this.repaint();
                    return;
                }
                if (targetRow == -1) {
                    // Clicking another own piece changes the selection; any other cell becomes the
                    // target.
                    if (board2D[row][col] != 0 && (board2D[row][col] - 1) / 12 == myPlayerIndex - 1) {
                        selRow = row;
                        selCol = col;
                        this.repaint();
                        return;
                    }
                    targetRow = row;
                    targetCol = col;
                    // a piece reaching the enemy's back row may rescue a captured piece
                    if ((gameOptions & 3) == 3 && selRow != (2 - myPlayerIndex) * 9 && targetRow == (2 - myPlayerIndex) * 9
                            && flagCell[myPlayerIndex - 1] != 255
                            && (flagCell[myPlayerIndex - 1] & 0x7f) != selRow * 10 + selCol
                            && (board2D[selRow][selCol] - 1) % 12 != 2) {
                        // Reached in mode 3 when the piece enters the far row (row 9 for player 1,
                        // row 0 for player 2) from outside it, the tracked entry is not 255 and is
                        // not the moving cell, and the rank index is not 2.
                        pendingRescue = true;
                    }
                    // A qualifying move onto an empty cell chooses the rescue first (phase 50),
                    // and the move and rescue are then sent together. Onto an occupied cell the
                    // move goes as is, and the rescue is offered after the combat in phase 51.
                    if (pendingRescue && board2D[row][col] == 0) {
                        phase = 50;
                        this.repaint();
                        return;
                    }
                    // Sends the 1-based from and to cells. moveSent blocks new clicks until an
                    // answer arrives.
                    byte[] data = new byte[2];
                    data[0] = (byte) (selRow * 10 + selCol + 1);
                    data[1] = (byte) (targetRow * 10 + targetCol + 1);
                    this.sendPacket( 65541, data, 2);
                    moveSent = true;
                    this.repaint();
                    return;
                }
            }
        }
        // Give up and draw buttons, only while no dialog is open.
        if ((phase == 2 || phase == 3) && dialogKind == 0 && x >= 660 && x <= 715) {
            if (y >= 105 && y <= 125) {
                dialogKind = 1;
                this.repaint();
            }
            if (y >= 130 && y <= 150) {
                dialogKind = 2;
                this.repaint();
            }
        }
        if (phase >= 50) {
            int handIdx = handIndexAt(x, y);
            if (handIdx != -1) {
                // A rank can be chosen only while fewer than the mode 3 total are on the board,
                // that is, at least one is captured.
                if (onBoardCounts[handIdx + (myPlayerIndex - 1) * 12] != extendedPieceCounts[handIdx]) {
                    rescueSource = handIdx;
                }
                this.repaint();
                return;
            }
            int cell = boardIndexAt(x, y);
            if (cell != -1) {
                // The target must be empty and on the player's own side: cells 0..39 for player 1,
                // 60..99 for player 2.
                if (myPlayerIndex == 1 && cell >= 40 || myPlayerIndex == 2 && cell < 60 || board2D[cell / 10][cell % 10] != 0) {
                    return;
                }
                rescueTarget = cell;
                this.repaint();
                return;
            }
            // Rescue button. In phase 50 it sends the move plus target and rank (each + 1) in 4
            // bytes. In phase 51 it sends the 2 rescue bytes in the combat acknowledgement packet
            // and moves to phase 3.
            if (y >= 120 && y <= 141) {
                if (x >= 540 && x <= 600) {
                    pendingRescue = false;
                    if (rescueTarget != -1 && rescueSource != -1) {
                        if (phase == 50) {
                            phase = 2;
                            byte[] data = new byte[4];
                            data[0] = (byte) (selRow * 10 + selCol + 1);
                            data[1] = (byte) (targetRow * 10 + targetCol + 1);
                            data[2] = (byte) (rescueTarget + 1);
                            data[3] = (byte) (rescueSource + 1);
                            this.sendPacket( 65541, data, 4);
                            moveSent = true;
                            this.repaint();
                            return;
                        }
                        phase = 3;
                        byte[] data = new byte[2];
                        data[0] = (byte) (rescueTarget + 1);
                        data[1] = (byte) (rescueSource + 1);
                        this.sendPacket( 65543, data, 2);
                        this.repaint();
                        this.debugLog("sound/karten.au");
                        return;
                    }
                    // With the rank or cell missing, a message dialog appears and the phase stays
                    // the same, so the player can finish choosing.
                    new MessageDialog(texts[83], texts[90]);
                    return;
                }
                // Decline: the same two paths as the rescue button, sent without the rescue bytes.
                if (x >= 615 && x <= 715) {
                    pendingRescue = false;
                    if (phase == 50) {
                        phase = 2;
                        byte[] data = new byte[2];
                        data[0] = (byte) (selRow * 10 + selCol + 1);
                        data[1] = (byte) (targetRow * 10 + targetCol + 1);
                        this.sendPacket( 65541, data, 2);
                        moveSent = true;
                        this.repaint();
                        return;
                    }
                    phase = 3;
                    this.sendPacket( 65543, null, 0);
                    this.repaint();
                    this.debugLog("sound/karten.au");
                    return;
                }
            }
        }
    }

    /**
     * Only records the pointer; the drop itself happens in mouseReleased.
     */
    public void mouseDragged(MouseEvent e) {
        if (dragging) {
            dragMoved = true;
            dragX = scaleX(e.getX());
            dragY = scaleY(e.getY());
            this.repaint();
        }
    }

    /**
     * Maps a layout point to a 0-based board cell, or -1 outside the grid. Example for player 1: x
     * 168 and y 114 give column 3 and screen row 2, so board row 7 and cell 73.
     */
    int boardIndexAt(int x, int y) {
        if (x < 5 || x > 514 || y < 5 || y > 523) return -1;
        int col = (x - 5) / 51;
        int row = (y - 5) / 52;
        if (myPlayerIndex == 2) {
            col = 9 - col;
        }
        else {
            row = 9 - row;
        }
        return row * 10 + col;
    }

    /**
     * Maps a layout point to the tray's rank index, or -1. Only the left 36 pixels of each
     * 70-pixel column count, and only the top 51 of each 55-pixel row. Example: x 580, y 200 gives
     * column 1 and row 0, so 6 + 5 = 11, which is the slot drawBoard fills with rank 11.
     */
    int handIndexAt( int x, int y ) {
        if( x < 200 + 370 || x > 200 + 470 || y < 190 ) return -1;
        int col = 0;
        if( ( x -= 200 + 370 ) % 70 > 35 ) {
            return -1;
        }
        col = 1 - x / 70;
        if( ( y -= 190 ) % 55 > 50 ) {
            return -1;
        }
        int row = y / 55;
        if( row > 5 ) {
            return -1;
        }
        return col * 6 + ( 5 - row );
    }

    /**
     * Canvas pixels to layout pixels: on a 360-pixel-wide canvas, x 100 becomes 200.
     */
    int scaleX(int x) {
        return x * 720 / boardSize.width;
    }

    int scaleY(int y) {
        return y * 540 / boardSize.height;
    }

    /**
     * Full state packet. Byte 0 is gameState. When count > 6, the bytes that follow are phase,
     * turnPlayer, 100 board cells, two move cells, moveKind, two 16-bit player times, 12
     * nibble-packed counts, lastFrom, lastTo and drawOfferer. After that come gameOptions and
     * optionBits, then, again only when count > 6, two flag cells and three 16-bit clocks. That
     * makes 135 bytes in all; a short packet carries only gameState, gameOptions and optionBits.
     */
    public int parsePacket(byte[] data, int count) {
        // The editor keeps its board; a state packet is ignored while it is open.
        if( spectating ) {
            return 0;
        }
        // The reset runs first, so any field the packet does not carry starts from its fresh
        // value.
        resetBoardState();
        int pos = 0;
        try {
            gameState = toUnsigned(data[pos++]);
            if (count > 6) {
                int prevPhase = phase;
                phase = toUnsigned(data[pos++]);
                // Phase 33 is stored as phase 3 with opponentAsked set, which shows the waiting
                // caption.
                if (phase == 33) {
                    phase = 3;
                    opponentAsked = true;
                }
                turnPlayer = toUnsigned(data[pos++]);
                int row;
                for (row = 0; row < 10; row++) {
                    int col;
                    for (col = 0; col < 10; col++) {
                        board2D[row][col] = toUnsigned(data[pos++]);
                    }
                }
                moveCells[0] = toUnsigned(data[pos++]);
                moveCells[1] = toUnsigned(data[pos++]);
                moveKind = toUnsigned(data[pos++]);
                // Two-byte values are big-endian.
                playerTimes[0] = (toUnsigned(data[pos++]) << 8) + toUnsigned(data[pos++]);
                playerTimes[1] = (toUnsigned(data[pos++]) << 8) + toUnsigned(data[pos++]);
                int idx;
                // Each byte packs both players' counts for one rank: the high nibble is player 1's
                // and the low nibble player 2's, which fits every table entry.
                for (idx = 0; idx < 12; idx++) {
                    onBoardCounts[idx] = toUnsigned(data[pos]) >> 4;
                    onBoardCounts[idx + 12] = toUnsigned(data[pos++]) & 0xF;
                }
                lastFrom = toUnsigned(data[pos++]);
                lastTo = toUnsigned(data[pos++]);
                drawOfferer = toUnsigned(data[pos++]);
                // A draw offer from the opponent that is still open reopens the answer dialog.
                if (myPlayerIndex != 0 && drawOfferer != 0) {
                    if (drawOfferer != myPlayerIndex) {
                        dialogKind = 3;
                    }
                }
            }
            // Both packet forms carry gameOptions at this point. The piece table is chosen at once
            // so the hand counts below use it.
            gameOptions = toUnsigned(data[pos++]);
            this.selectBaseCounts();
            setupMode = (gameOptions & 3) == 2;
            optionBits = toUnsigned(data[pos++]);
            if ((optionBits & 8) > 0 && gameState == 3) {
                gameState = 1;
            }
            if (count > 6) {
                flagCell[0] = toUnsigned(data[pos++]);
                flagCell[1] = toUnsigned(data[pos++]);
                // The clocks come as the game clock, then player 1 and player 2. Both allowances
                // restart from clockSeconds and the stamp restarts now.
                synchronized (clockLock) {
                    serverClock =
                            (toUnsigned( data[pos++] ) << 8)
                            + toUnsigned( data[pos++] );
                    clockElapsed[0] =
                            (toUnsigned( data[pos++] ) << 8)
                            + toUnsigned( data[pos++] );
                    clockElapsed[1] =
                            (toUnsigned( data[pos++] ) << 8)
                            + toUnsigned( data[pos++] );
                    clockRemaining[0] = clockSeconds[( optionBits & 0x30 ) / 16];
                    clockRemaining[1] = clockRemaining[0];
                    clockStamp = System.currentTimeMillis() / 1000;
                }
            }
            int targetCell;
            targetCell = moveCells[1];
            // Returns the mover to rescue selection: combat phase, moveKind 1, the target in the
            // far row (row 9 for player 1, row 0 for player 2) and a rank index other than 2 on
            // that cell.
            if (myPlayerIndex > 0 && myPlayerIndex == turnPlayer && phase == 3 && moveKind == 1 && (targetCell - 1) / 10 == (2 - myPlayerIndex) * 9 && (board2D[(targetCell - 1) / 10][(targetCell - 1) % 10] - 1) % 12 != 2) {
                phase = 51;
            }
            if (phase < 2) {
                int row;
                if ((gameOptions & 3) != 2) {
                    row = 0;
                    while (row < 12) {
                        handCounts[row] = pieceCounts[row];
                        ++row;
                    }
                }
                // In mode 2 the hand is the table minus this player's on-board pieces; players
                // without a seat get the full table.
                if ((gameOptions & 3) == 2) {
                    if (myPlayerIndex > 0) {
                        row = 0;
                        while (row < 12) {
                            handCounts[row] = pieceCounts[row] - onBoardCounts[row + 12 * (myPlayerIndex - 1)];
                            ++row;
                        }
                    }
                    else {
                        row = 0;
                        while (row < 12) {
                            handCounts[row] = pieceCounts[row];
                            ++row;
                        }
                    }
                }
            }
        } catch( Exception ex ) {
            // A packet shorter than its form throws out of bounds partway through. Fields read
            // before that point stay set, the error is shown, and repaint still runs.
            this.showMessage("(C13.initGame) Exception: " + ex);
        }
        this.repaint();
        return 0;
    }

    /**
     * Leaves the seat and clears the game, except while the editor is open.
     */
    public void onResume() {
        if( spectating ) return;
        gameState = 0;
        turnPlayer = 0;
        myPlayerIndex = 0;
        playerTimes[0] = 0;
        playerTimes[1] = 0;
        this.resetBoardState();
    }

    public void updateState(int playerIndex) {
        if( spectating ) return;
        myPlayerIndex = playerIndex;
        if (myPlayerIndex > 0) {
            // sideFlip follows the seat, so the editor's side switch starts from this player's own
            // side.
            sideFlip = myPlayerIndex - 1;
        }
        this.refreshMenuLabels();
    }

    public void onInit() {
        if( spectating ) return;
        // In a running game without the clock option gameState becomes 3. The move-sent flag and
        // target are cleared either way.
        if (gameState == 1) {
            if ((optionBits & 8) == 0) {
                gameState = 3;
            }
            moveSent = false;
            targetCol = -1;
            targetRow = -1;
        }
    }

    public void onStart() {
        gameState = 1;
    }

    public void onPause() {
        // Starts a fresh board with gameState 1; resetBoardState leaves gameState alone.
        this.resetBoardState();
        gameState = 1;
    }

    public void onUpdate() {
        gameState = 1;
    }

    /**
     * Fills a whole setup block with a side-only code: 1 fills rows 0..3 with 25, and any other
     * value fills rows 6..9 with 26. It is called with the seat number whose rows this client may
     * not see.
     */
    public void fillSetupRows(int setupState) {
        if (setupState == 1) {
            int row = 0;
            while (row < 4) {
                int col = 0;
                while (col < 10) {
                    board2D[row][col] = 25;
                    ++col;
                }
                ++row;
            }
            return;
        }
        int row = 6;
        while (row < 10) {
            int col = 0;
            while (col < 10) {
                board2D[row][col] = 26;
                ++col;
            }
            ++row;
        }
    }

    public Menu getMenu() {
        return gameMenu;
    }

    /**
     * Reuses the menu objects and clears their items, so calling again after a language change
     * does not duplicate entries. The slot items are recreated, so the labels are refreshed
     * afterwards.
     */
    public void buildMenus() {
        if (gameMenu == null) {
            gameMenu = new Menu("Stratego");
        }
        if (popupMenu == null) {
            popupMenu = new PopupMenu();
            popupMenu.setEnabled(true);
        }
        gameMenu.removeAll();
        popupMenu.removeAll();
        this.addMenuItems(gameMenu, 0);
        this.addMenuItems(popupMenu, 1);
        this.refreshMenuLabels();
    }

    /**
     * The item order fixes the indices refreshMenuLabels uses: 0 is the editor item, 1 a
     * separator, 2 Load and 3 Save. actionPerformed matches items by their label text, so each
     * label must be unique.
     */
    public void addMenuItems(Menu menu, int menuIdx) {
        MenuItem item = new MenuItem( texts[98] );
        item.addActionListener( this );
        menu.add(item);
        menu.addSeparator();
        int n;
        for (n = 0; n < 2; n++) {
            Menu menu2 = new Menu( texts[10 + n * 4] );
            menu.add(menu2);
            int n2;
            for (n2 = 0; n2 < 20; n2++) {
                MenuItem item2 = new MenuItem("");
                item2.addActionListener(this);
                slotItems[menuIdx][n2 + n * 20] = item2;
                menu2.add(item2);
            }
        }
        menu.addSeparator();
        Menu menu3 = new Menu(texts[59]);
        menu.add(menu3);
        MenuItem item3 = new MenuItem(texts[60]);
        item3.addActionListener(this);
        menu3.add(item3);
        item3 = new MenuItem(texts[64]);
        item3.addActionListener(this);
        menu3.add(item3);
        item3 = new MenuItem(texts[65]);
        item3.addActionListener(this);
        menu3.add(item3);
        Menu menu4 = new Menu(texts[61]);
        menu.add(menu4);
        item3 = new MenuItem(texts[62]);
        item3.addActionListener(this);
        menu4.add(item3);
        item3 = new MenuItem(texts[63]);
        item3.addActionListener(this);
        menu4.add(item3);
        menu.addSeparator();
        item3 = new MenuItem(texts[97]);
        item3.addActionListener(this);
        menu.add(item3);
    }

    /**
     * Slot labels read "n name" or "n" plus the empty-slot text. Empty Load slots are disabled and
     * Save slots always stay enabled. Load and Save are enabled for seated players and in the
     * editor.
     */
    public void refreshMenuLabels() {
        int k;
        for (k = 0; k < 2; k++) {
            int group;
            for (group = 0; group < 2; group++) {
                int n;
                for (n = 0; n < 20; n++) {
                    if (savedNames[n] != null) {
                        slotItems[k][n + group * 20].setLabel((n + 1) + " " + savedNames[n]);
                        slotItems[k][n + group * 20].setEnabled(true);
                    }
                    else {
                        slotItems[k][n + group * 20].setLabel((n + 1) + " " + texts[11]);
                        slotItems[k][n + group * 20].setEnabled(group != 0);
                    }
                }
            }
        }
        this.gameMenu.getItem(2).setEnabled(myPlayerIndex != 0 || spectating);
        this.gameMenu.getItem(3).setEnabled(myPlayerIndex != 0 || spectating);
        this.popupMenu.getItem(2).setEnabled(myPlayerIndex != 0 || spectating);
        this.popupMenu.getItem(3).setEnabled(myPlayerIndex != 0 || spectating);
    }

    /**
     * The dialog's OK and Cancel arrive in actionPerformed, which tells them apart by these button
     * fields. Opening another dialog replaces the fields and dialogFrame.
     */
    void showQuestionDialog(String msg) {
        dialogFrame = new Frame(texts[10]);
        Label label = new Label(msg);
        dialogFrame.setLayout(new BorderLayout());
        Container panel = new Panel();
        panel.setLayout(new FlowLayout());
        dialogFrame.add(panel, "North");
        panel.add(label);
        panel = new Panel();
        panel.setLayout(new FlowLayout());
        dialogFrame.add(panel, "South");
        okButton = new Button(texts[29]);
        cancelButton = new Button(texts[30]);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        panel.add(okButton);
        panel.add(cancelButton);
        dialogFrame.pack();
        dialogFrame.setLocation(200, 200);
        dialogFrame.show();
    }

    /**
     * Same button handling as showQuestionDialog. The name field is prefilled when overwriting a
     * named slot.
     */
    void showNameDialog(String prefill) {
        dialogFrame = new Frame(texts[14]);
        dialogFrame.setLayout(new BorderLayout());
        Container promptPanel = new Panel();
        Container fieldPanel = new Panel();
        Container buttonPanel = new Panel();
        promptPanel.setLayout(new FlowLayout());
        fieldPanel.setLayout(new BorderLayout());
        buttonPanel.setLayout(new FlowLayout());
        dialogFrame.add(promptPanel, "North");
        dialogFrame.add(fieldPanel, "Center");
        dialogFrame.add(buttonPanel, "South");
        promptPanel.add(new Label(texts[34]));
        nameField = new TextField();
        if (prefill != null) {
            nameField.setText(prefill);
        }
        fieldPanel.add(nameField, "Center");
        okButton = new Button(texts[32]);
        cancelButton = new Button(texts[33]);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        dialogFrame.pack();
        dialogFrame.setLocation(200, 200);
        dialogFrame.show();
    }

    /**
     * Packs this player's 40 setup cells into 20 bytes, two per byte with the high nibble first.
     * Colour is removed (code > 12 minus 12), so a setup loads for either side.
     */
    void saveArrangement(int slot, String name) {
        byte[] data = new byte[21 + name.getBytes().length];
        byte[] nameBytes = name.getBytes();
        data[0] = (byte) slot;

        int pos;
        int dir;
        // Player 1 reads cells 0..39 forward and player 2 reads 99 down to 60, so both start from
        // their own bottom-left cell on screen.
        if (myPlayerIndex == 1) {
            pos = 0;
            dir = 1;
        }
        else {
            pos = 99;
            dir = -1;
        }
        int r;
        for (r = 0; r < 20; r++) {
            int pc = board2D[pos / 10][pos % 10];
            if (pc > 12) {
                pc -= 12;
            }
            int packed = pc << 4;
            pos += dir;
            pc = board2D[pos / 10][pos % 10];
            if (pc > 12) {
                pc -= 12;
            }
            packed += pc;
            pos += dir;
            data[r + 1] = (byte) packed;
        }
        for (r = 0; r < nameBytes.length; r++) {
            data[21 + r] = nameBytes[r];
        }
        // The packet is the slot, 20 cell bytes and the name bytes; r equals the name length after
        // the copy loop.
        this.sendPacket( 65793, data, 21 + r);
        savedNames[slot - 1] = name;
        this.refreshMenuLabels();
    }

    /**
     * Unpacks a saved setup into this player's rows, using the same cell order as saveArrangement,
     * and rebuilds the hand from it. It is refused without a seat, and outside the editor unless
     * in setup with no request pending.
     */
    void loadArrangement(byte[] data) {
        if (myPlayerIndex == 0) {
            return;
        }
        if (!spectating) {
            if (phase != 1 || awaitingReply) {
                return;
            }
        }
        dragging = false;
        dragPiece = 0;
        selectedPiece = 0;
        System.arraycopy(pieceCounts, 0, handCounts, 0, 12);
        int pos;
        int dir;
        if (myPlayerIndex == 1) {
            pos = 0;
            dir = 1;
        }
        else {
            pos = 99;
            dir = -1;
        }
        int placed = 0;
        int r;
        for (r = 0; r < 20; r++) {
            int pc = toUnsigned( data[r + 1] ) >> 4;
            if (pc != 0) {
                board2D[pos / 10][pos % 10] = pc + 12 * (myPlayerIndex - 1);
                handCounts[pc - 1]--;
                placed++;
            }
            else {
                board2D[pos / 10][pos % 10] = 0;
            }
            pos += dir;
            pc = toUnsigned( data[r + 1] ) & 0xF;
            if (pc != 0) {
                board2D[pos / 10][pos % 10] = pc + 12 * (myPlayerIndex - 1);
                handCounts[pc - 1]--;
                placed++;
            }
            else {
                board2D[pos / 10][pos % 10] = 0;
            }
            pos += dir;
        }
        // In modes 1 and 3 a rank going below zero means the setup has more of it than the table
        // allows. The rows are then cleared, the hand restored and the load refused.
        if ((gameOptions & 3) % 2 == 1) {
            for (r = 0; r < 12; r++) {
                if (handCounts[r] < 0) {
                    int topRow;
                    if (myPlayerIndex == 1) {
                        topRow = 0;
                    }
                    else {
                        topRow = 6;
                    }
                    int col;
                    for (col = 0; col < 10; col++) {
                        int row;
                        for (row = topRow; row < topRow + 4; row++) {
                            board2D[row][col] = 0;
                        }
                    }
                    System.arraycopy(pieceCounts, 0, handCounts, 0, 12);
                    this.logMessage(texts[53]);
                    return;
                }
            }
        }
        this.logMessage(this.translate( texts[36], toUnsigned( data[0] ) + "" ) );
        readyToStart = false;
        // Ready only when the placed count matches the mode's total: 40, 8 or 20. Mode 2 never
        // sets it here.
        if ((gameOptions & 3) == 0 && placed == 40 || (gameOptions & 3) == 1 && placed == 8 || (gameOptions & 3) == 3 && placed == 20) {
            readyToStart = true;
        }
    }

    /**
     * Sends the combined style index 0..5 in the second byte. A failed send is ignored, so the
     * local change still applies.
     */
    public void sendStyle() {
        byte[] data = new byte[2];
        int style = imageStyleSet * 3 + imageStyle;
        data[0] = 0;
        data[1] = (byte) style;
        try {
            this.sendPacket( 67841, data, 2);
        }
        catch( Exception ignore ) {}
    }

    public synchronized void actionPerformed(ActionEvent e) {
        // Opens the local editor as a player-1 setup board. It is refused while seated, or when
        // getDeck() is non-null with flag bit 0 clear.
        if( e.getActionCommand().equals( texts[98] ) && !spectating ) {
            if( myPlayerIndex > 0 ) {
                this.logMessage( texts[99] );
                return;
            }
            if( this.getDeck() != null && ( this.getDeck().flags & 1 ) == 0 ) {
                this.logMessage( texts[100] );
                return;
            }
            resetBoardState();
            spectating = true;
            phase = 1;
            myPlayerIndex = 1;
            gameState = 1;
            refreshMenuLabels();
            repaint();
            return;
        }
        if( e.getActionCommand().equals( texts[97] ) ) {
            // Restores the window to its packed size and refreshes boardSize.
            frame.pack();
            componentResized(null);
        }
        if (e.getActionCommand().equals( texts[60] )) {
            imageStyle = 0;
            sendStyle();
            updateImageSet();
            return;
        }
        if (e.getActionCommand().equals( texts[64] )) {
            imageStyle = 1;
            sendStyle();
            updateImageSet();
            return;
        }
        if (e.getActionCommand().equals( texts[65] )) {
            imageStyle = 2;
            sendStyle();
            updateImageSet();
            return;
        }
        if (e.getActionCommand().equals( texts[62] )) {
            imageStyleSet = 0;
            sendStyle();
            updateImageSet();
            return;
        }
        if (e.getActionCommand().equals( texts[63] )) {
            imageStyleSet = 1;
            sendStyle();
            updateImageSet();
            return;
        }
        // Cancel drops the pending step.
        if (e.getSource() == cancelButton) {
            pendingAction = 0;
            dialogFrame.dispose();
            return;
        }
        else {
            if (e.getSource() == okButton) {
                dialogFrame.dispose();
                // OK continues the pending step by range: 1..20 sends the load request for that
                // slot, and 21..40 opens the name dialog and moves into 41..60. 41..60 saves the
                // typed name, or logs a message if it is empty.
                if (pendingAction <= 0) {
                    return;
                }
                if (pendingAction < 21) {
                    byte[] data = new byte[1];
                    data[0] = (byte) pendingAction;
                    this.sendPacket( 65794, data, 1);
                    pendingAction = 0;
                    return;
                }
                if (pendingAction < 41) {
                    this.showNameDialog(savedNames[pendingAction - 21]);
                    pendingAction += 20;
                    return;
                }
                if (pendingAction < 61) {
                    if (nameField.getText() != null && nameField.getText().length() > 0) {
                        this.saveArrangement(pendingAction - 40, nameField.getText());
                    }
                    else {
                        this.logMessage(texts[35]);
                    }
                    pendingAction = 0;
                    return;
                }
            }
            // Slot items are handled only for seated players with no dialog pending.
            if (myPlayerIndex == 0 || pendingAction > 0) {
                return;
            }
            int slot = 0;
            while (slot < 40) {
                if (e.getSource() == slotItems[0][slot]) break;
                if (e.getSource() == slotItems[1][slot]) break;
                ++slot;
            }
            if (slot == 40) {
                return;
            }
            if (myPlayerIndex > 0) {
                if (!spectating) {
                    if (phase != 1 || awaitingReply) {
                        return;
                    }
                }
            }
            // Example: the third Save slot (index 22) with a saved name sets 23 and asks to
            // overwrite. OK then opens the name dialog with savedNames[2] and sets 43, and the
            // second OK saves to slot 43 - 40 = 3.
            if (slot < 20) {
                pendingAction = slot + 1;
                this.showQuestionDialog(texts[28]);
                return;
            }
            if (savedNames[slot - 20] == null) {
                pendingAction = slot + 21;
                this.showNameDialog(null);
                return;
            }
            pendingAction = slot + 1;
            this.showQuestionDialog(texts[31]);
            return;
        }
    }

    /**
     * The mode bits pick the piece table: 0 and 2 standard, 1 reduced, 3 extended.
     */
    void selectBaseCounts() {
        switch (gameOptions & 3) {
            case 0:
            case 2: {
                pieceCounts = standardPieceCounts;
                break;
            }
            case 1: {
                pieceCounts = reducedPieceCounts;
                break;
            }
            case 3: {
                pieceCounts = extendedPieceCounts;
                break;
            }
        }
    }

    /**
     * Clears the rescue choice and, on the next move, turns an opponent's rescued piece back into
     * its side-only code. This is skipped when bit 2 is set or the piece is this player's.
     */
    public void hideRescuedPiece() {
        rescueTarget = -1;
        rescueSource = -1;
        int idx = rescuedCell - 1;
        if (idx == -1) {
            return;
        }
        rescuedCell = 0;
        if ((gameOptions & 4) > 0) {
            return;
        }
        int pc = board2D[idx / 10][idx % 10];
        if ((pc - 1) / 12 == myPlayerIndex - 1) {
            return;
        }
        board2D[idx / 10][idx % 10] = 25 + (pc - 1) / 12;
    }

    /**
     * Applies one server event by type. The saved-name list and loads are handled even in the
     * editor; every other type returns early while spectating is set. Several handlers end by
     * re-syncing the clocks from the last 6 bytes of the packet.
     */
    public synchronized void onMessage(int type, byte[] p, int count) {
        int pos;
        int idx;
        switch (type) {
            // Name list: each slot is a length byte followed by that many bytes, and length 0
            // means an empty slot. The last two bytes carry the style index, so flags 4 gives set
            // 1 and style 1.
            case 65796: {
                pos = 0;
                idx = 0;
                while (pos < count - 2) {
                    int len = toUnsigned( p[pos]);
                    ++pos;
                    if (len == 0) {
                        savedNames[idx++] = null;
                        continue;
                    }
                    savedNames[idx++] = new String(p, pos, len);
                    pos += len;
                }
                int flags = toUnsigned( p[count - 2]) * 256 + toUnsigned( p[count - 1] );
                imageStyleSet = (flags & 7) / 3;
                imageStyle = (flags & 7) % 3;
                this.updateImageSet();
                this.refreshMenuLabels();
                this.repaint();
                return;
            }
            case 65797: {
                this.loadArrangement( p );
                this.repaint();
                return;
            }
            default: {
                if (spectating) {
                    return;
                }
                switch (type) {
                    case 65537: {
                        // Setup starts. 12 * myPlayerIndex selects code 12 or 24, this player's
                        // rank index 11.
                        phase = 1;
                        selectedPiece = 12 * myPlayerIndex;
                        awaitingReply = false;
                        this.repaint();
                        break;
                    }
                    case 65539: {
                        int result = toUnsigned( p[0] );
                        // In setupMode the result indexes texts[86 + result]. Otherwise 0 and
                        // non-zero pick two different messages.
                        if (setupMode) {
                            awaitingReply = false;
                            dragging = false;
                            dragMoved = false;
                            dragPiece = 0;
                            this.logMessage(texts[86 + result]);
                            this.repaint();
                            break;
                        }
                        if (result == 0) {
                            this.logMessage(texts[12]);
                        }
                        else {
                            this.logMessage(texts[13]);
                        }
                        awaitingReply = false;
                        this.repaint();
                        break;
                    }
                    case 65540: {
                        // Movement starts. With bit 2 set, the full board follows in bytes 1..100
                        // and the on-board counts are rebuilt from it.
                        turnPlayer = toUnsigned( p[0]);
                        if ((gameOptions & 3) != 2) {
                            if ((gameOptions & 4) > 0) {
                                idx = 0;
                                while (idx < 24) {
                                    onBoardCounts[idx] = 0;
                                    ++idx;
                                }
                                idx = 1;
                                int row = 0;
                                while (row < 10) {
                                    int col = 0;
                                    while (col < 10) {
                                        board2D[row][col] = toUnsigned( p[idx++] );
                                        if (board2D[row][col] != 0) {
                                            if (board2D[row][col] != 30) {
                                                ++onBoardCounts[board2D[row][col] - 1];
                                            }
                                        }
                                        ++col;
                                    }
                                    ++row;
                                }
                            }
                        }
                        int cellCount;
                        // Mode 0 without bit 2: the counts start full, and the opponent's rows are
                        // filled with side-only codes.
                        if ((gameOptions & 3) == 0 && (gameOptions & 4) == 0) {
                            idx = 0;
                            while (idx < 12) {
                                onBoardCounts[idx] = pieceCounts[idx];
                                onBoardCounts[12 + idx] = pieceCounts[idx];
                                ++idx;
                            }
                            if (myPlayerIndex != 1) {
                                this.fillSetupRows(1);
                            }
                            if (myPlayerIndex != 2) {
                                this.fillSetupRows(2);
                            }
                        }
                        // Odd modes without bit 2: two lists of 0-based cells follow, player 1's
                        // first then player 2's. Only the opponent's list is marked, as 25 or 26.
                        if ((gameOptions & 3) % 2 == 1 && (gameOptions & 4) == 0) {
                            if ((gameOptions & 3) == 1) {
                                cellCount = 8;
                            }
                            else {
                                cellCount = 20;
                            }
                            if (myPlayerIndex != 1) {
                                idx = 0;
                                while (idx < cellCount) {
                                    int cell = toUnsigned( p[idx + 1] );
                                    board2D[cell / 10][cell % 10] = 25;
                                    ++idx;
                                }
                            }
                            if (myPlayerIndex != 2) {
                                idx = 0;
                                while (idx < cellCount) {
                                    int cell = toUnsigned( p[idx + cellCount + 1] );
                                    board2D[cell / 10][cell % 10] = 26;
                                    ++idx;
                                }
                            }
                            idx = 0;
                            while (idx < 12) {
                                onBoardCounts[idx] = pieceCounts[idx];
                                onBoardCounts[12 + idx] = pieceCounts[idx];
                                ++idx;
                            }
                        }
                        // Mode 2: nibble-packed counts as in parsePacket, or with bit 2 set a
                        // recount from the board.
                        if ((gameOptions & 3) == 2) {
                            if ((gameOptions & 4) == 0) {
                                idx = 0;
                                while (idx < 12) {
                                    int v = toUnsigned( p[idx + 1]);
                                    onBoardCounts[idx] = v >> 4;
                                    onBoardCounts[12 + idx] = v & 0xF;
                                    ++idx;
                                }
                            }
                            else {
                                idx = 0;
                                while (idx < 24) {
                                    onBoardCounts[idx] = 0;
                                    ++idx;
                                }
                                int row = 0;
                                while (row < 10) {
                                    idx = 0;
                                    while (idx < 10) {
                                        if (board2D[row][idx] != 0) {
                                            if (board2D[row][idx] != 30) {
                                                ++onBoardCounts[board2D[row][idx] - 1];
                                            }
                                        }
                                        ++idx;
                                    }
                                    ++row;
                                }
                            }
                        }
                        if ((optionBits & 8) > 0) {
                            // The clocks are the last 6 bytes here: player 1, player 2, then the
                            // game clock.
                            idx = count - 6;
                            synchronized( clockLock ) {
                                clockElapsed[0] =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                clockElapsed[1] =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                serverClock =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                clockRemaining[0] = clockSeconds[( optionBits & 0x30 ) / 16];
                                clockRemaining[1] = clockRemaining[0];
                                clockStamp = System.currentTimeMillis() / 1000;
                            }
                        }
                        awaitingReply = false;
                        phase = 2;
                        this.repaint();
                        break;
                    }
                    case 65542: {
                        // A move was announced. Any shown rescue is hidden first and the move
                        // inputs are cleared.
                        this.hideRescuedPiece();
                        moveSent = false;
                        targetRow = -1;
                        targetCol = -1;
                        selRow = -1;
                        selCol = -1;
                        lastFrom = 0;
                        moveCells[0] = toUnsigned( p[0]);
                        moveCells[1] = toUnsigned( p[1]);
                        turnPlayer = toUnsigned( p[3]);
                        int moveType = toUnsigned( p[2]);
                        // Type 1 is a combat: both codes are revealed and the result is stored for
                        // the resolution message. A pending rescue that reaches the far row goes
                        // to phase 51 instead of phase 3.
                        if (moveType == 1) {
                            int fromPiece = toUnsigned( p[4]);
                            board2D[(moveCells[0] - 1) / 10][(moveCells[0] - 1) % 10] = fromPiece;
                            int toPiece = toUnsigned( p[5]);
                            board2D[(moveCells[1] - 1) / 10][(moveCells[1] - 1) % 10] = toPiece;
                            moveKind = toUnsigned( p[6]);
                            int target = moveCells[1] - 1;
                            if (pendingRescue && moveKind == 1 && (myPlayerIndex == 1 && target / 10 == 9 || myPlayerIndex == 2 && target / 10 == 0)) {
                                phase = 51;
                            }
                            else {
                                phase = 3;
                                blink = true;
                                opponentAsked = false;
                            }
                        }
                        else if (moveType == 0 || moveType == 2) {
                            if (moveType == 2) {
                                // turnPlayer % 2 picks the entry of the side other than turnPlayer
                                // (1 gives index 1, 2 gives index 0). 127 + cell equals 0x80 |
                                // (cell - 1): cell 95 gives 222.
                                if ((flagCell[turnPlayer % 2] & 0x80) == 0) {
                                    flagCell[turnPlayer % 2] = 127 + moveCells[1];
                                }
                                else {
                                    flagCell[turnPlayer % 2] = 255;
                                }
                            }
                            // If the tracked piece is the one moving, the mark follows it to the
                            // target.
                            if ((flagCell[turnPlayer % 2] & 0x80) > 0) {
                                if (flagCell[turnPlayer % 2] != 255) {
                                    if ((flagCell[turnPlayer % 2] & 0x7f) == moveCells[0] - 1) {
                                        flagCell[turnPlayer % 2] = 127 + moveCells[1];
                                    }
                                }
                            }
                            board2D[(moveCells[1] - 1) / 10][(moveCells[1] - 1) % 10] = board2D[(moveCells[0] - 1) / 10][(moveCells[0] - 1) % 10];
                            board2D[(moveCells[0] - 1) / 10][(moveCells[0] - 1) % 10] = 0;
                            lastFrom = moveCells[0];
                            lastTo = moveCells[1];
                            // Type 2 also places a rescued piece: byte 4 is its 1-based cell and
                            // byte 5 its code.
                            if (moveType == 2) {
                                rescuedCell = toUnsigned( p[4]);
                                int pc = toUnsigned( p[5] );
                                board2D[(rescuedCell - 1) / 10][(rescuedCell - 1) % 10] = pc;
                                ++onBoardCounts[pc - 1];
                            }
                        }
                        this.debugLog("sound/karten.au");
                        if ((optionBits & 8) > 0) {
                            idx = count - 6;
                            synchronized( clockLock ) {
                                clockElapsed[0] =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                clockElapsed[1] =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                serverClock =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                clockRemaining[0] = clockSeconds[( optionBits & 0x30 ) / 16];
                                clockRemaining[1] = clockRemaining[0];
                                clockStamp = System.currentTimeMillis() / 1000;
                            }
                        }
                        this.repaint();
                        return;
                    }
                    case 65544: {
                        opponentAsked = true;
                        pendingRescue = false;
                        // Resolves the combat shown in phase 3. moveKind 3 removes both pieces and
                        // 2 removes the attacker. Any other value removes the defender and moves
                        // the attacker.
                        int fromRow = (moveCells[0] - 1) / 10;
                        int fromCol = (moveCells[0] - 1) % 10;
                        int toRow = (moveCells[1] - 1) / 10;
                        int toCol = (moveCells[1] - 1) % 10;
                        if (moveKind == 3) {
                            --onBoardCounts[board2D[fromRow][fromCol] - 1];
                            --onBoardCounts[board2D[toRow][toCol] - 1];
                            board2D[fromRow][fromCol] = 0;
                            board2D[toRow][toCol] = 0;
                        }
                        else {
                            if (moveKind == 2) {
                                --onBoardCounts[board2D[fromRow][fromCol] - 1];
                                board2D[fromRow][fromCol] = 0;
                            }
                            else {
                                --onBoardCounts[board2D[toRow][toCol] - 1];
                                board2D[toRow][toCol] = board2D[fromRow][fromCol];
                                board2D[fromRow][fromCol] = 0;
                            }
                            // A survivor on the target becomes its side-only code unless it is
                            // this player's piece or bit 2 is set.
                            if( myPlayerIndex == 0 || (board2D[toRow][toCol] - 1) / 12 != myPlayerIndex - 1 ) {
                                if ((gameOptions & 4) == 0) {
                                    board2D[toRow][toCol] = 25 + (board2D[toRow][toCol] - 1) / 12;
                                }
                            }
                        }
                        // turnPlayer is still the mover here. A tracked mover follows its piece on
                        // moveKind 1 and becomes 230 otherwise; the defender's tracked cell
                        // becomes 230 when taken.
                        if ((flagCell[turnPlayer - 1] & 0x80) > 0) {
                            if ((flagCell[turnPlayer - 1] & 0x7f) == moveCells[0] - 1) {
                                if (moveKind == 1) {
                                    flagCell[turnPlayer - 1] = 127 + moveCells[1];
                                }
                                else {
                                    flagCell[turnPlayer - 1] = 230;
                                }
                            }
                        }
                        int otherPlayer = turnPlayer % 2;
                        if ((flagCell[otherPlayer] & 0x80) > 0) {
                            if ((flagCell[otherPlayer] & 0x7f) == moveCells[1] - 1) {
                                if (moveKind == 1 || moveKind == 3) {
                                    flagCell[otherPlayer] = 230;
                                }
                            }
                        }
                        // A 3-byte message also carries a rescue, applied as in the move handler.
                        if (count == 3) {
                            if ((flagCell[turnPlayer - 1] & 0x80) == 0) {
                                flagCell[turnPlayer - 1] = 127 + moveCells[1];
                            }
                            else {
                                flagCell[turnPlayer - 1] = 255;
                            }
                            rescuedCell = toUnsigned( p[1]);
                            int pc = toUnsigned( p[2] );
                            board2D[(rescuedCell - 1) / 10][(rescuedCell - 1) % 10] = pc;
                            ++onBoardCounts[pc - 1];
                        }
                        // Only now does turnPlayer change to the next side.
                        turnPlayer = toUnsigned( p[0]);
                        phase = 2;
                        this.debugLog("sound/stich.au");
                        if ((optionBits & 8) > 0) {
                            idx = count - 6;
                            synchronized( clockLock ) {
                                clockElapsed[0] =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                clockElapsed[1] =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                clockRemaining[0] = clockSeconds[( optionBits & 0x30 ) / 16];
                                clockRemaining[1] = clockRemaining[0];
                                serverClock =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                clockStamp = System.currentTimeMillis() / 1000;
                            }
                        }
                        this.repaint();
                        return;
                    }
                    case 65545: {
                        dialogKind = 0;
                        drawOfferer = 0;
                        String message;
                        lastSender = toUnsigned( p[0]);
                        idx = toUnsigned( p[1]);
                        message = "";
                        if (idx == 0 || idx == 1) {
                            // Messages are filled with the sender's name and the other seat's name
                            // (lastSender % 2). Index 0/1 maps to texts 25/26, 10/11 to 95/96 and
                            // 12/13 to 105/106.
                            message = this.translateWithArg( texts[25 + idx], imageNames[lastSender - 1], imageNames[lastSender % 2]);
                        }
                        if (idx == 2) {
                            message = texts[27];
                        }
                        if (idx == 3) {
                            message = this.translateWithArg( texts[46], imageNames[lastSender - 1], imageNames[lastSender % 2]);
                        }
                        if (idx == 4) {
                            message = this.translateWithArg( texts[47], imageNames[0], imageNames[1]);
                        }
                        if (idx == 10 || idx == 11) {
                            message = this.translateWithArg( texts[85 + idx], imageNames[lastSender - 1], imageNames[lastSender % 2]);
                        }
                        if (idx == 12 || idx == 13) {
                            message = this.translateWithArg( texts[93 + idx], imageNames[lastSender - 1], imageNames[lastSender % 2]);
                        }
                        this.logMessage(message);
                        turnPlayer = 0;
                        phase = 0;
                        // The game ends: gameState 2 shows the options screen again, and seated
                        // players report their image set.
                        gameState = 2;
                        if (myPlayerIndex > 0) {
                            this.sendCommand("report S used " + imageStyleSet);
                        }
                        this.debugLog("stratego/tusch.au");
                        this.repaint();
                        return;
                    }
                    case 65547: {
                        dialogKind = 0;
                        drawOfferer = 0;
                        this.logMessage(texts[49]);
                        if ((optionBits & 8) > 0) {
                            idx = count - 6;
                            synchronized( clockLock ) {
                                clockElapsed[0] =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                clockElapsed[1] =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                serverClock =
                                        ( toUnsigned( p[idx++] ) << 8 )
                                        + toUnsigned( p[idx++] );
                                clockStamp = System.currentTimeMillis() / 1000;
                            }
                        }
                        this.repaint();
                        return;
                    }
                    case 65548: {
                        if (setupMode) {
                            // Editor update. Byte 0 is the acting player and byte 1 the 1-based
                            // cell. A 2-byte message is a removal, and a 3-byte one a placement
                            // with byte 2 as the code.
                            idx = toUnsigned( p[1]) - 1;
                            if (count == 2) {
                                int pc = board2D[idx / 10][idx % 10];
                                board2D[idx / 10][idx % 10] = 0;
                                if (myPlayerIndex == toUnsigned( p[0])) {
                                    if ((pc - 1) / 12 == sideFlip) {
                                        ++handCounts[(pc - 1) % 12];
                                    }
                                    awaitingReply = false;
                                }
                            }
                            if (count == 3) {
                                if ((gameOptions & 4) > 0) {
                                    dragPiece = toUnsigned( p[2]);
                                }
                                // Other players' placements use the sent code; this player's own
                                // uses dragPiece, then completes the hand bookkeeping from
                                // mouseReleased.
                                if (myPlayerIndex != toUnsigned( p[0])) {
                                    int pc = toUnsigned( p[2]);
                                    board2D[idx / 10][idx % 10] = pc;
                                }
                                else {
                                    board2D[idx / 10][idx % 10] = dragPiece;
                                }
                                if (myPlayerIndex == toUnsigned( p[0])) {
                                    if (awaitingReply) {
                                        awaitingReply = false;
                                        dragging = false;
                                        dragMoved = false;
                                        if (dragPiece > 12) {
                                            dragPiece -= 12;
                                        }
                                        --dragPiece;
                                        --handCounts[dragPiece];
                                        if (handCounts[dragPiece] == 0) {
                                            if ((selectedPiece - 1) % 12 == dragPiece) {
                                                selectedPiece = 0;
                                                int k = 0;
                                                while (k < 12) {
                                                    if (selectedPiece != 0) break;
                                                    if (handCounts[rankOrder[k]] > 0) {
                                                        selectedPiece = rankOrder[k] + 1 + 12 * sideFlip;
                                                    }
                                                    ++k;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            this.repaint();
                            return;
                        }
                        int player = toUnsigned( p[0] );
                        // A player finished setup: this player moves to phase 11, while in mode 0
                        // the other player's rows are filled with side-only codes.
                        if (player == myPlayerIndex) {
                            phase = 11;
                        }
                        else if (( gameOptions & 3) == 0 ) {
                            this.fillSetupRows(player);
                        }
                        this.repaint();
                        break;
                    }
                    case 65549: {
                        // Error index: below 9 maps to texts[15 + idx], 9 to texts[51], above 9 to
                        // texts[63 + idx]. The move inputs are cleared so the player can try
                        // again.
                        idx = toUnsigned( p[0] );
                        if (idx < 9) {
                            this.logMessage(texts[15 + idx]);
                        }
                        if (idx == 9) {
                            this.logMessage(texts[51]);
                        }
                        if (idx > 9) {
                            this.logMessage(texts[63 + idx]);
                        }
                        moveSent = false;
                        selCol = -1;
                        selRow = -1;
                        targetRow = -1;
                        targetCol = -1;
                        this.repaint();
                        return;
                    }
                    case 65550: {
                        dialogKind = 0;
                        idx = toUnsigned( p[0] );
                        // A draw offer cancels any move still waiting and asks the other seated
                        // player. Players without a seat only get it in the log.
                        drawOfferer = idx;
                        if (myPlayerIndex > 0) {
                            if (moveSent) {
                                moveSent = false;
                                selCol = -1;
                                selRow = -1;
                                targetRow = -1;
                                targetCol = -1;
                            }
                            if (idx != myPlayerIndex) {
                                dialogKind = 3;
                            }
                        }
                        else {
                            this.logMessage(this.translateWithArg( texts[48], imageNames[idx - 1], imageNames[idx % 2]));
                        }
                        this.repaint();
                        return;
                    }
                    case 65551: {
                        this.logMessage(texts[24]);
                        dialogKind = 0;
                        this.repaint();
                        return;
                    }
                    case 65558: {
                        awaitingReply = false;
                        idx = toUnsigned( p[0]);
                        // Result 0 advances a seated player's phase by 10; a non-zero result logs
                        // texts[83 + idx].
                        if (myPlayerIndex > 0 && idx == 0) {
                            phase += 10;
                            this.repaint();
                            break;
                        }
                        if (idx != 0) {
                            this.logMessage(texts[83 + idx]);
                        }
                        break;
                    }
                    case 66048: {
                        if (myPlayerIndex == 0) {
                            return;
                        }
                        // Bit 0 becomes this player's own index.
                        optionBits = (optionBits & 0xFE) + myPlayerIndex - 1;
                        this.repaint();
                        return;
                    }
                    case 66050: {
                        // New options: the mode is applied at once and the hand refilled from the
                        // new table.
                        gameOptions = toUnsigned( p[0]);
                        if (count > 1) {
                            optionBits = toUnsigned( p[1]);
                        }
                        setupMode = (gameOptions & 3) == 2;
                        idx = gameOptions & 3;
                        this.selectBaseCounts();
                        idx = 0;
                        while (idx < 12) {
                            handCounts[idx] = pieceCounts[idx];
                            ++idx;
                        }
                        this.repaint();
                        break;
                    }
                    case 66051: {
                        optionBits = 0;
                        this.repaint();
                        return;
                    }
                    case 66052: {
                        // Resets negotiation to 128 plus the own index, and sets option bits 0x20
                        // and 0x40.
                        optionBits = 128;
                        gameOptions |= 0x60;
                        if (myPlayerIndex > 0) {
                            optionBits += myPlayerIndex - 1;
                        }
                        this.repaint();
                        return;
                    }
                    case 66054: {
                        optionBits |= 2;
                        this.repaint();
                        return;
                    }
                    case 66055: {
                        optionBits |= 4;
                        this.repaint();
                        return;
                    }
                    case 66057: {
                        optionBits &= 0xf9;
                        this.repaint();
                        return;
                    }
                    case 70408: {
                        idx = toUnsigned( p[0] );
                        // Enters rescue selection after a combat, with the message texts[73 +
                        // idx].
                        phase = 51;
                        this.logMessage(texts[73 + idx]);
                        blink = true;
                        opponentAsked = false;
                        this.repaint();
                        return;
                    }
                    case 70663: {
                        opponentAsked = true;
                        this.repaint();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Picks the text table: 0 the German table, 2 the Dutch one, anything else English. Menus are
     * rebuilt because their labels come from texts.
     */
    public void requestRepaint(int id) {
        switch (id) {
            case 0: {
                texts = germanTexts;
                break;
            }
            case 2: {
                texts = dutchTexts;
                break;
            }
            default: {
                texts = englishTexts;
                break;
            }
        }
        this.buildMenus();
        this.repaint();
    }
}
