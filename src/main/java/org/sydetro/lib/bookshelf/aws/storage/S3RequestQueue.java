/*
 * Holds pending S3RequestDelegate downloads in FIFO order, with the head treated as the request
 * currently running. A new delegate is dropped when any queued delegate already has the same S3
 * key. All lookups scan the whole deque linearly. The class adds no locking of its own around the
 * ArrayDeque.
 */
package org.sydetro.lib.bookshelf.aws.storage;

import java.util.ArrayDeque;
import java.util.Deque;

public class S3RequestQueue {
    private static final String TAG = "LBResourceManager.S3RequestQueue";

    private Deque<S3RequestDelegate> m_downloadQueue;

    public S3RequestQueue() {
        m_downloadQueue = new ArrayDeque<S3RequestDelegate>();
    }

    public void addRequestToQueue(S3RequestDelegate p_request) {
        // The duplicate check covers the head too, so a key that is already downloading is not
        // queued again.
        if(!isAlreadyDownloadingFile(p_request)) m_downloadQueue.offer(p_request);
    }

    public int count() {
        return m_downloadQueue.size();
    }

    public void removeRequest(S3RequestDelegate p_requestDelegate) {
        m_downloadQueue.remove(p_requestDelegate);
    }

    public void removeCurrentRequest() {
        // Removes only the head; does nothing on an empty queue.
        m_downloadQueue.poll();
    }

    public S3RequestDelegate getFirstRequestDelegate() {
        // Returns null when the queue is empty.
        return m_downloadQueue.peek();
    }

    public boolean isAlreadyDownloadingFile(S3RequestDelegate p_request) {
        boolean v_found = false;
        for(S3RequestDelegate v_request : m_downloadQueue) {
            if(v_request.getRequest().getKey().equals(p_request.getRequest().getKey())) {
                v_found = true;
                break;
            }
        }
        return v_found;
    }

    public void replaceFirstRequest(S3RequestDelegate p_requestDelegate) {
        // Removes the head and puts the new delegate in its place, ahead of those waiting.
        m_downloadQueue.poll();
        m_downloadQueue.offerFirst(p_requestDelegate);
    }

    void setInternetConnectivity(boolean p_connected) {
        // Forwards to each delegate, which re-emits its current progress.
        for(S3RequestDelegate v_requestDelegate : m_downloadQueue) {
            v_requestDelegate.setInternetConnectivity(p_connected);
        }
    }

    public boolean getIsWaitingInQueueForDownload(String p_id) {
        boolean v_found = false;
        for(S3RequestDelegate v_requestDelegate : m_downloadQueue) {
            // Skips entries without a DTO or with an empty id, and an empty p_id matches nothing;
            // only .obb delegates count as waiting.
            if(v_requestDelegate.getDTOProgress() != null && !v_requestDelegate.getDTOProgress().getDownloadId().isEmpty() && !p_id.isEmpty()) {
                if(v_requestDelegate.getDTOProgress().getDownloadId().equals(p_id) && v_requestDelegate.isDownloadingZip()) {
                    v_found = true;
                    break;
                }
            }
        }
        return v_found;
    }
}
