package hk.teldato.feed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpFetcher {
	public HttpClient client;
	public String content;
	public InputStream stream;
	private String url;

	private void executeRequest() {
		client = new DefaultHttpClient();
		try {
			stream = null;
			content = null;

			// prepare the URL request
	        HttpGet request = new HttpGet(url);

	        // execute the URL request
	        try {
	            HttpResponse response = client.execute(request);

	            HttpEntity responseEntity = response.getEntity();
	            HttpEntity bufferedEntity = new BufferedHttpEntity(responseEntity);
	            stream = bufferedEntity.getContent();

	            // given a valid InputStream, read and convert the content to be returned as String
	            if (stream != null) {
	            	content = readStream(stream);
	            }
	        } catch (ClientProtocolException cpe) {
	        	throw sneakyThrow(cpe);
	        } catch (IOException ioe) {
	           throw sneakyThrow(ioe);
	        }
		} catch (IllegalArgumentException iae) {
        	throw new RuntimeException(iae);
        }
	}

	public final void fetch(final String url) throws java.net.UnknownHostException {
		this.url = url;
		executeRequest();
	}

	public final void closeStream() {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
			content = "";
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Given a valid InputStream, reads and converts the content as a String object
     * @param inputStream the stream to read
     * @return a String representing the stream content
     */
    private static String readStream(final InputStream inputStream) {
        // convert response to string
    	BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        StringBuilder sbuilder = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null)
                sbuilder.append(line + "\n");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return sbuilder.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
