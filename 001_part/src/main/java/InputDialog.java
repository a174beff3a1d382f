import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Dialog with one text field per label. OK sends the command with %1, %2.. filled from the
 * fields; where a field must repeat the one before it, a mismatch prints a text instead.
 */
class InputDialog extends Frame implements ActionListener {

	GravonPanel panel;
	TextField[] fields;
	String command;
	/** Index of the field that repeats the one before it, and the text for a mismatch; 0 = none */
	int repeat, mismatch;
	Button okButton;

	InputDialog(GravonPanel panel, int title, int[] labels, String command, int repeat, int mismatch) {
		super(panel.getString(title));
		this.panel = panel;
		this.command = command;
		this.repeat = repeat;
		this.mismatch = mismatch;
		Panel form = new Panel(new GridLayout(0, 2, 4, 4));
		fields = new TextField[labels.length];
		for (int i = 0; i < labels.length; i++) {
			fields[i] = new TextField(16);
			if (mismatch != 0 && labels[i] != 90 && labels[i] != 93)
				fields[i].setEchoChar('*');
			fields[i].addActionListener(this);
			form.add(new Label(panel.getString(labels[i])));
			form.add(fields[i]);
		}
		okButton = new Button("OK");
		okButton.addActionListener(this);
		Button cancel = new Button(panel.getString(88));
		cancel.addActionListener(this);
		form.add(okButton);
		form.add(cancel);
		add(form, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		pack();
		show();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof Button && e.getSource() != okButton) {
			close();
			return;
		}
		if (repeat > 0 && !fields[repeat].getText().equals(fields[repeat - 1].getText())) {
			panel.appendChat(panel.getString(mismatch));
			return;
		}
		String[] values = new String[fields.length];
		for (int i = 0; i < fields.length; i++)
			values[i] = fields[i].getText();
		panel.sendCommand(GravonPanel.translate(command, values));
		close();
	}

	void close() {
		dispose();
		panel.openDialogs.remove(getTitle());
	}
}
