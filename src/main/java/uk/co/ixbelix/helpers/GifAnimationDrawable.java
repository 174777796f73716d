/*
 * Builds a looping AnimationDrawable from a GIF file with Glide's GIF decoder. The constructor
 * reads the whole file into memory and checks the parsed header for a GIF with at least one frame.
 * It then decodes the frames in order, adding a separate copy of each with that frame's own delay.
 * Only the copied frames outlive the constructor.
 */
package uk.co.ixbelix.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF file's frames, looping, each for its own delay. A file that is no GIF throws.
 */
public class GifAnimationDrawable extends AnimationDrawable
{
  public GifAnimationDrawable(File file) throws IOException
  {
    // The buffer is sized by the file's length at this moment, cast to int; the loop below fills
    // it as far as the stream goes.
    byte[] data = new byte[(int) file.length()];
    InputStream in = new FileInputStream(file);
    try
    {
      int read = 0;
      while (read < data.length)
      {
        int count = in.read(data, read, data.length - read);
        // A negative count means the stream ended early; the unread tail of data stays zero, and
        // the header check below decides whether what was read is a GIF.
        if (count < 0)
        {
          break;
        }
        read += count;
      }
    }
    finally
    {
      in.close();
    }

    GifHeader header = new GifHeaderParser().setData(data).parseHeader();
    // Both a STATUS_OK header and a positive frame count are required, so a valid header with no
    // frames is rejected too.
    if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0)
    {
      throw new IOException(file + " is not a GIF");
    }

    // The provider allocates a new bitmap for every request, and release does nothing, so the
    // decoder's bitmaps are left to the garbage collector.
    GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider()
    {
      @Override
      public Bitmap obtain(int width, int height, Bitmap.Config config)
      {
        return Bitmap.createBitmap(width, height, config);
      }

      @Override
      public void release(Bitmap bitmap)
      {
      }
    });
    decoder.setData(header, data);
    for (int i = 0; i < decoder.getFrameCount(); i++)
    {
      // advance is called before each getNextFrame, so frame i is the one rendered on pass i, and
      // getDelay(i) is its own delay.
      decoder.advance();
      Bitmap frame = decoder.getNextFrame();
      if (frame == null)
      {
        throw new IOException(file + " has a frame that can't be read");
      }
      // The decoder draws every frame into the same bitmap, so each one is copied.
      addFrame(new BitmapDrawable(frame.copy(Bitmap.Config.ARGB_8888, false)), decoder.getDelay(i));
    }
    setOneShot(false);
  }
}
