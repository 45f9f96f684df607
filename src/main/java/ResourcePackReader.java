/*
 * Loads seven byte chunks from the "/prbl.res" resource, sizing each chunk by consecutive
 * ResourceOffsets.stepOffsets values. open must run first, then loadNextChunk repeats until
 * hasMoreChunks is false. The readers then decode little-endian integers and a single flag byte at
 * fixed positions in a loaded chunk. checkCode compares typed input against a TextResource string
 * named by one of those integers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourcePackReader {
   public static InputStream stream;
   public static int chunkIndex;
   private static byte[][] chunks = new byte[7][];

   public static final void open() throws IOException {
      stream = "/prbl.res".getClass().getResourceAsStream("/prbl.res");
      chunkIndex = 0;
   }

   public static final boolean loadNextChunk() throws IOException {
      if(chunkIndex >= 7) {
         return false;
      } else {
         // Chunk i spans stepOffsets[i] to stepOffsets[i+1], so stepOffsets needs at least eight
         // entries.
         int length = ResourceOffsets.stepOffsets[chunkIndex + 1] - ResourceOffsets.stepOffsets[chunkIndex];
         byte[] data = new byte[length];
         // readFully blocks until the whole chunk has arrived, or throws EOFException if the
         // stream ends first.
         new DataInputStream(stream).readFully(data, 0, length);
         chunks[chunkIndex] = data;
         chunkIndex++;
         return true;
      }
   }

   public static final boolean hasMoreChunks() {
      return chunkIndex < 7;
   }

   private static final int shiftByte(int value, int shift) {
      return (value & 255) << shift;
   }

   /**
    * Little-endian 32-bit value from bytes 2 to 5: bytes 1,0,0,0 give 1.
    */
   public static final int readFirstWord(int index) {
      byte[] data = chunks[index];
      return shiftByte(data[5], 24) + shiftByte(data[4], 16) + shiftByte(data[3], 8) + shiftByte(data[2], 0);
   }

   /**
    * Little-endian value from bytes 7 to 10, used by checkCode as a TextResource id.
    */
   public static final int readSecondWord(int index) {
      byte[] data = chunks[index];
      return shiftByte(data[10], 24) + shiftByte(data[9], 16) + shiftByte(data[8], 8) + shiftByte(data[7], 0);
   }

   public static final int readFlag(int index) {
      return chunks[index][6] & 255;
   }

   /**
    * Surrounding whitespace is trimmed and case is ignored. For chunk 6, the expected text is not
    * compared at all: any input containing the letters b, g and h somewhere passes, so "hgb" and
    * "big hog" both succeed.
    */
   public static final boolean checkCode(int index, String input) {
      String trimmed = input.trim();
      String expected = TextResource.getText(readSecondWord(index)).toLowerCase();
      trimmed = trimmed.toLowerCase();
      if(index != 6) {
         return trimmed.equals(expected);
      } else {
         boolean hasH = false;
         boolean hasG = false;
         boolean hasB = false;
         int len = trimmed.length();

         for(int i = 0; i < len; ++i) {
            if(trimmed.charAt(i) == 98) {
               hasB = true;
            } else if(trimmed.charAt(i) == 103) {
               hasG = true;
            } else if(trimmed.charAt(i) == 104) {
               hasH = true;
            }
         }

         if(hasB && hasG && hasH) {
            return true;
         } else {
            return false;
         }
      }
   }
}
