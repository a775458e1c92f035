/*
 * Tracks one S3 object download and turns the transfer library's progress events into calls on
 * LBDownloadControllerJni, each carrying the DTOProgress built by createRequestDelegate.
 * progressChanged sends each event code to a handler. Data events report whole-percent progress
 * only for .obb keys, and completion unpacks such an archive next to its destination and then
 * deletes it. After completion, failure or cancel, a queued delegate asks S3Client to start the
 * next request. The Download handle must be attached with setDownload before data events arrive,
 * because onDataReceived reads progress from it.
 */
package org.sydetro.lib.bookshelf.aws.storage;

import android.util.Log;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.services.s3.model.GetObjectRequest;

import java.io.File;

import org.sydetro.lib.bookshelf.aws.dto.DTOProgress;
import org.sydetro.lib.jni.LBDownloadControllerJni;
import org.sydetro.lib.util.file.ZipExtractor;

public class S3RequestDelegate implements ProgressListener {

    public static final String TAG = "LBResourceManager.S3RequestDelegate";

    private GetObjectRequest    m_request;
    private Download 			m_download;

    private String  			m_itemId;
    /**
     * S3 key copied in the constructor; setRequest does not refresh it.
     */
    private String 				m_downloadFile;
    private DTOProgress 		m_dtoProgress;
    /**
     * Lowest whole percent that counts as new progress; it starts at 1, so 0% is never emitted.
     */
    private int                 m_nextPercentage;
    /**
     * Decides whether finishing this download advances S3Client's queue.
     */
    private boolean 			m_inQueue;
    private boolean             m_isUpdate;
    private String              m_destFilePath;

    private static final int K_FIRST_PROGRESS_PERCENTAGE = 1;

    /**
     * Leaves m_dtoProgress null; createRequestDelegate fills it, and every emit call passes it to
     * the native side.
     */
    public S3RequestDelegate(GetObjectRequest p_request, String p_itemId, String p_destFilePath) {
        this.m_request = p_request;
        this.m_itemId = p_itemId;
        this.m_downloadFile = this.m_request.getKey();
        this.m_nextPercentage = K_FIRST_PROGRESS_PERCENTAGE;
        this.m_isUpdate = false;
        this.m_destFilePath = p_destFilePath;
        Log.d(TAG, "DownloadProgressListener created: " + m_downloadFile);
        Log.d(TAG, "Request delegate created: file=" + p_request.getKey() + " id=" + p_itemId);
    }

    @Override
    public void progressChanged(ProgressEvent progressEvent) {

        // Known lifecycle codes go to their own handlers; any other code is treated as received
        // data.
        switch(progressEvent.getEventCode()) {
            case ProgressEvent.STARTED_EVENT_CODE:
                onDownloadStarted();
                break;

            case ProgressEvent.COMPLETED_EVENT_CODE:
                onDownloadFinished();
                break;

            case ProgressEvent.FAILED_EVENT_CODE:
                onDownloadFailed();
                break;

            case ProgressEvent.CANCELED_EVENT_CODE:
                onDownloadCanceled();
                break;
            case ProgressEvent.PREPARING_EVENT_CODE:
                onDownloadPreparing();
                break;
            case ProgressEvent.RESET_EVENT_CODE:
                onDownloadReset();
                break;
            default:
                onDataReceived();
                break;
        }
    }

    private void onDownloadPreparing() {
        Log.d(TAG, "Preparing download.");
    }

    private void onDownloadReset() {
        Log.d(TAG, "Reset download.");
    }

    /**
     * Handle progress notifications as we receive transferred data bytes.
     * Progress is only emitted for zip downloads and only when a new whole percentage is reached.
     */
    private void onDataReceived() {
        if(isDownloadingZip()){
            // The percentage is truncated to an int, so 42.9% counts as 42.
            int v_downloadProgress = (int) this.m_download.getProgress().getPercentTransferred();
            if (valueChanged(v_downloadProgress)) {
                Log.d(TAG, "Progress: " + m_downloadFile + " - " + v_downloadProgress + "%");
                // Clamping happens after the change check, so the DTO gets a fraction from 0.01 to
                // 1.0; for example, 37 becomes 0.37.
                if(v_downloadProgress > 100) v_downloadProgress = 100;
                m_dtoProgress.setDownloadProgress(v_downloadProgress / 100.0f);
                LBDownloadControllerJni.emitDownloadProgress(m_dtoProgress);
            }
        }
    }

    /**
     * Handle failed downloads and continue with the next request.
     */
    private void onDownloadFailed() {
        Log.e(TAG, "Download failed: " + m_downloadFile);
        LBDownloadControllerJni.emitDownloadError(m_dtoProgress);
        startNextRequest();
    }

    /**
     * Handle when a download is canceled.
     */
    private void onDownloadCanceled() {
        Log.d(TAG, "Download canceled: " + m_downloadFile);
        LBDownloadControllerJni.emitDownloadFinished(m_dtoProgress);
        startNextRequest();
    }

    /**
     * Unpacks a downloaded zip, removes the archive and reports the result.
     */
    private void onDownloadFinished() {
        Log.d(TAG, "Download completed: " + m_downloadFile);

        boolean v_error = false;
        // The archive sits under the app data directory at the relative destination path, for
        // example dataDir + "/books/a.obb".
        File f = new File(S3Client.sharedInstance().getContext().getApplicationInfo().dataDir + "/" + m_destFilePath);

        // A missing file or a non-.obb key skips extraction and is reported as finished, not as an
        // error.
        if(f.exists() && isDownloadingZip()) {
            // For "books/a.obb" this gives "a.obb", and the parent folder with a trailing slash
            // becomes the extraction directory.
            String v_zipName = m_destFilePath.substring(m_destFilePath.lastIndexOf("/") + 1 ); //Remove folder path
            if(ZipExtractor.unpackZip(f.getParent() + "/", v_zipName)) {
                // Even after a successful unpack, a failed delete of the archive still reports an
                // error.
                if (!f.delete()) v_error = true;
            }
            else v_error = true;
        }

        // Progress is forced to 100% for both the error and the success outcome.
        m_dtoProgress.setDownloadProgress(1.0);
        if(v_error) LBDownloadControllerJni.emitDownloadError(m_dtoProgress);
        else LBDownloadControllerJni.emitDownloadFinished(m_dtoProgress);

        startNextRequest();
    }

    private void onDownloadStarted() {
        Log.d(TAG, "onDownloadStarted");
        LBDownloadControllerJni.emitDownloadStarted(m_dtoProgress);
    }

    /**
     * Go to the next request in the queue.
     */
    private void startNextRequest() {
        Log.d(TAG, "startNextRequest");

        // Only delegates created as queued advance the queue; a standalone download ends here.
        if(m_inQueue) S3Client.sharedInstance().callbackStartNextRequest();
    }

    public boolean isDownloadingZip(){
        // Keys containing ".obb" count as zip archives, which decides both progress reporting and
        // extraction.
        return m_downloadFile.contains(".obb");
    }

    /**
     * Returns true only on reaching or passing m_nextPercentage, then moves it past the reported
     * value. From next=1: 0 gives false; 1 gives true and next=2; a jump to 5 gives true and
     * next=6; 5 again gives false.
     */
    private boolean valueChanged(int p_currentPercentage) {
        boolean v_changed = false;

        if (p_currentPercentage == m_nextPercentage) {
            v_changed = true;
            m_nextPercentage++;
        } else if (p_currentPercentage > m_nextPercentage) {
            v_changed = true;
            m_nextPercentage = p_currentPercentage+1;
        }

        return v_changed;
    }

    /**
     * The flag is only logged; each call re-emits the current progress DTO unchanged.
     */
    public void setInternetConnectivity(boolean p_connected) {
        Log.d(TAG, "setInternetConnectivity: " + String.valueOf(p_connected));
        LBDownloadControllerJni.emitDownloadProgress(m_dtoProgress);
    }

    //--------------------------------------------
    // Accessors
    //--------------------------------------------

    public GetObjectRequest getRequest() {
        return m_request;
    }

    public String getItemId() {
        return m_itemId;
    }

    /**
     * Replacing the request leaves m_downloadFile at the key taken in the constructor.
     */
    public void setRequest(GetObjectRequest p_request) {
        this.m_request = p_request;
    }

    public void setItemId(String p_item_id) {
        this.m_itemId = p_item_id;
    }

    public Download getDownload() {
        return m_download;
    }

    public void setDownload(Download p_download) {
        this.m_download = p_download;
    }

    public DTOProgress getDTOProgress() {
        return m_dtoProgress;
    }

    public boolean isInQueue() {
        return m_inQueue;
    }

    public void setInQueue(boolean p_inQueue) {
        this.m_inQueue = p_inQueue;
    }

    public boolean isUpdate() {
        return m_isUpdate;
    }

    public void setIsUpdate(boolean m_isUpdate) {
        this.m_isUpdate = m_isUpdate;
    }

    public String getDestFilePath() {
        return m_destFilePath;
    }

    //--------------------------------------------
    // Static methods
    //--------------------------------------------

    public static S3RequestDelegate createRequestDelegate(final String p_s3FilePath, String p_destFilePath,
                                                          final boolean p_inQueue, final String p_id,
                                                          final boolean p_isUpdate, float p_downloadPart, int p_downloadParts,
                                                          final int p_resourceVersion) {
        Log.d(TAG, "createRequestDelegate: " + p_s3FilePath);

        // S3Client builds the request from the S3 path, and its key becomes m_downloadFile through
        // the constructor.
        GetObjectRequest v_request = S3Client.sharedInstance().createRequest(p_s3FilePath);

        // The DTO carries the id, path, part index and count, resource version and queue and
        // update flags with every emitted event.
        DTOProgress v_dto = new DTOProgress();

        v_dto.setDownloadId(p_id);
        v_dto.setDownloadFile(p_s3FilePath);
        v_dto.setDownloadPart(p_downloadPart);
        v_dto.setDownloadParts(p_downloadParts);
        v_dto.setResourceVersion(p_resourceVersion);
        v_dto.setIsInQueue(p_inQueue);
        v_dto.setIsUpdate(p_isUpdate);

        S3RequestDelegate v_ret = new S3RequestDelegate(v_request, p_id, p_destFilePath);
        v_ret.setInQueue(p_inQueue);
        v_ret.setIsUpdate(p_isUpdate);
        // Assigned directly because there is no public setter; without this step every emit would
        // pass null.
        v_ret.m_dtoProgress = v_dto;

        return v_ret;
    }
}
