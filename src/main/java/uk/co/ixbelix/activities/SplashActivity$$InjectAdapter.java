package uk.co.ixbelix.activities;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.api.IxbelixService;

/**
 * A binding that implements field injection for {@code SplashActivity}.
 */
public final class SplashActivity$$InjectAdapter extends Binding<SplashActivity> implements Provider<SplashActivity>, MembersInjector<SplashActivity> {
  private Binding<IxbelixService> _ixbelixApiService;
  private Binding<IxbelixApplication> _application;

  public SplashActivity$$InjectAdapter() {
    // The first key is the type name and the second is the members-only key. false marks the
    // binding as not a singleton.
    super("uk.co.ixbelix.activities.SplashActivity", "members/uk.co.ixbelix.activities.SplashActivity", false, SplashActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the names under which these types are
    // bound, or the lookup fails.
    _ixbelixApiService = (Binding<IxbelixService>) linker.requestBinding("uk.co.ixbelix.api.IxbelixService", SplashActivity.class, getClass().getClassLoader());
    _application = (Binding<IxbelixApplication>) linker.requestBinding("uk.co.ixbelix.IxbelixApplication", SplashActivity.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies for the given instance.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set because they are field injections, and nothing is passed to a
    // constructor.
    injectMembersBindings.add(_ixbelixApiService);
    injectMembersBindings.add(_application);
  }

  /**
   * Returns a provisioned instance of {@code SplashActivity}. The returned
   * instance will have its dependencies injected.
   */
  @Override public SplashActivity get() {
    SplashActivity result = new SplashActivity();
    // Calls the same field injection that injectMembers performs for an existing instance.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override public void injectMembers(SplashActivity object) {
    // attach must have run first; before that both bindings are null.
    object._ixbelixApiService = _ixbelixApiService.get();
    object._application = _application.get();
  }

}
