/*
 * An EditText that puts a clear icon in its right compound drawable slot, shown only while the
 * field is focused and holds text. On ACTION_UP inside the icon's column, it empties the field,
 * calls ClearListener, and consumes the touch. It installs itself as the touch and focus listener
 * on the superclass. The overridden setters only store outside listeners, which are called after
 * its own handling, so they never replace it.
 */
package com.lantavel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

public class ClearEditText extends EditText implements android.view.View.OnFocusChangeListener, android.view.View.OnTouchListener, TextChangeListener
{

	/**
	 * The view is moved between 0 and 10 px along X, and CycleInterpolator repeats the swing
	 * nCircles times within one second.
	 */
	public static Animation createShakeAnimation(int nCircles)
	{
		Animation oShakeAnim = new TranslateAnimation(0.0F, 10.0F, 0.0F, 0.0F);
		oShakeAnim.setInterpolator(new CycleInterpolator(nCircles));
		oShakeAnim.setDuration(1000L);
		return oShakeAnim;
	}

	public static boolean isEmpty(CharSequence s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s)
	{
		return !isEmpty(s);
	}

	private ClearListener clearListener;
	private android.view.View.OnFocusChangeListener focusListener;
	private Drawable clearIcon;
	private android.view.View.OnTouchListener touchListener;

	Context context;

	public ClearEditText(Context context)
	{
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	protected void init()
	{
		// Slot 2 is the right drawable. An icon set from XML is kept; otherwise a pressed/normal
		// selector is built from classpath images.
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null)
		{
			clearIcon = SelectorButton.createSelector(ResourceHelper.loadDrawable("search_clear_pressed.png"), ResourceHelper.loadDrawable("search_clear_normal.png"));

		}
		// setCompoundDrawables uses the drawable's own bounds, so bounds of 50 by 50 px are needed
		// for the icon to show.
		clearIcon.setBounds(0, 0, 50, 50);
		setClearVisible(false);
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		addTextChangedListener(new ClearTextWatcher(this, this));
	}

	public void onTextChanged(EditText view, String text)
	{
		// While the field is not focused the icon stays hidden, since onFocusChange governs it.
		if (isFocused())
			setClearVisible(isNotEmpty(text));
	}

	protected void setClearListener(ClearListener listener)
	{
		clearListener = listener;
	}

	protected void setClearVisible(boolean visible)
	{
		Drawable right = visible ? clearIcon : null;
		// The left, top and bottom drawables are kept as they are; only the right one is swapped.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	public void shake()
	{
		startAnimation(createShakeAnimation(5));
	}

	@SuppressWarnings("deprecation")
	public void onFocusChange(View view, boolean hasFocus)
	{
		if (hasFocus)
		{
			setClearVisible(isNotEmpty(getText()));
		}
		else
		{
			setClearVisible(false);
		}
		if (focusListener != null)
			focusListener.onFocusChange(view, hasFocus);
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (getCompoundDrawables()[2] != null)
			{
				// The tap must land between the inner edge of the icon area and the right padding.
				// For example, width 400, total right padding 70 and right padding 10 give 330 < x
				// < 390.
				boolean touchable = (event.getX() > getWidth() - getTotalPaddingRight()) && event.getX() < (getWidth() - getPaddingRight());

				if (touchable)
				{
					setText("");
					if (clearListener != null)
					{
						clearListener.onAction();
					}
					// The touch is consumed here, so an outside touchListener never sees this
					// touch.
					return true;
				}
			}
		}
		if (touchListener != null)
		{
			result = touchListener.onTouch(v, event);
		}
		return result;
	}

	public void setOnFocusChangeListener(android.view.View.OnFocusChangeListener focus)
	{
		focusListener = focus;
	}

	public void setOnTouchListener(android.view.View.OnTouchListener listener)
	{
		touchListener = listener;
	}

}
