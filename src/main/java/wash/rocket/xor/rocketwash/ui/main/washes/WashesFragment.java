/*
 * Lists wash services as two-line rows showing name and address. Tapping a row adds
 * WashServiceInfoApcFragment to the parent's contentContainer with a back-stack entry. load
 * requests the services for Constants.getOrganizationId() at the stored location. Without one, it
 * uses the activity's last location if the activity is a MainLocationProvider, and otherwise sends
 * no coordinates. Location updates reload only after a move of 100 metres or more, and a counter
 * drops answers that arrive out of date.
 */
package wash.rocket.xor.rocketwash.ui.main.washes;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.dto.WashService;

import wash.rocket.xor.rocketwash.ui.BaseFragment;
import wash.rocket.xor.rocketwash.ui.main.MainLocationProvider;
import wash.rocket.xor.rocketwash.ui.main.washes.details.WashServiceInfoApcFragment;
import wash.rocket.xor.rocketwash.util.Constants;

public class WashesFragment extends BaseFragment {

    /** Set by ContainerFragment when a location came before this screen. */
    Location location;
    /**
     * Set to true only by a current, successful answer. A view created while it is false loads
     * again, for example after a failed or replaced load.
     */
    private boolean loaded;
    /** Counts loads, so an older answer that comes late does not replace a newer one. */
    private int loads;
    private final List<WashService> washServices = new ArrayList<>();
    /**
     * The adapter and washServices outlive the view, so a new view shows the last rows at once.
     */
    private final Adapter adapter = new Adapter();

    @Override
    public int getTitleRes() {
        return R.string.main_tab_washes;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!loaded) load();
    }

    public void onLocationUpdated(Location location) {
        // distanceTo is in metres: a move of 80 m is ignored, while 150 m reloads. The first
        // update always passes because location is still null.
        if (this.location != null && this.location.distanceTo(location) < 100) return;
        this.location = location;
        // Cleared so that, if no view exists now, the next onViewCreated loads with the new
        // location.
        loaded = false;
        if (getView() != null) load();
    }

    private void load() {
        // The fallback location from the provider is used for this request only and is not stored
        // in location.
        Location l = location;
        // For example, loads goes to 1 and then to 2. The answer of load 1, arriving after load 2
        // has started, sees 1 != 2 and is dropped.
        final int load = ++loads;
        if (l == null && getActivity() instanceof MainLocationProvider)
            l = ((MainLocationProvider) getActivity()).getLastLocation();
        // Both coordinates are null when no location is known at all.
        apiSupport.getWashServices(l == null ? null : l.getLatitude(), l == null ? null : l.getLongitude(),
                Constants.getOrganizationId(), result -> {
                    // A dropped answer also leaves loaded as it was.
                    if (load != loads) return Unit.INSTANCE;
                    washServices.clear();
                    washServices.addAll(result);
                    adapter.notifyDataSetChanged();
                    loaded = true;
                    return Unit.INSTANCE;
                }, e -> {
                    e.printStackTrace();
                    // A failure leaves loaded false, so the next view that is created tries again.
                    showToastError(R.string.error_loading_data);
                    return Unit.INSTANCE;
                });
    }

    private void open(WashService washService) {
        // Inside ContainerFragment this is the tab's child manager. The details screen is added on
        // top rather than replacing this one, so this list keeps its view, ContainerFragment hides
        // it, and back pops the details screen.
        getParentFragmentManager().beginTransaction()
                .add(R.id.contentContainer, WashServiceInfoApcFragment.newInstance(washService))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled in onDestroy rather than onDestroyView, so a load can still finish while the
        // view is gone and the rows are ready for the next view.
        apiSupport.cancel();
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            WashService washService = washServices.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(washService.getName());
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(washService.getAddress());
            // The click listener is set again on each bind, so a recycled row opens the service it
            // now shows.
            holder.itemView.setOnClickListener(v -> open(washService));
        }

        @Override
        public int getItemCount() {
            return washServices.size();
        }
    }
}
