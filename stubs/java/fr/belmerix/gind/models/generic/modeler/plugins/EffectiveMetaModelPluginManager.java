/*
 * Stand-in for the platform's meta-model registry: the concepts of nodes and edges GovChatbot
 * uses, read from the data file metamodel/concepts.xml (stubs/resources), and new elements made
 * from them.
 */
package fr.belmerix.gind.models.generic.modeler.plugins;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

public class EffectiveMetaModelPluginManager {

    private static final String CONCEPTS_FILE = "/metamodel/concepts.xml";

    private static EffectiveMetaModelPluginManager instance;

    private final Map<QName, GJaxbEffectiveConceptType> concepts = new HashMap<>();

    private EffectiveMetaModelPluginManager() {
        InputStream in = EffectiveMetaModelPluginManager.class.getResourceAsStream(CONCEPTS_FILE);
        if (in == null) {
            throw new IllegalStateException(CONCEPTS_FILE + " is not on the class path");
        }
        try (in) {
            GJaxbMetaModel metaModel = (GJaxbMetaModel) JAXBContext.newInstance(GJaxbMetaModel.class).createUnmarshaller().unmarshal(in);
            for (GJaxbEffectiveConceptType concept : metaModel.getConcept()) {
                concepts.put(concept.getType(), concept);
            }
        } catch (IOException | JAXBException e) {
            throw new IllegalStateException("Cannot read " + CONCEPTS_FILE, e);
        }
    }

    public static synchronized EffectiveMetaModelPluginManager getInstance() {
        if (instance == null) {
            instance = new EffectiveMetaModelPluginManager();
        }
        return instance;
    }

    /**
     * The registered concept of that type, or null.
     */
    public GJaxbEffectiveConceptType getConceptByType(QName type) {
        return concepts.get(type);
    }

    /**
     * A new node of that concept: a fresh id, the type, the ACTIVE status and a copy of the
     * concept's properties.
     */
    public GJaxbNode createNodeConcept(QName type) {
        GJaxbEffectiveConceptType concept = findConcept(type, false);
        GJaxbNode node = new GJaxbNode();
        node.setId("node_" + UUID.randomUUID());
        node.setType(type);
        node.getStatus().add(GJaxbStatusType.ACTIVE);
        copyProperties(concept, node.getProperty());
        return node;
    }

    /**
     * A new edge of that concept, with no ends yet: a fresh id, the type and a copy of the
     * concept's properties.
     */
    public GJaxbEdge createEdgeConcept(QName type) {
        GJaxbEffectiveConceptType concept = findConcept(type, true);
        GJaxbEdge edge = new GJaxbEdge();
        edge.setId("edge_" + UUID.randomUUID());
        edge.setType(type);
        copyProperties(concept, edge.getProperty());
        return edge;
    }

    private GJaxbEffectiveConceptType findConcept(QName type, boolean edge) {
        GJaxbEffectiveConceptType concept = concepts.get(type);
        if (concept == null || (concept.isSetEdge() && concept.isEdge()) != edge) {
            throw new IllegalArgumentException("No " + (edge ? "edge" : "node") + " concept " + type);
        }
        return concept;
    }

    private static void copyProperties(GJaxbEffectiveConceptType concept, List<GJaxbProperty> properties) {
        for (GJaxbProperty property : concept.getProperty()) {
            properties.add(GenericModelHelper.createProperty(property.getName(), property.getValue()));
        }
    }
}
