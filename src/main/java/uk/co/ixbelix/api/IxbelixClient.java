package uk.co.ixbelix.api;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

/**
 * The Client that we send all our requests over.
 */
@Singleton
public class IxbelixClient extends UrlConnectionClient
{
  private Client                 _wrappedClient;

  @Inject
    public IxbelixClient(Client wrappedClient)
  {
    _wrappedClient = wrappedClient;
  }

  @Override
  protected HttpURLConnection openConnection(Request request) throws IOException
  {
    // Each new connection gets its own timeouts: connecting fails after 5000 ms (5 s), and a read
    // may stall for up to 60000 ms (60 s).
    HttpURLConnection connection = super.openConnection(request);

    // Set connection timeout and read timeout values.
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(60000);

    return connection;
  }
}
