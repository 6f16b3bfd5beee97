/*
 * Searches a list of past generic models for a node, by id or by name, and returns the first match
 * in list order or null. The list is stored as passed, so later changes to it show up in lookups.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.util;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.List;

public class ModelsHistory {
    List<GJaxbGenericModel> history;

    public ModelsHistory(List<GJaxbGenericModel> history) {
        this.history = history;
    }

    public GJaxbNode getInstanceByIdInHistory(String id) {
        for (GJaxbGenericModel m : history) {
            for (GJaxbNode n : m.getNode()) {
                // The equality call is made on the node's id, so every node scanned needs a
                // non-null id.
                if (n.getId().equals(id)) {
                    return n;
                }
            }
        }
        return null;
    }

    public GJaxbNode getInstanceByNameInHistory(String name) {
        for (GJaxbGenericModel pastModel : this.history) {
            List<GJaxbNode> nodes = GenericModelHelper.findNodesByName(name, pastModel.getNode());
            // Only the first name match within the earliest matching model is returned.
            if (!nodes.isEmpty()) return nodes.getFirst();
        }
        return null;
    }

}
