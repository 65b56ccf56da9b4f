/*
 * A vertical group with an optional header and a card of rows; both stay hidden until content
 * arrives. addItemView puts a view into the card at once. addItem only queues a ListItem, and
 * rebuild later lays out the queue, tags each row with its index and routes its clicks through
 * GroupClickDelegate to the listener set by setOnItemClickListener. A click handler can read the
 * row index with (Integer) view.getTag(). clearItems empties both the queue and the card.
 */
package com.hy.key.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hy.key.ui.DisplayUtil;
import com.lantavel.ResourceHelper;

import java.util.ArrayList;

public class SettingsGroup extends LinearLayout
{

    /**
     * Package-private so that GroupClickDelegate can read it at click time. A null value means
     * clicks are ignored.
     */
    OnClickListener itemClickListener;
    private Context context;
    private ArrayList items;
    private TextView headerView;
    private LinearLayout itemsLayout;
    private OnClickListener internalClickListener;

    public SettingsGroup(Context context)
    {
        super(context);
        itemClickListener = null;
        items = new ArrayList();
        // One delegate is shared by every row, and the clicked row arrives as its view argument.
        internalClickListener = new GroupClickDelegate(this);
        this.context = context;
        buildViews();
    }

    private void buildViews()
    {
	 int set_group_pad=DisplayUtil.dpToPxRounded(context,10);
    	 int line_text = DisplayUtil.dpToPxRounded(context, 5);
       int pad = DisplayUtil.dpToPxRounded(context, 15);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(set_group_pad, 0, set_group_pad, 0);

        headerView = new TextView(context);
        headerView.setText("");
        headerView.setTextColor(0xff4c566c);
        headerView.setTextSize(15);
        headerView.setPadding(set_group_pad, pad, 0, line_text);
        headerView.setVisibility(GONE);
        addView(headerView);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, line_text, 0, line_text);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setLayoutParams(p);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        itemsLayout.setBackgroundDrawable(ResourceHelper.loadDrawable("list_bg.9.png"));
        itemsLayout.setVisibility(GONE);
        addView(itemsLayout);
    }

    public ImageView createDivider()
    {
        int c = Color.argb(0xff, 0xdc, 0xdc, 0xdc);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        		2);
        ImageView divider = new ImageView(context);
        divider.setBackgroundColor(c);
        divider.setLayoutParams(p);
        return divider;
    }

    public void setOnItemClickListener(OnClickListener listener)
    {
        itemClickListener = listener;
    }

    public void addItemView(View item)
    {
        itemsLayout.addView(item);
    }

    public void addItem(ListItem item)
    {
        items.add(item);
    }

    public void setHeader(String header)
    {
        headerView.setText(header);
        headerView.setVisibility(View.VISIBLE);
    }

    /**
     * Rows are appended without removing earlier ones, so call clearItems before calling rebuild
     * again. Adding a ListItem that is already attached makes addView throw IllegalStateException.
     * Position codes work as follows: a sole item gets 0 and no divider, while three items get 1,
     * 2 and 3, with dividers after the first two.
     */
    public void rebuild()
    {
        if (items.size() > 0)
        {
            if (items.size() == 1)
            {
                ListItem item = (ListItem)items.get(0);
                item.setPosition(0);
                item.setTag(Integer.valueOf(0));
                item.setOnClickListener(internalClickListener);
                itemsLayout.addView(item);
            }
            if (items.size() > 1)
            {
                for (int i = 0; i < items.size(); i++)
                {
                    ListItem item = (ListItem)items.get(i);
                    item.setTag(Integer.valueOf(i));
                    item.setOnClickListener(internalClickListener);
                    if (i == 0)
                        item.setPosition(1);
                    else
                    if (i == -1 + items.size())
                        item.setPosition(3);
                    else
                        item.setPosition(2);
                    itemsLayout.addView(item);
                    if (i != -1 + items.size())
                        itemsLayout.addView(createDivider());
                }

            }
        }
        // The card becomes visible if it holds any child, including views added by addItemView,
        // even when the queue is empty.
        if (itemsLayout.getChildCount() > 0)
            itemsLayout.setVisibility(View.VISIBLE);
    }

    public void clearItems()
    {
        items.clear();
        itemsLayout.removeAllViews();
        // Hides the card again, so an emptied group shows at most its header.
        itemsLayout.setVisibility(View.GONE);
    }

}
