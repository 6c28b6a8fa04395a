package com.st.microxplorer.install;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A built installer or uninstaller jar run in a child JVM, as a user runs it, answered at its
 * prompts on standard input.
 */
final class InstallerProcess {

    private static final long TIMEOUT_MS = 120_000;

    private final Process process;
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;
    private int seen = 0;

    InstallerProcess(Path jar, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.toAbsolutePath().toString()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // as from a terminal without a display
        builder.environment().remove("DISPLAY");
        process = builder.start();
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    int c;
                    while ((c = in.read()) != -1) {
                        output.append((char) c);
                    }
                } catch (IOException e) {
                    output.append(e);
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static InstallerProcess start(String installer, String... args) throws IOException {
        return new InstallerProcess(Path.of("target", installer + "-installer.jar"), args);
    }

    /**
     * Runs the uninstaller in console mode. It works on in a detached JVM, so this waits for the
     * end that it writes to the log file that it names.
     */
    static void uninstall(Path installDir) throws Exception {
        String out = new InstallerProcess(installDir.resolve("Uninstaller/uninstaller.jar"), "-c").finish();
        Matcher log = Pattern.compile("log file: (\\S+)").matcher(out);
        assertTrue(log.find(), out);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!Files.readString(Path.of(log.group(1))).contains("Phase 3 return value")) {
            assertTrue(System.currentTimeMillis() < end, "uninstaller still running");
            Thread.sleep(200);
        }
    }

    /** Waits for the prompt to be printed after the previous one, then types the answer. */
    InstallerProcess answer(String prompt, String line) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        int at;
        while ((at = output.indexOf(prompt, seen)) < 0) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                fail("no prompt \"" + prompt + "\" in:\n" + output);
            }
            Thread.sleep(50);
        }
        seen = at + prompt.length();
        Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        in.write(line + "\n");
        in.flush();
        return this;
    }

    /** Waits for the process to end and returns all that it printed. */
    String finish() throws Exception {
        process.getOutputStream().close();
        assertTrue(process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS), "still running:\n" + output);
        reader.join(TIMEOUT_MS);
        return output.toString();
    }
}
