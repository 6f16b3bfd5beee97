/*
 * Contract shared by the chat model builders: for each of three capabilities (chat, image
 * analysis, image creation) a builder reports whether it exists, builds or returns a model from a
 * request context, and supplies a default context used to fill gaps.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.image.ImageModel;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;

public interface ChatModelBuilder {

    String getName();

    boolean existChatModel();
    void buildChatModel(GJaxbContext context);
    /**
     * An implementation may build lazily on the first get and return null for a capability it
     * lacks.
     */
    ChatLanguageModel getChatModel(GJaxbContext context);
    GJaxbContext createDefaultConfigurationForChatModel();

    boolean existImageAnalysisChatModel();
    void buildImageAnalysisChatModel(GJaxbContext context);
    ChatLanguageModel getImageAnalysisChatModel(GJaxbContext context);
    GJaxbContext createDefaultConfigurationForImageAnalysisChatModel();

    boolean existImageCreationModel();
    void buildImageCreationModel(GJaxbContext context);
    ImageModel getImageCreationModel(GJaxbContext context);
    GJaxbContext createDefaultConfigurationForImageCreationModel();

}
