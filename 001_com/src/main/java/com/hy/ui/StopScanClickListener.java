package com.hy.ui;

import android.view.View;

class StopScanClickListener implements View.OnClickListener {
	final BluetoothSearchView owner;

	StopScanClickListener(BluetoothSearchView bluetoothsearchview) {
		super();
		this.owner = bluetoothsearchview;
	}

	/**
	 * Stops the connection through the manager, then redraws both device lists.
	 */
	public void onClick(View view) {
		owner.bluetoothManager.disconnect();
		owner.refreshDeviceLists();
	}
}
