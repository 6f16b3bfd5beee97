package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbOllamaMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download and install the model requested by the user when it is not already present on the Ollama
 * server: pull of the model, pull of the RAG embedding model when it is missing, and install of
 * Ollama itself (embedded mode only). Each installation runs in a background thread, is tracked as
 * a task, and reports its progression so that the user interface can display a progress bar.
 */
public class OllamaInstallManager {

    private static final Logger LOG = LoggerFactory.getLogger(OllamaInstallManager.class.getName());
    private static OllamaInstallManager INSTANCE;

    public enum Phase {
        DOWNLOAD_OLLAMA, START_OLLAMA, PULL_MODEL, PULL_EMBEDDING_MODEL, READY
    }

    public enum Status {
        RUNNING, DONE, ERROR, CANCELLED
    }

    /**
     * An installation task and its live progression.
     */
    public static class Task {

        /**
         * Key of the task in the tasks map, and the handle the user interface polls with.
         */
        final String id = UUID.randomUUID().toString();
        final GJaxbOllamaMode mode;
        final String url;
        final String model;
        /**
         * The volatile fields are written by the install thread and read by the threads that call
         * toMap or cancel.
         */
        volatile Status status = Status.RUNNING;
        volatile Phase phase;
        volatile long completed = 0;
        volatile long total = 0;
        volatile double bytesPerSecond = 0;
        volatile String message = "";
        volatile String error = null;
        volatile boolean cancelled = false;
        /**
         * Set by pull so that cancel, running on another thread, can close it and end a blocked
         * read.
         */
        volatile InputStream currentStream = null;
        final long startedAt = System.currentTimeMillis();

        /**
         * Only touched from the install thread, through progress and startPhase, so they need not
         * be volatile.
         */
        private long speedMark = System.currentTimeMillis();
        private long speedBytes = 0;

        Task(GJaxbOllamaMode mode, String url, String model) {
            this.mode = mode;
            this.url = url;
            this.model = model;
        }

        public String getId() {
            return id;
        }

        /**
         * The speed is recomputed at most once per second: 50,000,000 more bytes in 2000 ms gives
         * 25,000,000 bytes per second. It is clamped at zero because the completed count can fall
         * below the last mark.
         */
        void progress(long completed, long total) {
            this.completed = completed;
            this.total = total;
            long now = System.currentTimeMillis();
            if (now - speedMark >= 1000) {
                bytesPerSecond = Math.max(0, (completed - speedBytes) * 1000.0 / (now - speedMark));
                speedMark = now;
                speedBytes = completed;
            }
        }

        /**
         * The counters restart with each phase, so the percentage restarts at zero for every
         * download.
         */
        void startPhase(Phase phase, String message) {
            this.phase = phase;
            this.message = message;
            this.completed = 0;
            this.total = 0;
            this.bytesPerSecond = 0;
            this.speedMark = System.currentTimeMillis();
            this.speedBytes = 0;
            LOG.info("Ollama install {}: {}", id, message);
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", id);
            map.put("mode", mode.value());
            map.put("url", url);
            map.put("model", model);
            map.put("status", status.name());
            map.put("phase", phase != null ? phase.name() : null);
            map.put("message", message);
            map.put("completed", completed);
            map.put("total", total);
            // Null while the total is unknown, and capped at 100. For example 1.5e9 of 3e9 bytes
            // gives 50.
            map.put("percent", total > 0 ? Math.min(100, Math.round(completed * 100.0 / total)) : null);
            map.put("bytesPerSecond", Math.round(bytesPerSecond));
            map.put("error", error);
            return map;
        }
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    /**
     * Daemon threads do not keep the JVM alive when an install is still running at shutdown.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ollama-install");
        t.setDaemon(true);
        return t;
    });

    public static synchronized OllamaInstallManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OllamaInstallManager();
        }
        return INSTANCE;
    }

    /**
     * Start (or return the running) task to make the given model, and the RAG embedding model, available.
     *
     * @param mode      the Ollama mode
     * @param externalUrl the external Ollama url, when the mode requires it
     * @param model     the model to install on the Ollama server
     * @return the (possibly already running) task
     */
    public synchronized Task install(GJaxbOllamaMode mode, String externalUrl, String model) {
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException("No Ollama model to install");
        }
        if (mode == GJaxbOllamaMode.EXTERNAL && (externalUrl == null || externalUrl.isBlank())) {
            throw new IllegalArgumentException("No URL for the external Ollama server");
        }
        // The method is synchronized so that the search for a running task and the put below are
        // one atomic step, and two calls for the same server and model cannot both start a task.
        // External urls go through baseUrl, so a trailing slash does not make a second task for
        // the same server.
        String url = (mode == GJaxbOllamaMode.EMBEDDED)
                ? OllamaEmbeddedRuntime.getInstance().getBaseUrl()
                : OllamaModelCatalog.baseUrl(externalUrl);
        // One running task per server and model
        Optional<Task> running = tasks.values().stream()
                .filter(t -> t.status == Status.RUNNING && t.url.equals(url) && t.model.equals(model.trim()))
                .findFirst();
        if (running.isPresent()) {
            return running.get();
        }
        // The model is stored trimmed, matching the trimmed comparison above.
        Task task = new Task(mode, url, model.trim());
        tasks.put(task.id, task);
        executor.submit(() -> run(task));
        return task;
    }

    public Optional<Task> getTask(String id) {
        return Optional.ofNullable(tasks.get(id));
    }

    /**
     * Cancel a running installation. The current download stream is closed, which interrupts the pull.
     *
     * @return true when a running task was found, false when there was none (id unknown or already finished)
     */
    public boolean cancel(String id) {
        Task task = tasks.get(id);
        if (task == null || task.status != Status.RUNNING) {
            return false;
        }
        // The flag is set before the close so that the exception from the failing read is reported
        // as CANCELLED, not ERROR.
        task.cancelled = true;
        InputStream stream = task.currentStream;
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                LOG.debug("Close of the pull stream: {}", e.toString());
            }
        }
        // Also true when the task ends on its own between the check and the close.
        return true;
    }

    private void run(Task task) {
        try {
            // Ollama must be installed and started before the model checks below, which query the
            // server.
            if (task.mode == GJaxbOllamaMode.EMBEDDED) {
                OllamaEmbeddedRuntime runtime = OllamaEmbeddedRuntime.getInstance();
                if (!runtime.isInstalled()) {
                    task.startPhase(Phase.DOWNLOAD_OLLAMA, "Download of Ollama on the r-io server");
                    runtime.install(task::progress, () -> task.cancelled);
                }
                // Checked between phases because steps without an open stream cannot be
                // interrupted by closing it.
                checkCancelled(task);
                task.startPhase(Phase.START_OLLAMA, "Start of Ollama on the r-io server");
                runtime.ensureStarted();
            } else if (!OllamaModelCatalog.isReachable(task.url)) {
                // Checked first because listInstalled answers an empty list for an unreachable
                // server, which would otherwise lead to a pull against it.
                throw new IllegalStateException("No Ollama server answers on " + task.url);
            }

            checkCancelled(task);
            if (!OllamaModelCatalog.isInstalled(task.url, task.model)) {
                task.startPhase(Phase.PULL_MODEL, "Download of the model " + task.model);
                pull(task, task.model);
            }
            checkCancelled(task);
            String embedding = OllamaModelCatalog.getInstance().getEmbeddingModel();
            if (!OllamaModelCatalog.isInstalled(task.url, embedding)) {
                task.startPhase(Phase.PULL_EMBEDDING_MODEL, "Download of the RAG embedding model " + embedding);
                pull(task, embedding);
            }
            task.startPhase(Phase.READY, "Model " + task.model + " ready on " + task.url);
            task.status = Status.DONE;
        } catch (Exception e) {
            // Any exception after a cancel counts as a cancellation, including the I/O error from
            // the closed stream.
            if (task.cancelled) {
                task.status = Status.CANCELLED;
                task.message = "Installation cancelled";
                LOG.info("Ollama install {} cancelled", task.id);
                return;
            }
            task.status = Status.ERROR;
            task.error = e.getMessage() != null ? e.getMessage() : e.toString();
            LOG.error("Ollama install {} of {} on {} failed: {}", task.id, task.model, task.url, e.toString(), e);
        } finally {
            // Cleared in every outcome: success, error or cancel.
            task.currentStream = null;
        }
    }

    private static void checkCancelled(Task task) throws InterruptedException {
        if (task.cancelled) {
            throw new InterruptedException("Installation cancelled");
        }
    }

    /**
     * POST /api/pull (stream) and follow the downloads layer by layer, aggregating into one
     * byte-based progression for the whole model. Cancellation closes the stream, which makes the
     * pending read fail, and each line read checks the flag, for a cancel made before the stream
     * was stored.
     */
    private void pull(Task task, String model) throws Exception {
        // Only a connect timeout, because a request timeout would cut a download that lasts
        // several minutes.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        JSONObject body = new JSONObject().put("model", model).put("stream", true);
        HttpRequest request = HttpRequest.newBuilder(URI.create(task.url + "/api/pull"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Stored before the status check so that cancel can also close the stream while the error
        // body is read.
        task.currentStream = response.body();
        if (response.statusCode() / 100 != 2) {
            String error = new String(response.body().readAllBytes(), StandardCharsets.UTF_8);
            throw new IllegalStateException("Ollama refused the download of " + model
                    + ": HTTP " + response.statusCode() + " " + error);
        }

        // The server reports progress per layer, and summing every digest seen so far gives the
        // model total. Layer A at 2 of 4 GB and layer B at 0 of 1 GB give 2 of 5 GB. The total
        // grows when a new layer appears, so the percentage can drop back.
        Map<String, long[]> layers = new HashMap<>(); // digest -> {completed, total}
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                checkCancelled(task);
                if (line.isBlank()) {
                    continue;
                }
                JSONObject event = new JSONObject(line);
                if (event.has("error")) {
                    throw new IllegalStateException("Download of " + model + " failed: " + event.getString("error"));
                }
                String digest = event.optString("digest", null);
                // Events without a digest or a total carry only a status text and leave the
                // progression unchanged.
                if (digest != null && event.has("total")) {
                    layers.put(digest, new long[]{event.optLong("completed", 0), event.getLong("total")});
                    long completed = layers.values().stream().mapToLong(l -> l[0]).sum();
                    long total = layers.values().stream().mapToLong(l -> l[1]).sum();
                    task.progress(completed, total);
                }
                if ("success".equals(event.optString("status"))) {
                    return;
                }
            }
        }
        // The stream ended with no "success"
        checkCancelled(task);
        throw new IllegalStateException("Download of " + model + " interrupted by the Ollama server");
    }
}
