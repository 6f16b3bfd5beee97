/*
 * Turns a language model's answer about one job role into a generic collaboration model.
 * RoleFromProblemExtractor is a LangChain4j AI service: it sends a problem text under a
 * JSON-shaped system prompt and gets back an AIRoleForPerson. convertToModel then builds a Role
 * node. For each function that has an id, it adds a Function node linked to the role by a Provides
 * edge. It then either asks the chatbot to invent support functions around it or lets the function
 * convert itself. One role node is shared by every edge and FunctionInput built in that loop.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.ModelExtractor;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctions;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctionsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleForType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleInput;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.List;

public class PojoRoleFromProblem {
    public static class AIRoleForPerson extends AIPojo {
        @JsonProperty("roleName")
        @Description("the name of the role")
        private String roleName;

        @JsonProperty("roleDescription")
        @Description("the description of the role")
        private String roleDescription;

        @JsonProperty("functionsOfRole")
        @Description("the list of functions of this role")
        private List<PojoFunction.AIFunction> functionsOfRole;

        public String getRoleName() {
            return roleName;
        }

        public void setRoleName(String roleName) {
            this.roleName = roleName;
        }

        public String getRoleDescription() {
            return roleDescription;
        }

        public void setRoleDescription(String roleDescription) {
            this.roleDescription = roleDescription;
        }

        /**
         * Each call builds a fresh model. Only roleName is copied onto the Role node. roleInput is
         * read for its role type and support-function flag once a function with an id is met, and
         * aiChatbot is called only in the support-function branch.
         */
        public GJaxbGenericModel convertToModel(GJaxbRoleInput roleInput, GJaxbContext context, AIChatbotImpl aiChatbot) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();

            GJaxbNode role = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Role"));

            GenericModelHelper.findProperty("name", role.getProperty(), true).setValue(roleName);

            model.getNode().add(role);

            // A null or empty function list yields a model that holds only the Role node.
            if (functionsOfRole != null && !functionsOfRole.isEmpty()) {
                for (PojoFunction.AIFunction functOfRole : functionsOfRole) {
                    // A function with a null or empty id is dropped entirely, with no node, edge,
                    // FunctionInput or invention call, because the id ties the node to the
                    // FunctionInput and to the duplicate lookup below.
                    if (functOfRole.functionId != null && !functOfRole.functionId.isEmpty()) {
                        GJaxbNode function = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Function"));
                        function.setId(functOfRole.functionId);

                        GenericModelHelper.findProperty("name", function.getProperty(), true).setValue(functOfRole.functionName);

                        GenericModelHelper.findProperty("description", function.getProperty(), true).setValue(functOfRole.description);

                        model.getNode().add(function);

                        GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));

                        // The type goes on the function node, not on the edge. PERSON gives
                        // "Human", GOOD gives "Computer", and any other role type leaves it unset.
                        if (roleInput.getRoleType().equals(GJaxbRoleForType.PERSON)) {
                            GenericModelHelper.findProperty("type", function.getProperty(), true).setValue("Human");
                        } else if (roleInput.getRoleType().equals(GJaxbRoleForType.GOOD)) {
                            GenericModelHelper.findProperty("type", function.getProperty(), true).setValue("Computer");
                        }

                        // Expertise goes on the Provides edge as the level's toString(); a null
                        // level leaves that property unset.
                        if (functOfRole.expertiseLevel != null) {
                            GenericModelHelper.findProperty("expertise", provides.getProperty(), true).setValue(functOfRole.expertiseLevel.toString());
                        }

                        // The edge runs from the role to the function, so the role is the source
                        // of every Provides edge built here.
                        provides.setSource(role);
                        provides.setTarget(function);

                        model.getEdge().add(provides);

                        // fi describes only this function and points back to the shared role node;
                        // both branches below consume it.
                        GJaxbInventFunctions.FunctionInput fi = new GJaxbInventFunctions.FunctionInput();
                        fi.setFunctionId(function.getId());
                        fi.setFunctionName(functOfRole.functionName);
                        fi.setAssociatedRole(new GJaxbInventFunctions.FunctionInput.AssociatedRole());
                        fi.getAssociatedRole().setNode(role);

                        // With support functions requested, the chatbot invents functions around
                        // fi in the same context. The node found under this function's id and the
                        // one found under the role's id are removed from its answer before
                        // merging, so the nodes built above stay the ones kept. All remaining
                        // nodes and edges are then appended.
                        if (roleInput.isAddPrePostSupportFunction()) {
                            GJaxbInventFunctions reqFunc = new GJaxbInventFunctions();
                            reqFunc.setContext(context);
                            reqFunc.getFunctionInput().add(fi);

                            GJaxbInventFunctionsResponse respFunc = aiChatbot.inventFunctions(reqFunc);

                            GJaxbNode duplicateFunctNode = GenericModelHelper.findNodeById(function.getId(), respFunc.getGenericModel().getNode());
                            respFunc.getGenericModel().getNode().remove(duplicateFunctNode);

                            GJaxbNode duplicateRoleNode = GenericModelHelper.findNodeById(role.getId(), respFunc.getGenericModel().getNode());
                            respFunc.getGenericModel().getNode().remove(duplicateRoleNode);

                            model.getNode().addAll(respFunc.getGenericModel().getNode());
                            model.getEdge().addAll(respFunc.getGenericModel().getEdge());
                        } else {
                            // Otherwise the function converts itself from fi, and pushInModel
                            // merges that result into this model.
                            GenericModelHelper.pushInModel(model, functOfRole.convertToModel(fi));
                        }
                    }
                }
            }
            return model;
        }

        @Override
        public String getId() {
            return "";
        }

        @Override
        public String getName() {
            return "";
        }
    }

    public interface RoleFromProblemExtractor extends ModelExtractor {
        /**
         * The prompt pins the JSON layout of the reply and demands at least one function with a
         * non-null functionName; the leading spaces and tabs are part of the text that is sent.
         */
        public static final String SYSTEM_MSG_ROLE_FROM_PROBLEM = "    \t\t\t" +
                "You are an expert in human resources. The output must be a json object like that (remark: The 'functionsOfRole' json array must contain at least one json object where 'functionName' is not null):\n" +
                        "    \t\t\t{\n" +
                        "    \t\t\t\troleName: ...,\n" +
                        "    \t\t\t\tfunctionsOfRole: [\n" +
                        "    \t\t\t\t  {\n" +
                        "    \t\t\t\t  \tfunctionId: ... (invent identifier [uuid v4]),\n" +
                        "    \t\t\t\t\tfunctionName: ... (must be non-null),\n" +
                        "    \t\t\t\t\tdescription: ...,\n" +
                        "    \t\t\t\t\tproblem: {\n" +
                        "    \t\t\t\t\t\tproblemName: ...,\n" +
                        "    \t\t\t\t\t\tproblemId: ... (the same that the problemId in request),\n" +
                        "    \t\t\t\t\t\tproblemType: ...\n" +
                        "    \t\t\t\t\t},\n" +
                        "    \t\t\t\t\tresolutionLevel: ...,\n" +
                        "    \t\t\t\t\texpertiseLevel: ...\n" +
                        "    \t\t\t\t  },\n" +
                        "    \t\t\t\t  ...\n" +
                        "    \t\t\t\t]\n" +
                        "    \t\t\t}\n\n";

        /**
         * LangChain4j substitutes the single problem argument for {{it}} and parses the model's
         * JSON reply into an AIRoleForPerson.
         */
        @SystemMessage(SYSTEM_MSG_ROLE_FROM_PROBLEM)
        @UserMessage("Can you identify which a role (job) and only one function of this job that could satisfy this problem {{it}}")
        AIRoleForPerson extractRoleFromProblem(String problem);
    }
}
