/*
 * Wraps another ChatModel and rewrites only the system messages of each request before passing it
 * on. Each system message is cut just after the automatic JSON format marker, and the custom
 * schema, when set, is pretty-printed and appended to it.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.builder.model;

import com.fasterxml.jackson.databind.node.ObjectNode;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;

import fr.belmerix.gind.models.generic.modeler.utils.json.PojoToSchemaAndExample;

import java.util.ArrayList;
import java.util.List;

/**
 * Sanitizes the system messages before delegating: the automatically generated JSON format
 * instructions are stripped and, when given, the custom JSON Schema is appended instead.
 */
public final class SanitizingChatModel implements ChatModel {

    private static final String AUTO_FORMAT_MARKER = "You must answer strictly in the following JSON format:";

    private final ChatModel delegate;
    private final ObjectNode customSchema; // may be null

    public SanitizingChatModel(ChatModel delegate, ObjectNode customSchema) {
        this.delegate = delegate;
        this.customSchema = customSchema;
    }

    @Override
    public ChatResponse chat(ChatRequest chatRequest) {
        // Message order is preserved and the parameters are reused as they are, so the delegated
        // request differs from the caller's only in system message text.
        List<ChatMessage> sanitizedMessages = sanitize(chatRequest.messages());
        ChatRequestParameters params = chatRequest.parameters();
        // Rebuild a request with the sanitized messages
        ChatRequest sanitizedRequest = ChatRequest.builder()
                .messages(sanitizedMessages)
                .parameters(params)
                .build();
        return delegate.chat(sanitizedRequest);
    }

    private List<ChatMessage> sanitize(List<ChatMessage> messages) {
        List<ChatMessage> out = new ArrayList<>(messages.size());
        for (ChatMessage msg : messages) {
            if (msg instanceof SystemMessage systemMessage) {
                String text = systemMessage.text();
                String stripped = stripAutoFormatInstructions(text);
                String schemaString = "";
                // The schema is serialized once per system message, and a request with two system
                // messages gets it appended to both.
                if (customSchema != null) {
                    try {
                        schemaString = PojoToSchemaAndExample.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(customSchema);
                    } catch (Exception e) {
                        // A schema that cannot be serialized fails the whole chat call instead of
                        // sending the message without it.
                        throw new RuntimeException("Invalid custom schema provided for SanitizingChatModel", e);
                    }
                    stripped = stripped + "\n\nThe output must validate this JSON Schema:\n" + schemaString;
                }

                out.add(SystemMessage.from(stripped));
            } else {
                out.add(msg);
            }
        }
        return out;
    }

    private String stripAutoFormatInstructions(String text) {
        int idx = text.indexOf(AUTO_FORMAT_MARKER);
        if (idx < 0) {
            return text; // nothing to strip
        }
        // Everything after the first marker is dropped and the kept part trimmed. "Be brief. \nYou
        // must answer strictly in the following JSON format: {...}" becomes "Be brief.You must
        // answer strictly in the following JSON format:", and the schema then follows after a
        // blank line.
        return text.substring(0, idx).trim() + AUTO_FORMAT_MARKER;
    }
}
