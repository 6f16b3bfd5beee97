/*
 * Picks the model builder that matches the chatbot type chosen in a request context. A lazily
 * created singleton holds one OpenAI builder and one Ollama builder per usable container config,
 * keyed by the chatbot type derived from the config's model name. The get methods branch on the
 * selected type, write that type's name into the Ollama part of the context for Ollama types, and
 * delegate to the builder. The existing methods poll every builder to list which capabilities are
 * available. OllamaManager must have received its configs before the first getInstance call,
 * because the Ollama builders are made only then.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.image.ImageModel;

import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama.OllamaChatModelBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama.OllamaContainerConfig;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama.OllamaManager;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.openai.OpenAiChatModelBuilder;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelBuilderSelector {

    /**
     * Created unconditionally; whether it can serve a capability is asked through its exist
     * methods.
     */
    OpenAiChatModelBuilder        openAiChatModelBuilder;
    /**
     * One entry per chatbot type: two configs naming the same model share a key, and the later one
     * in the list replaces the earlier.
     */
    Map<GJaxbAiChatBotType, OllamaChatModelBuilder> ollamaChatModelBuilders = new HashMap<>();

    private static ModelBuilderSelector INSTANCE;

    ModelBuilderSelector() {
        openAiChatModelBuilder = new OpenAiChatModelBuilder();
        // A null list, meaning addContainers was never called, leaves only the OpenAI builder.
        if (OllamaManager.getInstance().getContainersConfig() != null) {
            for (OllamaContainerConfig ollamaConfig : OllamaManager.getInstance().getContainersConfig()) {
                // A config is skipped only when it is neither embedded nor given a URL. Embedded
                // configs get their URL from startEmbeddedContainer.
                if ((ollamaConfig.embedded == null || !ollamaConfig.embedded) &&
                        (ollamaConfig.url == null || ollamaConfig.url.isEmpty())) {
                    continue;
                }
                // The builder keeps this config object itself, so a URL written later by
                // startEmbeddedContainer is seen, provided it lands before the builder first
                // builds its model.
                OllamaChatModelBuilder ollamaBuilder = new OllamaChatModelBuilder(ollamaConfig);
                ollamaChatModelBuilders.put(ollamaConfig.getOllamaChatBotType(), ollamaBuilder);
            }
        }
    }

    public static ModelBuilderSelector getInstance() {
        if (INSTANCE == null) {
            // Built once and kept, so configs handed to OllamaManager after this point are never
            // turned into builders.
            INSTANCE = new ModelBuilderSelector();
        }
        return INSTANCE;
    }

    /**
     * For Ollama types the model name in the Ollama context is overwritten with the type's name
     * before delegating. For example, selecting OLLAMA_LLAMA_3_2 sets the model name to that
     * constant's toString and passes the context to the builder stored under OLLAMA_LLAMA_3_2.
     * These branches need a context with an Ollama part and a builder registered for the type.
     */
    public ChatLanguageModel getSelectedChatModel(GJaxbContext context) throws Exception {
        if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.CHAT_GPT)) {
            return openAiChatModelBuilder.getChatModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_MISTRAL)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_MISTRAL.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_MISTRAL).getChatModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL).getChatModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2).getChatModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1).getChatModel(context);
        }
        throw new Exception("No chat model found !!!");
    }

    /**
     * Same dispatch as getSelectedChatModel. The Ollama builders return null for image analysis,
     * so only the CHAT_GPT branch can produce a model.
     */
    public ChatLanguageModel getSelectedImageAnalysisChatModel(GJaxbContext context) throws Exception {
        if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.CHAT_GPT)) {
            return openAiChatModelBuilder.getImageAnalysisChatModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_MISTRAL)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_MISTRAL.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_MISTRAL).getImageAnalysisChatModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL).getImageAnalysisChatModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2).getImageAnalysisChatModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1).getImageAnalysisChatModel(context);
        }
        throw new Exception("No image analysis chat model found !!!");
    }

    /**
     * Same dispatch again; the Ollama builders return null for image creation, so only the
     * CHAT_GPT branch can produce a model.
     */
    public ImageModel getSelectedImageCreationModel(GJaxbContext context) throws Exception {
        if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.CHAT_GPT)) {
            return openAiChatModelBuilder.getImageCreationModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_MISTRAL)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_MISTRAL.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_MISTRAL).getImageCreationModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL).getImageCreationModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2).getImageCreationModel(context);
        } else if (context.getSelectedAiChatBot().equals(GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1)) {
            context.getOllamaContext().setModelName(GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1.toString());
            return ollamaChatModelBuilders.get(GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1).getImageCreationModel(context);
        }
        throw new Exception("No image creation model found !!!");
    }

    /**
     * Lists the names of builders whose chat model exists: OpenAI first, then Ollama in HashMap
     * iteration order, which is not fixed. For Ollama builders the check builds and caches the
     * model as a side effect.
     */
    public List<String> existingChatModels() {
        List<String> existingChatModels = new ArrayList<>();
        if (openAiChatModelBuilder.existChatModel()) {
            existingChatModels.add(openAiChatModelBuilder.getName());
        }
        for (OllamaChatModelBuilder ollamaBuilder : ollamaChatModelBuilders.values()) {
            if (ollamaBuilder.existChatModel()) {
                existingChatModels.add(ollamaBuilder.getName());
            }
        }
        return existingChatModels;
    }

    /**
     * Ollama builders report false here, so the list holds at most the OpenAI name.
     */
    public List<String> existingImageAnalysisChatModels() {
        List<String> existingImageAnalysisChatModels = new ArrayList<>();
        if (openAiChatModelBuilder.existImageAnalysisChatModel()) {
            existingImageAnalysisChatModels.add(openAiChatModelBuilder.getName());
        }
        for (OllamaChatModelBuilder ollamaBuilder : ollamaChatModelBuilders.values()) {
            if (ollamaBuilder.existImageAnalysisChatModel()) {
                existingImageAnalysisChatModels.add(ollamaBuilder.getName());
            }
        }
        return existingImageAnalysisChatModels;
    }

    /**
     * As above, Ollama builders report false, so at most the OpenAI name is listed.
     */
    public List<String> existingImageCreationModels() {
        List<String> existingImageCreationModels = new ArrayList<>();
        if (openAiChatModelBuilder.existImageCreationModel()) {
            existingImageCreationModels.add(openAiChatModelBuilder.getName());
        }
        for (OllamaChatModelBuilder ollamaBuilder : ollamaChatModelBuilders.values()) {
            if (ollamaBuilder.existImageCreationModel()) {
                existingImageCreationModels.add(ollamaBuilder.getName());
            }
        }
        return existingImageCreationModels;
    }

}
