package com.torvarel.kisskiss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import stubs.AlbumData;
import stubs.SignInActivity;

/**
 * Joins the app as a device would under Robolectric: a fresh backend stand-in per test, the
 * services that the app starts run in turn, the main looper idled until the awaited state shows.
 * Robolectric keeps static fields across the tests of one JVM, where a device starts a new process:
 * those the app sets once per process are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = startBackend();
        for (String name : new String[] {"resumedCount", "pausedCount", "startedCount", "stoppedCount"}) {
            setStatic(ForegroundTracker.class, name, 0);
        }
        SignInActivity.setToken(null);
        SignInActivity.setOutcome(Activity.RESULT_OK);
        AppConfig.INSTANCE.setLocation(null);
        AppConfig.INSTANCE.setSession(null);
        for (String name : new String[] {"asyncClient", "syncClient"}) {
            ((AsyncHttpClient) getStatic(ApiClient.class, name)).setCookieStore(CookieStoreHolder.INSTANCE.getCookieStore());
        }
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        setStatic(Picasso.class, "singleton", null);
    }

    public static BackendServer startBackend() throws Exception {
        BackendServer server = BackendServer.start(0);
        AppConfig.INSTANCE.setBaseUrl(server.baseUrl());
        AlbumData.setImageBase(server.baseUrl());
        return server;
    }

    /** Runs every service the app has started and idles the main looper, until done holds. */
    public static void pump(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            runStartedServices();
            // The clock goes on as on a device: Picasso, for one, hands its images on after a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                IntentService service = Robolectric.buildService(type, intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Answers the sign-in screen that from opened, as the SDK's own screen would. */
    public static void answerSignIn(Activity from) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        shadowOf(from).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    /** Opens the splash screen and waits for the sign-in buttons. */
    public static SplashScreen launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        pump(() -> splash.isFinishing() || splash.findViewById(R.id.unregistered).isShown());
        return splash;
    }

    /** Signs in with a network's button on the splash screen and the given token, on to MainActivity. */
    public static MainActivity signIn(int button, String token) {
        SignInActivity.setToken(token);
        SplashScreen splash = launch();
        splash.findViewById(button).performClick();
        answerSignIn(splash);
        pump(splash::isFinishing);
        return follow(MainActivity.class);
    }

    /** Opens the activity that was started last, as the system would. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to open, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A seeded user signed in to the server over HTTP, with a session cookie of its own; a body that is no JSON goes as a form. */
    public static class Peer {
        private final String cookie;

        public Peer(String type, String token) {
            try {
                HttpURLConnection login = request("POST", "oauth/login", "{\"type\":\"" + type + "\",\"token\":\"" + token + "\"}", null);
                cookie = login.getHeaderField("Set-Cookie").split(";")[0];
                login.getInputStream().close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        public JsonNode json(String method, String path, String body) {
            try {
                return new ObjectMapper().readTree(call(method, path, body));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        public String call(String method, String path, String json) {
            try {
                HttpURLConnection connection = request(method, path, json, cookie);
                assertEquals(200, connection.getResponseCode());
                return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        private static HttpURLConnection request(String method, String path, String json, String cookie) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.INSTANCE.getBaseUrl() + "/api/" + path).openConnection();
            connection.setRequestMethod(method);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", json.startsWith("{") || json.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            return connection;
        }
    }
}
