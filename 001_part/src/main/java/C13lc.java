/*
 * Extends C13 with board setups stored locally in stratego_setups.dat as alternating lines: a
 * setup name, then a 40-character code. A setups menu built from that file offers Save, plus a
 * Load/Delete submenu for each stored setup. Picking an entry records the pending action in
 * m_Action2 and opens a small Frame; clicking that Frame's confirm button runs saveSetup,
 * loadSetup or deleteSetup. Saving packs 40 board cells from encodeCurrentSetup into 20 bytes
 * written as letters, and loading reverses this before calling loadArrangement. requestRepaint
 * must run before the menus are built, because it picks the label array that every menu text and
 * message comes from.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class C13lc extends C13
{
	/**
	 * Pending dialog action: 1 delete, 2 load, 3 save; it is set just before the matching dialog
	 * opens.
	 */
	private int m_Action2=0;
	/**
	 * Label of the setup submenu whose Load or Delete item opened the confirm dialog.
	 */
	private String m_sName2;
	/**
	 * Non-null while a dialog is open, and actionPerformed then blocks new menu actions.
	 */
	private Frame m_AuswahlDialog2=null;
	private TextField m_Textfeld2;
	/**
	 * Indices 0-3 are menu texts, 4-6 and 9 are logged errors, and 7-8 are confirm prompts.
	 */
	private String[] labels;

	// deutsch
	String[] m_sDeutscheBeschriftungen = 
	{ "Lokale Aufstellungen", "Speichern", "Laden", "L\u00f6schen", "* Beim Laden der Stellung ist ein Fehler aufgetreten\n",
	"* Eine Stellung mit diesem Namen existiert bereits\n" ,"* Beim Speichern der Stellung ist ein Fehler aufgetreten\n",
	"Stellung wirklich laden?", "Stellung wirklich l\u00f6schen?", "* Beim L\u00f6schen der Stellung ist ein Fehler aufgetreten\n" };
	
	// englisch
	String[] englischBeschriftungen2 = 
	{ "Local setups", "Save", "Load", "Delete", "* An error occurred while trying to load setup\n",
	"* A setup with this name already exists\n" ,"* An error occurred while trying to save the setup\n",
	"Really load setup?", "Really delete setup?", "* An error occurred while trying to delete the setup\n" };


	public void requestRepaint(int lang)
	{
		switch(lang)
		{
			// Any value other than 0 selects English labels; labels is null until this runs.
			case 0:
				labels=m_sDeutscheBeschriftungen;
				break;
			default:
				labels=englischBeschriftungen2;
				break;
		}
		super.requestRepaint(lang); 
	}

	public void addMenuItems(Menu menu,int menuIdx)
	{
		// Menu-Einträge für Aufstellungen verwalten

		super.addMenuItems(menu,menuIdx);

		// addSetupEntry and removeSetupEntry later look this submenu up at index 9 of gameMenu and
		// popupMenu.
		Menu setupsMenu = new Menu(labels[0]);
		menu.add(setupsMenu);
		MenuItem saveItem = new MenuItem(labels[1]);
		saveItem.addActionListener(this);
		setupsMenu.add(saveItem);
		setupsMenu.addSeparator();

		try
		{
			FileReader file = new FileReader("stratego_setups.dat");
			BufferedReader reader = new BufferedReader(file);

			// Reads name/code pairs; a name on the last line with no code after it gets no
			// submenu. A missing or unreadable file is ignored, which leaves only Save.
			String setupName = reader.readLine();
			while (setupName!=null)
			{
				String code = reader.readLine();
				if (code!=null)
				{
					Menu setupMenu = new Menu(setupName);
					setupsMenu.add(setupMenu);
			
					MenuItem loadItem = new MenuItem(labels[2]);
					loadItem.addActionListener(this);
					setupMenu.add(loadItem);
					MenuItem deleteItem = new MenuItem(labels[3]);
					deleteItem.addActionListener(this);
					setupMenu.add(deleteItem);
				}
				setupName=reader.readLine();
			}
			file.close();
		}
		catch (IOException e)
		{
		}
				
	}

	
	public void refreshMenuLabels()
	{
		super.refreshMenuLabels();
	
		System.out.println("Update, myPlayerIndex="+myPlayerIndex);
		// Item 9 is the setups submenu; it is disabled for player index 0, matching the early
		// return in actionPerformed.
		gameMenu.getItem(9).setEnabled(myPlayerIndex!=0);
		popupMenu.getItem(9).setEnabled(myPlayerIndex!=0);
	}


	/**
	 * After the superclass, handles clicks on buttons in the open dialog, or picks from the setups
	 * menu that open such a dialog.
	 */
	public synchronized void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);

		if ((m_AuswahlDialog2!=null)&&(e.getSource() instanceof Button))
		{
			if (m_AuswahlDialog2.isAncestorOf((Button)e.getSource()))
			{
				// The game state is checked again at click time; if it no longer allows the
				// action, the dialog just closes.
				if (spectating||(myPlayerIndex>0 && phase==1 && !awaitingReply))
				{
					// Only the confirm button (texts[29], or texts[32] when saving) acts; the
					// other button only closes the dialog.
					switch (m_Action2)
					{
					case 1: // Stellung löschen
						if (((Button)e.getSource()).getLabel().equals(texts[29]))
						{
							deleteSetup(m_sName2);
						}
						break;
					case 2: // Stellung laden
						if (((Button)e.getSource()).getLabel().equals(texts[29]))
						{
							loadSetup(m_sName2);
						}
						break;
					case 3: // Stellung speichern
						if (((Button)e.getSource()).getLabel().equals(texts[32]))
						{
							saveSetup(m_Textfeld2.getText());
						}
						break;
					}	
				}
				// Any button in the dialog closes it and clears the field, which lets menu actions
				// through again.
				m_AuswahlDialog2.dispose();
				m_AuswahlDialog2=null;
			
				return;
			}
		}
		// While a dialog is open, other events reach only the superclass, so the pending action
		// cannot be replaced.
		if (m_AuswahlDialog2!=null) return;
		
		// Aufstellungen
		if (myPlayerIndex==0) return;
		// Setups can be changed only when spectating, or in phase 1 with no reply pending.
		if (!(spectating||(phase==1 && !awaitingReply)))return;

		if (e.getSource() instanceof MenuItem)
		{
			MenuItem mi = (MenuItem)e.getSource();
			if ((mi.getParent()==null)||!(mi.getParent() instanceof Menu)) return;

			Menu men=(Menu)(mi.getParent());

			// Eintrag "Speichern" direkt im Aufstellungsmenü
			if (men.getLabel().equals(labels[0]))
			{
				if (!mi.getLabel().equals(labels[1])) return;

				m_Action2=3;
				showSaveDialog();
				return;
			}

			// Laden/Löschen im Untermenü einer gespeicherten Aufstellung
			if ((men.getParent()==null)||!(men.getParent() instanceof Menu)) return;

			// Load and Delete are accepted only inside a submenu directly under the setups menu,
			// found by comparing labels with the current language's text.
			if (!((Menu)(men.getParent())).getLabel().equals(labels[0])) return;

			if (mi.getLabel().equals(labels[2]))
			{
				m_Action2=2;
				showConfirmDialog(labels[7]);
				// Setting the name after the dialog opens is enough, since this synchronized
				// method cannot handle the dialog's button until this call returns.
				m_sName2=men.getLabel();
				return;
			}
			if (mi.getLabel().equals(labels[3]))
			{
				m_Action2=1;
				showConfirmDialog(labels[8]);
				m_sName2=men.getLabel();
				return;
			}
		}
	} 


	private void showConfirmDialog(String s2)
	{
		m_AuswahlDialog2=new Frame(texts[10]);
		Label l0=new Label(s2);
		m_AuswahlDialog2.setLayout(new BorderLayout());

		Container p2=new Panel();
		p2.setLayout(new FlowLayout());
		m_AuswahlDialog2.add(p2,"North");
		p2.add(l0);

		Container p3=new Panel();
		p3.setLayout(new FlowLayout());
		m_AuswahlDialog2.add(p3,"South");

		Button b0=new Button(texts[29]);
		Button b1=new Button(texts[30]);
		b0.addActionListener(this);
		b1.addActionListener(this);
		p3.add(b0);
		p3.add(b1);

		m_AuswahlDialog2.pack();
		m_AuswahlDialog2.setLocation(200,200);
		m_AuswahlDialog2.show();
	}

	private void showSaveDialog()
	{
		m_AuswahlDialog2=new Frame(texts[14]);
		Label l0=new Label(texts[34]);
		m_AuswahlDialog2.setLayout(new BorderLayout());

		Container p2=new Panel();
		p2.setLayout(new FlowLayout());
		m_AuswahlDialog2.add(p2,"North");
		Container p22=new Panel();
		p22.setLayout(new BorderLayout());
		m_AuswahlDialog2.add(p22,"Center");
		Container p3=new Panel();
		p3.setLayout(new FlowLayout());
		m_AuswahlDialog2.add(p3,"South");

		p2.add(l0);

		m_Textfeld2=new TextField();
		p22.add(m_Textfeld2,"Center");

		Button b0=new Button(texts[32]);
		Button b1=new Button(texts[33]);
		b0.addActionListener(this);
		b1.addActionListener(this);
		p3.add(b0);
		p3.add(b1);

		m_AuswahlDialog2.pack();
		m_AuswahlDialog2.setLocation(200,200);
		m_AuswahlDialog2.show();
	}


	/**
	 * A name already in the file is rejected with labels[5]. If the file cannot be read, for
	 * example because it does not exist yet, the check is skipped and saving goes ahead.
	 */
	void saveSetup(String name)
	{
			try
			{
				FileReader f1 = new FileReader("stratego_setups.dat");
				BufferedReader b1 = new BufferedReader(f1);

				String s2 = b1.readLine();
				// Skips the code line after each name, so only name lines are compared.
				while (s2!=null && !s2.equals(name))
				{
					b1.readLine();
					s2=b1.readLine();
				}
				f1.close();

				if (s2!=null)
				{
					logMessage(labels[5]);
					return;
				}
			}
			catch (IOException e) { }
			
			try
			{
				// Append mode puts the new pair at the end and creates the file if it is missing.
				FileWriter f1 = new FileWriter("stratego_setups.dat",true);
				f1.write(name);
				f1.write("\n");

				int i2;
				byte[] b2=encodeCurrentSetup();

				// Schreiben der Aufstellung, Codierung: je Byte zwei Zeichen ('A' + Halbbyte)
				for (i2=0;i2<20;i2++)
				{
					// Each byte becomes two characters: 65 plus its high four bits, then 65 plus
					// its low four bits. Byte 0x3B becomes 'D' then 'L'.
					f1.write((toUnsigned(b2[i2])>>4)+65);
					f1.write((toUnsigned(b2[i2])&15)+65);
				}
				f1.write('\n');			
				f1.close();
			}
			catch (IOException e)
			{
				logMessage(labels[6]);
				return;
			}

			// Menus are only updated after the write succeeds.
			addSetupEntry(popupMenu,name);
			addSetupEntry(gameMenu,name);
	}

	
	void addSetupEntry(Menu menu,String setupName)
	{
		// Item 9 is cast to Menu; the new submenu goes at its end.
		Menu setupsMenu=((Menu)menu.getItem(9));

		Menu setupMenu=new Menu(setupName);
		MenuItem loadItem = new MenuItem(labels[2]);
		loadItem.addActionListener(this);
		setupMenu.add(loadItem);
		MenuItem deleteItem = new MenuItem(labels[3]);
		deleteItem.addActionListener(this);
		setupMenu.add(deleteItem);

		setupsMenu.add(setupMenu);
	}


	void removeSetupEntry(Menu menu,String setupName)
	{
		Menu setupsMenu=((Menu)menu.getItem(9));

		int ii=0;
		boolean found=false;
		// The search starts at index 2, past Save and the separator. ii is incremented once more
		// after the match, so a match at index 3 leaves ii at 4 and removes index 3. Only the
		// first submenu with that name is removed.
		for (ii=2; ii<setupsMenu.getItemCount()&&!found; ii++)
		{
			if (((Menu)(setupsMenu.getItem(ii))).getLabel().equals(setupName)) found=true;
		}
		if (found==true) setupsMenu.remove(ii-1);
	}


	/**
	 * Packs 40 cells, two per byte, with the first cell in the high four bits. Player 1 reads
	 * cells 0 to 39 forward; any other player reads 99 down to 60.
	 */
	byte[] encodeCurrentSetup()
	{
		int i2,piece;
		int pos,packed,step;
	
		byte[] data=new byte[20];
		
		if (myPlayerIndex==1)
		{
			pos=0;
			step=1;
		}
		else
		{
			pos=99;
			step=-1;
		}

		for (i2=0;i2<20;i2++)
		{
			// pos is a 0..99 index; 99 maps to row 9, column 9.
			piece=board2D[pos/10][pos%10];
			// Values above 12 are reduced by 12, so 15 and 3 encode the same.
			if (piece>12) piece-=12;
			packed=(piece)<<4; 
			pos+=step;

			piece=board2D[pos/10][pos%10];
			if (piece>12) piece-=12;

			packed+=piece;
			pos+=step;
			data[i2]=(byte)packed;
		}
		return data;
	}


	void loadSetup(String name)
	{
		String s2;
			try
			{
				FileReader f1 = new FileReader("stratego_setups.dat");
				BufferedReader b1 = new BufferedReader(f1);
				s2=b1.readLine();
				while (s2!=null&&!s2.equals(name))
				{
					b1.readLine();
					s2=b1.readLine();
				}

				// If the name is absent, the search ends at end of file and this read also returns
				// null, so the same error is logged.
				s2=b1.readLine();
				// Fewer than 40 characters cannot hold 20 bytes, so such a code is rejected; extra
				// characters are ignored.
				if (s2==null||s2.length()<40) 
				{
					f1.close();
					logMessage(labels[4]);
					return;
				}
				f1.close();
			}
			catch (IOException e)
			{
				logMessage(labels[4]);
				return;
			}


			int i2;
			// Byte 0 stays 0, and the 20 decoded bytes go to indices 1 to 20 of the array passed
			// to loadArrangement.
			byte[] b2=new byte[21];
			b2[0]=0;

			for (i2=0;i2<20;i2++)
			{
				// Reverses the save encoding: 'D' and 'L' give (3<<4)+11 = 59.
				b2[i2+1]=(byte)(((s2.charAt(i2*2)-65)<<4)+(s2.charAt(i2*2+1)-65));
			}

			loadArrangement(b2);
			repaint();
	}


	/**
	 * Rewrites the file without every pair whose name matches, dropping a trailing name that has
	 * no code line. If the file step fails, the error is logged and the menu entries stay.
	 */
	void deleteSetup(String setupName)
	{
		// Keeps the surviving names and codes in file order, so the rewrite preserves the order of
		// the other pairs.
		Vector kept=new Vector();
		
			try
			{
				FileReader f1 = new FileReader("stratego_setups.dat");
				BufferedReader b1 = new BufferedReader(f1);
				String entryName=b1.readLine();
				while (entryName!=null)
				{
					String code=b1.readLine();
					if (code!=null)
					{
						if (!entryName.equals(setupName))
						{
							kept.addElement(entryName);
							kept.addElement(code);
						}
					}
					entryName=b1.readLine();
				}

				f1.close();
				// The file is truncated only after reading has finished and the reader is closed.
				FileWriter f2 = new FileWriter("stratego_setups.dat");

				int i2;
				for (i2=0;i2<kept.size();i2++)
				{
					f2.write((String)(kept.elementAt(i2)));
					f2.write("\n");
				}
				f2.close();
			}
			catch (IOException e)
			{
				logMessage(labels[9]);
				return;
			}

			removeSetupEntry(gameMenu,setupName);	
			removeSetupEntry(popupMenu,setupName);
	}
}
