/*
 * Graph node that runs an LLM agent to extract instances of one metamodel concept. At construction
 * it copies the concept's input and output association rules, pointing each at this concept, then
 * calls the simplifyConnexionRules hook. On apply it gathers, from the partial models already in
 * the state, the nodes of every type those rules connect to. It turns them into a map from each
 * node to its types, builds system and user prompts from that map and runs the agent. The answer
 * is mapped into a new partial model and returned with stats and summaries for the aggregator.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.GenericConceptAgent;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.model.AIGraphModelResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.DefaultGraphModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.GenericConceptPromptBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbConnectionRule;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

public class DefaultConceptAgentNode extends AbstractConceptAgentNode {
    /**
     * Resolved once from the QName given to the constructor; its type is this node's concept
     * QName.
     */
    protected GJaxbEffectiveConceptType concept;
    protected final RagAgentFactory factory;
    /**
     * Rule copies whose To is always this concept; initialize rebuilds both lists from scratch.
     */
    protected List<GJaxbConnectionRule> inputConnectionRules = new ArrayList<>();
    protected List<GJaxbConnectionRule> outputConnectionRules = new ArrayList<>();

    public DefaultConceptAgentNode(QName conceptQName, RagAgentFactory factory) throws Exception {
        this.concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(conceptQName);
        this.factory = factory;
        // initialize must run after concept is set, since it reads concept.getType(); the hook
        // then sees both filled rule lists.
        this.initialize();
        this.simplifyConnexionRules();
    }

    public void initialize() throws Exception {
        List<GJaxbConnectionRule> inputConnexions = EffectiveMetaModelPluginManager.getInstance().getInputAssociationConnectionRuleOfConcept(concept.getType());
        this.inputConnectionRules = new ArrayList<>();
        inputConnexions.forEach(c -> {
            GJaxbConnectionRule inputC = new GJaxbConnectionRule();
            inputC.setFrom(c.getFrom());
            // To is set to this node's own concept rather than copied, so every input rule targets
            // it.
            inputC.setTo(this.getConceptQName());
            inputC.setRelationType(c.getRelationType());
            inputC.setMode(c.getMode());
            this.inputConnectionRules.add(inputC);
        });

        List<GJaxbConnectionRule> outputConnexions = EffectiveMetaModelPluginManager.getInstance().getOutputAssociationConnectionRuleOfConcept(concept.getType());
        this.outputConnectionRules = new ArrayList<>();
        outputConnexions.forEach(c -> {
            GJaxbConnectionRule outputC = new GJaxbConnectionRule();
            // From is set to this node's own concept, so every output rule starts from it.
            outputC.setFrom(this.getConceptQName());
            outputC.setTo(c.getTo());
            outputC.setRelationType(c.getRelationType());
            outputC.setMode(c.getMode());
            this.outputConnectionRules.add(outputC);
        });
    }

    // Hook for subclasses to adjust the connection rules; does nothing by default
    public void simplifyConnexionRules(){
    }

    @Override
    public QName getConceptQName(){
        return concept.getType();
    }

    @Override
    public String getAgentDescription(){
        return concept.getDescription();
    }

    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        long nodeStartTimeMs = System.currentTimeMillis();
        try {
            GJaxbMetadataOutputExtractor metadata = new GJaxbMetadataOutputExtractor();
            Map<QName, List<GJaxbNode>> previousContext = new HashMap<>();

            // The state must hold partialModels as a list of models; if the key is absent the loop
            // below throws on null.
            List<GJaxbGenericModel> partialModels = (List<GJaxbGenericModel>)state.data().get("partialModels");

            for(GJaxbGenericModel previousModel : partialModels){
                if(previousModel == null) {
                    continue;
                }

                // Input connection rules
                for(GJaxbConnectionRule connectionRule : inputConnectionRules){
                    // Context is keyed by the neighbouring concept type: From for input rules, To
                    // for output rules. Rules that share a neighbour share one list.
                    if(!previousContext.containsKey(connectionRule.getFrom()))
                        previousContext.put(connectionRule.getFrom(), new ArrayList<>());
                    // Nodes are appended once per model and per rule, so the same node can appear
                    // several times until the clean-up below.
                    previousContext.get(connectionRule.getFrom()).addAll(GenericModelHelper.findNodesByType(connectionRule.getFrom(), previousModel.getNode()));
                }

                // Output connection rules
                for(GJaxbConnectionRule connectionRule : outputConnectionRules){
                    if(!previousContext.containsKey(connectionRule.getTo()))
                        previousContext.put(connectionRule.getTo(), new ArrayList<>());
                    previousContext.get(connectionRule.getTo()).addAll(GenericModelHelper.findNodesByType(connectionRule.getTo(), previousModel.getNode()));
                }

            }

            for(Map.Entry<QName, List<GJaxbNode>> entry : previousContext.entrySet()){
                // Clears duplicates within each type list only; a node listed under two types
                // stays in both lists.
                GenericModelHelper.deleteDuplicateNodes(entry.getValue());
            }

            Map<String, Map.Entry<GJaxbNode, List<QName>>> nodeWithTypesById = new LinkedHashMap<>();
            for (Map.Entry<QName, List<GJaxbNode>> entry : previousContext.entrySet()) {
                QName qName = entry.getKey();
                for (GJaxbNode node : entry.getValue()) {
                    // A node found under several types is kept once, keyed by id, with the first
                    // node object seen for that id. Each type is appended to it, so a node found
                    // for types A then B becomes node -> [A, B]. LinkedHashMap keeps first-seen
                    // order.
                    nodeWithTypesById.computeIfAbsent(node.getId(), id -> new AbstractMap.SimpleEntry<>(node, new ArrayList<>())).getValue().add(qName);
                }
            }
            // Re-keys by node object while keeping insertion order, which keeps node order in the
            // prompts stable.
            Map<GJaxbNode, List<QName>> invertedPreviousContext =
                    nodeWithTypesById.values().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    Map.Entry::getValue,
                                    (a, b) -> a, // Cannot occur due to unique keys
                                    LinkedHashMap::new
                            ));

            // Both prompts come from the same rules and context; the system prompt configures the
            // agent, and the user prompt drives the extraction call.
            String systemPrompt = GenericConceptPromptBuilder.buildSystemPrompt(state.parameters(), concept, inputConnectionRules, outputConnectionRules, invertedPreviousContext, null);
            GenericConceptAgent agent = factory.buildAgent(GenericConceptAgent.class, state.context(), metadata, systemPrompt, null);

            String userPrompt = GenericConceptPromptBuilder.buildUserPrompt(state.parameters(), concept, inputConnectionRules, outputConnectionRules, invertedPreviousContext);
            AIGraphModelResult airesult = agent.extractInstancesFromConceptDefinition(userPrompt);

            // The agent's structured answer becomes this node's partial model, using the state's
            // context and external resources.
            GJaxbGenericModel result = DefaultGraphModelMapper.toModel(airesult, state.context(), state.externalResources(), factory.getChatbot());

            // metadata was handed to buildAgent, and the stat record reads from it only now, after
            // the extraction call.
            GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode agentStat = createAgentStatNode(metadata, systemPrompt, userPrompt);

            long nodeEndTimeMs = System.currentTimeMillis();
            Map<String, Object> out = new HashMap<>();
            // The new partial model is returned under partialModels, which the aggregator later
            // reads entry by entry.
            out.put("partialModels", result);
            out.put("externalResources", state.externalResources());
            out.put("statsAgentNode", agentStat);
            out.put("lastNodeSummary", ProgressSummaryHelper.buildConceptSummary(result, this.getConceptQName()));
            // Per-concept key: a concept whose local part is Role gives RoleSummary.
            out.put(getConceptQName().getLocalPart()+"Summary", ProgressSummaryHelper.buildConceptSummary(result, this.getConceptQName()));
            out.put("lastNodeStartTimeMs", nodeStartTimeMs);
            out.put("lastNodeEndTimeMs", nodeEndTimeMs);

            return out;
        }
        catch (Throwable e) {
            // Rethrows unchanged, so any failure ends this node's step with no partial output.
            throw e;
        }
    }

    /**
     * Fills the single placeholder with the list's toString; an empty list renders as [].
     */
    public static String build(GJaxbFindContextAndPartnersInRAG parameters, List<?> previous) {
        return """
            Extract role instances from the RAG.

            Previous context:
            %s

            Instructions:
            - Prefer recent, factual, concrete descriptions of responsibilities.
            - don't look for the possible functions of the role (functionsOfRole must be empty).
            - Return structured JSON only.
            - Keep links with parents when possible.
            """.formatted(previous);
    }

}
