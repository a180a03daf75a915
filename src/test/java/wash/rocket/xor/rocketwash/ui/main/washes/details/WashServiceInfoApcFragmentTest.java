/*
 * Drives the wash details fragment through the real app path. openWash signs in, or creates a demo
 * account, then opens MainActivity, taps the first wash and waits for its services to load. times
 * and day reach into the reservation-times child fragment and its days pager. offered asks the api
 * whether a start time is still free, independently of the UI, and confirm accepts the booking
 * dialog. Tests cover prices, service and car selection, booking by time tap or call button, the
 * demo user's sign-in block, the sign-in result, and the map and share intents. The public helpers
 * are also used by ReservationTimesFragmentTest.
 */
package wash.rocket.xor.rocketwash.ui.main.washes.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Deferred;
import me.rocketsoft.rocketwash.individual.base.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.business.interactors.add_car.AddCarInteractor;
import wash.rocket.xor.rocketwash.business.interactors.login.LoginInteractor;
import wash.rocket.xor.rocketwash.di.ComponentProvider;
import wash.rocket.xor.rocketwash.model.TimePeriods;
import wash.rocket.xor.rocketwash.model.Vehicle;
import wash.rocket.xor.rocketwash.ui.login.try_demo.TryDemoActivity;
import wash.rocket.xor.rocketwash.ui.main.MainActivity;
import wash.rocket.xor.rocketwash.ui.main.MainActivityTest;
import wash.rocket.xor.rocketwash.ui.main.washes.details.times.CachingFragmentStatePagerAdapter;
import wash.rocket.xor.rocketwash.ui.main.washes.details.times.ReservationTimesFragment;
import wash.rocket.xor.rocketwash.util.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class WashServiceInfoApcFragmentTest {

    /** Signs in +7 phone with two cars (a demo user for null), then MainActivity, washes tab, wash 1's row. */
    public static WashServiceInfoApcFragment openWash(String phone) throws Exception {
        // Booting here means every test that calls openWash starts from a fresh Host without
        // calling boot itself.
        Host.boot();
        ComponentProvider.AppComponent app = ComponentProvider.INSTANCE.getAppComponent();
        if (phone == null) {
            TryDemoActivity demo = Robolectric.buildActivity(TryDemoActivity.class).setup().get();
            demo.setBrand(new Vehicle.Brand(1, "Toyota"));
            demo.setModel(new Vehicle.Model(101, "Camry"));
            // For the demo path, brand and model are set on the activity before createDemoAccount
            // is called with the activity itself.
            demo.interactor.createDemoAccount(demo);
        } else {
            Deferred<?> pin = app.getApi().requestPinCode("+7" + phone);
            // The pin request must have completed so that lastPinCode below finds the pin.
            Host.waitFor(pin::isCompleted);
            LoginInteractor login = new LoginInteractor(app.getApi(), app.getSessionRepository());
            AddCarInteractor cars = new AddCarInteractor(app.getApi(), app.getSessionRepository());
            // Sign-in runs before both addCar calls. The first car added is the one the screen
            // checks initially, and the second car has an empty plate.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (s, c) -> login.login("+7", phone, Host.server.lastPinCode("+7" + phone), c));
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> cars.addCar(1, 101, "A001AA", c));
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> cars.addCar(2, 201, "", c));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment washes = activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        // The first child fragment's root view is taken to be the washes RecyclerView, so the cast
        // fails if that layout changes.
        RecyclerView list = (RecyclerView) washes.getChildFragmentManager().getFragments().get(0).requireView();
        // The first row's holder exists only after the washes list has loaded and been laid out.
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping a wash swaps the details fragment into the washes fragment's own child
        // container, so the test waits until that swap has happened.
        Host.waitFor(() -> washes.getChildFragmentManager().findFragmentById(R.id.contentContainer) instanceof WashServiceInfoApcFragment);
        WashServiceInfoApcFragment f = (WashServiceInfoApcFragment) washes.getChildFragmentManager().findFragmentById(R.id.contentContainer);
        ViewGroup table = f.requireView().findViewById(R.id.tableServicesContent);
        // A non-empty services table marks the point where the wash's services have loaded.
        Host.waitFor(() -> table.getChildCount() > 0);
        return f;
    }

    static ReservationTimesFragment times(WashServiceInfoApcFragment f) {
        return (ReservationTimesFragment) f.getChildFragmentManager().findFragmentById(R.id.container_times);
    }

    /** Moves the days pager `days` pages on with its next button; the free-time buttons of that day. */
    public static ViewGroup day(WashServiceInfoApcFragment f, int days) throws Exception {
        // Each next press moves one page, so after `days` presses the pager shows page `days`,
        // counting today as page 0.
        for (int i = 0; i < days; i++) times(f).requireView().findViewById(R.id.buttonNext).performClick();
        ViewPager pager = times(f).requireView().findViewById(R.id.viewPager);
        // Looks the page up by its position in the adapter's registered fragments, the same index
        // the presses reached.
        ViewGroup grid = ((CachingFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragments().get(days)
                .requireView().findViewById(R.id.timesGrid);
        // A page's grid fills only after its free times load.
        Host.waitFor(() -> grid.getChildCount() > 0);
        return grid;
    }

    /** Whether the server still offers this local start time ("yyyy-MM-ddTHH:mm:ss") at wash 1 for 30 minutes. */
    public static boolean offered(String time) throws Exception {
        // The first ten characters of "yyyy-MM-ddTHH:mm:ss" are the date, which is what the api is
        // asked for. The full string is then matched against each period's start time.
        Deferred<List<TimePeriods>> free = ComponentProvider.INSTANCE.getAppComponent().getApi()
                .getFreeTimes(1, null, time.substring(0, 10), 30, null);
        Host.waitFor(free::isCompleted);
        return free.getCompleted().stream().anyMatch(t -> t.getTime_from_no_time_zone().equals(time));
    }

    private static void confirm() {
        // Clicks accept on the most recently shown dialog, which must be the booking confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAcceptReservation).performClick();
    }

    public static String text(View root, int id) {
        // Throws if the view is missing or is not a TextView, so a wrong id fails loudly rather
        // than reading empty.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsWashDiscountCarsAndDefaultServiceAndReloadsOnCarSwitch() throws Exception {
        WashServiceInfoApcFragment f = openWash("9004000001");
        View v = f.requireView();
        assertEquals("Tverskaya st. 12, Moscow", text(v, R.id.text_view_organization));
        assertEquals("My discount: 10%", text(v, R.id.my_discount_text_view));
        assertEquals("My bonuses: 150", text(v, R.id.my_bonuses_text_view));
        RadioGroup cars = v.findViewById(R.id.radioGroupCars);
        assertEquals(2, cars.getChildCount());
        assertEquals("Toyota Camry (A001AA)", ((RadioButton) cars.getChildAt(0)).getText().toString());
        // With an empty plate, the label has no parenthesised part, unlike the first car's label.
        assertEquals("Volkswagen Polo", ((RadioButton) cars.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) cars.getChildAt(0)).isChecked());
        ViewGroup table = v.findViewById(R.id.tableServicesContent);
        assertEquals(1, table.getChildCount());
        assertEquals("Body wash", text(table, R.id.checkBox));
        assertEquals("500.00", text(table, R.id.sum));
        assertEquals("500.00", text(v, R.id.txtPrice));
        assertEquals("Duration: 30 min", text(v, R.id.txtDuration));
        // Unticking the only default service drops the total to 0.00.
        table.findViewById(R.id.checkBox).performClick();
        assertEquals("0.00", text(v, R.id.txtPrice));
        // Switching car reloads the services. The default service comes back ticked at 500.00, and
        // the stored user's vehicle becomes the second car.
        cars.getChildAt(1).performClick();
        Host.waitFor(() -> text(v, R.id.txtPrice).equals("500.00"));
        assertTrue(((CheckBox) table.findViewById(R.id.checkBox)).isChecked());
        assertEquals("Polo", ComponentProvider.INSTANCE.getAppComponent().getPreferences().getUser().getVehicle().getModel().getName());
    }

    @Test
    public void servicesScreenExpandsGroupsShowsInfoAndReturnsTicks() throws Exception {
        WashServiceInfoApcFragment f = openWash("9004000002");
        // The services screen replaces this fragment in the parent's container, and done brings it
        // back.
        f.requireView().findViewById(R.id.imgChoiseServices).performClick();
        Host.waitFor(() -> f.getParentFragmentManager().findFragmentById(R.id.contentContainer) != f);
        Fragment screen = f.getParentFragmentManager().findFragmentById(R.id.contentContainer);
        RecyclerView list = screen.requireView().findViewById(R.id.recyclerView);
        // Three rows are the collapsed category headers. Expanding the first adds its two
        // services, giving 5 rows.
        Host.waitFor(() -> list.getChildCount() == 3);
        assertEquals("Washing", text(list.getChildAt(0), R.id.titleCategory));
        assertEquals("Extras", text(list.getChildAt(2), R.id.titleCategory));
        list.getChildAt(0).performClick();
        Host.waitFor(() -> list.getChildCount() == 5);
        // Row 1 is already ticked because it is the service chosen on the wash screen.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.check)).isChecked());
        assertEquals("Complex wash", text(list.getChildAt(2), R.id.txtTitle));
        list.getChildAt(2).findViewById(R.id.buttonInfoServices).performClick();
        assertEquals("Body and interior", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.textViewInfoServices));
        // Ticks Complex wash. Back on the wash screen, 1400.00 minus Body wash's 500.00 leaves
        // 900.00 for it, and 1 h 30 min minus 30 min leaves 60 minutes.
        list.getChildAt(2).performClick();
        screen.requireView().findViewById(R.id.buttonDone).performClick();
        Host.waitFor(() -> f.getParentFragmentManager().findFragmentById(R.id.contentContainer) == f);
        View v = f.requireView();
        ViewGroup table = v.findViewById(R.id.tableServicesContent);
        assertEquals(2, table.getChildCount());
        assertEquals("Complex wash", text(table.getChildAt(1), R.id.checkBox));
        assertEquals("1400.00", text(v, R.id.txtPrice));
        assertEquals("Duration: 1 h 30 min", text(v, R.id.txtDuration));
    }

    @Test
    public void tappedTimeOfAFutureDayIsBookedOnServer() throws Exception {
        WashServiceInfoApcFragment f = openWash("9004000003");
        // Captured before booking, so the check at the end can tell when the wash list is shown
        // again.
        View list = f.requireParentFragment().getChildFragmentManager().getFragments().get(0).requireView();
        TextView first = (TextView) day(f, 4).getChildAt(0);
        // Joins that day's date, the slot's "HH:mm" label and ":00" into the format that offered
        // expects.
        String time = new SimpleDateFormat("yyyy-MM-dd'T'", Locale.US)
                .format(TimeUtils.getDayForPosition(4).getTime()) + first.getText() + ":00";
        // The time must be free before the tap and taken after booking; this proves the booking
        // reached the server.
        assertTrue(offered(time));
        first.performClick();
        confirm();
        Host.waitFor(() -> "The wash is booked".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(offered(time));
        // the screen closes itself: the list of washes shows again
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE);
    }

    @Test
    public void callButtonBooksTheEarliestFreeTime() throws Exception {
        WashServiceInfoApcFragment f = openWash("9004000004");
        // The call button books this first free time, so the test waits until it is known and
        // reads it.
        Host.waitFor(() -> times(f).getFirstTime() != null);
        String earliest = times(f).getFirstTime();
        f.requireView().findViewById(R.id.buttonCall).performClick();
        confirm();
        Host.waitFor(() -> "The wash is booked".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(offered(earliest));
    }

    @Test
    public void bookingWithNoServiceCheckedWarns() throws Exception {
        WashServiceInfoApcFragment f = openWash("9004000005");
        Host.waitFor(() -> times(f).getFirstTime() != null);
        // Unticks the only default service so the booking has no services.
        f.requireView().findViewById(R.id.checkBox).performClick();
        f.requireView().findViewById(R.id.buttonCall).performClick();
        confirm();
        assertEquals("Choose at least one service", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoUserSeesSignInBlockAndCannotBook() throws Exception {
        WashServiceInfoApcFragment f = openWash(null);
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.include_unauthorize).getVisibility());
        assertEquals(View.GONE, f.requireView().findViewById(R.id.include_authorize).getVisibility());
        day(f, 5).getChildAt(0).performClick();
        confirm();
        Host.waitFor(() -> true);
        // After confirming, no toast at all may appear: neither the booked message nor a warning.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingInFromTheWashScreenShowsTheAuthorizedBlock() throws Exception {
        WashServiceInfoApcFragment f = openWash(null);
        f.requireView().findViewById(R.id.authorizedButton).performClick();
        // Keeps the intent started for a result, so the result below is routed back to the
        // matching request.
        Intent signIn = shadowOf(f.requireActivity()).getNextStartedActivityForResult().intent;
        // Signs in outside the UI and then answers RESULT_OK with no data, as if the sign-in
        // screen had finished.
        MainActivityTest.signIn("9004000007");
        shadowOf(f.requireActivity()).receiveResult(signIn, Activity.RESULT_OK, null);
        Host.waitFor(() -> true);
        assertEquals(View.GONE, f.requireView().findViewById(R.id.include_unauthorize).getVisibility());
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.include_authorize).getVisibility());
    }

    @Test
    public void mapButtonShowsTheWashLocation() throws Exception {
        WashServiceInfoApcFragment f = openWash("9004000008");
        f.requireView().findViewById(R.id.buttonMapsPoint).performClick();
        // The geo URI repeats the coordinates in q and adds the address as a label,
        // percent-encoded: a space as %20 and a comma as %2C.
        assertEquals("geo:55.7652,37.605?q=55.7652,37.605(Tverskaya%20st.%2012%2C%20Moscow)",
                shadowOf(f.requireActivity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsWashAndServices() throws Exception {
        WashServiceInfoApcFragment f = openWash("9004000006");
        f.requireView().findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(f.requireActivity()).getNextStartedActivity();
        // Share opens a chooser, and the ACTION_SEND intent is carried in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is the wash name, its address, and then each ticked service with its price, one
        // per line.
        assertEquals("RocketWash Tverskaya\nTverskaya st. 12, Moscow\nBody wash: 500.00", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
