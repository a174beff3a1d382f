import java.applet.AudioClip;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;

public class Gravon extends gravonApplet
{
	private Toolkit toolkit;
	protected String baseDir;

	public static Gravon instance;
	
	// Diese Dummy-Funktion überlädt eine originale Applet-Funktion,
	// um die Applet-spezifischen Parameter loszuwerden.
	public Image getImage(URL base, String id)
	{
		// id is read as a file path joined directly onto baseDir with no separator added, so
		// baseDir must end with one, e.g. "data/" + "a.gif".
		return toolkit.getImage(baseDir+id);
	}

	public AudioClip loadAudio(URL base, String audioID)
	{
		Object ret = null;
		
		try
		{
			// A missing resource gives a null URL, and non-audio content fails the cast. Both land
			// in the catch, so callers get null.
			URL soundURL = getClass().getResource(audioID);
			// the resource's content is expected to be an AudioClip
			ret = soundURL.getContent();
			return (AudioClip) ret;
		}
		catch (java.lang.Exception e)
		{
			System.out.println("Exception while loading Sound: "+e);
			return null;
		}
	}
	
	public URL getCodeBase()
	{
		return null;
	}
		
	public void init() {
		toolkit = Toolkit.getDefaultToolkit();
		
		// Prüfen, ob Spracheinstellung gespeichert ist..
		language = 1;
		try
		{
			FileInputStream f = new FileInputStream(baseDir+"language.ini");
			byte[] b = new byte[100];
			int bytesRead = f.read(b);
			if (bytesRead>0)
			{
				int nl = Integer.parseInt(new String(b,0,bytesRead));
				if (nl<0 || nl>2) nl = 1;
				language = nl;
			}
			f.close();
		}
		catch (Exception e)
		{
			// OK, keine Datei mit den Einstellungen..
		}
	
		createWindow(true);
		startSoundDaemon();
	}
	
	public void onStop()
	{
		try
		{
			FileOutputStream f = new FileOutputStream(baseDir+"language.ini");
			// Stored as decimal text, e.g. "2", which is the form init parses back.
			f.write(new StringBuffer().append(language).toString().getBytes());
			f.close();
		}
		catch (Exception e)
		{
			// Speichern der Werte fehlgeschlagen
		}	
	}
	
/** Load the images in filenames[] and return the result in an array of Images.
 *  Array has numbers from 0 through count-1. If preload is true, each
 *  image is loaded synchronously through a MediaTracker.
 */
	public Image[] loadImages(String[] filenames, int count, boolean preload)
	{
		int i;
		Image[] ret = new Image[count];
		// All images share tracker ID 0. waitForID(0) returns once every image added so far is
		// done, and an interruption nulls only that slot.
		MediaTracker tracker = new MediaTracker(this);
		
		// Table with images or NULL if error during creating
		for (i=0; i<count; i++)
		{
			ret[i] = getImage(getCodeBase(), filenames[i]);
			// synchron laden
			if (preload)
			{			
				tracker.addImage(ret[i], 0);	
				try
				{
					tracker.waitForID(0);
				}
				catch (InterruptedException e)
				{
					ret[i] = null;
				}
			}
		}
		return ret;
	}
	
	public Image newImage(int w, int h)
	{
		return frame.createImage(w,h);
	}
	
	public void componentResized(ComponentEvent e)
	{
		if (game!=null && frame != null)
			game.relayoutBoard();
	}
	
	public synchronized void closeFrame() {
	//
	// This function terminates the application.
	// 
		frame.dispose();
		frame = null;
		game.mainFrame = null;
		
		game.disconnectAll();
		game = null;
		System.exit(0);
	}
	
	public static void main(String[] args) {
		instance = new Gravon();
		try {
			// With no arguments, args[0] throws, and the catch leaves baseDir empty and serverHost
			// unset.
			String num = new String(args[0]);
			instance.baseDir = num;
			if (args.length > 1) {
				String name = new String(args[1]);
				instance.serverHost = name;
			}
		
		} catch (Exception e) {
			instance.baseDir = new String("");
		}
		instance.init();
	}

}
