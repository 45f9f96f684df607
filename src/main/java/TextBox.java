/*
 * Draws a box clipped to its bounds with an optional highlight layer, an optional background layer
 * and word-wrapped text, each stored relative to bounds. TextMetrics.wrapText turns the text into
 * line start offsets, and startLine and endLine choose the window of lines that paint draws.
 * scrollPage moves that window by one line while BitFlags flag 13 or 12 is set. The static
 * factories build a box from a string or a sprite, then call setHighlight and setTextInArea;
 * layoutText reads bounds, so bounds must be set first.
 */
import javax.microedition.lcdui.Graphics;

public class TextBox 
{
  //Flags
  public boolean ready;
  /**
   * Only changed through setActive, which ignores the call unless enabled and ready are both true;
   * isActive needs ready and active.
   */
  public boolean active;
  public boolean enabled;

  //String
  public String text;

  //Text metrics
  private int fontId;
  /**
   * Start offset of each wrapped line plus a closing offset, so line i spans pageOffsets[i] to
   * pageOffsets[i+1] and the last line index is length - 2.
   */
  private int[] pageOffsets;
  public int startLine = 0;
  
  /**
   * Inclusive, as paint draws startLine through endLine.
   */
  public int endLine = 0;
  public Rect textArea;
  /**
   * 1 centres each line and 2 right-aligns it in textArea; any other value leaves the offset at 0.
   */
  public int alignment = 0;

  //Selection highlight
  public int highlightColor;
  /**
   * Index into Images.sprites, with -1 meaning no sprite is drawn.
   */
  public int highlightImage;
  public int highlightTransform = 0;  //Transform applied to the highlight sprite
  public Rect highlightRect;
  public boolean highlightVisible = true;

  //'Control button' highlight
  public int backColor;
  public int backImage;
  public int backTransform = 0;  //Transform applied to the background sprite
  public Rect backRect;
  public boolean backVisible = false;

  //Bounding rect (all of the above relative to this)
  public Rect bounds;

  //Page flags
  public boolean hasMorePages = false;
  
  /**
   * Equals pageOffsets.length, one more than the number of wrapped lines.
   */
  public int lineCount = 0;

  public boolean outlined = false;

  public TextBox(Rect r)
  {
    bounds = new Rect(r);
    ready = false;
    active = false;
    enabled = true;

    highlightImage = -1;
    backImage = -1;
  }

  public final void reset(Rect r)
  {
    bounds = new Rect(r);
    ready = false;
    active = false;

    highlightImage = -1;
    backImage = -1;

    text = null;
    textArea = null;
    fontId = 0;
    highlightColor = 0;
    highlightRect = null;
    backColor = 0;
    backRect = null;

    enabled = true;
  }

  public synchronized void paint(Graphics g, Rect local )
  {
    //Save current clipping rect
    Rect savedClip = new Rect(g);

    //Set clipping to current box
    bounds.applyClip(g);

    //Highlight
    if (null != highlightRect && highlightVisible)
    {
      // Moved to screen position for drawing and moved back afterwards, so the stored rect stays
      // relative to bounds.
      highlightRect.translate(bounds.left,bounds.top);
      // The colour 0x00FF00FF means no fill; the factories pass it when only a sprite or nothing
      // should show.
      if (0x00FF00FF != highlightColor)
      {
        g.setColor(highlightColor);
        if (outlined) g.drawRect(highlightRect.left,highlightRect.top,
                        highlightRect.getWidth2(),highlightRect.getHeight2());
        else g.fillRect(highlightRect.left,highlightRect.top,
                        highlightRect.getWidth2(),highlightRect.getHeight2());
      }
      if (-1 != highlightImage)
      {
        // Loads the sprite on demand when it is not in memory.
        if (null == Images.sprites[highlightImage]) Game.loader.load(1,highlightImage);
        g.drawRegion(Images.sprites[highlightImage],0,0,Images.sprites[highlightImage].getWidth(),
                  Images.sprites[highlightImage].getHeight(),highlightTransform,
                  highlightRect.left,highlightRect.top,g.TOP | g.LEFT);
      }
      highlightRect.translate(-bounds.left,-bounds.top);   
    }

    //Background
    if (null != backRect && backVisible)
    {
      backRect.translate(bounds.left,bounds.top);
      if (0x00FF00FF != backColor)
      {
        g.setColor(backColor);
        g.fillRect(backRect.left,backRect.top,backRect.getWidth2(),
                   backRect.getHeight2());
        if (outlined)
        {
          g.setColor(0x00FFFFFF);
          // Example: with backRect width 30 the loop runs i = 0, 7, 14, drawing white lines at cx,
          // cx ± 7 and cx ± 14.
          int cx = (bounds.right + bounds.left) / 2;
          for (int i = 0; i < backRect.getWidth2()/2; i = i + 7)
          {
             g.drawLine(cx + i,backRect.top,cx + i,backRect.bottom-1);
             g.drawLine(cx - i,backRect.top,cx - i,backRect.bottom-1);
          }
        }
      }
      if (-1 != backImage)
      {
        if (Images.sprites[backImage] == null) Game.loader.load(1,backImage);
        g.drawRegion(Images.sprites[backImage],0,0,Images.sprites[backImage].getWidth(),
                Images.sprites[backImage].getHeight(),
                backTransform,backRect.left,backRect.top,g.TOP | g.LEFT);
      }
      backRect.translate(-bounds.left,-bounds.top);
    }

    //Text
    if (null != text && null != textArea)
    {
      textArea.translate(bounds.left,bounds.top);
      String sub = null;
      int offset = 0;
      for (int i = startLine; i <= endLine; i++)
      {
        // A line starting with '|' is drawn without that character; when the offset equals the
        // next one the line is empty, and substring would fail, so "" is used.
        if (pageOffsets[i] < text.length() && text.charAt(pageOffsets[i]) == '|')
        {
          sub = pageOffsets[i] == pageOffsets[i+1] ? "" :
            text.substring(pageOffsets[i]+1,pageOffsets[i+1]);
        }
        else sub = text.substring(pageOffsets[i],pageOffsets[i+1]);

        if (alignment == 1)
        {
          // Example: area width 100 and text width 60 give an offset of 20.
          offset = (textArea.getWidth2() - TextMetrics.textWidth(sub,fontId)) / 2;
        }
        else if (alignment ==2)
        {
          offset = textArea.getWidth2() - TextMetrics.textWidth(sub,fontId);
        }
        // Each line drops by the font's line height, counted from startLine, so the first visible
        // line sits at textArea.top.
        TextMetrics.drawString(sub,textArea.left+offset,textArea.top +
                               (i-startLine)*TextMetrics.lineHeights[fontId], g, fontId);
      }
      textArea.translate(-bounds.left,-bounds.top);
    }
    savedClip.applyClip(g);   //Just restore clip
  }

  public void scrollPage()
  {
    // Only setText and layoutText set this, when the text has more lines than the area holds.
    if (!hasMorePages) return;

    int lines = 1;
    // Flag 13 shifts the window down one line and flag 12 shifts it up; with neither set nothing
    // moves.
    if (BitFlags.isFlag(13))
    {
      if (endLine < pageOffsets.length-2)
      {
        // Since endLine is below length - 2 here, the difference is at least 2, so one line is
        // taken.
        if ((pageOffsets.length-1) - endLine > 1) lines = 1;
        else lines = (pageOffsets.length-1) - endLine;
        endLine += lines;
        startLine += lines;
        highlightVisible = true;
        // The background shows until the last line comes into view.
        backVisible = endLine != pageOffsets.length-2;
      }
      else return;
    }
    else if (BitFlags.isFlag(12))
    {
      if (startLine > 0)
      {
        // startLine is above 0 here, so this also gives one line.
        if (startLine > 1) lines = 1;
        else  lines = startLine;
        endLine -= lines;
        startLine -= lines;
        // The highlight hides once the window is back at the first line.
        highlightVisible = startLine != 0;
        backVisible = true;
      }
      else return;
    }
    else return;
  }
  
  public void setActive(boolean a)
  {
    if (!enabled) return;
    if (true == ready) active = a;
  }

  public final boolean isActive()
  {
    if (true == ready && true == active) return true;
    return false;
  }

  /**
   * Reuses the current textArea and fontId, so textArea must already be set. The line height is
   * fixed at 24 px here, and startLine goes back to 0.
   */
  public final void setText(String value)
  {
     //Defaults to using existing region, text attributes
     text = new String(value);

     //Paginate text
     pageOffsets = TextMetrics.wrapText(text,textArea,fontId);
     lineCount = pageOffsets.length;

     //Set pagination attributes
     int lc = (textArea.getHeight2() / 24) - 1;
     if (lc < 0) lc = 0;
     startLine = 0;
     endLine = lc < pageOffsets.length-2 ? lc : pageOffsets.length-2;  //on last real offset (count is n + 1)
     hasMorePages = endLine < pageOffsets.length-2;
     // Can only turn the background on, never clear what setBackground chose.
     backVisible = hasMorePages ? true : backVisible;
  }

  public final String getText()
  {
    return new String(text);
  }

  public final void setTextInArea(String value, Rect textRect, int fid)
  {
     text = new String(value);
     fontId = fid;
     layoutText(textRect);
  }

  public final void layoutText(Rect textRect)
  {
    //Repaginate text
    if (null == textRect)
    {
      // Coordinates are relative to bounds, since paint adds bounds.left and bounds.top.
      textArea = new Rect(0,0,bounds.getWidth2(),bounds.getHeight2());
      textArea.translate(2,2);
      textArea.expand(-2,-2);
    }
    else
    {
      textArea = new Rect(textRect);
    }

    //Paginate text
    pageOffsets = TextMetrics.wrapText(text,textArea,fontId);
    lineCount = pageOffsets.length;

    //Set pagination attributes
    int lc = (textArea.getHeight2() / TextMetrics.fontHeight(fontId)) - 1;
    if (lc < 0) lc = 0;
    startLine = 0;
    endLine = lc < pageOffsets.length-2 ? lc : pageOffsets.length-2;  //on last real offset (count is n + 1)
    hasMorePages = endLine < pageOffsets.length-2;
    backVisible = hasMorePages ? true : backVisible;
  }

  public final void setHighlight(Rect area, int color, int image, int transform)
  {
    // A null area covers the whole box.
    if (null == area) highlightRect = new Rect(0,0,bounds.getWidth2(),
                                               bounds.getHeight2());
    else highlightRect = new Rect(area);
    highlightColor = color;
    highlightImage = image;
    highlightTransform = transform;
  }

  public final void setBackground(Rect area, int color, int image, int transform, boolean show)
  {
    if (null == area) backRect = new Rect(0,0,bounds.getWidth2(),
                                               bounds.getHeight2());
    else backRect = new Rect(area);
    backColor = color;
    backImage = image;
    backVisible = show;
    backTransform = transform;
  }

  //Static helpers
  public static final TextBox createFitted(String s, int fid)
  {
    String ts = new String(s);
    // Adds 3 px to the width and 5 px to the height around the text.
    int w = TextMetrics.lineWidth(ts,fid) + 3;
    int h = TextMetrics.fontHeight(fid) + 5;
    Rect r = new Rect(0,0,w,h);

    TextBox tb = null;
    System.out.println("h: " + h);
    tb = new TextBox(r);
    // With the no-fill colour and image -1 the highlight draws nothing.
    tb.setHighlight(null,0x00FF00FF,-1,0);
    tb.setTextInArea(ts, null, fid);

    return tb;
  }

  public static final TextBox createFromImage(int i, int transform)
  {
    TextBox tb = null;
    // The sprite must already be loaded; the box takes its size and draws it as the highlight.
    tb = new TextBox(new Rect(0,0,Images.sprites[i].getWidth(),Images.sprites[i].getHeight()));
    tb.setHighlight(null,0x00FF00FF,i,transform);
    return tb;
  }

  public static final TextBox createSingleLine(String s)
  {
    String ts = new String(s);
    int w = TextMetrics.lineWidth(s,0) + 3;
    Rect r = new Rect(0,0,w,27);

    TextBox tb = null;
    tb = new TextBox(r);
    tb.setHighlight(null,0x00FF00FF,-1,0);
    tb.setTextInArea(ts, null, 0);

    return tb;
  }

  public static final TextBox createInArea(String s, Rect r, int font, int color, int image, boolean fit)
  {
    String as = new String(s);
    // A null rect is sized to one line of the whole string.
    if (null == r) r = new Rect(0,0,TextMetrics.lineWidth(s,font),TextMetrics.fontHeight(font));
    TextBox tb = null;
    tb = new TextBox(r);
    tb.setHighlight(null,color,image,0);
    tb.setTextInArea(as, null, font);
    
    int h = 24;
    int n = 1;
    n = (tb.endLine - tb.startLine) + 1;
    n = 3 + (n * h);
    // Only bounds changes here; textArea and paging keep the layout made from the earlier height.
    if (fit) tb.bounds.bottom = tb.bounds.top + n; 
    return tb;
  }
}
