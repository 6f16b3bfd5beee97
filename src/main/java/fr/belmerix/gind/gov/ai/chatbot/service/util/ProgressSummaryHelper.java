/*
 * Builds the short progress messages reported after processing steps. Aggregation and
 * post-processing report node and edge counts. The model controller step reports an indented JSON
 * dump of its result. Preparation reports a fixed text, and custom steps pass a caller-supplied
 * message through. The concept summary combines a count of every node whose type local part ends
 * with the concept's local part with up to three sample names from those nodes.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.management.AIModelControllerResult;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public final class ProgressSummaryHelper {

    private ProgressSummaryHelper() {
        // Utility class
    }

    /**
     * A null model gives the bare completion text, with no counts.
     */
    public static String aggregator(GJaxbGenericModel model) {
        if (model == null) {
            return "Aggregation completed";
        }
        return ("Aggregation completed - " + model.getNode().size() + " nodes, "
                + model.getEdge().size() + " edges");
    }

    public static String postImprover(GJaxbGenericModel model) {
        if (model == null) {
            return "Post-processing completed";
        }
        return ("Model improved - " + model.getNode().size() + " nodes, "
                + model.getEdge().size() + " edges");
    }

    public static String modelController(AIModelControllerResult result) throws JsonProcessingException {
        // A new mapper is built on each call, with indented output so the result spans several
        // lines. A serialization failure propagates as JsonProcessingException.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return "Model controller completed:\n%s\n\n".formatted(objectMapper.writeValueAsString(result));
    }

    public static String prepare() {
        return "Preparation completed";
    }

    public static String custom(String message) {
        return message;
    }

    /**
     * Example: concept local part Task, five matching nodes, three of them named A, B and C, gives
     * "5 tasks found: A, B, C, ...". A single match omits the plural s.
     */
    public static String buildConceptSummary(GJaxbGenericModel model, QName concept) {
        // The label is read before the null checks, so concept must not be null.
        String label = concept.getLocalPart().toLowerCase();
        if (model == null || model.getNode() == null) {
            return "No " + label + " found";
        }
        List<String> names = extractNames(model, concept, 3);
        int count = countNodes(model, concept);
        if (count == 0) {
            return "No " + label + " found";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(count).append(" ").append(label);
        if (count > 1) {
            sb.append("s");
        }
        sb.append(" found");
        if (!names.isEmpty()) {
            sb.append(": ").append(String.join(", ", names));
            // The ellipsis also covers unnamed matches. For example, a count of 2 with only one
            // named node still ends with ", ...".
            if (count > names.size()) {
                sb.append(", ...");
            }
        }
        return sb.toString();
    }

    /**
     * Only the suffix of the local part is compared and namespaces are ignored. Any type whose
     * name ends with the concept name therefore matches.
     */
    private static boolean matchesConcept(GJaxbNode node, QName concept) {
        return node != null && node.getType() != null && node.getType().getLocalPart() != null
                && node.getType().getLocalPart().endsWith(concept.getLocalPart());
    }

    // Counts every node of the concept, not only the named ones listed in the summary
    private static int countNodes(GJaxbGenericModel model, QName concept) {
        int count = 0;
        for (GJaxbNode node : model.getNode()) {
            if (matchesConcept(node, concept)) {
                count++;
            }
        }
        return count;
    }

    private static List<String> extractNames(GJaxbGenericModel model, QName concept, int max) {
        List<String> names = new ArrayList<>();
        for (GJaxbNode node : model.getNode()) {
            // This is the same suffix test as matchesConcept, written inline.
            if (node == null || node.getType() == null || node.getType().getLocalPart() == null
                    || !node.getType().getLocalPart().endsWith(concept.getLocalPart())) {
                continue;
            }
            String name = GenericModelHelper.getName(node);
            if (name != null && !name.isBlank()) {
                names.add(name);
            }
            // Blank or null names are skipped and don't count toward max.
            if (names.size() >= max) {
                break;
            }
        }
        return names;
    }
}
