/*
 * Checks that the login session survives forgetting cookies, rebuilding the REST model and
 * replacing the default cookie handler. A ranking request serves as the probe: it is expected to
 * give 401 without a session and 200 with one. Each request is awaited by polling an
 * AtomicInteger, which statusInto fills and the test resets to 0 before each call.
 */
package com.solrodor.model.rest;

import com.solrodor.AppTestCase;
import com.solrodor.model.ModelManager;
import com.solrodor.model.User;

import org.junit.Test;

import java.net.CookieHandler;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;

public class PersistentCookieStoreTest extends AppTestCase {

    @Test
    public void sessionCookieOutlivesTheCookieStore() throws Exception {
        // Seeds one event and one user in it; the login below uses that user's credentials.
        backend.addEvent("Walk", "WALK", 0, null);
        backend.addUser("ann@example.com", "secret", "Ann", null, "WALK");
        User user = new User();
        user.setEmail("ann@example.com");
        user.setPassword("secret");
        AtomicInteger status = new AtomicInteger();
        ModelManager.getInstance(app).getRest().getRestSession().login(new LoginRequest(user), statusInto(status));
        waitFor(() -> status.get() != 0);
        assertEquals(200, status.get());

        // logout forgets the session, and the next session is kept by the manager the app now holds
        ModelManager.getInstance(app).getRest().forgetCookies();
        status.set(0);
        ModelManager.getInstance(app).getRest().getRestRanking().get(statusInto(status));
        waitFor(() -> status.get() != 0);
        assertEquals(401, status.get());
        status.set(0);
        ModelManager.getInstance(app).getRest().getRestSession().login(new LoginRequest(user), statusInto(status));
        waitFor(() -> status.get() != 0);
        // Refreshing after the second login checks that the new session is still sent by the
        // rebuilt REST model.
        ModelManager.getInstance(app).refreshRestModel();
        status.set(0);
        ModelManager.getInstance(app).getRest().getRestRanking().get(statusInto(status));
        waitFor(() -> status.get() != 0);
        assertEquals(200, status.get());

        // as after a restart: a new cookie manager over a new store
        CookieHandler.setDefault(null);
        ModelManager.getInstance(app).refreshRestModel();
        status.set(0);
        ModelManager.getInstance(app).getRest().getRestRanking().get(statusInto(status));
        waitFor(() -> status.get() != 0);
        assertEquals(200, status.get());
    }

    private static <T> Callback<T> statusInto(AtomicInteger status) {
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                status.set(response.getStatus());
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure without a response, such as a connection error, stores -1, so waitFor
                // still ends while 0 stays the mark for a pending request.
                status.set(error.getResponse() == null ? -1 : error.getResponse().getStatus());
            }
        };
    }
}
