package com.hy.bluetooth40;

class WriteDataTask implements Runnable
{

    final BluetoothLeManager owner;
    private final byte[] data;


    WriteDataTask(BluetoothLeManager cashServiceHandler, byte[] data1)
    {
        owner = cashServiceHandler;
        data = data1;
    }

    @Override
    public void run()
    {
        // Runs writeData off the thread that waits in executeApdu, so that thread is free to poll
        // for the response.
        owner.writeData(data);
    }
}
