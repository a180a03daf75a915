/*
 * Checks that NotificationPlayerIdHandler files a push player id on the server under the session
 * stored in preferences. Each test logs in over the API: it requests a pin, reads that pin back
 * from Host.server, logs in and stores the session id. The second test first stores an unknown
 * session, so registration fails and is reported to the Crashlytics log. After a real login, the
 * same handler instance must still register.
 */
package wash.rocket.xor.rocketwash.util.notification.token;

import kotlinx.coroutines.Deferred;
import me.rocketwash.client.data.api.RocketWashApi;
import me.rocketwash.client.data.dto.LoginResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.di.ComponentProvider;

@RunWith(RobolectricTestRunner.class)
public class NotificationPlayerIdHandlerTest {

    @Test
    public void aPlayerIdWithAStoredSessionReachesTheServer() throws Exception {
        Host.boot();
        ComponentProvider.AppComponent app = ComponentProvider.INSTANCE.getAppComponent();
        RocketWashApi api = app.getApi();
        String phone = "+79006000001";
        Deferred<?> pin = api.requestPinCode(phone);
        // The API calls return Deferred values, so the test waits for completion before reading
        // results.
        Host.waitFor(pin::isCompleted);
        // No SMS is delivered, so the pin the server generated for this phone is read directly
        // from it.
        Deferred<LoginResponse> login = api.login(phone, Host.server.lastPinCode(phone));
        Host.waitFor(login::isCompleted);
        String session = login.getCompleted().getSession_id();
        // The handler is given only the player id, and the test expects the id to be filed under
        // this stored session.
        app.getPreferences().setSessionID(session);

        new NotificationPlayerIdHandler().registerPlayerIdOnServer("player-9006000001");
        // Registration completes asynchronously, so the test polls the server until the id appears
        // under the session.
        Host.waitFor(() -> "player-9006000001".equals(Host.server.playerIdOf(session)));
    }

    @Test
    public void aFailedRegistrationLeavesTheHandlerRegisteringLater() throws Exception {
        Host.boot();
        ComponentProvider.AppComponent app = ComponentProvider.INSTANCE.getAppComponent();
        // A session id the server never issued, so the registration below is rejected.
        app.getPreferences().setSessionID("no-such-session");
        NotificationPlayerIdHandler handler = new NotificationPlayerIdHandler();
        handler.registerPlayerIdOnServer("player-9006000002");
        // The Crashlytics stub logs exceptions under this tag, and Robolectric's ShadowLog
        // collects them, so a non-empty log shows that the failure was reported.
        Host.waitFor(() -> !ShadowLog.getLogsForTag("Crashlytics").isEmpty());

        // A different phone from the first test, so the server creates a separate user.
        String phone = "+79006000002";
        Host.waitFor(app.getApi().requestPinCode(phone)::isCompleted);
        Deferred<LoginResponse> login = app.getApi().login(phone, Host.server.lastPinCode(phone));
        Host.waitFor(login::isCompleted);
        String session = login.getCompleted().getSession_id();
        app.getPreferences().setSessionID(session);
        // The same handler instance is reused to show that the earlier failure does not stop a
        // later registration.
        handler.registerPlayerIdOnServer("player-9006000002");
        Host.waitFor(() -> "player-9006000002".equals(Host.server.playerIdOf(session)));
    }
}
