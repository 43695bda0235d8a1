package com.obdevex.machineintuition.service;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Turns text copied from a LinkedIn profile page into clean profile text. */
public final class LinkedinParser {
    // Buttons, counters and navigation that a copied profile page carries around the real content
    private static final Pattern PAGE_CHROME = Pattern.compile(
            "(?i)^(connect|message|follow|following|more|pending|save|send|open to|show all.*|see more|see less|"
            + "show (more|less).*|contact info|\\d+(st|nd|rd|th)?( degree connection)?|·.*|"
            + "[\\d,+]+ (connections|followers|mutual connections?)|home|my network|jobs|messaging|notifications|"
            + "me|for business|try premium.*|skip to (main )?content|\\d+ notifications?|"
            + "…see more|\\.\\.\\.see more|endorse|endorsed)$");

    private LinkedinParser() {
    }

    /** Returns the profile's meaningful lines, once each, or "" when nothing meaningful is left. */
    public static String parseRawProfile(String raw) {
        if (raw == null) return "";
        Set<String> lines = new LinkedHashSet<>();
        for (String line : raw.split("\\R")) {
            String clean = line.strip().replaceAll("\\s+", " ");
            if (clean.length() < 2 || PAGE_CHROME.matcher(clean).matches()) continue;
            lines.add(clean);
        }
        return String.join("\n", lines);
    }
}
