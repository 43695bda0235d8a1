/*
 * Streams PCM audio chunks to a proxy speech WebSocket and turns the JSON recognition messages it
 * pushes back into TranscriptTurn objects. Each transcribeChunk call sends one chunk, reconnecting
 * first if needed, then drains whatever turns the listener thread has queued so far. The
 * pendingTurns list is shared by the caller and the listener under the service's monitor. Partial
 * results are cut into turns early at sentence ends or word counts, and the text emitted so far is
 * remembered per speaker so the later final result emits only the remainder.
 */
package com.obdevex.machineintuition.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.model.TranscriptTurn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ProxySpeechService implements SpeechService {
    private static final Logger LOG = Logger.getLogger(ProxySpeechService.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AppConfig config;
    private final HttpClient httpClient;
    private WebSocket webSocket;
    /**
     * Plain ArrayList written by the WebSocket listener thread and drained by transcribeChunk, so
     * every access synchronizes on the outer service instance.
     */
    private final List<TranscriptTurn> pendingTurns = new ArrayList<>();
    
    // Track partially finalized text per speaker to support multiple splits of one partial result
    private final Map<String, String> speakerPartialFinalizedText = new ConcurrentHashMap<>();
    
    public ProxySpeechService(AppConfig config) {
        this.config = config;
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .build();
        // Connects eagerly, but a failure is only logged and leaves webSocket null, so the first
        // transcribeChunk call retries the connection.
        connect();
    }

    private void connect() {
        String baseUrl = config.getProxyBaseUrl();
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String wsUrl = baseUrl.replace("http", "ws") + "/v1/speech/stream";
        
        try {
            // join blocks the caller until the handshake finishes; a failed handshake surfaces as
            // an exception that the catch below logs.
            webSocket = httpClient.newWebSocketBuilder()
                    .header("X-Obdevex-Key", config.getObdevexApiKey())
                    .buildAsync(URI.create(wsUrl), new WebSocketListener())
                    .join();
        } catch (Exception e) {
            LOG.warning("Failed to connect to proxy speech WebSocket: " + e.getMessage());
        }
    }

    @Override
    public synchronized List<TranscriptTurn> transcribeChunk(byte[] pcmChunk) {
        // Reconnects when there was never a connection or the output side has been closed.
        if (webSocket == null || webSocket.isOutputClosed()) {
            connect();
        }
        if (webSocket != null) {
            // The send failure is logged and swallowed, so turns already queued are still returned
            // even when this chunk was lost.
            webSocket.sendBinary(ByteBuffer.wrap(pcmChunk), true)
                    .exceptionally(e -> { LOG.warning("Audio chunk not sent: " + e.getMessage()); return null; })
                    .join();
        }
        
        // Copying then clearing returns a snapshot and ensures each turn is handed to a caller
        // exactly once.
        List<TranscriptTurn> turns = new ArrayList<>(pendingTurns);
        pendingTurns.clear();
        return turns;
    }

    private class WebSocketListener implements WebSocket.Listener {
        /**
         * Accumulates text frames until the frame marked last arrives, since one JSON message may
         * be split across several onText calls.
         */
        private final StringBuilder messageBuffer = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            messageBuffer.append(data);
            if (last) {
                String fullMessage = messageBuffer.toString();
                messageBuffer.setLength(0);
                try {
                    JsonNode root = MAPPER.readTree(fullMessage);
                    if (root.has("results")) {
                        JsonNode results = root.get("results");
                        for (JsonNode result : results) {
                            // A result without isFinal is treated as a partial and goes through
                            // the splitting path.
                            boolean isFinal = result.path("isFinal").asBoolean(false);
                            JsonNode alternatives = result.path("alternatives");
                            if (alternatives.isArray() && alternatives.size() > 0) {
                                JsonNode topAlt = alternatives.get(0);
                                String transcript = topAlt.path("transcript").asText().trim();
                                if (transcript.isEmpty()) continue;
                                
                                // Speaker label is taken from the first word
                                JsonNode words = topAlt.path("words");
                                String speaker = "speaker-unknown";
                                if (words.isArray() && words.size() > 0) {
                                    // Only the first word's speakerLabel is read, so one result is
                                    // attributed to a single speaker.
                                    speaker = words.get(0).path("speakerLabel").asText("speaker-unknown");
                                }

                                if (isFinal) {
                                    // Finalized utterance! Extract ONLY the new, un-finalized part
                                    String alreadyFinalized = speakerPartialFinalizedText.getOrDefault(speaker, "");
                                    String finalPart = transcript;
                                    
                                    if ((transcript + " ").startsWith(alreadyFinalized + " ")) {
                                        finalPart = transcript.substring(alreadyFinalized.length()).trim();
                                    }
                                    
                                    // Cleared even when nothing is emitted, so the speaker's next
                                    // utterance starts with no remembered prefix.
                                    speakerPartialFinalizedText.remove(speaker);
                                    if (!finalPart.isEmpty()) {
                                        TranscriptTurn turn = new TranscriptTurn();
                                        turn.setTimestamp(Instant.now());
                                        turn.setText(finalPart);
                                        // A missing confidence defaults to 1.0.
                                        turn.setConfidence(topAlt.path("confidence").asDouble(1.0));
                                        turn.setSpeakerTag(speaker);
                                        turn.setSpeakerName(speaker);
                                        synchronized (ProxySpeechService.this) {
                                            pendingTurns.add(turn);
                                        }
                                    }
                                } else {
                                    // Non-final utterance
                                    processPartialSplitting(speaker, transcript);
                                }
                            }
                        }
                    } else if (root.has("transcript")) {
                        // Single utterance response
                        TranscriptTurn turn = new TranscriptTurn();
                        turn.setTimestamp(Instant.now());
                        turn.setSpeakerTag(root.path("speaker").asText("speaker-unknown"));
                        turn.setSpeakerName(root.path("speaker").asText("speaker-unknown"));
                        turn.setText(root.path("transcript").asText().trim());
                        turn.setConfidence(root.path("confidence").asDouble(1.0));
                        synchronized (ProxySpeechService.this) {
                            pendingTurns.add(turn);
                        }
                    }
                } catch (Exception e) {
                    LOG.warning("Error parsing proxy speech message: " + e.getMessage());
                }
            }
            // Requests the next message; without it the WebSocket delivers no further messages.
            // This runs for partial fragments too.
            webSocket.request(1);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            LOG.warning("Proxy speech WebSocket error: " + error.getMessage());
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            LOG.info("Proxy speech WebSocket closed: " + reason);
            return null;
        }
    }

    /**
     * Compute the unfinalized portion of the transcript and split it off as a turn when it
     * reaches 9 space-separated words, or when one of words 5 to 12 ends with a period,
     * question mark or exclamation mark. Repeats until no further split applies.
     */
    private void processPartialSplitting(String speaker, String fullText) {
        String alreadyFinalized = speakerPartialFinalizedText.getOrDefault(speaker, "");
        String newPart = fullText;
        
        // Essential purge: If fullText does not start with alreadyFinalized => reset alreadyFinalized to ""
        if ((fullText + " ").startsWith(alreadyFinalized + " ")) {
            newPart = fullText.substring(alreadyFinalized.length()).trim();
        } else {
            speakerPartialFinalizedText.remove(speaker);
            alreadyFinalized = "";
            newPart = fullText;
        }
        
        if (newPart.isEmpty()) return;
        
        // Splitting on runs of whitespace; newPart is already trimmed, so no empty leading word
        // appears.
        String[] words = newPart.split("\\s+");
        boolean shouldSplit = words.length >= 9;
        int splitIndex = -1;
        
        if (words.length >= 5) {
            // Only words at indexes 4 to 11 are checked. For "Hi there how are you today. I",
            // index 5 "today." matches, so splitIndex is 5 and "Hi there how are you today." is
            // emitted while "I" stays pending.
            for (int i = 4; i < Math.min(words.length, 12); i++) {
                String w = words[i];
                if (w.endsWith(".") || w.endsWith("?") || w.endsWith("!")) {
                    splitIndex = i;
                    shouldSplit = true;
                    break;
                }
            }
        }
        
        if (shouldSplit) {
            if (splitIndex == -1) {
                // With nine or more words and no punctuation in range, the first eight words are
                // emitted and the rest wait.
                splitIndex = 7; // Split early after 8 words (index 7) when reaching 9 words
            }
            
            // Construct the splitting text string with exactly (splitIndex + 1) words
            StringBuilder splitBuilder = new StringBuilder();
            for (int i = 0; i <= splitIndex; i++) {
                splitBuilder.append(words[i]).append(" ");
            }
            String splitText = splitBuilder.toString().trim();
            
            // Emit this split as a formal TranscriptTurn!
            TranscriptTurn turn = new TranscriptTurn();
            turn.setSpeakerTag(speaker);
            turn.setSpeakerName(speaker);
            turn.setText(splitText);
            turn.setTimestamp(Instant.now());
            // Split turns get a fixed confidence rather than the recognizer's value.
            turn.setConfidence(0.9);
            
            // Append to speakerPartialFinalizedText (with space if non-empty)
            String updatedFinalized = alreadyFinalized + (alreadyFinalized.isEmpty() ? "" : " ") + splitText;
            // Stores the cumulative emitted text, which both the next split and the final-result
            // branch strip from the front of later transcripts.
            speakerPartialFinalizedText.put(speaker, updatedFinalized);
            
            synchronized (this) {
                pendingTurns.add(turn);
            }
            
            // Recursively check if there is another sentence boundary or chunk!
            processPartialSplitting(speaker, fullText);
        }
    }
}
