/*
 * Turns a session into one prompt text and a model's reply back into a GeminiResponse.
 * buildPredictionPrompt reads the configuration, loads each participant's soul document through
 * StorageService and appends context, current branches and recent transcript. It ends with a JSON
 * shape whose soulUpdate object is keyed by the participants' display names. parseResponse cuts
 * the JSON object out of the reply, drops empty insights and fills in a missing summary.
 */
package com.obdevex.machineintuition.service;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.model.GeminiResponse;
import com.obdevex.machineintuition.model.TranscriptTurn;
import com.obdevex.machineintuition.persistence.StorageService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Builds the structured prediction prompt from a session and reads the model's answer into a GeminiResponse. */
public class GeminiService {
    /**
     * With 75 turns on record, only turns 16 to 75 go into the prompt.
     */
    private static final int MAX_TRANSCRIPT_TURNS = 60;
    /**
     * Unknown fields in a reply are ignored, and JSON nulls are skipped so fields keep their
     * default values instead of becoming null.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDefaultSetterInfo(JsonSetter.Value.forValueNulls(Nulls.SKIP));

    /**
     * The single %s is filled by String.formatted, so any literal percent sign added to this text
     * must be written as %% or formatting will fail.
     */
    private static final String RESPONSE_SHAPE = """
            {
              "matchedBranchId": "<id of the CURRENT BRANCH that the latest turns follow, or null>",
              "nextBranches": [
                {"id": "<short unique id>", "label": "<what is likely said next>", "intent": "<the speaker's intent>",
                 "detail": "<why it is likely and how the user could respond>", "probability": 0.6,
                 "children": [
                   {"id": "<short unique id>", "label": "<what likely follows>", "intent": "<intent>",
                    "detail": "<detail>", "probability": 0.5, "children": []}
                 ]}
              ],
              "soulUpdate": %s,
              "keyTakeaways": ["<a key takeaway so far>"],
              "strategicSummary": "<two or three sentences on where the conversation stands>",
              "tacticalSuggestions": ["<what the user could say or do now>"],
              "potentialPivots": ["<a turn the conversation could take>"],
              "mindsetNotes": ["<a participant's state of mind>"],
              "alerts": ["<a risk that needs attention now; leave the list empty when there is none>"]
            }""";

    private final AppConfig config;
    private final StorageService storageService;
    /**
     * Set after construction through its own setter rather than through the constructor.
     */
    private MultiInferenceService inferenceService;

    public GeminiService(AppConfig config, StorageService storageService) {
        this.config = config;
        this.storageService = storageService;
    }

    public void setInferenceService(MultiInferenceService inferenceService) {
        this.inferenceService = inferenceService;
    }

    public String buildPredictionPrompt(ConversationState state) throws IOException {
        Map<String, String> soulShape = new LinkedHashMap<>();
        StringBuilder sb = new StringBuilder();
        sb.append("Forecast where this live conversation goes next, for the user, ").append(config.getUserIdentity()).append(".\n")
                .append("Predict at most ").append(config.getInferenceMaxWidth()).append(" branches at each level and at most ")
                .append(config.getInferenceMaxDepth()).append(" levels deep; probabilities run from 0 to 1.\n")
                .append("In soulUpdate, give a new insight about a participant only when the latest turns reveal one, else \"\".\n\n");

        sb.append("PARTICIPANTS AND THEIR SOUL DOCUMENTS:\n");
        for (ConversationState.Participant p : state.getParticipants()) {
            // Each soul document is looked up by display name, so a participant whose name has no
            // stored document contributes whatever loadProfileSoul returns for it.
            sb.append("=== ").append(p.getDisplayName()).append(" (").append(p.getSpeakerTag()).append(") ===\n")
                    .append(storageService.loadProfileSoul(p.getDisplayName())).append("\n");
            // A LinkedHashMap keeps the participants' order in the soulUpdate shape; a repeated
            // display name replaces the earlier entry.
            soulShape.put(p.getDisplayName(), "<new insight about " + p.getDisplayName() + ", or empty>");
        }
        sb.append("\n").append(describeContext(state));
        sb.append("CURRENT BRANCHES:\n").append(storageService.compactJson(state.getPredictedBranches())).append("\n\n");
        sb.append("TRANSCRIPT:\n").append(transcriptText(state.getTranscriptHistory(), MAX_TRANSCRIPT_TURNS)).append("\n\n");
        sb.append("Answer with one JSON object of this shape:\n")
                .append(RESPONSE_SHAPE.formatted(MAPPER.writeValueAsString(soulShape)));
        return sb.toString();
    }

    public GeminiResponse parseResponse(String text) throws IOException {
        GeminiResponse response = MAPPER.readValue(extractJson(text), GeminiResponse.class);
        // Removing through the values view deletes whole entries, so only participants with a
        // non-blank insight remain in the map.
        response.getSoulUpdate().values().removeIf(insight -> insight == null || insight.isBlank());
        if (response.getStrategicSummary() == null || response.getStrategicSummary().isBlank()) {
            // A null or blank summary is replaced, so callers always get non-blank text here.
            response.setStrategicSummary("No summary available.");
        }
        return response;
    }

    /** The session's context documents, each cut to MAX_DOCUMENT_CONTENT_LENGTH, and its historical context. */
    public String describeContext(ConversationState state) {
        StringBuilder sb = new StringBuilder();
        // With a maximum of 1000 and a 1500-character document, only its first 1000 characters are
        // sent.
        int max = config.getMaxDocumentContentLength();
        for (int i = 0; i < state.getContextDocs().size(); i++) {
            String doc = state.getContextDocs().get(i);
            sb.append("CONTEXT DOCUMENT ").append(i + 1).append(":\n")
                    .append(doc.length() > max ? doc.substring(0, max) : doc).append("\n\n");
        }
        if (state.getHistoricalContext() != null && !state.getHistoricalContext().isBlank()) {
            sb.append("HISTORICAL CONTEXT:\n").append(state.getHistoricalContext()).append("\n\n");
        }
        return sb.toString();
    }

    public static String transcriptText(List<TranscriptTurn> turns, int maxTurns) {
        // The start index is clamped at 0: 10 turns with a maximum of 60 take all 10, and 75 turns
        // take subList(15, 75).
        return turns.subList(Math.max(0, turns.size() - maxTurns), turns.size()).stream()
                .map(t -> t.getSpeakerName() + ": " + t.getText())
                .collect(Collectors.joining("\n"));
    }

    /** The JSON object in a model's answer, without the code fences or prose around it. */
    public static String extractJson(String text) {
        // A reply such as ```json {...} ``` yields the text from the first { to the last }.
        // Without a matching pair the text comes back unchanged, and parsing it then fails in
        // readValue.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        return start >= 0 && end > start ? text.substring(start, end + 1) : text;
    }
}
