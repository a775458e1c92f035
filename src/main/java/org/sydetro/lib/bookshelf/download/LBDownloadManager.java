/*
 * Downloads files from an S3 bucket through the Android DownloadManager and reports each
 * download's lifecycle to native code through LBDownloadControllerJni, or to LBUpdateManager when
 * the dto is marked as an update. downloadContent builds a DTOProgress (fetching the ETag from S3
 * if none was given), signs a one-hour GET URL, and enqueues it into the app's external downloads
 * folder. A recursive file observer on that folder turns file events into start, progress and
 * connectivity events. The completion broadcast copies the finished file into the app data
 * directory and checks its MD5 against the ETag; .obb files are also unzipped on a worker thread.
 * Failed attempts are reported and retried up to K_MAX_RETRIES times, and finish events are
 * buffered while the app is in the background.
 */
package org.sydetro.lib.bookshelf.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.sydetro.lib.LBActivity;
import org.sydetro.lib.bookshelf.aws.AWSClientBase;
import org.sydetro.lib.bookshelf.aws.dto.DTOProgress;
import org.sydetro.lib.jni.LBDownloadControllerJni;
import org.sydetro.lib.util.aws.db.LBConfigurationHandler;
import org.sydetro.lib.util.file.LBFileUtil;
import org.sydetro.lib.util.file.RecursiveFileObserver;
import org.sydetro.lib.util.file.ZipExtractor;
import org.sydetro.lib.util.log.LogFile;

/** Download management class built on the Android DownloadManager
 *  
 * 1) Recuperare l'istanza con getInstance
 * 2) Chiamare il metodo init
 * 3) Chiamare il metodo downloadContent
 */
public class LBDownloadManager
{

    private final static String TAG = LBDownloadManager.class.getSimpleName();
    /** Instanza singleton */
    private static LBDownloadManager s_instance;

    /** Message id for flush buffer */
    private static final int MSG_FLUSH_BUFFER = 1;

    /** Retries of a failed download before it is given up */
    private static final int K_MAX_RETRIES = 3;
    
    /** Download manager */
    private DownloadManager m_dlManager;

    /** Host activity */
    private LBActivity m_context;

    /** Download folder */
    private File m_downloadFolder;

    /** Observer for progress tracking */
    private ProgressTracker m_progressTracker;
    
    /** Receiver for download completion */
    private BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        // Shadows the outer TAG, so log lines written by the receiver carry their own tag.
        private final static String TAG = "LBDownloadManager.receiver";
        @Override
        public void onReceive(Context p_context, Intent p_intent)
        {
            String v_action = p_intent.getAction();
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(v_action))
            {
                // If the extra is missing, the id defaults to 0. The id is then checked against
                // m_idList, so completions of downloads not enqueued by this manager are ignored.
                long v_downloadId = p_intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                
                if(m_idList.contains(v_downloadId))
                {
                    DownloadManager.Query v_query = new DownloadManager.Query();
                    v_query.setFilterById(v_downloadId);
                    // Re-reads the row from DownloadManager, because the broadcast carries only
                    // the id and not the final status.
                    Cursor v_cursor = m_dlManager.query(v_query);
                    try
                    {
                        // moveToFirst is false when the id is no longer registered, for example
                        // after removeRequest. In that case nothing is emitted.
                        if (v_cursor.moveToFirst()) 
                        {
                            int v_columnStatus = v_cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // Only the SUCCESSFUL and FAILED states lead to action. Paused,
                            // pending and running are only logged.
                            switch (v_cursor.getInt(v_columnStatus)) 
                            {
                                case DownloadManager.STATUS_PAUSED: 
                                    Log.e(TAG, String.format("Status %d: paused.", v_downloadId));
                                    break;
                                case DownloadManager.STATUS_PENDING: 
                                    Log.e(TAG, String.format("Status %d: pending.", v_downloadId));
                                    break;
                                case DownloadManager.STATUS_RUNNING: 
                                    Log.e(TAG, String.format("Status %d: running.", v_downloadId));
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL: 
                                    // COLUMN_LOCAL_URI is a file URI. emitFinished turns it back
                                    // into a File, and the last path segment is used only for
                                    // logging (for example "a.zip" from
                                    // ".../Download/books/a.zip").
                                    String v_localUri = v_cursor.getString(v_cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    String v_lastPathSegment = Uri.parse(v_localUri).getLastPathSegment();
                                    Log.i(TAG, String.format("Download %d finished: %s", v_downloadId, v_lastPathSegment));
                                    emitFinished(v_downloadId, v_lastPathSegment, v_localUri);
                                    break;
                                case DownloadManager.STATUS_FAILED: 
                                    // COLUMN_REASON holds either a DownloadManager error constant
                                    // or an HTTP status code. getFailReasonText turns it into text
                                    // for the log file.
                                    int v_reasonCode = v_cursor.getInt(v_cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                    String v_reasonStr = getFailReasonText(v_reasonCode);
                                    logError(String.format("Download %d failed. Reason %d: %s", v_downloadId, v_reasonCode, v_reasonStr));
                                    emitFailed(v_downloadId);
                                    break;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // Any exception during handling is logged and swallowed, so one bad row
                        // cannot break the receiver. The cursor is still closed in finally.
                        Log.e(TAG, "Exception on onReceive method:", e);
                    }
                    finally
                    {
                        v_cursor.close();
                    }
                }
            }
        }
    };
    /** Id list */
    private List<Long> m_idList = new ArrayList<Long>();
    /** DTO resources map */
    private Map<Long, DTOProgress> m_dtoMap = new HashMap<Long, DTOProgress>();
    /** Finish buffer */
    private Queue<DTOProgress> m_finishBuffer= new ConcurrentLinkedQueue<DTOProgress>();
    /** Paused downloads*/
    private Set<Long> m_pausedDownloads = new HashSet<Long>();

    /** True if the app is in the foreground, otherwise false */
    private boolean m_appIsOnForeground;
    /** True if the orphan downloads have to be removed on init */
    private boolean m_disposeOfOrphanDownloads;
    /** AmazonS3Client */
    private AmazonS3Client m_amazonS3Client;
    /** Bucket */
    private String m_bucket;
    /** Last emitted connectivity state.*/
    private EConnectivity m_lastConnectivity;
    /** Downloads in progress */
    private List<String> m_downloadList;
    
    /** Handler that flushes the finish buffer */
    private DownloadHandler m_handler;


    /** Costruttore privato
     * 
     */
    private LBDownloadManager()
    {
        // Initial state: the app is assumed to be in the foreground, orphan cleanup is on by
        // default, and no connectivity state has been emitted yet.
        m_downloadList = new ArrayList<String>();
        // DownloadHandler calls Handler's no-argument constructor, so it binds to the Looper of
        // the thread that first calls getInstance. Flush messages are handled on that thread.
        m_handler = new DownloadHandler(LBDownloadManager.this);
        m_appIsOnForeground = true;
        m_disposeOfOrphanDownloads = true;
        m_lastConnectivity = EConnectivity.UNKNOWN;

        // The S3 client is built from the access and secret keys that AWSClientBase exposes.
        AWSCredentials v_credentials = new BasicAWSCredentials(AWSClientBase.getAccessKey(), AWSClientBase.getSecretKey());
        ClientConfiguration v_config = new ClientConfiguration();
        m_amazonS3Client = new AmazonS3Client(v_credentials, v_config);
        // The endpoint is overridden only when the AWS configuration sets "s3Endpoint". Otherwise
        // the client's default endpoint is kept.
        String v_endpoint = LBConfigurationHandler.sharedInstance().getProperty(LBConfigurationHandler.PropertieFile.AWS_CONFIGURATIONS, "s3Endpoint");
        if (v_endpoint != null)
        {
            m_amazonS3Client.setEndpoint(v_endpoint);
        }
        
        // The bucket name is used both to sign download URLs and to read object metadata for
        // ETags.
        m_bucket = LBConfigurationHandler.sharedInstance().getProperty(LBConfigurationHandler.PropertieFile.AWS_CONFIGURATIONS, "bucket");
    }

    /** Metodo per recuperare l'istanza di LBDownloadManager se istanziato altrimenti la crea
     * @return LBDownloadManager istanza
     */
    public static LBDownloadManager getInstance()
    { 
        // Creates the instance on the first call and returns that same instance afterwards. The
        // constructor already builds the S3 client, but the download service and folder wait for
        // init.
        if(s_instance == null)
        {
            s_instance = new LBDownloadManager();
        }
        return s_instance;
    }
    
    /**
     * Metodo di inizializzazione
     */
    public void init(Context p_context)
    {
        // The context must be an LBActivity. The cast fails otherwise, and later code relies on it
        // for runOnUiThread and isFinishing.
        m_context = (LBActivity)p_context;
        // getExternalFilesDir can return null, for example when shared storage is unavailable. The
        // progress tracker is then not created.
        m_downloadFolder = m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (m_downloadFolder != null)
        {
            m_progressTracker = new ProgressTracker(m_downloadFolder.toString());
        }
        else
        {        
            Log.e(TAG, "Download folder is null.");
        }
        // m_dlManager is set only here, so init must run before any download, query or removal.
        m_dlManager = (DownloadManager) m_context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Cleanup runs before the receiver is registered and the tracker started. Stale downloads
        // and leftover files are removed before new ones are tracked.
        if (m_disposeOfOrphanDownloads)
        {
            removeOrphanDownloads();
        }        
        registerReceiver();

        startProgressTracker();
    }

    /** 
     * Metodo per download nuovo contenuto
     * @param p_s3FilePath path del file su S3
     * @param p_destFilePath path del file in locale
     * @param p_inQueue true se da accodare, altrimenti false
     * @param p_id id del download
     * @param p_isUpdate true se da scaricare e' un aggiornamento, false se contenuto normale
     * @param p_downloadPart part of the download
     * @param p_downloadParts number of parts of the download
     * @param p_resourceVersion the resourceVersion of the downloaded resource
     * @param p_etag Etag value for the file. If it is "" then we will try to obtain it from amazon
     */
    public void downloadContent(final String p_s3FilePath, final String p_destFilePath, final boolean p_inQueue, final String p_id,
            final boolean p_isUpdate, final float p_downloadPart, final int p_downloadParts, final int p_resourceVersion,
            final String p_etag)
    {
        // createDTO may make a blocking S3 metadata call on the calling thread when p_etag is
        // empty.
        DTOProgress v_dto = createDTO(p_s3FilePath, p_destFilePath, p_inQueue, p_id, p_isUpdate, p_downloadPart, p_downloadParts,
                p_resourceVersion, p_etag);
        downloadContent(v_dto);
    }

    /** 
     * Metodo per download nuovo contenuto
     * @param p_dto contenitore dati per il download
     */
    public void downloadContent(final DTOProgress p_dto)
    {
        // The duplicate check applies only to dtos whose start has not been emitted. A retry has
        // alreadyEmitedStart set and its path is still listed, so it passes through to re-enqueue.
        if(!p_dto.alreadyEmitedStart() && m_downloadList.contains(p_dto.getDownloadFile()))
        {
            Log.w(TAG, String.format("Already downloading file %s", p_dto.getDownloadFile()));
        }
        else
        {
            // Creates the parent directories of the target under the download folder and restarts
            // the observer, so that new directories are watched before DownloadManager starts
            // writing.
            createFolder(p_dto.getDestinationPath());

            // Returns null when signing the S3 URL throws. That case is handled in the else branch
            // below.
            DownloadManager.Request v_request = createRequest(p_dto.getDownloadFile(), p_dto.getDestinationPath());

            if (v_request != null)
            {
                // The id is registered in all three maps before returning. The completion
                // broadcast and file events arrive later and look the download up by this id.
                long v_identifier = m_dlManager.enqueue(v_request);

                m_idList.add(v_identifier);
                m_dtoMap.put(v_identifier, p_dto);
                // The tracker is keyed by the destination path relative to the download folder.
                // This matches the relative path that ProgressTracker.onEvent derives from each
                // event.
                m_progressTracker.addToMap(p_dto.getDestinationPath(), v_identifier);
                // a retry's file is in the list already
                if (!m_downloadList.contains(p_dto.getDownloadFile())) m_downloadList.add(p_dto.getDownloadFile());
                Log.i(TAG, String.format("Download %d enqueued: %s", v_identifier, p_dto.getDownloadFile()));

                // The "waiting in queue" event is sent only for .obb files, and only on the first
                // attempt.
                if(!p_dto.alreadyEmitedStart() && p_dto.getDownloadFile().contains(".obb"))
                {
                    doEmitWaitingInQueue(p_dto);
                }
            }
            else
            {
                // A request that could not be built is reported as failed but is not retried, and
                // its path is not added to m_downloadList.
                logError(String.format("Error downloading file: %s", p_dto.getDownloadFile()));
                doEmitFail(p_dto);
            }
        }
    }

    /** Method that retries the download
     * @param p_dto dto contenitore dati per il download
     */
    private void retry(final DTOProgress p_dto)
    {
        // Rebuilds a fresh dto from the failed one, with the same paths, ids and ETag. Because the
        // ETag is carried over, createDTO skips the S3 lookup unless the ETag was empty.
        DTOProgress v_newDto = createDTO(p_dto.getDownloadFile(), p_dto.getDestinationPath(), p_dto.isInQueue(),
                p_dto.getDownloadId(), p_dto.getIsUpdate(), p_dto.getDownloadPart(), p_dto.getDownloadParts(),
                p_dto.getResourceVersion(), p_dto.getETag());
        // the start has already been emitted for this download, so the retry must not emit it again
        v_newDto.setAlreadyEmitedStart(true);
        // Carries the attempt count forward. emitFailed stops retrying once it reaches
        // K_MAX_RETRIES.
        v_newDto.setRetries(p_dto.getRetries() + 1);
        downloadContent(v_newDto);
    }

    /** 
     * Metodo per creare il DownloadRequest
     * @param p_s3FilePath path del file su S3
     * @param p_destFilePath path del file in locale
     * @return DownloadRequest oggetto per richiedere il download di un contenuto
     */
    private DownloadManager.Request createRequest(String p_s3FilePath, String p_destFilePath)
    {
        DownloadManager.Request v_request = null;

        // Amazon
        try
        {
            // The expiry is the current time plus 1000 * 60 * 60 = 3,600,000 ms, i.e. one hour. A
            // download that starts after that would be refused by S3.
            java.util.Date expiration = new java.util.Date();
            long milliSeconds = expiration.getTime();
            milliSeconds += 1000 * 60 * 60; // Add 1 hour
            expiration.setTime(milliSeconds);

            // Signs a GET for this key in the configured bucket. The resulting URL carries the
            // credentials, so DownloadManager can fetch it without S3 headers.
            GeneratePresignedUrlRequest v_presignedRequest = new GeneratePresignedUrlRequest(m_bucket, p_s3FilePath);
            v_presignedRequest.setMethod(HttpMethod.GET); // Default.
            v_presignedRequest.setExpiration(expiration);

            URL v_url = m_amazonS3Client.generatePresignedUrl(v_presignedRequest);

            // The same relative path is used for the local file name under m_downloadFolder.
            v_request = factoryRequest(v_url, p_destFilePath);
        }
        catch (AmazonServiceException exception)
        {
            // AmazonServiceException is a subclass of AmazonClientException, so it must be caught
            // first. Swapping the two catch blocks would not compile.
            String v_errorMessage = "Error Message: " +    exception.getMessage();
            String v_statusCode = "HTTP  Code: " + exception.getStatusCode();
            String v_errorCode = "AWS Error Code:" +   exception.getErrorCode();
            String v_errorType = "Error Type:    " + exception.getErrorType();
            String v_requestId = "Request ID:    " + exception.getRequestId();

            logError("Caught an AmazonServiceException, which means your request made it "
                    + "to Amazon S3, but was rejected with an error response"
                    + " for some reason."
                    + v_errorMessage
                    + v_statusCode
                    + v_errorCode
                    + v_errorType
                    + v_requestId);
        }
        catch (AmazonClientException ace)
        {
            String v_errorMessage = "Error Message: " + ace.getMessage();

            // Client-side failures, such as no network, end up here. As in the service case, the
            // error is logged and the method returns null.
            logError("Caught an AmazonClientException, which means the client encountered "
                    + "an internal error while trying to "
                    + "communicate with S3, "
                    + "such as not being able to access the network."
                    + v_errorMessage);
        }

        // Null means the request could not be built. The caller emits a failure.
        return v_request;
    }

    /** 
     * Metodo per creare il path locale in cui scaricare il file
     * @param p_destFilePath path in cui scaricare il file
     */
    private void createFolder(final String p_destFilePath)
    {
        // Example: destination "books/42/a.zip" gives "<folder>/books/42/a.zip", and cutting at
        // the last "/" leaves "<folder>/books/42". A name with no slash cuts back to the download
        // folder itself.
        String v_strPath = m_downloadFolder.toString() + "/" + p_destFilePath;
        v_strPath = v_strPath.substring(0,v_strPath.lastIndexOf("/"));
        File v_localPath  = new File(v_strPath);
        // mkdirs returns false when the directory already exists. That result is ignored, since
        // only the directory's presence matters.
        v_localPath.mkdirs();

        // stop and start so the new folder is watched too
        m_progressTracker.forceStart();
    }

    /** Emits the start of a download, then progress changes of .obb downloads
     * @param p_id
     * @param p_path
     * @param p_bytesDownloaded
     * @param p_percentage
     * @param p_totalSize
     */
    private void emitProgress(final long p_id, final String p_path, final long p_bytesDownloaded, final long p_percentage, final long p_totalSize)
    {
        // A missed lookup means the download already finished or failed, or the event belongs to a
        // path the map no longer tracks.
        DTOProgress v_dto = m_dtoMap.get(p_id);
        if(v_dto == null)
        {
            Log.e(TAG, String.format("Failed to emit progress for id %d path %s", p_id, p_path));
        }
        else
        {
            // start event
            if (!v_dto.alreadyEmitedStart())
            {
                Log.i(TAG, String.format("Emitting start %d: %s", p_id, p_path));
                // avvenuto il primo progress
                v_dto.setDownloadSize(p_totalSize);
                v_dto.setDownloadProgress(p_bytesDownloaded);
                v_dto.setPercentage(p_percentage);
                v_dto.setAlreadyEmitedStart(true);
                doEmitStarted(v_dto);
            }
            else
            {
                // After the start, progress is emitted only for .obb downloads, and only when the
                // whole percentage changes. Example: 25 to 25 is skipped, 25 to 26 is emitted.
                if(v_dto.getDownloadFile().contains(".obb") && v_dto.getPercentage() != p_percentage)
                {
                    Log.v(TAG, String.format("Emitting progress(%d%%) for id %d: %s", p_percentage, p_id, p_path));
                    v_dto.setDownloadProgress(p_bytesDownloaded);
                    v_dto.setPercentage(p_percentage);
                    doEmitProgress(v_dto);
                }
            }
        }
    }

    /** Handles a successfully completed download
     * @param p_id
     * @param p_path
     * @param p_uri
     */
    private void emitFinished(final long p_id, final String p_path, final String p_uri)
    {
        // Handles SUCCESSFUL rows from the receiver. The dto is dropped from both maps first, so
        // later file events for this path are ignored.
        DTOProgress v_dto = m_dtoMap.get(p_id);
        if(v_dto == null)
        {
            Log.e(TAG, String.format("Failed to emit finished for id %d path %s", p_id, p_path));
        }
        else
        {
            // the download is finished remove the progress from the map
            m_progressTracker.removeFromMap(v_dto.getDestinationPath());
            m_dtoMap.remove(p_id);

            // p_uri is the file URI from COLUMN_LOCAL_URI, i.e. the copy in the external downloads
            // folder.
            File v_downloadedFile = new File(URI.create(p_uri));
            // The final location is under the app's private data directory, using the same
            // relative path as the download.
            File v_destFile = new File(m_context.getApplicationInfo().dataDir + "/"
                    + v_dto.getDestinationPath());

            // Any S3 path containing ".obb" is copied and unzipped on a worker thread. Every other
            // file is copied and verified on the current thread.
            if(v_dto.getDownloadFile().contains(".obb"))
            {
                finishedObb(v_dto, v_downloadedFile, v_destFile, p_id);
            }
            else
            {
                finishedResource(v_dto, v_downloadedFile, v_destFile, p_id);
            }
        }
    }

    /**
     * Handles FAILED rows from the receiver. The request is removed from DownloadManager before
     * the shared failure path runs.
     */
    private void emitFailed(final long p_id)
    {
        DTOProgress v_dto = m_dtoMap.get(p_id);
        if(v_dto == null)
        {
            Log.e(TAG, String.format("Failed to emit fail for id %d", p_id));
        }
        else
        {
            removeRequest(p_id);
            emitFailed(p_id, v_dto);
        }
    }
    
    /** Method that emits fail and retries it, K_MAX_RETRIES times at most
     * @param p_id
     * @param p_dto
     */
    private void emitFailed(final long p_id, final DTOProgress p_dto)
    {
        // The failure is reported, and retried or abandoned, after the dto has been dropped from
        // the tracker and id maps.
        String v_path = p_dto.getDownloadFile();

        m_progressTracker.removeFromMap(p_dto.getDestinationPath());
        m_dtoMap.remove(p_id);

        // Send error
        doEmitFail(p_dto);
        // ... and retry, or give it up so that it can be asked for again
        if (p_dto.getRetries() < K_MAX_RETRIES)
        {
            logError(String.format("Retrying %d: %s", p_id, v_path));
            retry(p_dto);
        }
        else
        {
            m_downloadList.remove(v_path);
        }
    }
    
    /** Copies a downloaded resource to its destination and checks its md5
     * @param p_dto
     * @param p_downloadedFile
     * @param p_destFile
     * @param p_id
     */
    private void finishedResource(final DTOProgress p_dto, final File p_downloadedFile, final File p_destFile, final long p_id)
    {
        // A copy failure is not returned right away. The request removal, MD5 check and cleanup
        // below still run, and the flag decides the final event.
        boolean v_copyError = false;
        try
        {
            LBFileUtil.copyFileCreatingDir(p_downloadedFile, p_destFile);
        }
        catch (IOException e)
        {
            logError(String.format("Error copying file %s to %s", p_downloadedFile, p_destFile), e);
            v_copyError = true;
        }
        // remove the request only when the download has been real finished
        removeRequest(p_id);

        // The MD5 is computed on the copied destination file. A failed or partial copy therefore
        // also fails here unless the ETag is empty.
        if (!compareFileMD5(p_dto.getETag(), p_destFile))
        {
            v_copyError = true;
        }

        // Deletes the file in the external downloads folder. It may already be gone after
        // removeRequest, in which case only an error is logged.
        if(!p_downloadedFile.delete())
        {
            Log.e(TAG, String.format("Error deleting old file: %s", p_downloadedFile));
        }

        // Sets progress to the full size so the finish or fail event reports a complete transfer.
        p_dto.setDownloadProgress(p_dto.getDownloadSize());

        // Azioni di emit ancora al JNI
        if(v_copyError)
        {
            // Goes through the same retry logic as a failed download, so a bad copy or an MD5
            // mismatch triggers a fresh download.
            emitFailed(p_id, p_dto);
        }
        else
        {
            // The path is removed before the finish is emitted, so a listener can ask for the same
            // file again at once.
            m_downloadList.remove(p_dto.getDownloadFile());
            doEmitFinishStep1(p_id, p_dto);
        }
    }

    /** Method that compares a md5 with the one from the newly downloaded file
     * @param p_amazonMD5
     * @param p_destFile
     * @return true if the md5 matches or no md5 is known
     */
    private boolean compareFileMD5(String p_amazonMD5, File p_destFile)
    {
        // Outcomes: an empty or null ETag gives true; an exception, a null checksum or a mismatch
        // gives false; a case-insensitive match gives true.
        boolean v_result = false;
        // only verify when an md5 is known
        if (p_amazonMD5 != null && !p_amazonMD5.isEmpty()) 
        {
            String v_calculatedMD5;
            // start verifying md5
            try
            {
                // Reads the whole destination file, so cost grows with the file's size. For .obb
                // files this runs on UnzipTask's worker thread.
                v_calculatedMD5 = LBFileUtil.getMD5Checksum(p_destFile.toString());
            }
            catch (Exception e)
            {
                Log.e(TAG, String.format("Error calculating md5 for file %s: ", p_destFile), e);
                // Returning here skips the comparison. A file that cannot be read is treated as
                // failing verification.
                return v_result;
            }
            
            if(v_calculatedMD5 == null)
            {
                Log.e(TAG, "Calculated md5==null");
            }
            else
            {
                // Verifica errore aggiornamento
                if(!v_calculatedMD5.equalsIgnoreCase(p_amazonMD5))
                {
                    logError(String.format("Calculated md5 (%s) for file %s different from md5 (%s) reported from amazon s3",
                            v_calculatedMD5, p_destFile, p_amazonMD5));
                }
                else
                {
                    Log.i(TAG, String.format("MD5 for file %s ok", p_destFile));
                    v_result = true;
                }
            }
        }
        else
        {
            // Without an ETag there is nothing to compare, so the file is accepted unchecked.
            // createDTO leaves the ETag empty when the S3 lookup fails.
            Log.w(TAG, String.format("Amazon s3 etag for download %s is empty. Returning true", p_destFile));
            // without an etag the file is accepted
            v_result = true;
        }
        
        return v_result;
    }

    /** Method that unzips the .obb file
     * @param p_dto
     * @param p_downloadedFile
     * @param p_destFile
     * @param p_id
     */
    private void finishedObb(DTOProgress p_dto, File p_downloadedFile, File p_destFile, long p_id)
    {
        // unzip obb
        UnzipTask v_task = new UnzipTask(p_dto, p_downloadedFile, p_destFile, p_id);
        // A separate thread keeps copying, hashing and unzipping large files off the caller's
        // thread. UnzipTask posts its outcome back with runOnUiThread.
        Thread v_thread = new Thread(v_task);
        v_thread.setName("UnzipTask");
        v_thread.start();
    }

    /** Method that removes a download request
     * @param p_id download id
     */
    private void removeRequest(long p_id)
    {
        // DownloadManager.remove returns how many downloads it removed; for one id that is 1 on
        // success. It also stops an active transfer and deletes its file. Removing an id that is
        // already gone returns 0 and only logs a warning.
        if(m_dlManager.remove(p_id) == 1)
        {
            Log.i(TAG, String.format("Download %d removed from manager.", p_id));
        }
        else
        {
            Log.w(TAG, String.format("Failed to remove download %d from manager.", p_id));
        }
    }

    /** Creates the download dto, reading the etag from amazon if it is empty
     * @param p_s3FilePath
     * @param p_destFilePath
     * @param p_inQueue
     * @param p_id
     * @param p_isUpdate
     * @param p_downloadPart
     * @param p_downloadParts
     * @param p_resourceVersion
     * @param p_etag
     * @return the new dto
     */
    private DTOProgress createDTO(String p_s3FilePath, String p_destFilePath, boolean p_inQueue, String p_id, boolean p_isUpdate, 
            float p_downloadPart, int p_downloadParts, int p_resourceVersion, String p_etag)
    {
        // Blocks on S3 when the ETag is empty. Callers on the main thread wait for that network
        // round trip.
        DTOProgress v_dto = DTOProgress.createDTO(p_s3FilePath, p_destFilePath, p_inQueue, p_id, p_isUpdate, p_downloadPart,
                p_downloadParts, p_resourceVersion, p_etag);
        // If etag empty search online
        if(v_dto.getETag().isEmpty())
        {
            try
            {
                // getObjectMetadata issues a HEAD request for the object. Its ETag is later
                // compared, as an MD5, with the downloaded file.
                ObjectMetadata v_metadata = m_amazonS3Client.getObjectMetadata(m_bucket, p_s3FilePath);
                v_dto.setETag(v_metadata.getETag());
            }
            catch(Exception e)
            {
                // On failure the ETag stays empty, and compareFileMD5 then accepts the file
                // without checking it.
                Log.e(TAG, String.format("Exception getting etag for file %s", p_s3FilePath));
            }
        }

        return v_dto;
    }
    
    private IntentFilter getIntentFilter()
    {
        // Only completion broadcasts are received. Progress comes from the file observer instead.
        IntentFilter v_filter = new IntentFilter();
        v_filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        return v_filter;
    }
    
    /** Builds a hidden download request that saves to the download folder
     * @param p_url
     * @param p_fileName
     * @return the request
     */
    private DownloadManager.Request factoryRequest(URL p_url, String p_fileName)
    {
            // The signed URL is passed as the source, so DownloadManager makes the HTTP request
            // itself.
            DownloadManager.Request v_request = new DownloadManager.Request(Uri.parse(p_url.toString()));
            // The target is the download folder plus the relative path. createFolder created its
            // parent directory, and the tracker map holds this same relative path.
            v_request.setDestinationUri(Uri.fromFile(new File(m_downloadFolder.toString() + "/" + p_fileName)));
            // The download is hidden from notifications and from the Downloads UI.
            v_request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            v_request.setVisibleInDownloadsUi(false);
            // The title is the last path segment. Example: "books/42/a.zip" gives "a.zip"; a path
            // with no slash gives the whole string.
            v_request.setTitle(p_fileName.substring(p_fileName.lastIndexOf("/")+1));
            v_request.setDescription(p_fileName);
            
            return v_request;
    }
    
    private String getFailReasonText(final int p_reasonCode)
    {
        // Maps COLUMN_REASON values to names for logging only. The result does not affect retries.
        StringBuilder v_reasonText = new StringBuilder();
        
        switch (p_reasonCode)
        {
            case DownloadManager.ERROR_CANNOT_RESUME: 
                v_reasonText.append("ERROR_CANNOT_RESUME");
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: 
                v_reasonText.append("ERROR_DEVICE_NOT_FOUND");
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: 
                v_reasonText.append("ERROR_FILE_ALREADY_EXISTS");
                break;
            case DownloadManager.ERROR_FILE_ERROR: 
                v_reasonText.append("ERROR_FILE_ERROR");
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR: 
                v_reasonText.append("ERROR_HTTP_DATA_ERROR");
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: 
                v_reasonText.append("ERROR_INSUFFICIENT_SPACE");
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: 
                v_reasonText.append("ERROR_TOO_MANY_REDIRECTS");
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: 
                v_reasonText.append("ERROR_UNHANDLED_HTTP_CODE");
                break;
            case DownloadManager.ERROR_UNKNOWN: 
                v_reasonText.append("ERROR_UNKNOWN");                    
                break;
            // COLUMN_REASON holds the HTTP status code for HTTP errors, so 404 (a missing S3 key)
            // gets its own text. Other HTTP codes fall to the default.
            case 404:
                v_reasonText.append("HTTP 404 Error Not Found!");
                break;
            default:
                Log.e(TAG, "Unknown error reason code=" + p_reasonCode);
                v_reasonText.append("UNKNOWN REASON CODE");
                break;
        }
        return v_reasonText.toString();
    }
    
    private String getPauseReasonText(final int p_reasonCode)
    {
        // Pause reasons are turned into text for the log. onCloseWrite decides the action from the
        // raw code.
        StringBuilder v_reasonText = new StringBuilder();
        
        switch (p_reasonCode)
        {
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI: 
                v_reasonText.append("PAUSED_QUEUED_FOR_WIFI");
                break; 
            case DownloadManager.PAUSED_UNKNOWN: 
                v_reasonText.append("PAUSED_UNKNOWN");
                break; 
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK: 
                v_reasonText.append("PAUSED_WAITING_FOR_NETWORK");
                break; 
            case DownloadManager.PAUSED_WAITING_TO_RETRY: 
                v_reasonText.append("PAUSED_WAITING_TO_RETRY");
                break;
            default:
                Log.e(TAG, "Unknown pause reason code=" + p_reasonCode);
                v_reasonText.append("UNKNOWN REASON CODE");
                break;
        }
        return v_reasonText.toString();
    }

    private void removeOrphanDownloads()
    {
        Log.i(TAG, "Removing orphaned downloads.");
        // A query with no filter returns every download this app has registered with
        // DownloadManager, including ones from earlier runs.
        DownloadManager.Query v_query = new DownloadManager.Query();
        Cursor v_cursor = null;

        try 
        {
            if (m_dlManager != null)
            {
                v_cursor = m_dlManager.query(v_query);
                while (v_cursor.moveToNext())
                {
                    int v_idColumn = v_cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    long v_downloadId = v_cursor.getLong(v_idColumn);
                    String v_localUri = v_cursor.getString(v_cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    // Both branches remove the download and differ only in what they log. Every
                    // listed download is removed, but only when m_context is set.
                    if (m_context != null)
                    {
                        String v_packageName = m_context.getApplicationInfo().packageName;
                        // Downloads stored under this package are logged with their local URI
                        if (v_localUri != null && v_localUri.contains(v_packageName))
                        {
                            Log.w(TAG, String.format("Removing download %d: %s", v_downloadId, v_localUri));
                            removeRequest(v_downloadId);
                        }
                        else
                        {
                            Log.w(TAG, String.format("Removing download %d", v_downloadId));
                            removeRequest(v_downloadId);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error querying downloads: ", e);
        }
        finally
        {
            if(v_cursor != null)
            {
                v_cursor.close();
            }
        }

        // Also empties the external download folder, so partial files from earlier runs do not
        // linger.
        if (m_downloadFolder != null)
        {
            LBFileUtil.deleteContent(m_downloadFolder.getAbsolutePath());
        }
    }

    /** To be called when the activity has been paused
     * 
     */
    public void onPause()
    {
       // While this flag is false, progress, connectivity and finish events are held back.
       // Finishes are buffered and the others dropped.
       m_appIsOnForeground = false;
    }
    
    /** To be called when the activity has been resumed.
     * 
     */
    public void onResume()
    {
        m_appIsOnForeground = true;
        
        // The flush is delayed 1000 ms through the handler rather than run inline. Buffered
        // finishes are emitted a second after resume.
        if(m_finishBuffer.size() > 0)
        {
            Message v_msg = new Message();
            v_msg.what = MSG_FLUSH_BUFFER;
            m_handler.sendMessageDelayed(v_msg, 1000);
        }
        
        // This is used to check which element is in the list of the download manager and log it
        logRunningDownloads();
    }
    
    /** To be called when the activity has been destroyed
     * 
     */
    public void onDestroy()
    {
        // Cleanup runs only when the activity is really finishing, not when it is destroyed for a
        // configuration change. The receiver is unregistered before downloads are removed, so no
        // completion is handled during removal.
        if(m_context.isFinishing())
        {
            Log.i(TAG, "FINISHING TRUE");
            m_appIsOnForeground = false;
            unregisterReceiver();
            stopProgressTracker();
            removePendingDownloads();
        }
    }
    
    private void startProgressTracker()
    {
        // The tracker is null when init found no download folder. Starting and stopping are then
        // skipped.
        if(m_progressTracker != null)
        {
            m_progressTracker.startWatching();
        }
    }

    private void stopProgressTracker()
    {
        if(m_progressTracker != null)
        {
            m_progressTracker.stopWatching();
        }
    }

    /** Method that registers the download manager's BroadcastReceiver
     * 
     */
    private void registerReceiver()
    {
        // Registration errors are swallowed without logging. If registration fails, completions go
        // unhandled.
        try
        {
            if(m_context != null)
            {
                m_context.registerReceiver(m_receiver, getIntentFilter());
                Log.i(TAG, "registerReceiver");
            }
        }
        catch(Exception e)
        {
        }
    }

    /** Method that unregisters the download manager's BroadcastReceiver
     * 
     */
    private void unregisterReceiver()
    {
        // unregisterReceiver throws when the receiver was never registered. That is swallowed
        // here, so calling it twice is harmless.
        try 
        {
            if(m_context != null)
            {
                m_context.unregisterReceiver(m_receiver);
                Log.i(TAG, "unregisterReceiver");
            }
        }
        catch (Exception e)
        {
        }
    }
    
    private void doEmitWaitingInQueue(DTOProgress p_dto)
    {
        LBDownloadControllerJni.emitDownloadWaitingInQueueToStart(p_dto);
    }
    
    private void doEmitStarted(DTOProgress p_dto)
    {
        LBDownloadControllerJni.emitDownloadStarted(p_dto);
    }
    
    private void doEmitProgress(DTOProgress p_dto)
    {
        // Progress raised while the app is in the background is dropped, not buffered. The next
        // foreground event carries the current percentage.
        if(m_appIsOnForeground)
        {
            // if it is not update emit the progress
            if (!p_dto.getIsUpdate())
            {
                LBDownloadControllerJni.emitDownloadProgress(p_dto);
            }
            // if it is update emit the progress handled bij LBUpdateManager
            else
            {
                LBUpdateManager.onDownloadProgress(p_dto);
            }
        }
    }
    
    private void doEmitFail(DTOProgress p_dto)
    {
        LBDownloadControllerJni.emitDownloadError(p_dto);
    }
    
    /** Method that manages download finish
     * @param p_id
     * @param p_dto
     */
    private void doEmitFinishStep1(long p_id, DTOProgress p_dto)
    {
        // if it is not update emit complete immediately
        if (!p_dto.getIsUpdate())
        {
            doEmitFinishStep2(p_id, p_dto);
        }
        // if it is update the finish is handled by LBUpdateManager
        else
        {
            LBUpdateManager.onFinish(p_dto);
        }
    }
    
    /** Emits the finish, or buffers it while the app is in the background
     * @param p_id
     * @param p_dto
     */
    void doEmitFinishStep2(long p_id, DTOProgress p_dto)
    {
        // Package-visible and overridden in LBDownloadManagerStub. A finish in the background is
        // buffered rather than sent.
        if(m_appIsOnForeground)
        {
            LBDownloadControllerJni.emitDownloadFinished(p_dto);
        }
        else
        {
            Log.d(TAG, String.format("Queueing finish to send later: %d", p_id));
            // Stores a copy made with DTOProgress's copy constructor, so the buffered event is
            // decoupled from the dto used afterwards.
            m_finishBuffer.offer(new DTOProgress(p_dto));
        }
    }

    /** Emits a connectivity change only if it differs from the last emitted state
     * @param p_connected
     */
    private void doEmitInternetConnectivityChanged(boolean p_connected)
    {
        // Example: the state starts as UNKNOWN, so the first true is emitted and stored as
        // CONNECTED; a second true is skipped; a later false is emitted. In the background nothing
        // is emitted and the stored state is unchanged.
        if(m_appIsOnForeground && !m_lastConnectivity.isEqual(p_connected))
        {
            LBDownloadControllerJni.emitInternetConnectivityChanged(p_connected);
            m_lastConnectivity = EConnectivity.getValue(p_connected);
        }
    }
    
    /** Internal flush method
     * 
     */
    private void flushFinishBuffer()
    {
        // Emits every buffered finish in queue order, then empties the queue.
        for(DTOProgress v_dto : m_finishBuffer)
        {
            LBDownloadControllerJni.emitDownloadFinished(v_dto);
        }
        
        m_finishBuffer.clear();
    }

    /** Logs every download registered in the download manager
     * 
     */
    private void logRunningDownloads()
    {
        Log.i(TAG, "Returning from background. The following downloads are registered: ");
        DownloadManager.Query v_query = new DownloadManager.Query();
        Cursor v_cursor = null;
        try
        {
            if (m_dlManager != null)
            {
                v_cursor = m_dlManager.query(v_query);
                while (v_cursor.moveToNext())
                {
                    long v_downloadId = v_cursor.getLong(v_cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    String v_localUri = v_cursor.getString(v_cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    int v_status = v_cursor.getInt(v_cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Unrecognised status codes are logged with an empty status name.
                    String v_statusStr = "";
                    switch (v_status)
                    {
                        case DownloadManager.STATUS_FAILED:
                            v_statusStr = "STATUS_FAILED";
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            v_statusStr = "STATUS_PAUSED";
                            break;
                        case DownloadManager.STATUS_PENDING:
                            v_statusStr = "STATUS_PENDING";
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            v_statusStr = "STATUS_RUNNING";
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            v_statusStr = "STATUS_SUCCESSFUL";
                            break;
                        default:
                             break;
                    }
                    // Logs "unknown" for rows with no local URI yet, such as downloads that have
                    // not started writing.
                    Log.i(TAG, String.format("Download %d: %s - Status=%s", v_downloadId, (v_localUri != null) ? v_localUri : "unknown", v_statusStr));
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error logging running downloads: ", e);
        }
        finally
        {
            if(v_cursor != null)
            {
                v_cursor.close();
            }
        }
    }

    /** Method that removes pending downloads
     * 
     */
    private void removePendingDownloads()
    {
        Log.i(TAG, "onDestroy: removing pending downloads");
        DownloadManager.Query v_query = new DownloadManager.Query();
        Cursor v_cursor = null;
        try
        {
            // Downloads enqueued by this manager
            for (Long v_id : m_idList)
            {
                removeRequest(v_id);
            }

            // Every download still registered in the download manager
            if (m_dlManager != null)
            {
                // The unfiltered query also removes downloads this manager did not enqueue in the
                // current run.
                v_cursor = m_dlManager.query(v_query);
                while (v_cursor.moveToNext())
                {
                    long v_downloadId = v_cursor.getLong(v_cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    removeRequest(v_downloadId);
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error removing pending downloads: ", e);
        }
        finally
        {
            if(v_cursor != null)
            {
                v_cursor.close();
            }
        }
    }

    public void setDisposeOfOrphanDownloads(boolean p_dispose)
    {
        // Read only in init, so it must be set before init to take effect.
        m_disposeOfOrphanDownloads = p_dispose;
    }

    /** Method that logs and error message to the log file and Log.e
     * @param p_log
     */
    private static void logError(String p_log)
    {
        // Writes to the persistent log file as well as to logcat, so download errors remain
        // visible after the session ends.
        LogFile.sharedInstance().log(p_log);

        Log.e(TAG, p_log);
    }

    /** Method that logs and error message to the log file and Log.e
     * @param p_log
     * @param p_ex
     */
    private static void logError(String p_log, Exception p_ex)
    {
        // The stack trace is rendered into the log file entry, while logcat receives the exception
        // itself.
        StringWriter v_writer = new StringWriter();
        p_ex.printStackTrace(new PrintWriter(v_writer));
        LogFile.sharedInstance().log(String.format("%s\n%s", p_log, v_writer.toString()));

        Log.e(TAG, p_log, p_ex);
    }
    
    /** Download handler to keep static references
     */
    private static class DownloadHandler extends Handler
    {
        /**
         * A weak reference lets queued flush messages avoid keeping the manager alive.
         */
        private WeakReference<LBDownloadManager> mReference; 

        public DownloadHandler(LBDownloadManager ref)
        {
            mReference = new WeakReference<LBDownloadManager>(ref);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_FLUSH_BUFFER:
                    // Messages other than MSG_FLUSH_BUFFER are ignored. A flush runs on the thread
                    // the handler is bound to.
                    LBDownloadManager ref = this.mReference.get();
                    ref.flushFinishBuffer();
                    break;
                default:
                    break;
            }
            
            super.handleMessage(msg);
        }
    }
    
    /** Observer that watches directory modifications
     */
    private class ProgressTracker extends RecursiveFileObserver
    {
        private static final String TAG = "LBDownloadManager.ProgressTracker";
        /**
         * Only the five events listed here are requested. onEvent acts on CLOSE_WRITE, MODIFY and
         * OPEN; the other cases in its switch do nothing.
         */
        private static final int s_flags = FileObserver.CLOSE_WRITE | FileObserver.MODIFY | FileObserver.OPEN
                | FileObserver.MOVED_FROM | FileObserver.DELETE;
        /**
         * Keys are destination paths relative to the watched root, for example "books/42/a.zip",
         * and values are DownloadManager ids. The same map is filled and emptied from the outer
         * class.
         */
        private Map<String, Long> m_fileMap;
        private String m_path;
        
        public ProgressTracker(String path)
        {
            super(path, s_flags);
            // Kept so that absolute event paths can be turned back into the relative keys of
            // m_fileMap.
            m_path = path;
            m_fileMap = new HashMap<String, Long>();  
        }

        public void stopWatching()
        {
            // Exceptions from the base observer are logged as warnings instead of being thrown to
            // the caller.
            try
            {
                super.stopWatching();
                Log.i(TAG, "stopWatching");
            }
            catch(Exception e)
            {
                Log.w(TAG, "Exception on method stopWatching: ", e);
            }
        }
        
        public void startWatching()
        {
            try
            {
                super.startWatching();
                Log.i(TAG, "startWatching");
            }
            catch(Exception e)
            {
                Log.w(TAG, "Exception on method startWatching: ", e);
            }
        }

        public void addToMap(String p_file, long p_id)
        {
            m_fileMap.put(p_file, p_id);
        }
        
        public void removeFromMap(String p_file)
        {
            m_fileMap.remove(p_file);
        }
        
        public void forceStart()
        {
            // Restarting re-registers the watch on the folder tree, so that directories created
            // since the last start are watched too.
            this.stopWatching();
            this.startWatching();
        }

        public void onEvent(int p_event, String p_path)
        {
            // mWatching comes from the base observer. Events that arrive after stopWatching, or
            // that have no path, are dropped.
            if(!mWatching || p_path == null)
            {
                return;
            }

            // Example: with root "/x/Download", the event path "/x/Download/books/42/a.zip"
            // becomes "books/42/a.zip". Files not in the map, such as other apps' files, are
            // ignored.
            String v_relativePath = p_path.replace(m_path + "/", "");
            if (m_fileMap.containsKey(v_relativePath))
            {
                long v_id = m_fileMap.get(v_relativePath);
                switch(p_event)
                {
                    case FileObserver.ACCESS:
                        break;
                    case FileObserver.ATTRIB:
                        break;
                    case FileObserver.CLOSE_NOWRITE:
                        break;
                    case FileObserver.CLOSE_WRITE: 
                        onCloseWrite(v_id);
                        break;
                    case FileObserver.CREATE:
                        break;
                    case FileObserver.DELETE:
                        break;
                    case FileObserver.DELETE_SELF:
                        break;
                    case FileObserver.MODIFY: 
                        // Progress is computed only in the foreground, which skips the cursor
                        // queries while the app is in the background.
                        if(LBDownloadManager.this.m_appIsOnForeground)
                        {
                            onModify(v_id, v_relativePath);
                        }
                        break;
                    case FileObserver.MOVED_FROM:
                        break;
                    case FileObserver.MOVED_TO:
                        break;
                    case FileObserver.MOVE_SELF:
                        break;
                    case FileObserver.OPEN: 
                        onOpen(v_id);
                        break;
                    default:
                        break;    
                }
            }
        }
        
        private void onCloseWrite(long p_id)
        {
            // A CLOSE_WRITE while the download is still registered as PAUSED means DownloadManager
            // stopped writing mid-transfer. The pause reason decides whether connectivity was
            // lost.
            DownloadManager.Query v_query = new DownloadManager.Query();
            v_query.setFilterById(p_id);
            Cursor v_cursor = m_dlManager.query(v_query);
            try
            {
                if (v_cursor.moveToFirst()) 
                {
                    int v_columnStatus = v_cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if(DownloadManager.STATUS_PAUSED == v_cursor.getInt(v_columnStatus))
                    {
                        int v_reasonCode = v_cursor.getInt(v_cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        String v_reasonStr = getPauseReasonText(v_reasonCode);
                        Log.w(TAG, String.format("Download %d paused. Reason %d: %s", p_id, v_reasonCode, v_reasonStr));
                        // Waiting for WiFi and unknown pauses are logged only. Waiting for the
                        // network or for a retry counts as "disconnected", and the id is
                        // remembered for onOpen.
                        switch (v_reasonCode) 
                        {
                            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                break;
                            case DownloadManager.PAUSED_UNKNOWN:
                                break;
                            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                //  FALLTHROUGH
                            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                doEmitInternetConnectivityChanged(false);
                                m_pausedDownloads.add(p_id);
                                break;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, String.format("Exception on method onCloseWrite(%d)", p_id), e);
            }
            finally
            {
                v_cursor.close();
            }
        }
        
        /**
         * When DownloadManager reopens a file that was paused for network reasons and is now
         * RUNNING, "connected" is emitted and the id is forgotten.
         */
        private void onOpen(long p_id)
        {
            DownloadManager.Query v_query = new DownloadManager.Query();
            v_query.setFilterById(p_id);
            Cursor v_cursor = m_dlManager.query(v_query);
            try
            {
                if (v_cursor.moveToFirst()) 
                {
                    int v_columnStatus = v_cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if(DownloadManager.STATUS_RUNNING == v_cursor.getInt(v_columnStatus))
                    {
                        if(m_pausedDownloads.contains(p_id))
                        {
                            Log.i(TAG, String.format("Download %d resumed", p_id));
                            doEmitInternetConnectivityChanged(true);
                            m_pausedDownloads.remove(p_id);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, String.format("Exception on method onOpen(%d)", p_id), e);
            }
            finally
            {
                v_cursor.close();
            }
        }
        
        private void onModify(long p_id, String p_path)
        {
            // Progres
            DownloadManager.Query v_query = new DownloadManager.Query();
            v_query.setFilterById(p_id);
            Cursor v_cursor = m_dlManager.query(v_query);
            try
            {
                if (v_cursor.moveToFirst()) 
                {
                    // Check the status of the download
                    int v_columnStatus = v_cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Each MODIFY of a running download also reports "connected".
                    // doEmitInternetConnectivityChanged suppresses repeats of the same state.
                    if(DownloadManager.STATUS_RUNNING == v_cursor.getInt(v_columnStatus))
                    {
                        doEmitInternetConnectivityChanged(true);

                        // Calculate the progress
                        long v_percentage = 0;

                        int v_columnTotalSize = v_cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        long v_totalSize = v_cursor.getLong(v_columnTotalSize);

                        // Get the downloaded bytes
                        int v_columnSizeSoFar = v_cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        long v_sizeSoFar = v_cursor.getLong(v_columnSizeSoFar);
                        
                        // Count of percentage to be reported
                        v_percentage = 100 * v_sizeSoFar / v_totalSize;
                        if(v_percentage >= 0 && v_percentage <= 100)
                        {
                            emitProgress(p_id, p_path, v_sizeSoFar, v_percentage, v_totalSize);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, String.format("Exception on method onModify(%d)", p_id), e);
            }
            finally
            {
                v_cursor.close();
            }
        }
    }

    /** Runnable that copies, unzips the obb file and removes it if any error
     */
    private class UnzipTask implements Runnable
    {
        /**
         * Holds one finished .obb download: its dto, the downloaded and destination files, and its
         * DownloadManager id.
         */
        private final static String TAG = "LBDownloadManager.UnzipTask";
        private DTOProgress m_dto;
        private File m_downloadedFile;
        private File m_destFile;
        private long m_id;
        
        public UnzipTask(DTOProgress p_dto, File p_downloadedFile, File p_destFile, long p_id)
        {
            m_dto = p_dto;
            m_downloadedFile = p_downloadedFile;
            m_destFile = p_destFile;
            m_id = p_id;
        }
        
        @Override
        public void run()
        {
            boolean v_unzipError = false;

            // A missing downloaded file skips copy, verification and unzip, and is reported as a
            // failure.
            if (m_downloadedFile.exists())
            {
                try
                {
                    long v_t0 = System.currentTimeMillis();
                    LBFileUtil.copyFileCreatingDir(m_downloadedFile, m_destFile);
                    float v_deltaInS = ((float)(System.currentTimeMillis() - v_t0))/1000.0f;
                    Log.i(TAG, String.format("Took %fs to copy file %s to %s",
                            v_deltaInS,
                            m_downloadedFile.toString(),
                            m_destFile.toString()));
                }
                catch (Exception e)
                {
                    // A copy failure is only logged here. The MD5 check on the destination file
                    // then decides whether the attempt failed.
                    logError(String.format("Failed to copy file %s to %s: ", m_downloadedFile.toString(), m_destFile.toString()), e);
                }

                // Removal deletes the downloaded file, so it follows the copy. The explicit delete
                // below only logs if the file is already gone.
                removeRequest(m_id);

                if(!m_downloadedFile.delete())
                {
                    Log.e(TAG, String.format("Failed to delete file %s", m_downloadedFile.toString()));
                }
                if (!compareFileMD5(m_dto.getETag(), m_destFile))
                {
                    v_unzipError = true;
                }
                
                if(!v_unzipError)
                {
                    Log.i(TAG, String.format("Unzipping file %s", m_destFile));
                    long v_t0 = System.currentTimeMillis();
                    // Extracts into the destination file's own directory. The trailing "/" is
                    // added because unpackZip takes the directory and file name separately.
                    if (ZipExtractor.unpackZip(m_destFile.getParent() + "/", m_destFile.getName()))
                    {
                        float v_deltaInS = ((float)(System.currentTimeMillis() - v_t0))/1000.0f;
                        Log.i(TAG, String.format("Took %fs to unzip file %s",v_deltaInS, m_destFile.toString()));
                    }
                    else
                    {
                        logError(String.format("Failed to unzip file %s: ", m_destFile.toString()));
                        v_unzipError = true;
                    }
                }
                
                // The archive is deleted after extraction whether or not unzipping succeeded. Only
                // the extracted contents are kept.
                if(!m_destFile.delete())
                {
                    Log.e(TAG, String.format("Failed to delete file %s", m_destFile.toString()));
                }
            }                
            else
            {
                Log.e(TAG, String.format("File %s doesnt exist", m_downloadedFile.toString()));
                v_unzipError = true;
            }

            // set the total downloaded bytes
            m_dto.setDownloadProgress(m_dto.getDownloadSize());

            // the manager's lists and maps are used on the main thread, so the outcome is handled there
            final boolean v_failed = v_unzipError;
            // emitFailed may call retry and downloadContent, which in turn use the maps and the
            // DownloadManager from the main thread.
            m_context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(v_failed)
                    {
                        emitFailed(m_id, m_dto);
                    }
                    else
                    {
                        m_downloadList.remove(m_dto.getDownloadFile());
                        doEmitFinishStep1(m_id, m_dto);
                    }
                }
            });
        }
    }

    /** Connectivity state last emitted to JNI
     */
    private enum EConnectivity
    {
        /**
         * UNKNOWN is the state before the first emission. isEqual is false for it with either
         * input, so the first real state is always emitted.
         */
        UNKNOWN,
        CONNECTED,
        DISCONNECTED;
        
        public boolean isEqual(boolean p_currentConnectivity)
        {
            // Returns true only when the stored state already matches the given boolean. Example:
            // CONNECTED with true gives true, CONNECTED with false gives false.
            boolean v_result = false;
            
            if(!UNKNOWN.equals(this))
            {
                if(p_currentConnectivity)
                {
                    v_result = EConnectivity.CONNECTED.equals(this);
                }
                else
                {
                    v_result = EConnectivity.DISCONNECTED.equals(this);
                }
            }
            
            return v_result;
        }
        
        public static EConnectivity getValue(boolean p_currentConnectivity)
        {
            // Maps the boolean to a concrete state: true gives CONNECTED and false gives
            // DISCONNECTED. It never returns UNKNOWN.
            EConnectivity v_result;
            
            if(p_currentConnectivity)
            {
                v_result = CONNECTED;
            }
            else
            {
                v_result = DISCONNECTED;
            }
            
            return v_result;
        }
    }
    
    /**
     * A subclass whose public entry points and doEmitFinishStep2 have empty bodies, so calls
     * through it do nothing. Its private constructor implicitly runs the base constructor, which
     * still builds the S3 client and handler.
     */
    private static class LBDownloadManagerStub extends LBDownloadManager
    {
        private LBDownloadManagerStub()
        {
        }

        @Override
        public void init(Context p_context)
        {
        }

        @Override
        public void downloadContent(String p_s3FilePath, String p_destFilePath, boolean p_inQueue,
                String p_id, boolean p_isUpdate, float p_downloadPart, int p_downloadParts, int p_resourceVersion,
                String p_etag)
        {
        }
        
        @Override
        public void downloadContent(DTOProgress p_dto)
        {
        }

        @Override
        public void onPause()
        {
        }

        @Override
        public void onResume()
        {
        }

        @Override
        public void onDestroy()
        {
        }
        
        @Override
        void doEmitFinishStep2(long p_id, DTOProgress p_dto)
        {
        }

        @Override
        public void setDisposeOfOrphanDownloads(boolean p_dispose)
        {
        }
    }
}
