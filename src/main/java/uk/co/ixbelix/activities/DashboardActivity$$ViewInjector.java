/*
 * Butter Knife view binding for DashboardActivity. inject stores the required dashboard_sections
 * layout in _sections and makes a fab click call uploadGif through a debouncing listener.
 * findRequiredView throws when an id is missing, naming the given description. reset clears
 * _sections again.
 */
package uk.co.ixbelix.activities;

import android.view.View;

import butterknife.ButterKnife;

import uk.co.ixbelix.R;

public class DashboardActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final uk.co.ixbelix.activities.DashboardActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dashboard_sections, "field '_sections'");
    target._sections = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.fab, "method 'uploadGif'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.uploadGif();
        }
      });
  }

  public static void reset(uk.co.ixbelix.activities.DashboardActivity target) {
    target._sections = null;
  }
}
