package fr.belmerix.gind.gov.ai.chatbot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarAnalysisType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel.SimilarityLevelInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevelResponse.SimilarityLevelOutput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSyntacticMethodType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.simmetrics.StringMetric;
import org.simmetrics.metrics.StringMetrics;

class SimilarityLevelTest {

    private static final String SOURCE = "the river floods the lower town";

    @Test
    void eachSyntacticMethodRanksTheOtherSentencesHighestFirst() throws Exception {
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
            input.getTargetSentence().add(target("low", "quarterly budget meeting tomorrow"));
            input.getTargetSentence().add(target("high", "the river floods the town"));
            input.getTargetSentence().add(target("mid", "a river near the old town"));
            request.getSimilarityLevelInput().add(input);
        }

        List<SimilarityLevelOutput> outputs = RunningService.client().similarityLevel(request).getSimilarityLevelOutput();

        assertEquals(GJaxbSyntacticMethodType.values().length, outputs.size());
        for (SimilarityLevelOutput output : outputs) {
            StringMetric metric = metrics.get(GJaxbSyntacticMethodType.valueOf(output.getSimilarityId()));
            assertEquals("source", output.getSourceSentence().getId());
            assertEquals(List.of("high", "mid", "low"),
                    output.getTargetSentence().stream().map(SimilarityLevelOutput.TargetSentence::getId).collect(Collectors.toList()),
                    output.getSimilarityId());
            for (SimilarityLevelOutput.TargetSentence target : output.getTargetSentence()) {
                assertEquals(metric.compare(SOURCE, target.getSentence()), target.getSyntacticLevel(), 1e-6,
                        output.getSimilarityId() + " " + target.getId());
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
