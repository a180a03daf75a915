/*
 * Collects a star rating and a comment for one completed order and sends them to the server as an
 * answer. While the request runs, only the loading view shows. On success the order is marked
 * estimated and returned to the caller under OrderCompleted's EXTRA_ORDER_COMPLETED key, and the
 * screen closes. On failure the form comes back so the user can try again.
 */
package wash.rocket.xor.rocketwash.ui.main.history.details.reviews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.dto.Answer;
import me.rocketwash.client.data.dto.OrderCompleted;

import wash.rocket.xor.rocketwash.ui.BaseActivity;

public class OrderReviewsActivity extends BaseActivity {

    private static final String TAG = OrderReviewsActivity.class.getSimpleName();
    /**
     * Extra key read in onCreate; only startForResult writes it.
     */
    private static final String KEY_ORDER = TAG + "_ORDER";

    private Toolbar toolbar;
    private ViewGroup loadingContainer;
    private ViewGroup contentContainer;
    private ViewGroup emptyContainer;
    private Button sendButton;

    private EditText commentEditText;
    private RatingBar ratingBar;

    private OrderCompleted orderCompleted;

    public static void startForResult(Activity activity, OrderCompleted order, int requestCode) {
        Intent intent = new Intent(activity, OrderReviewsActivity.class);
        intent.putExtra(KEY_ORDER, order);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_reviews);

        orderCompleted = (OrderCompleted) getIntent().getSerializableExtra(KEY_ORDER);

        // initViews runs first, since initToolbar uses the toolbar field set there.
        initViews();
        initToolbar();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.activity_order_reviews_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        loadingContainer = findViewById(R.id.loadingContainer);
        contentContainer = findViewById(R.id.contentContainer);
        emptyContainer = findViewById(R.id.emptyContainer);

        sendButton = findViewById(R.id.sendButton);

        ratingBar = findViewById(R.id.rating_bar);
        commentEditText = findViewById(R.id.commentEditText);

        sendButton.setOnClickListener(view -> sendAnswers());
    }

    private void sendAnswers() {
        showProgress();
        // The rating is truncated to whole stars, so 3.5 becomes 3.
        int stars = (int) ratingBar.getRating();

        Answer answer = new Answer(0);
        // The comment is sent exactly as typed, and may be empty.
        answer.setComment(commentEditText.getText().toString());
        answer.setStarsCount(stars);

        apiSupport.answerOfQuestions(preferences.getSessionID(), orderCompleted.getId(), orderCompleted.getOrganization_id(), "aggregator", answer,
                (result) -> {
                    hideProgress();
                    // Marks the local copy before it goes into the result Intent, so the caller
                    // sees the estimated flag.
                    orderCompleted.setEstimated(true);
                    setResult(RESULT_OK, new Intent().putExtra(OrderCompleted.Companion.getEXTRA_ORDER_COMPLETED(), orderCompleted));
                    Toast.makeText(OrderReviewsActivity.this, R.string.activity_order_reviews_sent_successful, Toast.LENGTH_SHORT).show();
                    // setResult comes before finish so the result is delivered when the screen
                    // closes.
                    finish();
                    return Unit.INSTANCE;
                }, (e) -> {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Toast.makeText(OrderReviewsActivity.this, R.string.activity_order_reviews_sent_error, Toast.LENGTH_SHORT).show();
                    // Restores the form, keeping the rating and text in place for a retry.
                    hideProgress();
                    return Unit.INSTANCE;
                });
    }

    private void showProgress() {
        loadingContainer.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
    }

    /**
     * The empty container stays hidden in both states; neither progress method ever shows it.
     */
    private void hideProgress() {
        contentContainer.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
    }
}
