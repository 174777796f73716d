/*
 * Drives the upload flow in Robolectric against StandInApi, started on TestSupport.PORT with an
 * empty data folder. A small HttpServer on port 8182 serves the external-storage folder, which
 * holds a two-frame GIF and a text file. Tests reach UploadActivity through the dashboard's sheet,
 * its "view" extra or a share intent. They either pick a file through FileSelectorActivity or type
 * a URL, then tap upload and read back from the API over HTTP what was stored. The private helpers
 * at the end hold the steps the tests share.
 */
package uk.co.ixbelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.arcs.android.fileselector.FileSelectorActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInApi;
import uk.co.ixbelix.activities.DashboardActivity;
import uk.co.ixbelix.activities.PreviewActivity;
import uk.co.ixbelix.activities.UploadActivity;
import uk.co.ixbelix.helpers.GifAnimationDrawable;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Plays external storage for the app and is also the web server's root.
     */
    private File files;
    private HttpServer web;
    private StandInApi api;

    @Before
    public void start() throws Exception {
        api = StandInApi.start(TestSupport.PORT, temp.newFolder("data"));
        files = temp.newFolder("sdcard");
        // choose() looks for cat.gif and notes.txt in the picker, which lists this folder.
        ShadowEnvironment.setExternalStorageDirectory(files.toPath());
        // An 8x6 GIF whose frames are red, then blue, each shown for 10/100 s.
        TestSupport.writeGif(new File(files, "cat.gif"), 8, 6, 10, 0xff0000, 0x0000ff);
        // Not a GIF, for the invalid-file and failed-preview cases.
        Files.write(new File(files, "notes.txt").toPath(), "no gif".getBytes());
        // Serves the sdcard folder, as another site would, for URL uploads.
        web = HttpServer.create(new InetSocketAddress(8182), 0);
        web.createContext("/", exchange -> {
            // The request path maps straight onto files: /cat.gif reads files/cat.gif. Only
            // cat.gif exists there, not cat.gifv.
            byte[] body = Files.readAllBytes(new File(files, exchange.getRequestURI().getPath()).toPath());
            // The body is read in full first, so its exact length can be sent as the content
            // length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
    }

    @After
    public void stop() {
        // A delay of zero frees port 8182 at once for the next test's @Before.
        web.stop(0);
        api.stop();
    }

    @Test
    public void theDrawerAndTheFabOfferFileOrUrlInTheUploadSheet() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((ListView) dashboard.findViewById(R.id.drawer_top_menu)).performItemClick(null, 3, 3);
        // Position 3 of the drawer's top menu opens the upload sheet. Item 1 (URL) gives a form
        // whose first view is a MaterialEditText.
        assertTrue(content(pick(dashboard, 1)) instanceof MaterialEditText);

        dashboard.findViewById(R.id.fab).performClick();
        // The fab opens the same sheet; item 0 (File) gives the form holding the file picker.
        assertNotNull(content(pick(dashboard, 0)).findViewById(R.id.file_picker));
    }

    @Test
    public void aPickedGifIsPreviewedAndUploadedWithNameAndFlags() throws Exception {
        // The file form starts the picker for a result as it opens, and choose() reads that
        // request.
        UploadActivity upload = open(R.id.file);
        choose(upload, "notes.txt");
        // Choosing a file that is not a GIF leaves an "Invalid file" MaterialDialog as the latest
        // dialog.
        MaterialDialog invalid = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid file", invalid.getTitleView().getText().toString());
        invalid.dismiss();
        // choose() below needs a second started-for-result request, so the dismissal's work must
        // run on the main looper first to open the picker again.
        shadowOf(Looper.getMainLooper()).idle();
        choose(upload, "cat.gif");
        assertTrue(((ImageView) upload.findViewById(R.id.preview)).getDrawable() instanceof GifAnimationDrawable);
        assertEquals("cat.gif", ((TextView) upload.findViewById(R.id.file_picker_name)).getText().toString());

        send(upload, "Red and blue", true, false);
        // The item must show up both in the latest listing and in a search for "blue", a word from
        // its name.
        for (String found : new String[] {api("/item/latest/10/1"), api("/item/search/all/blue/10/1")}) {
            assertTrue(found, found.contains("\"name\":\"Red and blue\"") && found.contains("\"adult\":false"));
        }
    }

    @Test
    public void aTypedUrlIsPreviewedAfterAQuietAndUploadedAsTyped() throws Exception {
        UploadActivity upload = open(R.id.url);
        TextView url = (TextView) upload.findViewById(R.id.text_url);
        ImageView preview = (ImageView) upload.findViewById(R.id.preview);
        // Text, not a GIF, so the preview must fail with a toast and fall back to the placeholder
        // icon.
        url.setText("http://localhost:8182/notes.txt");
        TestSupport.await("the failed preview", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load GIF preview"));
        // getCreatedFromResId proves the drawable was built from the placeholder resource.
        assertEquals(R.drawable.ic_image_grey600_24dp, shadowOf(preview.getDrawable()).getCreatedFromResId());

        url.setText("http://localhost:8182/cat.gifv");
        TestSupport.await("the preview", () -> preview.getDrawable() instanceof GifAnimationDrawable);
        // send answers the intent of the screen started after the upload; its "id" extra names the
        // stored item.
        String gif = api("/item/" + send(upload, "From the web", false, true).getStringExtra("id"));
        // send passed visible=false and adult=true, and the stored item must carry both flags.
        assertTrue(gif, gif.contains("\"name\":\"From the web\"") && gif.contains("\"adult\":true") && gif.contains("\"visible\":false"));
    }

    @Test
    public void sharesOpenTheUrlOrTheFileForm() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://localhost:8182/cat.gif");
        UploadActivity url = Robolectric.buildActivity(UploadActivity.class, text).setup().get();
        // The plain-text share fills the URL field, which is the form's first view, with the
        // shared text.
        assertEquals("http://localhost:8182/cat.gif", ((TextView) content(url)).getText().toString());
        ImageView preview = (ImageView) url.findViewById(R.id.preview);
        TestSupport.await("the shared URL's preview", () -> preview.getDrawable() instanceof GifAnimationDrawable);

        Intent gif = new Intent(Intent.ACTION_SEND).setType("image/gif")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(files, "cat.gif")));
        UploadActivity file = Robolectric.buildActivity(UploadActivity.class, gif).setup().get();
        // A shared GIF needs no picker, so no activity is started.
        assertNull(shadowOf(file).getNextStartedActivity());
        File copy = (File) file.findViewById(R.id.file_picker).getTag();
        // The form keeps the file it will upload as the picker view's tag. That file is a
        // byte-for-byte copy at a different path, not the shared file itself.
        assertNotEquals(new File(files, "cat.gif"), copy);
        assertArrayEquals(Files.readAllBytes(new File(files, "cat.gif").toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(((ImageView) file.findViewById(R.id.preview)).getDrawable() instanceof GifAnimationDrawable);

        // The share came without the splash; its upload still ends on the preview with the config's scale types.
        ViewGroup scaleTypes = StartApp.build(send(file, "Shared", true, false)).findViewById(R.id.scale_types);
        // The scale types arrive after the preview is built, so the test waits until all three
        // children are present.
        TestSupport.await("the preview's scale types", () -> scaleTypes.getChildCount() == 3);
        // texts puts its title first, and the empty title "" gives the leading blank entry.
        assertEquals("[, Original, Fit, Stretch]", StartApp.texts("", scaleTypes).toString());
    }

    @Test
    public void eachMissingFieldStopsTheUploadWithItsToast() throws Exception {
        // No file chosen, so the first check refuses the tap.
        tap(open(R.id.file));
        assertEquals("Please choose a file.", ShadowToast.getTextOfLatestToast());
        UploadActivity url = open(R.id.url);
        tap(url);
        assertEquals("Please enter a valid URL.", ShadowToast.getTextOfLatestToast());
        ((TextView) url.findViewById(R.id.text_url)).setText("http://x"); // too short to fetch a preview
        tap(url);
        // A URL is now present, so the next missing field, the name, is the one reported.
        assertEquals("A name is required", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // An empty items list in the API's latest listing shows that none of the three taps
        // uploaded anything.
        assertTrue(api("/item/latest/10/1").contains("\"items\":[]"));
    }

    @Test
    public void anUploadOpensItsPreviewAndAFailedOneSaysSo() throws Exception {
        // Named like a GIF but holding text. The test expects it to get past choosing and to fail
        // only when uploaded.
        Files.write(new File(files, "fake.gif").toPath(), "no gif".getBytes());
        UploadActivity upload = open(R.id.file);
        choose(upload, "fake.gif");
        ((TextView) upload.findViewById(R.id.text_name)).setText("Fake");
        tap(upload);
        TestSupport.await("the refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("Failed to upload gif"));

        // After the refusal, tapping the picker view opens a new picker request for choose() to
        // read.
        upload.findViewById(R.id.file_picker).performClick();
        choose(upload, "cat.gif");
        Intent preview = send(upload, "Cat", true, false);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String gif = api("/item/" + preview.getStringExtra("id"));
        // The preview's colour extras must match the stored item's fontColor and the first entry
        // of its colorPalette.
        assertTrue(gif, gif.contains("\"fontColor\":\"" + preview.getStringExtra("foreground_color")));
        assertTrue(gif, gif.contains("\"colorPalette\":[\"" + preview.getStringExtra("background_color")));
        assertEquals("Thanks. Your GIF has been uploaded!", ShadowToast.getTextOfLatestToast());
    }

    /** Checks the upload sheet, taps its item at position and opens the upload screen it starts. */
    private static UploadActivity pick(Activity from, int position) {
        // Assumes the sheet is the latest dialog shown.
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        assertEquals("Upload", ((TextView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_title)).getText().toString());
        GridView items = (GridView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        assertEquals("File", ((MenuItem) items.getItemAtPosition(0)).getTitle().toString());
        assertEquals("URL", ((MenuItem) items.getItemAtPosition(1)).getTitle().toString());
        // Position 0 is File and position 1 is URL, as the asserts above fix.
        items.performItemClick(null, position, position);
        // getNextStartedActivity consumes the intent, so each call sees only what was started
        // after the last one.
        return Robolectric.buildActivity(UploadActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The upload screen as the sheet's item (R.id.file or R.id.url) starts it. */
    private static UploadActivity open(int view) {
        // Bypasses the sheet; the "view" extra carries the id of the item the sheet would have
        // tapped.
        return Robolectric.buildActivity(UploadActivity.class, new Intent().putExtra("view", view)).setup().get();
    }

    private static View content(Activity upload) {
        // Each form is the first child of the container.
        return ((ViewGroup) upload.findViewById(R.id.container)).getChildAt(0);
    }

    /** Picks the named file in the picker the upload screen has opened. */
    private void choose(UploadActivity upload, String name) {
        // Consumes the pending picker request, so every choose() call needs a freshly started
        // picker.
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        FileSelectorActivity selector = Robolectric.buildActivity(FileSelectorActivity.class, picker).setup().get();
        ListView list = (ListView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // The selector lists files by bare name and folders with a trailing "/", so a file's
            // name matches its entry exactly.
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Hands the selector's result back to the upload screen, as the system would after the
        // picker finished.
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
    }

    /** Fills in the name and flags, uploads, and answers the screen started once the upload closed. */
    private static Intent send(UploadActivity upload, String name, boolean visible, boolean adult) {
        ((TextView) upload.findViewById(R.id.text_name)).setText(name);
        ((CheckBox) upload.findViewById(R.id.visible)).setChecked(visible);
        ((CheckBox) upload.findViewById(R.id.adult)).setChecked(adult);
        tap(upload);
        // The upload screen finishes once the upload ends. That can take several looper turns, so
        // the test waits rather than checking once.
        TestSupport.await("the upload screen to close", upload::isFinishing);
        return shadowOf(upload).getNextStartedActivity();
    }

    /** Taps upload; Butter Knife ignores taps until the main looper has run after one. */
    private static void tap(Activity upload) {
        upload.findViewById(R.id.upload).performClick();
        // Also runs what the click posted, so a toast checked right after tap() is already shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String api(String path) throws Exception {
        try (Scanner in = new Scanner(new URL("http://localhost:" + TestSupport.PORT + path).openStream(), "UTF-8")) {
            // The "\\A" delimiter makes the whole body one token. An empty body would make next()
            // throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }
}
