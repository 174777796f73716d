package uk.co.ixbelix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.cocosw.bottomsheet.BottomSheet;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInApi;
import uk.co.ixbelix.activities.DashboardActivity;
import uk.co.ixbelix.activities.ListActivity;
import uk.co.ixbelix.activities.PreviewActivity;
import uk.co.ixbelix.activities.SplashActivity;
import uk.co.ixbelix.activities.settings.SettingsActivity;
import uk.co.ixbelix.helpers.ViewHelper;
import uk.co.ixbelix.views.LoaderView;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInApi api;

    /** A yellow GIF (black text), a dark blue one (white text) and an adult one, with tags in sidecars. */
    @Before
    public void placeGifs() throws IOException {
        gif("cats", 0xEEEE22, "tags=Cats,Funny\nadded=3");
        gif("dogs", 0x2222AA, "tags=Dogs\nadded=2");
        gif("naughty", 0x22AA22, "tags=Cartoon\nadult=true\nadded=1");
    }

    @After
    public void stopApi() {
        if (api != null) {
            api.stop();
        }
    }

    private void gif(String name, int colour, String properties) throws IOException {
        TestSupport.writeGif(new File(folder.getRoot(), name + ".gif"), 4, 4, 10, colour, colour ^ 0x111111);
        Files.write(new File(folder.getRoot(), name + ".properties").toPath(), properties.getBytes());
    }

    /** The launcher's splash fetches the config and starts the dashboard. */
    private DashboardActivity launch() throws IOException {
        api = StandInApi.start(TestSupport.PORT, folder.getRoot());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.await("the dashboard", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return (DashboardActivity) StartApp.build(shadowOf(splash).getNextStartedActivity());
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static List<String> names(View root) {
        List<String> names = new ArrayList<>();
        for (CardView card : find(root, CardView.class)) {
            names.add(((TextView) card.findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private static <T extends View> T loaded(Activity activity, int count) {
        TestSupport.await(count + " cards", () -> find(activity.getWindow().getDecorView(), CardView.class).size() == count);
        return (T) activity.getWindow().getDecorView();
    }

    /** Draws frames, as the screen would, so the drawer's slide settles. */
    private static void frames(Activity activity) {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        }
    }

    private static Object menuIcon(Activity activity) throws Exception {
        Field state = MaterialMenuDrawable.class.getDeclaredField("iconState");
        state.setAccessible(true);
        return state.get(((SearchBox) activity.findViewById(R.id.search_box)).getMenuIcon());
    }

    private static Intent tap(Activity activity, int menu, int position) {
        ((ListView) activity.findViewById(menu)).performItemClick(null, position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theDashboardStacksItsSectionsOfCards() throws IOException {
        DashboardActivity dashboard = launch();
        View sections = loaded(dashboard, 9);
        List<String> texts = StartApp.texts("", sections);
        assertTrue(texts.containsAll(asList("Popular today", "The most viewed GIFs of the last 24 hours", "Latest", "Popular of all time")));
        assertEquals(asList("cats", "dogs", "naughty"), names(sections).subList(0, 3));
        ViewGroup stack = (ViewGroup) dashboard.findViewById(R.id.dashboard_sections);
        for (int i = 1; i < stack.getChildCount(); i++) {
            assertTrue(stack.getChildAt(i).getTop() >= stack.getChildAt(i - 1).getBottom());
        }
        for (CardView card : find(sections, CardView.class)) {
            String name = ((TextView) card.findViewById(R.id.title)).getText().toString();
            int colour = card.getCardBackgroundColor().getDefaultColor();
            int strip = ((ColorDrawable) card.findViewById(R.id.text_wrapper).getBackground()).getColor();
            int text = ((TextView) card.findViewById(R.id.title)).getCurrentTextColor();
            ImageView preview = (ImageView) card.findViewById(R.id.preview);
            if (name.equals("cats")) {
                assertEquals(asList(0xFFEEEE22, 0xFFCACA1D, Color.BLACK), asList(colour, strip, text));
            } else if (name.equals("dogs")) {
                assertEquals(asList(0xFF2222AA, Color.WHITE), asList(colour, text));
            } else {
                assertEquals(R.drawable.adult, shadowOf(preview.getDrawable()).getCreatedFromResId());
            }
        }

        dashboard.findViewById(R.id.fab).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheet);
    }

    @Test
    public void withTheAdultFilterOnAdultGifsAreLeftOut() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_filter_adult_content), true).commit();
        assertEquals(asList("cats", "dogs", "cats", "dogs", "cats", "dogs"), names(loaded(launch(), 6)));
    }

    @Test
    public void tappingACardOpensItsPreview() throws Exception {
        byte[] dogs = Files.readAllBytes(new File(folder.getRoot(), "dogs.gif").toPath());
        String id = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(dogs))).substring(0, 12);
        DashboardActivity dashboard = launch();
        find(loaded(dashboard, 9), CardView.class).get(1).performClick();
        Intent preview = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(asList(id, "#FFFFFF", "#2222AA"), asList(preview.getStringExtra("id"),
                preview.getStringExtra("foreground_color"), preview.getStringExtra("background_color")));
    }

    @Test
    public void theDrawerMenusOpenTheirScreensAndTheIconFollowsTheDrawer() throws Exception {
        DashboardActivity dashboard = launch();
        DrawerLayout drawer = (DrawerLayout) dashboard.findViewById(R.id.main_drawer).getParent();
        SearchBox box = (SearchBox) dashboard.findViewById(R.id.search_box);
        find(box, ImageView.class).get(0).performClick();
        frames(dashboard);
        assertTrue(drawer.isDrawerOpen(dashboard.findViewById(R.id.main_drawer)));
        assertEquals(MaterialMenuDrawable.IconState.ARROW, menuIcon(dashboard));

        assertEquals(DashboardActivity.class.getName(), tap(dashboard, R.id.drawer_top_menu, 0).getComponent().getClassName());
        frames(dashboard);
        assertEquals(MaterialMenuDrawable.IconState.BURGER, menuIcon(dashboard));
        Intent popular = tap(dashboard, R.id.drawer_top_menu, 1);
        assertEquals(asList("popular", "last24hours"), asList(popular.getStringExtra("view"), popular.getStringExtra("filter")));
        Intent latest = tap(dashboard, R.id.drawer_top_menu, 2);
        assertEquals(asList("latest", false), asList(latest.getStringExtra("view"), latest.hasExtra("filter")));
        tap(dashboard, R.id.drawer_top_menu, 3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheet);
        assertEquals(SettingsActivity.class.getName(), tap(dashboard, R.id.drawer_bottom_menu, 0).getComponent().getClassName());
        Intent help = tap(dashboard, R.id.drawer_bottom_menu, 1);
        assertEquals(asList(Intent.ACTION_VIEW, dashboard.getString(R.string.google_plus_url)),
                asList(help.getAction(), help.getDataString()));
    }

    @Test
    public void popularHasATabPerTimeFrameAndLatestOneList() throws IOException {
        DashboardActivity dashboard = launch();
        ListActivity popular = (ListActivity) StartApp.build(tap(dashboard, R.id.drawer_top_menu, 1));
        loaded(popular, 6);
        List<TextView> tabs = find(popular.findViewById(R.id.tabs), TextView.class);
        assertEquals(asList("", "Today", "This week", "This month", "All time"), StartApp.texts("", popular.findViewById(R.id.tabs)));
        assertEquals("Popular", popular.getTitle());
        tabs.get(2).performClick();
        assertEquals(2, ((ViewPager) popular.findViewById(R.id.pager)).getCurrentItem());

        ListActivity latest = (ListActivity) StartApp.build(tap(dashboard, R.id.drawer_top_menu, 2));
        assertEquals(asList("cats", "dogs", "naughty"), names(loaded(latest, 3)));
        assertEquals(asList("Latest", View.GONE), asList(latest.getTitle(), latest.findViewById(R.id.tabs).getVisibility()));
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPage() throws Exception {
        for (int i = 0; i < 28; i++) {
            gif("more" + i, 0x010203 * i, "");
        }
        ListActivity latest = (ListActivity) StartApp.build(tap(launch(), R.id.drawer_top_menu, 2));
        RecyclerView items = (RecyclerView) latest.findViewById(R.id.items);
        TestSupport.await("the first page", () -> items.getAdapter() != null && items.getAdapter().getItemCount() == 30);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, items.getAdapter().getItemCount());
        items.scrollBy(0, 10000);
        TestSupport.await("the second page", () -> items.getAdapter().getItemCount() == 31);
    }

    @Test
    public void searchSuggestsTagsAndSubmittingShowsTheResults() throws IOException {
        DashboardActivity dashboard = launch();
        SearchBox box = (SearchBox) dashboard.findViewById(R.id.search_box);
        find(box, TextView.class).get(0).performClick();
        EditText text = find(box, EditText.class).get(0);
        ListView suggestions = find(box, ListView.class).get(0);
        text.setText("ca");
        assertEquals("[Cartoon, Cats]", suggestions(suggestions).toString());
        text.setText("do");
        assertEquals("[Dogs]", suggestions(suggestions).toString());

        text.setText("#cats");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(asList("search", "cats", "", View.GONE),
                asList(search.getStringExtra("view"), search.getStringExtra("filter"), box.getSearchText(), text.getVisibility()));
        ListActivity results = (ListActivity) StartApp.build(search);
        assertEquals(asList("cats"), names(loaded(results, 1)));
        assertEquals("Search results for cats", results.getTitle());

        text = find(results.findViewById(R.id.search_box), EditText.class).get(0);
        text.setText("zzz");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListActivity none = (ListActivity) StartApp.build(shadowOf(results).getNextStartedActivity());
        TestSupport.await("nothing found", () -> none.findViewById(R.id.nothing_found).getVisibility() == View.VISIBLE);
    }

    private static List<String> suggestions(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((SearchResult) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void theMicAsksForSpeechAndTheHeardPhraseFillsTheBox() throws IOException {
        DashboardActivity dashboard = launch();
        SearchBox box = (SearchBox) dashboard.findViewById(R.id.search_box);
        List<TextView> texts = find(box, TextView.class);
        texts.get(texts.size() - 1).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(asList(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, 1234), asList(speech.intent.getAction(), speech.requestCode));
        shadowOf(dashboard).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("funny cats", "funny cuts"))));
        assertEquals("funny cats", box.getSearchText());
    }

    @Test
    public void theLoaderSpinsInThePrimaryColour() {
        LoaderView loader = (LoaderView) ViewHelper.loading(RuntimeEnvironment.getApplication()).getChildAt(0);
        loader.layout(0, 0, 150, 150);
        Canvas canvas = new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
        loader.draw(canvas);
        assertEquals(0xFF3F51B5, shadowOf(canvas).getDrawnArc(0).paint.getColor());
    }
}
