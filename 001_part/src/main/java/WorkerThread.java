/*
 * Runs one background job per thread, chosen by the constructor through kind. Kind 3 loads a game
 * class by name, 1 fetches a set of images for a game, 5 plays queued sounds and 6 sends
 * keep-alive packets. run dispatches on kind and then ends; any other value does nothing. The mode
 * field changes meaning by job: for games and images it is passed to the host or game, and for the
 * sound queue it is a keep-running flag.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

public class WorkerThread extends Thread
{
  private String name;
  private String[] fileNames;
  private GravonPanel host;
  private int imageCount;
  private int mode;
  private GamePanel game;

  private int kind;
  /**
   * Pending sound names for processQueue; only the kind 5 constructor creates it.
   */
  private Vector queue;

  private boolean grabPixels;

  private ServerInterface connector;

  public WorkerThread(GravonPanel host) {
    this.kind = 5;
    this.host = host;
    queue = new Vector();
    mode = 1;
  }

  public WorkerThread(ServerInterface connector) {
    this.kind = 6;
    this.connector = connector;
  }
  
  public WorkerThread(String name, String[] fileNames, int imageCount, GravonPanel host, int mode, GamePanel game, boolean grabPixels) {
    this.kind = 1;
    this.name = name;
    this.fileNames = fileNames;
    this.imageCount = imageCount;
    this.host = host;
    this.grabPixels = grabPixels;
    this.mode = mode;
    this.game = game;
  }
  
  public WorkerThread(GravonPanel nHost, String nName, int mode) {
    this.kind = 3;
    name = nName;
    host = nHost;
    this.mode = mode;
  }
  
  /**
   * Keeps at most 5 pending sounds and drops the rest; notify wakes processQueue if it is waiting.
   */
  public synchronized void enqueue(String packet) {
    if (queue.size() < 5) {
      queue.addElement(packet);
      notify();
    }
  }
  
  public void clearConnection() {
    this.connector = null;
  }
  
  /**
   * Plays sounds in arrival order. An interrupt while waiting sets mode to 0, which ends the loop.
   */
  public void processQueue() {
    while (!isInterrupted() && mode == 1) {
      try {
        synchronized (this) {
          while (queue.size() == 0)
            wait();
        }
        String packet = (String)queue.firstElement();
        queue.removeElementAt(0);
        host.applet.playSound(packet);
      }
      catch (InterruptedException e) {
        mode = 0;
      }
    }
  }

  /**
   * Sends an 8-byte packet through the connector every 60 seconds. clearConnection ends the loop
   * after the current sleep, and any exception from sending ends it at once.
   */
  public void keepAliveLoop() {
    byte[] buffer = new byte[8];
    buffer[3] = 102;
    
    // An interrupt only skips one keep-alive; the loop ends once the connection is cleared
    while (connector != null) {
      try {
        Thread.sleep(60000);
        if (!interrupted() && connector != null) {
          connector.sendPacket(buffer);
        }
      }
      catch (InterruptedException e) {
      }
      catch (Exception e) {
        return;
      }
    }
  }

  public void run() {
    switch(kind) {
      case 3: // load game
        GamePanel newGame = null;

        // First try the "lc" variant of the game class
        if ((host.preferLcClasses)) {
          try {
            // On success the lc class is installed and the plain class is never tried; any failure
            // falls through to it.
            newGame = (GamePanel)Class.forName(new StringBuffer(String.valueOf(name)).append("lc").toString()).newInstance();
            host.setGameHandler(newGame, mode);
            return;
          }
          catch (Exception e) {
            System.out.println("lc failed");
          }
        }

        // Now try the plain game class
        try {
          newGame = (GamePanel)Class.forName(name).newInstance();
        }
        catch (ClassNotFoundException e) {
           host.appendChat(new StringBuffer("# Spieleklasse nicht gefunden (").append(name).append(")\n").toString()); 
        }
        catch (Exception e) {
          host.appendChat(host.getString(6));
        }
        // Also reached when loading failed, in which case the host receives null.
        host.setGameHandler(newGame, mode);
        return;

      case 1: // fetch images
        Image[] imgs = new Image[imageCount];
        MediaTracker imgtracker = new MediaTracker(host);

        // Stops early if the thread is interrupted or the game stops being ready.
        for (int i = 0; i < imageCount && !isInterrupted() && game.isReady(); ++i) {
          imgs[i] = host.applet.getImage(host.applet.getCodeBase(), new StringBuffer(String.valueOf(name)).append(fileNames[i]).toString());
          // All images share tracker ID 0, so each wait covers every image added so far.
          imgtracker.addImage(imgs[i], 0);
          if (!grabPixels) {
            try {
              imgtracker.waitForID(0);
            }
            catch (InterruptedException e) {
              return;
            }
          }
          else {
            try {              
              // Grabs the whole image as RGB ints and rebuilds it from a copy as an in-memory
              // image. On failure the error is reported and the original image is kept.
              PixelGrabber grabber = new PixelGrabber(imgs[i], 0, 0, -1, -1, true);
              grabber.grabPixels();

              imgtracker.waitForID(0);
              int[] currentpixels = (int[])grabber.getPixels();
              int[] newpixels = new int[currentpixels.length];
              System.arraycopy(currentpixels, 0, newpixels, 0, currentpixels.length);
              int w = grabber.getWidth();
              int h = grabber.getHeight();
              imgs[i] = host.createImage(new MemoryImageSource(w, h, newpixels, 0, w));
            }
            catch (Exception e) {
              host.printError(new StringBuffer("IF: ").append(e).toString());
            }
          }
          // Reports the mode and the index of each handled image to the game.
          if (game.isReady()) 
            game.onResize(mode, i);        
        }

        // A fetch cut short hands over no images.
        if (isInterrupted() || !game.isReady())
          return;

        // Missing images are only reported; the array is handed over anyway.
        for (int i = 0; i < imageCount; ++i) {
          if (imgs[i] == null) 
            host.printError("ImgFet: some i null");
        }
        game.setImages(imgs, mode);
        return;

      case 5: // processQueue
        processQueue();
        return;
        
      case 6:
        keepAliveLoop();
        return;
        
      default:
    } 
  }
}
