/*
 * Binds the activity's device list to ListView rows and reuses a recycled row when one is passed
 * in. Each row shows the device name and address, the RSSI last stored in the owner's rssiMap and,
 * for bonded devices, a paired label.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class DeviceListAdapter extends BaseAdapter
{

    final DeviceListActivity owner;
    Context context;
    LayoutInflater inflater;
    /**
     * The list the activity appends to. getCount and positions follow it once the activity calls
     * notifyDataSetChanged.
     */
    List devices;

    public DeviceListAdapter(DeviceListActivity deviceListActivity, Context context, List devices)
    {
        super();
        owner = deviceListActivity;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    @Override
    public int getCount()
    {
        return devices.size();
    }

    @Override
    public Object getItem(int i)
    {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The item id is just the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        ViewGroup vg;

        // A recycled row is reused as is. Every view in it is set again below, including text,
        // visibility and colour, so nothing from the device it last showed remains.
        if (view != null)
        {
            vg = (ViewGroup) view;
        }
        else
        {
            vg = (ViewGroup) inflater.inflate(R.layout.listcell_device, null);
        }

        // The cast requires devices to hold BluetoothDevice objects, which is what addDevice puts
        // in.
        BluetoothDevice device = (BluetoothDevice) devices.get(i);
        final TextView tvadd = ((TextView) vg.findViewById(R.id.address));
        final TextView tvname = ((TextView) vg.findViewById(R.id.name));
        final TextView tvpaired = (TextView) vg.findViewById(R.id.paired);
        final TextView tvstate = (TextView) vg.findViewById(R.id.state);
        tvstate.setVisibility(View.VISIBLE);// 显示 信号 频率值
        // The address must already be in rssiMap. The RSSI is narrowed to a byte, so values in
        // -128..127 such as -70 pass unchanged. A reading of 0 leaves the signal text empty.
        byte rssiv = (byte) ((int) ((Integer) owner.rssiMap.get(device.getAddress())));
        if (rssiv != 0)
        {
            tvstate.setText("Rssi = " + String.valueOf(rssiv));// 显示rssi
        }
        else
        {
            tvstate.setText("");
        }

        tvname.setText(device.getName());
        tvadd.setText(device.getAddress());
        // Bonded devices get a visible grey paired label. Others have the label hidden. Both
        // branches use white name, address and state text.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            Log.i(DeviceListActivity.TAG, "device::" + device.getName());
            tvname.setTextColor(Color.WHITE);
            tvadd.setTextColor(Color.WHITE);
            tvpaired.setTextColor(Color.GRAY);
            tvpaired.setVisibility(View.VISIBLE);
            tvpaired.setText("已配对");
            tvstate.setVisibility(View.VISIBLE);
            tvstate.setTextColor(Color.WHITE);
        }
        else
        {
            tvname.setTextColor(Color.WHITE);
            tvadd.setTextColor(Color.WHITE);
            tvpaired.setVisibility(View.GONE);
            tvstate.setVisibility(View.VISIBLE);
            tvstate.setTextColor(Color.WHITE);
        }
        return vg;
    }
}
