package com.hy.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener
{
  final BluetoothSearchView owner;

  BackKeyListener(BluetoothSearchView localBluetoothSearchView)
  {
    this.owner = localBluetoothSearchView;
  }

  /**
   * The listener returns true for every key, so the dialog never handles keys itself.
   */
  public boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
  {
    // back key pressed
    if ((paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN) && (paramInt == KeyEvent.KEYCODE_BACK))
    {
      // Failures in reset are only printed, so the key event still counts as consumed.
      try
      {
        this.owner.reset();
      }
      catch (Throwable localThrowable)
      {
        localThrowable.printStackTrace();
      }
    }
    return true;
  }
}
