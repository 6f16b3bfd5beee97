/*
 * Turns a language model's JSON answers about a job, a good or a problem into a generic model
 * graph. The model's reply is parsed into AIRoleForPerson or AIRoleForGood, according to the
 * prompts declared in RoleExtractor. Each convertToModel call builds one Role node. For every
 * entry with a non-empty id, it adds a Function node and a Provides edge from the role to that
 * function. Support content then comes either from AIChatbotImpl.inventFunctions, when the role
 * input asks for pre/post support functions, or from the function's own convertToModel. Goods are
 * handled by first mapping each action onto an AIFunction with a fixed expertise of 100.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoProblem;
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

/**
 * Holds only nested types and carries no state of its own.
 */
public class PojoRole {

	public static class AIRoleForPerson extends AIPojo {

		@JsonProperty("roleName")
		@Description("the name of the role")
		private String roleName;

		@JsonProperty("roleDescription")
		@Description("the description of the role")
		private String roleDescription;

		/**
		 * This field has no accessor, so it is filled only by Jackson through the annotated field.
		 * When it is null or empty, convertToModel returns a model that holds the Role node alone.
		 */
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
		 * Context and aiChatbot are used only when roleInput.isAddPrePostSupportFunction() is
		 * true. roleInput.getRoleType() must be non-null once at least one function has an id,
		 * because equals is called on it. Exceptions from inventFunctions or
		 * AIFunction.convertToModel propagate to the caller.
		 */
		public GJaxbGenericModel convertToModel(GJaxbRoleInput roleInput, GJaxbContext context, AIChatbotImpl aiChatbot)
				throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();

			// The id given to this node by createNodeConcept is reused later to remove the role's
			// copy from invented results.
			GJaxbNode role = EffectiveMetaModelPluginManager.getInstance()
					.createNodeConcept(GenericModelHelper.collab("Role"));
			GenericModelHelper.findProperty("name", role.getProperty(), true).setValue(this.roleName);
			model.getNode().add(role);
			if (this.functionsOfRole != null && !this.functionsOfRole.isEmpty()) {
				// Functions whose functionId is null or empty are skipped entirely, with no node,
				// no edge and no support functions.
				for (PojoFunction.AIFunction functOfRole : this.functionsOfRole) {
					// Function
					if (functOfRole.functionId != null && !functOfRole.functionId.isEmpty()) {
						GJaxbNode function = EffectiveMetaModelPluginManager.getInstance()
								.createNodeConcept(GenericModelHelper.collab("Function"));
						// The model-supplied id becomes the node id unchanged, so two entries with
						// the same id give two nodes sharing that id.
						function.setId(functOfRole.functionId);
						GenericModelHelper.findProperty("name", function.getProperty(), true)
								.setValue(functOfRole.functionName);
						GenericModelHelper.findProperty("description", function.getProperty(), true)
								.setValue(functOfRole.description);
						model.getNode().add(function);

						// Provides
						GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance()
								.createEdgeConcept(GenericModelHelper.collab("Provides"));
						// The type is written on the Function node, not on the edge: PERSON gives
						// "Human" and GOOD gives "Computer". Any other role type leaves it unset.
						if (roleInput.getRoleType().equals(GJaxbRoleForType.PERSON)) {
							GenericModelHelper.findProperty("type", function.getProperty(), true).setValue("Human");

						} else if (roleInput.getRoleType().equals(GJaxbRoleForType.GOOD)) {
							GenericModelHelper.findProperty("type", function.getProperty(), true).setValue("Computer");
						}

						// Expertise is stored as Float.toString text on the Provides edge; for
						// example, 80f becomes "80.0".
						if (functOfRole.expertiseLevel != null) {
							GenericModelHelper.findProperty("expertise", provides.getProperty(), true)
									.setValue(functOfRole.expertiseLevel.toString());
						}

						provides.setSource(role);
						provides.setTarget(function);
						model.getEdge().add(provides);

						// Input describing the function and its role, used to invent support functions
						GJaxbInventFunctions.FunctionInput fi = new GJaxbInventFunctions.FunctionInput();
						// Both branches below consume this input, which ties the function id and
						// name to the already-built role node.
						fi.setFunctionId(function.getId());
						fi.setFunctionName(functOfRole.functionName);
						fi.setAssociatedRole(new GJaxbInventFunctions.FunctionInput.AssociatedRole());
						fi.getAssociatedRole().setNode(role);

						// One inventFunctions call is made per kept function, so three functions
						// cost three calls. The response includes nodes with the same ids as the
						// function and role built here; those are removed by id before merging so
						// they are not added twice.
						if (roleInput.isAddPrePostSupportFunction()) {
							GJaxbInventFunctions reqFunc = new GJaxbInventFunctions();
							reqFunc.setContext(context);
							reqFunc.getFunctionInput().add(fi);
							GJaxbInventFunctionsResponse respFunc = aiChatbot.inventFunctions(reqFunc);
							GJaxbNode duplicateFunctNode = GenericModelHelper.findNodeById(function.getId(),
									respFunc.getGenericModel().getNode());
							respFunc.getGenericModel().getNode().remove(duplicateFunctNode);

							GJaxbNode duplicateRoleNode = GenericModelHelper.findNodeById(role.getId(),
									respFunc.getGenericModel().getNode());
							respFunc.getGenericModel().getNode().remove(duplicateRoleNode);

							// Whatever is left of the invented model, nodes and edges alike, is
							// appended to this model.
							model.getNode().addAll(respFunc.getGenericModel().getNode());
							model.getEdge().addAll(respFunc.getGenericModel().getEdge());
						} else {
							// Without invention, the function converts itself from fi, and
							// pushInModel merges that result into this model.
							GenericModelHelper.pushInModel(model, functOfRole.convertToModel(fi));

						}

					}
				}
			}
			return model;
		}
	}

	/**
	 * One action a good can perform; the fields are public so that AIRoleForGood.convertToModel
	 * can copy them directly into an AIFunction.
	 */
	public static class AIAction extends AIPojo {

		@JsonProperty("actionName")
		@Description("the name of the action")
		public String actionName;

		/**
		 * Becomes the Function node id; actions without one are dropped during conversion.
		 */
		@JsonProperty("actionId")
		@Description("the identifier (uuid v4) of the action")
		public String actionId;

		@JsonProperty("jobName")
		@Description("the jobName of the action")
		public String jobName;

		@JsonProperty("description")
		@Description("the description of the action")
		public String description;

		@JsonProperty("problem")
		@Description("the problem resolved by the action")
		public PojoProblem.AIProblem problem;

		/**
		 * Copied unchanged into AIFunction.resolutionLevel; it is not written to the graph in this
		 * file.
		 */
		@JsonProperty("resolutionLevel")
		@Description("the resolution level of the action in relation to the problem (in percentage)")
		public Float resolutionLevel;

	}

	/**
	 * Target of the SYSTEM_MSG_GOOD prompt, with the good playing the role and its actions playing
	 * the functions.
	 */
	public static class AIRoleForGood extends AIPojo {

		@JsonProperty("goodName")
		@Description("the name of the good")
		private String goodName;

		@JsonProperty("goodDescription")
		@Description("the description of the godd")
		private String goodDescription;

		/**
		 * Like functionsOfRole, this has no accessor; null or empty yields a model with just the
		 * Role node named after goodName.
		 */
		@JsonProperty("actionsOfGood")
		@Description("the list of actions")
		private List<AIAction> actionsOfGood;

		public String getGoodName() {
			return goodName;
		}

		public void setGoodName(String goodName) {
			this.goodName = goodName;
		}

		public String getGoodDescription() {
			return goodDescription;
		}

		public void setGoodDescription(String goodDescription) {
			this.goodDescription = goodDescription;
		}

		/**
		 * Same graph shape as AIRoleForPerson.convertToModel. The differences are that no "type"
		 * property is set on the functions, whatever the role type, and that expertise always
		 * comes from the fixed value below.
		 */
		public GJaxbGenericModel convertToModel(GJaxbRoleInput roleInput, GJaxbContext context, AIChatbotImpl aiChatbot)
				throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();

			GJaxbNode role = EffectiveMetaModelPluginManager.getInstance()
					.createNodeConcept(GenericModelHelper.collab("Role"));
			GenericModelHelper.findProperty("name", role.getProperty(), true).setValue(this.goodName);
			model.getNode().add(role);
			if (this.actionsOfGood != null && !this.actionsOfGood.isEmpty()) {
				for (AIAction actionOfGood : this.actionsOfGood) {
					// Translate each action to a function
					PojoFunction.AIFunction functOfRole = new PojoFunction.AIFunction();
					functOfRole.functionId = actionOfGood.actionId;
					functOfRole.functionName = actionOfGood.actionName;
					// Being a constant, this makes the null check on the expertise level always
					// pass, so every Provides edge gets "100.0".
					functOfRole.expertiseLevel = 100f;
					functOfRole.description = actionOfGood.description;
					functOfRole.problem = actionOfGood.problem;
					functOfRole.resolutionLevel = actionOfGood.resolutionLevel;
					// Function
					if (functOfRole.functionId != null && !functOfRole.functionId.isEmpty()) {
						GJaxbNode function = EffectiveMetaModelPluginManager.getInstance()
								.createNodeConcept(GenericModelHelper.collab("Function"));
						function.setId(functOfRole.functionId);
						GenericModelHelper.findProperty("name", function.getProperty(), true)
								.setValue(functOfRole.functionName);
						GenericModelHelper.findProperty("description", function.getProperty(), true)
								.setValue(functOfRole.description);
						model.getNode().add(function);

						// Provides
						GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance()
								.createEdgeConcept(GenericModelHelper.collab("Provides"));

						if (functOfRole.expertiseLevel != null) {
							GenericModelHelper.findProperty("expertise", provides.getProperty(), true)
									.setValue(functOfRole.expertiseLevel.toString());
						}

						provides.setSource(role);
						provides.setTarget(function);
						model.getEdge().add(provides);

						// Input describing the function and its role, used to invent support functions
						GJaxbInventFunctions.FunctionInput fi = new GJaxbInventFunctions.FunctionInput();
						fi.setFunctionId(function.getId());
						fi.setFunctionName(functOfRole.functionName);
						fi.setAssociatedRole(new GJaxbInventFunctions.FunctionInput.AssociatedRole());
						fi.getAssociatedRole().setNode(role);

						// Same invent-and-deduplicate path as for persons: one call per action,
						// with the echoed function and role nodes removed by id before merging.
						if (roleInput.isAddPrePostSupportFunction()) {
							GJaxbInventFunctions reqFunc = new GJaxbInventFunctions();
							reqFunc.setContext(context);
							reqFunc.getFunctionInput().add(fi);
							GJaxbInventFunctionsResponse respFunc = aiChatbot.inventFunctions(reqFunc);
							GJaxbNode duplicateFunctNode = GenericModelHelper.findNodeById(function.getId(),
									respFunc.getGenericModel().getNode());
							respFunc.getGenericModel().getNode().remove(duplicateFunctNode);

							GJaxbNode duplicateRoleNode = GenericModelHelper.findNodeById(role.getId(),
									respFunc.getGenericModel().getNode());
							respFunc.getGenericModel().getNode().remove(duplicateRoleNode);

							model.getNode().addAll(respFunc.getGenericModel().getNode());
							model.getEdge().addAll(respFunc.getGenericModel().getEdge());
						} else {
							GenericModelHelper.pushInModel(model, functOfRole.convertToModel(fi));

						}

					}
				}
			}
			return model;
		}
	}

	public interface RoleExtractor {

		/**
		 * The model must invent uuids for both functions and problems. A null functionName is
		 * disallowed because function nodes get their name from it.
		 */
		String SYSTEM_MSG_PERSON = """
			    			You are an expert in human resources. The output must be a json object like that (remark: The 'functionsOfRole' json array must contain json objects where 'functionName' attributes are not null):
			    			{
			    				roleName: ...,
			    				functionsOfRole: [
			    				  {
			    				  	functionId: ... (invent identifier [uuid v4]),
			    					functionName: ... (must be non-null),
			    					description: ...,
			    					problem: {
			    						problemName: ...,
			    						problemId: ... (invent identifier [uuid v4]),
			    						problemType: ...
			    					},
			    					resolutionLevel: ...,
			    					expertiseLevel: ...
			    				  },
			    				  ...
			    				]
			    			}

			""";

		/**
		 * Differs from SYSTEM_MSG_PERSON in requiring at least one function and in making
		 * problemId echo the request, so the returned function stays linked to the given problem.
		 */
		String SYSTEM_MSG_PERSON_FROM_PROBLEM = """
			    			You are an expert in human resources. The output must be a json object like that (remark: The 'functionsOfRole' json array must contain at least one json object where 'functionName' is not null):
			    			{
			    				roleName: ...,
			    				functionsOfRole: [
			    				  {
			    				  	functionId: ... (invent identifier [uuid v4]),
			    					functionName: ... (must be non-null),
			    					description: ...,
			    					problem: {
			    						problemName: ...,
			    						problemId: ... (the same that the problemId in request),
			    						problemType: ...
			    					},
			    					resolutionLevel: ...,
			    					expertiseLevel: ...
			    				  },
			    				  ...
			    				]
			    			}

			""";

		/**
		 * Unlike the person prompts, it asks for no expertiseLevel, which matches the fixed 100
		 * applied in AIRoleForGood.convertToModel; it also does not require actionName to be
		 * non-null.
		 */
		String SYSTEM_MSG_GOOD = "    			You are an expert in material resources. The output must be a json object like that:\n"
				+ "    			{\n" + "    				goodName: ...,\n" + "    				actionsOfGood: [\n"
				+ "    				  {\n"
				+ "    				  	actionId: ... (invent identifier [uuid v4]),\n"
				+ "    					actionName: ...,\n" + "    					description: ...,\n"
				+ "    					problem: {\n" + "    						problemName: ...,\n"
				+ "    						problemId: ... (invent identifier [uuid v4]),\n"
				+ "    						problemType: ...\n" + "    					},\n"
				+ "    					resolutionLevel: ...,\n" + "    				  },\n" + "    				  ...\n"
				+ "    				]\n" + "    			}\n";

		/**
		 * The good's name or description is placed between quotes in the user message.
		 */
		@SystemMessage(SYSTEM_MSG_GOOD)
		@UserMessage("Find the actions that this good '{{it}}' can do ?")
		AIRoleForGood extractRoleForGoodFrom(String good);

		/**
		 * The reply is expected to list several functions of the job, each with an invented
		 * problem.
		 */
		@SystemMessage(SYSTEM_MSG_PERSON)
		@UserMessage("Find the functions that this job '{{it}}' can do ? ")
		AIRoleForPerson extractRoleForPersonFrom(String job);

		/**
		 * Asks for one role and one function for the given problem text, as the paired system
		 * message demands.
		 */
		@SystemMessage(SYSTEM_MSG_PERSON_FROM_PROBLEM)
		@UserMessage("Can you identify which a role (job) and only one function of this job that could satisfy this problem {{it}}")
		AIRoleForPerson extractRoleForPersonFromProblem(String problem);
	}

}
