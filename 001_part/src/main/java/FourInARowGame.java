/*
 * Shows a six-by-seven four-in-a-row board and two score boxes. The board, the side to move and
 * both scores sit in fields that the server fills through parsePacket and onMessage.
 * getDefaultValue and onResume reset that state, and the lifecycle hooks only move phase between
 * 0, 1 and 3. During a game, a click on the local player's turn is sent with command 65541 as a
 * one-byte column number; the board changes only when a reply arrives through onMessage, which
 * repaints. paintContent reads the same fields and draws row 0 at the bottom.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;

public class FourInARowGame extends GamePanel {
    /**
     * Indexed [row][column]. 0 is an empty cell; any other value is used as an index into images,
     * so with three images only 1 and 2 are drawn.
     */
    int[][] board=new int[6][7];
    /**
     * Is 0 when no game runs and 1 while one runs; onInit sets 3. paintContent tests only for 1,
     * and onMouseMove only for 0.
     */
    int phase;
    int currentSide;
    int firstPlayer;
    int[] scores=new int[2];
    int mySide;
    int[] movedir;
    int[] naho;

    public int getDefaultValue() {
        String[] imageFiles;
        this.phase=0;
        this.currentSide=0;
        this.firstPlayer=0;
        this.scores[0]=0;
        this.scores[1]=0;
        setBackgroundColor(Color.black);
        imageFiles=new String[]{"vierg/nback.jpg", "vierg/t1.jpg", "vierg/t2.jpg"};
        this.images=loadImages(imageFiles, 3);
        for (int k=0; k<6; k++) {
            for (int j=0; j<7; j++) {
                this.board[k][j]=0;
            }
        }
        this.mySide=0;

        return 0;
    }

    public int parsePacket(byte[] buf, int alen) {
        this.phase=toUnsigned(buf[0]);
        // The packet holds the mode, the side to move and 42 cells at offsets 2–43, followed by two
        // 16-bit scores, so it needs at least 48 bytes.
        if (alen<48) {
            System.out.println("(4_g_initGame) alen<48");
            return -1;
        }
        this.currentSide=buf[1];
        for (int k=0; k<6; k++) {
            for (int j=0; j<7; j++) {
                // Cell (k, j) comes from offset 2 + 7k + j; for example, row 1, column 3 is read
                // from byte 12.
                this.board[k][j]=toUnsigned(buf[(k*7)+j+2]);
            }
        }
        // Each score is a big-endian 16-bit value: bytes 1 and 44 give 1*256+44 = 300.
        this.scores[0]=toUnsigned(buf[44])*256+toUnsigned(buf[45]);
        this.scores[1]=toUnsigned(buf[46])*256+toUnsigned(buf[47]);
        this.repaint();
        return 0;
    }

    public void onResume() {
        this.currentSide=0;
        this.mySide=0;
        this.firstPlayer=0;
        this.phase=0;
        this.scores[0]=0;
        this.scores[1]=0;
    }

    public void onUpdate() {
        this.phase=1;
    }

    public void onInit() {
        this.phase=3;
    }

    public void updateState(int v) {
        this.mySide=v;
    }

    public void paintContent(Graphics g, Canvas myCanvas) {
        g.drawImage(this.images[0], 0, 0, myCanvas);
        g.setColor(Color.white);
        for (int k=0; k<6; k++) {
            for (int j=0; j<7; j++) {
                if (this.board[k][j]!=0 && this.board[k][j]<this.images.length) {
                    // Row k is drawn at y = (5-k)*41+68, so row 0 lands at y 273, the bottom row
                    // on screen. Columns start at x 57 and are 41 pixels apart.
                    g.drawImage(this.images[this.board[k][j]], (41*j)+57, (5-k)*41+68, myCanvas);
                }
                // Short ticks rising from the bottom line and hanging from the top line mark the
                // column edges.
                g.drawLine((41*j)+57, 314, (41*j)+57, 310);
                g.drawLine((41*j)+57, 68, (41*j)+57, 72);
            }
        }
        g.drawLine(52, 314, 349, 314);
        g.drawLine(52, 68, 349, 68);
        g.drawLine(344, 314, 344, 310);
        g.drawLine(344, 68, 344, 72);
        String n0=this.scores[0]+" Punkte";
        String n1=this.scores[1]+" Punkte";
        g.setColor(Color.black);
        g.drawImage(this.images[1], 420, 150, myCanvas);
        g.drawImage(this.images[2], 420, 210, myCanvas);
        g.setColor(Color.white);
        g.drawBytes(imageNames[0].getBytes(), 0, imageNames[0].length(), 480, 165);
        g.drawBytes(imageNames[1].getBytes(), 0, imageNames[1].length(), 480, 225);
        g.drawBytes(n0.getBytes(), 0, n0.length(), 480, 180);
        g.drawBytes(n1.getBytes(), 0, n1.length(), 480, 240);
        g.setColor(Color.white);
        // While a game runs, a frame marks the player whose turn it is. The upper box is used when
        // currentSide is 1.
        if (this.phase==1) {
            for (int j=0; j<3; j++) {
                if (this.currentSide==1) {
                    g.drawRect(415+j, 145+j, 150-2*j, 60-2*j);
                } else {
                    g.drawRect(415+j, 205+j, 150-2*j, 60-2*j);
                }
            }
        }
    }

    public void onStart() {
        this.phase=1;
    }

    public void onPause() {
        this.phase=1;
    }

    public void onMouseMove(int x, int y, int code) {
        // Clicks beep unless a game runs, mySide, set by updateState, matches the player to move, and
        // the click lies over one of the seven columns (x 55 to 341).
        if (this.phase==0||this.mySide!=this.currentSide||x<55||x>=342) {
            Toolkit.getDefaultToolkit().beep();
        } else {
            byte[] data=new byte[1];
            // Columns are 41 pixels wide and numbered from 1: x 55 to 95 gives 1, and x 341 gives
            // 286/41+1 = 7.
            data[0]=(byte) ((x-55)/41+1);
            sendPacket(65541, data, 1);
        }
    }

    public void onMessage(int cmd, byte[] datagram, int alen) {
        switch (cmd) {
            case 65542:
                // Command 65542 carries an image value, a 1-based cell number and the next side.
                // Cell number 10 becomes index 9, which is row 1, column 2.
                this.currentSide=toUnsigned(datagram[2]);
                int cell=toUnsigned(datagram[1])-1;
                int image=toUnsigned(datagram[0]);
                // A cell number outside 1 to 42 leaves the board as it is, but currentSide has
                // already been updated.
                if (cell<0 || cell>=6*7) break;
                this.board[cell/7][cell%7]=image;
                this.repaint();
                break;

            case 65544:
                this.phase=0;
                this.currentSide=0;
                this.firstPlayer=toUnsigned(datagram[0]);
                // A first-player byte of 0 is stored as 3, so this message never leaves
                // firstPlayer at 0.
                if (this.firstPlayer==0) this.firstPlayer=3;
                this.repaint();
                break;

            case 65537:
                this.currentSide=toUnsigned(datagram[0]);
                this.repaint();
                break;

            case 65545:
                // Uses the same big-endian layout as parsePacket but does not repaint, so the new
                // totals appear on the next repaint.
                this.scores[0]=toUnsigned(datagram[0])*256+toUnsigned(datagram[1]);
                this.scores[1]=toUnsigned(datagram[2])*256+toUnsigned(datagram[3]);
                break;

            default:
                break;
        }
    }

    public int getPreferredWidth() {
        return 340;
    }
}
