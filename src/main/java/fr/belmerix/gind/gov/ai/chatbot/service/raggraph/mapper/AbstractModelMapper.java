/*
 * Helpers shared by the mappers that turn AI results into model nodes. One checks that an AI item
 * carries a usable name. The other finds a node by id through three lookups in turn: the nodes
 * built in the current call, then the model history, then a request to the knowledge space.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ModelsHistory;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;

public class AbstractModelMapper {

    /**
     * True only when the name is non-null and holds at least one non-whitespace character, so a
     * name of "  " fails; callers use it to drop nameless items.
     */
    public static boolean isAIPojo(AIPojo aiPojo) {
       	return aiPojo.getName() != null && !aiPojo.getName().isBlank();
    }

    /**
     * Search node by id among other buildings, models computed, and nodes in the knowledge.
     */
    public static GJaxbNode findNodeByIdInActualContextAndHistory(String id, List<GJaxbNode> buildings, ModelsHistory history, AIChatbotImpl aiChatbot, String collaborationName, String knowledgeSpaceName) throws Exception {
        // Find in the buildings model
        GJaxbNode node = GenericModelHelper.findNodeById(id, buildings);

        // Find in history
        if (node == null) {
            node = history.getInstanceByIdInHistory(id);
        }
        // Find in knowledge
        if(node == null){
            // Reached only when both local lookups found nothing, so the remote request is made
            // only for ids unknown to this call and to the history.
            GJaxbGetNode getReq = new GJaxbGetNode();
            getReq.setId(id);
            getReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            // The request is scoped to the given collaboration and knowledge space names, and the
            // node from the response is returned as is.
            getReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            getReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            node = aiChatbot.getCoreGovClient().getNode(getReq).getNode();
        }
        return node;
    }

}
