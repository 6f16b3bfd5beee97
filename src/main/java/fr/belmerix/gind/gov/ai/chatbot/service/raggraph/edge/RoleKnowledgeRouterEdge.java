/*
 * Chooses the next graph node from the ContextPartnersState: apply returns trueTarget when the
 * "unknownRoles" list holds at least one entry and falseTarget when it is empty, with both targets
 * fixed at construction.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.edge;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.context.ContextPartnersState;

import org.bsc.langgraph4j.action.EdgeAction;

public class RoleKnowledgeRouterEdge implements EdgeAction<ContextPartnersState> {

	private final String trueTarget;
	private final String falseTarget;

	public RoleKnowledgeRouterEdge(String trueTarget, String falseTarget) {
		this.trueTarget = trueTarget;
		this.falseTarget = falseTarget;
	}

	@Override
	public String apply(ContextPartnersState state) {
		boolean hasUnknownRoles = !state.list("unknownRoles").isEmpty();
		return hasUnknownRoles ? trueTarget : falseTarget;
	}
}
