/*
 * A Button that builds two-state StateListDrawables, either applied as its own background or
 * returned for other views. The pressed-and-enabled state uses the first drawable and every other
 * state uses the second. The order matters because StateListDrawable picks the first matching set,
 * and EMPTY_STATE_SET matches any state.
 */
package com.lantavel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;

public class SelectorButton extends Button
{

	public SelectorButton(Context context)
	{
		super(context);
	}

	@SuppressWarnings("deprecation")
	public void setSelectorBackground(Drawable pressDrawable, Drawable normalDrawable)
	{
		StateListDrawable selectorBg = new StateListDrawable();
		selectorBg.addState(View.PRESSED_ENABLED_STATE_SET, pressDrawable);// 第一
		selectorBg.addState(View.EMPTY_STATE_SET, normalDrawable);
		setBackgroundDrawable(selectorBg);
	}

	public static Drawable createSelector(Drawable pressDrawable, Drawable normalDrawable)
	{
		StateListDrawable selectorBg = new StateListDrawable();
		selectorBg.addState(View.PRESSED_ENABLED_STATE_SET, pressDrawable);// 第一
		selectorBg.addState(View.EMPTY_STATE_SET, normalDrawable);

		return selectorBg;
	}
}
