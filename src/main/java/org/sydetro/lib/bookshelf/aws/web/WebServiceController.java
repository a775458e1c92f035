/*
 * Sends JSON requests to a configured web service and serves table scans and single-item reads
 * through a local cache that is refreshed in the background when the server reports newer
 * versions. post and get build an Apache HttpClient request on K_BASE_URL, setParameters adds JSON
 * and credential headers and timeouts, and doRequest runs it with retries and reports failures to
 * the calling WebServiceTask or to native callbacks on the GL thread. scanTableFromDB and
 * getItemFromDB return DBCache data when present; otherwise they run a task and block on it. On a
 * cache hit, a low-priority thread asks shouldUpdateScan or shouldUpdate whether the server is
 * newer and reruns the task if so. Table freshness compares the version list saved by
 * cacheScannedTable with one fetched fresh into the shared static m_tableVersionList.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.sydetro.lib.LBHelper;
import org.sydetro.lib.bookshelf.aws.db.DBCache;
import org.sydetro.lib.util.aws.JSONUtils;
import org.sydetro.lib.util.aws.db.LBConfigurationHandler;
import org.sydetro.lib.util.aws.web.HttpClientFactory;
import org.sydetro.lib.util.log.LogFile;

public class WebServiceController
{
    private static final String     TAG = "DBInterface.WebServiceController";

    /**
     * Milliseconds: 5 s to open a connection and 10 s of silence while reading before an attempt
     * fails.
     */
    private final static int        K_CONNECTION_TIMEOUT    = 5 * 1000;
    private final static int        K_SOCKET_TIMEOUT        = 10 * 1000;

    /**
     * Upper bound on attempts per request in doRequest, counting the first one.
     */
    private final static int        K_MAX_RETRY_COUNT= 10;

    /**
     * Read once when the class loads; every relative URL passed to post or get is appended to this
     * prefix by plain string concatenation.
     */
    private final static String     K_BASE_URL = LBConfigurationHandler.sharedInstance().getProperty(
            LBConfigurationHandler.PropertieFile.AWS_CONFIGURATIONS, "webServiceBaseUrl");

    /**
     * Server-side table version list shared by all threads; shouldUpdateScan clears it, and
     * getTableVersionList(true) fills it lazily. It stays null while fetching or parsing fails.
     */
    private static JSONArray m_tableVersionList;

    /**
     * Implemented in native code; they are only called through the GL-thread wrappers below, not
     * directly from doRequest.
     */
    public native static void callbackOnSSLPeerUnverifiedException();
    public native static void callbackOnBSVersionInvalid();

    // Connectivity is not checked; requests are always attempted.
    private static boolean hasInternetConnectivity()
    {
        return true;
    }

    /**
     * Convenience overload with no task, so doRequest skips its status-based error callbacks.
     */
    public static String post(String p_url, Map<String, String> p_headerParameters,
            Map<String, String> p_bodyParameters)
    {
        return WebServiceController.post(p_url, p_headerParameters, p_bodyParameters, null);
    }
    
    /**
     * Header and body maps are applied by setParameters, so the caller's headers can override the
     * JSON defaults but not the credential headers added afterwards.
     */
    public static String post(String p_url, Map<String, String> p_headerParameters,
            Map<String, String> p_bodyParameters, WebServiceTask p_task)
    {
        String v_result = "";
        
        if (!hasInternetConnectivity())
        {
            v_result = JSONUtils.createResponseJSON("","", false).toString();
        }
        else
        {
            HttpPost v_request =
                    new HttpPost(K_BASE_URL+p_url);
            
            setParameters(v_request, p_headerParameters, p_bodyParameters);
            
            v_result = doRequest(v_request, p_task);
        }
        
        return v_result;
    }

    /**
     * Sends a whole JSONObject as the body. This path doesn't go through setParameters, so no
     * credential headers are added, and with no task, doRequest makes no error callbacks.
     */
    public static String post(String p_url, JSONObject p_data)
    {
        String v_result = "";

        if (!hasInternetConnectivity())
        {
            v_result = JSONUtils.createResponseJSON("", "", false).toString();
        }
        else
        {
            HttpPost v_request = new HttpPost(K_BASE_URL + p_url);

            v_request.setHeader("Accept", "application/json");
            v_request.setHeader("Content-type", "application/json");
    
            StringEntity se = null;
            
            try
            {
                // The body is encoded as UTF-8 ("UTF8" is an accepted charset alias).
                se = new StringEntity(p_data.toString(), "UTF8");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
            v_request.setEntity(se);
    
            // Timeouts are written into the request's own params object when it has one; a freshly
            // created BasicHttpParams is not attached back to the request here.
            HttpParams v_httpParams = v_request.getParams();
            
            if (v_httpParams == null)
            {
                v_httpParams = new BasicHttpParams();
            }
            
            HttpConnectionParams.setConnectionTimeout(v_httpParams, K_CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(v_httpParams, K_SOCKET_TIMEOUT);

            v_result = doRequest(v_request);
        }
        
        return v_result;
    }

    public static String get(String p_url, Map<String, String> p_headerParameters,
            Map<String, String> p_bodyParameters)
    {
        return WebServiceController.get(p_url, p_headerParameters, p_bodyParameters, null);
    }
    
    public static String get(String p_url, Map<String, String> p_headerParameters,
            Map<String, String> p_bodyParameters, WebServiceTask p_task)
    {
        String v_result = "";
        
        if (!hasInternetConnectivity())
        {
            v_result = JSONUtils.createResponseJSON("","", false).toString();
        }
        else
        {
            HttpGet v_request =
                    new HttpGet(K_BASE_URL+p_url);

            setParameters(v_request, p_headerParameters, p_bodyParameters);
            
            v_result = doRequest(v_request, p_task);
        }
        
        return v_result;
    }

    /**
     * Prepares a request in place: default JSON headers first, then the caller's headers, which
     * replace any header with the same name because setHeader overwrites, then the body,
     * credentials and timeouts.
     */
    private static void setParameters(HttpUriRequest p_request, Map<String, String> p_headerParameters,
            Map<String, String> p_bodyParameters)
    {
        p_request.setHeader("Accept", "application/json");
        p_request.setHeader("Content-type", "application/json");

        // Adding header parameters   
        if (p_headerParameters != null)
        {
            for (Map.Entry<String, String> p_parameter : p_headerParameters.entrySet())
            {
                // Each header map entry becomes one request header; with duplicate names in the
                // default set, the caller's value wins.
                p_request.setHeader(p_parameter.getKey(), p_parameter.getValue());
            }
        }

        HttpParams v_httpParams = p_request.getParams();
        
        if (v_httpParams == null)
        {
            
            v_httpParams = new BasicHttpParams();
        }
        
        // Body parameters go in the request's body as a JSON object; a GET has no body.
        if (p_bodyParameters != null && p_request instanceof HttpEntityEnclosingRequest)
        {
            try
            {
                ((HttpEntityEnclosingRequest) p_request).setEntity(new StringEntity(new JSONObject(p_bodyParameters).toString(), "UTF8"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        // Added after the caller's headers, so these two headers can't be overridden through
        // p_headerParameters.
        addUserNameAndPasswordOnRequest(p_request);
        
        HttpConnectionParams.setConnectionTimeout(v_httpParams, K_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(v_httpParams, K_SOCKET_TIMEOUT);

        // Attaches the params object, so the timeouts hold even when getParams returned null and a
        // new one was built.
        p_request.setParams(v_httpParams);
    }
    
    /**
     * Sets two fixed auth header values on every request prepared by setParameters.
     */
    private static void addUserNameAndPasswordOnRequest(HttpUriRequest p_request)
    {
        p_request.setHeader("auth-username", "WS_USERNAME");
        p_request.setHeader("auth-password", "WS_PASSWORD");
    }

    /**
     * Class-level synchronization means all requests through either overload run one at a time
     * across threads.
     */
    protected synchronized static String doRequest(HttpUriRequest p_request)
    {
        return doRequest(p_request, null);
    }

    /**
     * Tries up to K_MAX_RETRY_COUNT times and keeps the first response that has a body, whatever
     * its HTTP status. If every attempt throws or has no entity, it returns "". With a task, an
     * empty result or a body containing "HTTP Status 404" or "500" triggers onServerError, and
     * "HTTP Status 412" triggers the native version-invalid callback instead.
     */
    protected synchronized static String doRequest(HttpUriRequest p_request, WebServiceTask p_task)
    {
        String v_json = "";
        
        // Worst case with retries: ten attempts, each bounded by the connect and read timeouts set
        // on the request.
        for (int retryCount = 0; retryCount < K_MAX_RETRY_COUNT; retryCount++)
        {
            try
            {
                HttpClient       client   = HttpClientFactory.getThreadSafeClient();
                HttpResponse     response = client.execute(p_request);
                
                HttpEntity       entity   = response.getEntity();
                
	            // A response without an entity is not an exception but still counts as a failed
	            // attempt and falls through to the retry log line.
	            if (entity != null)
                {
	                InputStream instream = entity.getContent();
	                try
	                {
	                    v_json = WebServiceController.toString(instream);
	                }
	                finally
	                {
	                    // closing the content also hands the connection back to the pool
	                    instream.close();
	                }
	                
	                // Only a read body ends the loop early; the retry warning below is logged
	                // after every other attempt.
	                break;
	            }
            }
            catch (Exception e)
            {
            	// A certificate failure goes to native code via the GL thread, and the attempt is
            	// still retried like any other error.
            	if (e instanceof SSLPeerUnverifiedException)
            	{
            		Log.w(TAG, "Error: SSLPeerUnverifiedException");
            		
            		callbackOnSSLPeerUnverifiedExceptionGLThread();
            	}
            	else
                {
            		LogFile.sharedInstance().log(e.getMessage());
                }
            	
                System.out.println();
            }
            
            Log.w(TAG, "Error: retrying request.");
        }
        
        // These checks see only the body text, so they work only when the server's error page
        // contains the literal "HTTP Status NNN" string.
        if (p_task != null)
        {
            if (v_json.isEmpty())
            {
                p_task.onServerError();
            }
            else if (!v_json.isEmpty())
            {
                // Checked before 404/500, so a 412 body never reaches onServerError.
                if (v_json.contains("HTTP Status 412"))
                {
                    callbackOnBSVersionInvalidGLThread();
                }
                else if (v_json.contains("HTTP Status 404") || v_json.contains("HTTP Status 500"))
                {
                    p_task.onServerError();
                }
            }
        }

        return v_json;
    }
    
    /**
     * Posts the native callback onto the main activity's GL thread instead of calling it from the
     * network thread.
     */
    private static void callbackOnSSLPeerUnverifiedExceptionGLThread()
	{
    	LBHelper.getMainActivity().runOnGLThread(new Runnable()
    	{
			@Override
			public void run()
			{
				callbackOnSSLPeerUnverifiedException();
			}
    	});
	}
    
    private static void callbackOnBSVersionInvalidGLThread()
	{
    	LBHelper.getMainActivity().runOnGLThread(new Runnable()
    	{
			@Override
			public void run()
			{
				callbackOnBSVersionInvalid();
			}
    	});
	}
    
    /**
     * Returns true unconditionally; no request is made.
     */
    public static boolean isServerAlive()
    {
        
        return true;
    }

    /**
     * Reads the stream in 1024-byte chunks into memory and decodes the bytes with the platform's
     * default charset.
     */
    private static String toString(InputStream p_inputStream) throws IOException
    {
        byte[] bytes = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read;
        
        // Stops on -1 (end of stream) and also on a read of 0 bytes.
        while ((read = p_inputStream.read(bytes)) > 0)
        {
            baos.write(bytes, 0, read);
        }
        
        return new String(baos.toByteArray());
    }

    
    
    /**
     * On a cache miss, runs p_taskToBeExecuted with p_args and blocks on get() for its result; any
     * execution failure becomes a failure response. On a hit, it returns the cached array wrapped
     * as a success response under p_dtoListName and starts a background version check.
     */
    protected static JSONObject scanTableFromDB(String p_tableName, String p_dtoListName,
            AsyncTask<String, Void, JSONObject> p_taskToBeExecuted, String... p_args)
    {
        JSONArray v_scannedTable = DBCache.sharedInstance().getScanResponseFromCache(p_tableName);

        JSONObject v_result = null;
        
        if (v_scannedTable == null)
        {
            Log.d(TAG, "Table " + p_tableName + " not found on cache.");
            
            try
            {
            	// get() waits for doInBackground to finish, so this call blocks the caller's
            	// thread for the whole request including retries.
            	v_result = p_taskToBeExecuted.execute(p_args).get();
            }
            catch (Exception e)
            {
                Log.d(TAG, "Failed to scan table " + p_tableName + " from database.");
                v_result = JSONUtils.createResponseJSON("","", false);
            }
        }
        else
        {
            Log.d(TAG, "Table " + p_tableName + " found on cache.");
            
            // The cached copy is returned now; the refresh only rewrites the cache for later
            // calls.
            updateCachedTable(p_tableName, p_args);
            v_result = JSONUtils.createResponseJSON(v_scannedTable.toString(), p_dtoListName, true);
        }
        
        return v_result;
	}
    
    /**
     * Hash-key-only lookup: the empty range-key name makes the task run with the hash key alone.
     */
    protected static JSONObject getItemFromDB(String p_tableName, String p_hashKeyName, String p_hashKeyValue)
    {
        return WebServiceController.getItemFromDB(p_tableName, p_hashKeyName, p_hashKeyValue, "", "");
    }

    /**
     * Same cache-first pattern as scanTableFromDB for one item, choosing the task by table name. A
     * non-empty p_rangeKeyName sends both key values to the task, otherwise only the hash key.
     */
    protected static JSONObject getItemFromDB(String p_tableName, String p_hashKeyName, String p_hashKeyValue,
            String p_rangeKeyName, String p_rangeKeyValue)
    {
        JSONObject v_scannedItem = DBCache.sharedInstance().getGetResponseFromCache(p_tableName,
                p_hashKeyName, p_hashKeyValue, p_rangeKeyName, p_rangeKeyValue);
        
        JSONObject v_result = null;
        
        if (v_scannedItem == null)
        {
            Log.d(TAG, "Item from (" + p_hashKeyValue + "," + p_rangeKeyValue +
                    ") " + p_tableName + " not found on cache.");
            
            try
            {
                AsyncTask<String, Void, JSONObject> v_taskToBeExecuted = WebServiceController.getGetTaskToBeExecuted(p_tableName);
                
                if (!p_rangeKeyName.isEmpty())
                {
                    v_result = v_taskToBeExecuted.execute(p_hashKeyValue, p_rangeKeyValue).get();
                }
                else
                {
                    v_result = v_taskToBeExecuted.execute(p_hashKeyValue).get();
                }
            }
            catch (Exception e)
            {
                Log.d(TAG, "Failed to get item from table " + p_tableName + ".");
                v_result = JSONUtils.createResponseJSON("","", false);
            }
        }
        else
        {
            Log.d(TAG, "Item from " + p_tableName + " found on cache.");
            
            WebServiceController.updateCachedItem(p_tableName, p_hashKeyName, p_hashKeyValue,
                    p_rangeKeyName, p_rangeKeyValue);

            // Cached items are wrapped with an empty DTO list name, unlike scans.
            v_result = JSONUtils.createResponseJSON(v_scannedItem.toString(), "", true);
        }
        
        return v_result;
    }
    
    /**
     * Runs shouldUpdateScan on a new minimum-priority thread and, if it returns true, starts a
     * fresh scan task with the same arguments; that task's own caching logic stores the new
     * result.
     */
    private static void updateCachedTable(final String p_tableName, final String... p_args)
    {
        final Runnable v_task = new Runnable() 
        {
            @Override
            public void run()
            {
                // Lowers the thread's Linux scheduling priority as well as the Java priority set
                // below, because both requests in shouldUpdateScan run synchronously on this
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                boolean v_shouldUpdate = shouldUpdateScan(p_tableName);

                if (v_shouldUpdate == true)
                {
                    Log.d(TAG, "Updating cached " + p_tableName);
                    
                    WebServiceDBTask v_task = getScanTaskToBeExecuted(p_tableName);
                    
                    v_task.execute(p_args);
                }
            }
        };
        
        Thread v_thread = new Thread(v_task);
        v_thread.setPriority(Thread.MIN_PRIORITY);
        v_thread.start();
    }
    
    /**
     * Item counterpart of updateCachedTable: on a background thread, shouldUpdate compares cached
     * and server versions, and a new get task reruns the lookup when the cache is stale.
     */
    private static void updateCachedItem(final String p_tableName, final String p_hashKeyName, final String p_hashKeyValue,
            final String p_rangeKeyName, final String p_rangeKeyValue)
    {
        Runnable v_task = new Runnable()
        {
            @Override
            public void run()
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                boolean v_shouldUpdate = WebServiceController.shouldUpdate(
                        p_tableName, p_hashKeyName, p_hashKeyValue, p_rangeKeyName, p_rangeKeyValue);
                
                if (v_shouldUpdate == true)
                {
                    Log.d(TAG, "Updating cache " + p_tableName + "(" + p_hashKeyValue + "," + p_rangeKeyValue + ")");

                    if (p_rangeKeyName.isEmpty())
                    {
                        WebServiceController.getGetTaskToBeExecuted(p_tableName).execute(p_hashKeyValue);
                    }
                    else
                    {
                        WebServiceController.getGetTaskToBeExecuted(p_tableName).execute(p_hashKeyValue, p_rangeKeyValue);
                    }
                }
            }
        };
        
        Thread v_thread = new Thread(v_task);
        v_thread.setPriority(Thread.MIN_PRIORITY);
        v_thread.start();
    }

    /**
     * Returns the shared list; only p_init == true triggers a fetch when it is null, so false is
     * used to reread the list just loaded.
     */
    private static JSONArray getTableVersionList(boolean p_init)
    {
        if (m_tableVersionList == null)
        {
            if (p_init)
            {
                WebServiceController.initTableVersionListFromDB();
            }
        }
        
        return m_tableVersionList;
    }
    
    /**
     * Fetches the version list from the server and stores its extracted content; on any failure
     * the field stays null, so a later getTableVersionList(true) tries again.
     */
    private static void initTableVersionListFromDB()
    {
        if (m_tableVersionList == null)
        {
            JSONObject v_response = WebTableVersionController.getTableVersionList();
            
            try
            {
                m_tableVersionList = new JSONArray(
                		JSONUtils.extractContentFromResponse(v_response));
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to initialize table version list from database.");
            }
        }
    }
    
    /**
     * Returns true when the cached item is missing, the server version can't be read, the cached
     * item has no "version", or its version is lower. Example: cached "3" against server 5 gives
     * true; cached "5" against server 5 gives false.
     */
    public static boolean shouldUpdate(String p_tableName, String p_hashKeyName, String p_hashKeyValue,
            String p_rangeKeyName, String p_rangeKeyValue)
    {
        JSONObject v_item = DBCache.sharedInstance().getGetResponseFromCache(
                p_tableName, p_hashKeyName, p_hashKeyValue, p_rangeKeyName, p_rangeKeyValue);

        int v_itemVersion = getItemVersion(p_tableName, p_hashKeyValue, p_rangeKeyName, p_rangeKeyValue);
       
        boolean v_result;
        
        // -1 from getItemVersion means the server lookup or its parsing failed; refreshing is then
        // the default.
        if ((v_item == null) || (v_itemVersion == -1))
        {
            v_result = true;
        }
        else
        {
            // optString returns "-1" when the field is absent, which the comparison below treats
            // as stale.
            String v_versionValueString = v_item.optString("version", "-1");
            int v_versionValue = Integer.parseInt(v_versionValueString);

            v_result = ((v_versionValue == -1) || (v_versionValue < v_itemVersion));
        }
        
        return v_result;
    }

    /**
     * Asks the server for the item through a table-specific get task marked to bypass the cache,
     * waits for the result and parses its "version" field as an int. Any failure, including an
     * unknown table, returns -1.
     */
    private static int getItemVersion(String p_tableName, String p_hashKeyValue,
            String p_rangeKeyName, String p_rangeKeyValue)
    {
        int v_version = -1;
        
        try
        {
            WebServiceDBTask v_taskToBeExecuted = getGetTaskToBeExecuted(p_tableName);
            
            // Lets the lookup skip writing to the cache, so only the comparison in shouldUpdate
            // decides whether the cache is refreshed.
            v_taskToBeExecuted.setBypassCache(true);
            
            JSONObject v_response;
            
            if (!p_rangeKeyName.isEmpty())
            {
                v_response = v_taskToBeExecuted.execute(p_hashKeyValue, p_rangeKeyValue).get();
            }
            else
            {
                v_response = v_taskToBeExecuted.execute(p_hashKeyValue).get();
            }
            
            String v_versionString = "-1"; 
            
            try
            {
                String v_object = JSONUtils.extractContentFromResponse(v_response);
                JSONObject v_tableVersion = new JSONObject(v_object);
                v_versionString = v_tableVersion.getString("version");
                
                v_version = Integer.parseInt(v_versionString);
            }
            catch (Exception e)
            {
                // Fallback when extractContentFromResponse's output doesn't parse: reads the
                // "content" field directly as a JSON string and takes its version.
                v_versionString = v_response.optString("content");
                JSONObject v_tableVersion = new JSONObject(v_versionString);
                v_versionString = v_tableVersion.getString("version");
                v_version = Integer.parseInt(v_versionString);
            }
        }
        catch (Exception e)
        {
        }
        
        return v_version;
    }

    /**
     * Maps a table name to a new task instance each time, since an AsyncTask can be executed only
     * once. Unmatched names log an error and return null.
     */
    private static WebServiceDBTask getGetTaskToBeExecuted(String p_tableName)
    {
        WebServiceDBTask v_task;
        
        if (WebProductController.K_PRODUCT_RESOURCES_TABLE_NAME.equals(p_tableName))
        {
        	v_task = new WebProductController.GetProductResourcesTask();
        }
        else if (WebProductController.K_PRICE_TABLE_NAME.equals(p_tableName))
        {
        	v_task = new WebProductController.GetPriceTask();
        }
        else if (WebCampaignController.K_CAMPAIGN_DETAILS_TABLE_NAME.equals(p_tableName))
        {
        	v_task = new WebCampaignController.GetCampaignDetailsTask();
        }
        else
        {
        	Log.e(TAG, "Failed to find task to be executed for table " + p_tableName + ".");
        	v_task = null;
        }
        
        return v_task;
    }
    
    /**
     * Scan counterpart of getGetTaskToBeExecuted, covering the pack, subscription and campaign
     * list tables; unmatched names return null.
     */
    private static WebServiceDBTask getScanTaskToBeExecuted(String p_tableName)
    {
        WebServiceDBTask v_task;
        
        if (WebPackController.K_PACK_TABLE_NAME.equals(p_tableName))
        {
        	v_task = new WebPackController.GetPackListTask();
        }
        else if (WebSubscriptionController.K_SUBSCRIPTION_TABLE_NAME.equals(p_tableName))
        {
        	v_task = new WebSubscriptionController.GetSubscriptionListTask();
        }
        else if (WebCampaignController.K_CAMPAIGN_TABLE_NAME.equals(p_tableName))
        {
        	v_task = new WebCampaignController.GetCampaignListTask();
        }
        else
        {
        	Log.e(TAG, "Failed to find task to be executed for table " + p_tableName + ".");
        	v_task = null;
        }
        
        return v_task;
    }
    
    /**
     * Compares the version list saved at the last scan with one freshly fetched from the server.
     * The result defaults to true and becomes false only when both lists exist and have equal
     * length, and no entry pair at the same index naming p_tableName has a lower cached version.
     */
    private static boolean shouldUpdateScan(String p_tableName)
    {
        JSONArray v_cachedTableVersionList = DBCache.sharedInstance().getScanResponseFromCache(
                WebTableVersionController.K_TABLE_VERSION_TABLE_NAME);

        // The server's versions are read again, or the list cached with the last scan would always match.
        m_tableVersionList = null;

        boolean v_result = true;
        
        // The true argument fetches the list from the server; the later calls pass false to reuse
        // it.
        if ((v_cachedTableVersionList != null) && (getTableVersionList(true) != null))
        {
            // Lists of different lengths skip the comparison, so the result stays true. Entries
            // are paired by index, not by table name.
            if (v_cachedTableVersionList.length() == getTableVersionList(false).length())
            {
                try
                {
                    v_result = false;

                    for (int i = 0; i < v_cachedTableVersionList.length(); i++)
                    {
	                    JSONObject v_cachedItem = v_cachedTableVersionList.getJSONObject(i);
	                    JSONObject v_actualItem = getTableVersionList(false).getJSONObject(i);
	                    
	                    String v_cachedTableNameAttr = v_cachedItem.optString(WebTableVersionController.K_TABLE_NAME_COLUMN);
	                    String v_actualTableNameAttr = v_actualItem.optString(WebTableVersionController.K_TABLE_NAME_COLUMN);
	                    
	                    if (!v_cachedTableNameAttr.isEmpty() && !v_actualTableNameAttr.isEmpty())
	                    {
	                        // Example: cached {tableName: p_tableName, version: "2"} against
	                        // server {tableName: p_tableName, version: "3"} at the same index
	                        // gives true.
	                        if (v_cachedTableNameAttr.equals(p_tableName) && (v_actualTableNameAttr.equals(p_tableName)))
	                        {
	                            int v_cachedTableVersionAttr = Integer.parseInt(v_cachedItem.optString(WebTableVersionController.K_VERSION_COLUMN));
	                            int v_actualTableVersionAttr = Integer.parseInt(v_actualItem.optString(WebTableVersionController.K_VERSION_COLUMN));
	
	                            if (v_cachedTableVersionAttr < v_actualTableVersionAttr)
	                            {
	                                v_result = true;
	                                
	                                break;
	                            }
	                        }
	                    }
                    }
                }
                catch (Exception e)
                {
                    // A non-numeric version or malformed entry forces an update.
                    v_result = true;
                }
            }
        }
        
        return v_result;
    }
    
    /**
     * Stores the scan content under p_tableName and then the current table version list under the
     * TableVersion table name, so the next shouldUpdateScan compares against versions taken at
     * this point.
     */
    protected static void cacheScannedTable(JSONObject p_scannedTable, String p_tableName)
    {
        DBCache.sharedInstance().cacheScanResponse(JSONUtils.extractContentFromResponse(p_scannedTable), p_tableName);

        // Fetches the list if none is loaded yet; if that fails, only the table content is cached
        // and an error is logged.
        JSONArray v_tableVersionList = WebServiceController.getTableVersionList(true);

        if (v_tableVersionList != null)
        {
            DBCache.sharedInstance().cacheScanResponse(
                    v_tableVersionList.toString(),
                    WebTableVersionController.K_TABLE_VERSION_TABLE_NAME);            
        }
        else
        {
            Log.e(TAG, "v_tableVersionList == null");
        }
    }
}
