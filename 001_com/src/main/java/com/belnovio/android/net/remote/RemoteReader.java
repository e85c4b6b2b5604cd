/*
 * Reads every byte currently available on a non-blocking channel and turns each '\n'-terminated
 * line into a RemoteMessage. An unterminated last line is returned if it already parses; otherwise
 * it is stored per channel and put in front of the next read. A null result means the peer closed
 * the stream, which ClientManager treats as a disconnect.
 */
package com.belnovio.android.net.remote;

import com.belnovio.android.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;

public class RemoteReader {
    // Bytes of an unterminated line per channel, kept until the rest of the line arrives.
    private static final Map<SocketChannel, byte[]> pending =
            Collections.synchronizedMap(new WeakHashMap<SocketChannel, byte[]>());

    /**
     * The caller's buffer is cleared first, so any data left in it is discarded.
     */
    public static ArrayList<RemoteMessage> read(SocketChannel socket, ByteBuffer buffer) throws IOException {
        buffer.clear();
        ArrayList<RemoteMessage> ret = new ArrayList<RemoteMessage>();
        int len;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Removing the fragment here means it is either used in this call or stored again below.
        byte[] rest = pending.remove(socket);
        if (rest != null) output.write(rest, 0, rest.length);
        // Stops at 0, meaning no more data on a non-blocking channel, or at -1, meaning end of
        // stream.
        while ((len = socket.read(buffer)) > 0) {
            buffer.flip();
            // Copying from index 0 is valid because the buffer was cleared before each read, so
            // the data starts there.
            output.write(buffer.array(), 0, len);
            buffer.clear();
        }
        // At end of stream the method returns null, and the bytes read in this call and any stored
        // fragment are dropped.
        if (len >= 0) {
            byte[] bytes = output.toByteArray();
            int end = bytes.length;
            while (end > 0 && bytes[end - 1] != '\n') end--;
            byte[] tail = Arrays.copyOfRange(bytes, end, bytes.length);
            String receivedString = Utility.bytesToString(Arrays.copyOf(bytes, end));
            if (receivedString != null) {
                // Blank lines are skipped. Complete lines that fail to parse are printed and
                // dropped, unlike the tail.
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
            // An unterminated last line is taken if it parses, else kept for the next call.
            String tailString = tail.length > 0 ? Utility.bytesToString(tail) : null;
            if (tailString != null && !Utility.stringIsEmpty(tailString)) {
                try {
                    ret.add(new RemoteMessage(tailString));
                } catch (JSONException e) {
                    // The fragment is kept for the next call; the weak map drops it once the
                    // channel is no longer referenced.
                    pending.put(socket, tail);
                }
            }
        } else {
            ret = null;
        }
        output.close();
        return ret;
    }
}
