/*
 * Drives the welcome flow through screen results. The first test prepares a user with a car
 * directly through the API, then signs in from the welcome screen with the code the server logged.
 * Each finished screen's result is handed back by hand to the screen that started it, ending with
 * the main screen started. The second test taps each clickable span of the terms line and checks
 * the text the information screen shows for it.
 */
package wash.rocket.xor.rocketwash.ui.login;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.*;
import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.RocketWashClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository;
import wash.rocket.xor.rocketwash.ui.login.sign_in.*;
import wash.rocket.xor.rocketwash.ui.main.MainActivity;
import wash.rocket.xor.rocketwash.ui.main.menu.information.InformationActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void signInWithTheLoggedPinStoresTheUserAndOpensMain() throws Exception {
        Context context = Host.boot();
        String phone = "+79002000001";
        var api = RocketWashClient.INSTANCE.getApi(); // a user who already has a car
        Screens.await(api.requestPinCode(phone));
        // This login's session serves only to add the car; the screens sign in again below.
        String session = Screens.await(api.login(phone, Host.server.lastPinCode(phone))).getSession_id();
        Screens.await(api.addCar(session, 1, 101L, null));

        var welcome = buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.nextButton).performClick();
        var toSignIn = shadowOf(welcome).getNextStartedActivityForResult();
        var signIn = buildActivity(SignInActivity.class, toSignIn.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.countryCodeEditText)).setText("+7");
        ((EditText) signIn.findViewById(R.id.phoneEditText)).setText("900 200-00-01");
        // The spaced, dashed input must end up as the plain +7 number in the stored user.
        signIn.findViewById(R.id.nextButton).performClick();
        var toPin = shadowOf(signIn).getNextStartedActivityForResult();
        var pin = Screens.enterPin(toPin.intent, true);
        // The looper runs until the pin screen finishes on its own after the login answer.
        Host.waitFor(pin::isFinishing);

        assertEquals(RESULT_OK, shadowOf(pin).getResultCode());
        var user = new SessionRepository(context).getUser();
        // The car added through the API before sign-in must be in the stored user afterwards.
        assertEquals(phone + " Camry", user.getPhone() + " " + user.getVehicle().getModel().getName());
        assertNotNull(new SessionRepository(context).getSessionId());
        // Robolectric does not pass results between separately built activities, so each result is
        // handed back, innermost screen first.
        shadowOf(signIn).receiveResult(toPin.intent, RESULT_OK, null);
        assertTrue(signIn.isFinishing());
        shadowOf(welcome).receiveResult(toSignIn.intent, shadowOf(signIn).getResultCode(), null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachTermsLinkOpensItsText() throws Exception {
        Host.boot();
        var welcome = buildActivity(WelcomeActivity.class).setup().get();
        TextView terms = welcome.findViewById(R.id.textViewLoginTerms);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two links are expected: the license and the policy.
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            String label = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            link.onClick(terms);
            var info = buildActivity(InformationActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
            // Any link whose text is not the license label is taken as the policy link.
            int expected = label.equals(welcome.getString(R.string.login_label_license))
                    ? R.string.license_text : R.string.policy_text;
            assertEquals(welcome.getString(expected),
                    ((TextView) info.findViewById(R.id.informationTextView)).getText().toString());
        }
    }
}
