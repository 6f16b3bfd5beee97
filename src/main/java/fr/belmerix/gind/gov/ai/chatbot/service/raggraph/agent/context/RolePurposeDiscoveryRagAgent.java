/*
 * LangChain4j AI service contract that sends the string as the user message and parses the reply
 * into an AIRoleResult, the same result type RoleRagAgent returns.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context;

import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleResult;

public interface RolePurposeDiscoveryRagAgent {

    AIRoleResult discoveryRoles(@UserMessage String message);

}
