/*
 * Reports a click on the NavBar left button. It sends a Message whose obj is the Integer 0 to the
 * handler given to NavBar.bindData.
 */
package com.hy.key.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class LeftClickListener implements android.view.View.OnClickListener
{
	private Handler handler;
    final NavBar navBar;

    LeftClickListener(NavBar navbar,Handler handler)
    {
        this.navBar = navbar;
        this.handler=handler;
    }

    public void onClick(View view)
    {
    	Message message=Message.obtain();
		message.obj=0;
		handler.sendMessage(message);
    }
}
