import java.awt.event.ActionEvent;

public class AutoJoinClient extends Gravon
{
	// Bots die starten sollen
	static final String serverNames[] = {"s1","s2","s3","s4"};
	/**
	 * Must have the same length as serverNames, because both use index.
	 */
	static final String defaultInputs[] = {"","","",""};
	static final int roomNumber = 21;	// roomnumber
	
	int index;	// index into <strong>serverNames</strong> and <strong>defaultInputs</strong>

	public synchronized void createWindow(boolean flag)
	{	// full autojoin with button press and two commands
		super.createWindow(flag);
		// fill in nickname and password
		game.loginNickField.setText(serverNames[index]);
		game.loginPasswordField.setText(defaultInputs[index]);
		// simulate pressing OK
		ActionEvent e = new ActionEvent(game.loginButton, 1, "OK");
		game.actionPerformed(e);
		// enter room
		game.sendCommand("/raum "+roomNumber);		
		// join
		game.sendCommand("/join");
	}

	public static void main(String args[])
	{	// start one instance of bot for each nick named in <strong>serverNames</strong>
		for (int i=0;i<serverNames.length;i++)
		{
			AutoJoinClient gizmo = new AutoJoinClient();
			// index must be set before init.
			gizmo.index=i;

			try
			{	// read parameters
				gizmo.baseDir = new String(args[0]);
				if (args.length > 1)
				{
					gizmo.serverHost = new String(args[1]);
				}
			}
			catch (Exception e)
			{
				// A missing args[0] lands here, and the base directory falls back to empty.
				gizmo.baseDir = new String("");
			}

			gizmo.init();
		}
	}
}
