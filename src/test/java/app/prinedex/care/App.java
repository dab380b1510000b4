package app.prinedex.care;

import app.prinedex.server.PrinedexServer;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android does and carries the web layer's calls through the bridge. */
final class App {
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** The stand-in server on the port of the build's origin, offering apk (or no update) as this release. */
    static PrinedexServer server(File apk, long versionCode) throws IOException {
        PrinedexServer server = new PrinedexServer(URI.create(BuildConfig.PRINEDEX_API_ORIGIN).getPort(), apk, versionCode, "1.13.0");
        server.start();
        return server;
    }

    static JSObject call(BridgeActivity app, String plugin, String method, JSObject data) throws Exception {
        return answer(app.call(plugin, method, data));
    }

    /**
     * Lets the main thread run until the call is answered, for 20 seconds at most. A rejection is
     * thrown as PluginCall.Rejection, no answer as TimeoutException.
     */
    static JSObject answer(CompletableFuture<JSObject> answer) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !answer.isDone() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        try {
            return answer.get(0, TimeUnit.MILLISECONDS);
        } catch (ExecutionException failure) { throw (Exception) failure.getCause(); }
    }

    private App() {}
}
