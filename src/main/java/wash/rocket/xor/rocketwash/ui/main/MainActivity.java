/*
 * Hosts the app's main screen: a toolbar, a bottom navigation bar and a content container that
 * holds one of three tab containers (washes, profile, history) at a time. The containers are added
 * once and detached. Switching tabs detaches whatever is in the container and attaches the chosen
 * one, and the references to all three are saved and restored through the fragment manager across
 * recreation. The activity also runs a location manager between onStart and onStop and passes each
 * location to all three containers. It forwards back presses to the shown fragment and can open
 * with a dialog built from a notification extra.
 */
package wash.rocket.xor.rocketwash.ui.main;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.util.Arrays;
import java.util.List;

import me.rocketsoft.rocketwash.individual.base.R;

import wash.rocket.xor.rocketwash.model.NotificationData;
import wash.rocket.xor.rocketwash.services.AppLocationListener;
import wash.rocket.xor.rocketwash.services.AppLocationManager;
import wash.rocket.xor.rocketwash.ui.BaseActivity;
import wash.rocket.xor.rocketwash.ui.BaseFragment;
import wash.rocket.xor.rocketwash.ui.main.menu.MenuActivity;
import wash.rocket.xor.rocketwash.ui.main.washes.ContainerFragment;

public class MainActivity extends BaseActivity implements AppLocationListener, MainLocationProvider {

    private static final String TAG = "MenuActivity";
    public static final String EXTRA_NOTIFICATION = "MenuActivity_NOTIFICATION";

    private Toolbar toolbar;
    private ViewGroup contentContainerViewGroup;
    private BottomNavigationView bottomNavigationView;
    private ContainerFragment washesFragment, historyFragment, profileFragment;
    private List<ContainerFragment> fragments;

    private AppLocationManager locationManager;
    private int selectedItemId = -1;


    public MainActivity() {
        // The location manager is built in the constructor, before onCreate, so it already exists
        // for the request in onStart and for getLastLocation.
        locationManager = new AppLocationManager(this);
    }

    @Deprecated
    public static void start(Context context) {
        context.startActivity(MainActivity.getIntent(context));
    }

    public static Intent getIntent(Context context) {
        // CLEAR_TOP with NEW_TASK brings an existing main screen forward and closes activities
        // above it, rather than stacking a second one.
        return new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // setDefaultNightMode applies to the whole app, not only this activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Order matters: the toolbar must exist before any title is set, and the containers must
        // exist before the tab selection below fires the listener, which calls
        // changeContentFragment.
        initViews();
        initToolbar();
        initListeners();
        initFragments(savedInstanceState);
        // On a fresh instance selectedItemId is -1, so this runs the washes branch, which attaches
        // the washes container, sets the title and records the tab.
        bottomNavigationView.setSelectedItemId(R.id.washesTab);

        if (getIntent().hasExtra(EXTRA_NOTIFICATION)) {
            showAlertMessage((NotificationData) getIntent().getSerializableExtra(EXTRA_NOTIFICATION));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passing this activity as the listener routes updates into onLocationUpdated; the
        // listener is reset again in onStop.
        locationManager.requestLastLocation(this);
    }

    private void initViews() {
        contentContainerViewGroup = findViewById(R.id.contentContainer);
        bottomNavigationView = findViewById(R.id.bottomBarView);

        if (!getResources().getBoolean(R.bool.visible_bottom_labels)) {
            bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
        }
        // The history tab is removed from the bar, so its listener branch and its container are
        // kept but the tab cannot be chosen from the bar.
        bottomNavigationView.getMenu().removeItem(R.id.historyTab);
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon goes through the same back handling as the system back
        // button.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void initListeners() {
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // After a back-stack change the title comes from the last fragment in the manager's
            // list, taken as the topmost; once the back stack is empty, the title stays as it was.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                final Fragment current = getSupportFragmentManager().getFragments()
                        .get(getSupportFragmentManager().getFragments().size() - 1);
                if (current instanceof BaseFragment) {
                    setTitle(((BaseFragment) current).getTitle(this));
                }
            }
        });

        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            final int itemId = item.getItemId();
            // Reselecting the shown tab returns false, so the container is not reattached and no
            // event is sent.
            if (selectedItemId == itemId) {
                return false;
            }
            if (itemId == R.id.washesTab) {
                sendEvent("go_to_nearest");
                changeContentFragment(R.string.main_tab_washes, washesFragment);
                selectedItemId = itemId;
                return true;
            } else if (itemId == R.id.profileTab) {
                // Without a stored user the profile tab shows a warning and returns false, which
                // leaves the bar and selectedItemId on the previous tab.
                if (!preferences.hasUser()) {
                    showToastWarn(R.string.unauthorized_error);
                    return false;
                }
                sendEvent("go_to_profile");
                changeContentFragment(R.string.main_tab_profile, profileFragment);
                selectedItemId = itemId;
                return true;
            } else if (itemId == R.id.historyTab) {
                sendEvent("go_to_history");
                changeContentFragment(R.string.main_tab_history, historyFragment);
                selectedItemId = itemId;
                return true;
            } else if (itemId == R.id.menuTab) {
                // The menu tab opens a separate activity and falls through to return false, so the
                // selection stays on the current tab.
                startActivity(MenuActivity.Companion.getIntent(this));
            }
            return false;
        });
    }

    private void initFragments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A recreated activity takes back the three containers the manager has restored,
            // rather than adding three more beside them.
            FragmentManager manager = getSupportFragmentManager();
            washesFragment = (ContainerFragment) manager.getFragment(savedInstanceState, "washes");
            profileFragment = (ContainerFragment) manager.getFragment(savedInstanceState, "profile");
            historyFragment = (ContainerFragment) manager.getFragment(savedInstanceState, "history");
            fragments = Arrays.asList(washesFragment, profileFragment, historyFragment);
            return;
        }
        washesFragment = ContainerFragment.Companion.newInstance(ContainerFragment.TypeFragment.WASHES);
        profileFragment = ContainerFragment.Companion.newInstance(ContainerFragment.TypeFragment.PROFILE);
        historyFragment = ContainerFragment.Companion.newInstance(ContainerFragment.TypeFragment.HISTORY);
        fragments = Arrays.asList(washesFragment, profileFragment, historyFragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            // Adding and then detaching in the same transaction registers each container with the
            // manager without showing its view; a container is shown only when a tab attaches it.
            transaction.add(contentContainerViewGroup.getId(), fragment, fragment.getClass().getSimpleName());
            transaction.detach(fragment);
        }
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        transaction.commitAllowingStateLoss();
    }

    private void changeContentFragment(int titleId, Fragment fragment) {
        changeContentFragment(getString(titleId), fragment);
    }

    private void changeContentFragment(String title, Fragment fragment) {
        setTitle(title);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment now in the content container is detached first so only one container has a
        // view at a time; on the first selection there may be none.
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(contentContainerViewGroup.getId());
        if (currentFragment != null) {
            transaction.detach(currentFragment);
        }
        transaction.attach(fragment).commit();
    }

    private void showAlertMessage(NotificationData notification) {
        new AlertDialog.Builder(this)
                .setTitle(notification.getTitle())
                .setMessage(notification.getMessage())
                .setPositiveButton(R.string.notification_dialog_close, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // The fragment in the content container gets the press first; default back handling runs
        // only when there is no fragment or its onBackPress returns false.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
                .findFragmentById(R.id.contentContainer);
        if (fragment == null || !fragment.onBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // Both setTitle overrides also write to the toolbar, so they must not be called before
        // initToolbar has set it.
        toolbar.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        toolbar.setTitle(title);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Detached containers are not among the manager's fragments, so keep each one's key.
        FragmentManager manager = getSupportFragmentManager();
        // These keys must match the ones read back in initFragments.
        manager.putFragment(outState, "washes", washesFragment);
        manager.putFragment(outState, "profile", profileFragment);
        manager.putFragment(outState, "history", historyFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward results to every attached fragment
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* Location listener  */

    @Override
    public void onLocationUpdated(Location location) {
        // Each update reaches all three containers, detached ones included, because fragments
        // holds them all rather than only the attached ones.
        for (ContainerFragment fragment : fragments) {
            fragment.onLocationUpdated(location);
        }
    }

    @Override
    public Location getLastLocation() {
        // Gives containers the latest location held by the location manager without waiting for
        // the next update.
        return locationManager.getLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded so the location manager can act on them.
        locationManager.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Updates stop while the screen is not visible; onStart requests a location again.
        locationManager.resetLocationListener();
    }
}
