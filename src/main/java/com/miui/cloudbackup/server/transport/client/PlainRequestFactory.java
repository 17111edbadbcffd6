package com.miui.cloudbackup.server.transport.client;

import java.io.InputStream;
import java.util.Map;

import miui.cloud.net.XHttpClient;
import miui.cloud.net.c_2;
import miui.cloud.net.d_2;

/**
 * Used for JSON posts; differs from FormRequestFactory only in what b returns.
 */
class PlainRequestFactory extends XHttpClient.b_2 {

    @Override
    public XHttpClient.e_2 a(Map headers, InputStream content) {
        return new d_2("utf-8");
    }

    @Override
    public XHttpClient.g_2 b(String url, Object data) {
        return new c_2("utf-8");
    }
}
