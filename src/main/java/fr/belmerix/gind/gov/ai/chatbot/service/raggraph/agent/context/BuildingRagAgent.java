/*
 * LangChain4j AI service contract: the string goes to the model as the user message, and the
 * model's JSON reply is parsed into an AIBuildingResult.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context;

import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIBuildingResult;

public interface BuildingRagAgent {

    AIBuildingResult extractBuildings(@UserMessage String message);

}
