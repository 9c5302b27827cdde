/*
 * Checks that a group with no entry in the selections map shows all its children checked, and that
 * unchecking one child leaves its siblings checked. It also checks that the unchecked state is
 * kept by the adapter, not only by the view.
 */
package app.garrevio.mirrorlite.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.FrameLayout;

import app.garrevio.mirrorlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FilterExpandableAdapterTest {

    @Test
    public void uncheckingOneChildOfAGroupWithoutASetKeepsTheOthersChecked() {
        HashMap<String, List<String>> children = new HashMap<>();
        children.put("g", Arrays.asList("a", "b"));
        // Empty map, so group "g" starts without a selection set.
        HashMap<String, Set<String>> selections = new HashMap<>();
        FilterExpandableAdapter adapter = new FilterExpandableAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList("g"), children, selections);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // A null convertView makes the adapter build a fresh view for each call.
        CheckBox first = adapter.getChildView(0, 0, false, null, parent).findViewById(R.id.cb_filter);
        assertTrue(first.isChecked());
        first.setChecked(false);

        // The second child is built after the first was unchecked and must still be checked.
        CheckBox second = adapter.getChildView(0, 1, true, null, parent).findViewById(R.id.cb_filter);
        assertTrue(second.isChecked());
        // A freshly built view of the first child shows it unchecked, so the change was stored
        // outside the discarded view.
        assertFalse(((CheckBox) adapter.getChildView(0, 0, false, null, parent).findViewById(R.id.cb_filter)).isChecked());
    }
}
