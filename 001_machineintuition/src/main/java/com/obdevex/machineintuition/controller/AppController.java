/*
 * Coordinates a desktop meeting assistant by holding the current ConversationState and moving
 * transcript turns into it from two sources: local audio capture passed through a SpeechService,
 * or partial and final transcript events pushed over a socket.io connection to a proxy. Every turn
 * ends up in handleNewTurns on the Swing event thread, which resolves the speaker, stores and
 * shows the turn, and throttles runInferenceLoop; applyInference and finishInferenceUpdate then
 * copy the model's result into the state and the MainFrame. Sessions are persisted through
 * StorageService on session switches, on a 30-second timer and on exit, and a four-thread pool
 * runs profile synthesis and session naming in the background. The constructor must build the
 * services (reloadServicesFromConfig) before anything reads inferenceService, speechService or
 * socket, and the state field stays null until loadLatestSession runs at the end of construction.
 */
package com.obdevex.machineintuition.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obdevex.machineintuition.BuildVersion;
import com.obdevex.machineintuition.audio.AudioDeviceService;
import com.obdevex.machineintuition.audio.MicrophoneCaptureThread;
import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.model.GeminiResponse;
import com.obdevex.machineintuition.model.ParticipantProfile;
import com.obdevex.machineintuition.model.PredictedBranch;
import com.obdevex.machineintuition.model.TranscriptTurn;
import com.obdevex.machineintuition.persistence.StorageService;
import com.obdevex.machineintuition.service.DocumentService;
import com.obdevex.machineintuition.service.GeminiService;
import com.obdevex.machineintuition.service.MockSpeechService;
import com.obdevex.machineintuition.service.MultiInferenceService;
import com.obdevex.machineintuition.service.ProxySpeechService;
import com.obdevex.machineintuition.service.SpeechService;
import com.obdevex.machineintuition.service.TracingService;
import com.obdevex.machineintuition.service.UpdateService;
import com.obdevex.machineintuition.ui.ContactDirectoryDialog;
import com.obdevex.machineintuition.ui.KnowledgeManagerDialog;
import com.obdevex.machineintuition.ui.MainFrame;
import com.obdevex.machineintuition.ui.SessionBrowserDialog;
import com.obdevex.machineintuition.ui.SettingsDialog;
import com.obdevex.machineintuition.util.ErrorReporter;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class AppController {

    private static final Logger LOG = Logger.getLogger(AppController.class.getName());
    /**
     * Shared Jackson mapper used to parse socket payloads, the version-check response and the
     * report specification, and to build the extra report sections.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Keys of meeting bots already reported as terminally failed, so repeated bot.status events
     * raise one error dialog per bot; it is a concurrent set because the socket listeners run off
     * the event thread, and it is cleared each time a new bot is requested.
     */
    private final Set<String> reportedBotFailureIds = ConcurrentHashMap.newKeySet();

    private final AppConfig config;
    private final StorageService storageService;
    private final MainFrame frame;
    private final DocumentService documentService;
    /**
     * Not final because reloadServicesFromConfig replaces it whenever settings are reloaded.
     */
    private MultiInferenceService inferenceService;
    private SpeechService speechService;
    /**
     * Speaker tags for which an assignment prompt has already been queued in this session; a plain
     * HashSet, touched from resolveSpeakerName, which is reached only through handleNewTurns, and
     * cleared whenever the session is replaced.
     */
    private final Set<String> pendingSpeakerAssignments = new HashSet<>();
    private final TracingService tracingService;
    private final UpdateService updateService;
    /**
     * Per speaker, the leading words of the current live utterance that processPartialSplitting
     * has already emitted as synthetic turns; processFinalTranscript strips this prefix from the
     * final text and then removes the entry.
     */
    private final Map<String, String> speakerPartialFinalizedText = new ConcurrentHashMap<>();
    /**
     * One single-shot 5-second Swing timer per speaker, restarted on each partial that brings new
     * text and stopped when the matching final transcript arrives.
     */
    private final Map<String, Timer> speakerFinalizationTimers = new ConcurrentHashMap<>();

    /**
     * Current session; null until loadLatestSession runs at the end of the constructor, which is
     * why several public methods check it.
     */
    private ConversationState state;
    private MicrophoneCaptureThread microphoneThread;
    private MicrophoneCaptureThread systemAudioThread;
    /**
     * True while any session is live, local capture or remote bot; volatile because onAudioChunk
     * reads it on the capture threads.
     */
    private volatile boolean micActive;
    /**
     * Guards against overlapping inference runs; set in runInferenceLoop before the worker starts
     * and cleared in the worker's done().
     */
    private volatile boolean inferenceRunning;
    /**
     * Wall-clock milliseconds at which the last inference started; handleNewTurns compares it with
     * the configured interval to throttle runs.
     */
    private long lastInferenceTime = 0;
    /**
     * Id of the dispatched meeting bot; the socket connect listener reads it from the socket
     * thread to rejoin the bot's room after a reconnect, hence volatile.
     */
    private volatile String activeBotId;
    /**
     * Replaced by initSocket on every settings reload; onAppExit disconnects and clears it.
     */
    private Socket socket;

    // Bot statuses that mean the meeting bot has failed for good.
    private static final Set<String> TERMINAL_BOT_FAILURES = Set.of(
            "fatal_error", "call_failed", "join_failure", "joined_call_failure", "permission_denied",
            "bot_rejected", "media_failure", "call_ended_due_to_failure", "dispatch_failed");

    /**
     * A Swing timer, so the periodic saveSession runs on the event thread like the other writers
     * of state.
     */
    private final Timer autoSaveTimer;
    /**
     * Runs profile "soul" synthesis and session naming off the event thread; shutdown() drains it
     * with a two-second grace period.
     */
    private final ExecutorService backgroundPool = Executors.newFixedThreadPool(4);

    /**
     * Construction order matters: the services and socket come first because later steps use them,
     * the first-run and update prompts follow, and the session is loaded last.
     */
    public AppController(AppConfig config, StorageService storageService, MainFrame frame) {
        this.config = config;
        this.storageService = storageService;
        this.frame = frame;

        this.documentService = new DocumentService();
        this.tracingService = new TracingService(config);
        this.updateService = new UpdateService(config);
        
        // Must run before any code that uses inferenceService or speechService; it also opens the
        // proxy socket when an API key is configured.
        reloadServicesFromConfig();
        // Returns at once; the version request and any prompt happen asynchronously.
        checkForUpdates();

        this.frame.status("Initialized at " + config.getBaseDir());

        // Blocks on a modal dialog only when the configuration is marked as first run.
        checkFirstRun();

        LOG.info("App initialized. baseDir=" + config.getBaseDir());

        // Hook for window close, to persist unsaved sessions
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                // Persists the session and releases capture, bot and socket before the window
                // closes.
                onAppExit();
            }
        });

        // Auto-save timer (every 30 seconds)
        this.autoSaveTimer = new Timer(30000, e -> saveSession());
        // Saving is null-safe, so ticks before a session exists do nothing.
        this.autoSaveTimer.start();

        // Its leading saveSession is a no-op here since state is still null; it either loads a
        // stored session or creates and saves a new one.
        loadLatestSession();
    }

    /**
     * Saves first, then stops capture without the summary prompt; stopMicrophone still stops any
     * active bot and may queue soul synthesis and naming jobs on backgroundPool for a non-empty
     * transcript.
     */
    public void onAppExit() {
        LOG.info("Application exiting. Cleaning up resources...");
        saveSession();
        // Passing false skips the summary dialog, which would otherwise block the exit path.
        stopMicrophone(false);
        if (this.socket != null) {
            this.socket.disconnect();
            this.socket = null;
        }
    }

    /**
     * Runs only when the config flag says first run; index 1 selects the second option's model id,
     * and any other result, including -1 when the dialog is closed, selects the first option's id.
     */
    private void checkFirstRun() {
        if (config.isFirstRun()) {
            String[] options = {"Quality (Gemini 3)", "Speed (GPT-OSS-20B)"};
            int choice = JOptionPane.showOptionDialog(frame,
                    "Welcome to Obdevex!\n\nHow would you like to prioritize your prediction engine?",
                    "First-Time Configuration",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);

            String selectedModel = (choice == 1) ? "openai/gpt-oss-20b" : "gemini-3-flash-preview";
            
            // updateAndSave takes every setting positionally; all arguments here are the current
            // values except the third, which becomes the chosen model.
            config.setFirstRun(false);
            config.updateAndSave(
                    config.getObdevexApiKey(),
                    config.getProxyBaseUrl(),
                    selectedModel,
                    config.getModelChat(),
                    config.getModelReview(),
                    config.getModelNaming(),
                    config.getModelSpec(),
                    config.getModelKnowledge(),
                    config.getInferenceIntervalMs(),
                    config.getHistoryDepth(),
                    config.isAutoIncludePreviousContext(),
                    config.getAudioInputMixerName(),
                    config.getSystemAudioMixerName(),
                    config.getUserContext(),
                    config.getUserIdentity(),
                    config.getInferenceMaxWidth(),
                    config.getInferenceMaxDepth()
            );
        }
    }

    /**
     * Skipped with a blank API key; the request runs on the common fork-join pool through
     * runAsync, and any failure, from network, JSON or version parsing, is only logged at fine
     * level.
     */
    private void checkForUpdates() {
        if (config.getObdevexApiKey().isBlank()) return;
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = config.getProxyBaseUrl();
                // Trimming the trailing slash keeps paths like "/v1/version" and "/downloads/..."
                // from being joined with a double slash.
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                        .uri(java.net.URI.create(baseUrl + "/v1/version"))
                        .timeout(java.time.Duration.ofSeconds(5))
                        .header("X-Obdevex-Key", config.getObdevexApiKey())
                        .GET()
                        .build();
                java.net.http.HttpResponse<String> res = java.net.http.HttpClient.newHttpClient()
                        .send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() == 200) {
                    JsonNode json = MAPPER.readTree(res.body());
                    // Without a latest_version field, latest stays null and no prompt is shown.
                    String latest = json.has("latest_version") ? json.get("latest_version").asText() : null;
                    // The auto-update zip is addressed on the proxy by platform name; it also
                    // serves as the manual download target when download_url is missing or blank.
                    String autoUpdateZipUrl = baseUrl + "/downloads/Obdevex-" + updateService.getPlatformName() + ".zip";
                    String manualUrl = json.has("download_url") && !json.get("download_url").asText().isBlank()
                            ? json.get("download_url").asText() : autoUpdateZipUrl;
                    boolean canAutoUpdate = updateService.isAutoUpdateSupported();
                    // ModuleDescriptor.Version compares numeric parts numerically, so running
                    // 1.2.9 against latest 1.2.10 counts as outdated; an unparsable version throws
                    // and is absorbed by the catch below.
                    if (latest != null && java.lang.module.ModuleDescriptor.Version.parse(BuildVersion.get())
                            .compareTo(java.lang.module.ModuleDescriptor.Version.parse(latest)) < 0) {
                        SwingUtilities.invokeLater(() -> {
                            String[] options = canAutoUpdate
                                ? new String[]{"Restart and Update", "Download Manually", "Later"}
                                : new String[]{"Download Manually", "Later"};
                            // The option array loses its first button when auto-update is
                            // unsupported, so these indices map the dialog's returned button
                            // position to the matching action.
                            int autoIdx = canAutoUpdate ? 0 : -1;
                            int manualIdx = canAutoUpdate ? 1 : 0;
                            String body = "A new version (" + latest + ") is available. You are running "
                                    + BuildVersion.get() + ".\n\n"
                                    + (canAutoUpdate
                                        ? "Would you like to install the update automatically?"
                                        : "Automatic install is only supported on Windows. Please use 'Download Manually' to upgrade.");
                            // Shown on the event thread via invokeLater because this block
                            // otherwise runs on a pool thread.
                            int choice = JOptionPane.showOptionDialog(frame,
                                body,
                                "Update Available",
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.INFORMATION_MESSAGE,
                                null, options, options[0]);
                            if (choice == autoIdx) {
                                performAutoUpdate(autoUpdateZipUrl);
                            } else if (choice == manualIdx) {
                                try { java.awt.Desktop.getDesktop().browse(java.net.URI.create(manualUrl)); }
                                catch (Exception e1) {
                                    ErrorReporter.report(frame, "Could not open download page", "URL: " + manualUrl, e1);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                LOG.fine("Version check skipped: " + e.getMessage());
            }
        });
    }

    /**
     * Downloads into a fresh temporary directory on a worker thread and then hands the zip to
     * restartAndApplyUpdate; failures come back through done().
     */
    private void performAutoUpdate(String downloadUrl) {
        frame.status("Downloading update...");
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                Path tempDir = java.nio.file.Files.createTempDirectory("obdevex_update");
                Path targetZip = tempDir.resolve("update-payload.zip");
                updateService.downloadUpdate(downloadUrl, targetZip);
                updateService.restartAndApplyUpdate(targetZip);
                return null;
            }
            @Override
            protected void done() {
                // get() rethrows anything thrown in doInBackground wrapped in ExecutionException,
                // so the cause is unwrapped for the status line and report.
                try { get(); }
                catch (Exception e) {
                    Throwable cause = (e instanceof java.util.concurrent.ExecutionException && e.getCause() != null)
                            ? e.getCause() : e;
                    frame.status("Update failed: " + cause.getMessage());
                    ErrorReporter.report(frame, "Auto-update failed",
                            "An error occurred while downloading or applying the update. "
                                    + "Try the 'Download Manually' option from the update prompt, "
                                    + "or check the proxy's /downloads/ endpoint.", cause);
                }
            }
        }.execute();
    }


    /**
     * Does nothing with a blank API key; all listeners are registered before connect() so no early
     * event is missed, and they run on socket.io's own threads, which is why most UI updates go
     * through invokeLater.
     */
    private void initSocket() {
        if (config.getObdevexApiKey().isBlank()) return;
        try {
            IO.Options opts = new IO.Options();
            // The API key travels as a handshake header on the socket connection.
            opts.extraHeaders = Map.of("X-Obdevex-Key", List.of(config.getObdevexApiKey()));
            socket = IO.socket(config.getProxyBaseUrl(), opts);

            // Fires on every successful connection, including reconnects, so the bot room is
            // rejoined whenever a bot is active.
            socket.on(Socket.EVENT_CONNECT, args -> {
                LOG.info("Socket.io connected to proxy.");
                SwingUtilities.invokeLater(() -> frame.status("Connected to proxy"));
                // If we already have an active bot, join its room automatically.
                if (activeBotId != null) {
                    socket.emit("join", activeBotId);
                    LOG.info("Re-joined room for active bot: " + activeBotId);
                }
            });

            // Report connection errors, disconnects and socket errors with their detail.
            socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                // All three diagnostic listeners share describeSocketArg so the log and the status
                // bar show the same short detail.
                String detail = describeSocketArg(args);
                LOG.warning("Socket.io CONNECT_ERROR for " + config.getProxyBaseUrl() + ": " + detail);
                SwingUtilities.invokeLater(() -> frame.status("Proxy connect error: " + detail));
            });
            socket.on(Socket.EVENT_DISCONNECT, args -> {
                String detail = describeSocketArg(args);
                LOG.warning("Socket.io disconnected: " + detail);
                SwingUtilities.invokeLater(() -> frame.status("Proxy disconnected: " + detail));
            });
            socket.on("error", args -> {
                String detail = describeSocketArg(args);
                LOG.warning("Socket.io ERROR: " + detail);
                SwingUtilities.invokeLater(() -> frame.status("Proxy error: " + detail));
            });

            // Final transcript for one speaker; the first argument is parsed as JSON, and payloads
            // lacking speaker or text are ignored.
            socket.on("transcript.data", args -> {
                try {
                    JsonNode data = MAPPER.readTree(args[0].toString());
                    if (data.has("speaker") && data.has("text")) {
                        // asText("Speaker") supplies the fallback only when the speaker value is a
                        // JSON null.
                        String speaker = data.get("speaker").asText("Speaker");
                        String text = data.get("text").asText("");
                        
                        // Log lines keep at most 80 characters of text: longer texts become their
                        // first 77 characters plus "...".
                        LOG.info("RCL: Received FINAL from " + speaker + ": " + (text.length() > 80 ? text.substring(0, 77) + "..." : text));
                        
                        Instant ts = Instant.now();
                        // Instant.parse expects ISO-8601; a missing or malformed timestamp leaves
                        // the local arrival time in place.
                        if (data.has("timestamp")) {
                            try { ts = Instant.parse(data.get("timestamp").asText()); } catch (Exception ignored) {}
                        }
                        
                        // Runs on the socket thread; processFinalTranscript hands the resulting
                        // turn to the event thread itself.
                        processFinalTranscript(speaker, text, ts);
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error processing transcript.data", e);
                }
            });

            // Live partial transcript; it shows progress in the status bar and may cut long
            // utterances into interim turns before the final arrives.
            socket.on("transcript.partial_data", args -> {
                try {
                    JsonNode data = MAPPER.readTree(args[0].toString());
                    if (data.has("speaker") && data.has("text")) {
                        String speaker = data.get("speaker").asText("Speaker");
                        String text = data.get("text").asText("");
                        
                        LOG.info("RCL: Received PARTIAL from " + speaker + ": " + (text.length() > 80 ? text.substring(0, 77) + "..." : text));
                        // Status text is capped: over 64 characters, the first 60 are kept and
                        // "..." appended.
                        frame.status("Live: " + speaker + ": " + (text.length() > 64 ? text.substring(0, 60) + "..." : text));

                        // Split long partials into interim turns for real-time feedback
                        processPartialSplitting(speaker, text);
                    }
                } catch (Exception e) {
                    // Logged at fine level because partial events are frequent.
                    LOG.log(Level.FINE, "Error processing transcript.partial_data", e);
                }
            });

            // Bot lifecycle updates: any non-blank status is shown in the status bar, and terminal
            // failures additionally raise an error report.
            socket.on("bot.status", args -> {
                try {
                    JsonNode data = MAPPER.readTree(args[0].toString());
                    LOG.info("RCL: Bot status update: " + data.toString());
                    String status = data.has("status") ? data.get("status").asText("") : "";
                    String reason = data.has("reason") ? data.get("reason").asText("") : "";
                    // Missing fields become empty strings so the checks below need no null
                    // handling.
                    String botId = data.has("bot_id") ? data.get("bot_id").asText("") : "";

                    if (!status.isBlank()) {
                        SwingUtilities.invokeLater(() -> frame.status("Bot: " + status
                                + (reason.isBlank() ? "" : " (" + reason + ")")));
                    }

                    // The status is lowercased before the lookup, and Set.add returns false for a
                    // key already present, so each bot id gives one dialog; with an empty bot_id
                    // the status text is the key, so two id-less "call_failed" events report once.
                    if (TERMINAL_BOT_FAILURES.contains(status.toLowerCase())
                            && reportedBotFailureIds.add(botId.isEmpty() ? status : botId)) {
                        SwingUtilities.invokeLater(() -> ErrorReporter.report(frame,
                                "Meeting bot failed",
                                "Bot status payload from proxy:\n" + data.toString(),
                                null));
                    }
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error parsing bot.status payload", e);
                }
            });

            // Connects only after every listener is in place.
            socket.connect();

        } catch (Exception e) {
            // A setup failure is reported with the proxy URL so the user can correct Settings.
            ErrorReporter.report(frame, "Could not initialize proxy socket",
                    "Proxy URL: " + config.getProxyBaseUrl()
                            + "\nVerify the proxy URL and OBDEVEX_API_KEY in Settings.", e);
        }
    }

    /** Pulls a concise, human-readable detail string out of a socket.io listener's varargs payload. */
    private static String describeSocketArg(Object[] args) {
        // A Throwable is shown as its simple class name and message; any other value is
        // stringified and capped at 240 characters, keeping 237 plus "...".
        if (args == null || args.length == 0 || args[0] == null) return "(no detail)";
        Object first = args[0];
        if (first instanceof Throwable t) {
            return t.getClass().getSimpleName() + ": " + t.getMessage();
        }
        String s = String.valueOf(first);
        return s.length() > 240 ? s.substring(0, 237) + "..." : s;
    }

    /**
     * Ignored while an inference is already running; inference reads the whole current state, so
     * no new turns are needed.
     */
    public void triggerManualInference() {
        if (inferenceRunning) return;
        frame.status("Manual pulse triggered...");
        runInferenceLoop(new ArrayList<>(), true);
    }

    /**
     * Acts as a toggle: an active session is stopped with the summary prompt; otherwise the user
     * picks remote or in-person, and closing the dialog (-1) starts nothing.
     */
    public void toggleMicrophone() {
        if (micActive) {
            stopMicrophone(true);
            return;
        }

        String[] options = {"Remote Meeting (Bot URL)", "In-Person (Microphone)"};
        int choice = JOptionPane.showOptionDialog(frame,
                "Select meeting type:",
                "Start Session",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                options,
                options[0]);

        if (choice == 1) { // In-person
            startMicrophone();
        } else if (choice == 0) { // Remote
            // showInputDialog returns null on cancel, which, like a blank entry, starts nothing.
            String url = JOptionPane.showInputDialog(frame, "Paste meeting link (Google Meet, Zoom, etc.):");
            if (url != null && !url.trim().isEmpty()) {
                frame.status("Requesting bot for " + url + "...");
                // Cleared so the new bot's failures are reported even when an earlier bot already
                // failed with the same status key.
                reportedBotFailureIds.clear();
                // The result arrives asynchronously on whichever thread completes the future, so
                // every UI change below is posted with invokeLater.
                inferenceService.startBot(url.trim()).thenAccept(result -> {
                    if (result != null && result.success) {
                        // Stored before the room join so that a later reconnect of the socket also
                        // rejoins this bot's room.
                        activeBotId = result.botId;
                        SwingUtilities.invokeLater(() -> {
                            // Join the new bot's room so we receive its transcripts.
                            if (socket != null && socket.connected()) {
                                socket.emit("join", result.botId);
                                LOG.info("Sent join request for bot room: " + result.botId);
                            }

                            // micActive doubles as "session active" here; no capture threads exist
                            // in remote mode, so onAudioChunk receives nothing.
                            micActive = true; // Reuse flag for "Active Session"
                            frame.setMicActive(false); // Microphone is OFF for remote
                            frame.setMeetingActive(true); // Meeting is active
                            frame.status("Remote meeting active (Bot " + result.botId + ")");
                        });
                    } else {
                        SwingUtilities.invokeLater(() -> {
                            frame.status("Bot dispatch failed");
                            // A null result is reported with status 0 and no body, URL or cause.
                            int code = result == null ? 0 : result.statusCode;
                            String body = result == null ? null : result.responseBody;
                            String reqUrl = result == null ? null : result.requestUrl;
                            Throwable cause = result == null ? null : result.cause;
                            ErrorReporter.reportProxyFailure(frame, "Meeting bot dispatch",
                                    reqUrl, code, body, cause);
                            // Resets the session flags and UI after a failed dispatch, without the
                            // summary prompt.
                            stopMicrophone(false);
                        });
                    }
                }).exceptionally(ex -> {
                    SwingUtilities.invokeLater(() -> {
                        frame.status("Bot dispatch failed");
                        ErrorReporter.report(frame, "Failed to dispatch meeting bot",
                                "Unexpected error while contacting the proxy.", ex);
                        stopMicrophone(false);
                    });
                    return null;
                });
            }
        }
    }

    /**
     * Starts one capture thread on the configured input mixer and, when a different system-audio
     * mixer is named, a second one; both feed onAudioChunk and both drive the same level meter.
     */
    private void startMicrophone() {
        frame.status("Starting microphone...");
        microphoneThread = new MicrophoneCaptureThread(
                chunk -> onAudioChunk(chunk, false),
                status -> frame.status(status),
                level -> frame.setMicLevel(level),
                config.getAudioInputMixerName()
        );
        microphoneThread.start();
        
        String sysName = config.getSystemAudioMixerName();
        // Skips the second thread when the system mixer name equals the input mixer, which would
        // capture one device twice.
        if (sysName != null && !sysName.isBlank() && !sysName.equals(config.getAudioInputMixerName())) {
            systemAudioThread = new MicrophoneCaptureThread(
                    chunk -> onAudioChunk(chunk, true),
                    status -> frame.status(status),
                    level -> frame.setMicLevel(level),
                    sysName
            );
            systemAudioThread.start();
        }

        // The flag is raised only after the threads start; chunks arriving before it are dropped
        // by onAudioChunk.
        micActive = true;
        frame.setMicActive(true);
        frame.setMeetingActive(true);
        LOG.info("Microphone capture started.");
    }

    /**
     * Saves the outgoing session first, clears speaker prompts that belonged to it, and installs a
     * fresh state before history injection, which needs the new session id.
     */
    public void newSession() {
        saveSession();
        pendingSpeakerAssignments.clear();
        state = new ConversationState();
        if (config.isAutoIncludePreviousContext()) {
            autoInjectHistory();
        }
        // Persists the new session right away so it appears in session listings before any turn
        // arrives.
        storageService.saveSession(state);
        updateUIFromState(state, null);
        frame.status("New session started.");
    }

    /**
     * Fetches recent session summaries using the configured history depth; when any exist they are
     * written as a markdown attachment of the new session, loaded into its context documents, and
     * shown to the user in a modal dialog.
     */
    private void autoInjectHistory() {
        List<String> summaries = storageService.getGlobalRecentSummaries(config.getHistoryDepth());
        if (!summaries.isEmpty()) {
            String combined = String.join("\n\n", summaries);
            
            // Auto-File this context as a persistent physical file attachment
            String timestamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"));
            String fileName = "PREVIOUS_SESSIONS_" + timestamp + ".md";
            Path attachmentsDir = config.getSessionsDir().resolve(state.getSessionId() + "_attachments");
            Path targetPath = attachmentsDir.resolve(fileName);
            
            try {
                // The per-session attachment folder is "<sessionId>_attachments" under the
                // sessions directory and is created if absent.
                java.nio.file.Files.createDirectories(attachmentsDir);
                java.nio.file.Files.writeString(targetPath, "# Historical Context Baseline\n\n" + combined);
                
                // Register it as a formal session attachment
                storageService.saveAttachment("session", state.getSessionId(), targetPath, "Strategic baseline from previous sessions.");
                
                // Trigger reload to populate context docs from the new disk file
                syncContextDocs();
                
                // Show the resulting structure to the user
                String message = "Strategic baseline from " + summaries.size() + " previous session(s) has been attached to your library as:\n" +
                                 fileName + "\n\n" + combined;
                javax.swing.JTextArea area = new javax.swing.JTextArea(15, 60);
                area.setText(message);
                area.setEditable(false);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                area.setBackground(new java.awt.Color(30, 34, 42));
                area.setForeground(java.awt.Color.WHITE);
                
                javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(area);
                scroll.setPreferredSize(new java.awt.Dimension(600, 350));
                scroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());
                
                JOptionPane.showMessageDialog(frame, scroll, "Context Persistence Initialized", JOptionPane.INFORMATION_MESSAGE);
                
                LOG.info("Auto-injected and persisted history into new session: " + fileName);
            } catch (java.io.IOException e) {
                // On an I/O failure the summaries are kept on the state as historical context text
                // instead of as a file.
                LOG.log(Level.WARNING, "Failed to persist historical context document", e);
                // Fallback to memory only if file creation fails
                state.setHistoricalContext(combined);
            }
        }
    }

    /** Rebuilds the in-memory contextDocs list from all attached global and session files. */
    public synchronized void syncContextDocs() {
        // Without a session there is nothing to rebuild; global attachments are loaded before
        // session attachments, blank documents are skipped, and the state is saved afterwards.
        if (state == null) return;
        // Clearing first drops any entry not backed by a listed attachment, such as text appended
        // directly by uploadDocuments.
        state.getContextDocs().clear();
        
        // Load Global files
        List<ConversationState.KnowledgeAttachment> globals = storageService.listAttachments("global", "global");
        for (ConversationState.KnowledgeAttachment a : globals) {
            String content = documentService.readDocument(java.nio.file.Paths.get(a.getFilePath()));
            if (!content.isBlank()) state.getContextDocs().add(content);
        }
        
        // Load Session-specific files
        List<ConversationState.KnowledgeAttachment> sessionAttachments = storageService.listAttachments("session", state.getSessionId());
        for (ConversationState.KnowledgeAttachment a : sessionAttachments) {
            String content = documentService.readDocument(java.nio.file.Paths.get(a.getFilePath()));
            if (!content.isBlank()) state.getContextDocs().add(content);
        }
        
        storageService.saveSession(state);
    }

    public void loadLatestSession() {
        // Uses the first path returned by listSessions as the latest session; with none stored, a
        // new session is created instead.
        List<Path> sessions = storageService.listSessions();
        // The current session is saved before state is replaced, so unsaved turns are not lost.
        saveSession();
        pendingSpeakerAssignments.clear();
        if (!sessions.isEmpty()) {
            state = storageService.loadSession(sessions.get(0));
            updateUIFromState(state, null);
            frame.status("Loaded latest session: " + state.getSessionId());
        } else {
            newSession();
        }
    }

    public void loadSession(Path path) {
        // Same save-then-replace order as loadLatestSession, with pending speaker prompts
        // discarded for the new session.
        saveSession();
        pendingSpeakerAssignments.clear();
        state = storageService.loadSession(path);
        updateUIFromState(state, null);
        frame.status("Loaded session: " + state.getSessionId());
    }

    public void openSessionBrowser() {
        SessionBrowserDialog dialog = new SessionBrowserDialog(frame, storageService, this);
        dialog.setVisible(true);
    }

    public void openContactsModal() {
        ContactDirectoryDialog dialog = new ContactDirectoryDialog(frame, storageService, this);
        dialog.setVisible(true);
        // Refreshes the participant list from state once setVisible returns, picking up any
        // changes made through the dialog.
        updateParticipantsList();
    }

    public void openSettingsModal() {
        SettingsDialog dialog = new SettingsDialog(frame, config, this);
        dialog.setVisible(true);
    }

    public void openKnowledgeManager() {
        // Passes the current participants' display names; requires a loaded session.
        List<String> names = state.getParticipants().stream().map(p -> p.getDisplayName()).toList();
        KnowledgeManagerDialog dialog = new KnowledgeManagerDialog(frame, storageService, this, state.getSessionId(), names);
        dialog.setVisible(true);
    }

    private void updateParticipantsList() {
        List<String> names = state.getParticipants().stream()
                .map(p -> p.getDisplayName())
                .collect(Collectors.toList());
        frame.setParticipants(names);
    }

    /**
     * Redraws every panel from the given state, used after loading or creating a session; it
     * always marks the meeting as inactive.
     */
    private void updateUIFromState(ConversationState state, GeminiResponse response) {
        frame.setSessionTitle(state.getSessionName());
        frame.clearTranscript();
        for (TranscriptTurn turn : state.getTranscriptHistory()) {
            frame.appendTranscriptTurn(turn);
        }
        frame.setPrimaryPath(state.getPredictedBranches());
        frame.setTree(state.getPredictedBranches(), state.getActiveTreeNodeId());
        frame.setStrategicTakeaways(state.getKeyTakeaways());
        frame.setStrategicSummary(state.getStrategicSummary());
        frame.replaceSuggestions(
                state.getTacticalSuggestions(),
                state.getPotentialPivots(),
                state.getMindsetNotes()
        );
        frame.setAlerts(state.getAlerts());
        frame.setParticipants(state.getParticipants().stream().map(p -> p.getDisplayName()).toList());
        
        // The review panel is only written when the session has a review, so this method does not
        // clear a review already shown.
        if (state.getPostSessionReview() != null) {
            frame.setPostSessionReview(state.getPostSessionReview());
        }
        frame.setHumanNotes(state.getHumanNotes());
        frame.setChatHistory(state.getChatHistory());
        frame.setMeetingActive(false);
    }

    /**
     * The flag is cleared first so capture callbacks still in flight drop their chunks; then
     * capture threads and any bot are stopped, the UI reset, the optional summary started, and
     * background synthesis and naming queued.
     */
    public void stopMicrophone(boolean showSummaryPrompt) {
        micActive = false;
        if (microphoneThread != null) {
            microphoneThread.shutdown();
            microphoneThread = null;
        }
        if (systemAudioThread != null) {
            systemAudioThread.shutdown();
            systemAudioThread = null;
        }
        if (activeBotId != null) {
            inferenceService.stopBot(activeBotId);
            activeBotId = null;
        }
        frame.setMicActive(false);
        frame.setMeetingActive(false);
        frame.setMicLevel(0);
        LOG.info("Microphone capture stopped.");
        
        // finalizeSession returns at once; the review is produced on a worker thread.
        if (showSummaryPrompt) {
            int res = JOptionPane.showConfirmDialog(frame, 
                "Session ended. Would you like to generate a Strategic Intelligence Summary now?", 
                "Session Complete", 
                JOptionPane.YES_NO_OPTION);
            
            if (res == JOptionPane.YES_OPTION) {
                finalizeSession();
            }
        }

        // --- Post-Session Soul Synthesis ---
        if (!state.getTranscriptHistory().isEmpty()) {
            String transcript = state.getTranscriptHistory().stream()
                .map(t -> t.getSpeakerName() + ": " + t.getText())
                .collect(Collectors.joining("\n"));
            
            for (ConversationState.Participant p : state.getParticipants()) {
                String name = p.getDisplayName();
                // Each task captures only the name and transcript text, so later session switches
                // do not change what it synthesizes.
                backgroundPool.submit(() -> {
                    String existing = storageService.loadProfileSoul(name);
                    String insight = "EXTRACT COMPREHENSIVE PERSONALITY, ATTITUDE, INTERESTS, AND KEY POINTS FROM THIS SESSION:\n\n" + transcript;
                    String updated = inferenceService.synthesizeSoul(existing, insight);
                    storageService.saveProfileSoul(name, updated);
                    LOG.info("Final Summative Soul synthesized for: " + name);
                });
            }
        }
        // --- Asynchronous Naming Service ---
        if (state != null && !state.getTranscriptHistory().isEmpty() && 
            (state.getSessionName() == null || state.getSessionName().startsWith("UUID-"))) {
            
            String transcript = state.getTranscriptHistory().stream()
                .map(t -> t.getSpeakerName() + ": " + t.getText())
                .collect(Collectors.joining("\n"));
            // The ended session is captured so the generated name is saved to that session even if
            // another one is loaded meanwhile.
            ConversationState endedState = state;
            
            backgroundPool.submit(() -> {
                String generatedName = inferenceService.generateSessionName(transcript);
                if (generatedName != null) {
                    LocalDate now = LocalDate.now();
                    // The prefix is month and day without zero padding, each followed by an
                    // underscore, placed before the generated name.
                    String datePrefix = now.getMonthValue() + "_" + now.getDayOfMonth() + "_";
                    String finalName = datePrefix + generatedName;
                    
                    endedState.setSessionName(finalName);
                    storageService.saveSession(endedState);
                    
                    frame.onEdt(() -> {
                        frame.status("Session identified as: " + finalName);
                        // The header changes only if the renamed session is still the one on
                        // screen.
                        if (state == endedState) frame.setSessionTitle(finalName); // Update header immediately
                    });
                }
            });
        }
    }

    /**
     * Runs on the event thread; each turn gets its speaker resolved, is stored and shown, and
     * inference starts only when none is running and more than the interval has passed since the
     * last start.
     */
    private void handleNewTurns(List<TranscriptTurn> turns) {
        if (turns.isEmpty()) return;
        for (TranscriptTurn turn : turns) {
            resolveSpeakerName(turn);
            state.addTurn(turn);
            frame.appendTranscriptTurn(turn);
        }
        long now = System.currentTimeMillis();
        // Trigger inference once the configured interval has passed
        if (!inferenceRunning && (now - lastInferenceTime > config.getInferenceIntervalMs())) {
            runInferenceLoop(turns, false);
        }
    }

    /**
     * Maps the turn's speaker tag to a participant display name; an unknown tag queues at most one
     * assignment prompt per session, and the turn keeps the raw tag until the user assigns it.
     */
    private void resolveSpeakerName(TranscriptTurn turn) {
        String tag = turn.getSpeakerTag();
        if (tag == null || tag.isEmpty()) {
            // Turns without a tag are labelled "speaker-unknown" and never prompt.
            turn.setSpeakerName("speaker-unknown");
            return;
        }

        // 1. Check if already assigned in this session
        ConversationState.Participant participant = state.getParticipants().stream()
                .filter(p -> tag.equals(p.getSpeakerTag()))
                .findFirst()
                .orElse(null);

        if (participant != null) {
            turn.setSpeakerName(participant.getDisplayName());
            return;
        }

        // 2. New tag! Prompt for assignment if not already asked
        if (!pendingSpeakerAssignments.contains(tag)) {
            pendingSpeakerAssignments.add(tag);

            // Try to find a match by name if it's a formatted name
            ParticipantProfile suggested = null;
            // Tags starting with "speaker" are treated as generic labels and get no profile
            // suggestion.
            if (!tag.startsWith("speaker")) {
                suggested = findSuggestedProfile(tag);
            }

            ParticipantProfile finalSuggested = suggested;
            // Deferred with invokeLater so the modal prompt opens after the current batch of turns
            // has been processed.
            SwingUtilities.invokeLater(() -> promptForSpeakerAssignment(tag, finalSuggested != null ? finalSuggested.getName() : null));
            // With a suggestion, the turn's existing speaker name is left untouched rather than
            // replaced by the tag.
            if (finalSuggested != null) return;
            // Use the raw tag for this turn until it is assigned
            turn.setSpeakerName(tag);
        } else {
            turn.setSpeakerName(tag);
        }
    }

    /**
     * Offers "New Participant..." followed by every stored profile name, preselecting the
     * suggestion when one exists; only turns resolved after the assignment use the new display
     * name, earlier turns keep theirs.
     */
    private void promptForSpeakerAssignment(String tag, String suggestedName) {
        List<ParticipantProfile> allProfiles = storageService.loadAllProfiles();
        List<String> options = new ArrayList<>();
        options.add("New Participant...");
        for (ParticipantProfile p : allProfiles) {
            options.add(p.getName());
        }

        Object result = JOptionPane.showInputDialog(frame,
                "Identify speaker for tag: " + tag,
                "Speaker Assignment",
                JOptionPane.QUESTION_MESSAGE,
                null,
                options.toArray(),
                suggestedName != null ? suggestedName : options.get(0));

        // Cancelling leaves the tag unassigned; since it remains pending, it is not offered again
        // in this session.
        if (result == null) return;

        String selected = (String) result;
        ConversationState.Participant participant = new ConversationState.Participant();
        participant.setSpeakerTag(tag);

        if (selected.equals("New Participant...")) {
            // The default name is empty for generic "speaker..." tags and the tag itself
            // otherwise; a blank or cancelled entry falls back to the tag.
            String name = JOptionPane.showInputDialog(frame, "Enter display name for " + tag + ":", tag.startsWith("speaker") ? "" : tag);
            if (name != null && !name.isBlank()) {
                participant.setDisplayName(name);
            } else {
                participant.setDisplayName(tag);
            }
        } else {
            participant.setDisplayName(selected);
        }

        state.getParticipants().add(participant);
        updateParticipantsList();
        storageService.saveSession(state);
        frame.status("Assigned " + tag + " to " + participant.getDisplayName());
    }

    /**
     * Returns the first stored profile that matches the name case-insensitively, or null; profiles
     * are tried in the order loadAllProfiles returns them.
     */
    private ParticipantProfile findSuggestedProfile(String name) {
        if (name == null || name.isBlank()) return null;
        List<ParticipantProfile> profiles = storageService.loadAllProfiles();
        String nameLower = name.toLowerCase();
        for (ParticipantProfile p : profiles) {
            String pNameLower = p.getName().toLowerCase();
            // Exact or contains match
            if (nameLower.contains(pNameLower) || pNameLower.contains(nameLower)) {
                return p;
            }
            // Simple heuristic: any name part of at least 3 characters matches
            String[] parts = nameLower.split("\\s+");
            for (String part : parts) {
                if (part.length() >= 3 && pNameLower.contains(part)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Marks inference as running and records the start time on the calling thread, so a second
     * trigger before the worker starts is already blocked; the model call runs on a worker thread.
     */
    private void runInferenceLoop(List<TranscriptTurn> newTurns, boolean manual) {
        inferenceRunning = true;
        lastInferenceTime = System.currentTimeMillis();

        new SwingWorker<GeminiResponse, Void>() {
            @Override
            protected GeminiResponse doInBackground() throws Exception {
                frame.setPulseMode(MainFrame.PulseMode.THINKING);
                return inferenceService.infer(state);
            }

            @Override
            protected void done() {
                // get() rethrows a failure from infer; the pulse is turned off and the flag always
                // cleared in finally, before any delayed update from applyInference lands.
                try {
                    GeminiResponse response = get();
                    applyInference(response);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Inference failed", e);
                    frame.setPulseMode(MainFrame.PulseMode.OFF);
                } finally {
                    inferenceRunning = false;
                }
            }
        }.execute();
    }

    /**
     * A null response leaves the state untouched; the literal string "null" is treated like a
     * missing branch id.
     */
    private void applyInference(GeminiResponse response) {
        if (response == null) return;

        String matchedId = response.getMatchedBranchId();
        if (matchedId != null && !matchedId.equals("null") && !matchedId.isEmpty()) {
            // Trigger the "Match" visual state
            frame.setPulseMode(MainFrame.PulseMode.MATCH);
            frame.setTree(state.getPredictedBranches(), matchedId); // update highlight
            frame.status("Match found: " + matchedId + ". Transitioning...");
            
            // Wait for the user to see the "Match" before updating the rest of the state
            Timer timer = new Timer(1200, e -> {
                finishInferenceUpdate(response);
            });
            timer.setRepeats(false);
            timer.start();
        } else {
            finishInferenceUpdate(response);
        }
    }

    /**
     * Records the matched branch as the active node, then overwrites every prediction field on the
     * state with the response's values before redrawing the panels from the state.
     */
    private void finishInferenceUpdate(GeminiResponse response) {
        String matchedId = response.getMatchedBranchId();
        if (matchedId != null && !matchedId.equals("null") && !matchedId.isEmpty()) {
            state.setActiveTreeNodeId(matchedId);
        }

        state.setPredictedBranches(response.getNextBranches());
        state.setKeyTakeaways(response.getKeyTakeaways());
        state.setStrategicSummary(response.getStrategicSummary());
        state.setTacticalSuggestions(response.getTacticalSuggestions());
        state.setPotentialPivots(response.getPotentialPivots());
        state.setMindsetNotes(response.getMindsetNotes());
        state.setAlerts(response.getAlerts());
        
        // --- Incremental Soul Synthesis ---
        Map<String, String> soulUpdates = response.getSoulUpdate();
        // Each soul update maps a participant name to new insight text, merged with that
        // participant's stored profile on the background pool.
        if (soulUpdates != null && !soulUpdates.isEmpty()) {
            for (Map.Entry<String, String> entry : soulUpdates.entrySet()) {
                backgroundPool.submit(() -> {
                    String existing = storageService.loadProfileSoul(entry.getKey());
                    String synthesized = inferenceService.synthesizeSoul(existing, entry.getValue());
                    storageService.saveProfileSoul(entry.getKey(), synthesized);
                    LOG.info("Incremental Soul synthesized for: " + entry.getKey());
                });
            }
        }

        frame.setPrimaryPath(state.getPredictedBranches());
        // The highlight is cleared on screen while the matched id remains stored as the active
        // node on the state.
        frame.setTree(state.getPredictedBranches(), null); // Clear highlighting in the tree once we move on
        frame.setPulseMode(MainFrame.PulseMode.OFF);
        // The most likely path is recomputed from the freshly stored branches.
        frame.setTreeMostLikelyPath(calculateMostLikelyPath(state.getPredictedBranches()));
        
        frame.setStrategicTakeaways(state.getKeyTakeaways());
        frame.setStrategicSummary(state.getStrategicSummary());
        frame.replaceSuggestions(
                state.getTacticalSuggestions(),
                state.getPotentialPivots(),
                state.getMindsetNotes()
        );
        frame.setAlerts(state.getAlerts());
        frame.status("Inference complete.");
    }

    /**
     * Follows the single most probable branch at each level: the top-level branch with the highest
     * probability, then repeatedly its most probable child; ties keep the earlier branch because
     * the comparison is strict.
     */
    private Set<String> calculateMostLikelyPath(List<PredictedBranch> branches) {
        Set<String> path = new HashSet<>();
        if (branches == null || branches.isEmpty()) return path;

        PredictedBranch current = null;
        // Starting below zero lets a branch with probability 0 still be chosen; for top-level A
        // 0.6 and B 0.3, where A's children are C 0.2 and D 0.7, the path starts {A, D} and
        // continues under D.
        double maxProb = -1.0;
        for (PredictedBranch b : branches) {
            if (b.getProbability() > maxProb) {
                maxProb = b.getProbability();
                current = b;
            }
        }

        while (current != null) {
            path.add(current.getId());
            PredictedBranch next = null;
            double maxChildProb = -1.0;
            for (PredictedBranch child : current.getChildren()) {
                if (child.getProbability() > maxChildProb) {
                    maxChildProb = child.getProbability();
                    next = child;
                }
            }
            current = next;
        }
        return path;
    }

    /**
     * Shows a placeholder, then builds the transcript, every participant's stored profile and all
     * context documents on a worker thread and asks for a post-session review; done() writes the
     * result to whichever session is current when it runs.
     */
    public void finalizeSession() {
        frame.setPostSessionReview("Generating review... Please wait.");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                String transcripts = state.getTranscriptHistory().stream()
                        .map(t -> t.getSpeakerName() + ": " + t.getText())
                        .collect(Collectors.joining("\n"));
                
                String souls = state.getParticipants().stream()
                        .map(p -> "=== " + p.getDisplayName() + " ===\n" + storageService.loadProfileSoul(p.getDisplayName()))
                        .collect(Collectors.joining("\n\n"));

                String attachments = String.join("\n\n", state.getContextDocs());

                return inferenceService.generatePostSessionReview(transcripts, souls, attachments);
            }
            @Override
            protected void done() {
                try {
                    String review = get();
                    state.setPostSessionReview(review);
                    frame.setPostSessionReview(review);
                    storageService.saveSession(state);
                    frame.status("Post-Session Review generated.");
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Failed to generate review", e);
                    frame.setPostSessionReview("Failed: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Builds a new inference stack and speech service from the current config, registers the API
     * key with ErrorReporter, and reconnects the socket; runs from the constructor and whenever
     * settings are reloaded.
     */
    public void reloadServicesFromConfig() {
        GeminiService gs = new GeminiService(config, storageService);
        this.inferenceService = new MultiInferenceService(config, gs, tracingService);
        // The two services refer to each other, so the back-reference is set after both exist.
        gs.setInferenceService(this.inferenceService); // Bidirectional link
        this.speechService = buildSpeechService();
        ErrorReporter.addSecret(config.getObdevexApiKey());
        if (socket != null) {
            socket.disconnect();
        }
        initSocket();
        frame.status("Settings reloaded via Proxy.");
    }

    /**
     * The proxy-backed speech service needs an API key; without one a mock service is used.
     */
    private SpeechService buildSpeechService() {
        if (!config.getObdevexApiKey().isBlank()) {
            LOG.info("Using ProxySpeechService.");
            return new ProxySpeechService(config);
        }
        LOG.info("Using MockSpeechService.");
        return new MockSpeechService();
    }

    /**
     * Runs on a capture thread; chunks are dropped once the session is inactive, turns go to the
     * event thread, and the level meter is updated from every chunk, so with two capture threads
     * it shows whichever chunk arrived last.
     */
    private void onAudioChunk(byte[] chunk, boolean isSystem) {
        if (!micActive) return;
        
        // Chunks from the microphone and from system audio are transcribed alike
        List<TranscriptTurn> turns = speechService.transcribeChunk(chunk);
        if (!turns.isEmpty()) {
            SwingUtilities.invokeLater(() -> handleNewTurns(turns));
        }

        // Update level meter from this chunk
        double level = calculateLevel(chunk);
        frame.setMicLevel(level);
    }

    /**
     * Reads the buffer as 16-bit little-endian signed PCM and returns the peak absolute sample
     * divided by 32768, giving 0.0 to 1.0.
     */
    private double calculateLevel(byte[] buffer) {
        double max = 0.0;
        for (int i = 0; i < buffer.length; i += 2) {
            // The high byte keeps its sign while the low byte is masked to avoid sign extension:
            // bytes 0x00, 0x80 give -32768 and a level of 1.0, and 0xFF, 0x7F give 32767.
            short sample = (short) (buffer[i + 1] << 8 | (buffer[i] & 0xff));
            max = Math.max(max, Math.abs(sample));
        }
        return max / 32768.0;
    }

    /**
     * Extracted text is appended to the state's context documents and saved, without being
     * registered as an attachment.
     */
    public void uploadDocuments(List<Path> files) {
        List<String> extracted = documentService.extractText(files);
        state.getContextDocs().addAll(extracted);
        storageService.saveSession(state);
        frame.status("Loaded " + extracted.size() + " document(s)");
    }

    public String getAudioEnvironmentSummary() {
        return "Proxy-based capture active. Mixer: " + config.getAudioInputMixerName()
                + "\n\n" + AudioDeviceService.diagnosticsText();
    }

    /**
     * Suggests a file name from the session name, or the id prefixed with month and day when
     * unnamed; every character outside letters, digits, dot and hyphen becomes an underscore, so
     * "Q3 review" becomes "Q3_review_Report.docx".
     */
    public void exportSessionReport() {
        if (state == null) return;
        
        JFileChooser chooser = new JFileChooser();
        String defaultName = state.getSessionName() != null ? state.getSessionName() : state.getSessionId();
        if (state.getSessionName() == null) {
            LocalDate now = LocalDate.now();
            defaultName = now.getMonthValue() + "_" + now.getDayOfMonth() + "_" + defaultName;
        }
        
        chooser.setSelectedFile(new File(defaultName.replaceAll("[^a-zA-Z0-9.-]", "_") + "_Report.docx"));
        int result = chooser.showSaveDialog(frame);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            
            // Show modal progress dialog
            JDialog progressDialog = new JDialog(frame, "Generating Report", true);
            progressDialog.setLayout(new BorderLayout(10, 10));
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            progressDialog.add(new JLabel("  Strategizing and generating high-fidelity report...  ", SwingConstants.CENTER), BorderLayout.NORTH);
            progressDialog.add(bar, BorderLayout.CENTER);
            progressDialog.setSize(400, 100);
            progressDialog.setLocationRelativeTo(frame);

            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // 1. Get the report specification from the inference service
                    String specJson = inferenceService.generateReportSpecification(state);
                    
                    // 2. Append the verbatim sections to the spec
                    try {
                        JsonNode root = MAPPER.readTree(specJson);
                        JsonNode sectionsNode = root.path("sections");
                        if (sectionsNode.isArray()) {
                            ArrayNode sections = (ArrayNode) sectionsNode;
                            
                            // Verbatim Transcript
                            String transcript = state.getTranscriptHistory().stream()
                                .map(t -> t.getSpeakerName() + ": " + t.getText())
                                .collect(Collectors.joining("\n"));
                            if (!transcript.isBlank()) {
                                ObjectNode transcriptSection = MAPPER.createObjectNode();
                                transcriptSection.put("header", "Full Session Transcript");
                                transcriptSection.put("content", transcript);
                                sections.add(transcriptSection);
                            }

                            // Human Notes
                            if (state.getHumanNotes() != null && !state.getHumanNotes().isBlank()) {
                                ObjectNode notesSection = MAPPER.createObjectNode();
                                notesSection.put("header", "Human Notes");
                                notesSection.put("content", state.getHumanNotes());
                                sections.add(notesSection);
                            }

                            // AI Chat History
                            if (state.getChatHistory() != null && !state.getChatHistory().isEmpty()) {
                                String chatText = state.getChatHistory().stream()
                                    .map(m -> m.getRole().toUpperCase() + ": " + m.getContent())
                                    .collect(Collectors.joining("\n"));
                                if (!chatText.isBlank()) {
                                    ObjectNode chatSection = MAPPER.createObjectNode();
                                    chatSection.put("header", "AI Chat History");
                                    chatSection.put("content", chatText);
                                    sections.add(chatSection);
                                }
                            }
                            
                            // Re-serialized only when sections were found, so an unexpected shape
                            // passes through unchanged.
                            specJson = MAPPER.writeValueAsString(root);
                        }
                    } catch (Exception e) {
                        // Any parsing or building error is only logged, and the original
                        // specification is still rendered.
                        LOG.warning("Failed to append verbatim sections to report spec: " + e.getMessage());
                    }

                    documentService.generateMeetingReport(file.toPath(), state.getSessionName(), specJson);
                    return null;
                }

                @Override
                protected void done() {
                    // Disposing first lets the blocked setVisible call return before any result
                    // dialog appears.
                    progressDialog.dispose();
                    try {
                        get();
                        frame.status("Report exported to " + file.getAbsolutePath());
                        JOptionPane.showMessageDialog(frame, "Report exported successfully!", "Export Complete", JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, "Failed to export report", e);
                        // The cause message is shown when present, since get() wraps background
                        // failures.
                        JOptionPane.showMessageDialog(frame, "Failed to export: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), "Export Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }.execute();

            progressDialog.setVisible(true);
        }
    }

    /**
     * Updates only the in-memory session; the notes are written by the next save, such as the
     * 30-second auto-save.
     */
    public void updateHumanNotes(String notes) {
        if (state != null) {
            state.setHumanNotes(notes);
        }
    }

    /**
     * Adds the user's message, redraws, and streams the assistant reply: chunks are accumulated
     * and the whole text so far is shown on each chunk, and only a completed reply is stored and
     * saved.
     */
    public void sendChatMessage(String msg) {
        if (state == null) return;
        
        // Add user message
        ConversationState.ChatMessage userMsg = new ConversationState.ChatMessage("user", msg);
        state.addChatMessage(userMsg);
        frame.onEdt(() -> frame.getChatPanel().setChatHistory(state.getChatHistory()));
        
        // Start streaming inference
        inferenceService.streamChat(state, msg, new MultiInferenceService.ChatStreamObserver() {
            // Per-message buffer; each call to sendChatMessage gets its own observer.
            private final StringBuilder fullRes = new StringBuilder();
            
            @Override
            public void onStart() {
                frame.onEdt(() -> frame.getChatPanel().startStreamingResponse());
            }

            @Override
            public void onChunk(String chunk) {
                fullRes.append(chunk);
                frame.onEdt(() -> frame.getChatPanel().updateStreamingMessage(fullRes.toString()));
            }

            @Override
            public void onComplete(String fullResponse) {
                // Stores the service's full response rather than the accumulated chunks.
                ConversationState.ChatMessage assistantMsg = new ConversationState.ChatMessage("assistant", fullResponse);
                state.addChatMessage(assistantMsg);
                storageService.saveSession(state);
                frame.onEdt(() -> frame.getChatPanel().setChatHistory(state.getChatHistory()));
                frame.status("AI responded.");
            }

            @Override
            public void onError(Throwable t) {
                // On error, no assistant message is added, while the user's message stays in the
                // history.
                LOG.warning("Chat failed: " + t.getMessage());
                frame.onEdt(() -> frame.getChatPanel().updateStreamingMessage("\n\n[Error: " + t.getMessage() + "]"));
            }
        });
    }

    /**
     * Out-of-range indexes and a missing session are ignored.
     */
    public void handleDeleteChat(int index) {
        if (state != null && index >= 0 && index < state.getChatHistory().size()) {
            state.getChatHistory().remove(index);
            storageService.saveSession(state);
            frame.onEdt(() -> frame.getChatPanel().setChatHistory(state.getChatHistory()));
        }
    }

    /**
     * Removes the chosen message and every later one, then prefills the input with the removed
     * text for resending; with 6 messages and index 2, messages 0 and 1 remain.
     */
    public void handleEditChat(int index) {
        if (state != null && index >= 0 && index < state.getChatHistory().size()) {
            // Pre-fill input with the message at index
            ConversationState.ChatMessage msg = state.getChatHistory().get(index);
            // Remove it and everything after it from history
            int originalSize = state.getChatHistory().size();
            // Clearing the subList view removes those entries from the backing history list.
            state.getChatHistory().subList(index, originalSize).clear();
            storageService.saveSession(state);
            frame.onEdt(() -> {
                frame.getChatPanel().setChatHistory(state.getChatHistory());
                frame.getChatPanel().prefillInput(msg.getContent());
            });
        }
    }

    public MultiInferenceService getInferenceService() {
        return inferenceService;
    }

    public ConversationState getState() {
        return state;
    }

    public List<String> getAllProfileNames() {
        return storageService.loadAllProfiles().stream()
            .map(p -> p.getName())
            .collect(Collectors.toList());
    }

    /**
     * Clears only the stored turns; participants and the per-speaker partial trackers are left as
     * they are.
     */
    public void clearTranscript() {
        if (state != null) {
            state.getTranscriptHistory().clear();
            storageService.saveSession(state);
            frame.onEdt(() -> {
                frame.clearTranscriptDisplay();
            });
            frame.status("Transcript cleared.");
        }
    }

    /**
     * Saves, then stops accepting background jobs and waits up to two seconds for queued synthesis
     * or naming tasks before interrupting them.
     */
    public synchronized void shutdown() {
        LOG.info("Shutting down AppController...");
        saveSession();
        backgroundPool.shutdown();
        try {
            if (!backgroundPool.awaitTermination(2, TimeUnit.SECONDS)) {
                backgroundPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            backgroundPool.shutdownNow();
        }
    }

    /**
     * Shared by auto-save, exit and session switches; a null state is skipped.
     */
    private void saveSession() {
        if (state != null) {
            LOG.fine("Saving session: " + state.getSessionId());
            storageService.saveSession(state);
        }
    }

    /**
     * Cuts a growing live utterance into interim turns: it strips the prefix already emitted,
     * restarts the speaker's safety timer, emits a chunk when the remainder has 9 or more words or
     * a sentence end at the fifth to twelfth word, then recurses on the same text.
     */
    private void processPartialSplitting(String speaker, String fullText) {
        String alreadyFinalized = speakerPartialFinalizedText.getOrDefault(speaker, "");
        String newPart = fullText;

        // If the incoming text starts with what we already finalized, strip it
        if (alreadyFinalized.isEmpty() || (fullText + " ").startsWith(alreadyFinalized + " ")) {
            // Dropping the prefix's length and trimming removes the separating space, leaving just
            // the unseen words.
            newPart = fullText.substring(alreadyFinalized.length()).trim();
        } else {
            // Likely a new utterance for this speaker
            speakerPartialFinalizedText.remove(speaker);
            newPart = fullText;
            alreadyFinalized = "";
        }

        // Returning here leaves any running safety timer unchanged.
        if (newPart.isEmpty()) return;

        // --- Safety Timer Logic ---
        // If we don't see a 'final' event for 5s, forcefully finalize
        Timer oldTimer = speakerFinalizationTimers.remove(speaker);
        if (oldTimer != null) oldTimer.stop();
        
        // The timer captures this partial's full text and, if no final event arrives within 5
        // seconds, finalizes it.
        Timer newTimer = new Timer(5000, e -> forceFinalize(speaker, fullText));
        newTimer.setRepeats(false);
        speakerFinalizationTimers.put(speaker, newTimer);
        newTimer.start();

        // Client-side safety splitting for partials
        String[] words = newPart.split("\\s+");
        
        // Logic: Split at punctuation if word count > 4, 
        // OR, with 9+ words and no punctuation, split off the first 8 words
        boolean shouldSplit = (words.length >= 9);
        int splitIndex = -1;

        // Only look for punctuation from the fifth word on
        if (words.length >= 5) {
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
            // Without punctuation, the first 8 words (indexes 0 to 7) are emitted.
            if (splitIndex == -1) splitIndex = 7; // 8-word snapshot
            
            StringBuilder splitBuilder = new StringBuilder();
            for (int i = 0; i <= splitIndex; i++) {
                splitBuilder.append(words[i]).append(" ");
            }
            String splitText = splitBuilder.toString().trim();

            // Create a synthetic finalized turn
            TranscriptTurn turn = new TranscriptTurn();
            // The raw speaker label serves as both tag and name; resolveSpeakerName replaces the
            // name on the event thread.
            turn.setSpeakerTag(speaker);
            turn.setSpeakerName(speaker);
            turn.setText(splitText);
            turn.setTimestamp(Instant.now());
            
            // Update finalized tracker
            String updatedFinalized = alreadyFinalized + (alreadyFinalized.isEmpty() ? "" : " ") + splitText;
            speakerPartialFinalizedText.put(speaker, updatedFinalized);

            // Push the snapshot to the engine
            SwingUtilities.invokeLater(() -> handleNewTurns(List.of(turn)));

            // Recurse to check if the remaining tail can also be split immediately
            processPartialSplitting(speaker, fullText);
        }
    }

    /**
     * Runs on the event thread when a speaker's safety timer fires, finalizing the last partial
     * text as if a final event had arrived; failures are only logged.
     */
    private void forceFinalize(String speaker, String fullText) {
        LOG.info("Safety timer fired for " + speaker + ". Finalizing orphan partial.");
        try {
            // Reuse the main finalization logic
            processFinalTranscript(speaker, fullText, Instant.now());
        } catch (Exception e) {
            LOG.warning("Failed to force finalize: " + e.getMessage());
        }
    }

    /**
     * Stops the speaker's safety timer, strips any prefix already emitted by partial splitting,
     * resets the tracker, and posts the remaining text as one turn on the event thread.
     */
    private void processFinalTranscript(String speaker, String text, Instant timestamp) {
        // 1. Cancel any pending safety timers
        Timer t = speakerFinalizationTimers.remove(speaker);
        if (t != null) t.stop();

        // 2. Only push the part that wasn't already processed by partials
        String alreadyFinalized = speakerPartialFinalizedText.getOrDefault(speaker, "").toLowerCase().trim();
        String currentText = text.toLowerCase().trim();
        
        String finalPart = text;
        // The comparison is case-insensitive: tracker "one two three four five six." and final
        // "One two three four five six. Seven eight." leave "Seven eight.".
        if (!alreadyFinalized.isEmpty() && (currentText + " ").startsWith(alreadyFinalized + " ")) {
            finalPart = text.substring(alreadyFinalized.length()).trim();
        }

        // Reset tracker for this speaker
        speakerPartialFinalizedText.remove(speaker);

        // A remainder that is empty or a lone ".", "?" or "!" is dropped, such as a final adding
        // only the closing punctuation.
        if (finalPart.isEmpty() || finalPart.equals(".") || finalPart.equals("?") || finalPart.equals("!")) return;

        TranscriptTurn turn = new TranscriptTurn();
        turn.setSpeakerTag(speaker);
        turn.setSpeakerName(speaker);
        turn.setText(finalPart);
        turn.setTimestamp(timestamp);
        // Posted with invokeLater because callers include the socket thread.
        SwingUtilities.invokeLater(() -> handleNewTurns(List.of(turn)));
    }
}
