/*
 * Turns goods invented by a language model into generic model nodes. GoodExtractor returns an
 * AIGroupOfGoods, whose convertToModel converts each AIGood and merges the results. Each good
 * becomes a node of the input's concept type with a random color and an item view in the "Context
 * and partners" package. It also gets an optional photo, Has edges to the input's roles and, when
 * a territory geolocation exists, a random point inside it. Photos found are appended to the
 * caller's externalResource list, which all goods of one conversion share.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.ModelExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.util.PhotosHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbGoodInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRole;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.metamodel.GJaxbConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;

import java.util.List;
import java.util.UUID;

public class PojoGood {

	public static class AIGood extends AIPojo {
		@JsonProperty("name")
		@Description("the name of good")
		public String name;

		@JsonProperty("model")
		@Description("the model, the role, the type of good")
		public String model;

		public GJaxbGenericModel convertToModel(GJaxbGoodInput input, GJaxbContext context, List<GJaxbExternalResourceType> externalResource,AIChatbotImpl aiChatbotImpl) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();

			// The concept is read only to copy its node meta-modeling into the item view when a
			// photo is found.
			GJaxbConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(input.getGoodConceptType());
			GJaxbNode good = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(input.getGoodConceptType());
             // Broken edges record each Has edge, with its source and target ids, on the good node
             // itself as well as in the model.
             good.setBrokenEdges(new GJaxbNode.BrokenEdges());
              good.setModeling(new GJaxbNode.Modeling());
			GJaxbNode.Modeling.ItemView ivCtxtAndPartner = new GJaxbNode.Modeling.ItemView();
			// Each call gets a fresh random view id.
			ivCtxtAndPartner.setViewId("view_" + UUID.randomUUID());
			ivCtxtAndPartner.setPackageName("Context and partners");
			ivCtxtAndPartner.setPosition(new GJaxbPosition());
			good.getModeling().getItemView().add(ivCtxtAndPartner);
			GenericModelHelper.findProperty("name", good.getProperty(), true).setValue(this.name);
			GenericModelHelper.findProperty("color", good.getProperty(), true).setValue(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));

			// The photo query is the first role's name when the input has roles, else the good's
			// name. For example, a good "Ambulance 12" whose first role is named "Paramedic"
			// searches photos for "Paramedic".
			String queryPhoto = this.name;
			if (input.isSetRole() && !input.getRole().isEmpty()) {
				queryPhoto = GenericModelHelper.getName(input.getRole().get(0).getNode());
			}

			GJaxbExternalResourceType photo = PhotosHelper.getInstance().getRandomPhotos(queryPhoto);
			if (photo != null) {
				// The photo id is the good id plus "::picture", so "abc" gives "abc::picture".
				photo.setId(good.getId() + "::picture");
				externalResource.add(photo);
				// Specific modeling with a cloned node meta-modeling is set only when a photo
				// exists. Without a photo the view has no specific modeling.
				ivCtxtAndPartner.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
				ivCtxtAndPartner.getSpecificModeling().setNodeMetaModeling(GenericModelHelper.clone(concept.getNodeMetaModeling(), GJaxbNodeMetaModeling.class));
			}

			// With no roles, no Has edges are made and no role nodes are added. Each role's node
			// is added to the model alongside its edge.
			for (GJaxbRole role : input.getRole()) {
				GJaxbEdge has = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Has"));
				has.setSource(good);
				has.setTarget(role.getNode());
				model.getEdge().add(has);

				GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
				be.setEdge(has);
				be.setSourceId(good.getId());
				be.setTargetId(role.getNode().getId());
				good.getBrokenEdges().getBrokenEdge().add(be);

				model.getNode().add(role.getNode());
			}

			// The good stays without geolocation unless the territory, its node and that node's
			// geolocation are all present.
			GJaxbNode.Geolocation.ItemView goodPositionIv = null;
			if (input.getTerritory() != null && input.getTerritory().getNode() != null && input.getTerritory().getNode().getGeolocation() != null) {
				// The first extracted geometry is cast to MultiPolygon and a random point is drawn
				// in its first polygon. JTS Y becomes latitude and X becomes longitude.
				MultiPolygon polygon = (MultiPolygon) GeometryHelper.getInstance().extractGeometryFromGJaxbNode(input.getTerritory().getNode()).getFirst();
				Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(GeometryHelper.getInstance().getFirstPolygon(polygon));
				good.setGeolocation(new GJaxbNode.Geolocation());
				goodPositionIv = new GJaxbNode.Geolocation.ItemView();
				goodPositionIv.setPoint(new GJaxbPointType());
				goodPositionIv.getPoint().setLatitude(randomPoint.getY());
				goodPositionIv.getPoint().setLongitude(randomPoint.getX());
				good.getGeolocation().getItemView().add(goodPositionIv);
			}

			model.getNode().add(good);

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

	public static class AIGroupOfGoods extends AIPojo {
		@JsonProperty("groupId")
		@Description("the identifier (uuid v4) of the group")
		public String groupId;

		/**
		 * The JSON key numberOfGoodsInGroup binds to this field despite its different Java name.
		 * convertToModel does not read it.
		 */
		@JsonProperty("numberOfGoodsInGroup")
		@Description("the number of goods in the group")
		public int numberOfPGoodsInGroup;

		@JsonProperty("model")
		@Description("the model, the type, the role of good to invent")
		public String model;

		@JsonProperty("goods")
		@Description("the list of goods")
		public List<AIGood> goods;

		/**
		 * Requires goods to be non-null, and an empty list gives an empty model. All goods share
		 * the same input and externalResource list, while each picks its own color, photo and
		 * position.
		 */
		public GJaxbGenericModel convertToModel(GJaxbGoodInput gooodInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource,AIChatbotImpl aiChatbotImpl) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();
			for (AIGood aiGood : this.goods) {
				model = GenericModelHelper.pushInModel(model, aiGood.convertToModel(gooodInput, context, externalResource,aiChatbotImpl));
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
	 * LangChain4j AI-service contract. {{it}} receives the argument, which the prompt describes as
	 * an array of groups, and the JSON reply is parsed into one AIGroupOfGoods.
	 */
	public interface GoodExtractor extends ModelExtractor {
		@SystemMessage("""
    			You are an expert in material resources. The output must be a json object like that:
    			{
    				groupId: ...,
    				numberOfGoodsInGroup: ...,
    				model: ...,
    				goods: [
    					{
    						name: ...
    						model: ...
    					},
    					...
    				]
    			}
""")
		@UserMessage("For each group in this array {{it}}, do you invent me the name for this good that correspond to the model (avoid duplicates and invent at random, at the moment, depending on the location of the request)")
		AIGroupOfGoods extractGroupOfGoods(String it);

	}
}
