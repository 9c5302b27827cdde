/*
 * Resolves the app's launcher activity from the manifest, builds it through its full Robolectric
 * lifecycle and walks the window's view tree depth first, printing the title and any visible text.
 * Any Throwable thrown while the activity is built or printed is caught and reported with only the
 * app's own stack frames, so the run prints its findings rather than failing.
 */
package app.garrevio.mirrorlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric as Android does,
 * then prints what its screen shows, or where it stopped. Run by the README's start command
 * (mvn -q test -Dtest=Start); the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // setPackage restricts resolution to this app's own launcher activity.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        System.out.println("launcher: " + launcher.activityInfo.name);
        // Makes the intent explicit, so the built activity receives the same intent a launcher
        // would send.
        intent.setClassName(context, launcher.activityInfo.name);
        try {
            Activity activity = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(launcher.activityInfo.name), intent).setup().get();
            System.out.println("title: " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        } catch (Throwable stop) {
            System.out.println("stopped: " + stop);
            for (StackTraceElement frame : stop.getStackTrace()) {
                // Only frames from the app's package are printed, which keeps framework frames out
                // of the report.
                if (frame.getClassName().startsWith("app.garrevio")) {
                    System.out.println("    at " + frame);
                }
            }
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped with all its children, since nothing inside it is
        // shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("shows: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
