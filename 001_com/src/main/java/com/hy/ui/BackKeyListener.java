/*
 * Key listener for a search dialog: a back-key press resets the owning BluetoothSearchView, and
 * any failure there is only printed.
 */
package com.hy.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener
{
  final BluetoothSearchView owner;

  BackKeyListener(BluetoothSearchView owner)
  {
    this.owner = owner;
  }

  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    // back key pressed
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
    {
      try
      {
        this.owner.reset();
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
    // Returns true for every key and action, so the dialog's own key handling never runs.
    return true;
  }
}
