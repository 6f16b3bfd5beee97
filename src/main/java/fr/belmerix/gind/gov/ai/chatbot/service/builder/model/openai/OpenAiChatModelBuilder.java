/*
 * Builds the chat, image analysis and image creation models for an OpenAI endpoint and caches each
 * one in static fields that all instances share. Each public getter builds its model on first use.
 * Later calls go through needToRebuild, which merges the caller's context with the matching
 * createDefault settings and compares it with the context recorded at the last build. The public
 * build methods merge defaults into the context, then call a private builder. That builder reads
 * the API key and base URL from environment variables and changes nothing while the key is null or
 * blank. The image analysis model has a listener that rewrites each answer's text to bare JSON.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model.openai;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.image.ImageModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiImageModel;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ChatModelBuilder;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;

import java.lang.reflect.Field;
import java.util.Arrays;

public class OpenAiChatModelBuilder implements ChatModelBuilder {

    /**
     * toString gives the model name sent to the API, so gpt_4 yields gpt-4o; the chat builder
     * passes this constant rather than the context's model name.
     */
    public enum ChatModelName {
        gpt_4("gpt-4o");

        private final String text;

        ChatModelName(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum ImageAnalysisModelName {
        /**
         * Maps to the same gpt-4o name as the chat model; the listener in
         * buildImageAnalysisChatModel compares each response's model with this text.
         */
        gpt_4_vision("gpt-4o");

        private final String text;

        ImageAnalysisModelName(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum ImageCreationModelName {
        /**
         * toString gives dall-e-3, the only model name the image creation builder uses.
         */
        DALLE_3("dall-e-3");

        private final String text;

        ImageCreationModelName(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Stays null until a build runs with a non-blank API key, and getChatModel treats null as
     * needing a first build.
     */
    private static OpenAiChatModel chatLanguageModel = null;

    /**
     * Cached image analysis model, set only by buildImageAnalysisChatModel and null until a key is
     * present.
     */
    private static OpenAiChatModel imageAnalysisChatLanguageModel = null;

    /**
     * Cached image creation model, set only by buildImageCreationModel and null until a key is
     * present.
     */
    private static OpenAiImageModel imageCreationLanguageModel = null;

    /**
     * Each build records here the context its model was built from, which a later request's
     * context is compared with.
     */
    private static GJaxbContext.ChatGPTContext currentGptCtxt = null;

    /**
     * Plays the role of currentGptCtxt for the image analysis model.
     */
    private static GJaxbContext.ChatGPTContext currentImageAnalysisGptCtxt = null;

    /**
     * Plays the role of currentGptCtxt for the image creation model.
     */
    private static GJaxbContext.ChatGPTContext currentImageCreationGptCtxt = null;

    @Override
    public String getName() {
        return "Chat-GPT";
    }

    /********************************************* CHAT MODEL *********************************************/
    private boolean needToRebuild(GJaxbContext defaultContext, GJaxbContext context, GJaxbContext.ChatGPTContext builtGptCtxt) {
        // The hash is taken before merging because mergeConfiguration fills the caller's context
        // in place. A different hash afterwards is read as defaults having been missing. For
        // example, a context with only temperature set gains a model name and response format,
        // which triggers a rebuild. A merged context that differs from the one the model was
        // built from, such as another temperature, also triggers one, and so does a null context,
        // which the build fills with the defaults.
        if (context == null)
            return true;
        int hash1 = context.hashCode();

        GJaxbContext newContext = mergeConfiguration(defaultContext, context);
        int hash2 = newContext.hashCode();

        // After a merge, the recorded context is the caller's own ChatGPTContext object, so a
        // caller that changes that object and passes it again is compared with itself here.
        return hash1 != hash2 || !newContext.getChatGPTContext().equals(builtGptCtxt);
    }

    private GJaxbContext mergeConfiguration(GJaxbContext defaultContext, GJaxbContext newContext) {
        // Every createDefault method sets a ChatGPTContext, so defaultGptCtxt is non-null for the
        // defaults this class passes in.
        GJaxbContext.ChatGPTContext defaultGptCtxt = defaultContext.getChatGPTContext();
        GJaxbContext.ChatGPTContext newGptCtxt = newContext.getChatGPTContext();

        if (newGptCtxt == null) {
            // With no ChatGPTContext, the default one is installed and read back, so every check
            // below finds its field already set.
            newContext.setChatGPTContext(defaultGptCtxt);
            newGptCtxt = newContext.getChatGPTContext();
        }

        // Each field falls back to the default only when the caller left it unset; for example, a
        // caller's temperature 0.7 survives, while a missing model name becomes gpt-4o under the
        // chat defaults.
        if (!newGptCtxt.isSetModelName()) {
            newGptCtxt.setModelName(defaultGptCtxt.getModelName());
        }

        // No createDefault method sets maxTokens, so this copies the default's unset value, and
        // the model is built with whatever getMaxTokens then returns.
        if (!newGptCtxt.isSetMaxTokens()) {
            newGptCtxt.setMaxTokens(defaultGptCtxt.getMaxTokens());
        }

        if (!newGptCtxt.isSetResponseFormat()) {
            newGptCtxt.setResponseFormat(defaultGptCtxt.getResponseFormat());
        }

        if (!newGptCtxt.isSetTemperature()) {
            newGptCtxt.setTemperature(defaultGptCtxt.getTemperature());
        }

        // Returns the same object it was given, filled in place, which is why needToRebuild can
        // read its hash before and after.
        return newContext;
    }

    @Override
    public ChatLanguageModel getChatModel(GJaxbContext context) {
        // The first call always tries a build. Later calls rebuild only when defaults had to be
        // merged in or the settings changed. The result is null while the API key is missing.
        // The class lock keeps a concurrent request from replacing the shared model between the
        // build and the return.
        synchronized (OpenAiChatModelBuilder.class) {
            // A null cache means no build has succeeded yet, so a build is tried without comparing
            // contexts.
            if (chatLanguageModel == null) {
                buildChatModel(context);
            } else {
                if (needToRebuild(createDefaultConfigurationForChatModel(), context, currentGptCtxt)) {
                    buildChatModel(context);
                }
            }
            return chatLanguageModel;
        }
    }

    @Override
    public boolean existChatModel() {
        // Probes with an empty ChatGPTContext that the merge fills with defaults. A cached model
        // built from other settings is therefore rebuilt with the default ones before the null
        // check.
        GJaxbContext context = new GJaxbContext();
        context.setChatGPTContext(new GJaxbContext.ChatGPTContext());
        return getChatModel(context) != null;
    }

    @Override
    public GJaxbContext createDefaultConfigurationForChatModel() {
        // Chat defaults are gpt-4o, temperature 0.3 and a json_object response format; maxTokens
        // is left unset.
        GJaxbContext.ChatGPTContext gptCtxt = new GJaxbContext.ChatGPTContext();
        gptCtxt.setModelName(ChatModelName.gpt_4.toString());
        gptCtxt.setTemperature(0.3);
        gptCtxt.setResponseFormat("json_object");

        GJaxbContext ctxt = new GJaxbContext();
        ctxt.setChatGPTContext(gptCtxt);

        return ctxt;
    }

    private void buildChatModel(GJaxbContext.ChatGPTContext gptCtxt) {
        // The key is read on every build. Without it, the cached model and the recorded context
        // keep their previous values.
        String OPENAI_CHATGPT_API_KEY = System.getenv("OPENAI_CHATGPT_API_KEY");
        if ((OPENAI_CHATGPT_API_KEY != null) && !OPENAI_CHATGPT_API_KEY.isBlank()) {
            // Recorded only when a build happens, so needToRebuild compares against the settings
            // of the model actually cached.
            currentGptCtxt = gptCtxt;

            // Only maxTokens and temperature come from the context; the model name and response
            // format are fixed here.
            chatLanguageModel = OpenAiChatModel.builder()
                    .apiKey(OPENAI_CHATGPT_API_KEY)
                    .baseUrl(System.getenv("OPENAI_BASE_URL"))
                    .modelName(ChatModelName.gpt_4.toString())
                    .maxTokens(currentGptCtxt.getMaxTokens())
                    .responseFormat("json_object")
                    .temperature(currentGptCtxt.getTemperature())
                    .logRequests(true)
                    .logResponses(true)
                    .build();
        }
    }

    @Override
    public void buildChatModel(GJaxbContext context) {
        // A null context becomes a fresh default, a context without ChatGPTContext receives the
        // defaults' one, and any other context is filled in place with defaults for its unset
        // fields.
        if (context == null) {
            context = createDefaultConfigurationForChatModel();
        } else {
            if (context.getChatGPTContext() == null) {
                context.setChatGPTContext(createDefaultConfigurationForChatModel().getChatGPTContext());
            } else {
                context = mergeConfiguration(createDefaultConfigurationForChatModel(), context);
            }
        }
        buildChatModel(context.getChatGPTContext());
    }

    /********************************************* IMAGE ANALYSIS MODEL *********************************************/
    @Override
    public ChatLanguageModel getImageAnalysisChatModel(GJaxbContext context) {
        // Makes the same build-or-rebuild decision as getChatModel, using the image analysis
        // defaults and recorded context.
        if (imageAnalysisChatLanguageModel == null) {
            buildImageAnalysisChatModel(context);
        } else {
            if (needToRebuild(createDefaultConfigurationForImageAnalysisChatModel(), context, currentImageAnalysisGptCtxt)) {
                buildImageAnalysisChatModel(context);
            }
        }
        return imageAnalysisChatLanguageModel;
    }

    @Override
    public GJaxbContext createDefaultConfigurationForImageAnalysisChatModel() {
        // Same defaults as the chat model: gpt-4o, temperature 0.3 and json_object, with maxTokens
        // unset.
        GJaxbContext.ChatGPTContext gptCtxt = new GJaxbContext.ChatGPTContext();
        gptCtxt.setModelName(ImageAnalysisModelName.gpt_4_vision.toString());
        gptCtxt.setTemperature(0.3);
        gptCtxt.setResponseFormat("json_object");

        GJaxbContext ctxt = new GJaxbContext();
        ctxt.setChatGPTContext(gptCtxt);

        return ctxt;
    }

    @Override
    public boolean existImageAnalysisChatModel() {
        // Probes the same way as existChatModel, so it can rebuild a cached image analysis model
        // with the default settings.
        GJaxbContext context = new GJaxbContext();
        context.setChatGPTContext(new GJaxbContext.ChatGPTContext());
        return getImageAnalysisChatModel(context) != null;
    }

    private void buildImageAnalysisChatModel(GJaxbContext.ChatGPTContext gptCtxt) {
        String OPENAI_CHATGPT_API_KEY = System.getenv("OPENAI_CHATGPT_API_KEY");
        if ((OPENAI_CHATGPT_API_KEY != null) && !OPENAI_CHATGPT_API_KEY.isBlank()) {
            currentImageAnalysisGptCtxt = gptCtxt;

            // Built with maxTokens from the context and a listener that post-processes each answer
            // before the caller sees it.
            imageAnalysisChatLanguageModel = OpenAiChatModel.builder()
                    .apiKey(OPENAI_CHATGPT_API_KEY)
                    .baseUrl(System.getenv("OPENAI_BASE_URL"))
                    .modelName(ImageAnalysisModelName.gpt_4_vision.toString())
                    .responseFormat("json_object")
                    .maxTokens(currentImageAnalysisGptCtxt.getMaxTokens())
                    .logRequests(true)
                    .logResponses(true)
                    .listeners(Arrays.asList(new ChatModelListener() {
                        @Override
                        public void onResponse(ChatModelResponseContext responseContext) {
                            try {
                                // Only responses whose reported model name equals gpt-4o are
                                // rewritten, and only this model carries the listener.
                                if (responseContext.response().model().equals(ImageAnalysisModelName.gpt_4_vision.toString())) {
                                    System.out.println("************ WRAP RESPONSE TO CONVERT JSON");
                                    String jsonResponse = responseContext.response().aiMessage().text();

                                    // Strips a Markdown code fence so callers get bare JSON;
                                    // ```json {"a":1} ``` becomes {"a":1}. The text between the
                                    // first fence and the last fence is kept. With a single fence,
                                    // as in an answer cut by the token limit, the text after it is
                                    // kept.
                                    if (jsonResponse.indexOf("```json") >= 0) {
                                        int begin = jsonResponse.indexOf("```json") + "```json".length();
                                        int end = jsonResponse.lastIndexOf("```");
                                        jsonResponse = jsonResponse.substring(begin, end < begin ? jsonResponse.length() : end).strip();
                                    } else if (jsonResponse.indexOf("```") >= 0) {
                                        int begin = jsonResponse.indexOf("```") + "```".length();
                                        int end = jsonResponse.lastIndexOf("```");
                                        jsonResponse = jsonResponse.substring(begin, end < begin ? jsonResponse.length() : end).strip();
                                    }

                                    // The stripped text is written into the message's private text
                                    // field through reflection, so the response object is changed
                                    // in place rather than replaced.
                                    Field textField = AiMessage.class.getDeclaredField("text");
                                    textField.setAccessible(true);
                                    ReflectionHelper.setFieldValue(responseContext.response().aiMessage(), textField, jsonResponse);
                                }
                            } catch (Exception e) {
                                // Any failure, such as a missing field, propagates as a
                                // RuntimeException and skips the super call.
                                throw new RuntimeException(e);
                            }
                            // Reached only when the rewrite succeeded or was skipped.
                            ChatModelListener.super.onResponse(responseContext);
                        }
                    }))
                    .build();

        }
    }

    @Override
    public void buildImageAnalysisChatModel(GJaxbContext context) {
        if (context == null) {
            context = createDefaultConfigurationForImageAnalysisChatModel();
        } else {
            if (context.getChatGPTContext() == null) {
                context.setChatGPTContext(createDefaultConfigurationForImageAnalysisChatModel().getChatGPTContext());
            } else {
                context = mergeConfiguration(createDefaultConfigurationForImageAnalysisChatModel(), context);
            }
        }
        buildImageAnalysisChatModel(context.getChatGPTContext());
    }

    /********************************************* IMAGE CREATION MODEL *********************************************/
    @Override
    public ImageModel getImageCreationModel(GJaxbContext context) {
        // Uses the same decision as getChatModel, against the image creation defaults and recorded
        // context.
        if (imageCreationLanguageModel == null) {
            buildImageCreationModel(context);
        } else {
            if (needToRebuild(createDefaultConfigurationForImageCreationModel(), context, currentImageCreationGptCtxt)) {
                buildImageCreationModel(context);
            }
        }
        return imageCreationLanguageModel;
    }

    @Override
    public boolean existImageCreationModel() {
        // Probes with an empty ChatGPTContext, so a cached image model can be rebuilt before the
        // null check.
        GJaxbContext context = new GJaxbContext();
        context.setChatGPTContext(new GJaxbContext.ChatGPTContext());
        return getImageCreationModel(context) != null;
    }

    private void buildImageCreationModel(GJaxbContext.ChatGPTContext gptCtxt) {
        String OPENAI_CHATGPT_API_KEY = System.getenv("OPENAI_CHATGPT_API_KEY");
        if ((OPENAI_CHATGPT_API_KEY != null) && !OPENAI_CHATGPT_API_KEY.isBlank()) {
            // None of the recorded context's fields reach the image model builder; the recorded
            // context only feeds needToRebuild.
            currentImageCreationGptCtxt = gptCtxt;

            imageCreationLanguageModel = OpenAiImageModel.builder()
                    .apiKey(OPENAI_CHATGPT_API_KEY)
                    .baseUrl(System.getenv("OPENAI_BASE_URL"))
                    .modelName(ImageCreationModelName.DALLE_3.toString())
                    .logRequests(true)
                    .logResponses(true)
                    .build();

        }
    }

    @Override
    public void buildImageCreationModel(GJaxbContext context) {
        if (context == null) {
            context = createDefaultConfigurationForImageCreationModel();
        } else {
            if (context.getChatGPTContext() == null) {
                context.setChatGPTContext(createDefaultConfigurationForImageCreationModel().getChatGPTContext());
            } else {
                context = mergeConfiguration(createDefaultConfigurationForImageCreationModel(), context);
            }
        }
        buildImageCreationModel(context.getChatGPTContext());
    }

    @Override
    public GJaxbContext createDefaultConfigurationForImageCreationModel() {
        // Only the model name is set, so a merge copies unset values for max tokens, response
        // format and temperature.
        GJaxbContext.ChatGPTContext gptCtxt = new GJaxbContext.ChatGPTContext();
        gptCtxt.setModelName(ImageCreationModelName.DALLE_3.toString());

        GJaxbContext ctxt = new GJaxbContext();
        ctxt.setChatGPTContext(gptCtxt);

        return ctxt;
    }
}
