/*
 * Stand-in for the social network's image and audio hosts, its captcha images and the widget
 * sources (forismatic, rp5, bash.org.ru, fucking-great-advice, calend.ru), used for running and
 * testing the client: generated PNG images, a generated WAV tone and the widget replies.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

final class Media {
    /** 3x5 glyphs of "0123456789+-", row by row */
    private static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001010010", "111101111101111", "111101111001111", "000010111010000", "000000111000000"};
    private static final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    private static final AtomicInteger turn = new AtomicInteger();

    /** A w×h PNG in colours taken from seed, with the given digits drawn large in the middle. */
    static byte[] png(int w, int h, int seed, String digits) {
        String key = w + "x" + h + ":" + seed + ":" + digits;
        return cache.computeIfAbsent(key, k -> draw(Math.max(1, Math.min(w, 1024)), Math.max(1, Math.min(h, 1024)), seed, digits));
    }

    private static byte[] draw(int w, int h, int seed, String digits) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        float hue = ((seed * 2654435761L) >>> 20 & 1023) / 1024f;
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.95f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.75f));
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.5f, 0.9f));
        g.fillOval(w / 8, h / 8, Math.max(2, w / 3), Math.max(2, w / 3));
        int cell = Math.max(1, Math.min(h / 10, w / Math.max(1, 4 * digits.length() + 1)));
        int x = (w - cell * (4 * digits.length() - 1)) / 2, y = (h - 5 * cell) / 2;
        g.setColor(Color.DARK_GRAY);
        for (char c : digits.toCharArray()) {
            int gi = "0123456789+-".indexOf(c);
            for (int i = 0; gi >= 0 && i < 15; i++) {
                if (GLYPHS[gi].charAt(i) == '1') g.fillRect(x + (i % 3) * cell, y + (i / 3) * cell, cell, cell);
            }
            x += 4 * cell;
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An uploaded image fitted into w×h, as the image hosts serve each size of a photo; bytes that are no image come back as they are. */
    static byte[] scaled(byte[] data, int w, int h) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return data;
            double f = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
            BufferedImage im = new BufferedImage(Math.max(1, (int) (src.getWidth() * f)), Math.max(1, (int) (src.getHeight() * f)), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, im.getWidth(), im.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            return data;
        }
    }

    /** A mono 8 kHz 8-bit WAV tone of the given length. */
    static byte[] wav(int seconds, int hz) {
        int n = 8000 * seconds;
        byte[] b = new byte[44 + n];
        String hdr = "RIFF....WAVEfmt ................data....";
        for (int i = 0; i < 40; i++) b[i] = (byte) hdr.charAt(i);
        le(b, 4, 36 + n);
        le(b, 16, 16);
        le(b, 20, 1 | 1 << 16);
        le(b, 24, 8000);
        le(b, 28, 8000);
        le(b, 32, 1 | 8 << 16);
        le(b, 40, n);
        for (int i = 0; i < n; i++) {
            double fade = Math.min(1, Math.min(i, n - i) / 800.0);
            b[44 + i] = (byte) (128 + 60 * fade * Math.sin(2 * Math.PI * hz * i / 8000));
        }
        return b;
    }

    private static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> 8 * i);
    }

    static String type(byte[] b, String name) {
        if (b.length > 3 && (b[0] & 255) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I') return "image/gif";
        if (b.length > 3 && b[0] == 'R' && b[1] == 'I') return "audio/x-wav";
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "mp3" -> "audio/mpeg";
            case "txt" -> "text/plain; charset=utf-8";
            case "pdf" -> "application/pdf";
            default -> "application/octet-stream";
        };
    }

    // ---- widget sources: each request takes the next of several items

    private static final String[] QUOTES = {"Не бойтесь совершенства, вам его не достичь. (Сальвадор Дали) ",
            "Кто хочет — ищет возможности, кто не хочет — ищет причины. (Сократ) ",
            "Simplicity is prerequisite for reliability. (Edsger Dijkstra) ",
            "Терпение и труд всё перетрут. (Пословица) "};
    private static final String[] ADVICE = {"Сделай резервную копию, блин!", "Don't push to production on Friday.",
            "Пиши тесты, а не оправдания.", "Выспись уже наконец."};
    private static final String[][] BASH = {{"413", "xxx: у меня телефон старый<br>yyy: а клиент?<br>xxx: а клиент новый"},
            {"1024", "- Сколько программистов нужно, чтобы вкрутить лампочку?<br>- Ни одного, это аппаратная проблема."},
            {"2048", "&lt;admin&gt; перезагрузи сервер<br>&lt;user&gt; а какой из них?&nbsp;&#151; все"}};
    private static final String[] HOLIDAYS = {"День программиста", "День радио", "День космонавтики", "Международный день кошек",
            "День рождения Рунета", "Всемирный день чая", "День смеха"};

    /**
     * The real widget sources pick their text from large collections; here a few fixed items
     * repeat in turn, shared by all widgets through one counter.
     */
    private static int next() {
        return turn.getAndIncrement() & 0x7fffffff;
    }

    static byte[] quote() {
        return QUOTES[next() % QUOTES.length].getBytes(StandardCharsets.UTF_8);
    }

    static byte[] advice() {
        int i = next() % ADVICE.length;
        StringBuilder sb = new StringBuilder("{\"id\":\"" + (100 + i) + "\",\"text\":\"");
        for (char c : ADVICE[i].toCharArray()) sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return sb.append("\",\"sound\":\"\"}").toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] bash() {
        String[] q = BASH[next() % BASH.length];
        return ("borq = '<div id=\"b_q\"><span><a href=\"http://bash.org.ru/quote/" + q[0] + "\">#" + q[0] + "</a><' + '/span><' + 'br>"
                + q[1].replace("<br>", "<' + 'br>") + "<' + 'br><' + 'br><' + 'small>bash.org.ru</small></div>';\ndocument.write(borq);\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    static byte[] calendJs() {
        int k = next();
        StringBuilder sb = new StringBuilder("var calendru_c = \"calendru_link\";\ndocument.write('<div class=\"calendru\">");
        sb.append(LocalDate.now().plusDays(1)).append("<br>");
        for (int i = 0; i < 3; i++) {
            sb.append("<a href=\"http://www.calend.ru/holidays/0/0/").append(k + i).append("/\" class=\"+calendru_c+\" >")
                    .append(HOLIDAYS[(k + i) % HOLIDAYS.length]).append("</a><br>");
        }
        return sb.append("</div>');\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] calendPng() {
        return png(120, 60, next() % 7 + 20, String.valueOf(LocalDate.now().plusDays(1).getDayOfMonth()));
    }

    /** The weather informer: a temperature that changes by city and by request. */
    static byte[] informer(String size, int city) {
        String[] wh = size.split("x");
        // The real informer shows a forecast for the city; here the number depends only on the
        // city and on how many widget requests came before.
        int t = (city * 7 + next() * 3) % 41 - 15;
        return png(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), city, (t > 0 ? "+" : "") + t);
    }
}
