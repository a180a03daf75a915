/*
 * Shows the details of one completed order passed in the starting Intent. It first shows a
 * progress bar, then fetches the reservation details for that order and its organization from the
 * server. When they arrive it fills the totals and two lists, attached services and payment types.
 * A tap on the evaluate row opens the review screen for a result; on success the returned order
 * replaces the held one and the same result is passed back to whoever started this screen.
 */
package wash.rocket.xor.rocketwash.ui.main.history.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import kotlin.Unit;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.dto.OrderCompleted;

import wash.rocket.xor.rocketwash.ui.BaseActivity;
import wash.rocket.xor.rocketwash.ui.main.history.details.reviews.OrderReviewsActivity;
import wash.rocket.xor.rocketwash.ui.main.history.details.reviews.PaymentTypesAdapter;

public class OrderDetailActivity extends BaseActivity {

    private static final String TAG = OrderDetailActivity.class.getSimpleName();
    /**
     * Intent extra key built from the class name; both start methods write it and onCreate reads
     * it.
     */
    private static final String KEY_ORDER = TAG + "_ORDER";

    /**
     * Tags the review request so onActivityResult can tell its reply apart from others.
     */
    private static final int REQUEST_CODE_PUT_REVIEW = 4324;

    private Toolbar toolbar;
    private RecyclerView servicesRecyclerView;
    private RecyclerView paymentsTypeRecyclerView;
    private TextView totalAmountTextView;
    private TextView discountTextView;
    private TextView priceTextView;
    private TextView accruedBonusesTextView;
    private ViewGroup evaluateViewGroup;
    private ProgressBar progressBar;
    private ViewGroup contentContainer;

    private AttachedServicesAdapter attachedServicesAdapter = new AttachedServicesAdapter();
    private PaymentTypesAdapter paymentTypesAdapter = new PaymentTypesAdapter();

    private OrderCompleted orderCompleted;

    public static void startForResult(Activity activity, OrderCompleted orderCompleted, int requestCode) {
        Intent intent = new Intent(activity, OrderDetailActivity.class);
        intent.putExtra(KEY_ORDER, orderCompleted);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starting from a fragment sends the result to that fragment's onActivityResult rather than
     * the host activity's.
     */
    public static void startForResult(Fragment fragment, OrderCompleted orderCompleted, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), OrderDetailActivity.class);
        intent.putExtra(KEY_ORDER, orderCompleted);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        // The order must be in the Intent, since loadAttachedServices reads its id at once.
        // initView runs before initToolbar because the toolbar field is only set there.
        orderCompleted = (OrderCompleted) getIntent().getSerializableExtra(KEY_ORDER);

        initView();
        initToolbar();

        loadAttachedServices();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.activity_order_details_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progressBar);
        contentContainer = findViewById(R.id.contentContainer);
        evaluateViewGroup = findViewById(R.id.evaluateWorkContainer);
        servicesRecyclerView = findViewById(R.id.servicesRecyclerView);
        totalAmountTextView = findViewById(R.id.totalAmountTextView);
        discountTextView = findViewById(R.id.discountTextView);
        priceTextView = findViewById(R.id.priceTextView);
        paymentsTypeRecyclerView = findViewById(R.id.paymentsTypeRecyclerView);
        accruedBonusesTextView = findViewById(R.id.accruedBonusesTextView);

        evaluateViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderReviewsActivity.startForResult(OrderDetailActivity.this, orderCompleted, REQUEST_CODE_PUT_REVIEW);
            }
        });

        servicesRecyclerView.setHasFixedSize(false);
        servicesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        servicesRecyclerView.setAdapter(attachedServicesAdapter);

        paymentsTypeRecyclerView.setHasFixedSize(false);
        paymentsTypeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        paymentsTypeRecyclerView.setAdapter(paymentTypesAdapter);
    }

    /**
     * Called only after the details have loaded, so the order figures appear together with the
     * lists.
     */
    private void setDataToViews() {
        Locale locale = Locale.getDefault();
        totalAmountTextView.setText(String.format("%s", orderCompleted.getPrice()));
        discountTextView.setText(String.format("%s", orderCompleted.getFull_discount()));
        priceTextView.setText(String.format("%s", orderCompleted.getDiscounted_price()));
        // The bonuses are cast to int for the %d pattern, dropping any fractional part: 12.7 would
        // show as 12.
        accruedBonusesTextView.setText(String.format(locale, "%d", (int) orderCompleted.getAdded_bonuses()));
        // The evaluate row, the way to the review screen, is shown only for an order not yet
        // estimated.
        evaluateViewGroup.setVisibility(!orderCompleted.isEstimated() ? View.VISIBLE : View.GONE);
    }

    private void loadAttachedServices() {
        showProgress();
        // Both callbacks end by hiding progress, so the content area comes back either way. On
        // failure the totals are never set and the lists stay as they were, while the error
        // message shows in a toast. The callbacks return Unit.INSTANCE because they are Kotlin
        // function types.
        apiSupport.getReservationDetails(preferences.getSessionID(), orderCompleted.getId(), orderCompleted.getOrganization_id(), (reservationDetail) -> {
            setDataToViews();
            attachedServicesAdapter.showAttachedServices(reservationDetail.getAttached_services());
            paymentTypesAdapter.showTypes(reservationDetail.getReservation_payments());
            hideProgress();
            return Unit.INSTANCE;
        }, e -> {
            e.printStackTrace();
            Crashlytics.logException(e);
            Toast.makeText(OrderDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            hideProgress();
            return Unit.INSTANCE;
        });
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);
    }

    private void hideProgress() {
        contentContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply to the review request counts; a cancel or any other request code leaves
        // both the held order and this screen's result untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PUT_REVIEW) {
                // Forwards the review screen's Intent unchanged, so the caller gets the order
                // marked estimated under the same extra key.
                setResult(resultCode, data);
                orderCompleted = (OrderCompleted) data.getSerializableExtra(OrderCompleted.Companion.getEXTRA_ORDER_COMPLETED());
            }
        }
    }
}
