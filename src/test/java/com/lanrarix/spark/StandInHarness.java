package com.lanrarix.spark;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts CommandRunner as a user does, in a JVM of its own, against the stand-in from stubs/, which
 * is started once for the whole test run and whose request lines the tests read.
 */
final class StandInHarness {
    static final String URL = "http://127.0.0.1:18080";
    static final String TOKEN = "dapi-standin";
    static final String CDE_TOKEN_URL = URL + "/gateway/authtkn/knoxtoken/api/v1/token";
    static final String CDE_URL = URL + "/dex/api/v1";
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String CLASSPATH = System.getProperty("java.class.path");
    private static final Program standIn = startStandIn();

    static final class Program {
        private final Process process;
        private final StringBuffer output = new StringBuffer();
        private final Thread reader;

        Program(ProcessBuilder builder) throws IOException {
            process = builder.redirectErrorStream(true).start();
            reader = new Thread(() -> {
                try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    for (int c = in.read(); c != -1; c = in.read()) {
                        output.append((char) c);
                    }
                } catch (IOException e) {
                    output.append(e);
                }
            });
            reader.start();
        }

        String output() {
            return output.toString();
        }

        /** Waits until the output holds text, and fails if the process ends first. */
        Program await(String text) throws InterruptedException {
            for (int i = 0; i < 1200 && !output().contains(text); i++) {
                if (!process.isAlive() && !output().contains(text)) {
                    reader.join();
                    fail("ended without printing '" + text + "':\n" + output());
                }
                Thread.sleep(100);
            }
            assertTrue(output().contains(text), output());
            return this;
        }

        /** Waits for the end and returns the exit code; the output is then complete. */
        int exitCode() throws InterruptedException {
            if (!process.waitFor(180, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                fail("still running:\n" + output());
            }
            reader.join();
            return process.exitValue();
        }

        /** Ends the process early with SIGTERM, as a user's kill does. */
        int terminate() throws InterruptedException {
            process.destroy();
            return exitCode();
        }

        /** The first value printed as key=value. */
        String value(String key) {
            Matcher matcher = Pattern.compile(Pattern.quote(key + "=") + "(\\S+)").matcher(output());
            assertTrue(matcher.find(), key + " not printed:\n" + output());
            return matcher.group(1);
        }
    }

    private static Program startStandIn() {
        try {
            Program program = new Program(new ProcessBuilder(JAVA, "-cp", CLASSPATH, "stubs/ServiceStandIn.java"));
            Runtime.getRuntime().addShutdownHook(new Thread(program.process::destroy));
            return program.await("Stand-in listening");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Program start(Map<String, String> env, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Dcom.amazonaws.sdk.disableCertChecking=true",
                "-cp", CLASSPATH + File.pathSeparator + "stubs", CommandRunner.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(Map.of("AWS_REGION", "us-east-1", "AWS_ACCESS_KEY_ID", "standin", "AWS_SECRET_ACCESS_KEY", "standin",
                "AWS_JAVA_V1_DISABLE_DEPRECATION_ANNOUNCEMENT", "true", "AZURE_AUTHORITY_HOST", URL, "AZURE_POD_IDENTITY_AUTHORITY_HOST", URL));
        builder.environment().putAll(env);
        return new Program(builder);
    }

    static Program start(String... args) throws IOException {
        return start(Map.of(), args);
    }

    /** Runs to the end; the exit code is then at hand. */
    static Program run(Map<String, String> env, String... args) throws Exception {
        Program program = start(env, args);
        program.exitCode();
        return program;
    }

    static Program run(String... args) throws Exception {
        return run(Map.of(), args);
    }

    /** Waits until the stand-in has served a request whose line holds text. */
    static void assertServed(String text) throws InterruptedException {
        standIn.await(text);
    }

    /** How many request lines of the stand-in hold text. */
    static long served(String text) {
        return standIn.output().lines().filter(line -> line.contains(text)).count();
    }

    static String cdeToken() throws Exception {
        Program program = run("--url", CDE_TOKEN_URL, "--userName", "spark", "--password", "spark-secret");
        assertTrue(program.exitCode() == 0, program.output());
        return program.output();
    }
}
