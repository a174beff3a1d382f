/*
 * GameServer: a plain stand-in for the game server that can't be had.
 *
 * It speaks the client's wire protocol (the login handshake of
 * ServerInterface.connect, the packets that ServerInterface.parseStream reads, the client packets
 * of GamePanel.sendPacket) over a socket and through the HTTP gateway of HttpConnector. It keeps
 * users, rooms and seats, relays chat, answers the typed commands below and lets an operator
 * send game messages from its console. It runs NO game rules.
 *
 * Start:
 *   java -cp stubs/target/classes standin.GameServer [--port 7000] [--http PORT] [--updates DIR]
 *        [--registered nick:password]...
 *   --port      socket port (default 7000, the client's serverPort)
 *   --http      HTTP side: context /connector/ (the gateway) and, with --updates DIR, context
 *               /update/ served by standin.UpdateFiles(DIR). Clients reach it through
 *               -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *   --registered  a registered nick and its password (repeatable)
 *
 * Console commands (standard input, or console(line)); TARGET is a nick or #room:
 *   msg TARGET CODE [HEX]    game event: 0x1E [code4][data]; CODE decimal or 0x..
 *   snap TARGET HEX          snapshot:   0x1E [0,0,0,0x30][data]
 *   token TARGET T [HEX]     small token: 0x1E [0,0,T>>8,T][data]; T decimal or 0x..
 *   notice TARGET T TEXT     notice: 0x1E [0,0,1,T][TEXT]; T 0x101..0x11A (or its low byte),
 *                            TEXT is "nick rest"
 *   users                    list the users
 *   rooms                    list the rooms and their seats
 *   help                     this text
 * Every game packet a client sends is printed as "<nick> <code> <hexdata>" (code decimal).
 *
 * State token mapping (0x1E small tokens -> GamePanel hooks), used by client and stand-in:
 *   0x01 -> onStart   (game started)                      sent on /start
 *   0x02 -> onPause   (new round from a clean board)      sent on /cont
 *   0x03 -> onUpdate  (interrupted game continues)        sent on /resume and /undoreset
 *   0x08 -> onInit    (game interrupted)                  sent on /kick
 *   0x09 -> onResume  (back to no game)                   sent on /reset
 *   0x30 -> parsePacket (snapshot)   0x20 -> setImageNames (seating)
 *   0x10 b -> onRefresh(b)           0x11 -> end the current game
 *
 * Typed commands it answers (chat lines that start with '/'; errors come back as "* ..."):
 *   /raum N, /nick NEW, /status [TEXT], /msg NICK TEXT, /wecken NICK, /option BITS,
 *   /register PASSWORD [EMAIL], /passwd OLD NEW, /serverstatus, /join [n], /start, /cont,
 *   /reset, /resume, /undoreset, /kick n, /rejoin n, /resync.
 *
 * Seats: a room record and a 0xB9 seat update list the seats in order up to the last taken
 * one, an empty seat as id 0 (user ids start at 1), so Room.indexOfUser gives the seat number.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class GameServer {

    static final String HELP =
        "GameServer: a plain stand-in for the game server that can't be had (no game rules).\n"
      + "Console commands (TARGET = nick or #room):\n"
      + "  msg TARGET CODE [HEX]    game event 0x1E [code4][data]; CODE decimal or 0x..\n"
      + "  snap TARGET HEX          snapshot 0x1E [0,0,0,0x30][data]\n"
      + "  token TARGET T [HEX]     small token 0x1E [0,0,0,T][data]; T decimal or 0x..\n"
      + "  notice TARGET T TEXT     notice 0x1E [0,0,1,T][TEXT]; T 0x101..0x11A, TEXT \"nick rest\"\n"
      + "  users                    list the users\n"
      + "  rooms                    list the rooms and their seats\n"
      + "  help                     this text\n"
      + "Game packets from clients are printed as \"<nick> <code> <hexdata>\".\n"
      + "State tokens -> GamePanel hooks:\n"
      + "  0x01 -> onStart  (game started)                  /start\n"
      + "  0x02 -> onPause  (new round from a clean board)  /cont\n"
      + "  0x03 -> onUpdate (interrupted game continues)    /resume, /undoreset\n"
      + "  0x08 -> onInit   (game interrupted)              /kick\n"
      + "  0x09 -> onResume (back to no game)               /reset\n"
      + "  0x30 -> parsePacket (snapshot)   0x20 -> setImageNames (seating)\n"
      + "  0x10 b -> onRefresh(b)           0x11 -> end the current game\n"
      + "Typed commands: /raum N, /nick NEW, /status [TEXT], /msg NICK TEXT, /wecken NICK,\n"
      + "  /option BITS, /register PASSWORD [EMAIL], /passwd OLD NEW, /serverstatus, /join [n],\n"
      + "  /start, /cont, /reset, /resume, /undoreset, /kick n, /rejoin n, /resync";

    static final int DEFAULT_OPTIONS = 4 | 8;
    static final int MAX_NICK = 12;

    /** Every line the console prints about game packets from clients: "<nick> <code> <hex>". */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

    /** A gateway session not polled for this long is logged out. */
    long gatewayTimeout = 60000;

    private int port;
    private ServerSocket listener;
    private HttpServer http;
    private Thread sweeper;
    private volatile boolean running;
    private final long startTime = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> registry = new HashMap<>();   // lower-case nick -> password
    private final List<Conn> users = new ArrayList<>();
    private final Map<String, Conn> sessions = new HashMap<>();
    private final TreeMap<Integer, Room> rooms = new TreeMap<>();
    private int nextId = 1;

    public GameServer(int port) {
        this.port = port;
        addRoom(0, 0, "Zentrum", 0);
        addRoom(5, 0, "Chat", 0);
        addRoom(21, 6, "MadnBoard 21", 4);
        Object[] games = {
            3, "C3", 4, 6, "MadnBoard", 4, 11, "TichuGameCanvas", 4, 13, "C13", 2,
            15, "ScarabGame", 4, 23, "SchnauzGame", 9, 26, "BlokusGame", 4, 29, "BennyTable", 4,
            30, "C30", 5, 31, "BalloonCup", 2, 32, "BridgeTable", 4, 33, "CarolusMagnusGame", 4,
            34, "ChainGame", 2, 35, "ChessBoard", 2, 36, "ClansGame", 4, 37, "CardViewScreen", 1,
            38, "FourInARowGame", 2, 39, "GameBoard", 6, 40, "GameBoardApplet", 6,
            41, "GhostGame", 6, 42, "HyleBoard", 2, 43, "MahjonggApplet", 4, 44, "MalefizBoard", 4,
            45, "MorrisBoardPanel", 2, 46, "StrategoApplet2", 2, 47, "TextConsoleScreen", 1,
            48, "TicTacToeScreen", 2, 49, "TichuTable", 4, 50, "TwilightCanvas", 4 };
        for (int i = 0; i < games.length; i += 3) {
            int id = (Integer) games[i];
            addRoom(id, id, (String) games[i + 1], (Integer) games[i + 2]);
        }
    }

    private void addRoom(int number, int game, String name, int seats) {
        Room r = new Room();
        r.number = number;
        r.game = game;
        r.name = name;
        r.seats = new Conn[seats];
        rooms.put(number, r);
    }

    public synchronized void register(String nick, String password) {
        registry.put(key(nick), password);
    }

    // ---------------------------------------------------------------- start and stop

    public void start() throws IOException {
        listener = new ServerSocket(port);
        port = listener.getLocalPort();
        running = true;
        Thread t = new Thread(this::acceptLoop, "standin-accept");
        t.start();
        sweeper = new Thread(this::sweepLoop, "standin-sweeper");
        sweeper.setDaemon(true);
        sweeper.start();
        say("listening on port " + port);
    }

    public int getPort() {
        return port;
    }

    public void startHttp(int httpPort, File updatesOrNull) throws IOException {
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/connector/", this::handleHttp);
        if (updatesOrNull != null)
            http.createContext("/update/", new UpdateFiles(updatesOrNull));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        say("HTTP on port " + getHttpPort() + (updatesOrNull != null ? ", updates from " + updatesOrNull : ""));
    }

    public int getHttpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public void stop() {
        running = false;
        try {
            if (listener != null)
                listener.close();
        } catch (IOException e) {
        }
        if (http != null)
            http.stop(0);
        if (sweeper != null)
            sweeper.interrupt();
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<>(users);
        }
        for (Conn c : all)
            c.close();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> serve(s), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running)
                    say("accept: " + e);
            }
        }
    }

    private void sweepLoop() {
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Conn c : new ArrayList<>(sessions.values()))
                    if (now - c.lastPoll > gatewayTimeout)
                        logout(c, "Timeout");
            }
        }
    }

    // ---------------------------------------------------------------- socket login

    private static final byte[] MAGIC = {(byte) 0x76, (byte) 0x4E, (byte) 0xBC, (byte) 0x2D, (byte) 0xF8};

    private void serve(Socket s) {
        Conn c = null;
        try {
            s.setTcpNoDelay(true);
            s.setSoTimeout(60000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            write(out, new byte[28]);                 // byte 19 = 0: OK
            byte[] hello = readFully(in, 28);
            boolean magicOk = (hello[19] & 255) == 0x84;
            for (int i = 0; i < 5; i++)
                magicOk &= hello[23 + i] == MAGIC[i];
            if (!magicOk) {
                write(out, new byte[] {1});
                return;
            }
            write(out, new byte[] {0});
            readFully(in, 36);                        // profile, not used
            String nick = cString(hello, 0, 16);
            int status;
            synchronized (this) {
                status = checkNick(nick);
                if (status == 0) {
                    write(out, new byte[] {0});
                    c = login(new Conn(nick, s));
                }
            }
            if (status == 11) {
                write(out, new byte[] {11});
                String pass = cString(readFully(in, 16), 0, 16);
                synchronized (this) {
                    if (!passwordOk(nick, pass))
                        status = 10;
                    else if (find(nick) != null)
                        status = 4;
                    else
                        status = 0;
                    write(out, new byte[] {(byte) status});
                    if (status == 0)
                        c = login(new Conn(nick, s));
                }
            } else if (status != 0) {
                write(out, new byte[] {(byte) status});
            }
            if (c == null) {
                say("login refused: '" + nick + "' status " + status);
                return;
            }
            s.setSoTimeout(0);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                feed(c, buf, n);
        } catch (IOException e) {
            // connection ended
        } finally {
            if (c != null)
                logout(c, "Quit");
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private static void write(OutputStream out, byte[] b) throws IOException {
        out.write(b);
        out.flush();
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0)
                throw new IOException("closed");
            got += r;
        }
        return b;
    }

    /** 0 ok, 3 invalid, 4 in use, 5 too long, 11 registered (password needed). */
    private int checkNick(String nick) {
        if (!validNick(nick))
            return 3;
        if (nick.length() > MAX_NICK)
            return 5;
        if (find(nick) != null)
            return 4;
        if (registry.containsKey(key(nick)))
            return 11;
        return 0;
    }

    private static boolean validNick(String nick) {
        if (nick == null || nick.isEmpty())
            return false;
        for (char ch : nick.toCharArray())
            if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '_')
                return false;
        return true;
    }

    private boolean passwordOk(String nick, String pass) {
        String p = registry.get(key(nick));
        if (p == null)
            return false;
        if (p.length() > 16)
            p = p.substring(0, 16);
        return p.equals(pass);
    }

    /** Adds the user and sends the after-login packets. Caller holds the lock. */
    private Conn login(Conn c) {
        c.id = nextId++;
        c.room = 0;
        users.add(c);
        if (c.session != null)
            sessions.put(c.session, c);
        c.send(0x1D, new Buf().b(0).b(0).s2(c.options).bytes());
        Buf list = new Buf().b(0).i3(c.id);
        for (Conn u : users)
            list.raw(userRecord(u));
        c.send(0xB0, list.bytes());
        Buf rl = new Buf();
        for (Room r : rooms.values())
            rl.raw(roomRecord(r));
        c.send(0xB1, rl.bytes());
        c.send(0xA5, new Buf().b(0).i3(0).bytes());
        byte[] rec = userRecord(c);
        for (Conn u : users)
            if (u != c)
                u.send(0xB4, rec);
        say("login " + c.nick + " (id " + c.id + ", " + (c.socket != null ? "socket" : "gateway") + ")");
        return c;
    }

    private synchronized void logout(Conn c, String reason) {
        if (c.gone)
            return;
        c.gone = true;
        users.remove(c);
        if (c.session != null)
            sessions.remove(c.session);
        Room r = rooms.get(c.room);
        if (r != null && seatOf(r, c) >= 0) {
            r.seats[seatOf(r, c)] = null;
            seatsChanged(r);
        }
        byte[] p = new Buf().b(0).i3(c.id).raw(reason.getBytes(StandardCharsets.ISO_8859_1)).bytes();
        for (Conn u : users)
            u.send(0xB6, p);
        c.close();
        say("logout " + c.nick + " (" + reason + ")");
    }

    // ---------------------------------------------------------------- records

    private byte[] userRecord(Conn c) {
        Buf b = new Buf().b(0).i3(c.id).str(c.nick).i4(c.room).str(c.status);
        b.b(0).b(0).b(registered(c) ? 1 : 0);   // flags: bit 0 = registered nick
        b.i4(0);                                 // last byte = idle
        b.i4(0);                                 // lastSeen
        byte[] body = b.bytes();
        return new Buf().s2(body.length + 2).raw(body).bytes();
    }

    private byte[] roomRecord(Room r) {
        Buf b = new Buf().i4(r.number).s2(r.game).s2(r.mode).b(0).b(r.seats.length);
        seatIds(b, r);
        b.b(0).i4(0).i4(0).str(r.name);           // visibility, created, flag bits, name
        byte[] body = b.bytes();
        return new Buf().s2(body.length + 2).raw(body).bytes();
    }

    /** count byte and the seats' ids up to the last taken seat, 0 for an empty one. */
    private static void seatIds(Buf b, Room r) {
        int count = 0;
        for (int i = 0; i < r.seats.length; i++)
            if (r.seats[i] != null)
                count = i + 1;
        b.b(count);
        for (int i = 0; i < count; i++)
            b.i4(r.seats[i] == null ? 0 : r.seats[i].id);
    }

    private boolean registered(Conn c) {
        return registry.containsKey(key(c.nick));
    }

    // ---------------------------------------------------------------- client packets

    private synchronized void feed(Conn c, byte[] b, int n) {
        if (c.gone)
            return;
        if (c.inLen + n > c.in.length) {
            byte[] bigger = new byte[Math.max(c.in.length * 2, c.inLen + n)];
            System.arraycopy(c.in, 0, bigger, 0, c.inLen);
            c.in = bigger;
        }
        System.arraycopy(b, 0, c.in, c.inLen, n);
        c.inLen += n;
        int pos = 0;
        while (c.inLen - pos >= 8) {
            int len = ((c.in[pos + 6] & 255) << 8) | (c.in[pos + 7] & 255);
            if (c.inLen - pos - 8 < len)
                break;
            int type = c.in[pos + 3] & 255;
            byte[] payload = new byte[len];
            System.arraycopy(c.in, pos + 8, payload, 0, len);
            pos += 8 + len;
            packet(c, type, payload);
            if (c.gone)
                return;
        }
        System.arraycopy(c.in, pos, c.in, 0, c.inLen - pos);
        c.inLen -= pos;
    }

    private void packet(Conn c, int type, byte[] p) {
        switch (type) {
            case 0xA0: {
                int end = p.length;
                while (end > 0 && (p[end - 1] == 0 || p[end - 1] == '\n' || p[end - 1] == '\r'))
                    end--;
                String line = new String(p, 0, end, StandardCharsets.ISO_8859_1);
                if (line.startsWith("/"))
                    command(c, line);
                else if (!line.isEmpty())
                    toRoom(c.room, 0xA0, chat("(" + c.nick + ") " + line));
                break;
            }
            case 0x1F: {
                if (p.length < 4)
                    break;
                int code = ((p[0] & 255) << 24) | ((p[1] & 255) << 16) | ((p[2] & 255) << 8) | (p[3] & 255);
                if (code == 4 && p.length == 4) {
                    sendGame(c);
                    break;
                }
                StringBuilder hex = new StringBuilder();
                for (int i = 4; i < p.length; i++)
                    hex.append(String.format("%02x", p[i] & 255));
                String line = c.nick + " " + code + " " + hex;
                printed.add(line);
                say(line);
                break;
            }
            case 102:
                break;                                   // keep-alive
            default:
                say(c.nick + ": unknown packet type " + type + " (" + p.length + " bytes)");
        }
    }

    /** The room's game (token 0x05) and its seating (0x20). */
    private void sendGame(Conn c) {
        Room r = rooms.get(c.room);
        int game = r == null ? 0 : r.game, mode = r == null ? 0 : r.mode;
        c.send(0x1E, new Buf().i4(5).s2(0).s2(game).s2(0).s2(mode).bytes());
        roomState(c);
    }

    private void roomState(Conn c) {
        Room r = rooms.get(c.room);
        Buf b = new Buf().i4(0x20);
        for (int i = 0; i < 16; i++) {
            byte[] name = new byte[16];
            if (r != null && i < r.seats.length && r.seats[i] != null) {
                byte[] nb = r.seats[i].nick.getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(nb, 0, name, 0, Math.min(16, nb.length));
            }
            b.raw(name);
        }
        b.b(r == null ? 0 : seatOf(r, c) + 1);
        c.send(0x1E, b.bytes());
    }

    // ---------------------------------------------------------------- typed commands

    private void command(Conn c, String line) {
        String[] w = line.substring(1).trim().split("\\s+", 2);
        String cmd = w[0].toLowerCase();
        String rest = w.length > 1 ? w[1].trim() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        Room room = rooms.get(c.room);
        switch (cmd) {
            case "raum": {
                Integer n = number(a.length > 0 ? a[0] : "");
                if (n == null || !rooms.containsKey(n)) {
                    error(c, "No such room: " + rest);
                    break;
                }
                if (room != null && seatOf(room, c) >= 0) {
                    room.seats[seatOf(room, c)] = null;
                    seatsChanged(room);
                }
                c.room = n;
                toAll(0xB8, new Buf().b(0).i3(c.id).b(2).i4(n).bytes());
                break;
            }
            case "nick": {
                String nick = a.length > 0 ? a[0] : "";
                Conn other = find(nick);
                if (!validNick(nick))
                    error(c, "Invalid nick: " + nick);
                else if (nick.length() > MAX_NICK)
                    error(c, "Nick too long: " + nick);
                else if (other != null && other != c)
                    error(c, "Nick in use: " + nick);
                else if (registry.containsKey(key(nick)) && !key(nick).equals(key(c.nick)))
                    error(c, "Nick is registered: " + nick);
                else {
                    c.nick = nick;
                    toAll(0xB8, new Buf().b(0).i3(c.id).b(1).str(nick).b(4).b(0).b(0).b(registered(c) ? 1 : 0).bytes());
                }
                break;
            }
            case "status":
                c.status = rest;
                toAll(0xB8, new Buf().b(0).i3(c.id).b(3).str(rest).bytes());
                break;
            case "msg": {
                String[] m = rest.split("\\s+", 2);
                Conn to = find(m[0]);
                if (to == null)
                    error(c, "No such user: " + m[0]);
                else if (m.length < 2 || m[1].trim().isEmpty())
                    error(c, "Usage: /msg NICK TEXT");
                else {
                    to.send(0xA0, chat("(*" + c.nick + "*) " + m[1].trim()));
                    c.send(0xA0, chat("(+" + to.nick + "+) " + m[1].trim()));
                }
                break;
            }
            case "wecken": {
                Conn to = find(a.length > 0 ? a[0] : "");
                if (to == null)
                    error(c, "No such user: " + rest);
                else
                    to.send(0xA2, c.nick.getBytes(StandardCharsets.ISO_8859_1));
                break;
            }
            case "option": {
                Integer bits = number(a.length > 0 ? a[0] : "");
                if (bits == null) {
                    error(c, "Usage: /option BITS");
                    break;
                }
                c.options = bits & 0xFFFF;
                c.send(0x1D, new Buf().b(0).b(0).s2(c.options).bytes());
                break;
            }
            case "register":
                if (a.length < 1)
                    error(c, "Usage: /register PASSWORD [EMAIL]");
                else if (registered(c))
                    error(c, "Nick is registered already");
                else {
                    registry.put(key(c.nick), a[0]);
                    c.send(0xA0, chat("* Nick registered"));
                    toAll(0xB8, new Buf().b(0).i3(c.id).b(4).b(0).b(0).b(1).bytes());
                }
                break;
            case "passwd":
                if (a.length == 2 && registered(c) && registry.get(key(c.nick)).equals(a[0])) {
                    registry.put(key(c.nick), a[1]);
                    c.send(0xA0, chat("* Password changed"));
                } else
                    error(c, "Password not changed");
                break;
            case "serverstatus": {
                long s = (System.currentTimeMillis() - startTime) / 1000;
                c.send(0xA0, chat(String.format("* Server: %d users, %d rooms, up %d:%02d:%02d",
                    users.size(), rooms.size(), s / 3600, s / 60 % 60, s % 60)));
                break;
            }
            case "join":
            case "rejoin": {
                Integer n = a.length > 0 ? number(a[0]) : null;
                if (a.length > 0 && n == null) {
                    error(c, "Usage: /" + cmd + " [n]");
                    break;
                }
                int seat = n == null ? -1 : n - 1;
                int old = seatOf(room, c);
                if (n == null) {
                    if (old >= 0) {
                        error(c, "You sit at seat " + (old + 1) + " already");
                        break;
                    }
                    for (int i = 0; i < room.seats.length && seat < 0; i++)
                        if (room.seats[i] == null)
                            seat = i;
                    if (seat < 0) {
                        error(c, "No free seat in this room");
                        break;
                    }
                } else if (seat < 0 || seat >= room.seats.length) {
                    error(c, "No seat " + n + " in this room");
                    break;
                } else if (room.seats[seat] == c) {
                    error(c, "You sit at seat " + n + " already");
                    break;
                } else if (room.seats[seat] != null) {
                    error(c, "Seat " + n + " is taken");
                    break;
                }
                if (old >= 0)
                    room.seats[old] = null;
                room.seats[seat] = c;
                seatsChanged(room);
                notice(room.number, cmd.equals("join") ? 0x0E : 0x0A, c.nick + " " + (seat + 1));
                break;
            }
            case "start":
                stateToken(room, 0x01, 0x15, c.nick);
                break;
            case "cont":
                stateToken(room, 0x02, 0x14, c.nick);
                break;
            case "reset":
                stateToken(room, 0x09, 0x09, c.nick);
                break;
            case "resume":
                stateToken(room, 0x03, 0x13, c.nick);
                break;
            case "undoreset":
                stateToken(room, 0x03, 0x16, c.nick);
                break;
            case "kick": {
                Integer n = number(a.length > 0 ? a[0] : "");
                if (n == null || n < 1 || n > room.seats.length || room.seats[n - 1] == null) {
                    error(c, "Seat " + rest + " is empty");
                    break;
                }
                Conn victim = room.seats[n - 1];
                room.seats[n - 1] = null;
                seatsChanged(room);
                notice(room.number, 0x02, victim.nick + " " + c.nick);
                toRoom(room.number, 0x1E, new Buf().i4(0x08).bytes());
                break;
            }
            case "resync":
                roomState(c);
                break;
            default:
                c.send(0xA0, chat("* Unknown command"));
        }
    }

    private void stateToken(Room room, int token, int notice, String text) {
        toRoom(room.number, 0x1E, new Buf().i4(token).bytes());
        notice(room.number, notice, text);
    }

    private void notice(int room, int t, String text) {
        toRoom(room, 0x1E, noticeBytes(t, text).bytes());
    }

    /** The 0x1E payload of server notice 0x100 | t */
    private static Buf noticeBytes(int t, String text) {
        return new Buf().b(0).b(0).b(1).b(t).raw(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** 0xB9 seats to everyone, then the room state 0x20 to each user in the room. */
    private void seatsChanged(Room r) {
        Buf b = new Buf().b(0).i3(r.number).b(5);
        seatIds(b, r);
        toAll(0xB9, b.bytes());
        for (Conn u : usersIn(r.number))
            roomState(u);
    }

    private void error(Conn c, String text) {
        c.send(0xA0, chat("* " + text));
    }

    private static byte[] chat(String text) {
        return new Buf().raw(text.getBytes(StandardCharsets.ISO_8859_1)).b(0).bytes();
    }

    private void toAll(int token, byte[] payload) {
        for (Conn u : users)
            u.send(token, payload);
    }

    private void toRoom(int room, int token, byte[] payload) {
        for (Conn u : usersIn(room))
            u.send(token, payload);
    }

    private List<Conn> usersIn(int room) {
        List<Conn> list = new ArrayList<>();
        for (Conn u : users)
            if (u.room == room)
                list.add(u);
        return list;
    }

    private static int seatOf(Room r, Conn c) {
        if (r == null)
            return -1;
        for (int i = 0; i < r.seats.length; i++)
            if (r.seats[i] == c)
                return i;
        return -1;
    }

    private Conn find(String nick) {
        for (Conn u : users)
            if (u.nick.equalsIgnoreCase(nick))
                return u;
        return null;
    }

    private static String key(String nick) {
        return nick.toLowerCase();
    }

    /** Decimal, or hex with 0x; null when it is neither. */
    private static Integer number(String s) {
        try {
            if (s.startsWith("0x") || s.startsWith("0X"))
                return (int) Long.parseLong(s.substring(2), 16);
            return (int) Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP gateway

    private void handleHttp(HttpExchange ex) throws IOException {
        String answer;
        try {
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    String k = eq < 0 ? kv : kv.substring(0, eq);
                    String v = eq < 0 ? "" : kv.substring(eq + 1);
                    q.put(URLDecoder.decode(k, StandardCharsets.ISO_8859_1),
                          URLDecoder.decode(v, StandardCharsets.ISO_8859_1));
                }
            if ("true".equals(q.get("login")))
                answer = gatewayLogin(q.getOrDefault("nick", ""), q.getOrDefault("pass", ""));
            else if (q.containsKey("session"))
                answer = gatewayPoll(q.get("session"), q.get("command"));
            else
                answer = "<error code=\"0\"/>";
        } catch (RuntimeException e) {
            answer = "<error code=\"0\"/>";
        }
        byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String gatewayLogin(String nick, String pass) {
        int status = checkNick(nick);
        if (status == 11)
            status = passwordOk(nick, pass) ? 0 : 10;
        if (status != 0) {
            say("gateway login refused: '" + nick + "' status " + status);
            return "<error code=\"" + status + "\"/>";
        }
        Conn c = new Conn(nick, String.format("%016x", random.nextLong()));
        login(c);
        return "<login session=\"" + c.session + "\"/>";
    }

    private String gatewayPoll(String session, String command) {
        Conn c;
        synchronized (this) {
            c = sessions.get(session);
            if (c == null)
                return "<error code=\"0\"/>";
            c.lastPoll = System.currentTimeMillis();
        }
        if (command != null && !command.isEmpty()) {
            byte[] data = new byte[command.length() / 2];
            for (int i = 0; i < data.length; i++) {
                int hi = command.charAt(2 * i) - 'a', lo = command.charAt(2 * i + 1) - 'a';
                if (hi < 0 || hi > 15 || lo < 0 || lo > 15)
                    return "<error code=\"0\"/>";
                data[i] = (byte) (hi * 16 + lo);
            }
            feed(c, data, data.length);
        }
        byte[] bytes = c.takePending();
        StringBuilder hex = new StringBuilder("<messages data=\"");
        for (byte b : bytes)
            hex.append((char) ('a' + ((b >> 4) & 15))).append((char) ('a' + (b & 15)));
        return hex.append("\"/>").toString();
    }

    // ---------------------------------------------------------------- console

    public void console(String line) {
        String[] w = line.trim().split("\\s+", 4);
        String cmd = w[0].toLowerCase();
        synchronized (this) {
            try {
                switch (cmd) {
                    case "":
                        return;
                    case "help":
                        say(HELP);
                        return;
                    case "users":
                        for (Conn u : users) {
                            Room r = rooms.get(u.room);
                            int seat = seatOf(r, u);
                            say(u.id + " " + u.nick + " room " + u.room + (seat >= 0 ? " seat " + (seat + 1) : "")
                                + (u.socket != null ? " socket" : " gateway") + (registered(u) ? " registered" : "")
                                + (u.status.isEmpty() ? "" : " status '" + u.status + "'"));
                        }
                        say(users.size() + " users");
                        return;
                    case "rooms":
                        for (Room r : rooms.values()) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < r.seats.length; i++)
                                sb.append(i == 0 ? "" : ",").append(r.seats[i] == null ? "-" : r.seats[i].nick);
                            say("#" + r.number + " " + r.name + " game " + r.game + " users " + usersIn(r.number).size() + " seats [" + sb + "]");
                        }
                        return;
                    case "msg":
                    case "snap":
                    case "token":
                    case "notice":
                        break;
                    default:
                        say("unknown console command '" + cmd + "' (try help)");
                        return;
                }
                if (w.length < 3) {
                    say("usage: see help");
                    return;
                }
                List<Conn> to = targets(w[1]);
                if (to == null)
                    return;
                Buf p = new Buf();
                String what;
                if (cmd.equals("snap")) {
                    String hex = (w[2] + (w.length > 3 ? w[3] : "")).replaceAll("\\s", "");
                    p.i4(0x30).raw(hex(hex));
                    what = "snapshot 0x30 " + hex.toLowerCase();
                } else if (cmd.equals("notice")) {
                    Integer t = number(w[2]);
                    if (t == null)
                        throw new IllegalArgumentException("bad notice number " + w[2]);
                    String text = w.length > 3 ? w[3] : "";
                    p = noticeBytes(t & 255, text);
                    what = "notice 0x" + Integer.toHexString(0x100 | (t & 255)) + " '" + text + "'";
                } else {
                    Integer v = number(w[2]);
                    if (v == null)
                        throw new IllegalArgumentException("bad number " + w[2]);
                    String hex = w.length > 3 ? w[3].replaceAll("\\s", "") : "";
                    if (cmd.equals("msg")) {
                        p.i4(v).raw(hex(hex));
                        what = "event " + (v & 0xFFFFFFFFL) + " " + hex.toLowerCase();
                    } else {
                        p.b(0).b(0).s2(v & 0xFFFF).raw(hex(hex));
                        what = "token 0x" + Integer.toHexString(v & 0xFFFF) + " " + hex.toLowerCase();
                    }
                }
                byte[] payload = p.bytes();
                StringBuilder names = new StringBuilder();
                for (Conn u : to) {
                    u.send(0x1E, payload);
                    names.append(names.length() == 0 ? "" : ",").append(u.nick);
                }
                say("-> " + w[1] + " (" + (names.length() == 0 ? "nobody" : names) + ") 0x1E " + what.trim());
            } catch (IllegalArgumentException e) {
                say("error: " + e.getMessage());
            }
        }
    }

    private List<Conn> targets(String t) {
        if (t.startsWith("#")) {
            Integer n = number(t.substring(1));
            if (n == null || !rooms.containsKey(n)) {
                say("no such room: " + t);
                return null;
            }
            return usersIn(n);
        }
        Conn u = find(t);
        if (u == null) {
            say("no such user: " + t);
            return null;
        }
        return List.of(u);
    }

    private static byte[] hex(String s) {
        if (s.startsWith("0x") || s.startsWith("0X"))
            s = s.substring(2);
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("odd number of hex digits: " + s);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("not hex: " + s);
            b[i] = (byte) (hi * 16 + lo);
        }
        return b;
    }

    private static void say(String line) {
        System.out.println(line);
    }

    private static String cString(byte[] b, int off, int max) {
        int end = off;
        while (end < off + max && b[end] != 0)
            end++;
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws IOException {
        int port = 7000, httpPort = -1;
        File updates = null;
        List<String[]> registered = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String val = i + 1 < args.length ? args[i + 1] : null;
            if (arg.equals("--port") && val != null) {
                port = Integer.parseInt(val);
                i++;
            } else if (arg.equals("--http") && val != null) {
                httpPort = Integer.parseInt(val);
                i++;
            } else if (arg.equals("--updates") && val != null) {
                updates = new File(val);
                i++;
            } else if (arg.equals("--registered") && val != null && val.indexOf(':') > 0) {
                registered.add(new String[] {val.substring(0, val.indexOf(':')), val.substring(val.indexOf(':') + 1)});
                i++;
            } else {
                System.err.println("usage: GameServer [--port 7000] [--http PORT] [--updates DIR] [--registered nick:password]...");
                System.exit(2);
            }
        }
        GameServer server = new GameServer(port);
        for (String[] r : registered)
            server.register(r[0], r[1]);
        server.start();
        if (httpPort >= 0)
            server.startHttp(httpPort, updates);
        else if (updates != null)
            say("--updates needs --http PORT; ignored");
        say("type 'help' for the console commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
            server.console(line);
        // standard input closed: keep serving
    }

    // ---------------------------------------------------------------- helpers

    static class Room {
        int number, game, mode;
        String name;
        Conn[] seats;
    }

    /**
     * One logged-in user. Server packets go out one of two ways: through a writer thread onto
     * the socket, or into the pending bytes that the next gateway poll takes.
     */
    class Conn {
        int id, room, options = DEFAULT_OPTIONS, seq;
        String nick, status = "";
        volatile boolean gone;
        byte[] in = new byte[4096];
        int inLen;

        final Socket socket;                              // socket user
        private LinkedBlockingQueue<byte[]> queue;
        final String session;                             // gateway user
        private ByteArrayOutputStream pending;
        volatile long lastPoll = System.currentTimeMillis();

        Conn(String nick, Socket socket) throws IOException {
            this.nick = nick;
            this.socket = socket;
            this.session = null;
            queue = new LinkedBlockingQueue<>();
            OutputStream out = socket.getOutputStream();
            Thread t = new Thread(() -> {
                try {
                    for (byte[] p = queue.take(); p.length > 0; p = queue.take()) {
                        out.write(p);
                        out.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    // closed
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }, "standin-writer");
            t.setDaemon(true);
            t.start();
        }

        Conn(String nick, String session) {
            this.nick = nick;
            this.socket = null;
            this.session = session;
            pending = new ByteArrayOutputStream();
        }

        /** 8-byte header [0, seq, 0, token, 0, 0, lenHi, lenLo] and the payload. */
        synchronized void send(int token, byte[] payload) {
            byte[] p = new byte[8 + payload.length];
            p[1] = (byte) seq;
            p[3] = (byte) token;
            p[6] = (byte) (payload.length >> 8);
            p[7] = (byte) payload.length;
            System.arraycopy(payload, 0, p, 8, payload.length);
            seq = (seq + 1) & 255;
            if (queue != null)
                queue.add(p);
            else
                pending.write(p, 0, p.length);
        }

        synchronized byte[] takePending() {
            if (pending == null)
                return new byte[0];
            byte[] b = pending.toByteArray();
            pending.reset();
            return b;
        }

        void close() {
            if (queue != null) {
                queue.add(new byte[0]);
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Big-endian byte builder. */
    static class Buf {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Buf b(int v) {
            out.write(v);
            return this;
        }

        Buf s2(int v) {
            return b(v >> 8).b(v);
        }

        Buf i3(int v) {
            return b(v >> 16).b(v >> 8).b(v);
        }

        Buf i4(int v) {
            return b(v >> 24).b(v >> 16).b(v >> 8).b(v);
        }

        Buf str(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            int n = Math.min(b.length, 255);
            b(n);
            out.write(b, 0, n);
            return this;
        }

        Buf raw(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
