package com.miui.cloudbackup.server.transport.client;

import java.util.Map;

import miui.cloud.net.XHttpClient;

import org.json.JSONObject;

class XHttpClientSender implements RawHttpClient.HttpRequestSender {

    final XHttpClient client;

    XHttpClientSender(XHttpClient client) {
        this.client = client;
    }

    @Override
    public XHttpClient.d_2 postForm(String url, Map params) {
        // The factory is set before every request because the same client is reused for form, JSON
        // and GET calls.
        client.h(RawHttpClient.getFormFactory());
        return client.k(url, params);
    }

    @Override
    public XHttpClient.d_2 postJson(String url, JSONObject json, String token) {
        client.i(() -> token);
        client.h(RawHttpClient.getPlainFactory());
        return client.k(url, json);
    }

    @Override
    public XHttpClient.d_2 get(String url) {
        // GET uses the form factory, not the plain one.
        client.h(RawHttpClient.getFormFactory());
        return client.j(url);
    }
}
