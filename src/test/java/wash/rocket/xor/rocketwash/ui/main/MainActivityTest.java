/*
 * Tests the main screen's washes and profile tabs against the server that Host.boot starts. signIn
 * requests a pin through the API, logs in through LoginInteractor with the app component's
 * SessionRepository, and returns the stored session. rows reads a list's attached rows by their
 * text1 views, and tap waits for a named row and then clicks it. idle runs pending main-looper
 * tasks so that fragment changes have happened before the assertions.
 */
package wash.rocket.xor.rocketwash.ui.main;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Deferred;
import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.RocketWashClient;
import me.rocketwash.client.data.api.RocketWashApi;
import me.rocketwash.client.data.dto.Profile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.business.interactors.login.LoginInteractor;
import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository;
import wash.rocket.xor.rocketwash.di.ComponentProvider;
import wash.rocket.xor.rocketwash.ui.login.sign_in.add_car.AddCarActivity;
import wash.rocket.xor.rocketwash.ui.main.washes.details.WashServiceInfoApcFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Signs in as a user does: a pin by SMS (read from the server), then LoginInteractor. */
    public static String signIn(String number) throws Exception {
        RocketWashApi api = RocketWashClient.INSTANCE.getApi();
        Deferred<?> pin = api.requestPinCode("+7" + number);
        // lastPinCode can only return a code once the request has been answered, so the call is
        // awaited first.
        Host.waitFor(pin::isCompleted);
        SessionRepository repo = ComponentProvider.INSTANCE.getAppComponent().getSessionRepository();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) ->
                new LoginInteractor(api, repo).login("+7", number, Host.server.lastPinCode("+7" + number), c));
        return repo.getSessionId();
    }

    public static String toast() {
        // Expects the latest toast to carry its own view, with a text view under the id text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Only attached children are read, so rows outside the laid-out area are not in the result.
     */
    static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return names;
    }

    static void tap(RecyclerView list, String name) throws Exception {
        Host.waitFor(() -> rows(list).contains(name));
        // The index is looked up again after the wait, because it counts attached children only.
        list.getChildAt(rows(list).indexOf(name)).performClick();
        idle();
    }

    static MainActivity main(boolean profile) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() has already resumed the activity when the profile tab is tapped.
        if (profile) a.findViewById(R.id.profileTab).performClick();
        idle();
        return a;
    }

    @Test
    public void washesNearestFirstOpenOneAndBack() throws Exception {
        Context app = Host.boot();
        // The location permission, an enabled GPS provider and a last known fix let the list sort
        // washes by distance from that point.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(GPS_PROVIDER);
        here.setLatitude(55.70);
        here.setLongitude(37.58);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(GPS_PROVIDER, true);
        lm.setLastKnownLocation(GPS_PROVIDER, here);

        MainActivity a = main(false);
        // The list is the view of the child fragment inside the current tab's fragment; both are
        // held in a container with the id contentContainer.
        RecyclerView list = (RecyclerView) a.getSupportFragmentManager().findFragmentById(R.id.contentContainer)
                .getChildFragmentManager().findFragmentById(R.id.contentContainer).getView();
        List<String> nearestFirst = Arrays.asList("RocketWash Leninsky", "RocketWash Tverskaya", "Clean Car Mitino");
        // The expected order is nearest first, measured from the fix set above.
        Host.waitFor(() -> rows(list).equals(nearestFirst));

        tap(list, "RocketWash Tverskaya");
        assertEquals("RocketWash Tverskaya", a.getTitle().toString());
        a.onBackPressed();
        idle();
        // Back returns to the list with the title, visibility and order it had before a wash was
        // opened.
        assertEquals("Washes", a.getTitle().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(nearestFirst, rows(list));
    }

    @Test
    public void recreationKeepsTheOpenWashOfTheRestoredTab() throws Exception {
        Host.boot();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = (RecyclerView) c.get().getSupportFragmentManager().findFragmentById(R.id.contentContainer)
                .getChildFragmentManager().findFragmentById(R.id.contentContainer).getView();
        tap(list, "RocketWash Tverskaya");
        // recreate() saves and restores the activity, and the wash opened in the tab must come
        // back as the tab's child fragment.
        c.recreate();
        idle();
        Fragment tab = c.get().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.contentContainer) instanceof WashServiceInfoApcFragment);
    }

    @Test
    public void profileTabWarnsWithoutUserAndShowsTheUser() throws Exception {
        Host.boot();
        MainActivity a = main(true);
        // Without a signed-in user, the profile tab must show a warning toast and add no profile
        // views.
        assertEquals("Sign in first", toast());
        assertEquals(null, a.findViewById(R.id.phoneTextView));

        // The sign-in happens while the screen is open, and the next tap on the tab must then show
        // this user's phone.
        signIn("9003000002");
        a.findViewById(R.id.profileTab).performClick();
        idle();
        assertEquals("Profile", a.getTitle().toString());
        assertEquals("+79003000002", ((TextView) a.findViewById(R.id.phoneTextView)).getText().toString());
    }

    @Test
    public void carAddedInProfileIsOnServerAndListed() throws Exception {
        Host.boot();
        String session = signIn("9003000003");
        MainActivity a = main(true);
        a.findViewById(R.id.addCarButton).performClick();
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        AddCarActivity add = Robolectric.buildActivity(AddCarActivity.class, intent).setup().get();
        add.findViewById(R.id.brandEditText).performClick();
        idle();
        // The brand and model pickers are dialogs here, so their rows are read from the latest
        // dialog's list.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), "Toyota");
        add.findViewById(R.id.modelEditText).performClick();
        idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), "Camry");
        ((TextView) add.findViewById(R.id.carNumberEditText)).setText("A123BC");
        add.findViewById(R.id.doneButton).performClick();
        Host.waitFor(add::isFinishing);

        // After the result is handed back, the profile's car line must show the brand, model and
        // plate.
        shadowOf(a).receiveResult(intent, shadowOf(add).getResultCode(), null);
        idle();
        assertEquals("Toyota Camry (A123BC)", ((TextView) a.findViewById(R.id.carsTextView)).getText().toString());
        // A separate profile call checks that the car was saved on the server and not only shown
        // on screen.
        Deferred<Profile> profile = RocketWashClient.INSTANCE.getApi().getProfile(session);
        Host.waitFor(profile::isCompleted);
        assertEquals("Camry", profile.getCompleted().getCars_attributes().get(0).getCarModel().getName());
    }
}
