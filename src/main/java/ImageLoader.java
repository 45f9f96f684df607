/*
 * Reads images in sequence from the "/gfx.res" resource and stores them in images, sizing each
 * entry from the gap between neighbouring ResourceOffsets.textOffsets values. Call open first,
 * then call loadNextImage repeatedly while hasMoreImages reports that index is below 206. loadFrom
 * opens its own stream instead, skips the bytes of every earlier entry and decodes just one. The
 * first five entries carry an embedded block that is removed before image decoding, while the
 * unmodified bytes go to BitmapFont.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
   public static final Image[] images = new Image[207];
   public static InputStream stream;
   public static int index;

   /**
    * Any failure, including a missing resource or a bad image, is swallowed, so the slot is simply
    * left unset.
    */
   public static final void loadFrom(int startIndex) {
      try {
         stream = "/gfx.res".getClass().getResourceAsStream("/gfx.res");
         long skipBytes = 0L;

         for(int i = 0; i < startIndex; ++i) {
            skipBytes += (long)(ResourceOffsets.textOffsets[i + 1] - ResourceOffsets.textOffsets[i]);
         }

         stream.skip(skipBytes);
         index = startIndex;
         loadNextImage();
         stream.close();
      } catch (Exception e) {
      }
   }

   public static final void open() throws IOException {
      stream = "/gfx.res".getClass().getResourceAsStream("/gfx.res");
      index = 0;
   }

   public static final boolean loadNextImage() throws IOException {
      if(index >= 206) {
         return false;
      } else {
         // Entry sizes are differences of consecutive offsets, so textOffsets needs at least 207
         // values.
         int length = ResourceOffsets.textOffsets[index + 1] - ResourceOffsets.textOffsets[index];
         byte[] data = new byte[length];

         for(int i = 0; i < length; ++i) {
            data[i] = (byte)stream.read();
         }

         if(index < 5) {
            // cut out the block that follows the 33-byte header; the font reads it from the full data
            int len1 = (data[33] & 255) << 24;
            int len2 = (data[34] & 255) << 16;
            int len3 = (data[35] & 255) << 8;
            int len4 = data[36] & 255;
            // Bytes 33 to 36 hold a big-endian length, and 12 more bytes are dropped with it;
            // bytes 0,0,1,0 there give 256 + 12 = 268 bytes removed from offset 33.
            int totalExtra = len1 + len2 + len3 + len4;
            totalExtra += 12;
            byte[] cleaned = new byte[length - totalExtra];
            System.arraycopy(data, 0, cleaned, 0, 33);
            System.arraycopy(data, 33 + totalExtra, cleaned, 33, length - totalExtra - 33);
            images[index] = Image.createImage(cleaned, 0, cleaned.length);
            BitmapFont.loadFont(data, index);
         } else {
            images[index] = Image.createImage(data, 0, data.length);
         }

         // The index advances only after a successful decode, so a thrown exception leaves it on
         // the failing entry.
         ++index;
         return true;
      }
   }

   public static final boolean hasMoreImages() {
      return index < 206?true:false;
   }
}
