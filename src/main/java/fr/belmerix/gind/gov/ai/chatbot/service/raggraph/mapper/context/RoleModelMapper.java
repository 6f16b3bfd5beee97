/*
 * Builds a generic model named "Role" with one Role node per accepted role item. For each function
 * of a role that has an id, it adds a Function node and a Provides edge from the role to that
 * function. The role's type decides the function's "type" property.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.AbstractModelMapper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleForType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.List;

public final class RoleModelMapper extends AbstractModelMapper {

    private RoleModelMapper() {

    }

    /**
     * Returns a new model on each call; items rejected by isAIPojo add nothing. Exceptions
     * propagate to the caller unchanged.
     */
    public static GJaxbGenericModel toModel(AIRoleResult result, GJaxbContext context, List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot) throws Exception {
        var model = new GJaxbGenericModel();
        model.setName("Role");

        try {
            for (var roleItem : result.getRoles()) {
                if (!isAIPojo(roleItem)) {
                    continue;
                }

                // create Roles
                createRoleModel(externalResources, chatbot, roleItem, model);
            }

        } catch (Exception e) {
            throw e;
        }

        return model;
    }


    /**
     * Adds the role and its functions and edges straight into model and returns nothing.
     */
    private static void createRoleModel(List<GJaxbExternalResourceType> externalResources, AIChatbotImpl chatbot, AIRoleItem roleItem, GJaxbGenericModel model) throws Exception {
        GJaxbNode role = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Role"));
        // When the item id is null or empty, the role keeps the id assigned by createNodeConcept.
        if (roleItem.id != null && !roleItem.id.isEmpty()) {
            role.setId(roleItem.id);
        }
        GenericModelHelper.setName(role, roleItem.getName());
        model.getNode().add(role);

        // Create all Functions and add an Edge PROVIDES between Role / Function for each Function
        if (roleItem.functionsOfRole != null && !roleItem.functionsOfRole.isEmpty()) {
            for (AIItem functOfRole : roleItem.functionsOfRole) {
                // Functions without an id get neither a node nor an edge. For example, a role with
                // three functions, one of them with an empty id, yields two Function nodes and two
                // Provides edges.
                if (functOfRole.id != null && !functOfRole.id.isEmpty()) {
                    GJaxbNode function = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Function"));
                    function.setId(functOfRole.id);
                    // The function takes its name and description from the item.
                    GenericModelHelper.findProperty("name", function.getProperty(), true).setValue(functOfRole.name);
                    GenericModelHelper.findProperty("description", function.getProperty(), true).setValue(functOfRole.description);
                    model.getNode().add(function);

                    // The function type depends on the role: PERSON gives "Human", GOOD gives
                    // "Computer", and any other or missing role type leaves the type unset. The
                    // Provides edge runs from role to function and keeps the id given at creation.
                    GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
                    if (GJaxbRoleForType.PERSON.equals(roleItem.roleType)) {
                        GenericModelHelper.findProperty("type", function.getProperty(), true).setValue("Human");
                    } else if (GJaxbRoleForType.GOOD.equals(roleItem.roleType)) {
                        GenericModelHelper.findProperty("type", function.getProperty(), true).setValue("Computer");
                    }
                    // The edge holds the role and function nodes themselves as source and target.
                    provides.setSource(role);
                    provides.setTarget(function);
                    model.getEdge().add(provides);
                }
            }
        }
    }

}
