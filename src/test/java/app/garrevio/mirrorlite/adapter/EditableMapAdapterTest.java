/*
 * Checks that rows of EditableMapAdapter edit a shared map: each row is pre-filled from the value
 * under its key, and typed text is trimmed and stored under that row's key.
 */
package app.garrevio.mirrorlite.adapter;

import static org.junit.Assert.*;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.garrevio.mirrorlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EditableMapAdapterTest {

    @Test
    public void typingWritesTrimmedTextUnderTheRowsKey() {
        HashMap<String, String> edits = new HashMap<>();
        edits.put("age:", "40");
        // Labels and keys pair by position: row 0 is "Name" with key "name:" and row 1 is "Age"
        // with key "age:".
        EditableMapAdapter adapter = new EditableMapAdapter(Arrays.asList("Name", "Age"),
                Arrays.asList("name:", "age:"), Robolectric.buildActivity(FragmentActivity.class).setup().get(), edits);

        EditText name = adapter.getView(0, null, null).findViewById(R.id.et_data);
        EditText age = adapter.getView(1, null, null).findViewById(R.id.et_data);
        // The age row is pre-filled from the existing map entry.
        assertEquals("40", age.getText().toString());

        name.setText("  Bob  ");
        // Surrounding spaces are trimmed before the text is stored.
        assertEquals("Bob", edits.get("name:"));
        assertEquals("40", edits.get("age:"));
        age.setText("");
        // An emptied field stores an empty string rather than removing the key.
        assertEquals("", edits.get("age:"));
        // Only the two row keys exist, so nothing is stored under a row's label.
        assertEquals(2, edits.size());
    }
}
