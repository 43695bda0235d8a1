/*
 * Covers two document jobs. readDocument picks a reader by file extension and turns any failure
 * into an empty string, which extractText then drops. generateMeetingReport parses a JSON
 * specification, falling back to one section holding the raw text, and writes it to a .docx file
 * through addParagraph, which applies styles and font sizes.
 */
package com.obdevex.machineintuition.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/** Reads the text of knowledge documents (PDF, DOCX, text) and writes the .docx session report. */
public class DocumentService {
    private static final Logger LOG = Logger.getLogger(DocumentService.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The document's text, or "" when it cannot be read. */
    public String readDocument(Path file) {
        // Lower-cased, so report.PDF and report.pdf take the same path.
        String name = file.getFileName().toString().toLowerCase();
        try {
            if (name.endsWith(".pdf")) {
                try (PDDocument pdf = Loader.loadPDF(file.toFile())) {
                    return new PDFTextStripper().getText(pdf);
                }
            }
            if (name.endsWith(".docx")) {
                try (InputStream in = Files.newInputStream(file);
                     XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(in))) {
                    return extractor.getText();
                }
            }
            // Any other extension is read as text; Files.readString decodes as UTF-8 and throws on
            // malformed bytes, which the catch below turns into "".
            return Files.readString(file);
        } catch (Exception e) {
            // The exception is logged and swallowed, so a caller cannot tell an unreadable file
            // from an empty one.
            LOG.warning("Could not read document " + file + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Blank results are dropped, so the returned list can be shorter than the input and its
     * positions need not match the input's.
     */
    public List<String> extractText(List<Path> files) {
        List<String> texts = new ArrayList<>();
        for (Path file : files) {
            String text = readDocument(file);
            if (!text.isBlank()) texts.add(text);
        }
        return texts;
    }

    /**
     * Writes the report: the title, then each section's header and its markdown content.
     * A specification that does not parse is kept as the report's text.
     */
    public void generateMeetingReport(Path file, String sessionName, String specJson) throws IOException {
        JsonNode spec;
        try {
            spec = MAPPER.readTree(specJson);
        } catch (Exception e) {
            LOG.warning("Report specification did not parse: " + e.getMessage());
            // The fallback wraps the unparsed text in a single section with the header "Report",
            // so a bad specification still produces a document.
            spec = MAPPER.createObjectNode().set("sections", MAPPER.createArrayNode()
                    .add(MAPPER.createObjectNode().put("header", "Report").put("content", String.valueOf(specJson))));
        }
        String title = spec.path("title").asText("");
        // A missing or blank title falls back to the session name, then to "Session Report".
        if (title.isBlank()) title = sessionName != null ? sessionName : "Session Report";

        // The output file is created or truncated before any paragraph is written, and both
        // resources are closed even when writing fails.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            addParagraph(doc, "Title", title);
            for (JsonNode section : spec.path("sections")) {
                addParagraph(doc, "Heading1", section.path("header").asText(""));
                // Splits on any line-break sequence, so \r\n and \n content give the same lines.
                for (String line : section.path("content").asText("").split("\\R")) {
                    String text = line.strip();
                    if (text.isEmpty()) continue;
                    // Any number of leading hashes becomes a second-level heading: "## Risks"
                    // gives a Heading2 paragraph "Risks".
                    if (text.startsWith("#")) {
                        addParagraph(doc, "Heading2", text.replaceFirst("^#+\\s*", ""));
                    } else if (text.matches("^[-*•]\\s+.*")) {
                        addParagraph(doc, "ListBullet", "• " + text.substring(1).strip());
                    } else {
                        addParagraph(doc, null, text);
                    }
                }
            }
            doc.write(out);
        }
    }

    private static void addParagraph(XWPFDocument doc, String style, String text) {
        XWPFParagraph paragraph = doc.createParagraph();
        if (style != null) paragraph.setStyle(style);
        XWPFRun run = paragraph.createRun();
        // Every "**" is removed, so markdown bold appears as plain text.
        run.setText(text.replace("**", ""));
        // Title gets 20 pt, Heading1 16 pt and Heading2 13 pt, all bold; ListBullet and unstyled
        // paragraphs keep the document's defaults.
        if ("Title".equals(style) || style != null && style.startsWith("Heading")) {
            run.setBold(true);
            run.setFontSize("Title".equals(style) ? 20 : "Heading1".equals(style) ? 16 : 13);
        }
    }
}
