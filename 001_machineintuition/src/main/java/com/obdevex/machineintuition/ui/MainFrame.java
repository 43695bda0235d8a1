/*
 * Builds and drives the main window of a live conversation assistant. Its parts are a header with
 * the pulse indicator and meeting buttons, a participant list, an inference tree beside a sidebar
 * of summary, forecasted path and takeaways, a tabbed area for transcript, notes, chat and review,
 * an insights column, and a microphone footer. Menu items, buttons and panel callbacks forward
 * user actions to an AppController supplied later through bindController, so each handler first
 * checks that a controller is present. Other code pushes results back through the public setters,
 * most of which queue their Swing work with SwingUtilities.invokeLater so they can be called from
 * worker threads. The transcript groups consecutive turns by speaker through lastSpeakerName, and
 * several methods select tabs by fixed index, so the order of addTab calls must stay as built.
 */
package com.obdevex.machineintuition.ui;

import com.obdevex.machineintuition.BuildVersion;
import com.obdevex.machineintuition.controller.AppController;
import com.obdevex.machineintuition.model.PredictedBranch;
import com.obdevex.machineintuition.model.TranscriptTurn;
import com.obdevex.machineintuition.util.ErrorReporter;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * Top-level frame; all components are created in the constructor, and the controller is attached
 * afterwards.
 */
public class MainFrame extends JFrame {

    
    /**
     * Read-only styled transcript. appendTranscriptTurn appends to it, and SearchPanel highlights
     * matches in it by document offset.
     */
    private JTextPane transcriptPane;
    private JPanel insightsPanel;
    private JLabel statusLabel;
    private JLabel micStatusLabel;
    /**
     * Footer bar whose filled width follows the last value passed to setMicLevel.
     */
    private MicLevelPanel micLevelBar;
    private JLabel micDiagnosticLabel;
    private ConversationTreePanel treePanel;
    private JPanel participantListPanel;
    private JPanel primaryPathPanel;
    private JPanel takeawaysPanel;
    private JTextPane summaryText;
    /**
     * HTML pane that shows either a placeholder or the rendered markdown review. It is reset to
     * the placeholder by clearTranscript.
     */
    private JTextPane postSessionReviewPane;

    /**
     * Tabs are added in a fixed order: 0 Live Transcript, 1 Human Notes, 2 AI Chat, 3 Performance
     * Review. bindController, setPostSessionReview and clearTranscript select them by these
     * indices.
     */
    private JTabbedPane centerTabs;
    /**
     * Status dot whose colour is its background. Both setPulseMode and setInferenceActive write to
     * it, so whichever runs last decides the colour.
     */
    private JPanel pulseLight;
    private JButton pulseButton;
    private JButton meetingButton;
    /**
     * Disabled at start. setMeetingActive enables it only while no meeting is active.
     */
    private JButton exportReportButton;
    private JTextArea humanNotesArea;
    private ChatPanel chatPanel;
    private SearchPanel searchPanel;
    /**
     * Null until bindController runs; every action handler checks it before use.
     */
    private AppController controller;

    /**
     * States shown by the pulse dot: grey for OFF, amber for THINKING, green for MATCH.
     */
    public enum PulseMode {
        OFF, THINKING, MATCH
    }
    /**
     * Speaker of the last appended turn. An empty value forces the next turn to start a new
     * labelled paragraph, which is why every clear resets it.
     */
    private String lastSpeakerName = "";

    // ── Dark theme ──────────────────────
    private static final Color DARK_BG = new Color(0x1E, 0x22, 0x2A);
    /**
     * Darker shade used behind the sidebar, participant list, insights column and help dialog.
     */
    private static final Color DARKER_BG = new Color(0x18, 0x1C, 0x23);
    private static final Color TEXT_COLOR = new Color(0xDC, 0xDC, 0xDC);

    /**
     * Builds the whole layout up front, so every field referenced by the public setters is
     * non-null once construction ends.
     */
    public MainFrame() {
        
        
        // The same title prefix is rebuilt in setSessionTitle, which adds the session name in
        // brackets.
        setTitle("Obdevex Machine Intuition — " + BuildVersion.get());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1400, 900);

        setLocationRelativeTo(null);
        
        
        // Loads the window icon from the classpath root. A missing resource or a read failure is
        // only logged to stderr, and construction continues with the default icon.
        try (java.io.InputStream iconStream = MainFrame.class.getResourceAsStream("/crystal_ball.png")) {
            if (iconStream != null) {
                setIconImage(javax.imageio.ImageIO.read(iconStream));
            } else {
                System.err.println("crystal_ball.png not found on classpath");
            }
        } catch (Exception e) {
            System.err.println("Failed to load icon: " + e.getMessage());
        }

        // The menu lambdas read treePanel and pulseLight only when clicked, so building the menu
        // before those fields are assigned is harmless.
        initMenuBar();
        setLayout(new BorderLayout());

        
        JPanel header = createHeader();
        add(header, BorderLayout.NORTH);

        
        // Custom panel that draws the predicted branches. It is filled by setTree and
        // setTreeMostLikelyPath, and it reports right-click analysis requests once bindController
        // has wired it.
        treePanel = new ConversationTreePanel();
        JScrollPane treeScroll = new JScrollPane(treePanel);
        treeScroll.setBorder(BorderFactory.createTitledBorder("Inference Tree"));
        applyScrollSpeed(treeScroll);

        
        // ScrollablePanel tracks the viewport width, so names never trigger a horizontal
        // scrollbar. setParticipants replaces its contents.
        participantListPanel = new ScrollablePanel();
        participantListPanel.setLayout(new BoxLayout(participantListPanel, BoxLayout.Y_AXIS));
        participantListPanel.setBackground(DARKER_BG);
        JScrollPane participantScroll = new JScrollPane(participantListPanel);
        // Only the width counts here; height comes from the BorderLayout of leftPanel.
        participantScroll.setPreferredSize(new Dimension(150, 0));
        participantScroll.setBorder(BorderFactory.createTitledBorder("Participants"));
        applyScrollSpeed(participantScroll);

        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.add(participantScroll, BorderLayout.WEST);

        
        JPanel treeContainer = new JPanel(new BorderLayout());

        
        
        
        
        // Vertical stack of summary, forecasted path and takeaways. It is a ScrollablePanel so the
        // cards wrap to the sidebar width and only scroll vertically.
        ScrollablePanel sidebarContent = new ScrollablePanel();
        sidebarContent.setLayout(new BoxLayout(sidebarContent, BoxLayout.Y_AXIS));
        sidebarContent.setBackground(DARKER_BG);

        
        JPanel summaryPanel = new JPanel(new BorderLayout());
        summaryPanel.setBackground(DARKER_BG);
        

        
        
        
        
        // BoxLayout honours these sizes. Capping the height at 180 keeps the summary from
        // stretching, while the path and takeaways panels below, capped at 32000, absorb the extra
        // height.
        summaryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        summaryPanel.setMinimumSize(new Dimension(350, 140));
        summaryPanel.setPreferredSize(new Dimension(350, 160));
        summaryPanel.setMaximumSize(new Dimension(32000, 180));

        summaryPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(100, 200, 255), 1),
                "STRATEGIC SUMMARY",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                null, new Color(100, 200, 255)));

        // Wrapping HTML pane whose text is replaced by setStrategicSummary.
        summaryText = makeWrappingTextPane();
        summaryText.setText("<html><div style='color: #888888; font-family: Segoe UI; font-size: 11px; padding: 5px;'>"
                + "Waiting for strategic pulse..." + "</div></html>");
        summaryPanel.add(summaryText, BorderLayout.CENTER);

        
        // Cleared and refilled by setPrimaryPath, one card per branch.
        primaryPathPanel = new JPanel();
        primaryPathPanel.setLayout(new BoxLayout(primaryPathPanel, BoxLayout.Y_AXIS));
        primaryPathPanel.setBackground(new Color(35, 38, 45));
        primaryPathPanel.setMinimumSize(new Dimension(350, 180));
        primaryPathPanel.setMaximumSize(new Dimension(32000, 32000));
        primaryPathPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        Border pBorder = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.GRAY, 1),
                "FORECASTED PATH",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                null, Color.CYAN);
        primaryPathPanel.setBorder(pBorder);
        
        // Placeholder content; setPrimaryPath removes everything before adding cards or its own
        // placeholder.
        primaryPathPanel.add(Box.createVerticalStrut(10)); 
        primaryPathPanel.add(new JLabel("<html><i style='color: #666666; padding: 10px;'>Waiting for baseline...</i></html>"));

        
        // Cleared and refilled by setStrategicTakeaways.
        takeawaysPanel = new JPanel();
        takeawaysPanel.setLayout(new BoxLayout(takeawaysPanel, BoxLayout.Y_AXIS));
        takeawaysPanel.setBackground(new Color(45, 40, 55));
        takeawaysPanel
                .setMinimumSize(new Dimension(350, 180));
        takeawaysPanel.setMaximumSize(new Dimension(32000, 32000));
        takeawaysPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        Border tBorder = BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(150, 100, 255), 1),
                "AI MONITOR: TAKEAWAYS",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null, new Color(150, 100, 255));
        takeawaysPanel.setBorder(tBorder);
        takeawaysPanel.add(Box.createVerticalStrut(10)); 
        takeawaysPanel.add(
                new JLabel("<html><i style='color: #888888; padding: 10px;'>Waiting for insights...</i></html>"));

        summaryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        primaryPathPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        takeawaysPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        sidebarContent.add(summaryPanel);
        sidebarContent.add(Box.createVerticalStrut(10));
        sidebarContent.add(primaryPathPanel);
        sidebarContent.add(Box.createVerticalStrut(15));
        sidebarContent.add(takeawaysPanel);
        

        // The horizontal bar is disabled because the content tracks the viewport width and wraps
        // instead.
        JScrollPane forecasterScroll = new JScrollPane(sidebarContent);
        forecasterScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        forecasterScroll.getVerticalScrollBar().setUnitIncrement(16); 
        applyScrollSpeed(forecasterScroll);

        // Tree on the left, forecaster sidebar on the right. A resize weight of 1.0 gives all
        // extra or lost width to the tree, so the sidebar keeps its size when the window is
        // resized.
        JSplitPane treeSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, forecasterScroll);
        treeSplit.setDividerLocation(950); 
        treeSplit.setResizeWeight(1.0);
        treeSplit.setBackground(DARK_BG);
        treeContainer.add(treeSplit, BorderLayout.CENTER);

        leftPanel.add(treeContainer, BorderLayout.CENTER);

        
        // Not editable, so text enters only through appendTranscriptTurn or is cleared by the
        // clear methods.
        transcriptPane = new JTextPane();
        transcriptPane.setEditable(false);
        transcriptPane.setBackground(DARK_BG);
        transcriptPane.setForeground(TEXT_COLOR);
        transcriptPane.setFont(new Font("Segoe UI", Font.PLAIN, 14));

        transcriptPane.setCaretColor(Color.WHITE);
        JScrollPane transcriptScroll = new JScrollPane(transcriptPane);
        transcriptScroll.setBorder(BorderFactory.createEmptyBorder());
        applyScrollSpeed(transcriptScroll);

        
        JPanel transcriptContainer = new JPanel(new BorderLayout());
        transcriptContainer.setBackground(DARK_BG);
        
        // Starts hidden; Ctrl+F shows it above the transcript and Esc hides it.
        searchPanel = new SearchPanel();
        transcriptContainer.add(searchPanel, BorderLayout.NORTH);
        
        transcriptContainer.add(transcriptScroll, BorderLayout.CENTER);

        // The placeholder text here is repeated in clearTranscript, which restores it.
        postSessionReviewPane = makeWrappingTextPane();
        postSessionReviewPane
                .setText(
                        "<html><div style='color: #888888; font-family: Segoe UI; font-size: 14px; padding: 15px;'>"
                                +
                                "Your post-session performance review will appear here after ending an active meeting."
                                +
                                "</div></html>");
        JScrollPane reviewScroll = new JScrollPane(postSessionReviewPane);
        reviewScroll.setBorder(BorderFactory.createEmptyBorder());
        applyScrollSpeed(reviewScroll);

        // Review tab container
        JPanel reviewContainer = new JPanel(new BorderLayout());
        reviewContainer.setBackground(DARK_BG);
        JPanel reviewControls = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        reviewControls.setOpaque(false);
        // Stays disabled until setMeetingActive(false) runs; its action does nothing while no
        // controller is bound.
        exportReportButton = new JButton("Export Report (.docx)");
        exportReportButton.setIcon(FontIcon.of(Feather.FILE_TEXT, 14, Color.WHITE));
        exportReportButton.setEnabled(false);
        exportReportButton.setToolTipText("Finalize session to export report");
        exportReportButton.addActionListener(e -> {
            if (controller != null)
                controller.exportSessionReport();
        });
        reviewContainer.add(reviewControls, BorderLayout.NORTH);
        reviewContainer.add(reviewScroll, BorderLayout.CENTER);

        // The export button is attached below through a client property, and it appears only if
        // the installed look and feel reads that key.
        centerTabs = new JTabbedPane();

        // Inject Export Button as a Trailing Component
        centerTabs.putClientProperty("JTabbedPane.trailingComponent", exportReportButton);

        // Index 0. Keep this order, because other methods select tabs by number.
        centerTabs.addTab("Live Transcript", transcriptContainer);

        humanNotesArea = new JTextArea();
        humanNotesArea.setBackground(DARK_BG);
        humanNotesArea.setForeground(TEXT_COLOR);
        humanNotesArea.setCaretColor(Color.WHITE);
        humanNotesArea.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        humanNotesArea.setLineWrap(true);
        humanNotesArea.setWrapStyleWord(true);
        humanNotesArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Every insert, removal or attribute change sends the full notes text to the controller.
        // Programmatic setText calls, as in clearTranscript and setHumanNotes, also fire it.
        humanNotesArea.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                updateNotes();
            }

            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                updateNotes();
            }

            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                updateNotes();
            }

            private void updateNotes() {
                if (controller != null)
                    controller.updateHumanNotes(humanNotesArea.getText());
            }
        });
        JScrollPane notesScroll = new JScrollPane(humanNotesArea);
        notesScroll.setBorder(BorderFactory.createEmptyBorder());
        applyScrollSpeed(notesScroll);
        centerTabs.addTab("Human Notes", notesScroll);

        // Messages typed in the chat panel go to the controller. Replies come back through
        // setChatHistory.
        chatPanel = new ChatPanel();
        chatPanel.setOnMessageSent(msg -> {
            if (controller != null)
                controller.sendChatMessage(msg);
        });
        centerTabs.addTab("AI Chat", chatPanel);

        centerTabs.addTab("Performance Review", reviewContainer);

        
        // Filled by replaceSuggestions and setAlerts, one titled section per non-empty list.
        insightsPanel = new ScrollablePanel();
        insightsPanel.setBackground(DARKER_BG);
        insightsPanel.setLayout(new BoxLayout(insightsPanel, BoxLayout.Y_AXIS));
        JScrollPane insightsScroll = new JScrollPane(insightsPanel);
        insightsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        insightsScroll.getVerticalScrollBar().setUnitIncrement(16); 
        insightsScroll.setBorder(BorderFactory.createTitledBorder("Strategic Simulations (Hypotheticals)"));
        insightsScroll.setPreferredSize(new Dimension(350, 0));
        applyScrollSpeed(insightsScroll);

        // Tabs on the left, insights on the right; the divider starts 800 px from the left edge.
        JSplitPane bottomSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, centerTabs, insightsScroll);
        bottomSplit.setDividerLocation(800);
        bottomSplit.setBackground(DARK_BG);

        // Top half holds participants and tree, bottom half holds tabs and insights; the divider
        // starts 400 px from the top.
        JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, leftPanel, bottomSplit);
        mainSplit.setDividerLocation(400);
        add(mainSplit, BorderLayout.CENTER);

        // Registered on the root pane, so the shortcuts work whichever child has focus.
        setupKeyBindings();

        
        // Footer creation assigns statusLabel, micStatusLabel, micLevelBar and micDiagnosticLabel,
        // which the status setters use.
        JPanel footer = createFooter();
        add(footer, BorderLayout.SOUTH);
    }

    /**
     * Binds Ctrl+F and Esc at window scope. Esc hides the search bar, clears highlights and moves
     * focus to the transcript even when the bar is already hidden.
     */
    private void setupKeyBindings() {
        // Ctrl+F for Search
        KeyStroke ctrlF = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ctrlF, "search");
        getRootPane().getActionMap().put("search", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                searchPanel.showSearch();
            }
        });

        // Esc to hide Search
        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(esc, "hideSearch");
        getRootPane().getActionMap().put("hideSearch", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                searchPanel.hideSearch();
            }
        });
    }

    /**
     * Must be called once after construction. Until then every user action is ignored, and tree
     * analysis and chat row actions are not wired at all.
     */
    public void bindController(AppController controller) {
        this.controller = controller;
        
        // Wire chat panel action listener
        chatPanel.setOnAction((action, index) -> {
            // Only the "delete" and "edit" action strings are handled; any other value from the
            // chat panel is ignored.
            if ("delete".equals(action)) {
                controller.handleDeleteChat(index);
            } else if ("edit".equals(action)) {
                controller.handleEditChat(index);
            }
        });

        // Wire branch analysis: right-click "Analyze With AI" → auto-navigate to AI Chat → send
        treePanel.setOnAnalyzeRequested(branch -> SwingUtilities.invokeLater(() -> {
            // Switches to the chat tab before sending, so the reply appears in view. This depends
            // on AI Chat being the third tab added.
            centerTabs.setSelectedIndex(2); // AI Chat tab (index 2: Live Transcript, Human Notes, AI Chat, Performance Review)
            controller.sendChatMessage(buildBranchAnalysisPrompt(branch));
        }));
    }

    /**
     * Writes to the pane directly rather than queuing the work, so callers should already be on
     * the event dispatch thread. Notes, chat and review are left as they are.
     */
    public void clearTranscriptDisplay() {
        transcriptPane.setText("");
        // Resets speaker tracking so the next turn begins with a speaker label rather than joining
        // the cleared text.
        lastSpeakerName = "";
    }

    /**
     * Builds the markdown prompt sent to chat for one tree branch. It contains label, intent,
     * optional context and probability, followed by five fixed questions.
     */
    private String buildBranchAnalysisPrompt(PredictedBranch branch) {
        StringBuilder sb = new StringBuilder();
        sb.append("Be concise and direct — bullet points preferred over long prose.\n\n");
        sb.append("Deep-dive analysis for this predicted conversation branch:\n\n");
        sb.append("**Branch:** ").append(branch.getLabel()).append("\n");
        sb.append("**Intent:** ").append(branch.getIntent()).append("\n");
        // The Context line is added only when detail is non-null and not blank.
        if (branch.getDetail() != null && !branch.getDetail().isBlank())
            sb.append("**Context:** ").append(branch.getDetail()).append("\n");
        // Probability is taken as a 0..1 fraction; for example 0.42 becomes "42%", rounded to no
        // decimals.
        sb.append(String.format("**Probability:** %.0f%%\n\n", branch.getProbability() * 100));
        sb.append("Provide concisely:\n");
        sb.append("1. What this scenario means and how it may unfold\n");
        sb.append("2. Best response strategies and key talking points\n");
        sb.append("3. Relevant rebuttals or supporting evidence\n");
        sb.append("4. Key risks and opportunities\n");
        sb.append("5. Any useful facts from session documents or knowledge base");
        return sb.toString();
    }

    /**
     * Builds the File, Edit, Session, View and Help menus. Most items simply forward to the
     * controller when one is bound.
     */
    private void initMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        JMenuItem newSessionItem = new JMenuItem("New Session", KeyEvent.VK_N);
        newSessionItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
        newSessionItem.addActionListener(e -> {
            if (controller != null) {
                controller.newSession();
            }
        });

        JMenuItem browseSessionsItem = new JMenuItem("Session Browser...", KeyEvent.VK_O);
        browseSessionsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        browseSessionsItem.addActionListener(e -> {
            if (controller != null) {
                controller.openSessionBrowser();
            }
        });

        JMenuItem settingsItem = new JMenuItem("Settings...", KeyEvent.VK_S);
        // Ctrl+Comma opens settings, matching the shortcut described in the feature guide.
        settingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.CTRL_DOWN_MASK));
        settingsItem.addActionListener(e -> {
            if (controller != null)
                controller.openSettingsModal();
        });

        JMenuItem exitItem = new JMenuItem("Exit", KeyEvent.VK_X);
        // Posting WINDOW_CLOSING goes through the normal close path, so EXIT_ON_CLOSE and any
        // window listeners apply, as with the title-bar close button.
        exitItem.addActionListener(e -> dispatchEvent(new java.awt.event.WindowEvent(this, java.awt.event.WindowEvent.WINDOW_CLOSING)));

        fileMenu.add(newSessionItem);
        fileMenu.add(browseSessionsItem);
        fileMenu.addSeparator();
        fileMenu.add(settingsItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);

        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);

        JMenuItem clearItem = new JMenuItem("Clear Live Transcript");
        clearItem.addActionListener(e -> {
            // Asks for confirmation first. A No answer or a missing controller leaves the
            // transcript untouched.
            int choice = JOptionPane.showConfirmDialog(this,
                    "Are you sure you want to clear the transcript history for this session?",
                    "Confirm Clear", JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION && controller != null) {
                controller.clearTranscript();
            }
        });
        editMenu.add(clearItem);

        JMenu sessionMenu = new JMenu("Session");
        sessionMenu.setMnemonic(KeyEvent.VK_S);

        JMenuItem toggleMicItem = new JMenuItem("Toggle Microphone/Recording");
        // Ctrl+R calls the same controller method as the header meeting button.
        toggleMicItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
        toggleMicItem.addActionListener(e -> {
            if (controller != null)
                controller.toggleMicrophone();
        });

        JMenuItem knowledgeItem = new JMenuItem("Knowledge Library...", KeyEvent.VK_L);
        knowledgeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
        knowledgeItem.addActionListener(e -> {
            if (controller != null)
                controller.openKnowledgeManager();
        });

        JMenuItem contactsItem = new JMenuItem("Contact Directory...");
        contactsItem.addActionListener(e -> {
            if (controller != null)
                controller.openContactsModal();
        });

        JMenuItem pulseTreeItem = new JMenuItem("Pulse Inference Tree");
        // Ctrl+P calls the same controller method as the Pulse Tree button.
        pulseTreeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));
        pulseTreeItem.addActionListener(e -> {
            if (controller != null)
                controller.triggerManualInference();
        });

        JMenuItem loadLatestItem = new JMenuItem("Load Latest Session");
        loadLatestItem.addActionListener(e -> {
            if (controller != null)
                controller.loadLatestSession();
        });

        JMenuItem genReviewItem = new JMenuItem("Generate Post-Session Review");
        genReviewItem.addActionListener(e -> {
            // The review text produced by finalizing is expected back through
            // setPostSessionReview.
            if (controller != null)
                controller.finalizeSession();
        });

        // Unlike the tab-row button, this item is never disabled.
        JMenuItem exportReportItem = new JMenuItem("Export Report (.docx)");
        exportReportItem.addActionListener(e -> {
            if (controller != null)
                controller.exportSessionReport();
        });

        sessionMenu.add(toggleMicItem);
        sessionMenu.addSeparator();
        sessionMenu.add(knowledgeItem);
        sessionMenu.add(contactsItem);
        sessionMenu.addSeparator();
        sessionMenu.add(pulseTreeItem);
        sessionMenu.add(loadLatestItem);
        sessionMenu.addSeparator();
        sessionMenu.add(genReviewItem);
        sessionMenu.add(exportReportItem);

        JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic(KeyEvent.VK_V);
        JMenuItem refreshTreeItem = new JMenuItem("Refresh User Interface");
        // Forces repaint of the tree and pulse dot and re-validates the whole frame without
        // changing any data.
        refreshTreeItem.addActionListener(e -> {
            treePanel.repaint();
            pulseLight.repaint();
            validate();
            repaint();
        });
        viewMenu.add(refreshTreeItem);

        
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        JMenuItem featureGuideItem = new JMenuItem("Feature Guide...");
        featureGuideItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        featureGuideItem.addActionListener(e -> showHelpGuide());

        JMenuItem aboutItem = new JMenuItem("About Obdevex...");
        aboutItem.addActionListener(e -> showAboutDialog());

        helpMenu.add(featureGuideItem);
        helpMenu.addSeparator();
        helpMenu.add(aboutItem);
        

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(sessionMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    /**
     * Modal dialog, so setVisible blocks until Close or the window button disposes it.
     */
    private void showHelpGuide() {
        JDialog dialog = new JDialog(this, "Obdevex Feature Guide", true);
        dialog.setSize(750, 650);
        dialog.setLocationRelativeTo(this);
        dialog.setLayout(new BorderLayout(0, 0));

        JTextPane guidePane = new JTextPane();
        guidePane.setContentType("text/html");
        guidePane.setEditable(false);
        guidePane.setBackground(DARKER_BG);

        // Static HTML guide describing the controls built in this class; keep its shortcuts in
        // step with the menus above.
        String html = "<html><body style='font-family: Segoe UI, sans-serif; background-color: #181c23; "
                + "color: #dcdcdc; padding: 20px; font-size: 13px;'>" +

                "<h1 style='color: #00FFFF;'>Obdevex — Feature Guide</h1>" +
                "<hr style='border-color: #444;'/>" +

                // ── Meeting Controls ────────────────────────────────────────────
                "<h2 style='color: #00CCFF;'>🎙️ Starting a Meeting</h2>" +
                "<p>Click <b>Start Meeting</b> in the toolbar or press <b>Ctrl+R</b> to toggle " +
                "the microphone. You will be prompted to choose:</p>" +
                "<ul>" +
                "<li><b>Remote Meeting (Bot URL)</b> — Paste a Google Meet or Zoom link. Obdevex " +
                "dispatches an AI bot that joins the call and streams the live transcript back to you " +
                "automatically.</li>" +
                "<li><b>In-Person (Microphone)</b> — Captures audio directly from your selected " +
                "input device.</li>" +
                "</ul>" +
                "<p>Click <b>Stop Meeting</b> to end the session. You can generate a " +
                "<b>Strategic Intelligence Summary</b> in the <b>Session</b> menu.</p>" +

                // ── Inference Tree ──────────────────────────────────────────────
                "<h2 style='color: #00CCFF;'>🌳 Inference Tree</h2>" +
                "<p>The top panel shows a live, AI-generated decision tree predicting conversation paths.</p>" +
                "<ul>" +
                "<li><b>Left-click</b> a node for details.</li>" +
                "<li><b>Right-click</b> to Analyze with AI deep-dives.</li>" +
                "<li><b>Pulse Tree</b> (Ctrl+P or Toolbar) triggers a manual prediction cycle.</li>" +
                "</ul>" +

                // ── Navigation & tools ──────────────────────────────────────────
                "<h2 style='color: #00CCFF;'>📋 Navigation & tools</h2>" +
                "<ul>" +
                "<li><b>Session Browser</b> (Ctrl+O) — Review any past session in the archive.</li>" +
                "<li><b>Contact Directory</b> (Session Menu) — Manage participant 'souls' and profile summaries.</li>" +
                "<li><b>Knowledge Library</b> (Ctrl+L or Toolbar) — Attach global, participant, or session-level context documents.</li>"
                +
                "<li><b>Export Report</b> (Session Menu) — Generate professional .docx summaries of the full session history.</li>"
                +
                "</ul>" +

                // ── Settings ────────────────────────────────────────────────────
                "<h2 style='color: #00CCFF;'>⚙️ Configuration</h2>" +
                "<p>Access <b>Settings</b> via <b>Ctrl+,</b> (Control + Comma) or <b>File → Settings</b>. " +
                "Configure API keys, model tiers (Quality vs Speed), and audio input devices here.</p>" +

                // ── Tips ────────────────────────────────────────────────────────
                "<h2 style='color: #00CCFF;'>💡 Pro Tips</h2>" +
                "<ul>" +
                "<li>Use <b>Edit → Clear Live Transcript</b> to reset the view without losing saved session history.</li>"
                +
                "<li>Assign speakers early to allow the AI to pull from their specific personality context (Souls).</li>"
                +
                "</ul>" +

                "</body></html>";

        guidePane.setText(html);
        // Puts the caret back at the top so the dialog opens scrolled to the start instead of the
        // end of the inserted text.
        guidePane.setCaretPosition(0);

        JScrollPane scroll = new JScrollPane(guidePane);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        dialog.add(scroll, BorderLayout.CENTER);

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        footer.setBackground(DARK_BG);
        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dialog.dispose());
        footer.add(closeBtn);
        dialog.add(footer, BorderLayout.SOUTH);

        dialog.setVisible(true);
    }

    /**
     * Shows the build version from BuildVersion in a plain information message box.
     */
    private void showAboutDialog() {
        String version = BuildVersion.get();
        String msg = "Obdevex Machine Intuition\n"
                + "Version: " + version + "\n\n"
                + "A real-time conversation forecasting and strategic intelligence platform.\n"
                + "Powered by Advanced Agentic Coding.\n\n"
                + "© 2026 Obdevex Systems";
        JOptionPane.showMessageDialog(this, msg, "About Obdevex", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Header with the title on the left and the pulse dot, Pulse Tree, meeting and library buttons
     * on the right.
     */
    private JPanel createHeader() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(new Color(0x28, 0x2C, 0x34));
        p.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

        JLabel title = new JLabel("Obdevex");
        title.setForeground(Color.WHITE);
        title.setFont(new Font("Segoe UI", Font.BOLD, 18));
        p.add(title, BorderLayout.WEST);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 0));
        controls.setOpaque(false);

        // Pulse indicator dot; its tooltip carries the status
        pulseLight = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Draws on a copy of the Graphics so the antialiasing hint does not leak to other
                // painting; the copy is disposed afterwards.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getBackground());
                g2.fillOval(2, 2, getWidth() - 4, getHeight() - 4);
                g2.dispose();
            }
        };
        // 16 px square; the circle is 12 px across after the 2 px inset on each side.
        pulseLight.setPreferredSize(new Dimension(16, 16));
        pulseLight.setBackground(Color.GRAY);
        pulseLight.setToolTipText("Inference Pulse Indicator");

        pulseButton = new JButton("Pulse Tree");
        pulseButton.setIcon(FontIcon.of(Feather.ACTIVITY, 14, Color.WHITE));
        pulseButton.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        pulseButton.addActionListener(e -> {
            if (controller != null) {
                controller.triggerManualInference();
            }
        });

        // Label and icon flip between Start and Stop through setMeetingActive.
        meetingButton = new JButton("Start Meeting");
        meetingButton.setIcon(FontIcon.of(Feather.PLAY, 14, Color.WHITE));
        meetingButton.addActionListener(e -> {
            if (controller != null) {
                controller.toggleMicrophone();
            }
        });

        JButton knowledgeBtn = new JButton("Library");
        knowledgeBtn.setIcon(FontIcon.of(Feather.BOOK_OPEN, 14, Color.WHITE));
        knowledgeBtn.setToolTipText("Manage Global, Participant, and Session Knowledge");
        knowledgeBtn.addActionListener(e -> {
            if (controller != null)
                controller.openKnowledgeManager();
        });

        JLabel pulseLbl = new JLabel("AI Pulse:");
        pulseLbl.setForeground(Color.LIGHT_GRAY);
        controls.add(pulseLbl);
        controls.add(pulseLight);
        controls.add(pulseButton);
        controls.add(meetingButton);
        controls.add(knowledgeBtn);

        p.add(controls, BorderLayout.EAST);
        return p;
    }

    /**
     * Footer with the status text on the left and mic diagnostic, state label and level bar on the
     * right.
     */
    private JPanel createFooter() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        statusLabel = new JLabel("Ready");
        p.add(statusLabel, BorderLayout.WEST);

        JPanel micPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        micStatusLabel = new JLabel("Mic: Off");
        micLevelBar = new MicLevelPanel();
        micLevelBar.setPreferredSize(new Dimension(100, 15));
        micLevelBar.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        micDiagnosticLabel = new JLabel("");
        micDiagnosticLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        micPanel.add(micDiagnosticLabel);
        micPanel.add(micStatusLabel);
        micPanel.add(micLevelBar);

        p.add(micPanel, BorderLayout.EAST);
        return p;

    }

    /**
     * Safe to call from any thread, because the label update is queued on the event dispatch
     * thread.
     */
    public void status(String msg) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(msg));
    }

    public void setMicActive(boolean active) {
        SwingUtilities.invokeLater(() -> micStatusLabel.setText("Mic: " + (active ? "ON" : "OFF")));
    }

    /**
     * Queues the update. The null check covers calls that arrive before the header has been built.
     */
    public void setPulseMode(PulseMode mode) {
        SwingUtilities.invokeLater(() -> {
            if (pulseLight == null)
                return;
            // Any value other than THINKING or MATCH falls to the grey ready state.
            switch (mode) {
                case THINKING:
                    pulseLight.setBackground(new Color(255, 170, 0));
                    pulseLight.setToolTipText("AI is processing...");
                    break;
                case MATCH:
                    pulseLight.setBackground(new Color(0, 255, 100));
                    pulseLight.setToolTipText("Match found!");
                    break;
                case OFF:
                default:
                    pulseLight.setBackground(Color.GRAY);
                    pulseLight.setToolTipText("Inference Pulse Indicator (Ready)");
                    break;
            }
            pulseLight.repaint();
        });
    }

    /**
     * While a meeting runs the export button is disabled; once it stops, export is allowed.
     */
    public void setMeetingActive(boolean active) {
        SwingUtilities.invokeLater(() -> {
            meetingButton.setText(active ? "Stop Meeting" : "Start Meeting");
            meetingButton.setIcon(FontIcon.of(active ? Feather.SQUARE : Feather.PLAY, 14, Color.WHITE));
            if (exportReportButton != null)
                exportReportButton.setEnabled(!active);
        });
    }

    /**
     * Expects a fraction of the bar width; see MicLevelPanel for how it is drawn.
     */
    public void setMicLevel(double level) {
        SwingUtilities.invokeLater(() -> micLevelBar.setLevel(level));
    }

    /**
     * Minimal level meter that fills a green bar from the left in proportion to level.
     */
    private static class MicLevelPanel extends JPanel {
        private double level = 0.0;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(new Color(50, 255, 100));
            // Bar width scales with level; for example a 100 px panel at level 0.4 fills 40 px.
            int w = (int) (getWidth() * level);
            g.fillRect(0, 0, w, getHeight());
        }

        /**
         * Stores the value and repaints. The value is not clamped, so callers supply the range.
         */
        public void setLevel(double l) {
            this.level = l;
            repaint();
        }
    }

    public void setMicDiagnostic(String msg) {
        SwingUtilities.invokeLater(() -> micDiagnosticLabel.setText(msg));
    }

    /**
     * Appends one turn on the event dispatch thread, merging it into the previous paragraph when
     * the speaker is unchanged. For example, "A: hi" followed by another turn from A reading
     * "there" shows as "A: hi there", and a later turn from B reading "yo" adds a blank line and
     * then "B: yo".
     */
    public void appendTranscriptTurn(TranscriptTurn turn) {
        SwingUtilities.invokeLater(() -> {
            StyledDocument doc = transcriptPane.getStyledDocument();
            // Styles are registered under fixed names on every call, so each turn reuses the same
            // two names.
            Style bold = transcriptPane.addStyle("bold", null);
            StyleConstants.setBold(bold, true);
            StyleConstants.setForeground(bold, new Color(173, 216, 230));

            Style regular = transcriptPane.addStyle("regular", null);
            StyleConstants.setForeground(regular, Color.WHITE);

            try {
                String currentSpeaker = turn.getSpeakerName();
                // A null speaker is treated as "Unknown", so several such turns in a row are
                // merged together.
                if (currentSpeaker == null)
                    currentSpeaker = "Unknown";

                if (currentSpeaker.equals(lastSpeakerName)) {
                    
                    doc.insertString(doc.getLength(), " " + turn.getText(), regular);
                } else {
                    
                    // The blank-line separator is skipped when the document is empty, so the first
                    // turn starts at the top.
                    if (doc.getLength() > 0) {
                        doc.insertString(doc.getLength(), "\n\n", regular);
                    }
                    doc.insertString(doc.getLength(), currentSpeaker + ": ", bold);
                    doc.insertString(doc.getLength(), turn.getText(), regular);
                    lastSpeakerName = currentSpeaker;
                }
                
                // Moving the caret to the end scrolls the pane so the newest text is visible.
                transcriptPane.setCaretPosition(doc.getLength());
            } catch (BadLocationException e) {
            }
        });
    }

    /**
     * Runs the task at once when already on the event dispatch thread; otherwise it queues it,
     * which keeps calls in order without nesting invokeLater.
     */
    public void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    /**
     * Updates the frame title directly, without queuing. A null or blank name shows the base title
     * only.
     */
    public void setSessionTitle(String name) {
        String base = "Obdevex Machine Intuition — " + BuildVersion.get();
        if (name == null || name.isBlank()) {
            setTitle(base);
        } else {
            setTitle(base + " [" + name + "]");
        }
    }

    /**
     * Full reset for a new or cleared session. It empties transcript, notes and chat, restores the
     * review placeholder and returns to the transcript tab.
     */
    public void clearTranscript() {
        SwingUtilities.invokeLater(() -> {
            transcriptPane.setText("");
            lastSpeakerName = "";
            // Clearing the notes fires their document listener, so a bound controller also
            // receives an empty notes string.
            humanNotesArea.setText("");
            chatPanel.setChatHistory(new ArrayList<>());
            postSessionReviewPane.setText(
                    "<html><div style='color: #888888; font-family: Segoe UI; font-size: 14px; padding: 15px;'>" +
                            "Your post-session performance review will appear here after ending an active meeting." +
                            "</div></html>");
            centerTabs.setSelectedIndex(0); 
        });
    }

    /**
     * Text is replaced only when it differs. That avoids firing the notes listener, and sending
     * the same notes back to the controller, when nothing changed. A null value is shown as empty.
     */
    public void setHumanNotes(String notes) {
        SwingUtilities.invokeLater(() -> {
            if (!humanNotesArea.getText().equals(notes)) {
                humanNotesArea.setText(notes != null ? notes : "");
            }
        });
    }

    /**
     * Hands the list to the chat panel on the event dispatch thread.
     */
    public void setChatHistory(List<com.obdevex.machineintuition.model.ConversationState.ChatMessage> history) {
        SwingUtilities.invokeLater(() -> chatPanel.setChatHistory(history));
    }

    public ChatPanel getChatPanel() {
        return chatPanel;
    }

    /**
     * Inner class, so it can reach transcriptPane for searching, highlighting, scrolling and
     * focus. It keeps the match offsets and current position between searches.
     */
    private class SearchPanel extends JPanel {
        private final JTextField searchField;
        private final JLabel matchLabel;
        private final Color highlightColor = new Color(255, 230, 100, 150);

        /**
         * Start offsets of every match from the last search, in ascending order.
         */
        private List<Integer> matchStarts = new ArrayList<>();
        /**
         * Position in matchStarts of the selected match, or -1 when the last search found nothing.
         */
        private int currentMatchIndex = -1;

        public SearchPanel() {
            setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
            setBackground(new Color(0x28, 0x2C, 0x34));
            setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(60, 60, 70)));
            setVisible(false);

            JLabel label = new JLabel("Find:");
            label.setForeground(Color.LIGHT_GRAY);
            label.setFont(new Font("Segoe UI", Font.BOLD, 12));

            searchField = new JTextField(20);
            searchField.setBackground(DARK_BG);
            searchField.setForeground(Color.WHITE);
            searchField.setCaretColor(Color.WHITE);
            searchField.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(70, 70, 80)),
                    BorderFactory.createEmptyBorder(2, 5, 2, 5)));

            // Every edit to the query reruns the whole search, so results always follow the field.
            searchField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    performSearch();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    performSearch();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                    performSearch();
                }
            });

            // Down moves to the next match and up to the previous; both wrap around.
            JButton nextBtn = createIconButton(Feather.CHEVRON_DOWN, e -> navigateMatch(1));
            JButton prevBtn = createIconButton(Feather.CHEVRON_UP, e -> navigateMatch(-1));
            matchLabel = new JLabel("0 of 0");
            matchLabel.setForeground(Color.GRAY);
            matchLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));

            JButton closeBtn = createIconButton(Feather.X, e -> hideSearch());

            add(label);
            add(searchField);
            add(prevBtn);
            add(nextBtn);
            add(matchLabel);
            add(Box.createHorizontalStrut(20));
            add(closeBtn);
        }

        private JButton createIconButton(Feather icon, java.awt.event.ActionListener listener) {
            JButton btn = new JButton(FontIcon.of(icon, 16, Color.LIGHT_GRAY));
            btn.setFocusPainted(false);
            btn.setContentAreaFilled(false);
            btn.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
            btn.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
            btn.addActionListener(listener);
            return btn;
        }

        /**
         * Shows the bar and selects any earlier query, so typing replaces it; revalidate lets the
         * container make room for the now-visible bar.
         */
        public void showSearch() {
            setVisible(true);
            searchField.requestFocusInWindow();
            searchField.selectAll();
            revalidate();
            repaint();
        }

        public void hideSearch() {
            setVisible(false);
            clearHighlights();
            transcriptPane.requestFocusInWindow();
            revalidate();
            repaint();
        }

        /**
         * Case-insensitive search over the transcript text. It clears old highlights, records and
         * highlights each match, then selects and scrolls to the first.
         */
        private void performSearch() {
            clearHighlights();
            String query = searchField.getText().toLowerCase();
            if (query.isEmpty()) {
                matchLabel.setText("0 of 0");
                matchStarts.clear();
                return;
            }

            matchStarts.clear();
            String text = transcriptPane.getText().toLowerCase();
            // After each hit the scan restarts one character further on, so overlapping matches
            // count: "aa" in "aaa" matches at 0 and 1.
            int index = text.indexOf(query);
            while (index >= 0) {
                matchStarts.add(index);
                highlight(index, query.length());
                index = text.indexOf(query, index + 1);
            }

            // A new query always restarts at the first match, shown as "1 of N".
            if (!matchStarts.isEmpty()) {
                currentMatchIndex = 0;
                updateMatchLabel();
                scrollToMatch(matchStarts.get(0), query.length());
            } else {
                currentMatchIndex = -1;
                matchLabel.setText("0 of 0");
            }
        }

        /**
         * Adds a translucent yellow highlight over one match; an offset the highlighter rejects is
         * ignored.
         */
        private void highlight(int start, int length) {
            try {
                transcriptPane.getHighlighter().addHighlight(start, start + length,
                        new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(highlightColor));
            } catch (Exception e) {
            }
        }

        private void clearHighlights() {
            transcriptPane.getHighlighter().removeAllHighlights();
        }

        /**
         * Moves through matches with wraparound: with 3 matches at index 0, a delta of -1 gives (0
         * - 1 + 3) % 3 = 2, shown as "3 of 3".
         */
        private void navigateMatch(int delta) {
            if (matchStarts.isEmpty())
                return;
            currentMatchIndex = (currentMatchIndex + delta + matchStarts.size()) % matchStarts.size();
            updateMatchLabel();
            scrollToMatch(matchStarts.get(currentMatchIndex), searchField.getText().length());
        }

        private void updateMatchLabel() {
            matchLabel.setText((currentMatchIndex + 1) + " of " + matchStarts.size());
        }

        /**
         * Scrolls the transcript to the match start and puts the caret after it; offsets the pane
         * cannot map are ignored.
         */
        private void scrollToMatch(int start, int length) {
            try {
                java.awt.geom.Rectangle2D rect2d = transcriptPane.modelToView2D(start);
                if (rect2d != null) {
                    Rectangle rect = rect2d.getBounds();
                    transcriptPane.scrollRectToVisible(rect);
                    transcriptPane.setCaretPosition(start + length);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Renders the markdown review and switches to the Performance Review tab, index 3.
     */
    public void setPostSessionReview(String markdown) {
        SwingUtilities.invokeLater(() -> {
            String formattedHtml = parseMarkdownToHtml(markdown);
            // The CSS block returned by parseMarkdownToHtml is closed into the head, and the
            // rendered body is wrapped in a styled div.
            String html = "<html><head>" + formattedHtml.replaceFirst("</style>", "</style></head>"
                    + "<div style='color: #DDDDDD; font-family: Segoe UI; font-size: 14px; padding: 15px; width: 100%;'>")
                    + "</div></html>";
            postSessionReviewPane.setText(html);
            centerTabs.setSelectedIndex(3); // Performance Review tab
        });
    }

    /**
     * Converts markdown to HTML with the flexmark parser and renderer, adding task list, table and
     * autolink support, and prepends a dark-theme CSS block. Null input yields an empty string.
     */
    private String parseMarkdownToHtml(String md) {
        if (md == null)
            return "";

        // Parser and renderer are rebuilt from the same options on every call, so they always
        // agree on the enabled extensions.
        MutableDataSet options = new MutableDataSet();
        options.set(Parser.EXTENSIONS,
                Arrays.asList(TaskListExtension.create(), TablesExtension.create(), AutolinkExtension.create()));

        Parser parser = Parser.builder(options).build();
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();

        Node document = parser.parse(md);
        String html = renderer.render(document);

        
        String css = "<style>" +
                "body { color: #DDDDDD; font-family: 'Segoe UI', sans-serif; font-size: 14px; padding: 15px; }" +
                "h1, h2, h3 { color: #00FFFF; margin-top: 20px; }" +
                "hr { border: 0; border-top: 1px solid #444444; margin: 20px 0; }" +
                "ul { padding-left: 20px; }" +
                "li { margin-bottom: 8px; }" +
                "input[type='checkbox'] { margin-right: 10px; }" +
                "code { background: #2A2D35; padding: 2px 4px; border-radius: 4px; }" +
                "table { border-collapse: collapse; width: 100%; margin: 15px 0; }" +
                "th, td { border: 1px solid #444444; padding: 8px; text-align: left; }" +
                "th { background: #2A2D35; }" +
                "</style>";

        return css + html;
    }

    /**
     * Replaces the insights column with up to three sections in a fixed order: tactical, pivots,
     * mindset.
     */
    public void replaceSuggestions(List<String> tactical, List<String> pivots, List<String> mindset) {
        SwingUtilities.invokeLater(() -> {
            // Removing everything also removes alert sections added by setAlerts; they stay only
            // until the next call here.
            insightsPanel.removeAll();

            addInsightSection("Tactical Suggestions", tactical, new Color(40, 50, 70));
            addInsightSection("Potential Pivots", pivots, new Color(70, 50, 40));
            addInsightSection("Mindset Notes", mindset, new Color(50, 70, 50));

            insightsPanel.revalidate();
            insightsPanel.repaint();
        });
    }

    /**
     * Adds one titled section with a bullet per item, followed by a 10 px gap. An empty list adds
     * nothing, and items are HTML-escaped before display.
     */
    private void addInsightSection(String title, List<String> items, Color bg) {
        if (items.isEmpty())
            return;
        JPanel section = new JPanel();
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        section.setBackground(bg);
        section.setBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), title,
                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color.WHITE));

        for (String item : items) {
            JTextPane pane = makeWrappingTextPane();
            pane.setText(
                    "<html><div style='color: #DDDDDD; font-family: Segoe UI; font-size: 11px;'>• " + ErrorReporter.escapeHtml(item)
                            + "</div></html>");
            pane.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            section.add(pane);
        }
        insightsPanel.add(section);
        insightsPanel.add(Box.createVerticalStrut(10));
    }

    /**
     * Appends an alert section after whatever the insights column already holds. A null or empty
     * list returns before any Swing work is queued.
     */
    public void setAlerts(List<String> alerts) {
        if (alerts == null || alerts.isEmpty())
            return;
        SwingUtilities.invokeLater(() -> {
            addInsightSection("Active Alerts", alerts, new Color(100, 30, 30));
            insightsPanel.revalidate();
            insightsPanel.repaint();
        });
    }

    public void setConfidence(Map<String, Double> confidence) {
    }

    /**
     * Passes branches and the active id to the tree panel on the event dispatch thread.
     */
    public void setTree(List<PredictedBranch> branches, String activeId) {
        SwingUtilities.invokeLater(() -> treePanel.setBranches(branches, activeId));
    }

    /**
     * Ids of the branches the tree panel should mark as the most likely path.
     */
    public void setTreeMostLikelyPath(Set<String> ids) {
        SwingUtilities.invokeLater(() -> treePanel.setMostLikelyPathIds(ids));
    }

    /**
     * Rebuilds the forecasted-path sidebar: a placeholder for a null or empty path, otherwise one
     * card per branch in list order.
     */
    public void setPrimaryPath(List<PredictedBranch> path) {
        SwingUtilities.invokeLater(() -> {
            primaryPathPanel.removeAll();
            if (path == null || path.isEmpty()) {
                primaryPathPanel.add(Box.createVerticalStrut(10));
                JLabel none = new JLabel(
                        "<html><i style='color: gray; padding: 10px;'>Recalibrating trajectory...</i></html>");
                primaryPathPanel.add(none);
            } else {
                for (PredictedBranch b : path) {
                    JPanel card = new JPanel(new BorderLayout());
                    card.setBackground(new Color(40, 42, 50));
                    card.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(new Color(60, 60, 70), 1),
                            BorderFactory.createEmptyBorder(10, 10, 10, 10)));

                    // Caps each card at 200 px high so BoxLayout does not stretch cards to fill
                    // the panel.
                    card.setMaximumSize(new Dimension(32000, 200));

                    // Missing fields are replaced before escaping: a null label shows "Unnamed",
                    // and a null intent or detail shows as empty.
                    final String label = (b.getLabel() != null) ? b.getLabel() : "Unnamed";
                    final String intent = (b.getIntent() != null) ? b.getIntent() : "";
                    final String detail = (b.getDetail() != null) ? b.getDetail() : "";

                    // The doubled percent sign is String.format's escape for a literal "%" in the
                    // CSS width.
                    String html = String.format(
                            "<html><div style='width: 100%%; font-family: Segoe UI;'>" +
                                    "<b style='color: #00FFFF; font-size: 11px;'>%s</b><br>" +
                                    "<i style='color: #AAAAAA; font-size: 10px;'>%s</i>" +
                                    "<p><span style='color: #EEEEEE; font-size: 10px;'>%s</span></div></html>",
                            ErrorReporter.escapeHtml(label), ErrorReporter.escapeHtml(intent),
                            ErrorReporter.escapeHtml(detail));

                    JTextPane textPane = makeWrappingTextPane();
                    textPane.setText(html);
                    card.add(textPane, BorderLayout.CENTER);

                    primaryPathPanel.add(card);
                    primaryPathPanel.add(Box.createVerticalStrut(10));
                }
            }
            primaryPathPanel.revalidate();
            primaryPathPanel.repaint();
        });
    }

    /**
     * Shows the summary as escaped HTML text; null is shown as empty.
     */
    public void setStrategicSummary(String summary) {
        SwingUtilities.invokeLater(() -> {
            String text = (summary != null) ? summary : "";
            summaryText.setText("<html><div style='color: #BBBBBB; font-family: Segoe UI; font-size: 11px; padding: 5px;'>"
                    + ErrorReporter.escapeHtml(text) + "</div></html>");
        });
    }

    /**
     * Green and the Pulse Tree button disabled while inference runs, grey and enabled otherwise.
     * This overwrites any colour set by setPulseMode.
     */
    public void setInferenceActive(boolean active) {
        SwingUtilities.invokeLater(() -> {
            pulseLight.setBackground(active ? new Color(50, 255, 100) : Color.GRAY);
            pulseButton.setEnabled(!active);
            pulseLight.repaint();
        });
    }

    /**
     * Replaces the participant list with one label per name; a null entry is shown as "Unknown".
     */
    public void setParticipants(List<String> names) {
        SwingUtilities.invokeLater(() -> {
            participantListPanel.removeAll();
            for (String name : names) {
                String displayName = (name != null) ? name : "Unknown";
                JLabel lbl = new JLabel("<html><div style='color: #CCCCCC;'>" + displayName + "</div></html>");
                lbl.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
                participantListPanel.add(lbl);
            }
            participantListPanel.revalidate();
            participantListPanel.repaint();
        });
    }

    /**
     * Rebuilds the takeaways panel: a placeholder for a null or empty list, otherwise one escaped
     * bullet card per entry, each capped at 100 px high.
     */
    public void setStrategicTakeaways(List<String> takeaways) {
        SwingUtilities.invokeLater(() -> {
            takeawaysPanel.removeAll();
            if (takeaways == null || takeaways.isEmpty()) {
                JLabel lbl = new JLabel(
                        "<html><i style='color: #888888; padding: 10px;'>Monitoring for key breakthroughs...</i></html>");
                takeawaysPanel.add(lbl);
            } else {
                for (String t : takeaways) {
                    JPanel card = new JPanel(new BorderLayout());
                    card.setBackground(new Color(45, 40, 55));
                    card.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
                    card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));

                    String textContent = (t != null) ? t : "";
                    JTextPane text = new JTextPane();
                    text.setContentType("text/html");
                    text.setText(
                            "<html><div style='color: #E0E0E0; font-family: Segoe UI; font-size: 10px;'><b>•</b> "
                                    + ErrorReporter.escapeHtml(textContent) + "</div></html>");
                    text.setEditable(false);
                    text.setOpaque(false);
                    text.setBackground(new Color(0, 0, 0, 0));
                    card.add(text, BorderLayout.CENTER);
                    takeawaysPanel.add(card);
                    takeawaysPanel.add(Box.createVerticalStrut(8));
                }
            }
            takeawaysPanel.revalidate();
            takeawaysPanel.repaint();
        });
    }

    /**
     * Queued modal error dialog centred on the frame.
     */
    public void showError(String msg) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE));
    }

    

    
    /**
     * Panel for scroll panes that should wrap: it keeps the viewport width, so there is no
     * horizontal scrolling, and grows in height, so there is vertical scrolling. Unit and block
     * steps are 16 and 64 px.
     */
    private static class ScrollablePanel extends JPanel implements javax.swing.Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 64;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
    

    
    /**
     * Creates a transparent, read-only HTML pane that wraps its text to its parent's current width
     * and reports the height needed for that width.
     */
    private static JTextPane makeWrappingTextPane() {
        JTextPane pane = new JTextPane() {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }

            @Override
            public Dimension getPreferredSize() {
                // Lays the pane out at the parent's inner width before asking for the preferred
                // size, so the height matches the wrapped text. For example, a 350 px parent with
                // 1 px insets on each side gives 348 px. Before the parent has a width, the pane's
                // natural unwrapped size is used.
                int w = getParent() != null ? getParent().getWidth() : 0;
                if (w > 0) {
                    
                    java.awt.Insets insets = getParent().getInsets();
                    w = w - (insets.left + insets.right);
                    setSize(new Dimension(w, Integer.MAX_VALUE));
                }
                Dimension pref = super.getPreferredSize();
                
                
                // Adds 15 px to the computed height as bottom padding below the wrapped text.
                return new Dimension(pref.width, pref.height + 15);
            }
        };
        pane.setContentType("text/html");
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBackground(new Color(0, 0, 0, 0));
        return pane;
    }

    /**
     * Sets a 25 px step for arrows and wheel and a 100 px step for page moves on both scrollbars.
     */
    private void applyScrollSpeed(JScrollPane sp) {
        sp.getVerticalScrollBar().setUnitIncrement(25);
        sp.getHorizontalScrollBar().setUnitIncrement(25);
        sp.getVerticalScrollBar().setBlockIncrement(100);
        sp.getHorizontalScrollBar().setBlockIncrement(100);
    }
}
