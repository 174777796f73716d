package uk.co.ixbelix.api;

import android.util.Log;
import android.widget.Toast;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.Injector;

/**
 * Our IxbelixServiceCallback which houses default and shared callback functionality
 * 
 * @param <T> The type of data that will be passed in to the success callback
 */
public abstract class IxbelixServiceCallback<T> implements Callback<T>
{

  @Inject
  IxbelixApplication _application;

  /**
   * Callbacks are made with new rather than by Dagger. Injector.objectGraph must therefore exist
   * before any callback is constructed.
   */
  public IxbelixServiceCallback()
  {
    super();
    _application = Injector.objectGraph.get(IxbelixApplication.class);
  }

  /**
   * Empty default, so subclasses only override the outcomes they care about.
   */
  @Override
  public void success(T data, Response response)
  {
  }

  @Override
  public void failure(RetrofitError error)
  {
    Log.d("ixbelix", "http error");
    // The response is null when no HTTP response arrived, such as on a network failure. That case
    // falls to the generic branch.
    Response response = error.getResponse();
    // unauthorized
    if (response != null && response.getStatus() == 401)
    {
      // A 401 gets a fixed re-login message shown long. Every other failure shows Retrofit's
      // message briefly.
      Toast.makeText(_application.getApplicationContext(), "Your session has expired. Please login again.", Toast.LENGTH_LONG).show();
    }
    else
    {
      Toast.makeText(_application.getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }
}
