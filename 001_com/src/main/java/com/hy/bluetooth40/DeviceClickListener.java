package com.hy.bluetooth40;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

class DeviceClickListener implements AdapterView.OnItemClickListener
{

    final DeviceListActivity owner;


    DeviceClickListener(DeviceListActivity deviceListActivity)
    {
        owner = deviceListActivity;
    }

    /**
     * return the address of the selected device to the caller
     * 
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The scan is stopped before returning a result, because the activity finishes next.
        owner.bluetoothAdapter.stopLeScan(owner.leScanCallback);
        // 设备地址
        Bundle bundle = new Bundle();
        // position indexes devices directly, as DeviceListAdapter.getItem does. The caller gets
        // the address under BluetoothDevice.EXTRA_DEVICE with RESULT_OK.
        bundle.putString(BluetoothDevice.EXTRA_DEVICE, ((BluetoothDevice) owner.devices.get(position))
                .getAddress());
        // 发给发送Activity
        Intent result = new Intent();
        result.putExtras(bundle);
        owner.setResult(Activity.RESULT_OK, result);
        // 结束当前
        owner.finish();
    }


}
