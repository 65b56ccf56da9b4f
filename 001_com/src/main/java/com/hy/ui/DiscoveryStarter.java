package com.hy.ui;

class DiscoveryStarter implements Runnable
{
  final BluetoothManager2 owner;

  DiscoveryStarter(BluetoothManager2 localBluetoothManager2)
  {
    this.owner = localBluetoothManager2;
  }

  /**
   * Runs on its own thread started by startDiscovery. The result of startDiscovery is discarded.
   */
  public void run()
  {
    this.owner.adapter.startDiscovery();
  }
}
