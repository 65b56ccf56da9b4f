/*
 * Handles the scan button of the device list: with no scan running it starts one, and while a scan
 * runs it finishes the activity without setting a result.
 */
package com.hy.bluetooth40;

import android.view.View;

class ScanButtonListener implements View.OnClickListener
{

    final DeviceListActivity owner;


    ScanButtonListener(DeviceListActivity listActivity)
    {
        owner=listActivity;
    }

    /**
     * 扫描按钮事件
     * 
     */
    @Override
    public void onClick(View view)
    {
        if (owner.scanning == false)
        {
            owner.setScanning(true);
        }
        else
        {
            owner.finish();
        }
    }


}
