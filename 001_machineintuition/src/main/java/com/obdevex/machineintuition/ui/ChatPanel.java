/*
 * Shows a conversation as HTML in a read-only pane and collects new messages from a one-line input
 * field. Every change to the list of messages, to the streaming state or to the thinking animation
 * rebuilds the whole HTML document through renderHistory, and message text is turned from Markdown
 * into HTML with flexmark. A reply in progress is kept apart from the stored messages:
 * startStreamingResponse shows an animated "Thinking" bubble, and the first chunk or full text
 * replaces it with the streamed content. Edit and delete links carry a message's list index, which
 * the hyperlink listener passes to the onAction callback.
 */
package com.obdevex.machineintuition.ui;

import com.obdevex.machineintuition.model.ConversationState;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * Enhanced chat panel with HTML message rendering, timestamps, and streaming response support.
 */
public class ChatPanel extends JPanel {
    /**
     * Its document is replaced as a whole on each render, so nothing should be inserted into it
     * directly.
     */
    private final JTextPane historyPane;
    private final JTextField inputField;
    private final JButton sendButton;
    private Consumer<String> onMessageSent;
    private JScrollPane scrollPane;
    /**
     * Positions in this list are the indexes written into the edit and delete links, so they must
     * match the caller's own list when onAction fires.
     */
    private List<ConversationState.ChatMessage> history = new ArrayList<>();
    /**
     * Shown as a trailing assistant bubble while it is non-empty; this class never moves it into
     * history, and only setChatHistory or the streaming methods reset it.
     */
    private String currentStreamingContent = "";
    /**
     * Receives "edit" or "delete" together with the history index taken from the clicked link.
     */
    private BiConsumer<String, Integer> onAction;
    private boolean isThinking = false;
    /**
     * Cycles 0 to 3 and sets how many dots follow "Thinking".
     */
    private int thinkingDotCount = 0;
    private final Timer thinkingTimer;

    private final Parser markdownParser;
    private final HtmlRenderer htmlRenderer;

    public ChatPanel() {
        MutableDataSet options = new MutableDataSet();
        // Maps single newlines inside a paragraph to line breaks, so they are not folded into a
        // space.
        options.set(HtmlRenderer.SOFT_BREAK, "<br>");
        this.markdownParser = Parser.builder(options).build();
        this.htmlRenderer = HtmlRenderer.builder(options).build();

        setLayout(new BorderLayout());
        setBackground(new Color(30, 34, 42));

        historyPane = new JTextPane();
        historyPane.setEditable(false);
        historyPane.setContentType("text/html");
        historyPane.setBackground(new Color(24, 28, 35));

        // The rules below go into this kit's own style sheet, which takes effect once the kit is
        // installed on the pane a few lines further down.
        HTMLEditorKit kit = new HTMLEditorKit();
        StyleSheet styleSheet = kit.getStyleSheet();

        styleSheet.addRule("td.user-container { text-align: right; padding-left: 50px; }");
        styleSheet.addRule("td.assistant-container { text-align: left; padding-right: 50px; }");
        styleSheet.addRule("div.bubble { padding: 8px 12px; border-radius: 12px; margin: 4px 0; display: inline-block; }");
        styleSheet.addRule("div.user { background-color: #4650ff; color: white; }");
        styleSheet.addRule("div.assistant { background-color: #333945; color: #dcdcdc; }");
        styleSheet.addRule("div.time { font-size: 9px; color: #888; margin-bottom: 2px; }");

        styleSheet.addRule("code { font-family: 'Consolas', 'Monospace', monospace; background-color: #2c313a; color: #e06c75; padding: 1px 3px; }");
        styleSheet.addRule("pre { background-color: #2c313a; padding: 8px; margin: 5px 0; }");

        styleSheet.addRule("ul, ol { margin-left: 25px; margin-top: 5px; margin-bottom: 5px; }");
        styleSheet.addRule("ol { text-align: left; padding-left: 20px; }");
        styleSheet.addRule("ul { text-align: left; padding-left: 20px; }");
        styleSheet.addRule("li { text-align: left; }");

        historyPane.setEditorKit(kit);

        historyPane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String cmd = e.getDescription();
                if (onAction != null) {
                    if (cmd.startsWith("delete://")) {
                        onAction.accept("delete", Integer.parseInt(cmd.substring(9)));
                    } else if (cmd.startsWith("edit://")) {
                        onAction.accept("edit", Integer.parseInt(cmd.substring(7)));
                    }
                }
            }
        });

        this.scrollPane = new JScrollPane(historyPane);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);

        JPanel inputPanel = new JPanel(new BorderLayout(5, 0));
        inputPanel.setBackground(new Color(40, 44, 52));
        inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        inputField = new JTextField();
        inputField.setBackground(new Color(30, 34, 42));
        inputField.setForeground(Color.WHITE);
        inputField.setCaretColor(Color.WHITE);
        inputField.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        inputField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(60, 60, 70)),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));

        sendButton = new JButton();
        sendButton.setIcon(FontIcon.of(Feather.SEND, 18, Color.WHITE));
        sendButton.setFocusPainted(false);
        sendButton.setBackground(new Color(70, 80, 255));
        sendButton.addActionListener(e -> sendMessage());

        // Enter sends through the same path as the send button.
        inputField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    sendMessage();
                }
            }
        });

        inputPanel.add(inputField, BorderLayout.CENTER);
        inputPanel.add(sendButton, BorderLayout.EAST);
        add(inputPanel, BorderLayout.SOUTH);

        // Swing Timer ticks run on the event thread every 500 ms: the count goes 0, 1, 2, 3, 0,
        // and each tick re-renders the full document.
        thinkingTimer = new Timer(500, e -> {
            thinkingDotCount = (thinkingDotCount + 1) % 4;
            renderHistory();
        });

        // Gives the pane an empty table before any history is set.
        renderHistory();
    }

    public void setOnMessageSent(Consumer<String> callback) {
        this.onMessageSent = callback;
    }

    public void setOnAction(BiConsumer<String, Integer> callback) {
        this.onAction = callback;
    }

    /**
     * Only fills and focuses the field; nothing is sent until the user confirms.
     */
    public void prefillInput(String text) {
        inputField.setText(text);
        inputField.requestFocusInWindow();
    }

    /**
     * Input that is blank after trimming, or that arrives with no callback set, stays in the
     * field; the panel does not add the message to history itself.
     */
    private void sendMessage() {
        String msg = inputField.getText().trim();
        if (!msg.isEmpty() && onMessageSent != null) {
            onMessageSent.accept(msg);
            inputField.setText("");
        }
    }

    public void setChatHistory(List<ConversationState.ChatMessage> history) {
        // Copies the list, so later changes to the caller's list do not reach this panel, and
        // appendMessage does not change the caller's list.
        this.history = new ArrayList<>(history);
        this.currentStreamingContent = "";
        renderHistory();
    }

    /**
     * Rebuilds a one-column table with one row per message, then the optional placeholder row, and
     * keeps the view pinned to the bottom if it was already there.
     */
    private void renderHistory() {
        StringBuilder html = new StringBuilder();
        html.append("<html><body style='font-family: sans-serif; background-color: #181c23; color: #dcdcdc; padding: 10px;'>");
        html.append("<table width='100%'>");

        for (int i = 0; i < history.size(); i++) {
            ConversationState.ChatMessage msg = history.get(i);
            // Timestamps are shown as hours and minutes in the system default zone.
            String time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(msg.getTimestamp());
            appendMessageHtml(html, i, msg.getRole(), msg.getContent(), time);
        }

        // Thinking dots appear only while nothing has streamed yet; once any content has arrived
        // it wins and is labelled "Streaming...". Index -1 suppresses the links.
        if (isThinking && currentStreamingContent.isEmpty()) {
            String dots = ".".repeat(thinkingDotCount);
            appendMessageHtml(html, -1, "assistant", "Thinking" + dots, "now");
        } else if (!currentStreamingContent.isEmpty()) {
            appendMessageHtml(html, -1, "assistant", currentStreamingContent, "Streaming...");
        }

        html.append("</table>");
        html.append("</body></html>");

        JScrollBar vsb = scrollPane.getVerticalScrollBar();
        // Measured before setText, because replacing the document resets the scroll. A 30-pixel
        // tolerance counts "nearly at bottom": value 470 plus visible 500 equals 970, which meets
        // maximum 1000 minus 30.
        boolean atBottom = vsb.getValue() + vsb.getVisibleAmount() >= vsb.getMaximum() - 30;

        historyPane.setText(html.toString());

        if (atBottom) {
            // Deferred so the caret moves after the new document is in place; a caret at the end
            // scrolls the pane to the last message.
            SwingUtilities.invokeLater(() -> historyPane.setCaretPosition(historyPane.getDocument().getLength()));
        }
    }

    /**
     * Only role "user" gets the right-aligned user styling, and any other role is drawn as
     * assistant. The Edit link appears only on user messages, Delete on every stored message, and
     * neither on index -1.
     */
    private void appendMessageHtml(StringBuilder html, int index, String role, String content, String time) {
        boolean isUser = "user".equals(role);
        html.append("<tr><td class='").append(isUser ? "user-container" : "assistant-container").append("'>");
        html.append("<div class='time'>");
        html.append(time);
        if (index != -1) {
            if (isUser) {
                html.append(" &nbsp; <a href='edit://").append(index).append("' style='color: #4682B4; text-decoration: none;'>[Edit]</a>");
            }
            html.append(" &nbsp; <a href='delete://").append(index).append("' style='color: #CD5C5C; text-decoration: none;'>[Delete]</a>");
        }
        html.append("</div>");
        html.append("<div class='bubble ").append(isUser ? "user" : "assistant").append("'>");

        // Render Markdown instead of escaping HTML
        html.append(renderMarkdown(content));

        html.append("</div></td></tr>");
    }

    private String renderMarkdown(String text) {
        // A null content renders as an empty bubble.
        if (text == null) return "";
        Node document = markdownParser.parse(text);
        return htmlRenderer.render(document);
    }

    private String escapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br>");
    }

    /**
     * Changes only this panel's copy of the history.
     */
    public void appendMessage(String role, String content, Instant timestamp) {
        history.add(new ConversationState.ChatMessage(role, content, timestamp));
        renderHistory();
    }

    /**
     * Clears any earlier partial reply and restarts the dot animation from zero.
     */
    public void startStreamingResponse() {
        isThinking = true;
        thinkingDotCount = 0;
        thinkingTimer.start();
        currentStreamingContent = "";
        renderHistory();
    }

    /**
     * Appends one chunk to the accumulated text; the first chunk stops the thinking timer.
     */
    public void updateStreamingResponse(String chunk) {
        if (isThinking) {
            isThinking = false;
            thinkingTimer.stop();
        }
        currentStreamingContent += chunk;
        renderHistory();
    }

    /**
     * Replaces the accumulated text with the caller's full text instead of appending, for callers
     * that resend the whole reply each time.
     */
    public void updateStreamingMessage(String fullContent) {
        if (isThinking) {
            isThinking = false;
            thinkingTimer.stop();
        }
        this.currentStreamingContent = fullContent;
        renderHistory();
    }
}
