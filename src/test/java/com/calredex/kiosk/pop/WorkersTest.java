/*
 * Tests the background workers. The first test checks that the app itself enqueues two unique
 * periodic works. The others run AldeDorWorker and TelemetryWorker against a MockWebServer and
 * check request paths, the bearer header, JSON bodies and PlayRecorder state after a success or a
 * 503. Workers are built by class name through the default WorkerFactory, with an executor that
 * runs tasks on the calling thread, so each test runs its worker to completion before it asserts.
 */
package com.calredex.kiosk.pop;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import aldedor.PlayRecorder;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import com.calredex.kiosk.telemetry.TelemetryWorker;
import config.Prefs;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and the stored api_base points the workers at it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The workers are expected to send device_id in bodies and "Bearer " plus device_token in
        // the Authorization header.
        Prefs.sp.edit().putString("api_base", server.url("/").toString())
                .putString("device_id", "pantalla-1").putString("device_token", "tok").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Builds the worker the way WorkManager does (default factory, by class name) and runs it. */
    private ListenableWorker.Result run(Class<?> worker) throws Exception {
        // The direct executor runs both background and task-executor work on the caller's thread.
        // Waiting up to 20 s on startWork's future makes a stuck worker fail the test instead of
        // hanging it.
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // createWorkerWithDefaultFallback builds the worker by reflection from its class name, as
        // WorkManager does for enqueued work.
        return WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, worker.getName(), params).startWork().get(20, SECONDS);
    }

    private JSONObject body(RecordedRequest request) throws Exception {
        // readUtf8 drains the recorded body, so each request can be parsed only once.
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void appEnqueuesBothPeriodicWorks() throws Exception {
        // No test here enqueues work, so both entries must come from app start-up. Each unique
        // name has one entry tagged with its worker class, and it is not finished because periodic
        // work stays enqueued between runs.
        for (Map.Entry<String, Class<?>> work : Map.<String, Class<?>>of("telemetry", TelemetryWorker.class, "aldedor", AldeDorWorker.class).entrySet()) {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(work.getKey()).get(20, SECONDS);
            assertEquals(1, infos.size());
            assertTrue(infos.get(0).getTags().contains(work.getValue().getName()));
            assertFalse(infos.get(0).getState().isFinished());
        }
    }

    @Test
    public void aldeDorUploadsPendingPlaysAndMarksThem() throws Exception {
        // recordPlay returns each play's hash. The second play is chained to the first, so its
        // prev_hash must equal h1 in the upload, and the nested meta object is sent unchanged.
        String h1 = PlayRecorder.INSTANCE.recordPlay(new JSONObject("{\"publicidad_id\":\"a\",\"meta\":{\"k\":1}}"));
        String h2 = PlayRecorder.INSTANCE.recordPlay(new JSONObject("{\"publicidad_id\":\"b\"}"));
        server.enqueue(new MockResponse().setBody("{\"accepted\":2}"));

        assertEquals(ListenableWorker.Result.success(), run(AldeDorWorker.class));
        RecordedRequest request = server.takeRequest(5, SECONDS);
        assertEquals("/api/device/plays", request.getPath());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        JSONObject sent = body(request);
        assertEquals("pantalla-1", sent.getString("device_id"));
        assertEquals(h1, sent.getJSONArray("plays").getJSONObject(0).getString("hash"));
        assertEquals(1, sent.getJSONArray("plays").getJSONObject(0).getJSONObject("meta").getInt("k"));
        assertEquals(h1, sent.getJSONArray("plays").getJSONObject(1).getString("prev_hash"));
        assertEquals(h2, sent.getJSONArray("plays").getJSONObject(1).getString("hash"));
        // After a successful answer both plays are marked uploaded, and only one request is made.
        assertEquals(0, PlayRecorder.INSTANCE.countUnuploaded());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aldeDorKeepsPlaysWhenThePanelFails() throws Exception {
        PlayRecorder.INSTANCE.recordPlay(new JSONObject("{\"publicidad_id\":\"a\"}"));
        server.enqueue(new MockResponse().setResponseCode(503));

        // A 503 turns into Result.retry(), and the play stays pending so that a later run can send
        // it again.
        assertEquals(ListenableWorker.Result.retry(), run(AldeDorWorker.class));
        assertEquals(1, PlayRecorder.INSTANCE.countUnuploaded());
    }

    @Test
    public void telemetrySendsStateAndRunsTheAnsweredCommands() throws Exception {
        PlayRecorder.INSTANCE.recordPlay(new JSONObject("{\"publicidad_id\":\"a\"}"));
        // Responses are served in order: the heartbeat answer carries a config and one command,
        // and the second response answers the command acknowledgement.
        server.enqueue(new MockResponse().setBody(
                "{\"config\":{\"cache_max_mb\":64},\"commands\":[{\"id\":\"c1\",\"type\":\"reload\"}]}"));
        server.enqueue(new MockResponse().setBody("{}"));

        assertEquals(ListenableWorker.Result.success(), run(TelemetryWorker.class));
        RecordedRequest beat = server.takeRequest(5, SECONDS);
        assertEquals("/api/device/heartbeat", beat.getPath());
        JSONObject state = body(beat);
        // pop_pending counts the single play recorded above that has not been uploaded.
        assertEquals(1, state.getInt("pop_pending"));
        assertTrue(state.has("status") && state.has("cache") && state.has("app_version"));
        RecordedRequest ack = server.takeRequest(5, SECONDS);
        assertEquals("/api/device/command-ack", ack.getPath());
        JSONObject acked = body(ack);
        assertEquals("c1", acked.getString("command_id"));
        assertTrue(acked.getBoolean("ok"));
        // The config returned by the heartbeat is stored as the remote config.
        assertEquals(64, Prefs.getRemoteConfig().getInt("cache_max_mb"));
    }
}
