package com.lantavel;

import android.content.Context;
import android.os.Message;
import android.text.Editable;

import java.util.Timer;

/**
 * PIN field typed on the lantavel KeyboardView instead of the system input method. Lifting a
 * touch on the field (or emptying it with the clear icon) opens the keyboard in its own window;
 * the keys come back through ControllerHandler, and the typed text is kept in the field.
 */
public class PinEditView extends ClearEditText
{

	private KeyboardView keyboard;

	public PinEditView(Context context, boolean systemInput)
	{
		super(context);
		setShowSoftInputOnFocus(false);
		setClearListener(new ControllerCallback(this));
		setOnTouchListener(new OpenKeyboardTouchListener(this));
	}

	public String getInputText()
	{
		return getText().toString();
	}

	/**
	 * Closes the keyboard window, if one is open.
	 */
	public void finishInput()
	{
		if (keyboard != null)
		{
			keyboard.release();
			keyboard = null;
		}
	}

	void onClear()
	{
		onTouchUp();
	}

	/**
	 * The handler is registered before initialize, which reads it once.
	 */
	void onTouchUp()
	{
		if (keyboard == null)
		{
			HandlerHolder.setHandler(new ControllerHandler(this));
			keyboard = new KeyboardView(context);
			keyboard.initialize();
			keyboard.attachToWindow();
		}
	}

	/**
	 * msg.obj is the pressed key; its label is edited into the field.
	 */
	void processMessage(Message msg)
	{
		String label = ((BitmapCanvasView) msg.obj).data.text;
		Editable text = getText();
		if ("退格".equals(label))
		{
			if (text.length() > 0)
				text.delete(text.length() - 1, text.length());
		}
		else if ("空格".equals(label))
			text.append(' ');
		else if ("退出".equals(label))
			finishInput();
		else if ("切换系统输入法".equals(label))
		{
			finishInput();
			new Timer().schedule(new ShowKeyboardTask(this), 200L);
		}
		else
			text.append(label);
	}
}
