package uk.co.ixbelix.api;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.RequestInterceptor;

import uk.co.ixbelix.IxbelixApplication;

/**
 * Perform actions on all requests, before the request is sent.
 */
@Singleton
public class IxbelixRequestInterceptor implements RequestInterceptor
{
  /**
   * Filled by field injection, so it is null until the graph has injected this instance.
   */
  @Inject
  IxbelixApplication _application;

  /**
   * Runs on every request before it is sent.
   */
  @Override
  public void intercept(RequestFacade requestFacade)
  {

  }
}
