/*
 * Follows a new user from a correct pin to the add-car screen and through its checks. Back is
 * refused, done without a brand or a model shows the matching error, and a full entry finishes
 * with OK. The car is then checked on the server's profile and in the stored user. Finally the OK
 * is handed back to the pin screen, which must also finish with OK.
 */
package wash.rocket.xor.rocketwash.ui.login.sign_in.add_car;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.content.Context;
import android.widget.EditText;
import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.RocketWashClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository;
import wash.rocket.xor.rocketwash.ui.login.Screens;
import wash.rocket.xor.rocketwash.ui.login.sign_in.SignInFinishActivity;

@RunWith(RobolectricTestRunner.class)
public class AddCarActivityTest {

    @Test
    public void aNewUserMustAddACarThatThenIsOnTheServersProfile() throws Exception {
        Context context = Host.boot();
        var pin = Screens.enterPin(SignInFinishActivity.Companion.getIntentResult(context, "+7", "9002000003"), true);
        // For a new user the pin screen starts the add-car screen for a result, so the test waits
        // until that start is queued.
        Host.waitFor(() -> shadowOf(pin).peekNextStartedActivityForResult() != null);
        var toCar = shadowOf(pin).getNextStartedActivityForResult();

        AddCarActivity car = buildActivity(AddCarActivity.class, toCar.intent).setup().get();
        // Back must not close the screen while no car has been added.
        car.onBackPressed();
        assertFalse(car.isFinishing());
        car.findViewById(R.id.doneButton).performClick();
        // The brand is checked before the model, so each tap on done shows only the first missing
        // field's error.
        assertEquals(car.getString(R.string.error_car_brand_null), getTextOfLatestToast());
        car.findViewById(R.id.brandEditText).performClick();
        Screens.pick(car, "Volkswagen");
        car.findViewById(R.id.doneButton).performClick();
        assertEquals(car.getString(R.string.error_car_model_null), getTextOfLatestToast());
        car.findViewById(R.id.modelEditText).performClick();
        Screens.pick(car, "Tiguan");
        ((EditText) car.findViewById(R.id.carNumberEditText)).setText("B777OP");
        car.findViewById(R.id.doneButton).performClick();
        Host.waitFor(car::isFinishing);

        assertEquals(RESULT_OK, shadowOf(car).getResultCode());
        var session = new SessionRepository(context);
        // The car is read back through a fresh profile call, not from the app's stored user.
        var added = Screens.await(RocketWashClient.INSTANCE.getApi().getProfile(session.getSessionId()))
                .getCars_attributes().get(0);
        assertEquals("Tiguan B777OP", added.getCarModel().getName() + " " + added.getTag());
        assertEquals("Tiguan", session.getUser().getVehicle().getModel().getName());
        // The pin screen passes the add-car OK on as its own result.
        shadowOf(pin).receiveResult(toCar.intent, RESULT_OK, null);
        assertEquals(RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(pin.isFinishing());
    }
}
