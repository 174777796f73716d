/*
 * Dagger binding that injects the fields of an existing BaseActivity. attach looks up the
 * IxbelixService and IxbelixApplication bindings through the linker. getDependencies reports both
 * so the linker resolves them. injectMembers then copies each binding's value into the activity's
 * package-visible fields, so attach has to run first.
 */
package uk.co.ixbelix.activities;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.api.IxbelixService;

public final class BaseActivity$$InjectAdapter extends Binding<BaseActivity> implements MembersInjector<BaseActivity> {
  private Binding<IxbelixService> _ixbelixApiService;
  private Binding<IxbelixApplication> _application;

  public BaseActivity$$InjectAdapter() {
    // The null provide key means this binding can fill in a BaseActivity's members but never
    // construct one; the false flag marks it non-singleton.
    super(null, "members/uk.co.ixbelix.activities.BaseActivity", false, uk.co.ixbelix.activities.BaseActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _ixbelixApiService = (Binding<IxbelixService>) linker.requestBinding("uk.co.ixbelix.api.IxbelixService", uk.co.ixbelix.activities.BaseActivity.class, getClass().getClassLoader());
    _application = (Binding<IxbelixApplication>) linker.requestBinding("uk.co.ixbelix.IxbelixApplication", uk.co.ixbelix.activities.BaseActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_ixbelixApiService);
    injectMembersBindings.add(_application);
  }

  @Override
  public void injectMembers(BaseActivity object) {
    object._ixbelixApiService = _ixbelixApiService.get();
    object._application = _application.get();
  }
}
