// Stand-in for the platform's governance service client. Instead of calling the service, the client answers
// from nodes held in memory for its address: NODES maps a service address to the nodes of its knowledge graph
// (tests put them there; nothing else does). It answers the one query form GovChatbot sends,
// "match (p:`<type>`) return p;", with the held nodes of that type (the type written as QName.toString(),
// "{namespace}localPart"), whatever the knowledge space; any other query is refused.
package fr.belmerix.gind.gov.core.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class CoreGovClient {

    public static final Map<String, List<GJaxbNode>> NODES = new ConcurrentHashMap<>();

    private static final Pattern MATCH_TYPE = Pattern.compile("match \\(p:`([^`]+)`\\) return p;");

    public static CoreGov createClient(String address) {
        List<GJaxbNode> nodes = NODES.computeIfAbsent(address, a -> new CopyOnWriteArrayList<>());
        return parameters -> {
            Matcher matcher = MATCH_TYPE.matcher(parameters.getQuery().trim());
            if (!matcher.matches()) {
                throw new UnsupportedOperationException("Query not supported by the governance stand-in: " + parameters.getQuery());
            }
            GJaxbQueryResponse response = new GJaxbQueryResponse();
            response.setSingle(new GJaxbQueryResponse.Single());
            response.getSingle().setGenericModel(new GJaxbGenericModel());
            for (GJaxbNode node : nodes) {
                if (node.getType() != null && node.getType().toString().equals(matcher.group(1))) {
                    response.getSingle().getGenericModel().getNode().add(node);
                }
            }
            return response;
        };
    }
}
