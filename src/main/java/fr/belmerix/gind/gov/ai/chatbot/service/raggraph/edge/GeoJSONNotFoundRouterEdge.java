/*
 * Routes a langgraph4j conditional edge on the shared ContextPartnersState: apply returns the node
 * name given as trueTarget when the list stored under "geoJSONNotFound" has any entry, and
 * falseTarget when that list is empty.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.edge;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.context.ContextPartnersState;

import org.bsc.langgraph4j.action.EdgeAction;

public class GeoJSONNotFoundRouterEdge implements EdgeAction<ContextPartnersState> {

	private final String trueTarget;
	private final String falseTarget;

	public GeoJSONNotFoundRouterEdge(String trueTarget, String falseTarget) {
		this.trueTarget = trueTarget;
		this.falseTarget = falseTarget;
	}

	@Override
	public String apply(ContextPartnersState state) {
		boolean hasGeoJSONNotFound = !state.list("geoJSONNotFound").isEmpty();
		return hasGeoJSONNotFound ? trueTarget : falseTarget;
	}
}
