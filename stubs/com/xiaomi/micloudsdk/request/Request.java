// Stand-in for the cloud SDK's signed request helper (not served by any registry): sends the request as plain HTTP
// (no encryption) to the stand-in server, as the signed-in account, and returns the answer's text.
package com.xiaomi.micloudsdk.request;

import android.content.Context;

import com.xiaomi.micloudsdk.exception.CloudServerException;

import java.io.IOException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class Request {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String secureGet(String url, Map<String, String> params)
            throws IllegalBlockSizeException, BadPaddingException, IOException, CloudServerException {
        return PlainTransport.call("GET", url, params, PlainTransport.userId(sContext));
    }

    public static String securePost(String url, Map<String, String> params)
            throws IllegalBlockSizeException, BadPaddingException, IOException, CloudServerException {
        return PlainTransport.call("POST", url, params, PlainTransport.userId(sContext));
    }
}
