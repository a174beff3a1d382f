/*
 * A standalone updater that compares a local version number with the server's and, if they differ,
 * downloads zip packages over HTTP and extracts them into Dir. The number is read from
 * version.info and the server's from /update/version. On a mismatch it applies core<server>.zip,
 * then each v<n>.zip from the next client version up to the server's, rewriting version.info after
 * each one. The canvas paints two status lines that myMain sets before each repaint. Any failure
 * shows an error, relabels the button Ok and returns, leaving the window open until the button
 * exits the process.
 */
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class gupdate extends Canvas implements ActionListener {
	static gupdate m_app;
	Frame m_frame;
	Button m_button;
	/**
	 * The two centred status lines drawn by paint; during extraction m_mess2 also holds the
	 * current entry name.
	 */
	String m_mess = "", m_mess2 = "";
	String Server = "www.boardplay.example";
	/**
	 * Prefixed directly to file names, so a non-empty value must end with a separator; empty means
	 * the current directory, as entryFile treats it.
	 */
	String Dir = "";
	public static final int myVersion = 3; // current version
	
	public void actionPerformed(ActionEvent e) {
		// Cancel and Ok both exit with status 1, including after an error message.
		if (e.getSource() == m_button)
			System.exit(1);
	}

	public void paint(Graphics g) {
		g.setColor(Color.black);
		// Centres each line in the 400-pixel width: a string 100 pixels wide starts at x = 200 -
		// 50 = 150.
		g.drawString(m_mess, 200-g.getFontMetrics().stringWidth(m_mess)/2, 40);
		g.drawString(m_mess2, 200-g.getFontMetrics().stringWidth(m_mess2)/2, 60);
	}
	
	public Dimension getPreferredSize() {
		return new Dimension(400, 90);
	}
	
	public Dimension getMinimumSize() {
		return new Dimension(400, 90);
	}
	
	/**
	 * Resolves Dir+name to a canonical file and throws IOException unless it lies under the
	 * canonical base directory, so a name like "../x" fails the whole extraction. The separator
	 * appended to basePath stops a sibling such as "/app2" from passing as inside "/app".
	 */
	private File entryFile(String name) throws IOException {
		File base = new File(Dir.length() == 0 ? "." : Dir).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		File target = new File(Dir + name).getCanonicalFile();
		if (!target.getPath().startsWith(basePath))
			throw new IOException("Invalid entry name: " + name);
		return target;
	}
	
	public void myMain() {
		m_frame = new Frame("Boardplay client updater");
		m_frame.setLayout(new FlowLayout());
		
		m_frame.setLocation(100, 100);
		m_frame.setSize(400,130);
		m_frame.add(this, "North");
		
		m_button = new Button("Cancel");
		m_button.addActionListener(this);
		m_frame.add(m_button, "South");
		
		m_frame.pack();  m_frame.show();
		
		// *********** Check version file
		m_mess = "Checking version...";
		repaint();
		
		FileInputStream versionFile;
		
		try {
			versionFile = new FileInputStream(Dir + "version.info");			
		} catch(Exception e) {
			m_mess = "There was an error";
			m_mess2 = "reading actual client version";
			m_button.setLabel("Ok");
			m_frame.repaint();
			return;
		}
		
		// A single read into this 100-byte buffer is used for both the local and the server
		// version, so each number must arrive in that first read.
		byte b[] = new byte[100];
		int l;
		
		try {
			l = versionFile.read(b);
		} catch(Exception e) {
			m_mess = "There was an error";
			m_mess2 = "reading actual client version";
			m_button.setLabel("Ok");
			m_frame.repaint();
			return;
		}
		
		try {
			versionFile.close();
		} catch(IOException e) {};
		
		if (l <= 0) {
			m_mess = "There was an error while";
			m_mess2 = "reading this clients version";
			m_button.setLabel("Ok");
			m_frame.repaint();
			return;
		}

		int i;
		
		// Keeps only the leading digits, so bytes "12\n" give i = 2 and the version 12.
		for(i=0; i<l; i++) {
			if (b[i] < '0' || b[i] > '9')
				break;
		}

		String versionText = new String(b, 0, i);
		int clientVersion = Integer.valueOf(versionText);
		
		m_mess = "Actual version is v" + clientVersion;
		m_mess2 = "Looking for updates...";
		repaint();
		
		// *********** Fetch actual server version
		URL url;
		
		try {
			url = new URL("http://" + Server + "/update/version");
			URLConnection c = url.openConnection();
			c.connect();
			InputStream is = c.getInputStream();
			
			l = is.read(b);
			is.close();
		} catch(Exception e) {
			e.printStackTrace();
			
			m_mess = "There was an error while reading from server";
			m_mess2 = "Could not connect server";
			m_button.setLabel("Ok");
			repaint();
			return;
		}
		
		// A reply that does not start with a digit, such as an error page, is reported as a
		// missing file.
		if (l <= 0 || b[0] < '0' || b[0] > '9') {
			m_mess = "There was an error while reading from server";
			m_mess2 = "File not found on server";
			m_button.setLabel("Ok");
			repaint();
			return;
		}
		
		for(i=0; i<l; i++) {
			if (b[i] < '0' || b[i] > '9')
				break;
		}
		
		String serverStr = new String(b, 0, i);
		int serverVersion = Integer.valueOf(serverStr);
		
		// Only equal numbers count as up to date; any other difference goes on to download.
		if (serverVersion == clientVersion) {
			System.out.println("Client is up to date");
			System.exit(0);
		}

		// ********* Fetch zip file
		InputStream is;
		ZipInputStream zip;
		FileOutputStream outFile;
		
		try {
			// The core package is named after the server version; server version 5 fetches
			// /update/core5.zip.
			url = new URL("http://" + Server + "/update/core" + serverVersion + ".zip");
			URLConnection c = url.openConnection();
			is = c.getInputStream();
			zip = new ZipInputStream(is);	
		} catch(Exception e) {
			m_mess = "There was an error while reading from server";
			m_mess2 = "Could not open update package";
			m_button.setLabel("Ok");
			repaint();
			return;
		}
		
		b = new byte[16384];

		try {
			m_mess = "Reading updated files...";

			ZipEntry e = zip.getNextEntry();
			
			while(e != null) {
				m_mess2 = e.getName();
				
				repaint();
				
				// Creates the entry's parent directories from the part before the last '/':
				// "img/a/b.png" creates "img/a" after entryFile checks it.
				if (m_mess2.indexOf('/') != -1) {				
					String s = m_mess2.substring(0, m_mess2.lastIndexOf('/'));
					File f = entryFile(s);
					
					if (!f.isDirectory()) {
						try { f.mkdirs(); } catch(Exception re) {};
					}
				}					
				
				// Directory entries need nothing beyond the directory creation above.
				if (e.isDirectory()) { e = zip.getNextEntry(); continue; }
				outFile = new FileOutputStream(entryFile(e.getName()));
				l = 1;
				
				// Copies the current entry in 16 KB chunks until zip.read returns -1 at the end of
				// that entry.
				while (l > 0) {
					l = zip.read(b);
					if (l > 0)
						outFile.write(b, 0, l);
				}
				
				outFile.close();
				e = zip.getNextEntry();
			}
		} catch(Exception e) {
			e.printStackTrace();

			m_mess = "There was an error while reading updated files";
			m_mess2 = "Could not update client";
			m_button.setLabel("Ok");
			repaint();
			return;
		}
		
		// Applies each incremental package in turn: client 3 and server 5 fetch v4.zip and then
		// v5.zip.
		while (clientVersion != serverVersion) {
			clientVersion++;
			
			try {
				url = new URL("http://" + Server + "/update/v" + clientVersion + ".zip");
				URLConnection c = url.openConnection();
				is = c.getInputStream();
				zip = new ZipInputStream(is);	
			} catch(Exception e) {
				m_mess = "There was an error while reading from server";
				m_mess2 = "Could not open update package";
				m_button.setLabel("Ok");
				repaint();
				return;
			}
			
			b = new byte[16384];

			try {
				m_mess = "Reading updated files...";

				ZipEntry e = zip.getNextEntry();
				
				while(e != null) {
					m_mess2 = e.getName();
					
					repaint();
					
					if (m_mess2.indexOf('/') != -1) {				
						String s = m_mess2.substring(0, m_mess2.lastIndexOf('/'));
						File f = entryFile(s);
						
						if (!f.isDirectory()) {
							try { f.mkdirs(); } catch(Exception re) {};
						}
					}					
					
					if (e.isDirectory()) { e = zip.getNextEntry(); continue; }
					outFile = new FileOutputStream(entryFile(e.getName()));
					l = 1;
					
					while (l > 0) {
						l = zip.read(b);
						if (l > 0)
							outFile.write(b, 0, l);
					}
					
					outFile.close();
					e = zip.getNextEntry();
				}
			} catch(Exception e) {
				e.printStackTrace();

				m_mess = "There was an error while reading updated files";
				m_mess2 = "Could not update client";
				m_button.setLabel("Ok");
				repaint();
				return;
			}

			try {
				// Written after each package, so a later failure leaves the last fully applied
				// version recorded.
				FileOutputStream versionF = new FileOutputStream("version.info");
				versionText = "" + clientVersion;
				versionF.write(versionText.getBytes());
				versionF.close();		
			} catch(Exception e) {
				e.printStackTrace();
		
				m_mess = "There was an error while completing update";
				m_mess2 = "Could not write new version";
				m_button.setLabel("Ok");
				repaint();
				return;
			}
		}
		
		System.out.println("Client update successfull");
		System.exit(0);
	}
	
	/**
	 * Prints the updater's own version, then runs the whole update on the main thread.
	 */
	public static void main(String[] args) {
		System.out.println("Boardplay Updater, v." + myVersion);
		
		m_app = new gupdate();
		m_app.myMain();
	}
}
