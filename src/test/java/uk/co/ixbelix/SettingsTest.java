/*
 * Covers the settings screen, the boot animation backup that the first config read makes, and the
 * restore screen, all against files placed at the device's boot animation paths. place() writes a
 * small two-frame zip at a path and returns its bytes so tests can compare them with the backup or
 * the restored file. openSettings goes through the dashboard first because opening it reads the
 * config, and that read is what triggers the backup. @After deletes every placed file.
 */
package uk.co.ixbelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.ixbelix.activities.DashboardActivity;
import uk.co.ixbelix.activities.settings.RestoreFactoryBootAnimationActivity;
import uk.co.ixbelix.activities.settings.SettingsActivity;
import uk.co.ixbelix.api.responses.Config;
import uk.co.ixbelix.helpers.Utils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final IxbelixApplication app = (IxbelixApplication) RuntimeEnvironment.getApplication();
    private final String[] paths = Utils.getBootAnimationPaths(app);
    /**
     * The backup is kept in the app's cache, and its presence is what the restore screen checks.
     */
    private final File backup = new File(app.getCacheDir(), "bootanimation.zip.backup");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<File> created = new ArrayList<>();

    @After
    public void removePlacedFiles() throws IOException {
        TestSupport.removeCreated(created);
    }

    /** Plays the device: a boot animation zip at path, frames 00000 (first) and 00001 (second), stored out of order. */
    private byte[] place(String path, int first, int second) throws IOException {
        File file = TestSupport.onDevice(path, created);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("desc.txt"));
            // Declares a 6x4 animation at 10 fps with one looping part, part0.
            zip.write("6 4 10\np 0 0 part0\n".getBytes());
            // Writes frame 00001 before 00000, so a reader that takes the first entry would get
            // the second colour instead of the first.
            for (int i = 1; i >= 0; i--) {
                BufferedImage frame = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = frame.createGraphics();
                g.setColor(new Color(i == 0 ? first : second));
                g.fillRect(0, 0, 6, 4);
                zip.putNextEntry(new ZipEntry("part0/0000" + i + ".png"));
                ImageIO.write(frame, "png", zip);
            }
        }
        Files.write(file.toPath(), bytes.toByteArray());
        return bytes.toByteArray();
    }

    /** Dashboard (which reads the config, as every drawer screen does) → drawer → Settings. */
    private SettingsActivity openSettings() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((ListView) dashboard.findViewById(R.id.drawer_bottom_menu)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static void click(SettingsActivity settings, int position) {
        // Positions used here: 0 toggles the adult-content filter, 1 the controls-hide tip, and 2
        // opens the restore screen.
        settings.getListView().performItemClick(null, position, 0);
    }

    private RestoreFactoryBootAnimationActivity openRestore() {
        SettingsActivity settings = openSettings();
        click(settings, 2);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(RestoreFactoryBootAnimationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RestoreFactoryBootAnimationActivity.class, intent).setup().get();
    }

    @Test
    public void togglingTheSettingsChangesWhatGetConfigReturns() {
        SettingsActivity settings = openSettings();
        assertFalse(app.getConfig().filterAdultContent);
        assertTrue(app.getConfig().showControlsHideTip);

        click(settings, 0);
        click(settings, 1);
        assertTrue(app.getConfig().filterAdultContent);
        assertFalse(app.getConfig().showControlsHideTip);

        click(settings, 0);
        click(settings, 1);
        assertFalse(app.getConfig().filterAdultContent);
        assertTrue(app.getConfig().showControlsHideTip);
    }

    @Test
    public void theFirstConfigBacksUpTheFirstExistingBootAnimationOnce() throws IOException {
        // Nothing is placed at paths[0], so paths[1] is the first one that exists and is the one
        // backed up; paths[2] is ignored.
        byte[] original = place(paths[1], 0xFF0000, 0x0000FF);
        place(paths[2], 0x00FF00, 0x00FF00);

        Config config = app.getConfig();
        assertArrayEquals(original, Files.readAllBytes(backup.toPath()));
        assertNotNull(prefs.getString(IxbelixApplication.BACKUP_DATE, null));
        assertEquals(prefs.getString(IxbelixApplication.BACKUP_DATE, null), config.lastBackupDate);

        place(paths[1], 0x00FF00, 0x00FF00);
        // A fresh Config forces a new read. The stored backup date stops a second backup, so the
        // backup keeps the old bytes.
        app.setConfig(new Config());
        app.getConfig();
        assertArrayEquals(original, Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void withNoBootAnimationTheDateIsStoredAndNoBackupIsTriedAgain() throws IOException {
        // With no boot animation anywhere, the backup date is still stored, which later reads take
        // as the backup having been done.
        app.getConfig();
        assertNotNull(prefs.getString(IxbelixApplication.BACKUP_DATE, null));

        place(paths[0], 0xFF0000, 0x0000FF);
        app.getConfig();
        assertFalse(backup.exists());
    }

    @Test
    public void restoreShowsTheBackupsDateAndFrameAndWritesItToTheSystemPath() throws IOException {
        // Placed before the dashboard opens, so the config read made by openRestore backs up these
        // bytes.
        byte[] original = place(paths[0], 0xFF0000, 0x0000FF);
        RestoreFactoryBootAnimationActivity restore = openRestore();

        assertEquals(app.getString(R.string.restore_boot_animation_description, prefs.getString(IxbelixApplication.BACKUP_DATE, null)),
                ((TextView) restore.findViewById(R.id.restore_description)).getText().toString());
        ImageView preview = (ImageView) restore.findViewById(R.id.preview);
        TestSupport.await("the frame", () -> preview.getDrawable() != null);
        Bitmap frame = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(6, frame.getWidth());
        assertEquals(4, frame.getHeight());
        // The preview shows frame 00000, the first colour, even though that frame was stored
        // second in the zip.
        assertEquals(0xFFFF0000, frame.getPixel(2, 2));

        // The device file is changed before restoring, so matching the original afterwards proves
        // the backup was written back.
        place(paths[0], 0x00FF00, 0x00FF00);
        restore.findViewById(R.id.restore).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.restoring), ((TextView) dialog.getContentView()).getText().toString());

        // After 1.5 s the dialog reports completion and the path holds the backed-up bytes again;
        // one more second closes the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(app.getString(R.string.restore_complete), ((TextView) dialog.getContentView()).getText().toString());
        assertArrayEquals(original, Files.readAllBytes(new File(paths[0]).toPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutABackupRestoreShowsNotFoundAndNoButton() {
        RestoreFactoryBootAnimationActivity restore = openRestore();

        assertEquals(app.getString(R.string.restore_boot_not_found),
                ((TextView) restore.findViewById(R.id.restore_description)).getText().toString());
        assertEquals(View.GONE, restore.findViewById(R.id.restore).getVisibility());
        // With no backup to read, the preview keeps the cat drawable as its background.
        assertEquals(R.drawable.cat, shadowOf(restore.findViewById(R.id.preview).getBackground()).getCreatedFromResId());
    }
}
