/*
 * Runnable that starts adapter discovery; startDiscovery runs it on a new thread.
 */
package com.hy.ui;

class DiscoveryStarter implements Runnable
{
  final BluetoothDiscoveryManager owner;

  DiscoveryStarter(BluetoothDiscoveryManager owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    this.owner.adapter.startDiscovery();
  }
}
