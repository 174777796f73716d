package uk.co.ixbelix.activities;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.api.IxbelixService;

/**
 * Dagger binding for {@link PreviewActivity}, injecting its service and application fields.
 */
public final class PreviewActivity$$InjectAdapter extends Binding<PreviewActivity> implements Provider<PreviewActivity>, MembersInjector<PreviewActivity> {
  private Binding<IxbelixService> _ixbelixApiService;
  private Binding<IxbelixApplication> _application;

  public PreviewActivity$$InjectAdapter() {
    super("uk.co.ixbelix.activities.PreviewActivity", "members/uk.co.ixbelix.activities.PreviewActivity", false, PreviewActivity.class);
  }

  /**
   * Requests the bindings for the IxbelixService and IxbelixApplication fields.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _ixbelixApiService = (Binding<IxbelixService>)linker.requestBinding("uk.co.ixbelix.api.IxbelixService", PreviewActivity.class, getClass().getClassLoader());
    _application = (Binding<IxbelixApplication>)linker.requestBinding("uk.co.ixbelix.IxbelixApplication", PreviewActivity.class, getClass().getClassLoader());
  }

  /**
   * Adds the member injection dependencies of PreviewActivity.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_ixbelixApiService);
    injectMembersBindings.add(_application);
  }

  /**
   * Returns a new PreviewActivity with its members injected.
   */
  @Override
  public PreviewActivity get() {
    PreviewActivity result = new PreviewActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the dependencies needed by an instance of PreviewActivity.
   */
  @Override
  public void injectMembers(PreviewActivity object) {
    object._ixbelixApiService = _ixbelixApiService.get();
    object._application = _application.get();
  }
}
