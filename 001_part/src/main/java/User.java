/*
 * Holds one user decoded from a big-endian byte buffer and chains users into a singly linked list
 * through next. readHeader fills the fields from a full record. readUpdates applies tagged
 * changes: it saves old values in a fresh previous object, marks each tag in changed, and sends
 * panel messages for changes to nick, room and status. Those messages go out when the change
 * concerns the panel's current room or the local user. The list helpers walk forward from a node;
 * the static printers format panel.playerList as text for panel.appendChat.
 */
import java.awt.Color;

public class User 
{
  public User next;
  public int userId;
  public String nick;
  public int roomId;
  public String statusText;
  public Color color;
  /**
   * Holds only the low byte of its four-byte field.
   */
  public int idleTime;
  /** Account flags, bit 0 = registered. */
  public int flags;
  public int lastSeen;
  public boolean[] changed;
  /**
   * Replaced by a new User on every readUpdates call, so only the fields changed in the last batch
   * hold old values; the rest keep their defaults.
   */
  public User previous;
  public double[] values;
  public String note = null;


  public User()
  {
    next = null;
    changed = new boolean[32];
    values = new double[3];
  }

  private int unsignedByte (byte b)
  {
    if (b < 0) return b+256;
    else return b;
  }

  /**
   * Recurses once per node, so the call depth grows with the list length.
   */
  public void clearChain()
  {
    // entfernt alle Teil-User
    if (next != null) next.clearChain();
    next = null;
  }

  /**
   * Reads a 2-byte id (returned, not stored), one skipped byte, a 3-byte userId, a length-prefixed
   * nick, a 4-byte roomId, a length-prefixed statusText, 3-byte flags, 4 bytes, a 4-byte lastSeen.
   */
  public int readHeader (byte[] buffer, int index)
  {
    for (int i = 0; i < 32; i++)
    {
      changed[i] = false;
    }

    next = null;

    int id = unsignedByte(buffer[index++])*0x100;
    id += unsignedByte(buffer[index++]);

    index++;
    // Three bytes, so the value stays between 0 and 0xFFFFFF and is never negative.
    userId  = unsignedByte(buffer[index++])*0x10000;
    userId += unsignedByte(buffer[index++])*0x100;
    userId += unsignedByte(buffer[index++]);

    int length = unsignedByte(buffer[index++]);
    nick = new String();
    for (int i = 0; i < length; i++)
    {
      nick = nick + (char)unsignedByte(buffer[index++]);
    }

    // Four bytes; a first byte of 0x80 or more overflows into a negative int.
    roomId  = unsignedByte(buffer[index++])*0x100*0x10000;
    roomId += unsignedByte(buffer[index++])*0x10000;
    roomId += unsignedByte(buffer[index++])*0x100;
    roomId += unsignedByte(buffer[index++]);

    length = unsignedByte(buffer[index++]);
    statusText = new String();
    for (int i = 0; i < length; i++)
    {
      statusText = statusText + (char)unsignedByte(buffer[index++]);
    }

    flags  = unsignedByte(buffer[index++])*0x10000;
    flags += unsignedByte(buffer[index++])*0x100;
    flags += unsignedByte(buffer[index++]);
    // Of the 4 bytes after flags, only the last is read, as idleTime.
    idleTime = unsignedByte(buffer[index+3]);
    // Moves past all four bytes, including the three that were not read.
    index += 4;

    lastSeen  = unsignedByte(buffer[index++])*0x100*0x10000;
    lastSeen += unsignedByte(buffer[index++])*0x10000;
    lastSeen += unsignedByte(buffer[index++])*0x100;
    lastSeen += unsignedByte(buffer[index++]);

    return id;
  }

  /**
   * Reads tag bytes until index reaches index+length. A tag outside 1 to 6 uses up only its own
   * byte.
   */
  public void readUpdates (byte[] buffer, int index, int length, GravonPanel panel)
  {
    for (int i = 0; i < 32; i++)
    {
      changed[i] = false;
    }

    int endIndex = index + length;

    previous = new User();

    for (; index < endIndex;)
    {
      int field = unsignedByte(buffer[index++]);
      // Tags of 32 and above are not recorded in changed but still go through the switch.
      if (field < changed.length) changed[field] = true;

      switch (field)
      {
        case 1:
          previous.nick = nick;
          nick = new String();
          int length2 = unsignedByte(buffer[index++]);
          for (int i = 0; i < length2; i++)
          {
            nick = nick + (char)unsignedByte(buffer[index++]);
          }
          // The rename is reported with message code 74, old and new nick, only when the user is
          // in the panel's current room.
          if (roomId == panel.currentRoom) 
          {
            panel.sendMessage(74,previous.nick,nick);
          }
          break;

        case 2:
          previous.roomId = roomId;
          roomId  = unsignedByte(buffer[index++])*0x100*0x10000;
          roomId += unsignedByte(buffer[index++])*0x10000;
          roomId += unsignedByte(buffer[index++])*0x100;
          roomId += unsignedByte(buffer[index++]);
          // For the local user, a move to a room id below 0x1000000 sends code 77 with the number
          // and panel.roomName. For other users, leaving or entering the current room sends 75 or
          // 76, in each case only when that room id is below 0x1000000.
          if (userId == panel.localId) 
          {
            if (roomId < 0x1000000) 
            {
              panel.sendMessage(77,""+roomId,panel.roomName(roomId));
            }
          }
          else 
          {
            if ((previous.roomId < 0x1000000) && (previous.roomId == panel.currentRoom)) 
            {
              panel.sendMessage(75, nick);
            }
            if ((roomId < 0x1000000) && (roomId == panel.currentRoom)) 
            {
              panel.sendMessage(76, nick);
            }
          }
          break;

        case 3:
          previous.statusText = statusText;
          statusText = new String();
          length2 = unsignedByte(buffer[index++]);
          for (int i = 0; i < length2; i++)
          {
            statusText = statusText + (char)unsignedByte(buffer[index++]);
          }
          // Only the local user's own status change is reported, with code 78.
          if (userId == panel.localId) 
          {
            panel.sendMessage(78,statusText);
          }
          break;

        case 4:
          previous.flags = flags;
          flags  = unsignedByte(buffer[index++])*0x10000;
          flags += unsignedByte(buffer[index++])*0x100;
          flags += unsignedByte(buffer[index++]);
          break;

        case 5:
          previous.idleTime = idleTime;
          // As in readHeader, of the four bytes only the last is kept.
          index += 3; // skipped
          idleTime = unsignedByte(buffer[index++]);
          break;

        case 6:
          previous.lastSeen = lastSeen;
          lastSeen  = unsignedByte(buffer[index++])*0x100*0x10000;
          lastSeen += unsignedByte(buffer[index++])*0x10000;
          lastSeen += unsignedByte(buffer[index++])*0x100;
          lastSeen += unsignedByte(buffer[index++]);
      }
    }
  }


  /**
   * Counts this node and every node after it whose roomId matches.
   */
  public int countInRoom(int roomId)
  {
    int    count = 0;
    User   user  = this;
    while (user != null)
    {
      if (user.roomId == roomId) count++;
      user = user.next;
    }
    return count;
  }


  /**
   * Returns null when no user from this node on has that id.
   */
  public User findById(int userId) {
    User user = this;
    while ((user != null) && (user.userId != userId)) user = user.next;
    return user;
  }

  /**
   * Returns the head of the list as it stands after removal: this node's successor when this node
   * matches, otherwise this node. Only the first match is unlinked, and callers must store the
   * result as the new head.
   */
  public User removeById(int userId)
  {
    User user = this;

    if (user.userId == userId) return user.next;

    while ((user.next != null) && (user.next.userId != userId)) user = user.next;

    if (user.next != null) user.next = user.next.next;

    return this;
  }

  /**
   * Gives the same count as countInRoom; Room.printRoomList calls this one.
   */
  public int countRoomMembers(int roomId)
  {
    int count = 0;
    User user = this;

    while (user != null)
    {
      if (user.roomId == roomId) { count++; }
      user = user.next;
    }

    return count;
  }


  public static void sendMessage(GravonPanel panel, String s) {
    panel.appendChat(s);
  }

  /**
   * Passes inRoom false, so the roomId of 0 is ignored and every user is listed.
   */
  public static void printAllUsers(GravonPanel panel)    { printUserList(panel,0,false); }
  public static void printUsersInRoom(GravonPanel panel,int roomId) { printUserList(panel,roomId,true); }

  /**
   * The header reports panel.playerCount even when inRoom limits the rows to one room.
   */
  public static void printUserList(GravonPanel panel,
                            int  roomId,
                            boolean inRoom)

    {
    User   user = panel.playerList;
    String n;

    if (panel.playerList == null) {
      sendMessage(panel, "* 0 User eingeloggt? (vermutlich ein Fehler)\n");
      return;
    }

    sendMessage(panel, "\n* "+panel.playerCount+" user online\n*\n* NICK                  RAUM IDLE         STATUS\n* ----------------------------------------------------------------------------\n");

    while (user!=null)
    {
      // Raumnummer
      n = "" + user.roomId;
      int length = n.length();
      // Pads so that nick plus room number fill 26 characters: a 4-character nick in room 12 gets
      // 20 spaces before 12. A longer nick gets no padding.
      for (int k=0; k<(26 - (user.nick.length() + length)); k++) n = " "+n;

      // Benutzername, Raumnummer, Status-Text; inRoom lists only the users of roomId
      if (!inRoom || user.roomId == roomId)
        sendMessage(panel, "* "+user.nick+n+"              "+user.statusText+"\n");
      user = user.next;
    }

  } // end printUserList
}
