/*
 * Holds an objective as returned by the language model and turns it into a generic model with a
 * single node of the collaborative Objective concept. The name, description and priority are
 * written as that node's string properties.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

public class PojoObjective {

	public static class AIObjective extends AIPojo {

		@JsonProperty("objectiveName")
		@Description("the name of the objective")
		public String objectiveName;

		@JsonProperty("objectiveId")
		@Description("the identifier (uuid v4) of the objective")
		public String objectiveId;

		@JsonProperty("priorityLevel")
		@Description("the priority level of this potentiality (risk or opportunity) (value between 0 and 1)")
		public float priorityLevel;

		@JsonProperty("description")
		@Description("the description of the objective")
		public String description;

		public GJaxbGenericModel convertToModel(GJaxbContext context, AIChatbotImpl aiChatbot) throws Exception {

			GJaxbGenericModel model = new GJaxbGenericModel();

			GJaxbNode objective = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Objective"));
			// The node id is objectiveId as given, so a reply without an id leaves the node
			// without one.
			objective.setId(this.objectiveId);
			// Sets an empty BrokenEdges container on the new node.
			objective.setBrokenEdges(new GJaxbNode.BrokenEdges());
			GenericModelHelper.findProperty("name", objective.getProperty(), true).setValue(this.objectiveName);
			GenericModelHelper.findProperty("description", objective.getProperty(), true).setValue(this.description);
			// The float becomes text through String.valueOf, so 0.75f is stored as "0.75" and a
			// missing priority as "0.0".
			GenericModelHelper.findProperty("priority", objective.getProperty(), true).setValue(String.valueOf(this.priorityLevel));
			model.getNode().add(objective);

			return model;
		}

	}

}
