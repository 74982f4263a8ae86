/*
 * Converts single hex characters to their values. Also locates which segment of a segmented byte
 * string holds a given byte position, by binary search over that string's directory array.
 */
package app.buffer;

import app.io.SegmentedByteString;

public abstract class HexUtils {
   public static final char[] HEX_DIGIT_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

   /**
    * Accepts both cases: '0'..'9' map to 0..9, 'a'..'f' subtract 87 and 'A'..'F' subtract 55, so
    * 'a' and 'A' both give 10. Any other character throws.
    */
   public static final int decodeHexDigit(char digit) {
      if ('0' <= digit && digit < ':') {
         return digit - 48;
      } else if ('a' <= digit && digit < 'g') {
         return digit - 87;
      } else if ('A' <= digit && digit < 'G') {
         return digit - 55;
      } else {
         throw new IllegalArgumentException("Unexpected hex digit: " + digit);
      }
   }

   // Binary search over the directory for the segment holding the given position.
   public static final int findSegment(SegmentedByteString byteString, int position) {
      // Directory entries are compared with position + 1, so an equal entry means position is that
      // segment's last byte. With entries {3, 7, 10}, position 5 gives target 6; the search ends
      // with low at 1 and returns 1. Position 6 hits entry 7 directly and also returns 1.
      int target = position + 1;
      int length = byteString.segments.length;
      int[] directory = byteString.directory;
      int high = length - 1;
      int low = 0;
      while (true) {
         int mid;
         if (low <= high) {
            mid = low + high >>> 1;
            int value = directory[mid];
            if (value < target) {
               low = mid + 1;
               continue;
            }
            if (value > target) {
               high = mid - 1;
               continue;
            }
         } else {
            // The insertion point is encoded as -low - 1, and the return undoes it with ~, giving
            // low.
            mid = -low - 1;
         }
         return mid < 0 ? ~mid : mid;
      }
   }
}
