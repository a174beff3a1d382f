import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

/**
 * Message dialog implementation
 */

public class MessageDialog extends Frame implements ActionListener,
		KeyListener {
	/**
	 * OK button
	 */
	Button okButton;

	/**
	 * Optional table that this dialog's key is removed from when the dialog is closed
	 */
	Hashtable registry = null;

	/**
	 * Optional registry key
	 */
	String key = null;

	/**
	 *	Create an empty dialog
	 */
	public MessageDialog() {
	}

	/**
	 *	Always returns null
	 *	@param code Error code
	 */
	public String describe(int code) {
		return null;
	}

	/**
	 * Create the dialog, show it and add keyboard event handler
	 * @param title Title of the dialog
	 * @param msg Message to be displayed
	 * @param reg Registry that the key is removed from on close; null if not registered
	 * @param k Registry key of the dialog
	 */
	public MessageDialog(String title, String msg, Hashtable reg, String k) {

		super(title);
		// The dialog is already visible when registry and key are assigned.
		showMessage(msg);
		registry = reg;
		key = k;
	}

	/**
	 * Create the dialog, show it and add keyboard event handler
	 * @param title Title of the dialog
	 * @param msg Message to be displayed
	 */
	public MessageDialog(String title, String msg) {

		super(title);
		showMessage(msg);
	}
	

	/**
	 * Build the dialog, show it and add keyboard event handler
	 * @param msg Message to be displayed
	 */
	protected void showMessage(String msg) {

		// add panel with text
		setLayout(new BorderLayout());
		// The message is shown in a TextArea sized by FlowLayout, not by the message length.
		Container textSpace = new Panel();
		textSpace.setLayout(new FlowLayout());
		TextComponent textDisplay = new TextArea();
		textDisplay.setText(msg);
		textSpace.add(textDisplay);

		// add OK button
		Container buttonSpace = new Panel();
		buttonSpace.setLayout(new FlowLayout());
		okButton = new Button("OK");
		okButton.addActionListener(this);
		// Enter is handled both on the button and on the frame, so it closes the dialog whichever
		// one has focus.
		okButton.addKeyListener(this);
		buttonSpace.add(okButton);

		// set layout
		add(textSpace, "North");
		add(buttonSpace, "South");
		// keyPressed repeats actionPerformed, and the two close paths must stay alike.
		addKeyListener(this);
		pack();
		show();
	}

	/**
	 * Button pressed
	 * @param e Action event that happened
	 */
	public void actionPerformed(ActionEvent e) {

		// remove window
		dispose();

		// remove from registry
		if (registry != null)
			registry.remove(key);
	}

	/** Check for ENTER key on dialog to simulate button press */
	public void keyPressed(KeyEvent event) {

		// fake button click
		if (event.getKeyCode() == KeyEvent.VK_ENTER) {

			// remove window
			dispose();

			// remove from registry
			if (registry != null)
				registry.remove(key);
		}
	}

	/** Stub */
	public void keyTyped(KeyEvent event) {

	}

	/** Stub */
	public void keyReleased(KeyEvent event) {

	}
}
