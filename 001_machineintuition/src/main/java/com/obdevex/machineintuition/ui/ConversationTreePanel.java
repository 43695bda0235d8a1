/*
 * Draws a forest of predicted conversation branches as a top-down tree inside a scrollable
 * viewport, with the active node and its ancestors highlighted and the most-likely nodes blinking.
 * On each paint, calculateWidths counts leaves per subtree; drawTreeRecursive then splits the
 * horizontal space among siblings in proportion to those counts, records every node's rectangle in
 * nodeRegions and grows maxY. The preferred size is updated afterward so scroll bars follow the
 * content. Tooltips and clicks hit-test against nodeRegions, so they only find nodes after a
 * paint. A Swing timer flips blinkOn, drag pans the viewport, and the wheel scrolls it.
 */
package com.obdevex.machineintuition.ui;

import com.obdevex.machineintuition.model.PredictedBranch;
import com.obdevex.machineintuition.util.ErrorReporter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class ConversationTreePanel extends JPanel {
    /**
     * Root nodes of the forest; setBranches swaps a null list for an empty one so paintComponent
     * can call isEmpty safely.
     */
    private List<PredictedBranch> allBranches = new ArrayList<>();
    /**
     * Compared by equals against each node id; null means no node is active and no path is
     * highlighted.
     */
    private String activeId;
    private java.util.Set<String> mostLikelyPathIds = new java.util.HashSet<>();
    /**
     * Rebuilt on every paint, so hit-testing always reflects the last drawn layout; it stays empty
     * until the first paint with branches.
     */
    private final Map<RoundRectangle2D, PredictedBranch> nodeRegions = new HashMap<>();
    private java.util.function.Consumer<PredictedBranch> onAnalyzeRequested;
    /**
     * Flipped by blinkTimer and read during paint to choose the bright or faded style for
     * most-likely nodes and edges.
     */
    private boolean blinkOn = true;
    private final javax.swing.Timer blinkTimer;

    private static final int NODE_W = 180;
    private static final int NODE_H = 75;
    private static final int VERTICAL_GAP = 80;
    /**
     * Reset at the start of each paint and grown by drawTreeRecursive; maxY plus 100 becomes the
     * preferred height.
     */
    private int maxX = 0;
    private int maxY = 0;


    public ConversationTreePanel() {
        setOpaque(true);
        setBackground(new Color(30, 34, 42));
        setToolTipText(""); // Enable tooltips managed by getToolTipText(MouseEvent)
        
        MouseAdapter mouseAdapter = new MouseAdapter() {
            // Press point in panel coordinates; the drag handler relies on it staying under the
            // cursor.
            private Point origin;

            @Override
            public void mousePressed(MouseEvent e) {
                origin = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (origin != null && getParent() instanceof JViewport) {
                    JViewport viewport = (JViewport) getParent();
                    Point viewPos = viewport.getViewPosition();
                    // Dragging the mouse 10 px right gives dx = -10, so the view moves left and
                    // the content follows the cursor; the panel shifts with the view, so the press
                    // point maps back to the same panel coordinate and origin stays valid.
                    int dx = origin.x - e.getX();
                    int dy = origin.y - e.getY();
                    
                    // Only the lower edge is clamped here, keeping the view position non-negative.
                    int newX = Math.max(0, viewPos.x + dx);
                    int newY = Math.max(0, viewPos.y + dy);
                    
                    viewport.setViewPosition(new Point(newX, newY));
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                handleMouseClick(e);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (getParent() instanceof JViewport) {
                    JViewport viewport = (JViewport) getParent();
                    Point viewPos = viewport.getViewPosition();
                    Dimension viewSize = viewport.getViewSize();
                    Dimension extentSize = viewport.getExtentSize();

                    // Each unit scrolls 60 px, so a notch reporting 3 units moves 180 px.
                    int scrollAmount = e.getUnitsToScroll() * 60;

                    if (e.isShiftDown()) { // Vertical scroll with Shift key
                        // Clamped to the range 0 through view height minus extent; a 900 px view
                        // in a 600 px extent allows positions 0 to 300. This local hides the field
                        // of the same name.
                        int maxY = Math.max(0, viewSize.height - extentSize.height);
                        int newY = Math.max(0, Math.min(viewPos.y + scrollAmount, maxY));
                        viewport.setViewPosition(new Point(viewPos.x, newY));
                    } else { // Default horizontal scroll (side-to-side as viewed)
                        int maxX = Math.max(0, viewSize.width - extentSize.width);
                        int newX = Math.max(0, Math.min(viewPos.x + scrollAmount, maxX));
                        viewport.setViewPosition(new Point(newX, viewPos.y));
                    }
                    // Consumed so an enclosing scroll pane does not scroll a second time.
                    e.consume();
                }
            }
        };
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
        addMouseWheelListener(mouseAdapter);

        // Fires on the event dispatch thread every 600 ms; repaints only when some node is in the
        // most-likely set, since nothing else depends on blinkOn.
        blinkTimer = new javax.swing.Timer(600, e -> {
            blinkOn = !blinkOn;
            if (!mostLikelyPathIds.isEmpty()) {
                repaint();
            }
        });
        blinkTimer.start();
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Linear scan over the last painted rectangles; the first region containing the point
        // supplies the tooltip.
        for (Map.Entry<RoundRectangle2D, PredictedBranch> entry : nodeRegions.entrySet()) {
            if (entry.getKey().contains(e.getPoint())) {
                PredictedBranch b = entry.getValue();
                // Branch text is HTML-escaped before being embedded in the HTML tooltip; a null
                // detail falls back to fixed text.
                return "<html><body style='width: 250px; padding: 5px;'>" +
                        "<b>Label:</b> " + ErrorReporter.escapeHtml(b.getLabel()) + "<br/>" +
                        "<b>Intent:</b> " + ErrorReporter.escapeHtml(b.getIntent()) + "<br/>" +
                        "<b>Analysis:</b><br/>" + (b.getDetail() != null ? ErrorReporter.escapeHtml(b.getDetail()) : "Standard prediction.") +
                        "</body></html>";
            }
        }
        // Returning null means no tooltip is shown over empty space.
        return null;
    }

    /**
     * Only stores the data and requests a repaint; all layout is computed inside paintComponent.
     */
    public void setBranches(List<PredictedBranch> branches, String activeId) {
        this.allBranches = branches != null ? branches : new ArrayList<>();
        this.activeId = activeId;
        repaint();
    }

    public void setMostLikelyPathIds(java.util.Set<String> ids) {
        this.mostLikelyPathIds = ids != null ? ids : new java.util.HashSet<>();
        repaint();
    }

    public void setOnAnalyzeRequested(java.util.function.Consumer<PredictedBranch> callback) {
        this.onAnalyzeRequested = callback;
    }


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Cleared first so rectangles from an earlier layout cannot answer clicks or tooltips.
        nodeRegions.clear();
        // Drawing happens on a copy so the stroke and hint changes do not leak; the copy is
        // disposed on both exit paths.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(2.0f));

        if (allBranches.isEmpty()) {
            g2.setColor(new Color(100, 100, 120, 100));
            // Placeholder text is shifted 80 px left of centre to roughly centre the string.
            g2.drawString("Waiting for first prediction...", getWidth() / 2 - 80, getHeight() / 2);
            g2.dispose();
            return;
        }

        // Calculate subtree widths for proper centering
        Map<PredictedBranch, Integer> subtreeWidths = new HashMap<>();
        // Each root's leaf count is stored in the map before layout reads it.
        for (PredictedBranch root : allBranches) {
            calculateWidths(root, subtreeWidths);
        }

        int startY = 30;
        // Starts from the parent's width (the viewport when scrolled) so a small tree still spans
        // the visible area.
        maxX = (getParent() != null) ? getParent().getWidth() : getWidth();
        maxY = startY;

        int totalLeafs = allBranches.stream().mapToInt(subtreeWidths::get).sum();
        // Allots 200 px per leaf, NODE_W plus a 20 px margin; 5 leaves need 1000 px, but a 1200 px
        // viewport keeps 1200.
        int neededWidth = Math.max(maxX, totalLeafs * 200);

        // Draw Tree
        drawTreeRecursive(g2, allBranches, neededWidth / 2, 10, 0, neededWidth, startY, 1, activeId, subtreeWidths);

        g2.dispose();
        
        // Update preferred size to trigger scroll bars
        Dimension currentPref = getPreferredSize();
        // 100 px of padding below the lowest node bottom.
        Dimension needed = new Dimension(neededWidth, maxY + 100);
        // Only changed sizes are applied, because revalidate triggers layout and another paint,
        // and repeating it every time would keep repainting.
        if (currentPref.width != needed.width || currentPref.height != needed.height) {
            setPreferredSize(needed);
            revalidate();
        }
    }

    /**
     * Returns the leaf count of the subtree; a leaf counts 1, so a root whose children are one
     * leaf and a node with two leaves gets 3.
     */
    private int calculateWidths(PredictedBranch node, Map<PredictedBranch, Integer> map) {
        if (node.getChildren().isEmpty()) {
            map.put(node, 1);
            return 1;
        }
        int w = 0;
        for (PredictedBranch child : node.getChildren()) {
            w += calculateWidths(child, map);
        }
        map.put(node, w);
        return w;
    }


    private void drawTreeRecursive(Graphics2D g2, List<PredictedBranch> branches, int parentX, int parentY, int xStart, int xEnd, int currentY, int depth, String activeId, Map<PredictedBranch, Integer> subtreeWidths) {
        if (branches == null || branches.isEmpty()) return;
        
        // Each count is at least 1 and the list is non-empty, so this sum is never zero for the
        // division below.
        int totalLeafs = branches.stream().mapToInt(subtreeWidths::get).sum();
        double availableW = xEnd - xStart;
        double currentXStart = xStart;

        for (PredictedBranch b : branches) {
            int branchLeafs = subtreeWidths.get(b);
            // With xStart 0, xEnd 1000 and siblings of 1 and 3 leaves, the segments are 250 and
            // 750, and the first node's left edge is 125 - 90 = 35.
            double segmentW = ((double) branchLeafs / totalLeafs) * availableW;
            int nodeX = (int) (currentXStart + (segmentW / 2) - (NODE_W / 2));
            // First-level nodes sit 20 px below startY; deeper nodes sit VERTICAL_GAP below their
            // parent's top, leaving 5 px under a 75 px parent.
            int nodeY = currentY + (depth == 1 ? 20 : VERTICAL_GAP);

            maxX = Math.max(maxX, nodeX + NODE_W);
            maxY = Math.max(maxY, nodeY + NODE_H);

            boolean isActiveNode = b.getId().equals(activeId);
            // True when this node is the active one or one of its ancestors, found by searching
            // the whole subtree below it.
            boolean onActivePath = isNodeInActivePath(b, activeId);
            boolean isMostLikely = mostLikelyPathIds.contains(b.getId());

            // Draw connection
            if (onActivePath || isActiveNode) {
                // Edge styling priority: the active path wins over most-likely, which wins over
                // the default faint line.
                g2.setColor(new Color(95, 167, 255));
                g2.setStroke(new BasicStroke(3.0f));
            } else if (isMostLikely) {
                if (blinkOn) {
                    g2.setColor(new Color(0, 255, 255, 200)); // Bright Cyan when ON
                    g2.setStroke(new BasicStroke(2.5f));
                } else {
                    g2.setColor(new Color(80, 80, 100, 100)); // Faded when OFF
                    g2.setStroke(new BasicStroke(1.5f));
                }
            } else {
                g2.setColor(new Color(80, 80, 100, 150));
                g2.setStroke(new BasicStroke(1.0f));
            }
            // First-level edges start at the top anchor passed in; deeper edges start at the
            // parent's bottom centre and end at this node's top centre.
            g2.drawLine(parentX, parentY + (depth == 1 ? 0 : NODE_H), nodeX + NODE_W / 2, nodeY);

            // Draw Node
            RoundRectangle2D r = new RoundRectangle2D.Float(nodeX, nodeY, NODE_W, NODE_H, 10, 10);
            nodeRegions.put(r, b);
            // Background priority: active node green, then ancestors on the active path, then
            // most-likely nodes shaded by blink state, then the default.
            Color bgColor = isActiveNode ? new Color(98, 214, 143) : (onActivePath ? new Color(50, 70, 100) : (isMostLikely ? (blinkOn ? new Color(55, 65, 85) : new Color(45, 50, 65)) : new Color(45, 50, 65)));
            // The strong border goes to the active node and most-likely nodes only; ancestors on
            // the active path keep the plain border.
            drawNode(g2, r, clipLabel(b.getLabel()), bgColor, isActiveNode || isMostLikely, isMostLikely);

            // Draw Probability
            if (b.getProbability() > 0) {
                g2.setColor(new Color(200, 200, 200, 150));
                g2.setFont(g2.getFont().deriveFont(8f));
                g2.drawString(String.format("%.0f%%", b.getProbability() * 100), nodeX + 5, nodeY + NODE_H + 11);
            }

            // Recurse
            drawTreeRecursive(g2, b.getChildren(), nodeX + NODE_W / 2, nodeY, (int)currentXStart, (int)(currentXStart + segmentW), nodeY, depth + 1, activeId, subtreeWidths);
            
            // Moves the cursor past this sibling's segment so the next sibling starts where this
            // one ended.
            currentXStart += segmentW;
        }
    }


    /**
     * Recursive depth-first search; with a null target nothing is on the path.
     */
    private boolean isNodeInActivePath(PredictedBranch node, String targetId) {
        if (targetId == null) return false;
        if (node.getId().equals(targetId)) return true;
        for (PredictedBranch child : node.getChildren()) {
            if (isNodeInActivePath(child, targetId)) return true;
        }
        return false;
    }

    /**
     * Fills the rounded rectangle, draws a border chosen by highlight and blink state, then writes
     * the label wrapped to fit inside it.
     */
    private void drawNode(Graphics2D g2, RoundRectangle2D r, String text, Color color, boolean highlight, boolean isMostLikely) {
        g2.setColor(color);
        g2.fill(r);
        
        if (highlight) {
            if (isMostLikely) {
                if (blinkOn) {
                    g2.setColor(new Color(0, 255, 255, 220)); // Cyan border
                    g2.setStroke(new BasicStroke(2.5f));
                } else {
                    g2.setColor(new Color(0, 255, 255, 40)); // Dim border
                    g2.setStroke(new BasicStroke(1.5f));
                }
            } else {
                g2.setColor(Color.WHITE);
                g2.setStroke(new BasicStroke(2.5f));
            }
            g2.draw(r);
        } else {
            g2.setColor(new Color(150, 150, 170));
            g2.setStroke(new BasicStroke(1.0f));
            g2.draw(r);
        }

        g2.setColor(Color.WHITE);
        g2.setFont(g2.getFont().deriveFont(10f));
        FontMetrics fm = g2.getFontMetrics();
        // Wrap width leaves 8 px of padding on each side, matching the text x offset below.
        List<String> lines = breakString(text, fm, NODE_W - 16);
        // First baseline is 16 px below the node top; each following line moves down by the font
        // height.
        int textY = (int) r.getY() + 16;
        for (String line : lines) {
            int textX = (int) r.getX() + 8;
            g2.drawString(line, textX, textY);
            textY += fm.getHeight();
        }
    }

    /**
     * Labels longer than 60 characters become their first 57 plus "...", which is exactly 60.
     */
    private String clipLabel(String label) {
        if (label == null) return "";
        return label.length() > 60 ? label.substring(0, 57) + "..." : label;
    }

    /**
     * Greedy word wrap: a word joins the line while the line plus the word measures under
     * maxWidth; a single word wider than maxWidth still gets its own unbroken line.
     */
    private List<String> breakString(String text, FontMetrics fm, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        String currentLine = "";
        for (String word : words) {
            if (fm.stringWidth(currentLine + word) < maxWidth) {
                currentLine += word + " ";
            } else {
                if (!currentLine.isEmpty()) lines.add(currentLine.trim());
                currentLine = word + " ";
            }
        }
        if (!currentLine.isEmpty()) lines.add(currentLine.trim());
        // More than four lines are cut to four with "..." appended to the fourth, so the text
        // stays inside the 75 px node.
        if (lines.size() > 4) {
            lines = lines.subList(0, 4);
            lines.set(3, lines.get(3) + "...");
        }
        return lines;
    }

    private void handleMouseClick(MouseEvent e) {
        for (Map.Entry<RoundRectangle2D, PredictedBranch> entry : nodeRegions.entrySet()) {
            if (entry.getKey().contains(e.getPoint())) {
                PredictedBranch b = entry.getValue();
                // Right button opens the context menu; any other button shows the detail dialog
                // directly.
                if (SwingUtilities.isRightMouseButton(e)) {
                    showContextMenu(b, e.getX(), e.getY());
                } else {
                    showDetail(b);
                }
                // Stops at the first hit so a click handles only one node.
                break;
            }
        }
    }

    private void showContextMenu(PredictedBranch b, int x, int y) {
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        
        javax.swing.JMenuItem detailItem = new javax.swing.JMenuItem("View Details");
        detailItem.addActionListener(e -> showDetail(b));
        
        javax.swing.JMenuItem analyzeItem = new javax.swing.JMenuItem("Analyze with AI");
        analyzeItem.addActionListener(e -> {
            // The callback is optional; without one the menu item does nothing.
            if (onAnalyzeRequested != null) onAnalyzeRequested.accept(b);
        });

        menu.add(detailItem);
        menu.addSeparator();
        menu.add(analyzeItem);
        
        // Shown at the click point in this panel's coordinates.
        menu.show(this, x, y);
    }

    private void showDetail(PredictedBranch b) {
        // Same escaped HTML as the tooltip, rendered wider inside a modal dialog.
        String msg = "<html><body style='width: 280px; padding: 5px;'>" +
                "<b>Label:</b> " + ErrorReporter.escapeHtml(b.getLabel()) + "<br/>" +
                "<b>Intent:</b> " + ErrorReporter.escapeHtml(b.getIntent()) + "<br/>" +
                "<b>Analysis:</b><br/>" + (b.getDetail() != null ? ErrorReporter.escapeHtml(b.getDetail()) : "Standard prediction.") +
                "</body></html>";
        JOptionPane.showMessageDialog(this, msg, "Branch Details", JOptionPane.INFORMATION_MESSAGE);
    }
}
