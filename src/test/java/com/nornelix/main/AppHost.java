package com.nornelix.main;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import musicstub.MusicServiceStub;

/**
 * The host's part when the app runs here: the music-service stub runs, and URLConnection.getContent hands
 * image bodies over as the stream, as it does on a device (the desktop JDK would decode them itself).
 */
public final class AppHost {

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
}
