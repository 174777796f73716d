/*
 * Builds the GIF upload form in one of two modes, from a local file or from a URL. The mode comes
 * from a share intent's MIME type or from the VIEW extra. onCreate inflates the matching inner
 * layout and wires it up. In file mode the chosen File is kept as the picker button's tag. In URL
 * mode a debounced text watcher downloads the GIF to a cache file for the preview. uploadGif
 * checks the mode's input and the name, then sends a multipart file upload or a URL request. On
 * success it fetches the created GIF and opens its preview screen.
 */
package uk.co.ixbelix.activities;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.arcs.android.fileselector.FileSelectorActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import uk.co.ixbelix.DownloadFileTask;
import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.R;
import uk.co.ixbelix.api.IxbelixServiceCallback;
import uk.co.ixbelix.api.requests.UploadGif;
import uk.co.ixbelix.api.responses.Config;
import uk.co.ixbelix.api.responses.UploadGifResult;
import uk.co.ixbelix.helpers.GifAnimationDrawable;
import uk.co.ixbelix.helpers.Utils;
import uk.co.ixbelix.models.Gif;

public class UploadActivity extends ToolbarOnlyActivity {
    /**
     * Request code for the file selector; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int FILE_CODE = 0;
    /**
     * Intent extra key whose int value is the layout id of the mode to show, R.id.file or
     * R.id.url.
     */
    public static final String VIEW = "view";

    @Inject
    IxbelixApplication _application;

    @InjectView(R.id.container)
    LinearLayout _container;
    @InjectView(R.id.container_wrapper)
    LinearLayout _containerWrapper;
    @InjectView(R.id.text_name)
    TextView _name;
    @InjectView(R.id.preview)
    ImageView _preview;
    @InjectView(R.id.visible)
    CheckBox _visible;
    @InjectView(R.id.adult)
    CheckBox _adult;

    private MaterialEditText _url;
    private Button _filePicker;
    private TextView _fileName;

    /**
     * Zero means no mode has been chosen yet; after onCreate it holds R.id.file or R.id.url if a
     * mode was resolved.
     */
    private int _currentView = 0;
    private Timer _timer = new Timer();
    /**
     * Debounce interval: the preview download starts only after the URL text has been left
     * unchanged for this long.
     */
    private final long DELAY = 1500; // in ms

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        ButterKnife.inject(this);

        setTitle(R.string.upload);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // ACTION_SEND with a MIME type means the screen was opened by sharing from another app.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // A share opens this screen without the splash, so the config that the preview needs
            // is fetched here as the splash does.
            _ixbelixApiService.getConfig(false, new IxbelixServiceCallback<Config>() {
                @Override
                public void success(Config config, Response response) {
                    _application.setConfig(config);
                }
            });
            // Plain text selects URL mode and a GIF selects file mode; any other shared type
            // leaves _currentView at zero, so the VIEW extra below decides.
            if ("text/plain".equals(type)) {
                _currentView = R.id.url;
            } else if ("image/gif".equals(type)) {
                _currentView = R.id.file;
            }
        }

        // When the screen was not opened by a matching share, the caller must pass the mode in the
        // VIEW extra; a value that is neither id leaves innerView null, so no form body is added.
        if (_currentView == 0)
            _currentView = intent.getExtras().getInt(VIEW);

        // Create content layout
        View innerView = null;
        if (_currentView == R.id.file) {
            innerView = getLayoutInflater().inflate(R.layout.fragment_upload_gif_file, _container, false);
            _fileName = (TextView) innerView.findViewById(R.id.file_picker_name);
            _filePicker = (Button) innerView.findViewById(R.id.file_picker);
            _filePicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilePicker();
                }
            });

            // A shared GIF comes as a content URI rather than a File, so its bytes are copied in 1
            // KB chunks into a temp file with prefix "ixbelix", which is then treated like a
            // picked file. Any exception during the copy only shows a toast, and no file is set.
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                try {
                    InputStream is = getContentResolver().openInputStream(imageUri);
                    File gif = File.createTempFile("ixbelix", "");
                    OutputStream stream = new BufferedOutputStream(new FileOutputStream(gif));

                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        stream.write(buffer, 0, len);
                    }

                    stream.close();
                    is.close();
                    setupFile(gif);
                } catch(Exception e) {
                    Toast.makeText(this, "Could not parse image, please make sure it is valid.",  Toast.LENGTH_LONG).show();
                }
            } else {
                // With nothing shared, the picker opens at once so the user can choose a file.
                showFilePicker();
            }
        } else if (_currentView == R.id.url) {
            innerView = getLayoutInflater().inflate(R.layout.fragment_upload_gif_url, _container, false);
            _url = (MaterialEditText) innerView.findViewById(R.id.text_url);
            _url.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit clears the old preview and cancels any pending download. A
                    // cancelled Timer cannot schedule again, which is why afterTextChanged creates
                    // a new one.
                    _preview.setImageBitmap(null); // always clear preview as text changed
                    if (_timer != null)
                        _timer.cancel();
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Text shorter than 10 characters is treated as too short to be a URL, so no
                    // download is scheduled.
                    if (s.length() >= 10) {
                        // A ".gifv" link is rewritten to its ".gif" form before downloading, e.g.
                        // ".../abc.gifv" becomes ".../abc.gif".
                        final String url = s.toString().replace(".gifv", ".gif");
                        // Every preview download goes to the same upload.gif path in the cache
                        // directory.
                        final String tmpFile = String.format("%s/upload.gif", Utils.getCacheDir(UploadActivity.this));
                        _timer = new Timer();
                        _timer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Download GIF to a local file for the preview
                                        final File file = new File(tmpFile);
                                        // Removes the previous download at that path before the
                                        // new one is written.
                                        file.delete();
                                        new DownloadFileTask(url, tmpFile, new DownloadFileTask.DownloadCompleteListener() {
                                            @Override
                                            public void downloadFinished(String localFilePath) {
                                                showPreviewFromFile(file);
                                            }
                                        }).execute();
                                    }
                                },
                                DELAY
                        );
                    }
                }
            });
            // Prefilling shared text goes through the watcher above, so it also schedules a
            // preview when the text is long enough.
            if (intent.hasExtra(Intent.EXTRA_TEXT))
                _url.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        }

        if (innerView != null)
            _container.addView(innerView);
    }

    @OnClick(R.id.upload)
    public void uploadGif() {
        // setupFile stores the chosen File in the picker button's tag. The result is null in URL
        // mode, where the button is never created, or when no file has been chosen yet.
        final File gif = _filePicker == null ? null : (File) _filePicker.getTag();
        final String url = _url == null ? null : _url.getText().toString();

        // Validation runs in order: the mode's file or URL first, then the name, and only the
        // first failing check is reported.
        if (_currentView == R.id.file && gif == null) {
            Toast.makeText(this, "Please choose a file.", Toast.LENGTH_SHORT).show();
        } else if (_currentView == R.id.url && (url == null || url.isEmpty())) {
            Toast.makeText(this, "Please enter a valid URL.", Toast.LENGTH_SHORT).show();
        } else if (_name.getText().toString().isEmpty()) {
            Toast.makeText(this, "A name is required", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog cannot be cancelled by the user. It stays until a callback below
            // dismisses it.
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .content("Uploading...")
                    .cancelable(false)
                    .progress(true, 0)
                    .show();

            IxbelixServiceCallback<UploadGifResult> callback = new IxbelixServiceCallback<UploadGifResult>() {
                @Override
                public void success(final UploadGifResult uploadGifResult, Response response) {
                    dialog.dismiss();

                    // The upload result gives only an id, so the full GIF is fetched to get its
                    // font colour and palette; the first palette entry becomes the preview
                    // background.
                    _ixbelixApiService.getById(uploadGifResult.id, new IxbelixServiceCallback<Gif>() {
                        @Override
                        public void success(Gif gif, Response response) {
                            Intent item = new Intent(UploadActivity.this, PreviewActivity.class);
                            item.putExtra("id", gif.id);
                            item.putExtra("foreground_color", gif.fontColor);
                            item.putExtra("background_color", gif.colorPalette.get(0));
                            startActivity(item);
                            Toast.makeText(UploadActivity.this, "Thanks. Your GIF has been uploaded!", Toast.LENGTH_SHORT).show();
                            // Finishing removes the upload form, so going back from the preview
                            // does not return to it.
                            finish();
                        }
                    });
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    dialog.dismiss();
                    Toast.makeText(UploadActivity.this, "Failed to upload gif. Please make sure it is a correct file/URL, is 5MB or smaller and contains less than 500 frames.", Toast.LENGTH_LONG).show();
                }
            };

            if (_currentView == R.id.file) {
                // File mode sends a multipart request with the GIF, the name, an empty text part,
                // and the visibility and adult flags as the strings "true" or "false".
                _ixbelixApiService.uploadGif(
                        new TypedFile("image/gif", gif),
                        new TypedString(_name.getText().toString()),
                        new TypedString(""),
                        new TypedString(_visible.isChecked() ? "true" : "false"),
                        new TypedString(_adult.isChecked() ? "true" : "false"),
                        callback
                );
            } else if (_currentView == R.id.url) {
                // URL mode sends the request object with the URL and the flags as booleans, so the
                // server fetches the GIF itself.
                _ixbelixApiService.uploadGif(new UploadGif(_name.getText().toString(), _url.getText().toString(), _visible.isChecked(), _adult.isChecked()), callback);
            }
        }
    }

    public void showFilePicker() {
        Intent i = new Intent(this, FileSelectorActivity.class);

        // The selector opens at the external storage root, may navigate above it, and lists files,
        // including hidden ones.
        i.putExtra("initialDirectory", Environment.getExternalStorageDirectory().getAbsolutePath());
        i.putExtra("allowUpNavigationAboveInitial", true);
        i.putExtra("selectionType", "file");
        i.putExtra("showFiles", true);
        i.putExtra("showHidden", true);

        startActivityForResult(i, FILE_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled selection, or any other request code, leaves the current file unchanged.
        if (requestCode == FILE_CODE && resultCode == RESULT_OK) {
            File gif = (File) data.getSerializableExtra("file");

            String mimeType = Utils.getMimeType(gif.getAbsolutePath());
            // The type is worked out from the file path. Any type other than image/gif shows a
            // dialog that reopens the picker when dismissed, so the user keeps being asked until a
            // GIF is chosen or the picker is cancelled.
            if (!mimeType.isEmpty() && mimeType.equalsIgnoreCase("image/gif")) {
                setupFile(gif);
            } else {
                new MaterialDialog.Builder(this)
                        .title("Invalid file")
                        .content("Please select a GIF animation")
                        .negativeText("OK")
                        .cancelable(false)
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showFilePicker();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Decodes and starts the animated preview. If decoding fails, a grey placeholder icon and a
     * toast are shown instead, and the caller still goes on.
     */
    private void showPreviewFromFile(File file) {
        try {
            GifAnimationDrawable gif = new GifAnimationDrawable(file);
            _preview.setImageDrawable(gif);
            gif.start();
        } catch (Exception e) {
            _preview.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_grey600_24dp));
            Toast.makeText(this, "Failed to load GIF preview, please make sure it is valid.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a content URI to a file path through the media DATA column. It returns an empty
     * string for any non-content scheme, a null or empty cursor, or a missing column.
     */
    public String getRealPathFromUri(Uri fileUri) {
        ContentResolver cr = getContentResolver();
        String scheme = fileUri.getScheme();
        String filePath = "";
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            final String[] proj = {
                    MediaStore.Images.Media.DATA
            };

            Cursor cursor = cr.query(
                    fileUri,
                    proj, // Which columns to return
                    null,       // WHERE clause (all rows)
                    null,       // WHERE clause selection arguments (none)
                    null       // Order-by clause (default)
            );

            if (cursor != null && cursor.getCount() != 0) {
                int columnIndex = -1;

                try {
                    columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                } catch (IllegalArgumentException e) {
                    Log.d("dCache", e.toString());
                }

                // Only the first row is read; the column index is checked before reading because a
                // lookup failure leaves it at -1.
                cursor.moveToFirst();
                if (columnIndex != -1)
                    filePath = cursor.getString(columnIndex);
            }
            if (cursor != null)
                cursor.close();
        }
        return filePath;
    }

    /**
     * Shows the preview, stores the File in the button's tag where uploadGif reads it, and
     * displays the file name.
     */
    private void setupFile(File gif) {
        showPreviewFromFile(gif);
        _filePicker.setTag(gif);
        _fileName.setText(gif.getName());
    }
}
