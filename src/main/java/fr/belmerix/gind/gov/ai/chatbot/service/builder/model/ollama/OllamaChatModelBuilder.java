/*
 * Wraps one Ollama container config in a lazily built, cached langchain4j chat model. getChatModel
 * builds on first use and afterwards rebuilds only when merging defaults into the incoming context
 * changes it. The built model takes its URL and model name from the config, not from the context.
 * The selector keeps one instance per chatbot type, so every request routed to that type shares
 * the cached model.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.image.ImageModel;
import dev.langchain4j.model.ollama.OllamaChatModel;

import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ChatModelBuilder;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext.ChatGPTContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext.OllamaContext;

/**
 * Builds chat models for one Ollama container config. Image analysis and image creation always
 * answer null or false, and their default configurations are empty.
 */
public class OllamaChatModelBuilder implements ChatModelBuilder {

    /**
     * Null until the first build; each rebuild replaces it with a new model object.
     */
    private OllamaChatModel chatLanguageModel = null;
    /**
     * The same object OllamaManager holds, so its url can change after construction; it is read at
     * build time.
     */
    private OllamaContainerConfig config = null;

    public OllamaChatModelBuilder(OllamaContainerConfig conf){
        this.config=conf;
    }

    @Override
    public String getName() {
        return this.config.getOllamaChatBotType().toString();
    }

    public OllamaContainerConfig getConfig(){
        return this.config;
    }

    /**
     * Merging writes defaults into the caller's context. The hash therefore changes only when the
     * merge filled a missing field, and only then is a rebuild triggered. A null context or one
     * without an Ollama part is rebuilt like on the first call, which fills it with the defaults.
     */
    private boolean needToRebuild(GJaxbContext context) {
        if (context == null || context.getOllamaContext() == null)
            return true;
        int hash1 = context.hashCode();
        GJaxbContext newContext = mergeConfiguration(context);
        int hash2 = newContext.hashCode();
        return hash1!=hash2;
    }

    /**
     * Fills only fields the caller left unset, changing the caller's Ollama context in place and
     * returning the same object. The defaults come from createDefaultConfigurationForChatModel,
     * which sets only the model name. The context must have an Ollama part.
     */
    private GJaxbContext mergeConfiguration(GJaxbContext newContext) {
        GJaxbContext defaultContext = createDefaultConfigurationForChatModel();
        OllamaContext defaultOllamaCtxt = defaultContext.getOllamaContext();
        OllamaContext newOllamaCtxt = newContext.getOllamaContext();
        if (!newOllamaCtxt.isSetModelName()) {
            newOllamaCtxt.setModelName(defaultOllamaCtxt.getModelName());
        }
        if (!newOllamaCtxt.isSetMaxTokens()) {
            newOllamaCtxt.setMaxTokens(defaultOllamaCtxt.getMaxTokens());
        }
        if (!newOllamaCtxt.isSetResponseFormat()) {
            newOllamaCtxt.setResponseFormat(defaultOllamaCtxt.getResponseFormat());
        }
        if (!newOllamaCtxt.isSetTemperature()) {
            newOllamaCtxt.setTemperature(defaultOllamaCtxt.getTemperature());
        }
        return newContext;
    }

    @Override
    public ChatLanguageModel getChatModel(GJaxbContext context) {
        // Both branches build the same way; the first covers the cold start, when there is no
        // cached model to keep.
        if (chatLanguageModel==null) {
            this.buildChatModel(context);
        } else if (needToRebuild(context)) {
            this.buildChatModel(context);
        }
        return chatLanguageModel;
    }

    @Override
    public boolean existChatModel() {
        // A probe context naming the config's model. If no model is cached yet, the call below
        // builds one, so asking whether the model exists creates the shared model.
        GJaxbContext context = new GJaxbContext();
        context.setOllamaContext(new OllamaContext());
        context.getOllamaContext().setModelName(this.config.model);
        return getChatModel(context)!=null;
    }

    @Override
    public GJaxbContext createDefaultConfigurationForChatModel() {
        OllamaContext ollamaCtxt = new OllamaContext();
        ollamaCtxt.setModelName(this.config.model);
        GJaxbContext ctxt = new GJaxbContext();
        ctxt.setOllamaContext(ollamaCtxt);
        return ctxt;
    }

    /**
     * Settings come from the config only: its base URL and model name, with JSON response format
     * and logging of requests and responses.
     */
    private void buildChatModel(OllamaContext ollamaCtxt) {
        chatLanguageModel = OllamaChatModel.builder()
            .baseUrl(this.config.url)
            .modelName(this.config.model)
            .format("json")
            .logRequests(true)
            .logResponses(true)
            .build();
    }

    @Override
    public void buildChatModel(GJaxbContext context) {
        // Brings the context to a state with an Ollama part before building. A null context is
        // replaced by a fresh default, a missing Ollama part is taken from the defaults, and
        // otherwise unset fields are merged in. In the last two cases the caller's own context is
        // changed.
        if (context == null) {
            context = createDefaultConfigurationForChatModel();
        } else if (context.getOllamaContext() == null) {
            context.setOllamaContext(createDefaultConfigurationForChatModel().getOllamaContext());
        } else {
            context = mergeConfiguration(context);
        }
        buildChatModel(context.getOllamaContext());
    }

    @Override
    public ChatLanguageModel getImageAnalysisChatModel(GJaxbContext context) {
        return null;
    }

    @Override
    public GJaxbContext createDefaultConfigurationForImageAnalysisChatModel() {
        return new GJaxbContext();
    }

    @Override
    public boolean existImageAnalysisChatModel() {
        return false;
    }

    private void buildImageAnalysisChatModel(ChatGPTContext gptCtxt) {
    }

    @Override
    public void buildImageAnalysisChatModel(GJaxbContext context) {
        if (context == null) {
            context = createDefaultConfigurationForImageAnalysisChatModel();
        } else if (context.getChatGPTContext() == null) {
            context.setChatGPTContext(createDefaultConfigurationForImageAnalysisChatModel().getChatGPTContext());
        } else {
            context = mergeConfiguration(context);
        }
        buildImageAnalysisChatModel(context.getChatGPTContext());
    }

    @Override
    public ImageModel getImageCreationModel(GJaxbContext context) {
        return null;
    }

    @Override
    public boolean existImageCreationModel() {
        return false;
    }

    private void buildImageCreationModel(ChatGPTContext gptCtxt) {
    }

    @Override
    public void buildImageCreationModel(GJaxbContext context) {
        if (context == null) {
            context = createDefaultConfigurationForImageCreationModel();
        } else if (context.getChatGPTContext() == null) {
            context.setChatGPTContext(createDefaultConfigurationForImageCreationModel().getChatGPTContext());
        } else {
            context = mergeConfiguration(context);
        }
        buildImageCreationModel(context.getChatGPTContext());
    }

    @Override
    public GJaxbContext createDefaultConfigurationForImageCreationModel() {
        return new GJaxbContext();
    }
}
