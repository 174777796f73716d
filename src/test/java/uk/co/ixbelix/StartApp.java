package uk.co.ixbelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric as the system would, against the stand-in API already running on
 * R.string.api_server: `mvn test -Dtest=StartApp` (see README.md). Prints the screen after the
 * splash, or the splash's dialog when the API is down.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        System.out.println(String.join("\n", showFirstScreen()));
    }

    /** Launches the manifest's launcher activity; answers the next screen's name and texts. */
    static List<String> showFirstScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = build(launch);
        TestSupport.await("the splash to start a screen or show a dialog", () ->
                shadowOf(splash).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return texts(splash.getClass().getSimpleName() + " dialog", dialog.getWindow().getDecorView());
        }
        Activity screen = build(next);
        List<String> shown = new ArrayList<>();
        // The screen has shown what it fetched once its texts stop changing.
        TestSupport.await("the screen to settle", () -> {
            List<String> now = texts(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
            boolean settled = now.equals(shown) && now.size() > 1;
            shown.clear();
            shown.addAll(now);
            sleep(250);
            return settled;
        });
        return shown;
    }

    static Activity build(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The title, then the texts of the visible TextViews under view, in layout order. */
    static List<String> texts(String title, View view) {
        List<String> texts = new ArrayList<>();
        texts.add(title);
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
