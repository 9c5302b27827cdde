/*
 * Splits text at spaces for a MultiAutoCompleteTextView, so each completion replaces only the word
 * around the cursor and is followed by one space.
 */
package app.garrevio.mirrorlite.storage;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer
{

    @Override
    public int findTokenEnd(CharSequence text, int cursor)
    {
        int i = cursor;
        int len = text.length();

        while (i < len)
        {
            if (text.charAt(i) == ' ')
            {
                return i;
            }
            else
            {
                i++;
            }
        }

        return len;
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor)
    {
        int i = cursor;

        // Walks back to just after the previous space, then skips forward over spaces up to
        // cursor; for "ab  cd" with cursor 6 the start is 4.
        while (i > 0 && text.charAt(i - 1) != ' ')
        {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ')
        {
            i++;
        }

        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text)
    {
        int i = text.length();

        // Text already ending in a space is returned unchanged; otherwise one space is appended
        // and the spans are copied, so styled completions keep their styling.
        if (i > 0 && text.charAt(i - 1) == ' ')
        {
            return text;
        }
        else
        {
            if (text instanceof Spanned)
            {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            }
            else
            {
                return text + " ";
            }
        }
    }

}
