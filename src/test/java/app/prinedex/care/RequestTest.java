package app.prinedex.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.prinedex.server.PrinedexServer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private final MainActivity app = App.start();
    private PrinedexServer server;

    @Before
    public void startServer() throws Exception { server = App.server(null, 0); }

    @After
    public void stopServer() { server.stop(); }

    private JSObject request(String method, String path) throws Exception {
        return App.call(app, "PrinedexApi", "request", new JSObject().put("method", method).put("path", path));
    }

    private static String body(JSObject answer) throws Exception {
        return new String(Base64.getDecoder().decode(answer.getString("bodyBase64")), StandardCharsets.UTF_8);
    }

    @Test
    public void forwardsTheCallWithItsHeadersAndKeepsTheSessionCookie() throws Exception {
        JSObject answer = App.call(app, "PrinedexApi", "request", new JSObject().put("method", "POST")
                .put("path", "/api/records?day=1").put("accountId", "acc-1").put("language", "kk")
                .put("bodyBase64", Base64.getEncoder().encodeToString("{\"taken\":true}".getBytes(StandardCharsets.UTF_8))));
        assertEquals(200, answer.getInt("status"));
        assertEquals("application/json", answer.getString("contentType"));
        JSONObject received = new JSONObject(body(answer));
        assertEquals("POST", received.getString("method"));
        assertEquals("/api/records", received.getString("path"));
        assertEquals("{\"taken\":true}", received.getString("body"));
        assertEquals("acc-1", received.getString("x-prinedex-account"));
        assertEquals("kk", received.getString("x-prinedex-language"));
        assertFalse(received.has("cookie"));

        received = new JSONObject(body(request("GET", "/api/records")));
        assertTrue(received.getString("cookie").startsWith("prinedex_session="));
        assertEquals("ru", received.getString("x-prinedex-language"));
        assertFalse(received.has("x-prinedex-account"));
    }

    @Test
    public void returnsAnErrorStatusWithItsBody() throws Exception {
        JSObject answer = request("GET", "/api/app/release");
        assertEquals(404, answer.getInt("status"));
        assertEquals("Not found", body(answer));
    }

    @Test
    public void refusesPathsOutsideTheApiAndUnknownMethods() {
        for (String[] call : new String[][] { { "GET", "//evil.example/api/x" }, { "GET", "/api/x#y" },
                { "GET", "api/x" }, { "TRACE", "/api/x" } })
            assertEquals("Invalid API request", assertThrows(PluginCall.Rejection.class, () -> request(call[0], call[1])).getMessage());
        for (String path : new String[] { "/downloads/prinedex.apk", "/api/../downloads/prinedex.apk" }) {
            PluginCall.Rejection refused = assertThrows(PluginCall.Rejection.class, () -> request("GET", path));
            assertEquals("NETWORK_ERROR", refused.code);
        }
    }
}
