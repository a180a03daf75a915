/*
 * Shows the services of one order as name/value rows. showAttachedServices replaces the whole list
 * at once. NameValueHolder inflates list_item_name_value and looks up its two text views, and
 * PaymentTypesAdapter reuses it for its own rows.
 */
package wash.rocket.xor.rocketwash.ui.main.history.details;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.dto.AttachedService;

/**
 * The services of one order: a row of name (with the count when above one) and price.
 */
public class AttachedServicesAdapter extends RecyclerView.Adapter<AttachedServicesAdapter.NameValueHolder> {

    /**
     * The adapter owns this list. Adding to or removing from the caller's list later changes
     * nothing here until showAttachedServices is called again.
     */
    private final List<AttachedService> services = new ArrayList<>();

    public void showAttachedServices(List<AttachedService> list) {
        services.clear();
        services.addAll(list);
        // A full refresh is done, with no per-item change events.
        notifyDataSetChanged();
    }

    @Override
    public NameValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NameValueHolder(parent);
    }

    @Override
    public void onBindViewHolder(NameValueHolder holder, int position) {
        AttachedService service = services.get(position);
        // With a count of 3 a row reads "Wash x3". With a count of 1 or less only the name is
        // shown.
        holder.name.setText(service.getCount() > 1 ? service.getName() + " x" + service.getCount() : service.getName());
        // The price is shown as its toString gives it, with no currency sign or rounding added
        // here.
        holder.value.setText(String.format("%s", service.getPrice()));
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    /**
     * A row of list_item_name_value, shared with PaymentTypesAdapter.
     */
    public static class NameValueHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final TextView value;

        public NameValueHolder(ViewGroup parent) {
            // attachToRoot is false because the RecyclerView adds the row to itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_name_value, parent, false));
            name = itemView.findViewById(R.id.name);
            value = itemView.findViewById(R.id.value);
        }
    }
}
