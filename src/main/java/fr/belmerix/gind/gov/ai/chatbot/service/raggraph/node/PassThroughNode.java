/*
 * Implements a graph step that performs no work and returns no updates, so the state reaches the
 * next node unchanged.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;

import java.util.Map;

import org.bsc.langgraph4j.action.NodeAction;

public class PassThroughNode<T extends ModelState> extends AgentNode implements NodeAction<T> {



	public PassThroughNode() {
	}

	@Override
	public String getAgentName() {
		return "PassThrough";
	}

	@Override public String getAgentDescription() { return "This is a pass-through node, it has no agent and does not perform any action. It is used to pass the state to the next node without modification."; }


	@Override
	public Map<String, Object> apply(T state) {

		// An empty map means no state keys are updated.
		return Map.of();
	}
}
