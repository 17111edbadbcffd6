/*
 * Adapts RawHttpClient's sender interface to one XHttpClient. Before each call it sets the
 * client's processor factory: form posts and GETs get the URL-encoding factory, and JSON posts get
 * the JSON factory. These settings stay on the shared client until the next call changes them.
 */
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
    public XHttpClient.HttpResponse postForm(String url, Map params) {
        client.setDataProcessorFactor(RawHttpClient.getFormFactory());
        return client.post(url, params);
    }

    @Override
    public XHttpClient.HttpResponse postJson(String url, JSONObject json, String token) {
        // Only JSON posts set the token supplier; form posts and GETs leave whatever supplier was
        // set last.
        client.setTokenSupplier(() -> token);
        client.setDataProcessorFactor(RawHttpClient.getPlainFactory());
        return client.post(url, json);
    }

    @Override
    public XHttpClient.HttpResponse get(String url) {
        client.setDataProcessorFactor(RawHttpClient.getFormFactory());
        return client.get(url);
    }
}
