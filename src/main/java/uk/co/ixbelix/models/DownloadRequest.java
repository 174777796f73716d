package uk.co.ixbelix.models;

import uk.co.ixbelix.IxbelixApplication;

/**
 * What PreviewActivity asks the API to generate, and where the result goes.
 */
public class DownloadRequest
{
  public Gif      gif;
  public int      screenHeight;
  public int      screenWidth;
  public int      fps;
  public String   tempDir;
  public FileType type;
  public String   scaleType;
  public String   bootAnimationId;

  public DownloadRequest(Gif gif, int screenHeight, int screenWidth, int fps)
  {
    this.gif = gif;
    this.screenHeight = screenHeight;
    this.screenWidth = screenWidth;
    this.fps = fps;
  }

  /**
   * BootAnimation gives /file/download/{id}/bootanimation, Apk /file/download/{id}/apk.
   */
  public static String getDownloadUrl(String id, FileType type)
  {
    return IxbelixApplication.getApiUri(String.format("/file/download/%s/%s", id, type.name().toLowerCase()));
  }
}
