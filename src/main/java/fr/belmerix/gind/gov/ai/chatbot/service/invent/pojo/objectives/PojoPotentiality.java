/*
 * Holds the objects a language model fills in when inventing risks or opportunities, and turns
 * them into generic model graphs. AIPotentiality maps one potentiality onto a
 * PojoProblem.AIProblem and hands conversion to it. On request it then adds a frozen actuality
 * node, tied to the potentiality by a "Creates" edge that carries a generated trigger script.
 * AIPotentialities asks the chatbot for an isolated potentiality per entry, merges the returned
 * nodes and edges into one model and can link the asset to the danger through an
 * "Is_Susceptible_To" edge holding another generated script. PotentialityExtractor declares the
 * langchain4j prompts that produce both objects.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.commons.utils.regexp.AccentRemover;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.ModelExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialities;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialitiesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbProblemInputType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbProblemType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbDimension;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

public class PojoPotentiality {

	/**
	 * Icon paths for the two potentiality kinds; they are public, static and not final, so other
	 * code can reassign them, and nothing in this class replaces the ##application_name## segment.
	 */
	public static String potRiskUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/potentiality_risk.png";
	public static String potOpportunityUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/potentiality_opportunity.png";

	/**
	 * Each constant's text equals its name, so toString() and name() return the same string.
	 */
	public enum PotentialityType {

		RISK("RISK"), OPPORTUNITY("OPPORTUNITY");

		private final String text;

		PotentialityType(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public static class AIPotentiality extends AIPojo {

		@JsonProperty("potentialityName")
		@Description("the name of the potentiality")
		public String potentialityName;

		@JsonProperty("potentialityId")
		@Description("the identifier (uuid v4) of the potentiality")
		public String potentialityId;

		@JsonProperty("potentialityType")
		@Description("the type of the potentiality")
		public PotentialityType potentialityType;

		/**
		 * Primitive, so a value absent from the JSON leaves 0.0; the 0 to 1 range is only stated
		 * to the model, and this class passes the value on as it is.
		 */
		@JsonProperty("probability")
		@Description("the probability that this potentiality (risk or opportunity) occurs (value between 0 and 1)")
		public double probability;

		@JsonProperty("potentialityDescription")
		@Description("the description of the potentiality")
		public String potentialityDescription;

		@JsonProperty("priorityLevel")
		@Description("the priority level of this potentiality (risk or opportunity) (value between 0 and 1)")
		public float priorityLevel;

		/**
		 * Besides being copied into the problem, only the first entry is read, to name the asset
		 * in the activation script.
		 */
		@JsonProperty("impactedAssets")
		@Description("the list of impacted assets by this potentiality")
		public List<AIItem> impactedAssets;

		@JsonProperty("objectives")
		@Description("the list of objectives to achieve")
		public List<PojoObjective.AIObjective> objectives;

		/**
		 * Converts an isolated request: applies the requested probability, builds the problem
		 * graph, then optionally adds an actuality that starts frozen and a Creates edge whose
		 * script can activate it later.
		 */
		public GJaxbGenericModel convertToModel(GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput isolatedPotentialityInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource,
				AIChatbotImpl aiChatbot) throws Exception {
			// potentiality properties
			if (isolatedPotentialityInput.isSetPotentialityProbability()) {
				// Overwrites the model-supplied probability on this object before delegation, so
				// the problem built below carries the caller's value.
				probability = isolatedPotentialityInput.getPotentialityProbability();
			}

			// Must run first: the potentiality node that the actuality is attached to only exists
			// once the problem model has been built, found by the same id copied into problemId.
			GJaxbGenericModel model = this.convertToModel(isolatedPotentialityInput.getPotentiality(), context, externalResource, aiChatbot);
			if (isolatedPotentialityInput.isGenerateAssociateActuality()) {
				// find potentiality node the model
				GJaxbNode potentiality = GenericModelHelper.findNodeById(potentialityId, model.getNode());
				// creation of the actuality node
				GJaxbNode actuality = generateAssociateActualityFromPotentiality(model, potentiality);

				// creation of the edge (creates) between potentiality and actuality
				GJaxbEdge creates = GenericModelHelper.createEdgeBetweenNodes(potentiality, actuality, GenericModelHelper.collab("Creates"), GJaxbRelationModeType.ASSOCIATION);
				// Deterministic edge id; for a potentiality "p1" the actuality is "actFrom_p1", so
				// the edge becomes "edgeFrom_p1_actFrom_p1".
				creates.setId("edgeFrom_" + potentiality.getId() + "_" + actuality.getId());

				// A detached node built only so generateActivationCode can read the first asset's
				// name; it is never added to the model. With no impacted assets it stays null.
				GJaxbNode firstImpactAsset = null;
				if (impactedAssets.size() > 0) {
					// QName.valueOf accepts either "{namespace}local" or a bare local name, so the
					// asset type string may use either form.
					firstImpactAsset = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(QName.valueOf(impactedAssets.getFirst().type));
					GenericModelHelper.setName(firstImpactAsset, impactedAssets.getFirst().name);
					firstImpactAsset.setId(impactedAssets.getFirst().id);
				}
				// The generated script is stored as the edge's triggering condition.
				GenericModelHelper.findProperty("triggering condition", creates.getProperty(), true).setValue(generateActivationCode(potentiality, actuality, firstImpactAsset));
				model.getEdge().add(creates);
				// The actuality starts frozen instead of active; the trigger script calls active()
				// on it only once its condition holds.
				actuality.getStatus().remove(GJaxbStatusType.ACTIVE);
				actuality.getStatus().add(GJaxbStatusType.FREEZE);

			}
			return model;
		}

		/**
		 * Reuses the problem conversion: a RISK or missing type becomes PREVENT_A_RISK,
		 * OPPORTUNITY becomes OFFER_AN_OPPORTUNITY, and id, name, objectives, assets, priority and
		 * probability are copied across unchanged.
		 */
		public GJaxbGenericModel convertToModel(GJaxbProblemInputType problemInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbot)
				throws Exception {
			PojoProblem.AIProblem problem = new PojoProblem.AIProblem();
			problem.problemId = potentialityId;
			problem.problemName = potentialityName;
			problem.problemType = PojoProblem.ProblemType.PREVENT_A_RISK;
			if (potentialityType == PotentialityType.OPPORTUNITY) {
				problem.problemType = PojoProblem.ProblemType.OFFER_AN_OPPORTUNITY;
			}
			problem.objectives = objectives;
			problem.impactedAssets = impactedAssets;
			problem.priorityLevel = priorityLevel;
			problem.probability = probability;

			return PojoProblem.AIProblem.convertProblemToModel(problem, problemInput, context, externalResource, aiChatbot);
		}

		/**
		 * Builds script variable names from node names by making them regex friendly, turning
		 * hyphens into underscores and removing accents. For example, if the friendly form of a
		 * potentiality name were "flood-zone", its variable would be "flood_zone_risk". The suffix
		 * is "_risk" whatever the potentiality type.
		 */
		private String generateActivationCode(GJaxbNode potentiality, GJaxbNode actuality, GJaxbNode asset) {
			String assetName = GenericModelHelper.getName(asset);
			String varAssetName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(asset)).replaceAll("-", "_"));
			String actualityName = GenericModelHelper.getName(actuality);
			String varActualityName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(actuality)).replaceAll("-", "_") + "_actuality");
			String potentialityName = GenericModelHelper.getName(potentiality);
			String varPotentialityName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(potentiality)).replaceAll("-", "_") + "_risk");

			// At run time the script finds the asset the potentiality impacts and the danger the
			// asset is susceptible to. If both exist and the asset lies within 0.000028 of the
			// danger's center, it sets the potentiality's probability to 1 and freezes it and its
			// "Prevent ..." objective. It also moves the actuality to the asset, activates it and
			// activates its "Treat ..." objective.
			String code = "Node $varPotentialityName = $source;\n" + //
					"Node $varActualityName = $target;\n" + //
					"Node $varAssetName = $varPotentialityName -[Impacts]-> (\"$assetName\");\n" + //
					"Node danger = $varAssetName -[Is_Susceptible_To]-> ();\n" + //
					"if($varAssetName != null && danger != null && $varAssetName.getGeoloc().getPosition().isNear(danger.getGeoloc().getCenter(), 0.000028)) {\n" + //
					"\t$varPotentialityName.probability = 1;\n" + //
					"\t$varPotentialityName.freeze();\n" + //
					"\tNode objective_that_prevents_$varPotentialityName = $varPotentialityName <-[Prevents]- (\"Prevent $potentialityName\");\n" + //
					"\tif(objective_that_prevents_$varPotentialityName != null) {\n" + //
					"\t\tobjective_that_prevents_$varPotentialityName.freeze();\n" + //
					"\t}\n" + //
					"\t$varActualityName.getGeoloc().setPosition($varAssetName.getGeoloc().getPosition());\n" + //
					"\t$varActualityName.active();\n" + //
					"\n" + //
					"\tNode objective_that_treats_$varActualityName = $varActualityName <-[Treats]- (\"Treat $actualityName\");\n" + //
					"\tif(objective_that_treats_$varActualityName != null) {\n" + //
					"\t\tobjective_that_treats_$varActualityName.active();\n" + //
					"\t}\n" + //
					"}\n" + //
					"";

			// No placeholder is a substring of another, so the replacement order is free; $source
			// and $target are left for the engine that runs the script.
			code = code.replace("$varPotentialityName", varPotentialityName);
			code = code.replace("$potentialityName", potentialityName);
			code = code.replace("$varActualityName", varActualityName);
			code = code.replace("$actualityName", actualityName);
			code = code.replace("$assetName", assetName);
			code = code.replace("$varAssetName", varAssetName);
			return code;
		}

		/**
		 * Creates the actuality paired with a potentiality, adds it to the model and returns it.
		 * Its id is "actFrom_" plus the potentiality id, and its name swaps " risk" or " Risk" for
		 * " fact" or " Fact", e.g. "Flood risk" becomes "Flood fact".
		 */
		private GJaxbNode generateAssociateActualityFromPotentiality(GJaxbGenericModel model, GJaxbNode potentiality) throws Exception {
			// creation of the actuality node
			GJaxbNode actuality = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Actuality"));
			actuality.setId("actFrom_" + potentiality.getId());
			// Starts with an empty broken-edges holder.
			actuality.setBrokenEdges(new GJaxbNode.BrokenEdges());
			// actuality - name
			GenericModelHelper.findProperty("name", actuality.getProperty(), true).setValue(GenericModelHelper.getName(potentiality).replace(" risk", " fact").replace(" Risk", " Fact"));
			// actuality - type : if potentiality is a risk then actuality a of type Damage else Benefit
			if (GenericModelHelper.findProperty("type", potentiality.getProperty(), true).getValue().toLowerCase().equals("risk")) {
				GenericModelHelper.findProperty("type", actuality.getProperty(), true).setValue("Damage");
			} else {
				GenericModelHelper.findProperty("type", actuality.getProperty(), true).setValue("Benefit");
			}
			// actuality - itemView
			actuality.setModeling(new GJaxbNode.Modeling());
			GJaxbNode.Modeling.ItemView ivAct = new GJaxbNode.Modeling.ItemView();
			// A random view id keeps each generated item view distinct; the node is placed at the
			// origin.
			ivAct.setViewId("view_" + UUID.randomUUID().toString());
			ivAct.setPackageName("Objectives");
			ivAct.setPosition(new GJaxbPosition());
			ivAct.getPosition().setX(0f);
			ivAct.getPosition().setY(0f);
			ivAct.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
			ivAct.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
			ivAct.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
			ivAct.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().setView(new GJaxbModelingViewDefinition.View());
			ivAct.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setDimension(new GJaxbDimension());
			ivAct.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setWidth(48f);
			ivAct.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setHeight(48f);
			// Reads back the type just set, so the icon always matches the Damage or Benefit
			// choice above.
			if (GenericModelHelper.findProperty("type", actuality.getProperty(), true).getValue().equals("Damage")) {
				ivAct.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(PojoActuality.actDamageUrl);
			} else {
				ivAct.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(PojoActuality.actBeneficeUrl);
			}
			actuality.getModeling().getItemView().add(ivAct);
			model.getNode().add(actuality);
			return actuality;
		}

		/**
		 * Returns an empty string, not potentialityId.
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
	 * Wraps the list the model returns when asked for the risks a danger can cause to an asset.
	 */
	public static class AIPotentialities extends AIPojo {

		@JsonProperty("potentialities")
		@Description("the list of potentialities")
		List<AIPotentiality> potentialities;

		/**
		 * Builds one model from every listed potentiality. Each entry gets its own isolated
		 * request with a fresh "potentiality_<uuid>" id, always typed PREVENT_A_RISK, asking for
		 * both an objective and an actuality, and impacting the susceptible asset.
		 */
		public GJaxbGenericModel convertToModel(GJaxbInventPotentialities.PotentialityInput.PotentialityFromPotentialInput input, GJaxbContext context, AIChatbotImpl aiChatbotImpl)
				throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();
			for (AIPotentiality aiPotentiality : this.potentialities) {
				String riskName = aiPotentiality.potentialityName;
				// The primitive probability is boxed here; an entry without one passes 0.0.
				Double riskProbability = aiPotentiality.probability;
				String riskDescription = aiPotentiality.potentialityDescription;

				// The same asset and potential nodes are read again on every iteration.
				GJaxbNode impactedNode = input.getSusceptibleAsset().getNode();
				GJaxbNode potential = input.getPotential().getNode();

				// build the isolated potentiality input
				List<GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput> ipis = new ArrayList<GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput>();
				GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput ipi = new GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput();
				ipi.setPotentiality(new GJaxbProblemInputType());
				ipi.getPotentiality().setProblemId("potentiality_" + UUID.randomUUID());
				ipi.getPotentiality().setProblemName(riskName);
				ipi.getPotentiality().setProblemType(GJaxbProblemType.PREVENT_A_RISK);
				ipi.getPotentiality().setProblemDescription(riskDescription);
				ipi.setPotentialityProbability(riskProbability);
				ipi.getPotentiality().setGenerateAssociateObjective(true);
				ipi.setGenerateAssociateActuality(true);
				GJaxbProblemInputType.Impacts impact = new GJaxbProblemInputType.Impacts();
				impact.setNode(impactedNode);
				ipi.getPotentiality().getImpacts().add(impact);
				ipis.add(ipi);

				// One chatbot call per entry, each with a one-element list, so n potentialities
				// make n calls; the risk node is then found by the id generated above.
				GJaxbInventPotentialitiesResponse iresp = aiChatbotImpl.inventPotentialitiesIsolated(ipis, context);
				GJaxbNode risk = GenericModelHelper.findNodeById(ipi.getPotentiality().getProblemId(), iresp.getGenericModel().getNode());

				// The potential node is added only once, however many entries there are.
				if (!GenericModelHelper.contains(potential, model.getNode())) {
					model.getNode().add(potential);
				}
				// Nodes already in the merged model are skipped, but edges are appended without
				// any such check.
				iresp.getGenericModel().getNode().stream().filter(node -> !GenericModelHelper.contains(node, model.getNode())).forEach(model.getNode()::add);
				model.getEdge().addAll(iresp.getGenericModel().getEdge());

				if (input.isConnectAssetToPotential()) {
					// take the first actuality of the response
					GJaxbNode actuality = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Actuality"), iresp.getGenericModel().getNode()).get(0);
					// Creates an Is_Susceptible_To edge troughout the impactedNode and Potential
					GJaxbEdge isSusceptibleTo = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Is_Susceptible_To"));
					GenericModelHelper.findProperty("susceptibility condition", isSusceptibleTo.getProperty(), true).setValue(generateSusceptibleCode(impactedNode, potential, risk, actuality));
					// Source is the asset and target the potential, so n entries add n
					// Is_Susceptible_To edges between the same pair, each with a script for its
					// own risk.
					isSusceptibleTo.setSource(impactedNode);
					isSusceptibleTo.setTarget(potential);
					if (!GenericModelHelper.contains(impactedNode, model.getNode())) {
						model.getNode().add(impactedNode);
					}
					model.getEdge().add(isSusceptibleTo);
				}
			}

			return model;
		}

		/**
		 * The script looks up the risk and its actuality by name. While the danger is active, the
		 * asset is inside it and the actuality is still frozen, it activates the risk at the
		 * asset's position with probability 0.5. Otherwise it freezes the risk, clears its
		 * position and sets probability to 0.0.
		 */
		private String generateSusceptibleCode(GJaxbNode impactedNode, GJaxbNode potential, GJaxbNode risk, GJaxbNode actuality) {
			String varAssetSourceName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(impactedNode)).replaceAll("-", "_"));
			String varPotentialTargetName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(potential)).replaceAll("-", "_") + "_danger");

			String riskName = GenericModelHelper.getName(risk);
			String varRiskName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(risk)).replaceAll("-", "_") + "_risk");
			// Only accents are removed here; unlike the variable names, this name is not made
			// regex friendly.
			String actualityName = AccentRemover.removeAccents(GenericModelHelper.getName(actuality));

			// start generation

			String code = "Node $varAssetSourceName = $source;\n" + //
					"Node $varPotentialTargetName = $target;\n" + //
					"Node $varRiskName = findNodeInstance(\"Potentiality\", \"$riskName\");\n" + //
					"Node actuality_generated_by_$varRiskName = findNodeInstance(\"Actuality\", \"$actualityName\");\n" + //
					"if($varPotentialTargetName.isActive()\n" + //
					"\t&& $varAssetSourceName.isInside($varPotentialTargetName) && actuality_generated_by_$varRiskName.isFreeze()) {\n" + //
					"\t$varRiskName.active();\n" + //
					"\t$varRiskName.getGeoloc().setPosition($varAssetSourceName.getGeoloc().getPosition());\n" + //
					"\t$varRiskName.probability = 0.5;\n" + //
					"} else {\n" + //
					"\t$varRiskName.freeze();\n" + //
					"\t$varRiskName.getGeoloc().setPosition(null);\n" + //
					"\t$varRiskName.probability = 0.0;\n" + //
					"}\n" + //
					"";

			// As in the activation code, the placeholders do not overlap, so their replacement
			// order does not change the result.
			code = code.replace("$varAssetSourceName", varAssetSourceName);
			code = code.replace("$varPotentialTargetName", varPotentialTargetName);

			code = code.replace("$varRiskName", varRiskName);
			code = code.replace("$riskName", riskName);

			code = code.replace("$actualityName", actualityName);
			return code;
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

	/**
	 * A langchain4j AI service interface: each method's argument fills the {{it}} slot of its user
	 * message, and the reply is parsed into the return type.
	 */
	public interface PotentialityExtractor extends ModelExtractor {

		@SystemMessage("    \t\t\tYou are an expert in crisis management. The output must be a json object like that:\n" + //
				"    \t\t\t{\n" + //
				"   \t\t\t\t\tpotentialityName: ...,\n" + //
				"   \t\t\t\t\tpotentialityId: ...,\n" + //
				"   \t\t\t\t\tpotentialityType: ...,\n" + //
				"   \t\t\t\t\tprobability: ...,\n" + //
				"   \t\t\t\t\tpotentialityDescription: ...,\n" + //
				"   \t\t\t\t\tpriorityLevel: ...\n" + //
				"   \t\t\t\t\timpactedAssets: [\n" + //
				"   \t\t\t\t\t\t{\n" + //
				"   \t\t\t\t\t\t\tassetId: ...,\n" + //
				"   \t\t\t\t\t\t\tassetName: ...,\n" + //
				"   \t\t\t\t\t\t\tassetType: ...\n" + //
				"   \t\t\t\t\t\t}\n" + //
				"   \t\t\t\t\t],\n" + //
				"   \t\t\t\t\tobjectives: [\n" + //
				"    \t\t\t\t  {\n" + //
				"    \t\t\t\t  \tobjectiveName: ...,\n" + //
				"    \t\t\t\t\tobjectiveId: ...,\n" + //
				"    \t\t\t\t\tpriorityLevel: ...,\n" + //
				"    \t\t\t\t\tdescription: ...\n" + //
				"    \t\t\t\t  },\n" + //
				"    \t\t\t\t  ...\n" + //
				"    \t\t\t\t]\n" + //
				"\t    \t\t}\n")
		@UserMessage("Complete the missing attributes of this json main potentiality (risk or opportunity) {{it}} by imagining the sub problems such as the risks (problemType='PREVENT_A_RISK') or the opportunities (problemType='OFFER_AN_OPPORTUNITY') that we should pay attention to and what would be the objectives to be accomplished immediately if this main potentiality (risk or opportunity) happened")
		 AIPotentiality extractPotentiality(String potentialityJson);

		/**
		 * Used for the danger-to-asset case: the reply is parsed into AIPotentialities, whose list
		 * AIPotentialities.convertToModel then walks.
		 */
		@SystemMessage("    \t\t\tYou are an expert in crisis management. The output must be a json object like that:\n" + //
				"    \t\t\t{\n" + //
				"    \t\t\t\tpotentialities: [\n" + //
				"\t    \t\t\t\t{\n" + //
				"\t    \t\t\t\t\tpotentialityName: ...,\n" + //
				"\t    \t\t\t\t\tpotentialityId: ...,\n" + //
				"\t    \t\t\t\t\tpotentialityType: ...,\n" + //
				"\t    \t\t\t\t\tprobability: ...,\n" + //
				"\t    \t\t\t\t\tpotentialityDescription: ...,\n" + //
				"\t    \t\t\t\t\tpriorityLevel: ...\n" + //
				"\t    \t\t\t\t\timpactedAssets: [\n" + //
				"\t    \t\t\t\t\t\t{\n" + //
				"\t    \t\t\t\t\t\t\tassetId: ...,\n" + //
				"\t    \t\t\t\t\t\t\tassetName: ...,\n" + //
				"\t    \t\t\t\t\t\t\tassetType: ...\n" + //
				"\t    \t\t\t\t\t\t}\n" + //
				"\t    \t\t\t\t\t]\n" + //
				"\t    \t\t\t\t},\n" + //
				"\t    \t\t\t\t...\n" + //
				"    \t\t\t\t]\n" + //
				"    \t\t\t}\n")
		@UserMessage("Find out the risks (potentialities) that could arise if the componenent ('asset') was confronted with the associated danger {{it}}")
		 AIPotentialities extractPotentialitiesFromPotential(String potentialJson);
	}

}
