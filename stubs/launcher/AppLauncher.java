/*
 * The host's part of starting the app here, where Robolectric stands in for the device: through
 * AppRule it starts the stubs/ API server on the port of the app's api_base_url setting, builds
 * MainActivity and runs the main looper until the first pages have arrived; then it prints each
 * list, row by row, as the screen shows it. Its name keeps it out of the plain test command; the
 * README gives its own.
 */
package launcher;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.projects.twyn.yannapoche.AppRule;
import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.projects.twyn.yannapoche.AppRule.text;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void start() {
        MainActivity activity = AppRule.start();
        FragmentPagerAdapter lists = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
        for (int i = 0; i < lists.getCount(); i++) {
            System.out.println("== " + lists.getPageTitle(i));
            RecyclerView list = AppRule.list(activity, i);
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                View row = AppRule.row(list, position);
                System.out.println(String.join(" | ", text(row, R.id.title), text(row, R.id.price),
                        text(row, R.id.category), text(row, R.id.address),
                        text(row, R.id.dateLabel) + " " + text(row, R.id.date)));
            }
        }
    }
}
