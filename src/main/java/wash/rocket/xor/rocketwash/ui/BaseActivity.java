/*
 * Base screen that subclasses extend for shared helpers. It places a phone call with runtime
 * permission handling, keeps one reusable progress dialog, and shows plain and styled toasts.
 * Analytics events are sent only when Constants.isAggregator() is true. Subclasses set up
 * dependencies by overriding initInjections, which onCreate runs before the framework's own
 * onCreate. The shared apiSupport object is cancelled in onStop.
 */
package wash.rocket.xor.rocketwash.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.facebook.appevents.AppEventsLogger;
import com.yandex.metrica.YandexMetrica;

import java.util.Map;

import me.rocketsoft.rocketwash.individual.base.R;
import me.rocketwash.client.data.api.support.ApiSupportImpl;

import wash.rocket.xor.rocketwash.di.ComponentProvider;
import wash.rocket.xor.rocketwash.util.Constants;
import wash.rocket.xor.rocketwash.util.Preferences;

public class BaseActivity extends AppCompatActivity {
    protected static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Created on the first show and reused for every later one, so each activity has at most one
     * progress dialog.
     */
    private ProgressDialog progressDialog;
    @Deprecated
    //Необходимо избавиться от данной зависимости
    protected Preferences preferences = ComponentProvider.INSTANCE.getAppComponent().getPreferences();
    protected ApiSupportImpl apiSupport = new ApiSupportImpl();
    protected AppEventsLogger appEventsLogger;
    /**
     * Request code sent with the CALL_PHONE permission request.
     */
    private static final int PERMISSION_REQUEST_CALL_PHONE = 312;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injections run before super.onCreate, so they are already set when the framework
        // restores saved state and any restored fragments.
        initInjections();
        super.onCreate(savedInstanceState);
    }

    protected void initInjections() {

    }

    /**
     * On API 23 and later, a missing CALL_PHONE permission only triggers the request, and this
     * invocation places no call. Older versions grant the permission at install time, so they dial
     * straight away.
     */
    protected void call(String phone_number, int index, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
            } else {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    internalCall(phone_number, index, type);
                }
            }
        } else {
            internalCall(phone_number, index, type);
        }
    }

    private void internalCall(String phone_number, int index, String type) {
        // A null number leaves phone empty, so the intent carries "tel:" with no digits.
        String phone = "";
        if (phone_number != null) {
            // Strips formatting characters, so "+7 (912) 345-67-89" becomes "+79123456789". Other
            // characters, such as dots, are kept.
            phone = phone_number
                    .replace("(", "")
                    .replace(")", "")
                    .replace(" ", "")
                    .replace("-", "");
        }

        Log.d(TAG, "cal " + phone);

        // ACTION_CALL dials at once without showing the dialer first, which is why CALL_PHONE is
        // required.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
    }

    public void showProgressDialog(int titleId, int messageId, DialogInterface.OnCancelListener cancelListener) {
        showProgressDialog(getString(titleId), getString(messageId), cancelListener);
    }

    protected void showProgressDialog(String title, String message, DialogInterface.OnCancelListener cancelListener) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);

        // While a dialog is visible, a second request is dropped: its title, message and cancel
        // listener are not applied to the visible dialog.
        if (progressDialog.isShowing()) {
            Log.e(TAG, "progress dialog already showing");
            return;
        }

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setOnCancelListener(cancelListener);

        progressDialog.show();
    }

    /**
     * If no dialog was ever created or none is showing, this only logs an error and returns.
     */
    public void hideProgressDialog() {

        if (progressDialog == null) {
            Log.e(TAG, "progress dialog is NULL");
            return;
        }
        if (!progressDialog.isShowing()) {
            Log.e(TAG, "progress dialog is not showing");
            return;
        }

        progressDialog.dismiss();
    }


    public void showMessage(int messageId) {
        showMessage(getString(messageId));
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message, int resId, int duration) {
        final Toast toast = Toast.makeText(this, message, duration);
        // The inflated layout must contain a TextView with id text; otherwise findViewById returns
        // null and setText throws.
        View layout = getLayoutInflater().inflate(resId, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        toast.setView(layout);
        toast.show();
    }

    public void showToastOk(String message) {
        showToast(message, R.layout.toast_ok, Toast.LENGTH_SHORT);
    }

    public void showToastOk(int messageId) {
        showToastOk(getString(messageId));
    }

    public void showToastError(String message) {
        showToast(message, R.layout.toast_error, Toast.LENGTH_LONG);
    }

    public void showToastError(int messageId) {
        showToastError(getString(messageId));
    }

    public void showToastWarn(String message) {
        showToast(message, R.layout.toast_warning, Toast.LENGTH_LONG);
    }

    public void showToastWarn(int messageId) {
        showToastWarn(getString(messageId));
    }

    public void sendEvent(String eventName, Map<String, Object> eventValues) {
        // eventValues must not be null, because its size is read for this log before the
        // aggregator check.
        Log.d(TAG, "sendEvent: event " + eventName + " - values " + eventValues.size());
        if (Constants.isAggregator()) {
            YandexMetrica.reportEvent(eventName, eventValues);
        } else Log.e(TAG, "sendEvent: the app is not Aggregator");
    }

    public void sendEvent(String eventName) {
        Log.d(TAG, "pre-sendEvent: event - " + eventName);
        if (Constants.isAggregator()) {
            YandexMetrica.reportEvent(eventName);


            Log.d(TAG, "sendEvent: event - " + eventName);
        } else Log.e(TAG, "sendEvent: the app is not Aggregator");
    }

    public void sendFacebookEvent(String eventName) {
        Log.d(TAG, "pre-sendFacebookEvent: event - " + eventName);
        if (Constants.isAggregator()) {
            // The Facebook logger is created on first use and kept for later events from this
            // activity.
            if (appEventsLogger == null)
                appEventsLogger = AppEventsLogger.newLogger(this);

            appEventsLogger.logEvent(eventName);


            Log.d(TAG, "sendFacebookEvent: event - " + eventName);
        } else Log.e(TAG, "sendFacebookEvent: the app is not Aggregator");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including when another activity covers this one, not only when the
        // activity finishes.
        apiSupport.cancel();
    }
}
