/*
 * Creates IxbelixRequestInterceptor through its no-argument constructor, then fills its
 * package-visible _application field from the IxbelixApplication binding. attach has to resolve
 * that binding before get or injectMembers runs, or _application would still be null when get() is
 * called on it.
 */
package uk.co.ixbelix.api;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import uk.co.ixbelix.IxbelixApplication;

/**
 * Dagger binding for {@code uk.co.ixbelix.api.IxbelixRequestInterceptor}.
 */
public final class IxbelixRequestInterceptor$$InjectAdapter extends Binding<IxbelixRequestInterceptor> implements Provider<IxbelixRequestInterceptor>, MembersInjector<IxbelixRequestInterceptor> {
  private Binding<IxbelixApplication> _application;

  public IxbelixRequestInterceptor$$InjectAdapter() {
    // Registered as a singleton under both its provide key and its members key.
    super("uk.co.ixbelix.api.IxbelixRequestInterceptor", "members/uk.co.ixbelix.api.IxbelixRequestInterceptor", true, IxbelixRequestInterceptor.class);
  }
  @Override
  public void attach(Linker linker) {
    _application = (Binding<IxbelixApplication>) linker.requestBinding("uk.co.ixbelix.IxbelixApplication", IxbelixRequestInterceptor.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_application);
  }
  @Override
  public IxbelixRequestInterceptor get() {
    IxbelixRequestInterceptor result = new IxbelixRequestInterceptor();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(IxbelixRequestInterceptor object) {
    // A direct field write works because this adapter sits in the same package as the interceptor.
    object._application = _application.get();
  }

}
