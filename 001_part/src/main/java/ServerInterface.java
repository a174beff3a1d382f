/*
 * Runs a background thread that reads a binary packet stream from a game server socket, cuts it
 * into framed packets and sends each one to a handler that keeps the client panel's player and
 * room lists current. Each packet has an 8-byte header: byte 1 is a sequence number, byte 3 the
 * token and bytes 6-7 the big-endian payload length. parseStream keeps an unfinished packet in
 * pendingBytes between reads. Handlers change the client's shared lists under client.rosterLock
 * and then ask for a repaint. connect must open the streams before run reads from them, and
 * sendPacket needs startPing to have created the ping thread first.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Hashtable;

public class ServerInterface extends Thread {

	/**
	 * Cleared when bit 128 of the 0x1D options value is set, so the bit has the opposite sense to
	 * the others; gates the 0xA2 attention packet.
	 */
	boolean soundEnabled=true;
	/**
	 * Sized in the constructor to 8 header bytes plus the largest 16-bit payload; run reads new
	 * bytes in after any pending ones.
	 */
	protected byte[] receiveBuffer;
	private InputStream input;
	private OutputStream output;
	/**
	 * Maps a sender's nick to its open attention dialog, so repeated 0xA2 packets raise one window
	 * per nick.
	 */
	protected Hashtable openWindows=new Hashtable();
	private WorkerThread pingSender;
	/**
	 * These three flags are set from bits 4, 16 and 64 of the 0x1D options packet.
	 */
	public boolean echoEnabled=true;
	public boolean commandFilter=false;
	public boolean timestamps=false;

	/**
	 * sendPacket interrupts this thread on every write, so it must exist before any packet is
	 * sent.
	 */
	void startPing(){
		pingSender = new WorkerThread(this);
		pingSender.setName("PingSender");
		pingSender.start();
	}
/*
플레이어들의 목록과 그들의 새 위치를 서버로부터 다시 읽기
-만약 repl이 설정되었다면, 전체 목록을 교환하고 목록 앞에 사용자의 id가 온다
*/
	private void playerListUpdate(int start, int l, boolean repl){
		int end, newPlayers, pos;
		User p=null, q=null, lastP=null;
		
		end=start+l;
		pos=start;
		newPlayers=0;
		
		if (repl){
			int ownId=toUnsigned(receiveBuffer[start+1])*65536+
						toUnsigned(receiveBuffer[start+2])*256+
						toUnsigned(receiveBuffer[start+3]);
			synchronized (client.rosterLock){
				client.localId=ownId;
				pos+=4;
			}	//sync
		}	//if	
		
		while (pos<end){
			p=new User();
			pos+=p.readHeader(receiveBuffer, pos);
			if (lastP==null){
				q=p;} else {
				lastP.next=p;}
			lastP=p;
			newPlayers++;
		}	//while
		
/* 마지막 업데이트에: 플레이어 리스트와 플레이어 위치관계를 업데이트한다
*/
		
		synchronized (client.rosterLock){
			/* 리스트의 끝부분에 새로운 플레이어 리스트를 매단다
			*/
			if (repl){
				// The old chain is cleared before being dropped when the whole list is replaced.
				if (client.playerList!=null){
					client.playerList.clearChain();
					client.playerList=null;}
				client.playerCount=newPlayers;} else {
				client.playerCount+=newPlayers;}
			// Walks to the tail and hangs the new chain there; with an empty payload q is null and
			// the list is left unchanged, or becomes null after a full replace.
			p=client.playerList;
			if (p!=null){
				while (p.next!=null){
						p=p.next;}
				p.next=q;
				} else client.playerList=q;
			}
		client.repaintBoard();
	}	//playerListUpdate

/*
방 목록을 서버로부터 읽기
-만약 repl이 설정되었다면, 전체 목록을 교환한다
*/

	private void entityListUpdate(int start, int ll, boolean repl){
		int end, newRooms, pos;
		Room p=null, q=null, lastP=null;
		
		end=start+ll;
		pos=start;
		newRooms=0;
		
		while (pos<end){
			p=new Room();
			pos+=p.readHeader(receiveBuffer, pos);
			if (lastP==null){
				q=p;} else {
				lastP.next=p;}
			lastP=p;
			newRooms++;
		}	//while
		
		synchronized (client.rosterLock){
			if (repl){
				if(client.roomTree!=null){
					client.roomTree.clearChain();
					client.roomTree=null;
				}	//if
				client.roomCount=newRooms;} else {
				client.roomCount+=newRooms;}
			p=client.roomTree;
			if (p!=null){
				while (p.next!=null){
					p=p.next;
				}
				p.next=q;
			} 
			else 
				client.roomTree=q;
		}	//sync                      
		client.repaintBoard();
	}	//entityListUpdate

/*
새로운 플레이어 연결
*/
	
	private void playerConnect(int p, int l){
		User np=new User();
		np.readHeader(receiveBuffer, p);
		
		synchronized (client.rosterLock){
			if (client.playerList!=null){
				User q;
				q=client.playerList;
				while (q.next!=null){
					q=q.next;}
				q.next=np;}
			else
				client.playerList=np;
			client.playerCount++;      
		}	//sync
		
		if (echoEnabled){
			sendMessage(0x45, np.nick);
		}	//if
		client.repaintBoard();
	}	//playerConnect

/*
객체 정보 읽기
*/
	
	private void parseObjectInfo(int p, int l){
		User np;
		int userid;
		String note;
		double values[]=new double[3];
		int strlength;
		int pos;
	
		// Fewer than 4 bytes cannot hold the id, so message 0xAE is reported instead.
		if (l<4){
			sendMessage(0xAE);
			return;
		}	//if
		
		// Any index running past the buffer while decoding lands in the catch below and reports
		// 0xAE as well.
		try {
/*
객체 정보 업데이트
user id (3 byte)
note string (length byte, then characters)
3 values (32bit big-endian, divided by 1000)
*/
			note=new String();
			pos=p+1;
			
/* 객체 아이디 읽기
*/
			
			userid=(toUnsigned(receiveBuffer[pos++])<<16)+
					(toUnsigned(receiveBuffer[pos++])<<8)+
					toUnsigned(receiveBuffer[pos++]);
			
/* 객체 메모 읽기
*/
			
			strlength=toUnsigned(receiveBuffer[pos++]);
			// A zero length gives the placeholder note, and the loop then adds nothing.
			if (strlength==0)
				note="-unknown-";
			for (int i=0; i<strlength; i++){
				note+=(char)toUnsigned(receiveBuffer[pos++]);}
			
/* 3개 값 읽기
*/
			
			for (int i=0; i<3; i++){
				values[i]=(((toUnsigned(receiveBuffer[pos+i*4])<<24)+
						    (toUnsigned(receiveBuffer[pos+i*4+1])<<16)+
						    (toUnsigned(receiveBuffer[pos+i*4+2])<<8)+
						    (toUnsigned(receiveBuffer[pos+i*4+3]))))/1000.0;}
			
/* 플레이어의 구조 객체를 업데이트
*/
			
			synchronized (client.rosterLock){
				// An id not in the list returns without a repaint; the return releases the lock.
				np=client.playerList;
				while (np!=null && np.userId!=userid){
					np=np.next;}
				if (np==null)
					return;
				np.note=note;
				for (int i=0; i<3; i++){
					np.values[i]=values[i];}
			}	//sync   
			client.repaintBoard();}
		catch (Exception e){
			sendMessage(0xAE);}
	}	//parseObjectInfo

/*
새로운 방 만들기
*/
	
	private void roomCreate(int p, int l){
		Room nr=new Room();
		nr.readHeader(receiveBuffer, p);
		
		synchronized (client.rosterLock){
			if (client.roomTree!=null){
				Room q;
				q=client.roomTree;
				while (q.next!=null){
					q=q.next;}
				q.next=nr;} 
			else
				client.roomTree=nr;
			client.roomCount++;
		}	//sync
		client.repaintBoard();
	}	//roomCreate

/*
사용자 연결 끊기
*/
	
	private void playerDisconnect(int p, int l){
		User np, p2;
		int userid,i; String text;
		text="";
	
		if (client.playerList==null){
			return;
		}	//if
		
		userid=toUnsigned(receiveBuffer[p+1])*65536+
			   toUnsigned(receiveBuffer[p+2])*256+
			   toUnsigned(receiveBuffer[p+3]);
		np=client.playerList.findById(userid);
		if (np==null){
			return;
		}	//if
		
		synchronized (client.rosterLock){
			p2=client.playerList;
			client.playerList=p2.removeById(userid);
			client.playerCount--;
		}	//sync
		
		if (echoEnabled){
			if (l>4){
				for(i=4; i<l; i++){
				text=(text+(char)toUnsigned(receiveBuffer[p+i]));
				}	//for
				sendMessage(0x46, np.nick, text);
			} else 
				sendMessage(0x47, np.nick);
		}	//if
		client.onPlayerLeft(np);
		client.repaintBoard();
	}	//playerDisconnect

/*
방 삭제
*/
	
	private void roomDestroy(int p, int l){
		Room p2;
		int roomId;
		
		if (client.roomTree==null){
			return;
		}	//if
		
		roomId=toUnsigned(receiveBuffer[p+1])*65536+
			toUnsigned(receiveBuffer[p+2])*256+
			toUnsigned(receiveBuffer[p+3]);
		p2=client.roomTree.findRoom(roomId);
		if (p2==null){
			return;
		}	//if
		
		synchronized (client.rosterLock){
			client.roomTree.removeRoom(roomId);
			client.roomCount--;
		}	//sync
		client.repaintBoard();
	}	//roomDestroy

/*
사용자 플레이어의 정보를 업데이트
*/
	
	private void playerInfoUpdate(int p, int l){
		User np;
		int userid;
		
		if (client.playerList==null)
			return;

		userid=toUnsigned(receiveBuffer[p+1])*65536+
			toUnsigned(receiveBuffer[p+2])*256+
			toUnsigned(receiveBuffer[p+3]);
		np=client.playerList.findById(userid);
		if (np==null)
			return;
		
		synchronized (client.rosterLock){
			np.readUpdates(receiveBuffer, p+4, l-4, client);
		}	//sync
		
/*
자신의 정보가 업데이트되면, 새로운 게임 진행
*/
		
		if (userid==client.localId && np.changed[2]){
			// 이전 게임 종료
			client.sendGameResign();
			client.currentRoom=np.roomId;
			Room room=client.findRoom(np.roomId);
			// A room id of 0x1000000 or more, or one not in the room list, sends the same fixed
			// 12-byte packet as case 0xA5; send errors are ignored.
			if (np.roomId>=0x1000000 || room==null){
				byte[] buf= new byte[12];
				for (int i=0; i<12; i++){
					buf[i]=0;}
				buf[3]=0x1F;
				buf[7]=0x4;
				buf[11]=0x4;
				
				try {
					sendPacket(buf);
				} catch (Exception e){}	
			} else {
				try{
				//방에 들어오면 게임 애플릿 실행
				client.leaveGame(room.gameId, room.mode);
				client.setRoomState(room.getUserNames(client), room.indexOfUser(client.localId), room.userCount);
				}
				catch (Exception e){
					System.out.println(e);
					e.printStackTrace();
				}
			}	//if
		}	//if
		
/*
플레이어의 위치가 바뀌면 플레이어를 다시 정렬한다 
*/
		
		if (np.changed[1]){
			client.movePlayerRoom(np);}
		client.repaintBoard();
	}	//playerInfoUpdate

/*
사용자 방 정보 업데이트
*/
	
	private void roomInfoUpdate(int p, int l){
		Room room;
		int roomId;
		
		if (client.roomTree==null)
			return;

		roomId=toUnsigned(receiveBuffer[p+1])*65536+
			toUnsigned(receiveBuffer[p+2])*256+
			toUnsigned(receiveBuffer[p+3]);
		room=client.roomTree.findRoom(roomId);
		if (room==null)
			return;
		
		synchronized (client.rosterLock){
			room.readUpdates(receiveBuffer, p+4, l-4, client);
		}	//sync
		
/*
선택된 방이 업데이트되고 소유자가 바뀌었으면 게임을 다시 시작한다
*/
		if (roomId==client.currentRoom && room.changed[1]){
			if (room.gameId!=room.child.gameId){
				try{
				client.leaveGame(room.gameId, room.mode);
				client.setRoomState(room.getUserNames(client), room.indexOfUser(client.localId), room.userCount);
				}
				catch (Exception e) { System.out.println(e); e.printStackTrace();
			}
			}
		}	//if
		client.repaintBoard();
	}	//roomInfoUpdate

	/**
	 * Each shorter overload pads the missing strings with null and ends in the six-argument form.
	 */
	public void sendMessage(int num){
		sendMessage(num, null, null, null, null, null);
	}	//sendMessage

	public void sendMessage(int num, String s){
		sendMessage(num, s, null, null, null, null);
	}	//sendMessage

	public void sendMessage(int num, String s, String s1){
		sendMessage(num, s, s1, null, null, null);
	}	//sendMessage

	public void sendMessage(int num, String s, String s1, String s2){
		sendMessage(num, s, s1, s2, null, null);
	}	//sendMessage

	public void sendMessage(int num, String s, String s1, String s2, String s3){
		sendMessage(num, s, s1, s2, s3, null);
	}	//sendMessage

	/**
	 * Exceptions from the client are printed here, so a failing message never stops packet
	 * parsing.
	 */
	public void sendMessage(int num, String s, String s1, String s2, String s3, String s4){
		try{
			client.sendMessage(num, s, s1, s2, s3, s4);}
		catch (Exception e){
			System.out.println(e);
			e.printStackTrace();
		}	//catch
	}	//sendMessage

	/**
	 * Example: byte 0xD2 is -46 as a Java byte and is returned as 210.
	 */
	protected int toUnsigned(byte b){
/*
unsigned 8bit
-> signed 32bit
java does not have unsigned data types. Thus, when we read binary
data, we have to convert from values between -128 and +127 to values
between 0 and 255.
*/
		if (b<0)
			return (b+256);
		else
			return b;}
	
	/**
	 * Routes text to the client's printError.
	 */
	public void logMessage(String message){
		client.printError(message);}

	/**
	 * pos is the start of a 0x1E payload whose first four bytes form the token. Bytes 2-3 are the
	 * low 16 bits. If byte 0 or byte 1 is nonzero, the full 32-bit token and the rest of the
	 * payload go to onGameData: for example 00 02 00 07 gives 0x020007. Otherwise byte 2 chooses
	 * between the quick switch (0) and daemon text messages (1).
	 */
	public void handleMessage(int pos, int l){
		int token;
		int i, rid;
		String newstr, oldnick;
		String text;
		
		token=toUnsigned(receiveBuffer[pos+2])*256+
			  toUnsigned(receiveBuffer[pos+3]);
		
/*
spiel nachrichten appletの部分に送信する
*/
		
		if (receiveBuffer[pos]!=0 || receiveBuffer[pos+1]!=0){
			token+=	toUnsigned(receiveBuffer[pos+1])*256*256+
					toUnsigned(receiveBuffer[pos])*256*256*256;
			byte[] buffer=new byte[l-4];
			for (i=0; i<l-4; i++){
				buffer[i]=receiveBuffer[pos+i+4];}
			
			try {
				client.onGameData(token, buffer, l-4);}
			catch (Exception e){
				this.logMessage("while SpielNCB: "+e);}
			return;}

/*
no applet related message. quick parse.
*/
		
		if (receiveBuffer[pos+2]==0){
			switch(token){
				
/*
server requires standard A data
*/
				case 0x03:
					client.sendStandardA();
					break;
/*
switch to the new game if the current game does not match
*/
				case 0x05:
					// gameId comes from payload bytes 6-7 and mode from bytes 10-11; the game is
					// switched only when there is no handler or its id differs.
					int gameId=toUnsigned(receiveBuffer[pos+6])*256+
								 toUnsigned(receiveBuffer[pos+7]);
					int mode=toUnsigned(receiveBuffer[pos+10])*256+
									toUnsigned(receiveBuffer[pos+11]);
					synchronized(client.rosterLock){
						if (client.gameHandler==null || client.gameHandler.getGameId()!=gameId){
							client.leaveGame(gameId, mode);}
						break;}

/*
서버가 표준 B 데이터를 필요
*/
				case 0x01:
					client.sendStandardB();
					break;
				
/* 
서버가 표준 C 데이터를 필요
*/
				case 0x02:
					client.sendStandardC();
					break;
/* 
서버가 표준 D 데이터를 필요
*/
				case 0x08:
					client.sendStandardD();
					break;
					
/* 
서버가 표준 E 데이터를 필요
*/
				case 0x09:
					client.sendStandardE();
					break;
				
/*
게임 명령을 보냅니다.
*/
				case 0x10:
					byte command= receiveBuffer[pos+4];
					client.sendGameCommand(command);
					break;
					
/*
16 names of 16 bytes each (zero terminated if shorter),
followed by the own seat at byte 260
*/
				case 0x20:
					// Slots keep their index even when empty, while nSubscribers counts only the
					// nonempty names. A 16-byte name with no zero byte stops at j=16. The seat
					// byte at offset 260 follows the 4-byte token and 16*16 name bytes.
					String[] subscribers=new String[16];
					int nSubscribers=0;
					for (i=0; i<16; i++){
						subscribers[i]=new String();
						subscribers[i]="";
						int j=0;
						byte cval=1;
						while (cval!=0 && j<16){
							cval=receiveBuffer[pos+4+i*16+j];
							if (cval!=0){
								subscribers[i]+=(char)cval;
								j++;
							}	//if
						}	//while
						if (j>0)
							nSubscribers++;}
					int ownSeat=toUnsigned(receiveBuffer[pos+260]);   
					client.setRoomState(subscribers, ownSeat, nSubscribers);
					break;

/*
object info
*/				
				case 0x31:
					// The object info is answered with standard A data once it has been parsed.
					parseObjectInfo(pos+4, l-4);
					client.sendStandardA();
					break;
				
/*
sending IC message
*/
				case 0x30:
					// The payload after the token is forwarded unchanged through sendBytes.
					byte buf[]= new byte[l-4];
					
					for (i=0; i<l-4; i++){
						buf[i]=receiveBuffer[pos+i+4];}
					client.sendBytes(buf, l-4);
					break;
					
				case 0x11:
					client.sendGameResign();
					break;

				case 0x45:
					client.sendStandardA();
					break;
				default:
					client.appendChat("# Fehler ! Nicht implementierte Spielenachricht " + token + "\n");
					break;
			}
		}	//if
		
/*
only the daemon sends these messages.
*/
		
		if ( receiveBuffer[pos+2]==1){
			// Text before the first space is taken as a nick and the rest as text; with no space
			// the whole string is the nick and the text is null.
			newstr=new String(receiveBuffer, (pos+4), (l-4));
			rid=newstr.indexOf(' ');
			if(rid==-1){
				oldnick=newstr;
				text=null;
			} else {
				oldnick=newstr.substring(0,rid);
				text=newstr.substring(rid+1,newstr.length());
			}
			// Tokens are shifted into the client's message numbers: 0x101-0x109 map to 0x3C-0x44,
			// 0x10A-0x116 to 0x76-0x82 and 0x117-0x11A to 0xA9-0xAC; e.g. 0x101-0xC5 = 0x3C.
			if ( token>=0x101 && token<=0x109)
				sendMessage(token-0xC5,oldnick,text);
			if ( token>=0x10A  && token<=0x116)
				sendMessage(token-0x94,oldnick,text);
			if ( token>=0x117  && token<=0x11A)
				sendMessage(token-0x6E,oldnick,text);
		}	//if
	}	//handleMessage

	private void showMessage(String s){
		try{
			client.appendChat(s);}
		catch (Exception e){
			System.out.println(e);
			e.printStackTrace();
		}	//catch
	}	//showMessage

/*
base interpreter
params: number of bytes read
*/
	
	protected int sequence;
	protected boolean busy;
	/**
	 * Holds the tail of a packet that was cut off at the end of a read, until the next call.
	 */
	protected byte[] pendingBytes= new byte[8+0xFFFF];
	protected int pendingLength=0;
	
	/**
	 * l is the number of newly read bytes. Packets are cut off in a loop. For example, with 5
	 * pending bytes and 20 new ones, l becomes 25; a packet with length 10 uses 18 bytes, and the
	 * remaining 7 are fewer than a header, so they become pendingBytes.
	 */
	public void parseStream(int l){
		int i, count, pos, token, length, maxpos;
		byte[] buf;
		String newstr, oldnick;
		int errCount=0;
		
/*
leftover bytes from the previous read go first.
*/
		if (pendingLength>0){
			// run placed the new read right after these bytes, so copying them to the front makes
			// the data contiguous from index 0.
			for (i=0; i<pendingLength; i++){
				receiveBuffer[i]=pendingBytes[i];}
			l+=pendingLength;
			pendingLength=0;}
		
		pos=0;
		maxpos=0;
		count=0;
		while (pos<l){
			// Fewer than 8 bytes cannot hold a header, so the rest is kept from maxpos.
			if (l-pos<8){
				maxpos=pos;
				pos=l;
				count=1;
				break;
			}	//if
			length=toUnsigned(receiveBuffer[7+pos])+
				   256*toUnsigned(receiveBuffer[6+pos]);
			// The payload is not complete yet, so the whole packet is kept for the next read.
			if (l-pos-8<length){
				maxpos=pos;
				pos=l;
				count=1;
				break;
			}	//if
/*
find out which message it is
*/
			try{
				token=toUnsigned(receiveBuffer[3+pos]);
				int receivedSequence=toUnsigned(receiveBuffer[1+pos]);

				// Only the first of a run of mismatches in this call is logged. The expected value
				// always advances by one instead of taking the received value: expecting 5 and
				// receiving 7 leaves 6 as the next expected value.
				if (receivedSequence!=sequence){
					if (errCount==0){
						this.logMessage("SI seq. mismatch: "+receivedSequence+" "+sequence);}
					errCount=1;		
				}	//if
				else{
					errCount=0;
				}
				sequence=(sequence+1)%256;
				
				switch(token){
					
/*
options changed
*/
					case 0x1D:
						// The options value is payload bytes 2-3; each bit sets one option.
						int nv = 256*toUnsigned(receiveBuffer[pos+10])+
								 toUnsigned(receiveBuffer[pos+11]);
						client.setChatWrap((nv&1)>0);
						client.setOption1State((nv&2)>0);
						echoEnabled=((nv&4)>0);
						client.showNewFlag=((nv&8)>0);
						commandFilter=((nv&16)>0);
						client.soundOption=((nv&32)>0);
						timestamps=((nv&64)>0);
						soundEnabled=((nv&128)==0);
						client.syncOptionStates();
						break;
						
/*
spiel messages
*/
					case 0x1E:
						handleMessage(pos+8, length);
						break;

/*
channel messages
*/
					case 0xA0:
						// The last payload byte is dropped from the text. With commandFilter on, a
						// line starting with '(' whose second character is not '+' is dropped when
						// exactly three spaces come between index 2 and the first ')'. Lines
						// starting with "(*" or "(+" are dropped when handleWhisper accepts them.
						if (length==0)
							break;
						newstr=new String(receiveBuffer, (8+pos), length-1);
						if (newstr.charAt(0)=='('){
							if (commandFilter && newstr.charAt(1)!='+'){
								i=0;
								for (int j=2; j<newstr.length() && newstr.charAt(j)!=')'; j++){
									if(newstr.charAt(j)==' ')
										i+=1;
								}
								if (i==3)
									break;
							}
							if ((newstr.charAt(1)=='*' || newstr.charAt(1)=='+') && client.handleWhisper(newstr))
								break;
						}
						// The prefix is zero-padded, e.g. 9:05:03 becomes "09:05:03 ".
						if(timestamps){
							Calendar now=Calendar.getInstance();
							StringBuffer sb=new StringBuffer();
							if(now.get(Calendar.HOUR_OF_DAY)<10)
								sb.append('0');
							sb.append(now.get(Calendar.HOUR_OF_DAY));
							sb.append(":");
							if(now.get(Calendar.MINUTE)<10)
								sb.append('0');
							sb.append(now.get(Calendar.MINUTE));
							sb.append(":");
							if(now.get(Calendar.SECOND)<10)
								sb.append('0');
							sb.append(now.get(Calendar.SECOND));
							sb.append(" ");
							sb.append(newstr);
							newstr=sb.toString();
						}
						showMessage(newstr+"\n");
						break;
						
/* 
주목!
*/
					case 0xA2:
						// The payload bytes form the sender's nick. A dialog is opened only if
						// none is stored for that nick; otherwise the existing one is brought to
						// the front.
						if(soundEnabled){
							oldnick="";
							for (i=0; i<length; i++){
								oldnick+=(char)receiveBuffer[i+8+pos];}
							sendMessage(0x50, oldnick);
							if (this.openWindows.get(oldnick)==null){
								openWindows.put(oldnick, new MessageDialog(client.getString(0x48),
											    GravonPanel.formatText(client.getString(0x49), oldnick),
											    openWindows, oldnick));}
							else
								((MessageDialog)openWindows.get(oldnick)).toFront();
							client.applet.queueSound("sound/wakeup.au");
						}
						break;

					// Payload bytes 1-3 hold a 24-bit room id. When byte 0 is above 0x80, the id
					// is made negative: 0xFFFFFE becomes -(0x1000000-0xFFFFFE) = -2.
					case 0xA5:
						int id=65536*toUnsigned(receiveBuffer[pos+9])
						+256*toUnsigned(receiveBuffer[pos+10])
						+toUnsigned(receiveBuffer[pos+11]);
						if (toUnsigned(receiveBuffer[pos+8])>0x80)
							id=-(0x1000000-id);
						synchronized (client.rosterLock){
							client.currentRoom=id;
						}	//sync
						buf=new byte[12];
						for (i=0; i<12; i++){
							buf[i]=0;}
						buf[3]=0x1F;
						buf[7]=0x4;
						buf[11]=0x4;
						sendPacket(buf);
						break;
						
/*
full player list / room list
*/
					case 0xB0:
						// 0xB0 and 0xB1 replace the whole list; 0xB2 and 0xB3 below append to it.
						playerListUpdate (pos+8, length, true);
						break;
					case 0xB1:
						entityListUpdate(pos+8, length, true);
						break;
							
					case 0xB8:
						playerInfoUpdate(pos+8, length);
						break;

					case 0xB9:
						roomInfoUpdate(pos+8, length);
						break;
						
/*
peer list update
*/
					case 0xB2:
						playerListUpdate (pos+8, length, false);
						break;
/*
room list update
*/
					case 0xb3:
						entityListUpdate(pos+8, length, false);
						break;
						
/*
user login
*/
					case 0xB4:
						playerConnect(pos+8, length);
						break;
						
/*
room creation
*/
					case 0xB5:
						roomCreate(pos+8, length);
						break;
						
/*
user logoff
*/
					case 0xB6:
						playerDisconnect(pos+8, length);
						break;

/*
room destruction message
*/
					case 0xB7:
						roomDestroy(pos+8, length);
						break;
						
/*
unknown command
*/
					default:
						client.appendChat("# Nicht implementierte Servermeldung " + token + "\n");
						break;
				}	//switch
			} catch (Exception e){
				System.out.println(e);
				e.printStackTrace();              
				this.logMessage("ServerInterface, paket base:"+e);
			}	//catch
			// The position advances even when a handler threw, so a bad packet is skipped rather
			// than parsed again.
			pos+=(length+8);
		}	//while
		
/*
keep the incomplete packet for the next read.
*/
		
		if (count==1){
			// Copies from maxpos to the end; i leaves the loop equal to the number of bytes kept.
			for (i=0; i<l-maxpos; i++){
				pendingBytes[i]=receiveBuffer[i+maxpos];}
			pendingLength=i;
		}	//if
	}	//parseStream

/*
실제 프로토콜 실행을 위한 재요청된 기능
*/
	
	public void run(){
		int l;
		
		// shutdown drops the client: the loop ends then
		while (!this.isInterrupted() && client!=null){
			try{
				if (client.loadingIndicator!=null)
					client.loadingIndicator.setGreenState(0);
				l=input.read(receiveBuffer, pendingLength, receiveBuffer.length-pendingLength);
				if (l<0){
					showMessage("# DEBUG: (ServerInterface) l<0: "+l+"\n");
					// the server closed the connection
					throw new SocketException();}
				if (l==0){
					showMessage("# DEBUG: (ServerInterface) l==0\n");}
				if (client.loadingIndicator!=null)
					client.loadingIndicator.setGreenState(1);
				if (l>0)
					parseStream(l);
			} 
			catch (SocketException e){
				// After shutdown the client is null, so the exception from the closed stream just
				// ends the loop.
				if (client==null)
					break;
				if (client.loadingIndicator!=null)
					client.loadingIndicator.setRedState(1);
				this.logMessage("SI: Socket Exception");
				client.sideGameActive=true;
				break;}
			catch (IOException e){
				this.logMessage("SI Exception: "+e);}
			catch (Exception e){
				this.logMessage("SI Allg. Exception: "+e);
			}	//catch
		}	//while
	}	//run

	/**
	 * client is cleared first, so run sees null both at the loop test and in its SocketException
	 * handler once the streams are closed.
	 */
	void shutdown(){
		client=null;
		if (pingSender!=null)
			pingSender.clearConnection();
		closeStreams();
		this.interrupt();
	}
	//shutdown

	protected GravonPanel client;
	/**
	 * Allocates the receive buffer and empties the client's room and player lists; it neither
	 * connects nor starts the thread.
	 */
	public ServerInterface(GravonPanel cl){
		super();
		receiveBuffer=new byte[8+0xFFFF];
		client=cl;
		sequence=0;
		client.roomTree=null;
		client.playerList=null;
		client.playerCount=0;
	}	//ServerInterface()

	void sendPacket(byte[] ba) throws IOException{
		sendPacket(ba, ba.length);
	}	//sendPacket
	
	/**
	 * Interrupts the ping thread before each write; pingSender must be set.
	 */
	void sendPacket(byte[] ba, int length) throws IOException{
		pingSender.interrupt();
		output.write(ba, 0, length);
	}	//sendPacket

	void closeStreams(){
		try{
			output.close();
			input.close();
		}	//try
		catch (Exception e){}
	}	//closeStreams
	
/*
connect to the server and log in.
returns null on success, otherwise the error text.
*/
	
	String connect(String nick, String extra_f, String profile, String pass, int retries){
		Socket s=null;
		byte[] buf, buf2, hello, passbuf;
		int i, j;
		
		try{
/*
create connection. stop running if connection fails
*/
			if (client.applet.serverHost!=null)
				s=new Socket(client.applet.serverHost, client.serverPort);
			else
				s=new Socket(GravonPanel.serverHost, client.serverPort);
			input=s.getInputStream();
			output=s.getOutputStream();
			
			// The nick is zero-padded into the first 16 bytes, and the retry count is placed at
			// byte 16 ahead of the fixed bytes.
			byte[] bytes=nick.getBytes();
			buf=new byte[28];
			for (i=0; i<16; i++){
				if (i<nick.length()){
					buf[i]=bytes[i];
				}	
				else{
					buf[i]=0;}
			}	//for
			
			buf[16]=(byte)retries;
			buf[17]=0;
			buf[18]=0;
			buf[19]=(byte)0x84;
			buf[20]=0;
			buf[21]=0;
			buf[22]=0;
			buf[23]=(byte)0x76;
			buf[24]=(byte)0x4E;
			buf[25]=(byte)0xBC;
			buf[26]=(byte)0x2D;
			buf[27]=(byte)0xF8;
			hello=buf;
			
			// The profile block is zeroed, with extra_f in bytes 0-15 and profile in bytes 16-31;
			// longer strings are cut at 16 characters.
			buf2=new byte[36];
			for (i=0; i<36; i++){
				buf2[i]=0;
			}	//for
			
			bytes=extra_f.getBytes();
			i=0;
			for (j=0; j<16 && j<extra_f.length(); j++){
				buf2[j]=bytes[i];
				i++;}
			
			bytes=profile.getBytes();
			i=0;
			for (j=0; j<16 && j<profile.length(); j++){
				buf2[j+16]=bytes[i];
				i++;}
			
			passbuf=new byte[16];
			bytes=pass.getBytes(); //daemon password
			i=0;
			for (j=0; j<16; j++){
				if (j<pass.length()){
					passbuf[j]=bytes[i];
					i++;
				} else
					passbuf[j]=0;
			}	//for
			
			buf=new byte[28];
			i=0;
			// read may return fewer bytes than asked, so it loops until 28 arrive; end of stream
			// leaves i short and gives error text 142.
			while (i<28){
				j=input.read(buf, i, 28-i);
				if (j<0)
					break;
				i+=j;}
			if (i!=28)
				return getErrorText(142);
			
			switch (buf[19]){
				case 0x31:
					return getErrorText(145);
				case 0x32:
					return getErrorText(146);
				case 0x30:
					return getErrorText(143);
				case 0x08:
					return getErrorText(144);
				default:
					break;
			}
			
			output.write(hello);
			buf=new byte[1];
			i=input.read(buf);
			if (i!=1){
				return getErrorText(147);}
			
			switch(buf[0]){
				case 0:
				break;
				case 1:
				return getErrorText(148);
				case 2:
				return getErrorText(149);
				case 6:
				return getErrorText(150);
				default:
				return getErrorText(151);}	//switch
			
/*
output profile [36byte]
*/
			
			output.write(buf2);
			
			buf=new byte[1];
			i=input.read(buf);
			if (i!=1)
				return getErrorText(152);
			switch (buf[0]){
				case 0:
				// A status of 0 means no password was asked for, so if one was given, a dialog
				// shows text 163 and login still succeeds.
				if (pass.length()!=0)
					new MessageDialog("GameLounge", getErrorText(163));
				break;
				case 3:
				return getErrorText(153);
				case 4:
				return getErrorText(154);
				case 5:
				return getErrorText(155);
				case 7:
				return getErrorText(156);
				case 8:
				return getErrorText(157);
				case 9:
				return getErrorText(158);
				case 11:
				output.write(passbuf);
				buf=new byte[1];
				i=input.read(buf);
				if (i!=1)
					return getErrorText(160);
				switch(buf[0]){
					case 0:
					break;
					case 10:
					return getErrorText(161);
					default:
					return getErrorText(162);
				}	//switch
				break;
				default:
				return getErrorText(159);}	//switch
			
		}	//try 
		catch (IOException e){
			return getErrorText(1);
		}	//catch

		return null;
	}	//connect
	
	/**
	 * Looks up the numbered entry in the client's string table.
	 */
	protected String getErrorText(int num){
		return client.getString(num);}

}	//ServerInterface
