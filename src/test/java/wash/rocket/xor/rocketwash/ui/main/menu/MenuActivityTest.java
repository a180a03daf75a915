/*
 * Checks MenuActivity's buttons. History is hidden for a user built with id 0 and nulls, settings
 * with nobody signed in only shows a toast, each destination opens with its own action bar title,
 * and changing user clears both the session and the stored user. Each test calls Host.boot first
 * and, where a user is needed, signs in through MainActivityTest.signIn.
 */
package wash.rocket.xor.rocketwash.ui.main.menu;

import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import me.rocketsoft.rocketwash.individual.base.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository;
import wash.rocket.xor.rocketwash.di.ComponentProvider;
import wash.rocket.xor.rocketwash.model.User;
import wash.rocket.xor.rocketwash.ui.login.WelcomeActivity;
import wash.rocket.xor.rocketwash.ui.main.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Taken from the component when JUnit constructs the test instance, which happens before the
     * test body calls Host.boot.
     */
    private final SessionRepository session = ComponentProvider.INSTANCE.getAppComponent().getSessionRepository();

    /**
     * Returns null when the click started nothing. Otherwise it builds the started activity from
     * the class name in the intent; asSubclass throws if that class is not an AppCompatActivity.
     */
    private static AppCompatActivity click(AppCompatActivity menu, int button) throws Exception {
        menu.findViewById(button).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        if (next == null) return null;
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(AppCompatActivity.class), next).setup().get();
    }

    private static MenuActivity menu() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    @Test
    public void demoUserHasNoHistory() throws Exception {
        Host.boot();
        session.setUser(new User(0, null, null, null, emptyList(), null));
        assertEquals(View.GONE, menu().findViewById(R.id.buttonOrderHistory).getVisibility());
    }

    @Test
    public void settingsWarnWithoutUser() throws Exception {
        Host.boot();
        MenuActivity menu = menu();
        assertNull(click(menu, R.id.buttonSetting));
        // Runs the main looper so that the posted toast exists before it is read.
        shadowOf(menu.getMainLooper()).idle();
        assertEquals("Sign in first", MainActivityTest.toast());
    }

    @Test
    public void opensHistorySettingsLicenceAndPolicy() throws Exception {
        Host.boot();
        MainActivityTest.signIn("9003000004");
        MenuActivity menu = menu();
        int[][] buttonAndTitle = {{R.id.buttonOrderHistory, R.string.main_tab_history},
                {R.id.buttonSetting, R.string.menu_settings},
                {R.id.buttonLicenseInformation, R.string.information_license_title},
                {R.id.buttonPolicyInformation, R.string.information_policy_title}};
        // Each pair holds a button id and a title string id. All four clicks use one menu, and
        // each getNextStartedActivity call takes the intent of the click just made.
        for (int[] pair : buttonAndTitle)
            assertEquals(menu.getString(pair[1]), click(menu, pair[0]).getSupportActionBar().getTitle());
    }

    @Test
    public void changeUserLogsOutToWelcome() throws Exception {
        Host.boot();
        MainActivityTest.signIn("9003000005");
        AppCompatActivity next = click(menu(), R.id.buttonChangeUser);
        assertEquals(WelcomeActivity.class, next.getClass());
        // Both the session id and the stored user must be gone, not only the screen switched.
        assertNull(session.getSessionId());
        assertFalse(ComponentProvider.INSTANCE.getAppComponent().getPreferences().hasUser());
    }
}
