/*
 * A settings row with a title on the left and, on the right, an optional value text and an
 * optional chevron; both are hidden until requested. The constructors chain to the one-argument
 * form, which builds the views, and then setItem applies the title, value and chevron. A value of
 * "-1" or an empty value keeps the value text hidden. The title-only constructor shows the
 * chevron, and the title-and-value constructor hides it. setItem sets the chevron's visibility
 * before the value so that setValue can reserve room for the chevron.
 */
package com.hy.key.dialog;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.hy.key.ui.DisplayUtil;
import com.lantavel.ResourceHelper;
import com.hy.key.ui.RowLayout;
import com.lantavel.SelectorButton;

public class ListItem extends RowLayout
{

    private Context context;
    public TextView titleView;
    public TextView valueView;
    public SelectorButton arrowView;

    public ListItem(Context context)
    {
        super(context);
        this.context = context;
        buildViews();
    }

    public ListItem(Context context, String title)
    {
        this(context, title, "-1", true);
    }

    public ListItem(Context context, String title, String value)
    {
        this(context, title, value, false);
    }

    public ListItem(Context context, String title, String value, boolean arrow)
    {
        this(context);
        setItem(title, value, arrow);
    }

    private void buildViews()
    {
    	//文字距离边框
        int p = DisplayUtil.dpToPxRounded(context, 15);
        //按钮大小
        int px16=DisplayUtil.dpToPxRounded(context, 16);

        setPadding(p, p, p, p);
        // Position code 0 is also what SettingsGroup.rebuild gives a sole row, and rebuild
        // overwrites this value anyway.
        setPosition(0);
        titleView = new TextView(context);
        titleView.setText("");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        addLeftView(titleView);

        valueView = new TextView(context);
        valueView.setText("");
        valueView.setTextColor(Color.BLACK);
        valueView.setTextSize(12);
        addRightView(valueView);

        arrowView = new SelectorButton(context);
            arrowView.setSelectorBackground(ResourceHelper.loadDrawable("ukey_chevron_press.9.png"), ResourceHelper
                    .loadDrawable("ukey_chevron_normal.9.png"));
        // Duplicating the parent's state makes the chevron show its pressed image while the whole
        // row is pressed.
        arrowView.setDuplicateParentStateEnabled(true);
        // The chevron is a fixed 16dp square, for example 32x32 px at density 2.0.
        addRightView(arrowView, px16, px16);

        valueView.setVisibility(GONE);
        arrowView.setVisibility(GONE);
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    public void setTitleAndValue(String title, String value)
    {
        setItem(title, value, false);
    }

    public void setItem(String title, String value, boolean showChevron)
    {
        setTitle(title);
        setArrowVisible(showChevron);
        if (!"-1".equals(value) && !"".equals(value))
        {
            setValue(value);
        }
    }

    public void setArrowVisible(boolean visible)
    {
        if (visible)
        {
            arrowView.setVisibility(VISIBLE);
        } else
        {
            arrowView.setVisibility(GONE);
        }
    }

    public void setValue(String text)
    {
        valueView.setText(text);
        valueView.setVisibility(VISIBLE);
        // The 20dp right padding is added only if the chevron is already visible. It is never
        // removed, so hiding the chevron later leaves the gap.
        if (arrowView.getVisibility() == VISIBLE)
        {
            valueView.setPadding(0, 0, DisplayUtil.dpToPxRounded(context, 20), 0);
        }
    }
}
