/*
 * Runs a gravonApplet outside a browser by acting as its window, stub and context at once. main
 * turns the first argument into a folder URL, stores the next two as the applet's only parameters,
 * and sets an optional server host. It then attaches the stub, shows the window, and calls init
 * before start. Streams handed to the context are kept in a table keyed by name.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Example of the browser's part for gravonApplet: a page window that hands the applet its
 * parameters and codebase and starts it.
 * Usage: AppletPage codebaseFolder frame language [serverHost]
 */
public class AppletPage extends Frame implements AppletStub, AppletContext {

	URL codeBase;
	Hashtable parameters = new Hashtable();
	Hashtable streams = new Hashtable();

	public static void main(String[] args) throws Exception {
		AppletPage page = new AppletPage();
		// With fewer than three arguments, main fails here or on the next two puts.
		page.codeBase = new File(args[0]).getAbsoluteFile().toURI().toURL();
		page.parameters.put("frame", args[1]);
		page.parameters.put("language", args[2]);
		gravonApplet applet = new gravonApplet();
		if (args.length > 3)
			applet.serverHost = args[3];
		// The stub is attached before init so that getParameter and getCodeBase answer during
		// init.
		applet.setStub(page);
		page.add(applet, BorderLayout.CENTER);
		page.setSize(800, 600);
		page.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		page.show();
		applet.init();
		applet.start();
		// This lays out anything init added to the applet after the window was shown.
		page.validate();
	}

	/* AppletStub */

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		// The document base is the same folder URL as the codebase.
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		// Any name other than frame or language gives null.
		return (String) parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	/* AppletContext */

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		return new Vector().elements();
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
		// Status text goes to standard output.
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return (InputStream) streams.get(key);
	}

	public Iterator getStreamKeys() {
		return streams.keySet().iterator();
	}
}
