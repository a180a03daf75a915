/*
 * Checks that a wrong pin keeps the sign-in screen open, shows the server's error in the app's own
 * toast layout, and starts no next screen.
 */
package wash.rocket.xor.rocketwash.ui.login.sign_in;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getLatestToast;

import android.widget.TextView;
import me.rocketsoft.rocketwash.individual.base.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.ui.login.Screens;

@RunWith(RobolectricTestRunner.class)
public class SignInFinishActivityTest {

    @Test
    public void aWrongPinShowsTheServersMessageAndStays() throws Exception {
        // Screens.enterPin with false enters a code that differs from the one the server issued.
        var pin = Screens.enterPin(
                SignInFinishActivity.Companion.getIntentResult(Host.boot(), "+7", "9002000002"), false);
        // the error toast has a view of its own (toast_error)
        Host.waitFor(() -> getLatestToast() != null && getLatestToast().getView() != null);

        TextView message = getLatestToast().getView().findViewById(R.id.text);
        assertEquals("Wrong pin code", message.getText().toString());
        // Staying means the screen neither finishes nor starts another activity.
        assertFalse(pin.isFinishing());
        assertNull(shadowOf(pin).getNextStartedActivity());
    }
}
