/*
 * Sends one GET through RawHttpClient, over the network from CloudBackupNetwork.createAnyNetwork,
 * to a CloudServer that the cloudbackup.server property points at. It then checks the JSON answer.
 * The RequestHandler builds the request for each attempt and stores the response text in a
 * one-element array, which lets the anonymous class hand its result back to the test.
 */
package com.miui.cloudbackup.server.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cloudserver.CloudServer;

import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import request.RequestHandler;

/**
 * A RawHttpClient request goes out through XHttpClient and is answered by the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RawHttpClientTest {
    @Test
    public void getRequestReachesTheServerStandIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // nanoTime gives each run its own server folder.
        CloudServer server = CloudServer.start(new File("target/raw-http-test-" + System.nanoTime()));
        System.setProperty("cloudbackup.server", server.baseUrl());
        NetworkManager.init(app);
        String[] body = new String[1];
        // Taken before the request, so the server's timestamp must be at least this many
        // milliseconds.
        long before = System.currentTimeMillis();
        try {
            RawHttpClient.sendGetRequest(CloudBackupNetwork.createAnyNetwork(app), new RequestHandler() {
                @Override
                public Object createRequest(int attempt) {
                    // The test expects the server started above to answer this URL, with ckey sent
                    // as the only parameter.
                    return new RawHttpClient.UrlRequest("http://findapi.micloud.xiaomi.net/mic/find/v3/anonymous/time",
                            Collections.singletonMap("ckey", "test"));
                }

                @Override
                public void handleResponse(int attempt, String response) {
                    body[0] = response;
                }
            });
        } finally {
            // Stops the server even if the request throws. The answer is checked afterwards from
            // body.
            server.stop();
        }
        JSONObject answer = new JSONObject(body[0]);
        // Expects code 0 and a timestamp string inside data.
        assertEquals(0, answer.getInt("code"));
        assertTrue(Long.parseLong(answer.getJSONObject("data").getString("timestamp")) >= before);
    }
}
