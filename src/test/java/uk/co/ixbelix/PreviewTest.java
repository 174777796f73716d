/*
 * Drives the app end to end under Robolectric against a StandInApi server that serves two GIFs
 * written into a temporary folder. Each test taps a dashboard card to open PreviewActivity, then
 * checks video playback, the GIF fallback, the hiding controls or the install flow. The helpers
 * share state: preview holds the open activity, shown counts the dialogs already reported by
 * outcome(), and created lists the device files that @After removes once the server stops.
 */
package uk.co.ixbelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import standin.StandInApi;
import uk.co.ixbelix.activities.PreviewActivity;
import uk.co.ixbelix.helpers.Utils;
import uk.co.ixbelix.models.Gif;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInApi api;
    private String catId;
    private PreviewActivity preview;
    /**
     * Device files placed during a test; removeCreated deletes them after each test so later tests
     * start without them.
     */
    private final List<File> created = new ArrayList<>();
    /**
     * How many dialogs outcome() has already returned, so each call reports only the dialogs shown
     * since the previous one.
     */
    private int shown;

    @Before
    public void startApi() throws Exception {
        File data = folder.newFolder();
        // Cat Loop is 40x20 with three single-colour frames, and its 10 shows up later as 100 ms
        // frames and 10 fps. catId is the hash of the file's bytes, which the preview URLs and the
        // APK package name are built from.
        catId = TestSupport.sha12(Files.readAllBytes(TestSupport.writeGif(new File(data, "Cat Loop.gif"), 40, 20, 10, 0xff0000, 0x00ff00, 0x0000ff).toPath()));
        // Still is one 10x10 frame with 0 in that place, which is why its request falls back to 30
        // fps.
        TestSupport.writeGif(new File(data, "Still.gif"), 10, 10, 0, 0xffffff);
        api = StandInApi.start(TestSupport.PORT, data);
    }

    @After
    public void stopApi() throws Exception {
        api.stop();
        TestSupport.removeCreated(created);
    }

    @Test
    public void aCardTapPreviewsTheWebmWithTheConfigsScaleTypes() throws Exception {
        tapCard("Cat Loop");
        VideoView video = preview.findViewById(R.id.preview);
        String webm404 = "download of " + Gif.getPreviewUrl(catId, "webm") + " answered 404";
        // The server has no webm and answers 404, which the app logs under the ixbelix tag; the
        // video is still pointed at the cached file.
        assertTrue(ShadowLog.getLogsForTag("ixbelix").stream().anyMatch(l -> l.msg.equals(webm404)));
        assertEquals(new File(preview.getCacheDir(), "item.webm").getPath(), shadowOf(video).getVideoPath());
        assertEquals(0xffff0000, ((ColorDrawable) preview.findViewById(R.id.preview_wrapper).getBackground()).getColor());
        RadioGroup scaleTypes = preview.findViewById(R.id.scale_types);
        assertEquals("Original Fit Stretch", radio(0).getText() + " " + radio(1).getText() + " " + radio(2).getText());
        // The scale-type buttons use their positions 0, 1 and 2 as ids, so an id of 0 means
        // Original is checked.
        assertEquals(0, scaleTypes.getCheckedRadioButtonId());

        MediaPlayer player = prepare();
        assertTrue(player.isPlaying() && player.isLooping());
        // Original keeps the video's own 40x20. Stretch fills the 320x470 screen. Fit scales 40x20
        // by 320/40 = 8, giving 320x160.
        assertEquals("40x20", size(video));
        radio(2).performClick();
        assertEquals("320x470", size(video));
        radio(1).performClick();
        assertEquals("320x160", size(video));
    }

    @Test
    public void whenTheVideoFailsTheGifPlaysFrameByFrameScaledPerType() throws Exception {
        tapCard("Cat Loop");
        // Reports a playback error to the VideoView's listener, which makes the preview fall back
        // to decoding the GIF into an ImageView.
        shadowOf((VideoView) preview.findViewById(R.id.preview)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        TestSupport.await("the GIF", () -> preview.findViewById(R.id.image) != null);

        ImageView image = preview.findViewById(R.id.image);
        AnimationDrawable gif = (AnimationDrawable) image.getDrawable();
        assertTrue(gif.isRunning());
        String frames = "";
        for (int i = 0; i < gif.getNumberOfFrames(); i++) {
            Bitmap frame = ((BitmapDrawable) gif.getFrame(i)).getBitmap();
            frames += frame.getWidth() + "x" + frame.getHeight() + " " + Integer.toHexString(frame.getPixel(5, 5)) + " " + gif.getDuration(i) + "ms, ";
        }
        // Each frame keeps the GIF's 40x20 size, its pixel at (5,5) is one of the three colours as
        // ARGB, and each lasts 100 ms from the GIF's delay of 10.
        assertEquals("40x20 ffff0000 100ms, 40x20 ff00ff00 100ms, 40x20 ff0000ff 100ms, ", frames);
        assertEquals(ImageView.ScaleType.CENTER, image.getScaleType());
        radio(2).performClick();
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        radio(1).performClick();
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());

        // Replaces the cached GIF with bytes that are not a GIF. Choosing Original then re-reads
        // that file, and the decode failure surfaces as the error dialog.
        Files.write(new File(preview.getCacheDir(), "item.gif").toPath(), "no GIF".getBytes());
        radio(0).performClick();
        assertEquals("Failed to load preview. Image maybe corrupt or in the incorrect format.", text(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void hidingTheControlsTipsOnceAndADoubleTapBringsThemBack() throws Exception {
        tapCard("Cat Loop");
        prepare();
        View controls = preview.findViewById(R.id.controls);
        // Lets the layout settle before hiding, so the translation below is measured against a
        // drawn screen.
        size(controls);

        preview.findViewById(R.id.hide_controls).performClick();
        preview.findViewById(R.id.hide_controls).performClick();
        size(controls);
        // Both taps on hide count as one tip: the first shows the toast and turns off the
        // preference, and the second finds it off.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Double tap the screen to show the controls again.", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(preview).getBoolean(preview.getString(R.string.key_show_controls_hidden_tip), true));
        // Hiding slides the controls down by the full 470 px screen height.
        assertEquals(470, controls.getTranslationY(), 0);

        long t = SystemClock.uptimeMillis();
        // Each pair is an action (0 down, 1 up) and a millisecond offset. Two taps 150 ms apart
        // make the double tap that slides the controls back to 0.
        for (int[] e : new int[][] {{0, 0}, {1, 50}, {0, 150}, {1, 200}}) {
            preview.findViewById(R.id.preview_wrapper).dispatchTouchEvent(MotionEvent.obtain(t, t + e[1], e[0], 5, 5, 0));
        }
        size(controls);
        assertEquals(0, controls.getTranslationY(), 0);
    }

    @Test
    public void installEndsInEachOfItsOutcomes() throws Exception {
        tapCard("Cat Loop");

        // release-keys makes the device look unrooted, so every install route is tried and fails.
        assertEquals("[Generating boot animation…, Downloading boot animation…, Installing boot animation…, Exhausted all available "
                + "installation options. Please make sure your device is rooted., Installation failed]", install("release-keys"));
        // Rooted, but with none of the boot animation paths: nothing is copied.
        assertTrue(install("test-keys").endsWith("Installing boot animation…, Installation failed]"));

        // An empty file at the second boot animation path gives the rooted install a target; the
        // generated zip is then copied over it byte for byte.
        File device = TestSupport.onDevice(Utils.getBootAnimationPaths(preview)[1], created);
        Files.write(device.toPath(), new byte[0]);
        assertTrue(install("test-keys").endsWith("Installing boot animation…, Installation complete]"));
        assertEquals("Reboot", positive());
        // The generated zip is sized to the 320x470 screen at Cat Loop's 10 fps, with one PNG per
        // GIF frame.
        assertZip("320 470 10", 3);
        assertArrayEquals(Files.readAllBytes(new File(preview.getCacheDir(), "item.zip").toPath()), Files.readAllBytes(device.toPath()));

        // With this launcher package present, the install is refused before anything is copied.
        installPackage(preview.getString(R.string.touchwiz_launcher));
        assertTrue(install("test-keys").endsWith("Samsung devices running TouchWiz are not supported as they use a "
                + "proprietary boot animation format., Installation failed]"));

        StrictMode.initVmDefaults(preview.getApplicationInfo()); // as Android does when it starts the app
        installPackage(preview.getString(R.string.theme_manger_package));
        preview.findViewById(R.id.install).performClick();
        // The installer adds the package while the app waits for it off the main thread.
        TestSupport.await("the installer", () -> shadowOf(preview).peekNextStartedActivity() != null);
        // The name the app waits for is derived from the request key, height first: 470x320 at 10
        // fps with the default setting, hashed after catId.
        installPackage("uk.co.ixbelix.b" + TestSupport.sha12((catId + "/470x320@10/default").getBytes()));
        assertTrue(outcome().endsWith("Installing boot animation…, Installation complete]"));
        assertEquals("Open Theme Chooser", positive());
        // The APK went to the installer: no error but the stand-in's missing webm.
        assertEquals("[]", ShadowLog.getLogsForTag("ixbelix").stream().filter(log -> log.type == Log.ERROR && !log.msg.startsWith("download of"))
                .map(log -> log.msg).toList().toString());
        Intent installer = shadowOf(preview).getNextStartedActivity();
        // The installer receives a VIEW intent for the APK mime type, pointing at item.apk in the
        // cache.
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive " + new File(preview.getCacheDir(), "item.apk"),
                installer.getAction() + " " + installer.getType() + " " + installer.getData().getPath());
    }

    @Test
    public void theRequestPutsHeightBeforeWidthAndAsks30FpsForAGifWithNone() throws Exception {
        tapCard("Still");

        // Still.gif has no delay, so desc.txt asks for 30 fps and the zip holds its single frame.
        install("release-keys");
        assertZip("320 470 30", 1);
    }

    @Test
    public void aFailedGenerationOrDownloadEndsTheProgressWithAMessage() throws Exception {
        tapCard("Still");

        // A directory where the zip should be written makes the download fail after generation
        // succeeds.
        assertTrue(new File(preview.getCacheDir(), "item.zip").mkdir());
        assertEquals("[Generating boot animation…, Downloading boot animation…, Boot animation could not be downloaded, please try again.]",
                install("test-keys"));
        // With the server stopped, the request fails at the generation step, one step earlier than
        // the failed download above.
        api.stop();
        assertEquals("[Generating boot animation…, Boot animation could not be generated, please try again.]", install("test-keys"));
    }

    /** The splash, the dashboard, then a tap on the card of that name. */
    private void tapCard(String name) {
        Activity dashboard = TestSupport.dashboard();
        // A one-slot array lets the lambda passed to await store the card it found.
        View[] card = new View[1];
        TestSupport.await("the card", () -> (card[0] = find(dashboard.getWindow().getDecorView(), name)) != null);
        card[0].performClick();
        preview = (PreviewActivity) StartApp.build(shadowOf(dashboard).getNextStartedActivity());
        // Three radio buttons mean the preview has applied its scale types. The extra 250 ms lets
        // the posted start-up work run before the test goes on.
        TestSupport.await("the preview", () -> ((RadioGroup) preview.findViewById(R.id.scale_types)).getChildCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static View find(View view, String name) {
        // Cards are recognised by a Gif tag whose name matches. The loop recurses into children
        // only until a match is found, so the first match in depth-first order wins.
        View found = view.getTag() instanceof Gif && ((Gif) view.getTag()).name.equals(name) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), name);
        }
        return found;
    }

    /** The device's player prepares the preview's video, 40x20. */
    private MediaPlayer prepare() throws Exception {
        VideoView video = preview.findViewById(R.id.preview);
        // Registers media info for the video's path so the shadow player can set its data source
        // and prepare without error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(video).getVideoPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The overrides give the player the 40x20 size that the preview's prepared listener reads
        // when sizing the video.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 40;
            }

            @Override
            public int getVideoHeight() {
                return 20;
            }
        };
        player.setDataSource(shadowOf(video).getVideoPath());
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** The view's size once the screen is drawn and its animations have run. */
    private static String size(View view) {
        // Idling one second lets layout, drawing and any running translate animations finish
        // before the size is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return view.getWidth() + "x" + view.getHeight();
    }

    private RadioButton radio(int id) {
        return preview.findViewById(R.id.scale_types).findViewById(id);
    }

    /** Taps Install on a device with those build tags; answers the outcome. */
    private String install(String tags) {
        ShadowBuild.setTags(tags);
        preview.findViewById(R.id.install).performClick();
        return outcome();
    }

    /** Waits until no progress shows; answers each dialog's title, else its content, since the last outcome. */
    private String outcome() {
        // Progress dialogs are the ones whose text ends in an ellipsis, so waiting until none of
        // them is showing means the install has reached its outcome.
        TestSupport.await("the outcome", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && text(d).endsWith("…")));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        String texts = dialogs.subList(shown, dialogs.size()).stream().map(PreviewTest::text).toList().toString();
        shown = dialogs.size();
        return texts;
    }

    private static String text(Dialog dialog) {
        CharSequence title = ((MaterialDialog) dialog).getTitleView().getText();
        // Dialogs with a title report the title; the others fall back to their content text.
        return (title.length() > 0 ? title : ((MaterialDialog) dialog).getContentView().getText()).toString();
    }

    private static String positive() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getText().toString();
    }

    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(preview.getPackageManager()).installPackage(info);
    }

    /** The downloaded zip: desc.txt's first line, and that many frames, each a PNG of the screen's size. */
    private void assertZip(String desc, int frames) throws Exception {
        try (ZipFile zip = new ZipFile(new File(preview.getCacheDir(), "item.zip"))) {
            assertEquals(desc, new String(zip.getInputStream(zip.getEntry("desc.txt")).readAllBytes()).split("\n")[0]);
            // The count is one more than the frames because desc.txt is also an entry. Frames are
            // named part0/00000.png upward.
            assertEquals(frames + 1, zip.size());
            for (int i = 0; i < frames; i++) {
                java.awt.image.BufferedImage png = ImageIO.read(zip.getInputStream(zip.getEntry(String.format("part0/%05d.png", i))));
                assertEquals("320x470", png.getWidth() + "x" + png.getHeight());
            }
        }
    }
}
