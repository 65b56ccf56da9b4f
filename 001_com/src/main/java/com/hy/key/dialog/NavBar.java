/*
 * A 50dp-high blue title bar with a centered title and a button on each side, built on RowLayout.
 * bindData fills the bar and wires both buttons to one Handler. The left button posts a Message
 * with obj 0 and the right button one with obj 1, so the handler tells them apart by obj. Passing
 * the string "-1" for any part hides that part with INVISIBLE, which keeps its space in the row.
 */
package com.hy.key.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hy.key.ui.DisplayUtil;
import com.lantavel.ResourceHelper;
import com.hy.key.ui.RowLayout;
import com.lantavel.SelectorButton;

public class NavBar extends RowLayout
{
    private Context context;
    public TextView titleView;
    public SelectorButton leftButton;
    public SelectorButton rightButton;

    public NavBar(Context context)
    {
        super(context);
        this.context = context;
        buildViews();
    }

    private void buildViews()
    {
        // Full width with a fixed 50dp height, which is 150 px at density 3.0.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DisplayUtil
            .dpToPxRounded(context, 50));
        setBackgroundColor(Color.rgb(71, 141, 223));
        setPadding(DisplayUtil.dpToPxRounded(context, 10), 0, DisplayUtil.dpToPxRounded(context, 10), 0);
        setLayoutParams(p);

        titleView = new TextView(context);
        titleView.setTypeface(Typeface.SERIF);
        titleView.setText("");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(19);
        addCenterView(titleView);

        leftButton = new SelectorButton(context);
        leftButton.setText("");
        leftButton.setTextColor(Color.WHITE);
        leftButton.setTextSize(13);
        leftButton.setSelectorBackground(ResourceHelper.loadDrawable("ukey_navbar_left_btn_press.9.png"), ResourceHelper
            .loadDrawable("ukey_navbar_left_btn_normal.9.png"));
        leftButton.setPadding(DisplayUtil.dpToPxRounded(context, 5), 0, 0, 0);
        // The left button is a fixed 50x32dp. The right button below is wrap-content wide with the
        // same 32dp height, so its width follows its text.
        addLeftView(leftButton, DisplayUtil.dpToPxRounded(context, 50), DisplayUtil.dpToPxRounded(context, 32));

        rightButton = new SelectorButton(context);
        rightButton.setText("");
        rightButton.setTextColor(Color.WHITE);
        rightButton.setTextSize(13);
        rightButton.setSelectorBackground(ResourceHelper.loadDrawable("ukey_navbar_right_btn_press.9.png"), ResourceHelper
            .loadDrawable("ukey_navbar_right_btn_normal.9.png"));
        addRightView(rightButton, LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dpToPxRounded(context, 32));
    }

    /**
     * Every argument must be non-null because equalsIgnoreCase is called on it. backBtnTxt only
     * decides visibility, and the left button's text is always cleared. This method only ever
     * switches parts to INVISIBLE, so calling it again with real text does not make a hidden part
     * visible again. Each call replaces both click listeners.
     */
    public void bindData(String backBtnTxt, String title, String nextBtnTxt, Handler handler)
    {
        leftButton.setText("");
        titleView.setText(title);
        rightButton.setText(nextBtnTxt);

        if (backBtnTxt.equalsIgnoreCase("-1"))
            leftButton.setVisibility(INVISIBLE);
        if (title.equalsIgnoreCase("-1"))
            titleView.setVisibility(INVISIBLE);
        if (nextBtnTxt.equalsIgnoreCase("-1"))
            rightButton.setVisibility(INVISIBLE);

        leftButton.setOnClickListener(new LeftClickListener(this,handler));
        rightButton.setOnClickListener(new RightClickListener(this,handler));
    }
}
