package wash.rocket.xor.rocketwash.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import me.rocketsoft.rocketwash.individual.base.R;

/**
 * A wash service screen that can share the wash and its chosen services as text.
 */
public abstract class MapServiceInfoFragmentAbs extends ServiceInfoFragmentAbs {

    /**
     * The services are read from the checked rows of the services table, the one place the
     * subclass shows them: one "name: price" line per checked row.
     */
    protected void share() {
        StringBuilder text = new StringBuilder(washService.getName()).append('\n').append(washService.getAddress());
        ViewGroup table = getView() == null ? null : getView().findViewById(R.id.tableServicesContent);
        for (int i = 0; table != null && i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            CheckBox checkBox = row.findViewById(R.id.checkBox);
            TextView sum = row.findViewById(R.id.sum);
            if (checkBox != null && checkBox.isChecked()) {
                text.append('\n').append(checkBox.getText()).append(": ").append(sum.getText());
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, washService.getName())
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
    }
}
