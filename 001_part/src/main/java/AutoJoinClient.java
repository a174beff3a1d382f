import java.awt.event.ActionEvent;

public class AutoJoinClient extends Gravon
{
	// Bots die starten sollen
	static final String nicks[] = {"s1","s2","s3","s4"};
	/**
	 * Must have the same length as nicks, because both use index.
	 */
	static final String passwords[] = {"","","",""};
	static final int roomNumber = 21;	// roomnumber
	
	int index;	// index into <strong>nicks</strong> and <strong>passwords</strong>

	public synchronized void createWindow(boolean loading)
	{	// full autojoin with button press and two commands
		super.createWindow(loading);
		// fill in nickname and password
		game.loginNickField.setText(nicks[index]);
		game.loginPasswordField.setText(passwords[index]);
		// simulate pressing OK
		ActionEvent e = new ActionEvent(game.loginButton, 1, "OK");
		game.actionPerformed(e);
		// enter room
		game.sendCommand("/raum "+roomNumber);		
		// join
		game.sendCommand("/join");
	}

	public static void main(String args[])
	{	// start one instance of bot for each nick named in <strong>nicks</strong>
		for (int i=0;i<nicks.length;i++)
		{
			AutoJoinClient bot = new AutoJoinClient();
			// index must be set before init.
			bot.index=i;

			try
			{	// read parameters
				bot.baseDir = new String(args[0]);
				if (args.length > 1)
				{
					bot.serverHost = new String(args[1]);
				}
			}
			catch (Exception e)
			{
				// A missing args[0] lands here, and the base directory falls back to empty.
				bot.baseDir = new String("");
			}

			bot.init();
		}
	}
}
