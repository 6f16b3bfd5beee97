/*
 * Holds one objective described by a language model and converts it into a generic model that
 * contains just one Objective node, carrying the objective's id, name, description and priority.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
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

        /**
         * As a primitive float this field is 0.0 when the reply omits it; it reaches the model
         * only as text.
         */
        @JsonProperty("priorityLevel")
        @Description("the priority level of this potentiality (risk or opportunity) (value between 0 and 1)")
        public float priorityLevel;

        @JsonProperty("description")
        @Description("the description of the objective")
        public String description;


        /**
         * The Objective node takes objectiveId exactly as given, so a null or repeated id goes
         * straight into the model. BrokenEdges starts as an empty container, and nothing else is
         * added.
         */
        public GJaxbGenericModel convertToModel(GJaxbContext context, AIChatbotImpl aiChatbot) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();

            GJaxbNode objective = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Objective"));
            objective.setId(this.objectiveId);
            objective.setBrokenEdges(new GJaxbNode.BrokenEdges());

            GenericModelHelper.findProperty("name", objective.getProperty(), true).setValue(objectiveName);

            GenericModelHelper.findProperty("description", objective.getProperty(), true).setValue(description);

            // String.valueOf renders the float, so 0.75f becomes "0.75" and the default 0 becomes
            // "0.0".
            GenericModelHelper.findProperty("priority", objective.getProperty(), true).setValue(String.valueOf(priorityLevel));

            model.getNode().add(objective);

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
}
