/*
 * Singleton that lists and downloads objects from one configured S3 bucket and reports results to
 * native code. Queued downloads run one at a time from an S3RequestQueue. downloadContent enqueues
 * a request and starts it only if the queue was empty. startNextRequest takes the head, skips it
 * if the local file already exists, and otherwise hands it to the TransferManager with the
 * delegate as progress listener. callbackStartNextRequest removes the head and moves on. Folder
 * listing runs as an AsyncTask posted to the main looper, pages through all matching keys, and
 * delivers name, size and ETag records to JNI on the GL thread.
 */
package org.sydetro.lib.bookshelf.aws.storage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.sydetro.lib.LBHelper;
import org.sydetro.lib.bookshelf.aws.AWSClientBase;
import org.sydetro.lib.bookshelf.network.IConnectionHandler;
import org.sydetro.lib.jni.LBDownloadControllerJni;
import org.sydetro.lib.jni.LBResourceManagerJni;
import org.sydetro.lib.util.aws.db.LBConfigurationHandler;
import org.sydetro.lib.util.log.LogFile;

// Responsible for handling file download requests
public class S3Client extends AWSClientBase implements IConnectionHandler {
	
	private static final String TAG = "LBResourceManager.S3Client";
	
	private static S3Client g_instance;
	
	// Number of retries for one file which fails download
	private static final int K_NUMBER_OF_RETRIES = Integer.MAX_VALUE;
	
	// Reference to the Amazon-Client
	private AmazonS3Client m_amazonS3Client;
	
	/**
	 * The head of this queue is the request currently being downloaded; the others wait behind it.
	 */
	private S3RequestQueue m_requestQueue;
	
	/**
	 * Null until setContext is called. Both download paths build local file paths from it, so it
	 * must be set first.
	 */
	private Context m_context;
	
	// TransferManager from AWS to handle download requests
	private TransferManager m_transferManager;
	
	// The name of the bucket in which to track the requested files
	private String m_bucket;
	
	private S3Client()
	{
		initS3Client();	
	}
	
	/**
	 * Every request targets the bucket read from configuration at startup.
	 */
	public GetObjectRequest createRequest(String p_s3FilePath)
	{
		Log.d(TAG, "createRequest");
		return new GetObjectRequest(m_bucket, p_s3FilePath);
	}
	
	// Initializes the AWS SDK, sets up the configuration and creates the request queue
	private void initS3Client()
	{
		AWSCredentials v_credentials = new BasicAWSCredentials(getAccessKey(), getSecretKey());
		ClientConfiguration v_config = new ClientConfiguration();
		// Uses the default retry condition and backoff with Integer.MAX_VALUE as the maximum error
		// retries, so the SDK keeps retrying failed requests instead of giving up. The false
		// argument makes the client configuration's own max-retry setting be ignored.
		v_config.setRetryPolicy(new RetryPolicy(PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION,
                PredefinedRetryPolicies.DEFAULT_BACKOFF_STRATEGY, K_NUMBER_OF_RETRIES, false));		
		
		m_amazonS3Client = new AmazonS3Client(v_credentials, v_config);
		// Without the setting the default AWS endpoint is kept.
		String v_endpoint = LBConfigurationHandler.sharedInstance().getProperty(LBConfigurationHandler.PropertieFile.AWS_CONFIGURATIONS, "s3Endpoint");
		if (v_endpoint != null) m_amazonS3Client.setEndpoint(v_endpoint);
		// The TransferManager is built on this client, so downloads share its endpoint and retry
		// policy.
		m_transferManager = new TransferManager(m_amazonS3Client);
		m_requestQueue = new S3RequestQueue();
		m_bucket =  LBConfigurationHandler.sharedInstance().getProperty(LBConfigurationHandler.PropertieFile.AWS_CONFIGURATIONS, "bucket");
	}	
	
	public static S3Client sharedInstance()
	{
		if (g_instance == null)
		{
			g_instance = new S3Client();
		}
		
		return g_instance;
	}
	
	public Context getContext()
	{
		return m_context;
	}	
	
	public String getMimeType(String p_downloadFile)
	{
		// Makes a blocking metadata request to S3 for the object's content type.
		return m_amazonS3Client.getObjectMetadata(m_bucket, p_downloadFile).getContentType();
	}

	/**
	 * Removes the head of the queue before starting the next request. Without the removal,
	 * startNextRequest would pick up the same head again.
	 */
	public void callbackStartNextRequest() {
		m_requestQueue.removeCurrentRequest();
		startNextRequest();
	}
	
	public void setContext(Context p_context)
	{
		m_context = p_context;
	}
	
	/**
	 * Package-private so the static listing task can reach it through sharedInstance().
	 */
	ObjectListing listObjects(String p_bucket, String p_folderPath)
	{
		return m_amazonS3Client.listObjects(p_bucket, p_folderPath);
	}
	
	ObjectMetadata getMetadata(String p_bucket, String p_key)
	{
		return m_amazonS3Client.getObjectMetadata(p_bucket, p_key);
	}
	
	/**
	 * Inner, non-static class, so each instance needs an S3Client. The static task therefore
	 * creates instances through getS3ObjectMetadataStruct.
	 */
	public class S3ObjectMetadataStruct
	{
		public final String m_name;
		public final long m_size;
		public final String m_etag;
		
		public S3ObjectMetadataStruct(String p_name, long p_size, String p_etag)
		{
			m_name = p_name;
			m_size = p_size;
			m_etag = p_etag;
		}
	}
	
	S3ObjectMetadataStruct getS3ObjectMetadataStruct(String p_name, long p_size, String p_etag)
	{
		return new S3ObjectMetadataStruct(p_name, p_size, p_etag);
	}
	
	/**
	 * Tied to the main looper, so listing tasks are created and executed from the main thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * The JNI callback runs on the GL thread, not on the background thread where listing finished.
	 */
	private static void callbackOnDownloadListSuccessfullyRequested(final String p_requestId, final String p_folderPath, final S3ObjectMetadataStruct[] p_downloadList)
	{
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				String v_requestId = new String(p_requestId);
				String v_folderPath = new String(p_folderPath);
				
				LBResourceManagerJni.callbackOnDownloadListSuccessfullyRequested(v_requestId, v_folderPath, p_downloadList);								
			}
		});
		
	}
	
	private static void callbackOnDownloadListError(final String p_requestId)
	{
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				LBResourceManagerJni.callbackOnDownloadListError(p_requestId);								
			}
		});
		
	}	
	
	private static class ListFilesInFolderTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Reads the "md5" entry of the object's user metadata with a separate request; returns
		 * null if the metadata or the entry is missing.
		 */
		private String getMD5FromMetadata(String p_bucket, String p_key)
		{
			ObjectMetadata v_metadata =  S3Client.sharedInstance().getMetadata(p_bucket, p_key);
	        String v_md5 = null;
	        
	        if (v_metadata != null)
	        {
		        v_metadata.getUserMetadata();
		        v_md5 = v_metadata.getUserMetaDataOf("md5");
	        }
	        
	        return v_md5;
		}
		
		@Override
		protected Void doInBackground(final String... params) {
			
			try
			{					
				// The folder path is used as a key prefix. A listing holds one page of keys; the
				// next pages are asked for while it is truncated.
				ObjectListing v_objectListing = S3Client.sharedInstance().listObjects(params[0], params[2]);				
				
				// Copied into a fresh list so later pages can be appended to it.
				List<S3ObjectSummary> v_list = new ArrayList<S3ObjectSummary>(v_objectListing.getObjectSummaries());
				while (v_objectListing.isTruncated())
				{
					v_objectListing = S3Client.sharedInstance().m_amazonS3Client.listNextBatchOfObjects(v_objectListing);
					v_list.addAll(v_objectListing.getObjectSummaries());
				}
				List<S3ObjectMetadataStruct> v_listArr = new ArrayList<S3Client.S3ObjectMetadataStruct>();
				
				for (S3ObjectSummary v_object : v_list)
				{
					String v_key = v_object.getKey();
					long v_sizeInBytes = v_object.getSize();
					String v_etag = v_object.getETag();

					if (v_key.contains(".obb"))
					{
						// A multipart ETag contains "-" and is not the object's MD5. For .obb keys
						// the md5 user metadata replaces it, or "" when that entry is absent or
						// empty.
						if (v_etag.contains("-")) // multipart case
						{
							// we have to use MD5 from metadata in this case
							String v_md5 = getMD5FromMetadata(params[0], v_key);
							if (v_md5 == null || v_md5.isEmpty())
							{
								v_etag = ""; // obtaining MD5 is not critical
							}
							else
							{
								v_etag = v_md5;
							}
						}
					}

					// Keys ending in '/' are folder markers and are skipped. For example, "books/"
					// is dropped and "books/a.obb" is kept.
					if (v_key.charAt(v_key.length() - 1) != '/')
					{
						// not a folder, add it
						S3ObjectMetadataStruct v_struct = S3Client.sharedInstance().getS3ObjectMetadataStruct(v_key, v_sizeInBytes, v_etag);
						v_listArr.add(v_struct);
					}
				}
				
				S3ObjectMetadataStruct[] v_ret = v_listArr.toArray(new S3ObjectMetadataStruct[0]);
				S3Client.callbackOnDownloadListSuccessfullyRequested(params[1], params[2], v_ret);
			}
			catch (Exception ex)
			{
				// Any failure during listing, paging or metadata lookup sends only the error
				// callback for this request id; no partial list is delivered.
				LogFile.sharedInstance().log(ex.getMessage());
				Log.e(TAG, "Unable to list files in folder: " + params[2]);
				S3Client.callbackOnDownloadListError(params[1]);
			}
			
	        return null;
	    }
	}
	
	public void listFilesInFolderAsync(final String p_requestId, final String p_folderPath)
	{
		// An empty folder path returns here with neither a success callback nor an error callback.
		if (p_folderPath.isEmpty())
		{
			Log.e(TAG, "Tried to list empty folder, returning empty array.");
			return;
		}
		
		handler.post(new Runnable() {
			
			@Override
			public void run() 
			{
				new ListFilesInFolderTask().execute(m_bucket, p_requestId, p_folderPath);
			}
		});		
	}	
	
	
	private static class StartDownloadTask
		extends AsyncTask<DownloadParam, Void, Download>
	{
		@Override
		protected Download doInBackground(DownloadParam ...p_param)
		{
			Download v_ret = null;
			try {
				Log.d(TAG, "doInBackground StartDownloadTask");
				v_ret = p_param[0].m_transferManager.download(p_param[0].m_request, p_param[0].m_file);
			}
			catch(Exception ex)
			{
				LogFile.sharedInstance().log(ex.getMessage());
			}
			return v_ret;
		}		
	}
	
	private class DownloadParam
	{
		public final TransferManager m_transferManager;
		public final GetObjectRequest m_request;
		public final File m_file;
		
		public DownloadParam(TransferManager p_transferManager, GetObjectRequest p_request, File p_file)
		{
			m_transferManager = p_transferManager;
			m_request = p_request;
			m_file = p_file;
		}
	}
	
	// Does not really use the queue -> direct start of the request
	public void downloadContentNoQueue(final S3RequestDelegate p_request)
	{
		// Builds the local path from the S3 key (getDownloadFile), whereas the queued path uses
		// the destination path. If the file already exists, nothing happens.
		File v_file = new File(m_context.getApplicationInfo().dataDir + "/" + p_request.getDTOProgress().getDownloadFile());
		if( v_file.exists() == false)
		{
			try
			{						
				startDownload(p_request, v_file, false);
			}
			catch(Exception ex)
			{
				LogFile.sharedInstance().log(ex.getMessage());
				Log.e(TAG, "File not found on server: " + p_request.getDTOProgress().getDownloadFile(), ex);
			}
						
		}
	}
	
	public void downloadContent(final S3RequestDelegate p_requestDelegate)
	{	
		Log.d(TAG, "downloadContent");
		// Add it to the queue
		m_requestQueue.addRequestToQueue(p_requestDelegate);
		// Only .obb keys notify native code that they are waiting in the queue.
		if(p_requestDelegate.getRequest().getKey().contains(".obb"))
		{
			// Emit to the C++ side that a file was added to the queue
			LBDownloadControllerJni.emitDownloadWaitingInQueueToStart(p_requestDelegate.getDTOProgress());
		}
		
		// If it is the first in the queue, start it
		if (m_requestQueue.count() == 1)
		{
			// A count of 1 means the queue was empty before this add, so nothing is running yet.
			// Otherwise this request waits until the head is removed and startNextRequest runs.
			startNextRequest();
		}
	}
	
	// Starts the first request in the queue
	public void startNextRequest()
	{
		Log.d(TAG, "startNextRequest");
		
		// Null when the queue is empty, which ends the chain of starts.
		final S3RequestDelegate v_requestDelegate = m_requestQueue.getFirstRequestDelegate();
		
		if(v_requestDelegate != null)		
		{
			GetObjectRequest v_request = v_requestDelegate.getRequest();
			
			// The local file is the app data directory plus the destination path. If that file
			// exists, nothing is started: the request leaves the queue and the next one starts.
			File v_file = new File(m_context.getApplicationInfo().dataDir + "/" + v_requestDelegate.getDestFilePath());
	
			if( v_file.exists() == false)
			{
				try
				{			
					// Only the start is synchronous. On exception, the head is dropped and the
					// next request is tried through a recursive call.
					startDownload(v_requestDelegate, v_file, true);
				}
				catch(Exception ex)
				{
					LogFile.sharedInstance().log(ex.getMessage());
					Log.e(TAG, "Failed to download file: " + v_request.getKey());
					Log.e(TAG, "Exception of type: " + ex.getClass().getName());  
					
					// remove from queue and start next request
					m_requestQueue.removeCurrentRequest();
					startNextRequest();
				}			
			}
			else
			{
				// The file is already present, so the request leaves the queue and the next one
				// starts without downloading.
				callbackStartNextRequest();
			}
		}
	}
	
	// Starts a specific request
	private void startDownload(S3RequestDelegate p_requestDelegate, File v_file, boolean p_inQueue) 
			throws InterruptedException, ExecutionException {
		Log.d(TAG, "startDownload");
		GetObjectRequest v_request = p_requestDelegate.getRequest();
		String v_fileName = v_request.getKey();
		// TransferManager returns a Download handle at once while the transfer continues in the
		// background.
		Download v_download = m_transferManager.download(v_request, v_file);
		if(v_download == null)
		{
			// the download could not be started because the file does not exist
			Log.w(TAG, "File " + v_fileName + " not found on server.");
			// remove from queue and start next request
			m_requestQueue.removeCurrentRequest();
			startNextRequest();
			return;
		}
		
		// The delegate keeps the handle and, once registered as listener, receives this download's
		// progress events.
		p_requestDelegate.setDownload(v_download);
		
		// Add the delegate as a progress-listener
		v_download.addProgressListener(p_requestDelegate);
		
		Log.d(TAG, "Download started: " + v_fileName + " inQueue=" + p_inQueue);
	}
	
	@Override
	public void handleConnectionChanged(boolean p_connected) 
	{
		Log.d(TAG, "handleConnectionChanged");
		// Connectivity changes go straight to the queue, which holds the connection state.
		m_requestQueue.setInternetConnectivity(p_connected);									
	}
	
	public boolean getIsWaitingInQueueForDownload(String p_id)
	{
	// Returns false when no queue exists.
	if(m_requestQueue == null)
		return false;
	return m_requestQueue.getIsWaitingInQueueForDownload(p_id);
	}
}
