/*
 * Shows a camera preview behind the activity's content, takes still pictures and records video
 * with the android.hardware.Camera API, and reports results to native code on the GL thread. A
 * SurfaceView inside a FrameLayout hosts the preview, and its holder callbacks drive the camera
 * lifecycle: creation turns on the orientation listener and opens the camera, a change re-checks
 * rotation and starts the preview, and destruction stops both. A rotation change calls reload(),
 * which reopens the camera and recomputes the display angle. That angle orients the preview, hints
 * the video orientation and goes to native code. Recording unlocks the camera for a MediaRecorder
 * and watches the output file, so that onWriteFinished can send the path and angle to native code.
 * Picture, preview and video sizes are the ones whose aspect ratio is closest to the screen's,
 * capped at 1920x1200.
 */
package org.sydetro.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.FileObserver;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.sydetro.lib.util.LBWindowUtil;
import org.sydetro.lib.util.file.IFileWriter;
import org.sydetro.lib.util.file.LBFileObserver;
import org.sydetro.lib.util.file.LBFileUtil;

/**
 * Extending OrientationEventListener makes enable()/disable() switch the onOrientationChanged
 * callbacks on and off, and ErrorCallback routes camera errors to onError.
 */
public class LBCamera extends OrientationEventListener implements IFileWriter, ErrorCallback
{
    private static final String TAG = "LBCamera";
    
    /**
     * The constructor casts the given Context, so it must be an LBActivity or construction throws
     * ClassCastException.
     */
    private final LBActivity mContext;
    
    private Camera mCamera;
    /**
     * -1 means no camera is chosen yet; surfaceCreated picks one, and initCamera and
     * setCameraDisplayOrientation do nothing while it stays -1.
     */
    private int mCameraId = -1;
    
    // Views
    private SurfaceView mSurfaceView;
    private FrameLayout mCameraLayout; // Contains mSurfaceView with correct size
    private SurfaceHolder mSurfaceHolder;
    
    private SensorManager m_sensorManager;
    /**
     * Mirrors whether enable() is in effect, so enableSensor and disableSensor never repeat the
     * listener call, and checkOrientation ignores rotation while it is false.
     */
    private Boolean m_enabled = false;
    /**
     * -1 never equals a Display rotation constant (0 to 3), so after stopCamera the next
     * checkOrientation with the listener on always triggers a reload.
     */
    private int m_currentScreenRotation = -1;
    /**
     * Set by setCameraDisplayOrientation and reset to 0 by stopCamera, so a picture or video taken
     * before orientation is set reports 0.
     */
    private int m_displayOrientationAngle;
    private boolean m_hasFrontCamera = false;
    
    private boolean m_surfaceDestroyed = false;
    /**
     * Set only when the app goes to the background with a camera open, and cleared by
     * handleAppDidEnterForeground after it re-shows the preview.
     */
    private boolean m_comingFromBackground = false;
    /**
     * Output path of the latest recording; saveVideoOnGallery moves this file, so it is null until
     * prepareVideoRecorder has run.
     */
    private String m_videoFilePath = null;
    private LBFileObserver m_fileObserver = null;
    
    private int m_originalOffsetX; // Set by showBehindCurrentView
    private int m_originalWidth; // Set by showBehindCurrentView
    
    // Last best preview size, used as a fallback for the video frame size.
    private Size m_bestPreviewSize = null;
    
    private MediaRecorder m_mediaRecorder = null;
    /**
     * Guards startVideoCapture against starting twice and stopVideoCapture against stopping a
     * recorder that never started.
     */
    private boolean m_isRecording = false;
    
    /**
     * Both natives are called only through the runOnGLThread wrappers below, never directly from
     * camera or UI callbacks.
     */
    private static native void nativeDidFinishPickingMedia(int rotationAngle);
    private static native void nativeSetSavedFilePath(String filePath);
    
    @SuppressLint("NewApi")
    public LBCamera(Context pContext)
    {
        super(pContext);
        mContext = (LBActivity)pContext;
        initSurfaceView();
        
        m_sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        
        // Only isFrontCameraShown reads this, to decide whether a single camera is a front one.
        m_hasFrontCamera = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    private void initSurfaceView()
    {
        Log.i(TAG, "LBCamera::initSurfaceView");
        mSurfaceView = new SurfaceView(mContext);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(new Callback()
        {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                // The listener is turned off before the camera is released, so an orientation
                // callback cannot reload a camera that is going away.
                disableSensor();
                stopCamera();
                m_surfaceDestroyed = true;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                enableSensor();

                if (mCameraId == -1)
                {
                    // With two or more cameras this picks id 1, otherwise id 0; for example, a
                    // device with one camera gets 0. It runs only the first time, so swapCamera's
                    // choice survives surface recreation.
                    mCameraId = Camera.getNumberOfCameras() <= 1 ? 0 : 1;
                }

                // Opens the camera and binds it to the holder; the preview itself starts in
                // surfaceChanged.
                initCamera();
                
                m_surfaceDestroyed = false;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height)
            {
                // If the rotation changed, this reloads, which already starts the preview; calling
                // startPreview again is then harmless.
                checkOrientation();
                startPreview();
            }
        });
        // Push buffers are the surface type the camera preview needs on older API levels; newer
        // levels ignore it.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    public void showBehindCurrentView()
    {
        // Reuses the offset and width stored by the two-argument overload, both 0 until that
        // overload has run; the foreground handler relies on it.
        showBehindCurrentView(m_originalOffsetX, m_originalWidth);
    }
    
    public void showBehindCurrentView(float pOffsetX, float pWidth)
    {
        // Nothing is shown when the device reports no cameras. The layout is built only once but
        // is added to the activity on each call.
        if (hasCamera())
        {
            setLayoutSize(pOffsetX, pWidth);
            createLayoutForCameraView();
            mContext.addLayoutToActivity(mCameraLayout, false);
        }
    }

    private void setLayoutSize(float pOffsetX, float pWidth)
    {
        m_originalOffsetX = (int) pOffsetX;
    	// Both values are truncated to int and only stored here; nothing in this class applies
    	// them to the layout.
    	m_originalWidth = (int) pWidth;
    }
    
    private boolean hasToOffsetPreview(Camera.Size pPreviewSize, float pPreviewOffset)
    {
    	Point vDeviceSize = getDeviceScreenSize();
    	int vDeviceWidth = vDeviceSize.x;
    	int vDeviceHeight = vDeviceSize.y;
    	
    	// Offsetting is needed only when the preview is narrower than the screen, no taller, and
    	// the computed offset is positive.
    	return pPreviewSize.width < vDeviceWidth && pPreviewSize.height <= vDeviceHeight && pPreviewOffset > 0;
    }

    public float getPreviewSizeOffsetY()
    {
        Point vScreenSize = getDeviceScreenSize();
        int vScreenWidth = vScreenSize.x;
        int vScreenHeight = vScreenSize.y;
        float vPreviewOffset;
        
        if (mCamera == null)
        {
        	vPreviewOffset = 0;
        }
        else
        {
        	// Offset derived from the best preview size scaled to the screen width
        	Camera.Parameters vParameters = mCamera.getParameters();
        	Size vPreviewSize = getBestSize(vParameters.getSupportedPreviewSizes());
            // Example: preview 640x480 on an 800x480 screen gives 480/640*800 - 480 = 120, and all
            // three checks pass, so the offset is 120. Preview 1280x720 on a 1080x1920 screen
            // gives -1312.5, which is reset to 0.
            vPreviewOffset = ((float)vPreviewSize.height / vPreviewSize.width) * vScreenWidth - vScreenHeight;
        
            Log.i(TAG, "Calculated camera offset: " + vPreviewOffset);
            
            if (!hasToOffsetPreview(vPreviewSize, vPreviewOffset))
    		{
    			vPreviewOffset = 0;
    		}
        }

        return vPreviewOffset;
    }

    private void createLayoutForCameraView()
    {
    	// Built lazily once, so the SurfaceView is never added to a second parent by repeated
    	// calls.
    	if (mCameraLayout == null)
    	{
	        mCameraLayout = new FrameLayout(mContext);
	
	        FrameLayout.LayoutParams paramsOutView = new FrameLayout.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        mCameraLayout.setLayoutParams(paramsOutView);
	        
	        mCameraLayout.addView(mSurfaceView);
    	}
    }

    private static Camera openCamera(int pCameraId)
    {
    	Log.i(TAG, "LBCamera::openCamera");
        Camera vCam = Camera.open(pCameraId);
        Log.i(TAG, "LBCamera::openCamera: camera opened");
        return vCam;
    }
    
    public void stopCamera()
    {
    	if (mCamera != null)
        {
    		Log.i(TAG, "LBCamera::stopCamera");
    		mCamera.stopPreview();
            releaseCamera();
            
            // Cleared so the next orientation check sees an unknown rotation and reloads.
            m_displayOrientationAngle = 0;
            m_currentScreenRotation = -1;
        }
    }

    private void initCamera()
    {
        if (mCameraId > -1)
        {
        	Log.i(TAG, "LBCamera::initCamera");
        	// mCameraId must be chosen first; a RuntimeException from Camera.open is not caught
        	// here.
        	mCamera = openCamera(mCameraId);
        	mCamera.setErrorCallback(this);
        	
        	// Picks picture and preview sizes closest to the screen's aspect ratio.
        	configurePictureSize();
            
        	try {
        		mCamera.setPreviewDisplay(mSurfaceHolder);
            } catch (IOException e) {
            	Log.e(TAG, "LBCamera::initCamera: IOException");
            	// After a failure mCamera is null, which startPreview, stopCamera and
            	// setCameraDisplayOrientation all check for.
            	releaseCamera();
            }
        }
    }

    public void startPreview()
    {
    	Log.i(TAG, "LBCamera::startPreview");
        // No camera is open when attaching the preview failed in initCamera.
        if (mCamera != null) mCamera.startPreview();
    }

    public void swapCamera()
    {
        // With a single camera this does nothing; otherwise it toggles between ids 0 and 1 and
        // reopens the camera.
        if (hasFrontAndBackCamera())
        {
            if (mCameraId == 1)
            {
                mCameraId = 0;
            }
            else
            {
                mCameraId = 1;
            }
            reload();
        }
    }
    
    private float getRatioFromSize(Size pSize)
    {
    	// For example, 1920x1080 gives about 1.78, and 640x480 gives about 1.33.
    	return (float)pSize.width / pSize.height;
    }
    
    // Returns the size whose aspect ratio is closest to the screen's.
    private Size getBestSize(List<Size> pSupportedSizes)
    {
    	Size vRet;
    	
    	// Returns null for a null list, and also when every size exceeds the cap. Ties keep the
    	// earlier size because the comparison is strict.
    	if (pSupportedSizes == null)
    	{
    		vRet = null;
    	}
    	else
    	{
    		Point size = getDeviceScreenSize();
			// The screen ratio follows the current rotation. For example, 1920x1080 gives 1.78, so
			// 1280x720 (1.78) beats 640x480 (1.33).
			float vScreenRatio = (float)size.x / size.y;
			
			List<Size> vSupportedPreviewList = removeSizesTooBig(pSupportedSizes);
			
    		vRet = null;
    		for (Size vSize : vSupportedPreviewList)
    		{
    			float vCurrentRatio = getRatioFromSize(vSize);
    			
    			if (vRet == null || Math.abs(getRatioFromSize(vRet) - vScreenRatio) > Math.abs(vCurrentRatio - vScreenRatio))
                {
                	vRet = vSize;
                }
    		}
    	}
    	
    	return vRet;
    }
    
    private List<Size> removeSizesTooBig(List<Size> pSizes)
    {
    	ArrayList<Size> vRet = new ArrayList<Size>();
    	
    	for (Size vSize : pSizes)
    	{
    		// Keeps only sizes within 1920 wide and 1200 tall, in their original order.
    		if (vSize.width <= 1920 && vSize.height <= 1200)
    		{
    			vRet.add(vSize);
    		}
    	}
    	
    	return vRet;
    }
    
    @SuppressWarnings("deprecation") @TargetApi(13) private Point getDeviceScreenSize()
    {
    	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	Point size = new Point();
    	// The returned size reflects the display's current rotation, which getBestSize and
    	// getPreviewSizeOffsetY depend on.
    	display.getSize(size);
    	return size;
    }

    private void configurePictureSize()
    {
    	Log.i(TAG, "LBCamera::configurePictureSize");
    	
        Camera.Parameters vParameters = mCamera.getParameters();
        Size vBestPictureSize = getBestSize(vParameters.getSupportedPictureSizes());
        Size vBestPreviewSize = getBestSize(vParameters.getSupportedPreviewSizes());

        // Parameters change only when both sizes are found; otherwise m_bestPreviewSize keeps any
        // earlier value for prepareVideoRecorder's last fallback.
        if (vBestPictureSize != null && vBestPreviewSize != null)
        {
        	vParameters.setPictureSize(vBestPictureSize.width, vBestPictureSize.height);
        	vParameters.setPreviewSize(vBestPreviewSize.width, vBestPreviewSize.height);

            m_bestPreviewSize = vBestPreviewSize;
            
            mCamera.setParameters(vParameters);
        }
        
        // Runs even when the parameters were not changed, so the padding always matches the
        // current best preview size.
        repositionCameraLayout();
    }

    private void repositionCameraLayout()
    {
    	// The offset is computed on the calling thread, but the padding is applied on the UI
    	// thread, where view changes must happen.
    	final float v_previewOffsetY = getPreviewSizeOffsetY();
    	
    	mContext.runOnUiThread(new Runnable() {
			public void run()
			{
				// A negative top padding pulls the surface up by the offset; for example, an
				// offset of 120 gives padding -120.
				mCameraLayout.setPadding(0, (int) -v_previewOffsetY, 0, 0);		
			}
		});

    }

    
    public void takePicture(final String pFileName)
    {
    	// The raw callback is null. Only the JPEG callback saves data, and native code is notified
    	// with the angle in effect when the picture arrives.
    	mCamera.takePicture(new ShutterCallback()
			{
				public void onShutter()
				{
					 Ringtone vRingtone = RingtoneManager.getRingtone(mContext, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			         if (vRingtone != null)
			         {
			              vRingtone.play();
			         }
				}
			}, null, new PictureCallback() {
    			public void onPictureTaken(byte[] pData, Camera pCamera)
    			{
    				// The file name is resolved inside the app's data directory through
    				// LBFileUtil.
    				LBFileUtil.saveToFile(LBFileUtil.getFileForDataDir(mContext, pFileName), pData);
    				callNativeDidFinishPickingMedia(m_displayOrientationAngle);
    			}
    });
    }
    
    public void saveToGallery(String pFilePath, int pType)
    {
    	try
    	{
    		// The file is copied to a media location named by the app_name string resource, the
    		// source is deleted, and the media broadcast is sent. Any exception is logged and
    		// swallowed, and later steps are skipped.
    		File vFromFile = new File(pFilePath);
    		File vToFile = LBFileUtil.getOutputMediaFile(pType, mContext.getString(LBHelper.getResourseIdByName(mContext.getPackageName(), "string", "app_name")));
    		
    		LBFileUtil.copyFile(vFromFile, vToFile);
    		LBFileUtil.removeFile(new File(pFilePath));
    		LBFileUtil.sendBroadCastSaveFile(mContext, vToFile, pType); 		
    	}
    	catch (Exception ex)
        {
    		Log.e(TAG, "LBCamera::saveToGallery", ex);
        }
    }
    
    public void removeCamera()
    {
        mContext.removeViewFromPage(mCameraLayout);
    }

    public boolean isFrontCameraShown()
    {
        // With several cameras, the front one counts as shown only for id 1; with exactly one, it
        // depends on the device's declared front-camera feature.
        return Camera.getNumberOfCameras() > 1 && mCameraId == 1
                || Camera.getNumberOfCameras() == 1 && m_hasFrontCamera;
    }

    public boolean hasFrontAndBackCamera()
    {
        return Camera.getNumberOfCameras() > 1;
    }

    public boolean hasCamera()
    {
        return Camera.getNumberOfCameras() > 0;
    }

    public void reload()
    {
        // The listener is off during the reopen so orientation callbacks cannot re-enter reload,
        // and the orientation is set before the preview starts.
        disableSensor();

        stopCamera();
        initCamera();

        setCameraDisplayOrientation();
        
        startPreview();

        enableSensor();
    }

    private void disableSensor()
    {
        synchronized (m_enabled)
        {
            // Idempotent: disable() is called only on a true-to-false transition.
            if (m_enabled)
            {
                m_enabled = false;
                disable();
            }
        }
    }

    private void enableSensor()
    {
        synchronized (m_enabled)
        {
            // Idempotent: enable() is called only on a false-to-true transition.
            if (!m_enabled)
            {
                m_enabled = true;
                enable();
            }
        }
    }

    private void callNativeDidFinishPickingMedia(final int pRotationAngle)
    {
        // The native callbacks are posted to the GL thread rather than run on the camera or UI
        // thread that triggers them.
        mContext.runOnGLThread(new Runnable() {
            public void run()
            {
                nativeDidFinishPickingMedia(pRotationAngle);
            }
        });
    }
    
    private void callNativeSetSavedFilePath(String pPath)
    {
        // A new string holds the path that the posted Runnable captures.
        final String v_path = new String(pPath);
        mContext.runOnGLThread(new Runnable()
        {
            public void run()
            {
                nativeSetSavedFilePath(v_path);
            }
        });
    }

    private void checkOrientation()
    {
        synchronized (m_enabled)
        {
            // Reloads only while the listener is on and the display rotation differs from the
            // stored one. After reload stores the new rotation, the frequent orientation callbacks
            // do nothing until the screen actually rotates.
            if (m_enabled
                    && mContext.getWindowManager().getDefaultDisplay()
                            .getRotation() != m_currentScreenRotation)
            {
                reload();
            }
        }
    }

    public void setCameraDisplayOrientation()
    {
    	if (mCameraId > -1 && mCamera != null)
    	{
    		Camera.CameraInfo info = new Camera.CameraInfo();
    		Camera.getCameraInfo(mCameraId, info);
    		m_currentScreenRotation = mContext.getWindowManager().getDefaultDisplay().getRotation();
    		int degrees = LBWindowUtil.getDegreesFromOrientation(m_currentScreenRotation);
    		m_displayOrientationAngle = 0;
    		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
    		{
    			// Front cameras are mirrored, so the sum is negated. Example: sensor 270 at
    			// display 0 gives 270, then (360-270)%360 = 90.
    			m_displayOrientationAngle = (info.orientation + degrees) % 360;
    			m_displayOrientationAngle = (360 - m_displayOrientationAngle) % 360;
    		}
    		else
    		{
    			// Example: a back sensor at 90 with the display at 90 gives (90-90+360)%360 = 0,
    			// and with the display at 0 it gives 90.
    			m_displayOrientationAngle = (info.orientation - degrees + 360) % 360;
    		}
    		mCamera.setDisplayOrientation(m_displayOrientationAngle);
    	}
    }
    
    @Override
    public void onOrientationChanged(int orientation)
    {
        checkOrientation();
    }
    
    /**
     * The MediaRecorder calls must keep this order: camera, sources, profile, output file, preview
     * surface, then prepare. setProfile must follow the sources, and prepare must come last.
     */
    private boolean prepareVideoRecorder(){
    	
    	Log.i(TAG, "LBCamera::prepareVideoRecorder");
    	
    	m_mediaRecorder = new MediaRecorder();
    	
    	m_mediaRecorder.setOrientationHint(m_displayOrientationAngle);
    	
        CamcorderProfile camcorderProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
        
        Camera.Parameters vParameters = mCamera.getParameters();
        // The video size falls back to the preview size, then to the cached one;
        // getSupportedVideoSizes returns null when video and preview sizes are not separate.
        Size vBestVideoSize = getBestSize(vParameters.getSupportedVideoSizes());
        Size vBestPreviewSize = getBestSize(vParameters.getSupportedPreviewSizes());
        
        if (vBestVideoSize != null)
        {
        	Log.i(TAG, "LBCamera::prepareVideoRecorder: using best video size.");
        	
        	camcorderProfile.videoFrameHeight = vBestVideoSize.height;
            camcorderProfile.videoFrameWidth = vBestVideoSize.width;
        }
        else if (vBestPreviewSize != null)
        {
        	Log.i(TAG, "LBCamera::prepareVideoRecorder: using best preview size.");
        	
        	camcorderProfile.videoFrameHeight = vBestPreviewSize.height;
            camcorderProfile.videoFrameWidth = vBestPreviewSize.width;
        }
        else if (m_bestPreviewSize != null)
        {
        	Log.w(TAG, "LBCamera::prepareVideoRecorder: falling back to previous best preview size.");
        	
        	camcorderProfile.videoFrameHeight = m_bestPreviewSize.height;
            camcorderProfile.videoFrameWidth = m_bestPreviewSize.width;
        }
        else
        {
        	Log.e(TAG, "LBCamera::prepareVideoRecorder: failed to set video frame size.");
        }
        
        // The camera must be unlocked before MediaRecorder can use it; releaseMediaRecorder and
        // stopVideoCapture lock it again.
        unlockCamera();
                
        m_mediaRecorder.setCamera(mCamera);
        
        // Step 2: Set sources
        m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        m_mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        
        // Step 3: Set a CamcorderProfile
        m_mediaRecorder.setProfile(camcorderProfile);
        
        // Step 4: Set the output file
        m_videoFilePath = LBFileUtil.getFileForDataDir(mContext, LBFileUtil.MEDIA_TYPE_VIDEO).getAbsolutePath();
        m_mediaRecorder.setOutputFile(m_videoFilePath);
        
        // Step 5: Set the preview output
        m_mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
        
        // Step 6: Prepare configured MediaRecorder
        try
        {
        	m_mediaRecorder.prepare();
        }
        catch (IllegalStateException e)
        {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            stopCamera();
            // On either failure the camera is closed, and the caller releases the recorder.
            return false;
        }
        catch (IOException e)
        {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            stopCamera();
            return false;
        }
        
        // The observer is started only after a successful prepare; it watches the output for
        // CLOSE_WRITE and passes this object as the writer whose onWriteFinished notifies native
        // code.
        m_fileObserver = new LBFileObserver(m_videoFilePath, FileObserver.CLOSE_WRITE, this);
        m_fileObserver.startWatching();
        
        return true;
    }
    
    @TargetApi(13) public void startVideoCapture()
    {
        // Does nothing while recording. If prepare or start fails, the recorder, and on an
        // exception also the observer, are released.
        if (!m_isRecording)
        {
            try
            {
                if (prepareVideoRecorder()) {
                    m_mediaRecorder.start();
                    m_isRecording = true;
                } else {
                    releaseMediaRecorder();
                }
            }
            catch (Exception ex)
            {
            	Log.e(TAG, "Error starting recorder.", ex);
            	releaseFileObserver();
            	releaseMediaRecorder();
            }
        }
    }
    
    public void stopVideoCapture()
    {
    	Log.i(TAG, "LBCamera::stopVideoCapture");
    	
    	// stop() is called only on a recorder that actually started; cleanup and relocking run
    	// either way.
    	if (m_mediaRecorder != null && m_isRecording)
    	{
    		m_mediaRecorder.stop();
    	}
    	
    	releaseFileObserver();
        releaseMediaRecorder();
        if (mCamera != null) lockCamera();
        else Log.e(TAG, "LBCamera::stopVideoCapture: mCamera == null");
        m_isRecording = false;
    }
    
    private void releaseFileObserver()
    {
    	if (m_fileObserver != null)
    	{
    		Log.i(TAG, "LBCamera::releaseFileObserver");
    		m_fileObserver.stopWatching();
    		m_fileObserver = null;
    	}
    }
    
    private void releaseMediaRecorder()
    {
        if (m_mediaRecorder != null)
        {
        	Log.i(TAG, "LBCamera::releaseMediaRecorder");
            // Resetting before release clears the configuration; relocking afterwards gives the
            // camera back to this process for preview and pictures.
            m_mediaRecorder.reset();   // clear recorder configuration
            m_mediaRecorder.release(); // release the recorder object
            m_mediaRecorder = null;
            if (mCamera != null) lockCamera();
            else Log.e(TAG, "LBCamera::releaseMediaRecorder: mCamera == null");
        }
    }
    
    // IFileWriter implementation
    @Override
    public void onWriteFinished(String pFilePath)
    {
    	// The native side gets the saved path, then the picked-media event with the angle, both on
    	// the GL thread.
    	callNativeSetSavedFilePath(pFilePath);
    	callNativeDidFinishPickingMedia(m_displayOrientationAngle);
    }
    
    public void handleAppDidEnterBackground()
    {
        if (mCamera != null)
        {
            // Only an open camera marks the return path, so the preview is re-shown in the
            // foreground only if it was active.
            mContext.resetLayout();
            m_comingFromBackground = true;
        }
    }
    
    public void handleAppDidEnterForeground()
    {
        if (m_comingFromBackground)
        {
            // Re-shows the preview with the offset and width stored before going to the
            // background.
            showBehindCurrentView();
        }
        
        m_comingFromBackground = false;
    }
    
    public void saveVideoOnGallery()
    {
    	// Uses the path of the latest recording, which is null if nothing was recorded.
    	saveToGallery(m_videoFilePath, LBFileUtil.MEDIA_TYPE_VIDEO);
    }
    
	private void releaseCamera()
    {
		Log.i(TAG, "LBCamera::releaseCamera");
		// Null-safe, so stopCamera and the preview-binding failure path in initCamera can both
		// call it.
		if (mCamera != null)
		{
	        mCamera.release();
	        mCamera = null;
	        Log.i(TAG, "LBCamera::releaseCamera: camera released");
		}
    }
	
	private void lockCamera()
	{
		Log.i(TAG, "LBCamera::lockCamera");
		// Null-safe, because stopVideoCapture and releaseMediaRecorder can both run after the
		// camera is gone.
		if (mCamera != null)
		{
			mCamera.lock();
			Log.i(TAG, "LBCamera::lockCamera: camera locked");
		}
	}
	
    private void unlockCamera()
    {
    	Log.i(TAG, "LBCamera::unlockCamera");
    	if (mCamera != null)
    	{
    		mCamera.unlock();
    		Log.i(TAG, "LBCamera::unlockCamera: camera unlocked");
    	}
    }

    @Override
    public void onError(int error, Camera camera)
    {
    	// Errors are only logged; the camera is neither released nor reopened.
    	Log.e(TAG, "LBCamera::onError");
    }
    
}
