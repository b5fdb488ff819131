/*
 * Base for the feed checks: starts a local HTTP server before each test and stops it afterwards.
 * Globals is pointed at the server's splash.json and exit.json and its lists and links are reset.
 * Requests are counted per path in hits, and the working network info is saved so network() can
 * switch it off and on again. Responses come from the extra map first, then from files under
 * stubs/feeds, otherwise 404. Small helpers read and write the preference cache and count adapter
 * items.
 */
package com.raltania.videopename.splash_exit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.raltania.videopename.splash_exit.global.Globals;
import com.raltania.videopename.splash_exit.util.PreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Serves stubs/feeds on a free local port (plus extra bodies) and counts requests per path. */
public abstract class FeedServer {

    /**
     * Concurrent because the server's handler writes counts while the test thread polls them.
     */
    protected final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Bodies put here by path override files on disk, e.g. to serve a page that is not JSON.
     */
    protected final Map<String, String> extra = new ConcurrentHashMap<>();
    protected final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private NetworkInfo online;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back for the URLs.
        server = serve(0, hits, extra);
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        Globals.strURLSplashHalf = base + "splash.json";
        Globals.strURLExitHalf = base + "exit.json";
        // Globals fields are static and keep their values between tests in one JVM, so every test
        // starts from empty lists and empty links.
        Globals.splashAppLists = new ArrayList<>();
        Globals.exitAppLists = new ArrayList<>();
        Globals.accountLink = Globals.privacyPolicy = "";
        // The network that is active at startup is saved so network(true) can restore it after
        // network(false) has cleared it.
        online = cm().getActiveNetworkInfo();
    }

    /** Serves stubs/feeds on 127.0.0.1 (port 0: a free one), bodies in extra first. */
    public static HttpServer serve(int port, Map<String, Integer> hits, Map<String, String> extra) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            hits.merge(p, 1, Integer::sum);
            // Resolved against the working directory, so the feeds are found only when tests run
            // from the module folder.
            Path f = Path.of("stubs/feeds" + p);
            byte[] b = extra.containsKey(p) ? extra.get(p).getBytes() : Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            // A missing body sends 404 with length -1, meaning no body; otherwise 200 with the
            // exact length.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (b != null) out.write(b);
            }
        });
        server.start();
        return server;
    }

    @After
    public void stopServer() {
        // Stops with no grace period so the next test can start its own server.
        server.stop(0);
    }

    private ConnectivityManager cm() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected void network(boolean on) {
        shadowOf(cm()).setActiveNetworkInfo(on ? online : null);
    }

    protected String pref(String key) {
        return PreferencesUtils.getInstance(context).getPrefString(key);
    }

    protected void cache(String key, String json) {
        PreferencesUtils.getInstance(context).setPrefString(key, json);
    }

    protected static int count(RecyclerView rv) {
        // A list that has no adapter yet counts as zero rows.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }
}
