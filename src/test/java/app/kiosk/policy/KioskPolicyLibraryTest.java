/*
 * Covers three KioskPolicy helpers under Robolectric with a plain Application. They are the cached
 * glyph check used for emoji, deleting a whole emoji span on backspace, and reading and writing
 * work tags through a Room WorkDatabase. Each test builds its own inputs, so none depends on
 * another.
 */
package app.kiosk.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.KeyEvent;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpec;

import emoji.EmojiMetadata;
import emoji.EmojiMetadataTest;
import emoji.PaintGlyphTester;
import emoji.SpanMarker;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import providers.EmojiHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KioskPolicyLibraryTest {

    @Test
    public void glyphCheckIsCachedAsOneOrTwo() {
        // The glyph answer is cached on the entry at index 0 of the test metadata list.
        MetadataRepo state = EmojiMetadataTest.metadataList();
        EmojiMetadata emoji = new EmojiMetadata(state, 0);
        KioskPolicy policy = new KioskPolicy(state, new EmojiHelper(4), new PaintGlyphTester(new TextPaint()));
        // Two supplementary code points, each a surrogate pair, make a four-char string, and chars
        // 0 to 4 are checked.
        String flag = new String(Character.toChars(0x1F1EB)) + new String(Character.toChars(0x1F1F7));

        boolean found = policy.canRenderGlyphs(flag, 0, 4, emoji);
        // hasGlyph caches the answer as 2 when the glyphs render and 1 when they do not.
        assertEquals(found ? 2 : 1, emoji.hasGlyph);
        // A cached answer is returned without measuring again.
        emoji.hasGlyph = found ? 1 : 2;
        // With the cached value flipped, the result flips too, showing that no new measurement
        // took place.
        assertEquals(!found, policy.canRenderGlyphs(flag, 0, 4, emoji));
    }

    @Test
    public void backspaceDeletesTheWholeEmojiSpan() {
        // A single surrogate pair sits between a and b under a span from index 1 to 3, and the
        // cursor is placed right after it.
        SpannableStringBuilder text = new SpannableStringBuilder("a\uD83D\uDE00b");
        text.setSpan(new SpanMarker(), 1, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Selection.setSelection(text, 3);
        KeyEvent backspace = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

        // Forward delete (atBoundary) only takes a span starting at the cursor.
        assertFalse(KioskPolicy.deleteSpanOnBackspace(text, backspace, true));
        // Backspace at index 3 finds the span ending at the cursor and deletes both of its chars.
        assertTrue(KioskPolicy.deleteSpanOnBackspace(text, backspace, false));
        assertEquals("ab", text.toString());
    }

    @Test
    public void workTagsGoThroughRoom() {
        // An in-memory database with a direct executor, so its work runs on the test thread.
        WorkDatabase db = WorkDatabase.create(RuntimeEnvironment.getApplication(), Runnable::run, true);
        try {
            // Tags refer to a work spec row, so w1 is inserted first.
            db.workSpecDao().insertWorkSpec(new WorkSpec("w1", "x.Worker"));
            KioskPolicy policy = new KioskPolicy(db);
            policy.addTags("w1", new LinkedHashSet<>(Arrays.asList("a", "b")));
            // Adding a tag that already exists leaves one copy, so w1 holds exactly a and b.
            policy.addTags("w1", Collections.singleton("a"));

            assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(policy.getWorkTags("w1")));
            assertEquals(2, policy.getWorkTags("w1").size());
            // An unknown id gives an empty list, not null.
            assertTrue(policy.getWorkTags("otro").isEmpty());
        } finally {
            // Closing in finally releases the database even when an assertion fails.
            db.close();
        }
    }
}
