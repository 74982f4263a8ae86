/*
 * Reads bytes out of a circular, doubly linked list of segments. getByte walks the list without
 * changing anything. readString and skip copy or drop bytes from head through consume, which
 * unlinks each segment once it is empty. consume keeps size equal to the bytes still readable
 * across all segments.
 */
package app.io;

import java.io.EOFException;
import java.nio.charset.Charset;

/** Bytes in a ring of segments starting at head; reading consumes them from the front. */
public final class Buffer {
    public Segment head;
    public long size;

    /** The byte at pos, counted from the front, without consuming anything. */
    public byte getByte(long pos) {
        if (pos < 0 || pos >= size) throw new IndexOutOfBoundsException("pos=" + pos + " size=" + size);
        Segment segment = head;
        // Skips whole segments off pos: with 3 and then 5 readable bytes, pos 4 passes the first
        // segment and reads offset 1 of the second.
        while (pos >= segment.limit - segment.pos) {
            pos -= segment.limit - segment.pos;
            segment = segment.next;
        }
        return segment.data[segment.pos + (int) pos];
    }

    /** Consumes byteCount bytes and decodes them. */
    public String readString(long byteCount, Charset charset) throws EOFException {
        // The check comes before copying, so a short buffer throws with nothing consumed.
        if (byteCount > size) throw new EOFException();
        byte[] bytes = new byte[(int) byteCount];
        int offset = 0;
        while (offset < bytes.length) {
            int count = Math.min(bytes.length - offset, head.limit - head.pos);
            System.arraycopy(head.data, head.pos, bytes, offset, count);
            offset += count;
            consume(count);
        }
        return new String(bytes, charset);
    }

    public void skip(long byteCount) throws EOFException {
        if (byteCount > size) throw new EOFException();
        while (byteCount > 0) {
            // The cast cannot overflow, since count never exceeds one segment's readable length.
            int count = (int) Math.min(byteCount, head.limit - head.pos);
            byteCount -= count;
            consume(count);
        }
    }

    private void consume(int count) {
        head.pos += count;
        size -= count;
        if (head.pos == head.limit) {
            // An emptied segment leaves the ring.
            Segment next = head.next;
            // A lone segment links to itself, so this means the last segment just emptied; head
            // becomes null while size is 0.
            if (next == head) {
                head = null;
            } else {
                head.prev.next = next;
                next.prev = head.prev;
                head = next;
            }
        }
    }
}
