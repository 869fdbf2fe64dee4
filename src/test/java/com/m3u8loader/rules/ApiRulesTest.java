/*
 * Checks how SignedRequest and ApiClient post JSON to a local TestServer and route the reply. The
 * loading dialog opens and closes around each call, the response's data and code reach a
 * ResponseCallback, and error codes become toasts. The sign field is checked by assertSigned,
 * which recomputes it from the posted body. Each test records callbacks in the shared results list
 * through recorder and waits with Poll because replies arrive asynchronously. GoogleSignature
 * state is reset after every test, so billing fields appear only where a test sets them.
 */
package com.m3u8loader.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import app.base.SignedRequest;
import app.lib.auth.GoogleSignature;
import app.net.ApiClient;
import app.net.RequestConfig;
import app.net.ResponseCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.m3u8loader.Poll;
import com.m3u8loader.TestServer;
import com.m3u8loader.component.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh MainActivity
     * and an empty results list.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Stores each call as a pair of data object and code, so tests can assert both and count the
     * calls.
     */
    private final ResponseCallback recorder = new ResponseCallback() {
        @Override
        public void onResult(JSONObject data, int code) {
            results.add(new Object[]{data, code});
        }
    };

    /**
     * Signs out after each test, so billing fields set in billingFieldsWhenSignedIn cannot reach
     * later tests that assert they are absent.
     */
    @After
    public void signOut() {
        GoogleSignature.setForTest(null, null);
    }

    // A signed JSON post (timestamp, valid sign, no billing fields) whose code 200 reaches the callback.
    @Test
    public void signedRequestReachesCallback() throws Exception {
        try (TestServer server = new TestServer()) {
            server.file("/api", "{\"code\":200,\"msg\":\"ok\",\"data\":{\"x\":5}}".getBytes(), "application/json");
            JSONObject entity = new JSONObject();
            entity.put("url", "http://h/a b");
            RequestConfig config = new RequestConfig();
            config.showLoading = true;
            // Taken before sending, so the posted timestamp must be at least this value.
            long before = System.currentTimeMillis();
            SignedRequest.send(activity, server.url("/api"), entity, config, recorder);
            // The dialog must already be showing right after send returns, before any reply
            // arrives.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            Poll.until("callback", () -> !results.isEmpty());
            assertEquals(200, results.get(0)[1]);
            // The callback receives the envelope's inner data object, where x is 5, not the whole
            // response.
            assertEquals(5, ((JSONObject) results.get(0)[0]).getIntValue("x"));
            // By the time the callback ran, the loading dialog had been dismissed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            JSONObject posted = assertSigned(server.bodies.get("/api"));
            assertEquals("http://h/a b", posted.getString("url"));
            assertTrue(posted.getLongValue("timestamp") >= before);
            // The key only feeds the hash in assertSigned; neither it nor the billing fields may
            // appear in the body while signed out.
            assertFalse(posted.containsKey("key") || posted.containsKey("googleSignature"));
        }
    }

    // Codes 400/401/500/other reach SignedRequest's global handler (toasts); handleCustom hands other codes back.
    @Test
    public void codeRouting() throws Exception {
        try (TestServer server = new TestServer()) {
            // Each row holds the code, the server msg and the expected toast; 500 shows the fixed
            // text system exception instead of the server's db down.
            String[][] cases = {{"400", "bad param", "bad param"}, {"401", "login first", "login first"},
                    {"500", "db down", "system exception"}, {"403", "forbidden", "forbidden"}};
            for (String[] c : cases) {
                server.file("/" + c[0], ("{\"code\":" + c[0] + ",\"msg\":\"" + c[1] + "\"}").getBytes(), null);
                SignedRequest.send(activity, server.url("/" + c[0]), null, new RequestConfig(), recorder);
                // Polls on the latest toast text, so each case waits for its own toast before the
                // next request goes out.
                Poll.until(c[2], () -> c[2].equals(ShadowToast.getTextOfLatestToast()));
            }
            // One toast per routed code; the size check of 1 below confirms that none of these
            // four reached the recorder.
            assertEquals(4, ShadowToast.shownToastCount());
            server.file("/custom", "{\"code\":403,\"data\":{\"y\":1}}".getBytes(), null);
            RequestConfig custom = new RequestConfig();
            // With handleCustom set, 403, which otherwise toasts, goes to the callback instead.
            custom.handleCustom = true;
            SignedRequest.send(activity, server.url("/custom"), null, custom, recorder);
            Poll.until("custom callback", () -> !results.isEmpty());
            assertEquals(403, results.get(0)[1]);
            assertEquals(1, ((JSONObject) results.get(0)[0]).getIntValue("y"));
            assertEquals(1, results.size());
            // Still four, because the custom-handled reply produced no toast.
            assertEquals(4, ShadowToast.shownToastCount());
        }
    }

    // A closed port toasts "request failed", unless the callback is disabled.
    @Test
    public void networkError() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening, so
        // the request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A one-element array lets the anonymous callback set a flag the test can read.
        boolean[] asked = {false};
        SignedRequest.send(activity, "http://127.0.0.1:" + port + "/api", null, new RequestConfig(),
                new ResponseCallback() {
                    @Override
                    public boolean isEnabled() {
                        asked[0] = true;
                        return false;
                    }

                    @Override
                    public void onResult(JSONObject data, int code) {
                    }
                });
        Poll.until("disabled callback", () -> asked[0]);
        // A callback that reports itself disabled suppresses the failure toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        SignedRequest.send(activity, "http://127.0.0.1:" + port + "/api", null, new RequestConfig(), recorder);
        Poll.until("toast", () -> "request failed".equals(ShadowToast.getTextOfLatestToast()));
        // When the failure toast showed, onResult had not been called.
        assertTrue(results.isEmpty());
    }

    // Two requests in flight on one client each close their own loading dialog.
    @Test
    public void overlappingRequestsCloseTheirOwnDialogs() throws Exception {
        try (TestServer server = new TestServer()) {
            server.file("/api", "{\"code\":200}".getBytes(), null);
            RequestConfig config = new RequestConfig();
            config.showLoading = true;
            ApiClient client = new ApiClient();
            client.request(activity, server.url("/api"), new JSONObject(), config, recorder);
            // Captured right after each request, because getLatestDialog moves on to the second
            // dialog.
            Dialog first = ShadowDialog.getLatestDialog();
            client.request(activity, server.url("/api"), new JSONObject(), config, recorder);
            Dialog second = ShadowDialog.getLatestDialog();
            Poll.until("both callbacks", () -> results.size() == 2);
            assertFalse(first.isShowing() || second.isShowing());
        }
    }

    // Billing signature fields are posted, and signed, only while GoogleSignature says signed in.
    @Test
    public void billingFieldsWhenSignedIn() throws Exception {
        try (TestServer server = new TestServer()) {
            server.file("/api", "{\"code\":200}".getBytes(), null);
            // Signs a user in with a signature and signed data, both of which must then appear in
            // the posted body.
            GoogleSignature.setForTest("sig==", "{\"orderId\":\"o1\"}");
            SignedRequest.send(activity, server.url("/api"), null, new RequestConfig(), recorder);
            Poll.until("callback", () -> !results.isEmpty());
            // assertSigned passes only if the billing fields were included when the sign was
            // computed.
            JSONObject posted = assertSigned(server.bodies.get("/api"));
            assertEquals("sig==", posted.getString("googleSignature"));
            assertEquals("{\"orderId\":\"o1\"}", posted.getString("googleSignedData"));
        }
    }

    /**
     * Recomputes the request sign from the posted body and compares it as 32-digit lowercase hex.
     * The steps are: remove sign, add key with the fixed signing key string, serialize, strip
     * spaces and double quotes, sort the characters and take the MD5. Sorting makes field order
     * irrelevant; for example, {a:1} sorts to 1:a{}. Returns the posted object with sign still in
     * it.
     */
    private static JSONObject assertSigned(String body) throws Exception {
        JSONObject posted = JSON.parseObject(body);
        // Parsed twice, so the returned object keeps sign while this copy is changed for hashing.
        JSONObject signed = JSON.parseObject(body);
        String sign = (String) signed.remove("sign");
        signed.put("key", "YOUR_SIGN_KEY");
        char[] chars = signed.toJSONString().replace(" ", "").replace("\"", "").toCharArray();
        Arrays.sort(chars);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(new String(chars).getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) reads the digest as positive, and %032x pads leading zeros, so a
        // digest starting with byte 0x0a keeps its leading 0.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);
        return posted;
    }
}
