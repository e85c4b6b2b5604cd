package com.belnovio.android.net.remote;

import com.belnovio.android.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.json.JSONException;

public class RemoteReader {
    /**
     * Drains what the non-blocking channel has right now, stopping when read returns 0 or -1. The
     * buffer must be array-backed.
     */
    public static ArrayList<RemoteMessage> read(SocketChannel socket, ByteBuffer buffer) throws IOException {
        buffer.clear();
        ArrayList<RemoteMessage> ret = new ArrayList<RemoteMessage>();
        int len;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((len = socket.read(buffer)) > 0) {
            buffer.flip();
            output.write(buffer.array(), 0, len);
            buffer.clear();
        }
        // -1 means the peer closed. The method returns null, and bytes read in the same call are
        // discarded.
        if (len >= 0) {
            String receivedString = Utility.bytesToString(output.toByteArray());
            if (receivedString != null) {
                // One message per line. Empty lines and lines that are not valid JSON are skipped.
                String[] msgStringArray = receivedString.split("\n");
                for (String msgString : msgStringArray) {
                    if (Utility.stringIsEmpty(msgString)) continue;
                    RemoteMessage msg = null;
                    try {
                        msg = new RemoteMessage(msgString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (msg != null) ret.add(msg);
                }
            }
        } else {
            ret = null;
        }
        output.close();
        return ret;
    }
}
