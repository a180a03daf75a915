/*
 * A base dialog fragment for pick-from-a-list screens. onCreateView inflates dialog_list, keeps
 * its toolbar, progress bar and recycler view in protected fields, and gives the recycler view a
 * vertical LinearLayoutManager, but it sets no adapter. Subclasses create list and adapter
 * themselves and make their requests through the shared apiSupport, whose cancel() runs on every
 * stop. showToastError shows its message only while an activity is attached.
 */
package wash.rocket.xor.rocketwash.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.api.support.ApiSupportImpl;

import wash.rocket.xor.rocketwash.adapters.DialogRecyclerViewAdapter;
import wash.rocket.xor.rocketwash.model.DialogItem;

public class Dialoglist extends DialogFragment {

    /**
     * Left null here, so a subclass must set list and adapter before it binds rows or notifies
     * changes.
     */
    protected List<DialogItem> list;
    protected DialogRecyclerViewAdapter adapter;
    protected RecyclerView recyclerView;
    protected Toolbar toolbar;
    protected ProgressBar progressBar;
    protected ApiSupportImpl apiSupport = new ApiSupportImpl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        apiSupport.cancel();
    }

    protected void showToastError(String message) {
        // After the dialog is detached, getActivity() is null, so a late error message is dropped
        // and no toast is shown.
        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
}
