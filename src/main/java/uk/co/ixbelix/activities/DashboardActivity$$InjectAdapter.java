/*
 * Dagger binding that both constructs DashboardActivity and fills its fields. attach requests the
 * IxbelixService binding and the members-only binding of BaseActivity, and getDependencies reports
 * both so the linker resolves them before use. get() builds the activity with its no-argument
 * constructor and runs injectMembers on it. injectMembers sets the subclass field and then hands
 * the object to the BaseActivity adapter for the inherited fields.
 */
package uk.co.ixbelix.activities;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import uk.co.ixbelix.api.IxbelixService;

public final class DashboardActivity$$InjectAdapter extends Binding<DashboardActivity> implements Provider<DashboardActivity>, MembersInjector<DashboardActivity> {
  private Binding<IxbelixService> _ixbelixApiService;
  private Binding<BaseActivity> supertype;

  public DashboardActivity$$InjectAdapter() {
    super("uk.co.ixbelix.activities.DashboardActivity", "members/uk.co.ixbelix.activities.DashboardActivity", false, uk.co.ixbelix.activities.DashboardActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _ixbelixApiService = (Binding<IxbelixService>) linker.requestBinding("uk.co.ixbelix.api.IxbelixService", uk.co.ixbelix.activities.DashboardActivity.class, getClass().getClassLoader());
    // The "members/" key asks for BaseActivity's members injector, matching the null provide key
    // the BaseActivity adapter registers.
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/uk.co.ixbelix.activities.BaseActivity", uk.co.ixbelix.activities.DashboardActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_ixbelixApiService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DashboardActivity get() {
    DashboardActivity result = new DashboardActivity();
    injectMembers(result);
    return result;
  }

  /**
   * The subclass field is set first, then the base class fields. The _ixbelixApiService field here
   * hides BaseActivity's field of the same name, so each one is set separately.
   */
  @Override
  public void injectMembers(DashboardActivity object) {
    object._ixbelixApiService = _ixbelixApiService.get();
    supertype.injectMembers(object);
  }
}
