/*
 * Listens on UDP port 54321 on a background thread until cancelled and reports each accepted
 * device announcement to a ServiceDiscoveryListener on the main thread. listenForServices receives
 * into a reused buffer, parses 200-byte packets with parseServicePacket and publishes the result.
 * onProgressUpdate hands the result to deliverResult, which skips nulls. parseServicePacket reads
 * a fixed big-endian layout and returns null as soon as the magic text, service tag, version or
 * model does not match.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.AppUtil;
import com.quavofen.ndconnect.util.NdLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ServiceDiscoveryTask extends AsyncTask<Void, StorageClass, Void> {
    ServiceDiscoveryListener listener;
    /**
     * Kept as a field so the finally block in listenForServices can close it.
     */
    DatagramSocket socket;


    public ServiceDiscoveryTask (ServiceDiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... v) {
        return listenForServices(v);
    }

    @Override
    protected void onProgressUpdate(StorageClass... values) {
        deliverResult(values);
    }

    protected Void listenForServices (Void... v) {
        try {
            // If the port is already bound, for example by a second task, the SocketException is
            // caught below and the task ends without results.
            socket = new DatagramSocket(54321);
            // wake up periodically so cancellation is noticed even when nothing arrives
            socket.setSoTimeout(1000);
            // receive into a 512 byte buffer; discovery packets are 200 bytes long
            byte[] message = new byte[512];
            DatagramPacket packet = new DatagramPacket(message, message.length);

            while (!isCancelled()) {
                // receive shrinks the length to the last packet's size, so it is restored each
                // time; otherwise one short packet would cap every later one.
                packet.setLength(512);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Packets of any other size are dropped without parsing.
                if (packet.getLength() == 200) {

                    StorageClass s = parseServicePacket(packet.getData());

                    // A null from a rejected packet is published too and is filtered out in
                    // deliverResult.
                    publishProgress(s);
                }
            }
        } catch (SocketException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including cancellation and socket errors, so the port is
            // released.
            if(socket != null) {
                socket.close();
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        NdLog.logDebug("ServiceDiscoveryTask", "ServiceDiscoveryTask Cancelled");
        super.onCancelled();
    }

    protected void deliverResult (StorageClass... values) {
        // Only the first value is checked, matching the single StorageClass that each
        // publishProgress call sends.
        if(values[0] != null) {
            listener.onServiceFound(values[0]);
        }
        super.onProgressUpdate(values);

    }

    protected static StorageClass parseServicePacket (byte[] response) throws IOException {
        // to avoid overwriting use clone

        StorageClass s;
        response = response.clone();
        ByteArrayInputStream in = new ByteArrayInputStream(response);
        DataInputStream is = new DataInputStream(in);

        byte[] bytes;

        s = new StorageClass();
        // Each parsed entry gets storage type 1 and a timestamp from the local clock at parse
        // time, not a time from the packet.
        s.storageType = 1;
        s.timestamp = System.currentTimeMillis();

        // fixed layout: text fields of fixed byte length, numbers big-endian

        bytes = new byte[8];
        // Fields are read in order: 8+8 bytes of text, two shorts, then 32, 16, 36, 16 and 46
        // bytes of text, a short, 16 bytes, five shorts, a 4-byte int and a short, totalling 200
        // bytes.
        is.read(bytes, 0, 8);
        s.magic = AppUtil.decodeNullTerminated(bytes);
        if (!s.magic.equals("LINKNEXT")) { // case-sensitive
            is.close();
            return null;
        }

        bytes = new byte[8];
        is.read(bytes, 0, 8);
        s.serviceTag = AppUtil.decodeNullTerminated(bytes);
        if (!s.serviceTag.equals("SRVCDSCY")) { // case-sensitive
            is.close();
            return null;
        }

        // readUnsignedShort reads two big-endian bytes as a value from 0 to 65535.
        s.packetVersion = is.readUnsignedShort();
        if (s.packetVersion != 2) {
            is.close();
            return null;
        }

        s.deviceType = is.readUnsignedShort();

        bytes = new byte[32];
        is.read(bytes, 0, 32);
        s.name = AppUtil.decodeNullTerminated(bytes);

        bytes = new byte[16];
        is.read(bytes, 0, 16);
        s.extra = AppUtil.decodeNullTerminated(bytes);

        bytes = new byte[36];
        is.read(bytes, 0, 36);
        s.uuid = AppUtil.decodeNullTerminated(bytes);

        bytes = new byte[16];
        is.read(bytes, 0, 16);
        s.ip = AppUtil.decodeNullTerminated(bytes);

        bytes = new byte[46];
        is.read(bytes, 0, 46);
        s.ipv6 = AppUtil.decodeNullTerminated(bytes);

        s.priority = is.readUnsignedShort();

        bytes = new byte[16];
        is.read(bytes, 0, 16);
        s.type = AppUtil.decodeNullTerminated(bytes);

        s.auxPort = is.readUnsignedShort();

        s.retries = is.readUnsignedShort();

        if (s.packetVersion == 2) {

            s.timeout = is.readUnsignedShort();

            s.model = is.readUnsignedShort();
            // only status 7, 9 and 10 are accepted
            if (s.model != 7 && s.model != 9 && s.model != 10) {
                is.close();
                return null;
            }
            s.mode = is.readUnsignedShort();
            // readInt reads 4 big-endian bytes as a signed int, so flags with the top bit set come
            // out negative.
            s.capabilityFlag = is.readInt();
            s.port = is.readUnsignedShort();

        }

        is.close();
        return s;
    }
}
