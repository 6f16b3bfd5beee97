/*
 * Finds a graph node by identifier with a linear scan of the definition's node list, returning the
 * first match or null.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.util;

import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphDefinitionType;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbGraphNodeType;

public class LLMGraphDefinitionHelper {
    public static GJaxbGraphNodeType findNodeById(GJaxbGraphDefinitionType definition, String nodeId) {
        // A null definition or id gives null instead of an exception.
        if (definition == null || nodeId == null) {
            return null;
        }
        for (GJaxbGraphNodeType node : definition.getNode()) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
        }
        return null;
    }
}
