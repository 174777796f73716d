/*
 * Shows a full-screen splash while it checks that the API answers by fetching its config. On
 * success the config is stored on the application object and the dashboard is started; on failure
 * the user gets an exit dialog. The injected service and application object are used only inside
 * the asynchronous callback that onCreate registers.
 */
package uk.co.ixbelix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import javax.inject.Inject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.Injector;
import uk.co.ixbelix.R;
import uk.co.ixbelix.api.IxbelixService;
import uk.co.ixbelix.api.IxbelixServiceCallback;
import uk.co.ixbelix.api.responses.Config;
import uk.co.ixbelix.helpers.Utils;

public class SplashActivity extends Activity {

    @Inject
    IxbelixService _ixbelixApiService;
    @Inject
    IxbelixApplication _application;
    private Activity _activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        // Hides the status bar through the decor view's system UI flags so the splash fills the
        // screen.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // Must run before the getConfig call below, because _ixbelixApiService and _application stay
        // null until injected.
        Injector.inject(this);

        // Kept so the anonymous callback below can use this activity as the context for starting
        // the dashboard or showing the dialog.
        _activity = this;

        // Make sure API is running
        _ixbelixApiService.getConfig(false, new IxbelixServiceCallback<Config>() {
            @Override
            public void success(Config o, Response response) {
                // Set config
                _application.setConfig(o);

                // Start Dashboard
                Intent intent = new Intent(_activity.getApplicationContext(), DashboardActivity.class);
                // CLEAR_TOP clears any activities above an existing dashboard instance in the task
                // rather than stacking another one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                _activity.startActivity(intent);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failed config fetch is taken to mean the service is down, so the user is only
                // offered the exit dialog.
                Utils.showExitDialogWithMessage(_activity, "Ixbelix is currently down for maintenance. Please check back later.");
            }
        });
    }

}
