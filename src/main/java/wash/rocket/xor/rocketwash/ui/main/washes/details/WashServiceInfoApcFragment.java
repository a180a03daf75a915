/*
 * Shows one car wash's details and books a wash there: the user picks one of their cars, sees the
 * services loaded for that car's model, toggles services to update the price and duration totals,
 * picks a time and confirms it. onCreate reads the wash from the arguments. onViewCreated embeds a
 * ReservationTimesFragment and wires the views. onStart builds one radio button per car, and
 * checking a button starts loadServices, which fills the service table and passes the services to
 * the times fragment. A chosen time opens a confirm dialog, and reservation sends the booking. On
 * success it hands the Reservation to the target fragment and removes this screen. choiceServices
 * is the state shared by the table, the toggle listener, the share text, the service picker's
 * result and the booking.
 */
package wash.rocket.xor.rocketwash.ui.main.washes.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.dto.Reservation;
import me.rocketwash.client.data.dto.WashService;

import wash.rocket.xor.rocketwash.data.dto.ChoiceServiceDto;
import wash.rocket.xor.rocketwash.model.Point;
import wash.rocket.xor.rocketwash.model.TimePeriods;
import wash.rocket.xor.rocketwash.model.User;
import wash.rocket.xor.rocketwash.model.Vehicle;
import wash.rocket.xor.rocketwash.ui.BaseFragment;
import wash.rocket.xor.rocketwash.ui.ChoiceServicesFragment;
import wash.rocket.xor.rocketwash.ui.MapServiceInfoFragmentAbs;
import wash.rocket.xor.rocketwash.ui.login.sign_in.SignInActivity;
import wash.rocket.xor.rocketwash.ui.main.profile.ProfileEditFragment;
import wash.rocket.xor.rocketwash.ui.main.washes.details.times.Listener;
import wash.rocket.xor.rocketwash.ui.main.washes.details.times.ReservationTimesFragment;
import wash.rocket.xor.rocketwash.util.Constants;
import wash.rocket.xor.rocketwash.util.Util;

public class WashServiceInfoApcFragment extends MapServiceInfoFragmentAbs {

    /**
     * Used as the log tag and as the back-stack name when the service picker or profile editor is
     * pushed on top.
     */
    public static final String TAG = "WashServiceInfoApcFragment";
    /**
     * Bundle key under which mPoints is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String POINTS = "points";
    /**
     * Argument key for the WashService; both onCreate and getWashService read it back from the
     * arguments.
     */
    private static final String EXTRA_WASH = "EXTRA_WASH";
    /**
     * Intent extra key for the booked Reservation sent to the target fragment;
     * getReservationFromIntent and hasResultIntent read the same key.
     */
    private static final String RESULT_RESERVED = "WashServiceInfoApcFragment_RESULT_RESERVED";

    /**
     * Request codes that onActivityResult switches on; a non-OK result is acted on only for
     * DIALOG_CONFIRM_WASH, where it clears the time selection.
     */
    private static final int FRAGMENT_SERVICES = 1;
    private static final int FRAGMENT_PROFILE_EDIT = 2;
    private static final int DIALOG_CONFIRM_WASH = 3;
    private static final int REQUEST_CODE_LOGIN = 14;

    private View buttonCall;
    private ImageButton buttonMapsPoint;

    /**
     * Set by reservation to the time string it is about to send, after the service and user checks
     * pass.
     */
    private String reserved_time;
    /**
     * Time string last passed to showConfirmReservationDialog; the dialog's Yes button books this
     * value, and clearListSelectors resets it to empty.
     */
    private String selected_time;

    private TextView txtDuration;
    private TextView txtPrice;
    private TextView txtFullPrice;
    private TextView txtDiscountSrv;
    private TextView addressOrganization;
    private TextView txtStub;
    private Button authorizedButton;
    private TableLayout tableServicesContent;
    private Typeface mFont;
    private Button share;
    private ProgressBar servicesProgressBar;
    private View includeAuthorized;
    private View includeUnAuthorized;
    private FrameLayout containerTimes;

    private ArrayList<Point> mPoints;
    private ProgressBar progressBar;
    private ImageView imgChoiceServices;
    private ImageView imgAddCars;

    private ReservationTimesFragment reservationTimesFragment;

    /**
     * Services for the current car, each with a check flag; only checked entries are listed,
     * totalled, shared and sent in a booking. The list is replaced by a successful load and by the
     * service picker's result.
     */
    private List<ChoiceServiceDto> choiceServices = new ArrayList<>();
    private RadioGroup radioGroupCars;

    /**
     * Read from preferences when the fragment object is built, and read again after login or a
     * profile edit. Choosing a car changes it in place and writes it back.
     */
    User user = preferences.getUser();
    /**
     * Receives callbacks from the embedded times fragment; choosing a slot logs a today or
     * tomorrow event and then opens the confirm dialog with the slot's start time without a time
     * zone.
     */
    private Listener listener = new Listener() {
        @Override
        public void onTimesLoaded() {

        }

        @Override
        public void onTimeSelected(TimePeriods time) {
            if (time.isToday()) {
                sendWashEvent("wash_time_today");
            } else {
                sendWashEvent("wash_time_tomorrow");
            }
            showConfirmReservationDialog(time.getTime_from_no_time_zone());
        }
    };

    /**
     * The wash is stored serialized in the arguments, so it survives recreation and onCreate can
     * read it back.
     */
    public static WashServiceInfoApcFragment newInstance(WashService washService) {
        WashServiceInfoApcFragment fragment = new WashServiceInfoApcFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_WASH, washService);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when the intent carries no RESULT_RESERVED extra, since casting null succeeds.
     */
    public static Reservation getReservationFromIntent(Intent intent) {
        return (Reservation) intent.getSerializableExtra(RESULT_RESERVED);
    }

    public static boolean hasResultIntent(Intent intent) {
        return intent.hasExtra(RESULT_RESERVED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_wash_service_apc_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Found before initControls runs, because initControls sets this button's click listener.
        buttonCall = view.findViewById(R.id.buttonCall);

        View rootTimeInfo = view.findViewById(R.id.root_time_info);
        containerTimes = view.findViewById(R.id.container_times);
        // The time section is hidden for inactive washes, but the times fragment below is still
        // created and attached.
        rootTimeInfo.setVisibility(washService.isActive() ? View.VISIBLE : View.GONE);

        reservationTimesFragment = ReservationTimesFragment.getInstance(washService);
        reservationTimesFragment.setListener(listener);

        // replace rather than add, so a recreated view holds one times fragment in the container
        // and not a second copy.
        getChildFragmentManager().beginTransaction().replace(containerTimes.getId(), reservationTimesFragment).commit();

        initControls(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before the login blocks are set; checking the current car here triggers its
        // listener and so starts a fresh service load on each start.
        initCars();
        setUnauthorizeInclude();
        // Runs after setUnauthorizeInclude, so a temporary user who has a phone ends with the
        // authorized block shown and the unauthorized one hidden.
        setAuthorizedInclude();
    }

    private void setUnauthorizeInclude() {
        // Shows the sign-in block and wires its button only for a missing or temporary user; the
        // login result comes back under REQUEST_CODE_LOGIN.
        if (user == null || user.isTemporary()) {
            includeUnAuthorized.setVisibility(View.VISIBLE);
            authorizedButton.setOnClickListener(v ->
                    startActivityForResult(SignInActivity.Companion.getIntent(requireContext()), REQUEST_CODE_LOGIN));
        }
    }

    private void setAuthorizedInclude() {
        if (user != null && user.getPhone() != null) {
            includeUnAuthorized.setVisibility(View.GONE);
            includeAuthorized.setVisibility(View.VISIBLE);
        }
    }

    private void initControls(View root) {
        progressBar = root.findViewById(R.id.progressBarMain);
        progressBar.setVisibility(View.GONE);

        imgChoiceServices = root.findViewById(R.id.imgChoiseServices);
        imgChoiceServices.setOnClickListener(v -> {
            Vehicle vehicle = user.getVehicle();

            // Services are priced per car model id, so the picker cannot open without a selected
            // vehicle.
            if (vehicle == null) {
                showToastWarn(R.string.error_reservation_without_vehicle);
                return;
            }

            sendWashEvent("wash_add_service");
            // Passes the current list so the picker starts from the current checks; the new list
            // returns through onActivityResult with FRAGMENT_SERVICES because this fragment is set
            // as the target.
            ChoiceServicesFragment fragment = ChoiceServicesFragment.newInstance(washService.getId(),
                    washService.getOrganization_id(), vehicle.getModel().getId(), choiceServices);
            fragment.setTargetFragment(WashServiceInfoApcFragment.this, FRAGMENT_SERVICES);

            // Added over this screen and put on the back stack, so pressing back returns here with
            // this view and its state intact.
            requireFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                    .add(R.id.contentContainer, fragment, "NearestWashServices")
                    .addToBackStack(TAG)
                    .commit();
        });

        imgAddCars = root.findViewById(R.id.imgAddCars);
        imgAddCars.setOnClickListener(v -> {
            // Temporary users are sent to sign in instead of the profile editor.
            if (user.isTemporary()) {
                startActivityForResult(SignInActivity.Companion.getIntent(requireContext()), REQUEST_CODE_LOGIN);
                return;
            }

            sendWashEvent("wash_add_car");
            ProfileEditFragment fragment = ProfileEditFragment.newInstance();
            fragment.setTargetFragment(WashServiceInfoApcFragment.this, FRAGMENT_PROFILE_EDIT);

            requireFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                    .add(R.id.contentContainer, fragment, "ProfileEditFragment")
                    .addToBackStack(TAG)
                    .commit();
        });

        radioGroupCars = root.findViewById(R.id.radioGroupCars);
        // Clears any buttons the layout declares; initCars fills the group in onStart.
        radioGroupCars.removeAllViews();

        buttonCall.setOnClickListener(v -> {
            // Books the first time the times fragment offers; does nothing while it reports no
            // time, null or empty.
            if (TextUtils.isEmpty(reservationTimesFragment.getFirstTime())) return;

            showConfirmReservationDialog(reservationTimesFragment.getFirstTime());
        });
        buttonMapsPoint = root.findViewById(R.id.buttonMapsPoint);
        buttonMapsPoint.setOnClickListener(v -> {
            // Builds a geo URI that centres on and labels the wash; the address is URI-encoded so
            // spaces or parentheses cannot break the query. For example, 55.75, 37.61 and "Main St
            // 1" give geo:55.75,37.61?q=55.75,37.61(Main%20St%201).
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:" + washService.getLatitude()
                            + "," + washService.getLongitude() + "?q=" + washService.getLatitude() + ","
                            + washService.getLongitude() + "(" + Uri.encode(washService.getAddress()) + ")")));
        });
        View content_choice_services = root.findViewById(R.id.content_choice_services);

        servicesProgressBar = content_choice_services.findViewById(R.id.progressBar1);
        // Stays visible until loadServices gets either a result or an error.
        servicesProgressBar.setVisibility(View.VISIBLE);

        tableServicesContent = root.findViewById(R.id.tableServicesContent);
        tableServicesContent.removeAllViews();

        mFont = Typeface.createFromAsset(getActivity().getAssets(), "roboto.ttf");

        txtPrice = root.findViewById(R.id.txtPrice);
        txtDuration = root.findViewById(R.id.txtDuration);
        txtDiscountSrv = root.findViewById(R.id.txtDiscountSrv);
        txtFullPrice = root.findViewById(R.id.txtFullPrice);

        addressOrganization = root.findViewById(R.id.text_view_organization);
        authorizedButton = root.findViewById(R.id.authorizedButton);
        includeUnAuthorized = root.findViewById(R.id.include_unauthorize);
        includeAuthorized = root.findViewById(R.id.include_authorize);

        txtPrice.setTypeface(mFont);
        txtDiscountSrv.setTypeface(mFont);
        txtFullPrice.setTypeface(mFont);

        // All totals start at zero and are filled in once services load.
        txtPrice.setText(String.format(Locale.getDefault(), "%d", 0));
        txtDuration.setText(String.format(getString(R.string.duration), Util.minutesToText(0L)));

        txtDiscountSrv.setText(String.format(Locale.getDefault(), "%d", 0));
        txtFullPrice.setText(String.format(Locale.getDefault(), "%d", 0));

        addressOrganization.setText(washService.getAddress());

        txtStub = root.findViewById(R.id.txtStub);
        if (washService != null) {
            txtStub.setText(washService.getMobile_stub_text());
        } else {
            txtStub.setText("");
        }

        ViewGroup content_share = root.findViewById(R.id.content_share);
        share = content_share.findViewById(R.id.btnShare);
        share.setOnClickListener(v -> share());
    }

    private void initCars() {
        if (user == null) return;

        Vehicle currentVehicle = user.getVehicle();
        List<Vehicle> cars = user.getVehicleList();

        // With no cars, the group stays empty and no car is checked, so no services load and the
        // totals stay at zero.
        if (cars.isEmpty()) {
            showToastWarn(R.string.error_loading_info_without_car);
            return;
        }

        // Defaults to the first car and persists that choice before the buttons are built.
        if (currentVehicle == null) {
            currentVehicle = cars.get(0);
            user.setVehicle(currentVehicle);
            preferences.setUser(user);
        }

        RadioButton radioButton;
        // Clearing the check before removing the views lets a rebuild after login or a profile
        // edit start with no stale selection.
        radioGroupCars.clearCheck();
        radioGroupCars.removeAllViews();

        for (int i = 0; i < cars.size(); i++) {
            Vehicle vehicle = cars.get(i);

            // Inflated with no parent; the RadioGroup gives it layout params in addView.
            radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);

            String brand = vehicle.getBrand().getName();
            String model = vehicle.getModel().getName();
            // The label is "brand model", with the tag added in parentheses when the vehicle has
            // one.
            if (TextUtils.isEmpty(vehicle.getTag())) {
                radioButton.setText(String.format("%s %s", brand, model));
            } else {
                radioButton.setText(String.format("%s %s (%s)",
                        brand,
                        model,
                        vehicle.getTag()));
            }

            radioButton.setTag(vehicle);
            // The button id is the vehicle's hashCode, so the check() call below finds the button
            // only when currentVehicle's hashCode matches that of its list entry.
            radioButton.setId(vehicle.hashCode());

            radioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // RadioGroup also unchecks the previously checked button, so only the newly
                // checked one acts.
                if (!isChecked) return;
                Vehicle v = (Vehicle) compoundButton.getTag();
                user.setVehicle(v);
                preferences.setUser(user);
                sendWashEvent("wash_change_car");
                // Car buttons stay disabled until loadServices reports a result or an error, so no
                // other car can be picked during a load.
                setCarsEnabled(false);
                loadServices(v);
            });

            radioGroupCars.addView(radioButton);
        }

        // Checking fires the listener above for this button, which saves the car and starts
        // loading its services.
        radioGroupCars.check(currentVehicle.hashCode());
    }

    /**
     * A RadioGroup does not pass its enabled state on to its buttons, so each car button gets it
     * too.
     */
    private void setCarsEnabled(boolean enabled) {
        radioGroupCars.setEnabled(enabled);
        for (int i = 0; i < radioGroupCars.getChildCount(); i++) {
            radioGroupCars.getChildAt(i).setEnabled(enabled);
        }
    }

    private void loadServices(Vehicle vehicle) {
        // Both callbacks are Kotlin functions that return Unit, so each lambda returns
        // Unit.INSTANCE.
        apiSupport.getServices(
                preferences.getSessionID(),
                washService.getId(),
                vehicle.getModel().getId(),
                washService.getOrganization_id(),
                result -> {
                    Log.d("ChoiseServiceRequestListener", "onRequestSuccess = " + (result.getStatus() == null ? "null" : result.getStatus()));

                    // On any other status the previous list is kept, yet the table is still
                    // redrawn and times are still requested from it.
                    if ("success".equals(result.getStatus())) {
                        Log.d("ChoiseServiceRequestListener", "onRequestSuccess fill data");
                        choiceServices = UtilsKt.getDefaultServices(result.getList());
                    }

                    fillChoiceServices();
                    reservationTimesFragment.loadAvailableTimes(choiceServices);

                    setCarsEnabled(true);
                    servicesProgressBar.setVisibility(View.GONE);
                    return Unit.INSTANCE;
                },
                err -> {
                    err.printStackTrace();
                    Crashlytics.logException(err);

                    showToastError(R.string.error_loading_data);
                    servicesProgressBar.setVisibility(View.GONE);
                    setCarsEnabled(true);
                    return Unit.INSTANCE;
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels requests in flight through apiSupport; the next onStart starts a new service
        // load through initCars.
        apiSupport.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields, across configuration changes; the options menu
        // is needed for the home button.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            Log.d(TAG, "savedInstanceState != null");
            mPoints = savedInstanceState.getParcelableArrayList(POINTS);
        } else {
            Log.d(TAG, "savedInstanceState == null");
            mPoints = new ArrayList<>();
        }
        washService = (WashService) getArguments().getSerializable(EXTRA_WASH);
        if (washService != null) {
            washService.var_dump();
        }
    }

    @Override
    protected WashService getWashService() {
        return (WashService) getArguments().getSerializable(EXTRA_WASH);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Drops the target fragment before saving, so from here on reservation has no target to
        // pass a booked Reservation to.
        setTargetFragment(null, -1);
        outState.putParcelableArrayList(POINTS, mPoints);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.contentContainer);
        // Acts only when this fragment is the one shown in contentContainer; otherwise returns
        // false and leaves the item to the fragment on top.
        if (fragment != null && !fragment.equals(this)) return false;
        Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Rebuilds the table with checked services only; a box unchecked later stays in its row until
     * the next rebuild. Totals add prices and minutes: services at 300.00 for 20 min and 150.50
     * for 15 min give 450.50 and 35 min.
     */
    private void fillChoiceServices() {
        tableServicesContent.removeAllViews();
        Log.d(TAG, "choiceServices = " + ((choiceServices == null) ? "null" : "data"));
        if (choiceServices != null) {
            double price = 0;
            int duration = 0;
            for (int i = 0; i < choiceServices.size(); i++) {
                if (choiceServices.get(i).isCheck()) {
                    ChoiceServiceDto serviceDto = choiceServices.get(i);
                    TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.service_table_row, null);

                    TextView sumView = row.findViewById(R.id.sum);
                    CheckBox checkBox = row.findViewById(R.id.checkBox);

                    checkBox.setChecked(true);
                    checkBox.setText(serviceDto.getName());
                    checkBox.setOnClickListener(mOnServicesChange);
                    // The tag is the index into choiceServices, which lets mOnServicesChange
                    // update the matching entry.
                    checkBox.setTag(i);

                    sumView.setTypeface(mFont);
                    sumView.setText(String.format(Locale.getDefault(), "%.2f", serviceDto.getPrice()));

                    tableServicesContent.addView(row);
                    price += serviceDto.getPrice();
                    duration += serviceDto.getDuration();
                }
            }

            int discount_serv = 0;
            // The discount is only shown as a number; the full price is the same sum as the price.
            if (userAttributes != null) {
                discount_serv = userAttributes.getDiscount();
            }

            txtPrice.setText(String.format(Locale.getDefault(), "%.2f", price));
            txtDuration.setText(String.format(getString(R.string.duration), Util.minutesToText(duration)));

            txtDiscountSrv.setText(String.format(Locale.getDefault(), "%d", discount_serv));
            txtFullPrice.setText(String.format(Locale.getDefault(), "%.2f", price));
        }
    }

    /**
     * Updates the tapped service's check flag through its index tag, then recomputes the totals
     * over every checked entry without rebuilding the table, and gives the new selection to the
     * times fragment to reload its slots.
     */
    private View.OnClickListener mOnServicesChange = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.getTag() != null) {
                choiceServices.get((int) v.getTag()).setCheck(((CheckBox) v).isChecked());
            }
            sendWashEvent("wash_toggle_service");
            double price = 0;
            int duration = 0;
            for (int i = 0; i < choiceServices.size(); i++) {
                ChoiceServiceDto serviceDto = choiceServices.get(i);
                if (serviceDto.isCheck()) {
                    price += serviceDto.getPrice();
                    duration += serviceDto.getDuration();
                }
            }

            int discount_serv = 0;
            if (userAttributes != null) {
                discount_serv = userAttributes.getDiscount();
            }

            txtPrice.setText(String.format(Locale.getDefault(), "%.2f", price));
            txtDuration.setText(String.format(getString(R.string.duration), Util.minutesToText(duration)));
            txtDiscountSrv.setText(String.format(Locale.getDefault(), "%d", discount_serv));
            txtFullPrice.setText(String.format(Locale.getDefault(), "%.2f", price));
            reservationTimesFragment.loadAvailableTimes(choiceServices);
        }
    };

    /**
     * Resets both the stored time and the highlighted slot in the times fragment.
     */
    private void clearListSelectors() {
        Log.d(TAG, "clearListSelectors");
        selected_time = "";
        reservationTimesFragment.clearSelectors();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive while detached are ignored, since views and context may be gone.
        if (getActivity() == null) return;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FRAGMENT_SERVICES:
                    choiceServices = (ArrayList<ChoiceServiceDto>) data.getSerializableExtra(ChoiceServicesFragment.EXTRA_CHOICE_SERVICES);
                    fillChoiceServices();
                    reservationTimesFragment.loadAvailableTimes(choiceServices);
                    break;
                case FRAGMENT_PROFILE_EDIT:
                    // The profile editor may have changed the cars, so the user is read again
                    // before the buttons are rebuilt.
                    user = preferences.getUser();
                    initCars();
                    break;
                case DIALOG_CONFIRM_WASH:
                    sendWashEvent("wash_reservation_press_confirm");
                    reservation(selected_time);
                    break;
                case REQUEST_CODE_LOGIN:
                    // Login changes who the user is, so cars and both login blocks are refreshed.
                    user = preferences.getUser();
                    initCars();
                    setUnauthorizeInclude();
                    setAuthorizedInclude();
                    break;
            }
        } else {
            if (requestCode == DIALOG_CONFIRM_WASH) {
                clearListSelectors();
            }
        }
    }

    /**
     * Builds the dialog's summary: one "name:  price" line per checked service, a blank line, then
     * the total. For example, two services at 300.00 and 150.50 end with the total label and
     * 450.50.
     */
    private String getTextServices() {
        String text = "";
        if (choiceServices != null) {
            double price = 0;
            for (int i = 0; i < choiceServices.size(); i++) {
                if (choiceServices.get(i).isCheck()) {
                    text += choiceServices.get(i).getName() + ":  " + String.format(Locale.getDefault(), "%.2f", choiceServices.get(i).getPrice()) + "\n";
                    price += choiceServices.get(i).getPrice();
                }
            }
            text += "\n";
            text += getString(R.string.include_info_wash_sum_price) + ": " + String.format(Locale.getDefault(), "%.2f", price);
        }
        return text;
    }

    private void showConfirmReservationDialog(String time) {
        // Stored first, so the Yes button books exactly the time shown in this dialog.
        selected_time = time;
        Log.d(TAG, "selected_time = " + selected_time);
        Date date = Util.getDatenoUTC(selected_time);
        final Dialog dialog = new Dialog(getContext(), R.style.AlertDialogInformationTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_reservation, null);
        dialog.setContentView(contentView);

        TextView textViewTime = contentView.findViewById(R.id.textViewTime);
        TextView textViewDate = contentView.findViewById(R.id.textViewDate);
        TextView textViewServices = contentView.findViewById(R.id.textViewCheckedServices);
        Button btnYes = contentView.findViewById(R.id.buttonAcceptReservation);
        ImageButton btnClose = contentView.findViewById(R.id.closeDialogButton);

        textViewTime.setText(Util.dateToHM(date));
        textViewDate.setText(Util.dateToDD_MMMM_YYYY(date));
        textViewServices.setText(getTextServices());

        btnYes.setOnClickListener(v -> {
            sendWashEvent("wash_reservation_press_confirm");
            reservation(selected_time);
            dialog.dismiss();
        });

        btnClose.setOnClickListener(v -> dialog.dismiss());
        // Back and outside taps do not close it; only Yes or the close button do, and close keeps
        // the selected slot.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void reservation(String time) {
        Log.d(TAG, "reservation time = " + time);
        // Without a user or a phone it returns silently, with no warning and no cleared selection.
        if (user == null || user.getPhone() == null) return;
        // A null or empty list and a list with nothing checked both warn and clear the chosen
        // slot.
        if (choiceServices == null || choiceServices.size() <= 0) {
            clearListSelectors();
            showToastWarn(R.string.fragment_info_wash_service_no_services_select);
            return;
        }
        int checkedServices = 0;
        for (int i = 0; i < choiceServices.size(); i++) {
            if (choiceServices.get(i).isCheck()) checkedServices++;
        }
        if (checkedServices == 0) {
            showToastWarn(R.string.fragment_info_wash_service_no_services_select);
            clearListSelectors();
            return;
        }
        reserved_time = time;

        Vehicle vehicle = user.getVehicle();

        // A missing vehicle warns but keeps the slot selected, unlike the checks above.
        if (vehicle == null) {
            showToastWarn(R.string.error_reservation_without_vehicle);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);

        // The booking type sent depends on whether the app is built as an aggregator.
        String carwashType = Constants.isAggregator() ? "mobile" : "mobile_individual";

        // Only the checked services are sent, through getCheckedServices.
        apiSupport.reservation(preferences.getSessionID(), washService.getId(),
                vehicle.getId(), washService.getOrganization_id(), carwashType,
                time, UtilsKt.getCheckedServices(choiceServices),
                result -> {
                    progressBar.setVisibility(View.GONE);
                    if ("success".equals(result.getStatus())) {
                        showToastOk(R.string.fragment_info_wash_service_reserved_success);
                        Reservation data = result.getData();
                        // The wash is attached to the returned reservation so the receiver gets
                        // the full booking.
                        data.setCarwash(washService);

                        sendWashEvent("wash_reservation_confirmed");
                        sendFacebookEvent("logPurchase(" + data.getPrice() + ")RUB");

                        // Reports the booking to the target fragment with RESULT_RESERVED before
                        // this screen removes itself.
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra(RESULT_RESERVED, data));
                        }
                        requireFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                                .remove(this)
                                .commit();
                    } else {
                        // On a non-success status the server's own result text is shown.
                        showToastError(result.getData().getResult());
                    }

                    return Unit.INSTANCE;
                }, (err) -> {
                    err.printStackTrace();
                    Crashlytics.logException(err);
                    // Shows the error's message when it has one, and a generic failure text
                    // otherwise.
                    showToastError(err.getMessage() != null && !err.getMessage().isEmpty() ? err.getMessage() : getString(R.string.fragment_info_wash_service_reserved_fail));
                    progressBar.setVisibility(View.GONE);
                    return Unit.INSTANCE;
                });

    }

}
