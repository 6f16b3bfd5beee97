/*
 * All concept lookups build a QName in the COLLAB namespace, so nodes and edges typed in any other
 * namespace are never matched. Node builders give each node exactly one "name" property; territory
 * adds a single item view whose area holds the given corners, each stored as {latitude,
 * longitude}. inside rebuilds that polygon with JTS, which orders axes as x = longitude and y =
 * latitude, so a point returned with its axes swapped falls outside VALLEY_CORNERS. outgoingEdges
 * matches a source by object identity, not by id.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.modeler.genericmodel.GJaxbArea;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONObject;

/**
 * What the test classes share: building the nodes of a request, reading the generic model of a
 * response, and the places of the stand-ins' gazetteer.
 */
final class Models {

    /**
     * Namespace of every node and edge type that the helpers below build or match.
     */
    static final String COLLAB = "http://www.gind.belmerix.fr/rio/collaborative_model";
    // A triangle of latitudes 45..46 and longitudes 4..6, so a point with swapped axes falls outside.
    static final double[][] VALLEY_CORNERS = {{45.0, 4.0}, {46.0, 4.0}, {45.0, 6.0}};

    /**
     * Only static helpers; never instantiated.
     */
    private Models() {
    }

    static GJaxbNode node(String concept, String name) {
        // A random UUID gives each built node its own id, so several nodes of one request do not
        // clash.
        return node("node_" + UUID.randomUUID(), concept, name);
    }

    static GJaxbNode node(String id, String concept, String name) {
        GJaxbNode node = new GJaxbNode();
        // Callers that pass an id, such as those building Role nodes, can refer to that id later
        // in the response.
        node.setId(id);
        node.setType(new QName(COLLAB, concept));
        GJaxbProperty property = new GJaxbProperty();
        property.setName("name");
        property.setValue(name);
        node.getProperty().add(property);
        return node;
    }

    // A territory named Valley whose area has those corners, each {latitude, longitude}.
    static GJaxbNode territory(double[][] corners) {
        // The name is always "Valley"; only the corners vary.
        GJaxbNode territory = node("Territory", "Valley");
        territory.setGeolocation(new GJaxbNode.Geolocation());
        GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
        iv.setArea(new GJaxbArea());
        // One point per corner in the given order, with no closing point added; the polygon is
        // closed only in inside.
        for (double[] corner : corners) {
            GJaxbPointType point = new GJaxbPointType();
            point.setLatitude(corner[0]);
            point.setLongitude(corner[1]);
            iv.getArea().getPoint().add(point);
        }
        territory.getGeolocation().getItemView().add(iv);
        return territory;
    }

    // Whether the point lies inside the polygon of those corners, each {latitude, longitude}.
    static boolean inside(double[][] corners, GJaxbPointType point) {
        GeometryFactory factory = new GeometryFactory();
        // One extra slot closes the ring, which createLinearRing requires: 3 corners give c0, c1,
        // c2, c0 through i % length.
        Coordinate[] ring = new Coordinate[corners.length + 1];
        for (int i = 0; i < ring.length; i++) {
            // JTS takes x then y, so the longitude (corner[1]) goes first.
            ring[i] = new Coordinate(corners[i % corners.length][1], corners[i % corners.length][0]);
        }
        Polygon polygon = factory.createPolygon(factory.createLinearRing(ring), null);
        // JTS contains is false for a point lying exactly on the boundary, so an edge point fails
        // the check.
        return polygon.contains(factory.createPoint(new Coordinate(point.getLongitude(), point.getLatitude())));
    }

    static String property(GJaxbNode node, String name) {
        // Returns the first property with that name, so a duplicate name yields the earlier value;
        // null when none matches.
        for (GJaxbProperty property : node.getProperty()) {
            if (name.equals(property.getName())) {
                return property.getValue();
            }
        }
        return null;
    }

    // The points of the area of the node's first item view.
    static List<GJaxbPointType> area(GJaxbNode node) {
        // Assumes the node has a geolocation with at least one item view holding an area, and
        // fails otherwise.
        return node.getGeolocation().getItemView().get(0).getArea().getPoint();
    }

    static GJaxbNode byId(GJaxbGenericModel model, String id) {
        // An AssertionError naming the missing id fails the test, instead of returning null.
        return model.getNode().stream().filter(n -> id.equals(n.getId())).findFirst().orElseThrow(() -> new AssertionError("no node " + id));
    }

    static List<GJaxbNode> nodes(GJaxbGenericModel model, String concept) {
        // Keeps the model's node order, which the index-based checks of the tests rely on.
        return model.getNode().stream().filter(n -> new QName(COLLAB, concept).equals(n.getType())).collect(Collectors.toList());
    }

    static List<GJaxbEdge> outgoingEdges(GJaxbGenericModel model, GJaxbNode source, String concept) {
        // The == test needs the very source object held in the model; a copy with the same id
        // would not match.
        return edges(model, concept).stream().filter(e -> e.getSource() == source).collect(Collectors.toList());
    }

    static List<GJaxbNode> outgoing(GJaxbGenericModel model, GJaxbNode source, String concept) {
        // Targets come in edge order and repeat if several edges point at the same node.
        return outgoingEdges(model, source, concept).stream().map(GJaxbEdge::getTarget).collect(Collectors.toList());
    }

    // The edges of that concept, each checked to have a source and a target.
    static List<GJaxbEdge> edges(GJaxbGenericModel model, String concept) {
        List<GJaxbEdge> edges = model.getEdge().stream().filter(e -> new QName(COLLAB, concept).equals(e.getType())).collect(Collectors.toList());
        // The edge id is the failure message, so a broken edge can be found.
        edges.forEach(e -> assertNotNull(e.getSource(), e.getId()));
        edges.forEach(e -> assertNotNull(e.getTarget(), e.getId()));
        return edges;
    }

    // The place of that id in the stand-ins' gazetteer.
    static JSONObject place(String placeId) throws Exception {
        // Reads and parses the whole gazetteer on every call; nothing is cached.
        try (InputStream in = Models.class.getClassLoader().getResourceAsStream("standin/gazetteer.json")) {
            for (Object place : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places")) {
                if (placeId.equals(((JSONObject) place).getString("place_id"))) {
                    return (JSONObject) place;
                }
            }
        }
        // Reached only when no place in the array has that place_id.
        throw new IllegalArgumentException(placeId);
    }
}
