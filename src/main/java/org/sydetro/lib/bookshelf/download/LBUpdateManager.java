/*
 * Downloads an update split into numbered parts, one part after another. Callers register each
 * part with downloadContent, which stores it in a static map keyed by download id, each entry
 * holding a SparseArray indexed by part number. Once every part is registered, part 1 starts. Each
 * onFinish callback then starts the next part with an extra offset. After the last part, it emits
 * a finish event for every part and drops the entry.
 */
package org.sydetro.lib.bookshelf.download;

import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import org.sydetro.lib.bookshelf.aws.dto.DTOProgress;
import org.sydetro.lib.jni.LBDownloadControllerJni;

public class LBUpdateManager {

    private static final String TAG = "LBDownloadManager.update";

    /**
     * Shared by all three methods and not synchronized; an entry lives from the first registered
     * part until the last part finishes.
     */
    private static Map<String, SparseArray<DTOProgress>> s_downloadList = new HashMap<>();

    public static void downloadContent(String p_s3FilePath, String p_destFilePath, boolean p_inQueue,
                                       String p_id, boolean p_isUpdate, float p_downloadPart,
                                       int p_downloadParts, int p_resourceVersion, String p_etag){
        DTOProgress v_dto = DTOProgress.createDTO(p_s3FilePath, p_destFilePath, p_inQueue,
                p_id, p_isUpdate, p_downloadPart, p_downloadParts, p_resourceVersion, p_etag);

        SparseArray<DTOProgress> v_list;
        if (s_downloadList.containsKey(p_id)) {
            v_list = s_downloadList.get(p_id);
        } else {
            v_list = new SparseArray<>(p_downloadParts);
        }
        // part index (1-based) derived from the fractional part position
        int v_part = (int)(p_downloadParts*p_downloadPart);
        v_list.put(v_part, v_dto);
        s_downloadList.put(p_id, v_list);

        Log.i(TAG, String.format("Update: preparing part %d of %d", v_part, p_downloadParts));

        // Counts distinct indices, since a repeated index overwrites its slot instead of adding
        // one.
        if(v_list.size()==p_downloadParts){
            // the list is ready to download, start to download
            Log.i(TAG, String.format("Update: downloading part %d of %d", 1, p_downloadParts));

            DTOProgress v_firstDTO = v_list.get(1);
            LBDownloadManager.getInstance().downloadContent(v_firstDTO);
        }

    }

    public static void onFinish(DTOProgress p_dto){
        SparseArray<DTOProgress> v_list = s_downloadList.get(p_dto.getDownloadId());

        int v_part = (int)(p_dto.getDownloadPart()*p_dto.getDownloadParts());
        int v_totalParts = p_dto.getDownloadParts();
        // The same formula as downloadContent is applied to the finished part, so only the part
        // whose index equals the part count ends the chain.
        if(v_part==v_totalParts){
            // no more contents to be downloaded, all done
            for (int i=1; i<=v_totalParts; i++){
                // Finish is emitted for every part from 1 to the total, always with -1 as the
                // first argument.
                LBDownloadManager.getInstance().doEmitFinishStep2(-1,v_list.get(i));
            }
            v_list.clear();
            // Removing the id lets a later update with the same id start from an empty list.
            s_downloadList.remove(p_dto.getDownloadId());
        }else {
            // start downloading next part
            Log.i(TAG, String.format("Update: downloading part %d of %d", v_part+1, v_totalParts));
            // The finished part's download size is added to the next part's offset before that
            // part starts.
            long v_offset = p_dto.getDownloadSize();
            DTOProgress v_nextDto = v_list.get(v_part+1);
            v_nextDto.addToOffset(v_offset);
            LBDownloadManager.getInstance().downloadContent(v_nextDto);
        }
    }

    public static void onDownloadProgress(DTOProgress p_dto){
        // Switches the DTO to its effective progress before the value is passed to native code.
        p_dto.useEffectiveDownloadProgress();
        LBDownloadControllerJni.emitDownloadProgress(p_dto);
    }

}
