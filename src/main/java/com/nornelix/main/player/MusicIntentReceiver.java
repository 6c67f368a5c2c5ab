package com.nornelix.main.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Receives media-button intents (registered by MusicPlayerControl through a PendingIntent) and
 * passes them on to MusicPlayerControl as its actions. Buttons are ignored while the player
 * service is not running, so a button press never starts it.
 */
public class MusicIntentReceiver extends Service {

    private static final String TAG = MusicIntentReceiver.class.getSimpleName();

    /**
     * Whether MusicPlayerControl is running; it sets this itself.
     */
    public static boolean started = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = toPlayerAction(intent);
        if (action != null && started) {
            Intent playerIntent = new Intent(this, MusicPlayerControl.class);
            playerIntent.setAction(action);
            startService(playerIntent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * @return the MusicPlayerControl action for a key press, or null for anything else
     */
    private String toPlayerAction(Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return null;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // a press sends a down and an up event; only the first down counts
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return null;
        }
        Log.d(TAG, "media button " + event.getKeyCode());
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return MusicPlayerControl.ACTION_TOGGLE;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return MusicPlayerControl.ACTION_PLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return MusicPlayerControl.ACTION_PAUSE;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return MusicPlayerControl.ACTION_NEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return MusicPlayerControl.ACTION_PREV;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return MusicPlayerControl.ACTION_STOP;
            default:
                return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
