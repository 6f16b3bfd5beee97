/*
 * LangChain4j AI service contract: the string passed to verifyModel is sent as the user message,
 * and the model's reply is parsed into an AIModelControllerResult.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.management;

import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.management.AIModelControllerResult;

public interface ModelControllerRagAgent {
    AIModelControllerResult verifyModel(@UserMessage String message);
}
