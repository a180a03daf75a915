/*
 * Checks that the pin request countdown belongs to the phone number rather than to one screen. A
 * screen requests a pin and is then destroyed. A new screen for the same number must still hide
 * the request button and count down. Another number must see the button at once, and once the time
 * has run out the first number may request again.
 */
package wash.rocket.xor.rocketwash.business.interactors.login;

import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import java.time.Duration;
import me.rocketsoft.rocketwash.individual.base.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.ui.login.sign_in.SignInFinishActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginInteractorTest {

    private static ActivityController<SignInFinishActivity> pinScreen(String phone) {
        return Robolectric.buildActivity(SignInFinishActivity.class, SignInFinishActivity.Companion
                .getIntentResult(RuntimeEnvironment.getApplication(), "+7", phone)).setup();
    }

    private static int requestButton(String phone) {
        return pinScreen(phone).get().findViewById(R.id.getPinCodeButton).getVisibility();
    }

    @Test
    public void countdownOutlivesThePinScreenForItsNumberOnly() throws Exception {
        Host.boot();
        var first = pinScreen("9001000011");
        first.get().findViewById(R.id.getPinCodeButton).performClick();
        // The button hides only after the server answers the request, so the main looper runs
        // until then.
        Host.waitFor(() -> first.get().findViewById(R.id.getPinCodeButton).getVisibility() == GONE);
        first.pause().stop().destroy();

        var again = pinScreen("9001000011").get();
        assertEquals(GONE, again.findViewById(R.id.getPinCodeButton).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView countdown = again.findViewById(R.id.timeToPinCodeTextView);
        // Expecting 57 after three seconds of looper time implies a count that starts at 60.
        assertEquals(again.getString(R.string.sign_in_finish_time_to_pin_code, 57), countdown.getText().toString());

        assertEquals(VISIBLE, requestButton("9001000012"));
        // Sixty more seconds exceed the 57 that are left, so the first number's button must be
        // back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(VISIBLE, requestButton("9001000011"));
    }
}
