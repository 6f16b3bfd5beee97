/*
 * Runs a role-purpose discovery agent on the nodes listed under the state's "geoJSONNotFound" key
 * and maps its answer into a partial Role model. When that list is null or empty, apply returns
 * early with only a summary and timestamps. Otherwise it builds an agent from a fixed system
 * prompt, adding a web search tool when the parameters allow it. It then sends a prompt built from
 * the state parameters and those nodes, and maps the result. Unlike the concept extractor nodes,
 * it records no agent stats and writes no concept-specific summary key.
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
 * Enriches the entries listed under "geoJSONNotFound" with the role purpose
 * discovery agent, optionally allowing one web search.
 */
public class GeoJSONDiscoveryNode extends AgentNode implements NodeAction<ModelState> {

    /**
     * Provides the agent, the chatbot used by the mapper, and the chatbot context given to the web
     * search tool.
     */
    private final RagAgentFactory factory;

    public GeoJSONDiscoveryNode(RagAgentFactory factory) {
        this.factory = factory;
    }

    @Override
    public String getAgentName() {
        return "RolePurposeDiscovery";
    }

    @Override
    public String getAgentDescription() {
        // Only this description is returned here; the system prompt actually sent to the agent is
        // the text literal built in apply.
        return "Enrich roles that are missing or incomplete in the knowledge base by using web research. Use RAG, call only once web search tool if needed, return JSON only.";
    }

    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        long nodeStartTimeMs = System.currentTimeMillis();
        try {

            // Read directly from the state data and cast. A null value only disables the web tool;
            // the user prompt uses state.parameters() instead.
            GJaxbFindContextAndPartnersInRAG parameters = (GJaxbFindContextAndPartnersInRAG) state.data().get("parameters");

            List<GJaxbNode> geojsonNotFound = state.list("geoJSONNotFound");

            // Missing or empty input skips the agent call entirely. The immutable map then carries
            // no "partialModels" or "externalResources" key, so this node contributes no model.
            if (geojsonNotFound == null || geojsonNotFound.isEmpty()) {
                long nodeEndTimeMs = System.currentTimeMillis();
                return Map.of("lastNodeSummary", "No unknown role to enrich",
                        "lastNodeStartTimeMs", nodeStartTimeMs,
                        "lastNodeEndTimeMs", nodeEndTimeMs);
            }

            GJaxbMetadataOutputExtractor metadata = new GJaxbMetadataOutputExtractor();


            // The one-search limit and the no-repeat rule exist only as instructions in this text;
            // the code adds the search tool at most once but does not count its calls.
            String system = """
                    You are the Role purpose discovery agent.

                    Goal:
                    Enrich roles that are missing or incomplete in the knowledge base.

                    Tool usage policy:
                    - Use the WebPrecisionSearchTool only when the RAG context is insufficient.
                    - Never call the web search tool more than 1 times for the whole request.
                    - Never repeat the same search query.
                    - The functions contained in the "functionsOfRole" array do not have an "imageId" property in the JSON object.
                    - Prefer one precise query per unresolved role.
                    - If the tool returns partial or weak information, do not keep searching indefinitely.

                    Output policy:
                    - Return structured JSON only.
                    - Keep the role name stable.
                    - If information is incomplete, return the best possible partial result instead of searching again.
                    - Finalize the JSON as soon as each role has a purpose, a short description and a concrete list of functions when possible.
                    """;


            List<Object> tools = new ArrayList<>();
            // The tool is added only when parameters are present and the flag is set; otherwise an
            // empty array is passed and the agent is built without tools.
            if (parameters != null && parameters.isUseWebResearchForUnknownRoles()) {
                tools.add(new WebPrecisionSearchTool(factory.getChatbot().getContext()));
            }
            RolePurposeDiscoveryRagAgent agent = factory.buildAgent(
                    RolePurposeDiscoveryRagAgent.class,
                    state.context(),
                    metadata,
                    system,
                    null,
                    false,
                    tools.toArray(new Object[tools.size()])
            );

            // The nodes are passed to the prompt builder as they are listed in the state.
            String request = RolePurposeDiscoveryPromptBuilder.buildUserPrompt(state.parameters(), geojsonNotFound);
            AIRoleResult enriched = agent.discoveryRoles(request);
            // Mapped with the Role mapper and without a ModelsHistory, unlike the Building and
            // Person nodes.
            GJaxbGenericModel partial = RoleModelMapper.toModel(enriched, state.context(), state.externalResources(), factory.getChatbot());
            partial.setInstanceId(getAgentId());
            long nodeEndTimeMs = System.currentTimeMillis();

            Map<String, Object> out = new HashMap<>();
            out.put("partialModels", partial);
            out.put("externalResources", state.externalResources());
            // Counts the Role nodes in the new model. The web-research label is added even when no
            // search tool was given to the agent.
            out.put("lastNodeSummary", "Unknown roles enriched via web research: " + ProgressSummaryHelper.buildConceptSummary(partial, GenericModelHelper.collab("Role")));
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
