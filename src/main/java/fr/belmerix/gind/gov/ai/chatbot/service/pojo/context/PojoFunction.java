/*
 * Turns a language-model answer that describes a function into a generic graph model.
 * FunctionExtractor asks the model to complete a main function with its prerequisite,
 * postrequisite and parallel functions, and the JSON reply is mapped onto an AIFunction.
 * convertToModel builds a Function node and, when a problem is given, an Objective node joined to
 * it by a Satisfies edge. It then converts each nested function recursively, merges that model in,
 * and links the nested function with a Needs, Implies or Supports edge. For every linked
 * sub-function, setRoleAndProvideEdge adds Provides edges from a role, and it records each role it
 * creates in the shared input so later sub-functions reuse it.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoProblem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctions;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.List;

public class PojoFunction {
    /**
     * JSON shape of one function in the model's reply. The nested lists reuse this type, so a
     * reply can nest functions to any depth, and convertToModel walks them recursively.
     */
    public static class AIFunction extends AIPojo {

        @JsonProperty("functionName")
        @Description("the name of the function")
        public String functionName;

        /**
         * Used as the node id, and also as the key for finding the converted sub-function again
         * after its model is merged.
         */
        @JsonProperty("functionId")
        @Description("the identifier (uuid v4) of the function")
        public String functionId;

        @JsonProperty("jobName")
        @Description("the jobName of the function")
        public String jobName;

        @JsonProperty("description")
        @Description("the description of the function")
        public String description;

        /**
         * Only problemId and problemName are read during conversion; a null problem skips the
         * Objective node and the Satisfies edge.
         */
        @JsonProperty("problem")
        @Description("the problem resolved by the function")
        public PojoProblem.AIProblem problem;

        /**
         * Boxed so it can be absent; when null, the Satisfies edge is created without a pertinence
         * value.
         */
        @JsonProperty("resolutionLevel")
        @Description("the resolution level of the function in relation to the problem (in percentage)")
        public Float resolutionLevel;

        @JsonProperty("expertiseLevel")
        @Description("the expertise level of the role to achieved the function (in percentage)")
        public Float expertiseLevel;

        @JsonProperty("prerequisites")
        @Description("the list of pre-requisite functions")
        public List<AIFunction> prerequisites;

        @JsonProperty("postrequisites")
        @Description("the list of post-requisite functions")
        public List<AIFunction> postrequisites;

        @JsonProperty("parallelActions")
        @Description("the list of functions to execute in the same time")
        public List<AIFunction> parallelActions;

        /**
         * Each call starts a fresh model, so every recursion level returns its own model for the
         * caller to merge. The same input object is passed down to every level, so roles added to
         * it by setRoleAndProvideEdge are seen by deeper and later conversions.
         */
        public GJaxbGenericModel convertToModel(GJaxbInventFunctions.FunctionInput input) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();

            // Everything, including the nested lists, depends on this check: without an id, no
            // nodes or edges are produced at all.
            if (this.functionId != null && !this.functionId.isEmpty()) {
                GJaxbNode function = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Function"));
                function.setId(this.functionId);
                GenericModelHelper.findProperty("name", function.getProperty(), true).setValue(this.functionName);
                GenericModelHelper.findProperty("description", function.getProperty(), true).setValue(this.description);
                model.getNode().add(function);
                if (this.problem != null) {
                    GJaxbNode objective = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Objective"));
                    objective.setId(this.problem.problemId);
                    GenericModelHelper.findProperty("name", objective.getProperty(), true).setValue(this.problem.problemName);
                    model.getNode().add(objective);
                    GJaxbEdge satisfies = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Satisfies"));
                    if (this.resolutionLevel != null) {
                        // Float.toString gives the stored text; for example, a resolutionLevel of
                        // 75 is written as "75.0".
                        GenericModelHelper.findProperty("pertinence", satisfies.getProperty(), true).setValue(this.resolutionLevel.toString());
                    }
                    // The Function node is the source and the Objective node is the target.
                    satisfies.setSource(function);
                    satisfies.setTarget(objective);
                    model.getEdge().add(satisfies);
                }
                if (this.prerequisites != null && !this.prerequisites.isEmpty()) {
                    for (AIFunction subFunct : this.prerequisites) {
                        // pushInModel returns the merged model. Reassigning it before the lookup
                        // and the edge insertion keeps the sub-function's nodes and the new edge
                        // in the model that is returned. The recursive call also converts the
                        // sub-function's own nested lists with the same input. A sub-function
                        // without an id adds no node, so it gets no edge.
                        model = GenericModelHelper.pushInModel(model, subFunct.convertToModel(input));
                        // Searches the merged model's node list for the sub-function's id, which
                        // is where the recursive call placed its Function node.
                        GJaxbNode subNode = GenericModelHelper.findNodeById(subFunct.functionId, model.getNode());
                        if (subNode == null) {
                            continue;
                        }
                        // Needs points from this function to the prerequisite.
                        GJaxbEdge needs = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Needs"));
                        needs.setSource(function);
                        needs.setTarget(subNode);
                        model.getEdge().add(needs);
                        setRoleAndProvideEdge(input, model, subFunct, subNode);
                    }
                }
                if (this.postrequisites != null && !this.postrequisites.isEmpty()) {
                    for (AIFunction subFunct : this.postrequisites) {
                        // Uses the same merge, lookup and skip steps as for prerequisites, with an
                        // Implies edge to each postrequisite.
                        model = GenericModelHelper.pushInModel(model, subFunct.convertToModel(input));
                        GJaxbNode subNode = GenericModelHelper.findNodeById(subFunct.functionId, model.getNode());
                        if (subNode == null) {
                            continue;
                        }
                        GJaxbEdge implies = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Implies"));
                        implies.setSource(function);
                        implies.setTarget(subNode);
                        model.getEdge().add(implies);
                        setRoleAndProvideEdge(input, model, subFunct, subNode);
                    }
                }
                if (this.parallelActions != null && !this.parallelActions.isEmpty()) {
                    for (AIFunction subFunct : this.parallelActions) {
                        // The same steps again; parallel actions are linked by Supports edges.
                        model = GenericModelHelper.pushInModel(model, subFunct.convertToModel(input));
                        GJaxbNode subNode = GenericModelHelper.findNodeById(subFunct.functionId, model.getNode());
                        if (subNode == null) {
                            continue;
                        }
                        GJaxbEdge support = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Supports"));
                        support.setSource(function);
                        support.setTarget(subNode);
                        model.getEdge().add(support);
                        setRoleAndProvideEdge(input, model, subFunct, subNode);
                    }
                }
            }
            // This is an empty model when functionId is null or empty.
            return model;
        }

        /**
         * Adds Provides edges that point at subNode and picks the role that is their source from
         * the sub-function's jobName. Nothing is added when the input has no associated role, even
         * if jobName names another role.
         */
        private void setRoleAndProvideEdge(GJaxbInventFunctions.FunctionInput input, GJaxbGenericModel model, AIFunction subFunct, GJaxbNode subNode) throws Exception {
            if (input.isSetAssociatedRole()) {

                // A sub-function without a jobName is taken to share this function's job.
                if (subFunct.jobName == null || subFunct.jobName.equals(this.jobName)) {
                    GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
                    // The associated role's own node is the source; that node is not added to the
                    // model's nodes here.
                    provides.setSource(input.getAssociatedRole().getNode());
                    provides.setTarget(subNode);
                    model.getEdge().add(provides);
                } else {
                    boolean existingRoleFound = false;
                    // Role names are compared exactly with String.equals. Every matching entry
                    // adds its own node and edge, so duplicate names in the list give duplicate
                    // edges.
                    for (GJaxbInventFunctions.FunctionInput.ExistingRoles er : input.getExistingRoles()) {
                        if (er.getRoleName().equals(subFunct.jobName)) {
                            // Adds a bare node holding only the existing role's id and name, so
                            // the Provides edge has a source inside this model.
                            GJaxbNode eRole = new GJaxbNode();
                            eRole.setId(er.getRoleId());
                            GenericModelHelper.findProperty("name", eRole.getProperty(), true).setValue(er.getRoleName());
                            model.getNode().add(eRole);

                            GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
                            provides.setSource(eRole);
                            provides.setTarget(subNode);
                            model.getEdge().add(provides);
                            existingRoleFound = true;
                        }
                    }

                    if (!existingRoleFound) {
                        // No role with this name exists yet, so a new Role concept named after the
                        // sub-function's jobName is created.
                        GJaxbNode newRole = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Role"));
                        GenericModelHelper.findProperty("name", newRole.getProperty(), true).setValue(subFunct.jobName);
                        model.getNode().add(newRole);

                        GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
                        provides.setSource(newRole);
                        provides.setTarget(subNode);
                        model.getEdge().add(provides);


                        // Records the new role in the shared input. A later sub-function with the
                        // same jobName, in this loop or in a nested conversion, then matches in
                        // the loop above instead of creating a second Role node.
                        GJaxbInventFunctions.FunctionInput.ExistingRoles newEr = new GJaxbInventFunctions.FunctionInput.ExistingRoles();
                        newEr.setRoleId(newRole.getId());
                        newEr.setRoleName(GenericModelHelper.getName(newRole));
                        input.getExistingRoles().add(newEr);
                    }
                }

            }

        }
    }

    /**
     * A langchain4j AI service: the single String argument fills {{it}} in the user message, the
     * system message sets the JSON layout, and the reply is mapped onto AIFunction.
     */
    public interface FunctionExtractor {

        /**
         * The layout sketches only id, name, jobName and description for nested entries, so nested
         * functions may come back without the other fields; convertToModel treats each missing
         * field as null.
         */
        @UserMessage("Complete the missing attributes of this json main function {{it}} by imagining the actions that it should do as a prerequisite (if you can find any), the actions that it should do as a postrequisite (if you can find any) and the actions that it should do in parallel (if you can find any)")
        @SystemMessage("    \t\t\tYou are an expert in human and material resources. The output must be a json object like that:\n    \t\t\t{\n    \t\t\t\tfunctionId: ...,\n    \t\t\t\tfunctionName: ...,\n    \t\t\t\tjobName: ...,\n    \t\t\t\tdescription: ...,\n    \t\t\t\tproblem: {\n    \t\t\t\t\t\tproblemName: ...,\n    \t\t\t\t\t\tproblemId: ...,\n    \t\t\t\t\t\tproblemType: ...\n    \t\t\t\t\t},\n    \t\t\t\tresolutionLevel: ...,\n    \t\t\t\tprerequisites: [\n    \t\t\t\t  {\n    \t\t\t\t  \tfunctionId: ...,\n    \t\t\t\t\tfunctionName: ...,\n    \t\t\t\t\tjobName: ... (can be the same job name of the main function or another such as Policeman, Physician),\n    \t\t\t\t\tdescription: ...,\n    \t\t\t\t  },\n    \t\t\t\t  ...\n    \t\t\t\t],\n    \t\t\t\tpostrequisites: [\n    \t\t\t\t  {\n    \t\t\t\t  \tfunctionId: ...,\n    \t\t\t\t\tfunctionName: ...,\n    \t\t\t\t\tjobName: ... (can be the same job name of the main function or another such as Policeman, Physician),\n    \t\t\t\t\tdescription: ...,\n    \t\t\t\t  },\n    \t\t\t\t  ...\n    \t\t\t\t],\n    \t\t\t\tparallelActions: [\n    \t\t\t\t  {\n    \t\t\t\t  \tfunctionId: ...,\n    \t\t\t\t\tfunctionName: ...,\n    \t\t\t\t\tjobName: ... (can be the same job name of the main function or another such as Policeman, Physician),\n    \t\t\t\t\tdescription: ...,\n    \t\t\t\t  },\n    \t\t\t\t  ...\n    \t\t\t\t]\n    \t\t\t}\n")
        AIFunction extractFunctionFrom(String message);
    }
}
