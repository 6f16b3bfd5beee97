/*
 * Turns a language model's JSON answer about a function into a generic model graph.
 * FunctionExtractor asks the model to complete a main function with prerequisite, postrequisite
 * and parallel functions, and Jackson binds the reply to AIFunction through the JsonProperty
 * names. AIFunction.convertToModel builds a Function node and an optional Objective with a
 * Satisfies edge. It then recurses into each sub-function, merges its graph and links it by a
 * Needs, Implies or Supports edge. setRoleAndProvideEdge adds Provides edges from roles and
 * appends any role it creates to the input's existing roles, and one input object is shared by the
 * whole recursion.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.ModelExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.objectives.PojoProblem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctions;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.List;

public class PojoFunction {

	/**
	 * Plain public fields bound by Jackson. The Description texts go with each field for the
	 * language model's structured output.
	 */
	public static class AIFunction extends AIPojo {
		@JsonProperty("functionName")
		@Description("the name of the function")
		public String functionName;

		@JsonProperty("functionId")
		@Description("the identifier (uuid v4) of the function")
		public String functionId;

		@JsonProperty("jobName")
		@Description("the jobName of the function")
		public String jobName;

		@JsonProperty("description")
		@Description("the description of the function")
		public String description;

		@JsonProperty("problem")
		@Description("the problem resolved by the function")
		public PojoProblem.AIProblem problem;

		/**
		 * Per its description a value in 0..1. convertToModel writes it as text, so 0.75f becomes
		 * "0.75" in the Satisfies edge's pertinence property.
		 */
		@JsonProperty("resolutionLevel")
		@Description("the resolution level of the function in relation to the problem (a decimal between 0 and 1)")
		public Float resolutionLevel;

		/**
		 * Not read by convertToModel.
		 */
		@JsonProperty("expertiseLevel")
		@Description("the expertise level of the role to achieved the function (a decimal between 0 and 1)")
		public Float expertiseLevel;

		/**
		 * Nested entries are full AIFunction objects, so each can carry its own lists and is
		 * converted recursively.
		 */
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
		 * Returns an empty model when functionId is null or empty, and then adds neither the
		 * objective nor any sub-function. Sub-functions are converted with the same input, so
		 * roles created deep in the tree are visible to later siblings. Provides edges go only to
		 * sub-functions, so this function's own node gets none here.
		 */
		public GJaxbGenericModel convertToModel(GJaxbInventFunctions.FunctionInput input) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();

			if (this.functionId != null && !this.functionId.isEmpty()) {
				GJaxbNode function = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Function"));
				function.setId(this.functionId);
				GenericModelHelper.findProperty("name", function.getProperty(), true).setValue(this.functionName);
				GenericModelHelper.findProperty("description", function.getProperty(), true).setValue(this.description);
				model.getNode().add(function);

				// The Objective node takes its id and name from the problem. The Satisfies edge
				// runs from function to objective and carries pertinence only when resolutionLevel
				// is set.
				if (this.problem != null) {
					GJaxbNode objective = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Objective"));
					objective.setId(this.problem.problemId);
					GenericModelHelper.findProperty("name", objective.getProperty(), true).setValue(this.problem.problemName);
					model.getNode().add(objective);

					GJaxbEdge satisfies = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Satisfies"));
					if (this.resolutionLevel != null) {
						GenericModelHelper.findProperty("pertinence", satisfies.getProperty(), true).setValue(this.resolutionLevel.toString());
					}
					satisfies.setSource(function);
					satisfies.setTarget(objective);
					model.getEdge().add(satisfies);
				}

				if (this.prerequisites != null && !this.prerequisites.isEmpty()) {
					for (AIFunction subFunct : this.prerequisites) {
						// The sub-model must be merged before the lookup, because findNodeById
						// searches this model's nodes. The merge returns the model that replaces
						// the current one.
						model = GenericModelHelper.pushInModel(model, subFunct.convertToModel(input));

						// The lookup uses the sub-function's id. A sub-function without an id
						// contributed no node to the merge, so it gets no edge.
						GJaxbNode subNode = GenericModelHelper.findNodeById(subFunct.functionId, model.getNode());
						if (subNode == null) {
							continue;
						}
						// The Needs edge runs from this function to the prerequisite, and its role
						// is linked right after.
						GJaxbEdge needs = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Needs"));
						needs.setSource(function);
						needs.setTarget(subNode);
						model.getEdge().add(needs);
						setRoleAndProvideEdge(input, model, subFunct, subNode);
					}
				}

				// Same merge, lookup and role steps as the prerequisites, with an Implies edge
				// from this function to each postrequisite.
				if (this.postrequisites != null && !this.postrequisites.isEmpty()) {
					for (AIFunction subFunct : this.postrequisites) {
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

				// Same steps again, with a Supports edge from this function to each action run
				// alongside it.
				if (this.parallelActions != null && !this.parallelActions.isEmpty()) {
					for (AIFunction subFunct : this.parallelActions) {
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
			return model;
		}

		/**
		 * Links the role that performs a sub-function through a Provides edge. Nothing happens
		 * unless the input carries an associated role. A sub-function without a jobName is taken
		 * to share this function's job.
		 */
		private void setRoleAndProvideEdge(GJaxbInventFunctions.FunctionInput input, GJaxbGenericModel model, PojoFunction.AIFunction subFunct, GJaxbNode subNode) throws Exception {
			if (input.isSetAssociatedRole()) {
				// Same job as this function, or no job given: the input's associated role provides
				// the sub-function.
				if (subFunct.jobName == null || subFunct.jobName.equals(this.jobName)) {
					GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
					provides.setSource(input.getAssociatedRole().getNode());
					provides.setTarget(subNode);
					model.getEdge().add(provides);
				} else {
					// Records whether any existing role matched the job. If none did, a new role
					// is created below.
					boolean existingRoleFound = false;
					// Every existing role whose name equals the job adds its node, unless the model
					// already holds it, and its own Provides edge, so duplicate names give several
					// edges.
					for (GJaxbInventFunctions.FunctionInput.ExistingRoles er : input.getExistingRoles()) {
						if (er.getRoleName().equals(subFunct.jobName)) {
							// The role node is built directly with only the existing role's id and
							// name, not through the meta-model. The contains check then keeps a
							// single node even when several sub-functions share the role.
							GJaxbNode eRole = new GJaxbNode();
							eRole.setId(er.getRoleId());
							GenericModelHelper.findProperty("name", eRole.getProperty(), true).setValue(er.getRoleName());
							if (!GenericModelHelper.contains(eRole, model.getNode())) {
								model.getNode().add(eRole);
							}

							GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
							provides.setSource(eRole);
							provides.setTarget(subNode);
							model.getEdge().add(provides);

							existingRoleFound = true;
						}
					}
					// Example: this job is "Firefighter", the sub-function's job is "Physician",
					// and no existing role has that name. A Role node "Physician" is made and
					// registered, so a later sub-function with job "Physician" matches it in the
					// loop above and links to the same id.
					if (!existingRoleFound) {
						// Create a new role for this function and register it as an existing role.
						GJaxbNode newRole = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Role"));
						GenericModelHelper.findProperty("name", newRole.getProperty(), true).setValue(subFunct.jobName);
						model.getNode().add(newRole);

						GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
						provides.setSource(newRole);
						provides.setTarget(subNode);
						model.getEdge().add(provides);

						GJaxbInventFunctions.FunctionInput.ExistingRoles newEr = new GJaxbInventFunctions.FunctionInput.ExistingRoles();
						newEr.setRoleId(newRole.getId());
						newEr.setRoleName(GenericModelHelper.getName(newRole));

						// Mutates the caller's input, so the registration outlives this
						// conversion.
						input.getExistingRoles().add(newEr);
					}
				}
			}
		}

		/**
		 * Returns an empty string whatever the fields hold, as getName below also does.
		 */
		@Override
		public String getId() {
			return "";
		}

		@Override
		public String getName() {
			return "";
		}
	}

	/**
	 * LangChain4j AI-service contract. The system message fixes the expected JSON shape, the user
	 * message puts the argument in place of {{it}}, and the reply is parsed into an AIFunction.
	 * Whether a sub-function's jobName equals the main one decides which role provides it in
	 * setRoleAndProvideEdge.
	 */
	public interface FunctionExtractor extends ModelExtractor {
		@SystemMessage("""
    			You are an expert in human and material resources. The output must be a json object like that:
    			{
    				functionId: ...,
    				functionName: ...,
    				jobName: ...,
    				description: ...,
    				problem: {
    						problemName: ...,
    						problemId: ...,
    						problemType: ...
    					},
    				resolutionLevel: ...,
    				prerequisites: [
    				  {
    				  	functionId: ...,
    					functionName: ...,
    					jobName: ... (can be the same job name of the main function or another such as Policeman, Physician),
    					description: ...,
    				  },
    				  ...
    				],
    				postrequisites: [
    				  {
    				  	functionId: ...,
    					functionName: ...,
    					jobName: ... (can be the same job name of the main function or another such as Policeman, Physician),
    					description: ...,
    				  },
    				  ...
    				],
    				parallelActions: [
    				  {
    				  	functionId: ...,
    					functionName: ...,
    					jobName: ... (can be the same job name of the main function or another such as Policeman, Physician),
    					description: ...,
    				  },
    				  ...
    				]
    			}
""")
		@UserMessage("Complete the missing attributes of this json main function {{it}} by imagining the actions that it should do as a prerequisite (if you can find any), the actions that it should do as a postrequisite (if you can find any) and the actions that it should do in parallel (if you can find any)")
		public AIFunction extractFunctionFrom(String it);

	}
}
