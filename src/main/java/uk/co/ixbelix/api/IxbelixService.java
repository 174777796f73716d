/*
 * Declares the server's REST endpoints as a Retrofit interface: each annotation gives the HTTP
 * method and path template, and each @Path argument fills its placeholder. Methods that take an
 * IxbelixServiceCallback return void and pass the parsed body to that callback.
 * generateBootAnimation has no callback and returns FileResult, so it runs synchronously on the
 * calling thread.
 */
package uk.co.ixbelix.api;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import uk.co.ixbelix.api.requests.UploadGif;
import uk.co.ixbelix.api.responses.Config;
import uk.co.ixbelix.api.responses.Dashboard;
import uk.co.ixbelix.api.responses.FileResult;
import uk.co.ixbelix.api.responses.ListResponse;
import uk.co.ixbelix.api.responses.UploadGifResult;
import uk.co.ixbelix.models.Gif;

public interface IxbelixService
{
  @GET("/item/dashboard/{take}/{page}")
  public void getDashboard(@Path("take") int take, @Path("page") int page,
      IxbelixServiceCallback<Dashboard> cb);
  
  @GET("/item/popular/{timeframe}/{take}/{page}")
  public void getPopular(@Path("timeframe") String timeFrame, @Path("take") int take, @Path("page") int page,
      IxbelixServiceCallback<ListResponse<Gif>> cb);

  @GET("/item/latest/{take}/{page}")
  public void getLatest(@Path("take") int take, @Path("page") int page,
      IxbelixServiceCallback<ListResponse<Gif>> cb);
  
  @GET("/item/{id}")
  public void getById(@Path("id") String id,
      IxbelixServiceCallback<Gif> cb);
  
  @GET("/item/search/all/{query}/{take}/{page}")
  public void search(@Path("query") String query, @Path("take") int take, @Path("page") int page,
      IxbelixServiceCallback<ListResponse<Gif>> cb);
  
  /**
   * Sends the file and four text fields as separate multipart parts, and the 8bit encoding applies
   * to the text parts.
   */
  @Multipart
  @POST("/file/gif")
  public void uploadGif(
      @Part("file") TypedFile file,
      @Part(value = "name", encoding = "8bit") TypedString name, 
      @Part(value = "tags", encoding = "8bit") TypedString tags, 
      @Part(value = "visible", encoding = "8bit") TypedString visible, 
      @Part(value = "adult", encoding = "8bit") TypedString adult,
      IxbelixServiceCallback<UploadGifResult> cb);
  
  /**
   * Height, width and fps share one path segment, so 1920, 1080 and 30 become 1920x1080@30, and
   * scale fills the last segment.
   */
  @GET("/file/generate/{gifid}/{height}x{width}@{fps}/{scale}")
  public FileResult generateBootAnimation(@Path("gifid") String gifid, @Path("height") int height,
      @Path("width") int width, @Path("fps") int fps, @Path("scale") String scaleType);
  
  /**
   * Uses the same endpoint as the multipart overload but sends an UploadGif object as the request
   * body instead of a file.
   */
  @POST("/file/gif")
  public void uploadGif(@Body UploadGif uploadGif, IxbelixServiceCallback<UploadGifResult> cb);

  /**
   * The boolean is written into the path as its string form, true or false.
   */
  @GET("/config/{devices}")
  public void getConfig(@Path("devices") boolean getDevices, IxbelixServiceCallback<Config> cb);
}
