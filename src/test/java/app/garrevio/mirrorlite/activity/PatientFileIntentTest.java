/*
 * Checks that the manifest sends VIEW intents for patient files only to MainActivity: with no
 * type, with a generic binary type, and with text/plain from a file path.
 */
package app.garrevio.mirrorlite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatientFileIntentTest {

    @Test
    public void patientFileOpensMainActivityWithOrWithoutAType() {
        Context context = RuntimeEnvironment.getApplication();
        Intent[] opened = {
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/patient")),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/patient"), "application/octet-stream"),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/patient.txt"), "text/plain")};
        for (Intent intent : opened) {
            List<ResolveInfo> found = context.getPackageManager()
                    .queryIntentActivities(intent.setPackage(context.getPackageName()), 0);
            // The intent's text is the failure message, naming the case that found no handler.
            assertFalse(intent.toString(), found.isEmpty());
            for (ResolveInfo info : found) {
                // Every match must be MainActivity, so no other activity may also claim these
                // intents.
                assertEquals(MainActivity.class.getName(), info.activityInfo.name);
            }
        }
    }
}
