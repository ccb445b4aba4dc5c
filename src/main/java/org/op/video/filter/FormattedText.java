package org.op.video.filter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.op.video.job.Job;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * A text with font, fill colour and optional outline. The font size is in pixels of the job's original
 * frame height; rendering scales it to the frame it is drawn on.
 */
public class FormattedText {
    private final Job job;
    private final String text;
    private Font font = new Font(Font.SANS_SERIF, Font.BOLD, 48);
    private Color colorText = Color.WHITE;
    private Color colorStroke = Color.BLACK;
    private boolean stroke = false;

    public FormattedText(Job job, String text) {
        this.job = job;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Font getFont() {
        return font;
    }

    public Color getColorText() {
        return colorText;
    }

    public Color getColorStroke() {
        return colorStroke;
    }

    public boolean isStroke() {
        return stroke;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setColorText(Color color) {
        this.colorText = color;
    }

    public void setColorStroke(Color color) {
        this.colorStroke = color;
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
    }

    /** The text as an 8-bit BGRA Mat sized for a frame of the given height. */
    Mat render(int frameHeight) {
        double refH = job != null && job.getOriginalSize() != null && job.getOriginalSize().height > 0 ? job.getOriginalSize().height : frameHeight;
        Font f = font.deriveFont((float) Math.max(4, font.getSize2D() * frameHeight / refH));
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D pg = probe.createGraphics();
        pg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        GlyphVector gv = f.createGlyphVector(pg.getFontRenderContext(), text.isEmpty() ? " " : text);
        pg.dispose();
        float sw = stroke ? Math.max(1, f.getSize2D() / 12) : 0;
        Rectangle2D b = gv.getVisualBounds();
        int pad = (int) Math.ceil(sw) + 2;
        int w = (int) Math.ceil(b.getWidth()) + 2 * pad, h = (int) Math.ceil(b.getHeight()) + 2 * pad;
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Shape s = gv.getOutline((float) (pad - b.getX()), (float) (pad - b.getY()));
        if (stroke) {
            g.setColor(colorStroke);
            g.setStroke(new BasicStroke(2 * sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(s);
        }
        g.setColor(colorText);
        g.fill(s);
        g.dispose();
        byte[] abgr = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        byte[] bgra = new byte[abgr.length];
        for (int i = 0; i < abgr.length; i += 4) {
            bgra[i] = abgr[i + 1];
            bgra[i + 1] = abgr[i + 2];
            bgra[i + 2] = abgr[i + 3];
            bgra[i + 3] = abgr[i];
        }
        Mat m = new Mat(img.getHeight(), img.getWidth(), CvType.CV_8UC4);
        m.put(0, 0, bgra);
        return m;
    }
}
