/*
 * Builds an undecorated, always-on-top startup window. A custom-painted gradient panel holds a
 * vertical column of logo, title, build version, a status line and an indeterminate progress bar.
 * The constructor assembles, sizes and centers the window but does not make it visible. Callers
 * then update the status line from any thread through setStatus. The logo comes from a classpath
 * resource and is left out if it cannot be loaded.
 */
package com.obdevex.machineintuition.ui;

import com.obdevex.machineintuition.BuildVersion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Lightweight splash window shown while the application starts.
 */
public class SplashScreen extends JWindow {
    /**
     * Kept as a field because it is the one component whose text changes after construction,
     * through setStatus.
     */
    private final JLabel statusLabel;

    public SplashScreen() {
        BufferedImage logo = loadLogo();

        JPanel content = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // Painting happens on a copy of the Graphics so the antialiasing hint and gradient
                // paint don't carry over to the child components painted afterward; dispose
                // releases only that copy.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setPaint(new GradientPaint(
                        0, 0, new Color(28, 32, 40),
                        0, getHeight(), new Color(15, 17, 22)));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(new Color(70, 80, 100));
                // Subtracting one keeps the outline inside the panel, since drawRect covers width
                // plus one pixels horizontally and height plus one vertically.
                g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                g2.dispose();
            }
        };
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(28, 32, 22, 32));

        JLabel logoLabel = new JLabel();
        logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // When loadLogo returns null the label stays empty and the remaining rows still lay out
        // normally.
        if (logo != null) {
            // Always scaled to 120 by 120, so a non-square source image is stretched.
            Image scaled = logo.getScaledInstance(120, 120, Image.SCALE_SMOOTH);
            logoLabel.setIcon(new ImageIcon(scaled));
        }

        JLabel title = new JLabel("Obdevex Machine Intuition");
        title.setForeground(new Color(225, 230, 240));
        title.setFont(new Font("Segoe UI", Font.BOLD, 18));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setBorder(BorderFactory.createEmptyBorder(14, 0, 4, 0));

        JLabel version = new JLabel("Snapshot " + BuildVersion.get());
        version.setForeground(new Color(140, 150, 165));
        version.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        version.setHorizontalAlignment(SwingConstants.CENTER);

        statusLabel = new JLabel("Starting up…");
        statusLabel.setForeground(new Color(180, 190, 205));
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(18, 0, 8, 0));

        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        progress.setBorderPainted(false);
        progress.setOpaque(false);
        // A preferred width of 0 with an unbounded maximum width lets BoxLayout stretch the bar
        // across the column while holding it 6 pixels tall.
        progress.setPreferredSize(new Dimension(0, 6));
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        progress.setForeground(new Color(80, 160, 240));

        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        // A Y_AXIS BoxLayout positions children by their alignmentX, so every child gets the same
        // center value to stay on one shared axis.
        logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        version.setAlignmentX(Component.CENTER_ALIGNMENT);
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        progress.setAlignmentX(Component.CENTER_ALIGNMENT);

        center.add(logoLabel);
        center.add(title);
        center.add(version);
        center.add(statusLabel);
        center.add(progress);

        content.add(center, BorderLayout.CENTER);

        setContentPane(content);
        setSize(440, 340);
        // Passing null centers the window on the screen.
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
    }

    /** Thread-safe; updates the status line on the EDT. */
    public void setStatus(String text) {
        // Null text is ignored, leaving the previous status visible.
        if (text == null) {
            return;
        }
        // On the event dispatch thread the text is set at once; from any other thread the change
        // is queued, because Swing components must only be touched on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            statusLabel.setText(text);
        } else {
            SwingUtilities.invokeLater(() -> statusLabel.setText(text));
        }
    }

    private BufferedImage loadLogo() {
        // The try-with-resources closes the stream; getResourceAsStream gives null when the
        // resource is absent.
        try (InputStream in = SplashScreen.class.getResourceAsStream("/crystal_ball.png")) {
            if (in != null) {
                return ImageIO.read(in);
            }
        } catch (Exception ignored) {
        }
        // Reached when the resource is missing or reading throws; ImageIO.read can also return
        // null itself for an unrecognized format.
        return null;
    }
}
