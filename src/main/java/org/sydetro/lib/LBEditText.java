/*
 * Is an EditText that, when given a surface view, hands focus back to it after the back key.
 * onKeyDown always returns true, so it consumes every key-down after the default handling.
 */
package org.sydetro.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** Helper class    */
public class LBEditText extends EditText
{
    /*Private attr @surfaceView */
    private LBGLSurfaceView mCocos2dxGLSurfaceView;

    /* Constructor */
    public LBEditText(Context context)
    {
        super(context);
    }

    public LBEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LBEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /*Set value to @mCocos2dxGLSurfaceView */
    public void setCocos2dxGLSurfaceView(LBGLSurfaceView pCocos2dxGLSurfaceView)
    {
        this.mCocos2dxGLSurfaceView = pCocos2dxGLSurfaceView;
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent)
    {
        super.onKeyDown(pKeyCode, pKeyEvent);

        // Focus moves only for back and only after setCocos2dxGLSurfaceView has given it a view.
        if ((pKeyCode == KeyEvent.KEYCODE_BACK) && (this.mCocos2dxGLSurfaceView != null))
        {
            this.mCocos2dxGLSurfaceView.requestFocus();
        }

        return true;
    }
}
