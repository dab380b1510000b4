package app.prinedex.care;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start, not a test: Robolectric creates MainActivity as Android would, then this does
 * the web layer's part. It carries the calls in the file that -Dprinedex.calls names, one a line
 * (PrinedexApi.reminderChannels {"language":"kk"}), through the bridge in order and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinedexExample {
    @Test
    public void run() throws Exception {
        // A device knows the app's raw sounds; Robolectric's MediaPlayer has to be told of them.
        for (int sound : new int[] { R.raw.prinedex_chime, R.raw.prinedex_intro, R.raw.prinedex_message })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://app.prinedex.care/" + sound),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity app = App.start();
        for (String line : Files.readAllLines(Path.of(System.getProperty("prinedex.calls")))) {
            if (line.isBlank()) continue;
            String[] call = line.trim().split("\\s+", 2);
            String plugin = call[0].substring(0, call[0].indexOf('.')), method = call[0].substring(call[0].indexOf('.') + 1);
            String result;
            try {
                result = "resolved " + App.call(app, plugin, method, new JSObject(call.length > 1 ? call[1] : "{}"));
            } catch (PluginCall.Rejection rejection) {
                result = "rejected: " + rejection.getMessage() + (rejection.code == null ? "" : " (" + rejection.code + ")");
            } catch (TimeoutException waiting) { result = "no answer within 20 s"; }
            System.out.println(call[0] + " -> " + result);
        }
    }
}
