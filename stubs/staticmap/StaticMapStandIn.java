// Stand-in for the Google Static Maps server (https://maps.googleapis.com/maps/api/staticmap) that
// CarLocationAddressService downloads map images from: after install(), http/https requests for
// that path are answered locally with a solid-colour JPEG and every other http/https URL is
// refused, so no run or test reaches the network. JDK only (no android.*): the URL handler factory
// is JVM-wide and outlives any Robolectric sandbox.
package staticmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;

import javax.imageio.ImageIO;

public final class StaticMapStandIn {

    public static final String HOST = "maps.googleapis.com";
    public static final String PATH = "/maps/api/staticmap";
    public static final int DEFAULT_SIZE = 400;
    private static final int MAX_SIZE = 4096;
    private static final Color COLOUR = new Color(0x5E, 0x8C, 0x5A);

    // This class may be loaded by several class loaders (Robolectric sandboxes) while only the
    // first copy's factory is ever installed, so shared state lives in system properties, where
    // every copy sees it.
    private static final String P_FAILING = "staticmap.standin.failing";
    private static final String P_SERVED = "staticmap.standin.served";
    private static final String P_LAST_URL = "staticmap.standin.lastUrl";

    private StaticMapStandIn() {
    }

    /**
     * Installs the http/https handler factory unless a factory is already set (by another copy of
     * this class, which behaves the same, or by someone else). Never throws.
     *
     * @return true if static map URLs are now answered by this stand-in
     */
    public static boolean install() {
        if (!isActive()) {
            try {
                URL.setURLStreamHandlerFactory(
                        protocol -> "http".equalsIgnoreCase(protocol)
                                || "https".equalsIgnoreCase(protocol)
                                ? new Handler(protocol) : null);
            } catch (Error alreadySet) {
                // URL allows one factory per JVM; keep the existing one.
            }
        }
        return isActive();
    }

    /** Whether https static map URLs reach a stand-in connection (opens no network connection). */
    public static boolean isActive() {
        try {
            URLConnection c = new URL("https://" + HOST + PATH + "?size=1x1").openConnection();
            return c.getClass().getName().equals(Connection.class.getName());
        } catch (IOException e) {
            return false;
        }
    }

    /** While true, every static map request fails with IOException on connect/getInputStream. */
    public static void setFailing(boolean failing) {
        System.setProperty(P_FAILING, Boolean.toString(failing));
    }

    static boolean isFailing() {
        return Boolean.getBoolean(P_FAILING);
    }

    /** Number of static map images served (failed requests not counted). */
    public static int servedCount() {
        return Integer.getInteger(P_SERVED, 0);
    }

    /** The last static map URL requested (served or failed), or null. */
    public static String lastRequestUrl() {
        return System.getProperty(P_LAST_URL);
    }

    /** Clears the counter and last URL and turns failing off. */
    public static void reset() {
        Properties p = System.getProperties();
        synchronized (p) {
            p.remove(P_SERVED);
            p.remove(P_LAST_URL);
            p.remove(P_FAILING);
        }
    }

    /** Parses size=WxH from a query; {DEFAULT_SIZE, DEFAULT_SIZE} if absent or invalid. */
    static int[] requestedSize(String query) {
        // A missing or invalid size gives a 400x400 image here. The Static Maps API answers such a
        // request with an error instead.
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("size=")) {
                    String[] wh = param.substring(5).split("x", -1);
                    try {
                        if (wh.length == 2) {
                            int w = Integer.parseInt(wh[0]);
                            int h = Integer.parseInt(wh[1]);
                            if (w > 0 && h > 0 && w <= MAX_SIZE && h <= MAX_SIZE) {
                                return new int[] {w, h};
                            }
                        }
                    } catch (NumberFormatException e) {
                        // fall through to the default
                    }
                }
            }
        }
        return new int[] {DEFAULT_SIZE, DEFAULT_SIZE};
    }

    static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(COLOUR);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always JPEG here, whereas the Static Maps API gives PNG unless a format is asked for.
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }

    private static final class Handler extends URLStreamHandler {
        private final int defaultPort;

        Handler(String protocol) {
            defaultPort = "https".equalsIgnoreCase(protocol) ? 443 : 80;
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            if (HOST.equalsIgnoreCase(u.getHost()) && PATH.equals(u.getPath())) {
                return new Connection(u);
            }
            throw new IOException("refused: " + u);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return openConnection(u);
        }
    }

    private static final class Connection extends URLConnection {
        private byte[] body;

        Connection(URL u) {
            super(u);
        }

        @Override
        public void connect() throws IOException {
            if (connected) {
                return;
            }
            System.setProperty(P_LAST_URL, url.toString());
            if (isFailing()) {
                throw new IOException("static map stand-in failing: " + url);
            }
            int[] size = requestedSize(url.getQuery());
            body = jpeg(size[0], size[1]);
            connected = true;
            Properties p = System.getProperties();
            synchronized (p) {
                System.setProperty(P_SERVED, Integer.toString(servedCount() + 1));
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return new ByteArrayInputStream(body);
        }
    }
}
