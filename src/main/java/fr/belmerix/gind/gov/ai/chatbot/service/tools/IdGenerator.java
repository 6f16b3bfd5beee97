/*
 * Exposes a tool method that returns a new random version 4 UUID as a string.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.tools;

import dev.langchain4j.agent.tool.Tool;

import java.util.UUID;

public class IdGenerator {

    @Tool("Generate identifier (uuid v4)")
    public String generateUuidV4() {
        return UUID.randomUUID().toString();
    }
}
