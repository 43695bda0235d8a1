/*
 * One spoken turn, with speaker tag and name, text, time and a confidence; the prediction prompt
 * renders each turn as "speakerName: text", so a null name shows as "null".
 */
package com.obdevex.machineintuition.model;

import java.time.Instant;

public class TranscriptTurn {
    private String speakerTag;
    private String speakerName;
    private String text;
    private Instant timestamp;
    /**
     * Defaults to 0.0 when never set.
     */
    private double confidence;

    public String getSpeakerTag() { return speakerTag; }
    public void setSpeakerTag(String speakerTag) { this.speakerTag = speakerTag; }
    public String getSpeakerName() { return speakerName; }
    public void setSpeakerName(String speakerName) { this.speakerName = speakerName; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Instant getTimestamp() { return timestamp; }
    public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }
    public double getConfidence() { return confidence; }
    public void setConfidence(double confidence) { this.confidence = confidence; }
}
