package org.sydetro.lib.util.aws.web;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Factory class to handle http client creation taking care of create a safe thread one.
 */
public class HttpClientFactory {

	private static DefaultHttpClient client;

	/**
	 * Creates or retrieves a thread safe http client. 
	 *
	 * @return threads safe http client
	 */
	public synchronized static DefaultHttpClient getThreadSafeClient() {
		if (client != null)
			return client;
		client = new DefaultHttpClient();
		// The first client is built only to borrow its default params and scheme registry; it is
		// then replaced by one that shares a thread-safe connection manager. The method is
		// synchronized, so every caller gets the same single instance.
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
		mgr.getSchemeRegistry()), params);
		return client;
	}
}
