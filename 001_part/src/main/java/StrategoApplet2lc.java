/*
 * Adds a locally stored "setups" menu to the Stratego applet, letting the player save their own
 * board layout, load it back or delete it. Setups live in strategow_setups.dat as line pairs: a
 * name line, then a 40-letter line holding 20 packed bytes. addMenuItems builds one submenu per
 * stored name. Menu choices open a small confirm or name frame. Its button then runs saveSetup,
 * loadSetup or deleteSetup, and those keep both menus' submenus in step with the file.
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
import java.io.InputStreamReader;
import java.util.Vector;

public class StrategoApplet2lc extends StrategoApplet2
{

    /**
     * Picks the German labels for 0 and the English ones for any other value, then delegates.
     * labels is assigned only here, so this must run before addMenuItems or actionPerformed read
     * it.
     */
    public void requestRepaint(int j)
    {
        switch(j)
        {
        case 0:
            labels = germanLabels;
            break;

        default:
            labels = englishLabels;
            break;
        }
        super.requestRepaint(j);
    }

    public void addMenuItems(Menu menu, int j)
    {
        super.addMenuItems(menu, j);
        // The submenu title labels[0] is also how actionPerformed later recognises clicks on these
        // items, so both must use the same label set.
        Menu menu1 = new Menu(labels[0]);
        menu.add(menu1);
        MenuItem menuitem = new MenuItem(labels[1]);
        menuitem.addActionListener(this);
        menu1.add(menuitem);
        menu1.addSeparator();
        try
        {
            // A missing or unreadable file ends in the empty catch below, which leaves just the
            // Save item and the separator.
            InputStreamReader inputstreamreader = new FileReader("strategow_setups.dat");
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            String s = bufferedreader.readLine();
            do
            {
                if(s == null)
                    break;
                String s1 = bufferedreader.readLine();
                // A name with no following data line is dropped, so a truncated last entry gets no
                // submenu.
                if(s1 != null)
                {
                    Menu menu2 = new Menu(s);
                    menu1.add(menu2);
                    MenuItem menuitem1 = new MenuItem(labels[2]);
                    menuitem1.addActionListener(this);
                    menu2.add(menuitem1);
                    MenuItem menuitem2 = new MenuItem(labels[3]);
                    menuitem2.addActionListener(this);
                    menu2.add(menuitem2);
                }
                s = bufferedreader.readLine();
            } while(true);
            inputstreamreader.close();
        }
        catch(IOException ioexception) { }
    }

    public void updateMenuLabels()
    {
        super.updateMenuLabels();
        System.out.println("Update, playerSide=" + playerSide);
        // Only item 9 of each menu is toggled, and it stays disabled while playerSide is 0.
        gameMenu.getItem(9).setEnabled(playerSide != 0);
        popupMenu.getItem(9).setEnabled(playerSide != 0);
    }

    public synchronized void actionPerformed(ActionEvent actionevent)
    {
        // The superclass handles the event first; the code below only adds the setup dialogs and
        // menus.
        super.actionPerformed(actionevent);
        if(dialog != null && (actionevent.getSource() instanceof Button) && dialog.isAncestorOf((Button)actionevent.getSource()))
        {
            // Buttons of an open dialog only take effect in practice mode, or for a seated player
            // in phase 1 with no setup pending. In either case the dialog is then closed.
            if(practiceMode || playerSide > 0 && gamePhase == 1 && !awaitingSetup)
                switch(dialogAction)
                {
                case 1:
                    // messages[29] is the label of the first button that showInfoDialog creates,
                    // so only that button confirms a delete or a load.
                    if(((Button)actionevent.getSource()).getLabel().equals(messages[29]))
                        deleteSetup(pendingSetup);
                    break;

                case 2:
                    if(((Button)actionevent.getSource()).getLabel().equals(messages[29]))
                        loadSetup(pendingSetup);
                    break;

                case 3:
                    // messages[32] labels the first button of showNameDialog; the name is read
                    // from nameField2 at the moment of the click.
                    if(((Button)actionevent.getSource()).getLabel().equals(messages[32]))
                        saveSetup(nameField2.getText());
                    break;
                }
            dialog.dispose();
            dialog = null;
            return;
        } else
        if(dialog != null)
            return;
        if(playerSide == 0)
            return;
        if(!practiceMode && (gamePhase != 1 || awaitingSetup))
            return;
        if((actionevent.getSource() instanceof MenuItem) && (((MenuItem)actionevent.getSource()).getParent() != null) && (((MenuItem)actionevent.getSource()).getParent() instanceof Menu))
        {
            Menu menu = (Menu)((MenuItem)actionevent.getSource()).getParent();
            // Save sits directly in the submenu titled labels[0], while Load and Delete sit one
            // level deeper, in a per-setup submenu. That nesting is why there are two parent
            // checks.
            if(menu.getLabel().equals(labels[0]))
            {
                if(((MenuItem)actionevent.getSource()).getLabel().equals(labels[1]))
                {
                    dialogAction = 3;
                    showNameDialog();
                }
                return;
            }
            if(menu.getParent() != null && (menu.getParent() instanceof Menu))
            {
                Menu menu1 = (Menu)menu.getParent();
                if(menu1.getLabel().equals(labels[0]))
                {
                    if(((MenuItem)actionevent.getSource()).getLabel().equals(labels[2]))
                    {
                        dialogAction = 2;
                        showInfoDialog(labels[7]);
                        // The setup's name is the label of its submenu; it is kept until the
                        // confirm button is pressed.
                        pendingSetup = menu.getLabel();
                    } else
                    if(((MenuItem)actionevent.getSource()).getLabel().equals(labels[3]))
                    {
                        dialogAction = 1;
                        showInfoDialog(labels[8]);
                        pendingSetup = menu.getLabel();
                    }
                    return;
                }
            }
        }
    }

    private void showInfoDialog(String s)
    {
        // A plain Frame, not a modal dialog, so the game stays usable; actionPerformed blocks
        // further setup actions instead.
        dialog = new Frame(messages[10]);
        Label label = new Label(s);
        dialog.setLayout(new BorderLayout());
        Container container = new Panel();
        container.setLayout(new FlowLayout());
        dialog.add(container, "North");
        container.add(label);
        Container container1 = new Panel();
        container1.setLayout(new FlowLayout());
        dialog.add(container1, "South");
        Button button = new Button(messages[29]);
        Button button1 = new Button(messages[30]);
        button.addActionListener(this);
        button1.addActionListener(this);
        container1.add(button);
        container1.add(button1);
        dialog.pack();
        dialog.setLocation(200, 200);
        dialog.show();
    }

    private void showNameDialog()
    {
        dialog = new Frame(messages[14]);
        Label label = new Label(messages[34]);
        dialog.setLayout(new BorderLayout());
        Container container = new Panel();
        container.setLayout(new FlowLayout());
        dialog.add(container, "North");
        Container container1 = new Panel();
        container1.setLayout(new BorderLayout());
        dialog.add(container1, "Center");
        Container container2 = new Panel();
        container2.setLayout(new FlowLayout());
        dialog.add(container2, "South");
        container.add(label);
        // Replaced on every call; saveSetup reads it only through the confirm button of this
        // frame.
        nameField2 = new TextField();
        container1.add(nameField2, "Center");
        Button button = new Button(messages[32]);
        Button button1 = new Button(messages[33]);
        button.addActionListener(this);
        button1.addActionListener(this);
        container2.add(button);
        container2.add(button1);
        dialog.pack();
        dialog.setLocation(200, 200);
        dialog.show();
    }

    void saveSetup(String s)
    {
        try
        {
            InputStreamReader inputstreamreader = new FileReader("strategow_setups.dat");
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            String s1;
            // Each pass reads a name line and then skips its data line. s1 ends non-null only when
            // an entry with this exact name exists.
            for(s1 = bufferedreader.readLine(); s1 != null && !s1.equals(s); s1 = bufferedreader.readLine())
                bufferedreader.readLine();

            inputstreamreader.close();
            if(s1 != null)
            {
                logMessage(labels[5]);
                return;
            }
        }
        catch(IOException ioexception) { }
        try
        {
            // Opened in append mode, which creates the file if needed. The name line and 40
            // letters are written, the length loadSetup requires.
            FileWriter filewriter = new FileWriter("strategow_setups.dat", true);
            filewriter.write(s);
            filewriter.write("\n");
            byte abyte0[] = packSetup();
            // each byte is written as two letters, 'A' plus the high and the low nibble
            for(int i = 0; i < 20; i++)
            {
                // Example: the byte 0x3B is written as 'A'+3 = 'D' and 'A'+11 = 'L', giving "DL".
                filewriter.write((toUnsigned(abyte0[i]) >> 4) + 65);
                filewriter.write((toUnsigned(abyte0[i]) & 0xf) + 65);
            }

            filewriter.write("\n");
            filewriter.close();
        }
        catch(IOException ioexception1)
        {
            // After a write error the menus are left untouched, so they never list a setup that
            // failed to save.
            logMessage(labels[6]);
            return;
        }
        addSetupMenuItem(popupMenu, s);
        addSetupMenuItem(gameMenu, s);
    }

    void addSetupMenuItem(Menu menu, String s)
    {
        // Item 9 is assumed to be the setups submenu; the cast fails if it is some other item.
        Menu menu1 = (Menu)menu.getItem(9);
        Menu menu2 = new Menu(s);
        MenuItem menuitem = new MenuItem(labels[2]);
        menuitem.addActionListener(this);
        menu2.add(menuitem);
        MenuItem menuitem1 = new MenuItem(labels[3]);
        menuitem1.addActionListener(this);
        menu2.add(menuitem1);
        menu1.add(menu2);
    }

    void removeSetupMenuItem(Menu menu, String s)
    {
        Menu menu1 = (Menu)menu.getItem(9);
        boolean flag = false;
        int i;
        // entries 0 and 1 are the save item and the separator
        for(i = 2; i < menu1.getItemCount() && !flag; i++)
            if(((Menu)menu1.getItem(i)).getLabel().equals(s))
                flag = true;

        if(flag)
            menu1.remove(i - 1);
    }

    byte[] packSetup()
    {
        // two fields per byte, read from the player's own side of the board
        byte abyte0[] = new byte[20];
        int pos;
        int step;
        // Side 1 reads positions 0 to 39 upward, and any other side reads 99 down to 60. pos / 10
        // gives the row and pos % 10 the column.
        if(playerSide == 1)
        {
            pos = 0;
            step = 1;
        } else
        {
            pos = 99;
            step = -1;
        }
        for(int k = 0; k < 20; k++)
        {
            int packed = board[pos / 10][pos % 10];
            // Values above 12 are reduced by 12 so each field fits in four bits; the first field
            // becomes the high nibble.
            if(packed > 12)
                packed -= 12;
            packed <<= 4;
            pos += step;
            int second = board[pos / 10][pos % 10];
            if(second > 12)
                second -= 12;
            packed += second;
            pos += step;
            // Byte k holds the fields at positions 2k and 2k+1 for side 1, for example board[0][0]
            // and board[0][1] for k = 0.
            abyte0[k] = (byte)packed;
        }

        return abyte0;
    }

    void loadSetup(String s)
    {
        String s1;
        try
        {
            InputStreamReader inputstreamreader = new FileReader("strategow_setups.dat");
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            // Uses the same name/data pair walk as saveSetup; after the loop the reader is
            // positioned on the matching entry's data line.
            for(String s2 = bufferedreader.readLine(); s2 != null && !s2.equals(s); s2 = bufferedreader.readLine())
                bufferedreader.readLine();

            s1 = bufferedreader.readLine();
            // Covers both a missing name and a data line that is too short, so the decoding below
            // never reads past the string.
            if(s1 == null || s1.length() < 40)
            {
                inputstreamreader.close();
                logMessage(labels[4]);
                return;
            }
            inputstreamreader.close();
        }
        catch(IOException ioexception)
        {
            logMessage(labels[4]);
            return;
        }
        // Index 0 is set to 0 and the 20 decoded bytes follow from index 1 on.
        byte abyte0[] = new byte[21];
        abyte0[0] = (byte)0;
        for(int i = 0; i < 20; i++)
            abyte0[i + 1] = (byte)((s1.charAt(i * 2) - 65 << 4) + (s1.charAt(i * 2 + 1) - 65));

        loadSetupFromBytes(abyte0);
        repaint();
    }

    void deleteSetup(String s)
    {
        Vector vector = new Vector();
        try
        {
            InputStreamReader inputstreamreader = new FileReader("strategow_setups.dat");
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            String s1 = bufferedreader.readLine();
            do
            {
                if(s1 == null)
                    break;
                String s2 = bufferedreader.readLine();
                // Keeps every complete pair except the named one; a trailing name without a data
                // line is dropped as well.
                if(s2 != null && !s1.equals(s))
                {
                    vector.addElement(s1);
                    vector.addElement(s2);
                }
                s1 = bufferedreader.readLine();
            } while(true);
            inputstreamreader.close();
            // Opened without append, so the file is overwritten with only the kept pairs.
            FileWriter filewriter = new FileWriter("strategow_setups.dat");
            for(int i = 0; i < vector.size(); i++)
            {
                filewriter.write((String)vector.elementAt(i));
                filewriter.write("\n");
            }

            filewriter.close();
        }
        catch(IOException ioexception)
        {
            logMessage(labels[9]);
            return;
        }
        // The menus change only after the rewrite has succeeded.
        removeSetupMenuItem(gameMenu, s);
        removeSetupMenuItem(popupMenu, s);
    }

    /**
     * Chosen by requestRepaint, either germanLabels or englishLabels.
     */
    private String labels[];
    /**
     * The one open setup frame, or null when there is none.
     */
    private Frame dialog;
    /**
     * Which confirm is pending: 1 delete, 2 load, 3 save, 0 none.
     */
    private int dialogAction;
    private String pendingSetup;
    private TextField nameField2;
    String germanLabels[] = {
        "Lokale Aufstellungen", "Speichern", "Laden", "L\366schen", "* Beim Laden der Stellung ist ein Fehler aufgetreten\n", "* Eine Stellung mit diesem Namen existiert bereits\n", "* Beim Speichern der Stellung ist ein Fehler aufgetreten\n", "Stellung wirklich laden?", "Stellung wirklich l\366schen?", "* Beim L\366schen der Stellung ist ein Fehler aufgetreten\n"
    };
    String englishLabels[] = {
        "Local setups", "Save", "Load", "Delete", "* An error occurred while trying to load setup\n", "* A setup with this name already exists\n", "* An error occurred while trying to save the setup\n", "Really load setup?", "Really delete setup?", "* An error occurred while trying to delete the setup\n"
    };

    public StrategoApplet2lc()
    {
        dialog = null;
        dialogAction = 0;
    }
}
