/*
 * Structural graph node with no agent. apply returns an empty update, so the state passes through
 * unchanged while the graph's edges split the flow into branches.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;

import java.util.Map;

import org.bsc.langgraph4j.action.NodeAction;

public class ForkNode extends AgentNode implements NodeAction<ModelState> {

    public ForkNode() {
    }

    @Override
    public String getAgentName(){
        return "Fork";
    }

    @Override
    public String getAgentDescription(){
        return "This is a fork node, it has no agent and does not perform any action. It is used to split the graph into multiple branches.";
    }

    @Override
    public Map<String, Object> apply(ModelState state) {
        return Map.of();
    }

}
