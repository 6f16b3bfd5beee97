/*
 * Turns hazards that a language model invents for given assets into a generic model.
 * PotentialExtractor asks the model for AIPotentials JSON, and AIPotentials.convertToModel merges
 * one model per potential with GenericModelHelper.pushInModel. AIPotential.convertToModel builds
 * one Potential node for each susceptible asset, with an icon view and a circle centred on the
 * asset. It adds that asset's node, taken from the caller's potentialInputs, and links the two
 * with a Generated_By edge. The asset ids the model returns must match node ids in
 * potentialInputs.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoAsset;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotential;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPredefinedShape;
import fr.belmerix.gind.modeler.metamodel.GJaxbDimension;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaGeolocation;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;

import java.util.List;
import java.util.UUID;

public class PojoPotential {

	/**
	 * Icon paths chosen per potential type, with the ##application_name## token left in place.
	 */
	public static String potDangerUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/danger.png";
	public static String potFavorableCircumstanceUrl = "/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/objectives/favorable_circumstance.png";

	/**
	 * toString gives display text rather than the constant name. That text is what the node's
	 * "type" property receives, for example "Favorable Circumstance".
	 */
	public enum PotentialType {
		DANGER("Danger"), FAVORABLE_CIRCUMSTANCE("Favorable Circumstance");

		private final String text;

		PotentialType(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

	}

	public static class AIPotential extends AIPojo {

		@JsonProperty("potentialName")
		@Description("the name of the potential")
		public String potentialName;

		@JsonProperty("potentialId")
		@Description("the identifier (uuid v4) of the potential")
		public String potentialId;

		@JsonProperty("potentialType")
		@Description("the type of the potential")
		public PotentialType potentialType;

		@JsonProperty("potentialDescription")
		@Description("the description of the potential")
		public String description;

		/**
		 * Nullable. null means the circle gets no radius at all.
		 */
		@JsonProperty("potentialRadius")
		@Description("the blast radius in meters")
		public Double radius;

		@JsonProperty("susceptibleAssets")
		@Description("the assets that are susceptible to this potential")
		public List<PojoAsset.AIAsset> susceptibleAssets;

		/**
		 * Produces one Potential node per susceptible asset, so a potential listed against three
		 * assets yields three Potential nodes with the same name, type and description. If
		 * susceptibleAssets is null the loop throws, and if it is empty the model is empty.
		 */
		public GJaxbGenericModel convertToModel(List<GJaxbInventPotential.PotentialInput> potentialInputs, GJaxbContext context, AIChatbotImpl aiChatbot) throws Exception {

			GJaxbGenericModel model = new GJaxbGenericModel();
			// The concept supplies the default fill opacity, stroke dash array, stroke opacity and
			// stroke width that are copied into each circle below.
			GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Potential"));
			// The first colour pair is drawn before the loop and redrawn after each use, so each
			// Potential circle gets its own random fill and stroke.
			String fillColor = ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor());
			String strokeColor = ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor());

			for (PojoAsset.AIAsset aiAsset : this.susceptibleAssets) {

				// The asset the potential has an effect on
				GJaxbNode asset = potentialInputs.stream().filter(pi -> pi.getFromAsset().getNode().getId().equals(aiAsset.assetId)).findFirst().get().getFromAsset().getNode();

				// Creating the potential
				GJaxbNode potential = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Potential"));
				potential.setBrokenEdges(new GJaxbNode.BrokenEdges());
				GenericModelHelper.findProperty("name", potential.getProperty(), true).setValue(potentialName);
				// A null potentialType throws here, before the icon choice below.
				GenericModelHelper.findProperty("type", potential.getProperty(), true).setValue(potentialType.toString());
				GenericModelHelper.findProperty("description", potential.getProperty(), true).setValue(description);

				// Assigning an icon to the potential
				String potentialUrl = PojoPotential.potDangerUrl;
				// Any type other than FAVORABLE_CIRCUMSTANCE gets the danger icon.
				if (potentialType.equals(PotentialType.FAVORABLE_CIRCUMSTANCE)) {
					potentialUrl = PojoPotential.potFavorableCircumstanceUrl;
				}

				// Setting the icon in the collaborative model
				potential.setModeling(new GJaxbNode.Modeling());
				GJaxbNode.Modeling.ItemView iv = new GJaxbNode.Modeling.ItemView();
				// A random view id per Potential keeps the item views distinct even when the same
				// potential is repeated for several assets.
				iv.setViewId("view_" + UUID.randomUUID().toString());
				iv.setPackageName("Objectives");
				iv.setPosition(new GJaxbPosition());
				// Each icon is placed at the diagram origin as a 48 by 48 shape.
				iv.getPosition().setX(0F);
				iv.getPosition().setY(0F);
				iv.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
				iv.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
				iv.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
				iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().setView(new GJaxbModelingViewDefinition.View());
				iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setDimension(new GJaxbDimension());
				iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setWidth(48F);
				iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setHeight(48F);
				iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(potentialUrl);
				potential.getModeling().getItemView().add(iv);

				// Setting the geolocation, centered on the asset if it has one
				potential.setGeolocation(new GJaxbNode.Geolocation());
				GJaxbNode.Geolocation.ItemView ivAct = new GJaxbNode.Geolocation.ItemView();
				ivAct.setPredefinedShape(new GJaxbPredefinedShape());
				ivAct.getPredefinedShape().setCircle(new GJaxbPredefinedShape.Circle());
				// The centre starts empty and gets coordinates only if the asset has a point or an
				// area. Otherwise the circle stays without latitude or longitude.
				ivAct.getPredefinedShape().getCircle().setCenter(new GJaxbPointType());
				ivAct.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
				ivAct.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
				ivAct.getSpecificGeolocation().getNodeMetaGeolocation().setPredefinedShape(new GJaxbNodeMetaGeolocation.PredefinedShape());
				ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPredefinedShape().setCircle(new GJaxbNodeMetaGeolocation.PredefinedShape.Circle());
				ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPredefinedShape().setFillColor(fillColor);
				ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPredefinedShape().setFillOpacity(concept.getNodeMetaGeolocation().getPredefinedShape().getFillOpacity());
				ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPredefinedShape().setStrokeColor(strokeColor);
				ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPredefinedShape().setStrokeDashArray(concept.getNodeMetaGeolocation().getPredefinedShape().getStrokeDashArray());
				ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPredefinedShape().setStrokeOpacity(concept.getNodeMetaGeolocation().getPredefinedShape().getStrokeOpacity());
				ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPredefinedShape().setStrokeWidth(concept.getNodeMetaGeolocation().getPredefinedShape().getStrokeWidth());
				// Redraws the colours for the next loop pass, after this circle has taken the
				// current pair.
				fillColor = ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor());
				strokeColor = ColorHelper.formatColorToHexaString(ColorHelper.randomDarkerColor());

				if (radius != null) {
					// Replaces the predefined circle with a fresh one that has an equally empty
					// centre. The radius itself goes on the meta-geolocation circle as a float, so
					// 150.0 becomes 150.0f.
					ivAct.setPredefinedShape(new GJaxbPredefinedShape());
					ivAct.getPredefinedShape().setCircle(new GJaxbPredefinedShape.Circle());
					ivAct.getPredefinedShape().getCircle().setCenter(new GJaxbPointType());
					ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPredefinedShape().getCircle().setRadius(radius.floatValue());
				}

				// Only the asset's first geolocation item view is used. When geolocation is
				// present, that list must hold at least one entry.
				if (asset.getGeolocation() != null && asset.getGeolocation().getItemView() != null) {
					GJaxbNode.Geolocation.ItemView it = asset.getGeolocation().getItemView().get(0);
					if (it.isSetPoint()) {
						ivAct.getPredefinedShape().getCircle().getCenter().setLatitude(it.getPoint().getLatitude());
						ivAct.getPredefinedShape().getCircle().getCenter().setLongitude(it.getPoint().getLongitude());
					} else if (it.isSetArea()) {
						// The first extracted geometry is cast to a Polygon and its centroid is
						// used. In JTS, x is longitude and y is latitude, so a square with corners
						// (2,48) and (3,49) gives latitude 48.5 and longitude 2.5.
						Polygon polygon = (Polygon) GeometryHelper.getInstance().extractGeometryFromGJaxbNode(asset).get(0);
						Point center = polygon.getCentroid();
						ivAct.getPredefinedShape().getCircle().getCenter().setLatitude(center.getCoordinate().y);
						ivAct.getPredefinedShape().getCircle().getCenter().setLongitude(center.getCoordinate().x);
					}
				}

				potential.getGeolocation().getItemView().add(ivAct);

				// Adding the nodes to model
				model.getNode().add(potential);
				// The asset node is added once for each Potential that names it. How repeated
				// nodes combine depends on GenericModelHelper.pushInModel.
				model.getNode().add(asset);

				// Creating the generated by relationship
				GJaxbEdge generatedBy = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Generated_By"));
				// The edge points from the Potential to the asset.
				generatedBy.setSource(potential);
				generatedBy.setTarget(asset);

				model.getEdge().add(generatedBy);
			}

			return model;
		}

	}

	public static class AIPotentials extends AIPojo {

		@JsonProperty("potentials")
		@Description("the list of potentials")
		public List<AIPotential> potentials;

		public GJaxbGenericModel convertToModel(List<GJaxbInventPotential.PotentialInput> potentialInputs, GJaxbContext context, AIChatbotImpl aiChatbot) throws Exception {

			GJaxbGenericModel model = new GJaxbGenericModel();
			// Each potential's model is pushed into the accumulated one. An empty list gives an
			// empty model, and a null list throws.
			for (AIPotential aiPotential : this.potentials) {
				model = GenericModelHelper.pushInModel(model, aiPotential.convertToModel(potentialInputs, context, aiChatbot));
			}

			return model;
		}

	}

	public interface PotentialExtractor {

		String SYSTEM_MSG = "    \t\t\tYou are an expert in human and material resources. The output must be a json object like that:\n"
				+ "    \t\t\t{\n"
				+ "    \t\t\t\tpotentials: [\n"
				+ "    \t\t\t\t\t{\n"
				+ "    \t\t\t\t\t\tpotentialName: ...,\n"
				+ "\t\t    \t\t\t\tpotentialId: ...,\n"
				+ "\t\t    \t\t\t\tpotentialType: ...,\n"
				+ "\t\t    \t\t\t\tpotentialDescription: ...,\n"
				+ "\t\t    \t\t\t\tpotentialRadius: ...,\n"
				+ "\t\t    \t\t\t\tsusceptibleAssets: [\n"
				+ "\t\t    \t\t\t\t  {\n"
				+ "\t\t    \t\t\t\t  \tassetName: ...,\n"
				+ "\t\t    \t\t\t\t  \tassetId: ...,\n"
				+ "\t\t    \t\t\t\t  \tassetType: ...\n"
				+ "\t\t    \t\t\t\t  },\n"
				+ "\t\t    \t\t\t\t  ...\n"
				+ "\t\t    \t\t\t\t]\n"
				+ "    \t\t\t\t\t}\n"
				+ "    \t\t\t\t]\n"
				+ "    \t\t\t}\n";

		/**
		 * {{it}} receives the input string, which is expected to be the array of assets whose ids
		 * must later be found in potentialInputs.
		 */
		@SystemMessage(SYSTEM_MSG)
		@UserMessage("For each component (asset) in this array: {{it}}, Imagine the potential hazards (with blast radius in meters) of each component using the given name, type and description if they exist")
		AIPotentials extractPotentialFromAssets(String input);

	}

}
