/*
 * Checks that MenuExpandableAdapter counts a group's children from the map entry keyed by that
 * group's MenuItem2, and counts zero for a group the map has no entry for.
 */
package app.garrevio.mirrorlite.adapter;

import static org.junit.Assert.assertEquals;

import app.garrevio.mirrorlite.model.MenuItem2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuExpandableAdapterTest {

    @Test
    public void groupWithoutChildrenCountsNone() {
        MenuItem2 withChildren = new MenuItem2("a", true, true, 0);
        MenuItem2 without = new MenuItem2("b", true, false, 1);
        HashMap<MenuItem2, List<MenuItem2>> children = new HashMap<>();
        children.put(withChildren, Arrays.asList(new MenuItem2("x", false, false, 0), new MenuItem2("y", false, false, 1)));
        // Groups are passed in order, so position 0 is withChildren and position 1 is without.
        MenuExpandableAdapter adapter = new MenuExpandableAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(withChildren, without), children);

        assertEquals(2, adapter.getChildrenCount(0));
        // The map holds no key for the second group, so the adapter must give 0 here and not fail
        // on a missing list.
        assertEquals(0, adapter.getChildrenCount(1));
    }
}
