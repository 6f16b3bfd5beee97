/*
 * LangChain4j AI service contract: the string goes to the model as the user message, and the reply
 * is parsed into an AIPersonResult.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context;

import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIPersonResult;

public interface PersonRagAgent {

    AIPersonResult extractPersons(@UserMessage String message);
}
