/*
 * Carries one response's data in mutable fields: predicted next branches, a string map of updates,
 * several lists of text notes, a summary, per-key confidence scores and a matched branch id. Each
 * collection starts empty, so fields that are never set read as empty rather than null. Getters
 * hand out the live collections, so callers that change them change this object.
 */
package com.obdevex.machineintuition.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeminiResponse {
    private List<PredictedBranch> nextBranches = new ArrayList<>();
    private Map<String, String> soulUpdate = new HashMap<>();
    private List<String> tacticalSuggestions = new ArrayList<>();
    private List<String> potentialPivots = new ArrayList<>();
    private List<String> mindsetNotes = new ArrayList<>();
    private List<String> alerts = new ArrayList<>();
    private List<String> keyTakeaways = new ArrayList<>();
    /**
     * Unlike the collections, this and matchedBranchId have no default and stay null until set.
     */
    private String strategicSummary;
    /**
     * Keys are free strings; looking up an absent key returns null, not zero.
     */
    private Map<String, Double> confidence = new HashMap<>();
    private String matchedBranchId;

    public String getMatchedBranchId() { return matchedBranchId; }
    public void setMatchedBranchId(String matchedBranchId) { this.matchedBranchId = matchedBranchId; }

    public List<PredictedBranch> getNextBranches() {
        return nextBranches;
    }

    public void setNextBranches(List<PredictedBranch> nextBranches) {
        this.nextBranches = nextBranches;
    }

    public Map<String, String> getSoulUpdate() {
        return soulUpdate;
    }

    public void setSoulUpdate(Map<String, String> soulUpdate) {
        // Swapping null for a fresh map keeps getSoulUpdate from ever returning null, which no
        // other setter here does.
        this.soulUpdate = soulUpdate != null ? soulUpdate : new HashMap<>();
    }

    public List<String> getTacticalSuggestions() {
        return tacticalSuggestions;
    }

    public void setTacticalSuggestions(List<String> tacticalSuggestions) {
        this.tacticalSuggestions = tacticalSuggestions;
    }

    public List<String> getPotentialPivots() {
        return potentialPivots;
    }

    public void setPotentialPivots(List<String> potentialPivots) {
        this.potentialPivots = potentialPivots;
    }

    public List<String> getMindsetNotes() {
        return mindsetNotes;
    }

    public void setMindsetNotes(List<String> mindsetNotes) {
        this.mindsetNotes = mindsetNotes;
    }

    public List<String> getAlerts() {
        return alerts;
    }

    public void setAlerts(List<String> alerts) {
        this.alerts = alerts;
    }

    public List<String> getKeyTakeaways() {
        return keyTakeaways;
    }

    public void setKeyTakeaways(List<String> keyTakeaways) {
        this.keyTakeaways = keyTakeaways;
    }

    public String getStrategicSummary() {
        return strategicSummary;
    }

    public void setStrategicSummary(String strategicSummary) {
        this.strategicSummary = strategicSummary;
    }

    public Map<String, Double> getConfidence() {
        return confidence;
    }

    public void setConfidence(Map<String, Double> confidence) {
        // No null guard here, so setConfidence(null) makes getConfidence return null.
        this.confidence = confidence;
    }
}
