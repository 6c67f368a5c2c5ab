package com.nornelix.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.nornelix.main.R;
import com.nornelix.main.activities.LoginActivity;
import com.nornelix.main.activities.MainUIActivity;
import com.nornelix.main.fragments.FullscreenPlayerArtworkFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import musicstub.MusicServiceStub;

/**
 * The host's part when the app runs here, what a device would do: the music-service stub runs,
 * URLConnection.getContent hands image bodies over as the stream (the desktop JDK would decode them itself),
 * activities start from the intents the app sends, the intro video completes, and a screen can be drawn to a PNG.
 */
public final class AppHost {

    /** A phone's screen. */
    public static final String PHONE = "w411dp-h891dp-port-xxhdpi";

    private AppHost() {
    }

    /** Readies the host for a fresh start of the app. */
    public static void prepare() {
        InformationPasser.Manager = null;
        // a fresh process: no artwork request ids of an earlier data manager
        Arrays.fill(FullscreenPlayerArtworkFragment.CACHE_ID, 0);
        FullscreenPlayerArtworkFragment.ID_INDEX = 0;
        MusicServiceStub.startOnce();
        // A device learns a stream's length from the media itself: here from the WAV header the stub serves.
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
        // The system creates the player service when the main screen binds it (after log in, so it knows the user).
        System.setProperty("robolectric.bindRealServices", "true");
        synchronized (URLConnection.class) {
            if (System.getProperty("apphost.contenthandler") == null) {
                URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
                    @Override
                    public Object getContent(URLConnection connection) throws IOException {
                        return connection.getInputStream();
                    }
                });
                System.setProperty("apphost.contenthandler", "set");
            }
        }
    }

    /** The media's length as a device reads it from the stream's header; a stream the host refuses never prepares. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            HttpURLConnection connection = (HttpURLConnection) new URL((String) field.get(source)).openConnection();
            connection.setRequestProperty("Range", "bytes=0-43");
            if (connection.getResponseCode() >= 400)
                return new ShadowMediaPlayer.MediaInfo(0, -1);
            byte[] header = new byte[44];
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                in.readFully(header);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // the byte rate stands at 28, the data's length at 40
            return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
        } catch (IOException | ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity an intent names, as the system would, and brings it to the resumed state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity the app started last. */
    public static <T extends Activity> T next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("no activity was started");
        return launch(intent);
    }

    /** Logs in on the login screen as a user would and returns the main screen once its user is shown. */
    public static MainUIActivity logIn(String email, String password) throws ClassNotFoundException {
        LoginActivity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.edtLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtLoginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Await.until("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        MainUIActivity main = next();
        Await.until("the user in the drawer", () -> InformationPasser.Manager.isLoggedIn());
        return main;
    }

    /** Plays the intro video to its end: the completion listener the activity set is told. */
    public static void finishIntro(Activity intro) {
        VideoView video = intro.findViewById(R.id.intro_video_view);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG file and returns the file. */
    public static File screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The list the Discover screen shows in one of its two row containers, or null before it is there. */
    public static RecyclerView discoverList(MainUIActivity main, int container) {
        View frame = main.findViewById(container);
        return frame == null ? null : (RecyclerView) frame.findViewById(R.id.discoverList);
    }
}
