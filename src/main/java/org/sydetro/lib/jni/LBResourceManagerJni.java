/*
 * Static entry points that pass download, file and S3 listing requests on to the bookshelf
 * download, update, resource and file helpers, and native callbacks that hand listing results back
 * to native code. init should run before any S3 listing, because it stores the context and gives
 * it to the S3Client singleton. Download requests are split by the isUpdate flag. The file
 * operations are thin static wrappers that keep no state of their own.
 */
package org.sydetro.lib.jni;

import android.content.Context;

import org.sydetro.lib.bookshelf.aws.storage.LBResourceManager;
import org.sydetro.lib.bookshelf.aws.storage.S3Client;
import org.sydetro.lib.bookshelf.download.LBDownloadManager;
import org.sydetro.lib.bookshelf.download.LBUpdateManager;
import org.sydetro.lib.util.file.LBFileUtil;

public class LBResourceManagerJni
{
    /**
     * Declared native, so its body lives outside Java; its request id parameter matches the one
     * passed to listFilesInFolderAsync.
     */
    public static native void callbackOnDownloadListError( String p_requestId );

    /**
     * Carries the request id and folder together with an array of S3 object metadata structs.
     */
    public static native void callbackOnDownloadListSuccessfullyRequested( String p_requestId,
                                                                           String p_s3Folder,
                                                                           S3Client.S3ObjectMetadataStruct[] p_metadata );

    /**
     * Shared by every caller and null until init runs.
     */
    private static Context m_context;

    public static void init(Context context )
    {
        m_context = context;
        S3Client.sharedInstance().setContext( m_context );
    }

    /**
     * isUpdate picks the route: false goes to the LBDownloadManager instance and true to the
     * static LBUpdateManager. Every argument, isUpdate included, is passed on unchanged.
     */
    public static void downloadContent(String url, String savePath, boolean inQueue, String objId, boolean isUpdate, float msProgressOffset, int msTotalSize, int newContentVersion, String etag)
    {
        if ( !isUpdate ) {
            LBDownloadManager.getInstance().downloadContent(url, savePath, inQueue, objId, isUpdate, msProgressOffset, msTotalSize, newContentVersion, etag );
        }
        else {
            LBUpdateManager.downloadContent(url, savePath, inQueue, objId, isUpdate, msProgressOffset, msTotalSize, newContentVersion, etag);
        }
    }

    public static void deleteContent(String path)
    {
        LBFileUtil.deleteContent(path);
    }

    public static boolean isWaitingInQueueForDownload(final String p_stringPath )
    {
        return false;
    }

    /**
     * Returns at once; the two native callbacks above take the same request id and folder
     * parameters.
     */
    public static void listFilesInFolderAsync( final String p_requestId, final String p_s3Folder )
    {
        LBResourceManager.sharedInstance().listFilesInFolderAsync( p_requestId, p_s3Folder );
    }

    public static void copyFile(String fileName, String sourcePath, String destiny)
    {
        LBFileUtil.copyFile(fileName, sourcePath, destiny);
    }

    public static String[] listFilesInFolderWithExtension(String folder, String extension)
    {
        return LBFileUtil.listFilesInFolderWithExtension(folder, extension);
    }

    /**
     * Despite the plain folder argument, this lists the path inside the app assets through
     * listFilesAtAssetsPath, unlike listFilesInFolderWithExtension.
     */
    public static String[] listFilesInFolder(String folder)
    {
        return LBFileUtil.listFilesAtAssetsPath(folder);
    }

}
