/*
 * Turns problem descriptions returned by a language model as JSON (AIProblem, grouped in
 * AIProblems) into generic-model graphs of nodes and edges. The instance convertToModel passes the
 * problem to the chatbot's inventActualities or inventPotentialities service, then tags the
 * returned problem node with the URL of its first input picture. The static convertProblemToModel
 * builds the node itself from a concept type, sets its properties, icon view and geolocation, and
 * links impacted assets, a reference node, converted risks, opportunities and objectives by edges.
 * AIProblems merges one model per problem through GenericModelHelper.pushInModel, and
 * ProblemsExtractor declares the prompt whose answer parses into AIProblems.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import dev.langchain4j.internal.Json;
import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.AIItem;
import fr.belmerix.gind.gov.ai.chatbot.service.util.PhotosHelper;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbHasReferenceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualities;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualitiesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialities;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialitiesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPictureInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbProblemInputType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbProblemType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.metamodel.GJaxbDimension;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.modeler.metamodel.GJaxbPointDefinition;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PojoProblem {

	/**
	 * Used by AIProblem.toString to report JSON serialization failures.
	 */
	private final static Logger LOG = LoggerFactory.getLogger(PojoProblem.class.getName());

	/**
	 * Each text equals its constant's name; convertToModel depends on that to map a value onto
	 * GJaxbProblemType through valueOf(toString()), so GJaxbProblemType must declare the same four
	 * names.
	 */
	public enum ProblemType {
		TREAT_A_DAMAGE_ACTUALITY("TREAT_A_DAMAGE_ACTUALITY"),
		TREAT_A_BENEFIT_ACTUALITY("TREAT_A_BENEFIT_ACTUALITY"),
		PREVENT_A_RISK("PREVENT_A_RISK"),
		OFFER_AN_OPPORTUNITY("OFFER_AN_OPPORTUNITY");
		private final String text;

		ProblemType(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public static class AIProblem extends AIPojo {
		@JsonProperty("problemName")
		@Description("the name of the problem")
		public String problemName;

		@JsonProperty("problemId")
		@Description("the identifier (uuid v4) of the problem")
		public String problemId;

		@JsonProperty("problemType")
		@Description("the type of the problem")
		public ProblemType problemType;

		/**
		 * A primitive double, so it reads 0.0 when the JSON omits it. convertProblemToModel writes
		 * it only for PREVENT_A_RISK and OFFER_AN_OPPORTUNITY.
		 */
		@JsonProperty("probability")
		@Description("the probability that this problem occurs (only if problemType='PREVENT_A_RISK' or problemType='OFFER_AN_OPPORTUNITY') occurs (value between 0 and 1)")
		public double probability;

		@JsonProperty("description")
		@Description("the description of the problem")
		public String description;

		/**
		 * Stored on the node as text through String.valueOf, so 0.75f becomes "0.75".
		 */
		@JsonProperty("priorityLevel")
		@Description("the priority level of this problem (value between 0 and 1)")
		public float priorityLevel;

		@JsonProperty("impactedAssets")
		@Description("the list of impacted assets by this problem")
		public List<AIItem> impactedAssets;

		@JsonProperty("objectives")
		@Description("the list of objectives to achieve")
		public List<PojoObjective.AIObjective> objectives;

		@JsonProperty("risks")
		@Description("the list of risks")
		public List<PojoPotentiality.AIPotentiality> risks;

		@JsonProperty("opportunities")
		@Description("the list of opportunities")
		public List<PojoPotentiality.AIPotentiality> opportunities;

		/**
		 * convertToModel reads only the first identifier in this list.
		 */
		@JsonProperty("imagesId")
		@Description("the list of images identifier that apparts to the same problem")
		public List<String> imagesId;

		public QName problemConceptType;

		/**
		 * Returns an empty string rather than problemId, so code that identifies pojos through
		 * AIPojo.getId gets no usable value from a problem.
		 */
		@Override
		public String getId() {
			return "";
		}

		@Override
		public String getName() {
			return "";
		}

		@Override
		public String toString() {
			// A new ObjectMapper is built on each call. If serialization fails, the warning is
			// logged and null is returned instead of a string.
			String res = null;
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				res = objectMapper.writeValueAsString(this);
			} catch (JsonProcessingException e) {
				LOG.warn("Failed to serialize AIProblem to JSON: {}", e.getMessage(), e);
			}
			return res;
		}

		/**
		 * problemType must be non-null, since it is dereferenced at once. picturesInput must hold
		 * a picture whose id equals the first entry of imagesId when that list is non-empty.
		 * externalResource and the remaining parameters of the picture flow are not used on this
		 * path.
		 */
		public GJaxbGenericModel convertToModel(List<GJaxbPictureInput> picturesInput, GJaxbContext context,
				List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {

			GJaxbGenericModel model = new GJaxbGenericModel();

			GJaxbNode problemNode = null;

			// Problems

			GJaxbProblemInputType problemInput = new GJaxbProblemInputType();
			// The request asks the service for no generated picture, no reference node and one
			// associated objective, so the returned model already links the problem to an
			// objective.
			problemInput.setProblemId(problemId);
			problemInput.setProblemName(problemName);
			problemInput.setProblemType(GJaxbProblemType.valueOf(problemType.toString()));
			problemInput.setGeneratePicture(false);
			problemInput.setHasRef(GJaxbHasReferenceType.NO);
			problemInput.setGenerateAssociateObjective(true);

			// Only damage actualities go to inventActualities. TREAT_A_BENEFIT_ACTUALITY,
			// PREVENT_A_RISK and OFFER_AN_OPPORTUNITY all take the else branch and are sent as one
			// isolated potentiality.
			if (problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY)) {
				GJaxbInventActualities actRequest = new GJaxbInventActualities();
				actRequest.setContext(context);
				actRequest.getActualityInput().add(problemInput);

				GJaxbInventActualitiesResponse actResponse = aiChatbotImpl.inventActualities(actRequest);

				// The problem node is looked up in the response by the same problemId sent in the
				// request. The geolocation step below needs this lookup to return a node.
				problemNode = GenericModelHelper.findNodeById(problemId,
						actResponse.getGenericModel().getNode());
				model.getNode().addAll(actResponse.getGenericModel().getNode());
				model.getEdge().addAll(actResponse.getGenericModel().getEdge());
			} else {
				GJaxbInventPotentialities potRequest = new GJaxbInventPotentialities();
				potRequest.setContext(context);
				GJaxbInventPotentialities.PotentialityInput pi = new GJaxbInventPotentialities.PotentialityInput();
				potRequest.setPotentialityInput(pi);
				GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput ipi = new GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput();
				pi.getIsolatedPotentialityInput().add(ipi);
				ipi.setPotentiality(problemInput);

				GJaxbInventPotentialitiesResponse potResponse = aiChatbotImpl.inventPotentialities(potRequest);
				problemNode = GenericModelHelper.findNodeById(problemId,
						potResponse.getGenericModel().getNode());
				model.getNode().addAll(potResponse.getGenericModel().getNode());
				model.getEdge().addAll(potResponse.getGenericModel().getEdge());
			}

			/*
			 * Si le problème est associé à plusieurs images, seule la première est retenue
			 */

			if (imagesId != null && !imagesId.isEmpty()) {
				String imageId = imagesId.get(0);
				// findFirst().get() throws NoSuchElementException when no input picture has this
				// id. Each input picture must also have a non-null id, because equals is called on
				// it.
				GJaxbPictureInput pInput = picturesInput.stream().filter(picture -> picture.getPictureId().equals(imageId)).findFirst().get();
				// Replaces any geolocation the service set with a single item view whose point
				// carries only the picture URL as its image, with no latitude or longitude.
				problemNode.setGeolocation(new GJaxbNode.Geolocation());
				GJaxbNode.Geolocation.ItemView ivRisk = new GJaxbNode.Geolocation.ItemView();
				ivRisk.setPoint(new GJaxbPointType());
				ivRisk.getPoint().setPointDefinition(new GJaxbPointDefinition());
				ivRisk.getPoint().getPointDefinition()
				.setImage(pInput.getPictureUrl());
				problemNode.getGeolocation().getItemView().add(ivRisk);
			}

			return model;

		}

		/**
		 * Builds the problem node locally instead of calling an invent service. problemInput
		 * supplies the concept type, the picture flag, impacts, an optional point and an optional
		 * reference. externalResource is appended to when a picture is generated. The returned
		 * model holds the problem, impacted assets, the reference node, potentialities, objectives
		 * and their edges.
		 */
		public static GJaxbGenericModel convertProblemToModel(AIProblem aiProblem, GJaxbProblemInputType problemInput,
				GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbot) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();

			GJaxbNode problem = null;
			String problemImgUrl = null;
			// The two branches cover all four enum values, so a non-null problemType always
			// creates the node. The per-type block then chooses the "type" property and the
			// default icon URL.
			if (aiProblem.problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY)
					|| aiProblem.problemType.equals(ProblemType.TREAT_A_BENEFIT_ACTUALITY)) {
				problem = EffectiveMetaModelPluginManager.getInstance()
						.createNodeConcept(problemInput.getProblemConceptType());
				if (aiProblem.problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY)) {
					GenericModelHelper.findProperty("type", problem.getProperty(), true).setValue("Damage");
					problemImgUrl = PojoActuality.actDamageUrl;
				} else if (aiProblem.problemType.equals(ProblemType.TREAT_A_BENEFIT_ACTUALITY)) {
					GenericModelHelper.findProperty("type", problem.getProperty(), true).setValue("Benefit");
					problemImgUrl = PojoActuality.actBeneficeUrl;
				}

				// When the concept inherits from the crisis Alert concept, the concept's own
				// trimmed view URL replaces the default damage or benefit icon.
				if (EffectiveMetaModelPluginManager.getInstance().inherit(problemInput.getProblemConceptType(),
						GenericModelHelper.crisis("Alert"))) {
					GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance()
							.getConceptByType(problemInput.getProblemConceptType());
					problemImgUrl = concept.getNodeMetaModeling().getModelingViewDefinition().getView().getUrl().trim();
				}

			} else if (aiProblem.problemType.equals(ProblemType.PREVENT_A_RISK)
					|| aiProblem.problemType.equals(ProblemType.OFFER_AN_OPPORTUNITY)) {
				problem = EffectiveMetaModelPluginManager.getInstance()
						.createNodeConcept(problemInput.getProblemConceptType());
				// The probability is stored as a JSON string; a probability of 0.3 becomes
				// {"theoricValue":{"precise":0.3}}.
				GenericModelHelper.findProperty("probability", problem.getProperty(), true).setValue(
						"{\"theoricValue\":{\"precise\":" + aiProblem.probability + "}}");
				if (aiProblem.problemType.equals(ProblemType.PREVENT_A_RISK)) {
					GenericModelHelper.findProperty("type", problem.getProperty(), true).setValue("Risk");
					problemImgUrl = PojoPotentiality.potRiskUrl;
				} else if (aiProblem.problemType.equals(ProblemType.OFFER_AN_OPPORTUNITY)) {
					GenericModelHelper.findProperty("type", problem.getProperty(), true).setValue("Opportunity");
					problemImgUrl = PojoPotentiality.potOpportunityUrl;
				}
			}

			// The node is added before its id and properties are set. Because it is the same
			// object, later changes still show in the model.
			model.getNode().add(problem);
			problem.setId(aiProblem.problemId);
			// A fresh BrokenEdges container; the Impacts and Near edges below record entries in
			// it.
			problem.setBrokenEdges(new GJaxbNode.BrokenEdges());

			GenericModelHelper.findProperty("name", problem.getProperty(), true).setValue(aiProblem.problemName);
			GenericModelHelper.findProperty("priority", problem.getProperty(), true)
			.setValue(String.valueOf(aiProblem.priorityLevel));

			// Images

			if (problemInput.isGeneratePicture()) {
				GJaxbInventPictures pictReq = new GJaxbInventPictures();
				pictReq.setContext(context);
				GJaxbInventPictures.PictureInput pictureInput = new GJaxbInventPictures.PictureInput();
				pictureInput.setDescription(aiProblem.problemName);
				pictReq.getPictureInput().add(pictureInput);
				GJaxbInventPicturesResponse pictResp = aiChatbot.inventPictures(pictReq);
				String generatedActalityImgUrl = pictResp.getPictureOutput().get(0).getPictureUrl();
				if (generatedActalityImgUrl != null) {
					GJaxbExternalResourceType actualityRsc = PhotosHelper.uploadUrl(generatedActalityImgUrl,
							problem.getId() + "::picture", "image/png");
					externalResource.add(actualityRsc);
					problemImgUrl = generatedActalityImgUrl;
				}
			}

			// Representation
			problem.setModeling(new GJaxbNode.Modeling());

			// One modeling view in the "Objectives" package with a random view id, placed at (0,
			// 0) and drawn as a 48 by 48 icon from problemImgUrl.
			GJaxbNode.Modeling.ItemView iv = new GJaxbNode.Modeling.ItemView();

			iv.setPackageName("Objectives");
			iv.setViewId("view_" + UUID.randomUUID().toString());
			iv.setPosition(new GJaxbPosition());
			iv.getPosition().setX(0);
			iv.getPosition().setY(0);
			iv.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
			iv.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
			iv.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
			iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition()
			.setView(new GJaxbModelingViewDefinition.View());
			iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView()
			.setDimension(new GJaxbDimension());
			iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension()
			.setWidth(48);
			iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension()
			.setHeight(48);
			iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(problemImgUrl);
			problem.getModeling().getItemView().add(iv);

			// Impacts without a node are skipped. Each asset gets an Impacts edge from the
			// problem, a broken-edge entry on the problem and a place in the model. The list keeps
			// input order so the first asset can drive geolocation below.
			List<GJaxbNode> impactedAssets = new ArrayList<GJaxbNode>();
			for (GJaxbProblemInputType.Impacts impact : problemInput.getImpacts()) {
				if (impact.getNode() != null) {
					impactedAssets.add(impact.getNode());
					GJaxbEdge impacts = EffectiveMetaModelPluginManager.getInstance()
							.createEdgeConcept(GenericModelHelper.collab("Impacts"));
					impacts.setSource(problem);
					impacts.setTarget(impact.getNode());
					model.getEdge().add(impacts);

					GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
					be.setEdge(impacts);
					be.setSourceId(problem.getId());
					be.setTargetId(impact.getNode().getId());

					problem.getBrokenEdges().getBrokenEdge().add(be);

					model.getNode().add(impact.getNode());
				}
			}

			// Set when an explicit point is used. That turns off random placement both for the
			// problem and, through assignGeoLocFromAera, for its potentialities.
			boolean alreadyGeolocated = false;
			/*
			 * Dans le cas, où le point est défini, créer un tableau de geolocation
			 */
			if (problemInput.isSetPoint()) {
				// The problem icon is copied onto the point, along with the input latitude and
				// longitude.
				GJaxbPointType point = problemInput.getPoint();

				problem.setGeolocation(new GJaxbNode.Geolocation());
				GJaxbNode.Geolocation.ItemView ivAct = new GJaxbNode.Geolocation.ItemView();
				ivAct.setPoint(new GJaxbPointType());
				ivAct.getPoint().setPointDefinition(new GJaxbPointDefinition());
				ivAct.getPoint().getPointDefinition()
				.setImage(problemImgUrl);
				ivAct.getPoint().setLatitude(point.getLatitude());
				ivAct.getPoint().setLongitude(point.getLongitude());
				problem.getGeolocation().getItemView().add(ivAct);
				alreadyGeolocated = true;
			}

			// On positionne de manière random les potentialités si on a au moins un
			// asset impacté et aucun point défini
			MultiPolygon impactedAssetPolygon = null;
			// Falls back to the first impacted asset's first geometry. A MultiPolygon gives a
			// random point inside its first polygon and is kept to place the potentialities. A
			// Point gives its own coordinates, with Y as latitude and X as longitude. Other
			// geometry types leave the item view without coordinates, and no geometry leaves the
			// problem without geolocation.
			if (!impactedAssets.isEmpty() && !alreadyGeolocated) {
				GJaxbNode firstImpactAsset = impactedAssets.get(0);
				List<Geometry> geoms = GeometryHelper.getInstance().extractGeometryFromGJaxbNode(firstImpactAsset);
				if (geoms != null && !geoms.isEmpty()) {

					problem.setGeolocation(new GJaxbNode.Geolocation());
					GJaxbNode.Geolocation.ItemView ivAct = new GJaxbNode.Geolocation.ItemView();
					ivAct.setPoint(new GJaxbPointType());
					ivAct.getPoint().setPointDefinition(new GJaxbPointDefinition());
					ivAct.getPoint().getPointDefinition()
					.setImage(problemImgUrl);
					problem.getGeolocation().getItemView().add(ivAct);

					Geometry geom = geoms.get(0);

					if (geom instanceof MultiPolygon) {
						impactedAssetPolygon = (MultiPolygon) geom;
						Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(
								GeometryHelper.getInstance().getFirstPolygon(impactedAssetPolygon));
						ivAct.getPoint().setLatitude(randomPoint.getY());
						ivAct.getPoint().setLongitude(randomPoint.getX());
					} else if (geom instanceof Point) {
						Point point = (Point) geom;
						ivAct.getPoint().setLatitude(point.getY());
						ivAct.getPoint().setLongitude(point.getX());
					}
				}

			}

			// Runs only when hasRef is set to something other than NO, and then the reference must
			// carry a node. That node is linked by a Near edge from the problem, recorded as a
			// broken edge and added to the model.
			if (problemInput.isSetHasRef() && !GJaxbHasReferenceType.NO.equals(problemInput.getHasRef())) {
				GJaxbNode nearInstance = problemInput.getReference().getNode();
				GJaxbEdge near = EffectiveMetaModelPluginManager.getInstance()
						.createEdgeConcept(GenericModelHelper.core("Near"));
				near.setSource(problem);
				near.setTarget(nearInstance);
				model.getEdge().add(near);
				GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
				be.setEdge(near);
				be.setSourceId(problem.getId());
				be.setTargetId(nearInstance.getId());
				problem.getBrokenEdges().getBrokenEdge().add(be);
				model.getNode().add(nearInstance);
			}

			// Each risk is converted with the same problemInput and merged. model is reassigned
			// because pushInModel returns the merged model, and the risk node is then found again
			// in it by potentialityId, so that id must match a node the conversion produced.
			if (aiProblem.risks != null && !aiProblem.risks.isEmpty()) {
				for (PojoPotentiality.AIPotentiality aiRisk : aiProblem.risks) {
					model = GenericModelHelper.pushInModel(model,
							aiRisk.convertToModel(problemInput, context, externalResource, aiChatbot));
					GJaxbNode potentiality = GenericModelHelper.findNodeById(aiRisk.potentialityId, model.getNode());

					// Links the risk to the problem, then scatters it inside the impacted polygon
					// when one was kept.
					connectPotentialityToProblem(model, problem, potentiality);
					assignGeoLocFromAera(alreadyGeolocated, impactedAssetPolygon, potentiality);

				}

			}

			// Same steps as for risks, so opportunities also point to the problem with a Creates
			// edge.
			if (aiProblem.opportunities != null && !aiProblem.opportunities.isEmpty()) {
				for (PojoPotentiality.AIPotentiality aiOpportunity : aiProblem.opportunities) {

					model = GenericModelHelper.pushInModel(model,
							aiOpportunity.convertToModel(problemInput, context, externalResource, aiChatbot));
					GJaxbNode potentiality = GenericModelHelper.findNodeById(aiOpportunity.potentialityId,
							model.getNode());

					connectPotentialityToProblem(model, problem, potentiality);
					assignGeoLocFromAera(alreadyGeolocated, impactedAssetPolygon, potentiality);
				}
			}

			// Supplied objectives are converted and linked from objective to problem: Treats for
			// either actuality type, Prevents for a risk, Enables for an opportunity. Unlike the
			// impact and reference edges, these get no broken-edge entry.
			if (aiProblem.objectives != null && !aiProblem.objectives.isEmpty()) {
				for (PojoObjective.AIObjective aiObjective : aiProblem.objectives) {
					model = GenericModelHelper.pushInModel(model, aiObjective.convertToModel(context, aiChatbot));
					GJaxbNode objective = GenericModelHelper.findNodeById(aiObjective.objectiveId, model.getNode());

					if (aiProblem.problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY)
							|| aiProblem.problemType.equals(ProblemType.TREAT_A_BENEFIT_ACTUALITY)) {
						GJaxbEdge treats = EffectiveMetaModelPluginManager.getInstance()
								.createEdgeConcept(GenericModelHelper.collab("Treats"));
						treats.setSource(objective);
						treats.setTarget(problem);
						model.getEdge().add(treats);
					} else if (aiProblem.problemType.equals(ProblemType.PREVENT_A_RISK)) {
						GJaxbEdge prevents = EffectiveMetaModelPluginManager.getInstance()
								.createEdgeConcept(GenericModelHelper.collab("Prevents"));
						prevents.setSource(objective);
						prevents.setTarget(problem);
						model.getEdge().add(prevents);
					} else if (aiProblem.problemType.equals(ProblemType.OFFER_AN_OPPORTUNITY)) {
						GJaxbEdge enables = EffectiveMetaModelPluginManager.getInstance()
								.createEdgeConcept(GenericModelHelper.collab("Enables"));
						enables.setSource(objective);
						enables.setTarget(problem);
						model.getEdge().add(enables);
					}
				}
			} else {

				// With no supplied objectives and the flag set, a single Objective node is
				// created. It is named with the edge verb followed by the problem's name as
				// GenericModelHelper.getName returns it, for example "Prevents " plus the name for
				// a risk, and linked the same way as supplied objectives.
				if (problemInput.isGenerateAssociateObjective()) {

					GJaxbNode objective = EffectiveMetaModelPluginManager.getInstance()
							.createNodeConcept(GenericModelHelper.collab("Objective"));
					model.getNode().add(objective);

					if (aiProblem.problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY)
							|| aiProblem.problemType.equals(ProblemType.TREAT_A_BENEFIT_ACTUALITY)) {
						GenericModelHelper.findProperty("name", objective.getProperty(), true)
						.setValue("Treats " + GenericModelHelper.getName(problem));
						GJaxbEdge treats = EffectiveMetaModelPluginManager.getInstance()
								.createEdgeConcept(GenericModelHelper.collab("Treats"));
						treats.setSource(objective);
						treats.setTarget(problem);
						model.getEdge().add(treats);
					} else if (aiProblem.problemType.equals(ProblemType.PREVENT_A_RISK)) {
						GenericModelHelper.findProperty("name", objective.getProperty(), true)
						.setValue("Prevents " + GenericModelHelper.getName(problem));
						GJaxbEdge prevents = EffectiveMetaModelPluginManager.getInstance()
								.createEdgeConcept(GenericModelHelper.collab("Prevents"));
						prevents.setSource(objective);
						prevents.setTarget(problem);
						model.getEdge().add(prevents);
					} else if (aiProblem.problemType.equals(ProblemType.OFFER_AN_OPPORTUNITY)) {
						GenericModelHelper.findProperty("name", objective.getProperty(), true)
						.setValue("Enables " + GenericModelHelper.getName(problem));
						GJaxbEdge enables = EffectiveMetaModelPluginManager.getInstance()
								.createEdgeConcept(GenericModelHelper.collab("Enables"));
						enables.setSource(objective);
						enables.setTarget(problem);
						model.getEdge().add(enables);
					}

				}
			}

			return model;
		}

		/**
		 * Does nothing when an explicit point was used or no MultiPolygon was kept. Otherwise each
		 * call draws a new random point in the first polygon, so every potentiality lands in its
		 * own spot, and any earlier geolocation is replaced. The icon is the opportunity URL when
		 * the "type" property equals "Opportunity", and the risk URL for any other value.
		 */
		private static void assignGeoLocFromAera(boolean alreadyGeolocated, MultiPolygon impactedAssetPolygon,
				GJaxbNode potentiality) {
			if (impactedAssetPolygon != null && !alreadyGeolocated) {
				Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(
						GeometryHelper.getInstance().getFirstPolygon(impactedAssetPolygon));
				potentiality.setGeolocation(new GJaxbNode.Geolocation());
				GJaxbNode.Geolocation.ItemView ivRisk = new GJaxbNode.Geolocation.ItemView();
				ivRisk.setPoint(new GJaxbPointType());
				ivRisk.getPoint().setPointDefinition(new GJaxbPointDefinition());
				ivRisk.getPoint().getPointDefinition()
				.setImage("Opportunity".equals(GenericModelHelper.findProperty("type", potentiality.getProperty(), true).getValue()) ? PojoPotentiality.potOpportunityUrl : PojoPotentiality.potRiskUrl);
				ivRisk.getPoint().setLatitude(randomPoint.getY());
				ivRisk.getPoint().setLongitude(randomPoint.getX());
				potentiality.getGeolocation().getItemView().add(ivRisk);
			}
		}

		/**
		 * Adds a Creates edge from the potentiality to the problem and records it as a broken edge
		 * on the potentiality, not the problem. The potentiality must already carry a BrokenEdges
		 * container.
		 */
		private static void connectPotentialityToProblem(GJaxbGenericModel model, GJaxbNode problem,
				GJaxbNode potentiality) throws Exception {
			GJaxbEdge creates = EffectiveMetaModelPluginManager.getInstance()
					.createEdgeConcept(GenericModelHelper.collab("Creates"));
			creates.setSource(potentiality);
			creates.setTarget(problem);
			model.getEdge().add(creates);
			GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
			be.setEdge(creates);
			be.setSourceId(potentiality.getId());
			be.setTargetId(problem.getId());
			potentiality.getBrokenEdges().getBrokenEdge().add(be);
		}
	}

	public static class AIProblems extends AIPojo {
		@JsonProperty("problems")
		@Description("the list of problems")
		List<AIProblem> problems;

		/**
		 * Folds each problem's model into one through pushInModel, in list order. An empty list
		 * gives an empty model, while a null list throws.
		 */
		public GJaxbGenericModel convertToModel(List<GJaxbPictureInput> picturesInput, GJaxbContext context,
				List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();
			for (AIProblem aiProblem : problems) {

				model = GenericModelHelper.pushInModel(model,
						aiProblem.convertToModel(picturesInput, context, externalResource, aiChatbotImpl));

			}
			return model;

		}

		public static AIProblems parse(JSONObject jsonObject) {
			return Json.fromJson(jsonObject.toString(), AIProblems.class);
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
	 * A langchain4j AI service interface: the user message is sent under SYSTEM_MSG, and the reply
	 * is parsed into AIProblems.
	 */
	public interface ProblemsExtractor {

		/**
		 * The requested format lists only scalar fields and imagesId, with no objectives, risks,
		 * opportunities or impacted assets, so those lists normally come back absent and the
		 * conversions skip them.
		 */
		String SYSTEM_MSG = "    \t\t\tYou are an expert in crisis management. The output must be a json object like that:\n    \t\t\t{\n    \t\t\t\tproblems: [\n    \t\t\t\t  {\n    \t\t\t\t  \tproblemName: ...,\n    \t\t\t\t\tproblemId: ...,\n    \t\t\t\t\tproblemType: ...,\n    \t\t\t\t\tprobability: ...,\n    \t\t\t\t\tpriorityLevel: ...,\n    \t\t\t\t\tdescription: ...,\n    \t\t\t\t\timagesId: [...]\n    \t\t\t\t  },\n    \t\t\t\t  ...\n    \t\t\t\t]\n    \t\t\t}\n";

		@SystemMessage(SYSTEM_MSG)
		AIProblems extractProblemsFromPictures(@UserMessage String userMessage);

	}

}
