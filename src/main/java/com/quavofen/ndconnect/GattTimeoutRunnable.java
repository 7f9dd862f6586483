/*
 * Moves service.connectionState from an in-progress code to its timed-out code and broadcasts the
 * matching timeout action.
 */
package com.quavofen.ndconnect;

class GattTimeoutRunnable implements Runnable
{   final BluetoothLeService service;

    GattTimeoutRunnable(BluetoothLeService bs)
    {
        service = bs;
    }

    @Override
    public void run()
    {   // Set the connection state to the corresponding timed-out
        // state and broadcast the timeout.
        if (service.connectionState == 1)  // connecting
        {
            // The mapping is 1 to 4, 5 to 8, 9 to 12 and 13 to 16. Any other state, such as 6
            // after services were found, means a response already arrived, and the run does
            // nothing.
            service.connectionState = 4;
            service.broadcastAction("com.quavofen.ndconnect.ACTION_GATT_CONNECT_TIMEOUT");
        }
        else if (service.connectionState == 5)  // discovering services
        {
            service.connectionState = 8;
            service.broadcastAction("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVER_TIMEOUT");
        }
        else if (service.connectionState == 9)  // reading
        {
            service.connectionState = 12;
            service.broadcastAction("com.quavofen.ndconnect.ACTION_GATT_READ_TIMEOUT");
        }
        else if (service.connectionState == 13)  // writing
        {
            service.connectionState = 16;
            service.broadcastAction("com.quavofen.ndconnect.ACTION_GATT_WRITE_TIMEOUT");
        }
    } // run
} // GattTimeoutRunnable
