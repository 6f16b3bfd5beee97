/*
 * LangChain4j AI service contract: the string is sent as the user message and the model's reply is
 * parsed into an AIRoleResult.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context;

import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleResult;

public interface RoleRagAgent {

    AIRoleResult extractRoles(@UserMessage String message);

}
