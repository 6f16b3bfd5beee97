/*
 * Final graph step that merges every partial model and every per-agent statistic held in the state
 * into one model and one statistics record.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.agent.RagAgentFactory;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbMetadataOutputExtractor;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.HashMap;
import java.util.Map;

import org.bsc.langgraph4j.action.NodeAction;

public class AggregatorNode extends AgentNode implements NodeAction<ModelState> {
    private final RagAgentFactory factory;

    public AggregatorNode(RagAgentFactory factory) {
        this.factory = factory;
    }

    @Override
    public String getAgentName(){
        return "Aggregator";
    }

    @Override
    public String getAgentDescription(){
        return "Aggregate all partial models";
    }

    @Override
    public Map<String, Object> apply(ModelState state) throws Exception {
        long nodeStartTimeMs = System.currentTimeMillis();
        GJaxbGenericModel finalModel = new GJaxbGenericModel();
        GJaxbMetadataOutputExtractor.GraphStatAgents graphStatAgents = new GJaxbMetadataOutputExtractor.GraphStatAgents();

        // partialModels holds the models returned by the concept nodes; null entries are skipped
        // and the rest are cast to GJaxbGenericModel.
        for (Object partial : state.list("partialModels")) {
            if(partial == null)
                continue;
            finalModel.getNode().addAll(((GJaxbGenericModel)partial).getNode());
            finalModel.getEdge().addAll(((GJaxbGenericModel)partial).getEdge());
        }
        // Duplicates are removed only after merging, since the same node or edge can come from
        // several partial models.
        GenericModelHelper.deleteDuplicateNodes(finalModel.getNode());
        GenericModelHelper.deleteDuplicateEdges(finalModel.getEdge());

        // Each non-null entry is cast to a GraphStatAgentNode, so anything else stored under
        // statsAgentNode fails here with a ClassCastException.
        for (Object statsAgentNode : state.list("statsAgentNode")) {
            if(statsAgentNode == null)
                continue;
            graphStatAgents.getGraphStatAgentNode().add((GJaxbMetadataOutputExtractor.GraphStatAgents.GraphStatAgentNode) statsAgentNode);
        }

        long nodeEndTimeMs = System.currentTimeMillis();
        Map<String, Object> out = new HashMap<>();
        out.put("finalModel", finalModel);
        out.put("finalGraphStat", graphStatAgents);
        // The same summary fills both lastNodeSummary and aggregatorSummary; the second follows
        // the per-node "<name>Summary" key pattern.
        out.put("lastNodeSummary", ProgressSummaryHelper.aggregator(finalModel));
        out.put("aggregatorSummary", ProgressSummaryHelper.aggregator(finalModel));
        // The start time is taken before the merge and the end time after it, so the pair spans
        // this node's whole work.
        out.put("lastNodeStartTimeMs", nodeStartTimeMs);
        out.put("lastNodeEndTimeMs", nodeEndTimeMs);

        return out;
    }

}
