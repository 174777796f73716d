package uk.co.ixbelix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import uk.co.ixbelix.R;

/**
 * Static helpers for files, the device and dialogs
 */
public class Utils
{
  /**
   * The places a device keeps its boot animation, the system's first.
   */
  public static String[] getBootAnimationPaths(Context context)
  {
    return new String[] {
        context.getString(R.string.boot_animation_system),
        "/data/local/bootanimation.zip",
        "/system/customize/resource/bootanimation.zip"
    };
  }

  /**
   * Copies from to to, as root through cp when asRoot is set. Returns whether the copy was made.
   */
  public static boolean copyFile(String from, String to, boolean asRoot)
  {
    if (asRoot)
    {
      return execute(String.format("cp '%s' '%s'", from, to), true);
    }

    try
    {
      InputStream in = new FileInputStream(from);
      try
      {
        writeStream(in, to);
      }
      finally
      {
        in.close();
      }
      return true;
    }
    catch (IOException e)
    {
      Log.e("ixbelix", "copy of " + from + " to " + to + " failed: " + e);
      return false;
    }
  }

  public static String getCacheDir(Context context)
  {
    return context.getCacheDir().getAbsolutePath();
  }

  /**
   * Saves what url answers into path. Returns whether it was saved.
   */
  public static boolean downloadFile(String url, String path)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(60000);
      try
      {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          Log.e("ixbelix", "download of " + url + " answered " + connection.getResponseCode());
          return false;
        }
        InputStream in = connection.getInputStream();
        try
        {
          writeStream(in, path);
        }
        finally
        {
          in.close();
        }
        return true;
      }
      finally
      {
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      Log.e("ixbelix", "download of " + url + " failed: " + e);
      return false;
    }
  }

  private static void writeStream(InputStream in, String path) throws IOException
  {
    OutputStream out = new FileOutputStream(path);
    try
    {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, read);
      }
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Runs command through a shell, through su when asRoot is set. Returns whether it exited with 0.
   */
  public static boolean execute(String command, boolean asRoot)
  {
    try
    {
      Process process = Runtime.getRuntime().exec(new String[] { asRoot ? "su" : "sh", "-c", command });
      return process.waitFor() == 0;
    }
    catch (Exception e)
    {
      Log.e("ixbelix", "running " + command + " failed: " + e);
      return false;
    }
  }

  /**
   * The whole screen's size in pixels, system bars included.
   */
  public static Point getDeviceResolution(Activity activity)
  {
    Point size = new Point();
    activity.getWindowManager().getDefaultDisplay().getRealSize(size);
    return size;
  }

  public static boolean isPackageInstalled(PackageManager packageManager, String packageName)
  {
    try
    {
      packageManager.getPackageInfo(packageName, 0);
      return true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return false;
    }
  }

  /**
   * Whether the device has an su binary or is a build signed with test keys.
   */
  public static boolean isRooted()
  {
    for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su" })
    {
      if (new File(path).exists())
      {
        return true;
      }
    }
    return Build.TAGS != null && Build.TAGS.contains("test-keys");
  }

  /**
   * Shades a colour towards black (negative percent) or white (positive percent): ("#808080", -50)
   * gives #404040.
   */
  public static int shadeBlend(String colour, int percent)
  {
    int color = Color.parseColor(colour);
    int target = percent < 0 ? 0 : 255;
    float amount = Math.abs(percent) / 100f;
    return Color.argb(Color.alpha(color),
        Math.round((target - Color.red(color)) * amount) + Color.red(color),
        Math.round((target - Color.green(color)) * amount) + Color.green(color),
        Math.round((target - Color.blue(color)) * amount) + Color.blue(color));
  }

  /**
   * The MIME type that the path's extension names, or "" when it names none.
   */
  public static String getMimeType(String path)
  {
    String mimeType = URLConnection.guessContentTypeFromName(path);
    return mimeType == null ? "" : mimeType;
  }

  /**
   * An OK dialog; callback, which may be null, hears its buttons.
   */
  public static void showDialogWithMessage(Activity activity, String message, MaterialDialog.ButtonCallback callback)
  {
    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
        .content(message)
        .positiveText("OK");
    if (callback != null)
    {
      builder.callback(callback);
    }
    builder.show();
  }

  /**
   * A dialog that closes the activity, and with it the app, when it is dismissed.
   */
  public static void showExitDialogWithMessage(final Activity activity, String message)
  {
    new MaterialDialog.Builder(activity)
        .content(message)
        .positiveText("Close")
        .cancelable(false)
        .dismissListener(new DialogInterface.OnDismissListener()
        {
          @Override
          public void onDismiss(DialogInterface dialog)
          {
            activity.finish();
          }
        })
        .show();
  }

  public static void toast(Context context, String message)
  {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }
}
