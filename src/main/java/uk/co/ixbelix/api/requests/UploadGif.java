/*
 * Request body for the non-multipart uploadGif call. Unset fields keep Java defaults, so the
 * one-argument constructor sends visible and adult as false.
 */
package uk.co.ixbelix.api.requests;

/**
 * UploadGif model for uploading a gif
 */
public class UploadGif
{
  public boolean  visible;
  public boolean  adult;
  public String   name;
  public String   url;
  public String   source;
  public String   tags;

  public UploadGif(String name)
  {
    this.name = name;
  }

  public UploadGif(String name, String url, boolean visible, boolean adult)
  {
    this.name = name;
    this.url = url;
    this.visible = visible;
    this.adult = adult;
  }
}
