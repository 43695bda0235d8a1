/*
 * Persists conversation sessions, participant profiles, per-profile markdown "soul" documents and
 * file attachments as files under directories supplied by AppConfig. One Jackson mapper handles
 * all JSON, both for files and for strings. Sessions and profiles are stored one JSON file per id.
 * Attachments are copied into a scope-specific folder, with an optional explanation in a sibling
 * ".metadata.json" file. The summary and historical-attachment readers re-list and re-load session
 * files newest first. Every public method is synchronized on the instance, so nested calls reuse
 * the same reentrant lock and never interleave with writes.
 */
package com.obdevex.machineintuition.persistence;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.model.ConversationState;
import com.obdevex.machineintuition.model.ParticipantProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no cached data: each call reads or writes the filesystem directly, so results reflect the
 * disk at call time.
 */
public class StorageService {
    private final AppConfig config;
    private final ObjectMapper mapper;

    public StorageService(AppConfig config) {
        this.config = config;
        // findAndRegisterModules adds any Jackson modules found on the classpath, and
        // INDENT_OUTPUT makes every serialization from this mapper pretty-printed.
        this.mapper = new ObjectMapper().findAndRegisterModules();
        this.mapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    public synchronized void saveSession(ConversationState state) {
        // The file name is the session id plus ".json", which is also how loadSessionById finds it
        // again.
        Path path = config.getSessionsDir().resolve(state.getSessionId() + ".json");
        try {
            // A failure to create the directory is ignored here; if it is really missing, the
            // write below fails and throws.
            Files.createDirectories(path.getParent());
        } catch (IOException ignored) {
        }
        write(path, state);
    }

    public synchronized ConversationState loadSession(Path path) {
        try {
            // IOExceptions, including malformed JSON, become unchecked exceptions, so loops over
            // many files catch Exception per file.
            return mapper.readValue(path.toFile(), ConversationState.class);
        } catch (IOException exception) {
            throw new RuntimeException("Failed to load session: " + path, exception);
        }
    }

    public synchronized ConversationState loadSessionById(String sessionId) {
        Path path = config.getSessionsDir().resolve(sessionId + ".json");
        // A missing file yields null, while an existing but unreadable file still throws via
        // loadSession.
        if (!Files.exists(path)) {
            return null;
        }
        return loadSession(path);
    }

    public synchronized List<Path> listSessions() {
        try {
            if (!Files.exists(config.getSessionsDir())) {
                // A missing sessions directory counts as no sessions; the list returned in that
                // case is immutable.
                return List.of();
            }
            List<Path> files = new ArrayList<>();
            try (java.util.stream.Stream<Path> entries = Files.list(config.getSessionsDir())) {
                // Only ".json" entries are kept, sorted newest first by modification time, so the
                // "<id>_attachments" folders beside them are excluded.
                entries.filter(p -> p.getFileName().toString().endsWith(".json"))
                        .sorted(java.util.Comparator.comparing(this::getLastModified).reversed())
                        .forEach(files::add);
            }
            return files;
        } catch (IOException exception) {
            throw new RuntimeException("Failed to list files in " + config.getSessionsDir(), exception);
        }
    }

    private java.nio.file.attribute.FileTime getLastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException e) {
            // Falling back to the epoch keeps the comparator from throwing mid-sort and puts such
            // files last in the newest-first order.
            return java.nio.file.attribute.FileTime.fromMillis(0);
        }
    }

    public synchronized void saveProfile(ParticipantProfile profile) {
        Path path = config.getProfilesDir().resolve(profile.getId() + ".json");
        write(path, profile);
    }

    public synchronized void deleteProfile(String profileId) {
        Path path = config.getProfilesDir().resolve(profileId + ".json");
        try {
            // Deleting a profile whose file does not exist is not an error.
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            throw new RuntimeException("Failed to delete profile " + profileId, exception);
        }
    }

    public synchronized List<ParticipantProfile> loadAllProfiles() {
        List<ParticipantProfile> profiles = new ArrayList<>();
        for (Path path : listJsonFiles(config.getProfilesDir())) {
            try {
                // A profile file that fails to parse is skipped silently, so one bad file does not
                // hide the rest; order follows file names.
                profiles.add(mapper.readValue(path.toFile(), ParticipantProfile.class));
            } catch (IOException ignored) {
            }
        }
        return profiles;
    }
 
    public synchronized String loadProfileSoul(String name) {
        // Soul documents are keyed by name, not profile id, and their ".md" suffix keeps them out
        // of listJsonFiles.
        Path path = config.getProfilesDir().resolve(name + "_soul.md");
        // On first access a placeholder is written so later reads find a file; if that fails, the
        // read below returns an empty string.
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(config.getProfilesDir());
                Files.writeString(path, "# Soul: " + name + "\n\n(Auto-initialized empty soul document)");
            } catch (IOException ignored) {}
        }
        try {
            return Files.readString(path);
        } catch (IOException exception) {
            return "";
        }
    }

    public synchronized void saveProfileSoul(String name, String content) {
        Path path = config.getProfilesDir().resolve(name + "_soul.md");
        try {
            // Null content is stored as an empty file rather than failing.
            Files.writeString(path, content != null ? content : "");
        } catch (IOException exception) {
            throw new RuntimeException("Failed to save soul doc for " + name, exception);
        }
    }

    public synchronized void saveImportedProfiles(List<ParticipantProfile> profiles) {
        // Profiles are written one at a time, so a failure throws partway and leaves the earlier
        // ones saved.
        for (ParticipantProfile profile : profiles) {
            saveProfile(profile);
        }
    }

    public synchronized String compactJson(Object object) {
        try {
            // Uses the shared mapper, so the string carries the same indentation as the files
            // written by write.
            return mapper.writeValueAsString(object);
        } catch (IOException exception) {
            throw new RuntimeException("Failed to serialize JSON", exception);
        }
    }

    public synchronized <T> T fromJson(String json, TypeReference<T> ref) {
        try {
            // The TypeReference keeps generic element types, such as those of a List, that a plain
            // Class argument would lose.
            return mapper.readValue(json, ref);
        } catch (IOException exception) {
            throw new RuntimeException("Failed to deserialize JSON", exception);
        }
    }

    private List<Path> listJsonFiles(Path directory) {
        try {
            if (!Files.exists(directory)) {
                return List.of();
            }
            List<Path> files = new ArrayList<>();
            try (java.util.stream.Stream<Path> entries = Files.list(directory)) {
                // Unlike listSessions, entries are ordered by path name, not by modification time.
                entries.filter(p -> p.getFileName().toString().endsWith(".json"))
                        .sorted()
                        .forEach(files::add);
            }
            return files;
        } catch (IOException exception) {
            throw new RuntimeException("Failed to list files in " + directory, exception);
        }
    }

    // --- File Attachment Support (PDF, DOCX, TXT) ---

    public synchronized List<ConversationState.KnowledgeAttachment> listAttachments(String scope, String id) {
        Path dir = getAttachmentDir(scope, id);
        if (!Files.exists(dir)) return new ArrayList<>();
        List<ConversationState.KnowledgeAttachment> result = new ArrayList<>();
        try (java.util.stream.Stream<Path> entries = Files.list(dir)) {
            // Every entry except explanation sidecars is reported, typed by lower-cased extension:
            // "report.PDF" becomes pdf, "notes.docx" docx, and anything else, such as ".txt",
            // text.
            entries.filter(p -> !p.getFileName().toString().endsWith(".metadata.json"))
                    .forEach(p -> {
                        ConversationState.KnowledgeAttachment a = new ConversationState.KnowledgeAttachment();
                        a.setFileName(p.getFileName().toString());
                        a.setFilePath(p.toAbsolutePath().toString());
                        a.setExplanation(loadExplanation(p));
                        String name = a.getFileName().toLowerCase();
                        if (name.endsWith(".pdf")) a.setType("pdf");
                        else if (name.endsWith(".docx")) a.setType("docx");
                        else a.setType("text");
                        result.add(a);
                    });
        } catch (IOException ignored) {}
        return result;
    }

    public synchronized void saveAttachment(String scope, String id, Path source, String explanation) {
        Path dir = getAttachmentDir(scope, id);
        try {
            Files.createDirectories(dir);
            // The copy keeps the source file name, so a same-named file replaces the earlier copy;
            // a blank new explanation leaves the older sidecar in place.
            Path target = dir.resolve(source.getFileName());
            Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            saveExplanation(target, explanation);
        } catch (IOException exception) {
            throw new RuntimeException("Failed to save attachment", exception);
        }
    }

    public synchronized void deleteAttachment(String scope, String id, String fileName) {
        Path dir = getAttachmentDir(scope, id);
        try {
            Files.deleteIfExists(dir.resolve(fileName));
            // The sidecar is removed too, so a later file of the same name does not inherit the
            // old explanation.
            Files.deleteIfExists(dir.resolve(fileName + ".metadata.json"));
        } catch (IOException exception) {
            throw new RuntimeException("Failed to delete attachment", exception);
        }
    }

    private Path getAttachmentDir(String scope, String id) {
        // Global attachments sit directly in the docs directory and ignore id; any scope other
        // than the three listed throws.
        if ("global".equals(scope)) return config.getDocsDir();
        if ("participant".equals(scope)) return config.getProfilesDir().resolve(id + "_attachments");
        if ("session".equals(scope)) return config.getSessionsDir().resolve(id + "_attachments");
        throw new IllegalArgumentException("Unknown scope: " + scope);
    }

    private void saveExplanation(Path file, String explanation) {
        // Blank explanations write nothing, so loadExplanation later returns an empty string for
        // that file.
        if (explanation == null || explanation.isBlank()) return;
        // The sidecar name is the full file name plus ".metadata.json", e.g. "plan.pdf" gets
        // "plan.pdf.metadata.json", which listAttachments filters out.
        Path meta = file.getParent().resolve(file.getFileName().toString() + ".metadata.json");
        try {
            Files.writeString(meta, explanation);
        } catch (IOException ignored) {}
    }

    private String loadExplanation(Path file) {
        Path meta = file.getParent().resolve(file.getFileName().toString() + ".metadata.json");
        if (!Files.exists(meta)) return "";
        try {
            return Files.readString(meta);
        } catch (IOException e) {
            return "";
        }
    }

    public synchronized List<String> getRecentSessionSummaries(List<String> participantNames, int limit) {
        List<String> summaries = new ArrayList<>();
        // Sessions arrive newest first, so the limit keeps the most recent matches; each file is
        // fully loaded until the limit is reached.
        List<Path> sessionFiles = listSessions(); 
        
        for (Path path : sessionFiles) {
            // A limit of zero or less breaks out before any session is loaded.
            if (summaries.size() >= limit) break;
            // Any failure loading or reading one session skips it without affecting the others.
            try {
                ConversationState s = loadSession(path);
                boolean match = false;
                for (ConversationState.Participant p : s.getParticipants()) {
                    // A session matches when any participant's display name exactly equals one of
                    // the given names.
                    if (participantNames.contains(p.getDisplayName())) {
                        match = true;
                        break;
                    }
                }
                // Matching sessions without a non-blank strategic summary are skipped; the
                // performance review is appended only when non-blank.
                if (match && s.getStrategicSummary() != null && !s.getStrategicSummary().isBlank()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Session [").append(s.getSessionName()).append("]:\n");
                    sb.append("STRATEGIC SUMMARY: ").append(s.getStrategicSummary());
                    if (s.getPostSessionReview() != null && !s.getPostSessionReview().isBlank()) {
                        sb.append("\nPERFORMANCE REVIEW: ").append(s.getPostSessionReview());
                    }
                    summaries.add(sb.toString());
                }
            } catch (Exception ignored) {}
        }
        return summaries;
    }

    public synchronized List<String> getGlobalRecentSummaries(int limit) {
        List<String> summaries = new ArrayList<>();
        List<Path> sessionFiles = listSessions(); 
        for (Path path : sessionFiles) {
            if (summaries.size() >= limit) break;
            try {
                ConversationState s = loadSession(path);
                if (s.getStrategicSummary() != null && !s.getStrategicSummary().isBlank()) {
                    StringBuilder sb = new StringBuilder();
                    // Unlike the participant-filtered variant, a missing session name falls back
                    // to the session id.
                    String name = s.getSessionName() != null ? s.getSessionName() : s.getSessionId();
                    sb.append("Session [").append(name).append("]:\n");
                    sb.append("STRATEGIC SUMMARY: ").append(s.getStrategicSummary());
                    if (s.getPostSessionReview() != null && !s.getPostSessionReview().isBlank()) {
                        sb.append("\nPERFORMANCE REVIEW: ").append(s.getPostSessionReview());
                    }
                    summaries.add(sb.toString());
                }
            } catch (Exception ignored) {}
        }
        return summaries;
    }

    public synchronized List<ConversationState.KnowledgeAttachment> getAllHistoricalAttachments() {
        List<ConversationState.KnowledgeAttachment> all = new ArrayList<>();
        // 1. Global attachments
        java.util.Set<String> seenPaths = new java.util.HashSet<>();
        // Absolute file paths act as the dedup key, so an attachment reached through several
        // scopes is listed once, in the order global, session, participant.
        for (ConversationState.KnowledgeAttachment a : listAttachments("global", "global")) {
            if (seenPaths.add(a.getFilePath())) all.add(a);
        }
        
        // 2. Session attachments
        for (Path sessionPath : listSessions()) {
            try {
                ConversationState s = loadSession(sessionPath);
                // Session attachment folders are found through the id stored inside each session
                // file, not through its file name.
                for (ConversationState.KnowledgeAttachment a : listAttachments("session", s.getSessionId())) {
                    if (seenPaths.add(a.getFilePath())) all.add(a);
                }
            } catch (Exception ignored) {}
        }

        // 3. Participant attachments
        for (ParticipantProfile p : loadAllProfiles()) {
            // Participant folders are looked up by profile name here, while profile JSON files are
            // keyed by id.
            for (ConversationState.KnowledgeAttachment a : listAttachments("participant", p.getName())) {
                if (seenPaths.add(a.getFilePath())) all.add(a);
            }
        }
        return all;
    }

    private void write(Path path, Object value) {
        try {
            // Overwrites the target in full; the parent directory must already exist, which
            // saveSession creates beforehand.
            mapper.writeValue(path.toFile(), value);
        } catch (IOException exception) {
            throw new RuntimeException("Failed to write " + path, exception);
        }
    }
}
