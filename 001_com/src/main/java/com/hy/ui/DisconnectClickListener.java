/*
 * Click handler that disconnects through the view's bluetooth manager and then refreshes the
 * device lists at once.
 */
package com.hy.ui;

import android.view.View;

class DisconnectClickListener implements View.OnClickListener {
	final BluetoothSearchView owner;

	DisconnectClickListener(BluetoothSearchView owner) {
		super();
		this.owner = owner;
	}

	public void onClick(View view) {
		owner.bluetoothManager.disconnect();
		owner.refreshDeviceLists();
	}
}
