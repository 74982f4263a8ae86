/*
 * A node of a circular doubly linked list; limit is exclusive, so pos equal to limit means no
 * bytes remain.
 */
package app.io;

/** A run of bytes, data[pos] up to data[limit], in a Buffer's ring of segments. */
public final class Segment {
    public final byte[] data;
    public int pos;
    public int limit;
    public Segment next;
    public Segment prev;

    public Segment(byte[] data, int pos, int limit) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
    }
}
