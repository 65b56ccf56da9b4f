/*
 * Forwards a click on any SettingsGroup row to the group's itemClickListener, which is read at
 * click time. Clicks are ignored while no listener is set.
 */
package com.hy.key.dialog;

import android.view.View;

class GroupClickDelegate
    implements android.view.View.OnClickListener
{

    final SettingsGroup group;

    GroupClickDelegate(SettingsGroup setgroup)
    {
        this.group = setgroup;
    }

    public void onClick(View view)
    {
        if (group.itemClickListener != null)
            group.itemClickListener.onClick(view);
    }
}
