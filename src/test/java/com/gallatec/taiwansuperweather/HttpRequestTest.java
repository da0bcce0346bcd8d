/*
 * Exercises the app.http layer against a local stub server. ApiRequest builds GET and POST
 * requests on a base address, sends them asynchronously and reports through a ResponseCallback,
 * with results typed as JSON object, JSON array or plain string. Failures come back as negative
 * codes: -204 with the HTTP status line, -3 with no active network, and -2 when HttpUtil holds no
 * ConnectivityManager. HttpUtil keeps that manager in a static field, so each test clears it
 * before and after, so no application's manager carries into the next test. The last test sends a
 * failed request again from the retry dialog and checks that it is unchanged.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.HttpUtil;
import app.http.ResponseCallback;
import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * The stub's requests list records "METHOD path" lines, and its failing set names paths that
     * are answered with an error.
     */
    private StubApiServer server;
    private Application app;

    /** Records what the HTTP layer hands back; an activity can be set to show the app's retry dialog on failure. */
    static class Recorder extends ResponseCallback {
        HttpResult result;
        int code;
        String message;
        /**
         * Counts successes and failures alike, so tests can idle until an exact number of answers
         * has arrived.
         */
        int calls;
        AppCompatActivity activity;

        @Override
        public void onSuccess(HttpRequest request, HttpResult result) {
            this.result = result;
            calls++;
        }

        @Override
        public void onFailure(HttpRequest request, int errorCode, String errorMessage, HttpResult result) {
            code = errorCode;
            message = errorMessage;
            calls++;
            // With an activity set, each failure opens the retry dialog and passes this recorder,
            // so a retry reports back to it.
            if (activity != null) ApiRequest.showNetworkErrorDialog(activity, request, this, true);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.host();
        app = RuntimeEnvironment.getApplication();
        // HttpUtil keeps the first ConnectivityManager it gets: start from this test's application
        ReflectionHelpers.setStaticField(HttpUtil.class, "connectivityManager", null);
        ApiRequest.init(app, "https://api.forecast.example/");
    }

    @After
    public void tearDown() throws Exception {
        ReflectionHelpers.setStaticField(HttpUtil.class, "connectivityManager", null);
    }

    @Test
    public void responsesAreTypedAndPostSendsAForm() {
        Recorder object = new Recorder(), array = new Recorder(), text = new Recorder(), form = new Recorder();
        // The token value carries "=" signs, which must be percent-encoded so the server does not
        // read them as separators.
        ApiRequest.get("version?os=android&token=YQ==").send(object);
        ApiRequest.get("uv_weekly?county=臺北市&township=松山區").send(array);
        // The image response is neither a JSON object nor an array, so the result holds a String.
        ApiRequest.get("town.png").send(text); // an image: neither JSON, so a string
        ApiRequest.post("get_multicity_temperature").addParam("cities", "[\"臺北市松山區\"]").send(form);
        // All four are sent before any waiting, and one summed condition covers whichever order
        // they finish in.
        assertTrue(TestSupport.idleUntil(() -> object.calls + array.calls + text.calls + form.calls == 4));

        assertTrue(object.result.isJsonObject());
        assertEquals(46, object.result.getJsonObject().optInt("version"));
        assertTrue(array.result.isJsonArray());
        assertEquals(6, array.result.getJsonArray().length());
        assertFalse(text.result.isJsonObject() || text.result.isJsonArray());
        assertTrue(text.result.getData() instanceof String);
        // The form-encoded POST answers with a JSON array whose first element carries the
        // temperature.
        assertEquals(24, form.result.getJsonArray().optJSONObject(0).optInt("temperature"));
        assertTrue(server.requests.contains("POST /get_multicity_temperature"));
        // a value keeps its own "=" signs
        assertTrue(server.requests.toString(), server.requests.contains("GET /version?os=android&token=YQ%3D%3D"));
    }

    @Test
    public void failuresComeBackAsErrorCodes() throws Exception {
        // The stub answers this path with 500.
        server.failing.add("version");
        Recorder status = new Recorder();
        ApiRequest.get("version").send(status);
        assertTrue(TestSupport.idleUntil(() -> status.calls == 1));
        // An HTTP error status maps to code -204, with the status line as the message.
        assertEquals(-204, status.code);
        assertEquals("500 Internal Server Error", status.message);

        // a status with no body at all still reports its status line
        HttpServer bare = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bare.start();
        // setProperty returns the previous value, which is restored right after so later requests
        // reach the stub again.
        String stub = System.setProperty("app.http.server", "http://localhost:" + bare.getAddress().getPort());
        Recorder empty = new Recorder();
        ApiRequest.get("version").send(empty);
        assertTrue(TestSupport.idleUntil(() -> empty.calls == 1));
        System.setProperty("app.http.server", stub);
        bare.stop(0);
        assertEquals("404 Not Found", empty.message);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With no active network the request fails before anything is sent, and the callback runs
        // synchronously, so no idling is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        Recorder offline = new Recorder();
        ApiRequest.get("version").send(offline);
        assertEquals(-3, offline.code);

        // Clearing the cached manager makes the layer report -2 instead.
        ReflectionHelpers.setStaticField(HttpUtil.class, "connectivityManager", null);
        Recorder uninitialised = new Recorder();
        ApiRequest.get("version").send(uninitialised);
        assertEquals(-2, uninitialised.code);
        // Only the first request reached the stub: the 404 came from the bare server, and the last
        // two never left the device.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void retryInTheErrorDialogSendsTheRequestOnceMore() {
        server.failing.add("uv_weekly");
        Recorder recorder = new Recorder();
        recorder.activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ApiRequest.get("uv_weekly?county=臺北市&township=松山區").send(recorder);
        assertTrue(TestSupport.idleUntil(() -> recorder.calls == 1));
        // Waits for the dialog titled 錯誤 that the recorder's failure opened.
        AlertDialog dialog = TestSupport.dialog("錯誤");

        server.failing.clear();
        // The failing set is cleared before the retry so the repeated request succeeds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> recorder.calls == 2));
        assertTrue(recorder.result.isJsonArray());
        // the retry keeps the screen open
        assertFalse(recorder.activity.isFinishing());
        // (a late request of an earlier test may reach the server too)
        List<String> sent = new ArrayList<>(server.requests);
        // Keeps only uv_weekly requests, since a late request from another test can share the
        // server.
        sent.removeIf(r -> !r.contains("uv_weekly"));
        assertEquals(server.requests.toString(), 2, sent.size());
        // the retry goes to the very same address, its query not encoded a second time
        assertEquals(sent.get(0), sent.get(1));
    }
}
