/*
 * Result of either uploadGif call: the file id and a new-file flag.
 */
package uk.co.ixbelix.api.responses;

public class UploadGifResult
{
  public String  id;
  public boolean isNewFile;
}
