package app.prinedex.care;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The alarm's screen: the full-screen intent, a tap on the notification and its open action all
 * lead here. Each button does what the notification's button of the same words does, then closes.
 */
public class AlarmActivity extends Activity {
    private interface Step { void run() throws Exception; }
    private String key;
    private boolean listening;
    /**
     * AlarmStore sends ALARM.UPDATED after every change. The screen closes once its item is gone or
     * no longer rings.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (AlarmStore.item(context, key) == null || !key.equals(AlarmStore.active(context))) finish();
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        key = String.valueOf(getIntent().getStringExtra("key"));
        JSONObject item = AlarmStore.item(this, key);
        if (item == null) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(AlarmStore.text(item, "Prinedex · время приёма", "Prinedex · дәрі қабылдау уақыты"));
        title.setTextSize(24);
        layout.addView(title);
        TextView body = new TextView(this);
        body.setText(AlarmStore.text(item, "Откройте дневник и отметьте приём. Выключение сигнала не создаёт отметку.",
                "Күнделікті ашып, қабылдауды белгілеңіз. Дыбысты өшіру белгі қоймайды."));
        layout.addView(body);
        // The web layer reads the opened item with PrinedexAlarm.pending once MainActivity is in front.
        layout.addView(button(AlarmStore.text(item, "Открыть и отметить", "Ашып, белгілеу"), () -> {
            AlarmStore.pause(this, key, false, false);
            AlarmStore.open(this, key);
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }));
        // Offered when the notification offers it: while ringing, or while a snooze is pending.
        if (key.equals(AlarmStore.active(this)) || item.has("nextAt")) {
            layout.addView(button(AlarmStore.text(item, "Отложить на 5 мин.", "5 минутқа шегеру"),
                    () -> AlarmStore.pause(this, key, true, false)));
        }
        layout.addView(button(AlarmStore.text(item, "Выключить сигнал", "Дыбысты өшіру"),
                () -> AlarmStore.pause(this, key, false, false)));
        setContentView(layout);
        IntentFilter filter = new IntentFilter("app.prinedex.care.ALARM.UPDATED");
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(updates, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(updates, filter);
        listening = true;
    }

    private Button button(String text, Step step) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            try { step.run(); } catch (Exception ignored) { /* The steps after a failed one are skipped; the screen still closes. */ }
            finish();
        });
        return button;
    }

    @Override
    protected void onDestroy() {
        if (listening) unregisterReceiver(updates);
        super.onDestroy();
    }
}
