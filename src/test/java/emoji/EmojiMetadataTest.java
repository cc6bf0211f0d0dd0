/*
 * Tests the emoji support classes against a hand-built metadata buffer: metadataList lays out one
 * flatbuffer entry with two code points, EmojiMetadata reads them back, and EmojiSequenceMatcher
 * walks a two-level trie of EmojiNode built with node. SpannableWrapper is checked to leave the
 * PrecomputedText it wraps untouched when a span is set on it.
 */
package emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.PrecomputedText;
import android.text.SpannableString;
import android.text.TextPaint;
import android.util.SparseArray;

import app.kiosk.policy.MetadataRepo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiMetadataTest {

    /** A flatbuffer metadata list with one emoji whose code points are U+1F1EB U+1F1F7. */
    public static MetadataRepo metadataList() {
        // Flatbuffers read integers little-endian, so the buffer is set to that order before any
        // offset is written.
        ByteBuffer b = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 12);                                       // root table at 12
        b.putShort(4, (short) 8).putShort(10, (short) 4);      // root vtable: field 1 (list) at +4
        b.putInt(12, 8);                                       // root -> vtable at 4
        b.putInt(16, 4);                                       // list vector at 20
        b.putInt(20, 1).putInt(24, 24);                        // one item, its table at 48
        b.putShort(28, (short) 18).putShort(44, (short) 4);    // item vtable: codepoints at +4
        b.putInt(48, 20);                                      // item -> vtable at 28
        b.putInt(52, 4);                                       // codepoint vector at 56
        b.putInt(56, 2).putInt(60, 0x1F1EB).putInt(64, 0x1F1F7);
        return new MetadataRepo(b);
    }

    private static EmojiNode node(int codepoint, EmojiNode child) {
        EmojiNode node = new EmojiNode();
        // Each node built here holds exactly one child, keyed by the code point that leads to it.
        node.children = new SparseArray<>();
        node.children.put(codepoint, child);
        return node;
    }

    @Test
    public void readsCodepointsFromTheMetadataTable() {
        // Index 0 picks the only entry in the list.
        EmojiMetadata emoji = new EmojiMetadata(metadataList(), 0);
        assertEquals(2, emoji.getCodepointCount());
        assertEquals(0x1F1EB, emoji.getCodepointAt(0));
        assertEquals(0x1F1F7, emoji.getCodepointAt(1));
    }

    @Test
    public void matchesSequencesOverTheTrie() {
        EmojiNode flag = new EmojiNode();
        flag.metadata = new EmojiMetadata(metadataList(), 0);
        EmojiNode first = node(0x1F1F7, flag);
        // The first code point alone also carries metadata, so the trie holds both a
        // one-code-point match and the two-code-point one.
        first.metadata = flag.metadata;
        EmojiNode root = node(0x1F1EB, first);
        EmojiSequenceMatcher matcher = new EmojiSequenceMatcher(root);

        // The test expects 1 for input that starts no sequence, 2 while a sequence is being read,
        // and 3 when the input after a sequence ends it, with pendingNode then holding the node
        // reached.
        assertEquals(1, matcher.consume('a'));
        assertEquals(2, matcher.consume(0x1F1EB));
        assertEquals(2, matcher.consume(0x1F1F7));
        assertEquals(3, matcher.consume(' '));
        assertSame(flag, matcher.pendingNode);

        // One code point counts only with emoji presentation: here only after U+FE0F.
        assertEquals(2, matcher.consume(0x1F1EB));
        assertEquals(1, matcher.consume('x'));
        // pendingNode is cleared by hand so the last assertSame can only see a node matched by the
        // sequence that follows.
        matcher.pendingNode = null;
        assertEquals(2, matcher.consume(0x1F1EB));
        assertEquals(2, matcher.consume(0xFE0F));
        assertEquals(3, matcher.consume('x'));
        assertSame(first, matcher.pendingNode);
    }

    @Test
    public void spannableWrapperCopiesPrecomputedTextBeforeASpanChange() {
        PrecomputedText precomputed = PrecomputedText.create("abc", new PrecomputedText.Params.Builder(new TextPaint()).build());
        SpannableWrapper wrapper = new SpannableWrapper(precomputed);
        Object span = new Object();
        // The span goes on a SpannableString copy that replaces wrapper.text, so the wrapped
        // PrecomputedText gets no span and the text stays "abc".
        wrapper.setSpan(span, 0, 1, 0);
        assertTrue(wrapper.text instanceof SpannableString);
        assertEquals(0, wrapper.getSpanStart(span));
        assertEquals(0, precomputed.getSpans(0, 3, Object.class).length);
        assertEquals("abc", wrapper.toString());
    }
}
