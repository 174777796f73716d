/*
 * Binds PreviewActivity's four view fields from a layout source through the ButterKnife finder and
 * hooks the install and hide-controls views to debounced click listeners that call the activity's
 * matching methods. reset nulls the field references again.
 */
package uk.co.ixbelix.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import uk.co.ixbelix.R;
import uk.co.ixbelix.views.ScaledVideoView;

/**
 * ButterKnife view injection for {@link PreviewActivity}: binds the preview views and the
 * click handlers of the install and hide controls buttons.
 */
public class PreviewActivity$$ViewInjector {

  /**
   * findRequiredView is used for every lookup, so each of these six ids must exist in the source,
   * and the casts assume each view has the matching widget type.
   */
  public static void inject(final ButterKnife.Finder finder, final PreviewActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.preview_wrapper, "field '_previewWrapper'");
    target._previewWrapper = (FrameLayout)view;

    view = finder.findRequiredView(source, R.id.preview, "field '_preview'");
    target._preview = (ScaledVideoView)view;

    view = finder.findRequiredView(source, R.id.controls, "field '_controls'");
    target._controls = (RelativeLayout)view;

    view = finder.findRequiredView(source, R.id.scale_types, "field '_scaleTypes'");
    target._scaleTypes = (RadioGroup)view;

    // The install and hide-controls views are not stored in fields; only their listeners hold the
    // target, and each listener calls straight into the activity.
    view = finder.findRequiredView(source, R.id.install, "method 'installBootAnimation'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.installBootAnimation();
        }
      });

    view = finder.findRequiredView(source, R.id.hide_controls, "method 'hideControls'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.hideControls();
        }
      });
  }

  /**
   * Clears only the four view fields; the two click listeners set in inject remain on their views.
   */
  public static void reset(PreviewActivity target) {
    target._previewWrapper = null;
    target._preview = null;
    target._controls = null;
    target._scaleTypes = null;
  }
}
