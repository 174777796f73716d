/*
 * Dagger binding that builds ListActivity objects and fills their injected fields. The linker
 * calls attach to resolve bindings for the service, the application and the BaseActivity
 * members-only binding, and getDependencies reports those same three. Both get and injectMembers
 * read these fields, so attach has to run before either one. injectMembers sets this class's two
 * fields and then passes the object to the supertype binding so the base class fields are filled
 * as well.
 */
package uk.co.ixbelix.activities;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.api.IxbelixService;

/**
 * A binding representing an object's dependencies.
 * If an object requests injection, the inject adapter
 * is used to set its fields.
 */
public final class ListActivity$$InjectAdapter extends Binding<ListActivity>
        implements Provider<ListActivity>, MembersInjector<ListActivity> {
    private Binding<IxbelixService> _ixbelixApiService;
    private Binding<IxbelixApplication> _application;
    private Binding<BaseActivity> supertype;

    public ListActivity$$InjectAdapter() {
        // The first key serves requests for the object itself and the "members/" key serves
        // field-only injection; false marks the binding as not a singleton, so each get builds a
        // new activity.
        super("uk.co.ixbelix.activities.ListActivity", "members/uk.co.ixbelix.activities.ListActivity", false, ListActivity.class);
    }

    @Override public void attach(Linker linker) {
        _ixbelixApiService = (Binding<IxbelixService>)linker.requestBinding("uk.co.ixbelix.api.IxbelixService", ListActivity.class, getClass().getClassLoader());
        _application = (Binding<IxbelixApplication>)linker.requestBinding("uk.co.ixbelix.IxbelixApplication", ListActivity.class, getClass().getClassLoader());
        // The "members/" key asks for a binding that only injects BaseActivity's fields and never
        // constructs a BaseActivity.
        supertype = (Binding<BaseActivity>)linker.requestBinding("members/uk.co.ixbelix.activities.BaseActivity", ListActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Every dependency is added to injectMembersBindings and getBindings stays empty, because the
     * no-argument constructor needs nothing injected.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_ixbelixApiService);
        injectMembersBindings.add(_application);
        injectMembersBindings.add(supertype);
    }

    @Override public ListActivity get() {
        ListActivity result = new ListActivity();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(ListActivity object) {
        object._ixbelixApiService = _ixbelixApiService.get();
        object._application = _application.get();
        // The supertype runs last, after this class's own fields are set.
        supertype.injectMembers(object);
    }
}
