/*
 * Checks that SessionRepository keeps its data in the shared preferences file. A second repository
 * over the same context reads back the session and the user, including the nested car, and logout
 * removes both keys.
 */
package wash.rocket.xor.rocketwash.business.repositories.session;

import static org.junit.Assert.*;

import android.content.Context;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.model.*;
import wash.rocket.xor.rocketwash.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class SessionRepositoryTest {

    @Test
    public void userAndSessionSurviveARestartAndLogoutDropsBoth() throws Exception {
        Context context = Host.boot();
        Vehicle car = new Vehicle(5, new Vehicle.Brand(1, "Toyota"), new Vehicle.Model(101, "Camry"), null);
        SessionRepository session = new SessionRepository(context);
        session.setSessionId("session-1");
        // The car is passed both as the list entry and as the current vehicle, which the restarted
        // repository must rebuild from the stored JSON.
        session.setUser(new User(7, "Ann", "+79001000001", null, List.of(car), car));

        SessionRepository restarted = new SessionRepository(context);
        assertEquals("session-1", restarted.getSessionId());
        assertEquals("+79001000001", restarted.getUser().getPhone());
        assertEquals("Camry", restarted.getUser().getVehicle().getModel().getName());
        // Reading through Preferences shows that the user is stored under that class's user key.
        assertTrue(new Preferences(context).hasUser());

        restarted.logout();
        assertFalse(new Preferences(context).hasUser());
        assertNull(new Preferences(context).getSessionID());
        // A repository created after logout must find no user.
        assertNull(new SessionRepository(context).getUser());
    }
}
