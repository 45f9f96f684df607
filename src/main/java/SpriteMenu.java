/*
 * Holds a fixed-capacity list of Scene entries, each tagged with a layer, and draws them into the
 * screen area given by origin. It also moves a selection between selectable entries when keys are
 * pressed. Entry bounds are kept in the menu's own space: paint shifts each entry by minus clip
 * and plus origin, draws it, then restores the bounds. Call update once per frame to handle keys
 * and advance each entry.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteMenu {
   private Scene[] sprites;
   private int[] layers;
   public int count;
   private int capacity;
   private int selected = -1;
   public Rectangle origin;
   public Rectangle clip;
   public boolean visible;
   public boolean overlayShown;
   public Image overlayImage;

   private SpriteMenu() {
   }

   /**
    * textArea is only checked for null; if either it or textClip is null, clip becomes pos's size
    * placed at 0,0.
    */
   public SpriteMenu(int maxSprites, Rectangle pos, Rectangle textClip, Rectangle textArea) {
      this.capacity = maxSprites;
      this.sprites = new Scene[maxSprites];
      this.layers = new int[maxSprites];
      this.origin = new Rectangle(pos);
      if(null != textClip && null != textArea) {
         this.clip = new Rectangle(textClip);
      } else {
         this.clip = new Rectangle(0, 0, pos.getWidth2(), pos.getHeight2());
      }

      this.visible = true;
   }

   public final void paint(Graphics g) {
      if(false == this.visible) {
         return;
      } else {
         Rectangle savedBounds = new Rectangle(0, 0, 0, 0);
         Rectangle savedClip = new Rectangle(0, 0, 0, 0);
         savedClip.readClip(g);
         this.origin.applyClip(g);

         int i;
         // Layers are drawn from 5 down to 0, so layer 0 ends on top, and an entry with a layer
         // outside 0 to 5 is never drawn. Within a layer, entries are drawn in the order they were
         // added.
         for(i = 5; i >= 0; --i) {
            for(int j = 0; j < this.count; ++j) {
               // For example, with clip top 40 and origin top 20, an entry whose top is 50 is
               // drawn at 30.
               if(i == this.layers[j] && this.clip.overlaps(this.sprites[j].bounds)) {
                  savedBounds.copyFrom(this.sprites[j].bounds);
                  this.sprites[j].bounds.translate(-this.clip.left, -this.clip.top);
                  this.sprites[j].bounds.translate(this.origin.left, this.origin.top);
                  this.sprites[j].paint(g, (Rectangle)null);
                  // Restoring the bounds keeps them in menu space for overlap tests and input.
                  this.sprites[j].bounds.copyFrom(savedBounds);
               }
            }
         }

         if(true == this.overlayShown) {
            // Anchor 20 is Graphics.TOP plus Graphics.LEFT.
            g.drawImage(this.overlayImage, this.origin.left, this.origin.top, 20);
         }

         // Restores the caller's clip, as read before drawing.
         savedClip.applyClip(g);
      }
   }

   public final void update() {
      // Key code 57 moves the selection forward and 58 moves it backward.
      if(KeyInput.isPressed(57)) {
         this.moveSelection(1);
      }

      if(KeyInput.isPressed(58)) {
         this.moveSelection(-1);
      }

      for(int i = 0; i < this.count; ++i) {
         this.sprites[i].update();
      }

   }

   /**
    * The last added entry with defaultSelected becomes the selection, but its setSelected is not
    * called here.
    */
   public final void addSprite(Scene sprite, int layer) {
      int index = this.allocateIndex();
      this.sprites[index] = sprite;
      this.layers[index] = layer;
      if(true == sprite.defaultSelected) {
         this.selected = index;
      }

   }

   public final Scene getSprite(int index) {
      // The bound is the array capacity, not count, so unused slots return null and a negative
      // index throws.
      return index < this.sprites.length?this.sprites[index]:null;
   }

   public final Scene getSelected() {
      return this.selected != -1?this.sprites[this.selected]:null;
   }

   public final int getSelectedIndex() {
      return this.selected != -1?this.selected:-1;
   }

   private final int allocateIndex() {
      return this.count++;
   }

   /**
    * Steps with wraparound: with count 4, +1 from 3 gives 0, and -1 from 0 gives -1 % 4 = -1,
    * which maps to 3. If no other entry is selectable, the loop ends back on the start entry,
    * which is reselected only if it is itself selectable.
    */
   private final void moveSelection(int direction) {
      if(-1 == this.selected) {
         return;
      } else {
         int start = this.selected;
         this.sprites[start].setSelected(false);

         do {
            this.selected += direction;
            this.selected %= this.count;
            this.selected = this.selected < 0?this.count - 1:this.selected;
            if(true == this.sprites[this.selected].selectable) {
               this.sprites[this.selected].setSelected(true);
               return;
            }
         } while(this.selected != start);

      }
   }

   public final void setAllEnabled(boolean enabled) {
      for(int i = 0; i < this.count; ++i) {
         this.sprites[i].enabled = enabled;
      }

   }

   /**
    * Clears entries from the end and lowers count; amount must not be more than count. A selection
    * among the removed entries is dropped.
    */
   public final void removeLast(int amount) {
      for(int i = 0; i < amount; ++i) {
         this.sprites[--this.count] = null;
      }

      if(this.selected >= this.count) {
         this.selected = -1;
      }

   }
}
