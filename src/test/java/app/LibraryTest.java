/*
 * Unit tests for the buffer, hex, saved-state, dispatcher and controller helpers. They run under
 * Robolectric so that Parcel, Handler, Looper and ProgressBar work on the JVM. The buffer helper
 * links one Segment per string into a circular doubly linked list and sums the sizes by hand. This
 * lets a test split a line end or an option prefix across a segment boundary. Each test builds its
 * own objects; only the SharedInstance test reads state that lives across calls.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.widget.ProgressBar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.behavior.BehaviorLink;
import app.buffer.BufferUtils;
import app.buffer.HexUtils;
import app.concurrent.SharedInstance;
import app.concurrent.ThreadDispatcher;
import app.io.Buffer;
import app.io.Options;
import app.io.Segment;
import app.io.SegmentedByteString;
import app.ui.WebViewController;
import app.ui.state.BottomSheetState;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /** A buffer whose ring holds one segment per part. */
    static Buffer buffer(String... parts) {
        Buffer buffer = new Buffer();
        for (String part : parts) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            Segment segment = new Segment(bytes, 0, bytes.length);
            // The first segment points at itself both ways, so head.prev is always the tail of a
            // one-element ring.
            if (buffer.head == null) {
                buffer.head = segment.next = segment.prev = segment;
            } else {
                // Later segments are spliced in before head, which is after the tail:
                // buffer("ab\r", "\ncd\n", "\n") gives head -> "ab\r" -> "\ncd\n" -> "\n" -> head.
                segment.prev = buffer.head.prev;
                segment.next = buffer.head;
                buffer.head.prev.next = segment;
                buffer.head.prev = segment;
            }
            // size is kept equal to the sum of the segment lengths, as the final size assertion of
            // the line test expects.
            buffer.size += bytes.length;
        }
        return buffer;
    }

    @Test
    public void readUtf8LineDropsTheLineEnd() throws Exception {
        // The "\r" ends one segment and its "\n" starts the next, so the CRLF straddles a
        // boundary. The second argument is where the '\n' sits in the unread bytes: 3, then 2,
        // then 0. Both line-end bytes are dropped from the string but consumed from the buffer.
        Buffer buffer = buffer("ab\r", "\ncd\n", "\n");
        assertEquals("ab", BufferUtils.readUtf8Line(buffer, 3));
        assertEquals("cd", BufferUtils.readUtf8Line(buffer, 2));
        assertEquals("", BufferUtils.readUtf8Line(buffer, 0));
        assertEquals(0, buffer.size);
    }

    // {"ab" -> 0, "ac" -> 1}: a scan of 'a', then a select of 'b' or 'c'.
    static final Options AB_AC = new Options(new int[]{-1, -1, 'a', -4, 2, -1, 'b', 'c', 0, 1});
    // {"a" -> 0, "ab" -> 1}: after 'a', option 0 is a match so far.
    static final Options A_AB = new Options(new int[]{-1, -1, 'a', -4, 1, 0, 'b', 1});

    @Test
    public void selectOptionMatchesMissesAndStopsOnTruncatedInput() {
        // The "ab" option matches; in the next case the option spans two segments and the trailing
        // '!' is left unread.
        assertEquals(0, BufferUtils.selectOption(buffer("ab"), AB_AC, false));
        assertEquals(1, BufferUtils.selectOption(buffer("a", "c!"), AB_AC, false));
        assertEquals(-1, BufferUtils.selectOption(buffer("ax"), AB_AC, false));
        assertEquals(-1, BufferUtils.selectOption(buffer("b"), AB_AC, false));
        // A buffer that ends inside a possible option gives -2 when the flag is true and -1 when
        // it is false.
        assertEquals(-2, BufferUtils.selectOption(buffer("a"), AB_AC, true));
        assertEquals(-1, BufferUtils.selectOption(buffer("a"), AB_AC, false));
        assertEquals(0, BufferUtils.selectOption(buffer("a"), A_AB, false));
        // After 'a', option 0 already matches, so 'x' cannot lengthen it and 0 is returned even
        // with the flag set.
        assertEquals(0, BufferUtils.selectOption(buffer("ax"), A_AB, true));
        // An empty buffer follows the same -2/-1 split as a truncated prefix.
        assertEquals(-2, BufferUtils.selectOption(new Buffer(), AB_AC, true));
        assertEquals(-1, BufferUtils.selectOption(new Buffer(), AB_AC, false));
    }

    @Test
    public void decodeHexDigitReadsBothCases() {
        assertEquals(0, HexUtils.decodeHexDigit('0'));
        assertEquals(9, HexUtils.decodeHexDigit('9'));
        assertEquals(10, HexUtils.decodeHexDigit('a'));
        assertEquals(15, HexUtils.decodeHexDigit('f'));
        assertEquals(10, HexUtils.decodeHexDigit('A'));
        assertEquals(15, HexUtils.decodeHexDigit('F'));
        // Each bad character lies just outside a digit range: '/' before '0', ':' after '9', '@'
        // before 'A', and 'g'/'G' after 'f'/'F'.
        for (char bad : new char[]{':', '@', 'g', 'G', '/'}) {
            assertThrows(IllegalArgumentException.class, () -> HexUtils.decodeHexDigit(bad));
        }
    }

    @Test
    public void findSegmentSearchesTheDirectory() {
        // The directory holds cumulative end offsets: segment 0 covers bytes 0..3 and segment 1
        // covers bytes 4..8.
        SegmentedByteString bytes = new SegmentedByteString(new byte[][]{new byte[4], new byte[5]}, new int[]{4, 9});
        assertEquals(0, HexUtils.findSegment(bytes, 0));
        assertEquals(0, HexUtils.findSegment(bytes, 3));
        // Offset 4 equals the first end offset, so it belongs to the next segment.
        assertEquals(1, HexUtils.findSegment(bytes, 4));
        assertEquals(1, HexUtils.findSegment(bytes, 8));
    }

    @Test
    public void bottomSheetStateGoesThroughAParcel() {
        BottomSheetBehavior<android.view.View> behavior = new BottomSheetBehavior<>();
        behavior.setPeekHeight(120);
        behavior.setExpandedOffset(30);
        behavior.setFitToContents(false);
        behavior.setHideable(true);
        behavior.setSkipCollapsed(true);
        Parcel parcel = Parcel.obtain();
        // Each setter above uses a non-default value, so every field read back proves it went
        // through the parcel.
        new BottomSheetState(AbsSavedState.EMPTY_STATE, behavior).writeToParcel(parcel, 0);
        // The parcel must be rewound before reading; otherwise createFromParcel would start at the
        // end of the written data.
        parcel.setDataPosition(0);
        BottomSheetState read = BottomSheetState.CREATOR.createFromParcel(parcel);
        assertEquals(120, read.peekHeight);
        assertEquals(30, read.expandedOffset);
        assertFalse(read.fitToContents);
        assertTrue(read.hideable);
        assertTrue(read.skipCollapsed);
        assertEquals(2, BottomSheetState.CREATOR.newArray(2).length);
    }

    @Test
    public void sharedInstanceAndAsynchronousHandler() {
        SharedInstance first = SharedInstance.getInstance();
        // Two calls return one object, and it comes with a dispatcher already set.
        assertSame(first, SharedInstance.getInstance());
        assertNotNull(first.dispatcher);
        Handler handler = ThreadDispatcher.createHandler(Looper.getMainLooper());
        Message message = handler.obtainMessage();
        handler.sendMessage(message);
        // The handler built by createHandler marks messages asynchronous when it sends them; the
        // message was obtained as a plain one.
        assertTrue(message.isAsynchronous());
    }

    @Test
    public void behaviorCallbackLinksBothWays() {
        WebViewController controller = new WebViewController();
        ProgressBar progress = new ProgressBar(RuntimeEnvironment.getApplication());
        controller.progressBar = progress;
        BehaviorLink link = new BehaviorLink();
        // setBehaviorCallback wires both directions: the controller keeps the link, the link's
        // owner becomes the controller, and the existing progressBar is left alone.
        controller.setBehaviorCallback(link);
        assertSame(link, controller.behaviorLink);
        assertSame(progress, controller.progressBar);
        assertSame(controller, link.owner);
    }
}
