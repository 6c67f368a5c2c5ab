package com.nornelix.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.nornelix.main.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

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

    public static void prepare() {
        MusicServiceStub.startOnce();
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

    /** Starts the activity an intent names, as the system would, and brings it to the resumed state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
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
}
