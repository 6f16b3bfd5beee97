/*
 * Models a crisis "actuality", a damaging or beneficial event described by a language model as
 * JSON, and turns it into a generic model by recasting it as a problem. ActualityExtractor asks
 * the model, from text or from a prepared user message, for an AIActuality with its risks,
 * opportunities and objectives. AIActuality.convertToModel copies those onto a
 * PojoProblem.AIProblem and hands the result to PojoProblem's static converter.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.ModelExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbProblemInputType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.util.List;

public class PojoActuality {
    public static String actDamageUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/actuality_damage.png";
    public static String actBeneficeUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/actuality_benefit.png";

    /**
     * Jackson reads enum constants by name, so the reply must say exactly BENEFIT or DAMAGE;
     * toString returns that same text.
     */
    public enum ActualityType {
        BENEFIT("BENEFIT"),
        DAMAGE("DAMAGE");

        private final String text;

        ActualityType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static class AIActuality extends AIPojo {
        @JsonProperty("actualityName")
        @Description("the name of the actuality")
        public String actualityName;

        @JsonProperty("actualityId")
        @Description("the identifier (uuid v4) of the actuality")
        public String actualityId;

        @JsonProperty("actualityType")
        @Description("the type of the actuality")
        public ActualityType actualityType;

        @JsonProperty("actualityDescription")
        @Description("the description of the actuality")
        public String actualityDescription;

        /**
         * As a primitive float this field stays 0.0 when the reply omits it, and nothing here
         * checks the 0 to 1 range.
         */
        @JsonProperty("priorityLevel")
        @Description("the priority level of this actuality (risk or opportunity) (value between 0 and 1)")
        public float priorityLevel;

        @JsonProperty("risks")
        @Description("the list of risks")
        public List<PojoPotentiality.AIPotentiality> risks;

        @JsonProperty("opportunities")
        @Description("the list of opportunities")
        public List<PojoPotentiality.AIPotentiality> opportunities;

        @JsonProperty("objectives")
        @Description("the list of objectives to achieve")
        public List<PojoObjective.AIObjective> objectives;

        @JsonProperty("impactedAssets")
        @Description("the list of impacted assets by this potentiality")
        public List<AIItem> impactedAssets;


        /**
         * problemInput supplies the concept type, while context, externalResource and aiChatbot
         * are only forwarded to the problem converter.
         */
        public GJaxbGenericModel convertToModel(GJaxbProblemInputType problemInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbot) throws Exception{
        	PojoProblem.AIProblem problem = new PojoProblem.AIProblem();
        	problem.problemId = this.actualityId;
        	problem.problemName = this.actualityName;
        	problem.problemConceptType = problemInput.getProblemConceptType();
        	problem.description = this.actualityDescription;
        	// Damage is the default. DAMAGE or a null actualityType gives
        	// TREAT_A_DAMAGE_ACTUALITY, and only BENEFIT switches the type to
        	// TREAT_A_BENEFIT_ACTUALITY.
        	problem.problemType = PojoProblem.ProblemType.TREAT_A_DAMAGE_ACTUALITY;
        	
        	if(this.actualityType == PojoActuality.ActualityType.BENEFIT) {
            	problem.problemType = PojoProblem.ProblemType.TREAT_A_BENEFIT_ACTUALITY;
            }

        	// The list references are assigned, not copied, so the problem holds the very same
        	// list objects as this actuality.
        	problem.objectives = this.objectives;
        	problem.risks = this.risks;
        	problem.opportunities = this.opportunities;
        	problem.impactedAssets = this.impactedAssets;
        	problem.priorityLevel = this.priorityLevel;
        	
        	return PojoProblem.AIProblem.convertProblemToModel(problem, problemInput, context, externalResource, aiChatbot);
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

    public interface ActualityExtractor extends ModelExtractor {
        /**
         * The template lists risks, opportunities and objectives but not actualityDescription,
         * priorityLevel or impactedAssets, so those keep their defaults unless the reply adds
         * them.
         */
        public static final String SYSTEM_MSG =
                    "    \t\t\tYou are an expert in crisis management. The output must be a json object like that:\n" +
                        "    \t\t\t{\n" +
			                        "    \t\t\t\tactualityName: ...,\n" +
			                        "    \t\t\t\tactualityId: ...,\n" +
			                        "    \t\t\t\tactualityType: ...,\n" +
                        "    \t\t\t\trisks: [\n" +
                        "    \t\t\t\t  {\n" +
                        "    \t\t\t\t  \tpotentialityName: ...,\n" +
                        "    \t\t\t\t\tpotentialityId: ...,\n" +
                        "    \t\t\t\t\tpotentialityType: RISK,\n" +
                        "    \t\t\t\t\tprobability: ...,\n" +
                        "    \t\t\t\t\tpriorityLevel: ...,\n" +
                        "    \t\t\t\t\tdescription: ...\n" +
                        "    \t\t\t\t  },\n" +
                        "    \t\t\t\t  ...\n" +
                        "    \t\t\t\t],\n" +
                        "    \t\t\t\topportunities: [\n" +
                        "    \t\t\t\t  {\n" +
                        "    \t\t\t\t  \tpotentialityName: ...,\n" +
                        "    \t\t\t\t\tpotentialityId: ...,\n" +
                        "    \t\t\t\t\tpotentialityType: OPPORTUNITY,\n" +
                        "    \t\t\t\t\tprobability: ...,\n" +
                        "    \t\t\t\t\tpriorityLevel: ...,\n" +
                        "    \t\t\t\t\tdescription: ...\n" +
                        "    \t\t\t\t  },\n" +
                        "    \t\t\t\t  ...\n" +
                        "    \t\t\t\t],\n" +
                        "    \t\t\t\tobjectives: [\n" +
                        "    \t\t\t\t  {\n" +
                        "    \t\t\t\t  \tobjectiveName: ...,\n" +
                        "    \t\t\t\t\tobjectiveId: ...,\n" +
                        "    \t\t\t\t\tpriorityLevel: ...,\n" +
                        "    \t\t\t\t\tdescription: ...\n" +
                        "    \t\t\t\t  },\n" +
                        "    \t\t\t\t  ...\n" +
                        "    \t\t\t\t]\n" +
                        "    \t\t\t}\n";

        /**
         * {{it}} receives the actuality JSON passed as problem. The model is asked to complete it
         * and invent risk and opportunity sub-problems plus immediate objectives.
         */
        @SystemMessage(SYSTEM_MSG)
        @UserMessage("Complete the missing attributes of this json main actuality {{it}} by imagining the sub problems such as the risks (problemType='PREVENT_A_RISK') or the opportunities (problemType='OFFER_AN_OPPORTUNITY') that we should pay attention to and what would be the objectives to be accomplished immediately if this main actuality happened")
        AIActuality extractActuality(String problem);

        AIActuality extractActualityFromPicture(@UserMessage dev.langchain4j.data.message.UserMessage userMessage);

    }

}
