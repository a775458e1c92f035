/*
 * Stand-in for the game engine's GL renderer (the engine draws each frame in native code, which is
 * not part of this project). It draws nothing; it lets LBGLSurfaceView start its GL thread so that
 * queued events run.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

	@Override
	public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {
	}

	@Override
	public void onSurfaceChanged(final GL10 pGL10, final int pWidth, final int pHeight) {
	}

	@Override
	public void onDrawFrame(final GL10 pGL10) {
	}
}
