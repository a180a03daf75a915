/*
 * Shows a frameless dialog listing car makes fetched from the API and reports which one is picked.
 * newInstance stores a brand id that selects the makes to show. onActivityCreated builds the empty
 * list and adapter that onStart's fetch callback later fills. A pick goes to the target fragment
 * as a RESULT_OK intent if one is set, otherwise to the Listener, and then the dialog closes.
 */
package wash.rocket.xor.rocketwash.ui.main.profile.selectcar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.dto.CarsMakes;

import wash.rocket.xor.rocketwash.adapters.DialogRecyclerViewAdapter;
import wash.rocket.xor.rocketwash.model.DialogItem;
import wash.rocket.xor.rocketwash.model.Vehicle;
import wash.rocket.xor.rocketwash.ui.Dialoglist;

public class DialoglistCarBrands extends Dialoglist {

    Listener listener;
    /**
     * Passed to getDataByBrandId to choose the listed makes; as an Integer it may be null.
     */
    private Integer brandId;

    public static DialoglistCarBrands newInstance(Integer brandId) {
        DialoglistCarBrands dialog = new DialoglistCarBrands();
        dialog.brandId = brandId;
        dialog.setStyle(STYLE_NO_FRAME, 0);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter keeps this same list object, so onStart refills it in place rather than
        // replacing it.
        list = new ArrayList<>();
        adapter = new DialogRecyclerViewAdapter(list);
        recyclerView.setAdapter(adapter);
        toolbar.setTitle(getString(R.string.select_car_brand));
        adapter.setOnSelectedItem((item, position) -> {
            // The position indexes list, the same list the adapter displays.
            int id = list.get(position).id;
            String title = list.get(position).title;

            // The target fragment takes precedence over the listener
            if (getTargetFragment() != null) {
                Intent intent = new Intent();
                intent.putExtra("id", id);
                intent.putExtra("name", title);
                // The extras "id" and "name" carry the make's id and title back to the caller.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            } else {
                if (listener != null)
                    listener.onBrandIdSelected(new Vehicle.Brand(id, title));
            }
            // Allowing state loss lets the dialog close even after the host has saved its state.
            dismissAllowingStateLoss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every onStart, so each return to the screen fetches and rebuilds the list.
        apiSupport.getCars(result -> {
            progressBar.setVisibility(View.GONE);
            // Clearing first keeps a repeated fetch from duplicating rows.
            list.clear();

            if (result != null) {
                if (result.getData() != null) {
                    List<CarsMakes> dataByBrandId = result.getDataByBrandId(brandId);
                    for (int i = 0; i < dataByBrandId.size(); i++) {
                        CarsMakes carsMakes = dataByBrandId.get(i);
                        list.add(new DialogItem(carsMakes.getId(), carsMakes.getName(), false));
                    }
                }
                // This runs whenever a result arrives, even with null data, so the list then shows
                // empty.
                adapter.notifyDataSetChanged();
            }
            return Unit.INSTANCE;
        }, e -> {
            e.printStackTrace();
            Crashlytics.logException(e);
            dismissAllowingStateLoss();
            showToastError(getString(R.string.error_loading_data));
            progressBar.setVisibility(View.GONE);
            return Unit.INSTANCE;
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // With no listener, the cancel is sent to the target fragment, using the host activity's
        // own intent as the data.
        if (listener == null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
    }

    public interface Listener {
        void onBrandIdSelected(Vehicle.Brand brand);
    }
}
