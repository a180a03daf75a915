/*
 * Shows a user's completed orders as a list of rows, each with date, price and added bonuses. The
 * list is replaced in whole by setOrderCompletedList or patched one order at a time by
 * updateOrder. Each view holder fills its row on bind, and a tap hands that row's order to the
 * registered listener.
 */
package wash.rocket.xor.rocketwash.ui.main.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.dto.OrderCompleted;

import wash.rocket.xor.rocketwash.util.Util;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * Owned by the adapter: callers' lists are copied into it, never kept, so changing a list
     * after passing it in does not change what is shown.
     */
    private List<OrderCompleted> orderCompletedList = new ArrayList<>();

    private OnItemClickListener onItemClickListener;

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        holder.bind(orderCompletedList.get(position));
    }

    @Override
    public int getItemCount() {
        return orderCompletedList.size();
    }

    /**
     * Clears and refills the held list, then redraws every row; a null argument throws on addAll
     * after the list has already been cleared.
     */
    public void setOrderCompletedList(List<OrderCompleted> orderCompletedList) {
        this.orderCompletedList.clear();
        this.orderCompletedList.addAll(orderCompletedList);
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return orderCompletedList.size() == 0;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Finds the order by equals, so the incoming copy replaces the element it equals and only that
     * row is redrawn; an order not in the list (index -1) is ignored.
     */
    public void updateOrder(OrderCompleted orderCompleted) {
        int index = orderCompletedList.indexOf(orderCompleted);
        if (index != -1) {
            orderCompletedList.set(index, orderCompleted);
            notifyItemChanged(index);
        }
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView sum;
        public TextView time;
        public TextView accrued;

        public HistoryViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order, parent, false));
            sum = itemView.findViewById(R.id.txtSum);
            time = itemView.findViewById(R.id.time);
            accrued = itemView.findViewById(R.id.txtAccruedBonuses);
        }

        /**
         * The click listener is set anew on each bind because holders are recycled, and a holder
         * reused for another position must report its current order. The listener field is read at
         * click time, so a listener set after binding still gets clicks, and with none set taps do
         * nothing.
         */
        public void bind(final OrderCompleted order) {
            this.time.setText(Util.dateToDD_MMMM_YYYY(order.getTime_start_Date()));
            this.sum.setText(itemView.getContext().getString(R.string.history_item_sum, order.getPrice()));
            // Added bonuses of 50, for example, show as "+50".
            this.accrued.setText(String.format("+%s", order.getAdded_bonuses()));
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(order);
                    }
                }
            });
        }
    }

    interface OnItemClickListener {
        void onItemClick(OrderCompleted orderCompleted);
    }
}
