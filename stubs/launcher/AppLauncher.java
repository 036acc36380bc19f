/*
 * The host's part of starting the app here, where Robolectric stands in for the device: it starts
 * the stubs/ API server on the port of the app's api_base_url setting, builds MainActivity, runs
 * the main looper until the first pages have arrived, and prints each list, row by row, as the
 * screen shows it. Its name keeps it out of the plain test command; the README gives its own.
 */
package launcher;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port = URI.create(context.getString(R.string.api_base_url)).getPort();
        ApiServer server = new ApiServer(Paths.get("stubs/apiserver/adverts.json"), port);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            FragmentPagerAdapter lists = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
            // The first pages have arrived when no list shows its spinner any more.
            for (int i = 0; i < 250 && loading(lists); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            for (int i = 0; i < lists.getCount(); i++) {
                System.out.println("== " + lists.getPageTitle(i));
                RecyclerView list = lists.getItem(i).getView().findViewById(R.id.recyclerView);
                RecyclerView.Adapter adapter = list.getAdapter();
                for (int position = 0; position < adapter.getItemCount(); position++) {
                    RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
                    adapter.bindViewHolder(row, position);
                    System.out.println(String.join(" | ", text(row.itemView, R.id.title), text(row.itemView, R.id.price),
                            text(row.itemView, R.id.category), text(row.itemView, R.id.address),
                            text(row.itemView, R.id.dateLabel) + " " + text(row.itemView, R.id.date)));
                }
            }
        } finally {
            server.stop();
        }
    }

    private static boolean loading(FragmentPagerAdapter lists) {
        for (int i = 0; i < lists.getCount(); i++) {
            if (((android.support.v4.widget.SwipeRefreshLayout) lists.getItem(i).getView().findViewById(R.id.refresh)).isRefreshing()) {
                return true;
            }
        }
        return false;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
