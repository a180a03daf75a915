/*
 * A picker for the car models of one brand. newInstance stores the brand, onActivityCreated wires
 * up the adapter and its click handler, and each onStart requests that brand's models and fills
 * the rows. Picking a row gives the listener a Vehicle.Model and closes the dialog. A failed
 * request closes the dialog and shows a toast.
 */
package wash.rocket.xor.rocketwash.ui.main.profile.selectcar;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.dto.CarModel;

import wash.rocket.xor.rocketwash.adapters.DialogRecyclerViewAdapter;
import wash.rocket.xor.rocketwash.model.DialogItem;
import wash.rocket.xor.rocketwash.model.Vehicle;
import wash.rocket.xor.rocketwash.ui.Dialoglist;

public class DialoglistCarModels extends Dialoglist {

    private Listener listener;
    private Vehicle.Brand brand;
    /**
     * Kept in parallel with list: row i of the list is built from models.get(i), and both are
     * refilled together in onStart.
     */
    private final List<CarModel> models = new ArrayList<>();

    public static DialoglistCarModels newInstance(Vehicle.Brand brand) {
        DialoglistCarModels dialog = new DialoglistCarModels();
        dialog.brand = brand;
        // The style is applied before the dialog is shown, which is why it is set here in
        // newInstance.
        dialog.setStyle(STYLE_NO_FRAME, 0);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        list = new ArrayList<>();
        adapter = new DialogRecyclerViewAdapter(list);
        recyclerView.setAdapter(adapter);
        toolbar.setTitle(getString(R.string.select_car_model));
        adapter.setOnSelectedItem((item, position) -> {
            // The clicked position indexes into models, which works because both lists were filled
            // in the same order.
            CarModel model = models.get(position);
            if (listener != null)
                listener.onModelIdSelected(new Vehicle.Model(model.getId(), model.getName()));
            // Allowing state loss lets a pick made after the activity saved its state close the
            // dialog without throwing.
            dismissAllowingStateLoss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so coming back to the dialog loads again. Both lists are
        // cleared first, so no rows are doubled.
        apiSupport.getCarModels(brand.getId(), result -> {
            progressBar.setVisibility(View.GONE);
            models.clear();
            models.addAll(result);
            list.clear();
            for (CarModel model : models)
                list.add(new DialogItem((int) model.getId(), model.getName(), false));
            adapter.notifyDataSetChanged();
            return Unit.INSTANCE;
        }, e -> {
            e.printStackTrace();
            // The dialog is closed before the toast; showToastError still needs an attached
            // activity to show it.
            dismissAllowingStateLoss();
            showToastError(getString(R.string.error_loading_data));
            return Unit.INSTANCE;
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onModelIdSelected(Vehicle.Model model);
    }
}
