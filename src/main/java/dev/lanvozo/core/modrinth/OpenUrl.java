/*
 * Hands a web address to the desktop's browser through the system's own opener: rundll32's URL
 * handler on Windows, open on macOS and xdg-open elsewhere. Only http and https addresses are
 * passed on. open waits at most half a second for the opener, so a missing opener, one that exits
 * with an error at once, or an address that is not a web address all report false, and the caller
 * can copy the link instead. An opener still running after that wait counts as handed over.
 */
package dev.lanvozo.core.modrinth;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Opens links in the user's browser without AWT, which the game runs headless.
 */
public final class OpenUrl {

    /** How long open waits for the opener to fail before it counts the address as handed over. */
    private static final long WAIT_MILLIS = 500;

    private OpenUrl() {}

    /**
     * Hands {@code url} to the desktop's browser.
     *
     * @return true when the opener took the address, false when it is not an http(s) address or
     *         no opener could take it
     */
    public static boolean open(String url) {
        if (!isWebAddress(url)) {
            return false;
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String> command;
        if (os.contains("win")) {
            command = List.of("rundll32", "url.dll,FileProtocolHandler", url);
        } else if (os.contains("mac")) {
            command = List.of("open", url);
        } else {
            command = List.of("xdg-open", url);
        }
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();
            // An opener that finishes quickly reports through its exit code; one still running
            // (a browser started in the foreground) has taken the address.
            if (process.waitFor(WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                return process.exitValue() == 0;
            }
            return true;
        } catch (IOException e) {
            // No such opener on this system.
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Whether the text parses as an absolute http or https address with a host. */
    private static boolean isWebAddress(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return scheme != null
                    && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
