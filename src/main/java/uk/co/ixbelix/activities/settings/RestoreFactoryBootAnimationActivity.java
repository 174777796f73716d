/*
 * Restores a previously backed-up boot animation. onCreate looks for the backup in the cache
 * directory and either previews it with a description or hides the restore button. A click on
 * restore copies the backup to the system path behind a progress dialog that cannot be cancelled.
 * The backup path set in onCreate is the state the click handler later reads.
 */
package uk.co.ixbelix.activities.settings;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import javax.inject.Inject;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.Injector;
import uk.co.ixbelix.R;
import uk.co.ixbelix.helpers.BootAnimationHelper;
import uk.co.ixbelix.helpers.Utils;

public class RestoreFactoryBootAnimationActivity extends ActionBarActivity {
    @InjectView(R.id.preview) ImageView _preview;
    @InjectView(R.id.restore) Button _restoreButton;
    @InjectView(R.id.restore_description) TextView _restoreDescription;
    @Inject IxbelixApplication _application;

    private String _backupBootAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_factory_boot_animation);
        // Dagger injection must run before _application is read for the backup date, and
        // ButterKnife binds views only after setContentView, so findViewById can find them.
        Injector.inject(this);
        ButterKnife.inject(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.restore_boot_animation));

        //check if a backup was made previously
        _backupBootAnimation = String.format("%s/bootanimation.zip.backup", Utils.getCacheDir(this));
        File backup = new File(_backupBootAnimation);
        // If a backup exists, the description is filled in with the config's lastBackupDate and
        // the preview is loaded from the backup zip. Otherwise the button is hidden, so
        // restoreBootAnimation cannot be reached.
        if (backup.exists()) {
            Log.d("ixbelix", "preview: " + _backupBootAnimation);
            _restoreDescription.setText(
                    String.format(
                        getResources().getString(R.string.restore_boot_animation_description),
                        _application.getConfig().lastBackupDate));

            new BootAnimationHelper.LoadBootAnimationImage(_preview, getApplicationContext(), _backupBootAnimation)
                    .execute();
        } else {
            _restoreDescription.setText(getResources().getString(R.string.restore_boot_not_found));
            _restoreButton.setVisibility(View.GONE);
            _preview.setBackgroundResource(R.drawable.cat);
        }
    }

    @OnClick(R.id.restore)
    public void restoreBootAnimation(Button button) {
        // cancelable(false) with progress(true, 0) shows a spinner the user cannot dismiss; it
        // stays until the second delayed runnable closes it.
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .content(getResources().getString(R.string.restoring))
                    .cancelable(false)
                    .progress(true, 0)
                    .show();

        (new Handler()).postDelayed(
            new Runnable() {
                public void run() {
                    // Runs on the thread that created the Handler, 1500 ms after the click, and
                    // copies the backup to the path held in a string resource.
                    Utils.copyFile(
                            _backupBootAnimation,
                            getResources().getString(R.string.boot_animation_system),
                            false);

                    dialog.setContent(getResources().getString(R.string.restore_complete));

                    (new Handler()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    // Closes the dialog 1000 ms after the completion text is
                                    // shown, so the sequence lasts about 2.5 seconds plus the copy
                                    // time.
                                    dialog.dismiss();
                                }
                            }, 1000);
                }
            }, 1500);
    }
}
