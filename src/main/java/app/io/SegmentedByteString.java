/*
 * Keeps both arrays as given, uncopied; segments[i] pairs with directory[i], so the two arrays run
 * in step.
 */
package app.io;

/** Bytes held in segments; directory[i] is the end offset of segments[i] in the whole string. */
public final class SegmentedByteString {
    public final byte[][] segments;
    public final int[] directory;

    public SegmentedByteString(byte[][] segments, int[] directory) {
        this.segments = segments;
        this.directory = directory;
    }
}
