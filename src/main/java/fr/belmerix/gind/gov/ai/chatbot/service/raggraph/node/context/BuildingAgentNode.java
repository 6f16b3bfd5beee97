/*
 * Turns the Territory nodes found in earlier partial models into a building extraction request,
 * runs a RAG agent on it and maps the answer into one new partial model. apply collects
 * territories from the state's "partialModels" list and builds the system and user prompts. It
 * then calls the agent and maps the result with a ModelsHistory over that same list. The metadata
 * extractor created first is passed both to the agent factory and to the stats step, so both must
 * use that one instance. The returned map carries the new model, the agent stats, two summaries
 * and the start and end timestamps.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context.BuildingRagAgent;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIBuildingResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AITerritoryItem;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context.BuildingModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.AbstractConceptAgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context.BuildingPromptBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ModelsHistory;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.bsc.langgraph4j.action.NodeAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent extracteur Territoire -> Building.
 *
 * <p>Exécute un appel structuré RAG via {@link BuildingRagAgent} pour
 * extraire les bâtiments à partir des territoires trouvés précédemment,
 * puis les mappe en modèle partiel via {@link BuildingModelMapper}.</p>
 */
public class BuildingAgentNode extends AbstractConceptAgentNode implements NodeAction<ModelState> {


    private static final Logger LOG = LoggerFactory.getLogger(BuildingAgentNode.class.getName());


    /**
     * Supplies the agent, and also the chatbot that is handed to the mapper; the same factory
     * serves every call of apply.
     */
    private final RagAgentFactory factory;


    public BuildingAgentNode(RagAgentFactory factory) {
        this.factory = factory;
    }

    @Override
    public QName getConceptQName() {
        return GenericModelHelper.extension_urban("Building");
    }

    @Override
    public String getAgentDescription() throws Exception {
        // Reads the concept's description from the meta-model registry; apply calls this only
        // after the agent is built and embeds the text in the user prompt.
        return EffectiveMetaModelPluginManager.getInstance().getConceptByType(getConceptQName()).getDescription();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        // Taken before any work, so the reported span covers the state scan, the agent call, the
        // mapping and the stats creation.
        long nodeStartTimeMs = System.currentTimeMillis();
        try {
            // 1) Récupérer metadata + territoires trouvés à l'étape précédente.
            GJaxbMetadataOutputExtractor metadata = new GJaxbMetadataOutputExtractor();
            List<AITerritoryItem> territoriesFound = new ArrayList<>();
            // The cast is unchecked, and the list must be present because a null value throws at
            // the loop below; null entries inside it are skipped.
            List<GJaxbGenericModel> partialModels = (List<GJaxbGenericModel>) state.data().get("partialModels");
            for (GJaxbGenericModel m : partialModels) {
                if (m != null) {
                    // Every Territory node of every earlier model is collected with no
                    // de-duplication, so a territory present in two models is sent twice.
                    List<GJaxbNode> nodes = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Territory"), m.getNode());
                    for (GJaxbNode n : nodes) {
                        AITerritoryItem territory = new AITerritoryItem();
                        territory.id = n.getId();
                        territory.name = GenericModelHelper.getName(n);
                        // The type is set only when both the property and its value exist;
                        // otherwise territoryType keeps its default. Enum valueOf needs an exact
                        // constant name, so any other string throws IllegalArgumentException and
                        // aborts the node.
                        if (GenericModelHelper.findProperty("type", n.getProperty()) != null && GenericModelHelper.findProperty("type", n.getProperty()).getValue() != null) {
                            territory.territoryType = AITerritoryItem.TerritoryType.valueOf(GenericModelHelper.findProperty("type", n.getProperty()).getValue());
                        }
                        territoriesFound.add(territory);
                    }
                }
            }

            // 2) Construire les prompts et exécuter l'agent RAG.
            String systemPrompt = BuildingPromptBuilder.buildSystemPrompt();
            // The same metadata instance goes to the factory here and to createAgentStatNode
            // later.
            BuildingRagAgent agent = factory.buildAgent(BuildingRagAgent.class, state.context(), metadata, systemPrompt, null);
            String userPrompt = BuildingPromptBuilder.buildUserPrompt(getAgentDescription(), state.parameters(), territoriesFound);
            LOG.debug("Building prompt: {}", userPrompt);

            AIBuildingResult result = agent.extractBuildings(userPrompt);

            // 3) Mapper en modèle partiel.
            GJaxbGenericModel partial = BuildingModelMapper.toModel(result, state.context(), state.externalResources(), factory.getChatbot(), new ModelsHistory(partialModels));
            partial.setInstanceId(getAgentId());

            // 4) Mesurer et construire les stats agent.
            GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode agentStat = createAgentStatNode(metadata, systemPrompt, userPrompt);

            // Taken after the stats node is built, so stats creation counts in the node's span.
            long nodeEndTimeMs = System.currentTimeMillis();

            // 5) Retourner l'état mis à jour.
            Map<String, Object> out = new HashMap<>();
            // A single model is written under the key that was read as a list above; how it joins
            // the earlier models depends on the state's handling of that key.
            out.put("partialModels", partial);
            out.put("externalResources", state.externalResources());
            out.put("statsAgentNode", agentStat);
            // The same summary is computed twice with identical arguments: once as the last-node
            // summary and once under the concept-specific key.
            out.put("lastNodeSummary", ProgressSummaryHelper.buildConceptSummary(partial, getConceptQName()));
            out.put(getConceptQName().getLocalPart() + "Summary", ProgressSummaryHelper.buildConceptSummary(partial, getConceptQName()));
            out.put("lastNodeStartTimeMs", nodeStartTimeMs);
            out.put("lastNodeEndTimeMs", nodeEndTimeMs);

            return out;
        } catch (Exception e) {
            // Rethrows the same exception, so a failure propagates unchanged and no output map is
            // returned.
            throw e;
        }
    }
}
