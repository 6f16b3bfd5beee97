/*
 * Exercises the similarityLevel operation, sending several inputs in one request and checking each
 * output against its own input. Syntactic inputs are scored and compared with the simmetrics
 * metric of the same method, and their targets must come back highest first. Semantic inputs go
 * through the language model, so only the returned ids, sentences, ranges and explanations are
 * checked. In both tests, a target whose id equals the source's must be left out of the output.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSemanticMethodType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarAnalysisType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel.SimilarityLevelInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevelResponse.SimilarityLevelOutput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSyntacticMethodType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.simmetrics.StringMetric;
import org.simmetrics.metrics.StringMetrics;

class SimilarityLevelTest {

    /**
     * Also sent as a target under the id "source", so the test can check that it is dropped.
     */
    private static final String SOURCE = "the river floods the lower town";

    /**
     * Sends one input per syntactic method, with the enum name as similarity id, so each output is
     * mapped back through valueOf.
     */
    @Test
    void eachSyntacticMethodRanksTheOtherSentencesHighestFirst() throws Exception {
        // These are the reference metrics. If the enum gains a method missing from this map,
        // metrics.get returns null and compare throws.
        Map<GJaxbSyntacticMethodType, StringMetric> metrics = Map.of(
                GJaxbSyntacticMethodType.COSINE, StringMetrics.cosineSimilarity(),
                GJaxbSyntacticMethodType.DICE, StringMetrics.dice(),
                GJaxbSyntacticMethodType.EUCLIDEAN_DISTANCE, StringMetrics.euclideanDistance(),
                GJaxbSyntacticMethodType.JACCARD, StringMetrics.jaccard(),
                GJaxbSyntacticMethodType.LEVENSHTEIN, StringMetrics.levenshtein());
        GJaxbSimilarityLevel request = new GJaxbSimilarityLevel();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        for (GJaxbSyntacticMethodType method : GJaxbSyntacticMethodType.values()) {
            SimilarityLevelInput input = new SimilarityLevelInput();
            input.setSimilarityId(method.name());
            input.setSimilarAnalysisTypeSelected(GJaxbSimilarAnalysisType.SYNTACTIC);
            input.setSyntacticMethodSelected(method);
            input.setSourceSentence(new SimilarityLevelInput.SourceSentence());
            input.getSourceSentence().setId("source");
            input.getSourceSentence().setSentence(SOURCE);
            // the source itself, among the targets, is never scored
            input.getTargetSentence().add(target("source", SOURCE));
            // The three targets overlap the source more and more: low shares no word, mid shares a
            // few, and high shares almost all. That gives the order high, mid, low for every
            // method.
            input.getTargetSentence().add(target("low", "quarterly budget meeting tomorrow"));
            input.getTargetSentence().add(target("high", "the river floods the town"));
            input.getTargetSentence().add(target("mid", "a river near the old town"));
            request.getSimilarityLevelInput().add(input);
        }

        List<SimilarityLevelOutput> outputs = RunningService.client().similarityLevel(request).getSimilarityLevelOutput();

        // One output per input, with no outputs merged or dropped.
        assertEquals(GJaxbSyntacticMethodType.values().length, outputs.size());
        for (SimilarityLevelOutput output : outputs) {
            StringMetric metric = metrics.get(GJaxbSyntacticMethodType.valueOf(output.getSimilarityId()));
            assertEquals("source", output.getSourceSentence().getId());
            // The source target is absent and the rest are sorted by descending score; the
            // similarity id labels any failure.
            assertEquals(List.of("high", "mid", "low"),
                    output.getTargetSentence().stream().map(SimilarityLevelOutput.TargetSentence::getId).collect(Collectors.toList()),
                    output.getSimilarityId());
            for (SimilarityLevelOutput.TargetSentence target : output.getTargetSentence()) {
                // Each score must equal the simmetrics value within 1e-6, so the service must
                // apply that same metric to the same two strings.
                assertEquals(metric.compare(SOURCE, target.getSentence()), target.getSyntacticLevel(), 1e-6,
                        output.getSimilarityId() + " " + target.getId());
            }
        }
    }

    /**
     * Two semantic inputs, flood and fire, each with three targets, including the source sentence
     * under its own id.
     */
    @Test
    void eachSemanticInputRatesOnlyItsOwnTargetsButTheSourceItself() throws Exception {
        // Map.of has no fixed iteration order, so targets are added in an unspecified order and
        // compared as sets below.
        Map<String, Map<String, String>> sentences = Map.of(
                "flood", Map.of("flood", "The river floods the town", "water", "Water covers the streets", "market", "The market opens at noon"),
                "fire", Map.of("fire", "A fire in the forest", "smoke", "Smoke rises over the hills", "school", "The school closes early"));
        GJaxbSimilarityLevel request = new GJaxbSimilarityLevel();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        for (String source : List.of("flood", "fire")) {
            SimilarityLevelInput input = new SimilarityLevelInput();
            input.setSimilarityId(source);
            input.setSimilarAnalysisTypeSelected(GJaxbSimilarAnalysisType.SEMANTIC);
            input.setSemanticMethodSelected(GJaxbSemanticMethodType.IA);
            input.setSourceSentence(new SimilarityLevelInput.SourceSentence());
            input.getSourceSentence().setId(source);
            input.getSourceSentence().setSentence(sentences.get(source).get(source));
            // The source's own entry is added as a target too, so the output must drop it.
            sentences.get(source).forEach((id, sentence) -> input.getTargetSentence().add(target(id, sentence)));
            request.getSimilarityLevelInput().add(input);
        }

        List<SimilarityLevelOutput> outputs = RunningService.client().similarityLevel(request).getSimilarityLevelOutput();

        // Outputs keep the order of the inputs.
        assertEquals(List.of("flood", "fire"), outputs.stream().map(SimilarityLevelOutput::getSimilarityId).collect(Collectors.toList()));
        for (SimilarityLevelOutput output : outputs) {
            Map<String, String> own = sentences.get(output.getSimilarityId());
            assertEquals(output.getSimilarityId(), output.getSourceSentence().getId());
            // The expected ids are the input's keys minus the source id; for flood, that is water
            // and market.
            Set<String> others = new HashSet<>(own.keySet());
            others.remove(output.getSimilarityId());
            assertEquals(others, output.getTargetSentence().stream().map(SimilarityLevelOutput.TargetSentence::getId).collect(Collectors.toSet()));
            for (SimilarityLevelOutput.TargetSentence target : output.getTargetSentence()) {
                assertEquals(own.get(target.getId()), target.getSentence());
                // The semantic level must lie between 0 and 1, and every target needs a non-blank
                // explanation.
                assertTrue(target.getSemanticLevel() >= 0 && target.getSemanticLevel() <= 1, target.getSemanticLevel().toString());
                assertFalse(target.getExplanation().isBlank());
            }
        }
    }

    private static SimilarityLevelInput.TargetSentence target(String id, String sentence) {
        SimilarityLevelInput.TargetSentence target = new SimilarityLevelInput.TargetSentence();
        target.setId(id);
        target.setSentence(sentence);
        return target;
    }
}
