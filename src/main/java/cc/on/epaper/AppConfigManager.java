/*
 * Keeps a single shared AppConfigManager instance with an inner background task that downloads the
 * app config over HTTP and passes the body to AppConfigParser.parseConfig. The task runs
 * fetchConfig off the UI thread using the first URL given to execute. onPostExecute then calls
 * onConfigLoaded when parsing reported success, or onConfigFailed when it did not. Any error along
 * the way becomes a false result, not an exception.
 */
package cc.on.epaper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AppConfigManager {
	
	/**
	 * This is a non-static inner class, so creating it needs an outer instance, such as the one
	 * from getInstance().
	 */
	final class ConfigFetchTask extends AsyncTask<String, Void, Boolean> {
		
		Context context;
		ConfigListener listener;

		public ConfigFetchTask(Context context, ConfigListener listener) {
			this.context = context;
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return fetchConfig(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// With a null listener the result is dropped without notice.
			if ( listener != null ) {
				if ( result ) {
					listener.onConfigLoaded();
				} else {
					listener.onConfigFailed();
				}
			}
		}

		
		/**
		 * Only urls[0] is read. An empty array throws inside the try and ends as false.
		 */
		private Boolean fetchConfig (String ... urls ) {

			Boolean ret = false;
			
	        InputStream in = null;
	        HttpURLConnection conn = null;

	        try {
	            // Open a connection to the config URL
	            URL url = new URL(urls[0]);
	            conn = (HttpURLConnection) url.openConnection();
	            conn.connect();

	            // Any status other than 200 is turned into an exception, so it takes the same
	            // log-and-false path as network and parse errors.
	            if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
	                in = conn.getInputStream();
	            } else {
	                throw new Exception("Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
	            }

	            // Try to parse the config
	            ret = AppConfigParser.parseConfig(in);
	        } catch ( Exception error ) {
	            // Failures are only logged, and ret keeps its initial false.
	            Log.e( "AppConfigRequestManager", "AdConfigTask: doInBackground error: " + error.getMessage() );
	        } finally {
	            // Close streams and connections
	            if ( in != null ) {
		            try { 
		            	// parseConfig already closes the stream in its own finally block. Any
		            	// IOException from this second close is ignored.
		            	in.close();
		            } catch ( IOException e ) {
		            	// ignored
		            }
	            }
	            
	            if ( conn != null ) {
	            	conn.disconnect();
	            }
	        }
	        
	        return ret;
		}
	}
	
	
	// Operation listener
	public interface ConfigListener {
		public void onConfigLoaded ( );
		public void onConfigFailed ( );
	}
	
	
	// Create the singleton instance
	private static AppConfigManager instance = new AppConfigManager();

	/**
	 * The instance is created eagerly when the class loads and is never replaced.
	 */
	public static AppConfigManager getInstance() {
		return instance;
	}
	
	private AppConfigManager() {}
}
