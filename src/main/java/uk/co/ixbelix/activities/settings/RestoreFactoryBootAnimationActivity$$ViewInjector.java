/*
 * Binds the activity's three views from a layout source and routes clicks on the restore button to
 * the activity, while reset clears those same fields.
 */
package uk.co.ixbelix.activities.settings;

import android.view.View;

import butterknife.ButterKnife;

import uk.co.ixbelix.R;

public class RestoreFactoryBootAnimationActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final uk.co.ixbelix.activities.settings.RestoreFactoryBootAnimationActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.restore_description, "field '_restoreDescription'");
    target._restoreDescription = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.preview, "field '_preview'");
    target._preview = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.restore, "field '_restoreButton' and method 'restoreBootAnimation'");
    target._restoreButton = (android.widget.Button) view;
    // DebouncingOnClickListener passes a click on to doClick only if its debounce lets it through,
    // and the clicked view is cast back to Button for restoreBootAnimation.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.restoreBootAnimation((android.widget.Button) p0);
        }
      });
  }

  /**
   * Only the fields are cleared; the click listener set in inject stays on the button view.
   */
  public static void reset(uk.co.ixbelix.activities.settings.RestoreFactoryBootAnimationActivity target) {
    target._restoreDescription = null;
    target._preview = null;
    target._restoreButton = null;
  }
}
