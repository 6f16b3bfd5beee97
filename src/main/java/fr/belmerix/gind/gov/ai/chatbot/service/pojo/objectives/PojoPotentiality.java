/*
 * Turns structured answers from a language model about risks and opportunities into generic model
 * graphs of nodes, edges and scripted conditions. AIPotentiality maps one answer onto an AIProblem
 * and delegates model building to PojoProblem. It can also add a frozen Actuality node, tied to
 * the potentiality by a Generated_By edge whose activation script fires the actuality.
 * AIPotentialities takes a list of proposed risks for one danger and asset, and asks the chatbot
 * for one isolated potentiality per proposal. It merges each result into a single model and can
 * add an Is_Susceptible_To edge with its own script. PotentialityExtractor declares the prompts
 * whose JSON replies fill these two classes.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.commons.utils.regexp.AccentRemover;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoAsset;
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

/**
 * Holds the potentiality model types and the script-text helpers shared by both converters.
 */
public class PojoPotentiality {

    /**
     * Image path for risk potentialities; public, static and not final, so other code can read or
     * reassign it.
     */
    public static String potRiskUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/risk.png";
    public static String potOpportunityUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/opportunity.png";

    /**
     * Escapes a node name so it can sit inside a double-quoted literal of the generated script.
     * Backslashes are doubled first, so the backslashes added for quotes and line breaks are not
     * doubled again: a"b becomes a\"b, and a\b becomes a\\b. A null name gives null.
     */
    private static String toScriptStringContent(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }


    /**
     * Each constant's text equals its own name, so toString and name() give the same string, for
     * example "RISK".
     */
    public enum PotentialityType {
        RISK("RISK"),
        OPPORTUNITY("OPPORTUNITY");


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
         * The model is asked for a value between 0 and 1; the isolated-input overload replaces it
         * with the user's value when one is set.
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

        @JsonProperty("impactedAssets")
        @Description("the list of impacted assets by this potentiality")
        public List<PojoAsset.AIAsset> impactedAssets;

        @JsonProperty("objectives")
        @Description("the list of objectives to achieve")
        public List<PojoObjective.AIObjective> objectives;

        /**
         * Builds the model for one potentiality and, on request, adds a frozen Actuality plus a
         * Generated_By edge carrying an activation script. The probability must be overwritten
         * before delegating, because the delegate copies the field into the AIProblem it converts.
         */
        public GJaxbGenericModel convertToModel(GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput isolatedPotentialityInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbot) throws Exception {
            if(isolatedPotentialityInput.isSetPotentialityProbability()) { // if the probability is set by the user
                // we use this user defined probability when convert the PojoPotentiality.AIPotentiality object
                // into a model (otherwise the GenAI will choose its own probability estimate)
                probability = isolatedPotentialityInput.getPotentialityProbability();
            }
            // The delegate builds the problem with potentialityId as its id, which is why the node
            // lookup just below searches by that field.
            GJaxbGenericModel model = convertToModel(isolatedPotentialityInput.getPotentiality(), context, externalResource, aiChatbot);
            if(isolatedPotentialityInput.isGenerateAssociateActuality()){
                GJaxbNode potentiality = GenericModelHelper.findNodeById(potentialityId, model.getNode());
                // The actuality gets id "actFrom_" plus the potentiality id, so a potentiality p1
                // yields actuality actFrom_p1 and the edge below gets id edgeFrom_p1_actFrom_p1.
                GJaxbNode actuality = generateAssociateActualityFromPotentiality(model, potentiality);

                // The actuality is passed first and the potentiality second; the generated script
                // binds $source to the actuality and $target to the potentiality.
                GJaxbEdge generatedByActPot = GenericModelHelper.createEdgeBetweenNodes(actuality, potentiality, GenericModelHelper.collab("Generated_By"), GJaxbRelationModeType.ASSOCIATION);
                generatedByActPot.setId("edgeFrom_" + potentiality.getId() + "_" + actuality.getId());

                // Stays null when the answer lists no impacted asset; the edge then gets no
                // activation condition, since the script needs an asset.
                GJaxbNode firstImpactAsset = null;
                if(impactedAssets != null && impactedAssets.size()>0){
                    // Only the first impacted asset is converted, and only its node is used, to
                    // name the asset in the script; the asset's own model is not merged into the
                    // returned one.
                    GJaxbGenericModel modelAsset = impactedAssets.get(0).convertToModel(context, aiChatbot);
                    firstImpactAsset = modelAsset.getNode().get(0);
                }

                if(firstImpactAsset != null){
                    GenericModelHelper.findProperty("activation condition", generatedByActPot.getProperty(), true).setValue(generateActivationCode(potentiality, actuality, firstImpactAsset));
                }
                model.getEdge().add(generatedByActPot);

                // The actuality starts frozen rather than active; the activation script is what
                // activates it once the asset is near the danger.
                actuality.getStatus().remove(GJaxbStatusType.ACTIVE);
                actuality.getStatus().add(GJaxbStatusType.FREEZE);
            }

            return model;
        }

        /**
         * Maps this potentiality onto an AIProblem and delegates to PojoProblem. The problem type
         * is PREVENT_A_RISK for risks and for a null type, and OFFER_AN_OPPORTUNITY only for
         * opportunities. Objectives, impacted assets, priority and probability are passed on
         * unchanged.
         */
        public GJaxbGenericModel convertToModel(GJaxbProblemInputType problemInput
                , GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbot) throws Exception {
            PojoProblem.AIProblem problem = new PojoProblem.AIProblem();
            problem.problemId = potentialityId;
            problem.problemName = potentialityName;
            problem.problemType = PojoProblem.ProblemType.PREVENT_A_RISK;
            if(potentialityType==PotentialityType.OPPORTUNITY){
                problem.problemType = PojoProblem.ProblemType.OFFER_AN_OPPORTUNITY;
            }
            problem.objectives = objectives;
            problem.impactedAssets = impactedAssets;
            problem.priorityLevel = priorityLevel;
            problem.probability = probability;

            return PojoProblem.AIProblem.convertProblemToModel(problem, problemInput, context, externalResource, aiChatbot);
        }

        /**
         * Fills the activation script template with node names. The plain names go through
         * toScriptStringContent because they sit inside quoted literals. The var names become
         * script identifiers: they go through the regex-friendly conversion, hyphens become
         * underscores and accents are removed. The "_actuality" and "_risk" suffixes keep the
         * variables apart even when the nodes share a name.
         */
        private String generateActivationCode(GJaxbNode potentiality, GJaxbNode actuality, GJaxbNode asset){
            String assetName = toScriptStringContent(GenericModelHelper.getName(asset));
            String varAssetName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(asset)).replaceAll("-", "_"));
            String actualityName = toScriptStringContent(GenericModelHelper.getName(actuality));
            String varActualityName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(actuality)).replaceAll("-", "_") + "_actuality");
            String potentialityName = toScriptStringContent(GenericModelHelper.getName(potentiality));
            String varPotentialityName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(potentiality)).replaceAll("-", "_") + "_risk");

            // The script reads the danger that generated the potentiality and the asset it
            // impacts, looked up by name. When the asset lies within a fixed distance of the
            // danger's centre, it sets the potentiality's probability to 1 and freezes it and its
            // preventing objective. It then moves the actuality onto the asset and activates the
            // actuality and its treating objective.
            String code = """
        Node $varPotentialityName = $target;
        Node $varActualityName = $source;
        Node danger = $varPotentialityName.Generated_By();
        Node $varAssetName = danger.Impacts("$assetName");
        if($varAssetName != null && $varAssetName.getGeoloc().getPosition().isNear(danger.getGeoloc().getCenter(), 0.000028)) {
        	$varPotentialityName.probability = 1;
        	$varPotentialityName.freeze();
        	Node objective_that_prevents_$varPotentialityName = $varPotentialityName.Prevents("Prevent $potentialityName");
        	if(objective_that_prevents_$varPotentialityName != null) {
        		objective_that_prevents_$varPotentialityName.freeze();
        	}
        	$varActualityName.getGeoloc().setPosition($varAssetName.getGeoloc().getPosition());
        	$varActualityName.active();

        	Node objective_that_treats_$varActualityName = $varActualityName.Treats("Treat $actualityName");
        	if(objective_that_treats_$varActualityName != null) {
        		objective_that_treats_$varActualityName.active();
        	}
        }
        """;

            // Replacement is case-sensitive, so $varAssetName and $assetName never match each
            // other, and the other pairs likewise stay apart.
            code = code.replace("$varPotentialityName", varPotentialityName);
            code = code.replace("$potentialityName", potentialityName);
            code = code.replace("$varActualityName", varActualityName);
            code = code.replace("$actualityName", actualityName);
            code = code.replace("$assetName", assetName);
            code = code.replace("$varAssetName", varAssetName);

            return code;
        }

        /**
         * Creates an Actuality node that mirrors the potentiality, adds it to the model and
         * returns it. The name swaps " risk" for " fact" (or " Risk" for " Fact"), so "Flood Risk"
         * becomes "Flood Fact". A potentiality typed "risk", in any letter case, gives type
         * Damage; any other value gives Benefit.
         */
        private GJaxbNode generateAssociateActualityFromPotentiality(GJaxbGenericModel model, GJaxbNode potentiality) throws Exception {

            GJaxbNode actuality = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Actuality"));
            actuality.setId("actFrom_" + potentiality.getId());
            actuality.setBrokenEdges(new GJaxbNode.BrokenEdges());
            GenericModelHelper.findProperty("name", actuality.getProperty(), true).setValue(GenericModelHelper.getName(potentiality).replace(" risk", " fact").replace(" Risk", " Fact"));
            if(GenericModelHelper.findProperty("type", potentiality.getProperty(), true).getValue().toLowerCase().equals("risk")) {
                GenericModelHelper.findProperty("type", actuality.getProperty(), true).setValue("Damage");
            }
            else {
                GenericModelHelper.findProperty("type", actuality.getProperty(), true).setValue("Benefit");
            }

            // overriding of the URL to display
            actuality.setModeling(new GJaxbNode.Modeling());
            // - one item view
            GJaxbNode.Modeling.ItemView ivAct = new GJaxbNode.Modeling.ItemView();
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
            // The image follows the type set just above: Damage gets the damage image and Benefit
            // the benefit image.
            if(GenericModelHelper.findProperty("type", actuality.getProperty(), true).getValue().equals("Damage")){
                ivAct.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(PojoActuality.actDamageUrl);
            }
            else {
                ivAct.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(PojoActuality.actBeneficeUrl);
            }
            actuality.getModeling().getItemView().add(ivAct);

            model.getNode().add(actuality);

            return actuality;
        }
    }

    /**
     * Filled from the JSON reply of extractPotentialitiesFromPotential; the list holds the
     * proposed risks for one asset and one danger.
     */
    public static class AIPotentialities extends AIPojo {

        @JsonProperty("potentialities")
        @Description("the list of potentialities")
        List<AIPotentiality> potentialities;

        /**
         * Makes one chatbot request per proposed potentiality and merges every result into one
         * model. Each request carries a one-element list, so n proposals make n separate requests.
         * Shared nodes (the potential, the asset, nodes already present) are added once. Edges are
         * appended without a duplicate check.
         */
        public GJaxbGenericModel convertToModel(GJaxbInventPotentialities.PotentialityInput.PotentialityFromPotentialInput input
                , GJaxbContext context, AIChatbotImpl aiChatbotImpl) throws Exception {

            GJaxbGenericModel model = new GJaxbGenericModel();

            for(AIPotentiality aiPotentiality : potentialities) {

                String riskName = aiPotentiality.potentialityName;
                // Boxed from the primitive field, so it is never null and an unset value arrives
                // as 0.0.
                Double riskProbability = aiPotentiality.probability;
                String riskDescription = aiPotentiality.potentialityDescription;
                GJaxbNode impactedNode = input.getSusceptibleAsset().getNode();
                GJaxbNode potential = input.getPotential().getNode();

                // invent an isolated potentiality for each risk proposed by the AI
                List<GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput> ipis = new ArrayList<>();
                GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput ipi = new GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput();

                ipi.setPotentiality(new GJaxbProblemInputType());
                // A fresh random id per proposal; the same id finds the risk node in the response
                // below.
                ipi.getPotentiality().setProblemId("potentiality_" + UUID.randomUUID());
                ipi.getPotentiality().setProblemName(riskName);
                // Always sent as PREVENT_A_RISK, whatever potentialityType the model gave.
                ipi.getPotentiality().setProblemType(GJaxbProblemType.PREVENT_A_RISK);
                ipi.getPotentiality().setProblemDescription(riskDescription);
                ipi.setPotentialityProbability(riskProbability);

                // Asking for an objective and an actuality makes the isolated call build both; the
                // actuality is looked up again in the susceptibility branch below.
                ipi.getPotentiality().setGenerateAssociateObjective(true);
                ipi.setGenerateAssociateActuality(true);

                GJaxbProblemInputType.Impacts impact = new GJaxbProblemInputType.Impacts();
                impact.setNode(impactedNode);

                ipi.getPotentiality().getImpacts().add(impact);

                ipis.add(ipi);

                GJaxbInventPotentialitiesResponse iresp = aiChatbotImpl.inventPotentialitiesIsolated(ipis, context);

                GJaxbNode risk = GenericModelHelper.findNodeById(ipi.getPotentiality().getProblemId(), iresp.getGenericModel().getNode());

                // Generated_By links the new risk, as source, to the danger node it came from; the
                // activation script on the actuality side relies on this link to reach the danger.
                GJaxbEdge generatedBy = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Generated_By"));
                generatedBy.setSource(risk);
                generatedBy.setTarget(potential);

                if(!GenericModelHelper.contains(potential, model.getNode())){
                    model.getNode().add(potential);
                }
                model.getEdge().add(generatedBy);
                // Response nodes are added only if not already in the merged model, so the shared
                // asset and potential do not repeat across iterations.
                iresp.getGenericModel().getNode().stream().filter(node -> !GenericModelHelper.contains(node, model.getNode())).forEach(model.getNode()::add);
                model.getEdge().addAll(iresp.getGenericModel().getEdge());

                // BEGIN EXCEPTIONNAL CASE - link between the asset and the potential
                if(input.isConnectAssetToPotential()) {
                    // Takes the first Actuality node of this response, which the request above
                    // asked the chatbot to generate for this risk.
                    GJaxbNode actuality = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Actuality"), iresp.getGenericModel().getNode()).get(0);
                    // One Is_Susceptible_To edge is added per proposal, each with a script naming
                    // that proposal's risk and actuality.
                    GJaxbEdge isSusceptibleTo = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Is_Susceptible_To"));
                    GenericModelHelper.findProperty("susceptibility condition", isSusceptibleTo.getProperty(), true).setValue(generateSusceptibleCode(impactedNode, potential, risk, actuality));
                    isSusceptibleTo.setSource(impactedNode);
                    isSusceptibleTo.setTarget(potential);

                    if(!GenericModelHelper.contains(impactedNode, model.getNode())){
                        model.getNode().add(impactedNode);
                    }
                    model.getEdge().add(isSusceptibleTo);
                }
                // END EXCEPTIONNAL CASE - link between the asset and the potential
            }

            return model;
        }


        /**
         * Fills the susceptibility script template. The "_danger" and "_risk" suffixes keep the
         * script variables distinct from the asset variable. The risk and actuality names are
         * escaped for quoted literals, and the actuality name also has its accents removed first.
         */
        private String generateSusceptibleCode(GJaxbNode impactedNode, GJaxbNode potential, GJaxbNode risk, GJaxbNode actuality) {
            String varAssetSourceName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(impactedNode)).replaceAll("-", "_"));
            String varPotentialTargetName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(potential)).replaceAll("-", "_") + "_danger");
            String riskName = toScriptStringContent(GenericModelHelper.getName(risk));
            String varRiskName = AccentRemover.removeAccents(RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(risk)).replaceAll("-", "_") + "_risk");
            String actualityName = toScriptStringContent(AccentRemover.removeAccents(GenericModelHelper.getName(actuality)));

            // The script finds the risk and actuality by type and name. When the danger is active,
            // the asset is inside it and the actuality is still frozen, it activates the risk at
            // the asset's position with probability 0.5. Otherwise it freezes the risk, clears its
            // position and sets probability 0.
            String code = """
        Node $varAssetSourceName = $source;
        Node $varPotentialTargetName = $target;
        Node $varRiskName = findNodeInstance("Potentiality", "$riskName");
        Node actuality_generated_by_$varRiskName = findNodeInstance("Actuality", "$actualityName");
        if($varPotentialTargetName.isActive()
        	&& $varAssetSourceName.isInside($varPotentialTargetName) && actuality_generated_by_$varRiskName.isFreeze()) {
        	$varRiskName.active();
        	$varRiskName.getGeoloc().setPosition($varAssetSourceName.getGeoloc().getPosition());
        	$varRiskName.probability = 0.5;
        } else {
        	$varRiskName.freeze();
        	$varRiskName.getGeoloc().setPosition(null);
        	$varRiskName.probability = 0.0;
        }
        """;

            // $varRiskName is replaced before $riskName; the two differ in case, so either order
            // gives the same text.
            code = code.replace("$varAssetSourceName", varAssetSourceName);
            code = code.replace("$varPotentialTargetName", varPotentialTargetName);
            code = code.replace("$varRiskName", varRiskName);
            code = code.replace("$riskName", riskName);
            code = code.replace("$actualityName", actualityName);

            return code;
        }
    }

    /**
     * Prompt declarations for the language model service: the single String argument fills {{it}}
     * in the user message, and the JSON reply is mapped onto the return type.
     */
    public static interface PotentialityExtractor {

        /**
         * Asks for one potentiality completed with its impacted assets and immediate objectives;
         * the result feeds AIPotentiality.
         */
        @SystemMessage("    \t\t\tYou are an expert in crisis management. The output must be a json object like that:\n    \t\t\t{\n   \t\t\t\t\tpotentialityName: ...,\n   \t\t\t\t\tpotentialityId: ...,\n   \t\t\t\t\tpotentialityType: ...,\n   \t\t\t\t\tprobability: ...,\n   \t\t\t\t\tpotentialityDescription: ...,\n   \t\t\t\t\tpriorityLevel: ...\n   \t\t\t\t\timpactedAssets: [\n   \t\t\t\t\t\t{\n   \t\t\t\t\t\t\tassetId: ...,\n   \t\t\t\t\t\t\tassetName: ...,\n   \t\t\t\t\t\t\tassetType: ...\n   \t\t\t\t\t\t}\n   \t\t\t\t\t],\n   \t\t\t\t\tobjectives: [\n    \t\t\t\t  {\n    \t\t\t\t  \tobjectiveName: ...,\n    \t\t\t\t\tobjectiveId: ...,\n    \t\t\t\t\tpriorityLevel: ...,\n    \t\t\t\t\tdescription: ...\n    \t\t\t\t  },\n    \t\t\t\t  ...\n    \t\t\t\t]\n\t    \t\t}\n")
        @UserMessage("Complete the missing attributes of this json main potentiality (risk or opportunity) {{it}} by imagining the sub problems such as the risks (problemType='PREVENT_A_RISK') or the opportunities (problemType='OFFER_AN_OPPORTUNITY') that we should pay attention to and what would be the objectives to be accomplished immediately if this main potentiality (risk or opportunity) happened")
        AIPotentiality extractPotentiality(String input);


        /**
         * Asks for the risks an asset faces from a danger; each listed entry feeds
         * AIPotentialities without objectives.
         */
        @SystemMessage("    \t\t\tYou are an expert in crisis management. The output must be a json object like that:\n    \t\t\t{\n    \t\t\t\tpotentialities: [\n\t    \t\t\t\t{\n\t    \t\t\t\t\tpotentialityName: ...,\n\t    \t\t\t\t\tpotentialityId: ...,\n\t    \t\t\t\t\tpotentialityType: ...,\n\t    \t\t\t\t\tprobability: ...,\n\t    \t\t\t\t\tpotentialityDescription: ...,\n\t    \t\t\t\t\tpriorityLevel: ...\n\t    \t\t\t\t\timpactedAssets: [\n\t    \t\t\t\t\t\t{\n\t    \t\t\t\t\t\t\tassetId: ...,\n\t    \t\t\t\t\t\t\tassetName: ...,\n\t    \t\t\t\t\t\t\tassetType: ...\n\t    \t\t\t\t\t\t}\n\t    \t\t\t\t\t]\n\t    \t\t\t\t},\n\t    \t\t\t\t...\n    \t\t\t\t]\n    \t\t\t}\n")
        @UserMessage("Find out the risks (potentialities) that could arise if the componenent ('asset') was confronted with the associated danger {{it}}")
        AIPotentialities extractPotentialitiesFromPotential(String input);
    }
}
