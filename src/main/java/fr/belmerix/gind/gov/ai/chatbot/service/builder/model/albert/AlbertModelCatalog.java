/*
 * Keeps the list of models the Albert API offers, fetched from its /models endpoint with the API
 * key read from the environment. The list is cached for ten minutes in one shared instance.
 * getModels refreshes the cache on expiry and falls back on a fixed list whenever the fetch yields
 * no model, and every filter and lookup reads through it. parseModels maps each entry's type to
 * the image analysis and embedding flags of a record.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.albert;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Albert AI (api.etalab.gouv.fr): catalog of available models, live-fetched from
 * GET https://albert.api.etalab.gouv.fr/v1/models (OpenAI-compatible API).
 * <p>
 * The model name given in the request context overrides the default model name (see
 * {@link AlbertChatModelBuilder#mergeConfiguration}).
 */
public class AlbertModelCatalog {

    private static final Logger LOG = LoggerFactory.getLogger(AlbertModelCatalog.class.getName());

    /**
     * Albert API key (environment variable).
     */
    public static final String ENV_API_KEY = "ALBERT_API_KEY";

    public static final String BASE_URL = "https://albert.api.etalab.gouv.fr/v1";

    /**
     * Default model (chat, default image analysis).
     */
    public static final String DEFAULT_CHAT_MODEL = "gemma-4-31b-it";
    public static final String DEFAULT_EMBEDDING_MODEL = "bge-m3";

    /**
     * Only these three type values are kept by parseModels, and a missing type is read as text
     * generation.
     */
    static final String TYPE_TEXT_GENERATION = "text-generation";
    static final String TYPE_IMAGE_TEXT_TO_TEXT = "image-text-to-text";
    static final String TYPE_EMBEDDINGS = "text-embeddings-inference";

    private static final Duration CACHE_TTL = Duration.ofMinutes(10);
    /**
     * Applied to both the connection and the request.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);

    /**
     * A model as described by the GET /models endpoint of the Albert API.
     */
    public record AlbertModel(String name, boolean imageAnalysis, boolean embedding, Integer maxContextLength) {
        /**
         * Any model that is not an embedding model counts as a chat model, image-capable or not.
         */
        public boolean isChatModel() {
            return !embedding;
        }

        /**
         * Map representation of the model.
         */
        public Map<String, Object> toMap() {
            // Insertion order fixes the key order; the embedding flag is left out, and
            // maxContextLength may be null.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", name);
            map.put("imageAnalysis", imageAnalysis);
            map.put("maxContextLength", maxContextLength);
            return map;
        }
    }

    /**
     * List used when GET /models gives no model (API unreachable, key not configured, HTTP error...).
     * The first model accepts images: it is the multimodal default model.
     */
    public static final List<AlbertModel> FALLBACK_MODELS = List.of(
            new AlbertModel(DEFAULT_CHAT_MODEL, true, false, 262_144),
            new AlbertModel("mistral-small-3-2-24b-instruct-2506", true, false, null),
            new AlbertModel("ministral-3-8b-instruct-2512", true, false, null),
            new AlbertModel("gpt-oss-120b", false, false, null),
            new AlbertModel("deepseek-v4-flash", false, false, null),
            new AlbertModel(DEFAULT_EMBEDDING_MODEL, false, true, null));

    /**
     * Created lazily by getInstance, whose class lock keeps two threads from creating two
     * instances.
     */
    private static AlbertModelCatalog INSTANCE;

    /**
     * Null means never fetched or invalidated; cachedAt holds the epoch milliseconds of the last
     * fetch, fallback included.
     */
    private List<AlbertModel> cachedModels = null;
    private long cachedAt = 0L;

    /**
     * Package-private, so code outside the package goes through getInstance.
     */
    AlbertModelCatalog() {
    }

    public synchronized static AlbertModelCatalog getInstance() {
        if (INSTANCE == null)
            INSTANCE = new AlbertModelCatalog();
        return INSTANCE;
    }

    public static String getApiKey() {
        return System.getenv(ENV_API_KEY);
    }

    public static boolean isConfigured() {
        String key = getApiKey();
        // A blank value counts as not configured, the same as an unset one.
        return key != null && !key.isBlank();
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }

    /**
     * Catalog of models (live-fetched from GET /models, cached for CACHE_TTL).
     * Falls back on FALLBACK_MODELS when the fetch gives no model.
     */
    public synchronized List<AlbertModel> getModels() {
        long now = System.currentTimeMillis();
        // Refetches only when strictly older than the TTL: after a fetch at t, a call at t+600000
        // ms uses the cache and one at t+600001 ms fetches. The fallback is cached too, so it
        // stays for ten minutes unless invalidate is called. The fetch runs under the instance
        // lock, so concurrent callers wait for it.
        if (cachedModels == null || (now - cachedAt) > CACHE_TTL.toMillis()) {
            List<AlbertModel> models = fetchModels();
            cachedModels = models.isEmpty() ? FALLBACK_MODELS : models;
            cachedAt = now;
        }
        return cachedModels;
    }

    public List<AlbertModel> getChatModels() {
        // Each filter call goes through getModels and may trigger a fetch.
        return getModels().stream().filter(AlbertModel::isChatModel).toList();
    }

    public List<AlbertModel> getImageAnalysisChatModels() {
        return getModels().stream().filter(m -> m.isChatModel() && m.imageAnalysis()).toList();
    }

    public Optional<AlbertModel> findModel(String modelName) {
        if (modelName == null)
            return Optional.empty();
        // Exact, case-sensitive match; with duplicate names the first entry wins.
        return getModels().stream().filter(m -> m.name().equals(modelName)).findFirst();
    }

    /**
     * True when the model is known as multimodal (image analysis) or when it is unknown.
     */
    public boolean supportsImageAnalysis(String modelName) {
        // A null or unknown name gives an empty Optional and so true.
        return findModel(modelName).map(AlbertModel::imageAnalysis).orElse(true);
    }

    /**
     * Drops the cache (next call to getModels() will re-fetch).
     */
    public synchronized void invalidate() {
        cachedModels = null;
        cachedAt = 0L;
    }

    private List<AlbertModel> fetchModels() {
        // No key means no request, which getModels turns into the fallback list.
        if (!isConfigured())
            return Collections.emptyList();
        String url = getBaseUrl() + "/models";
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(HTTP_TIMEOUT).build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(HTTP_TIMEOUT)
                    .header("Authorization", "Bearer " + getApiKey())
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200 to 299 counts as a failed fetch.
            if ((response.statusCode() / 100) != 2) {
                LOG.warn("Albert API {} answered HTTP {}: using the fallback model list", url, response.statusCode());
                return Collections.emptyList();
            }
            // A body that is not a JSON object makes parseModels throw, and the catch below turns
            // that into an empty list as well.
            List<AlbertModel> models = parseModels(response.body());
            LOG.info("Albert API: {} models available ({} chat, {} with image analysis)", models.size(),
                    models.stream().filter(AlbertModel::isChatModel).count(),
                    models.stream().filter(m -> m.isChatModel() && m.imageAnalysis()).count());
            return models;
        } catch (Exception e) {
            LOG.warn("Albert API {} unreachable ({}): using the fallback model list", url, e.toString());
            return Collections.emptyList();
        }
    }

    /**
     * Parses the response of GET /models ({"data": [{...}]}).
     */
    public static List<AlbertModel> parseModels(String body) {
        List<AlbertModel> models = new ArrayList<>();
        JSONObject json = new JSONObject(body);
        // Without a data array the result is empty, which getModels replaces with the fallback
        // list.
        JSONArray data = json.optJSONArray("data");
        if (data == null)
            return models;
        for (int i = 0; i < data.length(); i++) {
            JSONObject model = data.optJSONObject(i);
            if (model == null || !model.has("id"))
                continue;
            String id = model.getString("id");
            String type = model.optString("type", TYPE_TEXT_GENERATION);
            // A missing or JSON null max_context_length gives null.
            Integer maxContextLength = model.has("max_context_length") && !model.isNull("max_context_length")
                    ? model.getInt("max_context_length") : null;
            switch (type) {
                case TYPE_TEXT_GENERATION -> models.add(new AlbertModel(id, false, false, maxContextLength));
                case TYPE_IMAGE_TEXT_TO_TEXT -> models.add(new AlbertModel(id, true, false, maxContextLength));
                case TYPE_EMBEDDINGS -> models.add(new AlbertModel(id, false, true, maxContextLength));
                // Unknown types are dropped, so a response holding only such entries also ends in
                // the fallback list.
                default -> LOG.debug("Albert model {} of type {} ignored", id, type);
            }
        }
        return models;
    }

}
