/*
 * Builds and caches the OpenAI-compatible chat models for the Albert provider. A request context
 * is merged over a default configuration, and the merged values decide whether a cached model is
 * reused or a new one is built. The chat model and the image analysis model are each cached in
 * static fields next to the configuration they were built from, so all builder instances share
 * them. Every chat model gets a JSONResponseFormatListener for its own model name. Nothing is
 * built without an API key, and image creation is refused.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.albert;

import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.image.ImageModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;

import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ChatModelBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.JSONResponseFormatListener;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotProviderType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlbertChatModelBuilder implements ChatModelBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(AlbertChatModelBuilder.class.getName());

    /**
     * Static, so shared by every builder instance; each model is replaced only together with the
     * configuration stored beside it.
     */
    private static OpenAiChatModel chatLanguageModel = null;
    private static GJaxbContext.AlbertContext currentCtxt = null;

    private static OpenAiChatModel imageAnalysisChatModel = null;
    private static GJaxbContext.AlbertContext currentImageAnalysisCtxt = null;

    /**
     * Created on first use and kept per instance, unlike the static chat models.
     */
    private EmbeddingModel embeddingModelForRAG = null;

    private final AlbertModelCatalog catalog = AlbertModelCatalog.getInstance();

    @Override
    public GJaxbAiChatBotProviderType getName() {
        return GJaxbAiChatBotProviderType.ALBERT;
    }

    /**
     * Model catalog of the Albert AI.
     */
    public AlbertModelCatalog getCatalog() {
        return catalog;
    }

    /**
     * Name of the Albert model in charge of image analysis (null if not built).
     */
    public static String getCurrentImageAnalysisModelName() {
        return currentImageAnalysisCtxt != null ? currentImageAnalysisCtxt.getModelName() : null;
    }

    /**
     * Description (name, capabilities, context) of the available chat models.
     */
    public List<Map<String, Object>> describeAvailableChatModels() {
        // Without an API key the list is empty rather than the fallback list; embedding models are
        // filtered out, and toMap leaves out the embedding flag.
        if (!AlbertModelCatalog.isConfigured())
            return List.of();
        return catalog.getChatModels().stream().map(AlbertModelCatalog.AlbertModel::toMap).toList();
    }

    private static boolean sameConfiguration(GJaxbContext.AlbertContext a, GJaxbContext.AlbertContext b) {
        // A null side never matches, so the first call always builds; only these four attributes
        // are compared.
        if (a == null || b == null)
            return false;
        return Objects.equals(a.getModelName(), b.getModelName())
                && Objects.equals(a.getTemperature(), b.getTemperature())
                && Objects.equals(a.getMaxTokens(), b.getMaxTokens())
                && Objects.equals(a.getResponseFormat(), b.getResponseFormat());
    }

    private static GJaxbContext.AlbertContext copy(GJaxbContext.AlbertContext src) {
        // Working on a copy means the merge never writes into the default context it was given.
        GJaxbContext.AlbertContext ctxt = new GJaxbContext.AlbertContext();
        ctxt.setModelName(src.getModelName());
        ctxt.setTemperature(src.getTemperature());
        ctxt.setMaxTokens(src.getMaxTokens());
        ctxt.setResponseFormat(src.getResponseFormat());
        return ctxt;
    }

    /**
     * Merges the configuration sent by the client with the default configuration: only the set
     * attributes (model, temperature, maxTokens, responseFormat) override the default.
     */
    private static GJaxbContext.AlbertContext mergeConfiguration(GJaxbContext defaultContext, GJaxbContext context) {
        // The default context must carry an Albert context. Example: the default gives
        // DEFAULT_CHAT_MODEL, temperature 0 and JSON. A client that sets only temperature 0.7 and
        // a blank model name then gets DEFAULT_CHAT_MODEL, temperature 0.7, JSON and the default
        // maxTokens.
        GJaxbContext.AlbertContext defaultCtxt = defaultContext.getAlbertContext();
        GJaxbContext.AlbertContext merged = copy(defaultCtxt);
        GJaxbContext.AlbertContext newCtxt = context != null ? context.getAlbertContext() : null;
        if (newCtxt != null) {
            if (newCtxt.isSetModelName() && newCtxt.getModelName() != null && !newCtxt.getModelName().isBlank())
                merged.setModelName(newCtxt.getModelName().trim());
            if (newCtxt.isSetTemperature())
                merged.setTemperature(newCtxt.getTemperature());
            if (newCtxt.isSetMaxTokens())
                merged.setMaxTokens(newCtxt.getMaxTokens());
            if (newCtxt.isSetResponseFormat())
                merged.setResponseFormat(newCtxt.getResponseFormat());
        }
        return merged;
    }

    private OpenAiChatModel build(GJaxbContext.AlbertContext ctxt) {
        // Returns null without an API key, and the callers then keep whatever model was cached
        // before.
        if (!AlbertModelCatalog.isConfigured())
            return null;
        // The listener is bound to this model's name, so it cleans only answers reported for that
        // name.
        OpenAiChatModel.OpenAiChatModelBuilder builder = OpenAiChatModel.builder()
                .baseUrl(AlbertModelCatalog.getBaseUrl())
                .apiKey(AlbertModelCatalog.getApiKey())
                .modelName(ctxt.getModelName())
                .logRequests(true)
                .logResponses(true)
                .supportedCapabilities(Capability.RESPONSE_FORMAT_JSON_SCHEMA)
                .responseFormat(ResponseFormat.JSON)
                .listeners(Arrays.asList(new JSONResponseFormatListener(ctxt.getModelName())))
                .temperature(ctxt.getTemperature())
                .maxTokens(ctxt.getMaxTokens());

        LOG.info("Albert chat model built: {} (temperature {}, maxTokens {})", ctxt.getModelName(), ctxt.getTemperature(), ctxt.getMaxTokens());
        return builder.build();
    }

    @Override
    public ChatModel getChatModel(GJaxbContext context) {
        GJaxbContext.AlbertContext ctxt = mergeConfiguration(createDefaultConfigurationForChatModel(), context);
        // Compared against the merged configuration. Requests that alternate between two
        // configurations rebuild the shared model each time. The class lock keeps a concurrent
        // request from replacing the shared model between the build and the return.
        synchronized (AlbertChatModelBuilder.class) {
            // Without a key, build returns null and the returned field stays null or an earlier
            // model.
            if (AlbertChatModelBuilder.chatLanguageModel == null || !sameConfiguration(AlbertChatModelBuilder.currentCtxt, ctxt)) {
                buildChatModel(ctxt);
            }
            return AlbertChatModelBuilder.chatLanguageModel;
        }
    }

    @Override
    public boolean existChatModel() {
        return AlbertModelCatalog.isConfigured();
    }

    @Override
    public GJaxbContext createDefaultConfigurationForChatModel() {
        GJaxbContext.AlbertContext albertCtxt = new GJaxbContext.AlbertContext();
        albertCtxt.setModelName(AlbertModelCatalog.DEFAULT_CHAT_MODEL);
        // maxTokens is left unset, so unless the client sets it, the merged context and the built
        // model carry null.
        albertCtxt.setTemperature(0d);
        // Kept as a string; it takes part in the sameConfiguration comparison.
        albertCtxt.setResponseFormat(ResponseFormat.JSON.toString());
        GJaxbContext ctxt = new GJaxbContext();
        ctxt.setAlbertContext(albertCtxt);
        return ctxt;
    }

    private void buildChatModel(GJaxbContext.AlbertContext ctxt) {
        // Model and configuration are stored together and only on success, so the cached pair
        // always matches.
        OpenAiChatModel model = build(ctxt);
        if (model != null) {
            AlbertChatModelBuilder.chatLanguageModel = model;
            AlbertChatModelBuilder.currentCtxt = ctxt;
        }
    }

    @Override
    public void buildChatModel(GJaxbContext context) {
        // Builds unconditionally, replacing the cached model even when the configuration is
        // unchanged.
        buildChatModel(mergeConfiguration(createDefaultConfigurationForChatModel(), context));
    }

    @Override
    public ChatModel getImageAnalysisChatModel(GJaxbContext context) {
        GJaxbContext.AlbertContext ctxt = mergeConfiguration(createDefaultConfigurationForImageAnalysisChatModel(), context);
        // A model missing from the catalog counts as image-capable. A known text-only model is
        // swapped for the default model before the cache check, so the cached configuration holds
        // the swapped name.
        if (!catalog.supportsImageAnalysis(ctxt.getModelName())) {
            LOG.warn("Albert model {} does not accept images: {} used for the image analysis", ctxt.getModelName(), AlbertModelCatalog.DEFAULT_CHAT_MODEL);
            ctxt.setModelName(AlbertModelCatalog.DEFAULT_CHAT_MODEL);
        }
        if (AlbertChatModelBuilder.imageAnalysisChatModel == null || !sameConfiguration(AlbertChatModelBuilder.currentImageAnalysisCtxt, ctxt)) {
            buildImageAnalysisChatModel(ctxt);
        }
        return AlbertChatModelBuilder.imageAnalysisChatModel;
    }

    @Override
    public GJaxbContext createDefaultConfigurationForImageAnalysisChatModel() {
        // The default image analysis model is the default chat model.
        return createDefaultConfigurationForChatModel();
    }

    @Override
    public boolean existImageAnalysisChatModel() {
        // The fallback list holds image-capable models, so with a key this is true even when the
        // catalog fetch fails.
        return AlbertModelCatalog.isConfigured() && !catalog.getImageAnalysisChatModels().isEmpty();
    }

    private void buildImageAnalysisChatModel(GJaxbContext.AlbertContext ctxt) {
        OpenAiChatModel model = build(ctxt);
        if (model != null) {
            AlbertChatModelBuilder.imageAnalysisChatModel = model;
            AlbertChatModelBuilder.currentImageAnalysisCtxt = ctxt;
        }
    }

    @Override
    public void buildImageAnalysisChatModel(GJaxbContext context) {
        buildImageAnalysisChatModel(mergeConfiguration(createDefaultConfigurationForImageAnalysisChatModel(), context));
    }

    @Override
    public ImageModel getImageCreationModel(GJaxbContext context) {
        throw new UnsupportedOperationException("Image creation model is not supported for AlbertChatModelBuilder");
    }

    @Override
    public boolean existImageCreationModel() {
        // Image creation is not supported, which the existence check answers without throwing.
        return false;
    }

    @Override
    public void buildImageCreationModel(GJaxbContext context) {
        throw new UnsupportedOperationException("Image creation model is not supported for AlbertChatModelBuilder");
    }

    @Override
    public GJaxbContext createDefaultConfigurationForImageCreationModel() {
        throw new UnsupportedOperationException("Image creation model is not supported for AlbertChatModelBuilder");
    }

    @Override
    public EmbeddingModel getEmbeddingModelForRAG() {
        // Uses DEFAULT_EMBEDDING_MODEL whatever the chat configuration says.
        if (embeddingModelForRAG == null) {
            embeddingModelForRAG = OpenAiEmbeddingModel.builder()
                    .baseUrl(AlbertModelCatalog.getBaseUrl())
                    .apiKey(AlbertModelCatalog.getApiKey())
                    .modelName(AlbertModelCatalog.DEFAULT_EMBEDDING_MODEL)
                    .build();
        }
        return embeddingModelForRAG;
    }

}
