/*
 * Supplies XHttpClient with processors for JSON posts: outgoing data goes through the JSON send
 * processor and each response is read as a string, both in UTF-8. The encoding, headers, content
 * and data passed in are ignored.
 */
package com.miui.cloudbackup.server.transport.client;

import java.io.InputStream;
import java.util.Map;

import miui.cloud.net.XHttpClient;
import miui.cloud.net.XJSONSendProcessor;
import miui.cloud.net.XStringProcessor;

/**
 * Used for JSON posts; differs from FormRequestFactory only in what getSendDataProcessor returns.
 */
class PlainRequestFactory implements XHttpClient.DataProcessorFactor {

    @Override
    public XHttpClient.IReceiveDataProcessor getReceiveDataProcessor(Map headers, InputStream content) {
        return new XStringProcessor("utf-8");
    }

    @Override
    public XHttpClient.ISendDataProcessor getSendDataProcessor(String encoding, Object data) {
        return new XJSONSendProcessor("utf-8");
    }
}
