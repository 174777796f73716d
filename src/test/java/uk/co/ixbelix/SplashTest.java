/*
 * Launches the app as the launcher would, through StartApp.showFirstScreen, and checks the first
 * screen in two cases. In the first, StandInApi runs on TestSupport.PORT and serves two generated
 * GIFs. In the second, no API is started, so the splash shows its exit dialog.
 */
package uk.co.ixbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.StandInApi;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withTheApiUpTheDashboardShowsTheSectionsTheApiBuilt() throws Exception {
        File data = folder.newFolder();
        // The assertion below expects each file name without ".gif" to appear among the
        // dashboard's texts. Each GIF is 8x8 with two solid frames.
        TestSupport.writeGif(new File(data, "Red Loop.gif"), 8, 8, 10, 0xff0000, 0x00ff00);
        TestSupport.writeGif(new File(data, "Blue Blink.gif"), 8, 8, 20, 0x0000ff, 0xffffff);
        StandInApi api = StandInApi.start(TestSupport.PORT, data);
        try {
            List<String> screen = StartApp.showFirstScreen();

            assertEquals("DashboardActivity", screen.get(0));
            assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Latest", "Red Loop", "Blue Blink")));
        } finally {
            // Stopped in finally so the port is free even when an assertion fails, since the other
            // test needs the API down on the same port.
            api.stop();
        }
    }

    @Test
    public void withTheApiDownTheSplashShowsTheExitDialog() {
        List<String> screen = StartApp.showFirstScreen();

        assertEquals(Arrays.asList("SplashActivity dialog",
                "Ixbelix is currently down for maintenance. Please check back later.", "Close"), screen);
        Context context = ShadowDialog.getLatestDialog().getContext();
        // The dialog's context can be a wrapper around the splash, so base contexts are unwrapped
        // until the Activity itself is reached.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Activity splash = (Activity) context;
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the dialog is expected to finish the splash; await keeps idling the main
        // looper until isFinishing turns true.
        TestSupport.await("the splash to close", splash::isFinishing);
    }
}
