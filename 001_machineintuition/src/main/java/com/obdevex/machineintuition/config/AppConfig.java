/*
 * Holds the app's settings, backed by config.properties in a .obdevex folder under the user's
 * home. load creates that folder, writes a default file on first run, reads each key with a
 * fallback, and creates the sessions, profiles and documents subfolders; I/O failures there are
 * rethrown as RuntimeException. Getters serve the values, two of them falling back to defaults
 * when blank, and updateAndSave normalizes new values into the fields and rewrites the whole file.
 * Paths are fixed at construction, while the other settings can change through the setters and
 * updateAndSave.
 */
package com.obdevex.machineintuition.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class AppConfig {
    /**
     * Fallback instruction text. It is used in the generated default file, as the load default
     * when USER_CONTEXT is absent, and by getUserContext when the stored value is blank.
     */
    public static final String DEFAULT_USER_CONTEXT =
        "You are an expert real-time conversation intelligence assistant.\n" +
        "Your goal is to maintain a deep mental model of all participants, predicting their next likely statements, intents, and tactical shifts.\n" +
        "Analyze the subspace of the conversation: the unspoken desires, the emotional current, and the logical trajectory.\n" +
        "Always aim for 'Machine Intuition'—sensing where the conversation wants to go before it gets there.";

    /**
     * Root for every other path; the three subfolder paths below are resolved from it in the
     * constructor.
     */
    private final Path baseDir;
    private final Path configFile;
    private final Path sessionsDir;
    private final Path profilesDir;
    private final Path docsDir;

    private String obdevexApiKey;
    private String proxyBaseUrl;
    private String groqModel;
    private String modelChat;
    private String modelReview;
    private String modelNaming;
    private String modelSpec;
    private String modelKnowledge;
    private int inferenceIntervalMs;
    private int historyDepth;
    private boolean autoIncludePreviousContext;
    private String audioInputMixerName;
    /**
     * Not a constructor argument: load sets it after construction, and updateAndSave replaces it.
     */
    private String systemAudioMixerName;
    private String userContext;
    private String userIdentity;
    private int inferenceMaxWidth;
    private int inferenceMaxDepth;
    private int maxDocumentContentLength;
    /**
     * updateAndSave writes this back unchanged, since it takes no new value for it; it changes
     * only through setFirstRun.
     */
    private boolean firstRun;

    public int getHistoryDepth() { return historyDepth; }
    public void setHistoryDepth(int historyDepth) { this.historyDepth = historyDepth; }

    /**
     * Private, so instances come only from load. The subfolder paths are resolved here but created
     * later by ensureDirectories.
     */
    private AppConfig(Path baseDir,
                      Path configFile,
                      String obdevexApiKey,
                      String proxyBaseUrl,
                      String groqModel,
                      String modelChat,
                      String modelReview,
                      String modelNaming,
                      String modelSpec,
                      String modelKnowledge,
                      int inferenceIntervalMs,
                      int historyDepth,
                      boolean autoIncludePreviousContext,
                      String audioInputMixerName,
                      String userContext,
                      String userIdentity,
                      int inferenceMaxWidth,
                      int inferenceMaxDepth,
                      int maxDocumentContentLength,
                      boolean firstRun) {
        this.baseDir = baseDir;
        this.configFile = configFile;
        this.sessionsDir = baseDir.resolve("sessions");
        this.profilesDir = baseDir.resolve("profiles");
        this.docsDir = baseDir.resolve("documents");
        this.obdevexApiKey = obdevexApiKey;
        this.proxyBaseUrl = proxyBaseUrl;
        this.groqModel = groqModel;
        this.modelChat = modelChat;
        this.modelReview = modelReview;
        this.modelNaming = modelNaming;
        this.modelSpec = modelSpec;
        this.modelKnowledge = modelKnowledge;
        this.inferenceIntervalMs = inferenceIntervalMs;
        this.historyDepth = historyDepth;
        this.autoIncludePreviousContext = autoIncludePreviousContext;
        this.audioInputMixerName = audioInputMixerName;
        this.userContext = userContext;
        this.userIdentity = userIdentity;
        this.inferenceMaxWidth = inferenceMaxWidth;
        this.inferenceMaxDepth = inferenceMaxDepth;
        this.maxDocumentContentLength = maxDocumentContentLength;
        this.firstRun = firstRun;
    }

    public static AppConfig load() {
        // Built from the user.home system property, so each OS user account gets its own settings
        // folder.
        Path base = Paths.get(System.getProperty("user.home"), ".obdevex");
        Path configFile = base.resolve("config.properties");

        Properties props = new Properties();
        try {
            Files.createDirectories(base);

            // On first run the defaults are written but not read back, so props stays empty and
            // every getProperty fallback below applies. For each key the generated file contains,
            // the file and the fallbacks carry the same value.
            if (Files.exists(configFile)) {
                try (InputStream in = Files.newInputStream(configFile)) {
                    props.load(in);
                }
            } else {
                // Newlines in the default context are written as a backslash followed by n, which
                // Properties reads back as real line breaks while keeping the text on one property
                // line. SYSTEM_AUDIO_MIXER_NAME is left out of this file and loads as empty.
                String defaultConfig = 
                    "OBDEVEX_API_KEY=\n" +
                    "PROXY_BASE_URL=https://relay-gateway.example\n" +
                    "GROQ_MODEL=openai/gpt-oss-120b\n" +
                    "MODEL_CHAT=gemini-3.1-pro-preview\n" +
                    "MODEL_REVIEW=gemini-3.1-pro-preview\n" +
                    "MODEL_NAMING=gemini-3-flash-preview\n" +
                    "MODEL_SPEC=gemini-3.1-pro-preview\n" +
                    "MODEL_KNOWLEDGE=gemini-3.1-pro-preview\n" +
                    "INFERENCE_INTERVAL_MS=10000\n" +
                    "HISTORY_DEPTH=3\n" +
                    "AUTO_INCLUDE_PREVIOUS_CONTEXT=false\n" +
                    "AUDIO_INPUT_MIXER_NAME=\n" +
                    "USER_CONTEXT=" + DEFAULT_USER_CONTEXT.replace("\n", "\\n") + "\n" +
                    "USER_IDENTITY=User\n" +
                    "INFERENCE_MAX_WIDTH=3\n" +
                    "INFERENCE_MAX_DEPTH=3\n" +
                    "MAX_DOCUMENT_CONTENT_LENGTH=20000\n" +
                    "FIRST_RUN=true\n";
                Files.writeString(configFile, defaultConfig);
            }
        } catch (IOException e) {
            // Wraps the I/O failure unchecked, so load declares no checked exception; at startup
            // it ends in the error report and exit.
            throw new RuntimeException("Failed to initialize ~/.obdevex config", e);
        }

        // Numeric keys go through Integer.parseInt with no guard, so a value such as "10s" throws
        // NumberFormatException out of load. String values are trimmed. A boolean is true only
        // when its text is true, ignoring case.
        AppConfig config = new AppConfig(
            base,
            configFile,
            props.getProperty("OBDEVEX_API_KEY", "").trim(),
            props.getProperty("PROXY_BASE_URL", "https://relay-gateway.example").trim(),
            props.getProperty("GROQ_MODEL", "openai/gpt-oss-120b").trim(),
            props.getProperty("MODEL_CHAT", "gemini-3.1-pro-preview").trim(),
            props.getProperty("MODEL_REVIEW", "gemini-3.1-pro-preview").trim(),
            props.getProperty("MODEL_NAMING", "gemini-3-flash-preview").trim(),
            props.getProperty("MODEL_SPEC", "gemini-3.1-pro-preview").trim(),
            props.getProperty("MODEL_KNOWLEDGE", "gemini-3.1-pro-preview").trim(),
            Integer.parseInt(props.getProperty("INFERENCE_INTERVAL_MS", "10000")),
            Integer.parseInt(props.getProperty("HISTORY_DEPTH", "3")),
            Boolean.parseBoolean(props.getProperty("AUTO_INCLUDE_PREVIOUS_CONTEXT", "false")),
            props.getProperty("AUDIO_INPUT_MIXER_NAME", "").trim(),
            props.getProperty("USER_CONTEXT", DEFAULT_USER_CONTEXT).trim(),
            props.getProperty("USER_IDENTITY", "User").trim(),
            Integer.parseInt(props.getProperty("INFERENCE_MAX_WIDTH", "3")),
            Integer.parseInt(props.getProperty("INFERENCE_MAX_DEPTH", "3")),
            Integer.parseInt(props.getProperty("MAX_DOCUMENT_CONTENT_LENGTH", "20000")),
            Boolean.parseBoolean(props.getProperty("FIRST_RUN", "true"))
        );
        config.systemAudioMixerName = props.getProperty("SYSTEM_AUDIO_MIXER_NAME", "").trim();
        // Runs after construction because it uses the subfolder paths the constructor resolved.
        config.ensureDirectories();
        return config;
    }

    private void ensureDirectories() {
        try {
            Files.createDirectories(sessionsDir);
            Files.createDirectories(profilesDir);
            Files.createDirectories(docsDir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create storage directories", e);
        }
    }

    public String getObdevexApiKey() { return obdevexApiKey; }
    public String getProxyBaseUrl() { return proxyBaseUrl; }
    public String getGroqModel() { return groqModel; }
    public String getModelChat() { return modelChat; }
    public String getModelReview() { return modelReview; }
    public String getModelNaming() { return modelNaming; }
    public String getModelSpec() { return modelSpec; }
    public String getModelKnowledge() { return modelKnowledge; }
    public int getInferenceIntervalMs() { return inferenceIntervalMs; }
    public boolean isAutoIncludePreviousContext() { return autoIncludePreviousContext; }
    public String getAudioInputMixerName() { return audioInputMixerName; }
    public String getSystemAudioMixerName() { return systemAudioMixerName; }
    /**
     * A null or blank stored context, which updateAndSave stores when given null, reads back as
     * the default text.
     */
    public String getUserContext() { return userContext != null && !userContext.isBlank() ? userContext : DEFAULT_USER_CONTEXT; }
    /**
     * Likewise, a null or blank identity reads back as User.
     */
    public String getUserIdentity() { return (userIdentity != null && !userIdentity.isBlank()) ? userIdentity : "User"; }
    public int getInferenceMaxWidth() { return inferenceMaxWidth; }
    public int getInferenceMaxDepth() { return inferenceMaxDepth; }
    public int getMaxDocumentContentLength() { return maxDocumentContentLength; }
    public Path getBaseDir() { return baseDir; }
    public Path getSessionsDir() { return sessionsDir; }
    public Path getProfilesDir() { return profilesDir; }
    public Path getDocsDir() { return docsDir; }
    public boolean isFirstRun() { return firstRun; }
    public void setFirstRun(boolean firstRun) { this.firstRun = firstRun; }

    /**
     * synchronized, so two saves on the same object cannot interleave their field updates or file
     * writes.
     */
    public synchronized void updateAndSave(String obdevexApiKey,
                                           String proxyBaseUrl,
                                           String groqModel,
                                           String modelChat,
                                           String modelReview,
                                           String modelNaming,
                                           String modelSpec,
                                           String modelKnowledge,
                                           int inferenceIntervalMs,
                                           int historyDepth,
                                           boolean autoIncludePreviousContext,
                                           String audioInputMixerName,
                                           String systemAudioMixerName,
                                           String userContext,
                                           String userIdentity,
                                           int inferenceMaxWidth,
                                           int inferenceMaxDepth) {
        // Fields are normalized before anything is written. Null text becomes empty or a default,
        // blank model names take a default, and values are trimmed. History depth and the
        // inference width and depth are stored unchecked.
        this.obdevexApiKey = obdevexApiKey == null ? "" : obdevexApiKey.trim();
        this.proxyBaseUrl = proxyBaseUrl == null ? "https://relay-gateway.example" : proxyBaseUrl.trim();
        this.groqModel = (groqModel == null || groqModel.isBlank()) ? "gemini-3-flash-preview" : groqModel.trim();
        this.modelChat = (modelChat == null || modelChat.isBlank()) ? "gemini-3.1-pro-preview" : modelChat.trim();
        this.modelReview = (modelReview == null || modelReview.isBlank()) ? "gemini-3.1-pro-preview" : modelReview.trim();
        this.modelNaming = (modelNaming == null || modelNaming.isBlank()) ? "gemini-3-flash-preview" : modelNaming.trim();
        this.modelSpec = (modelSpec == null || modelSpec.isBlank()) ? "gemini-3.1-pro-preview" : modelSpec.trim();
        this.modelKnowledge = (modelKnowledge == null || modelKnowledge.isBlank()) ? "gemini-3.1-pro-preview" : modelKnowledge.trim();
        // Intervals below 1000 ms are replaced with 10000: 500 becomes 10000, while 1000 is kept.
        this.inferenceIntervalMs = inferenceIntervalMs < 1000 ? 10000 : inferenceIntervalMs;
        this.historyDepth = historyDepth;
        this.autoIncludePreviousContext = autoIncludePreviousContext;
        this.audioInputMixerName = audioInputMixerName == null ? "" : audioInputMixerName.trim();
        this.systemAudioMixerName = systemAudioMixerName == null ? "" : systemAudioMixerName.trim();
        this.userContext = userContext == null ? "" : userContext.trim();
        this.userIdentity = userIdentity == null ? "User" : userIdentity.trim();
        this.inferenceMaxWidth = inferenceMaxWidth;
        this.inferenceMaxDepth = inferenceMaxDepth;

        // A fresh Properties holds only the keys set below, so the file ends up with exactly these
        // keys. The document length limit and the first-run flag come from the current fields
        // because this method takes no new value for them.
        Properties props = new Properties();
        props.setProperty("OBDEVEX_API_KEY", this.obdevexApiKey);
        props.setProperty("PROXY_BASE_URL", this.proxyBaseUrl);
        props.setProperty("GROQ_MODEL", this.groqModel);
        props.setProperty("MODEL_CHAT", this.modelChat);
        props.setProperty("MODEL_REVIEW", this.modelReview);
        props.setProperty("MODEL_NAMING", this.modelNaming);
        props.setProperty("MODEL_SPEC", this.modelSpec);
        props.setProperty("MODEL_KNOWLEDGE", this.modelKnowledge);
        props.setProperty("INFERENCE_INTERVAL_MS", String.valueOf(this.inferenceIntervalMs));
        props.setProperty("HISTORY_DEPTH", String.valueOf(this.historyDepth));
        props.setProperty("AUTO_INCLUDE_PREVIOUS_CONTEXT", String.valueOf(this.autoIncludePreviousContext));
        props.setProperty("AUDIO_INPUT_MIXER_NAME", this.audioInputMixerName);
        props.setProperty("SYSTEM_AUDIO_MIXER_NAME", this.systemAudioMixerName);
        props.setProperty("USER_CONTEXT", this.userContext);
        props.setProperty("USER_IDENTITY", this.userIdentity);
        props.setProperty("INFERENCE_MAX_WIDTH", String.valueOf(this.inferenceMaxWidth));
        props.setProperty("INFERENCE_MAX_DEPTH", String.valueOf(this.inferenceMaxDepth));
        props.setProperty("MAX_DOCUMENT_CONTENT_LENGTH", String.valueOf(this.maxDocumentContentLength));
        props.setProperty("FIRST_RUN", String.valueOf(this.firstRun));

        // newOutputStream truncates the existing file, and Properties.store escapes line breaks in
        // the context text and adds the header plus a timestamp comment line. If the write fails,
        // the fields above have already changed, so memory and file differ until the next
        // successful save.
        try (OutputStream out = Files.newOutputStream(configFile)) {
            props.store(out, "Obdevex Settings");
        } catch (IOException e) {
            throw new RuntimeException("Failed to save config properties", e);
        }
    }
}
