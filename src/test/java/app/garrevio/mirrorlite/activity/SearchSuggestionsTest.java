/*
 * Passes a null suggestion source to RepViewerListActivity.setSearchSuggestions and checks that
 * the field still gets an adapter, one with no entries.
 */
package app.garrevio.mirrorlite.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.MultiAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsTest {

    @Test
    public void aChapterWithoutASuggestionLineGetsAnEmptyList() {
        Context context = RuntimeEnvironment.getApplication();
        MultiAutoCompleteTextView field = new MultiAutoCompleteTextView(context);

        RepViewerListActivity.setSearchSuggestions(field, null, context);

        // getAdapter would be null without an adapter, so this line also checks that one was
        // installed.
        assertEquals(0, field.getAdapter().getCount());
    }
}
