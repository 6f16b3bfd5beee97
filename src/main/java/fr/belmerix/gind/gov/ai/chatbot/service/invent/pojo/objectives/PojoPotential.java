/*
 * Asks a language model to imagine dangers or favorable circumstances for assets, then turns its
 * JSON answer into a generic model graph. PotentialExtractor sends the asset array with a fixed
 * system prompt and gets back an AIPotentials object. AIPotentials.convertToModel merges the model
 * built by each AIPotential. AIPotential.convertToModel builds, for each susceptible asset, a
 * Potential node with an icon view and a geolocated circle, then links the asset to it with a
 * Generates edge. The asset nodes come from the caller's potential inputs, matched by id.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.ModelExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotential;
import fr.belmerix.gind.modeler.genericmodel.GJaxbCircle;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.metamodel.GJaxbCircleDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbDimension;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;

import java.util.List;
import java.util.UUID;

public class PojoPotential {

    /**
     * Icon paths picked in convertToModel by potential type; DANGER uses this one and only
     * FAVORABLE_CIRCUMSTANCE switches to the next.
     */
    public static String potDangerUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/potential_danger.png";
    public static String potFavorableCircumstanceUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/potential_favorable_circumstance.png";

    /**
     * The label returned by toString, not the constant name, is what gets written to the node's
     * "type" property, e.g. "Favorable Circumstance".
     */
    public static enum PotentialType {
        DANGER("Danger"),
        FAVORABLE_CIRCUMSTANCE("Favorable Circumstance");
        private final String text;

        private PotentialType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * One potential as the model describes it, shared by all of its susceptible assets: each asset
     * gets its own node carrying the same name, type, description and radius.
     */
    public static class AIPotential extends AIPojo {
        @JsonProperty(value = "potentialName")
        @Description("the name of the potential")
        public String potentialName;

        @JsonProperty(value = "potentialId")
        @Description("the identifier (uuid v4) of the potential")
        public String potentialId;

        @JsonProperty(value = "potentialType")
        @Description("the type of the potential")
        public PotentialType potentialType;

        @JsonProperty(value = "potentialDescription")
        @Description("the description of the potential")
        public String description;

        /**
         * May be null; the circle radius is only set when a value is present.
         */
        @JsonProperty(value = "potentialRadius")
        @Description("the blast radius in meters")
        public Double radius;

        /**
         * Each item's id must equal the id of an asset node in the potential inputs passed to
         * convertToModel.
         */
        @JsonProperty(value = "susceptibleAssets")
        @Description("the assets that are susceptible to this potential")
        public List<AIItem> susceptibleAssets;

        /**
         * An asset id with no matching input ends the call with NoSuchElementException from get().
         * Two assets give two Potential nodes, two asset nodes and two Generates edges in the
         * returned model.
         */
        public GJaxbGenericModel convertToModel(List<GJaxbInventPotential.PotentialInput> potentialInputs, GJaxbContext context, AIChatbotImpl aiChatbot) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();

            // Looked up once; its geolocation circle definition supplies fill opacity, dash array,
            // stroke opacity and stroke width for every circle built below.
            GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Potential"));

            // First pair of random colors; they are drawn again after each circle so that each
            // asset's circle gets its own fill and stroke.
            String fillColor = ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor());
            String strokeColor = ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor());

            for (AIItem aiAsset : susceptibleAssets) {
                // The input's own node object is reused, so the asset added to the model below is
                // that same instance.
                GJaxbNode asset = potentialInputs.stream().filter(pi -> pi.getFromAsset().getNode().getId().equals(aiAsset.id)).findFirst().get().getFromAsset().getNode();

                GJaxbNode potential = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Potential"));
                // Starts the node with an empty broken-edges container.
                potential.setBrokenEdges(new GJaxbNode.BrokenEdges());

                // Set name & description & type
                GenericModelHelper.findProperty("name", potential.getProperty(), true).setValue(potentialName);
                // potentialType must not be null here or at the icon choice below.
                GenericModelHelper.findProperty("type", potential.getProperty(), true).setValue(potentialType.toString());
                GenericModelHelper.findProperty("description", potential.getProperty(), true).setValue(description);

                // Set url
                String potentialUrl = potDangerUrl;
                // Example: FAVORABLE_CIRCUMSTANCE gives the favorable-circumstance icon, DANGER
                // keeps the danger icon.
                if (potentialType.equals(PotentialType.FAVORABLE_CIRCUMSTANCE)) {
                    potentialUrl = potFavorableCircumstanceUrl;
                }

                // Set modeling
                potential.setModeling(new GJaxbNode.Modeling());
                GJaxbNode.Modeling.ItemView iv = new GJaxbNode.Modeling.ItemView(); // create a modeling for each asset
                // A random view id keeps the view of each generated node distinct.
                iv.setViewId("view_" + UUID.randomUUID().toString());
                iv.setPackageName("Objectives");
                iv.setPosition(new GJaxbPosition());
                // The icon is placed at the origin of the "Objectives" package view.
                iv.getPosition().setX(0F);
                iv.getPosition().setY(0F);
                iv.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
                iv.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
                iv.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
                iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().setView(new GJaxbModelingViewDefinition.View());
                iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setDimension(new GJaxbDimension());
                // The icon is drawn as a 48 by 48 square.
                iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setWidth(48F);
                iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setHeight(48F);
                iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(potentialUrl);
                potential.getModeling().getItemView().add(iv);

                potential.setGeolocation(new GJaxbNode.Geolocation());
                GJaxbNode.Geolocation.ItemView ivAct = new GJaxbNode.Geolocation.ItemView(); // create a geolocation for each asset

                // by default, create a circle around the center of the asset
                // set fill & stroke color
                ivAct.setCircle(new GJaxbCircle());
                // The center starts empty and only gets coordinates from the asset's geolocation
                // below.
                ivAct.getCircle().setCenter(new GJaxbPointType());

                ivAct.getCircle().setCircleDefinition(new GJaxbCircleDefinition());
                ivAct.getCircle().getCircleDefinition().setFillColor(fillColor);
                ivAct.getCircle().getCircleDefinition().setFillOpacity(concept.getNodeMetaGeolocation().getCircleDefinition().getFillOpacity());
                ivAct.getCircle().getCircleDefinition().setStrokeColor(strokeColor);
                ivAct.getCircle().getCircleDefinition().setStrokeDashArray(concept.getNodeMetaGeolocation().getCircleDefinition().getStrokeDashArray());
                ivAct.getCircle().getCircleDefinition().setStrokeOpacity(concept.getNodeMetaGeolocation().getCircleDefinition().getStrokeOpacity());
                ivAct.getCircle().getCircleDefinition().setStrokeWidth(concept.getNodeMetaGeolocation().getCircleDefinition().getStrokeWidth());

                // Draw fresh colors for the next asset; the pair used above is already stored in
                // this circle definition.
                fillColor = ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor());
                strokeColor = ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor());

                if (radius != null) {
                    // Example: a radius of 150.0 meters becomes 150.0f; with null the radius is
                    // left unset.
                    ivAct.getCircle().getCircleDefinition().setRadius(radius.floatValue());
                }

                // Only the first geolocation item view of the asset is read. With no geolocation
                // or no item view the circle center keeps no coordinates.
                if (asset.getGeolocation() != null && !asset.getGeolocation().getItemView().isEmpty()) {
                    GJaxbNode.Geolocation.ItemView it = asset.getGeolocation().getItemView().getFirst();
                    // A point geolocation is copied as the circle center unchanged.
                    if (it.isSetPoint()) {
                        ivAct.getCircle().getCenter().setLatitude(it.getPoint().getLatitude());
                        ivAct.getCircle().getCenter().setLongitude(it.getPoint().getLongitude());
                    } else if (it.isSetMultiPolygons()) {
                        // For multipolygons, the first geometry extracted from the asset is cast
                        // to MultiPolygon and its first polygon is used; any other geometry type
                        // fails the cast.
                        Polygon polygon = GeometryHelper.getInstance().getFirstPolygon((MultiPolygon) GeometryHelper.getInstance().extractGeometryFromGJaxbNode(asset).getFirst());
                        // Get the center of this polygon
                        Point center = polygon.getCentroid();
                        // In JTS coordinates y holds latitude and x holds longitude, hence the
                        // swap.
                        ivAct.getCircle().getCenter().setLatitude(center.getCoordinate().y);
                        ivAct.getCircle().getCenter().setLongitude(center.getCoordinate().x);
                    }
                }

                potential.getGeolocation().getItemView().add(ivAct);

                model.getNode().add(potential);
                // The asset is added once per potential built for it, so an asset listed under
                // several potentials is added several times before merging.
                model.getNode().add(asset);

                // Set the generates between the resource and the potential
                GJaxbEdge generates = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Generates"));
                // The edge runs from the asset to the potential it generates.
                generates.setSource(asset);
                generates.setTarget(potential);
                model.getEdge().add(generates);

            }
            return model;
        }

        @Override
        public String getId() {
            // Both getId and getName return an empty string for this wrapper.
            return "";
        }

        @Override
        public String getName() {
            return "";
        }
    }

    /**
     * Top-level answer object; its single "potentials" key matches the root key in the system
     * prompt.
     */
    public static class AIPotentials extends AIPojo {
        @JsonProperty(value = "potentials")
        @Description("the list of potentials")
        public List<AIPotential> potentials;
        public GJaxbGenericModel convertToModel(List<GJaxbInventPotential.PotentialInput> potentialInputs, GJaxbContext context, AIChatbotImpl aiChatbot) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();
            // An empty list returns an empty model; a null list throws when the loop starts.
            for (AIPotential aiPotential : potentials) {
                // The model returned by pushInModel is kept, so each call continues from the
                // previous merge result.
                model = GenericModelHelper.pushInModel(model, aiPotential.convertToModel(potentialInputs, context, aiChatbot));
            }
            return model;
        }
        @Override
        public String getId() {
            return "";
        }
        @Override
        public String getName() {
            return "";
        }
    }

    /**
     * A langchain4j AI service interface: calling the method sends both messages and parses the
     * JSON reply into AIPotentials.
     */
    public static interface PotentialExtractor extends ModelExtractor {

        public static final String SYSTEM_MSG = """
    			You are an expert in human and material resources. The output must be a json object like that:
    			{
    				potentials: [
    					{
    						potentialName: ...,
		    				potentialId: ...,
		    				potentialType: ...,
		    				potentialDescription: ...,
		    				potentialRadius: ...,
		    				susceptibleAssets: [
		    				  {
		    				  	assetName: ...,
		    				  	assetId: ...,
		    				  	assetType: ...
		    				  },
		    				  ...
		    				]
    					}
    				]
    			}
""";

        /**
         * The {{it}} placeholder is filled with the single assets string argument.
         */
        @SystemMessage(PotentialExtractor.SYSTEM_MSG)
        @UserMessage("For each component (asset) in this array: {{it}}, Imagine the potential hazards (with blast radius in meters) of each component using the given name, type and description if they exist")
        public AIPotentials extractPotentialFromAssets(String assets);
    }
}
