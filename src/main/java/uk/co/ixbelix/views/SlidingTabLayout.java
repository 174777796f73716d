/*
 * A horizontally scrolling strip of text tabs bound to a ViewPager, with one tab per adapter page.
 * setViewPager clears the old tabs and registers a page listener. It then builds an equally
 * weighted TextView per page that selects its page on click, and marks the current page. As the
 * pager scrolls or settles, the listener passes the position and fraction to TabStrip, which
 * redraws the indicator between tabs, and scrolls the strip to that tab. Colours come from an
 * optional TabColorizer; without one, the indicator is white and the dividers light grey.
 */
package uk.co.ixbelix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one a page of a ViewPager, titled by the pages' titles. Tapping a tab shows its
 * page, and the indicator under the selected tab follows the pager as it pages.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Chooses the indicator and divider colours of each tab position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * This is the scroll view's only child; it holds the tabs and draws the indicator and
     * dividers.
     */
    private final TabStrip _tabStrip;
    private ViewPager _viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        _tabStrip = new TabStrip(context);
        addView(_tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // The colorizer is written straight into the strip, so one set before or after
        // setViewPager applies from the next draw.
        _tabStrip._colorizer = tabColorizer;
        _tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Any earlier tabs are removed first, so calling this again rebuilds the strip; passing
        // null leaves it empty.
        _tabStrip.removeAllViews();
        _viewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 toward 1 as the pager moves from page position to
                // position + 1; the strip uses it to slide the indicator.
                _tabStrip.onPageMoved(position, positionOffset);
                // This scrolls so the tab's left edge is at the strip's left; smoothScrollTo
                // clamps the target to the scrollable range.
                scrollToTab(position);
            }

            @Override
            public void onPageSelected(int position) {
                _tabStrip.onPageMoved(position, 0);
                scrollToTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        // This is 16 dp in pixels; at density 2 that gives 32 px of padding on every side of each
        // tab.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // The pager's adapter must already be set, since its count and titles are read here.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(Color.WHITE);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            // The index is copied into a final local so that each click listener selects its own
            // page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip; with
            // setFillViewport, the strip is at least as wide as this view.
            _tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // This marks the pager's current page without waiting for a first scroll event.
        _tabStrip.onPageMoved(viewPager.getCurrentItem(), 0);
    }

    private void scrollToTab(int position) {
        View tab = _tabStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft(), 0);
        }
    }

    /**
     * Draws the indicator under the selected tab, sliding between tabs while paging, and the
     * dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint _paint = new Paint();
        private final float _density;
        private TabColorizer _colorizer;
        private int _selectedPosition;
        private float _selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this is needed for the indicator and dividers
            // to be painted.
            setWillNotDraw(false);
            _density = getResources().getDisplayMetrics().density;
        }

        void onPageMoved(int position, float offset) {
            _selectedPosition = position;
            _selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (getChildCount() == 0) {
                return;
            }
            // A position with no tab gives null here, so the pager's positions must stay within
            // the tab count.
            View selected = getChildAt(_selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // For example, tabs at 0–100 and 100–180 with an offset of 0.25 give left 0 + 100 *
            // 0.25 = 25 and right 100 + 80 * 0.25 = 120; the last tab has no next tab to blend
            // toward.
            if (_selectionOffset > 0 && _selectedPosition < getChildCount() - 1) {
                View next = getChildAt(_selectedPosition + 1);
                left += (next.getLeft() - left) * _selectionOffset;
                right += (next.getRight() - right) * _selectionOffset;
            }
            _paint.setColor(_colorizer == null ? Color.WHITE : _colorizer.getIndicatorColor(_selectedPosition));
            // The indicator is 3 dp tall and sits along the bottom edge.
            canvas.drawRect(left, getHeight() - 3 * _density, right, getHeight(), _paint);

            for (int i = 0; i < getChildCount() - 1; i++) {
                View tab = getChildAt(i);
                _paint.setColor(_colorizer == null ? Color.LTGRAY : _colorizer.getDividerColor(i));
                // Each divider is 1 dp wide, sits at a tab's right edge and spans the middle half
                // of the height; the last tab gets none.
                canvas.drawRect(tab.getRight(), getHeight() / 4f, tab.getRight() + _density, getHeight() * 3 / 4f, _paint);
            }
        }
    }
}
