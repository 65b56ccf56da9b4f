/*
 * Runnable that closes the owning view's search dialog if one is showing, then sets the status
 * text: searching for state 0, stopped for any other state.
 */
package com.hy.ui;

class ScanStatusTask implements Runnable {
	private final int scanState;
	final BluetoothEventCallback owner;

	ScanStatusTask(BluetoothEventCallback owner, int scanState) {
		super();
		this.owner = owner;
		this.scanState = scanState;
	}

	public void run() {
		// Both branches dismiss the dialog the same way; they differ only in the status text.
		if (this.scanState == 0) {

			if (owner.owner.searchDialog != null) {
				owner.owner.searchDialog.dismiss();
				owner.owner.searchDialog = null;
			}

			owner.owner.setStatus("正在搜索蓝牙，请稍候...");
		} else {

			if (owner.owner.searchDialog != null) {
				owner.owner.searchDialog.dismiss();
				owner.owner.searchDialog = null;
			}

			owner.owner.setStatus("已经停止搜索蓝牙。");
		}
	}
}
