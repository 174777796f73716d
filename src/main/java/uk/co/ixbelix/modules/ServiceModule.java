/*
 * A Dagger module that supplies Retrofit's Client and a singleton IxbelixService. The service is
 * built once: a RestAdapter whose endpoint is IxbelixApplication.getApiUri(""), using the injected
 * IxbelixClient and IxbelixRequestInterceptor. This module does not provide those two.
 */
package uk.co.ixbelix.modules;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.UrlConnectionClient;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.api.IxbelixClient;
import uk.co.ixbelix.api.IxbelixRequestInterceptor;
import uk.co.ixbelix.api.IxbelixService;

/**
 * Provides the API service, built on the endpoint in R.string.api_server.
 */
@Module(library = true, complete = false)
public class ServiceModule
{
  /**
   * This binds a UrlConnectionClient as Retrofit's Client; the service below is built with the
   * injected IxbelixClient instead.
   */
  @Provides
  @Singleton
  Client provideClient()
  {
    return new UrlConnectionClient();
  }

  @Provides
  @Singleton
  IxbelixService provideIxbelixService(IxbelixClient client, IxbelixRequestInterceptor interceptor)
  {
    return new RestAdapter.Builder()
        .setEndpoint(IxbelixApplication.getApiUri(""))
        .setClient(client)
        .setRequestInterceptor(interceptor)
        .build()
        .create(IxbelixService.class);
  }
}
