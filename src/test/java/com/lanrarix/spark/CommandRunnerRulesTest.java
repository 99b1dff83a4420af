/*
 * Tests the rules the jobs rely on: the order in which flags are read, how each poll loop ends
 * when a run fails, checks that response ids match the requested ones, CommandRunnerBase's
 * handling of HTTP replies, and EMR on EKS defaults. Most tests run the program against the
 * harness server using the argument builders of CommandRunnerJobsTest. Where that server cannot
 * give the reply a test needs, fakeServer returns fixed replies by path, and CommandRunnerBase
 * methods are called in-process.
 */
package com.lanrarix.spark;

import static com.lanrarix.spark.CommandRunnerJobsTest.LIVY;
import static com.lanrarix.spark.CommandRunnerJobsTest.VIRTUAL_CLUSTER_FILE;
import static com.lanrarix.spark.CommandRunnerJobsTest.cde;
import static com.lanrarix.spark.CommandRunnerJobsTest.concat;
import static com.lanrarix.spark.CommandRunnerJobsTest.databricks;
import static com.lanrarix.spark.CommandRunnerJobsTest.emrOnEks;
import static com.lanrarix.spark.StandInHarness.TOKEN;
import static com.lanrarix.spark.StandInHarness.URL;
import static com.lanrarix.spark.StandInHarness.assertServed;
import static com.lanrarix.spark.StandInHarness.cdeToken;
import static com.lanrarix.spark.StandInHarness.run;
import static com.lanrarix.spark.StandInHarness.served;
import static com.lanrarix.spark.StandInHarness.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrarix.spark.StandInHarness.Program;
import com.sun.net.httpserver.HttpServer;

/** The rules, branches and error paths that the jobs rest on. */
class CommandRunnerRulesTest {
    /**
     * A fresh directory for each test's cluster files.
     */
    @TempDir
    Path dir;

    /** A server that answers each path with a fixed "status body" reply, for answers that the stand-in never gives. */
    static String fakeServer(String... pathsAndReplies) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context catches every path, so all lookups happen in the handler.
        server.createContext("/", exchange -> {
            // Paths not listed get 404 with an empty JSON object.
            String reply = "404 {}";
            // The arguments are path and reply pairs; if a path is listed twice, the last pair
            // wins.
            for (int i = 0; i < pathsAndReplies.length; i += 2) {
                if (pathsAndReplies[i].equals(exchange.getRequestURI().getPath())) {
                    reply = pathsAndReplies[i + 1];
                }
            }
            // The request body is read fully before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            // Splits at the first space only: "201 {\"id\": 5}" gives status 201 and body {"id":
            // 5}, while "200 " gives an empty body.
            byte[] body = reply.split(" ", 2)[1].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is how empty replies are
            // sent.
            exchange.sendResponseHeaders(Integer.parseInt(reply.split(" ", 2)[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Tests append a prefix such as /run or /submit, so one server can hold several scenarios
        // under separate paths.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    void flagsAreReadLeftToRightAndParametersEndsParsing() throws Exception {
        // --jobid load names the job load_ followed by up to three digits, and the --jobName after
        // --parameters is never read.
        Program program = run("--dbclusterid", "cluster-1", "--url", URL, "--token", TOKEN, "--class", "com.example.Main", "--jobid", "load",
                "--jar", "a.jar", "--jars", " b.jar, c.jar", "--jobType", "streaming", "--parameters", "p  q", "--jobName", "ignored");
        assertEquals(0, program.exitCode(), program.output());
        String jobName = program.value("jobName");
        // The name is read back from the output because its digits vary.
        assertTrue(jobName.matches("load_\\d{1,3}"), jobName);
        // The jar list is trimmed around the commas, and the double space in "p  q" yields no
        // empty parameter.
        assertServed("{\"name\":\"" + jobName + "\",\"existing_cluster_id\":\"cluster-1\",\"libraries\":[{\"jar\":\"a.jar\"},{\"jar\":\"b.jar\"},{\"jar\":\"c.jar\"}],"
                + "\"spark_jar_task\":{\"main_class_name\":\"com.example.Main\",\"parameters\":[\"p\",\"q\"]}}");

        // A --conf with no '=' has no value and ends the run before any request.
        Program noValue = run(concat(LIVY, "--password", "spark-secret", "--conf", "novalue", "--jobName", "no-value", "--parameters", "a"));
        assertEquals(1, noValue.exitCode());
        assertEquals(0, served("\"name\":\"no-value\""));

        // --emrclusterid after --parameters is never read, so no EMR step is added.
        assertEquals(1, run("--jobName", "late-cluster", "--parameters", "x", "--emrclusterid", "j-STANDIN1").exitCode());
        assertEquals(0, served("\"Name\":\"late-cluster\""));
    }

    @Test
    void everyPollLoopEndsInFailureOnAFailedRun() throws Exception {
        Path cluster = Files.writeString(dir.resolve("cluster.json"), "{\"num_workers\": 1}");
        Path virtualCluster = Files.writeString(dir.resolve("vc.json"), VIRTUAL_CLUSTER_FILE);
        // All six programs run at once, and the parameter fail makes each served run fail.
        Program[] programs = {
            start(databricks("failing-batch", "--parameters", "fail")),
            start("--dbclusterjson", cluster.toString(), "--url", URL, "--token", TOKEN, "--jobName", "failing-one-off", "--parameters", "fail"),
            start(concat(LIVY, "--password", "spark-secret", "--jobName", "failing-livy", "--parameters", "fail")),
            start(cde(cdeToken(), "failing-cde", "fail")),
            start("--emrclusterid", "j-STANDIN1", "--jobName", "failing-step", "--parameters", "fail"),
            start(emrOnEks(virtualCluster, "failing-eks", "fail"))};
        // The expected final state for each program, in the same order as the array.
        String[] ends = {"runState=FAILED", "runState=FAILED", "batchState=DEAD", "runState=FAILED", "State: FAILED", "failureReason=USER_ERROR"};
        for (int i = 0; i < programs.length; i++) {
            assertEquals(1, programs[i].exitCode(), programs[i].output());
            assertTrue(programs[i].output().contains(ends[i]), programs[i].output());
        }
        // The batch failure prints the run's error message.
        assertTrue(programs[0].output().contains("message=Job failed with arguments [fail]"), programs[0].output());
        // A new cluster with no log destination prints no log location.
        assertFalse(programs[1].output().contains("Driver log"), programs[1].output());
        // A failed Livy batch pages out its whole log, first line included.
        String livy = programs[2].output();
        // Searching only after the DEAD state proves that the submission line comes from the log
        // printed after failure.
        assertTrue(livy.substring(livy.indexOf("batchState=DEAD")).contains("Submitted failing-livy with arguments [fail]"), livy);
    }

    @Test
    void responseIdsMustMatchTheRequestedOnes() throws Exception {
        // /run returns a different run id from get-output, /job a different job id, /submit a
        // different job id that must be ignored, and /batches a different batch id on the poll.
        String url = fakeServer(
                "/run/api/2.0/jobs/create", "200 {\"job_id\": 1}",
                "/run/api/2.0/jobs/run-now", "200 {\"run_id\": 2}",
                "/run/api/2.0/jobs/runs/get-output", "200 {\"metadata\": {\"job_id\": 1, \"run_id\": 3}}",
                "/job/api/2.0/jobs/create", "200 {\"job_id\": 1}",
                "/job/api/2.0/jobs/run-now", "200 {\"run_id\": 2}",
                "/job/api/2.0/jobs/runs/get-output", "200 {\"metadata\": {\"job_id\": 9, \"run_id\": 2}}",
                "/submit/api/2.0/jobs/runs/submit", "200 {\"run_id\": 2}",
                "/submit/api/2.0/jobs/runs/get", "200 {\"job_id\": 7}",
                "/submit/api/2.0/jobs/runs/get-output", "200 {\"metadata\": {\"job_id\": 9, \"run_id\": 2, \"state\": {\"result_state\": \"SUCCESS\"}}}",
                "/submit/api/2.0/clusters/get", "200 {}",
                "/batches", "201 {\"id\": 5}",
                "/batches/5", "200 {\"id\": 6, \"state\": \"running\"}");
        // The array ends with --url so that each concat supplies the URL first and --parameters
        // last.
        String[] job = {"--dbclusterid", "cluster-1", "--token", TOKEN, "--class", "K", "--jar", "J", "--jobName", "n", "--url"};
        Program run = run(concat(job, url + "/run", "--parameters", "x"));
        assertEquals(1, run.exitCode());
        assertTrue(run.output().contains("Request runid=2 doesn't match with response runid=3"), run.output());
        Program jobId = run(concat(job, url + "/job", "--parameters", "x"));
        assertEquals(1, jobId.exitCode());
        assertTrue(jobId.output().contains("Request jobid=1 doesn't match with response jobid=9"), jobId.output());

        // A one-off run has no stored job, so its job id is not checked.
        Path cluster = Files.writeString(dir.resolve("cluster.json"), "{\"num_workers\": 1}");
        Program submit = run("--dbclusterjson", cluster.toString(), "--url", url + "/submit", "--token", TOKEN, "--jobName", "n", "--parameters", "x");
        assertEquals(0, submit.exitCode(), submit.output());
        // The name comes from the job id in runs/get and the submitted run id, not from the
        // mismatched get-output.
        assertEquals("job-7-run-2", submit.value("jobName"));

        Program livy = run("--class", "K", "--jar", "J", "--url", url + "/batches", "--userName", "u", "--password", "p", "--jobName", "n", "--parameters", "x");
        assertEquals(1, livy.exitCode());
        // The batch is created as 5, but its first poll answers with id 6.
        assertTrue(livy.output().contains("Request batchid=5 doesn't match with response batchid=6"), livy.output());
    }

    @Test
    void processHttpResponseTreatsEmptyAndNonJsonBodiesAndErrorStatuses() throws Exception {
        // Covers an empty success, a non-JSON success, an error with a body, and an error without
        // one.
        String url = fakeServer("/empty", "200 ", "/text", "200 not json", "/error", "404 {\"error_code\": \"X\"}", "/emptyError", "500 ");
        CloseableHttpClient client = CommandRunnerBase.getHttpClient();
        // An empty 200 body yields null rather than an exception.
        assertNull(CommandRunnerBase.processHttpResponse(CommandRunnerBase.executeRequest(client, new HttpGet(url + "/empty"))));
        // The CDE token reader parses the stream itself and refuses an empty body.
        assertThrows(Exception.class, () -> CommandRunnerBase.processHttpResponseStream(CommandRunnerBase.executeRequest(client, new HttpGet(url + "/empty"))));
        RuntimeException notJson = assertThrows(RuntimeException.class,
                () -> CommandRunnerBase.processHttpResponse(CommandRunnerBase.executeRequest(client, new HttpGet(url + "/text"))));
        // A non-JSON body fails with a message that starts with the body and a newline.
        assertTrue(notJson.getMessage().startsWith("not json\n"), notJson.getMessage());
        // An error status fails with the HTTP status line as the message, and the body is left
        // out.
        assertEquals("HTTP/1.1 404 Not Found", assertThrows(RuntimeException.class,
                () -> CommandRunnerBase.processHttpResponse(CommandRunnerBase.executeRequest(client, new HttpGet(url + "/error")))).getMessage());
        assertEquals("HTTP/1.1 500 Internal Server Error", assertThrows(RuntimeException.class,
                () -> CommandRunnerBase.processHttpResponse(CommandRunnerBase.executeRequest(client, new HttpGet(url + "/emptyError")))).getMessage());
    }

    @Test
    void emrOnEksTakesDefaultsWhereTheClusterFileIsSilent() throws Exception {
        // The file names the virtual cluster itself but gives no configuration overrides, so the
        // defaults checked below apply.
        Path file = Files.writeString(dir.resolve("vc.json"), VIRTUAL_CLUSTER_FILE.replace("}", ", \"virtualClusterId\": \"vc-standin1\"}"));
        Program program = run("--emreksclusterjson", file.toString(), "--jar", "s3://bucket/app.py", "--logUri", "s3://flag-logs/",
                "--jobType", "streaming", "--jobName", "eks-defaults", "--parameters", "a");
        assertEquals(0, program.exitCode(), program.output());
        // As a streaming job it exits 0 while the run is RUNNING.
        assertTrue(program.output().contains("jobState=RUNNING"), program.output());
        // With no log URI in the file, the --logUri flag sets the log location.
        assertTrue(program.output().contains("Logs are available at s3://flag-logs/vc-standin1/jobs/" + program.value("jobID") + "/containers/"), program.output());
        assertServed("\"name\":\"eks-defaults\"");
        // The defaults are persistentAppUI ENABLED, a fixed log group name, and the job name as
        // the log stream prefix.
        assertServed("\"configurationOverrides\":{\"monitoringConfiguration\":{\"persistentAppUI\":\"ENABLED\",\"cloudWatchMonitoringConfiguration\":"
                + "{\"logGroupName\":\"TQBD-EMR-EKS\",\"logStreamNamePrefix\":\"eks-defaults\"},\"s3MonitoringConfiguration\":{\"logUri\":\"s3://flag-logs/\"}}}}");
    }
}
