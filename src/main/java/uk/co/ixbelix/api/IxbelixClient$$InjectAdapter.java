/*
 * Supplies and injects IxbelixClient instances for the Dagger object graph. attach must run before
 * get, because it resolves two bindings: the Client binding passed to the constructor, and the
 * members binding for the UrlConnectionClient superclass. get then builds the client and runs that
 * superclass injection on it. getDependencies reports both bindings so the graph can check them.
 */
package uk.co.ixbelix.api;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import retrofit.client.Client;
import retrofit.client.UrlConnectionClient;

/**
 * Dagger binding for {@code uk.co.ixbelix.api.IxbelixClient}.
 */
public final class IxbelixClient$$InjectAdapter extends Binding<IxbelixClient> implements Provider<IxbelixClient>,
    MembersInjector<IxbelixClient>
{

  private Binding<UrlConnectionClient> supertype;
  private Binding<Client> wrappedClient;

  public IxbelixClient$$InjectAdapter()
  {
    // The true flag registers this binding as a singleton, matching the class's own scope
    // annotation.
    super("uk.co.ixbelix.api.IxbelixClient", "members/uk.co.ixbelix.api.IxbelixClient", true, IxbelixClient.class);
  }

  @Override
  public void attach(Linker linker)
  {
    wrappedClient = (Binding<Client>) linker.requestBinding("retrofit.client.Client",
        IxbelixClient.class, getClass().getClassLoader());
    supertype = (Binding<UrlConnectionClient>) linker.requestBinding(
        "members/retrofit.client.UrlConnectionClient", IxbelixClient.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(wrappedClient);
    injectMembersBindings.add(supertype);
  }

  @Override
  public IxbelixClient get()
  {
    IxbelixClient result = new IxbelixClient(wrappedClient.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(IxbelixClient object)
  {
    supertype.injectMembers(object);
  }

}
