/*
 * The setup runs before every test in the subclasses. DashboardActivityTest and LoginActivityTest
 * share these helpers, drive the real screens, and read the results from Robolectric's shadows.
 */
package ir.cydaro.partakcustomerTCI;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ir.cydaro.partakcustomerTCI.ws.rest.Pofak;
import webservice.WebServiceStub;

/**
 * Points the app at the web service stand-in and waits for its background work on the main looper.
 */
abstract class AppTest {
    /**
     * Static, so one stub lives across tests; a test that stops it sets it to null so the next
     * setup starts a fresh one.
     */
    static WebServiceStub stub;

    @Before
    public void pointAtStub() throws Exception {
        if (stub == null) {
            stub = new WebServiceStub(0);
        }
        System.setProperty("partak.webservice", stub.address());
        // Drops any token a previous test's login kept.
        Pofak.lina = "";
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks every 10 ms for up to 10 seconds, advancing the main looper so results posted by
        // background tasks get handled between checks.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static JSONObject stubData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/webservice/data.json")), "UTF-8"));
    }

    static Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so the slot keeps the one that ended the
        // wait.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    static LoginActivity login(String user, String pass) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.etUsername.setText(user);
        login.etPassword.setText(pass);
        login.btnLogin.performClick();
        return login;
    }
}
