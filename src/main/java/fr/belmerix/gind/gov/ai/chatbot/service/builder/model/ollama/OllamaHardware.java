package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hardware specification of the machine running the (embedded) AI server.
 * Detection is best-effort and never fails: each probe (nvidia-smi, total memory) quietly
 * falls back to a default (unknown memory, no GPU).
 */
public record OllamaHardware(String os,
                             String arch,
                             int cpuCores,
                             double ramGb,
                             String gpuName,
                             double gpuMemoryGb) {

    private static final Logger LOG = LoggerFactory.getLogger(OllamaHardware.class.getName());

    /**
     * Decimal gigabytes: 1e9 bytes.
     */
    private static final double GB = 1_000_000_000.0;

    /**
     * Guarded by the class lock in detect().
     */
    private static OllamaHardware cached = null;

    /** A usable GPU was detected (NVIDIA via nvidia-smi, Apple Silicon unified memory). */
    public boolean hasGpu() {
        // Both parts are needed. Apple Silicon with unknown RAM has a name but 0 GB, and counts as
        // no GPU.
        return gpuName != null && gpuMemoryGb > 0;
    }

    /** Compact one-line description. */
    public String summary() {
        StringBuilder sb = new StringBuilder();
        // Unknown RAM is shown as "0.0 GB".
        sb.append(os).append(", ").append(cpuCores).append(" cores, RAM ")
                .append(format(ramGb)).append(" GB");
        if (hasGpu()) {
            sb.append(", GPU ").append(gpuName).append(" (").append(format(gpuMemoryGb)).append(" GB)");
        } else {
            sb.append(", no GPU detected");
        }
        return sb.toString();
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("os", os);
        map.put("arch", arch);
        map.put("cpuCores", cpuCores);
        // Rounded to one decimal for display.
        map.put("ramGb", round(ramGb));
        map.put("gpuName", gpuName);
        map.put("gpuMemoryGb", round(gpuMemoryGb));
        map.put("summary", summary());
        return map;
    }

    /** Singleton detection: probed once, then cached. */
    public static synchronized OllamaHardware detect() {
        // Probed once per JVM, so later hardware changes are not seen.
        if (cached == null) {
            cached = probe();
            LOG.info("Hardware of the r-io server: {}", cached.summary());
        }
        return cached;
    }

    static OllamaHardware probe() {
        String os = System.getProperty("os.name", "unknown");
        String arch = System.getProperty("os.arch", "unknown");
        int cores = Runtime.getRuntime().availableProcessors();
        double ramGb = 0;
        try {
            // Any error, including a linkage error, leaves RAM at 0 instead of failing detection.
            if (ManagementFactory.getOperatingSystemMXBean()
                    instanceof OperatingSystemMXBean bean) {
                ramGb = bean.getTotalMemorySize() / GB;
            }
        } catch (Throwable t) { // memory stays unknown (0)
            LOG.warn("Total memory of the r-io server unknown: {}", t.toString());
        }

        String gpuName = null;
        double gpuMemoryGb = 0;
        // NVIDIA: the largest card reported, in MiB → GB.
        List<String> nvidia = run("nvidia-smi", "--query-gpu=name,memory.total",
                "--format=csv,noheader,nounits");
        for (String line : nvidia) {
            // Splits at the last comma, so a card name containing commas stays whole.
            int comma = line.lastIndexOf(',');
            // Skips lines with no comma or an empty name.
            if (comma <= 0) continue;
            try {
                // For example, "GPU A, 8192": 8192 MiB = 8,589,934,592 bytes, about 8.6 GB.
                double memoryGb = Double.parseDouble(line.substring(comma + 1).trim())
                        * 1024 * 1024 / GB; // MiB → bytes → GB
                // With several cards, the largest is kept and memories are not summed.
                if (memoryGb > gpuMemoryGb) {
                    gpuMemoryGb = memoryGb;
                    gpuName = line.substring(0, comma).trim();
                }
            } catch (NumberFormatException e) {
                LOG.debug("nvidia-smi line ignored: {}", line);
            }
        }
        // Apple Silicon: unified memory, two thirds of the RAM counted as GPU memory.
        if (gpuName == null && isAppleSilicon(os, arch)) {
            gpuName = "Apple Silicon (unified memory)";
            // For example, 16 GB of RAM gives 10.7 GB. With RAM unknown (0) the result stays 0, so
            // hasGpu() is false.
            gpuMemoryGb = ramGb * 2.0 / 3.0;
        }
        return new OllamaHardware(os, arch, cores, ramGb, gpuName, gpuMemoryGb);
    }

    private static boolean isAppleSilicon(String os, String arch) {
        return os.toLowerCase(Locale.ROOT).contains("mac")
                && arch.toLowerCase(Locale.ROOT).contains("aarch64");
    }

    /** Runs a command and returns its output lines ; empty list if it fails or is absent. */
    private static List<String> run(String... command) {
        List<String> lines = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // A tool still running after 10 s is killed, which closes its output and ends a read
            // that would otherwise block forever.
            CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(process::destroyForcibly);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Errors are merged into the output and read to the end before waiting, so the
                // child cannot block on a full pipe.
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank()) lines.add(line.trim());
                }
            }
            // Once its output has closed the tool is ending. A killed one exits non-zero, so it
            // yields no lines.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return List.of();
            }
            // A non-zero exit yields no lines, even if some were printed.
            return process.exitValue() == 0 ? lines : List.of();
        } catch (Exception e) { // command missing, restricted execution…
            return List.of();
        }
    }

    static double round(double value) {
        // For example, 8.589 becomes 8.6.
        return Math.round(value * 10.0) / 10.0;
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator.
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
