/*
 * Decodes the response body carried in a Bundle into a JSONObject and keeps its leading 64-bit id
 * in a static field.
 */
package cn.jiguang.commons.collect;

import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public final class CmdUtils {
    private static long responseId;
    private static long sequence = 1L;

    /**
     * Expects RESPONSE_BODY laid out big-endian as an 8-byte id, a 2-byte length, then that many
     * UTF-8 bytes of JSON. A missing key, short buffer or bad JSON returns null.
     */
    public static JSONObject parseBundle(Bundle bundle) {
        try {
            byte[] byteArray = bundle.getByteArray("RESPONSE_BODY");
            ByteBuffer wrap = ByteBuffer.wrap(byteArray);
            // Stored before the rest is read, so it is updated even when later parsing fails.
            responseId = wrap.getLong();
            byteArray = new byte[wrap.getShort()];
            wrap.get(byteArray);
            String str = new String(byteArray, "UTF-8");
            StringBuilder sb = new StringBuilder("parseBundle2Json content: ");
            sb.append(str);
            Logger.log("JCmdUtils", sb.toString());
            return new JSONObject(str);
        } catch (Throwable th) {
            Log.e("JCmdUtils", "parseBundle2Json exception:" + th.getMessage());
            return null;
        }
    }
}
