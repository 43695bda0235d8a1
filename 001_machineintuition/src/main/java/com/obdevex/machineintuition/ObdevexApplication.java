/*
 * Starts the desktop app. It installs global error handlers first, then, on the Swing event
 * thread, shows a splash and loads the configuration, file logging, storage, the main window and
 * the controller in that order, updating the splash text at each step. The controller needs the
 * config, storage and frame, and the frame is bound to it before it becomes visible. Any failure
 * during startup closes the splash, reports the error and exits with status 1. After a successful
 * start, a shutdown hook stops the controller when the JVM exits.
 */
package com.obdevex.machineintuition;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.obdevex.machineintuition.config.AppConfig;
import com.obdevex.machineintuition.controller.AppController;
import com.obdevex.machineintuition.persistence.StorageService;
import com.obdevex.machineintuition.ui.MainFrame;
import com.obdevex.machineintuition.ui.SplashScreen;
import com.obdevex.machineintuition.util.ErrorReporter;

import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ObdevexApplication {

    public static void main(String[] args) {
        ErrorReporter.installGlobalHandlers();

        SwingUtilities.invokeLater(() -> {
            SplashScreen splash = null;
            try {
                // A look-and-feel failure is ignored, so the app keeps the default Swing look
                // instead of aborting.
                try {
                    UIManager.setLookAndFeel(new FlatDarculaLaf());
                } catch (Exception ignored) {
                }

                splash = new SplashScreen();
                splash.setVisible(true);

                splash.setStatus("Loading configuration…");
                AppConfig config = AppConfig.load();

                // Register the API key as a secret with the error reporter
                ErrorReporter.addSecret(config.getObdevexApiKey());

                // Logging comes after the config load because the log folder lives under the
                // config's base directory.
                configureLogging(config);

                splash.setStatus("Preparing storage…");
                StorageService storageService = new StorageService(config);

                splash.setStatus("Building interface…");
                MainFrame frame = new MainFrame();

                splash.setStatus("Connecting to proxy…");
                AppController controller = new AppController(config, storageService, frame);
                frame.bindController(controller);

                splash.setStatus("Ready");
                frame.setVisible(true);

                splash.dispose();
                // Cleared so the catch block does not dispose the splash again if registering the
                // hook throws.
                splash = null;

                // The hook runs when the JVM exits and calls controller.shutdown from its own
                // thread, not the event thread.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    System.out.println("Shutdown hook triggered. Cleaning up...");
                    controller.shutdown();
                }));
            } catch (Throwable t) {
                if (splash != null) splash.dispose();
                ErrorReporter.report(null,
                        "Obdevex failed to start",
                        "An error occurred during application initialization. The application will now exit.",
                        t);
                System.exit(1);
            }
        });
    }

    /**
     * Appends to logs/machine-intuition.log under the base directory, creating the folder first.
     * The handler sits on the root logger at INFO, so every named logger's INFO and higher records
     * reach the file, while FINE records such as the capture thread's per-chunk logs are dropped.
     * An IOException is only printed, and startup continues without the file.
     */
    private static void configureLogging(AppConfig config) {
        try {
            Files.createDirectories(config.getBaseDir().resolve("logs"));
            String file = config.getBaseDir().resolve("logs").resolve("machine-intuition.log").toString();
            Handler fileHandler = new FileHandler(file, true);
            fileHandler.setFormatter(new SimpleFormatter());

            Logger root = Logger.getLogger("");
            root.setLevel(Level.INFO);
            root.addHandler(fileHandler);
        } catch (IOException e) {
            System.err.println("Failed to initialize file logging: " + e.getMessage());
        }
    }
}
