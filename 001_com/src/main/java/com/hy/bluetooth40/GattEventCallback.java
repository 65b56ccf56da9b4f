/*
 * Receives Android's GATT events for the connection BluetoothLeManager opens and works directly on
 * the manager's fields. A connect starts service discovery. A successful discovery sets up the TX
 * and RX characteristics, and only then is the manager marked connected and the connect broadcast
 * sent. Any failure or disconnect marks it disconnected, broadcasts that and closes the GATT. RX
 * notifications go to onDataReceived, which builds the reply frame. Each successful TX write sends
 * the next chunk of the pending request. The other callbacks only log.
 */
package com.hy.bluetooth40;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.hy.log.Logger;

import java.io.IOException;

/**
 * 蓝牙回调真正实现类
 * 
 */
class GattEventCallback extends BluetoothGattCallback
{
    /**
     * Manager whose package-private fields (connectionState, pendingInput, connectTimeoutTimer,
     * bluetoothGatt) these callbacks read and write, on whatever thread Android delivers GATT
     * callbacks.
     */
    final BluetoothLeManager owner;

    GattEventCallback(BluetoothLeManager owner)
    {
        this.owner = owner;
    }

    /**
     * Characteristic 改变 NOTIFY
     * 
     * @param gatt
     * @param characteristic
     *            Characteristic
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // Only RX notifications carry reply data, and notifications from other characteristics are
        // ignored. Each value is appended to the reply frame until onDataReceived finds it
        // complete.
        if (characteristic.getUuid().equals(BluetoothLeManager.UUID_RX_CHARACTERISTIC))
        {
            owner.onDataReceived(characteristic.getValue());
        }

    }
    /**
     * Characteristic read回调
     * 
     * @param gatt
     * @param characteristic
     *            Characteristic
     * @param status
     *            数据READ状态
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        Logger.infoWithTag("Cashway", "BluetoothGattCallback onCharacteristicRead status:" + status);
    }
    
    /**
     * 特征写入回调
     * 
     * @param gatt
     * @param characteristic
     *            特征UUID
     * @param status
     *            特征数据处理状态
     **/
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // Chunking loop: writeData sends the first chunk, and each successful TX write takes up to
        // getPayloadSize bytes more from pendingInput. For example, a 50-byte frame with a payload
        // size of 20 goes out as 20, 20, then 10 bytes, after which available() is 0. A write with
        // a failure status sends nothing further.
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(BluetoothLeManager.UUID_TX_CHARACTERISTIC))
        {
            try
            {
                int availableSize;
                if (owner.pendingInput.available() >= owner.chunkSizer.getPayloadSize())
                {
                    availableSize = owner.chunkSizer.getPayloadSize();

                }
                else
                {
                    availableSize = owner.pendingInput.available();
                }
                // Once pendingInput is empty the chain stops, and the reply arrives later through
                // RX notifications.
                if (availableSize > 0)
                {
                    byte[] b = new byte[availableSize];
                    owner.pendingInput.read(b);
                    owner.writeToTxCharacteristic(b);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * GATT链接改变
     * 
     * @param gatt
     * @param status
     * @param newState
     * 
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        Logger.infoWithTag("Cashway", "BluetoothGattCallback onConnectionStateChange status:" + status + " newState:" + newState);

        // A link-level connect is not yet usable. connectionState stays CONNECTING until
        // onServicesDiscovered has set up the characteristics, so until then executeApdu returns
        // -1 without sending.
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            // 停止计时
            if (owner.connectTimeoutTimer != null)
            {
                Logger.error("cancel mConnectDeviceTimeoutTimer--STATE_CONNECTED");
                // Cancelling here, and on disconnect, keeps the 6000 ms timer from
                // connectWithTimeout from running after the attempt has already ended.
                owner.connectTimeoutTimer.cancel();
                owner.connectTimeoutTimer = null;
            }

            Boolean discoveryStarted = owner.bluetoothGatt.discoverServices();
            Logger.infoWithTag("Cashway", "Attempting to start service discovery:" + discoveryStarted);
            // If discovery cannot start, the attempt is torn down the same way as a disconnect:
            // the state is reset, the broadcast is sent, the GATT is closed and the device is
            // cleared.
            if (!discoveryStarted)
            {
                owner.connectionState = BluetoothLeManager.STATE_DISCONNECTED;
                // Stop broadcast
                owner.broadcastUpdate(BluetoothLeManager.ACTION_GATT_DISCONNECTED);
                Logger.infoWithTag("Cashway", "Disconnected from GATT server.");
                owner.closeGatt();
                owner.device = null;
            }
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // 停止计时
            if (owner.connectTimeoutTimer != null)
            {
                Logger.error("cancel mConnectDeviceTimeoutTimer--STATE_DISCONNECTED");
                owner.connectTimeoutTimer.cancel();
                owner.connectTimeoutTimer = null;
            }

            // Setting DISCONNECTED makes an executeApdu that is waiting leave its poll loop and
            // return 13.
            owner.connectionState = BluetoothLeManager.STATE_DISCONNECTED;
            Logger.infoWithTag("Cashway", "Disconnected from GATT server.");
            // Stop broadcast
            owner.broadcastUpdate(BluetoothLeManager.ACTION_GATT_DISCONNECTED);
            // closeGatt nulls bluetoothGatt and the remembered address, so the next connect
            // creates a new GATT instead of reusing this one.
            owner.closeGatt();
            owner.device = null;
        }
    }

    /**
     * 特征描述读回调
     * 
     * @param gatt
     * @param descriptor
     *            特征描述
     * @param status
     * 
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        Logger.infoWithTag("Cashway", "BluetoothGattCallback onDescriptorRead status:" + status);
    }

    /**
     * 特征描述写回调
     * 
     * @param gatt
     * @param descriptor
     *            特征描述
     * @param status
     * 
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        // Only logs. The connection is already marked connected when setupCharacteristics returns,
        // before this notification-enable write completes.
        Logger.infoWithTag("Cashway", "BluetoothGattCallback onDescriptorWrite");
    }
    /**
     * RSSI读取回调函数
     * 
     * @param gatt
     *            GATT
     * @param rssi
     *            RSSI值
     * @param status
     * 
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
        Logger.infoWithTag("Cashway", "BluetoothGattCallback onReadRemoteRssi");
    }

    /**
     * Reliable 写回调
     * 
     * @param gatt
     *            GATT
     * @param status
     * 
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
    {
        Logger.infoWithTag("Cashway", "BluetoothGattCallback onReliableWriteCompleted");
    }

    /**
     * 服务发现回调
     * 
     * @param gatt
     *            GATT
     * @param status
     *            GATT状态
     * 
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        Logger.infoWithTag("Cashway", "BluetoothGattCallback onServicesDiscovered status:" + status);
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            Logger.warnWithTag("Cashway", "mBluetoothGatt = " + owner.bluetoothGatt);
            // Get Tx and Rx characteristics
            boolean characteristicsReady = owner.setupCharacteristics();
            Logger.infoWithTag("Cashway", "getBluetoothGattCharacteristic():" + characteristicsReady);
            if (!characteristicsReady)
            {
                owner.connectionState = BluetoothLeManager.STATE_DISCONNECTED;
                // Stop broadcast
                owner.broadcastUpdate(BluetoothLeManager.ACTION_GATT_DISCONNECTED);
                owner.closeGatt();
            }
            else
            {
                // Setting CONNECTED here is what lets executeApdu send.
                owner.connectionState = BluetoothLeManager.STATE_CONNECTED;
                // Update broadcast
                owner.broadcastUpdate(BluetoothLeManager.ACTION_GATT_CONNECTED);
            }

        }
        else
        {
            // A failed discovery ends the attempt as a missing service does: the GATT is closed.
            Logger.warnWithTag("Cashway", "onServicesDiscovered received: " + status);
            // Unlike the disconnect path, this leaves owner.device set.
            owner.connectionState = BluetoothLeManager.STATE_DISCONNECTED;
            // Stop broadcast
            owner.broadcastUpdate(BluetoothLeManager.ACTION_GATT_DISCONNECTED);
            owner.closeGatt();
        }
    }

}
