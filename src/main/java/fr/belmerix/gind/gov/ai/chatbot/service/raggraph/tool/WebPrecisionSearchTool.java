/*
 * Gives a langchain4j model one web search through a SearxNG instance whose base URL comes from
 * the caller's context map. searchPreciseWeb rejects empty queries and normalizes the rest, then
 * enforces per-instance limits through totalCalls and queryCounts. It then calls
 * searchWithSearxng, which sends the HTTP request, parses the JSON results into SearchHit records
 * and has formatSummary render them as a plain-text block of status, findings and action lines for
 * the model. Limit and failure cases are thrown as RuntimeException messages in the same block
 * format. The counters are instance fields that are never reset, so a new instance is needed
 * before another search can run.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.tool;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class WebPrecisionSearchTool {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Limite absolue par requête utilisateur
    private static final int MAX_TOOL_CALLS_PER_INSTANCE = 1;
    /**
     * With both limits at 1, any second search on an instance is rejected; the duplicate check
     * runs first, so repeating the same normalized query reports DUPLICATE_QUERY_BLOCKED rather
     * than CALL_LIMIT_REACHED.
     */
    private static final int MAX_SAME_QUERY_CALLS = 1;

    private final HttpClient httpClient;
    private final int timeoutSeconds;
    private final int maxResults;

    /**
     * Counts attempts, not successes, because it is incremented before the HTTP call.
     */
    private int totalCalls;
    /**
     * Keyed by the normalized query, so queries that differ only in case or spacing share one
     * count.
     */
    private final Map<String, Integer> queryCounts;
    private final Map<String, String> queryCache;
    /**
     * The only key read from this map is "searxng_instance_url", whose value is cast to String.
     */
    private final Map<String, Object> context;

    public WebPrecisionSearchTool(Map<String, Object> context) {
        this.context = context;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Whole-request timeout in seconds, separate from the 10-second connect timeout on the
        // client.
        this.timeoutSeconds = 15;
        // Caps the number of bullets in the summary, not the number of hits parsed.
        this.maxResults = 5;
        this.totalCalls = 0;
        this.queryCounts = new LinkedHashMap<>();
        this.queryCache = new LinkedHashMap<>();
    }

    @Tool("""
            Search the web for precise factual information.
            Use it only when local or RAG knowledge is insufficient.
            Never repeat the same query.
            Prefer one precise query.
            Maximum 1 tool calls for the current request.
            Returns a concise structured summary that should be sufficient to finalize the JSON answer.
            """)
    public String searchPreciseWeb(@P("Precise web search query") String query) throws Exception {
        // Null or blank input returns a status text instead of throwing and uses none of the call
        // quota.
        if (query == null || query.isBlank()) {
            return """
                    WEB_SEARCH_STATUS: NO_QUERY
                    MESSAGE: No query provided.
                    ACTION: Finalize the JSON without using the web tool again.
                    """;
        }
        // For example, "  Paris\n Population " becomes "paris population"; this form is used for
        // the limits, the URL and the output.
        String cleanedQuery = normalizeQuery(query);
        if (cleanedQuery.isBlank()) {
            return """
                    WEB_SEARCH_STATUS: EMPTY_QUERY
                    MESSAGE: Query became empty after normalization.
                    ACTION: Finalize the JSON without using the web tool again.
                    """;
        }
        int previousSameQueryCount = queryCounts.getOrDefault(cleanedQuery, 0);
        if (previousSameQueryCount >= MAX_SAME_QUERY_CALLS) {
            throw new RuntimeException("""
                    WEB_SEARCH_STATUS: DUPLICATE_QUERY_BLOCKED
                    QUERY: %s
                    MESSAGE: This query was already executed. Do not repeat it.
                    ACTION: Finalize the JSON without using the web tool again.
                    """.formatted(cleanedQuery));
        }
        if (totalCalls >= MAX_TOOL_CALLS_PER_INSTANCE) {
            throw new RuntimeException("""
                    WEB_SEARCH_STATUS: CALL_LIMIT_REACHED
                    MESSAGE: Maximum number of web searches reached for this request.
                    ACTION: Finalize the JSON without using the web tool again.
                    """);
        }
        // The counters are updated before the search, so a failed request still uses the single
        // allowed call and the query counts as done.
        totalCalls++;
        queryCounts.merge(cleanedQuery, 1, Integer::sum);
        String result;
        try {
            result = searchWithSearxng(cleanedQuery);
        } catch (Exception firstError) {
            throw new RuntimeException("""
                    WEB_SEARCH_STATUS: FAILED
                    QUERY: %s
                    PRIMARY_ERROR: %s
                    ACTION: Finalize the JSON without using the web tool again.
                    """.formatted(cleanedQuery, sanitizeError(firstError)));
        }
        queryCache.put(cleanedQuery, result);
        return result;
    }

    private String searchWithSearxng(String query) throws IOException, InterruptedException {
        // The list holds at most the configured URL; without one, the loop does not run and the
        // method throws with a null cause.
        List<String> candidates = new ArrayList<>();
        Exception lastError = null;
        // Optional custom SearxNG endpoint taken from the context.
        String configuredUrl = getSearxngInstanceUrl();
        if (notBlank(configuredUrl)) {
            candidates.add(configuredUrl);
        }
        for (String baseUrl : deduplicate(candidates)) {
            try {
                // URLEncoder uses form encoding, so "paris population" is sent as
                // q=paris+population; JSON output and safesearch=1 are always requested.
                String url = trimTrailingSlash(baseUrl)
                        + "/search?q=" + encode(query)
                        + "&format=json"
                        + "&safesearch=1";
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(timeoutSeconds))
                        .header("Accept", "application/json")
                        .header("User-Agent", "RIO-AIChatbot/1.0")
                        .GET()
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // A non-2xx status throws inside the try, so it is recorded as lastError rather
                // than leaving the method directly.
                ensure2xx(response, "SearxNG search on " + baseUrl);
                JsonNode root = MAPPER.readTree(response.body());
                JsonNode results = root.path("results");
                List<SearchHit> hits = new ArrayList<>();
                // A missing or non-array "results" field leaves hits empty, which becomes a "No
                // results" error for this instance.
                if (results.isArray()) {
                    for (JsonNode item : results) {
                        String title = text(item, "title");
                        String link = text(item, "url");
                        String snippet = text(item, "content");
                        // Items with neither a title nor a snippet are skipped, even if they have
                        // a URL.
                        if (isBlank(title) && isBlank(snippet)) {
                            continue;
                        }
                        hits.add(new SearchHit(title, link, snippet, "searxng"));
                    }
                }
                // The first instance that yields hits wins, and the remaining candidates are not
                // tried.
                if (!hits.isEmpty()) {
                    return formatSummary(query, "SearxNG", hits);
                }
                lastError = new RuntimeException("No results returned by " + baseUrl);
            } catch (Exception e) {
                lastError = e;
            }
        }
        // The last error is kept as the cause, so its message reaches the FAILED block only
        // through the exception chain.
        throw new RuntimeException("All SearxNG instances failed", lastError);
    }

    private String getSearxngInstanceUrl() {
        if (this.context.get("searxng_instance_url") != null) {
            // Trailing slashes are trimmed here and again when the URL is built, which has no
            // further effect the second time.
            return trimTrailingSlash((String) this.context.get("searxng_instance_url"));
        }
        return null;
    }

    private String formatSummary(String query, String provider, List<SearchHit> hits) {
        if (hits == null || hits.isEmpty()) {
            return """
                    WEB_SEARCH_STATUS: NO_USEFUL_RESULT
                    PROVIDER: %s
                    QUERY: %s
                    MESSAGE: No useful result found.
                    ACTION: Stop searching and finalize the JSON with partial data.
                    """.formatted(provider, query);
        }
        // For example, 8 hits give 5 lines of the form "- title: T | snippet: S | url: U", and
        // each part is left out when blank.
        List<SearchHit> top = hits.stream().limit(maxResults).toList();
        String bullets = top.stream()
                .map(hit -> "- title: " + safe(hit.title())
                        + (isBlank(hit.snippet()) ? "" : " | snippet: " + normalize(hit.snippet()))
                        + (isBlank(hit.url()) ? "" : " | url: " + hit.url()))
                .collect(Collectors.joining("\n"));
        return """
                WEB_SEARCH_STATUS: OK
                PROVIDER: %s
                QUERY: %s
                TOP_FINDINGS:
                %s
                ACTION: Use these findings to finalize the JSON now. Do not search again.
                """.formatted(provider, query, bullets);
    }

    private static void ensure2xx(HttpResponse<String> response, String label) {
        int status = response.statusCode();
        if (status < 200 || status >= 300) {
            // The body is cut to 500 characters plus "..." to keep the error message short.
            throw new RuntimeException(label + " returned HTTP " + status + " with body: " + truncate(response.body(), 500));
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Missing fields and JSON null both give "", and other node types are converted with
        // asText.
        return value.isMissingNode() || value.isNull() ? "" : value.asText("");
    }

    private static String env(String key) {
        return System.getenv(key);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String trimTrailingSlash(String s) {
        if (s == null) {
            return null;
        }
        String out = s.trim();
        // Removes every trailing slash, so "base//" becomes "base".
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    private static String normalize(String s) {
        if (s == null) {
            return "";
        }
        // Newlines become spaces, then runs of whitespace collapse to one space before trimming.
        return s.replace('\n', ' ')
                .replace('\r', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static String normalizeQuery(String s) {
        return normalize(s).toLowerCase();
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            // A null input is returned unchanged, so the caller's message would show "null".
            return s;
        }
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, max) + "...";
    }

    private static String safe(String s) {
        return normalize(s);
    }

    private static String sanitizeError(Exception e) {
        if (e == null) {
            return "unknown";
        }
        // A null message becomes an empty string, giving for example "IOException: ".
        return e.getClass().getSimpleName() + ": " + normalize(e.getMessage());
    }

    private static <T> List<T> deduplicate(List<T> items) {
        // The LinkedHashSet keeps the first occurrence of each item, in order.
        Set<T> set = new LinkedHashSet<>(items);
        return new ArrayList<>(set);
    }

    /**
     * The provider is set to "searxng" at the only construction site.
     */
    private record SearchHit(String title, String url, String snippet, String provider) {
    }
}
