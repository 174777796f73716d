/*
 * Runs a file download on AsyncTask's background thread through Utils.downloadFile, then passes
 * the save path to an optional listener from onPostExecute once the work ends.
 */
package uk.co.ixbelix;

import android.os.AsyncTask;

import uk.co.ixbelix.helpers.Utils;

public class DownloadFileTask extends AsyncTask<Void, Void, Void> {

	private DownloadCompleteListener _downloadComplete;
	private String _getUrl;
	private String _savePath;
	
    public DownloadFileTask(String getUrl, String savePath, DownloadCompleteListener downloadComplete) {
		super ();
		
        this._getUrl = getUrl;
        this._savePath = savePath;
        this._downloadComplete = downloadComplete;
    }
	
	@Override
	protected Void doInBackground(Void... params) {
		
        Utils.downloadFile(_getUrl, _savePath);
 
        return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		
		// The listener is optional: with null the download still runs, and no one is told when it
		// ends.
		if (_downloadComplete != null) {
			_downloadComplete.downloadFinished(_savePath);
		}
	}
	
    public interface DownloadCompleteListener {
        void downloadFinished(String path);
    }

}
