/*
 * Shows a full-screen translucent dialog holding one borderless text field, placed over the game
 * view at a position given in a design space scaled by screen height. The constructor converts
 * position, size and font size to pixels. onCreate builds the field, maps the integer mode, flag
 * and return-type codes to input types and IME actions, then after a short delay focuses the field
 * and raises the keyboard. A layout listener measures how much the keyboard would cover the field
 * and shifts the game layer through LBHelper. Finishing hands the text to LBHelper, hides the
 * keyboard, resets the layer and dismisses.
 */
package org.sydetro.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Also listens to touches on its root frame, so taps outside the field are passed on to the main
 * activity's surface view.
 */
public class LBEditBoxDialog extends Dialog implements View.OnTouchListener
{
	// ===========================================================
	// Constants
	// ===========================================================

	private static final float K_OFFSET_Y = 20.0f;  

	private static final String TAG = "LBEditBoxDialog";

	/**
	 * Codes for pInputMode, 0 to 6; any other value matches no case and leaves
	 * mInputModeContraints at 0.
	 */
	private final int kEditBoxInputModeAny = 0;
	private final int kEditBoxInputModeEmailAddr = 1;
	private final int kEditBoxInputModeNumeric = 2;
	private final int kEditBoxInputModePhoneNumber = 3;
	private final int kEditBoxInputModeUrl = 4;
	private final int kEditBoxInputModeDecimal = 5;
	private final int kEditBoxInputModeSingleLine = 6;
	/**
	 * Codes for pInputFlag; they share numbers with the mode codes but are switched on separately.
	 */
	private final int kEditBoxInputFlagPassword = 0;
	private final int kEditBoxInputFlagSensitive = 1;
	private final int kEditBoxInputFlagInitialCapsWord = 2;
	private final int kEditBoxInputFlagInitialCapsSentence = 3;
	private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;
	/**
	 * Codes for pReturnType; an unknown value gets the same IME action as the default code.
	 */
	private final int kKeyboardReturnTypeDefault = 0;
	private final int kKeyboardReturnTypeDone = 1;
	private final int kKeyboardReturnTypeSend = 2;
	private final int kKeyboardReturnTypeSearch = 3;
	private final int kKeyboardReturnTypeGo = 4;

	// ===========================================================
	// Fields
	// ===========================================================

	private final String mMessage;
	private final int mInputMode;
	private final int mInputFlag;
	private final int mReturnType;
	private final int mMaxLength;
	private LBEditText mInputEditText;
	/**
	 * Input-type bits from the mode and flag switches, OR-ed together when applied to the field.
	 */
	private int mInputModeContraints;
	private int mInputFlagConstraints;
	private boolean mIsMultiline;
	/**
	 * Set when the keyboard is requested and cleared when it is closed; moveOpenGLView and onTouch
	 * act only while it is true.
	 */
	private boolean m_isEditing;
	private final String m_fontName;
	private float m_x;
	private float m_y;	 
	private float m_width;
	private float m_height;
	private float m_fontSize;
	/**
	 * Extra bottom padding in pixels, 20 design units scaled, used to keep the text clear of the
	 * keyboard edge.
	 */
	private int m_offsetY;

	// ===========================================================
	// Constructors
	// ===========================================================

	public LBEditBoxDialog(Context pContext, String p_fontName, String pMessage, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength, float p_x, float p_y, float p_height, float p_width, float p_fontSize)
	{
		// Translucent fullscreen theme so the dialog covers the screen while the game view stays
		// visible behind the field.
		super(pContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		this.mMessage = pMessage;
		this.mInputMode = pInputMode;
		this.mInputFlag = pInputFlag;
		this.mReturnType = pReturnType;
		this.mMaxLength = pMaxLength;
		
		this.m_isEditing = false;
		this.m_fontName = p_fontName;

		initParameters(p_x, p_y, p_height, p_width, p_fontSize);
	}

	/**
	 * Scales design coordinates by screen height over 768. Example: a 1280x720 screen gives scale
	 * 0.9375, so p_width 200 becomes 187.5 px and the offset becomes (int)(20*0.9375) = 18.
	 */
	private void initParameters(float p_x, float p_y, float p_height, float p_width, float p_fontSize)
	{
		int v_scrWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		int v_scrHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		float v_scale =  v_scrHeight/768.0f;
		// Horizontal correction from the width difference. With 1280x720: (1363*0.9375 - 1280)/2 =
		// -1.1, truncated to -1, so m_x = 0.9375*p_x + 1.
		int v_deltaX = (int)(((1363.0f*v_scale)-v_scrWidth)/2.0f);

		this.m_x = (v_scale*p_x)-v_deltaX;
		this.m_width = v_scale*p_width;

		// Only x gets a centring correction; y and height are scaled directly.
		this.m_y = v_scale*p_y;
		this.m_height = v_scale*p_height;
		this.m_fontSize = v_scale*p_fontSize;
		this.m_offsetY = (int)(K_OFFSET_Y*v_scale);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void onCreate(final Bundle pSavedInstanceState)
	{
		int v_scrHeight = getContext().getResources().getDisplayMetrics().heightPixels;

		int v_leftMargin = (int)m_x;
		// p_y is measured from the bottom of the screen. Example at 720 px high with m_y 93.75,
		// m_height 37.5 and offset 18: 720 - (37.5 + 93.75 - 18) = 606.75, truncated to 606.
		int v_topPadding = (int)(v_scrHeight-(m_height+m_y-m_offsetY));

		///////////////////////////////////////////////////
		// Super
		///////////////////////////////////////////////////

		super.onCreate(pSavedInstanceState);

		///////////////////////////////////////////////////
		// Frame
		///////////////////////////////////////////////////

		// Creating the root Layout to contain the edittext so it moves with the keyboard.
		FrameLayout layout = new FrameLayout(getContext());
		// The field sits inside the frame's left and top padding rather than having its own
		// margins.
		layout.setPadding(v_leftMargin, v_topPadding, 0, 0);
		layout.setOnTouchListener(this);

		// Creating layout parameters
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
			(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Frame height ends at the field's bottom edge, 606 + 37.5 = 643 in the example above.
		layoutParams.height = (int)(v_topPadding+m_height);

		///////////////////////////////////////////////////
		// EditText
		///////////////////////////////////////////////////

		mInputEditText = new LBEditText(getContext());
		// Raw pixels, because m_fontSize is already scaled to the screen.
		mInputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_fontSize);
		// Transparent color so it mixes with any colored background.
		mInputEditText.setBackgroundColor(Color.TRANSPARENT);
		mInputEditText.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mInputEditText.setSingleLine();
		// No padding so lines are all at the same level.
		mInputEditText.setPadding(0, 0, 0, 0);
		// Style is taken from the font name; see getTypeface.
		mInputEditText.setTypeface(getTypeface());

		// Layout parameters for the EditText, limited to the requested width.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams
			(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Only the width is limited; the height still fills the frame below its padding.
		llParams.width = (int)m_width;
        layout.addView(mInputEditText, llParams);

		// Registered before the content is set, so the keyboard's first layout pass is already
		// observed; the listener needs the same top padding to find the field's bottom.
		addKeyboardMoveListener(layout, v_topPadding);

        // Setting the content with the layout and its parameters
        setContentView(layout, layoutParams);
		
		///////////////////////////////////////////////////
		// Options
		///////////////////////////////////////////////////

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Setting the content for the EditText
		mInputEditText.setText(mMessage);
		
		// Setting IME Options
		int oldImeOptions = mInputEditText.getImeOptions();
		// Stops the keyboard from opening its full-screen extract editor, so typing stays in this
		// positioned field.
		mInputEditText.setImeOptions(oldImeOptions|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
		// Update value to combine with maskings
		oldImeOptions = mInputEditText.getImeOptions();
		
		// Setting the input mode.
		switch (mInputMode)
		{
		// Maps the mode code to an input class. Because the flag switch comes later, the earlier
		// setInputType sees only the mode bits combined with a zero flag.
		case kEditBoxInputModeAny:
			mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			break;

		case kEditBoxInputModeEmailAddr:
			mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;

		case kEditBoxInputModeNumeric:
			mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;

		case kEditBoxInputModePhoneNumber:
			mInputModeContraints = InputType.TYPE_CLASS_PHONE;
			break;

		case kEditBoxInputModeUrl:
			mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;

		case kEditBoxInputModeDecimal:
			mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;

		case kEditBoxInputModeSingleLine:
			mInputModeContraints = InputType.TYPE_CLASS_TEXT;
			break;

		default:
		}

		// Multiline setting for the EditText (TextView)
		if (mIsMultiline)
		{
			mInputModeContraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}

        mInputEditText.setInputType(mInputModeContraints | mInputFlagConstraints);

		switch (mInputFlag)
		{
			case kEditBoxInputFlagPassword:
				mInputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				break;

			case kEditBoxInputFlagSensitive:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				break;

			case kEditBoxInputFlagInitialCapsWord:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
				break;

			case kEditBoxInputFlagInitialCapsSentence:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
				break;

			case kEditBoxInputFlagInitialCapsAllCharacters:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
				break;

			default:
				break;
		}

		// Applies mode bits and flag bits together; with the password flag both halves contribute
		// TYPE_CLASS_TEXT.
		mInputEditText.setInputType(mInputModeContraints|mInputFlagConstraints);

		// Setting the "Return" key.
		switch(mReturnType)
		{
		case kKeyboardReturnTypeDefault:
			// oldImeOptions was re-read after the extract flag was added, so each action keeps
			// NO_EXTRACT_UI.
			mInputEditText.setImeOptions(oldImeOptions|EditorInfo.IME_ACTION_NONE);
			break;
		case kKeyboardReturnTypeDone:
			mInputEditText.setImeOptions(oldImeOptions|EditorInfo.IME_ACTION_DONE);
			break;
		case kKeyboardReturnTypeSend:
			mInputEditText.setImeOptions(oldImeOptions|EditorInfo.IME_ACTION_SEND);
			break;
		case kKeyboardReturnTypeSearch:
			mInputEditText.setImeOptions(oldImeOptions|EditorInfo.IME_ACTION_SEARCH);
			break;
		case kKeyboardReturnTypeGo:
			mInputEditText.setImeOptions(oldImeOptions|EditorInfo.IME_ACTION_GO);
			break;

		default:
			mInputEditText.setImeOptions(oldImeOptions|EditorInfo.IME_ACTION_NONE);
			break;
		}

		// Zero or negative means no length filter; setFilters replaces any filters already on the
		// field.
		if (mMaxLength > 0)
		{
			mInputEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mMaxLength)});
		}

		Handler initHandler = new Handler();
        // Runs 200 ms after onCreate, once the dialog window is shown, to focus the field, put the
        // cursor after the preset text and open the keyboard.
        initHandler.postDelayed(new Runnable() 
        {
        	@Override
        	public void run()
        	{
            	mInputEditText.requestFocus();
            	mInputEditText.setSelection(mInputEditText.length());
            	
    			// Pop open the keyboard
    			openKeyboard();
        		
        	}
        }, 200);

		mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
                boolean ret = false;
				// Any real IME action finishes the edit; IME_NULL, as sent for Enter on a hardware
				// keyboard, finishes only on its key-down event, so the key-up does not finish
				// twice.
				if (actionId != EditorInfo.IME_NULL || (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN))
				{
					// Finishes it.
					finishEdit();
					// Returning true marks the action as handled by the dialog.
					ret = true;
				}
				return ret;
			}
		});
	}

	private void openKeyboard()
	{
		// Set before the keyboard is shown so the layout pass it triggers is allowed to move the
		// game layer.
		m_isEditing = true;
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mInputEditText, 0);
	}

	private void closeKeyboard()
	{
		m_isEditing = false;
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token is read here while the field is still attached, which is why finishEdit
		// closes the keyboard before dismissing.
		imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);

		// Puts the game layer back even if no layout event reports the keyboard hiding.
		moveOpenGLView(0);
	}

	/**
	 * Picks the style from the font name case-insensitively; e.g. "Sans-BoldItalic" gives
	 * BOLD_ITALIC and "Sans" gives NORMAL.
	 */
	private Typeface getTypeface()
	{
    	Typeface v_tface = null;
    	boolean v_bold = false;
    	boolean v_italic = false;
    	
    	if (m_fontName.toLowerCase().contains("bold")) v_bold = true;
    	if (m_fontName.toLowerCase().contains("italic")) v_italic = true;
    	
    	// No bold | italic
    	if (!v_bold && !v_italic) v_tface = Typeface.create(m_fontName, Typeface.NORMAL);
    	// Bold
    	else if (v_bold && !v_italic) v_tface = Typeface.create(m_fontName, Typeface.BOLD);
    	// Italic
    	else if (!v_bold && v_italic) v_tface = Typeface.create(m_fontName, Typeface.ITALIC);
    	// Bold & italic
    	else if (v_bold && v_italic) v_tface = Typeface.create(m_fontName, Typeface.BOLD_ITALIC);
		// Falls back to the default typeface when create returns null.
		if (v_tface==null) v_tface = Typeface.DEFAULT;
    	
    	return v_tface;
	}
	
	/**
	 * v_diff is the number of pixels by which the keyboard overlaps the field's bottom. Exactly 0
	 * resets; a positive value shifts only while editing; a negative value, keyboard below the
	 * field, changes nothing.
	 */
	private void moveOpenGLView(int v_diff)
	{
		// Move back the screen.
		if (v_diff==0)
		{
			Log.d(TAG, "Reseting screen to original position.");
			mInputEditText.setPadding(0, 0, 0, 0);
			LBHelper.moveOpenGLLayer(0);
		}
		else if (m_isEditing && v_diff > 0)
		{
			Log.d(TAG, "Keyboard has risen screen: "+v_diff);
			
			// Add some tiny offset to be sure the text is over the keyboard.
			mInputEditText.setPadding(0, 0, 0, m_offsetY);

			// Move the screen so we can see the text field.
			int v_scrHeight = getContext().getResources().getDisplayMetrics().heightPixels;
			float v_scale =  v_scrHeight/768.0f;
			// Converted back to design units. Example: an overlap of 244 px at scale 0.9375 moves
			// the layer by 260.
			LBHelper.moveOpenGLLayer((int)(v_diff/v_scale));
		}
	}

	/**
	 * Fires on every layout change of the field's view tree, including the keyboard appearing and
	 * disappearing.
	 */
	private void addKeyboardMoveListener(final FrameLayout p_layout, final int p_topPadding)
	{
		/**
		 * Check keyboard's visibility on first creation's keyboard pop will fire an event that
		 * can be handled to relocate the screen.
		 */
		mInputEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Size of the view
				Rect r = new Rect();

				// Remaining visible window's areas.
				p_layout.getWindowVisibleDisplayFrame(r);
				int v_screenHeight = p_layout.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int v_keyboardSize = v_screenHeight-(r.bottom-r.top);
				
				// Find cut.
				int v_y = (int)(v_screenHeight-(p_topPadding+m_height));

				// Example: a 320 px keyboard gives 320 - 76 = 244, so the layer is raised.
				int v_diff = v_keyboardSize - v_y;
				moveOpenGLView(v_diff);
			}
		});
	}

	/**
	 * Reads the text before closing the keyboard and dismissing, while the field still holds it.
	 */
	private void finishEdit()
	{
		LBHelper.setEditTextDialogResult(mInputEditText.getText().toString());
		closeKeyboard();

		// Dismisses the EditText.
		dismiss();
	}

	/**
	 * Rounds to the nearest pixel. Example: density 2.0 and 10 dips gives 20.5, truncated to 20.
	 */
	private int convertDipsToPixels(int pDIPs)
	{
		float scale = getContext().getResources().getDisplayMetrics().density;
		return (int) (pDIPs * scale + 0.5f);
	}

	/**
	 * Subtracts 0.5 and truncates. Example: density 2.0 and 21 px gives 10.25, returned as 10.0.
	 */
	private float convertPixelsToDips(int p_px)
	{
		float scale = getContext().getResources().getDisplayMetrics().density;
		return (int) (((p_px-0.5f)/scale));
	}

    @Override
    public boolean onTouch(View p_view, MotionEvent p_event)
    {
        Log.i(TAG, "LBEditBoxDialog::onTouch");

        switch (p_event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
				Log.i(TAG, "LBEditBoxDialog::onTouch - ACTION_DOWN");
				// Forwards the press to the game's surface view, so taps outside the field still
				// reach it.
				LBHelper.getMainActivity().getSurfaceView().dispatchTouchEvent(p_event);

                break;
            }
            case MotionEvent.ACTION_UP:
            {
				// While editing, a release finishes the edit and is then forwarded, so the tap is
				// handled by the game too.
				if (m_isEditing)
				{
					Log.i(TAG, "LBEditBoxDialog::onTouch - ACTION_UP");
					finishEdit();
					LBHelper.getMainActivity().getSurfaceView().dispatchTouchEvent(p_event);
				}
                break;
            }
        }
        // Always consumes the touch, including actions other than down and up.
        return true;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public class LBEditText extends EditText
    {
        /* Constructor */
        public LBEditText(Context context)
        {
            super(context);
        }
        
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event)
        {
        	boolean ret = true;  
        	
        	// Back ends the edit instead of only hiding the keyboard, so the text is still handed
        	// to LBHelper.
        	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        	{  
        		// Properly handles the multiline option
        		dispatchKeyEvent(event);

        		// Back key pressed
				finishEdit();

        		// Returning false leaves the back event unconsumed here after the dialog has
        		// finished.
        		ret = false;  
        	}  
        	else
        	{   //Other keys  
        		ret = super.onKeyPreIme(keyCode, event);  
        	}  
        	
        	return ret;  
    	}
    }
}
