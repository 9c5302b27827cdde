/*
 * Checks that a row built by SymptomPairAdapter.createRowLayout shows a different background
 * colour when its position is checked in a multiple-choice ListView. An anonymous ArrayAdapter
 * serves such rows, the list is measured and laid out so that child views exist, and then the
 * colours drawn for the checked and unchecked rows are compared.
 */
package app.garrevio.mirrorlite.adapter;

import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RowBackgroundTest {

    @Test
    public void checkedRowOfAMultipleChoiceListLooksChecked() {
        Context context = RuntimeEnvironment.getApplication();
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // getView is overridden and builds every row itself, so the -1 layout resource is never
        // used for these rows.
        list.setAdapter(new ArrayAdapter<String>(context, -1, Arrays.asList("checked", "unchecked")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return SymptomPairAdapter.createRowLayout(getContext());
            }
        });
        // The row is checked before layout, so the list applies the checked state as it sets up
        // each child.
        list.setItemChecked(0, true);
        // Without an exact measure and a layout, the ListView creates no children and getChildAt
        // gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertNotEquals(color(list.getChildAt(1)), color(list.getChildAt(0)));
    }

    private static int color(View row) {
        // getCurrent returns the drawable chosen for the row's present state, and the cast
        // requires that drawable to be a ColorDrawable.
        return ((ColorDrawable) row.getBackground().getCurrent()).getColor();
    }
}
