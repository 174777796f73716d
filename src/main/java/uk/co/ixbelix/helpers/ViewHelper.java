/*
 * Builds shared UI pieces: a full-size layout with a spinning loader centered in it, and a bottom
 * sheet of upload choices that opens UploadActivity. The loading methods return a fresh layout on
 * each call, and the caller must add it to its own view hierarchy.
 */
package uk.co.ixbelix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cocosw.bottomsheet.BottomSheet;

import uk.co.ixbelix.R;
import uk.co.ixbelix.activities.UploadActivity;
import uk.co.ixbelix.views.LoaderView;

/**
 * Static methods to help with views
 */
public class ViewHelper
{
  /**
   * Gets a loading layout
   */
  public static RelativeLayout loading(Context context, int color)
  {
    // Width and height of the loader in pixels, since layout params take raw pixel values.
    int loaderSize = 150;
    
    LoaderView progressBar = new LoaderView(context);
    LinearLayout.LayoutParams circleParams = new LinearLayout.LayoutParams(loaderSize, loaderSize);
    progressBar.setLayoutParams(circleParams);
    
    RelativeLayout layout = new RelativeLayout(context);
    layout.setLayoutParams(ViewHelper.getLayoutParams());
    // Centers the single child, so the loader sits in the middle of the full-size layout.
    layout.setGravity(Gravity.CENTER);
    
    layout.addView(progressBar);
    
    progressBar.setBarColor(color);
    progressBar.setCircleRadius(80);
    progressBar.setBarWidth(10);
    progressBar.spin();
    
    return layout;
  }

  public static RelativeLayout loading(Context context)
  {
    // Uses the app's primary color resource as the default bar color.
    return loading(context, context.getResources().getColor(R.color.primary));
  }
  
  /**
   * Gets layout parameters to be used by the loading layouts
   */
  private static RelativeLayout.LayoutParams getLayoutParams()
  {
    return new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
  }
  
  public static void showUploadOptions(final Activity activity)
  {
    new BottomSheet.Builder(activity)
      .title(R.string.upload)
      .sheet(R.menu.upload_options)
      .listener(new DialogInterface.OnClickListener()
      {
        
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // The which value of the chosen entry is passed as the view extra, so UploadActivity can
          // tell which option was picked.
          Intent item = new Intent(activity.getApplicationContext(), UploadActivity.class);
          item.putExtra("view", which);
          activity.startActivity(item);
        }
      })
      .show();
  }
}
