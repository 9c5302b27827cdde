/*
 * Checks two things about TabPagerAdapter. The count and page titles follow the fragments passed
 * to addFragment. getItem builds a fresh fragment for positions 0 to 3, whatever was added, and
 * gives null outside that range. The adapter is built on the fragment manager of a
 * FragmentActivity that Robolectric has taken through setup.
 */
package app.garrevio.mirrorlite.adapter;

import static org.junit.Assert.*;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.garrevio.mirrorlite.fragments.BookGridFragment;
import app.garrevio.mirrorlite.fragments.PatientGridFragment;
import app.garrevio.mirrorlite.fragments.RepGridFragment;
import app.garrevio.mirrorlite.fragments.ToolsGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabPagerAdapterTest {
    /**
     * JUnit makes a new test instance for each test method, so each test starts with an adapter
     * that has nothing added.
     */
    private final TabPagerAdapter adapter = new TabPagerAdapter(
            Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager());

    @Test
    public void countAndTitlesFollowAddFragment() {
        assertEquals(0, adapter.getCount());
        adapter.addFragment(new Fragment(), "Reps");
        adapter.addFragment(new Fragment(), "Books");
        assertEquals(2, adapter.getCount());
        assertEquals("Reps", adapter.getPageTitle(0));
        assertEquals("Books", adapter.getPageTitle(1));
    }

    /**
     * Nothing has been added here, so these results do not come from the addFragment list.
     */
    @Test
    public void positionsZeroToThreeGiveTheirOwnFragment() {
        assertTrue(adapter.getItem(0) instanceof RepGridFragment);
        assertTrue(adapter.getItem(1) instanceof BookGridFragment);
        assertTrue(adapter.getItem(2) instanceof ToolsGridFragment);
        assertTrue(adapter.getItem(3) instanceof PatientGridFragment);
        // Two calls for the same position give different instances, so getItem constructs a new
        // fragment on every call.
        assertNotSame(adapter.getItem(0), adapter.getItem(0));
        // Positions above 3 and negative positions give null rather than throwing.
        assertNull(adapter.getItem(4));
        assertNull(adapter.getItem(-1));
    }
}
