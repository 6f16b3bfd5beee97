/*
 * LangChain4j AI service contract: the string is sent as the user message and the reply is parsed
 * into an AISensorResult.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context;

import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AISensorResult;

public interface SensorRagAgent {

    AISensorResult extractSensors(@UserMessage String message);

}
