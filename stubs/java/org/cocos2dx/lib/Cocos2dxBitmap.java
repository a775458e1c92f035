/*
 * Stand-in for the game engine's Java class of the same name (the engine is not part of this
 * project). The engine draws text into bitmaps with the context it is given here; this stand-in
 * only keeps it.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxBitmap {

	private static Context sContext;

	public static void setContext(final Context pContext) {
		sContext = pContext;
	}
}
