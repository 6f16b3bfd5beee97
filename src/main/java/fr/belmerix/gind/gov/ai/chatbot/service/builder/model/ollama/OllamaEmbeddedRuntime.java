/*
 * Installs, starts and stops a local Ollama server for the application, keeping everything under
 * one home folder: the downloaded binary in bin/, models in models/ and the daemon output in
 * ollama.log. A single shared instance is built lazily with a shutdown hook that stops the daemon.
 * install() downloads the archive for the current OS and architecture, extracts it into bin.part
 * and then moves that folder to bin. ensureStarted() then finds the binary (the local copy first,
 * then the machine's own install) and launches "serve" bound to loopback. It polls the port until
 * the server answers, and stop() kills only the process this instance launched.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime of the Ollama LLM server embedded in r-io : download of the portable distribution,
 * start/stop of the process and location of the model store in the user folder
 * r-io (~/.embeddedOllamaRio).
 */
public class OllamaEmbeddedRuntime {

    private static final Logger LOG = LoggerFactory.getLogger(OllamaEmbeddedRuntime.class.getName());

    /** Default port of the embedded daemon. */
    public static final int DEFAULT_PORT = 11441;

    /** Base URL of the official Ollama releases. */
    static final String DOWNLOAD_BASE_URL =
            "https://github.com/ollama/ollama/releases/latest/download/";

    /**
     * ensureStarted polls every 500 ms until this limit, so about 120 reachability checks before
     * it gives up.
     */
    private static final Duration START_TIMEOUT = Duration.ofSeconds(60);

    /**
     * Read and written only inside the static synchronized methods, so the class lock guards it.
     */
    private static OllamaEmbeddedRuntime INSTANCE;

    private final Path home;
    private final int port;
    /**
     * Set only by ensureStarted and cleared by stop; null means this instance owns no running
     * daemon.
     */
    private Process process = null;

    OllamaEmbeddedRuntime(Path home, int port) {
        this.home = home;
        this.port = port;
    }

    /** Singleton of the local server of the r-io running on this machine. */
    public static synchronized OllamaEmbeddedRuntime getInstance() {
        if (INSTANCE == null) {
            // Home and port are fixed when the instance is first built; changing the property
            // later has no effect.
            Path home = Path.of(System.getProperty("user.home"), ".embeddedOllamaRio");
            // Integer.getInteger falls back to DEFAULT_PORT when the property is absent or not a
            // valid integer.
            int port = Integer.getInteger("rio.ollama.port", DEFAULT_PORT);
            INSTANCE = new OllamaEmbeddedRuntime(home, port);
            // Stops the daemon on JVM exit, so a server started by this instance does not outlive
            // the application.
            Runtime.getRuntime().addShutdownHook(new Thread(INSTANCE::stop, "ollama-embedded-stop"));
        }
        return INSTANCE;
    }

    /** Stops the embedded daemon if this instance started it. */
    public static synchronized void stopIfStarted() {
        // If getInstance was never called, no daemon can have been started, so there is nothing to
        // stop.
        if (INSTANCE != null) {
            INSTANCE.stop();
        }
    }

    public String getBaseUrl() {
        // Loopback only, matching the OLLAMA_HOST value passed to the daemon in ensureStarted.
        return "http://127.0.0.1:" + port;
    }

    public Path getHome() {
        return home;
    }

    Path getModelsDir() {
        return home.resolve("models");
    }

    /** The daemon responds on its port (started by us or not). */
    public boolean isRunning() {
        // True for any server answering on this port, including one this instance did not start;
        // stop() cannot stop such a server.
        return OllamaModelCatalog.isReachable(getBaseUrl());
    }

    /** The binary is present (downloaded or found on the machine). */
    public boolean isInstalled() {
        // Also true when only a machine-wide install is found, which makes install() do nothing.
        return findBinary() != null;
    }

    public Map<String, Object> describe() {
        File binary = findBinary();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("installed", binary != null);
        map.put("running", isRunning());
        // Null when no binary is found, rather than the key being absent.
        map.put("binary", binary != null ? binary.getAbsolutePath() : null);
        map.put("home", home.toAbsolutePath().toString());
        map.put("url", getBaseUrl());
        return map;
    }

    /**
     * Locates the Ollama binary : downloaded copy first,
     * then installation on the machine (PATH, Windows / Mac default locations).
     */
    File findBinary() {
        String exe = isWindows() ? "ollama.exe" : "ollama";
        File local = home.resolve("bin").resolve(exe).toFile();
        // The downloaded copy wins over any machine install, because install() puts it here.
        if (local.canExecute()) {
            return local;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File candidate = new File(dir, exe);
                // Blank PATH segments are skipped, so an empty entry never matches.
                if (!dir.isBlank() && candidate.isFile() && candidate.canExecute()) {
                    return candidate;
                }
            }
        }
        if (isWindows() && System.getenv("LOCALAPPDATA") != null) {
            File candidate = Path.of(System.getenv("LOCALAPPDATA"), "Programs", "Ollama", exe).toFile();
            if (candidate.isFile()) {
                return candidate;
            }
        }
        if (isMac()) {
            File candidate = new File("/Applications/Ollama.app/Contents/Resources/ollama");
            if (candidate.canExecute()) {
                return candidate;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------
    // Download / installation
    // ---------------------------------------------------------------------------------

    /**
     * Downloads and installs the Ollama binary (idempotent : does nothing if an
     * installation is detected). The download is written to a temporary file then the
     * folder is swapped atomically.
     *
     * @param listener  reports the progression (download bytes only)
     * @param cancelled polled while downloading ; if it returns true, the installation aborts
     */
    public synchronized void install(ProgressListener listener, BooleanSupplier cancelled) throws Exception {
        // Returns early when any binary is found, including one on PATH, so no local copy is
        // downloaded then.
        if (isInstalled()) {
            return;
        }
        String archive = archiveName();
        Path bin = home.resolve("bin");
        // Both temporary paths are inside home, next to bin, so the final move stays within one
        // folder tree.
        Path tmpArchive = home.resolve(archive + ".part");
        Path tmpBin = home.resolve("bin.part");
        Files.createDirectories(home);
        LOG.info("Download of Ollama {} into {}", DOWNLOAD_BASE_URL + archive, bin);
        try {
            download(DOWNLOAD_BASE_URL + archive, tmpArchive, listener, cancelled);
            // Clears a bin.part left over from an earlier interrupted run before extracting into
            // it.
            deleteRecursively(tmpBin);
            extract(tmpArchive, tmpBin, archive);
            // Files.move without REPLACE_EXISTING needs the target to be absent, so the old bin is
            // removed first.
            deleteRecursively(bin);
            Files.move(tmpBin, bin, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Runs on success, failure and cancellation; after a successful move tmpBin no longer
            // exists and this delete does nothing.
            Files.deleteIfExists(tmpArchive);
            deleteRecursively(tmpBin);
        }
        // Checks the extracted layout really yields a binary where findBinary looks first.
        File binary = findBinary();
        if (binary == null) {
            throw new IOException("Ollama binary not found after the extraction of "
                    + archive + " in " + bin);
        }
        LOG.info("Ollama installed: {}", binary);
    }

    // ---------------------------------------------------------------------------------
    // Start / stop of the daemon
    // ---------------------------------------------------------------------------------

    /** Starts the daemon if needed and returns its base URL. */
    public synchronized String ensureStarted() throws Exception {
        // Returns the URL of any server already answering, without launching a second one.
        if (isRunning()) {
            return getBaseUrl();
        }
        File binary = findBinary();
        if (binary == null) {
            throw new IllegalStateException("The local AI service (Ollama embedded) is not installed"
                    + " on the r-io server: open Edit project, choose OLLAMA / Embedded and install a model");
        }
        // A process of an earlier start that timed out is killed first, so that its reference is
        // not lost.
        stop();
        // Created before launch because the daemon is pointed at this folder through
        // OLLAMA_MODELS.
        Files.createDirectories(getModelsDir());
        ProcessBuilder pb = new ProcessBuilder(binary.getAbsolutePath(), "serve");
        pb.environment().put("OLLAMA_HOST", "127.0.0.1:" + port);
        pb.environment().put("OLLAMA_MODELS", getModelsDir().toAbsolutePath().toString());
        pb.redirectErrorStream(true);
        // Output and errors are merged and appended, so the log keeps earlier runs; the error
        // messages below point to it.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("ollama.log").toFile()));
        LOG.info("Start of Ollama embedded: {} serve on {} (models in {})",
                binary, getBaseUrl(), getModelsDir());
        process = pb.start();
        long deadline = System.currentTimeMillis() + START_TIMEOUT.toMillis();
        // Each pass first checks whether the process has died, then whether it answers, so a crash
        // at startup is reported within about half a second.
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive()) {
                throw new IllegalStateException("Ollama embedded stopped at startup (exit code "
                        + process.exitValue() + "), see " + home.resolve("ollama.log"));
            }
            if (isRunning()) {
                return getBaseUrl();
            }
            Thread.sleep(500);
        }
        // The process stays referenced in the field here, so a later stop() or ensureStarted() can
        // still kill it.
        throw new IllegalStateException("Ollama embedded does not answer on " + getBaseUrl()
                + " after " + START_TIMEOUT.toSeconds() + " s, see " + home.resolve("ollama.log"));
    }

    /** Stops the daemon if this instance started it (idempotent). */
    public synchronized void stop() {
        if (process != null && process.isAlive()) {
            LOG.info("Stop of Ollama embedded ({})", getBaseUrl());
            // Children are listed while the parent is still alive, since once it dies they can no
            // longer be found through it.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            try {
                // Gives a graceful shutdown up to 10 s before forcing it.
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, then still kills the process.
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }
        // Also cleared when the process had already exited on its own, so isAlive is not asked
        // again.
        process = null;
    }

    // ---------------------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------------------

    static String archiveName() {
        // Examples: "Windows 11"/"amd64" gives ollama-windows-amd64.zip; "Mac OS X" gives
        // ollama-darwin.tgz for any architecture; "Linux"/"aarch64" gives
        // ollama-linux-arm64.tar.zst.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm64");
        if (os.contains("win")) {
            return arm ? "ollama-windows-arm64.zip" : "ollama-windows-amd64.zip";
        } else if (os.contains("mac")) {
            return "ollama-darwin.tgz";
        } else if (os.contains("linux")) {
            return arm ? "ollama-linux-arm64.tar.zst" : "ollama-linux-amd64.tar.zst";
        }
        throw new UnsupportedOperationException("Ollama embedded is not available on "
                + os + " / " + arch);
    }

    /**
     * Streams the response to target and reports progress after every chunk. Cancelling or failing
     * leaves a partial file, which install's finally block removes.
     */
    private static void download(String url, Path target, ProgressListener listener,
                                 BooleanSupplier cancelled) throws Exception {
        // Redirects are followed, including to another host, because the release URL is only a
        // starting point.
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        HttpResponse<InputStream> response = client.send(
                HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() / 100 != 2) {
            // The body is closed before throwing, so the connection is released.
            response.body().close();
            throw new IOException("Download of " + url + " failed: HTTP " + response.statusCode());
        }
        // Gives -1 when the header is absent, as ProgressListener documents.
        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long completed = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancellation is checked after each read, so at most one more 64 KiB chunk
                // arrives after it is requested.
                if (cancelled.getAsBoolean()) {
                    throw new InterruptedException("Download of Ollama cancelled");
                }
                out.write(buffer, 0, read);
                completed += read;
                listener.onProgress(completed, total);
            }
        }
    }

    /**
     * The format is chosen by the archive name: .zip is read as zip, .zst as a zstd tar and
     * anything else as a gzip tar. Each entry path goes through safeResolve.
     */
    static void extract(Path archive, Path target, String archiveName) throws IOException {
        Files.createDirectories(target);
        if (archiveName.endsWith(".zip")) {
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    Path dest = safeResolve(target, entry.getName());
                    if (entry.isDirectory()) {
                        Files.createDirectories(dest);
                    } else {
                        Files.createDirectories(dest.getParent());
                        // Copies only the current entry; the zip stream stops at the entry's end.
                        Files.copy(zip, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } else {
            // Closed through the tar stream's try block, which closes the decoder and this stream
            // with it.
            InputStream raw = new BufferedInputStream(Files.newInputStream(archive));
            InputStream decoder = archiveName.endsWith(".zst")
                    ? new ZstdCompressorInputStream(raw)
                    : new GzipCompressorInputStream(raw);
            try (TarArchiveInputStream tar = new TarArchiveInputStream(decoder)) {
                TarArchiveEntry entry;
                while ((entry = tar.getNextEntry()) != null) {
                    Path dest = safeResolve(target, entry.getName());
                    if (entry.isDirectory()) {
                        Files.createDirectories(dest);
                    } else if (entry.isSymbolicLink()) {
                        Files.createDirectories(dest.getParent());
                        // createSymbolicLink fails if the path exists, so any earlier file at this
                        // path is removed first.
                        Files.deleteIfExists(dest);
                        Files.createSymbolicLink(dest, Path.of(entry.getLinkName()));
                    } else {
                        Files.createDirectories(dest.getParent());
                        Files.copy(tar, dest, StandardCopyOption.REPLACE_EXISTING);
                        // 0100 is the octal owner-execute bit: mode 0755 & 0100 = 0100, so the
                        // file is made executable for all users; 0644 gives 0.
                        if ((entry.getMode() & 0100) != 0) {
                            dest.toFile().setExecutable(true, false);
                        }
                    }
                }
            }
        }
        // Some distributions nest the binary in a bin/ folder : a relative
        // symbolic link at the root, so that the layout is uniform whatever the archive format is.
        Path nested = target.resolve("bin").resolve(isWindows() ? "ollama.exe" : "ollama");
        if (Files.exists(nested)) {
            Path flatBin = target.resolve(isWindows() ? "ollama.exe" : "ollama");
            // The link target is relative ("bin/ollama"), so it still resolves after bin.part is
            // moved to bin.
            Files.createSymbolicLink(flatBin, target.relativize(nested));
        }
        File binary = target.resolve(isWindows() ? "ollama.exe" : "ollama").toFile();
        // Zip entries carry no Unix mode, so the root binary is made executable here whatever the
        // format.
        if (binary.exists()) {
            binary.setExecutable(true, false);
        }
    }

    /**
     * Example: with target /h/bin.part, the name "../x" normalizes to /h/x. That path is outside
     * the target, so it throws. startsWith compares whole path parts, so /h/bin.partX is rejected
     * too.
     */
    private static Path safeResolve(Path target, String name) throws IOException {
        Path dest = target.resolve(name).normalize();
        if (!dest.startsWith(target.normalize())) {
            throw new IOException("Archive entry out of the target folder: " + name);
        }
        return dest;
    }

    private static void deleteRecursively(Path path) throws IOException {
        // NOFOLLOW_LINKS makes a dangling symbolic link still count as present, so it gets
        // deleted.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted; a delete that fails is ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    static boolean isWindows() {
        // Same os.name check as archiveName uses, so the binary name always matches the chosen
        // archive.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /** Progress of the download ; total = -1 when size is unknown. */
    public interface ProgressListener {
        /**
         * Called on the downloading thread after each chunk, with completed growing and total
         * fixed for the whole download.
         */
        void onProgress(long completed, long total);
    }
}
