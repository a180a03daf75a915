/*
 * Runs the order history screens end to end under Robolectric against the server that Host
 * provides. Each test calls Host.boot, then signs a phone in through the pin the server recorded,
 * seeds past orders with Host.server.addPastOrder, and only then opens HistoryActivity, which
 * loads for whoever is signed in at that moment. openDetails chains on from openHistory: it taps
 * the first row and builds the OrderDetailActivity it started from a parcelled copy of the intent.
 * The rating test sends results back along the same chain by hand, then reopens the details to
 * read the updated state.
 */
package wash.rocket.xor.rocketwash.ui.main.history;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDateTime;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import me.rocketsoft.rocketwash.individual.base.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.business.interactors.login.LoginInteractor;
import wash.rocket.xor.rocketwash.di.ComponentProvider;
import wash.rocket.xor.rocketwash.ui.main.history.details.OrderDetailActivity;
import wash.rocket.xor.rocketwash.ui.main.history.details.reviews.OrderReviewsActivity;

/** Order history, details and rating, as a signed-in user with past orders on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * The api and session repository used in signIn come from this shared component, so the
     * session that login stores is the one this component holds.
     */
    private static ComponentProvider.AppComponent app() {
        return ComponentProvider.INSTANCE.getAppComponent();
    }

    /** Signs in through the pin and LoginInteractor; returns the full phone. */
    private static String signIn(String digits) throws Exception {
        String phone = "+7" + digits;
        // Waits for the pin request to complete first, so the server has a pin recorded before
        // lastPinCode reads it.
        Host.waitFor(app().getApi().requestPinCode(phone)::isCompleted);
        String pin = Host.server.lastPinCode(phone);
        LoginInteractor login = new LoginInteractor(app().getApi(), app().getSessionRepository());
        // runBlocking wraps the suspend login and passes the continuation c through, so the
        // session is set before signIn returns and before any screen is built.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> login.login("+7", digits, pin, c));
        return phone;
    }

    /** Opens the history as the menu does and waits for it to load. */
    private static HistoryActivity openHistory() throws Exception {
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class,
                HistoryActivity.Companion.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The loading container turning GONE marks the end of the first load; reading the list
        // before that would find no rows.
        Host.waitFor(() -> a.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
        return a;
    }

    /** Taps the first order and opens the details it starts, loaded. */
    private static OrderDetailActivity openDetails(HistoryActivity history) throws Exception {
        // Runs pending main-thread work, such as the list's layout, so that child 0 exists before
        // it is clicked.
        shadowOf(getMainLooper()).idle();
        ((RecyclerView) history.findViewById(R.id.servicesRecyclerView)).getChildAt(0).performClick();
        // Robolectric only records started activities, so the test builds the details screen
        // itself from the recorded intent.
        OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class,
                parcelled(shadowOf(history).getNextStartedActivity())).setup().get();
        Host.waitFor(() -> d.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return d;
    }

    /** A device hands extras to another screen as copies: so do the tests. */
    private static Intent parcelled(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinds to the start after writing; without this, createFromParcel would read from the
        // end of the written data.
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }

    /** The texts of the visible views under v, one a line. */
    private static String texts(View v) {
        // GONE and INVISIBLE subtrees add nothing, so only what a user can see ends up in the
        // text.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView, including subclasses such as EditText, is a leaf: its text plus a newline,
        // and any children are not walked.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither a TextView nor
        // a ViewGroup yields "". Children are walked depth first, in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void historyShowsEachOrderAndTheTotals() throws Exception {
        Host.boot();
        String phone = signIn("9005000001");
        // The expected text shows the summary block first, then the later of the two orders before
        // the earlier one.
        Host.server.addPastOrder(phone, 1, LocalDateTime.of(2024, 3, 5, 10, 0), 50, 1, 3);
        Host.server.addPastOrder(phone, 2, LocalDateTime.of(2024, 4, 7, 10, 0), 0, 2);
        assertEquals("Orders\n2\nPaid with bonuses\n50.0\nDiscount received\n70.0\n"
                        + "07 April 2024\nSum: 900.0\n+45.0\n05 March 2024\nSum: 700.0\n+31.5\n",
                texts(openHistory().findViewById(R.id.swipeToRefreshLayout)));
    }

    @Test
    public void userWithNoOrdersSeesTheEmptyState() throws Exception {
        Host.boot();
        signIn("9005000002");
        // With no orders, the empty-state line is the only visible text under the layout.
        assertEquals("No orders yet\n", texts(openHistory().findViewById(R.id.swipeToRefreshLayout)));
    }

    @Test
    public void pullingToRefreshReloads() throws Exception {
        Host.boot();
        String phone = signIn("9005000003");
        Host.server.addPastOrder(phone, 1, LocalDateTime.of(2024, 5, 6, 10, 0), 0, 1);
        HistoryActivity history = openHistory();
        // This order is added after the screen has loaded, so it can only appear if the refresh
        // really reloads.
        Host.server.addPastOrder(phone, 1, LocalDateTime.of(2024, 5, 8, 10, 0), 0, 1);
        SwipeRefreshLayout swipe = history.findViewById(R.id.swipeToRefreshLayout);
        // Reads the private mListener field of the androidx SwipeRefreshLayout by reflection and
        // calls it, doing what a pull gesture would do. This breaks if the library renames the
        // field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waits for the new order to show before checking the count, which must now read 2.
        Host.waitFor(() -> texts(swipe).contains("08 May 2024\n"));
        assertTrue(texts(swipe), texts(swipe).startsWith("Orders\n2\n"));
    }

    @Test
    public void anOrderOpensItsDetailsWithServicesAndPayments() throws Exception {
        Host.boot();
        Host.server.addPastOrder(signIn("9005000004"), 1, LocalDateTime.of(2024, 6, 3, 10, 0), 50, 1, 3);
        OrderDetailActivity details = openDetails(openHistory());
        assertEquals("Body wash\n500.0\nWheel wash\n200.0\n", texts(details.findViewById(R.id.servicesRecyclerView)));
        assertEquals("Bonuses\n50.0\nCash\n580.0\n", texts(details.findViewById(R.id.paymentsTypeRecyclerView)));
    }

    @Test
    public void anUnratedOrderShowsTheEvaluateRowWhichOpensTheRatingScreen() throws Exception {
        Host.boot();
        Host.server.addPastOrder(signIn("9005000005"), 1, LocalDateTime.of(2024, 7, 3, 10, 0), 0, 1);
        OrderDetailActivity details = openDetails(openHistory());
        View evaluate = details.findViewById(R.id.evaluateWorkContainer);
        assertEquals(View.VISIBLE, evaluate.getVisibility());
        evaluate.performClick();
        assertEquals(OrderReviewsActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sentStarsAndCommentAreStoredAndTheHistoryShowsTheOrderRated() throws Exception {
        Host.boot();
        // addPastOrder returns the order id, which is used below to fetch that reservation from
        // the server.
        int id = Host.server.addPastOrder(signIn("9005000006"), 2, LocalDateTime.of(2024, 8, 3, 10, 0), 0, 1);
        HistoryActivity history = openHistory();
        OrderDetailActivity details = openDetails(history);
        details.findViewById(R.id.evaluateWorkContainer).performClick();
        OrderReviewsActivity reviews = Robolectric.buildActivity(OrderReviewsActivity.class,
                parcelled(shadowOf(details).getNextStartedActivity())).setup().get();
        ((RatingBar) reviews.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) reviews.findViewById(R.id.commentEditText)).setText("Shiny");
        reviews.findViewById(R.id.sendButton).performClick();
        // The rating screen finishing is the sign that sending is done, so the server is queried
        // only after that.
        Host.waitFor(reviews::isFinishing);

        // Fetches the reservation straight over HTTP with the current session id, so the check
        // sees what the server stored and not what the screen shows.
        String order = new String(new URL(Host.server.baseUrl() + "reservations/" + id + "?session_id="
                + app().getSessionRepository().getSessionId()).openStream().readAllBytes());
        assertTrue(order, order.contains("\"estimated\":true,\"stars_count\":4,\"comment\":\"Shiny\""));
        // The results go back as the app routes them: rating screen -> details -> history.
        shadowOf(details).receiveResult(reviews.getIntent(), RESULT_OK, parcelled(shadowOf(reviews).getResultIntent()));
        // The history receives the details' result, which is parcelled like every hand-over here.
        // Reopening the first order must then hide the evaluate row.
        shadowOf(history).receiveResult(details.getIntent(), RESULT_OK, parcelled(shadowOf(details).getResultIntent()));
        assertEquals(View.GONE, openDetails(history).findViewById(R.id.evaluateWorkContainer).getVisibility());
    }
}
