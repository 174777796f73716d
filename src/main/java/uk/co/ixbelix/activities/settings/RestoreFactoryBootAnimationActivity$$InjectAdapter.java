package uk.co.ixbelix.activities.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import uk.co.ixbelix.IxbelixApplication;

/**
 * A Binding representing an injection of members on RestoreFactoryBootAnimationActivity.
 */
public final class RestoreFactoryBootAnimationActivity$$InjectAdapter extends Binding<RestoreFactoryBootAnimationActivity>
        implements Provider<RestoreFactoryBootAnimationActivity>, MembersInjector<RestoreFactoryBootAnimationActivity> {
    private Binding<IxbelixApplication> _application;

    /**
     * Creates a new RestoreFactoryBootAnimationActivity$$InjectAdapter using no arguments
     */
    public RestoreFactoryBootAnimationActivity$$InjectAdapter() {
        // The keys must equal the activity's fully qualified class name. false means the binding
        // is not a singleton.
        super("uk.co.ixbelix.activities.settings.RestoreFactoryBootAnimationActivity",
                "members/uk.co.ixbelix.activities.settings.RestoreFactoryBootAnimationActivity", false,
                RestoreFactoryBootAnimationActivity.class);
    }

    /**
     * Retrieves dependent Bindings
     *
     * @param linker linker to use to retrieve bindings
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Resolved through the linker, so _application is null until attach has run. injectMembers
        // depends on that.
        _application = (Binding<IxbelixApplication>) linker.requestBinding("uk.co.ixbelix.IxbelixApplication",
                RestoreFactoryBootAnimationActivity.class, getClass().getClassLoader());
    }

    /**
     * Adds all dependent Bindings to Binding set
     *
     * @param getBindings set of bindings needed by get()
     * @param injectMembersBindings set to use to store member bindings
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only member bindings are needed, because get() uses the no-argument constructor and has
        // no constructor dependencies.
        injectMembersBindings.add(_application);
    }

    /**
     * Gets value to inject
     *
     * @return injected value
     */
    @Override
    public RestoreFactoryBootAnimationActivity get() {
        // Each call creates a new, injected instance.
        RestoreFactoryBootAnimationActivity result = new RestoreFactoryBootAnimationActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects required members to value
     *
     * @param object object to inject
     */
    @Override
    public void injectMembers(RestoreFactoryBootAnimationActivity object) {
        // Overwrites the field on every injection with whatever the application binding provides.
        object._application = _application.get();
    }
}
