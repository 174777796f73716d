/*
 * Butter Knife binder for ListActivity. It looks up the tabs, pager and list wrapper views in
 * source and casts each one into the target's fields, and it routes clicks on the fab to
 * uploadGif. Each required lookup fails with its description string if the id is missing. reset
 * clears only the three view fields and leaves the click listener in place.
 */
package uk.co.ixbelix.activities;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import uk.co.ixbelix.R;
import uk.co.ixbelix.views.SlidingTabLayout;

public class ListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tabs, "field '_tabs'");
    target._tabs = (SlidingTabLayout) view;
    view = finder.findRequiredView(source, R.id.pager, "field '_pager'");
    target._pager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.list_wrapper, "field '_listWrapper'");
    target._listWrapper = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.fab, "method 'uploadGif'");
    // The debouncing listener drops rapid repeat clicks, so a double tap calls uploadGif once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.uploadGif();
        }
      });
  }

  public static void reset(ListActivity target) {
    target._tabs = null;
    target._pager = null;
    target._listWrapper = null;
  }
}
