/*
 * Runs a standalone end-to-end check of the inference path against a remote proxy, printing every
 * result to the console. It loads configuration, builds the storage, tracing, and inference
 * services by hand, and seeds a conversation with one turn. It then probes the proxy's health
 * endpoint and sends that conversation through MultiInferenceService. A failed health probe is
 * only reported, so the inference step still runs.
 */
package com.obdevex.machineintuition.util;

import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.model.GeminiResponse;
import com.obdevex.machineintuition.model.TranscriptTurn;
import com.obdevex.machineintuition.persistence.StorageService;
import com.obdevex.machineintuition.service.GeminiService;
import com.obdevex.machineintuition.service.MultiInferenceService;
import com.obdevex.machineintuition.service.TracingService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

public class ProxyCompletionTester {
    public static void main(String[] args) {
        System.out.println("=== Obdevex Proxy Completion Test ===");
        
        // 1. Manually initialize services
        AppConfig config = AppConfig.load();
        
        // A blank API key ends main before any service is built, so no request is ever sent
        // without one.
        if (config.getObdevexApiKey().isBlank()) {
            System.err.println("ERROR: OBDEVEX_API_KEY is not set in ~/.obdevex/config.properties");
            return;
        }

        System.out.println("Proxy URL: " + config.getProxyBaseUrl());
        System.out.println("Model: " + config.getGroqModel());
        
        // Construction order matters: GeminiService takes the storage, and MultiInferenceService
        // takes both GeminiService and TracingService.
        StorageService storage = new StorageService(config);
        TracingService tracing = new TracingService(config);
        GeminiService gemini = new GeminiService(config, storage);
        MultiInferenceService inference = new MultiInferenceService(config, gemini, tracing);

        // 2. Prepare a test state
        ConversationState state = new ConversationState();
        // A single speaker turn stamped with the current time is the smallest conversation the
        // inference call receives here.
        TranscriptTurn turn = new TranscriptTurn();
        turn.setSpeakerName("Tester");
        turn.setText("Hello proxy! Can you confirm you are receiving this message and tell me what model you are using?");
        turn.setTimestamp(Instant.now());
        state.addTurn(turn);

        // 3. Perform Health Check
        System.out.println("\n--- Step 1: Health Check ---");
        try {
            // The client is built inside the try, so setup errors are reported as a failed health
            // check instead of aborting the run.
            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .build();
            
            String baseUrl = config.getProxyBaseUrl();
            if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            
            HttpRequest healthReq = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/health"))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();
            
            System.out.println("Checking " + healthReq.uri() + "...");
            // A non-2xx status does not throw here; it is only printed, while a timeout after five
            // seconds or a connection error jumps to the catch.
            HttpResponse<String> healthRes = client.send(healthReq, HttpResponse.BodyHandlers.ofString());
            System.out.println("Health Status: " + healthRes.statusCode());
            System.out.println("Health Body: " + healthRes.body());
        } catch (Exception e) {
            System.err.println("Health check failed (moving to inference anyway): " + e.getMessage());
        }

        // 4. Perform Inference
        System.out.println("\n--- Step 2: Inference Test ---");
        System.out.println("Model in use: " + config.getGroqModel());
        System.out.println("Initiating proxy request via MultiInferenceService...");
        
        try {
            long start = System.currentTimeMillis();
            GeminiResponse response = inference.infer(state);
            // Elapsed time is wall-clock milliseconds around the whole infer call.
            long duration = System.currentTimeMillis() - start;
            
            // A summary equal to the text "No summary available." counts as not successful, just
            // like a null response or a null summary.
            if (response != null && response.getStrategicSummary() != null && !response.getStrategicSummary().equals("No summary available.")) {
                System.out.println("\n[TEST] SUCCESS! Received valid response in " + duration + "ms");
                System.out.println("Matched Branch ID: " + response.getMatchedBranchId());
                System.out.println("Strategic Summary: " + response.getStrategicSummary());
                // Branch and takeaway lists are printed only when present and non-empty.
                if (response.getNextBranches() != null && !response.getNextBranches().isEmpty()) {
                    System.out.println("Next Predicted Branches:");
                    response.getNextBranches().forEach(b -> System.out.println(" - [" + b.getIntent() + "] " + b.getLabel()));
                }
                if (response.getKeyTakeaways() != null && !response.getKeyTakeaways().isEmpty()) {
                    System.out.println("Key Takeaways:");
                    response.getKeyTakeaways().forEach(t -> System.out.println(" • " + t));
                }
            } else {
                // This branch covers all three unsuccessful cases from the check above, not only a
                // null response.
                System.err.println("FAILED: Received null response from proxy.");
            }
        } catch (Exception e) {
            // Any exception from infer is printed with its stack trace, and main then returns
            // normally.
            System.err.println("FAILED with exception:");
            e.printStackTrace();
        }
    }
}
