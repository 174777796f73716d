/*
 * Shows a full-screen, looping preview of one item fetched by id, then lets the user generate,
 * download and install it as a boot animation. onCreate reads colours, an optional thumbnail and
 * the id from the intent extras, asks the service for the item, downloads a webm preview and plays
 * it in the scaled video view. A playback error switches _previewType to gif, downloads that file
 * instead and swaps the video view for an ImageView. Scale-type radio buttons built from the
 * application config reload whichever player is current. The install button chains three
 * AsyncTasks (generate, download, install) that share one DownloadRequest and replace a single
 * progress dialog at each step.
 */
package uk.co.ixbelix.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import retrofit.client.Response;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.DownloadFileTask;
import uk.co.ixbelix.Injector;
import uk.co.ixbelix.R;
import uk.co.ixbelix.api.IxbelixService;
import uk.co.ixbelix.api.IxbelixServiceCallback;
import uk.co.ixbelix.api.responses.Config;
import uk.co.ixbelix.api.responses.FileResult;
import uk.co.ixbelix.helpers.GifAnimationDrawable;
import uk.co.ixbelix.helpers.Utils;
import uk.co.ixbelix.helpers.ViewHelper;
import uk.co.ixbelix.models.DownloadRequest;
import uk.co.ixbelix.models.FileType;
import uk.co.ixbelix.models.Gif;
import uk.co.ixbelix.views.ScaledVideoView;

public class PreviewActivity extends Activity {
    /**
     * Intent extra keys: the two colour extras must be strings Color.parseColor accepts (for
     * example "#202020"), ID is the item id passed to the service, and PREVIEW optionally carries
     * encoded thumbnail bytes.
     */
    public static final String FOREGROUND_COLOR = "foreground_color";
    public static final String BACKGROUND_COLOR = "background_color";
    public static final String ID = "id";
    public static final String PREVIEW = "preview";

    /**
     * Filled by Injector.inject in onCreate, so neither injected field can be used before that
     * call.
     */
    @Inject
    IxbelixApplication _application;
    @Inject IxbelixService _ixbelixApiService;
    /**
     * These view fields are set by ButterKnife.inject, which needs setContentView to have run
     * first.
     */
    @InjectView(R.id.preview_wrapper) FrameLayout _previewWrapper;
    @InjectView(R.id.preview) ScaledVideoView _preview;
    @InjectView(R.id.controls) RelativeLayout _controls;
    @InjectView(R.id.scale_types) RadioGroup _scaleTypes;
    private RelativeLayout _loader;
    /**
     * Set only in the getById success callback; downloadAndShowPreview and installBootAnimation
     * read its id and fps, so both depend on that callback having run.
     */
    private Gif _gif;
    /**
     * The one progress dialog on screen; setProgressDialog always dismisses it before showing
     * another.
     */
    private MaterialDialog _currentProgress = null;
    /**
     * Current preview format, which also names the cached file extension; it starts as webm and
     * only the video error handler changes it, to gif. onScaleTypeClicked uses it to pick which
     * player to rebuild.
     */
    private String _previewType = "webm";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and requestWindowFeature must be applied before setContentView, which is
        // why content is set only afterwards.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);
        ButterKnife.inject(this);
        Injector.inject(this);

        final String fgColor = (String) getIntent().getExtras().get(FOREGROUND_COLOR);
        // The loader spinner uses the foreground colour and sits bottom-centre with 150 px of
        // bottom padding, layered inside the wrapper over the preview.
        _loader = ViewHelper.loading(this, Color.parseColor(fgColor));
        _loader.setPadding(0, 0, 0, 150);
        _loader.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        _previewWrapper.addView(_loader);

        final String bgColor = (String) getIntent().getExtras().get(BACKGROUND_COLOR);
        _previewWrapper.setBackgroundColor(Color.parseColor(bgColor));

        // set gesture handlers
        final GestureDetector showControlsGestureDetector = new GestureDetector(this, new ShowControlsGestureListener());
        // Every touch on the wrapper goes to the detector; double-tap detection works because
        // ShowControlsGestureListener.onDown returns true, so the detector keeps receiving the
        // rest of each gesture.
        _previewWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return showControlsGestureDetector.onTouchEvent(event);
            }
        });

        // thumbnail based placeholder
        byte[] previewBytes = getIntent().getExtras().getByteArray(PREVIEW);
        // A thumbnail sizes the video view and fills it as a background until the real video is
        // prepared; without one the view starts at 0 by 0.
        if (previewBytes != null && previewBytes.length > 0) {
            Bitmap preview = BitmapFactory.decodeByteArray(previewBytes, 0, previewBytes.length);
            _preview.changeVideoSize(preview.getWidth(), preview.getHeight());
            _preview.setBackground(new BitmapDrawable(getResources(), preview));
        }
        else {
            _preview.changeVideoSize(0, 0);
        }

        // No media controller overlay is attached, and the screen stays on while the preview is
        // shown.
        _preview.setMediaController(null);
        _preview.setKeepScreenOn(true);

        String id = (String)getIntent().getExtras().get(ID);
        // Everything after the lookup happens asynchronously in the success callback; the shown
        // code does nothing on failure, so the loader stays visible.
        _ixbelixApiService.getById(id, new IxbelixServiceCallback<Gif>() {
            @Override
            public void success(final Gif gif, Response response) {
                _gif = gif;

                // The first download uses the initial webm type. When it finishes, the loader
                // hides, the radio buttons are built and the video starts with the "default" scale
                // name.
                downloadAndShowPreview(new DownloadFileTask.DownloadCompleteListener() {
                    @Override
                    public void downloadFinished(final String localFilePath) {
                        _loader.setVisibility(View.GONE);
                        setupPreviewControls();
                        setupScaledVideoPlayer("default", localFilePath);

                        // set the initial scaling type shortly after the preview controls have been added
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // RadioGroup.check takes a view id, and each button's id is its
                                // config item id, so this selects the button whose item id is 0.
                                // The 250 ms delay lets the newly added buttons exist before the
                                // change listener reloads the player with that item's scale.
                                _scaleTypes.check(0);
                            }
                        };
                        new Handler().postDelayed(r, 250);
                    }
                });
            }
        });
    }

    /**
     * The URL and the target file both come from the current _previewType, so webm and gif
     * downloads go to separate files, and a repeat download of one type overwrites the same path.
     */
    private void downloadAndShowPreview(final DownloadFileTask.DownloadCompleteListener downloadCompleteListener) {
        Log.d("ixbelix", "downloading: " +  Gif.getPreviewUrl(_gif.id, _previewType));
        new DownloadFileTask(Gif.getPreviewUrl(_gif.id, _previewType), getPreviewLocalFilePath(_previewType), downloadCompleteListener).execute();
    }

    private String getPreviewLocalFilePath(String previewType) {
        // For example, a cache dir of /data/cache with type "gif" yields "/data/cache/item.gif".
        return (String.format("%s/item.%s", Utils.getCacheDir(this), previewType));
    }

    /**
     * Runs again on every scale change, reconfiguring the same video view and replacing both
     * listeners each time.
     */
    private void setupScaledVideoPlayer(final String scaleType, final String previewFilePath) {
        Log.d("ixbelix", "[video] loading (" + scaleType + "): " + _previewType);
        _preview.setScaleType(scaleType);
        _preview.setVideoPath(previewFilePath);
        _preview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // playback failed.. attempt to fallback to GIF
                Log.d("ixbelix", "webm playback failed.. attempting to fallback to GIF");
                // _previewType is switched before downloading, so downloadAndShowPreview fetches
                // the gif URL and later scale changes take the gif branch of onScaleTypeClicked.
                _previewType = "gif";

                _loader.setVisibility(View.VISIBLE);
                downloadAndShowPreview(new DownloadFileTask.DownloadCompleteListener() {
                    @Override
                    public void downloadFinished(final String localFilePath) {
                        _loader.setVisibility(View.GONE);
                        // Rebuilding the path from _previewType yields the same file the download
                        // just wrote to.
                        setupScaledGifPlayer(scaleType, getPreviewLocalFilePath(_previewType));
                    }
                });
                // Returning true marks the error as handled, so MediaPlayer does not go on to
                // report completion.
                return true;
            }
        });

        _preview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once the real stream is ready, the controls appear, the thumbnail background is
                // dropped and the view is resized to the video's own dimensions before looping
                // playback starts.
                _controls.setVisibility(View.VISIBLE);
                _preview.setBackground(null);
                _preview.changeVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    private void setupScaledGifPlayer(String scaleType, String previewFilePath) {
        // get rid of the existing video player
        _previewWrapper.removeView(_preview);

        try {
            boolean shouldAdd = false;
            // An ImageView tagged with R.id.image is reused across scale changes; only the first
            // call creates one, sets shouldAdd and adds it.
            ImageView imageView = (ImageView)_previewWrapper.findViewById(R.id.image);
            if (imageView == null) {
                imageView = new ImageView(this);
                shouldAdd = true;
            }

            // Any failure from here on, including building the animated drawable from the file,
            // lands in the catch below and is shown to the user as a dialog.
            GifAnimationDrawable gif = new GifAnimationDrawable(new File(previewFilePath));
            imageView.setImageDrawable(gif);

            imageView.setId(R.id.image);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);

            // Scale names are compared case-insensitively: "stretch" fills both axes, "fit" keeps
            // the aspect ratio inside the view, and anything else, including "default", centres
            // without scaling.
            if (scaleType.equalsIgnoreCase("stretch")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            else if (scaleType.equalsIgnoreCase("fit")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            }

            if (shouldAdd) {
                _previewWrapper.addView(imageView);
                _controls.setVisibility(View.VISIBLE);
                // Adding the image puts it on top of the wrapper's children, so the controls are
                // brought back above it.
                _controls.bringToFront();
            }

            gif.start();
        }
        catch(Exception ex) {
            Log.d("ixbelix", "failed to play GIf preview");
            ex.printStackTrace();
            Utils.showDialogWithMessage(this, "Failed to load preview. Image maybe corrupt or in the incorrect format.", null);
        }
    }

    /**
     * Adds one radio button per configured scale type in config order. Each button's id is the
     * item id and its tag is the item itself, which both the change listener and
     * installBootAnimation read back to get the scale name.
     */
    private void setupPreviewControls() {
        List<Config.SelectListItem> scaleTypesList = _application.getConfig().availableScaleTypes;
        int index = 0;
        for(final Config.SelectListItem listItem : scaleTypesList) {
            RadioButton rb = new RadioButton(this);
            rb.setId(listItem.id);
            rb.setText(listItem.label);
            rb.setTextColor(getResources().getColor(R.color.mid_grey));
            rb.setTag(listItem);
            _scaleTypes.addView(rb, index++);
        }

        _scaleTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                Log.d("ixbelix", "scale type checked");
                // The listener looks up the currently checked button rather than using checkedId,
                // then reloads the preview with that button's scale.
                RadioButton rb = (RadioButton)radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                onScaleTypeClicked(rb);
            }
        });
    }

    @OnClick(R.id.install)
    public void installBootAnimation() {
        Point resolution = Utils.getDeviceResolution(this);
        // A stored fps of 0 is treated as unset and replaced by 30; note that DownloadRequest
        // takes the height (resolution.y) before the width.
        int fps = _gif.fps == 0 ? 30 : _gif.fps;
        DownloadRequest downloadRequest = new DownloadRequest(_gif, resolution.y, resolution.x, fps);
        downloadRequest.tempDir = Utils.getCacheDir(this);
        // The default output is a boot animation archive. It switches to Apk when the theme
        // manager package is installed, and that type later decides the file extension, install
        // route and final dialog.
        downloadRequest.type = FileType.BootAnimation;
        // check if the theme manager package has been installed. if so, use that choice
        if (Utils.isPackageInstalled(getPackageManager(), getString(R.string.theme_manger_package))) {
            downloadRequest.type = FileType.Apk;
        }
        // check which scaling option has been selected
        RadioButton selectedScaleType = (RadioButton)_scaleTypes.findViewById(_scaleTypes.getCheckedRadioButtonId());
        // The scale name sent to the server comes from the tag of whichever radio button is
        // currently checked.
        downloadRequest.scaleType = ((Config.SelectListItem)selectedScaleType.getTag()).name;

        setProgressDialog(R.string.generating);
        // Starts the chain: GenerateBootAnimationTask, then DownloadBootAnimationTask, then
        // InstallBootAnimationTask, each started from the previous task's onPostExecute with the
        // same request.
        new GenerateBootAnimationTask(downloadRequest).execute();
    }

    @OnClick(R.id.hide_controls)
    public void hideControls() {
        // Slides the controls down by their bottom coordinate over 300 ms, off the bottom edge;
        // the double-tap handler animates translationY back to 0.
        _controls.animate().setDuration(300).translationY(_controls.getBottom()).start();

        // The tip appears only when the config flag is set, and afterwards false is stored under
        // the tip's preference key.
        if (_application.getConfig().showControlsHideTip) {
            Toast.makeText(this, "Double tap the screen to show the controls again.", Toast.LENGTH_LONG).show();

            String key = getString(R.string.key_show_controls_hidden_tip);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
            preferenceEditor.putBoolean(key, false);
            preferenceEditor.apply();
        }
    }

    private void onScaleTypeClicked(RadioButton rb) {
        Config.SelectListItem item = (Config.SelectListItem)rb.getTag();
        if (_previewType.equalsIgnoreCase("webm")) {
            setupScaledVideoPlayer(item.name, getPreviewLocalFilePath("webm"));
        }
        else if (_previewType.equalsIgnoreCase("gif")) {
            setupScaledGifPlayer(item.name, getPreviewLocalFilePath("gif"));
        }
    }

    /**
     * Always dismisses the current dialog, then shows a non-cancelable indeterminate one only for
     * a positive resource id; setProgressDialog(0) just closes it.
     */
    private void setProgressDialog(int resourceId) {
        if (_currentProgress != null) {
            _currentProgress.dismiss();
            _currentProgress = null;
        }

        if (resourceId > 0) {
            _currentProgress = new MaterialDialog.Builder(this)
                    .content(getString(resourceId))
                    .cancelable(false)
                    .progress(true, 0)
                    .show();
        }
    }

    /**
     * Second step: params[0] is the id returned by generation. The file is saved as
     * tempDir/item.apk or tempDir/item.zip, and null is returned when the download reports false
     * or throws.
     */
    private class DownloadBootAnimationTask extends AsyncTask<String, String, String> {
        private DownloadRequest _downloadRequest;

        public DownloadBootAnimationTask(DownloadRequest downloadRequest) {
            _downloadRequest = downloadRequest;
        }

        @Override
        protected String doInBackground(final String... params) {
            String localFilePath = null;
            try {
                String bootAnimationId = params[0];
                _downloadRequest.bootAnimationId = bootAnimationId;
                String extension = _downloadRequest.type == FileType.Apk ? "apk" : "zip";
                localFilePath = String.format("%s/item.%s", _downloadRequest.tempDir, extension);
                if (!Utils.downloadFile(DownloadRequest.getDownloadUrl(_downloadRequest.bootAnimationId, _downloadRequest.type), localFilePath)) {
                    localFilePath = null;
                }
            }
            catch (Exception ex) {
                Log.e("ixbelix", ex.toString());
                localFilePath = null;
            }
            return(localFilePath);
        }

        @Override
        protected void onPostExecute(String bootAnimationZip) {
            Log.d("ixbelix", "Boot animation download to: " + bootAnimationZip);

            // A non-null path moves on to installation with an "installing" dialog; null closes
            // the dialog and shows a retry message.
            if (bootAnimationZip != null) {
                setProgressDialog(R.string.installing);
                new InstallBootAnimationTask(_downloadRequest).execute(bootAnimationZip);
            }
            else {
                setProgressDialog(0);
                Utils.showDialogWithMessage(PreviewActivity.this, "Boot animation could not be downloaded, please try again.", null);
            }
        }
    }

    /**
     * First step: a blocking service call made off the UI thread. Any exception leaves the id
     * null, and onPostExecute turns null into an error dialog instead of a download.
     */
    private class GenerateBootAnimationTask extends AsyncTask<String, String, String> {
        private DownloadRequest _downloadRequest;

        public GenerateBootAnimationTask(DownloadRequest downloadRequest) {
            _downloadRequest = downloadRequest;
        }

        @Override
        protected String doInBackground(final String... params)  {
            String id = null;
            try {
                FileResult fileResult = _ixbelixApiService.generateBootAnimation(_downloadRequest.gif.id, _downloadRequest.screenHeight, _downloadRequest.screenWidth, _downloadRequest.fps, _downloadRequest.scaleType);
                id = fileResult.id;
            }
            catch (Exception ex){
                Log.e("ixbelix", "failed to generate boot animation");
                ex.printStackTrace();
            }
            return(id);
        }

        @Override
        protected void onPostExecute(String bootAnimationId) {
            Log.d("ixbelix", "Boot animation generation complete. Id: " + bootAnimationId);

            if (bootAnimationId != null) {
                // trigger download
                setProgressDialog(R.string.downloading);
                new DownloadBootAnimationTask(_downloadRequest).execute(bootAnimationId);
            }
            else {
                setProgressDialog(0);
                Utils.showDialogWithMessage(PreviewActivity.this, "Boot animation could not be generated, please try again.", null);
            }
        }
    }

    private class InstallBootAnimationTask extends AsyncTask<String, String, Boolean> {
        private DownloadRequest _downloadRequest;
        /** The package that the generated APK installs, waited for and handed to the Theme Chooser. */
        private String _pkgName;

        public InstallBootAnimationTask(DownloadRequest downloadRequest) {
            _downloadRequest = downloadRequest;
            // The expected installed package name is the prefix plus the server id; for example,
            // id 42 gives "uk.co.ixbelix.b42".
            _pkgName = "uk.co.ixbelix.b" + downloadRequest.bootAnimationId;
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            // Routes are tried in order: APK install, then refusal on one specific launcher, then
            // a direct copy on rooted devices, else a failure message. Any exception yields false.
            Boolean result;
            try {
                result = true;
                String localFilePath = params[0];

                // install as an APK if the package is installed
                if (_downloadRequest.type == FileType.Apk) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(localFilePath)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Hands the file to the system package installer as a new task; the user
                    // confirms the install outside this activity.
                    startActivity(intent);

                    // check whether the APK has been installed, off the main thread
                    int timeout = 0;
                    result = false;
                    // Polls at most 26 times (timeout 0 through 25), stopping as soon as the
                    // package appears. Each sleep runs to the next whole second; for example, a
                    // time ending in 300 ms sleeps 700 ms.
                    while (!result && timeout <= 25) {
                        long msecs = System.currentTimeMillis();
                        result = Utils.isPackageInstalled(getPackageManager(), _pkgName);
                        try {
                            Thread.sleep(1000 - (msecs % 1000)); // ensure that this is running once a second
                        }
                        catch(InterruptedException ex) {

                        }
                        timeout++;
                    }
                }
                else if (Utils.isPackageInstalled(getPackageManager(), getString(R.string.touchwiz_launcher))) {
                    // doInBackground runs off the UI thread, so dialogs are posted through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Utils.showDialogWithMessage(PreviewActivity.this,
                                    "Samsung devices running TouchWiz are not supported as they use a proprietary boot animation format.",
                                    null);
                        }
                    });
                    result = false;
                }
                else if (Utils.isRooted()) {
                    // attempt to copy the boot animation directly into the system directory
                    result = false;
                    // Only candidate paths that already exist as files are overwritten. result
                    // ends up as the outcome of the last copy attempted, and stays false when no
                    // candidate exists.
                    for (String destinationBootAnimation : Utils.getBootAnimationPaths(PreviewActivity.this)) {
                        Log.d("ixbelix", "checking path: " + destinationBootAnimation);
                        File f = new File(destinationBootAnimation);
                        if (f.isFile() && f.exists()) {
                            result = Utils.copyFile(localFilePath, destinationBootAnimation, false);
                            Log.d("ixbelix", "installed into " + destinationBootAnimation);
                        }
                    }
                }
                else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Utils.showDialogWithMessage(PreviewActivity.this,
                            "Exhausted all available installation options. Please make sure your device is rooted.",
                            null);

                        }
                    });
                    result = false;
                }
            }
            catch (Exception ex) {
                Log.e("ixbelix", ex.toString());
                result = false;
            }
            return(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("ixbelix", "Installation complete, result: " + result);

            // Closes the progress dialog and builds a result dialog. A successful APK install
            // offers to open the theme manager with the package name, and any other success offers
            // a reboot through Utils.execute.
            setProgressDialog(0);
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(PreviewActivity.this);
            if (result) {
                String message = String.format("%s has been successfully installed.", _downloadRequest.gif.name);
                if (_downloadRequest.type == FileType.Apk) {
                    message += " Don't forget to enable the boot animation in the Theme Chooser.";
                }

                dialogBuilder.title(R.string.installation_complete)
                        .content(message)
                        .positiveColorRes(R.color.primary)
                        .neutralText("Close");

                if (_downloadRequest.type == FileType.Apk) {
                    dialogBuilder.positiveText("Open Theme Chooser")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();

                                    // open theme chooser
                                    Intent themeChooser = getPackageManager().getLaunchIntentForPackage(getString(R.string.theme_manger_package));
                                    // The theme manager is launched with the package name under a
                                    // "pkgName" extra, using the value computed in the
                                    // constructor.
                                    themeChooser.putExtra("pkgName", _pkgName);
                                    startActivity(themeChooser);
                                }
                            });
                }
                else  {
                    dialogBuilder.positiveText("Reboot")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    Utils.execute("reboot", true);
                                }
                            });
                }
            }
            else {
                String message = "Whoops, something went wrong. Please make sure your device is rooted and try again.";
                if (_downloadRequest.type == FileType.Apk) {
                    message = "APK could not be installed, please try again.";
                }

                dialogBuilder.title(R.string.installation_failed)
                        .content(message)
                        .positiveText("Close")
                        .positiveColorRes(R.color.primary)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        });
            }

            MaterialDialog df = dialogBuilder.build();
            // The window animation style is set on the built dialog before show, so it applies
            // when the dialog opens.
            df.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
            df.show();
        }
    }

    private class ShowControlsGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down keeps the detector tracking the gesture, which onDoubleTap
            // needs in order to be reported.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Undoes hideControls by animating the controls back to their laid-out position over
            // the same 300 ms.
            _controls.animate().setDuration(300).translationY(0).start();
            return true;
        }
    }
}
