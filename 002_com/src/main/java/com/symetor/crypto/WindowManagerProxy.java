/*
 * Places a dynamic proxy between a PopupWindow and its WindowManager so that the popup's window
 * gets FLAG_SECURE when it is added. hookWindowManager keeps the popup's private window manager
 * and swaps in a Proxy whose handler is this object. invoke then edits the layout params of each
 * two-argument addView call and forwards every call to the kept manager. The hook must run before
 * the popup is shown, because only later addView calls pass through it.
 */
package com.symetor.crypto;

import android.os.Handler;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WindowManagerProxy implements InvocationHandler
{
  /**
   * The real WindowManager read from the popup; every proxied call is forwarded to it, so one
   * instance serves one popup.
   */
  private Object originalWindowManager;

  public static WindowManagerProxy newInstance()
  {
    return new WindowManagerProxy();
  }

  private void setSecureFlag(WindowManager.LayoutParams params)
  {
    applyFlags(params, WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  }

  private void applyFlags(WindowManager.LayoutParams params, int flags, int mask)
  {
    if (params == null)
      return;
    try
    {
      // Replaces only the bits in mask with those from flags. With mask FLAG_SECURE (8192), flags
      // 8192 sets that bit and flags 0 clears it, and all other bits are left as they were.
      params.flags = (params.flags & ~mask | flags & mask);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void clearSecureFlag(WindowManager.LayoutParams params)
  {
    applyFlags(params, 0, WindowManager.LayoutParams.FLAG_SECURE);
  }

  //用代理替换PopupWindow的WindowManager, addView时给窗口加上标志位8192(FLAG_SECURE)
  public void hookWindowManager(PopupWindow popupWindow)
  {
    if (popupWindow == null)
      return;
    try
    {
      Field field = PopupWindow.class.getDeclaredField("mWindowManager");
      field.setAccessible(true);
      this.originalWindowManager = field.get(popupWindow);
      // If the field is missing or holds null, the popup keeps its own manager and nothing is
      // proxied.
      if (this.originalWindowManager == null)
        return;
      field.set(popupWindow, Proxy.newProxyInstance(Handler.class.getClassLoader(), new Class[] { WindowManager.class }, this));
      return;
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
      return;
    }
    catch (NoSuchFieldException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args)
    throws IllegalAccessException, InvocationTargetException
  {
    try
    {
      // A failed cast of args[1] is caught and logged here, and the call is still forwarded below.
      if ((method != null) && (method.getName() != null) && (method.getName().equals("addView")) && (args != null) && (args.length == 2))
        setSecureFlag((WindowManager.LayoutParams)args[1]);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return method.invoke(this.originalWindowManager, args);
  }
}
