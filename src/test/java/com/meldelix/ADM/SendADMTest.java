/*
 * Runs SendADM's two HTTP steps against a local ADMServer: it fetches an access token with client
 * credentials, then sends a message to a device registration id. System properties point both URLs
 * at the server before any test runs, and the server is stopped after all of them. Success shows
 * up in standard output and in the server's delivered list. Refusals surface as exceptions that
 * carry the HTTP status and the response body.
 */
package com.meldelix.ADM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.device.messaging.ADMServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SendADMTest {
    private static ADMServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ADMServer("client-1", "s3cret&x=y", "device-1");
        System.setProperty("adm.auth.url", server.authUrl());
        System.setProperty("adm.messages.url", server.messagesUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void tokenThenMessageReachesTheDevice() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the success line can be checked, and it is restored in
        // finally even if a call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            String token = SendADM.getAuthToken("client-1", "s3cret&x=y");
            SendADM.sendMessageToDevice("device-1", token);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("send pn successfully!"));
        assertEquals(1, server.delivered.size());
        assertTrue(server.delivered.get(0).startsWith("device-1 "));
        assertTrue(server.delivered.get(0).contains("zdk alpha test pn1"));
    }

    @Test
    public void refusedRequestsSurfaceTheCodeAndBody() throws Exception {
        String token = SendADM.getAuthToken("client-1", "s3cret&x=y");
        try {
            // The server knows only device-1, so device-2 is refused with 400 and an
            // InvalidRegistrationId body.
            SendADM.sendMessageToDevice("device-2", token);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("with a 400 response code") && e.getMessage().contains("InvalidRegistrationId"));
        }
        try {
            // An unknown token is rejected with 401 at the send step.
            SendADM.sendMessageToDevice("device-1", "forged");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("with a 401 response code") && e.getMessage().contains("AccessTokenExpired"));
        }
        try {
            // A wrong secret fails at the token step as an IOException, not a RuntimeException.
            SendADM.getAuthToken("client-1", "wrong");
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
    }
}
