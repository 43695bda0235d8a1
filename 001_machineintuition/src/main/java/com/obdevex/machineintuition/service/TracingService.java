/*
 * Records each run as a JSON file named by a random UUID under the base directory's traces folder.
 * startRun writes the first record with name, type, start time and inputs, then returns the id.
 * endRun takes that id, reloads the file, adds end time, outputs, error and status, and writes it
 * back. Both share the path layout through saveTrace and loadTrace.
 */
package com.obdevex.machineintuition.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdevex.machineintuition.config.AppConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public class TracingService {
    private static final Logger LOG = Logger.getLogger(TracingService.class.getName());
    private final AppConfig config;
    private final ObjectMapper mapper;

    public TracingService(AppConfig config) {
        this.config = config;
        this.mapper = new ObjectMapper().findAndRegisterModules();
        try {
            // Created up front because saveTrace does not create folders; if this fails, each
            // later save only logs a warning.
            Files.createDirectories(config.getBaseDir().resolve("traces"));
        } catch (IOException e) {
            // ignore
        }
    }

    public void reinit() {
        // no-op
    }

    public String startRun(String name, String runType, Map<String, Object> inputs) {
        String runId = UUID.randomUUID().toString();
        Map<String, Object> trace = new HashMap<>();
        trace.put("id", runId);
        trace.put("name", name);
        trace.put("runType", runType);
        trace.put("startTime", OffsetDateTime.now().toString());
        trace.put("inputs", inputs);
        saveTrace(runId, trace);
        return runId;
    }

    public void endRun(String runId, Map<String, Object> outputs, String error) {
        if (runId == null) return;
        // A null id, a missing file or an unreadable file all end the call quietly with no update.
        Map<String, Object> trace = loadTrace(runId);
        if (trace == null) return;
        trace.put("endTime", OffsetDateTime.now().toString());
        trace.put("outputs", outputs);
        trace.put("error", error);
        // Status depends only on whether error is null, so error "timeout" gives "error" even when
        // outputs are present.
        trace.put("status", error == null ? "success" : "error");
        saveTrace(runId, trace);
    }

    private void saveTrace(String id, Map<String, Object> data) {
        Path path = config.getBaseDir().resolve("traces").resolve(id + ".json");
        try {
            // Replaces the whole file, which is how endRun's fuller map supersedes the start
            // record.
            Files.writeString(path, mapper.writeValueAsString(data));
        } catch (IOException e) {
            LOG.warning("Failed to save trace: " + e.getMessage());
        }
    }

    private Map<String, Object> loadTrace(String id) {
        Path path = config.getBaseDir().resolve("traces").resolve(id + ".json");
        if (!Files.exists(path)) return null;
        try {
            return mapper.readValue(path.toFile(), new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            return null;
        }
    }
}
