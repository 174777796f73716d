/*
 * Robolectric tests of browsing: the dashboard's sections and cards, the drawer, the Popular tabs
 * and Latest list, paging, search, voice search and the loader's colour. Each test writes GIFs
 * with .properties sidecars into a temporary folder, starts StandInApi on TestSupport.PORT over
 * that folder, and opens the dashboard through TestSupport. Screens are checked by walking the
 * view tree with find, waiting on asynchronous answers with TestSupport.await, and idling the main
 * looper so that posted work runs. After each test, stopApi clears any CookieHandler the test
 * installed and stops the API.
 */
package uk.co.ixbelix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.cocosw.bottomsheet.BottomSheet;
import com.quinny898.library.persistentsearch.SearchBox;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInApi;
import uk.co.ixbelix.activities.DashboardActivity;
import uk.co.ixbelix.activities.PreviewActivity;
import uk.co.ixbelix.activities.settings.SettingsActivity;
import uk.co.ixbelix.adapters.GifRecyclerAdapter;
import uk.co.ixbelix.helpers.ViewHelper;
import uk.co.ixbelix.views.LoaderView;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The folder is fresh for each test, so every test starts from the same three GIFs.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInApi api;

    /** Yellow (black text), dark blue (white text) and adult GIFs; sidecars give tags and order. */
    @Before
    public void placeGifs() throws IOException {
        // The added values set the newest-first order: Latest lists cats (3), dogs (2), then
        // naughty (1).
        gif("cats", 0xEEEE22, "tags=Cats,Funny\nadded=3");
        gif("dogs", 0x2222AA, "tags=Dogs\nadded=2");
        gif("naughty", 0x22AA22, "tags=Cartoon\nadult=true\nadded=1");
    }

    @After
    public void stopApi() {
        // This is reset first, so a CookieHandler installed by the paging test cannot see later
        // tests' requests.
        CookieHandler.setDefault(null);
        if (api != null) {
            api.stop();
        }
    }

    private void gif(String name, int colour, String properties) throws IOException {
        Files.write(new File(folder.getRoot(), name + ".properties").toPath(), properties.getBytes());
        // The second colour is the first XOR 0x111111, so 0xEEEE22 gives 0xFFFF33.
        TestSupport.writeGif(new File(folder.getRoot(), name + ".gif"), 4, 4, 10, colour, colour ^ 0x111111);
    }

    /** The launcher's splash fetches the config and starts the dashboard. */
    private Activity launch() throws IOException {
        api = StandInApi.start(TestSupport.PORT, folder.getRoot());
        return TestSupport.dashboard();
    }

    /**
     * The walk is depth-first, root before children, so the result follows the tree's child order
     * and indices into it are stable for a given layout.
     */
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

    /** Waits for the screen's grids to show count cards. */
    private static List<CardView> cards(Activity activity, int count) {
        View root = activity.getWindow().getDecorView();
        // This waits until the number of cards is exactly count, so a grid that is still filling
        // keeps it waiting.
        TestSupport.await(count + " cards", () -> find(root, CardView.class).size() == count);
        return find(root, CardView.class);
    }

    private static List<String> names(List<CardView> cards) {
        // Each card's R.id.title text is read, in the order find returned the cards.
        return cards.stream().map(card -> ((TextView) card.findViewById(R.id.title)).getText().toString()).collect(Collectors.toList());
    }

    private static Intent tap(Activity activity, int menu, int position) {
        ((ListView) activity.findViewById(menu)).performItemClick(null, position, 0);
        // This returns the intent the tap started, or null if it started none; each read consumes
        // it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void dashboardSectionsCardsAndPreview() throws Exception {
        Activity dashboard = launch();
        // Nine cards means three GIFs in each of the three dashboard sections.
        cards(dashboard, 9);
        // Paused and resumed twice before an answer: only the last request's sections show.
        for (int i = 0; i < 2; i++) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(dashboard);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        }
        // No LoaderView being left on screen means every pending request has answered.
        TestSupport.await("the answers", () -> find(dashboard.getWindow().getDecorView(), LoaderView.class).isEmpty());
        List<CardView> cards = cards(dashboard, 9);
        ViewGroup sections = (ViewGroup) dashboard.findViewById(R.id.dashboard_sections);
        // The first text is the empty prefix passed to StartApp.texts; it is followed by the first
        // section's title and subtitle, then each card's name and tags.
        assertEquals(asList("", "Popular today", "The most viewed GIFs of the last 24 hours", "cats", "#Cats #Funny", "dogs", "#Dogs",
                "naughty", "#Cartoon", "Latest"), StartApp.texts("", sections).subList(0, 10));
        // Each section starts at or below the bottom of the one before it, so none overlap.
        for (int i = 1; i < sections.getChildCount(); i++) {
            assertTrue(sections.getChildAt(i).getTop() >= sections.getChildAt(i - 1).getBottom());
        }
        // Only the first section has a cover photo, which pads its grid.
        assertEquals(asList(30, 0), asList(sections.getChildAt(0).findViewById(R.id.items).getPaddingTop(),
                sections.getChildAt(1).findViewById(R.id.items).getPaddingTop()));
        // 0xCACA1D is each channel of cats' 0xEEEE22 times 0.85, rounded: 238 becomes 202 and 34
        // becomes 29. Cats' subtitle is black on yellow, dogs' title is white on dark blue, and
        // naughty shows the adult drawable.
        assertEquals(asList(0xFFEEEE22, 0xFFCACA1D, 0xFF000000, 0xFFFFFFFF, R.drawable.adult), asList(
                cards.get(0).getCardBackgroundColor().getDefaultColor(),
                ((ColorDrawable) cards.get(0).findViewById(R.id.text_wrapper).getBackground()).getColor(),
                ((TextView) cards.get(0).findViewById(R.id.subtitle)).getCurrentTextColor(),
                ((TextView) cards.get(1).findViewById(R.id.title)).getCurrentTextColor(),
                shadowOf(((ImageView) cards.get(2).findViewById(R.id.preview)).getDrawable()).getCreatedFromResId()));
        // A holder rebound to the adult gif while its earlier preview loads keeps the adult drawable.
        RecyclerView grid = (RecyclerView) sections.getChildAt(0).findViewById(R.id.items);
        GifRecyclerAdapter.GifViewHolder holder = (GifRecyclerAdapter.GifViewHolder) grid.getChildViewHolder(grid.getChildAt(2));
        holder.preview.layout(0, 0, 50, 50); // a size Glide has no preview of yet
        ((GifRecyclerAdapter) grid.getAdapter()).onBindViewHolder(holder, 0);
        ((GifRecyclerAdapter) grid.getAdapter()).onBindViewHolder(holder, 2);
        // This gives the earlier preview load time to finish before the main looper runs its
        // callbacks.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.adult, shadowOf(holder.preview.getDrawable()).getCreatedFromResId());

        dashboard.findViewById(R.id.fab).performClick();
        // The floating button opens a bottom sheet dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheet);
        shadowOf(Looper.getMainLooper()).idle(); // Butter Knife's click debouncer re-enables clicks, for every later test too

        cards.get(1).performClick();
        Intent preview = shadowOf(dashboard).getNextStartedActivity();
        // The id PreviewActivity receives is TestSupport.sha12 of the GIF file's bytes.
        String id = TestSupport.sha12(Files.readAllBytes(folder.getRoot().toPath().resolve("dogs.gif")));
        // The colours travel as upper-case hex strings, with white text for dogs' dark blue
        // background.
        assertEquals(asList(PreviewActivity.class.getName(), id, "#FFFFFF", "#2222AA"), asList(preview.getComponent().getClassName(),
                preview.getStringExtra("id"), preview.getStringExtra("foreground_color"), preview.getStringExtra("background_color")));
    }

    private static void filterAdultContent() {
        IxbelixApplication app = (IxbelixApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the preference is in place before the launched screens
        // read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_filter_adult_content), true).commit();
    }

    @Test
    public void adultFilterLeavesAdultGifsOut() throws IOException {
        filterAdultContent();
        // With adult GIFs filtered out, each of the three sections holds only cats and dogs.
        assertEquals(asList("cats", "dogs", "cats", "dogs", "cats", "dogs"), names(cards(launch(), 6)));
    }

    /** Draws frames, as the screen would, so the drawer slides; answers the menu icon's state. */
    private static Object slide(Activity activity) throws Exception {
        // Ten 50 ms steps cover half a second, and each is followed by a frame drawn into a 320 by
        // 480 bitmap so that the drawer's animation advances.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        }
        // iconState is private in MaterialMenuDrawable, so it is read by reflection.
        Field state = MaterialMenuDrawable.class.getDeclaredField("iconState");
        state.setAccessible(true);
        return state.get(((SearchBox) activity.findViewById(R.id.search_box)).getMenuIcon());
    }

    @Test
    public void drawerMenusAndIcon() throws Exception {
        Activity dashboard = launch();
        View menu = dashboard.findViewById(R.id.main_drawer);
        // The first ImageView in the search box is the menu icon; clicking it opens the drawer,
        // and the icon ends as an arrow.
        find(dashboard.findViewById(R.id.search_box), ImageView.class).get(0).performClick();
        assertEquals(MaterialMenuDrawable.IconState.ARROW, slide(dashboard));
        // The empty first entry is the prefix argument given to StartApp.texts.
        assertEquals(asList("", "Dashboard", "Popular", "Latest", "Upload", "Settings", "Help & Feedback"), StartApp.texts("", menu));

        // Tapping Dashboard starts the dashboard again and closes the drawer, so the icon slides
        // back to a burger.
        assertEquals(DashboardActivity.class.getName(), tap(dashboard, R.id.drawer_top_menu, 0).getComponent().getClassName());
        assertEquals(MaterialMenuDrawable.IconState.BURGER, slide(dashboard));
        Intent popular = tap(dashboard, R.id.drawer_top_menu, 1);
        Intent latest = tap(dashboard, R.id.drawer_top_menu, 2);
        // Popular starts with the last24hours filter, while Latest carries no filter extra at all.
        assertEquals(asList("popular", "last24hours", "latest", false), asList(popular.getStringExtra("view"),
                popular.getStringExtra("filter"), latest.getStringExtra("view"), latest.hasExtra("filter")));
        // Upload opens the same bottom sheet as the floating button.
        tap(dashboard, R.id.drawer_top_menu, 3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheet);
        assertEquals(SettingsActivity.class.getName(), tap(dashboard, R.id.drawer_bottom_menu, 0).getComponent().getClassName());
        Intent help = tap(dashboard, R.id.drawer_bottom_menu, 1);
        assertEquals(asList(Intent.ACTION_VIEW, dashboard.getString(R.string.google_plus_url)), asList(help.getAction(), help.getDataString()));
    }

    @Test
    public void popularTabsAndLatest() throws IOException {
        Activity dashboard = launch();
        // StartApp.build creates the activity for the intent that the drawer tap started.
        Activity popular = StartApp.build(tap(dashboard, R.id.drawer_top_menu, 1));
        cards(popular, 6);
        View tabs = popular.findViewById(R.id.tabs);
        // The screen's title comes first, then one tab for each of the four time frames.
        assertEquals(asList("Popular", "Today", "This week", "This month", "All time"), StartApp.texts(popular.getTitle().toString(), tabs));
        find(tabs, TextView.class).get(2).performClick();
        // Clicking the third tab moves the pager to index 2.
        assertEquals(2, ((ViewPager) popular.findViewById(R.id.pager)).getCurrentItem());

        Activity latest = StartApp.build(tap(dashboard, R.id.drawer_top_menu, 2));
        assertEquals(asList("cats", "dogs", "naughty"), names(cards(latest, 3)));
        // Latest has a single list, so its tab strip is hidden.
        assertEquals(asList("Latest", View.GONE), asList(latest.getTitle(), latest.findViewById(R.id.tabs).getVisibility()));
    }

    /** The grid of the page the pager shows, once laid out. */
    private static RecyclerView shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the child whose left edge equals the pager's scroll offset; a
            // width of 0 means it is not laid out yet.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getChildAt(i).getWidth() > 0) {
                return (RecyclerView) pager.getChildAt(i).findViewById(R.id.items);
            }
        }
        return null;
    }

    /** Scrolls the grid of a first page of 30 to its end; the second page adds the oldest GIF but not the adult one. */
    private static void scrollToTheEnd(RecyclerView items) {
        // Scrolling 10000 pixels goes far past the last card, so the near-the-end check asks for
        // the next page.
        items.scrollBy(0, 10000);
        TestSupport.await("the second page", () -> items.getAdapter().getItemCount() > 30);
        shadowOf(Looper.getMainLooper()).idle();
        // The 31 items are the first page of 30 plus more0, whose added=0 makes it the oldest;
        // naughty stays out.
        assertEquals(31, items.getAdapter().getItemCount());
    }

    @Test
    public void onlyScrollingNearTheEndLoadsEachListsNextPageWithoutAdultGifs() throws Exception {
        // 29 more GIFs bring the total to 32, or 31 without the adult one, so a first page of 30
        // leaves exactly one for the second page.
        for (int i = 0; i < 29; i++) {
            gif("more" + i, 0x010203 * i, i == 0 ? "added=0" : "");
        }
        filterAdultContent();
        List<String> requested = new CopyOnWriteArrayList<>();
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                // The cookie handler sees each request's URI, so it records the paths of /item/
                // requests other than those ending in /1.
                if (uri.getPath().startsWith("/item/") && !uri.getPath().endsWith("/1")) {
                    requested.add(uri.getPath()); // the lists' later pages
                }
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        Activity dashboard = launch();
        RecyclerView items = (RecyclerView) StartApp.build(tap(dashboard, R.id.drawer_top_menu, 2)).findViewById(R.id.items);
        // This waits for the Latest list's first page to arrive.
        TestSupport.await("the first page", () -> items.getAdapter() != null && items.getAdapter().getItemCount() == 30);
        // Half a second lets any unprompted next-page request arrive; a count still at 30
        // afterwards shows none was made without scrolling.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, items.getAdapter().getItemCount());
        scrollToTheEnd(items);

        // Each Popular tab pages through its own time frame, whichever pages the pager has built.
        ViewPager pager = (ViewPager) StartApp.build(tap(dashboard, R.id.drawer_top_menu, 1)).findViewById(R.id.pager);
        String[] frames = {"last24hours", "last7days", "last30days", "alltime"};
        for (int i = 0; i < frames.length; i++) {
            pager.setCurrentItem(i, false);
            // A one-element array lets the lambda hand back the grid it found.
            RecyclerView[] grid = new RecyclerView[1];
            TestSupport.await(frames[i], () -> (grid[0] = shown(pager)) != null && grid[0].getAdapter() != null
                    && grid[0].getAdapter().getItemCount() == 30);
            // The list is cleared so that only requests from this tab's scrolling are checked.
            requested.clear();
            scrollToTheEnd(grid[0]);
            // Each request must be for this tab's time frame, with a page size of 30.
            String prefix = "/item/popular/" + frames[i] + "/30/";
            assertTrue(requested.toString(), !requested.isEmpty() && requested.stream().allMatch(path -> path.startsWith(prefix)));
        }
    }

    private static EditText type(Activity activity, String text) {
        // The first EditText inside the search box is its text field.
        EditText box = find(activity.findViewById(R.id.search_box), EditText.class).get(0);
        box.setText(text);
        return box;
    }

    @Test
    public void searchSuggestsTagsByPrefixAndShowsResults() throws IOException {
        Activity dashboard = launch();
        SearchBox box = (SearchBox) dashboard.findViewById(R.id.search_box);
        find(box, TextView.class).get(0).performClick();
        ListView suggestions = find(box, ListView.class).get(0);
        type(dashboard, "Ca");
        // Suggestions match tags by their start: "Ca" gives Cartoon and Cats, while "at", which
        // occurs only inside tags, gives none.
        assertEquals(asList(2, "Cartoon", "Cats"), asList(suggestions.getCount(), "" + suggestions.getItemAtPosition(0),
                "" + suggestions.getItemAtPosition(1)));
        type(dashboard, "at");
        assertEquals(0, suggestions.getCount());

        EditText text = type(dashboard, "#cats");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(dashboard).getNextStartedActivity();
        // The leading # is dropped from the filter, and once the search starts the box is emptied
        // and its field hidden.
        assertEquals(asList("search", "cats", "", View.GONE),
                asList(search.getStringExtra("view"), search.getStringExtra("filter"), box.getSearchText(), text.getVisibility()));
        Activity results = StartApp.build(search);
        assertEquals(asList("cats"), names(cards(results, 1)));
        // The title names the search term without its #.
        assertEquals("Search results for cats", results.getTitle());

        type(results, "zzz").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity none = StartApp.build(shadowOf(results).getNextStartedActivity());
        // A search with no results shows the nothing_found view instead of cards.
        TestSupport.await("nothing found", () -> none.findViewById(R.id.nothing_found).getVisibility() == View.VISIBLE);
    }

    @Test
    public void voiceSearchFillsTheBox() throws IOException {
        Activity dashboard = launch();
        SearchBox box = (SearchBox) dashboard.findViewById(R.id.search_box);
        find(box, TextView.class).get(2).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(dashboard).getNextStartedActivityForResult();
        // Speech recognition is started for a result, with request code 1234.
        assertEquals(asList(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, 1234), asList(speech.intent.getAction(), speech.requestCode));
        shadowOf(dashboard).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("funny cats", "funny cuts"))));
        // Only the first recognised phrase fills the box.
        assertEquals("funny cats", box.getSearchText());
    }

    @Test
    public void loaderIsPrimaryColoured() {
        // ViewHelper.loading gives a container whose first child is the loader.
        View loader = ViewHelper.loading(RuntimeEnvironment.getApplication()).getChildAt(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
        loader.draw(canvas);
        // The first arc drawn uses the bar colour, 0xFF3F51B5.
        assertEquals(0xFF3F51B5, shadowOf(canvas).getDrawnArc(0).paint.getColor());
    }
}
