/*
 * Keeps an ordered list of draw commands, each with a non-negative int key, and replays them onto
 * a Graphics in insertion order. The same class serves as both the list and its entries. The
 * public constructor makes a list that holds a target and a Vector, while add builds entries with
 * the protected constructor. Every lookup by key goes through indexOf, which finds the first entry
 * with that key or throws IllegalArgumentException. draw paints visible entries from first to
 * last, and hitTest scans from last to first, so the entry painted on top under a point wins.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.lang.reflect.Method;
import java.util.Vector;

//*****************************************************************************
public class DrawCommandList 
//*****************************************************************************            
  {
//*****************************************************************************
// Public constants
//*****************************************************************************

  public final static int KIND_IMAGE            = 1;
  /**
   * KIND_METHOD payloads are Methods invoked on the list's target, with the Graphics put in front
   * of the stored args; KIND_GRAPHICS_METHOD payloads are Methods invoked on the Graphics itself
   * with the args unchanged.
   */
  public final static int KIND_METHOD           = 2;
  public final static int KIND_GRAPHICS_METHOD  = 3;  
   
//*****************************************************************************
// Protected attributes
//*****************************************************************************

  protected int key;
  /**
   * An Image for KIND_IMAGE, a java.lang.reflect.Method for the two method kinds; add rejects
   * null.
   */
  protected Object payload;
  protected Object[] args;
  protected Point position;
  /**
   * Holds width in x and height in y, not a second corner.
   */
  protected Point size;
  protected int kind; // KIND_IMAGE | KIND_METHOD | KIND_GRAPHICS_METHOD
  protected boolean visible;
  /**
   * Set only on the list object; draw uses the list's target, not an entry's, as the receiver for
   * KIND_METHOD.
   */
  protected Object target; 
  protected Vector items; // of DrawCommandList


  /**
   * Entries are built through this constructor and get neither an items Vector nor a target.
   */
  protected DrawCommandList() 
    {
    }

  public DrawCommandList(Object target) 
    {
    this.target = target;
    items = new Vector ();
    } 
    

  /**
   * Appends without checking for an existing key, so a duplicate key is stored but only its first
   * entry can be reached by key. kind is not checked; an entry whose kind matches no case in draw
   * is stored and never painted.
   */
  public void add(int key, int kind, Object payload, Object[] args, 
                  int x, int y, int width, int height) 
                      throws IllegalArgumentException, NullPointerException 
    {
    // A negative key is refused because hitTest returns -1 to mean no hit.
    if (key < 0)  throw new IllegalArgumentException();
    if (payload == null)  throw new NullPointerException(); 
    DrawCommandList item = new DrawCommandList();
    item.key = key;
    item.payload = payload;
    item.args = args;
    item.position = new Point(x,y);
    item.size = new Point(width,height);
    item.kind = kind;
    item.visible = true;
    items.addElement(item);
    } 

  public void clear()
    {
    items.removeAllElements();
    }

  /**
   * Each getter throws IllegalArgumentException for an unknown key; getPosition and getSize return
   * the stored Point itself, so changing it moves or resizes the entry.
   */
  public Object getPayload(int key) 
    {
    return ((DrawCommandList)items.elementAt(indexOf(key))).payload; 
    }

  public int getKind(int key) 
    {
    return ((DrawCommandList)items.elementAt(indexOf(key))).kind; 
    }  

  public Point getPosition(int key) 
    {
    return ((DrawCommandList)items.elementAt(indexOf(key))).position; 
    }
    

  public Point getSize(int key) 
    { 
    return ((DrawCommandList)items.elementAt(indexOf(key))).size; 
    } 

  /**
   * Linear scan from the front. Example: keys [3,5,3] give index 0 for key 3, while key 7 runs
   * index up to 3 and throws.
   */
  private int indexOf(int key) throws IllegalArgumentException
    {
    int index;
    for (index = 0;
        (index < items.size()) && ((DrawCommandList)items.elementAt(index)).key != key; 
        index++);
    
    if (index == items.size()) throw new IllegalArgumentException();    
    return index;
    } 

  /**
   * Returns the previous visibility so the caller can restore it later; a hidden entry is skipped
   * by both draw and hitTest.
   */
  public boolean setVisible(int key, boolean visible) 
    {
    DrawCommandList item;
    item = (DrawCommandList)items.elementAt(indexOf(key));
    boolean lastVisible = item.visible;
    item.visible = visible;
    return lastVisible;    
    }

  /**
   * Removes only the first entry with this key.
   */
  public void remove(int key) 
    { 
    items.removeElementAt(indexOf(key));
    }

  /**
   * Edges are inclusive: an entry at (10,10) with size (20,5) is hit for x from 10 to 30 and y
   * from 10 to 15.
   */
  public int hitTest(int x, int y) 
    {     
    DrawCommandList item;
    for (int i = items.size() - 1; i >= 0; i--) // back to front
      {
      item = (DrawCommandList)items.elementAt(i); 
      if (
          item.visible &&
          (x >= item.position.x) && 
          (x <= (item.position.x + item.size.x)) && 
          (y >= item.position.y) && 
          (y <= (item.position.y + item.size.y)) 
         ) 
        {
        return item.key; // Item has been hit
        }
      }
    return -1; // No item has been hit
    } // end hittest



  /**
   * An exception from one entry, such as a wrong payload type or a failing invoke, is caught
   * inside the loop, so the entries after it still draw.
   */
  public void draw(Graphics graphics, Component component) 
    {
    for (int i = 0; i < items.size(); i++) 
      {
      try 
        {
        DrawCommandList item = (DrawCommandList)items.elementAt(i);
        if (!item.visible) continue;
         
        // Depending on what type of object this is: 
        switch(item.kind) 
          {
          case KIND_IMAGE:
              graphics.drawImage((Image)item.payload, 
                                 item.position.x, 
                                 item.position.y, 
                                 item.size.x, 
                                 item.size.y, 
                                 component);
              break;
          case KIND_METHOD:
              Method method = (Method) item.payload;
              // Example: two stored args give offset 3 and new_args [graphics, a0, a1].
              int offset = 1;
              if (item.args != null) offset += item.args.length;
              Object[] new_args = new Object[offset];
              new_args[0] = graphics;
              if (item.args != null) 
                {            
                System.arraycopy(item.args,0,new_args,1,offset-1);
                }
              method.invoke(target,new_args);
              break;
          // Null args are passed as they are, which Method.invoke accepts for methods that take no
          // parameters.
          case KIND_GRAPHICS_METHOD:
              ((Method)item.payload).invoke(graphics,item.args);
              break;                      
              }
        } 
      catch (Exception ex) 
        {
        // a failing draw command is skipped
        } 
    
      }
    }

  } // end class DrawCommandList
