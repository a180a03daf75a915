/*
 * Helpers shared by the login and car tests. enterPin drives the pin screen against the server and
 * reads back the code the server issued. await blocks on a Kotlin Deferred from Java. pick waits
 * for the list in the last shown fragment, lays it out by hand so its rows exist, taps the row
 * with the wanted text, and waits until no fragment is left.
 */
package wash.rocket.xor.rocketwash.ui.login;

import android.content.Intent;
import android.view.View;
import android.widget.*;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.*;
import me.rocketsoft.rocketwash.individual.base.R;
import org.robolectric.Robolectric;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.ui.login.sign_in.SignInFinishActivity;

/** Test helpers: a blocking API call; a tap on a row of the list dialog an activity shows. */
public final class Screens {
    /** Opens the pin screen, asks for a pin, enters the one the server logged or a wrong one. */
    public static SignInFinishActivity enterPin(Intent intent, boolean right) throws InterruptedException {
        var pin = Robolectric.buildActivity(SignInFinishActivity.class, intent).setup().get();
        pin.findViewById(R.id.getPinCodeButton).performClick();
        Host.waitFor(() -> pin.findViewById(R.id.getPinCodeButton).getVisibility() == View.GONE);
        // Codes are looked up by the full number, with the country code and phone joined.
        String code = Host.server.lastPinCode(pin.countryCode + pin.phone);
        ((EditText) pin.findViewById(R.id.pinCodeView)).setText(right ? code : code.equals("0000") ? "1111" : "0000");
        // The wrong entry is 0000, or 1111 when 0000 was issued, so it always differs from the
        // right code.
        pin.findViewById(R.id.activateButton).performClick();
        return pin;
    }

    public static <T> T await(Deferred<T> call) throws InterruptedException {
        // runBlocking passes the continuation that Java needs in order to call the suspending
        // await.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, k) -> call.await(k));
    }

    public static void pick(FragmentActivity activity, String text) throws InterruptedException {
        // A one-element array lets the lambda hand the found row out, because Java lambdas cannot
        // assign outer locals.
        View[] row = new View[1];
        Host.waitFor(() -> {
            var shown = activity.getSupportFragmentManager().getFragments();
            RecyclerView list = shown.get(shown.size() - 1).requireView().findViewById(R.id.recyclerView);
            // The list is measured and laid out at 1000 by 3000 pixels so that its adapter
            // attaches rows to search.
            list.measure(1000 | View.MeasureSpec.EXACTLY, 3000 | View.MeasureSpec.EXACTLY);
            list.layout(0, 0, 1000, 3000);
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i)).getText().toString().equals(text)) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        row[0].performClick();
        // An empty fragment list means the picking dialog closed after the tap.
        Host.waitFor(() -> activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
