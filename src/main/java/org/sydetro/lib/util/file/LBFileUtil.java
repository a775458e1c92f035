package org.sydetro.lib.util.file;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.sydetro.lib.LBHelper;

/**
 * <p>Manage all the file issues for the application.</p>
 * <p>Allows file recovery, adding a listener with {@link FileObserver} or writing a file.</p>
 *
 */
public class LBFileUtil 
{

	public static final String TAG = "LBFileUtil";

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;


	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks for external storage and, if present, performs passed operation
	 * @param doIfMounted
	 * @return true iff external storage is mounted
	 */
	public static boolean performExternalStorageOperation(Runnable doIfMounted) {
		boolean storageExists;
		storageExists =  Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (storageExists) {
			if (doIfMounted != null)
				doIfMounted.run();
			return true;
		} else {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
				Log.d("error", "sdcard missing");
			}
			return false;
		}
	}


	/**
	 * Create a file Uri for saving an image or video
	 */
	public static  Uri getOutputMediaFileUri(int type, String p_appName){
		return Uri.fromFile(getOutputMediaFile(type, p_appName));
	}

	/**
	 * Create a File for saving an image or video
	 */
	public static File getOutputMediaFile(int type, String p_appName){
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = null;
		// Any type other than video falls into the pictures folder, but only image and video get a
		// file below, so other types return null.
		if(type==MEDIA_TYPE_VIDEO) {
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_MOVIES), p_appName);
		} else {
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), p_appName);
		}
		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			// Returns null when the folder cannot be created, so callers must check before using
			// the file.
			if (! mediaStorageDir.mkdirs()){
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile = null;
		// Names have one-second resolution: two calls in the same second yield the same file.
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"IMG_"+ timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +
					"VID_"+ timeStamp + ".mp4");
		} 

		return mediaFile;
	}

	/**
	 * <p>Asks the media scanner to add this just created media file to the media content registry.</p>
	 * @param pContext The current context
	 * @param pFile The {@link File} media file just created
	 * @param p_type The  media type of the file (image o video)
	 * This will be used as mime type to add the type to the media content registry.
	 * @see {@link LBFileUtil#MEDIA_TYPE_IMAGE} and {@link LBFileUtil#MEDIA_TYPE_VIDEO}
	 */
	public static void sendBroadCastSaveFile(final Context pContext, final File pFile, final int p_type) {

		String[] v_mimeType = null;
		switch (p_type) {
			case MEDIA_TYPE_VIDEO:
				v_mimeType = new String[]{"video/mp4"};
				break;

			case MEDIA_TYPE_IMAGE:
				v_mimeType = new String[]{"image/jpeg"};
				break;

			// Unknown types are logged and never scanned.
			default:
				Log.e(TAG, "LBFileUtil::sendBroadCastSaveFile: ERROR");
				return;
		}

		final String[] v_path = new String[]{pFile.getPath()};

		MediaScannerConnection.scanFile(pContext, v_path, v_mimeType, null);
	}

	public static File getWriteableDir(final Context pContext) {
		return new File(pContext.getApplicationInfo().dataDir);
	}

	public static File getFileForDataDir(final Context p_context, final String p_fileName) {
		return new File(getWriteableDir(p_context), p_fileName);
	}

	public static File getFileForDataDir(final Context p_context, final int type) {
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile = null;
		// Anything other than video is named as a JPEG image.
		if(type == MEDIA_TYPE_VIDEO) {
			mediaFile = LBFileUtil.getFileForDataDir(p_context, "VID_"+ timeStamp + ".mp4");
		} else {
			mediaFile = LBFileUtil.getFileForDataDir(p_context, "IMG_"+ timeStamp + ".jpg");
		}

		return mediaFile;
		
	}

	/**
	 * <p>Copy a file from source file path to destiny file path.
	 * If destiny path does not exists, then all the needed subdirs will be created.</p>
	 * @param pSource
	 * @param pDest
	 * @throws IOException
	 */
	public static void copyFileCreatingDir(File pSource, File pDest) throws IOException {

		// The parent path is cut at the last "/", so pDest must contain one or substring throws.
		if (!pDest.exists()) {
			// We get the dest path without the file name (the last part of the path)
			String v_destPath = pDest.toString().substring(0, pDest.toString().lastIndexOf("/"));

			// We create all the dirs needed to the destiny file full path.
			File v_path = new File(v_destPath);
			v_path.mkdirs();

			// We create the file.
			pDest.createNewFile();
		}

		// Copy the file.
		copyFile(pSource, pDest);
	}

	/**
	 * <p>Copy a file from source file path to destiny file path. The destiny path must exists before calling this function.</p>
	 * @param pSource
	 * @param pDest
	 * @throws IOException
	 */
	public static void copyFile(File pSource, File pDest) throws IOException {
		FileInputStream inStream = new FileInputStream(pSource);
		FileOutputStream outStream = null;
		try {
			// Opening the output stream truncates an existing destination, so its old content is
			// replaced.
			outStream = new FileOutputStream(pDest);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally {
			if (inStream != null)
				inStream.close();
			if (outStream != null)
				outStream.close();
		}
	}

	/**
	 * @brief List the files present in folder with an extension
	 * @param pFolder The path of the folder to search in
	 * @param pExtension The extension to filter the file names
	 * @return A list of file names, filters by extension, found in the folder
	 */
	public static String[] listFilesInFolderWithExtension(
			String pFolder,
			String pExtension)
	{
		String[] v_files = (new File(pFolder)).list();
		List<String> v_ret = new ArrayList<String>(v_files != null ? v_files.length : 0);

		if (v_files != null)
		{
			for (String v_file : v_files)
			{
				// Only names ending in the extension match: "a.mp3.bak" does not match ".mp3". A
				// missing or unreadable folder gives an empty array.
				if (v_file.endsWith(pExtension))
				{
					v_ret.add(v_file);
				}
			}
		}

		return v_ret.toArray(new String[v_ret.size()]);
	}

	public static void saveToFile(File pFile, byte[] pData)
	{
		// Overwrites the file; any error is only logged, so callers cannot tell if the write
		// failed.
		try {
			FileOutputStream v_FileOutStream;
			v_FileOutStream = new FileOutputStream(pFile);
			try {
				v_FileOutStream.write(pData);
				v_FileOutStream.flush();
			} finally {
				v_FileOutStream.close();
			}
		} catch (Exception e) {
			Log.d("Write file", "error: " + e.getMessage());
		}
	}

	public static void removeFile(File pFile) {
		// A null file is accepted and ignored.
		if(exists(pFile)) {
			pFile.delete();
		}
	}

	public static String getRandomFileName() {
		Calendar v_calendar = Calendar.getInstance();
		Date v_currentDate = v_calendar.getTime();
		// Format is day-month-year-hour-minute-second, unpadded. getMonth is zero-based, hence +1,
		// and getYear counts from 1900.
		return String.format("%d-%d-%d-%d-%d-%d", 
				v_currentDate.getDate(),
				v_currentDate.getMonth() + 1,
				v_currentDate.getYear() + 1900,
				v_currentDate.getHours(),
				v_currentDate.getMinutes(),
				v_currentDate.getSeconds());
	}

	public static void createFileIfNotExists(String filepath) {


	}

	public static boolean exists(String p_filePath) {
		return p_filePath != null && new File(p_filePath).exists();
	}

	public static boolean exists(File p_file) {
		return p_file != null && p_file.exists(); 
	}
	
	public static String getFileNameFromPath(String p_path){
		// Keeps the leading slash: "dir/a.mp3" gives "/a.mp3"; a top-level "a.mp3" stays "a.mp3".
		String v_fileName = p_path.substring(Math.max(p_path.lastIndexOf("/"), 0), p_path.length());
		return v_fileName;
	}
	
	public static String getFileNameWithoutExtensionFromPath(String p_path){
		int v_indexOfExtension = p_path.lastIndexOf(".");
		String v_fileName = "";
		// "dir/a.mp3" gives "/a"; without a dot in the name, "dir/a" and "dir.x/a" give "/a". A
		// top-level "a.mp3" gives "a".
		try {
			// There is no extension, means, the extension is 'missing' but added to the path manually.
			if (v_indexOfExtension == -1 || v_indexOfExtension < p_path.lastIndexOf("/"))
			{
				v_fileName = p_path.substring(Math.max(p_path.lastIndexOf("/"), 0), p_path.length());
			} else
			{
				v_fileName = p_path.substring(Math.max(p_path.lastIndexOf("/"), 0), v_indexOfExtension);
			}
		} catch (StringIndexOutOfBoundsException e) {
			//do nothing
		}
		return v_fileName;
	}
	
	public static String getPathWithoutFileName(String p_path){
		// "dir/a.mp3" gives "dir", with no trailing slash; a top-level "a.mp3" gives "".
		String v_path = p_path.substring(0, Math.max(p_path.lastIndexOf("/"), 0));
		return v_path;
	}
	
	public static String getFileExtensionFromFilePath(String p_path){
		int v_indexOfExtension = p_path.lastIndexOf(".");
		String v_ext;
		if (v_indexOfExtension != -1 && v_indexOfExtension > p_path.lastIndexOf("/")){
			// The extension keeps its dot: ".mp3". A name with no dot gives "", whatever the folders.
			v_ext = p_path.substring(v_indexOfExtension, p_path.length());
		} else {
			v_ext = "";
		}
		return v_ext;
	}
	
	/**
	 * Builds candidate paths similar to the given one, combining lower and upper case
	 * versions of the file name and its extension.
	 * If the path has no extension, the audio extensions .Mp3 and .Wav are tried instead.
	 * @param pPath
	 * @return
	 */
	public static List<String> getSimilarFilePaths(String pPath){
		List<String> v_SimilarFileNames = new ArrayList<String>();
		// Joining works because the folder has no trailing slash and the name keeps its leading
		// one. With an extension, seven entries come back, the original first, and may repeat.
		// "dir/Song" gives twelve, e.g. "dir/song.Mp3", "dir/SONG.WAV", and not the original path.
		String v_path = getPathWithoutFileName(pPath);
		String v_fileName = getFileNameWithoutExtensionFromPath(pPath);
		String v_fileExt = getFileExtensionFromFilePath(pPath);
		if (!v_fileExt.isEmpty()){
			//the file has an extension. I change the file name to lower case letters, upper case letter and names combination with capital letters
			v_SimilarFileNames.add(pPath);
			v_SimilarFileNames.add(v_path + v_fileName.toLowerCase() + v_fileExt);
			v_SimilarFileNames.add(v_path + v_fileName.toLowerCase() + v_fileExt.toLowerCase());
			v_SimilarFileNames.add(v_path + v_fileName.toLowerCase() + v_fileExt.toUpperCase());
			v_SimilarFileNames.add(v_path + v_fileName.toUpperCase() + v_fileExt);
			v_SimilarFileNames.add(v_path + v_fileName.toUpperCase() + v_fileExt.toLowerCase());
			v_SimilarFileNames.add(v_path + v_fileName.toUpperCase() + v_fileExt.toUpperCase());
		} else {
			//if the file does not have an extension I assume it is an audio file, the extensions that are in the list I add to the file name
			List<String> v_extList = Arrays.asList(".Mp3" , ".Wav");
			for (String v_ext : v_extList) {
				v_SimilarFileNames.add(v_path + v_fileName.toLowerCase() + v_ext);
				v_SimilarFileNames.add(v_path + v_fileName.toLowerCase() + v_ext.toLowerCase());
				v_SimilarFileNames.add(v_path + v_fileName.toLowerCase() + v_ext.toUpperCase());
				v_SimilarFileNames.add(v_path + v_fileName.toUpperCase() + v_ext);
				v_SimilarFileNames.add(v_path + v_fileName.toUpperCase() + v_ext.toLowerCase());
				v_SimilarFileNames.add(v_path + v_fileName.toUpperCase() + v_ext.toUpperCase());
			}
		}
		return v_SimilarFileNames;
	}
	
	private static byte[] createChecksum(String filename) throws Exception {
		InputStream fis =  new FileInputStream(filename);

		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;

		// Reads in 1 KB chunks until end of stream; zero-length reads are skipped.
		try {
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
		} finally {
			fis.close();
		}
		return complete.digest();
	}

	// Returns the MD5 digest of the file as a lower case hex string
	public static String getMD5Checksum(String filename) throws Exception {
		byte[] b = createChecksum(filename);
		String result = "";

		for (int i=0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so leading
			// zeros survive: 0x0a becomes "10a", then "0a". The result is 32 characters.
			result +=
					Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}

	/**
	 * Delete ALL the files and folders inside the path given
	 * The path can be with or without last /
	 * @param p_path
	 */
	public static void deleteContent(String p_path) {
		// An empty path does nothing. One trailing "/" is stripped.
		if (!p_path.isEmpty()) {
			Character v_last = new Character(p_path.charAt(p_path.length()-1));

			if (v_last.compareTo(new Character('/')) == 0) {
				p_path = p_path.substring(0, p_path.length()-1);
			}

			File v_file = new File(p_path);

			if (v_file.exists()) {

				// Removes the folder itself too, not only what it holds.
				boolean v_success = deleteContentRecursive(v_file);

				if (!v_success) {
					Log.e(TAG, "Failed to delete content at " + p_path + ". Error deleting files recursively.");
				} else {
					Log.i(TAG, String.format("Removed folder %s and all its contents.", p_path));
				}
			} else {
				Log.e(TAG, "Failed to delete content at " + p_path + ". File does not exist.");
			}
		}
	}

	/**
	 * The path can be with or without last /
	 * @param p_path
	 * @return
	 */
	public static String[] listFilesAtAssetsPath(String p_path) {
		String[] v_ret;

		if (p_path.isEmpty()) {
			v_ret = new String[0];
		} else {

			Character v_last = new Character(p_path.charAt(p_path.length()-1));

			// Stripped because the recursive listing joins names with "/" and must not get a
			// double slash.
			if (v_last.compareTo(new Character('/')) == 0) {
				p_path = p_path.substring(0, p_path.length()-1);
			}


			List<String> v_ret_list = null;
			try {
				v_ret_list = listFilesAtAssetsPathRecursive(p_path);

			} catch (IOException e) {
				// A listing error yields an empty array, not an exception.
				Log.e(TAG, "LBFileUtil::listFilesAtAssetsPath", e);
			}

			if (v_ret_list != null) {
				v_ret = v_ret_list.toArray(new String[v_ret_list.size()]);
			} else {
				v_ret = new String[0];
			}

		}

		return v_ret;
	}

	/**
	 * Params MUST NOT end with "/"
	 * @param p_path
	 * @return
	 * @throws IOException
	 */
	public static List<String> listFilesAtAssetsPathRecursive(String p_path) throws IOException {
		AssetManager v_assetManager = LBHelper.getAssetManager();
		List<String> v_ret = new ArrayList<String>();

		String[] v_list = v_assetManager.list(p_path);

		// An entry whose own listing is empty is reported as a leaf, so an empty asset folder is
		// returned like a file.
		for (String v_file: v_list) {

			String v_path = p_path + '/' + v_file;

			List<String> v_internalList = listFilesAtAssetsPathRecursive(v_path);

			if (v_internalList.isEmpty()) {
				v_ret.add(v_path);
			} else {
				v_ret.addAll(v_internalList);
			}
		}

		return v_ret;
	}

	/**
	 * The path can be with or without last /
	 * @param p_path
	 * @return
	 */
	public static String[] listFilesAtPath(String p_path) {
		String[] v_ret;

		if (p_path.isEmpty()) {
			v_ret = new String[0];
		} else {

			Character v_last = new Character(p_path.charAt(p_path.length()-1));

			if (v_last.compareTo(new Character('/')) == 0) {
				p_path = p_path.substring(0, p_path.length()-1);
			}

			File v_file = new File(p_path);

			// Returns absolute paths of plain files only; a path naming a file returns just that
			// file, and a missing one gives an empty array.
			if (v_file.exists()) {
				List<String> v_ret_list = listFilesAtPathRecursive(v_file);
				v_ret = v_ret_list.toArray(new String[v_ret_list.size()]);
			} else {
				v_ret = new String[0];
			}

		}

		return v_ret;
	}


	/**
	 * 
	 * @param p_file MUST NOT be null
	 * @return List of all paths of files contained inside p_file
	 */
	private static List<String> listFilesAtPathRecursive(File p_file) {
		List<String> v_ret = new ArrayList<String>();

		if (p_file.isDirectory()) {
			File[] v_files = p_file.listFiles();

			// An unreadable folder gives null and adds nothing.
			for (File v_file: v_files != null ? v_files : new File[0]) {

				List<String> v_internal_list = listFilesAtPathRecursive(v_file);

				v_ret.addAll(v_internal_list);
			}
		}  else {

			v_ret.add(p_file.getAbsolutePath());
		}

		return v_ret;
	}


	private static boolean deleteContentRecursive(File p_file) {
		boolean v_success = true;

		if (p_file.isDirectory()) {
			File[] v_files = p_file.listFiles();

			// Children go first because a directory can only be deleted once empty. A failure does
			// not stop the rest; it only makes the result false. An unreadable folder gives null, and
			// nothing inside it is deleted.
			for (File v_file: v_files != null ? v_files : new File[0]) {
				boolean v_subfile_result = deleteContentRecursive(v_file);

				if (!v_subfile_result) {
					v_success = false;
				}

			}
			if (!p_file.delete()) {
				v_success = false;
			}

		} else {

			v_success = p_file.delete();

		}

		return v_success;
	}

	
	public static void copyFile(String p_fileName, String p_file, String p_destiny) {
		File v_originalFile = new File(p_file);
		
		if (v_originalFile.exists()) {
			File v_folder = new File(p_destiny);
			
			if (!v_folder.exists()) {
				if (!v_folder.mkdirs()) {
					Log.e(TAG, String.format("Failed to create directory %s", p_destiny));
				}
			}
			
			// p_fileName may hold subfolders, hence the second mkdirs on the new file's own
			// parent.
			File v_newFile = new File(p_destiny + "/" + p_fileName);
			
			if (!v_newFile.exists()) {
				String v_parentPath = v_newFile.toString();
				v_parentPath = v_parentPath.substring(0, v_parentPath.lastIndexOf("/"));
				File v_parentFolder = new File(v_parentPath);

				if (!v_parentFolder.exists()) {
					if (!v_parentFolder.mkdirs()) {
						Log.e(TAG, String.format("Failed to create directory %s", v_parentPath));
					}
				}
			}
		
			try {
				// A false result only means the file already exists or was not made; the copy
				// still runs and overwrites it.
				if (!v_newFile.createNewFile()) {
					Log.e(TAG, String.format("Failed to create file %s", p_file));
				}
				
				copyFile(v_originalFile, v_newFile);
				
			} catch (IOException e) {
				Log.e(TAG, String.format("Error copying file %s to %s", p_file, p_destiny), e);
			}
		}
		
	}
	

}
