/*
 * Reports a click on the NavBar right button. It sends a Message whose obj is the Integer 1 to the
 * handler passed to NavBar.bindData.
 */
package com.hy.key.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class RightClickListener implements android.view.View.OnClickListener
{
	private Handler handler;
    final NavBar navBar;

    RightClickListener(NavBar navbar,Handler handler)
    {
        this.navBar = navbar;
        this.handler=handler;
    }

    public void onClick(View view)
    {
    	Message message=Message.obtain();
		message.obj=1;
		handler.sendMessage(message);
    }
}
