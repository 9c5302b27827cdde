/*
 * Checks SpaceTokenizer's token bounds and its terminator. A token is the run of text between
 * spaces around the cursor. terminateToken adds one space unless the text already ends with one,
 * and keeps the spans of a Spanned input.
 */
package app.garrevio.mirrorlite.storage;

import static org.junit.Assert.*;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpaceTokenizerTest {
    private final SpaceTokenizer t = new SpaceTokenizer();

    @Test
    public void tokenRunsBetweenSpaces() {
        // From cursor 7 (the text's end) or from 5, the search walks back to 4, just after the
        // space at index 3; from 2 it finds no space and gives 0.
        assertEquals(4, t.findTokenStart("abc def", 7));
        assertEquals(4, t.findTokenStart("abc def", 5));
        assertEquals(0, t.findTokenStart("abc def", 2));
        // From 1 or from 3, the end stops at the space at index 3; from 5 it runs to the text
        // length, 7.
        assertEquals(3, t.findTokenEnd("abc def", 1));
        assertEquals(3, t.findTokenEnd("abc def", 3));
        assertEquals(7, t.findTokenEnd("abc def", 5));
    }

    @Test
    public void terminateTokenAddsASpaceOnlyWhereNoneEndsTheTextAndKeepsSpans() {
        assertEquals("abc ", t.terminateToken("abc").toString());
        assertEquals("abc ", t.terminateToken("abc ").toString());
        SpannableString styled = new SpannableString("abc");
        StyleSpan bold = new StyleSpan(1);
        styled.setSpan(bold, 0, 3, 0);
        // The span covers all of "abc", so its bounds staying 0 to 3 show that the spans were
        // carried onto the longer result.
        Spanned out = (Spanned) t.terminateToken(styled);
        assertEquals("abc ", out.toString());
        assertEquals(0, out.getSpanStart(bold));
        assertEquals(3, out.getSpanEnd(bold));
    }
}
