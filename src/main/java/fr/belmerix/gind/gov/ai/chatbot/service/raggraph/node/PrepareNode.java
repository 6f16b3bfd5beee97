/*
 * Prepares the RAG extraction run by switching the request context to strict retrieval-augmented
 * mode. It builds copies of the concepts to detect that leave out meta properties named "infer by"
 * or "labels". The context, the sanitized concepts and, when present, the previous context's
 * generic model are returned as state updates with a summary and timing.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.node;

import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.state.ModelState;
import fr.belmerix.gind.gov.ai.chatbot.service.util.ProgressSummaryHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbFindContextAndPartnersInRAG;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bsc.langgraph4j.action.NodeAction;

public class PrepareNode extends AgentNode implements NodeAction<ModelState> {
    @Override
    public String getAgentName() {
        return "Prepare";
    }

    @Override
    public String getAgentDescription() {
        return "Preparation node. Prepares the context and concepts for RAG-based extraction, enabling strict RAG and sanitizing concepts to remove any inference hints.";
    }

    @Override
    public Map<String, Object> apply(ModelState state) {
        final long nodeStartTimeMs = System.currentTimeMillis();
        GJaxbFindContextAndPartnersInRAG parameters = state.parameters();
        // The context object in the parameters is changed in place and also returned under the
        // context key.
        parameters.getContext().setUseRAG(true);
        parameters.getContext().setStrictRAG(true);
        // Names are lowercased before the check, so "Infer By" or "LABELS" are dropped too; a meta
        // property with a null name is kept.
        List<String> excludes = Arrays.asList("infer by", "labels");
        List<GJaxbEffectiveConceptType> sanitized = new ArrayList<>();
        for (GJaxbEffectiveConceptType concept : parameters.getConceptsToDetect()) {
            // New concept objects are built so the concepts in the parameters keep all their meta
            // properties; only type, description and the kept meta properties are carried over.
            GJaxbEffectiveConceptType c = new GJaxbEffectiveConceptType();
            c.setType(concept.getType());
            c.setDescription(concept.getDescription());
            for (GJaxbMetaProperty mp : concept.getMetaProperty()) {
                if (mp.getName() != null && excludes.contains(mp.getName().toLowerCase()))
                    continue;
                GJaxbMetaProperty copy = new GJaxbMetaProperty();
                copy.setName(mp.getName());
                copy.setType(mp.getType());
                copy.setDefaultValue(mp.getDefaultValue());
                copy.setValues(mp.getValues());
                copy.setObjectModel(mp.getObjectModel());
                c.getMetaProperty().add(copy);
            }
            sanitized.add(c);
        }
        final long nodeEndTimeMs = System.currentTimeMillis();
        Map<String, Object> out = new HashMap<>();
        out.put("context", parameters.getContext());
        out.put("conceptsToDetect", sanitized);
        // Without a previous context holding a generic model, the partialModels key is left out of
        // the update.
        if (parameters.getPreviousContext() != null && parameters.getPreviousContext().getGenericModel() != null) {
            out.put("partialModels", parameters.getPreviousContext().getGenericModel());
        }
        out.put("lastNodeSummary", ProgressSummaryHelper.prepare());
        out.put("prepareSummary", ProgressSummaryHelper.prepare());
        out.put("lastNodeStartTimeMs", nodeStartTimeMs);
        out.put("lastNodeEndTimeMs", nodeEndTimeMs);
        return out;
    }
}
