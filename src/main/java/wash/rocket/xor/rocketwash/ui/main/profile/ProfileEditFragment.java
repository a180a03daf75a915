/*
 * The profile screen shows the saved user's name and phone and a list of cars, all read from
 * preferences, plus a button that starts AddCarActivity for a result. After a car is added it
 * redraws from preferences. If a target fragment is set, it then passes RESULT_OK to that fragment
 * under the fragment's target request code.
 */
package wash.rocket.xor.rocketwash.ui.main.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.rocketsoft.rocketwash.individual.base.R;

import wash.rocket.xor.rocketwash.model.User;
import wash.rocket.xor.rocketwash.model.Vehicle;
import wash.rocket.xor.rocketwash.ui.BaseFragment;
import wash.rocket.xor.rocketwash.ui.login.sign_in.add_car.AddCarActivity;

public class ProfileEditFragment extends BaseFragment {

    /**
     * Only this request code together with RESULT_OK triggers the redraw in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_CAR = 21;

    public static ProfileEditFragment newInstance() {
        return new ProfileEditFragment();
    }

    @Override
    public int getTitleRes() {
        return R.string.main_tab_profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.addCarButton).setOnClickListener(v ->
                startActivityForResult(AddCarActivity.Companion.getIntent(requireContext(), false), REQUEST_CODE_ADD_CAR));
        showUser(view);
    }

    private void showUser(View view) {
        // With no saved user, the name and phone are cleared and the car list is empty.
        User user = preferences.getUser();
        StringBuilder cars = new StringBuilder();
        if (user != null) {
            for (Vehicle vehicle : user.getVehicleList()) {
                // Each car is written as "brand model", with " (tag)" added when the tag is not
                // empty. Cars are separated by newlines, with none before the first.
                if (cars.length() > 0) cars.append('\n');
                cars.append(vehicle.getBrand().getName()).append(' ').append(vehicle.getModel().getName());
                if (!TextUtils.isEmpty(vehicle.getTag())) cars.append(" (").append(vehicle.getTag()).append(')');
            }
        }
        ((TextView) view.findViewById(R.id.nameTextView)).setText(user != null ? user.getName() : null);
        ((TextView) view.findViewById(R.id.phoneTextView)).setText(user != null ? user.getPhone() : null);
        ((TextView) view.findViewById(R.id.carsTextView)).setText(cars);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_ADD_CAR || resultCode != Activity.RESULT_OK) return;
        // If the view is already gone, nothing is drawn now; onViewCreated draws from preferences
        // when a view is made again.
        if (getView() != null) showUser(getView());
        // The target receives null data, so it learns only that a car was added.
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }
}
