/*
 * Shows the payments of one order as name/amount rows. It reuses NameValueHolder from
 * AttachedServicesAdapter, so both lists share the list_item_name_value row.
 */
package wash.rocket.xor.rocketwash.ui.main.history.details.reviews;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.rocketwash.client.data.dto.ReservationPayment;

import wash.rocket.xor.rocketwash.ui.main.history.details.AttachedServicesAdapter.NameValueHolder;

/**
 * The payments of one order: a row of payment type and amount.
 */
public class PaymentTypesAdapter extends RecyclerView.Adapter<NameValueHolder> {

    /**
     * The adapter owns this list, which is refilled only by showTypes.
     */
    private final List<ReservationPayment> payments = new ArrayList<>();

    public void showTypes(List<ReservationPayment> list) {
        payments.clear();
        payments.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public NameValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NameValueHolder(parent);
    }

    @Override
    public void onBindViewHolder(NameValueHolder holder, int position) {
        ReservationPayment payment = payments.get(position);
        holder.name.setText(payment.getName());
        // The amount is shown as its toString gives it, with no formatting added.
        holder.value.setText(String.format("%s", payment.getAmount()));
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }
}
