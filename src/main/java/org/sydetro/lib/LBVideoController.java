/*
 * Sits between a host LBActivity and one LBVideoView, storing the most recent position, size,
 * translation and base size, and passing them on to the view. loadVideoView resets the view, seeks
 * it if asked, sets the GL view's Z order and adds the view to the activity's layout. After that,
 * position, size and rect calls place it. Layout changes go to the UI thread through runOnUiThread
 * or through VideoHandler, which runs on the looper of the thread that built the controller. On
 * returning to the foreground, a message delayed by 500 ms adds the view again and reapplies the
 * stored position and size.
 */
package org.sydetro.lib;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class LBVideoController 
{
/***************************************************************************************
 **************************          CLASS MEMBERS           ***************************
 **************************************************************************************/
	private static final String TAG = "LBVideoController";
	
	/**
	 * Posted with a 500 ms delay by handleAppDidEnterForeground.
	 */
	private static final int K_MSG_HANDLE_FOREGROUND = 0x01;
	/**
	 * Its message carries a Rect that holds width and height in place of right and bottom.
	 */
	private static final int K_MSG_SET_RECT			 = 0x02;

/***************************************************************************************
 ************************************    MEMBERS     *********************************** 
 **************************************************************************************/
	private final LBActivity m_context;
	/**
	 * Created in the constructor with Handler's no-argument constructor, so it uses the Looper of
	 * the thread that builds the controller.
	 */
	private VideoHandler m_handler;
	/**
	 * Created in the constructor and never replaced in this class.
	 */
	private LBVideoView m_currentVideoView = null;
	/**
	 * Only stored and reported here, and changed only while a view exists; it does not change
	 * layout in this class.
	 */
	private boolean m_fullscreen = false;
	/**
	 * Last left and top margins applied to the view, reapplied after returning to the foreground.
	 */
	private int m_videoPx = 0;
	private int m_videoPy = 0;
	/**
	 * Last requested size, reapplied after returning to the foreground.
	 */
	private int m_videoWidth = 0;
	private int m_videoHeight = 0;
	/**
	 * Base size that setScaleAndRotation multiplies; until setOriginalVideoDimensions is called it
	 * is 0, so any scale gives 0x0.
	 */
	private	int m_originalWidth = 0;
	private	int m_originalHeight = 0;
	
	/**
	 * Offset added to positions given to doSetVideoRect; cleanUp sets it back to 0 on every load.
	 */
	private int m_translationX = 0;
	private int m_translationY = 0;
	
	// flag that indicates if the video view is in front or background
	private boolean m_front = false;
	
/***************************************************************************************
 ***********************************    METHODS     ************************************ 
 **************************************************************************************/
	public LBVideoController(Context p_context)
	{
		// The context must really be an LBActivity, or this cast throws ClassCastException.
		m_context = (LBActivity)p_context;
		m_currentVideoView = new LBVideoView(m_context, this);
		m_handler = new VideoHandler(this);
	}
	
	public void loadVideoView(boolean p_hideMenu, boolean p_defaultScaleMode,
			float p_startTime, boolean p_front, boolean p_pauseOnFirstFrame, long p_addr)
	{
		// Stored before the steps below, because loadVideoView and the Z-order call both read it.
		m_front = p_front;
		
		// clean up the video view before load it
		cleanUp(p_front, p_defaultScaleMode, p_pauseOnFirstFrame, p_addr); 
		
		// set the time where the video will begin
		if(Float.compare(p_startTime, 0) > 0)
		{
			// Seeks only when the start time is positive, and setVideoCurrentTime drops any
			// fraction, so 2.9 seeks to 2.
			setVideoCurrentTime(p_startTime, false);
		}
		
		// set the Z order of the GL view relative to the video
		m_context.setGLViewZOrder(!m_front);
		
		// it will load and initialize the video view
		loadVideoView();
	}
	
/**********************************************************************************************************/
	private void cleanUp(boolean p_front, boolean p_defaultScaleMode, boolean p_pauseOnFirstFrame, long p_addr) 
/**********************************************************************************************************/
	{
		// calls video view method to clean up the video view
		m_currentVideoView.cleanUp(p_front, p_defaultScaleMode, p_pauseOnFirstFrame, p_addr);
		
		// resets the translation
		setTranslation(0, 0);
	}
	
/*****************************************************************************/
	private void loadVideoView()
/*****************************************************************************/
	{
		// The view is added to the activity's layout first, and then init runs on the view.
		m_context.addLayoutToActivity(m_currentVideoView, m_front);
		m_currentVideoView.init(); // init the video view
	}

/**********************************************************************************************************/
	public void setVideoFilePath(String p_filePath)
/**********************************************************************************************************/
	{
		// verifies if there is a video and if this one is not playing
		if(m_currentVideoView != null && !m_currentVideoView.isPlaying())
		{
			// A path set while the video is playing is ignored without any error.
			m_currentVideoView.setVideoFilePath(p_filePath);
		}
	}
	
/*****************************************************************************/
	public boolean isFullscreenVideo() { return m_fullscreen; };
/*****************************************************************************/

/**********************************************************************************************************/
	public void setTranslation(int p_x, int p_y)
/**********************************************************************************************************/
	{
		// saves the translation values
		m_translationX = p_x;
		// Only stored here; it takes effect at the next doSetVideoRect or translateVideo.
		m_translationY = p_y;
	}
	
/**********************************************************************************************************/
	public void setVideoPosition(int p_x, int p_y)
/**********************************************************************************************************/
	{
		// assign the given values as the final position for x and y
		m_videoPx = p_x;
		// Replaces the position outright; any earlier translation is not added.
		m_videoPy = p_y;
		
		// set the video position
		setVideoPosition();
	}
	
/**********************************************************************************************************/
	public void translateVideo(int p_x, int p_y)
/**********************************************************************************************************/
	{
		// Replaces the stored translation while also moving the position by the same amount. For
		// example, at (100,50) a call to translateVideo(10,-5) moves the view to (110,45), and a
		// later rect at (0,0) lands it at (10,-5).
		setTranslation(p_x, p_y); // save new values
		// Moves add up here, but the stored translation keeps only the latest call.
		m_videoPx += p_x; // adds the translation of x to the current position
		m_videoPy += p_y; // adds the translation of y to the current position
		setVideoPosition();
	}

/**********************************************************************************************************/
	private void setVideoPosition()
/**********************************************************************************************************/
	{
		Log.i("VIDEO_VIEW_LOG","[setVideoPosition] call");
		// Layout params must be changed on the UI thread; the margins are read when the Runnable
		// runs, so it uses the newest stored values.
		m_context.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{					
				// New params are built on each call; the size comes from resizeVideo, not from
				// these params.
				FrameLayout.LayoutParams v_params = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				v_params.leftMargin = m_videoPx;
				v_params.topMargin = m_videoPy;
				// Top-left gravity makes the margins count from the parent FrameLayout's top-left
				// corner.
				v_params.gravity = Gravity.TOP | Gravity.LEFT;				
				m_currentVideoView.setLayoutParams(v_params);
			}
		});
	}
	
/**********************************************************************************************************/
	public void setVideoDimension(int p_width, int p_height)
/**********************************************************************************************************/
	{
		// assign the given values as the final dimension for the video
		m_videoWidth = p_width;
		// Stored so that a return to the foreground can reapply it.
		m_videoHeight = p_height;
		
		// set the video dimensions
		setVideoDimension();
	}

/**********************************************************************************************************/
	private void setVideoDimension()
/**********************************************************************************************************/
	{
		// Posted to the UI thread like the position update, using the size stored when the
		// Runnable runs.
		m_context.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				if(m_currentVideoView != null)
				{
					m_currentVideoView.resizeVideo(m_videoWidth, m_videoHeight);
				}
			}
		});		
	}
	
/*****************************************************************************/
	public boolean isPlayingVideo()
/*****************************************************************************/
	{
		// Reports false when there is no view.
		return m_currentVideoView == null? false : m_currentVideoView.isPlaying();
	}

/**********************************************************************************************************/
	public void setFullscreenVideo(boolean p_fullscreen)
/**********************************************************************************************************/
	{
		// verifies if there is a video view
		if(m_currentVideoView != null)
		{
			// set the fullscreen
			m_fullscreen = p_fullscreen;	
		}
	}
	
/*****************************************************************************/
	public void stop()
/*****************************************************************************/
	{
		// stops the video
		m_currentVideoView.stop();
		
		// The view is stopped on the calling thread, but removing it from the page is posted to
		// the UI thread.
		m_context.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(m_currentVideoView != null)
				{
					// calls the activity method to remove the view from layout
					m_context.removeViewFromPage(m_currentVideoView);
				}
			}
		});
	}

/**********************************************************************************************************/
	public float getVideoDuration()
/**********************************************************************************************************/
	{
		/*** Method to get the current video duration from the current video view. */
		return m_currentVideoView != null && m_currentVideoView.isPlaying() ? m_currentVideoView.getDuration()/1000.0f : 0.0f; 
	}
	
/*******************************************************************************/
	public float getCurrentTime()	
/*******************************************************************************/
	{
		/** Method to get the current time of the current video. */
		return m_currentVideoView != null && m_currentVideoView.isPlaying() ? m_currentVideoView.getCurrentPosition()/1000.0f : 0.0f; 
	}

/**************************************************************************************************/
	public void pauseVideo()
/**************************************************************************************************/	
	{
		// verifies it exists a video view
		if(m_currentVideoView != null) 
		{
			// pauses the video view
			m_currentVideoView.pause();
		}
	}
	
/**************************************************************************************************/
	public void resumeVideo()
/**************************************************************************************************/
	{
		// verifies it exists a video view
		if(m_currentVideoView != null) 
		{
			// resumes the video view
			m_currentVideoView.resume();
		}
	}
	
/*****************************************************************************/
	public void setDefaultScaleMode(boolean defaultScaleMode)
/*****************************************************************************/
	{
		// Passes the flag straight to the view.
		m_currentVideoView.setDefaultScaleMode(defaultScaleMode);
	}
	
/**************************************************************************************************/
	public void pauseOrResumeVideo(boolean hideOnPause)
/**************************************************************************************************/
	{
		// verifies it exists a video view
		if (m_currentVideoView != null)
		{ 
			// verifies video is not paused
			if(!m_currentVideoView.isVideoPaused()) 
			{
				// The view's own paused flag decides the direction: a playing video is paused and
				// a paused one is resumed.
				pauseVideo();
			}
			else
			{
				resumeVideo();
			}
		}		
	}

/**********************************************************************************************************/
	public void handleAppDidEnterBackground()	 
/**********************************************************************************************************/
	{		
		// resets the layout of the activity
		m_context.resetLayout();
	}
	
/**********************************************************************************************************/
	public void handleAppDidEnterForeground() 
/**********************************************************************************************************/
	{
		// Goes through the handler so the reload runs 500 ms later on the handler's thread, not
		// inside this call.
		Message msg = new Message();
		msg.what = K_MSG_HANDLE_FOREGROUND;
		m_handler.sendMessageDelayed(msg, 500);
	}
	
/**********************************************************************************************************/
	private void doHandleAppDidEnterForeground() 
/**********************************************************************************************************/
	{
		// Flags the view before it is added again, so the view knows this load comes from the
		// background.
		if (m_currentVideoView != null) 
		{
			m_currentVideoView.setComingFromBackground(true);
		}

		// Adds the view again and then reapplies the stored margins and size, so it comes back
		// where it was last placed.
		loadVideoView();
		setVideoPosition();
		setVideoDimension();
	}

/**********************************************************************************************************/
	public void playVideo()	
/**********************************************************************************************************/
	{					
		if(m_currentVideoView != null)
		{
			// Runs on the UI thread, and clears the background flag before play.
			m_context.runOnUiThread(new Runnable()
			{
				public void run()
				{
					m_currentVideoView.setComingFromBackground(false);
					m_currentVideoView.play();
				}
			});								
		}
	}	
	
	
/**********************************************************************************************************/
	public void setVideoCurrentTime(float p_time, boolean p_forceSeekTo) 
/**********************************************************************************************************/
	{
		if(m_currentVideoView != null)
		{
			// The cast to int drops the fraction of the time.
			m_currentVideoView.setCurrentTime((int)p_time, p_forceSeekTo);
		}		
	}	
	
/**********************************************************************************************************/
	public void setNativeVideoViewCallback(long p_viewAddr) 
/**********************************************************************************************************/
	{
		if (m_currentVideoView != null) 
		{
			m_currentVideoView.setNativeVideoViewCallback(p_viewAddr);
		}
	}

/**********************************************************************************************************/
	public boolean isPausedVideo() 
/**********************************************************************************************************/
	{
		// With no view the video counts as paused.
		return m_currentVideoView != null? m_currentVideoView.isVideoPaused() : true;
	}
	
/**********************************************************************************************************/
	public void setVolume(float volume) 
/**********************************************************************************************************/
	{
		if(m_currentVideoView != null) 
		{
			m_currentVideoView.setVolume(volume);
		}
	}

	public float getVolume() 
/**********************************************************************************************************/
	{
		// -1 means there is no view.
		return m_currentVideoView != null? m_currentVideoView.getVolume() : -1;
	}

	public void setScaleAndRotation(float p_scale, float p_rotation)
/**********************************************************************************************************/
	{
		// The stored base size times the scale, rounded. For example, 640x360 at 1.5 gives
		// 960x540; this also updates the stored size.
		int		width  = Math.round(m_originalWidth  * p_scale);
		int		height = Math.round(m_originalHeight * p_scale);
		
		setVideoDimension(width, height);
		
		if(m_currentVideoView != null)
		{
			m_currentVideoView.setVideoScale(p_scale);
			// Clears the view's already-translated flag after each rescale.
			m_currentVideoView.setAlreadyTranslatedVideo(false);
		}
	}
/**********************************************************************************************************/
	public void setOriginalVideoDimensions(float p_width, float p_height)
/**********************************************************************************************************/
	{
		// Fractions are dropped when storing the base size, but the view gets the float values.
		m_originalWidth = (int)p_width;
		m_originalHeight = (int)p_height;
		
		if(m_currentVideoView != null)
		{
			m_currentVideoView.setOriginalVideoDimensions(p_width, p_height);
		}
	}
	
/**********************************************************************************************************/
	public void setVideoRect(float p_x, float p_y, float p_width, float p_height)
/**********************************************************************************************************/
	{
		// The work is queued on the handler's thread; unlike the foreground message it is sent
		// with no delay.
		Message v_msg = new Message();
		v_msg.what = K_MSG_SET_RECT;
		// Rect is used only as a holder here: right and bottom carry width and height. For
		// example, (10,20,300,200) means a 300x200 view at (10,20).
		v_msg.obj = new Rect((int)p_x, (int)p_y, (int)p_width, (int)p_height);
		m_handler.sendMessage(v_msg);
	}

/**********************************************************************************************************/
	private void doSetVideoRect(int p_x, int p_y, int p_width, int p_height)
/**********************************************************************************************************/
	{
		// Logs the rect values as they arrive.
		Log.i(TAG,String.format("doSetVideoRect(%d,%d,%d,%d)",p_x,p_y,p_width,p_height));
		
		// Stored so that a return to the foreground reapplies this size.
		m_videoWidth = p_width;
		m_videoHeight = p_height;
		
		// Final margin is the translation plus the given corner. For example, translation (5,0)
		// with x = 10 gives a left margin of 15.
		m_videoPx = m_translationX + p_x;
		m_videoPy = m_translationY + p_y;

		if(m_currentVideoView != null)
		{
			m_currentVideoView.resizeVideo(m_videoWidth, m_videoHeight);

			// Layout is changed directly, without runOnUiThread, since this runs on the handler's
			// thread.
			FrameLayout.LayoutParams v_params = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			v_params.leftMargin = m_videoPx;
			v_params.topMargin = m_videoPy;
			v_params.gravity = Gravity.TOP | Gravity.LEFT;
			m_currentVideoView.setLayoutParams(v_params);			
		}
	}
	
	/**
	 * Static and holding the controller weakly, so queued or delayed messages do not keep a
	 * dropped controller alive.
	 */
	static class VideoHandler extends Handler
	{
		private WeakReference<LBVideoController> mReference;
		
		VideoHandler(LBVideoController ref)
		{
			mReference = new WeakReference<LBVideoController>(ref);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// Other message codes fall through to the base handler alone.
			switch (msg.what)
			{
				case K_MSG_HANDLE_FOREGROUND:
					{
						LBVideoController ref = mReference.get();
						// the controller may already have been collected
						if (ref != null)
						{
							ref.doHandleAppDidEnterForeground();
						}
					}
					break;
				
				case K_MSG_SET_RECT:
					{
						LBVideoController ref = mReference.get();
						// The rect is unpacked even when the controller is gone, so only the final
						// call is skipped.
						Rect v_rect 			= (Rect)msg.obj;
						int p_x					= v_rect.left;
						int p_y					= v_rect.top;
						// right and bottom are read back as width and height, matching how
						// setVideoRect packed them.
						int p_width				= v_rect.right;
						int p_height			= v_rect.bottom;
						
						if (ref != null)
						{
							ref.doSetVideoRect(p_x, p_y, p_width, p_height);
						}
					}
					break;
			}
			
			// The base handler runs after every message, whichever branch was taken.
			super.handleMessage(msg);
		}				
	}
}
