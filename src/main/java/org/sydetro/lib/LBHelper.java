/*
 * Static bridge between the native engine and Android services. init stores the context and
 * listener, gives native code the expansion or APK path and the external asset path, builds the
 * audio, camera, recorder, video and shared-data objects, and starts the AWS-backed managers only
 * when their keys exist. Nearly every other method forwards to one of those static objects, so
 * init must run before any of them, or they fail on null fields. onPause and onResume pause and
 * resume music, the accelerometer and downloads. Many private static wrappers have no caller
 * inside this class.
 */
package org.sydetro.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxBitmap;
import org.sydetro.lib.bookshelf.aws.AWSClientBase;
import org.sydetro.lib.bookshelf.aws.message.SQSClient;
import org.sydetro.lib.bookshelf.aws.storage.LBResourceManager;
import org.sydetro.lib.bookshelf.aws.web.WebLicenseValidatorController;
import org.sydetro.lib.bookshelf.download.LBDownloadManager;
import org.sydetro.lib.bookshelf.inAppPurchase.InAppPurchase;
import org.sydetro.lib.bookshelf.user.UserPreferencesController;
import org.sydetro.lib.jni.LBDBCacheJni;
import org.sydetro.lib.jni.LBNetworkStatusJni;
import org.sydetro.lib.jni.LBResourceManagerJni;
import org.sydetro.lib.sharedData.SharedDataInterface;
import org.sydetro.lib.util.LBDeviceUtil;
import org.sydetro.lib.util.file.LBFileUtil;

/**
 * Holds all state in static fields, so there is one shared set of media, camera and video objects
 * per process, and init replaces it on each call.
 */
public class LBHelper {
	// ===========================================================
	// Fields
	// ===========================================================

	private static LBHelperListener sLBHelperListener;
	/**
	 * Copied from ApplicationInfo in init, and returned unchanged by getCocos2dxPackageName.
	 */
	private static String sPackageName;
	private static AssetManager sAssetManager;
	private static LBAccelerometer sLBAccelerometer;
	/**
	 * Background music and narration use two separate LBMusic instances, so each can be played,
	 * paused and set in volume without touching the other.
	 */
	private static LBMusic sLBBackgroundMusicPlayer;
	private static LBMusic sLBNarrationMusicPlayer;
	private static LBSound sLBSound;
	/**
	 * Remembers whether the accelerometer was requested, so onPause and onResume only switch the
	 * sensor when it was enabled, and a paused app does not turn it on by itself.
	 */
	private static boolean sAccelerometerEnabled;
	/**
	 * Every helper that starts an activity or reads package info uses this context, and
	 * getMainActivity casts it to LBActivity, so init must receive that activity or the cast
	 * throws.
	 */
	private static Context mContext;
	private static LBVideoController sLBVideoController;
	private static LBMediaRecorder sLBMediaRecorder;
	private static LBCamera sLBCamera;
	private static SharedDataInterface sSharedDataInterface;
    private static SharedDataInterface sLicenseDataInterface;
    private static WebLicenseValidatorController sLicenseController;

	// ===========================================================
	// Methods
	// ===========================================================

	public static void init(final Context pContext, final LBHelperListener pCocos2dxHelperListener) {
		Log.d("LBHelper", "init");

		// Must be assigned before getExpansionFilePath on the next steps, because that method
		// reads mContext.
		mContext = pContext;

		final ApplicationInfo applicationInfo = pContext.getApplicationInfo();
		sLBHelperListener = pCocos2dxHelperListener;
		sPackageName = applicationInfo.packageName;
		// Native code receives either the expansion file path or, as a fallback, the installed
		// APK's sourceDir.
		LBHelper.nativeSetApkPath(LBHelper.getExpansionFilePath());

		// The path has the form shown in getAbsolutePathOnExternalStorage, ending in
		// "files/assets/".
		LBHelper.nativeSetExternalAssetPath(LBHelper.getAbsolutePathOnExternalStorage(applicationInfo, "assets/"));

		sLBAccelerometer = new LBAccelerometer(pContext);
		sLBCamera = new LBCamera(pContext);
		sLBMediaRecorder = new LBMediaRecorder();
		sLBBackgroundMusicPlayer = new LBMusic(pContext);
		sLBNarrationMusicPlayer = new LBMusic(pContext);
		sLBSound = new LBSound(pContext);
		sAssetManager = pContext.getAssets();
		sLBVideoController = new LBVideoController(pContext);
		// The shared-data store needs init with the context before the get and set wrappers below
		// can read or write it.
		sSharedDataInterface = new SharedDataInterface();
		sSharedDataInterface.init(mContext);
		LBDownloadManager.getInstance().init(pContext);
		
		// If the AWS has acess Keys, then initialize the resource manager
		if (AWSClientBase.getAccessKey() != null && AWSClientBase.getSecretKey() != null) {
			LBResourceManager.sharedInstance().setContext(mContext);
			LBResourceManagerJni.init(pContext);
			LBDBCacheJni.init(pContext);
		}
		// SQS starts only when both named analytics entries return non-null from getAccessKey.
		if (AWSClientBase.getAccessKey("analytics_access_key") != null
				&& AWSClientBase.getAccessKey("analytics_secret_key") != null) {
			SQSClient.sharedInstance().init();
		}

		// The remaining singletons get the same context, so they all refer to the activity passed
		// to init.
		UserPreferencesController.sharedInstance().init(mContext);
		Cocos2dxBitmap.setContext(pContext);
		InAppPurchase.sharedInstance().setContext(pContext);
		LBNetworkStatusJni.init(pContext);
	}

	/**
	 * Looks up the app's versionCode to find the expansion file for that version. If the package
	 * lookup throws, the error is printed and packageInfo stays null. A null result from the
	 * helper also leads to the APK path, so the method returns a path as long as sourceDir is set.
	 */
	public static String getExpansionFilePath() {
	    PackageManager v_packageManager = mContext.getPackageManager();
	    PackageInfo v_packageInfo = null;
        try {
            v_packageInfo = v_packageManager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	    
        String v_resPath = null;
        if (v_packageInfo != null) { v_resPath = APKExpansionSupport.getAPKExpansionFilePath(mContext, v_packageInfo.versionCode); }
	    if (v_resPath == null) {
	        v_resPath = mContext.getApplicationInfo().sourceDir;
	    }
	    return v_resPath;
	}
	
	/**
	 * Opens the expansion zip for the current versionCode, passing it as both the main and the
	 * patch version. Returns null when the package lookup fails or the zip cannot be opened, so
	 * callers must check for null.
	 */
	public static ZipResourceFile getExpansionZipFile() {
	    PackageManager v_packageManager = mContext.getPackageManager();
        PackageInfo v_packageInfo = null;
        try {
            v_packageInfo = v_packageManager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if (v_packageInfo != null) {
            try { return APKExpansionSupport.getAPKExpansionZipFile(mContext, v_packageInfo.versionCode, v_packageInfo.versionCode); } catch (IOException e) { e.printStackTrace(); }
        }
        return null;
	}
	
	public static String getCocos2dxPackageName() {
		return sPackageName;
	}

	/**
	 * Returns only the ISO language part of the default locale, for example "en" for English in
	 * the United States, with no country.
	 */
	public static String getCurrentLanguage() {
		final Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static AssetManager getAssetManager() {
		return sAssetManager;
	}

	/**
	 * Sets the flag first, so a later onPause or onResume sees the request even if enable itself
	 * changes nothing.
	 */
	public static void enableAccelerometer() {
		sAccelerometerEnabled = true;
		sLBAccelerometer.enable();
	}

	public static void setAccelerometerInterval(final float interval) {
		sLBAccelerometer.setInterval(interval);
	}

	public static void disableAccelerometer() {
		sAccelerometerEnabled = false;
		sLBAccelerometer.disable();
	}

	public static void preloadBackgroundMusic(final String pPath) {
		sLBBackgroundMusicPlayer.preloadBackgroundMusic(pPath);
	}

	public static void playBackgroundMusic(final String pPath, final boolean isLoop) {
		sLBBackgroundMusicPlayer.playBackgroundMusic(pPath, isLoop);
	}

	public static void resumeBackgroundMusic() {
		sLBBackgroundMusicPlayer.resumeMusic();
	}

	public static void pauseBackgroundMusic() {
		sLBBackgroundMusicPlayer.pauseMusic();
	}

	public static void stopBackgroundMusic() {
		sLBBackgroundMusicPlayer.stopBackgroundMusic();
	}

	public static void rewindBackgroundMusic() {
		sLBBackgroundMusicPlayer.rewindBackgroundMusic();
	}

	public static boolean isBackgroundMusicPlaying() {
		return sLBBackgroundMusicPlayer.isBackgroundMusicPlaying();
	}

	public static float getBackgroundMusicVolume() {
		return sLBBackgroundMusicPlayer.getBackgroundVolume();
	}

	public static void setBackgroundMusicVolume(final float volume) {
		sLBBackgroundMusicPlayer.setBackgroundVolume(volume);
	}

	
	/**
	 * Narration reuses the music player's background-volume setter on its own instance, so
	 * background volume stays unchanged.
	 */
	public static void setNarrationVolume(final float volume) {
		sLBNarrationMusicPlayer.setBackgroundVolume(volume);
	}
	
	public static void preloadNarration(final String path){
		sLBNarrationMusicPlayer.preloadBackgroundMusic(path);	
	}
	
	public static void playNarration(final String path, final boolean isLoop){
		sLBNarrationMusicPlayer.playBackgroundMusic(path, isLoop);
	}
	
	public static void resumeNarration(){
		sLBNarrationMusicPlayer.resumeMusic();
	}
	
	public static void pauseNarration(){
		sLBNarrationMusicPlayer.pauseMusic();
	}
	
	public static void stopNarration(){
		sLBNarrationMusicPlayer.stopBackgroundMusic();
	}
	
	public static void preloadEffect(final String path) {
		sLBSound.preloadEffect(path);
	}

	/**
	 * The returned id is the handle that resumeEffect, pauseEffect and stopEffect expect.
	 */
	public static int playEffect(final String path, final boolean isLoop, final float p_volume) {
		return sLBSound.playEffect(path, isLoop, p_volume);
	}

	public static void resumeEffect(final int soundId) {
		sLBSound.resumeEffect(soundId);
	}

	public static void pauseEffect(final int soundId) {
		sLBSound.pauseEffect(soundId);
	}

	public static void stopEffect(final int soundId) {
		sLBSound.stopEffect(soundId);
	}

	/**
	 * Stops by path rather than by id, for callers that did not keep the id from playEffect.
	 */
	public static void stopEffectByFilePath(final String path) {
		sLBSound.stopEffectByFilePath(path);
	}

	public static float getEffectsVolume() {
		return sLBSound.getEffectsVolume();
	}

	public static void setEffectsVolume(final float volume) {
		sLBSound.setEffectsVolume(volume);
	}

	public static void unloadEffect(final String path) {
		sLBSound.unloadEffect(path);
	}

	public static void pauseAllEffects() {
		sLBSound.pauseAllEffects();
	}

	public static void resumeAllEffects() {
		sLBSound.resumeAllEffects();
	}

	public static void stopAllEffects() {
		sLBSound.stopAllEffects();
	}

	/**
	 * 
	 * @return the volume of the current system.
	 */
	public static float getSystemVolume() {
		return sLBSound.getSystemVolume();
	}

	public static void setSystemVolume(float p_volume) {
		sLBSound.setSystemVolume(p_volume);
	}

	public static boolean isSystemMute() {
		return sLBSound.isSystemMute();
	}

	/**
	 * Releases only the two music players and the sound pool. Camera, recorder and video objects
	 * are left as they are.
	 */
	public static void end() {
		sLBBackgroundMusicPlayer.end();
		sLBNarrationMusicPlayer.end();
		sLBSound.end();
	}

	public static void onResume() {
		// The sensor is re-enabled only if it was enabled before the pause, matching onPause
		// below.
		if (sAccelerometerEnabled) {
			sLBAccelerometer.enable();
		}

		// Both players resume unconditionally, so any music that was paused by hand before the app
		// went to background will restart here.
		sLBBackgroundMusicPlayer.resumeMusic();
		sLBNarrationMusicPlayer.resumeMusic();
		LBDownloadManager.getInstance().onResume();
	}

	public static void onPause() {
		if (sAccelerometerEnabled) {
			sLBAccelerometer.disable();
		}

		sLBBackgroundMusicPlayer.pauseMusic();
		sLBNarrationMusicPlayer.pauseMusic();
		LBDownloadManager.getInstance().onPause();
	}
	
	public static void onDestroy() {
        LBDownloadManager.getInstance().onDestroy();
    }

	/**
	 * Returns the manifest versionName, or "" if the package cannot be found, never null from the
	 * catch path.
	 */
	public static String getVersionString() {
		String version = "";
		try {
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public static String getStoreURLPreffix() {
		if (Build.MANUFACTURER.toLowerCase().contains("amazon")){
			return "amzn://apps/android?p=";
		} else {
			return "market://details?id=";
		}
	}
	
	
	/**
	 * Kills the current process at once, so no further lifecycle callback such as onDestroy runs.
	 */
	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// ===========================================================
	// Private things
	// ===========================================================

	public interface LBHelperListener {
		public void showDialog(final String pTitle, final String pMessage);

		public void showEditTextDialog(final String pFontName, final String pContent, final int pInputMode,
				final int pInputFlag, final int pReturnType, final int pMaxLength, final float x, final float y, final float height, final float width,  final float fontSize);

		public void runOnGLThread(final Runnable pRunnable);
	}

	/**
	 * Receives the edited text as UTF-8 bytes. setEditTextDialogResult calls it only from a
	 * Runnable on the GL thread.
	 */
	private static native void nativeSetEditTextDialogResult(final byte[] pBytes);

	private static native void nativeSetApkPath(final String pApkPath);
	private static native void nativeSetExternalAssetPath(final String pAssetPath);

	public static native String nativeGetResourcePath();
	
	public static native void nativeHandleBackPressed();
	
	public static native void nativeMoveOpenGLLayer(int v_diff);

	private static void showUncancelableDialog(final String pTitle, final String pMessage) {
		getMainActivity().showUncancelableDialog( pTitle, pMessage );
	}

	/**
	 * Starts the home screen, which sends the app to background without finishing it. NEW_TASK
	 * lets the intent start from any Context.
	 */
	private static void goToBackground() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(startMain);
	}

	private static void showDialog(final String pTitle, final String pMessage) {
		sLBHelperListener.showDialog(pTitle, pMessage);
	}

	private static void showEditTextDialog(final String pFontName, final String pMessage, final int pInputMode,
			final int pInputFlag, final int pReturnType, final int pMaxLength, final float p_x, final float p_y, final float p_height, final float p_width,  final float p_fontSize) {
		sLBHelperListener.showEditTextDialog(pFontName, pMessage, pInputMode, pInputFlag, pReturnType, pMaxLength, p_x, p_y, p_height, p_width, p_fontSize);
	}

	/**
	 * Converts the result to UTF-8 on the calling thread and posts the native call to the GL
	 * thread, so native code never sees it from the UI thread. A null pResult throws a
	 * NullPointerException before anything is posted. If the encoding exception were thrown, the
	 * result would be dropped without notice.
	 */
	public static void setEditTextDialogResult(final String pResult) {
		try {
			final byte[] bytesUTF8 = pResult.getBytes("UTF8");

			sLBHelperListener.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeSetEditTextDialogResult(bytesUTF8);
				}
			});
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * For package "a.b" and path "assets/", this gives the external storage root followed by
	 * "/Android/data/a.b/files/assets/". The string is built directly and no directory is created.
	 */
	private static String getAbsolutePathOnExternalStorage(final ApplicationInfo pApplicationInfo, final String pPath) {
		return Environment.getExternalStorageDirectory() + "/Android/data/" + pApplicationInfo.packageName + "/files/" + pPath;
	}

    // Camera methods    
	private static void showBehindCurrentView(float p_offsetX, float p_width) {sLBCamera.showBehindCurrentView(p_offsetX, p_width);}
	public static void showBehindCurrentView() {sLBCamera.showBehindCurrentView();}
	private static void removeCamera() {sLBCamera.removeCamera();}
	private static void swapCamera() {sLBCamera.swapCamera();}
	private static void takePicture(String p_fileName) {sLBCamera.takePicture(p_fileName);}
	private static void saveImageOnGallery(String p_filePath) {sLBCamera.saveToGallery(p_filePath, LBFileUtil.MEDIA_TYPE_IMAGE);}
	private static void resetMainActivityLayout(){getMainActivity().resetLayout();}
	/**
	 * Throws ClassCastException if init was given a context that is not an LBActivity.
	 */
	public static LBActivity getMainActivity(){return (LBActivity)mContext;}
	private static boolean isFrontCameraShown(){return sLBCamera.isFrontCameraShown();}
	private static boolean hasFrontAndBackCamera(){return sLBCamera.hasFrontAndBackCamera();}
	private static boolean hasCamera(){return sLBCamera.hasCamera();}

	//PDf
	private static void loadPDF(String p_filePath) {
		// Views a local file through a file Uri. If no app handles application/pdf, startActivity
		// throws ActivityNotFoundException, which this method does not catch.
		Intent v_intent = new Intent(Intent.ACTION_VIEW);
		v_intent.setDataAndType(Uri.fromFile(new File(p_filePath)), "application/pdf");
		mContext.startActivity(v_intent);
	}
	
	
	// Media Recorder methods
	private static void startPreview(){sLBCamera.startPreview();}
	private static void startRecording(){sLBMediaRecorder.start();}
	private static void stopRecording(){sLBMediaRecorder.stop();}
	private static void quitRecording(){sLBMediaRecorder.quitRecording();}
	private static void initializeRecording(){sLBMediaRecorder.initializeRecording();}
	private static void setOutputFile(String p_filePath){sLBMediaRecorder.setOutputFile(p_filePath);}
	private static void prepareRecorder(){sLBMediaRecorder.prepare();}
	private static void releaseRecorder(){sLBMediaRecorder.releaseRecorder();}
	private static float getAvgPower(){return sLBMediaRecorder.getAvgPower();}
	private static float getPeakPower(){return sLBMediaRecorder.getPeakPower();}
	private static void playRecording(){sLBMediaRecorder.playRecording();}

	// Loading
	public static void showActivityIndicator(){getMainActivity().showLoading();}
	public static void hideActivityIndicator(){getMainActivity().hideLoading();}
	private static void hideSplashScreen(){getMainActivity().hideSplashScreen();}
	
	// custom email methods
    private static void openEmailActivity() {getMainActivity().openEmailActivity();}
    
    /**
     * No handler check is made, so a URL that no app can open throws from startActivity.
     */
    public static void openUrl(String p_url){
        Intent v_intent = new Intent(Intent.ACTION_VIEW);
        v_intent.setData(Uri.parse(p_url));
        mContext.startActivity(v_intent);
    }
    
    public static void reloadCamera() {
        sLBCamera.reload();
    }
    
    public static float getCameraOffsetY() {
        return sLBCamera.getPreviewSizeOffsetY();
    }
    
    /**
     * Finds a resource id by reflection on the app's generated R class. Nested class names look
     * like "pkg.R$drawable", so splitting on "$" and taking index 1 gives "drawable", which is
     * compared to className. getInt reads the static field, and its argument is ignored for static
     * fields.
     */
    public static int getResourseIdByName(String packageName, String className, String name) {
		int id = 0;
	    try {
	    	Class[] classes = Class.forName( packageName + ".R").getClasses();
	        Class desireClass = null;
	 
	        for (int i = 0; i < classes.length; ++i){
	        	if( classes[i].getName().split( "\\$" )[1].equals( className ) ){
	                desireClass = classes[ i ];
	                break;
	            }
	        }
	        // When no nested class matches, or any reflection exception is caught, id stays 0, so
	        // callers must treat 0 as not found.
	        if (desireClass != null)
	            id = desireClass.getField(name).getInt(desireClass);
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (SecurityException e) {
	        e.printStackTrace();
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    } catch (NoSuchFieldException e) {
	        e.printStackTrace();
	    }
	    return id;
	}
    
    private static void showInterstitial() {
    	getMainActivity().showInterstitial();
    }
    
    private static void recordScreen(String p_viewName) {
    	getMainActivity().recordScreen(p_viewName);
    }

	private static void showDolbyEnabledAlert(String p_language) {
		getMainActivity().showDolbyEnabledAlert(p_language);
	}

	private static void setLockOrientation(boolean p_value) {
		getMainActivity().setLockOrientation(p_value);
	}

	/**
	 * Lowercased here, so comparisons against it can use lowercase literals.
	 */
	private static String getManufacturer()	{
		return Build.MANUFACTURER.toLowerCase();
	}
	
	private static String getDevice() {
		return LBDeviceUtil.GetDevice();
	}
	
	// ===========================================================
	// Video Methods
	// ===========================================================
		
	public static String getCurrentLocation() {
		return Locale.getDefault().getCountry().toLowerCase();
	}

	public static void moveOpenGLLayer(int diff) {
		LBHelper.nativeMoveOpenGLLayer(diff);
	}

	/**
	 * The two loaders differ only in the fourth argument: false here and true in
	 * loadVideoViewFront. The native view address is passed through unchanged.
	 */
	public static void loadVideoView(boolean p_hideMenu, boolean p_defaultScaleMode, float p_startTime, boolean p_pauseOnFirstFrame, long p_addr) {
		sLBVideoController.loadVideoView(p_hideMenu, p_defaultScaleMode, p_startTime, false, p_pauseOnFirstFrame, p_addr);
	}

	public static void loadVideoViewFront(boolean p_hideMenu, boolean p_defaultScaleMode, float p_startTime, boolean p_pauseOnFirstFrame, long p_addr) {
		sLBVideoController.loadVideoView(p_hideMenu, p_defaultScaleMode, p_startTime, true, p_pauseOnFirstFrame, p_addr);
	}

	public static void setDefaultScaleMode(boolean p_defaultScaleMode) {
		sLBVideoController.setDefaultScaleMode(p_defaultScaleMode);
	}

	public static float getVideoDuration() {
		return sLBVideoController.getVideoDuration();
	}

	public static float getCurrentTime() {
		return sLBVideoController.getCurrentTime();
	}

	public static float getVolume() {
		return sLBVideoController.getVolume();
	}

	public static void setVolume(float p_volume) {
		sLBVideoController.setVolume(p_volume);
	}

	public static void setVideoFilePath(String p_filePath) {
		sLBVideoController.setVideoFilePath(p_filePath);
	}

	public static void playVideo() {
		sLBVideoController.playVideo();
	}

	public static void stopVideo() {
		sLBVideoController.stop();
	}

	public static boolean isFullscreenVideo() {
		return sLBVideoController.isFullscreenVideo();
	}

	public static void setVideoPosition(int p_x, int p_y) {
		sLBVideoController.setVideoPosition(p_x, p_y);
	}
	
	public static void setScaleAndRotation(float p_scale, float p_rotation) {
		sLBVideoController.setScaleAndRotation(p_scale, p_rotation);
	}

	public static void setOriginalVideoDimensions(float p_width, float p_height) {
		sLBVideoController.setOriginalVideoDimensions(p_width, p_height);
	}

	public static void setVideoRect(float p_x, float p_y, float p_width, float p_height) {
		sLBVideoController.setVideoRect(p_x, p_y, p_width, p_height);
	}

	public static void setVideoDimension(int p_width, int p_height) {
		sLBVideoController.setVideoDimension(p_width, p_height);
	}

	public static boolean isPlayingVideo() {
		return sLBVideoController.isPlayingVideo();
	}

	public static boolean isPausedVideo() {
		return sLBVideoController.isPausedVideo();
	}

	public static void setFullscreenVideo(boolean p_fullscreen) {
		sLBVideoController.setFullscreenVideo(p_fullscreen);
	}

	public static void pauseVideo() {
		sLBVideoController.pauseVideo();
	}
	
	public static void pauseOrResumeVideo(boolean p_hideOnPause) {
		sLBVideoController.pauseOrResumeVideo(p_hideOnPause);
	}
	
	public static void handleAppDidEnterBackground() {
		// The camera is notified before the video controller, and handleAppDidEnterForeground
		// keeps the same order.
		sLBCamera.handleAppDidEnterBackground();
		sLBVideoController.handleAppDidEnterBackground();
	}

	public static void handleAppDidEnterForeground() {
		sLBCamera.handleAppDidEnterForeground();
		sLBVideoController.handleAppDidEnterForeground();
	}
	
	public static void saveVideoOnGallery() {
		sLBCamera.saveVideoOnGallery();
	}
	
	public static void startVideoCapture() {
		sLBCamera.startVideoCapture();
	}
	
	public static void stopVideoCapture() {
		sLBCamera.stopVideoCapture();
	}
	
	public static void resumeVideo() {
		sLBVideoController.resumeVideo();
	}

	public static void setVideoCurrentTime(float p_time, boolean p_forceSeekTo) {
		sLBVideoController.setVideoCurrentTime(p_time, p_forceSeekTo);
	}
	/**
	 * Stores the native view address as the controller's callback target. This is the same kind of
	 * value loadVideoView receives as p_addr.
	 */
	public static void setCurrentVideoView(long p_viewAddr) {
		sLBVideoController.setNativeVideoViewCallback(p_viewAddr);
	}

	// =====================================================
	// Shared Data Method
	// =====================================================

	public static void setStringForKey(String p_key, String p_value) {
		// All shared-data wrappers pass null as the first argument. Missing keys read back as ""
		// for strings and as an empty array for lists.
		sSharedDataInterface.saveStringToMap(null, p_key, p_value);
	}

	public static String getStringForKey(String p_key) {
		return sSharedDataInterface.getStringFromMap(null, p_key, "");
	}
	
	public static void setStringListForKey(String p_key, List<String> p_list) {
		sSharedDataInterface.setStringListToMap(null, p_key, p_list);
	}

	public static String[] getStringListForKey(String p_key) {
		return sSharedDataInterface.getStringListFromMap(null, p_key, new String[]{});
	}

	public static void removeAllItems() {
		sSharedDataInterface.removeAllItems();
	}
	
	// Screen diagonal in inches, compared against a 7.9 inch threshold
	public static boolean isLessThan7Inches() {
		// dm.density times DENSITY_DEFAULT (160) gives the density bucket in dpi, not the physical
		// xdpi, so the result is an estimate. For 1280x800 at density 1.0: 1280/160=8, 800/160=5,
		// sqrt(64+25)≈9.43, so it returns false. At 800x480 with density 1.0 it is
		// sqrt(25+9)≈5.83, which returns true.
		DisplayMetrics dm = getMainActivity().getResources().getDisplayMetrics();

		double density = dm.density * DisplayMetrics.DENSITY_DEFAULT;
		double x = Math.pow(dm.widthPixels / density, 2);
		double y = Math.pow(dm.heightPixels / density, 2);

		double screenInches = Math.sqrt(x + y);
		Log.d("debug", "Screen inches : " + screenInches);

		return (screenInches < 7.9d);
	}
	
	// To check if is debug mode
	public static boolean isDebuggable() 
	{
	     boolean debuggable = false;
	      
	     // Reads FLAG_DEBUGGABLE from the installed ApplicationInfo, which reflects the manifest
	     // and build flags rather than the Java build type.
	     PackageManager pm = mContext.getPackageManager();
	     try
	     {
	          ApplicationInfo appinfo = pm.getApplicationInfo(mContext.getPackageName(), 0);
	          debuggable = (0 != ( appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
	     }

	     catch(PackageManager.NameNotFoundException e)
	     {
	          // debuggable variable will remain false
	     }
	      
	     return debuggable;
	}
	
	/**
	 * Get the audio file duration
	 * @param p_filePath
	 * @return float audio file duration in seconds
	 */
	public static float getAudioFileDurationInSeconds(final String p_filePath) {
		// Uses the background player instance to measure the file. Any file path works, not only
		// files playing as background music.
		return sLBBackgroundMusicPlayer.getAudioFileDurationInSeconds(p_filePath);
	}
	
	public static void validateDevice() {
	    // The device's ANDROID_ID is passed as the unique key to the static license validation.
	    final String v_uniqueDeviceKey = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	    WebLicenseValidatorController.validateDevice(v_uniqueDeviceKey);
	}
	
	public static void showInvalidLicense() {
	    getMainActivity().showInvalidLicenseMessage();
	}
}
