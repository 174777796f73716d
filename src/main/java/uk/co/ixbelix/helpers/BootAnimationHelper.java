/*
 * Loads the first frame image of a boot animation zip off the main thread, then shows it in an
 * ImageView on the main thread. doInBackground collects every entry whose name ends in .png or
 * .jpg, in any case. It sorts those names, decodes the first one, and closes the entry stream
 * before the zip. onPostExecute then sets either that bitmap or the cat drawable. A missing or
 * unreadable zip, a zip with no frame images, or a frame BitmapFactory cannot decode all end in
 * the cat.
 */
package uk.co.ixbelix.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import uk.co.ixbelix.R;

/**
 * Reads boot animation zips: a desc.txt and folders of numbered frames.
 */
public class BootAnimationHelper
{
  /**
   * Shows the first frame of a boot animation zip in an ImageView, or the cat when it has none.
   */
  public static class LoadBootAnimationImage extends AsyncTask<Void, Void, Bitmap>
  {
    /**
     * These are kept until onPostExecute, which runs on the main thread after the background read;
     * the view and context are only touched there.
     */
    private ImageView _imageView;
    private Context   _context;
    private String    _zipPath;

    public LoadBootAnimationImage(ImageView imageView, Context context, String zipPath)
    {
      _imageView = imageView;
      _context = context;
      _zipPath = zipPath;
    }

    @Override
    protected Bitmap doInBackground(Void... params)
    {
      try
      {
        ZipFile zip = new ZipFile(_zipPath);
        try
        {
          // Frames are named in playing order, so the first name is the first frame.
          List<String> frames = new ArrayList<String>();
          Enumeration<? extends ZipEntry> entries = zip.entries();
          while (entries.hasMoreElements())
          {
            String name = entries.nextElement().getName();
            if (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg"))
            {
              frames.add(name);
            }
          }
          if (frames.isEmpty())
          {
            return null;
          }
          // This is plain String order, so part0/0001.png sorts before part1/0000.png, and within
          // a folder 00000.png comes before 00001.png.
          Collections.sort(frames);
          // The name came from this zip's own entries(), so getEntry finds it.
          InputStream in = zip.getInputStream(zip.getEntry(frames.get(0)));
          try
          {
            return BitmapFactory.decodeStream(in);
          }
          finally
          {
            in.close();
          }
        }
        finally
        {
          // This runs after the inner finally, so the frame's stream is closed before the zip that
          // owns it; the early null return for a zip with no frames also passes through here.
          zip.close();
        }
      }
      catch (IOException e)
      {
        // ZipFile throws IOException for a missing file or one that is not a zip; the null return
        // makes onPostExecute show the cat.
        Log.e("ixbelix", "reading " + _zipPath + " failed: " + e);
        return null;
      }
    }

    @Override
    protected void onPostExecute(Bitmap frame)
    {
      if (frame != null)
      {
        _imageView.setImageBitmap(frame);
      }
      else
      {
        _imageView.setImageDrawable(_context.getResources().getDrawable(R.drawable.cat));
      }
    }
  }
}
