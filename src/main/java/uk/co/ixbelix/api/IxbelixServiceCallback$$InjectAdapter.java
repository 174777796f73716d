/*
 * Injects the _application field of IxbelixServiceCallback objects that already exist and never
 * creates them, since the class is abstract. Its single dependency is the IxbelixApplication
 * binding, which attach resolves and injectMembers reads.
 */
package uk.co.ixbelix.api;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.ixbelix.IxbelixApplication;

/**
 * Dagger members binding for {@code uk.co.ixbelix.api.IxbelixServiceCallback}.
 */
public final class IxbelixServiceCallback$$InjectAdapter extends Binding<IxbelixServiceCallback> implements
    MembersInjector<IxbelixServiceCallback>
{
  private Binding<IxbelixApplication> _application;

  public IxbelixServiceCallback$$InjectAdapter()
  {
    // A null provide key and a false singleton flag register only members injection, with no way
    // to request the type itself.
    super(null, "members/uk.co.ixbelix.api.IxbelixServiceCallback", false, IxbelixServiceCallback.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _application = (Binding<IxbelixApplication>) linker.requestBinding("uk.co.ixbelix.IxbelixApplication",
        IxbelixServiceCallback.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_application);
  }

  @Override
  public void injectMembers(IxbelixServiceCallback object)
  {
    object._application = _application.get();
  }

}
