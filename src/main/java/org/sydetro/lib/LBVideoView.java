/*
 * A TextureView plays one video file through a MediaPlayer that draws into a Surface built on the
 * view's SurfaceTexture, and it serves as the MediaPlayerControl for a hidden MediaController.
 * init() registers the texture listener. When the texture becomes available, a player is created
 * and play() loads and prepares the file. onPrepared seeks, and onSeekComplete then starts,
 * resumes or pauses according to the shared flags m_isPaused, m_finishedPlayback,
 * m_comingFromBackground, m_pauseOnFirstFrame and m_forceSeekTo. setVideoFilePath must run first,
 * because play() does nothing while no file is set. onMeasure scales the video to the override
 * height and asks the owning controller to shift it; on small screens, pause and completion send a
 * frame capture to native code.
 */
package org.sydetro.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.sydetro.lib.util.file.LBFileUtil;
import org.sydetro.lib.util.log.LogFile;

/**
 * Implements every player listener itself, but initMediaPlayer registers the prepared, completion,
 * seek, error and size listeners only.
 */
public class LBVideoView extends TextureView implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaController.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {
	private static final String TAG = "LBVideoView";


	/**
	 * The constructor casts the given Context, so it must be an LBActivity; that class supplies
	 * runOnGLThread for the native screenshot calls.
	 */
	private LBActivity m_context;

	/**
	 * Position in milliseconds that play() and seekAndPlayAsync seek to; pause() saves it, and
	 * setVideoFilePath and stop() reset it to 0.
	 */
	private int m_currentTime = 0;
	/**
	 * Applied after each prepare in play() and immediately by setVolume when a player exists.
	 */
	private float m_volume = 1.f;

	private boolean m_showFront = false;
	/**
	 * Set by setCurrentTime(..., true) and consumed by the next onSeekComplete, which pauses on
	 * the sought frame.
	 */
	private boolean m_forceSeekTo;
	private boolean m_isPaused = false;
	private boolean m_finishedPlayback = false;
	/**
	 * While true, play() skips the resume path and prepares afresh; onMeasure also takes its
	 * scaling branch.
	 */
	private boolean m_comingFromBackground;
	private boolean m_pauseOnFirstFrame;
	/**
	 * Null means nothing to play: cantPlay() blocks play(), and stop() sets it back to null.
	 */
	private String m_fileToPlay = null;
	private int m_bufferPercentage = 0;

	private MediaPlayer m_mediaPlayer;
	private MediaController m_mediaController;

	private Handler m_handler = new Handler();

	/**
	 * May be null, in which case setDataSource reads from the APK assets instead.
	 */
	private ZipResourceFile m_expansionZipFile;

	// indicates if the video has been translated yet
	private boolean m_alreadyTranslatedVideo = false;

	/**
	 * -1 means unset; onMeasure scales the video only once resizeVideo has set both values.
	 */
	private int m_overrideWidth = -1;
	private int m_overrideHeight = -1;
	private boolean m_defaultScaleMode = false;
	private int m_videoHeight = 0;
	private int m_videoWidth = 0;

	private float m_scale = 1.f;

	/**
	 * Filled by setOriginalVideoDimensions, or by the first resizeVideo call while they are still
	 * -1.
	 */
	private int m_originalWidth = -1;
	private int m_originalHeight = -1;

    /**
     * Address handed to nativeDidFinishPlayback; 0 means no native listener is notified.
     */
    private long m_nativeVideoViewCallback = 0;
	private LBVideoController m_owner = null;
	private Surface m_surface = null;

	/**
	 * Latest texture size from onSurfaceTextureSizeChanged; pause() copies it into the m_current
	 * pair.
	 */
	private int m_surfaceWidth = -1;
	private int m_surfaceHeight = -1;

	private int m_currentSurfaceWidth = -1;
	private int m_currentSurfaceHeight = -1;

	/**
	 * Address passed with every native screenshot show and hide call; cleanUp sets it.
	 */
	private long m_videoAddr;

	// Player states
    private static final int STATE_ERROR              = -1;
    private static final int STATE_IDLE               = 0;
    private static final int STATE_PREPARING          = 1;
    private static final int STATE_PREPARED           = 2;
    private static final int STATE_PLAYING            = 3;
    private static final int STATE_PAUSED             = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Set to PREPARED, PLAYING, PAUSED, IDLE or ERROR by the callbacks and controls below.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState  = STATE_IDLE;

	public LBVideoView(Context context, LBVideoController p_owner) {
		super(context);

	    m_context = (LBActivity)context;

		// The expansion archive is looked up once here, so every later setDataSource uses the same
		// archive or none.
		m_expansionZipFile = LBHelper.getExpansionZipFile();

		m_owner = p_owner;
	}

	/**
	 * Registers the surface texture listener and sets the pivot point
	 */
    public void init(){
    	Log.i(TAG, "LBVideoView::init");
        setSurfaceTextureListener(this);

        // Set pivot to the left of the view instead of center
        setPivotX(0);
        // Pivot at the top-left, so scaling and the translation that onMeasure requests are
        // measured from the left and top edges.
        setPivotY(0);
    }

    /**
     * Initialize the MediaPlayer object and add the listeners needed
     */
    private void initMediaPlayer(){
    	// Without a Surface, no player is made; onSurfaceTextureAvailable calls this again once
    	// the texture exists.
    	if(m_surface != null){
    		Log.i(TAG, "LBVideoView::initMediaPlayer");
    		m_mediaPlayer = new MediaPlayer();

    		m_mediaPlayer.setOnPreparedListener(this);

    		// Callback when playback reaches the end of input source
    		m_mediaPlayer.setOnCompletionListener(this);

    		m_mediaPlayer.setOnSeekCompleteListener(this);
    		m_mediaPlayer.setOnErrorListener(this);
    		m_mediaPlayer.setOnVideoSizeChangedListener(this);

    		m_mediaPlayer.setSurface(m_surface);
    		// A new controller is made for each player; onPrepared attaches it and keeps it
    		// hidden.
    		m_mediaController = new MediaController(m_context);

    		// A new player begins with no pending forced seek, even if setCurrentTime asked for
    		// one before a player existed.
    		m_forceSeekTo = false;
    	}
    }

    /**
     * Play or resume video
     */
	public void play() {
		Log.i(TAG, "LBVideoView::play");
	        // We hide the screenshot shown while the video is paused
		callNativeHideVideoScreenshot();
		// Nothing happens while the player is already playing or no file is set.
		if(!cantPlay()){
			if(shouldResumePlayback()){
				// The saved time differs from the player's position, so the view seeks;
				// onSeekComplete then resumes because the flags still call for it. For example,
				// paused at 5000 with the player at 4980 gives seekTo(5000).
				if(m_currentTime != getCurrentPosition()){
					seekTo(m_currentTime);
					return;
				}
				else if(mCurrentState != STATE_IDLE){
					resume();
					return;
				}
			}

				// A fresh start: prepare() blocks until the source is ready, then the stored
				// volume is applied.
				try {
				if(m_mediaPlayer == null){
					initMediaPlayer();
				}

				setDataSource();
				m_mediaPlayer.prepare();

				m_mediaPlayer.setVolume(m_volume, m_volume);
			} catch (Exception e) {
				Log.e(TAG, "LBVideoView::play: exception: ", e);
				LogFile.sharedInstance().log("play error: " + e.getMessage());
			}
	    }

	}

	/**
	 * Check if the video can't be played
	 * @return
	 */
	private boolean cantPlay(){
		return (isPlaying() || m_fileToPlay == null);
	}

	/**
	 * Check if the video playback should be resumed
	 * @return
	 */
	private boolean shouldResumePlayback(){
		// True after a pause or a finished playback, unless the view is returning from the
		// background; in that case play() rebuilds the player through a full prepare.
		return ((m_isPaused || m_finishedPlayback) && !m_comingFromBackground);
	}

	/**
	 * Method that sets the datasource of the media player
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void setDataSource() throws FileNotFoundException, IOException{
		Log.i(TAG, "LBVideoView::setDataSource");

		AssetFileDescriptor assetFileDescritor = null;

		try{
			// if we have our path, then get the file descriptor directly by name
			String resourcePath = LBHelper.nativeGetResourcePath();
			// The resource path is added only when it is missing. For example, resource path
			// "res/" and file "intro.mp4" give "res/intro.mp4".
			String relPath = m_fileToPlay.contains(resourcePath)? m_fileToPlay : resourcePath + m_fileToPlay;

    	// get the playing file from the extended apk if present
    	if(m_expansionZipFile != null)
    	{
				assetFileDescritor = m_expansionZipFile.getAssetFileDescriptor(relPath);
				// A video missing from the expansion file is then looked for on disk.
				if(assetFileDescritor == null) throw new FileNotFoundException(relPath);
			}
			else
			{
				// openFd throws FileNotFoundException for a missing asset; the catch below turns
				// that into the disk fallback.
				assetFileDescritor = m_context.getAssets().openFd(relPath);
			}
			// Offset and length are needed because the video lies inside a larger file, the APK or
			// the expansion archive.
			m_mediaPlayer.setDataSource( assetFileDescritor.getFileDescriptor(),
										assetFileDescritor.getStartOffset(),
										assetFileDescritor.getLength() );
			assetFileDescritor.close();

		}catch(FileNotFoundException fnfe){
			Log.w(TAG, "LBVideoView::setDataSource: file not found 1");
		}


		// Disk fallback, taken only when neither the expansion archive nor the assets gave a
		// descriptor.
		if(assetFileDescritor == null)
		{
			LogFile.sharedInstance().log("fileToPlay before concat: " + m_fileToPlay);
			// Paths under the writeable dir are kept; others get the resource path once. The change
			// to m_fileToPlay persists for later plays.
			if(!m_fileToPlay.contains(LBFileUtil.getWriteableDir(m_context).getAbsolutePath()) && !m_fileToPlay.contains(LBHelper.nativeGetResourcePath()))
			{
				m_fileToPlay = LBHelper.nativeGetResourcePath() + m_fileToPlay;
			}
			LogFile.sharedInstance().log("native resource path: " + LBHelper.nativeGetResourcePath());
			LogFile.sharedInstance().log("fileToPlay after concat: " + m_fileToPlay);

			try
			{
				File file = new File(m_fileToPlay);
				// A missing file is only logged; the FileInputStream below then throws
				// FileNotFoundException, which the IOException catch handles.
				if(!file.exists())
				{
					LogFile.sharedInstance().log("file does not exist at path: " + m_fileToPlay);
				}

				FileInputStream inStream = new FileInputStream( file );
				m_mediaPlayer.setDataSource( inStream.getFD() );
				// The stream is closed only after setDataSource has taken the descriptor.
				inStream.close();
			}
			catch (IOException ioe)
			{
				Log.e(TAG, "setDataSource: error setting data source", ioe);
				LogFile.sharedInstance().log("setDataSourceError " + ioe.getMessage());
			}

		}
	}

	/**
	 * Method that sets the path of the file to play
	 * @param path
	 */
	public void setVideoFilePath(String path){
		// Only records the path and rewinds the saved time; the current player is not reloaded
		// until play().
		m_fileToPlay = path;
		m_currentTime = 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getDuration()
	 */
	public int getDuration() {
		// With no player, isPlaying() is false as well, so 0 is returned instead of a call on
		// null.
		if (m_mediaPlayer == null && !isPlaying())
			return 0;
		return m_mediaPlayer.getDuration();
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getCurrentPosition()
	 */
	public int getCurrentPosition() {
		int ret = 0;
		try {
			ret = m_mediaPlayer.getCurrentPosition();
			// A negative position, or any position after playback has finished, is reported as the
			// full duration. A failing call, for example with a released player, gives 0.
			if(ret < 0 || m_finishedPlayback){
				ret = getDuration();
			}
		} catch (Exception ex) {
			ret = 0;
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#isPlaying()
	 */
	public boolean isPlaying() {
		boolean ret = false;

		// Player calls in an invalid state throw, so any exception is read as not playing.
		try {
			if (m_mediaPlayer != null) {
				ret = m_mediaPlayer.isPlaying();
			}
		} catch (Exception ex) {
			Log.e(TAG, "LBVideoView::isPlaying: exception: ", ex);
			ret = false;
		}

		return ret;
	}

	/**
	 * Releases the player and clears the file, so a later play() does nothing until
	 * setVideoFilePath is called again.
	 */
	public void stop(){
		Log.i(TAG, "LBVideoView::stop");
		
		if (m_mediaPlayer != null) {
			// stop() is called only while playing; reset and release follow in either case.
			if (isPlaying()) m_mediaPlayer.stop();
			m_mediaPlayer.reset();
			m_mediaPlayer.release();
		}
		
		m_mediaPlayer = null;
		m_currentTime = 0;
		m_bufferPercentage = 0;
		m_fileToPlay = null;
		m_finishedPlayback = false;
		m_comingFromBackground = false;
		m_isPaused = false;
		
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}

	/**
	 * Method to seek to the start time set before and play
	 */
	private void seekAndPlayAsync(){
		// Picks the seek target after prepare. Finished in the background seeks to duration - 1,
		// so 10000 ms gives 9999 and shows the last frame. Pause-on-first-frame seeks to 1 ms, and
		// any other case seeks to the saved time.
		Log.i(TAG, "LBVideoView::seekAndPlayAsync");
		if(m_finishedPlayback && m_comingFromBackground){
			m_mediaPlayer.seekTo(getDuration() - 1);
		}
		else if(m_pauseOnFirstFrame){
			m_mediaPlayer.seekTo(1);
		}
		else{
			m_mediaPlayer.seekTo(m_currentTime);
		}
	}

	/**
	 * Forces a new layout pass (and so a new onMeasure) and redraw of the view
	 */
	private void forceResizeVideo(){
		requestLayout();
		invalidate();
	}


	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	public void onPrepared(MediaPlayer mp) {
		Log.i(TAG, "LBVideoView::onPrepared");
		// Negative reported sizes are stored as 0, and onMeasure does not scale while either size
		// is 0.
		mCurrentState = STATE_PREPARED;

		m_videoHeight = mp.getVideoHeight() > 0? mp.getVideoHeight() : 0;
		m_videoWidth = mp.getVideoWidth() > 0? mp.getVideoWidth() : 0;

		// The controller is bound to this view but hidden at once; onTouchEvent shows it only when
		// m_showFront is set.
		m_mediaController.setClickable(true);
        m_mediaController.setMediaPlayer(this);
        m_mediaController.setAnchorView(LBVideoView.this);

        m_handler.post(new Runnable(){
            public void run() {
                m_mediaController.setVisibility(View.GONE);
            }
        });


		// The seek drives the next step through onSeekComplete; the layout pass follows because
		// the video size is now known.
		seekAndPlayAsync();
		forceResizeVideo();
	}

	public void setDefaultScaleMode(boolean p_defaultScaleMode) {
		m_defaultScaleMode = p_defaultScaleMode;
	}

	public void setShowFront(boolean p_showFront) {
		m_showFront = p_showFront;
	}

	public boolean getShowFront() {
		return m_showFront;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#pause()
	 */
	public void pause() {
		// Acts only while playing, so a prepared player that has not started is left alone.
		if(isPlaying() && m_mediaPlayer != null){
			Log.i(TAG, "LBVideoView::pause");
			m_mediaPlayer.pause();

			m_currentTime = getCurrentPosition();

			// Take a screenshot and show it in the shader after pause
			if(!m_isPaused)
				takeScreenshot();

			m_isPaused = true;

			m_currentSurfaceWidth = m_surfaceWidth;
			m_currentSurfaceHeight = m_surfaceHeight;

			mCurrentState = STATE_PAUSED;

		}
	}

	/**
	 * Only on screens under 7 inches. getBitmap runs on the UI thread, and the pixels are then
	 * posted through m_handler to the native show call.
	 */
	private void takeScreenshot(){
		if(LBHelper.isLessThan7Inches()){
			Log.i(TAG, "takeScreenshot");
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						final Bitmap v_bitmap = getBitmap();
						m_handler.post(new Runnable(){
							public void run(){
								// call native
								callNativeShowVideoScreenshot(v_bitmap);
							}
						});
					} catch (Exception e) {
						Log.e(TAG, "Exception creating screenshot: ", e);
					}
				}
			});
		}
	}

	/**
	 * Resume playback
	 */
	public void resume() {
		Log.i(TAG, "LBVideoView::resume");

		// Same order as play(): the paused screenshot is hidden before playback restarts.
		callNativeHideVideoScreenshot();

		if(!isPlaying()){
			if(m_mediaPlayer == null)
				initMediaPlayer();
			// start() acts only when a player exists; the flag is cleared either way.
			start();
			m_isPaused = false;
		}
	}

	/**
	 * Stores the time; with p_forceSeekTo, it seeks 1 ms past it, and onSeekComplete then pauses
	 * there. For example, 3000 stores 3000 and seeks to 3001. Without a player, only the flags are
	 * kept.
	 */
	public void setCurrentTime(int p_startTime, boolean p_forceSeekTo) {
		m_currentTime = p_startTime;
		if(p_forceSeekTo){
			m_forceSeekTo = p_forceSeekTo;
			seekTo(p_startTime + 1); // seek 1 ms past the requested time
		}
	}


	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "onCompletion");
		// The player is released at the end, so any replay goes through initMediaPlayer and a new
		// prepare.
		mp.reset();
		mp.release();
		m_mediaPlayer = null;
		
		mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        
        // The capture reads the view's last drawn frame, which stays shown while no player exists.
        takeScreenshot();

		m_finishedPlayback = true;

		if(m_nativeVideoViewCallback != 0){
			nativeDidFinishPlayback(m_nativeVideoViewCallback);
		}
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(android.media.MediaPlayer, int)
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Kept for getBufferPercentage; stop() and surface destruction reset it to 0.
		m_bufferPercentage = percent;
	}

	/**
	 * Never consumes the touch, so views below still receive it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// the touch event is never consumed
		if(m_showFront){
			m_mediaController.show();
			return false;
		}
		else{
			return false;
		}
	}

	/* -----------------------------------------------------------------------------------*/

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#start()
	 */
	public void start() {
        if (m_mediaPlayer != null) {
        	m_mediaPlayer.start();
        	mCurrentState = STATE_PLAYING;
        }
	}


	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#seekTo(int)
	 */
	public void seekTo(int p_position) {
		// Ignored without a player; the result arrives in onSeekComplete.
		if(m_mediaPlayer != null){
			m_mediaPlayer.seekTo(p_position);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getBufferPercentage()
	 */
	public int getBufferPercentage() {
		return m_bufferPercentage;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canPause()
	 */
	public boolean canPause() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canSeekBackward()
	 */
	public boolean canSeekBackward() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canSeekForward()
	 */
	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return (m_mediaPlayer != null) ? m_mediaPlayer.getAudioSessionId() : 0;
	}

	public void setComingFromBackground(boolean p_comingFromBackground) {
		m_comingFromBackground = p_comingFromBackground;
	}

	public void setPauseOnFirstFrame(boolean p_pauseOnFirstFrame) {
		m_pauseOnFirstFrame = p_pauseOnFirstFrame;
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnSeekCompleteListener#onSeekComplete(android.media.MediaPlayer)
	 */
	public void onSeekComplete(MediaPlayer mp) {
		// The branches are checked in order, and only the first match runs, so a forced seek wins
		// over a resume and a resume wins over the background case.
		Log.i(TAG, "LBVideoView::onSeekComplete");
		if(m_forceSeekTo){
			pause();
			m_forceSeekTo = false;
		}
		else if(shouldResumePlayback()){
			resume();
			m_isPaused = false;
			m_finishedPlayback = false;
		}
		else if(m_finishedPlayback && m_comingFromBackground){
			// Calls the player directly rather than pause(), so no screenshot is taken and the
			// state fields are not updated. All three flags are cleared, so the next play()
			// prepares afresh.
			m_mediaPlayer.pause();
			m_isPaused = false;
			m_finishedPlayback = false;
			m_comingFromBackground = false;
		}
		else if(m_pauseOnFirstFrame){
			pause();
			// Marked paused even when pause() did nothing because the player had not started, so
			// the next play() takes the resume path.
			m_isPaused = true;
		}
		else if(!m_isPaused){
			start();
			m_isPaused = false;
		}
    }

	public boolean isVideoPaused() {
		return m_isPaused;
	}

	public void setVolume(float p_volume) {
		m_volume = p_volume;
		if(m_mediaPlayer != null){
			m_mediaPlayer.setVolume(m_volume, m_volume);
		}
	}

	public float getVolume() {
		// Reports -1 when there is no player, even though the stored volume is kept.
		return m_mediaPlayer == null? -1f : m_volume;
	}

	private static native void nativeDidFinishPlayback(long viewAddr);

	/** Stores the ui scale for the video
	 * @param scale float with the scale of the ui
	 */
	public void setVideoScale(float p_scale){
		m_scale = p_scale;
	}

	/**
	 * Resets per-video layout and screenshot settings for the next video; the player and file path
	 * are untouched.
	 */
	public void cleanUp(boolean p_front, boolean p_defaultScaleMode, boolean p_pauseOnFirstFrame, long p_addr) {
		m_volume = 1.f;

		m_showFront = p_front;
		m_pauseOnFirstFrame = p_pauseOnFirstFrame;

		m_alreadyTranslatedVideo = false;

		m_defaultScaleMode = p_defaultScaleMode;
		m_overrideWidth = -1;
		m_overrideHeight = -1;
		m_videoHeight = 0;
		m_videoWidth = 0;

		m_videoAddr = p_addr;
	}

	/**
	 * The float sizes are truncated to whole pixels.
	 */
	public void setOriginalVideoDimensions(float p_width, float p_height) {
		m_originalWidth = (int) p_width;
		m_originalHeight =(int) p_height;
	}

	/**
	 * Stores the target size, resizes the texture buffer if it exists and triggers onMeasure
	 * through requestLayout.
	 */
	public void resizeVideo(int width, int height){
			m_overrideHeight = height;
			m_overrideWidth = width;

			if(m_originalHeight == -1)
				m_originalHeight = height;

			if (m_originalWidth == -1)
				m_originalWidth = width;

			if(getSurfaceTexture() != null){
				getSurfaceTexture().setDefaultBufferSize(width, height);
			}

			requestLayout();
			invalidate();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	Log.i(TAG, "LBVideoView::onMeasure");

    	// && binds tighter than ||, so m_comingFromBackground alone enters this branch even when
    	// the sizes are unset.
    	if( (m_overrideWidth > -1 && m_overrideHeight > -1) && (Float.compare(m_videoWidth,0) != 0 && Float.compare(m_videoHeight,0) != 0) || m_comingFromBackground){

    		Log.i(TAG, "LBVideoView::onMeasure inside if");

    	    //calculate video width and height based on new scale
    		float scalex = (float) m_overrideWidth / m_videoWidth;
    		float scaley = (float) m_overrideHeight / m_videoHeight;

    		boolean width_bigger_than_area = (Float.compare(m_videoWidth, m_overrideWidth) > 0);

    		float scale;
    		if(width_bigger_than_area){
    			if(m_defaultScaleMode){
					scale = Math.max(scalex, scaley);
    			}
    			else{
					scale = Math.min(scaley, scaley);
    			}
    		}
    		else{
    			if(m_defaultScaleMode){
					scale = Math.min(scalex, scaley);
    			}
    			else{
					scale = Math.max(scaley, scaley);
    			}
    		}
    		// the height scale is the one finally used
    		scale = scaley;

    		int newWidth =  (int)(m_videoWidth * scale);
    		int newHeight =  (int)(m_videoHeight * scale);

    		boolean width_scaled = scale > 1;

    		int X_TRANSLATION = 0;
    		int Y_TRANSLATION = 0;

    		if(width_bigger_than_area && !m_defaultScaleMode){
    			Y_TRANSLATION = width_scaled ? (int) ((double)(newHeight - m_overrideHeight) / 2) : (int) ((double)(newWidth - m_overrideWidth) / 2);
    		}
    		else if(!width_bigger_than_area && !m_defaultScaleMode){
    			X_TRANSLATION = width_scaled ? (int) ((double)(newWidth - m_overrideWidth) / 2) : (int) ((double)(newHeight - m_overrideHeight) / 2);
    		}

			// the view is only centered horizontally
			X_TRANSLATION = (int) ((double)(newWidth - m_overrideWidth) / 2);
			Y_TRANSLATION = 0;

    	    setMeasuredDimension(newWidth, newHeight);

    		// The first pass calls translateVideo, and later passes call setTranslation; cleanUp
    		// or setAlreadyTranslatedVideo starts the sequence again.
    		if(!m_alreadyTranslatedVideo)
    			m_owner.translateVideo(-X_TRANSLATION, -Y_TRANSLATION);
    		else
    			m_owner.setTranslation(-X_TRANSLATION, -Y_TRANSLATION);

			m_alreadyTranslatedVideo = true;

    		Log.i(TAG, String.format("[onMeasure] translating video: (" + "%d,%d)", -X_TRANSLATION, -Y_TRANSLATION));
    	}
    	else{
    		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    	}
    }

    // Android resizes the video so we fix it to the original dimensions
	@Override
	public void onVideoSizeChanged(MediaPlayer p_mp, int p_width, int p_height) {
		Log.i(TAG, String.format("onVideoSizeChanged: %d %d", p_width, p_height));

		// Only sizes still at 0 are filled, so the size read in onPrepared is kept over later
		// changes.
		if(m_videoHeight == 0)
			m_videoHeight = (p_mp.getVideoHeight() > 0)? p_mp.getVideoHeight() : 0;
		if(m_videoWidth == 0)
			m_videoWidth = (p_mp.getVideoWidth() > 0)? p_mp.getVideoWidth() : 0;

		if(getSurfaceTexture() != null && m_videoWidth != 0 && m_videoHeight != 0){
			// The texture buffer is held at the video's own size, so frames are not drawn at the
			// view size.
			getSurfaceTexture().setDefaultBufferSize(m_videoWidth, m_videoHeight);
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Log.i(TAG, "LBVideoView::onSurfaceTextureAvailable");

		// Each new texture gets a new Surface; then a player is created if needed and play() loads
		// the file.
		m_surface = new Surface(surface);
		if(m_mediaPlayer == null)
			initMediaPlayer();
		play();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		Log.i(TAG, String.format("onSurfaceTextureSizeChanged: %d,%d", width, height));
		m_surfaceWidth = width;
		m_surfaceHeight = height;
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.i(TAG, "LBVideoView::onSurfaceTextureDestroyed");

		// The texture and the Surface made on it are released here and true is returned, so
		// TextureView does no further rendering into it.
		surface.release();
		m_surface.release();
		m_surface = null;
		if(m_mediaPlayer != null){
			m_mediaPlayer.release();
			m_mediaPlayer = null;

			m_bufferPercentage = 0;
			
			mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "LBVideoView::onError");
		mCurrentState = STATE_ERROR;
		mTargetState = STATE_ERROR;
		
		switch (what){
		    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
		    	Log.e(TAG, "MEDIA_ERROR_UNKNOWN");
		        break;
		    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
		    	Log.e(TAG, "MEDIA_ERROR_SERVER_DIED");
		        break;
			default:
				Log.e(TAG, "Other error");
				break;
		}

		// Returning false tells MediaPlayer the error was not handled, so it then calls
		// onCompletion, which releases the player.
		return false;
	}

    public void setNativeVideoViewCallback(long p_viewAddr) {
        m_nativeVideoViewCallback = p_viewAddr;
    }

    public void setAlreadyTranslatedVideo(boolean p_alreadyTranslatedVideo) {
		m_alreadyTranslatedVideo = p_alreadyTranslatedVideo;
	}

	private void callNativeHideVideoScreenshot() {
		if(LBHelper.isLessThan7Inches()){
			final long p_videoAddr = m_videoAddr;
			// The address is copied before posting, so the GL-thread call uses the value from the
			// moment of the request.
			m_context.runOnGLThread(new Runnable(){
				public void run() {
					nativeHideVideoScreenshot(p_videoAddr);
				}
			});
		}
	}

	private static native void nativeHideVideoScreenshot(long p_videoAddr);

	private void callNativeShowVideoScreenshot(final Bitmap p_bitmap) {
		if(LBHelper.isLessThan7Inches()){
			try {
				// A null bitmap throws here and no screenshot is sent; a failed copy gives a null
				// buffer, which is passed on unchanged.
				final byte[] buffer = getPixels(p_bitmap);
				final int v_width = p_bitmap.getWidth();
				final int v_height = p_bitmap.getHeight();
				final long p_videoAddr = m_videoAddr;
				// Width, height and pixels are captured as finals, so the GL thread works on this
				// capture only.
				m_context.runOnGLThread(new Runnable(){
					public void run() {
						nativeShowVideoScreenshot(v_width, v_height, buffer, p_videoAddr);
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "LBVideoView::callNativeShowVideoScreenshot: exception: ", e);
			}
		}
	}

	private static native void nativeShowVideoScreenshot(int p_width,
			int p_height, byte[] p_pixels, long p_videoAddr);


	private static byte[] getPixels(Bitmap pBitmap) {
		byte[] pixels = null;
		if(pBitmap != null) {
			try {
				// Four bytes per pixel, as in the ARGB_8888 bitmaps that TextureView.getBitmap
				// returns. A 100x50 bitmap needs 20000 bytes; a failed copy returns null.
				pixels = new byte[pBitmap.getWidth() * pBitmap.getHeight() * 4];
				ByteBuffer buf = ByteBuffer.wrap(pixels);
				buf.order(ByteOrder.nativeOrder());
				pBitmap.copyPixelsToBuffer(buf);
			}catch (Exception e) {
				pixels = null;
			}
		}

		return pixels;
	}
}
