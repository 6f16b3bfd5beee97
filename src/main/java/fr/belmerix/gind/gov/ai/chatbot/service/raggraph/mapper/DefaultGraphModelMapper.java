/*
 * Converts between the AI graph result and the generic model in both directions. toModel builds
 * typed nodes from instances and typed edges from relation instances, copying ids, names,
 * properties and descriptions. toAIForExample walks a model's nodes and edges and fills the
 * matching AI items, reading back the same fields. Both methods are static and keep no state, so
 * they can be called in any order.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIGraphModelResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIPropertyItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIRelationInstanceLinkItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.List;

import javax.xml.namespace.QName;

public class DefaultGraphModelMapper {

    public static GJaxbGenericModel toModel(AIGraphModelResult airesult, GJaxbContext context, List<GJaxbExternalResourceType> externalResources, AIChatbotImpl aiChatbot) throws Exception {

        GJaxbGenericModel model = new GJaxbGenericModel();
        for (AIInstanceItem instance : airesult.getInstances()) {
            // Instances without a type are dropped, because the type string is parsed as a QName
            // to choose the concept the node is created from; "{ns}Building" gives namespace ns
            // and local part Building.
            if (instance.type != null) {
                GJaxbNode node = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(QName.valueOf(instance.type));
                node.setId(instance.id);
                GenericModelHelper.setName(node, instance.name);
                if (instance.properties != null) {
                    for (AIPropertyItem prop : instance.properties) {
                        // Each AI property value is written onto the node property found under the
                        // same name, so if the list repeats a name, the later value is the one
                        // left.
                        GenericModelHelper.findProperty(prop.name, node.getProperty(), true).setValue(prop.value);
                    }
                }
                if (instance.description != null) {
                    // The description is kept as an ordinary property named description, which
                    // toAIForExample reads back from the same place.
                    GenericModelHelper.findProperty("description", node.getProperty(), true).setValue(instance.description);
                }
                model.getNode().add(node);
            }
        }
        for (AIRelationInstanceItem relation : airesult.getRelationInstances()) {
            // A relation is kept only with a type and both endpoints, since the edge needs a
            // concept, a source and a target.
            if (relation.type != null && relation.sourceInstance != null && relation.targetInstance != null) {
                // The endpoints are new bare nodes holding only the id, not the nodes built above,
                // so the edge refers to its ends by id alone.
                GJaxbNode sourceNode = new GJaxbNode();
                sourceNode.setId(relation.sourceInstance.id);
                GJaxbNode targetNode = new GJaxbNode();
                targetNode.setId(relation.targetInstance.id);
                GJaxbEdge edge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(QName.valueOf(relation.type));
                edge.setId(relation.id);
                // The edge name is the local part of its type, e.g. a type of "{ns}Fixed_Onto"
                // gives the name "Fixed_Onto".
                GenericModelHelper.findProperty("name", edge.getProperty(), true).setValue(QName.valueOf(relation.type).getLocalPart());
                if (relation.description != null) {
                    GenericModelHelper.findProperty("description", edge.getProperty(), true).setValue(relation.description);
                }
                edge.setSource(sourceNode);
                edge.setTarget(targetNode);
                model.getEdge().add(edge);
            }
        }
        return model;
    }

    /**
     * Every node and edge of the model becomes an AI item with no filtering, unlike toModel, so
     * each node and edge must have a type and each edge a source and a target.
     */
    public static AIGraphModelResult toAIForExample(GJaxbGenericModel result) throws Exception {
        AIGraphModelResult airesult = new AIGraphModelResult();
        for (GJaxbNode node : result.getNode()) {
            AIInstanceItem instance = new AIInstanceItem();
            instance.id = node.getId();
            // QName.toString gives the "{namespace}local" form, which QName.valueOf in toModel
            // parses back into the same type.
            instance.type = node.getType().toString();
            instance.name = GenericModelHelper.getName(node);
            if (node.getProperty() != null) {
                for (GJaxbProperty prop : node.getProperty()) {
                    AIPropertyItem aiProp = new AIPropertyItem();
                    aiProp.name = prop.getName();
                    aiProp.value = prop.getValue();
                    // Every property is copied, so a description property also shows up in this
                    // list as well as in the description field below.
                    instance.properties.add(aiProp);
                }
            }
            // Description field
            instance.description = GenericModelHelper.findProperty("description", node.getProperty(), true).getValue();
            airesult.getInstances().add(instance);
        }

        for (GJaxbEdge edge : result.getEdge()) {
            AIRelationInstanceItem relation = new AIRelationInstanceItem();
            relation.id = edge.getId();
            relation.type = edge.getType().toString();
            relation.sourceInstance = new AIRelationInstanceLinkItem();
            // Endpoint names are read from the edge's own source and target nodes; for a model
            // made by toModel, those nodes carry only an id.
            relation.sourceInstance.id = edge.getSource().getId();
            relation.sourceInstance.name = GenericModelHelper.getName(edge.getSource());
            relation.targetInstance = new AIRelationInstanceLinkItem();
            relation.targetInstance.id = edge.getTarget().getId();
            relation.targetInstance.name = GenericModelHelper.getName(edge.getTarget());
            // Description field
            relation.description = GenericModelHelper.findProperty("description", edge.getProperty(), true).getValue();
            airesult.getRelationInstances().add(relation);
        }
        return airesult;
    }
}
