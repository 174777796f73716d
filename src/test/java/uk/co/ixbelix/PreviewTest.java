package uk.co.ixbelix;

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
import android.os.SystemClock;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import standin.StandInApi;
import uk.co.ixbelix.activities.PreviewActivity;
import uk.co.ixbelix.models.Gif;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInApi api;
    private File data;

    @Before
    public void startApi() throws Exception {
        data = folder.newFolder();
        TestSupport.writeGif(new File(data, "Cat Loop.gif"), 40, 20, 10, 0xff0000, 0x00ff00, 0x0000ff);
        TestSupport.writeGif(new File(data, "Still.gif"), 10, 10, 0, 0xffffff);
        api = StandInApi.start(TestSupport.PORT, data);
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void aCardTapPreviewsTheWebmWithTheConfigsScaleTypes() throws Exception {
        PreviewActivity preview = tapCard("Cat Loop");

        VideoView video = preview.findViewById(R.id.preview);
        String webm = Gif.getPreviewUrl(id("Cat Loop.gif"), "webm");
        assertTrue(ShadowLog.getLogsForTag("ixbelix").stream().anyMatch(l -> l.msg.equals("download of " + webm + " answered 404")));
        assertEquals(new File(preview.getCacheDir(), "item.webm").getPath(), shadowOf(video).getVideoPath());
        assertEquals(0xffff0000, ((ColorDrawable) preview.findViewById(R.id.preview_wrapper).getBackground()).getColor());
        RadioGroup scaleTypes = preview.findViewById(R.id.scale_types);
        assertEquals(Arrays.asList("Original", "Fit", "Stretch"), Arrays.asList(label(scaleTypes, 0), label(scaleTypes, 1), label(scaleTypes, 2)));
        assertEquals(0, scaleTypes.getCheckedRadioButtonId());

        MediaPlayer player = prepare(preview);
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals("40x20", size(video));
        scaleTypes.findViewById(2).performClick();
        assertEquals("320x470", size(video));
        scaleTypes.findViewById(1).performClick();
        assertEquals("320x160", size(video));
    }

    @Test
    public void whenTheVideoFailsTheGifPlaysFrameByFrameScaledPerType() throws Exception {
        PreviewActivity preview = tapCard("Cat Loop");
        shadowOf((VideoView) preview.findViewById(R.id.preview)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        TestSupport.await("the GIF", () -> preview.findViewById(R.id.image) != null);

        ImageView image = preview.findViewById(R.id.image);
        AnimationDrawable gif = (AnimationDrawable) image.getDrawable();
        assertTrue(gif.isRunning());
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < gif.getNumberOfFrames(); i++) {
            Bitmap frame = ((BitmapDrawable) gif.getFrame(i)).getBitmap();
            frames.add(frame.getWidth() + "x" + frame.getHeight() + Integer.toHexString(frame.getPixel(5, 5)) + "@" + gif.getDuration(i));
        }
        assertEquals(Arrays.asList("40x20ffff0000@100", "40x20ff00ff00@100", "40x20ff0000ff@100"), frames);
        assertEquals(ImageView.ScaleType.CENTER, image.getScaleType());
        RadioGroup scaleTypes = preview.findViewById(R.id.scale_types);
        scaleTypes.findViewById(2).performClick();
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        scaleTypes.findViewById(1).performClick();
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());

        Files.write(new File(preview.getCacheDir(), "item.gif").toPath(), "no GIF".getBytes(StandardCharsets.US_ASCII));
        scaleTypes.findViewById(0).performClick();
        assertEquals("Failed to load preview. Image maybe corrupt or in the incorrect format.", text(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void hidingTheControlsTipsOnceAndADoubleTapBringsThemBack() throws Exception {
        PreviewActivity preview = tapCard("Cat Loop");
        prepare(preview);
        View controls = preview.findViewById(R.id.controls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        preview.findViewById(R.id.hide_controls).performClick();
        preview.findViewById(R.id.hide_controls).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Double tap the screen to show the controls again.", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(preview).getBoolean(preview.getString(R.string.key_show_controls_hidden_tip), true));
        assertTrue(controls.getBottom() > 0);
        assertEquals(controls.getBottom(), controls.getTranslationY(), 0);

        View wrapper = preview.findViewById(R.id.preview_wrapper);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{0, 0}, {1, 50}, {0, 150}, {1, 200}}) {
            wrapper.dispatchTouchEvent(MotionEvent.obtain(t + e[1] - e[0] * 50, t + e[1], e[0], 5, 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, controls.getTranslationY(), 0);
    }

    @Test
    public void installEndsInEachOfTheFourOutcomes() throws Exception {
        PreviewActivity preview = tapCard("Cat Loop");
        prepare(preview);

        assertEquals(Arrays.asList("Generating boot animation…", "Downloading boot animation…", "Installing boot animation…",
                "Exhausted all available installation options. Please make sure your device is rooted.", "Installation failed"),
                install(preview, "release-keys"));

        assertEquals(Arrays.asList("Generating boot animation…", "Downloading boot animation…", "Installing boot animation…",
                "Installation complete"), install(preview, "test-keys"));
        assertEquals("Reboot", positive());
        assertZip(new File(preview.getCacheDir(), "item.zip"), "320 470 10", 3);

        installPackage(preview.getString(R.string.touchwiz_launcher));
        assertEquals("Samsung devices running TouchWiz are not supported as they use a proprietary boot animation format.",
                install(preview, "test-keys").get(3));
        assertEquals("Installation failed", text(ShadowDialog.getLatestDialog()));

        installPackage(preview.getString(R.string.theme_manger_package));
        installPackage("uk.co.ixbelix.b" + sha12(id("Cat Loop.gif") + "/470x320@10/default"));
        assertEquals("Installation complete", install(preview, "release-keys").get(3));
        assertEquals("Open Theme Chooser", positive());
        Intent installer = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(new File(preview.getCacheDir(), "item.apk").getPath(), installer.getData().getPath());
    }

    @Test
    public void theRequestPutsHeightBeforeWidthAndAsks30FpsForAGifWithout() throws Exception {
        PreviewActivity preview = tapCard("Still");
        prepare(preview);

        assertEquals("Installation complete", install(preview, "test-keys").get(3));
        assertTrue(new File(data, "generated/" + sha12(id("Still.gif") + "/470x320@30/default") + ".zip").isFile());
        assertZip(new File(preview.getCacheDir(), "item.zip"), "320 470 30", 1);
    }

    /** The splash, the dashboard, then a tap on the card of that name. */
    private static PreviewActivity tapCard(String name) {
        Activity splash = StartApp.build(new Intent(Intent.ACTION_MAIN).setClassName("uk.co.ixbelix", "uk.co.ixbelix.activities.SplashActivity"));
        TestSupport.await("the dashboard", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity dashboard = StartApp.build(shadowOf(splash).getNextStartedActivity());
        View[] card = new View[1];
        TestSupport.await("a card", () -> (card[0] = find(dashboard.getWindow().getDecorView(), name)) != null);
        card[0].performClick();
        PreviewActivity preview = (PreviewActivity) StartApp.build(shadowOf(dashboard).getNextStartedActivity());
        RadioGroup scaleTypes = preview.findViewById(R.id.scale_types);
        TestSupport.await("the preview", () -> scaleTypes.getChildCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return preview;
    }

    private static View find(View view, String name) {
        if (view.getTag() instanceof Gif && ((Gif) view.getTag()).name.equals(name)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device's player prepares the preview's video, 40x20. */
    private static MediaPlayer prepare(PreviewActivity preview) throws Exception {
        String path = shadowOf((VideoView) preview.findViewById(R.id.preview)).getVideoPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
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
        player.setDataSource(path);
        player.prepare();
        shadowOf((VideoView) preview.findViewById(R.id.preview)).getOnPreparedListener().onPrepared(player);
        return player;
    }

    private static String size(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view.getWidth() + "x" + view.getHeight();
    }

    private static String label(RadioGroup group, int id) {
        return ((RadioButton) group.findViewById(id)).getText().toString();
    }

    /** Taps Install on a device with those build tags; answers each dialog's title, else its content. */
    private static List<String> install(PreviewActivity preview, String tags) {
        ShadowBuild.setTags(tags);
        int shown = ShadowDialog.getShownDialogs().size();
        preview.findViewById(R.id.install).performClick();
        TestSupport.await("the outcome", () -> ShadowDialog.getShownDialogs().size() > shown
                && text(ShadowDialog.getLatestDialog()).startsWith("Installation"));
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            texts.add(text(dialog));
        }
        return texts;
    }

    private static String text(Dialog dialog) {
        MaterialDialog d = (MaterialDialog) dialog;
        CharSequence title = d.getTitleView().getText();
        return (title.length() > 0 ? title : d.getContentView().getText()).toString();
    }

    private static String positive() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getText().toString();
    }

    private static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** desc.txt's first line, then the frames: each a PNG of the requested size. */
    private static void assertZip(File file, String desc, int frames) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            assertEquals(desc, new String(zip.getInputStream(zip.getEntry("desc.txt")).readAllBytes(), StandardCharsets.US_ASCII).split("\n")[0]);
            List<String> sizes = new ArrayList<>();
            for (int i = 0; zip.getEntry(String.format("part0/%05d.png", i)) != null; i++) {
                java.awt.image.BufferedImage png = ImageIO.read(zip.getInputStream(zip.getEntry(String.format("part0/%05d.png", i))));
                sizes.add(png.getWidth() + "x" + png.getHeight());
            }
            assertEquals(Collections.nCopies(frames, "320x470"), sizes);
        }
    }

    private String id(String gif) throws Exception {
        return sha12(Files.readAllBytes(new File(data, gif).toPath()));
    }

    private static String sha12(Object what) throws Exception {
        byte[] bytes = what instanceof byte[] ? (byte[]) what : ((String) what).getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, 12);
    }
}
