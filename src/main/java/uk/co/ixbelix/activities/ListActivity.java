/*
 * Shows lists of gifs in a tabbed ViewPager. onCreate and onNewIntent read the view name and
 * filter from the intent extras and install a fresh ItemAdapter on the pager and tabs. The popular
 * view gets one page per configured time frame, and every other view gets a single page. Each page
 * inflates a three-column grid, loads page 1 through getItems and attaches a scroll listener that
 * requests further pages near the end. getItems picks the service endpoint from the view name and
 * either replaces the grid's adapter or appends to it.
 */
package uk.co.ixbelix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import javax.inject.Inject;

import retrofit.client.Response;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.R;
import uk.co.ixbelix.adapters.GifRecyclerAdapter;
import uk.co.ixbelix.api.IxbelixService;
import uk.co.ixbelix.api.IxbelixServiceCallback;
import uk.co.ixbelix.api.responses.Config;
import uk.co.ixbelix.api.responses.ListResponse;
import uk.co.ixbelix.helpers.ViewHelper;
import uk.co.ixbelix.models.Gif;
import uk.co.ixbelix.views.SlidingTabLayout;

public class ListActivity extends BaseActivity {

    /**
     * Set by the inject adapter before use; getItems calls the list, popular and search endpoints
     * on it.
     */
    @Inject IxbelixService _ixbelixApiService;
    @Inject IxbelixApplication _application;

    @InjectView(R.id.tabs) SlidingTabLayout _tabs;
    @InjectView(R.id.pager) ViewPager _pager;
    @InjectView(R.id.list_wrapper) LinearLayout _listWrapper;

    private ItemAdapter _adapter;

    /**
     * Keys of the intent extras read by setupPagerFromIntentData.
     */
    public static final String VIEW = "view";
    public static final String FILTER = "filter";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // This must follow setContentView, because the view lookups search the layout that was
        // just set.
        ButterKnife.inject(this);

        setupPagerFromIntentData(getIntent().getExtras());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent rebuilds the adapter from its own extras, which replaces every page and
        // resets paging.
        setupPagerFromIntentData(intent.getExtras());
    }

    /**
     * Missing keys or a null bundle keep the defaults. For example, extras holding only
     * VIEW="latest" give view "latest" with filter "last24hours".
     */
    private void setupPagerFromIntentData(Bundle data)
    {
        String view = "popular";
        String filter = "last24hours";

        if (data != null)
        {
            view = data.getString(VIEW, view);
            filter = data.getString(FILTER, filter);
        }

        _adapter = new ItemAdapter(view, filter);

        _pager.setAdapter(_adapter);
        _tabs.setViewPager(_pager);
        // Both colours ignore position, so every tab uses the same indicator and divider colour.
        _tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.white);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.primary_dark);
            }
        });
    }

    @OnClick(R.id.fab)
    public void uploadGif()
    {
        ViewHelper.showUploadOptions(this);
    }


    /**
     * Pages are plain inflated views rather than fragments, so isViewFromObject compares by
     * identity with the view that instantiateItem returns.
     */
    private class ItemAdapter extends PagerAdapter
    {
        /**
         * These three counters are shared by every page's scroll listener and are overwritten on
         * each scroll; they are only read within that same onScrolled call.
         */
        private int _firstVisibleItem;
        private int _visibleItemCount;
        private int _totalItemCount;

        /**
         * Used as the page size passed as take and, divided by 15, as the trigger margin: 30/15 =
         * 2 items.
         */
        private int _visibleThreshold = 30;

        private String _currentView;
        private String _currentFilter;

        public ItemAdapter(String view, String filter)
        {
            _currentView = view;
            _currentFilter = filter;
        }

        @Override
        public int getCount() {
            // With a config listing three time frames, the popular view shows three tabs.
            if (_currentView.equalsIgnoreCase("popular"))
                return _application.getConfig().availableTimeFrames.size();
            else
                return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only popular pages get a label; the other views hide the tabs in getItems.
            return _currentView.equalsIgnoreCase("popular") ? getTimeFrameAtPosition(position).label : "";
        }

        private Config.SelectListItem getTimeFrameAtPosition(int position)
        {
            return _application.getConfig().availableTimeFrames.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Popular pages filter by the time frame name at their position; other views use the
            // intent filter, which is the query for search.
            final String filter = _currentView.equalsIgnoreCase("popular") ? getTimeFrameAtPosition(position).name : _currentFilter;

            final View view = getLayoutInflater().inflate(R.layout.fragment_list, container, false);

            container.addView(view);

            // Three columns; the 500 extra layout space lays out items beyond the visible area
            // ahead of scrolling.
            final GridLayoutManager layoutManager = new GridLayoutManager(ListActivity.this, 3){
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    return 500;
                }
            };

            final RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.layout);
            final RecyclerView items = (RecyclerView)layout.findViewById(R.id.items);
            items.setLayoutManager(layoutManager);
            items.setOnScrollListener(new RecyclerView.OnScrollListener() {
                /**
                 * Each page keeps its own paging state. _loading stays true until the item count
                 * grows past _previousTotal, so no second request starts while one is outstanding.
                 */
                private boolean _loading = true;

                // This starts at 1 because the initial getItems call below already requests page
                // 1.
                private int _currentPage = 1;
                private int _previousTotal = 0;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    _visibleItemCount = recyclerView.getChildCount();
                    _totalItemCount = layoutManager.getItemCount();
                    _firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (_loading) {
                        // Once a load adds items, the count rises above _previousTotal, which ends
                        // the loading state and records the new total.
                        if (_totalItemCount > _previousTotal) {
                            _loading = false;
                            _previousTotal = _totalItemCount;
                        }
                    }

                    // Load the next page once the list is scrolled close to its end
                    if (!_loading && (_totalItemCount - _visibleItemCount) <= (_firstVisibleItem + _visibleThreshold/15)) {

                        // Example: 60 items in total, 9 visible and the first visible at 49 gives
                        // 60-9=51 <= 49+2=51, so page 2 or later is requested.
                        _currentPage++;

                        // This is set before the request so later scroll events wait until the
                        // count grows again.
                        _loading = true;

                        getItems(items, layout, filter, _visibleThreshold, _currentPage, true);
                    }
                }
            });

            // The initial load replaces the adapter and shows the loader; later pages come only
            // from the scroll listener.
            getItems(items, layout, filter, _visibleThreshold, 1, false);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This removes the view that instantiateItem added to the container.
            container.removeView((View)object);
        }

        /**
         * Requests one page of take items. When appendToList is false, the grid is hidden behind a
         * loader until success restores it, shows nothing_found for an empty result and swaps in a
         * new adapter. When it is true, the results are added to the existing adapter.
         */
        private void getItems(final RecyclerView items, final RelativeLayout layout, String filter, int take, int page, final boolean appendToList)
        {
            final View loader = ViewHelper.loading(ListActivity.this);

            if (!appendToList)
            {
                items.setVisibility(View.GONE);
                layout.addView(loader);
            }

            IxbelixServiceCallback<ListResponse<Gif>> callback = new IxbelixServiceCallback<ListResponse<Gif>>() {
                @Override
                public void success(ListResponse<Gif> gifListResponse, Response response) {
                    if (appendToList)
                    {
                        // Appending requires the initial load to have installed a
                        // GifRecyclerAdapter. The scroll listener only fires a request after the
                        // item count has grown, which needs that adapter.
                        GifRecyclerAdapter adapter = (GifRecyclerAdapter) items.getAdapter();
                        adapter.addItems(gifListResponse.items);
                    }
                    else
                    {
                        items.setVisibility(View.VISIBLE);
                        layout.removeView(loader);

                        if (gifListResponse.items.size() == 0) {
                            layout.findViewById(R.id.nothing_found).setVisibility(View.VISIBLE);
                        }

                        GifRecyclerAdapter adapter = new GifRecyclerAdapter(ListActivity.this, gifListResponse.items);
                        // Passing true to swapAdapter removes and recycles the old item views.
                        items.swapAdapter(adapter, true);
                    }
                }
            };

            // The view name is matched case-insensitively and also sets the action bar elevation,
            // tab visibility and title on every call; any other name sends no request.
            if (_currentView.equalsIgnoreCase("popular")) {
                getSupportActionBar().setElevation(0);

                _tabs.setVisibility(View.VISIBLE);

                setTitle("Popular");

                _ixbelixApiService.getPopular(filter, take, page, callback);
            } else if (_currentView.equalsIgnoreCase("latest")) {
                getSupportActionBar().setElevation(4);

                _tabs.setVisibility(View.GONE);

                setTitle("Latest");

                // The latest view ignores the filter.
                _ixbelixApiService.getLatest(take, page, callback);
            } else if (_currentView.equalsIgnoreCase("search")) {
                getSupportActionBar().setElevation(4);

                _tabs.setVisibility(View.GONE);

                // For search, the filter is the query text, so it appears in the title.
                setTitle("Search results for " + filter);

                _ixbelixApiService.search(filter, take, page, callback);
            }
        }
    }
}
