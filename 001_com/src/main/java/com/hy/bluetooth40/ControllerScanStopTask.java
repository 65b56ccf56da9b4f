/*
 * Runs scanPeriod after startScan and stops the LE scan once, reporting state 1, unless scanning
 * was already cleared.
 */
package com.hy.bluetooth40;

class ControllerScanStopTask implements Runnable {
		final BluetoothController owner;

		ControllerScanStopTask(BluetoothController owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			if (owner.scanning) {
				owner.scanning = false;
				owner.adapter.stopLeScan(owner.leScanCallback);

				if (owner.listener != null) {
					owner.listener
							.onScanStateChanged(1);
				}
			}
		}
	}
