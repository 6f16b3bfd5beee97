/*
 * Turns problems described by a language model into generic-model graphs of nodes and edges. Each
 * problem has a name, a type, an optional probability and priority, and may carry risks,
 * opportunities, objectives and image ids. ProblemsExtractor declares a langchain4j AI service
 * whose system message asks for a JSON object with a problems array, and AIProblems.parse maps
 * such JSON onto AIProblem objects. AIProblem has two conversion paths. The instance
 * convertToModel asks the chatbot to invent the problem node and then attaches the matching input
 * picture. The static convertProblemToModel builds the node itself, wires Impacts, Near,
 * Generated_By, Treats or Prevents edges, geolocates nodes, and merges in nested risks,
 * opportunities and objectives through their own converters, combining partial models with
 * GenericModelHelper.pushInModel.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import dev.langchain4j.internal.Json;
import dev.langchain4j.model.output.structured.Description;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.AIPojo;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoAsset;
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
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaGeolocation;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class PojoProblem {

    /**
     * Each constant's text equals its own name, and convertToModel relies on that by passing
     * toString() to GJaxbProblemType.valueOf, so a text that differs from the matching
     * GJaxbProblemType name breaks that lookup.
     */
    public static enum ProblemType{
        TREAT_A_DAMAGE_ACTUALITY("TREAT_A_DAMAGE_ACTUALITY"),
        TREAT_A_BENEFIT_ACTUALITY("TREAT_A_BENEFIT_ACTUALITY"),
        PREVENT_A_RISK("PREVENT_A_RISK"),
        OFFER_AN_OPPORTUNITY("OFFER_AN_OPPORTUNITY");
        private final String text;

        private ProblemType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Jackson reads the JsonProperty names when mapping model output, and langchain4j reads the
     * Description texts when describing this structure to the model, so renaming a property
     * changes the JSON contract on both sides.
     */
    public static class AIProblem extends AIPojo{
    	
    	@JsonProperty(value = "problemName")
    	@Description("the name of the problem")
    	public String problemName;
    	@JsonProperty(value = "problemId")
    	@Description("the identifier (uuid v4) of the problem")
    	public String problemId;
    	@JsonProperty(value = "problemType")
    	@Description("the type of the problem")
    	public ProblemType problemType;
    	/**
    	 * This is a primitive double, so it stays 0.0 when the JSON omits it.
    	 * convertProblemToModel writes it only for PREVENT_A_RISK and OFFER_AN_OPPORTUNITY.
    	 */
    	@JsonProperty(value = "probability")
    	@Description("the probability that this problem occurs (only if problemType='PREVENT_A_RISK' or problemType='OFFER_AN_OPPORTUNITY') occurs (value between 0 and 1)")
    	public double probability;
    	@JsonProperty(value = "description")
    	@Description("the description of the problem")
    	public String description;
    	/**
    	 * This is stored as text through String.valueOf, so 0.75f is written to the priority
    	 * property as "0.75".
    	 */
    	@JsonProperty(value = "priorityLevel")
    	@Description("the priority level of this problem (value between 0 and 1)")
    	public float priorityLevel; 	
    	@JsonProperty(value = "impactedAssets")
    	@Description("the list of impacted assets by this problem")
    	public List<PojoAsset.AIAsset> impactedAssets;
    	@JsonProperty(value = "objectives")
    	@Description("the list of objectives to achieve")
    	public List<PojoObjective.AIObjective> objectives;
    	
    	@JsonProperty(value = "risks")
    	@Description("the list of risks")
    	public List<PojoPotentiality.AIPotentiality> risks;

    	@JsonProperty(value = "opportunities")
    	@Description("the list of opportunities")
    	public List<PojoPotentiality.AIPotentiality> opportunities;

    	/**
    	 * Only the first id in this list is used, by the instance convertToModel.
    	 */
    	@JsonProperty(value = "imagesId")
    	@Description("the list of images identifier that apparts to the same problem")
    	public List<String> imagesId;
    		
		/**
		 * Uses a fresh ObjectMapper on each call. If serialization fails, the stack trace is
		 * printed and null is returned instead of JSON text.
		 */
		@Override
    	public String toString() {
    		String res = null;
    		ObjectMapper objectMapper = new ObjectMapper();
    		        		
    		try {
    	        res = objectMapper.writeValueAsString(this);
    	    } catch (JsonProcessingException e) {
    	        e.printStackTrace();
    	    }
    		
    		return res;
    	}
		
		/**
		 * Builds a problem input with no picture generation, no reference and an associated
		 * objective. A damage actuality goes to inventActualities, and every other type, including
		 * TREAT_A_BENEFIT_ACTUALITY, goes to inventPotentialities. All nodes and edges of the
		 * chatbot's generic model are then copied into a new model, which this method returns.
		 */
		public GJaxbGenericModel convertToModel(List<GJaxbPictureInput> picturesInput,GJaxbContext context, List<GJaxbExternalResourceType> externalResource,AIChatbotImpl aiChatbotImpl) throws Exception {
			
			GJaxbGenericModel model = new GJaxbGenericModel();
			
			GJaxbNode problemNode = null;
			GJaxbProblemInputType problemInput = new GJaxbProblemInputType();
			problemInput.setProblemId(problemId);
			problemInput.setProblemName(problemName);
			problemInput.setProblemType(GJaxbProblemType.valueOf(problemType.toString()));		
			problemInput.setGeneratePicture(false);
			problemInput.setHasRef(GJaxbHasReferenceType.NO);
			problemInput.setGenerateAssociateObjective(true);
			if(problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY)) {				
				GJaxbInventActualities actRequest = new GJaxbInventActualities();
				actRequest.setContext(context);
				actRequest.getActualityInput().add(problemInput);
				GJaxbInventActualitiesResponse actResponse = aiChatbotImpl.inventActualities(actRequest);
				
				// The node is looked up by this problem's id among the returned nodes, and it is
				// used only to attach an image below.
				problemNode = GenericModelHelper.findNodeById(problemId,actResponse.getGenericModel().getNode());					
				model.getNode().addAll(actResponse.getGenericModel().getNode());
				model.getEdge().addAll(actResponse.getGenericModel().getEdge());
			}else {								
				GJaxbInventPotentialities potRequest = new GJaxbInventPotentialities();
				potRequest.setContext(context);
				GJaxbInventPotentialities.PotentialityInput pi = new GJaxbInventPotentialities.PotentialityInput();
				GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput ipi = new GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput();
				pi.getIsolatedPotentialityInput().add(ipi);
				ipi.setPotentiality(problemInput);		
				potRequest.setPotentialityInput(pi);
				GJaxbInventPotentialitiesResponse potResponse = aiChatbotImpl.inventPotentialities(potRequest);
				
				problemNode = GenericModelHelper.findNodeById(problemId,potResponse.getGenericModel().getNode());					
				model.getNode().addAll(potResponse.getGenericModel().getNode());
				model.getEdge().addAll(potResponse.getGenericModel().getEdge());
				
			}
			
			// With ids ["img2","img5"], only "img2" is matched against picturesInput by pictureId.
			// findFirst().get() throws NoSuchElementException when no input picture has that id.
			if(imagesId != null && !imagesId.isEmpty()) {
				String imageId = imagesId.get(0);
				GJaxbPictureInput pInput = picturesInput.stream().filter(pi-> pi.getPictureId().equals(imageId)).findFirst().get();
				// Any geolocation already on the node is replaced by one item view whose point
				// carries only the picture URL as its image. No latitude or longitude is set here.
				problemNode.setGeolocation(new GJaxbNode.Geolocation());
				GJaxbNode.Geolocation.ItemView ivRisk = new GJaxbNode.Geolocation.ItemView();
				ivRisk.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
				ivRisk.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
				ivRisk.getSpecificGeolocation().getNodeMetaGeolocation().setPoint(new GJaxbNodeMetaGeolocation.Point());
				ivRisk.getSpecificGeolocation().getNodeMetaGeolocation().getPoint().setImage(pInput.getPictureUrl());
				problemNode.getGeolocation().getItemView().add(ivRisk);
			}
			
			
			return model;
		}

		/**
		 * Builds the problem node directly from a metamodel concept in a fixed order: node and
		 * properties, optional generated picture, modeling view, impacted assets, location,
		 * reference, potentialities, then objectives. The order matters because problemImgUrl and
		 * impactedAssetPolygon are set by earlier steps and read by later ones. The caller's
		 * externalResource list receives any uploaded pictures.
		 */
		public static GJaxbGenericModel convertProblemToModel(AIProblem aiProblem, GJaxbProblemInputType problemInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbot) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();

			GJaxbNode problem = null;
			
	        String problemImgUrl = null;
	        // Both TREAT types become an Actuality concept typed Damage or Benefit, with a default
	        // icon taken from PojoActuality.
	        if(aiProblem.problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY) || aiProblem.problemType.equals(ProblemType.TREAT_A_BENEFIT_ACTUALITY)) {
	        	problem = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Actuality"));
	        	
	        	if(aiProblem.problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY)) {
	        		GenericModelHelper.findProperty("type", problem.getProperty(), true).setValue("Damage");
	        		problemImgUrl = PojoActuality.actDamageUrl;
	        	}else if(aiProblem.problemType.equals(ProblemType.TREAT_A_BENEFIT_ACTUALITY)) {
	        		GenericModelHelper.findProperty("type", problem.getProperty(), true).setValue("Benefit");
	        		problemImgUrl = PojoActuality.actBeneficeUrl;
	        	}
	        }else if(aiProblem.problemType.equals(ProblemType.PREVENT_A_RISK) || aiProblem.problemType.equals(ProblemType.OFFER_AN_OPPORTUNITY)) {
	        	problem = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Potentiality"));
	        	// The probability is wrapped as a JSON string, so 0.3 is stored as
	        	// {"theoricValue":{"precise":0.3}}.
	        	GenericModelHelper.findProperty("probability", problem.getProperty(), true).setValue("{\"theoricValue\":{\"precise\":" + aiProblem.probability + "}}");
	        	
	        	if(aiProblem.problemType.equals(ProblemType.PREVENT_A_RISK)) {
	        		GenericModelHelper.findProperty("type", problem.getProperty(), true).setValue("Risk");
	        		problemImgUrl = PojoPotentiality.potRiskUrl;
	        	}else if(aiProblem.problemType.equals(ProblemType.OFFER_AN_OPPORTUNITY)) {
	        		GenericModelHelper.findProperty("type", problem.getProperty(), true).setValue("Opportunity");
	        		problemImgUrl = PojoPotentiality.potOpportunityUrl;
	        	}
	        }
	        // The list holds the node object itself, so the id, edges and properties set after
	        // this line are still seen in the model.
	        model.getNode().add(problem);
	        problem.setId(aiProblem.problemId);
	        // BrokenEdges records each outgoing edge together with its source and target ids. The
	        // Impacts and Near steps below append to it.
	        problem.setBrokenEdges(new GJaxbNode.BrokenEdges());
	        GenericModelHelper.findProperty("name", problem.getProperty(), true).setValue(aiProblem.problemName);
	        GenericModelHelper.findProperty("priority", problem.getProperty(), true).setValue(String.valueOf(aiProblem.priorityLevel));
	        
	        // Asks for one picture described by the problem name and reads only the first output.
	        // A non-null URL is uploaded under the id "<problemId>::picture" as image/png, and the
	        // resource is appended to the caller's list. That URL then replaces the default icon
	        // used by the modeling view and the geolocation below.
	        if(problemInput.isGeneratePicture()) {
	        	GJaxbInventPictures pictReq = new GJaxbInventPictures();
	            pictReq.setContext(context);
	            GJaxbInventPictures.PictureInput pictureInput = new GJaxbInventPictures.PictureInput ();
	            pictureInput.setDescription(aiProblem.problemName);
	            pictReq.getPictureInput().add(pictureInput);
	            GJaxbInventPicturesResponse pictResp = aiChatbot.inventPictures(pictReq);
	            String generatedActalityImgUrl = pictResp.getPictureOutput().get(0).getPictureUrl();
	            if(generatedActalityImgUrl != null) {
	            	GJaxbExternalResourceType actualityRsc = PhotosHelper.uploadUrl(generatedActalityImgUrl, problem.getId() + "::" + "picture", "image/png");
	                externalResource.add(actualityRsc);
	                problemImgUrl = generatedActalityImgUrl;
	            }
	        }
	        // Places one view in the Objectives package at 0,0 with a 48 by 48 icon. The view id
	        // gets a new random UUID on each call.
	        problem.setModeling(new GJaxbNode.Modeling());
	        GJaxbNode.Modeling.ItemView iv = new GJaxbNode.Modeling.ItemView();
	        iv.setPackageName("Objectives");
	        iv.setViewId("view_" + UUID.randomUUID().toString());
	        iv.setPosition(new GJaxbPosition());
	        iv.getPosition().setX(0.0f);
	        iv.getPosition().setY(0.0f);
	        
	        iv.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
	        iv.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
	        iv.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
	        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().setView(new GJaxbModelingViewDefinition.View());
	        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setDimension(new GJaxbDimension());
	        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setWidth(48);
	        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getDimension().setHeight(48);
	        iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(problemImgUrl);
	        problem.getModeling().getItemView().add(iv);
	        
	        
	        // Each impact that carries a node gets an Impacts edge from the problem to that asset,
	        // a matching broken edge on the problem, and the asset node added to the model.
	        // Impacts without a node are skipped.
	        List<GJaxbNode> impactedAssets = new ArrayList<GJaxbNode>();
	        for(GJaxbProblemInputType.Impacts impact : problemInput.getImpacts()) {
	        	if(impact.getNode() != null) {
	        		impactedAssets.add(impact.getNode());
	        		GJaxbEdge impacts = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Impacts"));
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
	        
	        // This becomes true only when the input has an explicit point. It blocks both the
	        // asset-derived location below and the polygon placement of potentialities.
	        boolean alreadyGeolocated = false;
	        
	        // An explicit point is copied as it is, and its image is the problem icon chosen
	        // above.
	        if (problemInput.isSetPoint()) {
	            GJaxbPointType point = problemInput.getPoint();
	            problem.setGeolocation(new GJaxbNode.Geolocation());
	            GJaxbNode.Geolocation.ItemView ivAct = new GJaxbNode.Geolocation.ItemView();
	            ivAct.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
	            ivAct.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
	            ivAct.getSpecificGeolocation().getNodeMetaGeolocation().setPoint(new GJaxbNodeMetaGeolocation.Point());
	            ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPoint().setImage(problemImgUrl);
	            ivAct.setPoint(new GJaxbPointType());
	            ivAct.getPoint().setLatitude(point.getLatitude());
	            ivAct.getPoint().setLongitude(point.getLongitude());
	            problem.getGeolocation().getItemView().add(ivAct);	    
	            alreadyGeolocated = true;
	        }
	        
			Polygon impactedAssetPolygon= null;

			// Without an explicit point, the first geometry of the first impacted asset is used. A
			// polygon yields a random inside point and is kept for the potentialities. A JTS Point
			// maps X to longitude and Y to latitude, so Point(2.35, 48.85) gives latitude 48.85
			// and longitude 2.35. Other geometry types leave the point without coordinates.
			if(impactedAssets.size() > 0 && !alreadyGeolocated) {
		        GJaxbNode firstImpactAsset = impactedAssets.get(0);
				List<Geometry> geoms = GeometryHelper.getInstance().extractGeometryFromGJaxbNode(firstImpactAsset);
				if(geoms != null && !geoms.isEmpty()) {
					problem.setGeolocation(new GJaxbNode.Geolocation());
					GJaxbNode.Geolocation.ItemView ivAct = new GJaxbNode.Geolocation.ItemView();
		            ivAct.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
		            ivAct.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
		            ivAct.getSpecificGeolocation().getNodeMetaGeolocation().setPoint(new GJaxbNodeMetaGeolocation.Point());
		            ivAct.getSpecificGeolocation().getNodeMetaGeolocation().getPoint().setImage(problemImgUrl);
		            ivAct.setPoint(new GJaxbPointType());								
		            problem.getGeolocation().getItemView().add(ivAct);
		            Geometry geom = geoms.get(0);
		            if(geom instanceof Polygon) {
		            	impactedAssetPolygon = (Polygon) geom;
		            	Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(impactedAssetPolygon);
		            	ivAct.getPoint().setLatitude(randomPoint.getY());
		            	ivAct.getPoint().setLongitude(randomPoint.getX());
		            }else if(geom instanceof Point) {
		            	Point point = (Point) geom;
		            	ivAct.getPoint().setLatitude(point.getY());
		            	ivAct.getPoint().setLongitude(point.getX());
		            }
		        }        
			}
			
			// A reference other than NO adds a core Near edge from the problem to the reference
			// node, records it as a broken edge, and adds that node to the model.
			if (problemInput.isSetHasRef() && !GJaxbHasReferenceType.NO.equals(problemInput.getHasRef())) {
	            GJaxbNode nearInstance = problemInput.getReference().getNode();
	            GJaxbEdge near = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.core("Near"));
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
			
	        
	        // Each risk is converted with the same problem input and merged in. model is
	        // reassigned because pushInModel returns the combined model. The risk's node is then
	        // found by potentialityId and linked with Generated_By.
	        if(aiProblem.risks != null && !aiProblem.risks.isEmpty()) {
				for(PojoPotentiality.AIPotentiality aiRisk : aiProblem.risks) {
					model = GenericModelHelper.pushInModel(model, aiRisk.convertToModel(problemInput, context, externalResource, aiChatbot));
					
					GJaxbNode potentiality = GenericModelHelper.findNodeById(aiRisk.potentialityId, model.getNode());
					connectPotentialityToProblem(model, problem, potentiality);
					// Has an effect only when a polygon was found and no explicit point was given.
					assignGeoLocFromAera(alreadyGeolocated, impactedAssetPolygon, potentiality);
				}			
			}
	        
	        // Opportunities follow exactly the same steps as risks above.
	        if(aiProblem.opportunities != null && !aiProblem.opportunities.isEmpty()) {
				for(PojoPotentiality.AIPotentiality aiOpportunity : aiProblem.opportunities) {
					model = GenericModelHelper.pushInModel(model, aiOpportunity.convertToModel(problemInput, context, externalResource, aiChatbot));
					
					GJaxbNode potentiality = GenericModelHelper.findNodeById(aiOpportunity.potentialityId, model.getNode());
					connectPotentialityToProblem(model, problem, potentiality);
					assignGeoLocFromAera(alreadyGeolocated, impactedAssetPolygon, potentiality);
				}			
			}
			
			// Objectives supplied by the model take precedence. The generated objective below is
			// created only when this list is null or empty. Every edge points from the objective
			// to the problem: Treats for actualities and Prevents for potentialities.
			if(aiProblem.objectives != null && !aiProblem.objectives.isEmpty()) {
	            for(PojoObjective.AIObjective aiObjective : aiProblem.objectives) {
	                model = GenericModelHelper.pushInModel(model, aiObjective.convertToModel(context, aiChatbot));
	
	                GJaxbNode objective = GenericModelHelper.findNodeById(aiObjective.objectiveId, model.getNode());	
	                
	                if(aiProblem.problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY) || aiProblem.problemType.equals(ProblemType.TREAT_A_BENEFIT_ACTUALITY)) {
						GJaxbEdge treats = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Treats"));
						treats.setSource(objective);
						treats.setTarget(problem);
						model.getEdge().add(treats);	                			
	                }else if(aiProblem.problemType.equals(ProblemType.PREVENT_A_RISK) || aiProblem.problemType.equals(ProblemType.OFFER_AN_OPPORTUNITY)) {
						GJaxbEdge prevents = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Prevents"));        								
						prevents.setSource(objective);
						prevents.setTarget(problem);
						model.getEdge().add(prevents);
					}
	
	            }            
	        }	
	        else if(problemInput.isGenerateAssociateObjective()) {
				GJaxbNode objective = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Objective"));
				model.getNode().add(objective);
				if(aiProblem.problemType.equals(ProblemType.TREAT_A_DAMAGE_ACTUALITY) || aiProblem.problemType.equals(ProblemType.TREAT_A_BENEFIT_ACTUALITY)) {										        								
					GenericModelHelper.findProperty("name", objective.getProperty(),true).setValue("Treats " + GenericModelHelper.getName(problem));
					GJaxbEdge treats = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Treats"));
					treats.setSource(objective);
					treats.setTarget(problem);
					model.getEdge().add(treats);
				}else if(aiProblem.problemType.equals(ProblemType.PREVENT_A_RISK) || aiProblem.problemType.equals(ProblemType.OFFER_AN_OPPORTUNITY)) {        
					GenericModelHelper.findProperty("name", objective.getProperty(),true).setValue("Prevents " + GenericModelHelper.getName(problem));								
	                GJaxbEdge prevents = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Prevents"));        								
	                prevents.setSource(objective);
	                prevents.setTarget(problem);
	                model.getEdge().add(prevents);
				}
				        
	        }
			
			return model;
		}
		
		/**
		 * Each call draws its own random point inside the polygon, so several potentialities are
		 * scattered across the same impacted area. Any geolocation set by the potentiality's own
		 * converter is replaced, and the icon is the opportunity URL only when the type property
		 * equals "Opportunity", otherwise the risk URL.
		 */
		private static void assignGeoLocFromAera(boolean alreadyGeolocated, Polygon impactedAssetPolygon, GJaxbNode potentiality) {
			if(impactedAssetPolygon != null && !alreadyGeolocated) {
				Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(impactedAssetPolygon);
				potentiality.setGeolocation(new GJaxbNode.Geolocation());
				GJaxbNode.Geolocation.ItemView ivRisk = new GJaxbNode.Geolocation.ItemView();
				ivRisk.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
				ivRisk.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
				ivRisk.getSpecificGeolocation().getNodeMetaGeolocation().setPoint(new GJaxbNodeMetaGeolocation.Point());
				ivRisk.getSpecificGeolocation().getNodeMetaGeolocation().getPoint().setImage("Opportunity".equals(GenericModelHelper.findProperty("type", potentiality.getProperty(), true).getValue()) ? PojoPotentiality.potOpportunityUrl : PojoPotentiality.potRiskUrl);
				ivRisk.setPoint(new GJaxbPointType());
				ivRisk.getPoint().setLatitude(randomPoint.getY());
				ivRisk.getPoint().setLongitude(randomPoint.getX());
				potentiality.getGeolocation().getItemView().add(ivRisk);
			}
		}
		
		
		/**
		 * The Generated_By edge runs from the potentiality to the problem and is recorded as a
		 * broken edge on the potentiality. The potentiality's BrokenEdges must already be set,
		 * because it is read without a null check.
		 */
		private static void connectPotentialityToProblem(GJaxbGenericModel model,GJaxbNode problem, GJaxbNode potentiality) throws Exception {
			GJaxbEdge generatedBy = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Generated_By"));
			generatedBy.setSource(potentiality);
			generatedBy.setTarget(problem);
			model.getEdge().add(generatedBy);	

			GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
			be.setEdge(generatedBy);
			be.setSourceId(potentiality.getId());
			be.setTargetId(problem.getId());
			potentiality.getBrokenEdges().getBrokenEdge().add(be);
		}
    }

    /**
     * Wraps the problems array that the extractor returns and that parse reads.
     */
    public static class AIProblems extends AIPojo{
    
        @JsonProperty(value = "problems")
        @Description("the list of problems")
        List<AIProblem> problems;

		/**
		 * Uses the chatbot-invented path for every problem, with the same pictures, context and
		 * resource list, and accumulates the results through pushInModel.
		 */
		public GJaxbGenericModel convertToModel(List<GJaxbPictureInput> picturesInput, GJaxbContext context, List<GJaxbExternalResourceType> externalResource, AIChatbotImpl aiChatbotImpl) throws Exception {
			GJaxbGenericModel model = new GJaxbGenericModel();
			
			for(AIProblem aiProblem : problems) {
				model = GenericModelHelper.pushInModel(model, aiProblem.convertToModel(picturesInput, context, externalResource,aiChatbotImpl) );
			}
			
			return model;
		}
		
		/**
		 * The JSONObject is turned back into text and deserialized with langchain4j's Json helper.
		 */
		public static AIProblems parse(JSONObject jsonObject) {
	        return Json.fromJson(jsonObject.toString(), AIProblems.class);
		}
    }
    
    /**
     * langchain4j turns this interface into a service. The method argument becomes the user
     * message, and the JSON answer is mapped onto AIProblems.
     */
    public static interface ProblemsExtractor{
		
		/**
		 * The template lists only the scalar fields and imagesId. Risks, opportunities, objectives
		 * and impactedAssets stay null unless the model adds them on its own. The leading spaces
		 * and tabs are sent as they appear in the string.
		 */
		public static final String SYSTEM_MSG = 
					"    \t\t\tYou are an expert in crisis management. The output must be a json object like that:\n"
					+ "    \t\t\t{\n"
					+ "    \t\t\t\tproblems: [\n"
					+ "    \t\t\t\t  {\n"
					+ "    \t\t\t\t  \tproblemName: ...,\n"
					+ "    \t\t\t\t\tproblemId: ...,\n"
					+ "    \t\t\t\t\tproblemType: ...,\n"
					+ "    \t\t\t\t\tprobability: ...,\n"
					+ "    \t\t\t\t\tpriorityLevel: ...,\n"
					+ "    \t\t\t\t\tdescription: ...,\n"
					+ "    \t\t\t\t\timagesId: [...]\n"
					+ "    \t\t\t\t  },\n"
					+ "    \t\t\t\t  ...\n"
					+ "    \t\t\t\t]\n"
					+ "    \t\t\t}\n";

		@SystemMessage(value={SYSTEM_MSG})
	    public AIProblems extractProblemsFromPictures(@UserMessage String userMessage); 
	}

}
