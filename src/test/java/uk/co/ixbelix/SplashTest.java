package uk.co.ixbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uk.co.ixbelix.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void withTheApiDownTheSplashShowsTheExitDialog() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        TestSupport.await("the exit dialog", () -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ixbelix is currently down for maintenance. Please check back later.",
                ((TextView) dialog.getContentView()).getText().toString());

        dialog.dismiss();
        TestSupport.await("the splash to close", () -> splash.get().isFinishing());
        assertTrue(splash.get().isFinishing());
    }
}
