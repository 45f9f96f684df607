import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The MainCanvas implements Runnable; the method run()
 * contains the game loop.
 */

public final class MainCanvas
extends Canvas implements Runnable
{
  public Game game = new Game();

  public static long pausedAt;
  public static long pausedDuration;
  private static int frameCounter = 0;  //Used for gc
  public static boolean paused = false;
  public static boolean stopRequested = false;
  public static boolean useAltKeys = true;

  public boolean ready;
  public static String lastError = "";
  public long lastKeyTime = 0;  //Used to prevent key repeats
  public int lastKey = 0;
  public static boolean keysEnabled = true;
  public static boolean fastMode = false;

  public MainCanvas()
  {
    Session.start();
   
    // Initialize game state
    game = new Game();
    Display.getDisplay(CMIDlet.midlet).setCurrent(this);
    setFullScreenMode(true);
    
    // start calls our overridden version of run()
    (new Thread(this)).start();
  }

  public final void refresh()
  {
    if (paused)
    {
      paused = false;
      Display.getDisplay(CMIDlet.midlet).setCurrent(this);
      System.gc();
    }
    repaint();
  }
  
  public static final void pauseGame()
  {
    Images.unload();
    paused = true;
  }

  public static final void runGc()
  {
    System.gc();
  }
  
  /**
   * run method for the game loop.  Sleeps 30 ms per frame
   * while not paused.
   */
  public final void run()
  {
    ready = true;
    stopRequested = false;


    // The loop ends when stopRequested becomes true, and then the app is destroyed.
    while (!stopRequested)
    {    
      try
      {
        Thread.yield();
        if (!paused)
        {
          game.update();
          // Sleeping 30 ms paces each frame. serviceRepaints waits for paint, so update and paint
          // never overlap.
          Thread.sleep(30);
          repaint();
          serviceRepaints();
        }
      }
      catch (Exception e)
      {
        // The error is kept in lastError and the loop carries on.
        lastError = e + "";
      }
    }

    CMIDlet.midlet.destroyApp(true);
  }

  public final void paint(Graphics g)
  {
    if (paused == true) return;
    if (false == ready) return;   //Game loop must be running before first repaint

    try
    {
      g.setClip(0, 0, 352, 416);
      g.setColor(0x00FFFFFF);
      g.fillRect(0,0,352,416);
      game.paint(g);

      //Always show banner over everything
      if (Game.showBanner)
      {
        if (null != Images.sprites[87])
        {
          g.setColor(0x00FFFFFF);
          // The banner is cleared after each paint, so it shows for one frame unless it is set
          // again.
          g.fillRect(0,416-Images.sprites[87].getHeight()-1,352,416);
          int dx = (352 - Images.sprites[87].getWidth()) / 2;
          g.drawRegion(Images.sprites[87],0,0,Images.sprites[87].getWidth(),
                    Images.sprites[87].getHeight(),0,dx,416-Images.sprites[87].getHeight(),g.TOP | g.LEFT);
        }
        Game.showBanner = false;
      }
      
      // Runs GC about every 200 frames, or whenever free memory drops below 200 KB.
      if (frameCounter++ > 200 || (Runtime.getRuntime().freeMemory() / 1024) < 200)
      {
        System.gc();
        frameCounter = 0;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

//
// Key functions
//

  public final void hideNotify()
  {
    // Sprites are released while hidden. paint does nothing until showNotify clears paused.
    Images.unload();
    pausedAt = System.currentTimeMillis();
    paused = true;
  }

  public final void showNotify()
  {
    if (pausedAt != 0)
    {
      // How long the app was hidden is passed to Session.elapsed.
      pausedDuration = System.currentTimeMillis() - pausedAt;
      pausedAt = 0;
    }

    if (pausedDuration > 0)
    {
      System.out.println("TimeoutofApp:  " + pausedDuration);
      Session.elapsed = pausedDuration;
    }
    
    System.out.println("Show");
    
    //Forces game loop, so screen is properly drawn
    paused = false;
    System.gc();
  }

  public final void keyPressed(int key)
  {
    // Key codes -50 and -12 are always ignored.
    if (!keysEnabled || key == -50 || key == -12)
    {
      System.out.println("key blocked");
      return;
    }
    
    //Discard a repeated key code pressed again within 150 ms
    long now = System.currentTimeMillis();
    if (key == lastKey)
    {
      if (now - lastKeyTime < 150) return;
    }
    // Every accepted press records its time, the first press of a new key too.
    lastKeyTime = now;
    lastKey = key;

    BitFlags.setFlag(mapKeyCode(key));
    // Flag 42 is set for every nonzero key code, as well as the key's own flag.
    if (key != 0) BitFlags.setFlag(42);
  }

  public final void keyRepeated(int i)
  {
  }

  public final void keyReleased(int i)
  {
  }

  /**
   * Turns a device key code into a BitFlags index. Up, down, left and right map to 12..15, '*' to
   * 10 and '#' to 11. With useAltKeys, '2', '8', '4', '6' and '5' map to 12, 13, 14, 15 and 18.
   * Unknown keys give -1.
   */
  private int mapKeyCode(int keyCode)
  {
    byte[] mapped = new byte[] {0,1,2,3,4,5,6,7,8,9};
    
    switch (keyCode)
    {
      // trackpad nav keys
      case -1:  // key up
        return 12;

      case -2:  // key down
        return 13;

      case -3:  // key left
         return 14;

      case -4: // key right
        return 15;

      case -5:
        return 18;

      case -8:
        return 19;
        
      case 42:
        if (fastMode) Images.turboOn = true;
        return 10;
        
      case 35:
        Images.turboOn = false;  
        lastError = "";      
        return 11;

       case -7:
         return 17;
           
       case -6:
         return 16;

       case -11:
         return 40;
         
      default:
        if (useAltKeys)
        {
          switch (keyCode)
          {
            case 50:
              return 12;

            case 52:
              return 14;

            case 56:
              return 13;

            case 54:
              return 15;

            case 53:
              return 18;
          }
        }
    }

    // Any other digit key maps to the flag with the same number.
    if (keyCode >= '0' && keyCode <= '9') return mapped[keyCode-'0'];

    return -1;
  }
}
