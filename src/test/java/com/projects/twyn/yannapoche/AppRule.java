package com.projects.twyn.yannapoche;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.projects.twyn.yannapoche.activities.MainActivity;
import com.projects.twyn.yannapoche.database.SessionManager;
import com.projects.twyn.yannapoche.models.Advert;
import com.projects.twyn.yannapoche.retrofit.interfaces.ApiClient;
import com.projects.twyn.yannapoche.utils.EventBus;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stubs/ API server, on a fresh copy of its data, on the port of the app's api_base_url
 * setting for each test; and drives the app as its tests need.
 */
public class AppRule extends ExternalResource {
    private static final Path DATA = Paths.get("stubs/apiserver/adverts.json");

    private ApiServer server;
    private HttpServer gateway;
    private int port;

    @Override
    protected void before() throws Exception {
        // Each test has a new application, as a new process would: the session it stores is not
        // the last test's, the last test's screens no longer listen on the bus, and its picture
        // loads are gone.
        Field session = SessionManager.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        Field channels = EventBus.class.getDeclaredField("channels");
        channels.setAccessible(true);
        ((SparseArray<?>) channels.get(null)).clear();
        Glide.tearDown();
        Context context = RuntimeEnvironment.getApplication();
        port = URI.create(context.getString(R.string.api_base_url)).getPort();
        server = new ApiServer(DATA, port);
    }

    @Override
    protected void after() {
        // The test's calls end, and post their callbacks, while it still runs, not in the next one.
        Retrofit client = ApiClient.getClient(RuntimeEnvironment.getApplication());
        Dispatcher calls = ((OkHttpClient) client.callFactory()).dispatcher();
        idleUntil(() -> calls.runningCallsCount() == 0);
        if (gateway != null) {
            gateway.stop(0);
        } else {
            server.stop();
        }
    }

    /** Puts in the API server's place a gateway that answers every call with this status and page. */
    public void gateway(int status, String page) throws IOException {
        server.stop();
        gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        gateway.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gateway.start();
    }

    /** The advert of the data file with this id, as the API sends it. */
    public static Advert advert(String id) {
        try (Reader reader = Files.newBufferedReader(DATA)) {
            for (JsonElement advert : new Gson().fromJson(reader, JsonObject.class).getAsJsonArray("adverts")) {
                if (advert.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return new Gson().fromJson(advert, Advert.class);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no advert " + id);
    }

    /** An advert from its JSON. */
    public static Advert parse(String json, Object... args) {
        return new Gson().fromJson(String.format(json, args), Advert.class);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Starts MainActivity and waits until its six lists have their first pages. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntilLoaded(activity);
        return activity;
    }

    /** Runs the main looper until no list of MainActivity shows its spinner. */
    public static void idleUntilLoaded(MainActivity activity) {
        idleUntil(() -> {
            for (int i = 0; i < 6; i++) {
                if (((SwipeRefreshLayout) fragment(activity, i).getView().findViewById(R.id.refresh)).isRefreshing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The list fragment of MainActivity at this tab. */
    public static Fragment fragment(MainActivity activity, int tab) {
        return ((FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter()).getItem(tab);
    }

    public static RecyclerView list(MainActivity activity, int tab) {
        return fragment(activity, tab).getView().findViewById(R.id.recyclerView);
    }

    /** A row of the list at this position, bound as the list binds it. */
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The titles of the list's rows. */
    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(list, i), R.id.title));
        }
        return titles;
    }
}
