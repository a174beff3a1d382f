/**
 * Holds one room decoded from a big-endian byte buffer and chains rooms into a singly linked list
 * through next. readHeader fills the fields from a full record. readUpdates applies a run of
 * tagged field changes: it first copies each old value into child and marks the tag in changed, so
 * callers can see what changed and compare old with new. The search and count helpers walk from
 * the current node along next, and most of them treat a gameId of 0 as matching every room.
 * printRoomList formats the panel's room list as a text table and hands it to the chat through
 * User.sendMessage.
 */
public class Room 
{
  public int number;
  public int gameId;
  public int mode;
  public int status;
  public int maxUsers;
  public int userCount;
  /**
   * Holds at most 16 ids; slots from userCount up are 0 after readHeader.
   */
  public int[] userIds;
  public int visibility;
  public int created;
  public int flagBits;
  public String name;
  /**
   * Indexed by update tag; true for each tag seen in the last readUpdates call.
   */
  public boolean[] changed;
  public Room next;
  /**
   * Holds the values fields had before the last readUpdates; it is created on the first update and
   * reused after that.
   */
  public Room child;

  public Room()
  {
    next = null;
    userIds = new int[16];
    changed = new boolean[32];
  }

  /**
   * Turns a signed byte back into 0..255; for example, byte -1 becomes 255.
   */
  private int unsignedByte (byte b) 
  {
    if (b < 0) return b+256;
    else return b;
  }

  /**
   * Unlinks every node after this one, recursing once per node, so the call depth grows with the
   * list length.
   */
  public void clearChain() 
  {
    if (next != null) next.clearChain();
    next = null;
  }

  /**
   * Reads big-endian fields in this order: a 2-byte id, then number, gameId, mode, status,
   * maxUsers, a user count with 4 bytes per user, visibility, created, flagBits and a
   * length-prefixed name. Returns the id without storing it.
   */
  public int readHeader (byte[] buffer, int index)
  {
    // Clears flags left over from an earlier readUpdates call, because a full header is not a
    // change.
    for (int i = 0; i < 32; i++)
    {
      changed[i] = false;
    }

    // Detaches the node; the caller has to link it into the list again.
    next = null;

    int id = unsignedByte(buffer[index++])*0x100;
    id += unsignedByte(buffer[index++]);

    // Four bytes, most significant first: 01 02 03 04 give 0x01020304. A first byte of 0x80 or
    // more overflows into a negative int.
    number = unsignedByte(buffer[index++])*0x100*0x10000;
    number += unsignedByte(buffer[index++])*0x10000;
    number += unsignedByte(buffer[index++])*0x100;
    number += unsignedByte(buffer[index++]);

    gameId = unsignedByte(buffer[index++])*0x100;
    gameId += unsignedByte(buffer[index++]);

    mode = unsignedByte(buffer[index++])*0x100;
    mode += unsignedByte(buffer[index++]);

    status = unsignedByte(buffer[index++]);

    maxUsers = unsignedByte(buffer[index++]);

    // Zeroes the old ids so that slots past the new count do not keep stale values.
    for (int i = 0; i < 16; i++) userIds[i] = 0;
    int count = unsignedByte(buffer[index++]);
    // The count byte can reach 255, but only 16 ids are kept. All count ids are still read so that
    // index stays aligned: a count of 20 sets userCount to 16, reads 80 bytes and drops ids 16 to
    // 19.
    userCount = Math.min(count, userIds.length);
    for (int i = 0; i < count; i++)
    {
      int userId  = unsignedByte(buffer[index++])*0x100*0x10000;
      userId += unsignedByte(buffer[index++])*0x10000;
      userId += unsignedByte(buffer[index++])*0x100;
      userId += unsignedByte(buffer[index++]);
      if (i < userIds.length) userIds[i] = userId;
    }

    visibility = unsignedByte(buffer[index++]);

    created  = unsignedByte(buffer[index++])*0x100*0x10000;
    created += unsignedByte(buffer[index++])*0x10000;
    created += unsignedByte(buffer[index++])*0x100;
    created += unsignedByte(buffer[index++]);

    flagBits = unsignedByte(buffer[index++])*0x100*0x10000;
    flagBits += unsignedByte(buffer[index++])*0x10000;
    flagBits += unsignedByte(buffer[index++])*0x100;
    flagBits += unsignedByte(buffer[index++]);

    int length = unsignedByte(buffer[index++]);

    name = new String();
    for (int i = 0; i < length; i++) 
    {
      // Each byte becomes the char with the same code, 0 to 255.
      name = name + (char)unsignedByte(buffer[index++]);
    }

    return id;
  }

  /**
   * Reads tag bytes until index reaches index+length. Each tag is followed by its value in the
   * same layout readHeader uses. A tag outside 1 to 9 uses up only its own byte, so any value
   * bytes after it are read as further tags.
   */
  public void readUpdates (byte[] buffer, int index, int length, GravonPanel panel)
  {
    for (int i = 0; i < 32; i++)
    {
      changed[i] = false;
    }

    int endIndex = index + length;

    if (child == null) child = new Room();

    for (; index < endIndex;)
    {
      int field = unsignedByte (buffer[index++]);
      // Tags of 32 and above are not recorded in changed but still go through the switch.
      if (field < changed.length) changed[field] = true;

      switch (field)
      {
	      case 1:
	        child.gameId = gameId;
	        gameId = unsignedByte(buffer[index++])*0x100;
	        gameId += unsignedByte(buffer[index++]);
	        break;

	      case 2:
	        child.mode = mode;
	        mode = unsignedByte(buffer[index++])*0x100;
	        mode += unsignedByte(buffer[index++]);
	        break;

	      case 3:
	        child.status = status;
	        status = unsignedByte(buffer[index++]);
	        break;

	      case 4:
	        child.maxUsers = maxUsers;
	        maxUsers = unsignedByte(buffer[index++]);
	        break;

	      case 5:
	        // child gets the old id only for slots that receive a new one. With more than 16 ids,
	        // userCount is capped and the extra ids are read and dropped.
	        int count = unsignedByte(buffer[index++]);
	        userCount = Math.min(count, userIds.length);
	        for (int i = 0; i < count; i++)
	        {
	          int userId  = unsignedByte(buffer[index++])*0x100*0x10000;
	          userId += unsignedByte(buffer[index++])*0x10000;
	          userId += unsignedByte(buffer[index++])*0x100;
	          userId += unsignedByte(buffer[index++]);
	          if (i < userIds.length)
	          {
	            child.userIds[i] = userIds[i];
	            userIds[i] = userId;
	          }
	        }
	        // Slots from count to 15 are cleared; when count is 16 or more this loop does nothing.
	        for (int i = count; i < 16; i++) userIds[i] = 0;
	        break;

	      case 6:
	        child.visibility = visibility;
	        visibility = unsignedByte(buffer[index++]);
	        break;

	      case 7:
	        child.created = created;
	        created  = unsignedByte(buffer[index++])*0x100*0x10000;
	        created += unsignedByte(buffer[index++])*0x10000;
	        created += unsignedByte(buffer[index++])*0x100;
	        created += unsignedByte(buffer[index++]);
	        break;

	      case 8:
	        child.flagBits = flagBits;
	        flagBits = unsignedByte(buffer[index++])*0x100*0x10000;
	        flagBits += unsignedByte(buffer[index++])*0x10000;
	        flagBits += unsignedByte(buffer[index++])*0x100;
	        flagBits += unsignedByte(buffer[index++]);
	        break;

	      case 9:
	        child.name = name;
	        name = new String();
	        int length2 = unsignedByte(buffer[index++]);
	        for (int i = 0; i < length2; i++) 
	        {
	          name = name + (char)unsignedByte(buffer[index++]);
	        }
	        // Only a rename of the panel's current room is reported, by sending the new name with
	        // message code 79.
	        if (number == panel.currentRoom) 
          {
            panel.sendMessage(79,name);
          }
	        break;
      }
    }
  }

    /**
     * A gameId of 0 matches every room. The count runs from this node to the end of the list.
     */
    public int countOwned(int gameId) 
    {
      int    count = 0;
      Room   room  = this;
      while (room != null)
      {
        if ((room.gameId == gameId) || (gameId == 0)) count++;
        room = room.next;
      }
      return count;
    }

    /**
     * Adds getSeatCount of each matching room from this node to the end of the list; a gameId of 0
     * matches every room.
     */
    public int sumSeats(int gameId) 
    {
      int    sum  = 0;
      Room   room = this;
      while (room != null)
      {
        if ((room.gameId == gameId) || (gameId == 0)) sum += room.getSeatCount();
        room = room.next;
      }
      return sum;
    }
    
    /**
     * Returns null when no room from this node on has that number.
     */
    public Room findRoom(int roomId) 
    {
      Room room = this;
      while ((room != null) && (room.number != roomId)) room = room.next;
      return room;
    }
    
    /**
     * Checks this node too; returns null when none matches.
     */
    public Room findOwned(int gameId) 
    {
      Room room = this;
      while (room != null)
      {
        if ((room.gameId == gameId) || (gameId == 0)) return room;
        room = room.next;
      }
      return null;
    }

    /**
     * Starts after this node, so calling it again on each room it returns walks through every
     * match.
     */
    public Room findNextOwned(int gameId) 
    {
      Room room = this.next;
      while (room != null)
      {
        if ((room.gameId == gameId) || (gameId == 0)) return room;
        room = room.next;
      }
      return null;
    }
    
    public int getUserCount()
    {
      return userCount;
    }

    /**
     * Counts pairs, rounded up, times 25 seats: maxUsers is used when visibility is 0, otherwise
     * userCount. A floor of 50 applies. Example: maxUsers 5 gives 6/2*25 = 75; userCount 1 gives
     * 25, which is raised to 50.
     */
    public int getSeatCount()
    {
      int numSeats;
      if (visibility == 0.) 
      {
        numSeats = (maxUsers+1) / 2 * 25;
      }
      else 
      {
        numSeats =  (userCount+1) / 2 * 25; 
      }
      if (numSeats < 50) numSeats = 50;
      return numSeats;
    }

    /**
     * Returns the head of the list as it stands after removal: this node's successor when this
     * node matches, otherwise this node. Only the first match is unlinked, and it keeps its own
     * next link. Callers must store the result as the new head.
     */
    public Room removeRoom(int roomId) 
    {
      Room thisRoom = this;

      if (thisRoom.number == roomId) return thisRoom.next;

      while ((thisRoom.next != null) && (thisRoom.next.number != roomId)) thisRoom = thisRoom.next;
      
      if (thisRoom.next != null) thisRoom.next = thisRoom.next.next;

      return this;
    }
    
    /**
     * Always returns 16 entries. Slots from userCount up hold empty strings. An id not found in
     * panel.playerList shows as "****" when visibility is above 0 and either the flag bit with
     * value 4 is clear or status equals maxUsers; otherwise it shows as empty.
     */
    public String[] getUserNames (GravonPanel panel)
    {
      String result[] = new String[16];
      User   user;

      for (int i = userCount; i < 16; i++) result[i] = "";
      
      for (int i = 0; i < userCount; i++)
      {
        user = panel.playerList.findById (userIds[i]);
        if (user != null) result[i] = new String(user.nick);
        else if ((visibility > 0) && ((flagBits & 4) == 0 || status == maxUsers)) result[i] = "****";
        else result[i] = "";
      }
     
      return result; 
    }

    /**
     * Walks the user list given, not this room list, and counts users whose roomId equals this
     * room's number.
     */
    public int countUsersInRoom(User user) 
    {
      int count = 0;
      User u = user;
      while (u != null)
      {
        if (u.roomId == number) count++;
        u = u.next;
      }
      return count;
    }
    
    /**
     * Returns a 1-based position, or 0 when the id is absent. Example: userIds [7,9] with
     * userCount 2 give 2 for id 9 and 0 for id 4.
     */
    public int indexOfUser(int userId) 
    {
      int i=0; while (i<userCount && userIds[i]!=userId) i++;
      return i==userCount? 0: i+1;
    }
    
    public static void sendMessage(GravonPanel panel, String s) 
    {
      User.sendMessage(panel,s);
    }
        
    /**
     * Builds the whole table in one buffer and sends it once; an empty tree produces a single line
     * instead. The member count comes from panel.playerList.countRoomMembers, not from this room's
     * userCount.
     */
    public static void printRoomList(GravonPanel panel) 
    {
      // Raumliste
      Room room = panel.roomTree;
      if (room == null) 
      {
         sendMessage(panel,"* Kein Raum vorhanden (vermutlich ein Fehler)\n");
         return;
      }
        
      StringBuffer buffer = new StringBuffer();
      
      // Kopfzeile
      buffer.append("\n*        RAUM  USER  NAME\n"); 
      buffer.append("* ----------------------------------------------------------------------------\n");

      while (room != null)
      {
        buffer.append("* ");
        String n;
        int padding;
        
        // Raumnummer
        n = "" + room.number;
        // Right-aligns the number in 11 characters; a longer number gets no padding and pushes the
        // columns to the right.
        padding = 11 - n.length();
        for (int k=0; k<padding; k++) n = " "+n;  
        buffer.append(n);
          
        // Benutzeranzahl
        n = "" + panel.playerList.countRoomMembers(room.number);
        padding = 6 - n.length();
        for (int k=0; k<padding; k++) n = " "+n;              
        buffer.append(n);
        
        // Leerzeichen
        buffer.append("  ");
        
        // Raumname  
        buffer.append(room.name);
        
        // Return
        buffer.append("\n"); 

        room = room.next;
      }
        
      sendMessage(panel,buffer.toString());
      } // end printRoomList

    }
