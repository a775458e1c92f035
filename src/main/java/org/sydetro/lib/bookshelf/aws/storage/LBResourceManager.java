package org.sydetro.lib.bookshelf.aws.storage;

import android.content.Context;

/**
 * Forwards download and folder listing requests to the S3 client.
 */
public class LBResourceManager {
	
	// Instance of the singleton pattern
	private static LBResourceManager g_instance;
	private Context m_context;
	
	// Reference to the S3 client, from which a download request is initiated.
	private S3Client m_s3Client;
	
	private LBResourceManager()
	{
		// Taking the S3Client singleton here creates it, along with its credentials and bucket
		// configuration, the first time this manager is requested.
		m_s3Client = S3Client.sharedInstance();
	}
	
	public static LBResourceManager sharedInstance()
	{
		if (g_instance == null)
		{
			g_instance = new LBResourceManager();
		}
		
		return g_instance;
	}	
	
	/**
	 * The caller's p_inQueue is not used. Every request is added to the S3Client queue, which runs
	 * downloads one at a time.
	 */
	public void downloadContent(String p_s3FilePath, String p_destFilePath, boolean p_inQueue, String p_id, boolean p_isUpdate, float p_downloadPart, int p_downloadParts, int p_resourceVersion)
	{
		if (m_s3Client != null)
		{
			// Downloads always go through the queue, regardless of p_inQueue
			boolean v_inQueue = true;
			
			// Create the request delegate (which contains the request, dtoProgress, etc.)
			final S3RequestDelegate v_request = S3RequestDelegate.createRequestDelegate(p_s3FilePath, p_destFilePath, v_inQueue, p_id, p_isUpdate, p_downloadPart, p_downloadParts, p_resourceVersion);
			
			if (v_inQueue == false)
			{
				m_s3Client.downloadContentNoQueue(v_request);
			}
			else
			{
				m_s3Client.downloadContent(v_request);
			}
		}
	}
	
	public void listFilesInFolderAsync(String p_requestId, String p_s3Folder)
	{
		if (m_s3Client != null)
		{
			m_s3Client.listFilesInFolderAsync(p_requestId, p_s3Folder);
		}
	}

	
	/**
	 * This context is separate from S3Client's. S3Client.setContext must be called before
	 * downloads, because S3Client builds local file paths from its own context.
	 */
	public void setContext(Context p_context)
	{
		m_context = p_context;
	}
	
	public Context getContext()
	{
		return m_context;
	}
	
	public boolean isWaitingInQueueForDownload(String p_id)
	{
		if(m_s3Client == null)
			return false;
		// Returns false when there is no S3 client.
		return m_s3Client.getIsWaitingInQueueForDownload(p_id);
	}
	
	
	
}
