package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.mistral;

import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.image.ImageModel;
import dev.langchain4j.model.mistralai.MistralAiChatModel;
import dev.langchain4j.model.mistralai.MistralAiEmbeddingModel;

import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ChatModelBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.JSONResponseFormatListener;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotProviderType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMistralModel;

import java.util.Arrays;

/**
 * Builds Mistral chat and embedding models for the MISTRAL provider. The chat model and its
 * context are static and shared by every instance. The embedding model is cached per instance.
 */
public class MistralChatModelBuilder implements ChatModelBuilder {

    private static MistralAiChatModel chatLanguageModel = null;
    private static GJaxbContext.MistralContext currentMistralCtxt = null;

    private EmbeddingModel embeddingModelForRAG = null;

    @Override
    public GJaxbAiChatBotProviderType getName() {
        return GJaxbAiChatBotProviderType.MISTRAL;
    }

    /**
     * Vérifie si le contexte par défaut est nécessaire d'être utilisé, pour cela on vérifie si l'un des éléments non défini
     * (Null) et alors on applique le contexte par défaut à partir du contexte envoyé en paramètre.
     */
    private boolean needToRebuild(GJaxbContext defaultContext, GJaxbContext context) {
        // The merge writes into the caller's context, so hash2 differs only when a Mistral context
        // or model name was missing and got filled. Example: a context holding only a temperature
        // gains MISTRAL_LARGE_LATEST, changes hash and causes a rebuild. Settings other than the
        // cached model's, such as another model or temperature, also cause one, and so does a
        // null context, which the build fills with the defaults.
        if (context == null)
            return true;
        int hash1 = context.hashCode();
        GJaxbContext newContext = mergeConfiguration(defaultContext, context);
        int hash2 = newContext.hashCode();
        return hash1 != hash2 || !newContext.getMistralContext().equals(currentMistralCtxt);
    }

    /**
     * Only the model name is taken from the defaults. Temperature and max tokens keep whatever the
     * caller set, even when unset. defaultContext must hold a Mistral context.
     */
    private GJaxbContext mergeConfiguration(GJaxbContext defaultContext, GJaxbContext newContext) {
        GJaxbContext.MistralContext defaultMistralCtxt = defaultContext.getMistralContext();
        GJaxbContext.MistralContext newMistralCtxt = newContext.getMistralContext();
        if (newMistralCtxt == null) {
            newContext.setMistralContext(defaultMistralCtxt);
            newMistralCtxt = newContext.getMistralContext();
        }
        if (!newMistralCtxt.isSetModelName()) {
            newMistralCtxt.setModelName(defaultMistralCtxt.getModelName());
        }
        return newContext;
    }

    @Override
    public ChatModel getChatModel(GJaxbContext context) {
        // This returns null until MISTRAL_API_KEY is set. The class lock keeps a concurrent
        // request from replacing the shared model between the build and the return.
        synchronized (MistralChatModelBuilder.class) {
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
        // This reports false when the key is missing or blank and no model was built before.
        GJaxbContext context = new GJaxbContext();
        context.setMistralContext(this.createDefaultConfigurationForChatModel().getMistralContext());
        return this.getChatModel(context) != null;
    }

    @Override
    public GJaxbContext createDefaultConfigurationForChatModel() {
        GJaxbContext.MistralContext mistralCtxt = new GJaxbContext.MistralContext();
        mistralCtxt.setModelName(GJaxbMistralModel.MISTRAL_LARGE_LATEST);
        // The default temperature of 0.0 applies only when the caller supplies no Mistral context
        // at all, because merging never fills it.
        mistralCtxt.setTemperature(0.0);
        mistralCtxt.setResponseFormat(ResponseFormat.JSON.toString());

        GJaxbContext ctxt = new GJaxbContext();
        ctxt.setMistralContext(mistralCtxt);
        return ctxt;
    }

    private void buildChatModel(GJaxbContext.MistralContext mistralCtxt) {
        String MISTRAL_API_KEY = System.getenv("MISTRAL_API_KEY");
        // A missing or blank key leaves the previous model and context untouched.
        if (MISTRAL_API_KEY != null && !MISTRAL_API_KEY.isBlank()) {
            // On stock la dernière configuration du modele de langage.
            currentMistralCtxt = mistralCtxt;
            chatLanguageModel = MistralAiChatModel.builder()
                    .apiKey(MISTRAL_API_KEY)
                    .modelName(currentMistralCtxt.getModelName().value())
                    .logRequests(true)
                    .logResponses(true)
                    .supportedCapabilities(new Capability[]{Capability.RESPONSE_FORMAT_JSON_SCHEMA})
                    .responseFormat(ResponseFormat.JSON)
                    .listeners(Arrays.asList(new ChatModelListener[]{new JSONResponseFormatListener(currentMistralCtxt.getModelName().value())}))
                    .temperature(mistralCtxt.getTemperature())
                    .maxTokens(mistralCtxt.getMaxTokens())
                    .build();
        }
    }

    @Override
    public void buildChatModel(GJaxbContext context) {
        // A null context or one without a Mistral part gets the full defaults, including the
        // temperature. Otherwise only the model name is merged.
        if (context == null) {
            context = createDefaultConfigurationForChatModel();
        } else if (context.getMistralContext() == null) {
            context.setMistralContext(createDefaultConfigurationForChatModel().getMistralContext());
        } else {
            context = mergeConfiguration(createDefaultConfigurationForChatModel(), context);
        }
        buildChatModel(context.getMistralContext());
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

    private void buildImageAnalysisChatModel(GJaxbContext.MistralContext mistralCtxt) {
        buildChatModel(mistralCtxt);
    }

    @Override
    public void buildImageAnalysisChatModel(GJaxbContext context) {
        // The defaults are merged as for the chat model, so a missing Mistral context or model
        // name takes the default.
        buildImageAnalysisChatModel(mergeConfiguration(createDefaultConfigurationForChatModel(), context).getMistralContext());
    }

    @Override
    public ImageModel getImageCreationModel(GJaxbContext context) {
        throw new UnsupportedOperationException("Image creation model is not supported for MistralChatModelBuilder");
    }

    @Override
    public boolean existImageCreationModel() {
        return false;
    }

    @Override
    public void buildImageCreationModel(GJaxbContext context) {
        throw new UnsupportedOperationException("Image creation model is not supported for MistralChatModelBuilder");
    }

    @Override
    public GJaxbContext createDefaultConfigurationForImageCreationModel() {
        throw new UnsupportedOperationException("Image creation model is not supported for MistralChatModelBuilder");
    }

    @Override
    public EmbeddingModel getEmbeddingModelForRAG() {
        if (embeddingModelForRAG == null) {
            // The key is not checked here. The model is built once per instance and reused
            // afterwards.
            embeddingModelForRAG = MistralAiEmbeddingModel.builder()
                    .apiKey(System.getenv("MISTRAL_API_KEY"))
                    .modelName("mistral-embed")
                    .build();
        }
        return embeddingModelForRAG;
    }
}
