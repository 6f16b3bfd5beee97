/*
 * Turns language-model output that describes groups of goods into generic model nodes.
 * GoodExtractor asks for invented good names for each group, AIGroupOfGoods holds the reply, and
 * its convertToModel merges one model per AIGood. Each good becomes a Good node with a random
 * color and Has edges to the input's roles. It also gets a random point inside the input territory
 * when one is given, and a photo when one is found, which is appended to the caller's external
 * resource list.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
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
    /**
     * One invented good. Its name labels the node and is the default photo search text.
     */
    public static class AIGood extends AIPojo {
        @JsonProperty("name")
        @Description("the name of good")
        public String name;

        @JsonProperty("model")
        @Description("the model, the role, the type of good")
        public String model;

        /**
         * Returns a new model holding the Good node plus every role node from input.
         * externalResource is an output list shared with the caller and receives at most one photo
         * per good.
         */
        public GJaxbGenericModel convertToModel(GJaxbGoodInput input, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();
            GJaxbConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Good"));
            GJaxbNode good = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Good"));
            // Both containers are created up front because later steps add item views and broken
            // edges into them.
            good.setBrokenEdges(new GJaxbNode.BrokenEdges());
            good.setModeling(new GJaxbNode.Modeling());

            GJaxbNode.Modeling.ItemView ivCtxtAndPartner = new GJaxbNode.Modeling.ItemView();
            // A random view id keeps each call's view distinct, even for goods with the same name.
            ivCtxtAndPartner.setViewId("view_" + UUID.randomUUID());
            ivCtxtAndPartner.setPackageName("Context and partners");
            ivCtxtAndPartner.setPosition(new GJaxbPosition());
            good.getModeling().getItemView().add(ivCtxtAndPartner);

            GenericModelHelper.findProperty("name", good.getProperty(), true).setValue(this.name);
            GenericModelHelper.findProperty("color", good.getProperty(), true).setValue(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));

            // The photo query is the good's name unless the input has at least one role; then the
            // first role's node name is used, so a first role named Firefighter gives the query
            // Firefighter.
            String queryPhoto = this.name;
            if (input.isSetRole() && !input.getRole().isEmpty()) {
                queryPhoto = GenericModelHelper.getName(input.getRole().get(0).getNode());
            }

            GJaxbExternalResourceType photo = PhotosHelper.getInstance().getRandomPhotos(queryPhoto);
            // A null photo leaves the item view without specific modeling and adds nothing to
            // externalResource.
            if (photo != null) {
                // The resource id is derived from the good's id; for example, good id g1 gives
                // g1::picture.
                photo.setId(good.getId() + "::picture");
                externalResource.add(photo);
                ivCtxtAndPartner.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
                ivCtxtAndPartner.getSpecificModeling().setNodeMetaModeling(GenericModelHelper.clone(concept.getNodeMetaModeling(), GJaxbNodeMetaModeling.class));
            }
            // Each role produces a Has edge from the good to the role's node, a matching
            // broken-edge record on the good with both ids, and the role's node itself in the
            // model.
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
            GJaxbNode.Geolocation.ItemView goodPositionIv = null;
            // A position is set only when the territory, its node and that node's geolocation are
            // all present; otherwise the good has no geolocation.
            if (input.getTerritory() != null && input.getTerritory().getNode() != null && input.getTerritory().getNode().getGeolocation() != null) {
                // Takes the first geometry extracted from the territory node and requires it to be
                // a Polygon; any other geometry type makes the cast throw ClassCastException.
                Polygon polygon = (Polygon) GeometryHelper.getInstance().extractGeometryFromGJaxbNode(input.getTerritory().getNode()).get(0);
                Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(polygon);
                good.setGeolocation(new GJaxbNode.Geolocation());
                goodPositionIv = new GJaxbNode.Geolocation.ItemView();
                goodPositionIv.setPoint(new GJaxbPointType());
                // A JTS point keeps longitude in x and latitude in y, hence the crossed
                // assignment.
                goodPositionIv.getPoint().setLatitude(randomPoint.getY());
                goodPositionIv.getPoint().setLongitude(randomPoint.getX());
                good.getGeolocation().getItemView().add(goodPositionIv);
            }

            // The good is added after its role nodes, so it ends up last in the node list.
            model.getNode().add(good);
            return model;
        }
    }

    public static class AIGroupOfGoods extends AIPojo {
        @JsonProperty("groupId")
        @Description("the identifier (uuid v4) of the group")
        public String groupId;

        /**
         * The JSON key is numberOfGoodsInGroup, and Jackson binds it to this field through the
         * annotation; an absent value leaves the int at 0.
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
         * Merges the per-good models in list order. goods must not be null, and an empty list
         * returns an empty model. All goods share the same input, context and externalResource
         * list.
         */
        public GJaxbGenericModel convertToModel(GJaxbGoodInput gooodInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {
            GJaxbGenericModel model = new GJaxbGenericModel();

            for (AIGood aiGood : goods) {
                model = GenericModelHelper.pushInModel(model, aiGood.convertToModel(gooodInput, context, externalResource, aiChatbotImpl));
            }

            return model;
        }
    }

    /**
     * A langchain4j AI service: the message fills {{it}}, and the JSON reply is mapped onto
     * AIGroupOfGoods, whose goods list drives the conversion.
     */
    public interface GoodExtractor {
        @UserMessage("For each group in this array {{it}}, do you invent me the name for this good that correspond to the model (avoid duplicates and invent at random, at the moment, depending on the location of the request)")
        @SystemMessage("    \t\t\tYou are an expert in material resources. The output must be a json object like that:\n    \t\t\t{\n    \t\t\t\tgroupId: ...,\n    \t\t\t\tnumberOfGoodsInGroup: ...,\n    \t\t\t\tmodel: ...,\n    \t\t\t\tgoods: [\n    \t\t\t\t\t{\n    \t\t\t\t\t\tname: ...\n    \t\t\t\t\t\tmodel: ...\n    \t\t\t\t\t},\n    \t\t\t\t\t...\n    \t\t\t\t]\n    \t\t\t}\n")
        AIGroupOfGoods extractGroupOfGoods(String message);
    }
}
