/*
 * Shows DialogItem titles as single-line rows, using the platform simple_list_item_1 layout, and
 * reports a tap to an optional listener with the item and its position. The adapter keeps the
 * caller's list by reference, so changes to it appear only after the caller notifies the adapter.
 */
package wash.rocket.xor.rocketwash.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import wash.rocket.xor.rocketwash.model.DialogItem;

public class DialogRecyclerViewAdapter extends RecyclerView.Adapter<DialogRecyclerViewAdapter.ViewHolder> {

    private final List<DialogItem> list;
    private OnSelectedItem onSelectedItem;

    public DialogRecyclerViewAdapter(List<DialogItem> list) {
        this.list = list;
    }

    public void setOnSelectedItem(OnSelectedItem onSelectedItem) {
        this.onSelectedItem = onSelectedItem;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    /**
     * The cast holds because the root view of simple_list_item_1 is a TextView.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(list.get(position).title);
        // The position is read at click time, not captured at bind time, because a recycled or
        // moved holder may no longer sit at its bound position. NO_POSITION, as during a removal,
        // makes the tap do nothing.
        holder.itemView.setOnClickListener(v -> {
            int p = holder.getAdapterPosition();
            if (onSelectedItem != null && p != RecyclerView.NO_POSITION)
                onSelectedItem.onSelectedItem(list.get(p), p);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnSelectedItem {
        void onSelectedItem(DialogItem item, int position);
    }
}
