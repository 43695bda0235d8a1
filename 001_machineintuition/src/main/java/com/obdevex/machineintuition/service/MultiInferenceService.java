/*
 * Sends each model task (prediction, streamed chat, review, naming, report planning, merging a
 * participant's soul document, profile summary) as a POST to the proxy's /v1/completions endpoint,
 * and starts or stops meeting bots through /v1/bots. Blocking tasks all go through complete, which
 * opens a trace run before the call and closes it with the reply text or the error; streamChat
 * does the same asynchronously and hands each piece of text to an observer. Every request is built
 * by request, which joins the configured base URL with the path and adds the key header, so the
 * config must hold both before any call. One HttpClient and one ObjectMapper serve every call.
 */
package com.obdevex.machineintuition.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.model.GeminiResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** Runs every model task of the app through the Obdevex proxy, and dispatches the meeting bots. */
public class MultiInferenceService {
    private static final Logger LOG = Logger.getLogger(MultiInferenceService.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Per-request timeout for every /v1/completions call, blocking or streamed; connecting has its
     * own 3 s limit on the client.
     */
    private static final Duration COMPLETION_TIMEOUT = Duration.ofSeconds(120);
    /**
     * Turn count handed to GeminiService.transcriptText for the chat prompt;
     * generateReportSpecification hands Integer.MAX_VALUE instead.
     */
    private static final int CHAT_TRANSCRIPT_TURNS = 40;

    /**
     * onStart runs on the caller's thread before the request is sent; onChunk, onComplete and
     * onError run on whichever thread completes the HTTP future, not the caller's.
     */
    public interface ChatStreamObserver {
        void onStart();
        void onChunk(String chunk);
        void onComplete(String fullResponse);
        void onError(Throwable t);
    }

    /** The proxy's answer to a bot dispatch, with what an error report needs when it failed. */
    public static class BotDispatchResult {
        /**
         * success is true only for a 2xx answer that carried a bot_id; cause is set only when no
         * answer arrived, and statusCode and responseBody only when one did.
         */
        public boolean success;
        public String botId;
        public int statusCode;
        public String responseBody;
        public String requestUrl;
        public Throwable cause;
    }

    private final AppConfig config;
    private final GeminiService geminiService;
    private final TracingService tracingService;
    /**
     * HTTP/1.1 is forced for every call, and the 3 s connect timeout applies on top of each
     * request's own timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    public MultiInferenceService(AppConfig config, GeminiService geminiService, TracingService tracingService) {
        this.config = config;
        this.geminiService = geminiService;
        this.tracingService = tracingService;
    }

    /**
     * The prompt is built and the reply parsed by GeminiService; the completion asks for JSON, and
     * its failures arrive as IllegalStateException from complete rather than IOException.
     */
    public GeminiResponse infer(ConversationState state) throws IOException {
        String prompt = geminiService.buildPredictionPrompt(state);
        return geminiService.parseResponse(complete("infer", config.getGroqModel(), prompt, true));
    }

    public void streamChat(ConversationState state, String message, ChatStreamObserver observer) {
        String prompt = "You are the user's assistant during and after this meeting. Be concise.\n\n"
                + "STRATEGIC SUMMARY:\n" + state.getStrategicSummary() + "\n\n"
                + "RECENT TRANSCRIPT:\n" + GeminiService.transcriptText(state.getTranscriptHistory(), CHAT_TRANSCRIPT_TURNS) + "\n\n"
                + geminiService.describeContext(state)
                + "CHAT SO FAR:\n" + state.getChatHistory().stream()
                        .map(m -> m.getRole().toUpperCase() + ": " + m.getContent())
                        .collect(Collectors.joining("\n")) + "\n\n"
                + "Answer the user's message:\n" + message;
        String model = config.getModelChat();
        // The trace run opens before onStart and before sending, so a request that fails still
        // leaves a recorded run.
        String runId = tracingService.startRun("chat", "llm", inputs(model, prompt));
        observer.onStart();
        StringBuilder full = new StringBuilder();
        // json is false and stream is true, so the proxy answers as server-sent events; ofLines
        // hands the body over line by line.
        httpClient.sendAsync(completionRequest(model, prompt, false, true), HttpResponse.BodyHandlers.ofLines())
                .thenAccept(res -> {
                    try (java.util.stream.Stream<String> lines = res.body()) {
                        // The stream is closed by the try block either way; a non-200 answer is
                        // read whole and thrown, and the throw lands in exceptionally below, which
                        // closes the trace run with the error and calls onError.
                        if (res.statusCode() != 200) {
                            throw new IllegalStateException("Proxy answered HTTP " + res.statusCode() + ": "
                                    + lines.collect(Collectors.joining("\n")));
                        }
                        // Only "data:" lines carry payloads; the five-character prefix is cut and
                        // reading stops at the [DONE] marker. For example, data: {"text":"Hel"}
                        // yields the chunk "Hel", and a payload that is not JSON reads as a
                        // missing node and yields "".
                        lines.filter(line -> line.startsWith("data:"))
                                .map(line -> line.substring(5).trim())
                                .takeWhile(data -> !data.equals("[DONE]"))
                                .forEach(data -> {
                                    String chunk = readJson(data).path("text").asText("");
                                    full.append(chunk);
                                    observer.onChunk(chunk);
                                });
                    }
                    // The trace and onComplete both get the concatenation of every chunk in
                    // arrival order.
                    tracingService.endRun(runId, Map.of("text", full.toString()), null);
                    observer.onComplete(full.toString());
                })
                .exceptionally(e -> {
                    // Failures in sendAsync or thenAccept come wrapped in CompletionException;
                    // unwrapping hands the observer the real cause, such as the
                    // IllegalStateException for a non-200 answer.
                    Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
                    tracingService.endRun(runId, null, cause.toString());
                    observer.onError(cause);
                    return null;
                });
    }

    /**
     * Plain-text completion with the review model; the three inputs go into the prompt verbatim,
     * and failures propagate as IllegalStateException.
     */
    public String generatePostSessionReview(String transcripts, String souls, String attachments) {
        return complete("review", config.getModelReview(),
                "Write a post-session performance review of the user, " + config.getUserIdentity()
                        + ", in markdown: what went well, what to improve, the participants' positions, and next steps.\n\n"
                        + "PARTICIPANT SOULS:\n" + souls + "\n\nATTACHMENTS:\n" + attachments + "\n\nTRANSCRIPT:\n" + transcripts,
                false);
    }

    public String generateSessionName(String transcript) {
        try {
            String text = complete("naming", config.getModelNaming(),
                    "Name this meeting in three to six words. Answer with the name alone.\n\nTRANSCRIPT:\n" + transcript, false);
            // Keeps the first line only and strips markdown and quote characters: a reply of **"Q3
            // Budget Review"** followed by more lines gives Q3 Budget Review. A blank result gives
            // null, and anything longer than 60 characters is cut to 60 and trimmed.
            String name = text.strip().lines().findFirst().orElse("").replaceAll("[#*\"'`]", "").strip();
            if (name.isEmpty()) return null;
            return name.length() > 60 ? name.substring(0, 60).strip() : name;
        } catch (Exception e) {
            // Any failure, proxy or parsing, is logged and turned into null, so callers see the
            // same value as for an empty name.
            LOG.warning("Session naming failed: " + e.getMessage());
            return null;
        }
    }

    public String generateReportSpecification(ConversationState state) {
        String prompt = "Plan a professional report of this meeting: a title and sections whose content is markdown.\n\n"
                + "STRATEGIC SUMMARY:\n" + state.getStrategicSummary() + "\n\n"
                + "KEY TAKEAWAYS:\n" + String.join("\n", state.getKeyTakeaways()) + "\n\n"
                + "POST-SESSION REVIEW:\n" + state.getPostSessionReview() + "\n\n"
                + "TRANSCRIPT:\n" + GeminiService.transcriptText(state.getTranscriptHistory(), Integer.MAX_VALUE) + "\n\n"
                + "Answer with one JSON object of this shape:\n"
                + "{\"title\": \"<report title>\", \"sections\": ["
                + "{\"header\": \"<section header>\", \"content\": \"<section content in markdown>\"}, "
                + "{\"header\": \"<section header>\", \"content\": \"<section content in markdown>\"}]}";
        // JSON mode with the whole transcript; the reply is returned as GeminiService.extractJson
        // yields it, and failures propagate.
        return GeminiService.extractJson(complete("report-spec", config.getModelSpec(), prompt, true));
    }

    public String synthesizeSoul(String existing, String insight) {
        try {
            String updated = complete("soul", config.getModelKnowledge(),
                    "Merge the new insight into this participant's soul document and answer with the whole updated "
                            + "markdown document.\n\nSOUL DOCUMENT:\n" + existing + "\n\nNEW INSIGHT:\n" + insight, false);
            // A blank reply keeps the existing document, and so does any failure below, so the
            // document is never replaced with nothing.
            return updated.isBlank() ? existing : updated;
        } catch (Exception e) {
            LOG.warning("Soul synthesis failed: " + e.getMessage());
            return existing;
        }
    }

    /**
     * Uses the knowledge model, like synthesizeSoul, but lets failures propagate to the caller.
     */
    public String summarizeLinkedInProfile(String parsed) {
        return complete("linkedin-summary", config.getModelKnowledge(),
                "Summarize this professional profile in markdown: role, career, expertise, and what matters to this "
                        + "person in a conversation.\n\nPROFILE:\n" + parsed, false);
    }

    /** The proxy's /v1/models answer, or null when the proxy cannot be reached. */
    public JsonNode getAvailableModels() {
        try {
            // Three-second timeout; a non-200 status and every exception alike give null.
            HttpResponse<String> res = httpClient.send(request("/v1/models", Duration.ofSeconds(3)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            return res.statusCode() == 200 ? MAPPER.readTree(res.body()) : null;
        } catch (Exception e) {
            LOG.info("Model list unavailable: " + e.getMessage());
            return null;
        }
    }

    public CompletableFuture<BotDispatchResult> startBot(String meetingUrl) {
        BotDispatchResult result = new BotDispatchResult();
        // Filled in before sending, so an error report has the URL even when no answer arrives.
        result.requestUrl = baseUrl() + "/v1/bots";
        HttpRequest req = request("/v1/bots", Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.createObjectNode().put("meeting_url", meetingUrl).toString()))
                .build();
        // handle turns both outcomes into the result object, so the returned future completes
        // normally with success false instead of failing.
        return httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString()).handle((res, error) -> {
            if (error != null) {
                result.cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                return result;
            }
            result.statusCode = res.statusCode();
            result.responseBody = res.body();
            // Any 2xx counts. A 2xx body without bot_id, or one that is not JSON (a missing node),
            // gives a null botId and leaves success false.
            if (res.statusCode() / 100 == 2) {
                result.botId = readJson(res.body()).path("bot_id").asText(null);
                result.success = result.botId != null;
            }
            return result;
        });
    }

    /**
     * Fire and forget: only transport failures are logged, and the answer's status is discarded
     * unread.
     */
    public void stopBot(String botId) {
        httpClient.sendAsync(request("/v1/bots/" + botId, Duration.ofSeconds(10)).DELETE().build(),
                        HttpResponse.BodyHandlers.discarding())
                .exceptionally(e -> {
                    LOG.warning("Could not stop bot " + botId + ": " + e.getMessage());
                    return null;
                });
    }

    /** One model call, recorded as a trace; a failure is thrown with the proxy's answer. */
    private String complete(String task, String model, String prompt, boolean json) {
        // Blocking call: the trace opens, a non-200 status throws with the proxy's body, and a 200
        // reply's "text" field (or "" when absent) closes the trace and is returned. The catch
        // also takes the throw for a non-200 status, so each run is closed exactly once;
        // IllegalStateException is rethrown as is and any other failure is wrapped with the task
        // name.
        String runId = tracingService.startRun(task, "llm", inputs(model, prompt));
        try {
            HttpResponse<String> res = httpClient.send(completionRequest(model, prompt, json, false),
                    HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) {
                throw new IllegalStateException("Proxy answered HTTP " + res.statusCode() + ": " + res.body());
            }
            String text = MAPPER.readTree(res.body()).path("text").asText("");
            tracingService.endRun(runId, Map.of("text", text), null);
            return text;
        } catch (Exception e) {
            tracingService.endRun(runId, null, e.toString());
            throw e instanceof IllegalStateException ise ? ise : new IllegalStateException(task + " failed: " + e, e);
        }
    }

    private Map<String, Object> inputs(String model, String prompt) {
        // A HashMap rather than Map.of, which rejects null values, so a null user context still
        // traces; the keys mirror the request body's fields.
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("model", model);
        inputs.put("system", config.getUserContext());
        inputs.put("prompt", prompt);
        return inputs;
    }

    private HttpRequest completionRequest(String model, String prompt, boolean json, boolean stream) {
        // stream is true only for streamChat; json is passed through as the caller set it.
        String body = MAPPER.createObjectNode()
                .put("model", model)
                .put("system", config.getUserContext())
                .put("prompt", prompt)
                .put("json", json)
                .put("stream", stream)
                .toString();
        return request("/v1/completions", COMPLETION_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
    }

    private HttpRequest.Builder request(String path, Duration timeout) {
        // Every request, bots and model list included, carries the configured key in
        // X-Obdevex-Key.
        return HttpRequest.newBuilder(URI.create(baseUrl() + path))
                .timeout(timeout)
                .header("X-Obdevex-Key", config.getObdevexApiKey());
    }

    private String baseUrl() {
        String url = config.getProxyBaseUrl();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Unparsable text gives a missing node, whose path(...) lookups give defaults instead of
     * exceptions, so a bad payload never throws here.
     */
    private static JsonNode readJson(String text) {
        try {
            return MAPPER.readTree(text);
        } catch (Exception e) {
            return MAPPER.missingNode();
        }
    }
}
