/*
 * Checks the demo path from the welcome screen: picking a brand and a model, ticking both consent
 * boxes, and landing on the main screen with a temporary user that holds the picked car.
 */
package wash.rocket.xor.rocketwash.ui.login.try_demo;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import me.rocketsoft.rocketwash.individual.base.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository;
import wash.rocket.xor.rocketwash.ui.login.*;
import wash.rocket.xor.rocketwash.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TryDemoActivityTest {

    @Test
    public void theDemoOpensMainWithATemporaryUserAndThePickedCar() throws Exception {
        var session = new SessionRepository(Host.boot());
        var welcome = buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.tryDemoButton).performClick();
        var demo = buildActivity(TryDemoActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();

        demo.findViewById(R.id.brandEditText).performClick();
        Screens.pick(demo, "Lada");
        demo.findViewById(R.id.modelEditText).performClick();
        Screens.pick(demo, "Granta");
        demo.findViewById(R.id.useDataCheckBox).performClick();
        // With only one of the two boxes ticked, done must stay disabled.
        assertFalse(demo.findViewById(R.id.doneButton).isEnabled());
        demo.findViewById(R.id.usagePolicyCheckBox).performClick();
        demo.findViewById(R.id.doneButton).performClick();
        // The test waits on the looper until a start is queued after done.
        Host.waitFor(() -> shadowOf(demo).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
        // The stored user is flagged temporary, yet it carries the brand and model picked in the
        // dialogs.
        assertTrue(session.getUser().isTemporary());
        assertEquals("Lada", session.getUser().getVehicle().getBrand().getName());
        assertEquals("Granta", session.getUser().getVehicle().getModel().getName());
    }
}
