/*
 * Builds langchain4j AI service agents that answer from the chatbot's retriever for a given
 * context, and records timing, model and provider into metadata the caller supplies. The short
 * buildAgent overload passes true for the strict RAG flag. The long overload assembles the model,
 * memory, retriever, listeners, tools and system message, then builds the agent.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent;

import com.fasterxml.jackson.databind.node.ObjectNode;

import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.observability.api.listener.AiServiceResponseReceivedListener;
import dev.langchain4j.observability.api.listener.AiServiceStartedListener;
import dev.langchain4j.service.AiServices;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.ModelBuilderSelector;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.SanitizingChatModel;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;

public class RagAgentFactory {
    private final AIChatbotImpl chatbot;

    public RagAgentFactory(AIChatbotImpl chatbot) {
        this.chatbot = chatbot;
    }

    public <T> T buildAgent(Class<T> agentClass, GJaxbContext context, GJaxbMetadataOutputExtractor metadata, String systemMessage, ObjectNode customSchema, Object... tools) throws Exception {
        return buildAgent(agentClass, context, metadata, systemMessage, customSchema, true, tools);
    }

    public <T> T buildAgent(Class<T> agentClass, GJaxbContext context, GJaxbMetadataOutputExtractor metadata, String systemMessage, ObjectNode customSchema, boolean applyStrictRagPolicy, Object... tools) throws Exception {
        // A non-null custom schema wraps the selected model in SanitizingChatModel with that
        // schema; otherwise the selected model is used as is.
        ChatModel chatModel = customSchema != null ? new SanitizingChatModel(ModelBuilderSelector.getInstance().getSelectedChatModel(context), customSchema) : ModelBuilderSelector.getInstance().getSelectedChatModel(context);
        // Each agent gets its own ten-message memory. The listeners write into the metadata object
        // passed in, so sharing one metadata across agents lets the latest call overwrite earlier
        // values.
        AiServices<T> builder = AiServices.builder(agentClass)
                .chatModel(chatModel)
                .chatMemory(MessageWindowChatMemory.withMaxMessages(10))
                .contentRetriever(chatbot.getRetriever(context))
                .registerListener((AiServiceStartedListener) event -> metadata.setStartTimeMillis(System.currentTimeMillis()))
                .registerListener((AiServiceResponseReceivedListener) event -> {
                    metadata.setModelName(event.response().modelName());
                    metadata.setProviderName(chatModel.provider().name());
                    metadata.setEndTimeMillis(System.currentTimeMillis());
                });
        // Tools are registered only when at least one is passed.
        if (tools != null && tools.length > 0) {
            builder.tools(tools);
        }
        if (systemMessage != null && !systemMessage.isBlank()) {
            // Strict-RAG rules are appended only when the caller allows it and the context asks
            // for strict RAG. A null or blank system message skips this block, so no provider is
            // set.
            String finalSystemMessage = (applyStrictRagPolicy && context.isStrictRAG()) ? systemMessage + """


                    ---
                    RAG ONLY MODE (STRICT)

                    Rules:
                    - You MUST answer using ONLY the retrieved context (RAG documents).
                    - You MUST NOT use general knowledge or assumptions.
                    - If the answer is not explicitly present in the retrieved context, reply exactly this empty json: '{ "response": "NOT_FOUND_IN_RAG" }'
                    - Do NOT infer or invent missing information.
                    - Respect the output json schema (don't add specific attributes)
                    ---
                    """ : systemMessage;
            // The provider receives the chat memory id, not a message, so it returns this message
            // alone.
            builder = builder.systemMessageProvider(memoryId -> finalSystemMessage);
        }
        return builder.build();
    }


    public AIChatbotImpl getChatbot() {
        return chatbot;
    }
}
