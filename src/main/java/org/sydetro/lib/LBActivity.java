/*
 * Builds the screen as one FrameLayout stacked back to front: an edit text behind everything, the
 * GL surface, a translucent loading modal, and a splash image on top. It then hands itself to
 * LBHelper. Native requests can arrive on any thread, so methods that change views post their work
 * to the UI thread, while runOnGLThread queues work on the GL view's render thread. Views added
 * later are inserted by index relative to the GL view or the modal, so they land below the modal
 * and splash. They are tracked so resetLayout can take them out again. Activity results are
 * offered to registered handlers in order until one claims them.
 */
package org.sydetro.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.sydetro.lib.Preferences.LBAppPreferencesHandle;
import org.sydetro.lib.ui.Modal;
import org.sydetro.lib.util.LBDeviceUtil;
import org.sydetro.lib.util.LBMessageUtil;

/**
 * The app's start. It holds the GL view, the edit text joined to it, the views added on behalf of
 * the camera and the video player, the loading overlay and the splash screen, and hands itself to
 * LBHelper as the listener and main activity.
 */
public class LBActivity extends Activity implements LBHelper.LBHelperListener {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final String TAG = "LBActivity";

	// ===========================================================
	// Fields
	// ===========================================================

	private FrameLayout mFrameLayout;
	private LBGLSurfaceView mGLSurfaceView;
	private Modal mModal;
	private ImageView mSplashView;
	/**
	 * Changed only inside runnables posted to the UI thread, by addLayoutToActivity and
	 * removeViewFromPage.
	 */
	private final List<View> mAddedViews = new ArrayList<View>();
	/**
	 * Tried in registration order by onActivityResult; the first one that returns true consumes
	 * the result.
	 */
	private final List<IActivityResultHandler> mResultHandlers = new ArrayList<IActivityResultHandler>();

	public interface IActivityResultHandler {
		/**
		 * Return true only when the result belongs to this handler; that stops the search and
		 * skips the default handling.
		 */
		boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData);
	}

	// ===========================================================
	// Activity life cycle
	// ===========================================================

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		final ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mFrameLayout = new FrameLayout(this);
		mFrameLayout.setLayoutParams(fillParams);

		// Added first, so it sits behind the GL surface; it is joined to the GL view below to take
		// keyboard input for it.
		final LBEditText editText = new LBEditText(this);
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mFrameLayout.addView(editText);

		mGLSurfaceView = new LBGLSurfaceView(this, new Cocos2dxRenderer());
		mFrameLayout.addView(mGLSurfaceView, fillParams);
		editText.setCocos2dxGLSurfaceView(mGLSurfaceView);

		mModal = new Modal(this);
		// ARGB value: alpha byte 0x80 (128 of 255) with black, so the game shows dimly through the
		// loading overlay.
		mModal.setBackgroundColor(0x80000000);
		// Starts hidden; setModalShown toggles it.
		mModal.setVisibility(View.GONE);
		mFrameLayout.addView(mModal, fillParams);

		// Added last, so it covers every other child until hideSplashScreen removes it.
		mSplashView = new ImageView(this);
		mSplashView.setScaleType(ImageView.ScaleType.FIT_XY);
		mSplashView.setImageResource(R.drawable.splash);
		mFrameLayout.addView(mSplashView, fillParams);

		setContentView(mFrameLayout);

		// Done last, once every view field is set, since LBHelper receives this activity as its
		// listener and main activity.
		LBHelper.init(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL view resumes before LBHelper; onPause undoes the two in the reverse order.
		mGLSurfaceView.onResume();
		LBHelper.onResume();
	}

	@Override
	protected void onPause() {
		LBHelper.onPause();
		mGLSurfaceView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LBHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// No call to super, so Back does not finish the activity by default; native code decides
		// what it does, on the GL thread.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				LBHelper.nativeHandleBackPressed();
			}
		});
	}

	@Override
	protected void onActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {
		// Iterates over a copy, so a handler may unregister itself during the loop without a
		// ConcurrentModificationException.
		for (IActivityResultHandler handler : new ArrayList<IActivityResultHandler>(mResultHandlers)) {
			if (handler.handleActivityResult(pRequestCode, pResultCode, pData)) {
				return;
			}
		}
		// Reached only when no handler claimed the result.
		super.onActivityResult(pRequestCode, pResultCode, pData);
	}

	public void registerActivityResultHandler(final IActivityResultHandler pHandler) {
		mResultHandlers.add(pHandler);
	}

	public void unregisterActivityResultHandler(final IActivityResultHandler pHandler) {
		mResultHandlers.remove(pHandler);
	}

	// ===========================================================
	// LBHelperListener
	// ===========================================================

	@Override
	public void runOnGLThread(final Runnable pRunnable) {
		// The work runs on the GL view's render thread; queueEvent needs the renderer that the
		// LBGLSurfaceView constructor sets.
		mGLSurfaceView.queueEvent(pRunnable);
	}

	@Override
	public void showDialog(final String pTitle, final String pMessage) {
		// Callers may be on the GL thread, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(LBActivity.this).setTitle(pTitle).setMessage(pMessage)
					.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	@Override
	public void showEditTextDialog(final String pFontName, final String pContent, final int pInputMode, final int pInputFlag, final int pReturnType,
			final int pMaxLength, final float x, final float y, final float height, final float width, final float fontSize) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new LBEditBoxDialog(LBActivity.this, pFontName, pContent, pInputMode, pInputFlag, pReturnType, pMaxLength, x, y, height, width, fontSize).show();
			}
		});
	}

	// ===========================================================
	// Called through LBHelper and the controllers
	// ===========================================================

	public void showUncancelableDialog(final String pTitle, final String pMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// It has no buttons and cannot be cancelled, so the user cannot dismiss it.
				new AlertDialog.Builder(LBActivity.this).setTitle(pTitle).setMessage(pMessage).setCancelable(false).show();
			}
		});
	}

	public void showInvalidLicenseMessage() {
		showUncancelableDialog(getString(R.string.app_name), getString(R.string.invalid_license));
	}

	public void showDolbyEnabledAlert(final String pLanguage) {
		// The check runs on the calling thread, and the alert appears only when LBDeviceUtil
		// reports the setting on and the saved preference is false.
		if (LBDeviceUtil.isDolbyEnabled() && !LBAppPreferencesHandle.getDolbyConfiguration(this)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LBMessageUtil.createDolbyAlertDialog(LBActivity.this, pLanguage).show();
				}
			});
		}
	}

	public void showLoading() {
		setModalShown(true);
	}

	public void hideLoading() {
		setModalShown(false);
	}

	private void setModalShown(final boolean pShown) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Toggles only on a mismatch. With the modal GONE and pShown true, false != true,
				// so it toggles. A second showLoading then sees VISIBLE, true != true is false,
				// and nothing happens.
				if ((mModal.getVisibility() == View.VISIBLE) != pShown) {
					mModal.toggleModal();
				}
			}
		});
	}

	public void hideSplashScreen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A second call has no effect, since the splash is no longer a child.
				mFrameLayout.removeView(mSplashView);
			}
		});
	}

	public void openEmailActivity() {
		// If no app handles a mailto: URI, startActivity throws ActivityNotFoundException.
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
	}

	public void setLockOrientation(final boolean pLocked) {
		// LOCKED keeps the orientation the screen has now; UNSPECIFIED lets the system choose
		// again.
		setRequestedOrientation(pLocked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Adds pView behind the GL view, or in front of it, below the loading overlay and the splash.
	 */
	public void addLayoutToActivity(final View pView, final boolean pFront) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Children start as edit text 0, GL 1, modal 2, splash 3. With pFront the view
				// goes in at 2 and the modal shifts to 3. Without it, the view goes in at 1,
				// behind the GL view but above the edit text.
				mFrameLayout.addView(pView, mFrameLayout.indexOfChild(pFront ? mModal : mGLSurfaceView));
				mAddedViews.add(pView);
			}
		});
	}

	public void removeViewFromPage(final View pView) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFrameLayout.removeView(pView);
				mAddedViews.remove(pView);
			}
		});
	}

	/**
	 * Removes every view added with addLayoutToActivity, so they can be added again later.
	 */
	public void resetLayout() {
		// Copies the list because each removal runs later on the UI thread and changes
		// mAddedViews; every view gets its own posted runnable.
		for (View view : new ArrayList<View>(mAddedViews)) {
			removeViewFromPage(view);
		}
	}

	public void setGLViewZOrder(final boolean pOnTop) {
		// Called on the caller's thread, not posted; putting the surface on top places it over the
		// window, above the modal and splash too.
		mGLSurfaceView.setZOrderOnTop(pOnTop);
	}

	public LBGLSurfaceView getSurfaceView() {
		return mGLSurfaceView;
	}

	/**
	 * Stand-in: no ad service is part of this project. It only logs the request.
	 */
	public void showInterstitial() {
		Log.i(TAG, "showInterstitial: asked for an interstitial ad; no ad service in this build");
	}

	/**
	 * Stand-in: no analytics service is part of this project. It only logs the request.
	 */
	public void recordScreen(final String pViewName) {
		Log.i(TAG, "recordScreen: asked to record screen view \"" + pViewName + "\"; no analytics service in this build");
	}
}
