/*
 * Checks the days pager of the reservation times inside the wash screen. The date label follows
 * the next and prev buttons, one day's grid holds the day's free start times for the chosen
 * services, and a page far along the pager is cleared when the services change. It reuses
 * openWash, day and text from WashServiceInfoApcFragmentTest.
 */
package wash.rocket.xor.rocketwash.ui.main.washes.details.times;

import static org.junit.Assert.assertEquals;
import static wash.rocket.xor.rocketwash.ui.main.washes.details.WashServiceInfoApcFragmentTest.*;

import android.view.View;
import android.view.ViewGroup;

import me.rocketsoft.rocketwash.individual.base.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wash.rocket.xor.rocketwash.ui.main.washes.details.WashServiceInfoApcFragment;
import wash.rocket.xor.rocketwash.util.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class ReservationTimesFragmentTest {

    @Test
    public void nextAndPrevShowEachDaysFreeTimesForTheServicesDuration() throws Exception {
        WashServiceInfoApcFragment f = openWash("9004000011");
        View times = f.requireView().findViewById(R.id.container_times);
        // Page 0 shows the date for day position 0, which is what day() and the page index rely
        // on.
        assertEquals(TimeUtils.getFormattedDate(TimeUtils.getDayForPosition(0).getTime()), text(times, R.id.textViewDate));
        ViewGroup grid = day(f, 3);
        assertEquals(TimeUtils.getFormattedDate(TimeUtils.getDayForPosition(3).getTime()), text(times, R.id.textViewDate));
        // wash 1 is open 08:00-22:00 and Body wash takes 30 minutes: a slot each half hour
        assertEquals(28, grid.getChildCount());
        assertEquals("08:00", ((android.widget.TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("21:30", ((android.widget.TextView) grid.getChildAt(27)).getText().toString());
        // Prev moves back one page, from day 3 to day 2.
        times.findViewById(R.id.buttonPrev).performClick();
        assertEquals(TimeUtils.getFormattedDate(TimeUtils.getDayForPosition(2).getTime()), text(times, R.id.textViewDate));
    }

    /** Pages are keyed by position, so from the fifth day on a walk over keys 0..size() misses them. */
    @Test
    public void pagesFromTheFifthDayReloadWhenServicesChange() throws Exception {
        WashServiceInfoApcFragment f = openWash("9004000012");
        ViewGroup grid = day(f, 5);
        // Unticks the only service while page 5 is registered, so that page must also clear its
        // times.
        f.requireView().findViewById(R.id.checkBox).performClick();
        assertEquals(0, grid.getChildCount());
        // The grid's grandparent is the page root that holds the empty-state text.
        assertEquals("Choose services to see free times", text((View) grid.getParent().getParent(), R.id.emptyText));
    }
}
