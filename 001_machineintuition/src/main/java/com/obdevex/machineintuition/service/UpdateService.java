package com.obdevex.machineintuition.service;

import com.obdevex.machineintuition.ObdevexApplication;
import com.obdevex.machineintuition.config.AppConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads new releases of the Obdevex desktop client and installs
 * them on Windows. Other platforms are not supported for automatic install.
 */
public class UpdateService {
    private static final Logger LOG = Logger.getLogger(UpdateService.class.getName());

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);

    private final AppConfig config;

    public UpdateService(AppConfig config) {
        this.config = config;
    }

    /**
     * Stream the release zip from {@code downloadUrl} onto {@code destination}.
     */
    public void downloadUpdate(String downloadUrl, Path destination) throws IOException, InterruptedException {
        LOG.info("Downloading update from " + downloadUrl + " to " + destination.toAbsolutePath());
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .connectTimeout(CONNECT_TIMEOUT)
                .build();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(downloadUrl))
                .timeout(REQUEST_TIMEOUT)
                .header("X-Obdevex-Key", config.getObdevexApiKey())
                .GET()
                .build();

        // The body is written to destination before the status is checked, so a non-200 reply
        // still leaves that file behind.
        HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(destination));
        if (response.statusCode() != 200) {
            throw new IOException("Failed to download update: HTTP " + response.statusCode() + " from " + downloadUrl);
        }
        LOG.info("Update downloaded successfully (" + Files.size(destination) + " bytes).");
    }

    /**
     * Unzip {@code zipFile} into {@code destDir}, creating directories as needed.
     */
    public void unzip(Path zipFile, Path destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // normalize folds "..", and startsWith compares whole path elements. An entry
                // "../x" lands beside destDir and is refused.
                Path newPath = destDir.resolve(entry.getName()).normalize();
                // Guard against zip-slip
                if (!newPath.startsWith(destDir)) {
                    throw new IOException("Refusing to extract entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    // Parents are created because a zip may omit directory entries.
                    Files.createDirectories(newPath.getParent());
                    // Copy reads only the current entry; a repeated name overwrites the earlier
                    // file.
                    Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
    }

    public String getPlatformName() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "macos";
        return "linux";
    }

    /**
     * Automatic update install is only supported on Windows.
     */
    public boolean isAutoUpdateSupported() {
        return "windows".equals(getPlatformName());
    }

    /**
     * Resolve the install directory of the running app, where
     * {@code Obdevex.exe} lives, from the JVM's code source.
     * The launcher is looked for two levels above the JAR first, then
     * in the JAR's own directory.
     */
    public Path resolveInstallDir() throws IOException {
        try {
            URI codeUri = ObdevexApplication.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI();
            Path codeSource = Paths.get(codeUri);
            // Sanity-check by looking for the launcher; abort with a clear message if not found.
            String launcher = "Obdevex.exe";
            // Only a JAR location is accepted; a classes directory means the app is running from
            // source.
            if (!codeSource.toString().endsWith(".jar")) {
                throw new IOException("Auto-update is not available when running from source (code location: "
                        + codeSource + ")");
            }
            // codeSource = …/Obdevex/app/foo.jar  →  walk to …/Obdevex
            Path grandparent = codeSource.getParent() == null ? null : codeSource.getParent().getParent();
            if (grandparent != null && Files.exists(grandparent.resolve(launcher))) {
                return grandparent;
            }
            // Otherwise try the JAR's own directory.
            Path parent = codeSource.getParent();
            if (parent != null && Files.exists(parent.resolve(launcher))) {
                return parent;
            }
            throw new IOException("Could not locate " + launcher + " relative to JAR at " + codeSource
                    + " (checked " + grandparent + " and " + parent + ")");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to resolve install directory: " + e.getMessage(), e);
        }
    }

    /**
     * Apply {@code updateZip} on top of the running install and restart.
     *
     * <p>Extraction is performed into a temp folder so the live install
     * is never partially overwritten. A helper script (Windows batch)
     * waits for this JVM to exit, replaces files in the install
     * directory, and starts the new launcher.
     */
    public void restartAndApplyUpdate(Path updateZip) throws IOException {
        if (!isAutoUpdateSupported()) {
            // This is unchecked, not an IOException, so a catch of IOException does not catch it.
            throw new UnsupportedOperationException(
                    "Automatic update install is currently only supported on Windows. "
                            + "Please use the 'Download Manually' option from the update prompt to upgrade.");
        }

        Path installDir = resolveInstallDir();
        LOG.info("Resolved install directory: " + installDir);

        // Stage the new payload in a temp directory outside the install.
        Path tempStage = Files.createTempDirectory("obdevex_stage");
        unzip(updateZip, tempStage);

        // The release zip is expected to contain "Obdevex/" at the root,
        // but be lenient — fall back to the first subfolder if not present.
        Path newAppDir = tempStage.resolve("Obdevex");
        if (!Files.exists(newAppDir)) {
            try (java.util.stream.Stream<Path> entries = Files.list(tempStage)) {
                // Files.list order is unspecified, so with several folders the one chosen is not
                // fixed.
                newAppDir = entries.filter(Files::isDirectory)
                        .findFirst()
                        .orElseThrow(() -> new IOException("Update ZIP did not contain an Obdevex/ folder at root. Staged at: " + tempStage));
            }
        }
        // Checked before any script runs, because /MIR would make the install match whatever was
        // staged.
        if (!Files.exists(newAppDir.resolve("Obdevex.exe"))) {
            throw new IOException("Staged update is missing Obdevex.exe at " + newAppDir + " — refusing to apply.");
        }

        createAndRunWindowsScript(installDir, newAppDir);
        // The script waits a fixed 3 seconds, not for this process, so exit must follow straight
        // after launching it.
        System.exit(0);
    }

    private void createAndRunWindowsScript(Path installDir, Path newAppDir) throws IOException {
        Path batchFile = Files.createTempFile("obdevex_apply_", ".bat");
        String exePath = installDir.resolve("Obdevex.exe").toAbsolutePath().toString();

        StringBuilder script = new StringBuilder();
        script.append("@echo off\r\n");
        script.append("echo Waiting for Obdevex to exit...\r\n");
        script.append("timeout /t 3 /nobreak > nul\r\n");
        script.append("echo Replacing application files...\r\n");
        // Mirror-copy staged files over the live install. /MIR mirrors
        // staging exactly, deleting any file in the install that is absent
        // from staging.
        script.append("robocopy \"")
                .append(newAppDir.toAbsolutePath())
                .append("\" \"").append(installDir.toAbsolutePath()).append("\" /MIR /R:2 /W:2\r\n");
        script.append("echo Restarting...\r\n");
        // Run from the install dir so the exe sees its real CWD.
        script.append("start \"\" /D \"").append(installDir.toAbsolutePath()).append("\" \"")
              .append(exePath).append("\"\r\n");
        // Delete the helper batch once it finishes.
        script.append("(goto) 2>nul & del \"%~f0\"\r\n");

        Files.writeString(batchFile, script.toString());
        LOG.info("Wrote update script: " + batchFile + " (will replace " + installDir + ")");

        // start runs the batch in its own minimized console, so it keeps going after this JVM
        // exits.
        new ProcessBuilder("cmd", "/c", "start", "/min", "", batchFile.toString())
                .redirectErrorStream(true)
                .start();
    }
}
