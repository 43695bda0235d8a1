package com.obdevex.machineintuition.util;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Last-resort, user-visible error reporting. Installs global handlers that
 * turn otherwise-invisible failures (uncaught EDT exceptions, background
 * thread crashes) into a logged line plus a dialog showing the full stack
 * trace with a copy-to-clipboard option, so anything that breaks is always
 * visible.
 */
public final class ErrorReporter {

    private static final Logger LOG = Logger.getLogger(ErrorReporter.class.getName());
    private static final AtomicBoolean HANDLERS_INSTALLED = new AtomicBoolean(false);
    // Guards against an error that itself happens while showing the dialog (e.g.
    // a second EDT exception during rendering) recursively stacking new dialogs.
    private static final ThreadLocal<Boolean> REPORTING = ThreadLocal.withInitial(() -> false);

    /**
     * Every secret (API key, token) registered so far. Any error detail
     * — exception messages, transport failures, response bodies — is scrubbed
     * against this set before it is shown to the user or logged.
     */
    private static final Set<String> SECRETS = new LinkedHashSet<>();

    private ErrorReporter() {
    }

    /**
     * Idempotent. Safe to call multiple times; only the first call installs.
     */
    public static void installGlobalHandlers() {
        // compareAndSet lets only one caller win even when several threads call this concurrently.
        if (!HANDLERS_INSTALLED.compareAndSet(false, true)) {
            return;
        }

        // This only applies to threads that have no handler of their own and whose thread group
        // does not handle the exception.
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
            report(null, "Unexpected error on " + thread.getName(), null, t);
        });

        // Every AWT event now passes through this queue, so a Throwable thrown by any listener or
        // paint is caught here and reported instead of escaping dispatch.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
            @Override
            protected void dispatchEvent(AWTEvent newEvent) {
                try {
                    super.dispatchEvent(newEvent);
                } catch (final Throwable t) {
                    report(null, "Unexpected UI error", null, t);
                }
            }
        });
    }

    /**
     * Register a secret so it is scrubbed from all future error reports.
     * Safe no-op for null/blank/short.
     */
    public static synchronized void addSecret(final String secret) {
        // Values shorter than 6 characters are never registered, so they are never redacted.
        if (secret != null && !secret.isBlank() && secret.length() >= 6) {
            SECRETS.add(secret);
        }
    }

    /**
     * Replace every known secret in {@code s} with a redaction marker. Exact
     * substring match.
     */
    private static String redact(final String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        // This uses the same monitor as the synchronized addSecret, so a concurrent registration
        // cannot modify the set mid-iteration.
        synchronized (ErrorReporter.class) {
            if (SECRETS.isEmpty()) {
                return s;
            }
            String out = s;
            // Secrets are replaced in registration order. If one secret contains another, the one
            // added first wins and the other may no longer match.
            for (String secret : SECRETS) {
                out = out.replace(secret, "***REDACTED***");
            }
            return out;
        }
    }

    /**
     * Show a rich error dialog on the EDT. Logs the failure at SEVERE first,
     * then displays summary + full redacted stack trace with a Copy button.
     * Safe to call from any thread; off the EDT the dialog is queued rather
     * than shown synchronously.
     */
    public static void report(final Component parent,
                              final String summary,
                              final String context,
                              final Throwable cause) {
        // Redaction runs over the whole text, including exception messages and stack-trace lines,
        // before it is used for the log, the dialog or the clipboard.
        final String details = redact(buildDetails(summary, context, cause));
        // The redacted details already carry the stack trace, so the raw throwable is not logged.
        LOG.log(Level.SEVERE,
                redact(summary + (context == null ? "" : " | " + context.replace('\n', ' ')))
                        + "\n" + details);

        // Reporting is per thread. A nested error on the EDT while the modal dialog is pumping
        // events is dropped here, but it was already logged above.
        if (Boolean.TRUE.equals(REPORTING.get())) {
            LOG.log(Level.SEVERE, "Suppressed nested error report (already showing dialog)");
            return;
        }

        final Runnable show = () -> {
            REPORTING.set(true);
            try {
                final JTextArea area = new JTextArea(details);
                area.setEditable(false);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
                // Placing the caret at 0 keeps the view at the top of the trace instead of
                // scrolling to the end.
                area.setCaretPosition(0);

                final JScrollPane scroll = new JScrollPane(area);
                scroll.setPreferredSize(new Dimension(660, 320));

                final JLabel head = new JLabel("<html><b style='color:#cc4444'>" + escapeHtml(summary) + "</b></html>");
                head.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));

                final JPanel panel = new JPanel(new BorderLayout(8, 8));
                panel.add(head, BorderLayout.NORTH);
                panel.add(scroll, BorderLayout.CENTER);

                final Object[] options = {"Copy details", "OK"};
                final int choice = JOptionPane.showOptionDialog(parent, panel,
                        "Obdevex — Error",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                        null, options, options[1]);
                // Index 0 is "Copy details". Closing the window returns CLOSED_OPTION (-1) and is
                // handled like "OK".
                if (choice == 0) {
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new StringSelection(details), null);
                }
            } finally {
                REPORTING.set(false);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            // Off the EDT this returns immediately, so the dialog appears after the caller has
            // moved on.
            SwingUtilities.invokeLater(show);
        }
    }

    /**
     * For HTTP-layer failures where we have a status code and possibly a
     * response body in addition to (or instead of) an exception.
     */
    public static void reportProxyFailure(final Component parent,
                                          final String operation,
                                          final String requestUrl,
                                          final int statusCode,
                                          final String responseBody,
                                          final Throwable cause) {
        final StringBuilder ctx = new StringBuilder();
        ctx.append("Operation: ").append(operation).append('\n');
        if (requestUrl != null && !requestUrl.isBlank()) {
            ctx.append("URL: ").append(requestUrl).append('\n');
        }
        // A non-positive code means no HTTP response was received. If there is no cause either, no
        // status line is written at all.
        if (statusCode > 0) {
            ctx.append("HTTP status: ").append(statusCode).append('\n');
        } else if (cause != null) {
            ctx.append("Status: transport error (no HTTP response)\n");
        }
        if (responseBody != null && !responseBody.isBlank()) {
            ctx.append("\nResponse body:\n").append(responseBody).append('\n');
        }
        report(parent, operation + " failed", ctx.toString(), cause);
    }

    private static String buildDetails(final String summary, final String context, final Throwable cause) {
        final StringBuilder sb = new StringBuilder();
        if (summary != null) {
            sb.append(summary).append('\n');
        }
        if (context != null && !context.isBlank()) {
            sb.append('\n').append(context).append('\n');
        }
        if (cause != null) {
            sb.append("\nException: ").append(cause.getClass().getName());
            if (cause.getMessage() != null) {
                sb.append(": ").append(cause.getMessage());
            }
            sb.append('\n');
            final StringWriter sw = new StringWriter();
            cause.printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }

    public static String escapeHtml(final String s) {
        if (s == null) {
            return "";
        }
        // The ampersand must be replaced first, or the entities produced for angle brackets would
        // be escaped a second time, e.g. "<" becoming "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
