package org.sydetro.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The engine's GL view. Work queued with queueEvent runs on its GL thread once a renderer is set.
 */
public class LBGLSurfaceView extends GLSurfaceView {

	public LBGLSurfaceView(final Context pContext, final GLSurfaceView.Renderer pRenderer) {
		super(pContext);

		this.setEGLContextClientVersion(2);
		this.setFocusableInTouchMode(true);
		this.setRenderer(pRenderer);
	}
}
