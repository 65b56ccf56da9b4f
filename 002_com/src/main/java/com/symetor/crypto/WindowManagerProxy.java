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
  private Object originalWindowManager;

  public static WindowManagerProxy newInstance()
  {
    return new WindowManagerProxy();
  }

  private void setNotFocusableFlag(WindowManager.LayoutParams paramLayoutParams)
  {
    applyFlags(paramLayoutParams, 8192, 8192);
  }

  private void applyFlags(WindowManager.LayoutParams paramLayoutParams, int paramInt1, int paramInt2)
  {
    if (paramLayoutParams == null)
      return;
    try
    {
      paramLayoutParams.flags = (paramLayoutParams.flags & ~paramInt2 | paramInt1 & paramInt2);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  private void clearNotFocusableFlag(WindowManager.LayoutParams paramLayoutParams)
  {
    applyFlags(paramLayoutParams, 0, 8192);
  }

  //用代理替换PopupWindow的WindowManager, addView时给窗口加上标志位8192(FLAG_SECURE)
  public void hookWindowManager(PopupWindow paramPopupWindow)
  {
    if (paramPopupWindow == null)
      return;
    try
    {
      Field localField = PopupWindow.class.getDeclaredField("mWindowManager");
      localField.setAccessible(true);
      this.originalWindowManager = localField.get(paramPopupWindow);
      if (this.originalWindowManager == null)
        return;
      WindowManagerProxy localWindowManagerProxy = this;
      localField.set(paramPopupWindow, Proxy.newProxyInstance(Handler.class.getClassLoader(), new Class[] { WindowManager.class }, localWindowManagerProxy));
      return;
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      localIllegalAccessException.printStackTrace();
      return;
    }
    catch (NoSuchFieldException localNoSuchFieldException)
    {
      localNoSuchFieldException.printStackTrace();
    }
  }

  @Override
  public Object invoke(Object paramObject, Method paramMethod, Object[] paramArrayOfObject)
    throws IllegalAccessException, InvocationTargetException
  {
    try
    {
      if ((paramMethod != null) && (paramMethod.getName() != null) && (paramMethod.getName().equals("addView")) && (paramArrayOfObject != null) && (paramArrayOfObject.length == 2))
        setNotFocusableFlag((WindowManager.LayoutParams)paramArrayOfObject[1]);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return paramMethod.invoke(this.originalWindowManager, paramArrayOfObject);
  }
}
