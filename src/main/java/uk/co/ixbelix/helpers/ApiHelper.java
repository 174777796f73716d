package uk.co.ixbelix.helpers;

import android.content.Context;

import retrofit.RetrofitError;

import uk.co.ixbelix.api.responses.BaseResponse;

/**
 * Functions that help with Api responses
 */
public class ApiHelper
{
  /**
   * Builds up a string of errors from the errors returned by the http request
   * and outputs that as an android toast.
   */
  public static void errorAsToast(Context context, RetrofitError error)
  {
    // Kept when error is null, the body cannot be read, or the body reports no errors.
    String errorMessage = "An error has occurred, please try again.";
    if (error != null)
    {
      // A network failure has no body to parse, so it gets its own fixed message.
      if (error.isNetworkError())
      {
        errorMessage = "Network error, please try again.";
      }
      else
      {
        // Every endpoint's error body is read as BaseResponse. If the result is null, the default
        // message stays.
        BaseResponse response = (BaseResponse) error.getBodyAs(BaseResponse.class);
        if (response != null)
        {
          if (response.HasErrors)
          {
            StringBuilder sb = new StringBuilder();
    
            for (String err : response.Errors.values())
            {
              // Each message is followed by ", ", in the map's iteration order: {"Bad name", "Too
              // big"} gives "Bad name, Too big, ".
              sb.append(err + ", ");
            }
            errorMessage = sb.toString();
          }
        }
      }
    }
    
    Utils.toast(context, errorMessage);
  }
}
