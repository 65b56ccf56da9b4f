package com.hy.key.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.lantavel.SelectorButton;

/**
 * Row of a card: views added on the left, right or centre, each vertically centred. The position
 * (0 lone, 1 first, 2 middle, 3 last row of the card) rounds the matching corners of the pressed
 * background, so it fits the card's list_bg.9.png.
 */
public class RowLayout extends RelativeLayout
{

	public int position;

	public RowLayout(Context context)
	{
		super(context);
	}

	public void addLeftView(View view)
	{
		addLeftView(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public void addLeftView(View view, int width, int height)
	{
		place(view, ALIGN_PARENT_LEFT, width, height);
	}

	public void addRightView(View view)
	{
		addRightView(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public void addRightView(View view, int width, int height)
	{
		place(view, ALIGN_PARENT_RIGHT, width, height);
	}

	public void addCenterView(View view)
	{
		place(view, CENTER_HORIZONTAL, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	private void place(View view, int rule, int width, int height)
	{
		LayoutParams params = new LayoutParams(width, height);
		params.addRule(rule);
		params.addRule(CENTER_VERTICAL);
		addView(view, params);
	}

	public void setPosition(int position)
	{
		this.position = position;
		float r = DisplayUtil.dpToPxRounded(getContext(), 5);
		float top = position <= 1 ? r : 0;
		float bottom = position == 0 || position == 3 ? r : 0;
		GradientDrawable pressed = new GradientDrawable();
		pressed.setColor(Color.rgb(200, 220, 245));
		pressed.setCornerRadii(new float[] { top, top, top, top, bottom, bottom, bottom, bottom });
		setBackgroundDrawable(SelectorButton.createSelector(pressed, new ColorDrawable(Color.TRANSPARENT)));
	}
}
