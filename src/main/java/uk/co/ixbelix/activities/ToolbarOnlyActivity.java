package uk.co.ixbelix.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import javax.inject.Inject;

import uk.co.ixbelix.Injector;
import uk.co.ixbelix.R;
import uk.co.ixbelix.api.IxbelixService;

/**
 * Base for screens with just a toolbar, no drawer or search box. The layout set by a subclass must
 * hold a Toolbar with the id toolbar.
 */
public abstract class ToolbarOnlyActivity extends ActionBarActivity {
    @Inject
    IxbelixService _ixbelixApiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.inject(this);
    }

    @Override
    public void setContentView(int id) {
        super.setContentView(id);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
