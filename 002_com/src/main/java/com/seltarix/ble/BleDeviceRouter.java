/*
 * Routes each device request to one of six handler fields, chosen by the numeric deviceType on the
 * passed BankDevice, and returns that handler's result. bindDevice() creates a handler the first
 * time a type is bound. close() drops the handler for a type, and so does releaseBle() for type
 * 256, so the next bind builds a new one. The int field result keeps the value of the last poll,
 * openDevice, transfer or transmit call, and getStatus() and getLastStatus() report it. Calls that
 * carry no device always go to one fixed handler, so that handler's type must be bound first.
 * Settings reads and writes pass straight to PrefsStore.
 */
package com.seltarix.ble;

import android.content.Context;
import android.os.Handler;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.device.ApduResponse;
import com.seltarix.device.BankDevice;
import com.seltarix.device.DeviceChannel;
import com.seltarix.util.BleEventListener;

/**
 * 按设备类型把外层进来的设备请求转发到对应的处理类
 */
public class BleDeviceRouter implements DeviceChannel, BleEventListener {
    /**
     * The Exception is created inside this class's static initializer, so stack frame 0 is that
     * initializer and getClassName() yields this class's fully qualified name.
     */
    private static String TAG_CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
    private static String logTag = "<" + TAG_CLASS_NAME + ">";
    /**
     * Starts at -1. poll, openDevice, transfer and transmit write it, and getStatus() and
     * getLastStatus() read it. A call with an unmatched type can return whatever an earlier call
     * left here.
     */
    public int result = -1;
    public BleHandler bleHandler = null;
    public BleTsp sppHandler = null;
    public HidHandler hidHandler = null;
    public UsbHandler usbHandler = null;
    public NfcHandler nfcHandler = null;
    public SerialHandler serialHandler = null;

    /**
     * 按设备类型分发
     * @param device
     * @return
     */
    @Override
    public int poll(BankDevice device) {
        // Cleared first, so an unknown type or an unbound handler makes poll() return 0, not the
        // previous call's result.
        result = 0;
        if (device.deviceType == 4096) {
            if (hidHandler != null) {
                result = hidHandler.poll(device);
            }
        } else if (device.deviceType == 256) {
            if (bleHandler != null) {
                result = bleHandler.poll(device);
            }
        } else if (device.deviceType == 65536) {
            if (usbHandler != null) {
                result = usbHandler.poll(device);
            }
        } else if (device.deviceType == 131072) {
            if (nfcHandler != null) {
                result = nfcHandler.poll(device);
            }
        } else if (device.deviceType == 262144) {
            if (sppHandler != null) {
                // Types 262144 and 524288 have no poll on their handler, so polling them calls
                // close() and disconnect() instead.
                result = sppHandler.close(device);
            }
        } else if (device.deviceType == 524288) {
            if (serialHandler != null) {
                result = serialHandler.disconnect(device);
            }
        }
        return result;
    }

    /**
     * 分发数据函数-外层进来的设备请求转发
     * @param device 设备
     * @param timeout
     * @return
     */
    @Override
    public int openDevice(BankDevice device, int timeout) {
        // An unmatched type leaves result untouched and returns its old value. Only type 256
        // checks for a missing handler, returning -1 without changing result.
        if (device.deviceType == 4096) {//usb写命令
            result = hidHandler.transmit(device);
        } else if (device.deviceType == 256) {//蓝牙写命令
            if (bleHandler == null) {
                return -1;
            }
            result = bleHandler.transmit(device, timeout);
        } else if (device.deviceType == 65536) {
            result = usbHandler.transmit(device);
        } else if (device.deviceType == 131072) {
            result = nfcHandler.transmit(device);
        } else if (device.deviceType == 262144) {
            // Type 262144 opens its link here, passing the timeout. The other types pass the
            // request to their own transmit().
            result = sppHandler.open(device, timeout);
        } else if (device.deviceType == 524288) {
            result = serialHandler.transmit(device);
        }
        return result;
    }

    /**
     * 分发数据函数-外层进来的设备请求转发 (读写数据)
     * @param device 设备
     * @param responseApdu 接收处理数据
     * @return
     */
    @Override
    public int transfer(BankDevice device, ApduResponse responseApdu) {
        // Type 262144 completes a transfer through finishWait(). An unmatched type returns the
        // stale result.
        if (device.deviceType == 4096) {
            result = hidHandler.transfer(device, responseApdu);
        } else if (device.deviceType == 256) {
            result = bleHandler.transfer(device, responseApdu);
        } else if (device.deviceType == 65536) {
            result = usbHandler.transfer(device, responseApdu);
        } else if (device.deviceType == 131072) {
            result = nfcHandler.transfer(device, responseApdu);
        } else if (device.deviceType == 262144) {
            result = sppHandler.finishWait(device, responseApdu);
        } else if (device.deviceType == 524288) {
            result = serialHandler.transfer(device, responseApdu);
        }
        return result;
    }
    @Override
    public int transmit(BankDevice device, String apdu, ApduResponse response, int timeout) {
        if (device.deviceType == 4096) {
            result = hidHandler.sendTo(device, apdu, response, timeout);
        } else if (device.deviceType == 256) {
            result = bleHandler.sendTo(device, apdu, response, timeout);
        } else if (device.deviceType == 65536) {
            result = usbHandler.sendTo(device, apdu, response, timeout);
        } else if (device.deviceType == 131072) {
            result = nfcHandler.sendTo(device, apdu, response, timeout);
        } else if (device.deviceType == 262144) {
            // Only this type uses send() instead of sendTo(). The apdu, response object and
            // timeout are passed through unchanged.
            result = sppHandler.send(device, apdu, response, timeout);
        } else if (device.deviceType == 524288) {
            result = serialHandler.sendTo(device, apdu, response, timeout);
        }
        return result;
    }
    /**
     * 初始化设备数组：第一个为蓝牙设备，第二个为串口设备
     * @param devices 数据
     * @return
     */
    @Override
    public int initDevices(BankDevice[] devices) {
        // Every slot gets a fresh BankDevice, then only slots 0 and 1 are configured, so the array
        // must hold at least two entries. Slots from index 2 keep the defaults of a new
        // BankDevice. Slot 0's active flag is not set here.
        for (int i = 0; i < devices.length; i++) {
            devices[i] = new BankDevice();
        }
        devices[1].deviceType = 262144; // serialFirst
        devices[1].enabled = true;
        devices[1].active = false;
        devices[0].deviceType = 256; // deviceFirst
        devices[0].enabled = true;
        return 0;
    }

    @Override
    public int writeBytes(BankDevice device, byte[] data) {
        // writeBytes, readBytes, readBytesAt, getRemaining and getErrorCode always use hidHandler
        // whatever device is passed, so type 4096 must already be bound.
        return hidHandler.writeBytes(device, data);
    }

    @Override
    public String readConfig(Context context, String key) {
        // Both settings methods delegate to PrefsStore with the caller's Context, so reads and
        // writes share the same store.
        return PrefsStore.getSetting(context, key);
    }

    @Override
    public void writeConfig(Context context, String key, String data) {
        PrefsStore.putSetting(context, key, data);
    }

    @Override
    public void reset() {
    }

    @Override
    public void cancelTransfer(boolean cancel) {
        // Only sppHandler hears the cancel flag. Requests on other handlers keep running.
        LogManagerMiddWare.MiddAndTransE(logTag, "Tsp cancel bCancel = " + cancel);
        if (sppHandler != null) {
            sppHandler.cancel(cancel);
        }
    }


    @Override
    public boolean bindDevice(BankDevice device, int n, Context context, Handler handler) {
        // At most one handler exists per type. A repeated bindDevice() keeps the existing handler and
        // returns true.
        if (device.deviceType == 4096) {
            if (hidHandler == null) {//============================== hid
                hidHandler = new HidHandler(context);
                if (hidHandler == null) {
                    return false;
                }
            }
        } else if (device.deviceType == 256) {
            if (bleHandler == null) {//============================== ble蓝牙设备
                bleHandler = new BleHandler(context, device, handler);
                if (bleHandler == null) {
                    return false;
                }
            }
        } else if (device.deviceType == 262144) {
            if (sppHandler == null) {//============================== tsp蓝牙连接设备
                sppHandler = new BleTsp(context, handler);
                if (sppHandler == null) {
                    return false;
                }
            } else {
                // Only this type swaps in the newly passed Handler. The others keep the Handler
                // from the bindDevice() that created them.
                sppHandler.setCallbackHandler(handler); // 更新为当前的Handler
            }
        } else if (device.deviceType == 65536) {//============================== usb
            if (usbHandler == null) {
                usbHandler = new UsbHandler(context);

                // If init() fails, the new handler stays in usbHandler. A later bindDevice() for
                // 65536 then finds it non-null, skips init(), and returns true.
                if (usbHandler == null || !usbHandler.init()) {
                    return false;
                }
            }
        } else if (device.deviceType == 131072) {//============================== nfc
            if (nfcHandler == null) {
                nfcHandler = new NfcHandler(context);
                if (nfcHandler == null) {
                    return false;
                }
            }
        } else if (device.deviceType == 524288) {//============================== serial
            if (serialHandler == null) {
                serialHandler = new SerialHandler(context);
                if (serialHandler == null) {
                    return false;
                }
            }
        } else
            return false;
        // Any unmatched device type makes bindDevice() return false.
        return true;
    }

    @Override
    public boolean connect(String name) {
        // connect() and disconnectDevice() go to bleHandler by name, so type 256 must be bound
        // first.
        return bleHandler.connectDevice(name);
    }

    @Override
    public byte[] readBytes(int length) {
        return hidHandler.readBytes(length);
    }

    /**
     * 按设备类型关闭并释放对应的处理对象
     * @param device 设备
     */
    @Override
    public void close(BankDevice device) {
        // Each handler is closed and nulled, so the next bindDevice() for that type creates a new one.
        if (device.deviceType == 4096) {
            if (hidHandler != null) {
                hidHandler.close();
                hidHandler = null;
            }
        } else if (device.deviceType == 256) {
            if (bleHandler != null) {
                bleHandler.close();
                bleHandler = null;
            }
        } else if (device.deviceType == 65536) {
            if (usbHandler != null) {
                usbHandler.close();
                usbHandler = null;
            }
        } else if (device.deviceType == 131072) {
            if (nfcHandler != null) {
                nfcHandler.close();
                nfcHandler = null;
            }
        } else if (device.deviceType == 262144) {
            if (sppHandler != null) {
                // The 262144 handler is shut with release(), not close(), before it is dropped.
                sppHandler.release();
                sppHandler = null;
            }
        } else if (device.deviceType == 524288) {
            if (serialHandler != null) {
                serialHandler.close();
                serialHandler = null;
            }
        }
    }

    @Override
    public boolean isConnected() {
        // Reports only the 262144 link. It is false while that handler is unbound.
        if (sppHandler == null)
            return false;
        return sppHandler.isConnected();
    }

    @Override
    public boolean disconnectDevice(String name) {
        return bleHandler.disconnectDevice(name);
    }

    @Override
    public byte[] readBytesAt(int offset) {
        return hidHandler.readBytesAt(offset);
    }

    @Override
    public int getRemaining() {
        return hidHandler.getRemaining();
    }

    @Override
    public void releaseBle(BankDevice device) {
        // Only the 256 type is released here. The handler is dropped, so a later bindDevice() creates a
        // new BleHandler.
        if (device.deviceType == 256) {
            if (bleHandler != null) {
                bleHandler.release();
                bleHandler = null;
            }
        }
    }

    @Override
    public int getErrorCode() {
        return hidHandler.getErrorCode();
    }

    @Override
    public void closeDevice(BankDevice device) {
        // Unlike close(), this keeps the handler object, so a later call can reuse it without a
        // new bindDevice(). Types other than 256, 262144 and 524288 are ignored.
        LogManagerMiddWare.MiddAndTransE(logTag, "Tsp disConnectBth");
        if (device.deviceType == 256) {
            bleHandler.disconnect();
        } else if (device.deviceType == 262144) {
            sppHandler.close(device);
        } else if (device.deviceType == 524288) {
            serialHandler.disconnect(device);
        }
    }

    @Override
    public int getStatus() {
        // Both status getters return the same field, the result of the last dispatched call.
        return result;
    }

    @Override
    public int getLastStatus() {
        return result;
    }

    @Override
    public boolean isAvailable(String address) {
        // It is false when no 262144 handler is bound, so isCompatible() is only reached on an
        // existing handler.
        return sppHandler != null && sppHandler.isCompatible(address);
    }
}
