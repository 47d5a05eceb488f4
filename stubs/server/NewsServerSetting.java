/*
 * The setting that points the app at this machine: once installed in the app's JVM, every https
 * connection goes to the NewsServer stand-in at the system property news.server (default
 * 127.0.0.1:8089), with the original host as the first path segment.
 */
package org.nordetra.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class NewsServerSetting {
    private NewsServerSetting() {
    }

    public static void install() {
        // The factory can be set once per JVM, while Robolectric loads this class again in each
        // sandbox: the flag and the address therefore live in the system properties.
        if (System.getProperty("news.server.installed") != null) return;
        System.setProperty("news.server.installed", "true");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String server = System.getProperty("news.server", "127.0.0.1:8089");
                return new URL("http://" + server + "/" + u.getHost() + u.getFile()).openConnection();
            }
        });
    }
}
