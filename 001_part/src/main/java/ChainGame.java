/*
 * Client view of a two-player game on a 64-cell board: parsePacket loads a full snapshot into
 * feld, phase, at and the two scores. onMessage updates at or just repaints. The lifecycle hooks
 * only toggle phase (onStart and onPause set 1, onInit turns 1 into 3, onUpdate turns 3 back to
 * 1). paintContent draws nothing.
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

public class ChainGame extends GamePanel
	{
	int []feld= new int[64];
	int phase;
	int player;
	int at;
	int []punkte=new int[2];
	String []nachrichten;
	public void resetval()
		{
		at=0;
		for(int i=0;i<64;i++)
			feld[i]=0;
		}
	public int getDefaultValue()
		{
		phase=0;
		punkte[0]=0;
		punkte[1]=0;
		resetval();
		startLoading(new String[]{"chain/back.jpg"},1,1);
		return 0;
		}
	public int getPreferredWidth()
		{
		return 320;
		}
	public void setImages(Image[]images2,int offset)
		{
		images=images2;
		repaint();
		}
	public int parsePacket(byte[]daten,int alen)
		{
		int n=0;
		// A snapshot needs 70 bytes: phase, at, 64 board cells and two scores of two bytes each.
		if(alen<70)
			{
			logMessage("# alen<70");
			return -1;
			}
		resetval();
		phase=toUnsigned(daten[n++]);
		at=toUnsigned(daten[n++]);
		for(int i=0;i<64;i++)
			feld[i]=toUnsigned(daten[n++]);
		// Scores are high byte times 256 plus low byte, so bytes 1 and 44 give 300.
		punkte[0]=toUnsigned(daten[n++])*256+toUnsigned(daten[n++]);
		punkte[1]=toUnsigned(daten[n++])*256+toUnsigned(daten[n++]);
		repaint();
		return 0;
		}
	public void onResume()
		{
		phase=0;
		resetval();
		}
	public void onInit()
		{
		if(phase==1) phase=3;
		}
	public void onStart()
		{
		phase=1;
		}
	public void onPause()
		{
		phase=1;
		for(int i=0;i<64;i++)
			feld[i]=0;
		}
	public void onUpdate()
		{
		if(phase==3) phase=1;
		}
	public void updateState(int spieler)
		{
		player=spieler;
		}
	public void paintContent(Graphics g,Canvas ac)
		{
		}
	public synchronized void onMouseMove(int xpos,int ypos,int mo)
		{
		}
	public void onMessage(int textart,byte [] daten,int alen)
		{
		switch(textart)
			{
			case 65536:
				// The first byte of a 65536 message becomes the new at value.
				at=toUnsigned(daten[0]);
				repaint();
				break;
			case 65537:
				repaint();
				break;
			case 65538:
				repaint();
				break;
			}
		}
	}
