/*
 * Writes a job's interlace flag, job parts, output settings and cut sections as the XML shown, and
 * applies such XML back onto a job. Writing and reading share the same names. Each part element is
 * named by its key in JobParts.getAll and carries that part's value map as attributes. Output
 * attributes come from outputValues and return through setOutputValues, which SettingsClipboard
 * also uses with a filtered map. While reading, the job's being-updated flag is set and then
 * restored to its earlier value, and one change is reported at the end if asked.
 */
package org.op.video.job.copypaste;

import java.util.LinkedHashMap;
import java.util.Map;

import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobParts;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A job's settings as XML: {@code <job interlaced=".."><parts><color enabled=".." ../>..</parts>
 * <output codec=".." ../><sections><section start=".." ..><parts>..</parts></section></sections></job>}.
 */
public class JobXml extends BaseXml {
    public String getXml(Job job) {
        try {
            Document doc = newDocument();
            Element root = doc.createElement("job");
            // Stored as "true" or "false" and read back with Boolean.parseBoolean.
            root.setAttribute("interlaced", String.valueOf(job.isInterlaced()));
            root.appendChild(partsElement(doc, job.getJobParts()));
            Element out = doc.createElement("output");
            for (Map.Entry<String, String> e : outputValues(job.getOutputSettings()).entrySet()) {
                out.setAttribute(e.getKey(), e.getValue());
            }
            root.appendChild(out);
            // Photo jobs get no sections element, and parsing ignores one for photos.
            if (!job.isImage()) {
                Element sections = doc.createElement("sections");
                for (CutSection cs : job.getCutSections().getList()) {
                    Element s = doc.createElement("section");
                    s.setAttribute("start", String.valueOf(cs.getStartFrame()));
                    s.setAttribute("end", String.valueOf(cs.getEndFrame()));
                    s.setAttribute("enabled", String.valueOf(cs.isEnabled()));
                    s.setAttribute("merge", String.valueOf(cs.isMergeOwnJobPartsWithJob()));
                    s.appendChild(partsElement(doc, cs.getJobParts()));
                    sections.appendChild(s);
                }
                root.appendChild(sections);
            }
            return toXml(root);
        } catch (Exception e) {
            // Any failure while building the XML is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Applies the XML to the job; with report, the change then goes to the job's persistor. */
    public void parseXml(Job job, String xml, boolean report) {
        try {
            // Runtime errors such as a NumberFormatException from a bad attribute pass through
            // unchanged, and checked parse errors become IllegalArgumentException.
            parseXml(job, parseRoot(xml), report);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Applies the children of a job element. */
    public void parseXml(Job job, NodeList nodes, boolean report) {
        // The parent of the first node is taken as the job element, so the nodes must be that
        // element's children. An empty list leaves the job untouched and reports nothing.
        if (nodes.getLength() > 0) {
            parseXml(job, nodes.item(0).getParentNode(), report);
        }
    }

    private void parseXml(Job job, Node root, boolean report) {
        // The earlier flag is saved and restored rather than cleared, so a caller that is already
        // updating the job, such as a paste, stays marked.
        boolean wasUpdated = job.isBeingUpdated();
        try {
            job.setBeingUpdated(true);
            // Without the attribute, the interlace setting is left as it is.
            String interlaced = attributes(root).get("interlaced");
            if (interlaced != null) {
                job.setInterlaced(Boolean.parseBoolean(interlaced));
            }
            Node parts = getChildNode(root, "parts");
            if (parts != null) {
                readParts(parts, job.getJobParts());
            }
            Node out = getChildNode(root, "output");
            if (out != null) {
                // Only keys present among the attributes are applied.
                setOutputValues(job.getOutputSettings(), attributes(out));
            }
            Node sections = getChildNode(root, "sections");
            if (sections != null && !job.isImage()) {
                // A sections element replaces all existing sections, and an empty one leaves the
                // job with none.
                job.getCutSections().clear();
                NodeList list = sections.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    // Whitespace text nodes and other children are skipped.
                    if (list.item(i).getNodeName().equals("section")) {
                        Map<String, String> a = attributes(list.item(i));
                        CutSection cs = new CutSection(job);
                        // A missing start or end makes parseInt throw; a missing enabled or merge
                        // reads as false.
                        cs.setStartFrame(Integer.parseInt(a.get("start")));
                        cs.setEndFrame(Integer.parseInt(a.get("end")));
                        cs.setEnabled(Boolean.parseBoolean(a.get("enabled")));
                        cs.setMergeOwnJobPartsWithJob(Boolean.parseBoolean(a.get("merge")));
                        Node sp = getChildNode(list.item(i), "parts");
                        if (sp != null) {
                            readParts(sp, cs.getJobParts());
                        }
                        job.getCutSections().add(cs);
                    }
                }
            }
        } finally {
            // The flag is restored even when parsing throws; the change is reported only after a
            // successful run.
            job.setBeingUpdated(wasUpdated);
        }
        if (report) {
            job.changed(false);
        }
    }

    private static Element partsElement(Document doc, JobParts parts) {
        Element e = doc.createElement("parts");
        // Each part key becomes an element name, so keys must be valid XML names.
        for (Map.Entry<String, JobPart> p : parts.getAll().entrySet()) {
            Element pe = doc.createElement(p.getKey());
            for (Map.Entry<String, String> v : p.getValue().getValues().entrySet()) {
                pe.setAttribute(v.getKey(), v.getValue());
            }
            e.appendChild(pe);
        }
        return e;
    }

    private void readParts(Node node, JobParts parts) {
        // Iterates over the job's own parts, so unknown elements in the XML are ignored and parts
        // missing from it keep their values.
        for (Map.Entry<String, JobPart> p : parts.getAll().entrySet()) {
            Node n = getChildNode(node, p.getKey());
            if (n != null) {
                p.getValue().setValues(attributes(n));
            }
        }
    }

    private static Map<String, String> attributes(Node n) {
        Map<String, String> m = new LinkedHashMap<>();
        NamedNodeMap a = n.getAttributes();
        // Nodes without attributes yield an empty map.
        for (int i = 0; a != null && i < a.getLength(); i++) {
            m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
        }
        return m;
    }

    /** The output settings' values by key; SettingsClipboard copies groups of them. */
    static Map<String, String> outputValues(OutputSettings os) {
        Map<String, String> m = new LinkedHashMap<>();
        OutputMeta meta = os.getMeta();
        // The display name is what OutputCodec.getCodec resolves back into a codec.
        m.put("codec", os.getOutCodec().getDisplayName());
        m.put("quality", String.valueOf(os.getQuality()));
        m.put("width", String.valueOf(os.getOutWidth()));
        m.put("height", String.valueOf(os.getOutHeight()));
        m.put("keepAspect", String.valueOf(os.isKeepAspectRatio()));
        m.put("fps", String.valueOf(os.getOutFps()));
        m.put("removeAudio", String.valueOf(os.isRemoveAudio()));
        m.put("volume", String.valueOf(os.getAudioVolume()));
        // No music file is written as an empty string, which setOutputValues turns back into null.
        m.put("music", os.getMusicStream() == null ? "" : os.getMusicStream());
        m.put("imageDurationS", String.valueOf(os.getImageOutputAsVideoDurationS()));
        m.put("individually", String.valueOf(os.isExportSectionsIndividually()));
        m.put("meta", String.valueOf(meta.isEnabled()));
        m.put("artist", meta.getArtist());
        m.put("title", meta.getTitle());
        m.put("comment", meta.getComment());
        m.put("copyright", meta.getCopyright());
        return m;
    }

    /** Sets the values the map holds; the size is taken as it is, without fitting. */
    static void setOutputValues(OutputSettings os, Map<String, String> m) {
        OutputMeta meta = os.getMeta();
        String v;
        // An unknown codec name is ignored. The new codec takes the current quality, so a format
        // change alone keeps the quality.
        if ((v = m.get("codec")) != null && OutputCodec.getCodec(v) != null) {
            OutputCodec c = OutputCodec.getCodec(v);
            c.setQuality(os.getQuality());
            os.setOutCodec(c);
        }
        // Applied after the codec so the quality lands on the new codec.
        if ((v = m.get("quality")) != null) {
            os.setQuality(Integer.parseInt(v));
        }
        if ((v = m.get("keepAspect")) != null) {
            os.setKeepAspectRatio(Boolean.parseBoolean(v));
        }
        // Width and height apply only together. keepAspect is already set above, so the value
        // restored afterwards is the map's.
        if (m.get("width") != null && m.get("height") != null) {
            boolean keep = os.isKeepAspectRatio();
            // Turning fitting off stores the sides exactly. Example: with 1280 x 720 stored and
            // ratio 16:9, 800 x 600 stays 800 x 600 instead of becoming 800 x 450.
            os.setKeepAspectRatio(false);
            os.setOutSize(Integer.parseInt(m.get("width")), Integer.parseInt(m.get("height")));
            os.setKeepAspectRatio(keep);
        }
        if ((v = m.get("fps")) != null) {
            os.setOutFps(Double.parseDouble(v));
        }
        if ((v = m.get("removeAudio")) != null) {
            os.setRemoveAudio(Boolean.parseBoolean(v));
        }
        if ((v = m.get("volume")) != null) {
            os.setAudioVolume(Double.parseDouble(v));
        }
        if ((v = m.get("music")) != null) {
            os.setMusicStream(v.isEmpty() ? null : v);
        }
        if ((v = m.get("imageDurationS")) != null) {
            os.setImageOutputAsVideoDurationS(Double.parseDouble(v));
        }
        if ((v = m.get("individually")) != null) {
            os.setCutSectionsExportIndividually(Boolean.parseBoolean(v));
        }
        if ((v = m.get("meta")) != null) {
            // The meta values are set directly on the OutputMeta, whose setters report no change
            // to the job.
            meta.setEnabled(Boolean.parseBoolean(v));
        }
        if ((v = m.get("artist")) != null) {
            meta.setArtist(v);
        }
        if ((v = m.get("title")) != null) {
            meta.setTitle(v);
        }
        if ((v = m.get("comment")) != null) {
            meta.setComment(v);
        }
        if ((v = m.get("copyright")) != null) {
            meta.setCopyright(v);
        }
    }
}
