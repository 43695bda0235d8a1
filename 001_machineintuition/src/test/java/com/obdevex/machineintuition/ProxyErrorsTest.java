/*
 * Checks how the proxy's answers and errors reach the user: an update prompt for a newer version,
 * refused requests reported with their status and body, and a secret masked in dialogs and in the
 * log file. It also checks what each inference call returns or throws when the key or the model is
 * rejected. Each test first writes a home config through the harness, so AppConfig.load picks up
 * that proxy address, key and models.
 */
package com.obdevex.machineintuition;

import com.obdevex.machineintuition.Harness.App;
import com.obdevex.machineintuition.Harness.DialogDriver;
import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.persistence.StorageService;
import com.obdevex.machineintuition.service.GeminiService;
import com.obdevex.machineintuition.service.MultiInferenceService;
import com.obdevex.machineintuition.service.TracingService;
import com.obdevex.machineintuition.ui.SettingsDialog;
import com.obdevex.machineintuition.util.ErrorReporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static com.obdevex.machineintuition.Harness.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyErrorsTest {

    /**
     * Builds the inference service from a freshly loaded config, so it uses the home written just
     * before the call; all its parts share that one config.
     */
    private static MultiInferenceService inference() {
        AppConfig config = AppConfig.load();
        return new MultiInferenceService(config, new GeminiService(config, new StorageService(config)), new TracingService(config));
    }

    @Test
    void aNewerVersionOnTheProxyPromptsForAManualDownload() throws Exception {
        // The stub proxy reports version 9.9.9 while the app runs 1.0.0; off Windows only a manual
        // download is offered, and Later dismisses the prompt.
        Harness.home("OBDEVEX_API_KEY=" + Harness.KEY, "PROXY_BASE_URL=" + Harness.proxy("9.9.9"), "FIRST_RUN=false");
        try (DialogDriver dialogs = new DialogDriver("Later")) {
            App app = App.start();
            await(() -> dialogs.saw("A new version (9.9.9) is available. You are running 1.0.0."), 10000);
            assertTrue(dialogs.saw("Automatic install is only supported on Windows."));
            app.close();
        }
    }

    @Test
    void aRefusedBotDispatchIsReportedWithTheProxysAnswerAndNoSecretIsShownOrLogged() throws Exception {
        String wrongKey = "wrong-key-123456";
        Path home = Harness.home("PROXY_BASE_URL=" + Harness.proxy(), "FIRST_RUN=false");
        // Logging is configured reflectively so that the log file checked at the end is written
        // during this test.
        Harness.call(new ObdevexApplication(), "configureLogging", new Class<?>[]{AppConfig.class}, AppConfig.load());
        App app = App.start();
        try (DialogDriver dialogs = new DialogDriver("Remote Meeting (Bot URL)", "OK")) {
            SettingsDialog[] settings = new SettingsDialog[1];
            SwingUtilities.invokeAndWait(() -> {
                // The first password field of the settings dialog holds the API key, and saving
                // stores the wrong key for the next bot dispatch.
                settings[0] = new SettingsDialog(app.frame(), app.config(), app.controller());
                Harness.findAll(settings[0], JPasswordField.class).get(0).setText(wrongKey);
            });
            SwingUtilities.invokeLater(Harness.button(settings[0], "Save All Settings")::doClick);
            await(() -> dialogs.saw("Settings updated successfully."), 5000);

            dialogs.inputs.put("Paste meeting link", "https://meet.example/abc");
            SwingUtilities.invokeLater(app.controller()::toggleMicrophone);
            await(() -> dialogs.saw("Meeting bot dispatch failed"), 10000);
            // The dialog shows the proxy's status code and response body as received.
            assertTrue(dialogs.saw("HTTP status: 401"));
            assertTrue(dialogs.saw("{\"error\":\"invalid key\"}"));

            // Both the message and the exception text contain the key; the dialogs and the log
            // must show the mask instead and contain the key nowhere.
            SwingUtilities.invokeLater(() -> ErrorReporter.report(app.frame(), "Proxy refused",
                    "key " + wrongKey, new IllegalStateException("sent " + wrongKey)));
            await(() -> dialogs.saw("Proxy refused"), 5000);
            assertTrue(dialogs.saw("key ***REDACTED***"));
            assertFalse(dialogs.seen.stream().anyMatch(s -> s.contains(wrongKey)));
        }
        String log = Files.readString(home.resolve(".obdevex/logs/machine-intuition.log"));
        assertTrue(log.contains("Meeting bot dispatch failed") && log.contains("sent ***REDACTED***"));
        assertFalse(log.contains(wrongKey));
        app.close();
    }

    @Test
    void theProxysErrorAnswersReachEachCallerAsItExpects() throws Exception {
        // A rejected key must give a different result per call: a failed dispatch result carrying
        // status, body and URL, null for the model list, and an onError call for streamed chat.
        Harness.home("OBDEVEX_API_KEY=wrong", "PROXY_BASE_URL=" + Harness.proxy(), "FIRST_RUN=false");
        MultiInferenceService refused = inference();
        MultiInferenceService.BotDispatchResult bot = refused.startBot("https://meet.example/abc").get(10, TimeUnit.SECONDS);
        assertFalse(bot.success);
        assertEquals(401, bot.statusCode);
        assertEquals("{\"error\":\"invalid key\"}", bot.responseBody);
        assertTrue(bot.requestUrl.endsWith("/v1/bots"));
        assertNull(refused.getAvailableModels());
        CompletableFuture<Throwable> chatError = new CompletableFuture<>();
        // Any chunk or completion fails the future with an AssertionError, so only an onError call
        // lets the check pass.
        refused.streamChat(new ConversationState(), "hello", new MultiInferenceService.ChatStreamObserver() {
            public void onStart() { }
            public void onChunk(String chunk) { chatError.completeExceptionally(new AssertionError(chunk)); }
            public void onComplete(String full) { chatError.completeExceptionally(new AssertionError(full)); }
            public void onError(Throwable t) { chatError.complete(t); }
        });
        assertTrue(chatError.get(10, TimeUnit.SECONDS).getMessage().contains("HTTP 401"));

        // With a valid key but unknown model names, inference and profile summaries throw, soul
        // synthesis returns the soul passed in unchanged, and session naming returns null.
        Harness.home("OBDEVEX_API_KEY=" + Harness.KEY, "PROXY_BASE_URL=" + Harness.proxy(), "FIRST_RUN=false",
                "GROQ_MODEL=no-such-model", "MODEL_KNOWLEDGE=no-such-model", "MODEL_NAMING=no-such-model");
        MultiInferenceService unknownModel = inference();
        assertThrows(IllegalStateException.class, () -> unknownModel.infer(new ConversationState()));
        assertEquals("# Soul", unknownModel.synthesizeSoul("# Soul", "likes data"));
        assertNull(unknownModel.generateSessionName("Alice: hi"));
        assertTrue(assertThrows(IllegalStateException.class, () -> unknownModel.summarizeLinkedInProfile("Frank"))
                .getMessage().contains("unknown model: no-such-model"));

        App app = App.start();
        // After a manual inference fails, the pulse light must return to its Ready tooltip rather
        // than stay busy.
        SwingUtilities.invokeAndWait(app.controller()::triggerManualInference);
        JPanel pulseLight = Harness.field(app.frame(), "pulseLight");
        await(() -> "Inference Pulse Indicator (Ready)".equals(pulseLight.getToolTipText()), 10000);
        app.close();
    }
}
