package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.gemini;

import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiEmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;
import dev.langchain4j.model.image.ImageModel;

import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ChatModelBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.JSONResponseFormatListener;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotProviderType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbGeminiModel;

import java.util.Arrays;

/**
 * Builds Gemini chat and embedding models for the GOOGLE provider. The chat model and its context
 * are static, so all instances share the last model built. The embedding model is kept per
 * instance.
 */
public class GeminiChatModelBuilder implements ChatModelBuilder {

    private static GoogleAiGeminiChatModel chatLanguageModel = null;
    private static GJaxbContext.GeminiContext currentGeminiCtxt = null;

    private EmbeddingModel embeddingModelForRAG = null;

    @Override
    public GJaxbAiChatBotProviderType getName() {
        return GJaxbAiChatBotProviderType.GOOGLE;
    }

    /**
     * Vérifie si le contexte par défaut est nécessaire d'être utilisé, pour cela on vérifie si l'un des éléments non défini
     * (Null) et alors on applique le contexte par défaut à partir du contexte envoyé en paramètre.
     */
    private boolean needToRebuild(GJaxbContext defaultContext, GJaxbContext context) {
        // Both hashes come from the same object, because the merge mutates the caller's context.
        // They differ only when a missing Gemini context or model name had to be filled in. A
        // model name other than the cached model's also triggers a rebuild, and so does a null
        // context, which the build fills with the defaults.
        if (context == null)
            return true;
        int hash1 = context.hashCode();
        GJaxbContext newContext = mergeConfiguration(defaultContext, context);
        int hash2 = newContext.hashCode();
        return hash1 != hash2 || !newContext.getGeminiContext().getModelName().equals(currentGeminiCtxt.getModelName());
    }

    /**
     * Fills the gaps of newContext in place and returns that same object. defaultContext must
     * carry a Gemini context, or a context missing on both sides fails at isSetModelName.
     */
    private GJaxbContext mergeConfiguration(GJaxbContext defaultContext, GJaxbContext newContext) {
        GJaxbContext.GeminiContext defaultGeminiCtxt = defaultContext.getGeminiContext();
        GJaxbContext.GeminiContext newGeminiCtxt = newContext.getGeminiContext();
        if (newGeminiCtxt == null) {
            newContext.setGeminiContext(defaultGeminiCtxt);
            newGeminiCtxt = newContext.getGeminiContext();
        }
        if (!newGeminiCtxt.isSetModelName()) {
            newGeminiCtxt.setModelName(defaultGeminiCtxt.getModelName());
        }
        return newContext;
    }

    @Override
    public ChatModel getChatModel(GJaxbContext context) {
        // Returns null while no API key has ever been available. The class lock keeps a
        // concurrent request from replacing the shared model between the build and the return.
        synchronized (GeminiChatModelBuilder.class) {
            if (chatLanguageModel == null) {
                buildChatModel(context);
            } else if (needToRebuild(createDefaultConfigurationForChatModel(), context)) {
                buildChatModel(context);
            }
            return chatLanguageModel;
        }
    }

    @Override
    public boolean existChatModel() {
        // This is false when GEMINI_API_KEY is unset or blank and no model was built earlier.
        GJaxbContext context = new GJaxbContext();
        context.setGeminiContext(this.createDefaultConfigurationForChatModel().getGeminiContext());
        return this.getChatModel(context) != null;
    }

    @Override
    public GJaxbContext createDefaultConfigurationForChatModel() {
        GJaxbContext.GeminiContext geminiCtxt = new GJaxbContext.GeminiContext();
        geminiCtxt.setModelName(GJaxbGeminiModel.GEMINI_3_5_FLASH_LITE);

        GJaxbContext ctxt = new GJaxbContext();
        ctxt.setGeminiContext(geminiCtxt);
        return ctxt;
    }

    private void buildChatModel(GJaxbContext.GeminiContext geminiCtxt) {
        String GEMINI_API_KEY = System.getenv("GEMINI_API_KEY");
        // Without a usable key nothing is replaced, so the previous model and context stay in
        // place.
        if (GEMINI_API_KEY != null && !GEMINI_API_KEY.isBlank()) {
            // On stock la dernière configuration du modele de langage.
            currentGeminiCtxt = geminiCtxt;
            chatLanguageModel = GoogleAiGeminiChatModel.builder()
                    .apiKey(GEMINI_API_KEY)
                    .modelName(currentGeminiCtxt.getModelName().value())
                    .logRequests(true)
                    .logResponses(true)
                    .supportedCapabilities(new Capability[]{Capability.RESPONSE_FORMAT_JSON_SCHEMA})
                    .responseFormat(ResponseFormat.JSON)
                    .listeners(Arrays.asList(new ChatModelListener[]{new JSONResponseFormatListener(currentGeminiCtxt.getModelName().value())}))
                    .build();
        }
    }

    @Override
    public void buildChatModel(GJaxbContext context) {
        // A null or Gemini-less context gets the defaults. Otherwise only the missing model name
        // is filled.
        if (context == null) {
            context = createDefaultConfigurationForChatModel();
        } else if (context.getGeminiContext() == null) {
            context.setGeminiContext(createDefaultConfigurationForChatModel().getGeminiContext());
        } else {
            context = mergeConfiguration(createDefaultConfigurationForChatModel(), context);
        }
        buildChatModel(context.getGeminiContext());
    }

    @Override
    public ChatModel getImageAnalysisChatModel(GJaxbContext context) {
        return this.getChatModel(context);
    }

    @Override
    public GJaxbContext createDefaultConfigurationForImageAnalysisChatModel() {
        return createDefaultConfigurationForChatModel();
    }

    @Override
    public boolean existImageAnalysisChatModel() {
        return existChatModel();
    }

    @Override
    public void buildImageAnalysisChatModel(GJaxbContext context) {
        // The image analysis model is the chat model, built with the same defaults.
        buildChatModel(context);
    }

    @Override
    public ImageModel getImageCreationModel(GJaxbContext context) {
        throw new UnsupportedOperationException("Image creation model is not supported for GeminiChatModelBuilder");
    }

    @Override
    public boolean existImageCreationModel() {
        return false;
    }

    @Override
    public void buildImageCreationModel(GJaxbContext context) {
        throw new UnsupportedOperationException("Image creation model is not supported for GeminiChatModelBuilder");
    }

    @Override
    public GJaxbContext createDefaultConfigurationForImageCreationModel() {
        throw new UnsupportedOperationException("Image creation model is not supported for GeminiChatModelBuilder");
    }

    @Override
    public EmbeddingModel getEmbeddingModelForRAG() {
        if (embeddingModelForRAG == null) {
            // The key is read without a blank check. The model is built once per instance and
            // reused even if the environment changes later.
            embeddingModelForRAG = GoogleAiEmbeddingModel.builder()
                    .apiKey(System.getenv("GEMINI_API_KEY"))
                    .modelName("gemini-embedding-2")
                    .build();
        }
        return embeddingModelForRAG;
    }
}
