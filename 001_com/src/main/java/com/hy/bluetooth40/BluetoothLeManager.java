package com.hy.bluetooth40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.hy.buffer.SlipFrame;
import com.hy.card.ByteUtils;
import com.hy.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * Link to one BLE device. It connects over GATT, finds the TX and RX characteristics of
 * UUID_SERVICE, sends SLIP-framed APDUs, and waits for a complete SLIP frame from RX
 * notifications. getInstance shares one object, though the constructor is also public.
 */
public class BluetoothLeManager
{

    // =================================================================================================================
    // public static
    // =================================================================================================================
    /**
     * 连接状态 已断开 未连接
     */
    public static final int STATE_DISCONNECTED = 0;
    /**
     * 连接状态 正在连接...
     */
    public static final int STATE_CONNECTING = 1;
    /**
     * 连接状态 已连接
     */
    public static final int STATE_CONNECTED = 2;
    /**
     * Intent Action GATT连接
     */
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    /**
     * Intent Action GATT已断开连接
     */
    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    /**
     * Intent Action GATT连接...
     */
    public static final String ACTION_GATT_CONNECTING = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTING";

    // =================================================================================================================
    // private static
    // =================================================================================================================
    /**
     * 输出异常信息所附加的TAG
     */
    private static final String LOG_TAG = "Cashway";

    // =================================================================================================================
    // private final static
    // =================================================================================================================
    /// 蓝牙服务
    private static final UUID UUID_SERVICE = UUID.fromString("0000CC01-0000-1000-8000-00805f9b34fb");
    /**
     * TX is written by this side and RX sends notifications back; both must exist under
     * UUID_SERVICE.
     */
    static final UUID UUID_TX_CHARACTERISTIC = UUID.fromString("0000CD20-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_RX_CHARACTERISTIC = UUID.fromString("0000CD01-0000-1000-8000-00805f9b34fb");
    /// 客户端配置描述符UUID
    private final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BluetoothLeManager instance = null;

    // =================================================================================================================
    // private
    // =================================================================================================================
    private Context context;
    // 蓝牙管理器
    private BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;
    BluetoothGatt bluetoothGatt;
    /**
     * Holds one of the STATE_ constants. STATE_CONNECTED is set only in
     * GattEventCallback.onServicesDiscovered, after setupCharacteristics succeeds.
     */
    int connectionState;
    Timer connectTimeoutTimer;
    BluetoothGattService service;
    BluetoothGattCharacteristic txCharacteristic;
    BluetoothGattCharacteristic rxCharacteristic;
    public BluetoothDevice device;
    /// 数据包分片调度算法
    DataTransmitter chunkSizer;
    // 在满足消息分片的情况下，未完成的数据流
    InputStream pendingInput;
    private SlipFrame codec;
    /**
     * Set by onDataReceived once codec holds a complete frame; executeApdu polls it.
     */
    private volatile Boolean responseComplete = false;
    /// 异步锁
    static Object writeLock = new Object();
    /**
     * executeApdu gives up on a reply after this many ms without a complete frame.
     */
    static int replyTimeout = 25 * 1000;

    // =================================================================================================================
    // public
    // =================================================================================================================
    public static BluetoothLeManager getInstance()
    {
        // Created on the first call; later calls return the same object.
        if (null == instance)
        {
            instance = new BluetoothLeManager();
        }
        return instance;
    }

    public BluetoothLeManager()
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectionState = BluetoothLeManager.STATE_DISCONNECTED;
        chunkSizer = new DataTransmitter();
        codec = SlipFrame.newEmptyFrame();
        pendingInput = null;
    }

    // =================================================================================================================
    // private
    // =================================================================================================================
    /**
     * GATT回调方法
     */
    private final BluetoothGattCallback gattCallback = new GattEventCallback(this);

    /**
     * 发送广播消息
     * 
     * @param action
     *            广播ACTION
     **/
    void broadcastUpdate(String action)
    {
        Logger.infoWithTag(LOG_TAG, "broadcastUpdate:" + action);
        final Intent intent = new Intent(action);
        intent.putExtra("dev", device);
        // context is set only by initialize, so initialize must run before connect or any
        // broadcast.
        context.sendBroadcast(intent);
    }

    /**
     * 输出错误信息
     * 
     * @param message
     *            错误信息
     */
    private void logError(String message)
    {
        Logger.errorWithTag(LOG_TAG, message);
    }

    /**
     * 配置客户端特征
     * 
     * @return 特征配置是否成功
     **/
    final boolean setupCharacteristics()
    {
        // The do/while(true) runs once. Each break skips the remaining steps with result still
        // false. true is returned whatever writeDescriptor reports.
        boolean result = false;
        // Cleared first so a failure leaves no characteristic from an earlier connection.
        service = null;
        txCharacteristic = null;
        rxCharacteristic = null;

        do
        {
            // Get service
            service = bluetoothGatt.getService(UUID_SERVICE);
            if (null == service)
            {
                logError("service not found!");
                break;
            }

            // Get tx characteristic
            txCharacteristic = service.getCharacteristic(UUID_TX_CHARACTERISTIC);
            if (null == txCharacteristic)
            {
                logError("Tx charateristic not found!");
                break;
            }

            // Get rx characteristic
            rxCharacteristic = service.getCharacteristic(UUID_RX_CHARACTERISTIC);
            if (null == rxCharacteristic)
            {
                logError("Rx charateristic not found!");
                break;
            }

            // Enable notifications
            result = bluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
            if (!result)
            {
                logError("Rx setCharacteristicNotification false!");
                break;
            }

            // Notifications reach gattCallback only after both steps:
            // setCharacteristicNotification enables local delivery, and writing
            // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor asks the peripheral
            // to send them.
            BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
            result = true;
            break;
        }
        while (true);
        return result;
    }

    // =================================================================================================================
    // public
    // =================================================================================================================

    /**
     * 发送APDU到设备端
     * 
     * @param cmd
     *            Apdu的命令报文
     * @param apdu
     *            Apdu的响应报文,该参数为返回参数
     * @return APDU响应状态字，未连接时为 -1
     */

    public int sendApdu(String cmd, ApduResult apdu)
    {
        // writeLock is static, so APDU exchanges run one at a time across all instances.
        synchronized (writeLock)
        {
            return executeApdu(cmd, apdu);
        }
    }

    /**
     * 带超时时间的连接
     * 
     * @param aBluetoothDevice
     * @param bForce
     */

    public synchronized void connectWithTimeout(BluetoothDevice aBluetoothDevice, boolean bForce)
    {
        // Starts a connect plus a 6000 ms ConnectTimeoutTask. Any earlier timer is cancelled
        // first, so only one timeout is pending. GattEventCallback cancels it on connect or
        // disconnect.
        this.device = aBluetoothDevice;
        connect(this.device.getAddress());
        Logger.error("connecting timeout=" + 6000);
        /// 取消之前的
        if (connectTimeoutTimer != null)
        {
            Logger.error("cancel mConnectDeviceTimeoutTimer--1");
            connectTimeoutTimer.cancel();
            connectTimeoutTimer = null;
        }
        connectTimeoutTimer = new Timer();
        connectTimeoutTimer.schedule(new ConnectTimeoutTask(this), 6000);

    }

    /**
     * 读取Gatt Characteristic
     * 
     * @param characteristic
     *            Characteristic object of characteristic that needs to be read
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        // Does nothing until connect has created a GATT client.
        if (bluetoothAdapter == null || bluetoothGatt == null)
        {
            Logger.warnWithTag(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * 将一个完整的报文进行SLIP编码后，按照片断方式写入连接
     * 
     * @param data
     */
    public void writeInChunks(byte[] data)
    {
        // The whole SLIP frame goes out in chunks of the payload size, each after the previous
        // one's onCharacteristicWrite, as writeData sends it.
        writeData(data);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     * 
     * @param context
     *            Context of application components
     * 
     * @return 初始化标志
     */
    public boolean initialize(Context context)
    {
        // Kept for connectGatt and for broadcasts.
        this.context = context;

        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
            {
                Logger.errorWithTag(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on every call, replacing the default adapter set in the
        // constructor.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)
        {
            Logger.errorWithTag(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     * 
     * @param address
     *            硬件地址
     * 
     * @return 连接标志
     */
    public boolean connect(String address)
    {
        if (bluetoothAdapter == null || address == null)
        {
            Logger.warnWithTag(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null)
        {
            // The same address with a live GATT is reconnected through BluetoothGatt.connect
            // instead of creating a new client.
            Logger.debugWithTag(LOG_TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect())
            {
                connectionState = BluetoothLeManager.STATE_CONNECTING;
                broadcastUpdate(BluetoothLeManager.ACTION_GATT_CONNECTING);
                return true;
            }
            else
            {
                return false;
            }
        }

        // getRemoteDevice rejects a malformed address with IllegalArgumentException rather than
        // returning null.
        BluetoothDevice aDevice = bluetoothAdapter.getRemoteDevice(address);
        if (aDevice == null)
        {
            Logger.warnWithTag(LOG_TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the
        // autoConnect
        // parameter to false.
        bluetoothGatt = aDevice.connectGatt(context, false, gattCallback);
        Logger.debugWithTag(LOG_TAG, "Trying to create a new connection.");
        // The address is remembered so a later connect to it takes the reuse path above; closeGatt
        // clears it.
        deviceAddress = address;
        // The state stays STATE_CONNECTING until services and characteristics are set up.
        connectionState = BluetoothLeManager.STATE_CONNECTING;
        broadcastUpdate(BluetoothLeManager.ACTION_GATT_CONNECTING);
        return true;
    }

    /**
     * 获取连接状态
     */
    public synchronized int getConnectionState()
    {
        return connectionState;
    }

    /**
     * 执行ApduAdapter命令
     * 
     * @param cmd
     * @param apdu
     *            返回Apdu包装
     * @return APDU响应状态字（SW1SW2合并）
     **/
    public int executeApdu(String cmd, ApduResult apdu)
    {
        // init return data
        apdu.setReplay("");
        // apdu is cleared first, so every early return leaves an empty reply and sw "-1".
        apdu.setSw("-1");
        // handle connection and wait
        if (connectionState != BluetoothLeManager.STATE_CONNECTED)
        {
            // Returns -1 when not connected, the same value getSwValue gives for sw "-1".
            return -1;
        }
        else
        {
            String replay = "";
            String sw = "";
            Logger.info("cmd:" + cmd);
            byte[] cmds = ByteUtils.hexStringToBytes(cmd);
            // write data to uart asynchronous
            Thread t = new Thread(new WriteDataTask(this, cmds));
            // The write runs on its own thread while this thread polls responseComplete every 200
            // ms. A change of connectionState or replyTimeout ms without a reply ends the wait.
            // The codec starts empty, so nothing left of an earlier reply is read as this one.
            codec = SlipFrame.newEmptyFrame();
            responseComplete = false;
            t.start();
            int waited = 0;
            while (!responseComplete)
            {
                if (connectionState != BluetoothLeManager.STATE_CONNECTED || waited >= replyTimeout)
                {
                    Logger.info("关闭蓝牙");
                    // Returns 13 when the link drops during or right after the wait, or no reply came.
                    return 13;
                }
                try
                {
                    Thread.sleep(200);
                    waited += 200;
                }
                catch (InterruptedException e)
                {
                    // An interrupt is printed and the wait goes on.
                    e.printStackTrace();
                }

            }
            if (connectionState != BluetoothLeManager.STATE_CONNECTED)
            {
                Logger.info("关闭蓝牙");
                return 13;
            }
            String response = ByteUtils.toHexString(codec.getBytes());

            // A shorter cmd simply does not match. A match only adds a log line.
            if (cmd.startsWith("80CC00", 6) || cmd.startsWith("80C2", 6) || cmd.startsWith("845E", 6))
            {
                Logger.info("交易指令********");
            }
            int totalLen = response.length();
            // The last 4 hex characters are SW1SW2 and the rest is the reply; e.g. "6F109000"
            // gives reply "6F10" and sw "9000". Fewer than 4 characters give sw "-1".
            if (totalLen >= 4)
            {
                replay = response.substring(0, totalLen - 4);
                sw = response.substring(totalLen - 4);
                apdu.setReplay(replay);
                apdu.setSw(sw);
            }
            else
            {
                apdu.setReplay("");
                apdu.setSw("-1");
            }
            // The reply length is logged in bytes, at two hex characters per byte.
            if (replay.length() > 0)
                Logger.info(String.format("reply[0x%04X]:%s,SW:%s", (replay.length() / 2), replay, sw));
            else
                Logger.info(String.format("SW:%s", sw));
            return apdu.getSwValue();
        }

    }

    /**
     * 将数据进行SLIP编码后写入串口连接
     * 
     * @param data
     *            待写入的原始数据
     */
    public void writeData(byte[] data)
    {
        // Null or empty data sends nothing. Only the first chunk is written here;
        // onCharacteristicWrite sends the rest from pendingInput after each successful write.
        if (null != data && data.length > 0)
        {
            byte[] temp = SlipFrame.encodeFrame(data).getBytes();
            Logger.infoWithTag(LOG_TAG, "writeData in:" + ByteUtils.toHexString(temp));
            try
            {
                responseComplete = false;
                // Any unsent rest of a previous frame is dropped.
                if (pendingInput != null)
                {
                    pendingInput.close();
                    pendingInput = null;
                }
                pendingInput = new ByteArrayInputStream(temp);
                int availableSize;
                // Chunk size is min(remaining, payload size). E.g. a 45-byte frame with a 20-byte
                // payload sends 20 bytes here, then 20 and 5 from write callbacks.
                if (pendingInput.available() >= chunkSizer.getPayloadSize())
                {
                    availableSize = chunkSizer.getPayloadSize();
                }
                else
                {
                    availableSize = pendingInput.available();
                }
                if (availableSize > 0)
                {
                    byte[] b = new byte[availableSize];
                    pendingInput.read(b);
                    writeToTxCharacteristic(b);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     * 
     */
    public void disconnect()
    {
        Logger.warnWithTag(LOG_TAG, "disconnect");
        if (bluetoothAdapter == null || bluetoothGatt == null)
        {
            Logger.warnWithTag(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * 数据达到后通知应用程序进行接收
     * 
     * @param data
     *            Rx特征值关联的数据
     */
    void onDataReceived(byte[] data)
    {
        // Chunks are appended until codec reports a complete frame. Later notifications are
        // ignored until the next command clears responseComplete.
        if (!responseComplete)
        {
            codec.append(data);
            if (codec.isComplete())
            {
                responseComplete = true;
            }
        }
    }

    /**
     * 关闭连接并释放Gatt资源
     * 
     */
    public void closeGatt()
    {
        if (bluetoothGatt != null)
        {
            Logger.warnWithTag(LOG_TAG, "mBluetoothGatt closed");
            // Clearing deviceAddress makes the next connect create a new GATT instead of reusing
            // this one.
            deviceAddress = null;
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Write single BLE limit length of data to Tx Characteristic
     * 
     * @param data
     *            char array to be sent
     */
    public void writeToTxCharacteristic(byte[] data)
    {
        // Needs a successful setupCharacteristics, since txCharacteristic and bluetoothGatt are
        // null otherwise. Writes are sent without response.
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        txCharacteristic.setValue(data);
        boolean status = bluetoothGatt.writeCharacteristic(txCharacteristic);
        Logger.infoWithTag(LOG_TAG, "write mTxChar - status=" + status);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This
     * should be invoked only after {@code BluetoothGatt#discoverServices()}
     * completes successfully.
     * 
     * @return A {@code List} of supported services.
     */
    public List getServices()
    {
        // null before connect and after closeGatt.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }
}
