/*
 * Runs the Application's start again on the Robolectric context in both modes, which are set
 * through Constants. Each test instance captures the constants when it is created, and
 * restoreConstants puts them back, because individualMode() changes static values that later tests
 * would otherwise see. start() attaches a new Application to the same context and calls onCreate,
 * so the stored preferences carry over from one start to the next.
 */
package wash.rocket.xor.rocketwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import wash.rocket.xor.rocketwash.ui.login.WelcomeActivity;
import wash.rocket.xor.rocketwash.util.Constants;
import wash.rocket.xor.rocketwash.util.Preferences;

/** The start's services in both modes; Robolectric has already started the app once (aggregator). */
@RunWith(RobolectricTestRunner.class)
public class RocketWashApplicationTest {

    private final Integer organizationId = Constants.getOrganizationId();
    private final String appId = Constants.getOnesignalAppId();
    private final Integer brandId = Constants.getPreSelectedBrandId();

    @After
    public void restoreConstants() {
        Constants.init(organizationId, appId, brandId);
    }

    /** Starts the app again on the same device: a fresh Application over the same context. */
    private static void start(Application app, Context context) {
        // attach is hidden from the public SDK, so reflection gives the new Application its base
        // context before onCreate runs.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, context));
        app.onCreate();
    }

    private static void individualMode() {
        // Individual mode as these tests use it, with organization 7 and brand 1; only the
        // OneSignal app id is carried over.
        Constants.init(7, Constants.getOnesignalAppId(), 1);
    }

    @Test
    public void startsInAggregatorAndInIndividualMode() throws Exception {
        Context context = Host.boot();
        // The default constants are in aggregator mode; the individual start after the switch only
        // has to finish without throwing.
        assertTrue(Constants.isAggregator());
        individualMode();
        start(new RocketWashBaseApplication(), context);
    }

    @Test
    public void aFirstStartDropsTheStoredSessionAndALaterOneKeepsIt() throws Exception {
        Context context = Host.boot();
        // commit() writes synchronously, so the file is empty before the first start reads it.
        context.getSharedPreferences(Preferences.FILE, Context.MODE_PRIVATE).edit().clear().commit();
        Preferences preferences = new Preferences(context);
        preferences.setSessionID("older-session");
        start(new RocketWashApplication(), context);
        assertNull(preferences.getSessionID());
        preferences.setSessionID("new-session");
        // A second start over the same preferences must keep the session that was set between the
        // two starts.
        start(new RocketWashApplication(), context);
        assertEquals("new-session", preferences.getSessionID());
    }

    @Test
    public void screenEventsReachAppMetricaOnlyInAggregatorMode() throws Exception {
        Host.boot();
        // Counting from the current size skips events that the earlier app start already reported.
        int before = YandexMetrica.getReportedEvents().size();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals("splash_login", YandexMetrica.getReportedEvents().get(before).name);

        individualMode();
        before = YandexMetrica.getReportedEvents().size();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // In individual mode, setting up the same screen must report no event at all.
        assertEquals(before, YandexMetrica.getReportedEvents().size());
    }
}
