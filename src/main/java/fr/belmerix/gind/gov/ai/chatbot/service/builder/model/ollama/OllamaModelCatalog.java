package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catalog of the Ollama models that the chatbot supports, shipped as a JSON resource
 * (resources/ollama/ollama-model-catalog.json). Lists the models, estimates the fit with the
 * detected hardware, recommends the default one, and queries an Ollama server for installed
 * models and capabilities (image analysis).
 */
public class OllamaModelCatalog {

    private static final Logger LOG = LoggerFactory.getLogger(OllamaModelCatalog.class.getName());

    /**
     * An absolute path, read from the root of the classpath.
     */
    private static final String CATALOG_RESOURCE = "/ollama/ollama-model-catalog.json";
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);

    // A model runs on the GPU when its weights fit in this fraction of the GPU memory
    static final double GPU_MEMORY_RATIO = 0.80;
    // Otherwise the model has to fit in this fraction of the RAM
    static final double CPU_MEMORY_RATIO = 0.40;
    /**
     * A model above 7 GB never counts as fitting in RAM, whatever the RAM size.
     */
    static final double CPU_MAX_MODEL_SIZE_GB = 7.0;

    private static OllamaModelCatalog INSTANCE;

    public record CatalogModel(String name, double parametersB, double sizeGb, boolean vision, String description) {
    }

    public record InstalledModel(String name, double sizeGb) {
    }

    private final List<CatalogModel> models;
    private final String embeddingModel;
    private final Map<String, Set<String>> capabilities = new ConcurrentHashMap<>();

    /**
     * Package-private so that a catalog can be built from any JSON string. The name and sizeGb
     * fields are required, and a missing one throws; the other fields have defaults.
     */
    OllamaModelCatalog(String json) {
        JSONObject root = new JSONObject(json);
        this.embeddingModel = root.optString("embeddingModel", "nomic-embed-text");
        List<CatalogModel> list = new ArrayList<>();
        JSONArray array = root.getJSONArray("models");
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            list.add(new CatalogModel(m.getString("name"), m.optDouble("parametersB", 0.0),
                    m.getDouble("sizeGb"), m.optBoolean("vision", false), m.optString("description", "")));
        }
        // An immutable copy, so getModels can hand the list out as it is.
        this.models = List.copyOf(list);
    }

    public static synchronized OllamaModelCatalog getInstance() {
        if (INSTANCE == null) {
            // On any failure INSTANCE stays null, so the next call reads the resource again.
            try (InputStream in = OllamaModelCatalog.class.getResourceAsStream(CATALOG_RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("Ollama model catalog not found: " + CATALOG_RESOURCE);
                }
                INSTANCE = new OllamaModelCatalog(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Ollama model catalog unreadable: " + CATALOG_RESOURCE, e);
            }
        }
        return INSTANCE;
    }

    public List<CatalogModel> getModels() {
        return models;
    }

    public String getEmbeddingModel() {
        return embeddingModel;
    }

    public Optional<CatalogModel> findModel(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // Both sides are normalized, so "llama3" finds "llama3:latest".
        String normalized = normalize(name);
        return models.stream().filter(m -> normalize(m.name()).equals(normalized)).findFirst();
    }

    /**
     * @return true when the model fits in the GPU memory, or else in the RAM
     */
    public static boolean fits(CatalogModel model, OllamaHardware hardware) {
        // With 8 GB of GPU memory, models up to 6.4 GB fit. Without a GPU, 16 GB of RAM takes
        // models up to 6.4 GB, and 32 GB of RAM still stops at 7 GB.
        if (hardware.hasGpu() && model.sizeGb() <= hardware.gpuMemoryGb() * GPU_MEMORY_RATIO) {
            return true;
        }
        return model.sizeGb() <= CPU_MAX_MODEL_SIZE_GB && model.sizeGb() <= hardware.ramGb() * CPU_MEMORY_RATIO;
    }

    /**
     * @return the largest model that fits on the hardware (GPU-resident first, vision variant
     * preferred on equal size), or the smallest model when nothing fits
     */
    public CatalogModel recommend(OllamaHardware hardware) {
        // max picks a GPU-resident model first, then the largest one, then on equal size a vision
        // model, since true ranks above false.
        Comparator<CatalogModel> bySize = Comparator.comparingDouble(CatalogModel::sizeGb);
        // GPU-resident models rank above RAM-resident ones
        Comparator<CatalogModel> order = Comparator.<CatalogModel, Boolean>comparing(m -> fitsInGpu(m, hardware))
                .thenComparing(bySize)
                .thenComparing(CatalogModel::vision);
        // With an empty catalog, orElseThrow throws NoSuchElementException.
        return models.stream().filter(m -> fits(m, hardware)).max(order)
                .orElseGet(() -> models.stream().min(bySize).orElseThrow());
    }

    private static boolean fitsInGpu(CatalogModel model, OllamaHardware hardware) {
        return hardware.hasGpu() && model.sizeGb() <= hardware.gpuMemoryGb() * GPU_MEMORY_RATIO;
    }

    /**
     * The catalog and the installed models, merged for the user interface.
     */
    public List<Map<String, Object>> describe(List<InstalledModel> installed, OllamaHardware hardware) {
        CatalogModel recommended = recommend(hardware);
        List<Map<String, Object>> res = new ArrayList<>();
        for (CatalogModel m : models) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", m.name());
            map.put("description", m.description());
            map.put("sizeGb", m.sizeGb());
            map.put("vision", m.vision());
            map.put("installed", installed.stream().anyMatch(i -> normalize(i.name()).equals(normalize(m.name()))));
            map.put("fits", fits(m, hardware));
            // Matched by exact name, because recommend returns a catalog entry.
            map.put("recommended", m.name().equals(recommended.name()));
            res.add(map);
        }
        // Installed models not part of the catalog (other than the embedding model)
        for (InstalledModel i : installed) {
            // Catalog models are already listed above, and the embedding model is not offered as a
            // chat model.
            if (findModel(i.name()).isPresent() || normalize(i.name()).equals(normalize(embeddingModel))) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", i.name());
            map.put("description", "Installed on the Ollama server (not in the r-io catalog)");
            map.put("sizeGb", OllamaHardware.round(i.sizeGb()));
            // Null means unknown, since the catalog has no data for this model.
            map.put("vision", null);
            map.put("installed", true);
            map.put("fits", null);
            map.put("recommended", false);
            res.add(map);
        }
        return res;
    }

    /**
     * List the models installed on an Ollama server (GET /api/tags).
     *
     * @return the installed models, or an empty list when the server is unreachable
     */
    public static List<InstalledModel> listInstalled(String baseUrl) {
        // An unreachable server and a non-2xx answer both give an empty list, so callers cannot
        // tell them apart from a server with no model.
        List<InstalledModel> res = new ArrayList<>();
        try {
            HttpResponse<String> response = http().send(HttpRequest.newBuilder(URI.create(baseUrl(baseUrl) + "/api/tags"))
                    .timeout(HTTP_TIMEOUT)
                    .GET()
                    .build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                LOG.warn("Ollama {} answered HTTP {} to /api/tags", baseUrl, response.statusCode());
                return res;
            }
            res.addAll(parseTags(response.body()));
        } catch (Exception e) {
            LOG.debug("Ollama {} unreachable: {}", baseUrl, e.toString());
        }
        return res;
    }

    static List<InstalledModel> parseTags(String body) {
        List<InstalledModel> res = new ArrayList<>();
        JSONArray array = new JSONObject(body).optJSONArray("models");
        // A body without a "models" array gives an empty list.
        if (array == null) {
            return res;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            // Falls back to the "model" field when "name" is absent. Sizes are bytes turned into
            // decimal GB: 4,700,000,000 gives 4.7.
            res.add(new InstalledModel(m.optString("name", m.optString("model")),
                    m.optLong("size", 0) / 1e9));
        }
        return res;
    }

    /**
     * @return true when the model is installed on the Ollama server
     */
    public static boolean isInstalled(String baseUrl, String model) {
        String normalized = normalize(model);
        return listInstalled(baseUrl).stream().anyMatch(m -> normalize(m.name()).equals(normalized));
    }

    /**
     * @return true when an Ollama server answers on this url
     */
    public static boolean isReachable(String baseUrl) {
        try {
            // A shorter 3 s timeout makes a probe of a dead server fail fast.
            HttpResponse<String> response = http().send(HttpRequest.newBuilder(URI.create(baseUrl(baseUrl) + "/api/version"))
                    .timeout(Duration.ofSeconds(3))
                    .GET()
                    .build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() / 100 == 2;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Model capabilities reported by the Ollama server (POST /api/show), for example "vision".
     * The result is cached: one call per model and server.
     */
    public Set<String> getCapabilities(String baseUrl, String model) {
        String key = baseUrl(baseUrl) + "|" + normalize(model);
        Set<String> known = capabilities.get(key);
        if (known != null) {
            return known;
        }
        try {
            JSONObject body = new JSONObject().put("model", model);
            HttpResponse<String> response = http().send(HttpRequest.newBuilder(URI.create(baseUrl(baseUrl) + "/api/show"))
                    .timeout(HTTP_TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build(), HttpResponse.BodyHandlers.ofString());
            // Failures and non-2xx answers are not cached, so the next call asks the server again.
            if (response.statusCode() / 100 != 2) {
                return Set.of();
            }
            JSONArray array = new JSONObject(response.body()).optJSONArray("capabilities");
            Set<String> res = new HashSet<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    res.add(array.getString(i));
                }
            }
            // The cached copy is immutable.
            capabilities.put(key, Set.copyOf(res));
            return res;
        } catch (Exception e) {
            LOG.debug("Capabilities of {} on {} unknown: {}", model, baseUrl, e.toString());
            return Set.of();
        }
    }

    /**
     * @return true when the model can analyse images: reported by the Ollama server capabilities
     * when it answers, else by the catalog.
     */
    public boolean supportsImageAnalysis(String baseUrl, String model) {
        Set<String> caps = getCapabilities(baseUrl, model);
        // An empty set means the server gave no answer or reported nothing, and then the catalog
        // decides.
        if (!caps.isEmpty()) {
            return caps.contains("vision");
        }
        return findModel(model).map(CatalogModel::vision).orElse(false);
    }

    static String normalize(String name) {
        // A null name throws. "llama3" becomes "llama3:latest", while "llama3:8b" is kept, since
        // any colon counts as a tag.
        String n = name.trim();
        return n.contains(":") ? n : n + ":latest";
    }

    static String baseUrl(String url) {
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    private static HttpClient http() {
        // A new client is built per call. The connect timeout is set here, and the request timeout
        // on each request.
        return HttpClient.newBuilder().connectTimeout(HTTP_TIMEOUT).build();
    }
}
