/*
 * Carries one APDU's bytes to a worker thread, where writeData SLIP-encodes them and sends the
 * first chunk.
 */
package com.hy.bluetooth40;

class WriteDataTask implements Runnable
{

    final BluetoothLeManager owner;
    private final byte[] data;


    WriteDataTask(BluetoothLeManager owner, byte[] data)
    {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run()
    {
        owner.writeData(data);
    }
}
