/*
 * Enriches roles listed in the graph state under "unknownRoles" by running one LLM agent call and
 * turning its answer into a partial generic model of Role nodes. apply reads the request
 * parameters and the role list from the ModelState, and returns only a summary and timings when
 * there is nothing to enrich. Otherwise it builds a RolePurposeDiscoveryRagAgent through the
 * shared RagAgentFactory, adding a web search tool only when the request enables it, and maps the
 * AIRoleResult with RoleModelMapper. The metadata extractor handed to the agent is read afterwards
 * by createAgentStatNode for provider, model and timing data, so the stat node is built only after
 * the agent has run.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.context;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.context.RolePurposeDiscoveryRagAgent;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context.AIRoleResult;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.mapper.context.RoleModelMapper;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node.AgentNode;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.prompt.context.RolePurposeDiscoveryPromptBuilder;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.tool.WebPrecisionSearchTool;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bsc.langgraph4j.action.NodeAction;

/**
 * Node specialized in enriching roles detected as missing or incomplete.
 * It combines knowledge base retrieval with optional web research.
 */
public class RolePurposeDiscoveryNode extends AgentNode implements NodeAction<ModelState> {

    /**
     * Supplies the agent instance, and the chatbot whose context feeds both the web search tool
     * and RoleModelMapper.
     */
    private final RagAgentFactory factory;

    public RolePurposeDiscoveryNode(RagAgentFactory factory) {
        this.factory = factory;
    }

    @Override
    public String getAgentName() {
        // Recorded as the agent name in the stat node built by createAgentStatNode.
        return "RolePurposeDiscovery";
    }

    @Override
    public String getAgentDescription() {
        // Returned as is; it asks for at most one web search, but the tool is only offered when
        // the request parameters enable it.
        return "Enrich roles that are missing or incomplete in the knowledge base by using web research. " +
                "Use RAG, call only once web search tool if needed, return JSON only.";
    }

    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        long nodeStartTimeMs = System.currentTimeMillis();
        // May be null, in which case the web search tool is simply not added below.
        GJaxbFindContextAndPartnersInRAG parameters = (GJaxbFindContextAndPartnersInRAG) state.data().get("parameters");
        List<GJaxbNode> unknownRoles = state.list("unknownRoles");
        // A null or empty list skips the agent call entirely.
        if (unknownRoles == null || unknownRoles.isEmpty()) {
            long nodeEndTimeMs = System.currentTimeMillis();
            // This early result has no "partialModels", "externalResources" or "statsAgentNode"
            // keys, so this run adds no model and no stats to the state.
            return Map.of(
                    "lastNodeSummary", "No unknown role to enrich",
                    "lastNodeStartTimeMs", nodeStartTimeMs,
                    "lastNodeEndTimeMs", nodeEndTimeMs
            );
        }

        GJaxbMetadataOutputExtractor metadata = new GJaxbMetadataOutputExtractor();
        String systemPrompt = RolePurposeDiscoveryPromptBuilder.buildSystemPrompt();

        // Stays empty unless web research is enabled, so the agent then gets a zero-length tool
        // array.
        List<Object> tools = new ArrayList<>();
        if ((parameters != null) && parameters.isUseWebResearchForUnknownRoles()) {
            tools.add(new WebPrecisionSearchTool(factory.getChatbot().getContext()));
        }

        RolePurposeDiscoveryRagAgent agent = factory.buildAgent(
                RolePurposeDiscoveryRagAgent.class,
                state.context(),
                metadata,
                systemPrompt,
                null,
                false,
                tools.toArray(new Object[tools.size()])
        );

        String userPrompt = RolePurposeDiscoveryPromptBuilder.buildUserPrompt(state.parameters(), unknownRoles);
        // One call per node run carries the whole role list, rather than one call per role.
        AIRoleResult enrichedRoles = agent.discoveryRoles(userPrompt);

        GJaxbGenericModel partial = RoleModelMapper.toModel(
                enrichedRoles,
                state.context(),
                state.externalResources(),
                factory.getChatbot()
        );
        // Tags the partial model with this node's agent id from the base class, so its nodes can
        // be traced back to this agent.
        partial.setInstanceId(getAgentId());

        // Built after discoveryRoles returns, so the metadata already holds whatever the agent run
        // recorded.
        GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode agentStat =
                createAgentStatNode(metadata, systemPrompt, userPrompt);

        long nodeEndTimeMs = System.currentTimeMillis();
        Map<String, Object> out = new HashMap<>();
        // A single model is put here, but SensorAgentNode reads this key back as a List of models,
        // so the state holds these values as list entries.
        out.put("partialModels", partial);
        // Returns the same externalResources object that was handed to RoleModelMapper.
        out.put("externalResources", state.externalResources());
        out.put("statsAgentNode", agentStat);
        // The summary is computed over the collab Role concept, matching the concept recorded in
        // the stat node.
        out.put("lastNodeSummary", "Unknown roles enriched via web research: " + ProgressSummaryHelper.buildConceptSummary(partial, GenericModelHelper.collab("Role")));
        out.put("lastNodeStartTimeMs", nodeStartTimeMs);
        out.put("lastNodeEndTimeMs", nodeEndTimeMs);
        return out;
    }


    /**
     * Builds the statistics entry for this run, combining metadata captured during the agent call
     * with the exact prompts sent, and tags it with the collab Role concept.
     */
    protected GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode createAgentStatNode(
            GJaxbMetadataOutputExtractor metadata,
            String systemPrompt,
            String userPrompt
    ) {
        GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode graphAgentNode = new GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode();
        graphAgentNode.setAgentName(getAgentName());
        graphAgentNode.setAgentTypeConcept(GenericModelHelper.collab("Role"));
        graphAgentNode.setProviderName(metadata.getProviderName());
        graphAgentNode.setModelName(metadata.getModelName());
        graphAgentNode.setStartTimeMillis(metadata.getStartTimeMillis());
        graphAgentNode.setEndTimeMillis(metadata.getEndTimeMillis());

        graphAgentNode.setAgentSystemPromptUsed(systemPrompt);
        graphAgentNode.setAgentUserPromptUsed(userPrompt);
        return graphAgentNode;
    }
}
