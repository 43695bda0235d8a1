/*
 * Stored facts about one person: an id that is a random UUID fixed at construction, with no
 * setter, plus name, email, speaking style and relationship, which stay null until set.
 */
package com.obdevex.machineintuition.model;

import java.util.UUID;

public class ParticipantProfile {
    private String id = UUID.randomUUID().toString();
    private String name;
    private String email;
    private String speakingStyle;
    private String relationship;

    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getSpeakingStyle() { return speakingStyle; }
    public void setSpeakingStyle(String speakingStyle) { this.speakingStyle = speakingStyle; }
    public String getRelationship() { return relationship; }
    public void setRelationship(String relationship) { this.relationship = relationship; }
}
