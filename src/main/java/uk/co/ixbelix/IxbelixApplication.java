/*
 * Starts app-wide dependency injection at launch, stores the API server address, and builds a
 * Config from saved preferences. Both setConfig and getConfig run the backup-date check. The first
 * time it finds no stored date, it copies the first boot animation path that exists into the cache
 * directory as bootanimation.zip.backup and saves today's date. Later checks just return that
 * date, so the copy happens once.
 */
package uk.co.ixbelix;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.util.Date;

import javax.inject.Singleton;

import uk.co.ixbelix.api.responses.Config;
import uk.co.ixbelix.helpers.Utils;
import uk.co.ixbelix.modules.ApplicationModule;
import uk.co.ixbelix.modules.ServiceModule;

@Singleton
public class IxbelixApplication extends Application
{
    private Config _config;
    /**
     * Static so getApiUri needs no instance; it stays null until onCreate runs, and string
     * concatenation then yields "null" followed by the uri.
     */
    private static String _apiEndpoint;
    
    static public final String BACKUP_DATE = "backup_date";
    
    public static IxbelixApplication from(Activity activity) {
        return (IxbelixApplication) activity.getApplication();
    }
    
    public synchronized void onCreate() {
        super.onCreate();
        //noinspection unchecked
        Injector.init(
        		new ApplicationModule(this),
        		new ServiceModule()
        );
        
        _apiEndpoint = this.getString(R.string.api_server);
    }    
    
    public void setConfig(Config config) {
    	_config = config;
    	
    	// trigger backup date check and create
    	GetOrSetLastBackupDate();
    }
    
    public Config getConfig() {
    	if (_config == null) {
    		_config = new Config();
    	}
    	
    	// These preference-backed fields are reread on every call, so values from a config passed
    	// to setConfig are overwritten with the currently stored ones.
    	_config.lastBackupDate = GetOrSetLastBackupDate();
    	_config.filterAdultContent = GetFilterAdultContent();
    	_config.showControlsHideTip = GetControlsHideTip();
    	
    	return _config;
    }
    
    public static String getApiUri(String uri) {
    	return _apiEndpoint + uri;
    }

    /**
     * A missing key defaults to "never", so a fresh install takes the backup branch once and
     * stores a date that skips it on later calls.
     */
    private String GetOrSetLastBackupDate()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String backupDate = prefs.getString(BACKUP_DATE, "never");
       
        if (backupDate == null || backupDate.equals("never")) {
        	Log.d("ixbelix", "empty backup date, backing up..");

    		String[] bootAnimationPaths = Utils.getBootAnimationPaths(this);
			for (String path : bootAnimationPaths) {
				Log.d("ixbelix", "checking path to backup: " + path);
				if (new File(path).exists()) {
					Log.d("ixbelix", "file " + path + " exists, backing it up..");
					Utils.copyFile(path, String.format("%s/bootanimation.zip.backup", Utils.getCacheDir(this)), false);
					// Only the first existing candidate is copied; break stops later paths from
					// overwriting the same backup file.
					break;
				}
			}

			// Formatted with the device's locale date format, so the stored text differs between
			// locales.
			String now = DateFormat.getDateFormat(this).format(new Date());
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(BACKUP_DATE, now);
			editor.apply();
        	// apply writes asynchronously, so the method returns the local value instead of
        	// reading the preference back.
        	backupDate = now;
        }
        
        return backupDate;
    }
    
    private boolean GetFilterAdultContent()
    {
    	String filterAdultContentKey = getString(R.string.key_filter_adult_content);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(filterAdultContentKey, false);
    }
    
    private boolean GetControlsHideTip()
    {
    	String controlsHideTipKey = getString(R.string.key_show_controls_hidden_tip);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the tip shows until the preference is saved as false.
        return prefs.getBoolean(controlsHideTipKey, true);
    }
}
