/*
 * Agent contract: a concept definition sent as the user message yields an AIGraphModelResult.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent;

import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIGraphModelResult;

public interface GenericConceptAgent {
    AIGraphModelResult extractInstancesFromConceptDefinition(@UserMessage String conceptDefinition);
}
