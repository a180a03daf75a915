/*
 * Base for screens that show one wash service. On create it gets the service from the subclass
 * through getWashService and keeps the service's tenant user attributes. Once the view exists, it
 * reads the stored user and shows or hides the discount and bonus texts based on those attributes.
 * The service also supplies the screen title and the ids added to analytics events that subclasses
 * send through sendWashEvent.
 */
package wash.rocket.xor.rocketwash.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.dto.Balance;
import me.rocketwash.client.data.dto.UserAttributes;
import me.rocketwash.client.data.dto.WashService;

import wash.rocket.xor.rocketwash.model.User;

public abstract class ServiceInfoFragmentAbs extends BaseFragment {

    private static final String TAG = ServiceInfoFragmentAbs.class.getSimpleName();

    protected WashService washService;
    protected User user;
    protected UserAttributes userAttributes;

    private View containerDiscounts;
    private TextView txtDiscount, txtBonuses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps washService and userAttributes across configuration
        // changes, so onCreate does not run again for a rotated screen.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        washService = getWashService();
        userAttributes = washService.getTenant_user_attributes();
        if (washService != null) {
            washService.var_dump();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        user = preferences.getUser();
        containerDiscounts = view.findViewById(R.id.discount_container);
        txtDiscount = view.findViewById(R.id.my_discount_text_view);
        txtBonuses = view.findViewById(R.id.my_bonuses_text_view);

        initPointsAndDiscounts();
    }

    private void initPointsAndDiscounts() {
        // A missing attribute set counts as zero discount and zero bonuses, which hides both texts
        // and the container.
        final int discount = userAttributes != null ? userAttributes.getDiscount() : 0;
        final Balance balance = userAttributes != null ? userAttributes.getFinancial_center_user_bonuses_balance() : null;
        // The bonus balance is cast to int before the greater-than-zero test and before it is
        // formatted.
        final int bonuses = balance != null ? (int) balance.getAmount() : 0;
        txtDiscount.setVisibility(discount > 0 ? View.VISIBLE : View.GONE);
        txtBonuses.setVisibility(bonuses > 0 ? View.VISIBLE : View.GONE);
        // The container shows when either value is positive; for example, discount 0 and bonuses 5
        // shows the container with only the bonus line.
        containerDiscounts.setVisibility(discount > 0 || bonuses > 0 ? View.VISIBLE : View.GONE);
        txtDiscount.setText(String.format(getString(R.string.my_discount_), discount));
        txtBonuses.setText(String.format(getString(R.string.my_bonuses_), bonuses));
    }

    @Override
    public String getTitle(Context context) {
        return washService.getName();
    }

    protected abstract WashService getWashService();


    /**
     * Needs onViewCreated to have run, since user is only set there; before that, or with no
     * stored user, the event is dropped without notice.
     */
    protected void sendWashEvent(String name) {
        if (user == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", user.getId());
        params.put("organization_id", washService.getOrganization_id());
        params.put("service_location_id", washService.getId());
        sendEvent(name, params);
    }
}
