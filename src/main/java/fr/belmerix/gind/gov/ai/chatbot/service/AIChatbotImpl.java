/*
 * Exposes a SOAP web service that turns modelling requests into generated graph fragments and text
 * answers, using chat, image and embedding models plus Google Maps place lookups. The
 * extractor-based operations share one path: build a LangChain4j extractor for the selected model,
 * fill a small AI object from each input, let the model complete it, convert the result to nodes
 * and edges, merge everything into one GJaxbGenericModel and finally drop duplicate nodes and
 * edges. Several operations reuse others in-process, such as query, queryOnPictures,
 * inventPersons, inventGoods and inventPictures. One in-memory embedding store and one sensor-name
 * counter map live on the instance and are shared by every request; loadDocumentsForRAG and
 * restoreRAGFromDirectory fill the store, and every extractor reads it.
 */
package fr.belmerix.gind.gov.ai.chatbot.service;

import static fr.belmerix.gind.commons.utils.color.ColorHelper.formatColorToHexaString;
import static fr.belmerix.gind.commons.utils.color.ColorHelper.randomBrighterColor;
import static fr.belmerix.gind.commons.utils.color.ColorHelper.randomDarkerColor;
import static fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoSensor.createThresholds;
import static fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoSensor.getSensorUrl;
import static fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoSensor.setGeolocOnSensor;
import static fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoSensor.setPilots;
import static fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoSensor.setSensorImageModeling;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.ImageResult;
import com.google.maps.PlaceDetailsRequest;
import com.google.maps.PlacesApi;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.PlaceDetails;
import com.google.maps.model.PlacesSearchResponse;
import com.google.maps.model.PlacesSearchResult;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.loader.FileSystemDocumentLoader;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.image.Image;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.image.ImageModel;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.rag.content.retriever.EmbeddingStoreContentRetriever;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.output.ServiceOutputParser;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.ModelBuilderSelector;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama.OllamaContainerConfig;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.model.ollama.OllamaManager;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoAsset.AIAsset;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoAsset.AssetType;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoFunction.AIFunction;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoFunction.FunctionExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoGood.AIGood;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoGood.AIGroupOfGoods;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoGood.GoodExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoPerson.AIGroupOfPersons;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoPerson.PersonExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoRole.AIRoleForGood;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoRole.AIRoleForPerson;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoRole.RoleExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoSensor;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoTerritory;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoTerritory.AITerritory;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.context.PojoTerritory.TerritoryExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoActuality.AIActuality;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoActuality.ActualityExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoActuality.ActualityType;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoPotential.AIPotential;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoPotential.AIPotentials;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoPotential.PotentialExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoPotentiality.AIPotentialities;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoPotentiality.AIPotentiality;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoPotentiality.PotentialityExtractor;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoPotentiality.PotentialityType;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoProblem.AIProblem;
import fr.belmerix.gind.gov.ai.chatbot.service.pojo.objectives.PojoProblem.AIProblems;
import fr.belmerix.gind.gov.ai.chatbot.service.tools.IdGenerator;
import fr.belmerix.gind.gov.ai.chatbot.service.util.PhotosHelper;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.FaultMessage;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAddressInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExportDocumentsFromRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExportDocumentsFromRAGResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExportDocumentsFromRAGResponse.FileIntoRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbGoodInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbGroupType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbHasReferenceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualities;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualitiesFromPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualitiesFromPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualitiesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventBuildings;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventBuildingsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventCodeExplanation;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventCodeExplanationResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctions;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctions.FunctionInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctionsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGoods;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGoodsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroups;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroups.GroupInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroupsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventIots;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventIotsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersons;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersonsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPositionFromTerritory;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPositionFromTerritoryResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotential;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotential.PotentialInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialities;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialities.PotentialityInput.IsolatedPotentialityInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialities.PotentialityInput.PotentialityFromPotentialInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialitiesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRoads;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRoadsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRoles;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRolesFromObjectives;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRolesFromObjectivesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRolesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors.SensorInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensorsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTerritories;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTerritoriesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTweets;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTweets.TweetInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTweetsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbLoadDocumentsForRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbLoadDocumentsForRAG.FileForRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbLoadDocumentsForRAGResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPersonInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPictureInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbProblemInputType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbProblemType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQuery;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRestoreRAGFromDirectory;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRestoreRAGFromDirectoryResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRole;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleForType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRoleInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRolesFromObjectivesInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRolesFromObjectivesInput.ObjectiveInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSemanticMethodType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureDedicatedType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorNatureOthersType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSensorType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarAnalysisType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel.SimilarityLevelInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevelResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevelResponse.SimilarityLevelOutput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSyntacticMethodType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThreshold;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbThresholdType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbUnpreciseAddressInput;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbArea;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode.BrokenEdges.BrokenEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.genericmodel.ObjectFactory;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaGeolocation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.tweet.GJaxbExtendedEntities;
import fr.belmerix.gind.tweet.GJaxbMediaObject;
import fr.belmerix.gind.tweet.GJaxbTweetObject;
import fr.belmerix.gind.wsdl11.WSDLDefinitionsManager;

import gind.org.xmlsoap.schemas.wsdl.GJaxbTDefinitions;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTOperation;
import gind.org.xmlsoap.schemas.wsdl.GJaxbTPortType;

import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simmetrics.StringMetric;
import org.simmetrics.metrics.StringMetrics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the generated AiChatbot interface with the bare parameter style, so each operation
 * takes and returns a single JAXB element; XmlSeeAlso registers both object factories so
 * generic-model types and chatbot types can be bound. All fields are per instance, and every
 * operation on the instance reads or updates the same ones.
 */
@WebService(name = "ai_chatbot", targetNamespace = "http://www.gind.belmerix.fr/gov/ai_chatbot/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class, fr.belmerix.gind.gov.ai_chatbot.ObjectFactory.class})
public class AIChatbotImpl implements AiChatbot {

	// Used for warnings when a Google place lookup fails or no image creation model exists, and
	// for debug traces of RAG ingestion; most other diagnostics go to standard output.
	private static final Logger LOG = LoggerFactory.getLogger(AIChatbotImpl.class.getName());

	// How many times inventCodeExplanation asks the model before giving up on its replies.
	private static final int CODE_EXPLANATION_ATTEMPTS = 3;

	// Read from the GOOGLE_API_KEY variable; stays null when the variable is absent.
	private String googleMapsKey = null;
	// Google Maps client, built only when the key exists. inventTerritories checks it for null to
	// choose between Google and the territory extractor, inventGroups skips the place search when
	// it is null, and the sensor geolocation helper receives it as is.
	private GeoApiContext geoApiContext = null;
	// Running counter per sensor nature, or per type for spatial sensors, used to number sensor
	// names. It is never reset, so numbers keep growing across requests on the same instance: the
	// first spatial sensor is "spatial sensor 1" and the next one, even in a later call, is
	// "spatial sensor 2".
	private Map<String, Integer> sensorNatureMap = new HashMap<>();
	// Base address of the IoT tool, taken from the "tools_r-iopiot" context key; inventIots
	// appends a slash and a name to it to build each camera endpoint.
	private String riopiotAddress = null;
	// Client of the governance core, built from the "governance" context key; inventPersons
	// queries it for existing persons and needs it set.
	private CoreGov coreGovClient = null;
	// Single store for retrieval-augmented generation. Every extractor built by getExtractor reads
	// from it and both RAG loading operations write to it, whatever the collaboration or knowledge
	// space. It lives only in memory, so a new instance starts empty until restoreRAGFromDirectory
	// re-ingests the saved files.
	private InMemoryEmbeddingStore<TextSegment> embeddingStore = null;

	// Reads its settings from the environment and from the optional context map. A null map leaves
	// the IoT address and the governance client null and starts no Ollama container. The Google
	// base URL override comes from GOOGLE_MAPS_BASE_URL and is passed on even when that variable
	// is unset.
	public AIChatbotImpl(Map<String, Object> context) throws Exception {
		if (System.getenv("GOOGLE_API_KEY") != null) {
			this.googleMapsKey = System.getenv("GOOGLE_API_KEY");
			this.geoApiContext = new GeoApiContext.Builder().apiKey(googleMapsKey).baseUrlOverride(System.getenv("GOOGLE_MAPS_BASE_URL")).build();
		}
		if (context != null) {
			if (context.containsKey("tools_r-iopiot")) {
				this.riopiotAddress = context.get("tools_r-iopiot").toString();
			}
			if (context.containsKey("governance")) {
				// Every "/gov" in the address is replaced by "/GovCore", so a value ending in
				// ".../gov" gives a client on ".../GovCore".
				coreGovClient = CoreGovClient.createClient(context.get("governance").toString().replace("/gov", "/GovCore"));
			}
			if (context.containsKey("ollama")) {
				// The "ollama" value must be JSON array text; each element is parsed into a
				// container configuration and registered before the embedded container starts, so
				// a malformed value makes the constructor throw.
				OllamaManager.getInstance().addContainers(OllamaContainerConfig.parse(new JSONArray(context.get("ollama").toString())));
				OllamaManager.getInstance().startEmbeddedContainer();
			}
		}
		// The store is created last and empty on each construction; nothing here reloads the saved
		// RAG files.
		embeddingStore = new InMemoryEmbeddingStore<>();
	}

	// Builds a LangChain4j AI service for the given extractor interface on the chat model that the
	// context selects, always wired to the shared embedding store as its content retriever. A new
	// service is built on every call, and none is cached.
	private <T> T getExtractor(Class<T> extractorClass, GJaxbContext context) throws Exception {
		// The four Ollama choices get no tools; any other selected bot also registers an
		// IdGenerator instance as a tool the model may call.
		if (GJaxbAiChatBotType.OLLAMA_MISTRAL.equals(context.getSelectedAiChatBot())
				|| GJaxbAiChatBotType.OLLAMA_MISTRAL_SMALL.equals(context.getSelectedAiChatBot())
				|| GJaxbAiChatBotType.OLLAMA_LLAMA_3_2.equals(context.getSelectedAiChatBot())
				|| GJaxbAiChatBotType.OLLAMA_DEEPSEEK_R_1.equals(context.getSelectedAiChatBot())) {

			return AiServices.builder(extractorClass)
					.chatLanguageModel(ModelBuilderSelector.getInstance().getSelectedChatModel(context))
					.contentRetriever(EmbeddingStoreContentRetriever.from(embeddingStore)) // RAG
					.build();
		} else {
			return AiServices.builder(extractorClass)
					.chatLanguageModel(ModelBuilderSelector.getInstance().getSelectedChatModel(context))
					.contentRetriever(EmbeddingStoreContentRetriever.from(embeddingStore)) // RAG
					.tools(new IdGenerator())
					.build();
		}
	}

	// Sends the user messages, joined by newlines, as one user message together with the system
	// message, and returns the raw text, trimmed of a json fence when present.
	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage {
		GJaxbQueryResponse resp = new GJaxbQueryResponse();
		String response = null;
		try {
			// Create messages
			UserMessage userMessage = UserMessage.from(String.join("\n", parameters.getUserMessage()));
			// The system message is passed after the user message; the reply is read as the text
			// of the single AI message the model returns.
			SystemMessage systemMessage = SystemMessage.from(parameters.getSystemMessage());

			// Send formated request to service
			response = ModelBuilderSelector.getInstance().getSelectedChatModel(parameters.getContext()).chat(userMessage, systemMessage)
					.aiMessage().text();

			// Only replies that begin with a json fence are trimmed, keeping the text between the
			// first "```json" and the last "```": "```json\n{...}\n```" becomes "\n{...}\n". An
			// unclosed fence, as in a reply cut by the token limit, keeps the text after it.
			if (response.startsWith("```json")) {
				int begin = response.indexOf("```json") + "```json".length();
				int end = response.lastIndexOf("```");
				response = response.substring(begin, end < begin ? response.length() : end);
			}

		} catch (Exception e) {
			// A model error or a failure while trimming is rethrown as a FaultMessage with the
			// original message and cause; in-process callers such as similarityLevel, inventTweets
			// and inventCodeExplanation receive it directly.
			throw new FaultMessage(e.getMessage(), null, e);
		}
		resp.setResponse(response);
		return resp;
	}

	// Sends text prompts and pictures to the image-analysis chat model of the selected bot and
	// returns its raw reply. All texts and images go into one user message, preceded by the
	// optional system message. Each picture is introduced by a text that names its id, so the
	// model can refer to it. It is then added by URL, as a data URI passed whole, or as bare
	// Base64 with a MIME type that defaults to image/png. A picture with neither URL nor Base64
	// data contributes only its id text.
	@Override
	public GJaxbQueryOnPicturesResponse queryOnPictures(GJaxbQueryOnPictures parameters) throws FaultMessage {
		GJaxbQueryOnPicturesResponse resp = new GJaxbQueryOnPicturesResponse();
		try {

			ChatLanguageModel imageAnalysisChatLanguageModel = ModelBuilderSelector.getInstance().getSelectedImageAnalysisChatModel(parameters.getContext());
			// Not every bot has an image-analysis model; the selector returns null in that case
			// and the request fails before anything is sent.
			if (imageAnalysisChatLanguageModel == null) {
				throw new Exception("Image analysis chat model not supported on " + parameters.getContext().getSelectedAiChatBot());
			}

			List<ChatMessage> chatMessages = new ArrayList<>();
			// Create system messages
			if (parameters.isSetSystemMessage()) {
				SystemMessage systemMessage = SystemMessage.from(parameters.getSystemMessage());
				chatMessages.add(systemMessage);
			}

			// Create prompts
			List<Content> userContents = new ArrayList<>();
			// ... texts
			for (String userMsg : parameters.getUserMessage()) {
				userContents.add(TextContent.from(userMsg));
			}
			// ... and images
			for (GJaxbPictureInput pictureInput : parameters.getPictureInput()) {
				userContents.add(TextContent.from("image identifier (imageId) of image below : " + pictureInput.getPictureId()));
				if (pictureInput.isSetPictureUrl()) {
					userContents.add(ImageContent.from(Image.builder().url(pictureInput.getPictureUrl()).build())); // (1st option) url
				} else if (pictureInput.isSetPictureDataEncodedBase64()) {
					// ... add like an ImageContent directly
					if (pictureInput.getPictureDataEncodedBase64().startsWith("data:")) {
						// A value that starts with "data:" already carries its MIME type, so it is
						// passed whole at high detail. The URL branch above wins when both URL and
						// data are set.
						userContents.add(ImageContent.from(pictureInput.getPictureDataEncodedBase64(), ImageContent.DetailLevel.HIGH));
					} else {
						// ... add like an Image with Base64 data
						String mimeType = "image/png";
						if (pictureInput.isSetPictureMimeType()) {
							mimeType = pictureInput.getPictureMimeType();
						}
						userContents.add(ImageContent.from(Image.builder().base64Data(pictureInput.getPictureDataEncodedBase64()).mimeType(mimeType).build())); // (2nd option) base 64 image
					}
				}
			}

			// Create user message
			UserMessage userMessage = UserMessage.from(userContents);
			chatMessages.add(userMessage);

			ChatResponse response = imageAnalysisChatLanguageModel.chat(chatMessages);

			String buffer = response.aiMessage().text();
			// A reply that begins with a json fence keeps only the text between the first
			// "```json" and the last "```"; any other reply is returned untouched.
			if (buffer.startsWith("```json")) {
				buffer = buffer.substring(buffer.indexOf("```json") + "```json".length(), buffer.lastIndexOf("```"));
			}
			resp.setResponse(buffer);
		} catch (Exception e) {
			throw new FaultMessage(e.getMessage(), null, e);
		}
		return resp;
	}

	// Completes each function input with the model and merges the results into one model. The
	// prompt is the text form of an AIFunction that holds the id, the name and a job name. The job
	// name is the attached role node's name, or "undefined" when there is none. The role node
	// itself is then added beside the converted function, and several inputs that share a role are
	// reduced to one node by the final de-duplication.
	@Override
	public GJaxbInventFunctionsResponse inventFunctions(GJaxbInventFunctions parameters) throws FaultMessage {
		GJaxbInventFunctionsResponse response = new GJaxbInventFunctionsResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			FunctionExtractor extractor = getExtractor(FunctionExtractor.class, parameters.getContext());

			for (FunctionInput input : parameters.getFunctionInput()) {
				AIFunction aifunct = new AIFunction();
				aifunct.functionId = input.getFunctionId();
				aifunct.functionName = input.getFunctionName();
				aifunct.jobName = "undefined";
				if (input.getAssociatedRole() != null && input.getAssociatedRole().getNode() != null) {
					aifunct.jobName = GenericModelHelper.getName(input.getAssociatedRole().getNode());
				}

				// One model call is made per input; a failing call aborts the whole request
				// through the catch below, and results already merged are lost.
				AIFunction aifunctionCompleted = extractor.extractFunctionFrom(aifunct.toString());
				System.out.println(aifunctionCompleted);
				model = GenericModelHelper.pushInModel(model, aifunctionCompleted.convertToModel(input));

				if (input.getAssociatedRole() != null && input.getAssociatedRole().getNode() != null) {
					model.getNode().add(input.getAssociatedRole().getNode());
				}
			}

			// The helpers' results are not assigned, so they work in place on the model's own node
			// and edge lists, once after all inputs.
			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Asks the role extractor to complete each role input by its name, using the person variant or
	// the good variant of the prompt according to the role type. Inputs of any other type are
	// skipped without notice. The service instance is passed to convertToModel along with the
	// context.
	@Override
	public GJaxbInventRolesResponse inventRoles(GJaxbInventRoles parameters) throws FaultMessage {
		GJaxbInventRolesResponse response = new GJaxbInventRolesResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			RoleExtractor extractor = getExtractor(RoleExtractor.class, parameters.getContext());

			for (GJaxbRoleInput input : parameters.getRoleInput()) {
				// Every input must carry a role type, because it is dereferenced here before any
				// comparison.
				if (input.getRoleType().equals(GJaxbRoleForType.PERSON)) {
					AIRoleForPerson aiRole = new AIRoleForPerson();
					aiRole.setRoleName(input.getRoleName());
					AIRoleForPerson aiRoleCompleted = extractor.extractRoleForPersonFrom(aiRole.getRoleName().toString());
					System.out.println(aiRoleCompleted);
					model = GenericModelHelper.pushInModel(model, aiRoleCompleted.convertToModel(input, parameters.getContext(), this));
				} else if (input.getRoleType().equals(GJaxbRoleForType.GOOD)) {
					AIRoleForGood aiRole = new AIRoleForGood();
					aiRole.setGoodName(input.getRoleName());
					AIRoleForGood aiRoleCompleted = extractor.extractRoleForGoodFrom(aiRole.getGoodName().toString());
					System.out.println(aiRoleCompleted);
					model = GenericModelHelper.pushInModel(model, aiRoleCompleted.convertToModel(input, parameters.getContext(), this));
				}
			}

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Derives person roles from objectives. Each objective's id and name are wrapped in an
	// AIProblem whose text form is the prompt. The completed role is converted with a fresh role
	// input that states only the person type. One model call is made per objective, across all
	// inputs.
	@Override
	public GJaxbInventRolesFromObjectivesResponse inventRolesFromObjectives(GJaxbInventRolesFromObjectives parameters) throws FaultMessage {
		GJaxbInventRolesFromObjectivesResponse response = new GJaxbInventRolesFromObjectivesResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			RoleExtractor extractor = getExtractor(RoleExtractor.class, parameters.getContext());

			for (GJaxbRolesFromObjectivesInput input : parameters.getRolesFromObjectivesInput()) {
				for (ObjectiveInput obj : input.getObjectiveInput()) {
					AIProblem problem = new AIProblem();
					problem.problemId = obj.getObjectiveId();
					problem.problemName = obj.getObjectiveName();

					AIRoleForPerson aiRoleCompleted = extractor.extractRoleForPersonFromProblem(problem.toString());
					System.out.println(aiRoleCompleted);

					GJaxbRoleInput roleInput = new GJaxbRoleInput();
					roleInput.setRoleType(GJaxbRoleForType.PERSON);
					model = GenericModelHelper.pushInModel(model, aiRoleCompleted.convertToModel(roleInput, parameters.getContext(), this));
				}
			}

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Completes actualities and merges them. TREAT_A_DAMAGE_ACTUALITY maps to DAMAGE and
	// TREAT_A_BENEFIT_ACTUALITY to BENEFIT; any other or missing problem type leaves the actuality
	// type unset.
	@Override
	public GJaxbInventActualitiesResponse inventActualities(GJaxbInventActualities parameters) throws FaultMessage {
		GJaxbInventActualitiesResponse response = new GJaxbInventActualitiesResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			ActualityExtractor extractor = getExtractor(ActualityExtractor.class, parameters.getContext());

			for (GJaxbProblemInputType actualityInput : parameters.getActualityInput()) {
				AIActuality aiActualityToComplete = new AIActuality();
				aiActualityToComplete.actualityName = actualityInput.getProblemName();
				aiActualityToComplete.actualityId = actualityInput.getProblemId();
				if (actualityInput.getProblemType() != null) {
					if (actualityInput.getProblemType().equals(GJaxbProblemType.TREAT_A_DAMAGE_ACTUALITY)) {
						aiActualityToComplete.actualityType = ActualityType.DAMAGE;
					} else if (actualityInput.getProblemType().equals(GJaxbProblemType.TREAT_A_BENEFIT_ACTUALITY)) {
						aiActualityToComplete.actualityType = ActualityType.BENEFIT;
					}
				}

				// Do extracte or not ?
				if (actualityInput.isSetHasRef() && GJaxbHasReferenceType.YES.equals(actualityInput.getHasRef())) {
					model = GenericModelHelper.pushInModel(model, aiActualityToComplete.convertToModel(actualityInput, parameters.getContext(),
							response.getExternalResource(), this));
				} else {
					AIActuality aiActualityCompleted = extractor.extractActuality(aiActualityToComplete.toString());
					System.out.println(aiActualityCompleted);
					model = GenericModelHelper
							.pushInModel(model, aiActualityCompleted.convertToModel(actualityInput, parameters.getContext(), response.getExternalResource(), this));
				}
			}

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Finds problems shown in pictures by delegating to queryOnPictures with a crisis-management
	// system message, then parses the reply into AIProblems and converts it with the original
	// picture inputs, so problems can be linked back to the images they were found in.
	@Override
	public GJaxbInventActualitiesFromPicturesResponse inventActualitiesFromPictures(GJaxbInventActualitiesFromPictures parameters) throws FaultMessage {
		GJaxbInventActualitiesFromPicturesResponse response = new GJaxbInventActualitiesFromPicturesResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			GJaxbQueryOnPictures request = new GJaxbQueryOnPictures();
			request.setContext(parameters.getContext());
			request.setSystemMessage("    \t\t\tYou are an expert in crisis management. The output must be a json object like that:\n"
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
					+ "    \t\t\t}\n");

			// The parser supplies LangChain4j's format instructions for AIProblems. They are
			// appended to the question, so the model's JSON should match what AIProblems.parse
			// reads.
			String instruction = new ServiceOutputParser().outputFormatInstructions(AIProblems.class);
			request.getUserMessage().add("Are there any danger in these images, if so, what are they ? " + instruction);
			request.getPictureInput().addAll(parameters.getPictureInput());
			GJaxbQueryOnPicturesResponse resp = queryOnPictures(request);

			// After fence trimming the reply must be one JSON object; surrounding prose makes
			// JSONObject throw and the request fails with a FaultMessage.
			AIProblems aiProblemsFound = AIProblems.parse(new JSONObject(resp.getResponse()));
			System.out.println(aiProblemsFound);
			model = GenericModelHelper.pushInModel(model,
					aiProblemsFound.convertToModel(parameters.getPictureInput(), parameters.getContext(), response.getExternalResource(), this));

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Dispatches on the choice that the potentiality input carries: isolated potentialities, or
	// potentialities derived from a potential. If neither choice is set, the method returns null
	// rather than an empty response.
	@Override
	public GJaxbInventPotentialitiesResponse inventPotentialities(GJaxbInventPotentialities parameters) throws FaultMessage {
		GJaxbInventPotentialitiesResponse response = null;
		try {
			if (parameters.getPotentialityInput().isSetIsolatedPotentialityInput()) {
				response = inventPotentialitiesIsolated(parameters.getPotentialityInput().getIsolatedPotentialityInput(), parameters.getContext());
			} else if (parameters.getPotentialityInput().isSetPotentialityFromPotentialInput()) {
				response = inventPotentialitiesFromPotential(parameters.getPotentialityInput().getPotentialityFromPotentialInput(), parameters.getContext());
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// For each input builds an AIPotential from the potential node's id, name and description,
	// plus one susceptible asset taken from the asset node, then asks the extractor for the
	// potentialities these imply. Failures are wrapped as FaultMessage here, and the caller wraps
	// them once more with the same message.
	private GJaxbInventPotentialitiesResponse inventPotentialitiesFromPotential(List<PotentialityFromPotentialInput> potentialityFromPotentialInput,
			GJaxbContext context) throws Exception {
		GJaxbInventPotentialitiesResponse response = new GJaxbInventPotentialitiesResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			PotentialityExtractor extractor = getExtractor(PotentialityExtractor.class, context);

			for (PotentialityFromPotentialInput input : potentialityFromPotentialInput) {
				AIPotential potential = new AIPotential();
				potential.potentialId = input.getPotential().getNode().getId();
				potential.potentialName = GenericModelHelper.getName(input.getPotential().getNode());
				// The potential node's description property is read through findProperty and its
				// value is used directly.
				potential.description = GenericModelHelper.findProperty("description", input.getPotential().getNode().getProperty(), true).getValue();
				potential.susceptibleAssets = new ArrayList<>();
				AIAsset susceptibleAsset = new AIAsset();
				susceptibleAsset.assetId = input.getSusceptibleAsset().getNode().getId();
				susceptibleAsset.assetName = GenericModelHelper.getName(input.getSusceptibleAsset().getNode());
				// The asset type is the local part of the node's qualified type, matched to an
				// AssetType constant by exact name; a type with no matching constant makes valueOf
				// throw IllegalArgumentException, which fails the whole request.
				susceptibleAsset.assetType = AssetType.valueOf(input.getSusceptibleAsset().getNode().getType().getLocalPart());
				potential.susceptibleAssets.add(susceptibleAsset);

				AIPotentialities aiPotentialities = extractor.extractPotentialitiesFromPotential(potential.toString());
				System.out.println(aiPotentialities);
				model = GenericModelHelper.pushInModel(model, aiPotentialities.convertToModel(input, context, this));
			}

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Completes isolated potentialities one model call at a time. PREVENT_A_RISK maps to RISK and
	// OFFER_AN_OPPORTUNITY to OPPORTUNITY; any other type leaves the potentiality type unset. The
	// method is public and carries its own wrapped SOAP binding annotation.
	@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
	public GJaxbInventPotentialitiesResponse inventPotentialitiesIsolated(List<IsolatedPotentialityInput> isolatedPotentialityInputs, GJaxbContext context) throws Exception {
		GJaxbInventPotentialitiesResponse response = new GJaxbInventPotentialitiesResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			PotentialityExtractor extractor = getExtractor(PotentialityExtractor.class, context);

			for (IsolatedPotentialityInput isolatedPotentialityInput : isolatedPotentialityInputs) {
				AIPotentiality aiPotentialityToComplete = new AIPotentiality();
				aiPotentialityToComplete.potentialityName = isolatedPotentialityInput.getPotentiality().getProblemName();
				aiPotentialityToComplete.potentialityId = isolatedPotentialityInput.getPotentiality().getProblemId();

				if (isolatedPotentialityInput.getPotentiality().getProblemType() != null) {
					if (isolatedPotentialityInput.getPotentiality().getProblemType().equals(GJaxbProblemType.PREVENT_A_RISK)) {
						aiPotentialityToComplete.potentialityType = PotentialityType.RISK;
					} else if (isolatedPotentialityInput.getPotentiality().getProblemType().equals(GJaxbProblemType.OFFER_AN_OPPORTUNITY)) {
						aiPotentialityToComplete.potentialityType = PotentialityType.OPPORTUNITY;
					}
				}

				AIPotentiality aiPotentialityCompleted = extractor.extractPotentiality(aiPotentialityToComplete.toString());
				System.out.println(aiPotentialityCompleted);
				model = GenericModelHelper.pushInModel(model,
						aiPotentialityCompleted.convertToModel(isolatedPotentialityInput, context, response.getExternalResource(), this));
			}

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Collects every input asset into one list and makes a single model call for the whole list,
	// so the model sees all assets together. The prompt is the list's text form, built from each
	// AIAsset's own toString. The asset type and description are read the same way as in
	// inventPotentialitiesFromPotential.
	@Override
	public GJaxbInventPotentialResponse inventPotential(GJaxbInventPotential parameters) throws FaultMessage {
		GJaxbInventPotentialResponse response = new GJaxbInventPotentialResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			List<AIAsset> assets = new ArrayList<>();

			PotentialExtractor extractor = getExtractor(PotentialExtractor.class, parameters.getContext());

			for (PotentialInput input : parameters.getPotentialInput()) {
				AIAsset asset = new AIAsset();
				asset.assetId = input.getFromAsset().getNode().getId();
				asset.assetName = GenericModelHelper.getName(input.getFromAsset().getNode());
				asset.assetType = AssetType.valueOf(input.getFromAsset().getNode().getType().getLocalPart());
				asset.assetDescription = GenericModelHelper.findProperty("description", input.getFromAsset().getNode().getProperty(), true).getValue();
				assets.add(asset);
			}

			AIPotentials aiPotentialsCompleted = extractor.extractPotentialFromAssets(assets.toString());
			System.out.println(aiPotentialsCompleted);
			model = GenericModelHelper.pushInModel(model, aiPotentialsCompleted.convertToModel(parameters.getPotentialInput(), parameters.getContext(), this));

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Invents persons for each group input while steering away from names that already exist. It
	// first runs a Cypher query on the current collaboration and knowledge space of the governance
	// core to gather the names of all Person nodes, then passes that list into every prompt.
	@Override
	public GJaxbInventPersonsResponse inventPersons(GJaxbInventPersons parameters) throws FaultMessage {
		GJaxbInventPersonsResponse response = new GJaxbInventPersonsResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			// récupérer toutes les personnes du graphe
			fr.belmerix.gind.gov.core_gov.GJaxbQuery query = new fr.belmerix.gind.gov.core_gov.GJaxbQuery();
			query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			query.getSelectedKnowledgeSpace().setCollaborationName(parameters.getContext().getCurrentCollaborationName());
			query.getSelectedKnowledgeSpace().setKnowledgeName(parameters.getContext().getCurrentKnowledgeSpaceName());
			// The label is the collaboration-qualified Person type in backquotes, which Cypher
			// needs when a label holds characters not allowed in a bare name.
			query.setQuery("match (p:`" + GenericModelHelper.collab("Person") + "`) return p;");
			fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse queryResp = coreGovClient.query(query);
			List<String> avoidsNames = new ArrayList<>();
			// Names are gathered only from a single result that holds a model; any other reply
			// leaves the list empty.
			if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null) {
				for (GJaxbNode node : queryResp.getSingle().getGenericModel().getNode()) {
					avoidsNames.add(GenericModelHelper.getName(node));
				}
			}

			PersonExtractor extractor = getExtractor(PersonExtractor.class, parameters.getContext());

			for (GJaxbPersonInput input : parameters.getPersonInput()) {
				AIGroupOfPersons aiGroup = new AIGroupOfPersons();
				aiGroup.groupId = input.getGroupId();
				aiGroup.numberOfPersonsInGroup = input.getNumber();
				// The same list object is given to every group and grows after each one, so later
				// prompts also avoid the names just invented.
				aiGroup.avoidNames = avoidsNames;

				AIGroupOfPersons aiGroupCompleted = extractor.extractGroupOfPersons(aiGroup.toString());
				System.out.println(aiGroupCompleted);
				model = GenericModelHelper.pushInModel(model, aiGroupCompleted.convertToModel(input, parameters.getContext(), response.getExternalResource(), this));

				// The search runs over the whole merged model, not just the new group, so names
				// from earlier groups are appended again.
				List<GJaxbNode> newPersons = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Person"), model.getNode());
				for (GJaxbNode node : newPersons) {
					avoidsNames.add(GenericModelHelper.getName(node));
				}
			}

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Creates groups of goods, each described by a model string built from the names of its role
	// nodes. With useAIForGroupOfGoods set, the extractor invents the goods; otherwise the goods
	// are numbered from the model string and no model call is made.
	@Override
	public GJaxbInventGoodsResponse inventGoods(GJaxbInventGoods parameters) throws FaultMessage {
		GJaxbInventGoodsResponse response = new GJaxbInventGoodsResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			GoodExtractor extractor = getExtractor(GoodExtractor.class, parameters.getContext());

			for (GJaxbGoodInput input : parameters.getGoodInput()) {
				AIGroupOfGoods aiGroup = new AIGroupOfGoods();
				aiGroup.groupId = input.getGroupId();
				aiGroup.numberOfPGoodsInGroup = input.getNumber();
				aiGroup.model = "";
				// Each role name is followed by ", ", so the roles Truck and Ambulance give
				// "Truck, Ambulance, " before the trailing separator is cut below.
				for (GJaxbRole r : input.getRole()) {
					aiGroup.model += GenericModelHelper.getName(r.getNode()) + ", ";
				}
				// remove last (", "); without roles the model stays empty
				if (!aiGroup.model.isEmpty()) {
					aiGroup.model = aiGroup.model.substring(0, aiGroup.model.length() - ", ".length());
				}

				AIGroupOfGoods aiGroupCompleted = null;
				if (input.isUseAIForGroupOfGoods()) {
					aiGroupCompleted = extractor.extractGroupOfGoods(aiGroup.toString());
					System.out.println(aiGroupCompleted);
				} else {
					// No AI generation !!!
					aiGroupCompleted = new AIGroupOfGoods();
					aiGroupCompleted.goods = new ArrayList<>();
					// Numbering starts at 1: with the model "Truck, Ambulance" and a count of 3
					// the goods are named "Truck, Ambulance 1" to "Truck, Ambulance 3". A count of
					// 0 or less gives an empty list.
					for (int i = 1; i <= aiGroup.numberOfPGoodsInGroup; i++) {
						AIGood good = new AIGood();
						good.model = aiGroup.model;
						good.name = aiGroup.model + " " + i;
						aiGroupCompleted.goods.add(good);
					}
				}
				model = GenericModelHelper.pushInModel(model, aiGroupCompleted.convertToModel(input, parameters.getContext(), response.getExternalResource(), this));
			}

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Resolves address inputs to territory nodes. When a Google key was configured,
	// inventTerritoriesByGoogleMaps handles the whole request and the model is never asked;
	// otherwise the territory extractor completes each input's name and type.
	@Override
	public GJaxbInventTerritoriesResponse inventTerritories(GJaxbInventTerritories parameters) throws FaultMessage {
		GJaxbInventTerritoriesResponse response = new GJaxbInventTerritoriesResponse();
		if (this.geoApiContext != null) {
			return inventTerritoriesByGoogleMaps(parameters);
		}
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			TerritoryExtractor extractor = getExtractor(TerritoryExtractor.class, parameters.getContext());

			for (GJaxbAddressInput input : parameters.getAddressInput()) {
				AITerritory territoryToComplete = new AITerritory();
				territoryToComplete.territoryName = input.getName();
				territoryToComplete.territoryType = input.getType();
				AITerritory territoryCompleted = extractor.extractTerritory(territoryToComplete.toString());
				System.out.println(territoryCompleted);
				model = GenericModelHelper
						.pushInModel(model, territoryCompleted.convertToModel(input, parameters.getContext(), response.getExternalResource(), this));
			}

			GenericModelHelper.deleteDuplicateNodes(model.getNode());
			GenericModelHelper.deleteDuplicateEdges(model.getEdge());

			response.setGenericModel(model);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Turns each address input into a territory node through Google Places. A place id is looked
	// up directly. Otherwise a text search on the address, with the input type appended in lower
	// case in parentheses, decides between adding one node and returning the candidates as an
	// unprecise query. All nodes share the Territory concept, and after each node the fill and
	// stroke colours are drawn again, so the next node gets new random colours.
	private GJaxbInventTerritoriesResponse inventTerritoriesByGoogleMaps(GJaxbInventTerritories parameters) throws FaultMessage {
		GJaxbInventTerritoriesResponse res = new GJaxbInventTerritoriesResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Territory"));
			String fillColor = formatColorToHexaString(randomBrighterColor());
			String strokeColor = formatColorToHexaString(randomDarkerColor());

			for (GJaxbAddressInput input : parameters.getAddressInput()) {
				if (input.getGooglePlaceId() != null && !input.getGooglePlaceId().isBlank()) {
					PlaceDetailsRequest resultPlace = PlacesApi.placeDetails(this.geoApiContext, input.getGooglePlaceId());
					PlaceDetails resultPlaceDetails = null;
					try {
						// A failed lookup is only logged; the node is still built from the input,
						// with null place details.
						resultPlaceDetails = resultPlace.await();
					} catch (Exception e) {
						LOG.warn("Impossible to realize 'placeDetails' methods on " + input.getName(), e);
					}

					GJaxbNode territory = PojoTerritory.createAddressFromPlaceDetails(geoApiContext, res.getExternalResource(), concept, fillColor, strokeColor, input,
							resultPlaceDetails);
					model.getNode().add(territory);

					fillColor = formatColorToHexaString(randomBrighterColor());
					strokeColor = formatColorToHexaString(randomDarkerColor());
				} else if (input.getAddress() != null && !input.getAddress().isBlank()) {
					// Use more generic API to find the most close assests
					PlacesSearchResponse results = PlacesApi.textSearchQuery(this.geoApiContext, input.getAddress() + " (" + input.getType().toString().toLowerCase() + ")")
							.await();
					if (results != null) {
						// Exactly one hit, unless unprecise results are forced, becomes a node.
						// Zero hits add neither a node nor an unprecise entry. Two or more hits,
						// or forcing, go to the else branch.
						if (results.results.length <= 1 && !parameters.isForceUnpreciseQuery()) {
							if (results.results.length == 1) {
								PlacesSearchResult resPlace = results.results[0];
								PlaceDetailsRequest resultPlace = PlacesApi.placeDetails(this.geoApiContext, resPlace.placeId);
								PlaceDetails resultPlaceDetails = resultPlace.await();

								GJaxbNode territory = PojoTerritory.createAddressFromPlaceDetails(geoApiContext, res.getExternalResource(), concept, fillColor,
										strokeColor, input, resultPlaceDetails);
								model.getNode().add(territory);

								fillColor = formatColorToHexaString(randomBrighterColor());
								strokeColor = formatColorToHexaString(randomDarkerColor());
							}
						} else {
							// Unprecise response
							if (!res.isSetUnpreciseQuery()) {
								// The unprecise container is created on first need, so a response
								// in which every address resolved carries none.
								res.setUnpreciseQuery(new GJaxbInventTerritoriesResponse.UnpreciseQuery());
							}

							GJaxbUnpreciseAddressInput uti = new GJaxbUnpreciseAddressInput();
							uti.setId(input.getId());
							uti.setName(input.getName());
							uti.setAddress(input.getAddress());
							uti.setType(input.getType());
							uti.setGooglePlaceId(input.getGooglePlaceId());
							res.getUnpreciseQuery().getUnpreciseAddressInput().add(uti);
							// Each candidate keeps its name, formatted address, icon, place id and
							// types; the chosen place id can be sent back in a new request, where
							// it takes the direct lookup path.
							for (int i = 0; i < results.results.length; i++) {
								PlacesSearchResult resPlace = results.results[i];
								GJaxbUnpreciseAddressInput.PlaceSearchResult rp = new GJaxbUnpreciseAddressInput.PlaceSearchResult();
								rp.setName(resPlace.name);
								rp.setAddress(resPlace.formattedAddress);
								rp.setIcon(resPlace.icon.toString());
								rp.setGooglePlaceId(resPlace.placeId);
								rp.getType().addAll(Arrays.asList(resPlace.types));
								uti.getPlaceSearchResult().add(rp);
							}
						}
					}
				} else {
					// An input with neither a place id nor an address aborts the whole request,
					// including addresses already resolved.
					throw new Exception("Addres cannot be null or empty !!!");
				}
			}
			res.setGenericModel(model);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Scores a source sentence against target sentences, either syntactically with a SimMetrics
	// string metric or semantically by asking the chat model. In both modes a target with the
	// source's own id is skipped. An unknown syntactic method, or a semantic method other than IA,
	// adds no output entry for that input.
	@Override
	public GJaxbSimilarityLevelResponse similarityLevel(GJaxbSimilarityLevel parameters) throws FaultMessage {

		GJaxbSimilarityLevelResponse response = new GJaxbSimilarityLevelResponse();

		for (SimilarityLevelInput input : parameters.getSimilarityLevelInput()) {
			if (input.getSimilarAnalysisTypeSelected().equals(GJaxbSimilarAnalysisType.SYNTACTIC)) {
				StringMetric metric = null;

				if (input.getSyntacticMethodSelected().equals(GJaxbSyntacticMethodType.COSINE)) {
					metric = StringMetrics.cosineSimilarity();
				} else if (input.getSyntacticMethodSelected().equals(GJaxbSyntacticMethodType.DICE)) {
					metric = StringMetrics.dice();
				} else if (input.getSyntacticMethodSelected().equals(GJaxbSyntacticMethodType.EUCLIDEAN_DISTANCE)) {
					metric = StringMetrics.euclideanDistance();
				} else if (input.getSyntacticMethodSelected().equals(GJaxbSyntacticMethodType.JACCARD)) {
					metric = StringMetrics.jaccard();
				} else if (input.getSyntacticMethodSelected().equals(GJaxbSyntacticMethodType.LEVENSHTEIN)) {
					metric = StringMetrics.levenshtein();
				}

				if (metric != null) {

					GJaxbSimilarityLevelResponse.SimilarityLevelOutput output = new GJaxbSimilarityLevelResponse.SimilarityLevelOutput();

					output.setSimilarityId(input.getSimilarityId());
					output.setSourceSentence(new GJaxbSimilarityLevelResponse.SimilarityLevelOutput.SourceSentence());
					output.getSourceSentence().setId(input.getSourceSentence().getId());
					output.getSourceSentence().setSentence(input.getSourceSentence().getSentence());

					for (SimilarityLevelInput.TargetSentence ts : input.getTargetSentence()) {
						if (!input.getSourceSentence().getId().equals(ts.getId())) {
							// The metric compares the source with each remaining target and
							// returns a float score; a higher score means closer strings.
							float syntacticLevel = metric.compare(input.getSourceSentence().getSentence(), ts.getSentence());
							GJaxbSimilarityLevelResponse.SimilarityLevelOutput.TargetSentence target = new GJaxbSimilarityLevelResponse.SimilarityLevelOutput.TargetSentence();
							target.setId(ts.getId());
							target.setSentence(ts.getSentence());
							target.setSyntacticLevel(syntacticLevel);

							output.getTargetSentence().add(target);
						}
					}
					// sort the list
					Collections.sort(output.getTargetSentence(), new Comparator<SimilarityLevelOutput.TargetSentence>() {
						public int compare(SimilarityLevelOutput.TargetSentence o1, SimilarityLevelOutput.TargetSentence o2) {
							return o1.getSyntacticLevel().compareTo(o2.getSyntacticLevel());
						}
					});
					// reverse the order
					Collections.reverse(output.getTargetSentence());

					response.getSimilarityLevelOutput().add(output);
				}
			} else if (input.getSimilarAnalysisTypeSelected().equals(GJaxbSimilarAnalysisType.SEMANTIC)) {
				if (input.getSemanticMethodSelected().equals(GJaxbSemanticMethodType.IA)) {
					GJaxbQuery request = new GJaxbQuery();
					request.setContext(parameters.getContext());
					List<String> targetSentencesArray = new ArrayList<>();
					// Each remaining target becomes a small JSON text with target_id and
					// target_sentence; the list's toString joins these in brackets inside the
					// prompt.
					input.getTargetSentence().forEach((s) -> {
						if (!s.getId().equals(input.getSourceSentence().getId())) {
							JSONObject ts = new JSONObject();
							ts.put("target_id", s.getId());
							ts.put("target_sentence", s.getSentence());

							targetSentencesArray.add(ts.toString());
						}
					});

					// query a language analysis bot service
					request.setSystemMessage("You are an expert in semantic.\n"
							+ "The output must be formatted in a valid json array with at most the four best solution ordered by the semanctic level found like that:\n"
							+ "{\n"
							+ "\tsemanticResearchs: [\n"
							+ "\t\t{\n"
							+ "\t\t\ttarget_id: ...(string),\n"
							+ "\t\t  \ttarget_sentence: ...(string),\n"
							+ "\t\t  \tsemantic_level: ... (float between 0.00 and 1.00),\n"
							+ "\t\t  \texplanation: ... (string)\n"
							+ "\t\t},\n"
							+ "\t\t...\n"
							+ "\t]\n"
							+ "}\n");

					request.getUserMessage().add("Among the following list of sentences: " + targetSentencesArray +
							" (targetSentences), which one is semantically closest to this sentence: '" +
							input.getSourceSentence().getSentence() + " (sourceSentence)'  ?");

					System.out.println("Query (similarityLevel): \n" + request.getUserMessage());
					// The call goes through query, so a fenced reply is already trimmed. The text
					// must then be a JSON object with a semanticResearchs array, or JSONObject
					// throws a JSONException out of this method.
					GJaxbQueryResponse resp = query(request);

					String jsonResponse = resp.getResponse();

					System.out.println("\n\nJSON Response: \n" + jsonResponse);

					JSONObject semanticResearchs = new JSONObject(jsonResponse);
					JSONArray semanticsArray = semanticResearchs.getJSONArray("semanticResearchs");

					try {
						GJaxbSimilarityLevelResponse.SimilarityLevelOutput output = new GJaxbSimilarityLevelResponse.SimilarityLevelOutput();
						output.setSimilarityId(input.getSimilarityId());
						output.setSourceSentence(new GJaxbSimilarityLevelResponse.SimilarityLevelOutput.SourceSentence());
						output.getSourceSentence().setId(input.getSourceSentence().getId());
						output.getSourceSentence().setSentence(input.getSourceSentence().getSentence());

						// Targets are taken in the model's order, which the prompt asks to be best
						// first with at most four entries; no local sorting or id filtering is
						// applied.
						for (int i = 0; i < semanticsArray.length(); i++) {
							JSONObject semantic = semanticsArray.getJSONObject(i);

							GJaxbSimilarityLevelResponse.SimilarityLevelOutput.TargetSentence target = new GJaxbSimilarityLevelResponse.SimilarityLevelOutput.TargetSentence();
							target.setId(semantic.getString("target_id"));
							target.setSentence(semantic.getString("target_sentence"));
							// semantic_level is read as a double and narrowed to float; a key
							// missing from any entry fails the whole call.
							target.setSemanticLevel((float) semantic.getDouble("semantic_level"));
							target.setExplanation(semantic.getString("explanation"));

							output.getTargetSentence().add(target);
						}

						response.getSimilarityLevelOutput().add(output);
					} catch (Exception e) {
						e.printStackTrace();
						throw new FaultMessage(e.getMessage(), null, e);
					}
				}
			}
		}
		return response;
	}

	// Builds one Group node per group input and links it through Has edges to its roles and to its
	// invented persons and goods, collecting all of them in one shared model. The location comes
	// from Google Places when that is configured and an address is given; otherwise it is a random
	// point inside the group's territory. Edges to roles are also recorded as broken edges on the
	// group node.
	@Override
	public GJaxbInventGroupsResponse inventGroups(GJaxbInventGroups parameters) throws FaultMessage {
		GJaxbInventGroupsResponse resp = new GJaxbInventGroupsResponse();
		GJaxbGenericModel model = new GJaxbGenericModel();
		// The model is attached to the response before it is filled, so the response holds the
		// same lists that the loop below grows.
		resp.setGenericModel(model);
		try {

			for (GroupInput groupInput : parameters.getGroupInput()) {

				boolean hasPicture = false;
				GJaxbNode group = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Group"));
				group.setBrokenEdges(new GJaxbNode.BrokenEdges());
				GenericModelHelper.findProperty("name", group.getProperty(), true).setValue(groupInput.getGroupName());
				if (groupInput.getGroupAddress() != null) {
					GenericModelHelper.findProperty("address", group.getProperty(), true).setValue(groupInput.getGroupAddress());
				}
				GenericModelHelper.findProperty("color", group.getProperty(), true).setValue(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));

				// Try to find a location
				if (this.geoApiContext != null && groupInput.getGroupAddress() != null && !groupInput.getGroupAddress().isBlank()) {
					// The search joins the name and the address with a comma. Only the first hit
					// is used, and its coordinates come from a second geocoding call by place id.
					PlacesSearchResponse results = PlacesApi.textSearchQuery(this.geoApiContext, groupInput.getGroupName() + ", " + groupInput.getGroupAddress()).await();
					if (results != null && results.results.length > 0) {
						PlacesSearchResult resPlace = results.results[0];
						GeocodingResult[] detail = GeocodingApi.newRequest(geoApiContext).place(resPlace.placeId).await();
						if (detail != null && detail.length > 0) {
							// Get a threated image
							if (resPlace.photos != null && resPlace.photos.length > 0) {
								// The picture is the place's first photo, capped at 48 by 48
								// pixels and stored as an external resource with the id "<group
								// id>::picture"; hasPicture then stops the photo fallback below.
								ImageResult img = PlacesApi.photo(this.geoApiContext, resPlace.photos[0].photoReference).maxWidth(48).maxHeight(48).await();
								GJaxbExternalResourceType extRsc = new GJaxbExternalResourceType();
								extRsc.setId(group.getId() + "::picture");
								extRsc.setContentType(img.contentType);
								extRsc.setData(img.imageData);
								resp.getExternalResource().add(extRsc);
								hasPicture = true;
							}

							group.setGeolocation(new GJaxbNode.Geolocation());
							GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
							iv.setPoint(new GJaxbPointType());
							iv.getPoint().setLatitude(detail[0].geometry.location.lat);
							iv.getPoint().setLongitude(detail[0].geometry.location.lng);
							group.getGeolocation().getItemView().add(iv);

						}
					}
				} else if (groupInput.getGroupTerritory() != null && groupInput.getGroupTerritory().getNode() != null) {
					// Extract area
					Polygon polygon = (Polygon) (GeometryHelper.getInstance().extractGeometryFromGJaxbNode(groupInput.getGroupTerritory().getNode()).get(0));
					// Only the territory node's first geometry is used, and the cast requires a
					// polygon. The group is placed at a random point inside it, with y as latitude
					// and x as longitude.
					Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(polygon);
					group.setGeolocation(new GJaxbNode.Geolocation());
					GJaxbNode.Geolocation.ItemView iv = new GJaxbNode.Geolocation.ItemView();
					iv.setPoint(new GJaxbPointType());
					iv.getPoint().setLatitude(randomPoint.getY());
					iv.getPoint().setLongitude(randomPoint.getX());
					group.getGeolocation().getItemView().add(iv);
				}

				List<GJaxbNode> existingRolesOfGroup = new ArrayList<>();
				// Add a "has" relation (broken edge) between groups and their roles
				for (GJaxbInventGroups.GroupInput.GroupRole role : groupInput.getGroupRole()) {
					// For each given role, a Has edge goes from the group to the role. The same
					// edge is also stored as a broken edge with both ids on the group node, and
					// the role node is added to the model.
					GJaxbEdge hasRole = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Has"));
					hasRole.setSource(group);
					hasRole.setTarget(role.getNode());
					model.getEdge().add(hasRole);
					// Create fake broken edges
					BrokenEdge be = new BrokenEdge();
					be.setEdge(hasRole);
					be.setSourceId(group.getId());
					be.setTargetId(role.getNode().getId());
					group.getBrokenEdges().getBrokenEdge().add(be);

					model.getNode().add(role.getNode());

					// Tracks the roles already linked, so roles that come back with invented
					// persons or goods are not linked a second time.
					existingRolesOfGroup.add(role.getNode());
				}

				// Invent and add a "has" relation (broken edge) between groups and groups elements
				if (groupInput.getGroupDef() != null && !groupInput.getGroupDef().isEmpty()) {
					// Group by type
					List<GJaxbPersonInput> groupOfPersonsList = new ArrayList<>();
					List<GJaxbGoodInput> groupOfGoodsList = new ArrayList<>();
					// Any group type other than GROUP_OF_PERSONS is treated as goods, and its good
					// input is read.
					for (GJaxbInventGroups.GroupInput.GroupDef groupDef : groupInput.getGroupDef()) {
						if (groupDef.getGroupType().equals(GJaxbGroupType.GROUP_OF_PERSONS)) {
							groupOfPersonsList.add(groupDef.getPersonInput());
						} else {
							groupOfGoodsList.add(groupDef.getGoodInput());
						}
					}

					if (!groupOfPersonsList.isEmpty()) {
						GJaxbInventPersons reqPers = new GJaxbInventPersons();
						reqPers.getPersonInput().addAll(groupOfPersonsList);
						reqPers.setContext(parameters.getContext());
						// All person groups of this group are invented in one inventPersons call,
						// which also queries the governance core for names to avoid; a failure
						// there fails the whole request.
						GJaxbInventPersonsResponse respPers = inventPersons(reqPers);

						model.getNode().addAll(respPers.getGenericModel().getNode());
						model.getEdge().addAll(respPers.getGenericModel().getEdge());

						List<GJaxbNode> persons = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Person"), respPers.getGenericModel().getNode());
						// Persons get a plain Has edge from the group and, unlike roles, no
						// broken-edge record.
						for (GJaxbNode person : persons) {
							GJaxbEdge has = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Has"));
							has.setSource(group);
							has.setTarget(person);
							model.getEdge().add(has);
						}

						List<GJaxbNode> rolesOfPersonGroups = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Role"), respPers.getGenericModel().getNode());
						for (GJaxbNode personRole : rolesOfPersonGroups) {
							// Don't add twice the same role
							if (!GenericModelHelper.contains(personRole, existingRolesOfGroup)) {
								GJaxbEdge hasRole = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Has"));
								hasRole.setSource(group);
								hasRole.setTarget(personRole);
								model.getEdge().add(hasRole);
								// Create fake broken edges
								BrokenEdge be = new BrokenEdge();
								be.setEdge(hasRole);
								be.setSourceId(group.getId());
								be.setTargetId(personRole.getId());
								group.getBrokenEdges().getBrokenEdge().add(be);

								existingRolesOfGroup.add(personRole);
							}
						}

						resp.getExternalResource().addAll(respPers.getExternalResource());
					}
					if (!groupOfGoodsList.isEmpty()) {
						GJaxbInventGoods reqGoods = new GJaxbInventGoods();
						reqGoods.getGoodInput().addAll(groupOfGoodsList);
						reqGoods.setContext(parameters.getContext());
						// Goods follow the same steps as persons through one inventGoods call:
						// merge its nodes and edges, link each good, then link only roles not yet
						// linked.
						GJaxbInventGoodsResponse respGoods = inventGoods(reqGoods);

						model.getNode().addAll(respGoods.getGenericModel().getNode());
						model.getEdge().addAll(respGoods.getGenericModel().getEdge());

						List<GJaxbNode> goods = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Good"), respGoods.getGenericModel().getNode());
						for (GJaxbNode good : goods) {
							GJaxbEdge has = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Has"));
							has.setSource(group);
							has.setTarget(good);
							model.getEdge().add(has);
						}

						List<GJaxbNode> rolesOfGoodGroups = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Role"), respGoods.getGenericModel().getNode());
						for (GJaxbNode goodRole : rolesOfGoodGroups) {
							// Don't add twice the same role
							if (!GenericModelHelper.contains(goodRole, existingRolesOfGroup)) {
								GJaxbEdge hasRole = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Has"));
								hasRole.setSource(group);
								hasRole.setTarget(goodRole);
								model.getEdge().add(hasRole);
								// Create fake broken edges
								BrokenEdge be = new BrokenEdge();
								be.setEdge(hasRole);
								be.setSourceId(group.getId());
								be.setTargetId(goodRole.getId());
								group.getBrokenEdges().getBrokenEdge().add(be);

								existingRolesOfGroup.add(goodRole);
							}
						}

						resp.getExternalResource().addAll(respGoods.getExternalResource());
					}
				}

				// Try to find a picture for this group
				if (!hasPicture && !existingRolesOfGroup.isEmpty()) {
					// Without a place photo, a stock photo is searched with the first linked
					// role's name plus "'s office"; a group without roles gets no picture, and a
					// null result also leaves the group without one.
					GJaxbExternalResourceType company = PhotosHelper.getInstance().getRandomPhotos(GenericModelHelper.getName(existingRolesOfGroup.get(0)) + "'s office");
					if (company != null) {
						company.setId(group.getId() + "::picture");
						resp.getExternalResource().add(company);
					}
				}

				// The group node is added after its members. Duplicates are then removed from the
				// shared model after each group, so nodes that several groups produced are merged
				// as the loop goes on.
				model.getNode().add(group);

				GenericModelHelper.deleteDuplicateNodes(model.getNode());
				GenericModelHelper.deleteDuplicateEdges(model.getEdge());
			}

			return resp;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Creates the requested number of sensor nodes per sensor input, named from their nature plus
	// a running counter, and sets type, nature, image, location, pilots and thresholds through the
	// PojoSensor helpers. The sensor type chooses the field that is read: spatial sensors are
	// counted by type, the others by their quantitative, social, media, dedicated or others
	// nature. Each sensor gets one random bright colour, used as its colour property and, for
	// radars, as the area stroke.
	@Override
	public GJaxbInventSensorsResponse inventSensors(GJaxbInventSensors parameters) throws FaultMessage {
		GJaxbInventSensorsResponse resp = new GJaxbInventSensorsResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			for (SensorInput si : parameters.getSensorInput()) {
				int number = si.getNumber();
				// A count of zero or less creates no sensor for that input.
				for (int indexSensor = 0; indexSensor < number; indexSensor++) {
					// Sensors use the core Sensor concept, while groups, goods and functions use
					// collab concepts.
					GJaxbNode sensor = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.core("Sensor"));
					sensor.setBrokenEdges(new GJaxbNode.BrokenEdges());
					GenericModelHelper.findProperty("type", sensor.getProperty(), true).setValue(si.getType().toString());
					Color borderColor = randomBrighterColor();

					if (si.getType().equals(GJaxbSensorType.SPATIAL)) {
						Integer indexNature = sensorNatureMap.get(si.getType().toString());
						if (indexNature == null) {
							indexNature = 0;
							this.sensorNatureMap.put(si.getType().toString(), indexNature);
						}
						indexNature++;
						// The counter is read, incremented and stored back; underscores become
						// spaces and the text goes to lower case, so the type SPATIAL gives
						// "spatial sensor 1" on first use and "spatial sensor 2" next.
						String name = si.getType().toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature;
						this.sensorNatureMap.put(si.getType().toString(), indexNature);

						GenericModelHelper.findProperty("name", sensor.getProperty(), true).setValue(name);

						// The URL is derived first because both the image modelling and the
						// geolocation use it; pilots are set last, and the geolocation and pilot
						// helpers also receive the model being built.
						String sensorUrl = getSensorUrl(si);

						setSensorImageModeling(sensor, sensorUrl);

						setGeolocOnSensor(geoApiContext, si, sensor, sensorUrl, model);

						setPilots(si, sensor, model);
					} else if (si.getType().equals(GJaxbSensorType.QUANTITATIVE)) {
						Integer indexNature = sensorNatureMap.get(si.getNature().getQuantitativeNature().toString());
						if (indexNature == null) {
							indexNature = 0;
							this.sensorNatureMap.put(si.getNature().getQuantitativeNature().toString(), indexNature);
						}
						indexNature++;
						this.sensorNatureMap.put(si.getNature().getQuantitativeNature().toString(), indexNature);
						String sensorName = si.getNature().getQuantitativeNature().toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature;
						// A name for "other" replaces the generated name, though the counter for
						// this nature has still advanced.
						if (si.getQuantitativeInput().isSetNameForOther()) {
							sensorName = si.getQuantitativeInput().getNameForOther();
						}

						GenericModelHelper.findProperty("name", sensor.getProperty(), true).setValue(sensorName);

						GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(si.getNature().getQuantitativeNature().toString());

						// Thresholds come straight from the quantitative input; the unit property
						// is set only when a unit is given.
						createThresholds(sensor, si.getQuantitativeInput().getThreshold());

						if (si.getQuantitativeInput().getUnit() != null) {
							GenericModelHelper.findProperty("unit", sensor.getProperty(), true).setValue(si.getQuantitativeInput().getUnit().toString());
						}

						String sensorUrl = getSensorUrl(si);

						setSensorImageModeling(sensor, sensorUrl);

						setGeolocOnSensor(geoApiContext, si, sensor, sensorUrl, model);

						setPilots(si, sensor, model);
					} else if (si.getType().equals(GJaxbSensorType.SOCIAL)) {
						Integer indexNature = sensorNatureMap.get(si.getNature().getSocialNature().toString());
						if (indexNature == null) {
							indexNature = 0;
							this.sensorNatureMap.put(si.getNature().getSocialNature().toString(), indexNature);
						}
						indexNature++;
						this.sensorNatureMap.put(si.getNature().getSocialNature().toString(), indexNature);

						GenericModelHelper.findProperty("name", sensor.getProperty(), true)
								.setValue(si.getNature().getSocialNature().toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature);

						GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(si.getNature().getSocialNature().toString());

						String sensorUrl = getSensorUrl(si);

						setSensorImageModeling(sensor, sensorUrl);

						setGeolocOnSensor(geoApiContext, si, sensor, sensorUrl, model);

						setPilots(si, sensor, model);
					} else if (si.getType().equals(GJaxbSensorType.MEDIA)) {
						Integer indexNature = sensorNatureMap.get(si.getNature().getMediaNature().toString());
						if (indexNature == null) {
							indexNature = 0;
							this.sensorNatureMap.put(si.getNature().getMediaNature().toString(), indexNature);
						}
						indexNature++;
						this.sensorNatureMap.put(si.getNature().getMediaNature().toString(), indexNature);

						GenericModelHelper.findProperty("name", sensor.getProperty(), true)
								.setValue(si.getNature().getMediaNature().toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature);

						GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(si.getNature().getMediaNature().toString());

						String sensorUrl = getSensorUrl(si);

						setSensorImageModeling(sensor, sensorUrl);

						setGeolocOnSensor(geoApiContext, si, sensor, sensorUrl, model);

						setPilots(si, sensor, model);
					} else if (si.getType().equals(GJaxbSensorType.DEDICATED)) {
						Integer indexNature = sensorNatureMap.get(si.getNature().getDedicatedNature().toString());
						if (indexNature == null) {
							indexNature = 0;
							this.sensorNatureMap.put(si.getNature().getDedicatedNature().toString(), indexNature);
						}
						indexNature++;
						this.sensorNatureMap.put(si.getNature().getDedicatedNature().toString(), indexNature);
						String name = si.getNature().getDedicatedNature().toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature;
						this.sensorNatureMap.put(si.getNature().getDedicatedNature().toString(), indexNature);

						GenericModelHelper.findProperty("name", sensor.getProperty(), true).setValue(name);

						GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(si.getNature().getDedicatedNature().toString());

						String sensorUrl = getSensorUrl(si);

						setSensorImageModeling(sensor, sensorUrl);

						setGeolocOnSensor(geoApiContext, si, sensor, sensorUrl, model);

						// Create specific geometry for special sensor type
						if (si.getNature().getDedicatedNature().equals(GJaxbSensorNatureDedicatedType.RADAR)) {
							if (!sensor.isSetGeolocation()) {
								sensor.setGeolocation(new GJaxbNode.Geolocation());
							}
							GJaxbNode.Geolocation.ItemView iv = null;
							// The first item view is reused when geolocation already set one;
							// otherwise an empty view is added, which then gets only the styling
							// and no corners.
							if (sensor.getGeolocation().getItemView().isEmpty()) {
								iv = new GJaxbNode.Geolocation.ItemView();
								sensor.getGeolocation().getItemView().add(iv);
							} else {
								iv = sensor.getGeolocation().getItemView().get(0);
							}
							iv.setArea(new GJaxbArea());
							iv.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
							iv.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
							iv.getSpecificGeolocation().getNodeMetaGeolocation().setArea(new GJaxbNodeMetaGeolocation.Area());
							iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setFillColor(formatColorToHexaString(randomBrighterColor()));
							iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setFillOpacity(0.4);
							iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeColor(formatColorToHexaString(borderColor));
							iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeDashArray(null);
							iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeOpacity(1.);
							iv.getSpecificGeolocation().getNodeMetaGeolocation().getArea().setStrokeWidth(5.);
							if (iv.isSetPoint()) {
								GJaxbPointType center = iv.getPoint();
								iv.setPoint(null);
								GJaxbPointType top = new GJaxbPointType();
								top.setLatitude(center.getLatitude() + 0.0005f);
								top.setLongitude(center.getLongitude());
								GJaxbPointType left = new GJaxbPointType();
								left.setLatitude(center.getLatitude());
								left.setLongitude(center.getLongitude() + 0.0005f);
								iv.getArea().getPoint().add(center);
								iv.getArea().getPoint().add(top);
								iv.getArea().getPoint().add(left);
							}
						}

						// Create a specific alerting behaviour for this type of sensor
						GJaxbThreshold threshold = new GJaxbThreshold();
						// Every dedicated sensor, radar or not, gets a MAX threshold of 1.0 tied
						// to the actualities referenced in its dedicated input.
						threshold.setType(GJaxbThresholdType.MAX);
						threshold.setValue(1.0F);
						threshold.setReferencedActualities(si.getDedicatedInput().getReferencedActualities());
						createThresholds(sensor, Arrays.asList(threshold));

						setPilots(si, sensor, model);
					} else if (si.getType().equals(GJaxbSensorType.OTHERS)) {
						Integer indexNature = sensorNatureMap.get(si.getNature().getOthersNature().toString());
						if (indexNature == null) {
							indexNature = 0;
							this.sensorNatureMap.put(si.getNature().getOthersNature().toString(), indexNature);
						}
						indexNature++;
						this.sensorNatureMap.put(si.getNature().getOthersNature().toString(), indexNature);

						GenericModelHelper.findProperty("name", sensor.getProperty(), true)
								.setValue(si.getNature().getOthersNature().toString().replaceAll("_", " ").toLowerCase() + " sensor " + indexNature);

						GenericModelHelper.findProperty("nature", sensor.getProperty(), true).setValue(si.getNature().getOthersNature().toString());

						String sensorUrl = getSensorUrl(si);

						setSensorImageModeling(sensor, sensorUrl);

						setGeolocOnSensor(geoApiContext, si, sensor, sensorUrl, model);

						setPilots(si, sensor, model);

						// Create a specific alerting behaviour for this type of sensor (only for knowledge sensor
						// using Cypher)
						if (si.getNature().getOthersNature().equals(GJaxbSensorNatureOthersType.KNOWLEDGE)) {
							// Only knowledge sensors get a threshold here; its rule is the Cypher
							// condition from the knowledge input, it refers to the actualities
							// listed there, and no type or value is set.
							String ruleCondition = si.getOthersInput().getKnowledgeInput().getThresholdCondition().getCypherCondition();
							GJaxbThreshold threshold = new GJaxbThreshold();
							threshold.setRule(ruleCondition);
							threshold.setReferencedActualities(si.getOthersInput().getKnowledgeInput().getReferencedActualities());
							PojoSensor.createThresholds(sensor, Arrays.asList(threshold));
						}
					}

					// Set after the type-specific branch, for every sensor.
					GenericModelHelper.findProperty("color", sensor.getProperty(), true).setValue(formatColorToHexaString(borderColor));

					model.getNode().add(sensor);
				}
			}

			resp.setGenericModel(model);
			return resp;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Returns a random point inside the territory's first geometry, which must be a polygon; the
	// point's y becomes the latitude and its x the longitude.
	@Override
	public GJaxbInventPositionFromTerritoryResponse inventPositionFromTerritory(GJaxbInventPositionFromTerritory parameters) throws FaultMessage {
		GJaxbInventPositionFromTerritoryResponse res = new GJaxbInventPositionFromTerritoryResponse();
		try {
			// A territory wrapper without a node is rejected before any geometry work.
			if (parameters.getTerritory().getNode() == null) {
				throw new Exception("Territory cannot be null !!!");
			}
			// Extract area
			Polygon polygon = (Polygon) (GeometryHelper.getInstance().extractGeometryFromGJaxbNode(parameters.getTerritory().getNode()).get(0));
			Point randomPoint = GeometryHelper.getInstance().generateRandomPointInsidePolygon(polygon);
			GJaxbPointType point = new GJaxbPointType();
			point.setLatitude(randomPoint.getY());
			point.setLongitude(randomPoint.getX());
			res.setPoint(point);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// For each tweet input, asks the chat model for one fake tweet as JSON, binds it to a
	// GJaxbTweetObject and can attach a generated picture. Tweets are returned in input order, and
	// a failure on any input fails the whole call.
	@Override
	public GJaxbInventTweetsResponse inventTweets(GJaxbInventTweets parameters) throws FaultMessage {
		GJaxbInventTweetsResponse resp = new GJaxbInventTweetsResponse();
		try {
			for (TweetInput tweetInput : parameters.getTweetInput()) {
				GJaxbQuery reqti = new GJaxbQuery();
				reqti.setContext(parameters.getContext());
				reqti.setSystemMessage("You are a scenarist.\n"
						+ "The output must be a valid json format without comments like this:\n"
						+ "\t{\n"
						+ "\t\tid_str: ... (string),\n"
						+ "\t\tcreated_at: ... (date[ISO 8601]),\n"
						+ "\t\ttext: ... (string),\n"
						+ "\t\tcoordinates: {\n"
						+ "\t\t\tcoordinates: [\n"
						+ "\t\t\t\tGPS_latitude_Value_Of_City (number),\n"
						+ "\t\t\t\tGPS_longitude_Value_Of_City (number)\n"
						+ "\t\t\t]\n"
						+ "\t\t}\n"
						+ "\t}\n");

				// The description sits in the middle of the sentence, so "a flood" gives
				// "...describing a flood in ?", and the choice of city is left to the model.
				reqti.getUserMessage().add("Could you create a fake tweet geolocated in any city and describing " + tweetInput.getDescribing() + " in ?");
				GJaxbQueryResponse respti = query(reqti);

				// Unmarshall as JaxB object
				String tweetJson = respti.getResponse();
				System.out.println("tweetJson:\n" + tweetJson);
				// The reply is wrapped as the value of a "tweet" key so the JSON binding can map
				// it onto GJaxbTweetObject; a reply that is not valid JSON makes unmarshalling
				// fail.
				GJaxbTweetObject tweet = JSONJAXBContext.getInstance().unmarshall("{ \"tweet\" : " + tweetJson + " }", GJaxbTweetObject.class);
				System.out.println("tweet: " + tweet);

				// Generate incident pictures
				if (tweetInput.isInventPicture()) {
					// Is an image creation model supported ?
					ImageModel imageCreationLanguageModel = ModelBuilderSelector.getInstance().getSelectedImageCreationModel(parameters.getContext());
					// Without an image creation model only a warning is logged, and the tweet is
					// returned without media.
					if (imageCreationLanguageModel != null) {
						GJaxbInventPictures pictReq = new GJaxbInventPictures();
						pictReq.setContext(parameters.getContext());

						// Send formated request to service
						GJaxbInventPictures.PictureInput pictureInput = new GJaxbInventPictures.PictureInput();
						pictureInput.setDescription(tweet.getText());
						pictReq.getPictureInput().add(pictureInput);
						GJaxbInventPicturesResponse pictResp = inventPictures(pictReq);

						// The result contain picture reference, so we need to merge in the native service
						// response just the previous gathered url
						String generatedActalityImgUrl = pictResp.getPictureOutput().get(0).getPictureUrl();
						if (generatedActalityImgUrl != null) {
							// The image is stored under the tweet's id_str and referenced from the
							// tweet through a new extended entity that holds one photo media
							// object with a random id.
							GJaxbExternalResourceType actualityRsc = PhotosHelper.uploadUrl(generatedActalityImgUrl, tweet.getIdStr(), "image/png");
							resp.getExternalResource().add(actualityRsc);

							tweet.setExtendedEntities(new GJaxbExtendedEntities());
							GJaxbMediaObject media = new GJaxbMediaObject();
							media.setIdStr("media_" + UUID.randomUUID());
							media.setType("photo");
							media.setMediaUrl(generatedActalityImgUrl);
							tweet.getExtendedEntities().getMedia().add(media);
						}
					} else {
						LOG.warn("Impossible to generate image because Image creation model is not supported on : " + parameters.getContext().getSelectedAiChatBot());
					}
				}

				resp.getTweet().add(tweet);
			}
			return resp;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Generates one image per picture input from its description. For each it returns the image
	// URL and an external resource uploaded from that URL under the picture id, with the fixed
	// MIME type image/png. The request fails before any generation when the selected bot has no
	// image creation model.
	@Override
	public GJaxbInventPicturesResponse inventPictures(GJaxbInventPictures parameters) throws FaultMessage {
		GJaxbInventPicturesResponse resp = new GJaxbInventPicturesResponse();
		try {
			// Is an image creation model supported ?
			ImageModel imageCreationLanguageModel = ModelBuilderSelector.getInstance().getSelectedImageCreationModel(parameters.getContext());
			if (imageCreationLanguageModel == null) {
				throw new Exception("Image creation model not supported on " + parameters.getContext().getSelectedAiChatBot());
			}

			// Send formated request to service
			for (GJaxbInventPictures.PictureInput pictureInput : parameters.getPictureInput()) {
				Response<Image> response = imageCreationLanguageModel.generate(pictureInput.getDescription());
				String generatedActalityImgUrl = response.content().url().toString();
				if (generatedActalityImgUrl != null) {
					GJaxbInventPicturesResponse.PictureOutput pictureOutput = new GJaxbInventPicturesResponse.PictureOutput();
					pictureOutput.setPictureId(pictureInput.getPictureId());
					pictureOutput.setPictureUrl(generatedActalityImgUrl);
					resp.getPictureOutput().add(pictureOutput);

					GJaxbExternalResourceType actualityRsc = PhotosHelper.uploadUrl(generatedActalityImgUrl, pictureInput.getPictureId(), "image/png");
					resp.getExternalResource().add(actualityRsc);
				}
			}

			return resp;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Creates model nodes for IoT devices. Only inputs of type "camera" are handled; other types
	// are skipped. Each camera becomes a Good node marked iot, with a WSDL path, a picture path
	// and an endpoint under the IoT tool address. It also gets one Function node per operation of
	// the camera WSDL, linked to it by a Provides edge.
	@Override
	public GJaxbInventIotsResponse inventIots(GJaxbInventIots parameters) throws FaultMessage {
		GJaxbInventIotsResponse res = new GJaxbInventIotsResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();
			res.setGenericModel(model);
			for (GJaxbInventIots.IotInput param : parameters.getIotInput()) {
				// The comparison is exact and case-sensitive, so "Camera" is not handled.
				if (param.getType().equals("camera")) {
					String name = param.getName();

					// Create "camera" Node that will represent the camera
					GJaxbNode camera = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Good"));
					camera.setBrokenEdges(new GJaxbNode.BrokenEdges());
					GenericModelHelper.findProperty("name", camera.getProperty(), true).setValue(name);
					GenericModelHelper.findProperty("iot", camera.getProperty(), true).setValue("yes");
					GenericModelHelper.findProperty("type", camera.getProperty(), true).setValue("camera");
					GenericModelHelper.findProperty("wsdl", camera.getProperty(), true).setValue(
							"/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/context_partners/functions/wsdls/camera.wsdl");
					// The endpoint is the IoT address, a slash, and the camera name made regex
					// friendly by RegExpHelper.
					GenericModelHelper.findProperty("endpoint address", camera.getProperty(), true).setValue(riopiotAddress + "/" +
							RegExpHelper.toRegexFriendlyName(name));
					GenericModelHelper.findProperty("picture", camera.getProperty(), true).setValue(
							"/##application_name##/webjars/gind/rio/collaborative_model/images/model/nodes/context_partners/camera.png");

					// The wsdl for the capture function of the camera
					GJaxbTDefinitions wsdl = XMLJAXBContext.getInstance().unmarshallDocument(
							Thread.currentThread().getContextClassLoader().getResource(
									"META-INF/resources/webjars/gind/rio/collaborative_model/images/model/nodes/context_partners/functions/wsdls/camera.wsdl"),
							GJaxbTDefinitions.class);

					// The camera WSDL is read from a classpath resource for each camera, and only
					// its first port type is used.
					WSDLDefinitionsManager wsdlMan = new WSDLDefinitionsManager(wsdl);

					model.getNode().add(camera);

					GJaxbTPortType portType = wsdlMan.getPortTypes()[0];
					for (GJaxbTOperation op : portType.getOperation()) {
						// Create Computer Function Node that will represent a calable function for this Good (Camera - Capture)
						GJaxbNode computerFunction = EffectiveMetaModelPluginManager.getInstance().createNodeConcept(GenericModelHelper.collab("Function"));
						computerFunction.setBrokenEdges(new GJaxbNode.BrokenEdges());
						// The id is built from hash codes of the WSDL target namespace and the
						// operation name, so it is the same for every camera and every call; two
						// cameras in one request get function nodes with equal ids.
						computerFunction.setId("node_" + wsdl.getTargetNamespace().hashCode() + "_" + op.getName().hashCode());
						computerFunction.getStatus().clear();
						// The status list is cleared, so FREEZE is the function node's only
						// status.
						computerFunction.getStatus().add(GJaxbStatusType.FREEZE);
						GenericModelHelper.findProperty("name", computerFunction.getProperty()).setValue(op.getName());
						GenericModelHelper.findProperty("type", computerFunction.getProperty()).setValue("Computer");
						model.getNode().add(computerFunction);

						// Add a "provides" relation between the camera and the capture function
						GJaxbEdge provides = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(GenericModelHelper.collab("Provides"));
						provides.setSource(camera);
						provides.setTarget(computerFunction);
						model.getEdge().add(provides);
					}
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Explains a piece of code through the chat model, allowing up to CODE_EXPLANATION_ATTEMPTS
	// requests when the replies cannot be read.
	@Override
	public GJaxbInventCodeExplanationResponse inventCodeExplanation(GJaxbInventCodeExplanation parameters) throws FaultMessage {
		return inventCodeExplanation(parameters, CODE_EXPLANATION_ATTEMPTS);
	}

	// Each level sends one query and either returns the parsed explanation or calls itself with
	// one attempt fewer. Only parse failures are retried; a failing query call jumps straight to
	// the outer catch. With 3 attempts and three unreadable replies, three requests are sent and
	// the last level throws. Its FaultMessage is caught and wrapped again by each enclosing level,
	// and the message stays the same.
	private GJaxbInventCodeExplanationResponse inventCodeExplanation(GJaxbInventCodeExplanation parameters, int attempts) throws FaultMessage {
		GJaxbInventCodeExplanationResponse response = new GJaxbInventCodeExplanationResponse();
		try {
			if (!parameters.isSetCode() || parameters.getCode().isBlank()) {
				return response; // Skipped to avoid useless computation/query
			}

			GJaxbQuery request = new GJaxbQuery();
			request.setContext(parameters.getContext());

			request.setSystemMessage("You are an IT engineer.\n"
					+ "The output must be formatted in a valid json object like that:\n"
					+ "{\n"
					+ "\texplanation: ... (string)\n"
					+ "}\n");

			// The language is inserted as given, and the code follows on a new line after the
			// question.
			request.getUserMessage()
					.add("Can you briefly explain (in less than 200 words) the piece of code below written in " + parameters.getLanguage() + " ?: \n" + parameters.getCode());

			System.out.println("Query: \n" + request.getUserMessage());
			GJaxbQueryResponse resp = query(request);
			String jsonResponse = resp.getResponse();
			System.out.println("\n\nJSON Response: \n" + jsonResponse);

			// Parse the JSON response
			JSONObject codeExplanationJson = null;
			// Any parse failure, including a null reply, is only printed here; control then
			// reaches the call below, which sends the same request again until the attempts are
			// used up, and then fails.
			try {
				// First attempt: direct parse
				if (jsonResponse == null) {
					throw new JSONException("No json found in response");
				}

				codeExplanationJson = new JSONObject(jsonResponse);
				// getString throws when the key is missing, which also counts as a failed attempt.
				String explanation = codeExplanationJson.getString("explanation");
				response.setExplanation(explanation);

				return response;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With 3 attempts the levels run 3, 2 and 1, and only the level holding 1 reaches the
			// throw below.
			if (attempts > 1) {
				return inventCodeExplanation(parameters, attempts - 1);
			}
			throw new JSONException("No explanation in the model's replies");
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Resolves address inputs to building nodes through Google Places with the same lookup and
	// unprecise-result rules as inventTerritoriesByGoogleMaps, but on the Good concept. There is
	// no fallback to the model and no separate branch for a missing address: an input without a
	// place id always goes to the text search. It uses geoApiContext, which exists only when a
	// Google key was set.
	@Override
	public GJaxbInventBuildingsResponse inventBuildings(GJaxbInventBuildings parameters) throws FaultMessage {
		GJaxbInventBuildingsResponse res = new GJaxbInventBuildingsResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Good"));
			String fillColor = formatColorToHexaString(randomBrighterColor());
			String strokeColor = formatColorToHexaString(randomDarkerColor());

			for (GJaxbAddressInput input : parameters.getAddressInput()) {
				if (input.getGooglePlaceId() != null && !input.getGooglePlaceId().isBlank()) {
					PlaceDetailsRequest resultPlace = PlacesApi.placeDetails(this.geoApiContext, input.getGooglePlaceId());
					PlaceDetails resultPlaceDetails = null;
					try {
						resultPlaceDetails = resultPlace.await();
					} catch (Exception e) {
						LOG.warn("Impossible to realize 'placeDetails' methods on " + input.getName(), e);
					}

					GJaxbNode building = PojoTerritory.createAddressFromPlaceDetails(geoApiContext, res.getExternalResource(), concept, fillColor, strokeColor, input,
							resultPlaceDetails);
					model.getNode().add(building);

					fillColor = formatColorToHexaString(randomBrighterColor());
					strokeColor = formatColorToHexaString(randomDarkerColor());
				} else {
					// Use more generic API to find the most close assests
					PlacesSearchResponse results = PlacesApi.textSearchQuery(this.geoApiContext, input.getAddress() + " (" + input.getType().toString().toLowerCase() + ")")
							.await();
					if (results != null) {
						// One hit becomes a node and zero hits add nothing; several hits, or
						// forcing, fill the unprecise list instead.
						if (results.results.length <= 1 && !parameters.isForceUnpreciseQuery()) {
							if (results.results.length == 1) {
								PlacesSearchResult resPlace = results.results[0];
								PlaceDetailsRequest resultPlace = PlacesApi.placeDetails(this.geoApiContext, resPlace.placeId);
								PlaceDetails resultPlaceDetails = resultPlace.await();

								GJaxbNode building = PojoTerritory.createAddressFromPlaceDetails(geoApiContext, res.getExternalResource(), concept, fillColor, strokeColor,
										input, resultPlaceDetails);
								model.getNode().add(building);

								fillColor = formatColorToHexaString(randomBrighterColor());
								strokeColor = formatColorToHexaString(randomDarkerColor());
							}
						} else {
							// Unprecise response
							if (!res.isSetUnpreciseQuery()) {
								res.setUnpreciseQuery(new GJaxbInventBuildingsResponse.UnpreciseQuery());
							}

							GJaxbUnpreciseAddressInput uti = new GJaxbUnpreciseAddressInput();
							uti.setId(input.getId());
							uti.setName(input.getName());
							uti.setAddress(input.getAddress());
							uti.setType(input.getType());
							uti.setGooglePlaceId(input.getGooglePlaceId());
							res.getUnpreciseQuery().getUnpreciseAddressInput().add(uti);
							for (int i = 0; i < results.results.length; i++) {
								PlacesSearchResult resPlace = results.results[i];
								GJaxbUnpreciseAddressInput.PlaceSearchResult rp = new GJaxbUnpreciseAddressInput.PlaceSearchResult();
								rp.setName(resPlace.name);
								rp.setAddress(resPlace.formattedAddress);
								rp.setIcon(resPlace.icon.toString());
								rp.setGooglePlaceId(resPlace.placeId);
								rp.getType().addAll(Arrays.asList(resPlace.types));
								uti.getPlaceSearchResult().add(rp);
							}
						}
					}
				}

			}

			res.setGenericModel(model);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Resolves address inputs to road nodes exactly as inventBuildings does, on the same Good
	// concept and with the same place id, text search and unprecise-result rules.
	@Override
	public GJaxbInventRoadsResponse inventRoads(GJaxbInventRoads parameters) throws FaultMessage {
		GJaxbInventRoadsResponse res = new GJaxbInventRoadsResponse();
		try {
			GJaxbGenericModel model = new GJaxbGenericModel();

			GJaxbEffectiveConceptType concept = EffectiveMetaModelPluginManager.getInstance().getConceptByType(GenericModelHelper.collab("Good"));
			String fillColor = formatColorToHexaString(randomBrighterColor());
			String strokeColor = formatColorToHexaString(randomDarkerColor());

			for (GJaxbAddressInput input : parameters.getAddressInput()) {
				if (input.getGooglePlaceId() != null && !input.getGooglePlaceId().isBlank()) {
					PlaceDetailsRequest resultPlace = PlacesApi.placeDetails(this.geoApiContext, input.getGooglePlaceId());
					PlaceDetails resultPlaceDetails = null;
					try {
						resultPlaceDetails = resultPlace.await();
					} catch (Exception e) {
						LOG.warn("Impossible to realize 'placeDetails' methods on " + input.getName(), e);
					}

					GJaxbNode road = PojoTerritory.createAddressFromPlaceDetails(geoApiContext, res.getExternalResource(), concept, fillColor, strokeColor, input,
							resultPlaceDetails);
					model.getNode().add(road);

					fillColor = formatColorToHexaString(randomBrighterColor());
					strokeColor = formatColorToHexaString(randomDarkerColor());
				} else {
					// Use more generic API to find the most close assests
					PlacesSearchResponse results = PlacesApi.textSearchQuery(this.geoApiContext, input.getAddress() + " (" + input.getType().toString().toLowerCase() + ")")
							.await();
					if (results != null) {
						// One hit becomes a node and zero hits add nothing; several hits, or
						// forcing, fill the unprecise list instead.
						if (results.results.length <= 1 && !parameters.isForceUnpreciseQuery()) {
							if (results.results.length == 1) {
								PlacesSearchResult resPlace = results.results[0];
								PlaceDetailsRequest resultPlace = PlacesApi.placeDetails(this.geoApiContext, resPlace.placeId);
								PlaceDetails resultPlaceDetails = resultPlace.await();

								GJaxbNode road = PojoTerritory.createAddressFromPlaceDetails(geoApiContext, res.getExternalResource(), concept, fillColor, strokeColor,
										input, resultPlaceDetails);
								model.getNode().add(road);

								fillColor = formatColorToHexaString(randomBrighterColor());
								strokeColor = formatColorToHexaString(randomDarkerColor());
							}
						} else {
							// Unprecise response
							if (!res.isSetUnpreciseQuery()) {
								res.setUnpreciseQuery(new GJaxbInventRoadsResponse.UnpreciseQuery());
							}

							GJaxbUnpreciseAddressInput uti = new GJaxbUnpreciseAddressInput();
							uti.setId(input.getId());
							uti.setName(input.getName());
							uti.setAddress(input.getAddress());
							uti.setType(input.getType());
							uti.setGooglePlaceId(input.getGooglePlaceId());
							res.getUnpreciseQuery().getUnpreciseAddressInput().add(uti);
							for (int i = 0; i < results.results.length; i++) {
								PlacesSearchResult resPlace = results.results[i];
								GJaxbUnpreciseAddressInput.PlaceSearchResult rp = new GJaxbUnpreciseAddressInput.PlaceSearchResult();
								rp.setName(resPlace.name);
								rp.setAddress(resPlace.formattedAddress);
								rp.setIcon(resPlace.icon.toString());
								rp.setGooglePlaceId(resPlace.placeId);
								rp.getType().addAll(Arrays.asList(resPlace.types));
								uti.getPlaceSearchResult().add(rp);
							}
						}
					}
				}

			}

			res.setGenericModel(model);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Saves each uploaded file into the RAG folder of the current collaboration and knowledge
	// space and ingests it into the shared in-memory store. Files are handled one by one: a
	// failing file is reported in fileError with its message while the others continue, and only a
	// failure outside the loop fails the whole call.
	@Override
	public GJaxbLoadDocumentsForRAGResponse loadDocumentsForRAG(GJaxbLoadDocumentsForRAG parameters) throws FaultMessage {
		GJaxbLoadDocumentsForRAGResponse res = new GJaxbLoadDocumentsForRAGResponse();
		try {
			// Get RAG Folder
			File rag = getOrCreateRAGDirectory(parameters.getContext());
			for (FileForRAG file : parameters.getFileForRAG()) {
				try {
					LOG.debug("Add resource on RAG: " + file.getFileName());

					// Create the file into the RAG folder (directory parts of the name are ignored)
					File ragFileInFolder = new File(rag, new File(file.getFileName()).getName());
					if (ragFileInFolder.exists()) {
						ragFileInFolder.delete();
					}
					try (FileOutputStream out = new FileOutputStream(ragFileInFolder)) {
						String base64Image = Base64.getEncoder().encodeToString(file.getDataEncodedBase64());
						byte[] decodedFile = Base64.getDecoder().decode(base64Image);
						FileUtil.copy(new ByteArrayInputStream(decodedFile), out);
					}

					// Ingest it
					Document document = FileSystemDocumentLoader.loadDocument(ragFileInFolder.toString(), new TextDocumentParser());
					EmbeddingStoreIngestor.ingest(document, embeddingStore);

					// fileDone lists each name as sent, including any directory parts.
					res.getFileDone().add(file.getFileName());
				} catch (Exception e) {
					e.printStackTrace();
					res.getFileError().add(file.getFileName() + " : " + e.getMessage());
				}
			}

			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Builds RIOConstant.RESOURCES_FOLDER/<collaboration>/<knowledge space>/rag, with each name
	// made regex friendly, and creates any missing folders. Loading, export and restore all use
	// this path, so they see the same files.
	public static File getOrCreateRAGDirectory(GJaxbContext context) {
		File target = new File(RIOConstant.RESOURCES_FOLDER);
		File ragCollab = new File(target, RegExpHelper.toRegexFriendlyName(context.getCurrentCollaborationName()));
		File ragKnowledge = new File(ragCollab, RegExpHelper.toRegexFriendlyName(context.getCurrentKnowledgeSpaceName()));
		File rag = new File(ragKnowledge, "rag");
		rag.mkdirs();
		return rag;
	}

	// Returns every file of the RAG folder with its name, its bytes and, in the MIME type field,
	// the extension that FileUtil.getExtension gives.
	@Override
	public GJaxbExportDocumentsFromRAGResponse exportDocumentsFromRAG(GJaxbExportDocumentsFromRAG parameters) throws FaultMessage {
		GJaxbExportDocumentsFromRAGResponse res = new GJaxbExportDocumentsFromRAGResponse();
		try {
			File rag = getOrCreateRAGDirectory(parameters.getContext());
			File[] filesIntoRag = FileUtil.getAllFiles(rag);
			for (File file : filesIntoRag) {
				FileIntoRAG fir = new FileIntoRAG();
				fir.setFileName(file.getName());
				fir.setMimeType(FileUtil.getExtension(file.getName()));
				fir.setDataEncodedBase64(FileUtils.readFileToByteArray(file));
				res.getFileIntoRAG().add(fir);
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	// Re-ingests every file already in the RAG folder of the current collaboration and knowledge
	// space, for instance after a new instance starts with an empty store. Per-file errors are
	// collected as in loadDocumentsForRAG. The store is not cleared first, so calling this after
	// documents were loaded adds their segments again.
	@Override
	public GJaxbRestoreRAGFromDirectoryResponse restoreRAGFromDirectory(GJaxbRestoreRAGFromDirectory parameters) throws FaultMessage {
		GJaxbRestoreRAGFromDirectoryResponse res = new GJaxbRestoreRAGFromDirectoryResponse();
		try {
			// Get RAG Folder
			File rag = getOrCreateRAGDirectory(parameters.getContext());
			File[] filesIntoRag = FileUtil.getAllFiles(rag);
			for (File file : filesIntoRag) {
				try {
					LOG.debug("Add resource on RAG: " + file.getName());

					// Ingest it
					Document document = FileSystemDocumentLoader.loadDocument(file.toPath(), new TextDocumentParser());
					EmbeddingStoreIngestor.ingest(document, embeddingStore);

					res.getFileDone().add(file.getName());
				} catch (Exception e) {
					e.printStackTrace();
					res.getFileError().add(file.getName() + " : " + e.getMessage());
				}
			}

			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

}
