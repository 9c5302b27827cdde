/*
 * Checks PatientDatabase's helpers on the patients, patientvisits and bookmarks tables of a
 * database opened on a Robolectric FragmentActivity. open() makes a new helper before each test.
 * rows() reads the tables back with plain SQL, so the assertions see what was stored and not what
 * the helpers report. The tests fix these rules: updates return the number of changed rows, visit
 * updates match on the visit index alone, the next patient index is one past the largest stored or
 * 1000 when there is none, and an upgrade from 1 to 2 empties the patient tables but keeps
 * bookmarks.
 */
package app.garrevio.mirrorlite.storage;

import static org.junit.Assert.*;

import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatientDatabaseTest {
    private PatientDatabase db;

    @Before
    public void open() {
        // The tests assume the tables start empty;
        // nextPatientIndexStartsAt1000AndFollowsTheLargest expects "1000" from the first call.
        db = new PatientDatabase(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    /** Rows of a plain query, each as its columns joined by '|'. */
    private String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // getString gives null for a NULL column, which StringBuilder appends as the text
                // "null".
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
                // Every row ends with ';', so an empty table gives "" and a single row gives
                // "a|b;".
                sb.append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void patientAndVisitAreInsertedUpdatedAndDeleted() {
        db.insertPatient("1000", "p");
        db.insertVisit("1000", "v1", "d", "r", "m");
        assertEquals("1000|p;", rows("SELECT patient_index, data FROM patients"));
        assertEquals("1000|v1|d|r|m;", rows("SELECT patient_index, visit_index, data, rubrics, remedies FROM patientvisits"));

        assertEquals(1, db.updatePatient("1000", "p2"));
        // No patient 1001 is stored, so 0 rows change and nothing is inserted.
        assertEquals(0, db.updatePatient("1001", "x"));
        assertEquals("1000|p2;", rows("SELECT patient_index, data FROM patients"));

        db.deletePatient("1000");
        // deleteVisit takes only the visit index.
        db.deleteVisit("v1");
        assertEquals("", rows("SELECT * FROM patients"));
        assertEquals("", rows("SELECT * FROM patientvisits"));
    }

    @Test
    public void nextPatientIndexStartsAt1000AndFollowsTheLargest() {
        assertEquals("1000", db.nextPatientIndex());
        db.insertPatient("1004", "a");
        // Inserted out of order, 1004 before 1002; the result 1004 + 1 = 1005 shows that the
        // largest index counts, not the last inserted or the row count.
        db.insertPatient("1002", "b");
        assertEquals("1005", db.nextPatientIndex());
    }

    @Test
    public void existenceChecksFindOnlyStoredIndexes() {
        db.insertPatient("1000", "p");
        db.insertVisit("1000", "v1", "d", "r", "m");
        assertTrue(db.patientExists("1000"));
        // A visit index is not found among patients, and null gives false rather than throwing.
        assertFalse(db.patientExists("v1"));
        assertFalse(db.patientExists(null));
        assertTrue(db.visitExists("v1"));
        assertFalse(db.visitExists("1000"));
    }

    @Test
    public void updateVisitMatchesOnVisitIndexAlone() {
        db.insertVisit("1000", "v1", "d", "r", "m");
        db.insertVisit("1001", "v1", "d", "r", "m");
        db.insertVisit("1000", "v2", "d", "r", "m");
        // Both v1 rows change, including the one under 1001, and both end with patient 1009, so
        // the patient argument is written and not matched.
        assertEquals(2, db.updateVisit("1009", "v1", "D", "R", "M"));
        assertEquals(0, db.updateVisit("1000", "v3", "D", "R", "M"));
        // ORDER BY id returns the rows in insertion order, making the expected string stable.
        assertEquals("1009|v1|D|R|M;1009|v1|D|R|M;1000|v2|d|r|m;",
                rows("SELECT patient_index, visit_index, data, rubrics, remedies FROM patientvisits ORDER BY id"));
    }

    @Test
    public void upgradeEmptiesPatientTablesAndKeepsBookmarks() {
        db.insertPatient("1000", "p");
        db.getWritableDatabase().execSQL("INSERT INTO bookmarks (data) VALUES ('b')");
        // onUpgrade is called directly with old version 1 and new version 2.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals("", rows("SELECT * FROM patients"));
        assertEquals("b;", rows("SELECT data FROM bookmarks"));
    }
}
