/*
 * Supplies XHttpClient with processors that URL-encode outgoing data and read each response as a
 * string, both in UTF-8. The encoding, headers, content and data passed in are ignored, so every
 * call returns a new, identically configured processor.
 */
package com.miui.cloudbackup.server.transport.client;

import java.io.InputStream;
import java.util.Map;

import miui.cloud.net.XHttpClient;
import miui.cloud.net.XStringProcessor;
import miui.cloud.net.XUrlencodedProcessor;

/**
 * Same as PlainRequestFactory except for what getSendDataProcessor returns; both use utf-8.
 */
class FormRequestFactory implements XHttpClient.DataProcessorFactor {
    @Override
    public XHttpClient.IReceiveDataProcessor getReceiveDataProcessor(Map headers, InputStream content) {
        return new XStringProcessor("utf-8");
    }

    @Override
    public XHttpClient.ISendDataProcessor getSendDataProcessor(String encoding, Object data) {
        return new XUrlencodedProcessor("utf-8");
    }
}
