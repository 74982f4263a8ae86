/*
 * Reads text lines from a segmented byte buffer and matches its bytes against a set of options.
 * The buffer's segments form a ring that starts at head and continues through next. readUtf8Line
 * expects the caller to have found the newline byte already. selectOption walks an option trie,
 * stored as a flat int array, over the buffered bytes without consuming them. HEX_DIGITS holds the
 * lowercase hexadecimal digit bytes.
 */
package app.buffer;

import app.io.Buffer;
import app.io.Options;
import app.io.Segment;
import app.text.CharsetConstants;

import java.io.EOFException;

public abstract class BufferUtils {
   /**
    * newline is the index of the line-feed byte; a carriage return (13) just before it is dropped,
    * and both bytes are skipped. For "ab\r\n" with newline 3, two bytes are read as "ab" and two
    * are skipped; for "ab\n" with newline 2, "ab" is read and one byte is skipped. A newline of 0
    * yields an empty string.
    */
   public static final String readUtf8Line(Buffer buffer, long newline) throws EOFException {
      String result;
      if (newline > 0L && buffer.getByte(newline - 1L) == 13) {
         result = buffer.readString(newline - 1L, CharsetConstants.DEFAULT);
         buffer.skip(2L);
      } else {
         result = buffer.readString(newline, CharsetConstants.DEFAULT);
         buffer.skip(1L);
      }

      return result;
   }

   // Walks the options trie over the buffered bytes and returns the index of the matching option.
   public static final int selectOption(Buffer buffer, Options options, boolean selectTruncated) {
      Segment head = buffer.head;
      // -2 signals that the input ran out before the trie could decide, when the caller asks for
      // that distinction; -1, the starting lastMatch, means no option matched.
      int truncated = -2;
      if (head == null) {
         return !selectTruncated ? -1 : truncated;
      }
      int pos = head.pos;
      int limit = head.limit;
      byte[] data = head.data;
      Segment segment = head;
      int lastMatch = -1;
      int triePos = 0;
      outer:
      while (true) {
         // Each trie node starts with a scan-or-select word, followed by the option index that
         // ends at that node (-1 if none). lastMatch keeps the latest such index, so a shorter
         // option still wins when a longer one fails partway.
         int valuePos = triePos + 1;
         int[] trie = options.trie;
         int scanOrSelect = trie[triePos];
         triePos += 2;
         int possibleMatch = trie[valuePos];
         if (possibleMatch != -1) {
            lastMatch = possibleMatch;
         }
         // A null segment means the bytes ran out on the previous step; the node just reached has
         // already recorded its match, so the walk stops here.
         if (segment == null) {
            break;
         }
         int nextStep;
         int nextPos;
         if (scanOrSelect < 0) {
            // Scan: the input has to match a run of bytes stored in the trie.
            int scanEnd = scanOrSelect * -1 + triePos;
            while (true) {
               nextPos = pos + 1;
               int value = data[pos] & 0xff;
               int nextTriePos = triePos + 1;
               if (value != trie[triePos]) {
                  return lastMatch;
               }
               boolean scanComplete = nextTriePos == scanEnd;
               // When a segment's bytes are used up the walk moves to the next segment. Wrapping
               // back to head means the whole buffer was read, which truncates the result if the
               // literal run is unfinished.
               if (nextPos == limit) {
                  segment = segment.next;
                  nextPos = segment.pos;
                  limit = segment.limit;
                  data = segment.data;
                  if (segment == head) {
                     if (!scanComplete) {
                        break outer;
                     }
                     segment = null;
                  }
               }
               if (scanComplete) {
                  nextStep = trie[nextTriePos];
                  break;
               }
               pos = nextPos;
               triePos = nextTriePos;
            }
         } else {
            // Select: the input byte picks one of the listed choices.
            nextPos = pos + 1;
            int value = data[pos] & 0xff;
            // A positive word n is followed by n choice bytes and then n next-step words in the
            // same order, so the step for the choice at triePos sits n entries later.
            int selectEnd = triePos + scanOrSelect;
            while (true) {
               if (triePos == selectEnd) {
                  return lastMatch;
               }
               if (value == trie[triePos]) {
                  nextStep = trie[triePos + scanOrSelect];
                  if (nextPos == limit) {
                     segment = segment.next;
                     nextPos = segment.pos;
                     limit = segment.limit;
                     data = segment.data;
                     if (segment == head) {
                        segment = null;
                     }
                  }
                  break;
               }
               triePos++;
            }
         }
         // A non-negative step is the selected option index; a negative step is the negated trie
         // offset of the next node.
         if (nextStep >= 0) {
            return nextStep;
         }
         triePos = -nextStep;
         pos = nextPos;
      }
      // With selectTruncated the caller learns that more input might have matched a longer option,
      // even when a shorter one already matched; otherwise the best complete match found is
      // returned.
      if (selectTruncated) {
         return -2;
      }
      return lastMatch;
   }

   public static final byte[] HEX_DIGITS = "0123456789abcdef".getBytes(CharsetConstants.DEFAULT);
}
