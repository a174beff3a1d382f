/*
 * Runs the client side of a two-player Stratego table. It draws the 10x10 board, both piece racks,
 * the status controls and the options sheet into a 720x540 offscreen image, and it turns mouse
 * input on that image into setup edits, moves, rescue choices and option changes, which go out
 * through sendPacket or sendCommand. Incoming data reaches parsePacket as a full snapshot or
 * onMessage as single events. Both rewrite the same shared fields (board, gamePhase, gameOptions,
 * onBoardCounts and the move selection), and drawGame and the mouse handlers read those fields.
 * Board cells hold piece codes: 0 empty, 1..12 red, 13..24 blue, 25 and 26 a hidden red or blue
 * piece; packets carry a cell as row*10+col+1. getDefaultValue must run before any drawing or
 * input, because it allocates the arrays, picks the language and builds the board window.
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

/**
 * The class is its own listener for window, mouse, mouse-motion, action and component events. Each
 * listener method shares the fields below with the painting code, so every handler ends with
 * repaint() to show its change.
 */
class StrategoApplet2 extends GamePanel implements LayerPainter, WindowListener, MouseListener, MouseMotionListener, ActionListener, ComponentListener
{
    static final int PAGE_SIZE = 8;
    /**
     * Piece count per rack slot, where slot s stands for code s+1 in red and s+13 in blue. The
     * twelve entries add up to 40, exactly the four own rows of ten cells, so a rack that has
     * reached zero in every slot means a full setup.
     */
    static final int[] defaultPieceCounts = {6, 1, 8, 5, 4, 4, 4, 3, 2, 1, 1, 1};
    static final int[] setupLimits = {1, 1, 2, 1, 0, 0, 0, 0, 0, 1, 1, 1};
    /**
     * Compared in the rescue phase with the own on-board count of a slot: a rack slot can be
     * picked as the rescue source only while its count differs from the entry here.
     */
    static final int[] requiredCounts = {2, 1, 4, 2, 2, 2, 2, 1, 1, 1, 1, 1};
    /**
     * Order in which a new held piece is chosen when the held kind runs out: the first slot in
     * this list that still has pieces wins. With slot 0 used up, for example, slot 11 comes next,
     * then 10, then 9.
     */
    static final int[] pieceOrder = {0, 11, 10, 9, 1, 8, 7, 6, 5, 4, 3, 2};
    static final int FLAG_NONE = 0;
    static final int FLAG_256 = 256;
    static final int FLAG_512 = 512;
    /**
     * Rack counts in use. loadDefaultSetup points this at the shared defaultPieceCounts array. The
     * shown code only reads it, and per-game counting happens in remainingPieces and
     * onBoardCounts.
     */
    int[] pieceCounts;
    Frame gameFrame;
    LayerCanvas boardCanvas;
    /**
     * Loading progress set through onResize. Both progress bars divide it by 65, the length of the
     * piece image list requested in getDefaultValue.
     */
    int loadProgress;
    Image offscreenImage;
    /**
     * One of the six image arrays built by setImages and chosen by selectImageSet. It stays null
     * until the piece images have arrived, and while it is null drawGame and paintContent show the
     * loading text and bar instead of the game.
     */
    Image[] currentPieceImages;
    Image[] plainImages;
    Image[] numberedImages;
    Image[] reversedImages;
    Image[] plainSmallImages;
    Image[] numberedSmallImages;
    Image[] reversedSmallImages;
    /**
     * 0 selects the sets built from the 30-pixel-wide piece files, 1 the sets built from the
     * 40-pixel-wide ones. Together with imageStyle it picks the array in selectImageSet and the
     * size of dimOverlay.
     */
    int imageSetIndex;
    /**
     * True from a press on a rack slot or on an own placed piece until the next release.
     * mouseReleased places a piece only while it is set, and mouseDragged only tracks the pointer
     * while it is set.
     */
    boolean dragging;
    /**
     * Set once the pointer moves during a drag, or at once when a placed piece is picked up.
     * drawGame draws the floating piece only while it is set. A release off the board with it set
     * leaves heldPiece unchanged.
     */
    boolean dragMoved;
    /**
     * Piece code under the pointer during a setup drag: 1..12 for red or 13..24 for blue. After a
     * drop, mouseReleased reuses it as a rack slot index.
     */
    int selectedPiece;
    int dragX;
    int dragY;
    /**
     * Piece code that a plain click on an empty own cell puts down in setup, 0 for none. drawGame
     * outlines its rack slot. A click on a rack slot without moving selects it or, if it is
     * already held, clears it.
     */
    int heldPiece;
    /**
     * Source and target of the own move being built in phase 2, in board coordinates, -1 while
     * unset. 65542, 65549 and a draw offer reset all four.
     */
    int moveFromRow;
    int moveFromCol;
    int moveToRow;
    int moveToCol;
    int opponentIndex;
    /**
     * True once every rack slot is empty. Only then does the Done button send the setup, and it
     * turns false again as soon as a placed piece is picked up.
     */
    boolean setupComplete;
    /**
     * Set when the setup is sent. It blocks setup edits and setup loads until one of the replies
     * 65537, 65539, 65540 or 65558 clears it.
     */
    boolean awaitingSetup;
    /**
     * Set when a move packet leaves. It blocks selecting another move until 65542, 65549 or an
     * incoming draw offer clears it.
     */
    boolean moveSent;
    /**
     * Table state. 0 shows the options sheet over the board, 1 lets the board take setup and move
     * clicks, 2 is set when 65545 ends a game, and onInit turns 1 into 3.
     */
    int gameState;
    /**
     * 0 for a viewer, 1 for red with rows 0..3, 2 for blue with rows 6..9. Side 2 sees the board
     * turned by 180 degrees compared with side 1, so each seated player has the own rows at the
     * bottom.
     */
    int playerSide;
    /**
     * board[row][col] holds the piece codes described in the overview. Row 0 is drawn at the
     * bottom for viewers and side 1, and row 9 for side 2.
     */
    int[][] board;
    int[] pendingCounts;
    /**
     * The two cell codes (1..100) of the last move or fight reported by 65542. Phase 3 outlines
     * both cells, and 65544 resolves the fight on them.
     */
    int[] moveCells;
    /**
     * 1 setup, 2 moves, 3 a fight being shown, 11 after the own setup is accepted, 50 a rescue
     * chosen before the own move is sent, 51 a rescue after the move, and 0 after the game ends.
     */
    int gamePhase;
    int currentTurnPlayer;
    /**
     * Fight outcome from 65542. In 65544, 3 removes both pieces, 2 removes the attacker, and any
     * other value removes the defender. The value 1 also lets a far-row arrival enter phase 51.
     */
    int moveKind;
    int[] playerStats;
    int[] onBoardCounts;
    /**
     * Cell codes of the last plain move, used to place the direction image in phase 2. A
     * lastMoveFrom of 0 hides the image, and selecting a new source sets it to 0.
     */
    int lastMoveFrom;
    int lastMoveTo;
    /**
     * Side (1 or 2) whose draw offer is open, 0 for none. It decides whether No on the overlay
     * sends a refusal or just closes the overlay.
     */
    int drawOfferer;
    /**
     * Packed options. Bit 0 equals playerSide-1 of the side that edits the options. 0x4, 0x8,
     * 0x10, 0x20 and 0x40 are the five checkboxes, bits 8..15 hold the variant, and 0x10000 and
     * 0x20000 are the two confirmation steps before a start.
     */
    int gameOptions;
    /**
     * One entry per side. An entry becomes 0x80 plus a board index when that side's move has
     * result 2, then follows the piece on that cell as it moves. A second result-2 move for the
     * side sets 255, which no longer follows anything.
     */
    int[] flagPositions;
    /**
     * Pieces of each slot still in the rack during setup. It starts from pieceCounts, and drops
     * and pickups count it down and up.
     */
    int[] remainingPieces;
    int arrowX;
    int arrowY;
    /**
     * 1..8 from computeArrow. drawGame shows image 28+direction, which is one of the eight images
     * at load positions 29..36.
     */
    int arrowDirection;
    /**
     * When true the rack shows beaten counts (total minus on board) under messages[37]. When false
     * it shows on-board counts under messages[38].
     */
    boolean numberDisplayMode;
    /**
     * 1 and 2 are the give-up and draw confirmations, 3 an incoming draw offer, 0 no overlay. The
     * overlay title is messages[40+kind].
     */
    int overlayKind;
    Menu gameMenu;
    PopupMenu popupMenu;
    /**
     * Names of the 20 stored setups, null for an empty slot. Menu labels and the enabled state of
     * load items follow from it.
     */
    String[] slotNames;
    String[] messages;
    /**
     * [0] holds the menu-bar items and [1] the popup items. Indexes 0..19 are load slots and
     * 20..39 save slots, so actionPerformed can find a slot by the event source.
     */
    MenuItem[][] slotItems;
    /**
     * 0 plain pieces, 1 numbered pieces, 2 pieces with the numbers counting down.
     */
    int imageStyle;
    /**
     * Encodes what an open dialog's OK means: 1..20 loads that slot, 21..40 overwrites named slot
     * n-20 after a question, 41..60 saves to slot n-40 under the typed name, and 0 means no
     * dialog.
     */
    int pendingSlot;
    Button confirmButton;
    Button cancelButton;
    Frame dialogFrame;
    TextField nameField;
    PollingThread replayStream;
    /**
     * Flipped by accepts while a replay stream runs. The combat Ok label is drawn only while it is
     * true.
     */
    boolean readyToContinue;
    /**
     * When true, the combat view shows the waiting text messages[91] and [92] instead of the Ok
     * button.
     */
    boolean replayHalted;
    /**
     * Translucent image laid over rack slots that have nothing to offer. selectImageSet sizes it
     * to the current piece width.
     */
    Image dimOverlay;
    Image dialogShade;
    Image checkerImage;
    boolean showRules;
    /**
     * Cell code (1..100) of a piece placed by a result-2 move, 0 for none. drawGame announces it
     * and outlines its cell until the next 65542 runs hideRescuedPiece.
     */
    int rescueCell;
    boolean rescueAllowed;
    /**
     * Rack slot picked as the piece to bring back in the rescue phase, -1 for none. drawGame
     * outlines it in white.
     */
    int rescueSourceSlot;
    /**
     * Board index 0..99 of the empty own cell picked for the rescued piece, -1 for none.
     */
    int rescueTargetCell;
    /**
     * Set to playerSide-1 for a seated player. In an open game (0x4) it picks which colour's
     * images the rack draws.
     */
    int displayedSide;
    /**
     * Current board canvas size, refreshed on every resize. paintLayer scales the 720x540 image up
     * to it, and toBoardX/toBoardY scale mouse points back down.
     */
    Dimension canvasSize;
    /**
     * Local setup editing without a game. resetGame, parsePacket, onResume, updateState, onInit
     * and most of onMessage return early while it is set.
     */
    boolean practiceMode;
    /**
     * The three tables are read by index through messages, so an index must mean the same text in
     * each translation.
     */
    String[] messagesDe;
    String[] messagesEn;
    String[] messagesNl;

    /**
     * Returns the table to an empty board with full racks, no selection, no overlay and no rescue
     * state, and stops any replay stream. In practice mode it returns at once, so a snapshot or
     * onPause cannot clear a setup being edited.
     */
    private void resetGame()
    {
        if (this.practiceMode)
            return;
        // Default options have only 0x8 set and bit 0 clear, so a viewer still sees the status
        // area after a reset.
        this.gameOptions = 0x0008;
        // pieceCounts must be set before the slot loop below reads it.
        loadDefaultSetup();
        for (int row = 0; row < 10; row++)
            for (int col = 0; col < 10; col++)
            {
                this.board[row][col] = 0;
            }
        for (int side = 0; side < 2; side++)
        {
            this.pendingCounts[side] = 0;
            this.moveCells[side] = 0;
        }
        for (int slot = 0; slot < 12; slot++)
        {
            this.remainingPieces[slot] = this.pieceCounts[slot];
            // onBoardCounts holds how many of each code are still on the board: red at 0..11,
            // blue at 12..23. A fresh game starts it full for both colours.
            this.onBoardCounts[slot] = this.pieceCounts[slot];
            this.onBoardCounts[slot + 12] = this.pieceCounts[slot];
        }
        this.dragging = false;
        this.dragMoved = false;
        this.setupComplete = false;
        this.awaitingSetup = false;
        this.moveSent = false;
        this.moveFromRow = -1;
        this.moveFromCol = -1;
        this.moveToRow = -1;
        this.moveToCol = -1;
        this.lastMoveFrom = 0;
        this.lastMoveTo = 0;
        this.heldPiece = 0;
        this.opponentIndex = 0;
        this.overlayKind = 0;
        this.currentTurnPlayer = 0;
        this.readyToContinue = true;
        this.replayHalted = false;
        // The stream is stopped before the reference is dropped, so a replaced stream does not
        // keep running unnoticed.
        if (this.replayStream != null)
            this.replayStream.stop();
        this.replayStream = null;
        this.showRules = false;
        this.flagPositions[0] = 0;
        this.flagPositions[1] = 0;
        this.rescueCell = 0;
        this.rescueAllowed = false;
        this.rescueSourceSlot = -1;
        this.rescueTargetCell = -1;
    }

    /**
     * Only fills the three message tables and sets image and canvas references to null. Arrays,
     * menus and windows are created later in getDefaultValue.
     */
    public StrategoApplet2()
    {
        this.boardCanvas = null;
        this.loadProgress = 0;
        this.currentPieceImages = null;
        this.plainImages = null;
        this.numberedImages = null;
        this.reversedImages = null;
        this.plainSmallImages = null;
        this.numberedSmallImages = null;
        this.reversedSmallImages = null;
        this.imageSetIndex = 0;
        this.replayStream = null;
        this.dimOverlay = null;
        this.dialogShade = null;
        this.checkerImage = null;
        this.canvasSize = null;
        this.messagesDe = new String[] {"Boardhaven: Stratego - Spielbrett", "Spieldaten werden geladen, bitte etwas Geduld...", "Aufbauphase", "Fertig", "Zugphase", "Kampfphase", "Spielfeld öffnen", "* Du darfst deine Figuren nur in den unteren 4 Reihen aufstellen\n", "* Da steht bereits eine Figur\n", "* Kein Spiel gestartet. (Menü Spiel -> Spiel starten)\n", "Laden", "Leerer Speicherplatz", "* Bei der Aufstellung ist ein Fehler\n", "* Diese Aufstellung ist nicht erlaubt, da du direkt von Anfang an keine Figur bewegen kannst\n", "Speichern", "* Felder ungültig\n", "* Auf dem Quellfeld steht keine Figur von dir\n", "* Du kannst keine eigene Figur angreifen\n", "* Bomben und Fahnen kann man nicht bewegen\n", "* Ziehen auf oder über einen See ist nicht erlaubt\n", "* Figuren dürfen nicht diagonal laufen und ausser dem Aufklärer nur ein Feld weit\n", "* Der Aufklärer kann nicht diagonal ziehen\n", "* Der Aufklärer kann keine Figur überspringen\n", "* Du darfst die Figur nur 5 mal hin- und herbewegen\n", "* Du kannst gerade kein Remise anbieten\n", "* %1 hat das Spiel gewonnen, da %2 keine Figur mehr bewegen kann!\n", "* %1 hat die gegnerische Fahne erobert und damit gewonnen!\n", "* Das Spiel ging unentschieden aus\n", "Stellung wirklich laden?", "Ja", "Nein", "Alte Stellung überschreiben?", "Ok", "Abbruch", "Name für die Stellung:", "* Du musst einen Namen für die Stellung angeben\n", "* Stellung %1 wurde geladen\n", "Geschlagen:", "Auf dem Feld:", "Aufg.", "Remis", "Wirklich aufgeben?", "Wirklich Remis anbieten?", "Dein Gegner bietet Remis an", "Willst du annehmen?", "Reset", "* %1 hat aufgegeben und damit hat %2 das Spiel gewonnen!\n", "* %1 und %2 haben sich auf Remise geeinigt\n", "* %1 bietet %2 ein Remise an\n", "* Remise-Angebot wurde abgelehnt\n", "Spieloptionen:", "* Dieser Zug würde die Mehrfeldregel verletzen. Du darfst nicht ein oder mehrere Figuren des Gegners ununterbrochen bedrohen ohne zu schlagen.\n", "Einsteigen", "* Diese Stellung passt nicht zum gewählten Spieltyp", "Spiel Starten", "Freie Stellung", "Ranking", "Offen spielen", "Zuschauer erlaubt", "Rangzahlen", "Nicht anzeigen", "Figuren", "Europäisch", "Amerikanisch", "Aufsteigend anzeigen (Feldmarschall=10, Standart)", "Absteigend anzeigen (Feldmarschall=1)", "OK", "Akzeptieren", "Ablehnen", "Warten auf Bestätigung des Mitspielers", "Warten auf die Einstellungen des Mitspielers", "Mitspielern Download der Partie erlauben", "Generellen Download der Partie erlauben", "* Captains dürfen nur entweder 1 oder 2 Felder ziehen\n", "* Captains dürfen nur 2 Felder ziehen, wenn das Feld dazwischen frei ist\n", "* Dies ist kein Zug, der eine Rettung erlaubt\n", "* Diese Figur hat schon einmal eine andere befreit\n", "* Die zu befreiende Figur ist nicht in deinem Vorrat\n", "* Ungültiges Feld für Befreiung\n", "* Aufklärer können keine Figuren befreien", " hat eine Figur befreit", "Befreien", "Nicht befreien", "Befreiung", "* Keine Fahne aufgestellt\n", "* Keine bewegliche Figur vorhanden\n", "* Kollision mit bereits gestellter Figur\n", "* Feld ist leer oder keine eigene Figur, Figuren entfernen unmöglich\n", "* Setzen einer zweiten Fahne nicht erlaubt\n", "* Ungültiges Feld oder ungültige Figur\n", "Du musst für die Befreiung eine Figur und ein Zielfeld auswählen!", "Warten auf Ok", "des Mitspielers", "Rot", "Blau", "* Das Spiel wurde ohne Wertung beendet, da seit 15 min kein Spieler mehr anwesend ist\n", "* %1 hat gewonnen, da %2 seit mehr als 15 min nicht gezogen hat oder nicht mehr im Spiel ist\n", "Fenster auf Originalgrösse", "Stellungseditor", "* Während du an einem Spiel teilnimmst, kann der Stellungseditor nicht aktiviert werden\n", "* Nur registrierte User können Stellungen speichern/laden\n", "Spiegeln", "Ende", "* Die Fahne darf nicht in Reihe 3 oder 4 stehen\n", "* %2 hat die Fahne getroffen und damit gewinnt %1 das Spiel\n"};
        this.messagesEn = new String[] {"Boardhaven: Stratego - Game field", "Game data is loading, please wait...", "Deployment phase", "Done", "Movement phase", "Combat phase", "Open game field", "* You may only deploy your units in the lower 4 rows\n", "* A piece already stands there\n", "* No game started. (Menu Game -> Start)\n", "Load", "Empty", "* There is an error in your arrangement\n", "* This arrangement is not legal because none of your pieces can move.\n", "Save", "* Fields invalid\n", "* None of your pieces are on the source field\n", "* You can not attack your own pieces\n", "* Bombs and the flag are not movable\n", "* Move onto or over a sea is not allowed\n", "* Pieces may not move diagonally and except for the scout, can only move one field\n", "* A scout can not move diagonally\n", "* A scout can not jump over other pieces\n", "* You may not move a piece more than 5 times forward and back\n", "* You can offer a surrender only three times in a game\n", "* %1 won the game, because %2 can not move any pieces!\n", "* %1 has captured the opponent's flag and won the game!\n", "* The game is a draw.\n", "Really load arrangement?", "Yes", "No", "Overwrite old arrangement?", "Ok", "Cancel", "Name for this arrangement:", "* You must enter a name for the arrangement\n", "* Arrangement %1 was loaded\n", "Beaten:", "On the field:", "Give up", "Draw", "Really give up?", "Really offer a draw?", "Your opponent offers a draw", "Will you accept?", "Reset", "* %1 gave up and so %2 won the game!\n", "* %1 and %2 agreed on a draw\n", "* %1 offers %2 a draw\n", "* Offer was rejected\n", "Game options:", "* This move would violate the more-squares-rule. You may not continously chase one or more pieces of your opponent without beating one.\n", "Join", "* This setup does not match the choosen game type\n", "Start game", "Free arrangement", "Ranking", "Play open", "Watching for visitors allowed", "Rank numbers", "Dont show numbers", "Pieces", "European set", "American set", "Use increasing numbers (Marshall=10, default)", "Use decreasing numbers (Marshall=1)", "OK", "Accept", "Reject", "Waiting for ackn. of opponent", "Waiting for opponent to set options", "Participants may download this game", "Everyone may download this game", "* Captains may only move 1 or 2 fields\n", "* Captains may only move 2 fields if the field between is empty\n", "* This is no move which enables rescueing\n", "* This peace already rescued another piece\n", "* The piece you want to rescue is not in your graveyard\n", "* Invalid field for rescued piece\n", "* Scouts can not rescue pieces\n", " has rescued a piece", "Rescue", "Don't rescue", "Rescue", "* There is no flag in this setup\n", "* There is no movable piece\n", "* There is already a piece on this field\n", "* Field is empty or does not contain a piece you can remove\n", "* You can not set a second flag\n", "* Invalid field or invalid piece\n", "You have to choose a piece and a field for the rescue!", "Waiting for OK", "of opponent", "Red", "Blue", "* The game was ended and will not count because both players were missing for more than 15 minutes\n", "* %1 won the game because %2 did not make a move or was not in the game for more than 15 minutes\n", "Window to original size", "Setup editor", "* While you are participating a game, the setup editor can not be activated\n", "* Only registered users can load/save setups\n", "Mirror", "Quit", "* The flag must not be placed in row 3 or 4\n", "* %2 hit the flag and so %1 wins\n"};
        this.messagesNl = new String[] {"Boardhaven: Stratego - Speelbord", "Spel wordt geladen, even geduld a.u.b...", "Opstelfase", "Klaar", "Speelfase", "Gevechtsfase", "Speelbord openen", "* Je mag je stukken alleen op de onderste vier rijen opstellen\n", "* Daar staat al een stuk\n", "* Geen spel gestart (menu Spel -> Starten)\n", "Openen", "Lege geheugenplaats", "* Er is een fout in de opstelling\n", "* Deze opstelling is niet toegestaan, want je kan in je eerste zet geen stuk zetten\n", "Opslaan", "* Velden ongeldig\n", "* Op het bronveld staat geen stuk van jou\n", "* Je kunt geen stukken van jezelf aanvallen\n", "* Je kunt bommen en vlaggen niet bewegen\n", "* Je kunt een stuk niet op of over een meer zetten\n", "* Stukken mogen niet diagonaal lopen, en behalve de verkenner allemaal maar een plaats\n", "* De verkenner kan niet diagonaal lopen\n", "* De verkenner kan niet over een stuk heen springen\n", "* Je mag een stuk niet meer dan 5 keer heen en weer zetten\n", "* Je kan maar een keer per beurt remise aanbieden\n", "* %1 heeft het spel gewonnen, omdat %2 geen zet meer kan doen!\n", "* %1 heeft de vijandelijke vlag veroverd en heeft dus gewonnen\n", "* Het spel is onbeslist geeindigd\n", "Wil je deze opstelling echt laden?", "Ja", "Nee", "Oude stelling overschrijven?", "Ok", "Annuleren", "Naam voor deze opstelling: ", "* Je moet een naam voor de opstelling geven\n", "* Opstelling %1 wordt geladen\n", "Geslagen:", "Op het veld:", "Aufg.", "Remise", "Echt opgeven?", "Echt remise aanbieden?", "De tegenstander biedt remise aan", "Wil je dat aannemen?", "Reset", "* %1 heeft het opgegeven, en dus heeft %2 het spel gewonnen!", "* %1 en %2 hebben tot remise besloten", "%1 biedt %2 remise aan\n", "* Het aanbod is geweigerd\n", "Wedstrijdopties:", "* Deze zet zou de meerveldenregel overtreden. Je mag niet continu een of meerdere stukken van je opponent bejagen zonder er een te kunnen slaan.\n", "Aanschuiven", "* This setup does not match the choosen game type\n", "Start wedstrijd", "Vrije instelling", "Rangorde", "Open spelen", "Toeschouwers toegestaan", "Rangnummers", "Verberg rangnummers", "Stukken", "Europese set", "Amerikaanse set", "Use increasing numbers (Marshall=10, default)", "Use decreasing numbers (Marshall=1)", "OK", "Accept", "Reject", "Waiting for ackn. of opponent", "Waiting for opponent to set options", "Participants may download this game", "Everyone may download this game", "* Captains may only move 1 or 2 fields\n", "* Captains may only move 2 fields if the field between is empty\n", "* This is no move which enables rescueing\n", "* This peace already rescued another piece\n", "* The piece you want to rescue is not in your graveyard\n", "* Invalid field for rescued piece\n", "* Scouts can not rescue pieces\n", " has rescued a piece", "Rescue", "Don't rescue", "Rescue", "* There is no flag in this setup\n", "* There is no movable piece\n", "* There is already a piece on this field\n", "* Field is empty or does not contain a piece you can remove\n", "* You can not set a second flag\n", "* Invalid field or invalid piece\n", "You have to choose a piece and a field for the rescue!", "Waiting for OK", "of opponent", "Red", "Blue", "* The game was ended and will not count because both players were missing for more than 15 minutes\n", "* %1 won the game because %2 did not make a move or was not in the game for more than 15 minutes\n", "Window to original size", "Setup editor", "* While you are participating a game, the setup editor can not be activated\n", "* Only registered users can load/save setups\n", "Mirror", "Quit", "* The flag must not be placed in row 3 or 4\n", "* %2 hit the flag and so %1 wins\n"};
    }

    /**
     * Sets up the whole panel and returns 0: it allocates the arrays, resets the table, selects
     * the language, requests both image lists and builds the board window. The order matters,
     * because requestRepaint sets messages, whose entry 0 becomes the frame title, and builds
     * popupMenu, which is then added to the frame.
     */
    public int getDefaultValue()
    {
        this.displayedSide = 0;
        this.practiceMode = false;
        this.board = new int[10][10];
        this.pendingCounts = new int[2];
        this.moveCells = new int[2];
        this.playerStats = new int[2];
        this.remainingPieces = new int[12];
        this.onBoardCounts = new int[24];
        this.slotNames = new String[20];
        this.slotItems = new MenuItem[2][40];
        this.flagPositions = new int[2];
        this.numberDisplayMode = false;
        this.imageStyle = 1;
        this.imageSetIndex = 0;
        resetGame();
        // getCurrentIndex selects the language table: 0 German, 2 Dutch, any other value English.
        requestRepaint(getCurrentIndex());

        // The two-image list arrives in setImages as type 2, which gives images[0] for the banner
        // in paintContent and images[1] for the options-sheet background in drawRules.
        startLoadingWithPrefix("strategoweird/", new String[] { "banner.jpg", "optionsbg.jpg" }, 2, 2);
        // The 65 images arrive in setImages as type 1. By position, 0 is the board, 1..24 the
        // pieces, 25 and 26 the hidden pieces, 29..36 the direction images, 37..40 the checkbox
        // marks, and 41..64 the pieces for the 40-pixel sets.
        startLoadingWithPrefix("stratego/", new String[]
                               { "feld4.jpg", "r1.jpg", "r2.jpg", "r3.jpg", "r4.jpg", "r5.jpg", "r6.jpg", "r7.jpg", "r8.jpg", "r9.jpg", "r10.jpg", "r11.jpg", "r12.jpg", "b1.jpg", "b2.jpg", "b3.jpg", "b4.jpg", "b5.jpg", "b6.jpg", "b7.jpg", "b8.jpg", "b9.jpg", "b10.jpg", "b11.jpg", "b12.jpg", "red.jpg", "black.jpg", "r13.jpg", "b13.jpg", "pfeil1.gif", "pfeil2.gif", "pfeil3.gif", "pfeil4.gif", "pfeil5.gif", "pfeil6.gif", "pfeil7.gif", "pfeil8.gif", "aw-box.gif", "aw-kreis.gif", "aw-boxu.gif", "aw-kreisu.gif", "afbombneu.gif", "afsneu.gif", "af2neu.gif", "af3neu.gif", "af4neu.gif", "af5neu.gif", "af6neu.gif", "af7neu.gif", "af8neu.gif", "af9neu.gif", "af10neu.gif", "afflagneu.gif", "afbombnb.gif", "afsnb.gif", "af2nb.gif", "af3nb.gif", "af4nb.gif", "af5nb.gif", "af6nb.gif", "af7nb.gif", "af8nb.gif", "af9nb.gif", "af10nb.gif", "afflagnb.gif" }, 65, 1);
        this.boardCanvas = new LayerCanvas(this, 1);
        this.gameFrame = new Frame(this.messages[0]);
        this.gameFrame.addWindowListener(this);
        this.gameFrame.addComponentListener(this);
        this.gameFrame.setLayout(new BorderLayout());
        Container container1 = new Panel();
        container1.setLayout(new BorderLayout());
        container1.add(this.boardCanvas, "Center");
        this.gameFrame.add(container1, "Center");
        this.gameFrame.setLocation(55, 25);
        container1.validate();
        this.boardCanvas.addMouseListener(this);
        this.boardCanvas.addMouseMotionListener(this);
        if (this.popupMenu != null)
            this.gameFrame.add(this.popupMenu);
        this.gameFrame.validate();
        // pack gives the frame a peer, and Component.createImage returns null without one. That
        // would leave offscreenImage null, and paintLayer would then draw nothing.
        this.gameFrame.pack();
        // canvasSize must be known before the first mouse event, because toBoardX and toBoardY
        // divide by it.
        this.canvasSize = this.boardCanvas.getSize();
        this.offscreenImage = this.gameFrame.createImage(720, 540);
        // Alpha 170 makes a dark translucent sheet. Alpha 0 with the checker flag makes opaque
        // black squares on a clear ground.
        this.dialogShade = createTiledImage(400, 300, 170, false);
        this.checkerImage = createTiledImage(250, 18, 0, true);
        return 0;
    }

    /**
     * Logical board size, independent of the real window size.
     */
    public Dimension getSize(int param)
    {
        return new Dimension(720, 540);
    }

    /**
     * Also repaints the separate board canvas, where paintLayer actually draws the game.
     */
    public void repaint()
    {
        if (this.boardCanvas != null)
            this.boardCanvas.repaint();
        super.repaint();
    }

    /**
     * While a replay stream exists and is not halted, each call flips readyToContinue, which shows
     * or hides the combat Ok label, and reports the event as handled. In any other state it
     * changes nothing and returns false.
     */
    public boolean accepts(int index1, int index2)
    {
        if ((this.replayStream != null) && (!this.replayHalted))
        {
            this.readyToContinue = !this.readyToContinue;
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Type 1 hides the board window; every type prints a log line.
     */
    public void onRefresh(int type)
    {
        System.out.println("Res-Update");
        if (type == 1)
            this.gameFrame.setVisible(false);
    }

    /**
     * Draws a complete frame into the fixed 720x540 offscreen image, then scales it to the canvas,
     * so all drawing and hit-testing code works in 720x540 coordinates. On a 1080x810 canvas, for
     * example, every point is scaled by 1.5.
     */
    public void paintLayer(int index, Graphics graphics2D)
    {
        if (this.offscreenImage == null)
            return;
        Graphics gimg = this.offscreenImage.getGraphics();
        drawGame(gimg, this.boardCanvas);
        gimg.dispose();
        graphics2D.drawImage(this.offscreenImage, 0, 0, this.canvasSize.width, this.canvasSize.height, this.boardCanvas);
    }

    /**
     * Paints one frame of the board view in layers: background and coordinates, pieces, racks with
     * counts, seat names or Join buttons, per-phase controls and outlines, the confirmation
     * overlay, and finally the options sheet. Screen cell (i,j) shows board[9-i][j] for viewers
     * and side 1 and board[i][9-j] for side 2, the same mapping boardIndexAt inverts.
     */
    public void drawGame(Graphics gfx, Canvas canvas)
    {
        int yOffset2 = 0;
        int xOffset2 = 0;
        if (this.currentPieceImages == null)
        {
            gfx.setColor(Color.black);
            gfx.fillRect(0, 0, 720, 540);
            gfx.setColor(Color.white);
            gfx.drawString(this.messages[1], 20, 20);
            // All 65 images fill 398 pixels of the 400-pixel bar. A loadProgress of 13, for
            // example, gives 13*398/65 = 79.6, rounded to 80.
            int progressWidth = Math.round(this.loadProgress * 398.0F / 65.0F);
            gfx.setColor(new Color(100, 100, 200));
            gfx.fillRect(101, 301, progressWidth, 19);
            gfx.setColor(Color.white);
            gfx.drawRect(100, 300, 400, 20);
            return;
        }
        gfx.setColor(Color.black);
        gfx.fillRect(0, 0, 720, 540);
        gfx.drawImage(this.currentPieceImages[0], 0, -1, canvas);
        for (int i = 0; i < 10; i++)
        {
            int row = 0;
            // For side 2 screen row i is board row i, otherwise row 9-i, so side 1 reads 1 at the
            // bottom and 10 at the top.
            if (this.playerSide == 2)
                row = i;
            else
                row = 9 - i;
            drawOutlinedText(gfx, new StringBuffer().append(row + 1).toString(), 525, 39 + i * 52, 1, 1, Color.gray.darker(), Color.white);
            int col = 0;
            if (this.playerSide == 2)
                col = 9 - i;
            else
                col = i;
            // Index 9 is raised to 10, so the column letters read A..I and then K.
            if (col == 9)
                col++;
            drawOutlinedText(gfx, new StringBuffer().append((char)(col + 65)).toString(), 29 + i * 51, 538, 1, 1, Color.gray.darker(), Color.white);
        }
        // With the 40-pixel images, board pieces are drawn 5 pixels further left and rack numbers
        // 3 pixels further right.
        if (this.imageSetIndex > 0)
        {
            xOffset2 = -5;
            yOffset2 = 3;
        }
        for (int i = 0; i < 10; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                int pieceCode = 0;
                if (this.playerSide != 2)
                    pieceCode = this.board[(9 - i)][j];
                else
                    pieceCode = this.board[i][(9 - j)];
                // Empty cells and code 30 are skipped and leave the board image visible.
                if ((pieceCode == 0) || (pieceCode == 30))
                    continue;
                gfx.drawImage(this.currentPieceImages[pieceCode], 16 + j * 51 + xOffset2, 7 + i * 52, canvas);
            }
        }
        int highlight = -1;
        int rackOffset = 0;
        // rackOffset picks the red (0) or blue (1) images for the rack. Viewers keep 0, and an
        // open game uses displayedSide instead of the own side.
        if (this.playerSide > 0)
        {
            if ((this.gameOptions & 0x0004) > 0)
                rackOffset = this.displayedSide;
            else
                rackOffset = this.playerSide - 1;
            if (this.heldPiece != 0)
                highlight = (this.heldPiece - 1) % 12;
        }
        Font origFont = gfx.getFont();
        gfx.setFont(new Font(origFont.getName(), 1, 16));
        Color redColor = Color.red;
        Color blueColor = Color.blue;
        int colOffset = 70;
        for (int i = 0; i < 12; i++)
        {
            // The first six slots go in the left column at x 570 and the rest at x 640, 55 pixels
            // apart. Drawing slot 11-i puts slots 11..6 top-down on the left and 5..0 on the
            // right, the layout rackIndexAt decodes.
            if (i == 6)
            {
                colOffset = 0;
                // From the second column on, the offsets for the 40-pixel images become 0 and 8.
                if (xOffset2 != 0)
                {
                    xOffset2 += 5;
                    yOffset2 += 5;
                }
            }
            // For red, i = 0 shows code 12 and i = 11 shows code 1; blue adds 12.
            gfx.drawImage(this.currentPieceImages[12 * rackOffset + 12 - i], 640 - colOffset + xOffset2, 190 + 55 * (i % 6), canvas);
            int redTotal = this.pieceCounts[(11 - i)];
            int blueTotal = this.pieceCounts[(11 - i)];
            // In the rescue phases a slot is dimmed when the own colour has lost none of that
            // kind, so there is nothing to bring back.
            if (this.gamePhase >= 50)
            {
                if (this.rescueSourceSlot == (11 - i))
                {
                    gfx.setColor(Color.white);
                    gfx.drawRect(639 - colOffset + xOffset2, 189 + 55 * (i % 6), 65, 51);
                }
                if (((this.playerSide == 1) && (redTotal - this.onBoardCounts[(11 - i)] == 0)) || ((this.playerSide == 2) && (blueTotal - this.onBoardCounts[(23 - i)] == 0)))
                    gfx.drawImage(this.dimOverlay, 640 - colOffset + xOffset2, 190 + 55 * (i % 6), canvas);
            }
            // In setup each slot shows "x" and the count still in the rack, and emptied slots are
            // dimmed.
            if (this.gamePhase == 1)
            {
                drawShadowedText(gfx, new StringBuffer("x").append(this.remainingPieces[(11 - i)]).toString(), 675 - colOffset + yOffset2, 221 + 55 * (i % 6), 1, 1, Color.gray.darker(), Color.white);
                if (this.remainingPieces[(11 - i)] == 0)
                    gfx.drawImage(this.dimOverlay, 640 - colOffset + xOffset2, 190 + 55 * (i % 6), canvas);
                if (highlight == (11 - i))
                {
                    gfx.setColor(Color.white);
                    gfx.drawRect(639 - colOffset + xOffset2, 189 + 55 * (i % 6), 65, 51);
                }
            }
            else if (this.gamePhase > 1)
            {
                int redCount = this.onBoardCounts[(11 - i)];
                int blueCount = this.onBoardCounts[(23 - i)];
                // In beaten mode a count becomes total minus on board; for 8 of a kind with 5 on
                // board it reads 3.
                if (this.numberDisplayMode)
                {
                    redCount = redTotal - redCount;
                    blueCount = blueTotal - blueCount;
                }
                drawShadowedText(gfx, new StringBuffer().append(redCount).toString(), 675 - colOffset + yOffset2, 221 + 55 * (i % 6), 1, 1, Color.black, redColor);
                drawShadowedText(gfx, new StringBuffer().append(blueCount).toString(), 693 - colOffset + yOffset2, 221 + 55 * (i % 6), 1, 1, Color.black, blueColor);
            }
        }
        gfx.setFont(origFont);
        Font freeFont = new Font(origFont.getName(), 0, 14);
        if (!this.practiceMode)
        {
            for (int player = 0; player < 2; player++)
            {
                // An empty name or "****" counts as a free seat and gets a Join button at y 50 or
                // 80, the areas where mousePressed sends join 1 or join 2.
                if ((this.imageNames[player].compareTo("") != 0) && (this.imageNames[player].compareTo("****") != 0))
                {
                    gfx.setFont(freeFont);
                    drawShadowedText(gfx, this.imageNames[player], 570, 65 + 30 * player, 1, 1, Color.gray.darker(), Color.white);
                }
                else
                {
                    drawButton(gfx, 570, 50 + 30 * player, 80, 20, true);
                    drawShadowedText(gfx, this.messages[52], 610 - gfx.getFontMetrics().stringWidth(this.messages[52]) / 2, 63 + player * 30, 1, 1, Color.black, Color.white);
                }
                gfx.setFont(origFont);
            }
        }
        // The status area is drawn for seated players, and for viewers only while option 0x8 is
        // set.
        if (((this.gameOptions & 0x0008) > 0) || (this.playerSide > 0))
        {
            gfx.setColor(Color.red);
            // The marker beside the names shows whose turn it is: player 1 at y 55, player 2 at y
            // 85.
            if (this.currentTurnPlayer == 1)
                drawDiagonalEdge(gfx, 560, 55);
            else if (this.currentTurnPlayer == 2)
                drawDiagonalEdge(gfx, 560, 85);
            if (this.gamePhase == 1)
            {
                if (!this.practiceMode)
                    drawShadowedText(gfx, this.messages[2], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                else
                    drawShadowedText(gfx, this.messages[98], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                // The Done button appears once setup is complete. In practice mode the same spot
                // shows messages[102] instead, and a press there ends practice.
                if ((this.setupComplete) || (this.practiceMode))
                {
                    drawButton(gfx, 570, 120, 50, 20, true);
                    if (!this.practiceMode)
                        drawShadowedText(gfx, this.messages[3], 594 - gfx.getFontMetrics().stringWidth(this.messages[3]) / 2, 133, 1, 1, Color.black, Color.white);
                    else
                        drawShadowedText(gfx, this.messages[102], 594 - gfx.getFontMetrics().stringWidth(this.messages[102]) / 2, 133, 1, 1, Color.black, Color.white);
                }
                if (this.playerSide > 0)
                {
                    // In an open game a second button at y 150 shows the colour name
                    // messages[94-displayedSide].
                    if ((this.gameOptions & 0x0004) > 0)
                    {
                        drawButton(gfx, 570, 150, 50, 20, true);
                        String ranking;
                        if ((this.gameOptions & 0x0004) > 0)
                            ranking = this.messages[(94 - this.displayedSide)];
                        else
                            ranking = this.messages[45];
                        drawShadowedText(gfx, ranking, 594 - gfx.getFontMetrics().stringWidth(ranking) / 2, 163, 1, 1, Color.black, Color.white);
                    }
                    // Mirror button; mousePressed answers presses at 640..700, 135..155 with
                    // mirrorBoard.
                    drawButton(gfx, 640, 135, 60, 20, true);
                    drawCenteredShadowedText(gfx, this.messages[101], 670, 148, 1, 1, Color.black, Color.white);
                }
                // The floating piece is offset by half its 30x50 size so it sits centred under the
                // pointer.
                if (this.dragMoved)
                    gfx.drawImage(this.currentPieceImages[this.selectedPiece], this.dragX - 15, this.dragY - 25, canvas);
            }
            // Outlines the source and target chosen for the own move. Board row r goes to screen
            // row 9-r except for side 2, whose columns are mirrored instead.
            if ((this.gamePhase == 2) || (this.gamePhase == 50))
            {
                gfx.setColor(Color.red);
                if (this.playerSide != 2)
                {
                    if (this.moveFromRow != -1)
                        gfx.drawRect(5 + this.moveFromCol * 51, 5 + (9 - this.moveFromRow) * 52, 51, 52);
                    if (this.moveToRow != -1)
                        gfx.drawRect(5 + this.moveToCol * 51, 5 + (9 - this.moveToRow) * 52, 51, 52);
                }
                else
                {
                    if (this.moveFromRow != -1)
                        gfx.drawRect(5 + (9 - this.moveFromCol) * 51, 5 + this.moveFromRow * 52, 51, 52);
                    if (this.moveToRow != -1)
                        gfx.drawRect(5 + (9 - this.moveToCol) * 51, 5 + this.moveToRow * 52, 51, 52);
                }
            }
            if (this.gamePhase == 2)
            {
                drawShadowedText(gfx, this.messages[4], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                // The direction image is shown only while lastMoveFrom holds a plain move from
                // 65542. Selecting a new source resets it.
                if (this.lastMoveFrom > 0)
                {
                    computeArrow(this.lastMoveFrom, this.lastMoveTo);
                    gfx.drawImage(this.currentPieceImages[(28 + this.arrowDirection)], this.arrowX, this.arrowY, canvas);
                }
            }
            if (this.gamePhase == 3)
            {
                drawShadowedText(gfx, this.messages[5], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                // Seated players see the Ok button while the replay runs, or the two waiting texts
                // once it is halted.
                if (this.playerSide > 0)
                    if (!this.replayHalted)
                    {
                        drawButton(gfx, 570, 120, 50, 20, true);
                        if (this.readyToContinue)
                            drawShadowedText(gfx, "Ok", 594 - gfx.getFontMetrics().stringWidth("Ok") / 2, 133, 1, 1, Color.black, Color.white);
                    }
                    else
                    {
                        gfx.setColor(Color.white);
                        drawCenteredShadowedText(gfx, this.messages[91], 594, 123, 1, 1, Color.black, Color.white);
                        drawCenteredShadowedText(gfx, this.messages[92], 594, 143, 1, 1, Color.black, Color.white);
                    }
            }
            if ((this.gamePhase == 3) || (this.gamePhase == 51))
            {
                // Cell codes are 1-based: code 45, for example, gives row 4 and column 4.
                int row1 = (this.moveCells[0] - 1) / 10;
                int col1 = (this.moveCells[0] - 1) % 10;
                int row2 = (this.moveCells[1] - 1) / 10;
                int col2 = (this.moveCells[1] - 1) % 10;
                if (this.playerSide == 2)
                {
                    col1 = 9 - col1;
                    col2 = 9 - col2;
                }
                else
                {
                    row1 = 9 - row1;
                    row2 = 9 - row2;
                }
                gfx.setColor(Color.white);
                gfx.drawRect(5 + col1 * 51, 5 + row1 * 52, 51, 52);
                gfx.drawRect(5 + col2 * 51, 5 + row2 * 52, 51, 52);
                gfx.setColor(Color.white.darker());
                gfx.drawRect(6 + col1 * 51, 6 + row1 * 52, 49, 50);
                gfx.drawRect(6 + col2 * 51, 6 + row2 * 52, 49, 50);
            }
            // The button at 560,160 switches numberDisplayMode, and its label shows which count
            // the rack is showing.
            if ((this.gamePhase == 2) || (this.gamePhase == 3) || (this.gamePhase >= 50))
            {
                drawButton(gfx, 560, 160, 20, 20, true);
                gfx.setColor(Color.black);
                gfx.drawLine(567, 167, 572, 167);
                gfx.drawLine(567, 171, 572, 171);
                gfx.drawLine(566, 168, 566, 170);
                gfx.drawLine(571, 170, 571, 172);
                gfx.setColor(Color.white);
                gfx.drawLine(566, 166, 571, 166);
                gfx.drawLine(566, 170, 571, 170);
                gfx.drawLine(565, 167, 565, 169);
                gfx.drawLine(570, 169, 570, 171);
                if (this.numberDisplayMode)
                    drawShadowedText(gfx, this.messages[37], 590, 173, 1, 1, Color.gray.darker(), Color.white);
                else
                    drawShadowedText(gfx, this.messages[38], 590, 173, 1, 1, Color.gray.darker(), Color.white);
            }
            // Give-up and draw buttons for seated players during play; mousePressed turns them
            // into overlays 1 and 2.
            if (((this.gamePhase == 2) || (this.gamePhase == 3)) && (this.playerSide > 0))
            {
                drawButton(gfx, 660, 105, 55, 20, true);
                drawShadowedText(gfx, this.messages[39], 687 - gfx.getFontMetrics().stringWidth(this.messages[39]) / 2, 118, 1, 1, Color.black, Color.white);
                drawButton(gfx, 660, 130, 55, 20, true);
                drawShadowedText(gfx, this.messages[40], 687 - gfx.getFontMetrics().stringWidth(this.messages[40]) / 2, 143, 1, 1, Color.black, Color.white);
            }
            if (this.rescueCell > 0)
            {
                // The announcer's name comes from the rescued piece's colour: (code-1)/12 gives 0
                // for red and 1 for blue.
                int rescued = (this.board[((this.rescueCell - 1) / 10)][((this.rescueCell - 1) % 10)] - 1) / 12;
                drawCenteredOutlinedText(gfx, new StringBuffer(String.valueOf(this.imageNames[rescued])).append(this.messages[80]).toString(), 260, 230, 1, 1, Color.black, Color.white);
                int cell = this.rescueCell - 1;
                gfx.setColor(Color.white);
                if (this.playerSide != 2)
                    gfx.drawRect(5 + cell % 10 * 51, 5 + (9 - cell / 10) * 52, 51, 52);
                else
                    gfx.drawRect(5 + (9 - cell % 10) * 51, 5 + cell / 10 * 52, 51, 52);
            }
            // Rescue (messages[81]) at x 540..600 and decline (messages[82]) at x 615..715, y 120,
            // the areas mousePressed tests.
            if (this.gamePhase >= 50)
            {
                drawShadowedText(gfx, this.messages[83], 560, 30, 1, 1, Color.gray.darker(), Color.white);
                drawButton(gfx, 540, 120, 60, 20, true);
                drawCenteredShadowedText(gfx, this.messages[81], 570, 133, 1, 1, Color.black, Color.white);
                drawButton(gfx, 615, 120, 100, 20, true);
                drawCenteredShadowedText(gfx, this.messages[82], 665, 133, 1, 1, Color.black, Color.white);
                // rescueTargetCell is a board index, so it converts to screen cells like
                // boardIndexAt in reverse.
                if (this.rescueTargetCell != -1)
                {
                    int cell = this.rescueTargetCell;
                    gfx.setColor(Color.white);
                    if (this.playerSide != 2)
                        gfx.drawRect(5 + cell % 10 * 51, 5 + (9 - cell / 10) * 52, 51, 52);
                    else
                        gfx.drawRect(5 + (9 - cell % 10) * 51, 5 + cell / 10 * 52, 51, 52);
                }
            }
            // Yes sits at x 280 and No at x 400, y 260, matching the overlay tests in
            // mousePressed.
            if (this.overlayKind > 0)
            {
                gfx.setColor(Color.gray.darker());
                gfx.fillRect(235, 190, 250, 110);
                gfx.setColor(Color.gray);
                gfx.draw3DRect(235, 190, 250, 110, true);
                gfx.setFont(freeFont);
                drawShadowedText(gfx, this.messages[(40 + this.overlayKind)], 360 - gfx.getFontMetrics().stringWidth(this.messages[(40 + this.overlayKind)]) / 2, 220, 1, 1, Color.black, Color.white);
                if (this.overlayKind == 3)
                    drawShadowedText(gfx, this.messages[44], 360 - gfx.getFontMetrics().stringWidth(this.messages[44]) / 2, 240, 1, 1, Color.black, Color.white);
                gfx.setFont(origFont);
                drawButton(gfx, 280, 260, 40, 20, true);
                drawButton(gfx, 400, 260, 40, 20, true);
                drawShadowedText(gfx, this.messages[29], 300 - gfx.getFontMetrics().stringWidth(this.messages[29]) / 2, 273, 1, 1, Color.black, Color.white);
                drawShadowedText(gfx, this.messages[30], 420 - gfx.getFontMetrics().stringWidth(this.messages[30]) / 2, 273, 1, 1, Color.black, Color.white);
            }
        }
        // The options sheet covers the board whenever gameState is 0, and also when showRules is
        // set.
        if ((this.gameState == 0) || (this.showRules))
            drawRules(gfx, canvas);
    }

    /**
     * A checkbox shows image 39 when off and 37 when on. Variant radio marks use 40, and 38 marks
     * the one at getVariantBits() >> 8. Rows lie at y 150, 170 and 190, the same rows mousePressed
     * decodes.
     */
    public void drawRules(Graphics gfx, Canvas canvas)
    {
        gfx.drawImage(this.images[1], 160, 120, canvas);
        gfx.setColor(new Color(255, 177, 43));
        gfx.drawLine(168, 128, 175, 128);
        gfx.drawLine(168, 128, 168, 432);
        gfx.drawLine(168, 432, 552, 432);
        gfx.drawLine(552, 128, 552, 432);
        gfx.drawString(this.messages[50], 180, 133);
        gfx.drawLine(185 + gfx.getFontMetrics().stringWidth(this.messages[50]), 128, 552, 128);
        gfx.drawImage(this.currentPieceImages[40], 190, 150, canvas);
        gfx.drawString("1961 rules", 215, 159);
        gfx.drawImage(this.currentPieceImages[40], 190, 170, canvas);
        gfx.drawString("Killer Stratego", 215, 179);
        gfx.drawImage(this.currentPieceImages[40], 190, 190, canvas);
        gfx.drawString("SpyPower", 215, 199);
        gfx.drawImage(this.currentPieceImages[38], 190, 150 + 20 * (getVariantBits() >> 8), canvas);
        gfx.drawLine(174, 240, 546, 240);
        gfx.drawImage(this.currentPieceImages[(39 - flagToInt((this.gameOptions & 0x0010) > 0))], 190, 260, canvas);
        gfx.drawString(this.messages[56], 215, 269);
        gfx.drawImage(this.currentPieceImages[(39 - flagToInt((this.gameOptions & 0x0004) > 0))], 190, 280, canvas);
        gfx.drawString(this.messages[57], 215, 289);
        gfx.drawImage(this.currentPieceImages[(39 - flagToInt((this.gameOptions & 0x0008) > 0))], 190, 300, canvas);
        gfx.drawString(this.messages[58], 215, 309);
        gfx.drawLine(174, 330, 546, 330);
        gfx.drawImage(this.currentPieceImages[(39 - flagToInt((this.gameOptions & 0x0020) > 0))], 190, 350, canvas);
        gfx.drawString(this.messages[71], 215, 359);
        gfx.drawImage(this.currentPieceImages[(39 - flagToInt((this.gameOptions & 0x0040) > 0))], 190, 370, canvas);
        gfx.drawString(this.messages[72], 215, 379);
        // Viewers see the options but get no buttons.
        if (this.playerSide == 0)
            return;
        // Once both confirmation bits (0x30000) are set, any seated player gets the Start button.
        if ((this.gameOptions & 0x30000) == 196608)
        {
            drawButton(gfx, 310, 400, 100, 20, true);
            drawCenteredShadowedText(gfx, this.messages[54], 360, 413, 1, 1, Color.black, Color.white);
            return;
        }
        // The side whose playerSide-1 equals bit 0 edits the options. It gets OK until 0x10000 is
        // set, then the waiting text messages[69].
        if (this.playerSide - 1 == (this.gameOptions & 0x0001))
        {
            if ((this.gameOptions & 0x10000) == 0)
            {
                drawButton(gfx, 310, 400, 100, 20, true);
                drawCenteredShadowedText(gfx, this.messages[66], 360, 413, 1, 1, Color.black, Color.white);
            }
            else
            {
                drawCenteredShadowedText(gfx, this.messages[69], 360, 413, 1, 1, Color.black, Color.white);
            }
        }
        else if ((this.gameOptions & 0x10000) == 0)
        {
            // The other side waits with messages[70] until 0x10000 is set, then gets Accept and
            // Reject until 0x20000 is set.
            drawCenteredShadowedText(gfx, this.messages[70], 360, 413, 1, 1, Color.black, Color.white);
        }
        else if ((this.gameOptions & 0x20000) == 0)
        {
            drawButton(gfx, 210, 400, 100, 20, true);
            drawCenteredShadowedText(gfx, this.messages[67], 260, 413, 1, 1, Color.black, Color.white);
            drawButton(gfx, 390, 400, 100, 20, true);
            drawCenteredShadowedText(gfx, this.messages[68], 440, 413, 1, 1, Color.black, Color.white);
        }
    }

    /**
     * Converts a set bit into an image offset: 39-2 gives image 37 for a set box, and 39-0 gives
     * 39 for a clear one.
     */
    private int flagToInt(boolean flag)
    {
        if (flag)
            return 2;
        return 0;
    }

    /**
     * Places the direction image at the midpoint between the two cells and picks one of eight
     * directions, both in the current view's orientation. Worked for side 1 from code 12 to 22
     * (rows 1 to 2, column 1): arrowY = (364-416)/2+416+23 = 413, arrowX = 0+51+23 = 74, and the
     * direction is 4, which selects image 32.
     */
    public void computeArrow(int fromCode, int toCode)
    {
        int fromRow = (fromCode - 1) / 10;
        int fromCol = (fromCode - 1) % 10;
        int toRow = (toCode - 1) / 10;
        int toCol = (toCode - 1) % 10;
        // For side 2 both axes are flipped; after the 9-row conversion below, this matches
        // drawGame's mirrored columns for that side.
        if (this.playerSide == 2)
        {
            fromRow = 9 - fromRow;
            toRow = 9 - toRow;
            fromCol = 9 - fromCol;
            toCol = 9 - toCol;
        }
        // A screen row's y is (9-row)*52. Half the distance between the two rows plus the upper
        // one gives the midpoint, and 23 moves the image into the cell.
        if (fromRow < toRow)
            this.arrowY = ((9 - toRow) * 52 - (9 - fromRow) * 52) / 2 + (9 - fromRow) * 52 + 23;
        else
            this.arrowY = ((9 - fromRow) * 52 - (9 - toRow) * 52) / 2 + (9 - toRow) * 52 + 23;
        if (fromCol < toCol)
            this.arrowX = (toCol * 51 - fromCol * 51) / 2 + fromCol * 51 + 23;
        else
            this.arrowX = (fromCol * 51 - toCol * 51) / 2 + toCol * 51 + 23;
        // Straight moves set 1..4 and diagonal moves 5..8. A higher board row is higher on screen,
        // so fromRow < toRow with equal columns is an upward move, direction 4.
        if ((fromRow == toRow) && (fromCol < toCol))
            this.arrowDirection = 1;
        if ((fromRow == toRow) && (fromCol > toCol))
            this.arrowDirection = 3;
        if ((fromCol == toCol) && (fromRow < toRow))
            this.arrowDirection = 4;
        if ((fromCol == toCol) && (fromRow > toRow))
            this.arrowDirection = 2;
        if ((fromRow < toRow) && (fromCol < toCol))
            this.arrowDirection = 5;
        if ((fromRow > toRow) && (fromCol < toCol))
            this.arrowDirection = 6;
        if ((fromRow < toRow) && (fromCol > toCol))
            this.arrowDirection = 8;
        if ((fromRow > toRow) && (fromCol > toCol))
            this.arrowDirection = 7;
    }

    // Translucent black fill, optionally with an opaque checkerboard pattern
    private Image createTiledImage(int width, int height, int alpha, boolean checker)
    {
        // Pixels are ARGB ints: alpha<<24 with zero RGB is black at that alpha, and -16777216 is
        // 0xFF000000, opaque black. The checker test compares row parity with index parity, which
        // equals column parity for even widths such as 250.
        int[] pixels = new int[width * height];
        for (int i = 0; i < width * height; i++)
            if ((checker) && (i / width % 2 == i % 2))
                pixels[i] = -16777216;
            else
                pixels[i] = (alpha << 24);
        return createImage(new MemoryImageSource(width, height, pixels, 0, width));
    }

    /**
     * imageStyle + 3*imageSetIndex gives 0..5: 0..2 pick the sets built from the 30-pixel pieces
     * and 3..5 the 40-pixel ones; style 1 with set 1, for example, gives 4. The dim overlay is
     * rebuilt at the matching width.
     */
    public synchronized void selectImageSet()
    {
        switch (this.imageStyle + 3 * this.imageSetIndex)
        {
            case 0:
                this.currentPieceImages = this.plainImages;
                break;
            case 1:
                this.currentPieceImages = this.numberedImages;
                break;
            case 2:
                this.currentPieceImages = this.reversedImages;
                break;
            case 3:
                this.currentPieceImages = this.plainSmallImages;
                break;
            case 4:
                this.currentPieceImages = this.numberedSmallImages;
                break;
            case 5:
                this.currentPieceImages = this.reversedSmallImages;
        }
        if (this.imageSetIndex == 0)
            this.dimOverlay = createTiledImage(30, 50, 130, false);
        else
            this.dimOverlay = createTiledImage(40, 50, 130, false);
        repaint();
    }

    /**
     * Type 1 receives the 65 piece images and derives five more arrays from them, then selects
     * one. Type 2 receives the banner pair. Each derived array starts as a copy of the first 41
     * entries.
     */
    public synchronized void setImages(Image[] srcImages, int type)
    {
        switch (type)
        {
            case 1:
                this.plainImages = srcImages;
                this.numberedImages = new Image[41];
                System.arraycopy(this.plainImages, 0, this.numberedImages, 0, 41);
                Color redFigure = new Color(206, 30, 32);
                Color blueFigure = new Color(21, 37, 60);
                // piece += 2 at 11 plus the loop step jumps to 14, so codes 1, 12, 13 and 24 keep
                // their unlabelled images.
                for (int piece = 2; piece <= 23; piece++)
                {
                    this.numberedImages[piece] = getImage(30, 50);
                    Graphics onPiece = this.numberedImages[piece].getGraphics();
                    onPiece.drawImage(this.plainImages[piece], 0, 0, getCanvas());
                    String rank;
                    Color figColor;
                    // Red codes 2..11 are labelled 1..10, and blue codes 14..23 are labelled 1..10
                    // by subtracting 13.
                    if (piece < 12)
                    {
                        rank = new StringBuffer().append(piece - 1).toString();
                        figColor = redFigure;
                    }
                    else
                    {
                        rank = new StringBuffer().append(piece - 12 - 1).toString();
                        figColor = blueFigure;
                    }
                    onPiece.setColor(figColor);
                    // A colour patch in the bottom-right corner covers that area before the number
                    // is drawn over it.
                    onPiece.fillRect(22, 39, 8, 11);
                    onPiece.setFont(new Font(onPiece.getFont().getName(), 0, 10));
                    drawOutlinedText(onPiece, rank, 30 - onPiece.getFontMetrics().stringWidth(rank), 48, 1, 1, figColor, Color.white);
                    onPiece.dispose();
                    if (piece == 11)
                        piece += 2;
                }
                this.reversedImages = new Image[41];
                System.arraycopy(this.plainImages, 0, this.reversedImages, 0, 41);
                for (int piece = 2; piece <= 23; piece++)
                {
                    this.reversedImages[piece] = getImage(30, 50);
                    Graphics onPiece = this.reversedImages[piece].getGraphics();
                    onPiece.drawImage(this.plainImages[piece], 0, 0, getCanvas());
                    String invertedRank;
                    Color figColor;
                    if (piece < 12)
                    {
                        // Reversed labels count down: red 2 gives 10, which is shown as S, and red
                        // 11 gives 1. Blue uses 24-piece in the same way.
                        invertedRank = new StringBuffer().append(12 - piece).toString();
                        figColor = redFigure;
                    }
                    else
                    {
                        invertedRank = new StringBuffer().append(24 - piece).toString();
                        figColor = blueFigure;
                    }
                    if (invertedRank.equals("10"))
                        invertedRank = "S";
                    onPiece.setColor(figColor);
                    onPiece.fillRect(22, 39, 8, 11);
                    onPiece.setFont(new Font(onPiece.getFont().getName(), 0, 10));
                    drawOutlinedText(onPiece, invertedRank, 30 - onPiece.getFontMetrics().stringWidth(invertedRank), 48, 1, 1, figColor, Color.white);
                    onPiece.dispose();
                    if (piece == 11)
                        piece += 2;
                }
                this.plainSmallImages = new Image[41];
                System.arraycopy(this.plainImages, 0, this.plainSmallImages, 0, 41);
                // The 40-pixel sets take their pieces from load positions 41..52 for red and
                // 53..64 for blue.
                for (int piece = 0; piece < 12; piece++)
                {
                    this.plainSmallImages[(1 + piece)] = this.plainImages[(41 + piece)];
                    this.plainSmallImages[(13 + piece)] = this.plainImages[(53 + piece)];
                }
                // The hidden-piece images 25 and 26 become solid red and blue fills at the larger
                // size.
                this.plainSmallImages[25] = getImage(40, 50);
                Graphics redGfx = this.plainSmallImages[25].getGraphics();
                redGfx.setColor(redFigure);
                redGfx.fillRect(0, 0, 40, 50);
                redGfx.dispose();
                this.plainSmallImages[26] = getImage(40, 50);
                Graphics blueGfx = this.plainSmallImages[26].getGraphics();
                blueGfx.setColor(blueFigure);
                blueGfx.fillRect(0, 0, 40, 50);
                blueGfx.dispose();
                this.numberedSmallImages = new Image[41];
                System.arraycopy(this.plainSmallImages, 0, this.numberedSmallImages, 0, 41);
                for (int piece = 2; piece <= 23; piece++)
                {
                    this.numberedSmallImages[piece] = getImage(40, 50);
                    Graphics onPiece = this.numberedSmallImages[piece].getGraphics();
                    onPiece.drawImage(this.plainSmallImages[piece], 0, 0, getCanvas());
                    String rank;
                    if (piece < 12)
                        rank = new StringBuffer().append(piece - 1).toString();
                    else
                        rank = new StringBuffer().append(piece - 12 - 1).toString();
                    onPiece.setFont(new Font(onPiece.getFont().getName(), 1, 10));
                    drawShadowedText(onPiece, rank, 4, 10, 0, 0, Color.black, Color.black);
                    onPiece.dispose();
                    if (piece == 11)
                        piece += 2;
                }
                this.reversedSmallImages = new Image[41];
                System.arraycopy(this.plainSmallImages, 0, this.reversedSmallImages, 0, 41);
                for (int piece = 2; piece <= 23; piece++)
                {
                    this.reversedSmallImages[piece] = getImage(40, 50);
                    Graphics onPiece = this.reversedSmallImages[piece].getGraphics();
                    onPiece.drawImage(this.plainSmallImages[piece], 0, 0, getCanvas());
                    String invertedRank;
                    if (piece < 12)
                        invertedRank = new StringBuffer().append(12 - piece).toString();
                    else
                        invertedRank = new StringBuffer().append(24 - piece).toString();
                    if (invertedRank.equals("10"))
                        invertedRank = "S";
                    onPiece.setFont(new Font(onPiece.getFont().getName(), 1, 10));
                    drawShadowedText(onPiece, invertedRank, 4, 10, 0, 0, Color.black, Color.black);
                    onPiece.dispose();
                    if (piece == 11)
                        piece += 2;
                }
                // selectImageSet makes currentPieceImages non-null, which ends the loading screen.
                selectImageSet();
                repaint();
                break;
            case 2:
                this.images = srcImages;
                repaint();
        }
    }

    /**
     * For type 1 the second argument is stored as loadProgress and shown by both progress bars.
     */
    public void onResize(int type, int width)
    {
        if (type == 1)
        {
            this.loadProgress = width;
            repaint();
        }
    }

    /**
     * Closes the dialog and the board window and stops the replay stream before the superclass
     * teardown.
     */
    public void endLife2()
    {
        if (this.dialogFrame != null)
            this.dialogFrame.dispose();
        if (this.gameFrame != null)
        {
            this.gameFrame.setVisible(false);
            this.gameFrame.dispose();
        }
        if (this.replayStream != null)
        {
            this.replayStream.stop();
            this.replayStream = null;
        }
        super.endLife2();
    }

    public int getPreferredWidth()
    {
        if (getCounter() == 0)
            return 142;
        return 540;
    }

    public int getPreferredHeight()
    {
        if (getCounter() == 0)
            return 600;
        return 720;
    }

    /**
     * With getCounter() at 0 it draws the compact banner with loading progress and the button that
     * opens the board window (20,100,120x20), which onMouseUp answers. Otherwise it draws the full
     * game.
     */
    public void paintContent(Graphics gfx, Canvas canv)
    {
        if (getCounter() == 0)
        {
            if (this.images == null)
            {
                gfx.setColor(Color.gray.darker());
                gfx.fillRect(0, 0, 600, 142);
            }
            else
            {
                gfx.drawImage(this.images[0], 0, 0, canv);
            }
            if (this.currentPieceImages == null)
            {
                gfx.setColor(Color.white);
                gfx.drawString(this.messages[1], 20, 20);
                int progressWidth = Math.round(this.loadProgress * 398.0F / 65.0F);
                gfx.setColor(new Color(100, 100, 200));
                gfx.fillRect(101, 25, progressWidth, 14);
                gfx.setColor(Color.white);
                gfx.drawRect(100, 25, 400, 15);
            }
            drawButton(gfx, 20, 100, 120, 20, true);
            try
            {
                drawShadowedText(gfx, this.messages[6], 80 - gfx.getFontMetrics().stringWidth(this.messages[6]) / 2, 113, 1, 1, Color.black, Color.white);
            }
            catch (Exception e)
            {
                showMessage(new StringBuffer("C13.ex4: ").append(e).toString());
            }
        }
        else
        {
            drawGame(gfx, canv);
        }
    }

    /**
     * Forwards to mousePressed only once getCounter() is nonzero, so the banner view takes no
     * presses.
     */
    public synchronized void onMouseMove(int x, int y, int flags)
    {
        if (getCounter() == 0)
            return;
        mousePressed(new MouseEvent(getCanvas(), 0, 0L, flags, x, y, 0, false));
    }

    /**
     * In the banner view, a release on the open button shows and raises the board window. Every
     * other release goes to mouseReleased without modifier flags.
     */
    public synchronized void onMouseUp(int x, int y, int flags)
    {
        if ((x >= 20) && (x <= 140) && (y >= 100) && (y <= 120) && (this.gameFrame != null) && (getCounter() == 0))
        {
            this.gameFrame.show();
            this.gameFrame.toFront();
            this.gameFrame.requestFocus();
            return;
        }
        mouseReleased(new MouseEvent(getCanvas(), 0, 0L, 0, x, y, 0, false));
    }

    /**
     * Forwarded to mouseDragged, so it only moves a piece that is being dragged.
     */
    public synchronized void onClick(int x, int y, int flags)
    {
        mouseDragged(new MouseEvent(getCanvas(), 0, 0L, 0, x, y, 0, false));
    }

    public void mouseExited(MouseEvent evt)
    {
    }

    public void mouseEntered(MouseEvent evt)
    {
    }

    public void mouseClicked(MouseEvent evt)
    {
    }

    public void mouseMoved(MouseEvent evt)
    {
    }

    public void windowDeactivated(WindowEvent evtw)
    {
    }

    public void windowActivated(WindowEvent evtw)
    {
    }

    public void windowDeiconified(WindowEvent evtw)
    {
    }

    public void windowIconified(WindowEvent evtw)
    {
    }

    public void windowClosed(WindowEvent evtw)
    {
    }

    public void windowOpened(WindowEvent evtw)
    {
    }

    public void componentHidden(ComponentEvent evtc)
    {
    }

    public void componentMoved(ComponentEvent evtc)
    {
    }

    public void componentShown(ComponentEvent evtc)
    {
    }

    /**
     * Keeps canvasSize current so coordinate scaling follows the window. The resize menu item also
     * calls it, with null.
     */
    public void componentResized(ComponentEvent evtc)
    {
        this.canvasSize = this.boardCanvas.getSize();
    }

    /**
     * Closing only hides the board window; endLife2 disposes of it.
     */
    public void windowClosing(WindowEvent evtw)
    {
        if (evtw.getSource() == this.gameFrame)
            this.gameFrame.setVisible(false);
    }

    /**
     * Ends a setup drag. A release off the board toggles the held piece if the pointer never
     * moved, and a release on a free cell in the lower four screen rows places the dragged piece
     * and updates the rack. Those four screen rows are the own area in either orientation.
     */
    public synchronized void mouseReleased(MouseEvent evt)
    {
        int x = toBoardX(evt.getX());
        int y = toBoardY(evt.getY());
        if (!this.dragging)
        {
            if (evt.isPopupTrigger())
                this.popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            return;
        }
        this.dragging = false;
        boolean wasMoved = this.dragMoved;
        this.dragMoved = false;
        if (this.awaitingSetup)
            return;
        if (boardIndexAt(x, y) == -1)
        {
            // A click without movement on a rack slot makes it the held piece, or clears it if it
            // was already held.
            if (!wasMoved)
                if (this.heldPiece != this.selectedPiece)
                    this.heldPiece = this.selectedPiece;
                else
                    this.heldPiece = 0;
            repaint();
            return;
        }
        // Screen row and column: y 340, for example, gives (340-5)/52 = 6, the first own row.
        int targetCol = (x - 5) / 51;
        int targetRow = (y - 5) / 52;
        if (targetRow < 6)
        {
            logMessage(this.messages[7]);
            repaint();
            return;
        }
        // Converts to board coordinates the same way boardIndexAt does.
        if (this.playerSide == 2)
            targetCol = 9 - targetCol;
        else
            targetRow = 9 - targetRow;
        if (this.board[targetRow][targetCol] != 0)
        {
            logMessage(this.messages[8]);
            repaint();
            return;
        }
        this.board[targetRow][targetCol] = this.selectedPiece;
        // Turns the code into a slot: blue 17 becomes 4, red 5 becomes 4.
        if (this.selectedPiece > 12)
            this.selectedPiece -= 12;
        this.selectedPiece -= 1;
        this.remainingPieces[this.selectedPiece] -= 1;
        // When the held kind has just run out, the next held piece is the first slot in pieceOrder
        // with pieces left, in the own colour.
        if ((this.remainingPieces[this.selectedPiece] == 0) && ((this.heldPiece - 1) % 12 == this.selectedPiece))
        {
            this.heldPiece = 0;
            for (int k = 0; (k < 12) && (this.heldPiece == 0); k++)
                if (this.remainingPieces[pieceOrder[k]] > 0)
                    this.heldPiece = (pieceOrder[k] + 1 + 12 * (this.playerSide - 1));
        }
        // A rack sum of zero means all 40 pieces are down.
        int left = 0;
        for (int c = 0; c < 12; c++)
            left += this.remainingPieces[c];
        if (left == 0)
            this.setupComplete = true;
        repaint();
    }

    /**
     * Swaps columns c and 9-c in the four own rows (0..3 for red, 6..9 for blue), reflecting the
     * setup left to right. Rack counts stay the same because no piece leaves the board.
     */
    private void mirrorBoard()
    {
        int base = (this.playerSide - 1) * 6;
        for (int row = base; row < base + 4; row++)
            for (int col = 0; col < 5; col++)
            {
                int temp = this.board[row][(9 - col)];
                this.board[row][(9 - col)] = this.board[row][col];
                this.board[row][col] = temp;
            }
        repaint();
    }

    /**
     * Main hit-testing for the board view, in 720x540 coordinates. The checks run in order and
     * several return: popup, Join buttons, the count toggle, then nothing more for viewers; the
     * options sheet while gameState is 0; an open overlay captures every click; then setup, move
     * selection, give-up and draw buttons, and rescue choices by phase.
     */
    public synchronized void mousePressed(MouseEvent evt)
    {
        int x = toBoardX(evt.getX());
        int y = toBoardY(evt.getY());
        if (evt.isPopupTrigger())
        {
            this.popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            evt.consume();
            return;
        }
        // Join buttons work outside running play: y 50..70 joins seat 1, y 80..100 seat 2.
        if ((this.gameState != 1) && (x >= 570) && (x <= 650))
        {
            if ((y >= 50) && (y <= 70))
                sendCommand("join 1");
            if ((y >= 80) && (y <= 100))
                sendCommand("join 2");
        }
        // The count toggle works for viewers too, which is why it comes before the viewer return.
        if (((this.gamePhase == 2) || (this.gamePhase == 3) || (this.gamePhase >= 50)) && (x >= 560) && (x <= 580) && (y >= 160) && (y <= 180))
        {
            this.numberDisplayMode = !this.numberDisplayMode;
            repaint();
            return;
        }
        else if (this.playerSide == 0)
        {
            return;
        }
        // Options sheet: the clicks change a copy of the options and send it, and the buttons at y
        // 400 run the start handshake.
        if ((this.gameState == 0) && (x >= 160) && (x <= 560) && (y >= 120) && (y <= 420))
        {
            boolean optionsChanged = false;
            // Option rows are live only in the column x 190..390 and only in the top 11 pixels of
            // each 20-pixel row.
            if ((x >= 190) && (x <= 390))
            {
                int mask = this.gameOptions;
                // Variant rows at y 150, 170 and 190: only the low byte is kept, and (y-150)/20
                // goes into bits 8..15; y 172, for example, gives 256.
                if ((y >= 150) && (y <= 220) && (y - 150) % 20 < 11)
                {
                    mask = (mask & 0xFF) + (y - 150) / 20 * 256;
                    optionsChanged = true;
                }
                if ((y >= 260) && (y <= 310) && (y - 260) % 20 < 11)
                {
                    optionsChanged = true;
                    switch ((y - 260) / 20)
                    {
                        case 0:
                            // Toggles 0x10. Adding 16 and subtracting the old bit value sets a
                            // clear bit and clears a set one, and the 0xFFEF mask also drops bits
                            // above 15.
                            mask = (mask & 0xFFEF) + 16 - (mask & 0x0010);
                            break;
                        case 1:
                            // Same toggle for 0x4, on the row at y 280.
                            mask = (mask & 0xFFFB) + 4 - (mask & 0x0004);
                            break;
                        case 2:
                            // Same toggle for 0x8, on the row at y 300.
                            mask = (mask & 0xFFF7) + 8 - (mask & 0x0008);
                    }
                }
                if ((y >= 350) && (y <= 380) && (y - 350) % 20 < 11)
                {
                    optionsChanged = true;
                    switch ((y - 350) / 20)
                    {
                        case 0:
                            // The rows at y 350 and 370 toggle 0x20 and 0x40 in the same way.
                            mask = (mask & 0xFFDF) + 32 - (mask & 0x0020);
                            break;
                        case 1:
                            mask = (mask & 0xFFBF) + 64 - (mask & 0x0040);
                    }
                }
                // The new options go out big-endian in four bytes. gameOptions itself changes only
                // when 66050 arrives.
                if (optionsChanged)
                {
                    byte[] toSend = new byte[4];
                    toSend[0] = (byte)(mask >> 24);
                    toSend[1] = (byte)(mask >> 16);
                    toSend[2] = (byte)(mask >> 8);
                    toSend[3] = (byte)(mask & 0xFF);
                    sendPacket(66049, toSend, 4);
                    repaint();
                }
            }
            if ((y >= 400) && (y <= 420))
            {
                if ((x >= 310) && (x <= 410))
                {
                    // Start once both confirmation bits are set.
                    if ((this.gameOptions & 0x30000) == 196608)
                    {
                        sendCommand("start");
                        return;
                    }
                    // The editing side's OK sends 66053 while 0x10000 is still clear.
                    if ((this.playerSide - 1 == (this.gameOptions & 0x0001)) && ((this.gameOptions & 0x10000) == 0))
                        sendPacket(66053, null, 0);
                }
                // The other side answers once 0x10000 is set: Accept sends 66053 and start, Reject
                // sends 66056.
                if ((this.playerSide - 1 != (this.gameOptions & 0x0001)) && ((this.gameOptions & 0x10000) == 65536))
                {
                    if ((x >= 210) && (x <= 310))
                    {
                        sendPacket(66053, null, 0);
                        sendCommand("start");
                        return;
                    }
                    if ((x >= 390) && (x <= 490))
                        sendPacket(66056, null, 0);
                }
            }
            // Clicks elsewhere on the sheet are swallowed so they cannot reach the board
            // underneath.
            return;
        }
        // While an overlay is open only its Yes (280..320) and No (400..440) buttons react.
        if (this.overlayKind > 0)
        {
            if ((y >= 260) && (y <= 280))
            {
                if ((x >= 400) && (x <= 440))
                {
                    // No on an incoming offer sends 65549 with 2. No on an own confirmation just
                    // closes the overlay.
                    if ((this.drawOfferer > 0) && (this.playerSide != this.drawOfferer))
                        sendPacket(65549, new byte[] { 2 }, 1);
                    else
                        this.overlayKind = 0;
                    repaint();
                }
                if ((x >= 280) && (x <= 320))
                {
                    switch (this.overlayKind)
                    {
                        case 1:
                            sendPacket(65546, null, 0);
                            this.overlayKind = 0;
                            break;
                        case 2:
                            sendPacket(65547, null, 0);
                            this.overlayKind = 0;
                            break;
                        // Yes on an offer sends 65549 with 1 and leaves the overlay open until
                        // 65545 or 65547 clears it.
                        case 3:
                            sendPacket(65549, new byte[] { 1 }, 1);
                    }
                    repaint();
                }
            }
            return;
        }
        // Setup, moves and rescues need gameState 1.
        if (this.gameState != 1)
        {
            return;
        }
        // The combat Ok sends an empty 65543.
        if ((this.playerSide > 0) && (this.gamePhase == 3) && (x >= 570) && (x <= 620) && (y >= 120) && (y <= 140))
        {
            sendPacket(65543, null, 0);
            repaint();
            debugLog("sound/karten.au");
            return;
        }
        // Setup phase: presses are ignored while a sent setup waits for a reply.
        if (this.gamePhase == 1)
        {
            if (this.awaitingSetup)
                return;
            // The mirror button is answered before the rack and board tests.
            if ((x >= 640) && (x <= 700) && (y >= 135) && (y <= 155))
            {
                mirrorBoard();
                return;
            }
            if ((x >= 570) && (x <= 620))
            {
                if ((y >= 120) && (y <= 140))
                {
                    // Here the button ends practice mode. The flag is cleared first because
                    // onResume returns at once in practice mode.
                    if (this.practiceMode)
                    {
                        this.practiceMode = false;
                        onResume();
                        sendCommand("resync");
                        updateMenuLabels();
                        repaint();
                        return;
                    }
                    // Sends the 40 own cells in row order (rows 0..3 for red, 6..9 for blue), one
                    // piece code per byte, and blocks edits until a reply arrives.
                    if (this.setupComplete)
                    {
                        byte[] toSend = new byte[40];
                        int cell = 0;
                        int row = 0;
                        if (this.playerSide == 2)
                            row = 6;
                        while (cell < 40)
                        {
                            for (int col = 0; col < 10; col++)
                                toSend[(cell++)] = (byte)this.board[row][col];
                            row++;
                        }
                        this.awaitingSetup = true;
                        sendPacket(65538, toSend, 40);
                        return;
                    }
                }
                // Returns every piece to the rack and clears the four own rows.
                if ((y >= 150) && (y <= 170))
                {
                    this.dragging = false;
                    for (int slot = 0; slot < 12; slot++)
                        this.remainingPieces[slot] = this.pieceCounts[slot];
                    for (int col = 0; col < 10; col++)
                        for (int row = 6 * (this.playerSide - 1); row < 4 + 6 * (this.playerSide - 1); row++)
                            this.board[row][col] = 0;
                    repaint();
                    return;
                }
            }
            // A press on a rack slot that still has pieces starts a drag; selectedPiece becomes
            // the code, slot+1 for red or slot+13 for blue.
            int slot = rackIndexAt(x, y);
            if (slot != -1)
            {
                this.selectedPiece = slot;
                if (this.remainingPieces[this.selectedPiece] == 0)
                    return;
                this.dragging = true;
                this.dragX = x;
                this.dragY = y;
                if (this.playerSide == 2)
                    this.selectedPiece += 13;
                else
                    this.selectedPiece += 1;
                repaint();
                return;
            }
            int cellIndex = boardIndexAt(x, y);
            if (cellIndex != -1)
            {
                int col = (x - 5) / 51;
                int row = (y - 5) / 52;
                // Only screen rows 6..9, the own area, react to presses.
                if (row > 5)
                {
                    if (this.playerSide == 2)
                        col = 9 - col;
                    else
                        row = 9 - row;
                    int existing = this.board[row][col];
                    // A picked-up own piece goes back to the rack count and is dragged at once
                    // with dragMoved set, so releasing it off the board leaves it in the rack.
                    if (existing > 0)
                    {
                        if (existing > 12)
                            existing -= 12;
                        existing--;
                        this.remainingPieces[existing] += 1;
                        this.selectedPiece = this.board[row][col];
                        this.board[row][col] = 0;
                        this.setupComplete = false;
                        this.dragX = x;
                        this.dragY = y;
                        this.dragging = true;
                        this.dragMoved = true;
                        repaint();
                    }
                    else if (this.heldPiece > 0)
                    {
                        // Click placement of the held piece: it is counted out like a drop. A full
                        // board clears the held piece, and an exhausted kind moves it on to the
                        // next in pieceOrder.
                        int val = this.heldPiece;
                        this.board[row][col] = val;
                        if (val > 12)
                            val -= 12;
                        val--;
                        this.remainingPieces[val] -= 1;
                        int remain = 0;
                        for (int c = 0; c < 12; c++)
                            remain += this.remainingPieces[c];
                        if (remain == 0)
                        {
                            this.setupComplete = true;
                            this.heldPiece = 0;
                        }
                        if ((remain != 0) && (this.remainingPieces[val] == 0))
                        {
                            this.heldPiece = 0;
                            for (int k = 0; (k < 12) && (this.heldPiece == 0); k++)
                                if (this.remainingPieces[pieceOrder[k]] != 0)
                                    this.heldPiece = (pieceOrder[k] + 1 + 12 * (this.playerSide - 1));
                        }
                        repaint();
                        return;
                    }
                }
                return;
            }
        }
        // Move selection needs phase 2, no pending move and the own turn.
        if ((this.gamePhase == 2) && (!this.moveSent) && (this.currentTurnPlayer == this.playerSide))
        {
            int cellIndex = boardIndexAt(x, y);
            if (cellIndex != -1)
            {
                int row = cellIndex / 10;
                int col = cellIndex % 10;
                if (this.moveFromRow == -1)
                {
                    // (code-1)/12 equals side-1 only for own pieces; the hidden codes 25 and 26
                    // give 2, so they cannot be selected.
                    if ((this.board[row][col] != 0) && ((this.board[row][col] - 1) / 12 == this.playerSide - 1))
                    {
                        this.lastMoveFrom = 0;
                        this.moveFromRow = row;
                        this.moveFromCol = col;
                        repaint();
                    }
                    return;
                }
                // A second press on the source cell cancels the selection.
                if ((row == this.moveFromRow) && (col == this.moveFromCol))
                {
                    this.moveFromRow = -1;
                    this.moveFromCol = -1;
                    repaint();
                    return;
                }
                if (this.moveToRow == -1)
                {
                    // Pressing another own piece moves the selection to it instead of making it
                    // the target.
                    if ((this.board[row][col] != 0) && ((this.board[row][col] - 1) / 12 == this.playerSide - 1))
                    {
                        this.moveFromRow = row;
                        this.moveFromCol = col;
                        repaint();
                        return;
                    }
                    this.moveToRow = row;
                    this.moveToCol = col;
                    // Cells go out as row*10+col+1; from board (6,3) to (5,3), for example, sends
                    // 64 and 54. An empty target with rescue allowed first enters phase 50, so a
                    // rescue can be sent along with the move.
                    if ((!this.rescueAllowed) || (this.board[row][col] != 0))
                    {
                        byte[] payload = new byte[2];
                        payload[0] = (byte)(this.moveFromRow * 10 + this.moveFromCol + 1);
                        payload[1] = (byte)(this.moveToRow * 10 + this.moveToCol + 1);
                        sendPacket(65541, payload, 2);
                        this.moveSent = true;
                        repaint();
                        return;
                    }
                    this.gamePhase = 50;
                    repaint();
                    return;
                }
            }
        }
        // Give up (y 105..125) and draw (y 130..150) only open their confirmation overlays;
        // nothing is sent yet.
        if (((this.gamePhase == 2) || (this.gamePhase == 3)) && (this.overlayKind == 0) && (x >= 660) && (x <= 715))
        {
            if ((y >= 105) && (y <= 125))
            {
                this.overlayKind = 1;
                repaint();
            }
            if ((y >= 130) && (y <= 150))
            {
                this.overlayKind = 2;
                repaint();
            }
        }
        if (this.gamePhase >= 50)
        {
            int slot = rackIndexAt(x, y);
            if (slot != -1)
            {
                // Slot plus 12 for blue gives the own on-board count for that kind.
                if (this.onBoardCounts[(slot + (this.playerSide - 1) * 12)] != requiredCounts[slot])
                    this.rescueSourceSlot = slot;
                repaint();
                return;
            }
            int cellIndex = boardIndexAt(x, y);
            if (cellIndex != -1)
            {
                // The target must be empty and inside the own rows: board indexes 0..39 for red,
                // 60..99 for blue.
                if (((this.playerSide == 1) && (cellIndex >= 40)) || ((this.playerSide == 2) && (cellIndex < 60)))
                    return;
                if (this.board[(cellIndex / 10)][(cellIndex % 10)] != 0)
                    return;
                this.rescueTargetCell = cellIndex;
                repaint();
                return;
            }
            if ((y >= 120) && (y <= 141))
            {
                if ((x >= 540) && (x <= 600))
                {
                    this.rescueAllowed = false;
                    if ((this.rescueTargetCell != -1) && (this.rescueSourceSlot != -1))
                    {
                        // In phase 50 the rescue is sent with the move: the two move cells plus
                        // target+1 and slot+1, four bytes in all, and the phase returns to 2.
                        if (this.gamePhase == 50)
                        {
                            this.gamePhase = 2;
                            byte[] payload = new byte[4];
                            payload[0] = (byte)(this.moveFromRow * 10 + this.moveFromCol + 1);
                            payload[1] = (byte)(this.moveToRow * 10 + this.moveToCol + 1);
                            payload[2] = (byte)(this.rescueTargetCell + 1);
                            payload[3] = (byte)(this.rescueSourceSlot + 1);
                            sendPacket(65541, payload, 4);
                            this.moveSent = true;
                            repaint();
                            return;
                        }
                        // In phase 51 the move has already been made, so only the target and slot
                        // go out with 65543.
                        this.gamePhase = 3;
                        byte[] payload = new byte[2];
                        payload[0] = (byte)(this.rescueTargetCell + 1);
                        payload[1] = (byte)(this.rescueSourceSlot + 1);
                        sendPacket(65543, payload, 2);
                        repaint();
                        debugLog("sound/karten.au");
                        return;
                    }
                    // Without both a slot and a target a dialog asks for them; rescueAllowed has
                    // already been cleared.
                    new MessageDialog(this.messages[83], this.messages[90]);
                    return;
                }
                if ((x >= 615) && (x <= 715))
                {
                    this.rescueAllowed = false;
                    // Declining in phase 50 sends the plain two-byte move; in phase 51 it sends an
                    // empty 65543.
                    if (this.gamePhase == 50)
                    {
                        this.gamePhase = 2;
                        byte[] payload = new byte[2];
                        payload[0] = (byte)(this.moveFromRow * 10 + this.moveFromCol + 1);
                        payload[1] = (byte)(this.moveToRow * 10 + this.moveToCol + 1);
                        sendPacket(65541, payload, 2);
                        this.moveSent = true;
                        repaint();
                        return;
                    }
                    this.gamePhase = 3;
                    sendPacket(65543, null, 0);
                    repaint();
                    debugLog("sound/karten.au");
                    return;
                }
            }
        }
    }

    /**
     * Tracks the pointer only during a setup drag, and marks the drag as moved.
     */
    public void mouseDragged(MouseEvent evt)
    {
        if (this.dragging)
        {
            this.dragMoved = true;
            this.dragX = toBoardX(evt.getX());
            this.dragY = toBoardY(evt.getY());
            repaint();
        }
    }

    /**
     * Maps a 720x540 point to a board index 0..99 (row*10+col) in board coordinates, or -1 off the
     * board. For side 1, (60,40) gives column 1 and screen row 0, which is board row 9, so index
     * 91.
     */
    int boardIndexAt(int x, int y)
    {
        if ((x >= 5) && (x <= 514) && (y >= 5) && (y <= 523))
        {
            int col = (x - 5) / 51;
            int row = (y - 5) / 52;
            if (this.playerSide == 2)
                col = 9 - col;
            else
                row = 9 - row;
            return row * 10 + col;
        }
        return -1;
    }

    /**
     * Maps a point to a rack slot 0..11 or -1, inverting drawGame's layout. x 570..605 is the left
     * column with slots 11..6 top-down, and x 640..670 the right column with 5..0. Rows are 55
     * pixels apart with a 50-pixel hit height, so (580,200), for example, gives slot 11.
     */
    int rackIndexAt(int x, int y)
    {
        if ((x >= 570) && (x <= 670) && (y >= 190))
        {
            int layout = x - 570;
            if (layout % 70 > 35)
                return -1;
            int sideIdx = 1 - layout / 70;
            int vertical = y - 190;
            if (vertical % 55 > 50)
                return -1;
            int rackIdx = vertical / 55;
            if (rackIdx > 5)
                return -1;
            return sideIdx * 6 + (5 - rackIdx);
        }
        return -1;
    }

    /**
     * Scales canvas pixels to the 720-wide logical board: on a 1440-wide canvas x 1000 becomes
     * 500.
     */
    int toBoardX(int localX)
    {
        return localX * 720 / this.canvasSize.width;
    }

    int toBoardY(int localY)
    {
        return localY * 540 / this.canvasSize.height;
    }

    /**
     * Rebuilds all state from a full snapshot. resetGame runs first, so any field the payload does
     * not carry starts from its reset value. Layout: [0] gameState, [1..4] options, then, only
     * when length > 5: phase, turn, 100 board bytes, two move cells, moveKind, two 16-bit stats,
     * 12 count bytes, last move from/to, drawOfferer. Two flag bytes always close the payload,
     * so a full snapshot is 131 bytes.
     */
    public int parsePacket(byte[] payload, int length)
    {
        if (this.practiceMode)
            return 0;
        // resetGame clears the selections and racks first, so the fields below start from a clean
        // table.
        resetGame();
        int pos = 0;
        try
        {
            this.gameState = toUnsigned(payload[(pos++)]);
            this.gameOptions = ((toUnsigned(payload[(pos++)]) << 24) + (toUnsigned(payload[(pos++)]) << 16) + (toUnsigned(payload[(pos++)]) << 8) + toUnsigned(payload[(pos++)]));
            // A payload of five or fewer leading bytes carries only state and options, and the
            // board and counts keep their reset values.
            if (length > 5)
            {
                int previousPhase = this.gamePhase;
                this.gamePhase = toUnsigned(payload[(pos++)]);
                // Phase 33 is read as combat with the replay already halted and stopped.
                if (this.gamePhase == 33)
                {
                    this.gamePhase = 3;
                    this.replayHalted = true;
                    if (this.replayStream != null)
                        this.replayStream.stop();
                    this.replayStream = null;
                }
                this.currentTurnPlayer = toUnsigned(payload[(pos++)]);
                for (int row = 0; row < 10; row++)
                    for (int col = 0; col < 10; col++)
                        this.board[row][col] = toUnsigned(payload[(pos++)]);
                this.moveCells[0] = toUnsigned(payload[(pos++)]);
                this.moveCells[1] = toUnsigned(payload[(pos++)]);
                this.moveKind = toUnsigned(payload[(pos++)]);
                this.playerStats[0] = ((toUnsigned(payload[(pos++)]) << 8) + toUnsigned(payload[(pos++)]));
                this.playerStats[1] = ((toUnsigned(payload[(pos++)]) << 8) + toUnsigned(payload[(pos++)]));
                // red count in the high nibble, blue count in the low nibble
                for (int slot = 0; slot < 12; slot++)
                {
                    this.onBoardCounts[slot] = (toUnsigned(payload[pos]) >> 4);
                    this.onBoardCounts[(slot + 12)] = (toUnsigned(payload[(pos++)]) & 0x0F);
                }
                this.lastMoveFrom = toUnsigned(payload[(pos++)]);
                this.lastMoveTo = toUnsigned(payload[(pos++)]);
                this.drawOfferer = toUnsigned(payload[(pos++)]);
                // A seated player sees the draw overlay when the other side has an offer open.
                if ((this.playerSide != 0) && (this.drawOfferer != 0) && (this.drawOfferer != this.playerSide))
                    this.overlayKind = 3;
            }
            // pieceCounts is set again before the rack refill below reads it.
            loadDefaultSetup();
            this.flagPositions[0] = toUnsigned(payload[(pos++)]);
            this.flagPositions[1] = toUnsigned(payload[(pos++)]);
            // Phase 51 is entered when it is the own turn during combat, moveKind is 1, the target
            // lies in the far row ((2-side)*9: row 9 for red, row 0 for blue) and the piece there
            // is not of slot 2.
            if ((this.playerSide > 0) && (this.playerSide == this.currentTurnPlayer) && (this.gamePhase == 3) && (this.moveKind == 1) && ((this.moveCells[1] - 1) / 10 == (2 - this.playerSide) * 9) && ((this.board[((this.moveCells[1] - 1) / 10)][((this.moveCells[1] - 1) % 10)] - 1) % 12 != 2))
                this.gamePhase = 51;
            // Before moves start, the rack is refilled from pieceCounts.
            if (this.gamePhase < 2)
                for (int idx = 0; idx < 12; idx++)
                    this.remainingPieces[idx] = this.pieceCounts[idx];
        }
        catch (Exception e)
        {
            // A short payload ends here, with the fields read so far kept and the rest left at
            // their reset values.
            showMessage(new StringBuffer("(C13.initGame) Exception: ").append(e).toString());
        }
        repaint();
        return 0;
    }

    /**
     * Drops the seat and state and clears the table. It is skipped in practice mode, which is why
     * ending practice clears practiceMode before calling it.
     */
    public void onResume()
    {
        if (this.practiceMode)
            return;
        this.gameState = 0;
        this.currentTurnPlayer = 0;
        this.playerSide = 0;
        this.playerStats[0] = 0;
        this.playerStats[1] = 0;
        resetGame();
    }

    /**
     * Stores the seat, points displayedSide at the own colour, and refreshes which menu items are
     * usable.
     */
    public void updateState(int role)
    {
        if (this.practiceMode)
            return;
        this.playerSide = role;
        if (this.playerSide > 0)
            this.displayedSide = (this.playerSide - 1);
        updateMenuLabels();
    }

    /**
     * Moves gameState from 1 to 3 and drops any target being chosen; other states are left alone.
     */
    public void onInit()
    {
        if (this.practiceMode)
            return;
        if (this.gameState == 1)
        {
            this.gameState = 3;
            this.moveSent = false;
            this.moveToCol = -1;
            this.moveToRow = -1;
        }
    }

    public void onStart()
    {
        this.gameState = 1;
    }

    /**
     * Clears the table and sets gameState to 1, so board clicks are handled again.
     */
    public void onPause()
    {
        resetGame();
        this.gameState = 1;
    }

    public void onUpdate()
    {
        this.gameState = 1;
    }

    /**
     * Covers a side's four rows with its hidden code: 25 in rows 0..3 for side 1, and 26 in rows
     * 6..9 for any other value.
     */
    public void fillOpponentRows(int side)
    {
        if (side == 1)
        {
            for (int row = 0; row < 4; row++)
                for (int col = 0; col < 10; col++)
                    this.board[row][col] = 25;
            return;
        }
        for (int row = 6; row < 10; row++)
            for (int col = 0; col < 10; col++)
                this.board[row][col] = 26;
    }

    public Menu getMenu()
    {
        return this.gameMenu;
    }

    /**
     * Creates the menu bar and popup once and refills both every time, because labels come from
     * messages. updateMenuLabels needs slotItems filled, so it runs last.
     */
    public void buildMenus()
    {
        if (this.gameMenu == null)
            this.gameMenu = new Menu("Stratego");
        if (this.popupMenu == null)
        {
            this.popupMenu = new PopupMenu();

            this.popupMenu.setEnabled(true);
        }
        this.gameMenu.removeAll();
        this.popupMenu.removeAll();
        addMenuItems(this.gameMenu, 0);
        addMenuItems(this.popupMenu, 1);
        updateMenuLabels();
    }

    /**
     * Item order matters: 0 practice, 1 separator, 2 the load submenu, 3 the save submenu. AWT
     * counts a separator as an item, and updateMenuLabels enables items 2 and 3 by position.
     */
    public void addMenuItems(Menu menu, int menuIdx)
    {
        MenuItem trainingItem = new MenuItem(this.messages[98]);
        trainingItem.addActionListener(this);
        menu.add(trainingItem);
        menu.addSeparator();
        for (int sideIdx = 0; sideIdx < 2; sideIdx++)
        {
            Menu sideMenu = new Menu(this.messages[(10 + sideIdx * 4)]);
            menu.add(sideMenu);
            for (int slot = 0; slot < 20; slot++)
            {
                MenuItem item = new MenuItem("");
                item.addActionListener(this);
                this.slotItems[menuIdx][(slot + sideIdx * 20)] = item;
                sideMenu.add(item);
            }
        }
        menu.addSeparator();
        Menu imagesMenu = new Menu(this.messages[59]);
        menu.add(imagesMenu);
        MenuItem plainItem = new MenuItem(this.messages[60]);
        plainItem.addActionListener(this);
        imagesMenu.add(plainItem);
        MenuItem numberedItem = new MenuItem(this.messages[64]);
        numberedItem.addActionListener(this);
        imagesMenu.add(numberedItem);
        MenuItem reversedItem = new MenuItem(this.messages[65]);
        reversedItem.addActionListener(this);
        imagesMenu.add(reversedItem);
        Menu schemeMenu = new Menu(this.messages[61]);
        menu.add(schemeMenu);
        MenuItem europeanItem = new MenuItem(this.messages[62]);
        europeanItem.addActionListener(this);
        schemeMenu.add(europeanItem);
        MenuItem americanItem = new MenuItem(this.messages[63]);
        americanItem.addActionListener(this);
        schemeMenu.add(americanItem);
        menu.addSeparator();
        MenuItem resizeItem = new MenuItem(this.messages[97]);
        resizeItem.addActionListener(this);
        menu.add(resizeItem);
    }

    /**
     * Labels each slot with its 1-based number and its name, or messages[11] when empty. Empty
     * load slots are disabled and empty save slots stay enabled. The load and save submenus are
     * usable only for a seated player or in practice.
     */
    public void updateMenuLabels()
    {
        for (int menuIdx = 0; menuIdx < 2; menuIdx++)
            for (int sideIdx = 0; sideIdx < 2; sideIdx++)
                for (int slot = 0; slot < 20; slot++)
                {
                    MenuItem item;
                    if (this.slotNames[slot] != null)
                    {
                        item = this.slotItems[menuIdx][(slot + sideIdx * 20)];
                        item.setLabel(new StringBuffer().append(slot + 1).append(" ").append(this.slotNames[slot]).toString());
                        item.setEnabled(true);
                    }
                    else
                    {
                        item = this.slotItems[menuIdx][(slot + sideIdx * 20)];
                        item.setLabel(new StringBuffer().append(slot + 1).append(" ").append(this.messages[11]).toString());
                        item.setEnabled(sideIdx != 0);
                    }
                }
        this.gameMenu.getItem(2).setEnabled((this.playerSide != 0) || (this.practiceMode));
        this.gameMenu.getItem(3).setEnabled((this.playerSide != 0) || (this.practiceMode));
        this.popupMenu.getItem(2).setEnabled((this.playerSide != 0) || (this.practiceMode));
        this.popupMenu.getItem(3).setEnabled((this.playerSide != 0) || (this.practiceMode));
    }

    /**
     * Opens a yes/no window. Both buttons report to actionPerformed, which reads pendingSlot to
     * decide what yes means. New buttons replace the previous confirmButton and cancelButton
     * references.
     */
    void showQuestionDialog(String prompt)
    {
        this.dialogFrame = new Frame(this.messages[10]);
        Label text = new Label(prompt);
        this.dialogFrame.setLayout(new BorderLayout());
        Container textPanel = new Panel();
        textPanel.setLayout(new FlowLayout());
        this.dialogFrame.add(textPanel, "North");
        textPanel.add(text);
        Container controlPanel = new Panel();
        controlPanel.setLayout(new FlowLayout());
        this.dialogFrame.add(controlPanel, "South");
        this.confirmButton = new Button(this.messages[29]);
        this.cancelButton = new Button(this.messages[30]);
        this.confirmButton.addActionListener(this);
        this.cancelButton.addActionListener(this);
        controlPanel.add(this.confirmButton);
        controlPanel.add(this.cancelButton);
        this.dialogFrame.pack();
        this.dialogFrame.setLocation(200, 200);
        this.dialogFrame.show();
    }

    /**
     * Opens a name window with a text field filled from preset when one is given. OK and Cancel
     * report to actionPerformed, which reads nameField for slots 41..60.
     */
    void showNameDialog(String preset)
    {
        this.dialogFrame = new Frame(this.messages[14]);
        this.dialogFrame.setLayout(new BorderLayout());
        Container promptPanel = new Panel();
        Container fieldPanel = new Panel();
        Container buttonPanel = new Panel();
        promptPanel.setLayout(new FlowLayout());
        fieldPanel.setLayout(new BorderLayout());
        buttonPanel.setLayout(new FlowLayout());
        this.dialogFrame.add(promptPanel, "North");
        this.dialogFrame.add(fieldPanel, "Center");
        this.dialogFrame.add(buttonPanel, "South");
        promptPanel.add(new Label(this.messages[34]));
        this.nameField = new TextField();
        if (preset != null)
            this.nameField.setText(preset);
        fieldPanel.add(this.nameField, "Center");
        this.confirmButton = new Button(this.messages[32]);
        this.cancelButton = new Button(this.messages[33]);
        this.confirmButton.addActionListener(this);
        this.cancelButton.addActionListener(this);
        buttonPanel.add(this.confirmButton);
        buttonPanel.add(this.cancelButton);
        this.dialogFrame.pack();
        this.dialogFrame.setLocation(200, 200);
        this.dialogFrame.show();
    }

    /**
     * Sends the slot number, 20 packed bytes and the name bytes with 65793, then records the name
     * locally and relabels the menus. Side 2 reads cells 99 down to 60, so the arrangement is
     * stored from the player's own view and loadSetupFromBytes can place it for either side.
     */
    void saveSetup(int slotIndex, String label)
    {
        byte[] out = new byte[21 + label.getBytes().length];
        byte[] nameBuf = label.getBytes();
        out[0] = (byte)slotIndex;
        int cursor;
        int step;
        if (this.playerSide == 1)
        {
            cursor = 0;
            step = 1;
        }
        else
        {
            cursor = 99;
            step = -1;
        }
        // each byte holds two cells of the own 40-cell area, one per nibble
        for (int i = 0; i < 20; i++)
        {
            // Blue codes lose 12 so each nibble is 0..12; blue 13 and 24, for example, pack to
            // 0x1C.
            int first = this.board[(cursor / 10)][(cursor % 10)];
            if (first > 12)
                first -= 12;
            int packed = first << 4;
            cursor += step;
            int second = this.board[(cursor / 10)][(cursor % 10)];
            if (second > 12)
                second -= 12;
            packed += second;
            cursor += step;
            out[(i + 1)] = (byte)packed;
        }
        int pos;
        // The name bytes follow the 20 cell bytes, so the packet length is 21 plus the name
        // length.
        for (pos = 0; pos < nameBuf.length; pos++)
            out[(21 + pos)] = nameBuf[pos];
        sendPacket(65793, out, 21 + pos);
        this.slotNames[(slotIndex - 1)] = label;
        updateMenuLabels();
    }

    /**
     * Unpacks a stored arrangement into the own rows in the cell order saveSetup uses, and
     * rebuilds the rack counts from a full rack. data[0] is the slot number shown in the log line.
     */
    void loadSetupFromBytes(byte[] data)
    {
        if (this.playerSide == 0)
            return;
        // Outside practice a load is accepted only during setup and only while no setup is waiting
        // for a reply.
        if ((!this.practiceMode) && ((this.gamePhase != 1) || (this.awaitingSetup)))
            return;
        this.dragging = false;
        this.selectedPiece = 0;
        this.heldPiece = 0;
        System.arraycopy(this.pieceCounts, 0, this.remainingPieces, 0, 12);
        int cursor;
        int step;
        if (this.playerSide == 1)
        {
            cursor = 0;
            step = 1;
        }
        else
        {
            cursor = 99;
            step = -1;
        }
        int totalPlaced = 0;
        // each byte holds two cells, one per nibble
        for (int pair = 0; pair < 20; pair++)
        {
            int topHalf = toUnsigned(data[(pair + 1)]) >> 4;
            if (topHalf != 0)
            {
                // Nibble n becomes code n for red or n+12 for blue, and takes one piece from rack
                // slot n-1.
                this.board[(cursor / 10)][(cursor % 10)] = (topHalf + 12 * (this.playerSide - 1));
                this.remainingPieces[(topHalf - 1)] -= 1;
                totalPlaced++;
            }
            else
                this.board[(cursor / 10)][(cursor % 10)] = 0;
            cursor += step;
            int bottomHalf = toUnsigned(data[(pair + 1)]) & 0xF;
            if (bottomHalf != 0)
            {
                this.board[(cursor / 10)][(cursor % 10)] = (bottomHalf + 12 * (this.playerSide - 1));
                this.remainingPieces[(bottomHalf - 1)] -= 1;
                totalPlaced++;
            }
            else
                this.board[(cursor / 10)][(cursor % 10)] = 0;
            cursor += step;
        }
        logMessage(translate(this.messages[36], new StringBuffer().append(toUnsigned(data[0])).toString()));
        this.setupComplete = false;
        // Only a full 40-piece arrangement counts as complete; a partial one leaves the rest in
        // the rack.
        if (totalPlaced == 40)
            this.setupComplete = true;
    }

    /**
     * Reports the image choice as one number 0..5 (set*3+style) with 67841, the value 65796 later
     * splits with /3 and %3. Any exception is ignored.
     */
    public void sendImageSettings()
    {
        int packed = this.imageSetIndex * 3 + this.imageStyle;
        try
        {
            sendPacket(67841, new byte[] { 0, (byte)packed }, 2);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Handles menus and dialog buttons in order: practice, window size, image choices, dialog
     * cancel and confirm using pendingSlot, then the load and save slot items.
     */
    public synchronized void actionPerformed(ActionEvent evt)
    {
        // Practice is refused while seated. Once started it acts as red in a local setup phase
        // with gameState 1.
        if ((evt.getActionCommand().equals(this.messages[98])) && (!this.practiceMode))
        {
            if (this.playerSide > 0)
            {
                logMessage(this.messages[99]);
                return;
            }
            // Practice needs an account whose getDeck().flags has bit 0 set.
            if ((getDeck() != null) && ((getDeck().flags & 0x0001) == 0))
            {
                logMessage(this.messages[100]);
                return;
            }
            resetGame();
            this.practiceMode = true;
            this.gamePhase = 1;
            this.playerSide = 1;
            this.gameState = 1;
            updateMenuLabels();
            repaint();
            return;
        }
        if (evt.getActionCommand().equals(this.messages[97]))
        {
            // Packing restores the preferred size. No return follows, but none of the later checks
            // matches this command.
            this.gameFrame.pack();
            componentResized(null);
        }
        if (evt.getActionCommand().equals(this.messages[60]))
        {
            this.imageStyle = 0;
            sendImageSettings();
            selectImageSet();
            return;
        }
        if (evt.getActionCommand().equals(this.messages[64]))
        {
            this.imageStyle = 1;
            sendImageSettings();
            selectImageSet();
            return;
        }
        if (evt.getActionCommand().equals(this.messages[65]))
        {
            this.imageStyle = 2;
            sendImageSettings();
            selectImageSet();
            return;
        }
        if (evt.getActionCommand().equals(this.messages[62]))
        {
            this.imageSetIndex = 0;
            sendImageSettings();
            selectImageSet();
            return;
        }
        if (evt.getActionCommand().equals(this.messages[63]))
        {
            this.imageSetIndex = 1;
            sendImageSettings();
            selectImageSet();
            return;
        }
        if (evt.getSource() == this.cancelButton)
        {
            // Cancel forgets the pending slot so later slot items are accepted again.
            this.pendingSlot = 0;
            this.dialogFrame.dispose();
            return;
        }
        if (evt.getSource() == this.confirmButton)
        {
            this.dialogFrame.dispose();
            if (this.pendingSlot <= 0)
                return;
            // 1..20: asks for that stored slot with 65794; its data comes back as 65797.
            if (this.pendingSlot < 21)
            {
                sendPacket(65794, new byte[] { (byte)this.pendingSlot }, 1);
                this.pendingSlot = 0;
                return;
            }
            // 21..40: overwriting a named save slot was confirmed; the name window opens and
            // pendingSlot moves into the 41..60 range.
            if (this.pendingSlot < 41)
            {
                showNameDialog(this.slotNames[(this.pendingSlot - 21)]);
                this.pendingSlot += 20;
                return;
            }
            // 41..60: saves under the typed name to slot pendingSlot-40; an empty name only logs
            // messages[35].
            if (this.pendingSlot < 61)
            {
                if ((this.nameField.getText() != null) && (this.nameField.getText().length() > 0))
                    saveSetup(this.pendingSlot - 40, this.nameField.getText());
                else
                    logMessage(this.messages[35]);
                this.pendingSlot = 0;
                return;
            }
        }
        // Slot items do nothing for viewers or while a dialog is pending.
        if ((this.playerSide == 0) || (this.pendingSlot > 0))
            return;
        int slot;
        for (slot = 0; slot < 40; slot++)
            if ((evt.getSource() == this.slotItems[0][slot]) || (evt.getSource() == this.slotItems[1][slot]))
            {
                // A slot item is accepted in practice or during setup without a pending reply;
                // otherwise it is ignored.
                if ((this.playerSide <= 0) || (this.practiceMode) || ((this.gamePhase == 1) && (!this.awaitingSetup)))
                    break;
                return;
            }
        if (slot == 40)
            return;
        // Load slots ask first, empty save slots open the name window directly, and named ones ask
        // before overwriting. Save item 23 (slot 4), for example, goes to pendingSlot 24 when
        // named or 44 when empty.
        if (slot < 20)
        {
            this.pendingSlot = (slot + 1);
            showQuestionDialog(this.messages[28]);
        }
        else if (this.slotNames[(slot - 20)] == null)
        {
            this.pendingSlot = (slot + 21);
            showNameDialog(null);
        }
        else
        {
            this.pendingSlot = (slot + 1);
            showQuestionDialog(this.messages[31]);
        }
    }

    void loadDefaultSetup()
    {
        this.pieceCounts = defaultPieceCounts;
    }

    /**
     * Clears the rescue choice and ends the announcement of a just-rescued piece. Unless the game
     * is open or the piece is the viewer's own, its code is replaced by the hidden code of its
     * colour: red 25, blue 26.
     */
    public void hideRescuedPiece()
    {
        this.rescueTargetCell = -1;
        this.rescueSourceSlot = -1;
        int cell = this.rescueCell - 1;
        if (cell == -1)
            return;
        this.rescueCell = 0;
        if ((this.gameOptions & 0x0004) > 0)
            return;
        int piece = this.board[(cell / 10)][(cell % 10)];
        if ((piece - 1) / 12 == this.playerSide - 1)
            return;
        this.board[(cell / 10)][(cell % 10)] = (25 + (piece - 1) / 12);
    }

    /**
     * Handles single events by type. The stored-setup list and the setup data are handled even in
     * practice; every other type is ignored in practice mode.
     */
    public synchronized void onMessage(int type, byte[] payload, int length)
    {
        switch (type)
        {
            case 65796:
                int pos2 = 0;
                int slot = 0;
                // Length-prefixed names fill the slots in order, and a zero length leaves a slot
                // empty, until the last two bytes: 3,'a','b','c',0 followed by the settings, for
                // example, gives slot 0 "abc" and slot 1 null.
                while (pos2 < length - 2)
                {
                    int len = toUnsigned(payload[(pos2++)]);
                    if (len != 0)
                    {
                        this.slotNames[(slot++)] = new String(payload, pos2, len);
                        pos2 += len;
                    }
                    else
                    {
                        this.slotNames[(slot++)] = null;
                    }
                }
                // Only the low three bits carry the image choice; 4, for example, gives set 1,
                // style 1.
                int settings = toUnsigned(payload[(length - 2)]) * 256 + toUnsigned(payload[(length - 1)]);
                this.imageSetIndex = ((settings & 0x0007) / 3);
                this.imageStyle = ((settings & 0x0007) % 3);
                selectImageSet();
                updateMenuLabels();
                repaint();
                return;

            case 65797:
                loadSetupFromBytes(payload);
                repaint();
                return;
        }
        if (this.practiceMode)
            return;
        switch (type)
        {
            case 65537:
                this.gamePhase = 1;
                // The held piece starts as the last slot of the own colour: 12 for red, 24 for
                // blue.
                this.heldPiece = (12 * this.playerSide);
                this.awaitingSetup = false;
                repaint();
                break;
            case 65539:
                // 0 and 1 select messages 12 and 13, any other value messages[103].
                int res = toUnsigned(payload[0]);
                if (res == 0)
                    logMessage(this.messages[12]);
                else if (res == 1)
                    logMessage(this.messages[13]);
                else
                    logMessage(this.messages[103]);
                this.awaitingSetup = false;
                repaint();
                break;
            case 65540:
                this.currentTurnPlayer = toUnsigned(payload[0]);
                // In an open game the full board arrives in bytes 1..100 and the counts are
                // rebuilt from it. Otherwise the counts start full and the other side's rows are
                // covered, both sides' for a viewer.
                if ((this.gameOptions & 0x0004) > 0)
                {
                    for (int slot = 0; slot < 24; slot++)
                        this.onBoardCounts[slot] = 0;
                    int pos = 1;
                    for (int row = 0; row < 10; row++)
                        for (int col = 0; col < 10; col++)
                        {
                            this.board[row][col] = toUnsigned(payload[(pos++)]);
                            if ((this.board[row][col] != 0) && (this.board[row][col] != 30))
                                this.onBoardCounts[(this.board[row][col] - 1)] += 1;
                        }
                }
                else
                {
                    for (int slot = 0; slot < 12; slot++)
                    {
                        this.onBoardCounts[slot] = this.pieceCounts[slot];
                        this.onBoardCounts[(12 + slot)] = this.pieceCounts[slot];
                    }
                    if (this.playerSide != 1)
                        fillOpponentRows(1);
                    if (this.playerSide != 2)
                        fillOpponentRows(2);
                }
                this.awaitingSetup = false;
                this.gamePhase = 2;
                repaint();
                break;
            case 65542:
                // hideRescuedPiece runs first, so a piece rescued on the previous move is covered
                // before the new result is applied.
                hideRescuedPiece();
                this.moveSent = false;
                this.moveToRow = -1;
                this.moveToCol = -1;
                this.moveFromRow = -1;
                this.moveFromCol = -1;
                this.lastMoveFrom = 0;
                // payload: [0] from, [1] to, [2] result, [3] next turn; later bytes depend on the
                // result.
                this.moveCells[0] = toUnsigned(payload[0]);
                this.moveCells[1] = toUnsigned(payload[1]);
                this.currentTurnPlayer = toUnsigned(payload[3]);
                int result = toUnsigned(payload[2]);
                // Result 1 is a fight: both cells show the codes sent in [4] and [5], and [6] sets
                // moveKind for 65544.
                if (result == 1)
                {
                    int piece1 = toUnsigned(payload[4]);
                    this.board[((this.moveCells[0] - 1) / 10)][((this.moveCells[0] - 1) % 10)] = piece1;
                    int piece2 = toUnsigned(payload[5]);
                    this.board[((this.moveCells[1] - 1) / 10)][((this.moveCells[1] - 1) % 10)] = piece2;
                    this.moveKind = toUnsigned(payload[6]);
                    int dest = this.moveCells[1] - 1;
                    // A fight move into the far row with rescue allowed opens phase 51 instead of
                    // the combat view.
                    if ((this.rescueAllowed) && (this.moveKind == 1) && (((this.playerSide == 1) && (dest / 10 == 9)) || ((this.playerSide == 2) && (dest / 10 == 0))))
                    {
                        this.gamePhase = 51;
                    }
                    else
                    {
                        this.gamePhase = 3;
                        this.readyToContinue = true;
                        this.replayHalted = false;
                        if ((this.playerSide > 0) && (this.replayStream != null))
                            this.replayStream.stop();
                    }
                }
                else if ((result == 0) || (result == 2))
                {
                    // Result 2 is a move with a rescue. currentTurnPlayer already names the next
                    // player, so turn%2 is the index of the side that just moved; next turn 2, for
                    // example, gives index 0. The entry becomes 0x80 plus the target index
                    // (127+cell: cell 45 gives 172), or 255 if it was already marked.
                    if (result == 2)
                    {
                        if ((this.flagPositions[(this.currentTurnPlayer % 2)] & 0x0080) == 0)
                            this.flagPositions[(this.currentTurnPlayer % 2)] = (127 + this.moveCells[1]);
                        else
                            this.flagPositions[(this.currentTurnPlayer % 2)] = 255;
                    }
                    // A marked entry follows its piece: when this move starts on the marked cell,
                    // the mark moves to the target.
                    if ((this.flagPositions[(this.currentTurnPlayer % 2)] & 0x0080) > 0)
                        if ((this.flagPositions[(this.currentTurnPlayer % 2)] != 255) && ((this.flagPositions[(this.currentTurnPlayer % 2)] & 0x007F) == this.moveCells[0] - 1))
                            this.flagPositions[(this.currentTurnPlayer % 2)] = (127 + this.moveCells[1]);
                    // The plain move copies the source code to the target and empties the source.
                    this.board[((this.moveCells[1] - 1) / 10)][((this.moveCells[1] - 1) % 10)] = this.board[((this.moveCells[0] - 1) / 10)][((this.moveCells[0] - 1) % 10)];
                    this.board[((this.moveCells[0] - 1) / 10)][((this.moveCells[0] - 1) % 10)] = 0;
                    this.lastMoveFrom = this.moveCells[0];
                    this.lastMoveTo = this.moveCells[1];
                    // [4] is the cell of the rescued piece and [5] its code, which counts back
                    // onto the board.
                    if (result == 2)
                    {
                        this.rescueCell = toUnsigned(payload[4]);
                        int piece1 = toUnsigned(payload[5]);
                        this.board[((this.rescueCell - 1) / 10)][((this.rescueCell - 1) % 10)] = piece1;
                        this.onBoardCounts[(piece1 - 1)] += 1;
                    }
                }
                debugLog("sound/karten.au");
                repaint();
                break;
            case 65544:
                // Applies the fight on the two move cells, then returns to phase 2 with [0] as the
                // next turn.
                if (this.replayStream != null)
                    this.replayStream.stop();
                this.replayHalted = true;
                this.rescueAllowed = false;
                int row1 = (this.moveCells[0] - 1) / 10;
                int col1 = (this.moveCells[0] - 1) % 10;
                int row2 = (this.moveCells[1] - 1) / 10;
                int col2 = (this.moveCells[1] - 1) % 10;
                // a surviving piece that is not our own is hidden again unless the game is played open
                if (this.moveKind == 3)
                {
                    // Both pieces leave, so the counts for both codes drop.
                    this.onBoardCounts[(this.board[row1][col1] - 1)] -= 1;
                    this.onBoardCounts[(this.board[row2][col2] - 1)] -= 1;
                    this.board[row1][col1] = 0;
                    this.board[row2][col2] = 0;
                }
                else if (this.moveKind == 2)
                {
                    // moveKind 2: the attacker's count drops. With variant 0 and a defender not of
                    // slot 0, the defender moves into the attacker's cell; otherwise the
                    // attacker's cell is emptied and the defender stays.
                    this.onBoardCounts[(this.board[row1][col1] - 1)] -= 1;
                    if ((getVariantBits() == 0) && ((this.board[row2][col2] - 1) % 12 != 0))
                    {
                        this.board[row1][col1] = this.board[row2][col2];
                        this.board[row2][col2] = 0;
                        if (((this.playerSide == 0) || ((this.board[row1][col1] - 1) / 12 != this.playerSide - 1)) && (this.board[row1][col1] != 0) && ((this.gameOptions & 0x0004) == 0))
                            this.board[row1][col1] = (25 + (this.board[row1][col1] - 1) / 12);
                    }
                    else
                    {
                        this.board[row1][col1] = 0;
                        if (((this.playerSide == 0) || ((this.board[row2][col2] - 1) / 12 != this.playerSide - 1)) && ((this.gameOptions & 0x0004) == 0))
                            this.board[row2][col2] = (25 + (this.board[row2][col2] - 1) / 12);
                    }
                }
                else
                {
                    // Any other kind: the defender's count drops and the attacker takes its cell.
                    this.onBoardCounts[(this.board[row2][col2] - 1)] -= 1;
                    this.board[row2][col2] = this.board[row1][col1];
                    this.board[row1][col1] = 0;
                    if (((this.playerSide == 0) || ((this.board[row2][col2] - 1) / 12 != this.playerSide - 1)) && ((this.gameOptions & 0x0004) == 0))
                        this.board[row2][col2] = (25 + (this.board[row2][col2] - 1) / 12);
                }
                // This still uses the turn value from before the combat; the assignment from
                // payload[0] below replaces it.
                if ((this.flagPositions[(this.currentTurnPlayer - 1)] & 0x0080) > 0)
                    if ((this.flagPositions[(this.currentTurnPlayer - 1)] != 255) && ((this.flagPositions[(this.currentTurnPlayer - 1)] & 0x007F) == this.moveCells[0] - 1))
                        this.flagPositions[(this.currentTurnPlayer - 1)] = (127 + this.moveCells[1]);
                this.currentTurnPlayer = toUnsigned(payload[0]);
                this.gamePhase = 2;
                debugLog("sound/stich.au");
                repaint();
                break;
            case 65545:
                // Ends the game. The log line depends on reason [1]: %1 is
                // imageNames[payload[0]-1] and %2 the other name, imageNames[payload[0]%2], so
                // payload 2, for example, gives names 1 and 0.
                if (this.replayStream != null)
                    this.replayStream.stop();
                this.replayStream = null;
                this.overlayKind = 0;
                this.drawOfferer = 0;
                this.opponentIndex = toUnsigned(payload[0]);
                int reason = toUnsigned(payload[1]);
                String winMsg = "";
                // Reason 0 uses messages[25] and reason 1 messages[26], or messages[104] when the
                // variant bits are 256.
                if ((reason == 0) || (reason == 1))
                    if ((getVariantBits() == 256) && (reason != 0))
                        winMsg = translateWithArg(this.messages[104], this.imageNames[(this.opponentIndex - 1)], this.imageNames[(this.opponentIndex % 2)]);
                    else
                        winMsg = translateWithArg(this.messages[(25 + reason)], this.imageNames[(this.opponentIndex - 1)], this.imageNames[(this.opponentIndex % 2)]);
                if (reason == 2)
                    winMsg = this.messages[27];
                if (reason == 3)
                    winMsg = translateWithArg(this.messages[46], this.imageNames[(this.opponentIndex - 1)], this.imageNames[(this.opponentIndex % 2)]);
                if (reason == 4)
                    winMsg = translateWithArg(this.messages[47], this.imageNames[0], this.imageNames[1]);
                // Reasons 10 and 11 use messages 95 and 96.
                if ((reason == 10) || (reason == 11))
                    winMsg = translateWithArg(this.messages[(85 + reason)], this.imageNames[(this.opponentIndex - 1)], this.imageNames[(this.opponentIndex % 2)]);
                logMessage(winMsg);
                this.currentTurnPlayer = 0;
                this.gamePhase = 0;
                this.gameState = 2;
                // A seated player reports the image set in use.
                if (this.playerSide > 0)
                    sendCommand(new StringBuffer("report S used ").append(this.imageSetIndex).toString());
                debugLog("stratego/tusch.au");
                repaint();
                break;
            case 65547:
                this.overlayKind = 0;
                this.drawOfferer = 0;
                logMessage(this.messages[49]);
                repaint();
                break;
            case 65548:
                // The own side enters phase 11; another side's rows are covered.
                int who = toUnsigned(payload[0]);
                if (who == this.playerSide)
                    this.gamePhase = 11;
                else
                    fillOpponentRows(who);
                repaint();
                break;
            case 65549:
                // Codes map onto message groups: 0..8 to 15..23, 9 to 51, 10 and up to 73 and up
                // (10 gives 73). The pending move is dropped so a new one can be chosen.
                int rejectCode = toUnsigned(payload[0]);
                if (rejectCode < 9)
                    logMessage(this.messages[(15 + rejectCode)]);
                if (rejectCode == 9)
                    logMessage(this.messages[51]);
                if (rejectCode > 9)
                    logMessage(this.messages[(63 + rejectCode)]);
                this.moveSent = false;
                this.moveFromCol = -1;
                this.moveFromRow = -1;
                this.moveToRow = -1;
                this.moveToCol = -1;
                repaint();
                break;
            // A draw offer from player offerer. A seated player sees the yes/no overlay only when
            // the offer came from the other side. Viewers only get a log line.
            case 65550:
                this.overlayKind = 0;
                int offerer = toUnsigned(payload[0]);
                this.drawOfferer = offerer;
                if (this.playerSide > 0)
                {
                    // An open move is dropped when an offer arrives, which lets move selection run
                    // again.
                    if (this.moveSent)
                    {
                        this.moveSent = false;
                        this.moveFromCol = -1;
                        this.moveFromRow = -1;
                        this.moveToRow = -1;
                        this.moveToCol = -1;
                    }
                    if (offerer != this.playerSide)
                        this.overlayKind = 3;
                }
                else
                {
                    logMessage(translateWithArg(this.messages[48], this.imageNames[(offerer - 1)], this.imageNames[(offerer % 2)]));
                }
                repaint();
                break;
            case 65551:
                logMessage(this.messages[24]);
                this.overlayKind = 0;
                repaint();
                break;
            case 65558:
                this.awaitingSetup = false;
                // 0 raises the phase by 10, so setup 1 becomes 11; codes 1 and up select
                // messages[84] and on.
                int errCode = toUnsigned(payload[0]);
                if ((this.playerSide > 0) && (errCode == 0))
                {
                    this.gamePhase += 10;
                    repaint();
                }
                else if (errCode != 0)
                    logMessage(this.messages[(83 + errCode)]);
                break;
            case 66048:
                if (this.playerSide == 0)
                    return;
                // Records that this side edits the options: bit 0 becomes playerSide-1, and the
                // mask also clears bit 31.
                this.gameOptions = ((this.gameOptions & 0x7FFFFFFE) + this.playerSide - 1);
                repaint();
                break;
            case 66050:
                // Replaces all options and refills the rack from pieceCounts.
                this.gameOptions = ((toUnsigned(payload[0]) << 24) + (toUnsigned(payload[1]) << 16) + (toUnsigned(payload[2]) << 8) + toUnsigned(payload[3]));
                loadDefaultSetup();
                for (int slot = 0; slot < 12; slot++)
                    this.remainingPieces[slot] = this.pieceCounts[slot];
                repaint();
                break;
            case 66054:
                // 66054 and 66055 set the two confirmation bits in turn.
                this.gameOptions = (this.gameOptions | 0x10000);
                repaint();
                break;
            case 66055:
                this.gameOptions = (this.gameOptions | 0x20000);
                repaint();
                break;
            case 66057:
                // 66057 clears both confirmation bits, and bit 31 with them.
                this.gameOptions = (this.gameOptions & 0x7FFCFFFF);
                repaint();
                break;
            case 70408:
                int side = toUnsigned(payload[0]);
                // Also enters phase 51, with messages[73+side] in the log, and resumes the replay
                // flags.
                this.gamePhase = 51;
                logMessage(this.messages[(73 + side)]);
                this.readyToContinue = true;
                this.replayHalted = false;
                if ((this.playerSide > 0) && (this.replayStream != null))
                    this.replayStream.stop();
                repaint();
                break;
            case 70663:
                // Halts the replay, so the combat view shows the waiting text.
                this.replayHalted = true;
                if (this.replayStream != null)
                    this.replayStream.stop();
                repaint();
                break;
        }
    }

    /**
     * Bits 8..15 of gameOptions, set from the variant rows on the options sheet. drawRules shifts
     * the value by 8 to find the marked row.
     */
    protected int getVariantBits()
    {
        return this.gameOptions & 0xFF00;
    }

    /**
     * Switches the message table (0 German, 2 Dutch, any other value English) and rebuilds the
     * menus. AWT uses a menu item's label as its default action command, and actionPerformed
     * compares commands against messages, so labels and table must match.
     */
    public void requestRepaint(int lang)
    {
        switch (lang)
        {
            default:
                this.messages = this.messagesEn;
                break;
            case 0:
                this.messages = this.messagesDe;
                break;
            case 2:
                this.messages = this.messagesNl;
        }
        buildMenus();
        repaint();
    }
}
