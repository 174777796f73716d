package uk.co.ixbelix.models;

import java.util.List;

import uk.co.ixbelix.IxbelixApplication;

/**
 * A GIF as the API lists it. Colours are strings that Color.parseColor accepts.
 */
public class Gif
{
  public String       id;
  public String       name;
  public String       subtitle;
  public String       fontColor;
  public List<String> colorPalette;
  public boolean      adult;
  public int          fps;

  /**
   * The thumbnail shown on the cards.
   */
  public static String getPreviewUrl(String id)
  {
    return IxbelixApplication.getApiUri(String.format("/file/preview/%s", id));
  }

  /**
   * The full preview in the given type, "webm" or "gif".
   */
  public static String getPreviewUrl(String id, String type)
  {
    return IxbelixApplication.getApiUri(String.format("/file/preview/%s/%s", id, type));
  }
}
