package com.projects.twyn.yannapoche;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.projects.twyn.yannapoche.models.Advert;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stubs/ API server, with a fresh copy of its data, on the port of the app's api_base_url
 * setting for each test.
 */
public class StubServer extends ExternalResource {
    public static final Path DATA = Paths.get("stubs/apiserver/adverts.json");

    private ApiServer server;

    @Override
    protected void before() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        int port = URI.create(context.getString(R.string.api_base_url)).getPort();
        server = new ApiServer(DATA, port);
    }

    @Override
    protected void after() {
        server.stop();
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
}
