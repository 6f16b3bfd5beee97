/*
 * Checks inventPictures and inventTweets. Under a CHAT_GPT context, generated pictures come back
 * as external resources keyed by picture or tweet id, and their data must begin with
 * PNG_SIGNATURE. Under an Ollama context, the same picture request yields plain tweets and no
 * resources.
 */
package fr.belmerix.gind.gov.ai.chatbot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTweets;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTweets.TweetInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTweetsResponse;
import fr.belmerix.gind.tweet.GJaxbMediaObject;
import fr.belmerix.gind.tweet.GJaxbTweetObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Tweets invented by the language model and pictures made by the image model (OpenAI only).
 */
class TweetsAndPicturesTest {

    /**
     * The four bytes that the data of every returned picture must start with. Arrays.copyOf pads
     * shorter data with zeros, so short data fails the comparison instead of throwing.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * Two pictures are requested, and each description is built from the text after the "picture_"
     * prefix of its id.
     */
    @Test
    void inventPicturesReturnsEachPictureUnderItsIdAndItsImage() throws Exception {
        GJaxbInventPictures request = new GJaxbInventPictures();
        request.setContext(RunningService.context(GJaxbAiChatBotType.CHAT_GPT));
        for (String id : List.of("picture_flood", "picture_fire")) {
            GJaxbInventPictures.PictureInput input = new GJaxbInventPictures.PictureInput();
            input.setPictureId(id);
            // For example, "picture_fire" gives "A street during a fire".
            input.setDescription("A street during a " + id.substring("picture_".length()));
            request.getPictureInput().add(input);
        }

        GJaxbInventPicturesResponse response = RunningService.client().inventPictures(request);

        // Picture outputs and external resources must both keep the request's ids in order, with
        // an http URL for each output and PNG data for each resource.
        assertEquals(List.of("picture_flood", "picture_fire"),
                response.getPictureOutput().stream().map(GJaxbInventPicturesResponse.PictureOutput::getPictureId).collect(Collectors.toList()));
        response.getPictureOutput().forEach(p -> assertTrue(p.getPictureUrl().startsWith("http"), p.getPictureUrl()));
        assertEquals(List.of("picture_flood", "picture_fire"),
                response.getExternalResource().stream().map(GJaxbExternalResourceType::getId).collect(Collectors.toList()));
        for (GJaxbExternalResourceType picture : response.getExternalResource()) {
            assertEquals("image/png", picture.getContentType());
            assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(picture.getData(), 4));
        }
    }

    @Test
    void inventTweetsWithAPictureCarriesTheGeneratedPictureKeyedByTheTweetId() throws Exception {
        GJaxbInventTweets request = new GJaxbInventTweets();
        request.setContext(RunningService.context(GJaxbAiChatBotType.CHAT_GPT));
        request.getTweetInput().add(tweet("a concert in Lyon", false));
        request.getTweetInput().add(tweet("a flood in Lyon", true));

        GJaxbInventTweetsResponse response = RunningService.client().inventTweets(request);

        assertEquals(2, response.getTweet().size());
        GJaxbTweetObject plain = response.getTweet().get(0);
        GJaxbTweetObject illustrated = response.getTweet().get(1);
        assertNull(plain.getExtendedEntities());
        List<GJaxbMediaObject> media = illustrated.getExtendedEntities().getMedia();
        assertEquals(1, media.size());
        assertEquals("photo", media.get(0).getType());
        assertTrue(media.get(0).getMediaUrl().startsWith("http"), media.get(0).getMediaUrl());
        // There is exactly one resource, keyed by the illustrated tweet's idStr and not by the
        // plain tweet's.
        assertEquals(1, response.getExternalResource().size());
        GJaxbExternalResourceType picture = response.getExternalResource().get(0);
        assertEquals(illustrated.getIdStr(), picture.getId());
        assertFalse(picture.getId().equals(plain.getIdStr()));
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(picture.getData(), 4));
    }

    @Test
    void inventTweetsOnAnOllamaChatbotGivesTweetsWithoutPicture() throws Exception {
        GJaxbInventTweets request = new GJaxbInventTweets();
        request.setContext(RunningService.context(GJaxbAiChatBotType.OLLAMA_LLAMA_3_2));
        request.getTweetInput().add(tweet("a flood in Lyon", true));

        GJaxbInventTweetsResponse response = RunningService.client().inventTweets(request);

        assertEquals(1, response.getTweet().size());
        GJaxbTweetObject tweet = response.getTweet().get(0);
        assertFalse(tweet.getIdStr().isBlank());
        assertFalse(tweet.getText().isBlank());
        assertEquals(2, tweet.getCoordinates().getCoordinates().size());
        assertNull(tweet.getExtendedEntities());
        assertTrue(response.getExternalResource().isEmpty());
    }

    /**
     * Builds a tweet input from its subject and whether a picture should be invented for it.
     */
    private static TweetInput tweet(String describing, boolean inventPicture) {
        TweetInput input = new TweetInput();
        input.setDescribing(describing);
        input.setInventPicture(inventPicture);
        return input;
    }
}
