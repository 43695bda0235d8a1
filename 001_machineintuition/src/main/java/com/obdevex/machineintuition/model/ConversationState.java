/*
 * Mutable holder for one session that the services read from and write back to: the transcript
 * grows through addTurn, the latest inference replaces whole lists through the setters, and
 * participants and context documents are changed only by mutating the lists their getters return.
 * Each getter hands out the live list rather than a copy, so a caller's add or clear changes the
 * session itself. The session id and creation time are fixed when the object is built and have no
 * setters.
 */
package com.obdevex.machineintuition.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** One session: its transcript, participants, the latest inference and everything the user adds to it. */
public class ConversationState {
    /**
     * A fresh random UUID per instance; with no setter, it changes only through code that writes
     * the field directly.
     */
    private String sessionId = UUID.randomUUID().toString();
    private String sessionName;
    /**
     * Stamped at construction, not when the first turn arrives.
     */
    private Instant createdAt = Instant.now();
    /**
     * Filled by adding to the list getParticipants returns; the prediction prompt loads one soul
     * document per entry's display name.
     */
    private List<Participant> participants = new ArrayList<>();
    private List<TranscriptTurn> transcriptHistory = new ArrayList<>();
    /**
     * Serialised as the CURRENT BRANCHES block of the prediction prompt, so whatever is stored
     * here is what the model is asked to match the latest turns against.
     */
    private List<PredictedBranch> predictedBranches = new ArrayList<>();
    private String activeTreeNodeId;
    private List<String> keyTakeaways = new ArrayList<>();
    private String strategicSummary;
    private List<String> tacticalSuggestions = new ArrayList<>();
    private List<String> potentialPivots = new ArrayList<>();
    private List<String> mindsetNotes = new ArrayList<>();
    private List<String> alerts = new ArrayList<>();
    private String postSessionReview;
    private String humanNotes;
    private List<ChatMessage> chatHistory = new ArrayList<>();
    /**
     * Each entry is cut to the configured maximum length when placed in the prompt and numbered
     * from 1 in list order.
     */
    private List<String> contextDocs = new ArrayList<>();
    /**
     * Left out of the prompt entirely when null or blank.
     */
    private String historicalContext;

    public String getSessionId() { return sessionId; }
    public String getSessionName() { return sessionName; }
    public void setSessionName(String sessionName) { this.sessionName = sessionName; }
    public Instant getCreatedAt() { return createdAt; }
    public List<Participant> getParticipants() { return participants; }
    public List<TranscriptTurn> getTranscriptHistory() { return transcriptHistory; }
    /**
     * Appends without limit; the prediction prompt takes only the most recent 60 turns.
     */
    public void addTurn(TranscriptTurn turn) { transcriptHistory.add(turn); }
    public List<PredictedBranch> getPredictedBranches() { return predictedBranches; }
    /**
     * Stores the given list as is, replacing the previous inference rather than merging into it.
     */
    public void setPredictedBranches(List<PredictedBranch> predictedBranches) { this.predictedBranches = predictedBranches; }
    public String getActiveTreeNodeId() { return activeTreeNodeId; }
    public void setActiveTreeNodeId(String activeTreeNodeId) { this.activeTreeNodeId = activeTreeNodeId; }
    public List<String> getKeyTakeaways() { return keyTakeaways; }
    public void setKeyTakeaways(List<String> keyTakeaways) { this.keyTakeaways = keyTakeaways; }
    public String getStrategicSummary() { return strategicSummary; }
    public void setStrategicSummary(String strategicSummary) { this.strategicSummary = strategicSummary; }
    public List<String> getTacticalSuggestions() { return tacticalSuggestions; }
    public void setTacticalSuggestions(List<String> tacticalSuggestions) { this.tacticalSuggestions = tacticalSuggestions; }
    public List<String> getPotentialPivots() { return potentialPivots; }
    public void setPotentialPivots(List<String> potentialPivots) { this.potentialPivots = potentialPivots; }
    public List<String> getMindsetNotes() { return mindsetNotes; }
    public void setMindsetNotes(List<String> mindsetNotes) { this.mindsetNotes = mindsetNotes; }
    public List<String> getAlerts() { return alerts; }
    public void setAlerts(List<String> alerts) { this.alerts = alerts; }
    public String getPostSessionReview() { return postSessionReview; }
    public void setPostSessionReview(String postSessionReview) { this.postSessionReview = postSessionReview; }
    public String getHumanNotes() { return humanNotes; }
    public void setHumanNotes(String humanNotes) { this.humanNotes = humanNotes; }
    public List<ChatMessage> getChatHistory() { return chatHistory; }
    /**
     * Appends in call order, so the list's order is the order messages were added, whatever their
     * timestamps.
     */
    public void addChatMessage(ChatMessage message) { chatHistory.add(message); }
    public List<String> getContextDocs() { return contextDocs; }
    public String getHistoricalContext() { return historicalContext; }
    public void setHistoricalContext(String historicalContext) { this.historicalContext = historicalContext; }

    /**
     * Maps a speaker tag from the transcript to the name shown for it; two participants with the
     * same display name share one soulUpdate key in the prompt, so the second overwrites the
     * first.
     */
    public static class Participant {
        private String speakerTag;
        private String displayName;

        public String getSpeakerTag() { return speakerTag; }
        public void setSpeakerTag(String speakerTag) { this.speakerTag = speakerTag; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String displayName) { this.displayName = displayName; }
    }

    public static class ChatMessage {
        private String role;
        private String content;
        private Instant timestamp;

        /**
         * Leaves role, content and timestamp null and can only be called from inside this package.
         */
        ChatMessage() {
        }

        /**
         * Timestamps the message with the current instant at the moment it is constructed.
         */
        public ChatMessage(String role, String content) {
            this(role, content, Instant.now());
        }

        public ChatMessage(String role, String content, Instant timestamp) {
            this.role = role;
            this.content = content;
            this.timestamp = timestamp;
        }

        public String getRole() { return role; }
        public String getContent() { return content; }
        public Instant getTimestamp() { return timestamp; }
    }

    /**
     * Plain holder of four strings for a file attached to the session, with no checks on any of
     * them.
     */
    public static class KnowledgeAttachment {
        private String fileName;
        private String filePath;
        private String explanation;
        private String type;

        public String getFileName() { return fileName; }
        public void setFileName(String fileName) { this.fileName = fileName; }
        public String getFilePath() { return filePath; }
        public void setFilePath(String filePath) { this.filePath = filePath; }
        public String getExplanation() { return explanation; }
        public void setExplanation(String explanation) { this.explanation = explanation; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
    }
}
