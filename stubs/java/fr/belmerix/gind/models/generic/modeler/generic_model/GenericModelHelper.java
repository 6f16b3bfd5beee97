/*
 * Stand-in for the platform's generic-model helper: concept names, properties, lookups and merges
 * on generic models (nodes and edges), as GovChatbot calls them.
 */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.rio.PluginCollaborativeModel;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;

public class GenericModelHelper {

    private static final String CORE_NAMESPACE = "http://www.gind.belmerix.fr/rio/core_model";

    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    public static QName collab(String name) {
        return new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, name);
    }

    public static QName core(String name) {
        return new QName(CORE_NAMESPACE, name);
    }

    /**
     * The first property of that name, or null.
     */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
        for (GJaxbProperty property : properties) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    /**
     * As findProperty(name, properties), but when create is true a missing property is added to
     * the list (with no value) and returned.
     */
    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean create) {
        GJaxbProperty property = findProperty(name, properties);
        if (property == null && create) {
            property = createProperty(name, null);
            properties.add(property);
        }
        return property;
    }

    public static GJaxbProperty createProperty(String name, String value) {
        GJaxbProperty property = new GJaxbProperty();
        property.setName(name);
        property.setValue(value);
        return property;
    }

    /**
     * The value of the node's "name" property; null when the node or the property is missing.
     */
    public static String getName(GJaxbNode node) {
        if (node == null) {
            return null;
        }
        GJaxbProperty name = findProperty("name", node.getProperty());
        return name == null ? null : name.getValue();
    }

    /**
     * Appends the other model's nodes and edges to the model (duplicates included) and returns
     * the model.
     */
    public static GJaxbGenericModel pushInModel(GJaxbGenericModel model, GJaxbGenericModel other) {
        model.getNode().addAll(other.getNode());
        model.getEdge().addAll(other.getEdge());
        return model;
    }

    /**
     * Removes, in place, every node whose id an earlier node already has.
     */
    public static void deleteDuplicateNodes(List<GJaxbNode> nodes) {
        deleteDuplicates(nodes, GJaxbNode::getId);
    }

    /**
     * Removes, in place, every edge whose id an earlier edge already has.
     */
    public static void deleteDuplicateEdges(List<GJaxbEdge> edges) {
        deleteDuplicates(edges, GJaxbEdge::getId);
    }

    private static <T> void deleteDuplicates(List<T> elements, Function<T, String> idOf) {
        Set<String> ids = new HashSet<>();
        elements.removeIf(element -> idOf.apply(element) != null && !ids.add(idOf.apply(element)));
    }

    public static GJaxbNode findNodeById(String id, List<GJaxbNode> nodes) {
        for (GJaxbNode node : nodes) {
            if (node.getId() != null && node.getId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    public static List<GJaxbNode> findNodesByType(QName type, List<GJaxbNode> nodes) {
        List<GJaxbNode> found = new ArrayList<>();
        for (GJaxbNode node : nodes) {
            if (type.equals(node.getType())) {
                found.add(node);
            }
        }
        return found;
    }

    /**
     * True when the list holds a node with the same id.
     */
    public static boolean contains(GJaxbNode node, List<GJaxbNode> nodes) {
        return findNodeById(node.getId(), nodes) != null;
    }

    /**
     * A new edge of that concept from source to target, in the given relation mode.
     */
    public static GJaxbEdge createEdgeBetweenNodes(GJaxbNode source, GJaxbNode target, QName type, GJaxbRelationModeType mode) {
        GJaxbEdge edge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(type);
        edge.setSource(source);
        edge.setTarget(target);
        edge.setRelationMode(mode);
        return edge;
    }

    /**
     * The node's first geolocation view holding a point. When there is none and create is true,
     * a view with a point (0, 0) is added to the node (and its geolocation made if missing) and
     * returned; otherwise null.
     */
    public static GJaxbNode.Geolocation.ItemView getItemViewPoint(GJaxbNode node, boolean create) {
        if (node.getGeolocation() != null) {
            for (GJaxbNode.Geolocation.ItemView iv : node.getGeolocation().getItemView()) {
                if (iv.getPoint() != null) {
                    return iv;
                }
            }
        }
        if (!create) {
            return null;
        }
        if (node.getGeolocation() == null) {
            node.setGeolocation(new GJaxbNode.Geolocation());
        }
        GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
        iv.setViewId("view_" + UUID.randomUUID());
        iv.setPoint(new GJaxbPointType());
        node.getGeolocation().getItemView().add(iv);
        return iv;
    }

    /**
     * A deep copy of a JAXB object (through JAXB itself); null gives null.
     */
    public static <T> T clone(Object object, Class<T> type) throws JAXBException {
        if (object == null) {
            return null;
        }
        JAXBContext context = CONTEXTS.computeIfAbsent(type, c -> {
            try {
                return JAXBContext.newInstance(c);
            } catch (JAXBException e) {
                throw new IllegalStateException(e);
            }
        });
        DOMResult copy = new DOMResult();
        context.createMarshaller().marshal(new JAXBElement<>(new QName("clone"), type, type.cast(object)), copy);
        return context.createUnmarshaller().unmarshal(copy.getNode(), type).getValue();
    }

    /**
     * A JSON array with one object per row, mapping each property's name to its value.
     */
    public static JSONArray convertTableToJSONArray(List<List<GJaxbProperty>> table) {
        JSONArray array = new JSONArray();
        for (List<GJaxbProperty> row : table) {
            JSONObject object = new JSONObject();
            for (GJaxbProperty property : row) {
                object.put(property.getName(), property.getValue() == null ? JSONObject.NULL : property.getValue());
            }
            array.put(object);
        }
        return array;
    }
}
