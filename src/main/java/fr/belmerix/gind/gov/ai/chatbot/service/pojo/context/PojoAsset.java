/*
 * Holds an asset as a plain object with JSON names and Description annotations, and turns it into
 * a generic model with one node. convertToModel creates a node of the concept named after the
 * asset type, sets its id, name and description, and adds it to a new, otherwise empty model.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

public class PojoAsset {

    /**
     * toString returns the concept name passed to GenericModelHelper.collab; each constant's text
     * equals its name.
     */
    public enum AssetType {
        Good("Good"),
        Person("Person"),
        Group("Group");

        private final String text;

        AssetType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static class AIAsset extends AIPojo {
        /**
         * The JsonProperty names fix the JSON keys to the field names, and the Description texts
         * describe each field to langchain4j.
         */
        @JsonProperty("assetName")
        @Description("the name of the asset")
        public String assetName;

        @JsonProperty("assetId")
        @Description("the identifier (uuid v4) of the asset")
        public String assetId;

        @JsonProperty("assetType")
        @Description("the type of the asset")
        public AssetType assetType;

        @JsonProperty("assetDescription")
        @Description("the description of the asset")
        public String assetDescription;

        /**
         * The context and aiChatbot parameters are not used by the body. assetType must be
         * non-null, or toString throws a NullPointerException.
         */
        public GJaxbGenericModel convertToModel(GJaxbContext context, AIChatbotImpl aiChatbot) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();

            GJaxbNode asset = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab(assetType.toString()));
            asset.setId(assetId);
            asset.setBrokenEdges(new GJaxbNode.BrokenEdges());

            // The name and description are stored as node properties found by name; a null field
            // is passed on as a null value.
            GenericModelHelper.findProperty("name", asset.getProperty(), true).setValue(assetName);
            GenericModelHelper.findProperty("description", asset.getProperty(), true).setValue(assetDescription);

            model.getNode().add(asset);

            return model;
        }
    }
}
