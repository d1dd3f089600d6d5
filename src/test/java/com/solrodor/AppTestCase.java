package com.solrodor;

import android.app.Application;
import android.os.Looper;

import com.j256.ormlite.dao.DaoManager;
import com.solrodor.backend.BackendStandIn;
import com.solrodor.model.ModelManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric starts it (MyApp from the manifest, which seeds the bundled theme), talking to the backend
 * stand-in on loopback. Each test gets a fresh backend, database and cookie store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = BackendStandIn.start();
        // MyApp.onCreate built the REST model before the backend setting pointed at the stand-in
        ModelManager.getInstance(app).refreshRestModel();
    }

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
        ModelManager.getInstance(app).getModel().close();
        ModelManager.reset();
        DaoManager.clearCache();
        CookieHandler.setDefault(null);
    }

    /** Runs the main looper until the condition holds; REST callbacks and dialogs arrive there. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
