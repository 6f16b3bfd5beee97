/*
 * Describes an actuality (a benefit or a damage that has happened) as a language model fills it
 * in, and turns it into a generic model. Jackson binds AIActuality's public fields by their JSON
 * names, and @Description explains each field for structured output. convertToModel copies those
 * fields into a PojoProblem.AIProblem and lets PojoProblem.AIProblem.convertProblemToModel build
 * the model. ActualityExtractor is a langchain4j service interface: its system message gives the
 * JSON layout to return, and it can take text or a ready-built user message as input.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoAsset;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbProblemInputType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.util.List;

public class PojoActuality {

	/**
	 * Icon paths for damage and benefit actualities, with the ##application_name## token left in
	 * place. They are public, static and non-final, so any code can reassign them for every user
	 * of this class.
	 */
	public static String actDamageUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/damage.png";
	public static String actBeneficeUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/benefit.png";

	/**
	 * toString returns the same text as the constant name, so BENEFIT prints as "BENEFIT".
	 */
	public enum ActualityType {
		BENEFIT("BENEFIT"), DAMAGE("DAMAGE");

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
		 * This is a primitive float, so a reply that leaves it out gives 0.0. The 0 to 1 range is
		 * only requested in the description and is not enforced here.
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
		public List<PojoAsset.AIAsset> impactedAssets;

		/**
		 * The four parameters are passed on unchanged. Only this actuality's own fields are mapped
		 * before delegating.
		 */
		public GJaxbGenericModel convertToModel(GJaxbProblemInputType problemInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbot) throws Exception {

			PojoProblem.AIProblem problem = new PojoProblem.AIProblem();
			problem.problemId = this.actualityId;
			problem.problemName = this.actualityName;
			problem.description = this.actualityDescription;
			// Damage is the default, so every type other than BENEFIT, null included, becomes
			// TREAT_A_DAMAGE_ACTUALITY.
			problem.problemType = PojoProblem.ProblemType.TREAT_A_DAMAGE_ACTUALITY;
			if (this.actualityType == ActualityType.BENEFIT) {
				problem.problemType = PojoProblem.ProblemType.TREAT_A_BENEFIT_ACTUALITY;
			}
			// The lists are assigned by reference, so the problem and this actuality share the
			// same list objects.
			problem.objectives = this.objectives;
			problem.risks = this.risks;
			problem.opportunities = this.opportunities;
			problem.impactedAssets = this.impactedAssets;
			problem.priorityLevel = this.priorityLevel;

			return PojoProblem.AIProblem.convertProblemToModel(problem, problemInput, context, externalResource, aiChatbot);
		}

	}

	public interface ActualityExtractor {

		String SYSTEM_MSG = "    \t\t\tYou are an expert in crisis management. The output must be a json object like that:\n"
				+ "    \t\t\t{\n"
				+ "    \t\t\t\tactualityName: ...,\n"
				+ "    \t\t\t\tactualityId: ...,\n"
				+ "    \t\t\t\tactualityType: ...,\n"
				+ "    \t\t\t\trisks: [\n"
				+ "    \t\t\t\t  {\n"
				+ "    \t\t\t\t  \tpotentialityName: ...,\n"
				+ "    \t\t\t\t\tpotentialityId: ...,\n"
				+ "    \t\t\t\t\tpotentialityType: RISK,\n"
				+ "    \t\t\t\t\tprobability: ...,\n"
				+ "    \t\t\t\t\tpriorityLevel: ...,\n"
				+ "    \t\t\t\t\tdescription: ...\n"
				+ "    \t\t\t\t  },\n"
				+ "    \t\t\t\t  ...\n"
				+ "    \t\t\t\t],\n"
				+ "    \t\t\t\topportunities: [\n"
				+ "    \t\t\t\t  {\n"
				+ "    \t\t\t\t  \tpotentialityName: ...,\n"
				+ "    \t\t\t\t\tpotentialityId: ...,\n"
				+ "    \t\t\t\t\tpotentialityType: OPPORTUNITY,\n"
				+ "    \t\t\t\t\tprobability: ...,\n"
				+ "    \t\t\t\t\tpriorityLevel: ...,\n"
				+ "    \t\t\t\t\tdescription: ...\n"
				+ "    \t\t\t\t  },\n"
				+ "    \t\t\t\t  ...\n"
				+ "    \t\t\t\t],\n"
				+ "    \t\t\t\tobjectives: [\n"
				+ "    \t\t\t\t  {\n"
				+ "    \t\t\t\t  \tobjectiveName: ...,\n"
				+ "    \t\t\t\t\tobjectiveId: ...,\n"
				+ "    \t\t\t\t\tpriorityLevel: ...,\n"
				+ "    \t\t\t\t\tdescription: ...\n"
				+ "    \t\t\t\t  },\n"
				+ "    \t\t\t\t  ...\n"
				+ "    \t\t\t\t]\n"
				+ "    \t\t\t}\n";

		/**
		 * {{it}} is replaced by the single input argument, which is the partly filled actuality
		 * JSON.
		 */
		@SystemMessage(SYSTEM_MSG)
		@UserMessage("Complete the missing attributes of this json main actuality {{it}} by imagining the sub problems such as the risks (problemType='PREVENT_A_RISK') or the opportunities (problemType='OFFER_AN_OPPORTUNITY') that we should pay attention to and what would be the objectives to be accomplished immediately if this main actuality happened")
		AIActuality extractActuality(String input);

		/**
		 * Sends a caller-built user message (for example text with an image) as the whole user
		 * turn, so no template text is added here. The return type still drives parsing into
		 * AIActuality.
		 */
		AIActuality extractActualityFromPicture(@UserMessage dev.langchain4j.data.message.UserMessage userMessage);

	}

}
