/*
 * Each test runs CommandRunner in a separate JVM through StandInHarness, with the flags a user
 * would type for one job of Databricks, Livy, CDE, EMR or EMR on EKS. It then checks the exit
 * code, the key=value lines the program printed, and the request lines logged by the harness
 * server. assertServed waits until a matching line appears, while served counts matching lines at
 * once, so it is only used for requests that must never happen. Jobs that must be caught mid-run
 * are launched with start, awaited until a state is printed, and then cancelled from a second
 * process, deleted, or terminated. The server's log is shared by every test in the run, so each
 * asserted text carries a job name or id unique to its test.
 */
package com.lanrarix.spark;

import static com.lanrarix.spark.StandInHarness.CDE_TOKEN_URL;
import static com.lanrarix.spark.StandInHarness.CDE_URL;
import static com.lanrarix.spark.StandInHarness.TOKEN;
import static com.lanrarix.spark.StandInHarness.URL;
import static com.lanrarix.spark.StandInHarness.assertServed;
import static com.lanrarix.spark.StandInHarness.cdeToken;
import static com.lanrarix.spark.StandInHarness.run;
import static com.lanrarix.spark.StandInHarness.served;
import static com.lanrarix.spark.StandInHarness.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrarix.spark.StandInHarness.Program;

/** One test for each job that the program offers, started as a user starts it. */
class CommandRunnerJobsTest {
    /**
     * Base flags for a Livy batch. Password, job name and parameters are left for each test to
     * append, because --parameters must come last.
     */
    static final String[] LIVY = {"--class", "com.example.Main", "--jar", "s3://bucket/app.jar", "--url", URL + "/batches", "--userName", "spark"};
    /**
     * Holds exactly one closing brace, so tests add keys by replacing "}" with extra JSON that
     * ends in its own brace.
     */
    static final String VIRTUAL_CLUSTER_FILE = "{\"executionRoleArn\": \"arn:aws:iam::000000000000:role/spark\", \"releaseLabel\": \"emr-6.15.0-latest\"}";

    /**
     * JUnit gives each test a fresh directory for the cluster JSON files it writes.
     */
    @TempDir
    Path dir;

    /**
     * Builds an existing-cluster job with the valid token; the extra flags go after --jobName so a
     * caller can end the array with --parameters.
     */
    static String[] databricks(String jobName, String... more) {
        String[] args = {"--dbclusterid", "cluster-1", "--url", URL, "--token", TOKEN, "--class", "com.example.Main", "--jar", "dbfs:/app.jar", "--jobName", jobName};
        return concat(args, more);
    }

    static String[] concat(String[] first, String... more) {
        // copyOf pads the copy with nulls up to the joint length, which arraycopy then fills; for
        // example 12 base flags plus 4 extra give a 16-slot array.
        String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /**
     * With no --parameters the program only creates the job and prints its jobId;
     * databricksCreateOnly confirms that no run-now is sent.
     */
    static String createOnly(String jobName) throws Exception {
        Program created = run(databricks(jobName));
        assertEquals(0, created.exitCode(), created.output());
        return created.value("jobId");
    }

    /**
     * The token is passed in because it comes from cdeToken, which runs the program in a process
     * of its own.
     */
    static String[] cde(String token, String jobName, String parameters) {
        return new String[] {"--class", "com.example.Main", "--jar", "s3://bucket/app.jar", "--cdeimagename", "spark-runtime", "--url", CDE_URL,
            "--token", token, "--jobName", jobName, "--parameters", parameters};
    }

    /**
     * The --sparkSubmitParameters value starts with "--conf" yet is read as one argument, because
     * it directly follows its flag.
     */
    static String[] emrOnEks(Path file, String jobName, String parameters) {
        return new String[] {"--emreksclusterjson", file.toString(), "--jar", "s3://bucket/app.py", "--sparkSubmitParameters", "--conf spark.executor.cores=2",
            "--logUri", "s3://flag-logs/", "--jobName", jobName, "--parameters", parameters};
    }

    @Test
    void usageWithNoArguments() throws Exception {
        // With no arguments the program must exit 1 and print its usage text.
        Program program = run();
        assertEquals(1, program.exitCode());
        assertTrue(program.output().contains("Usage:"), program.output());
    }

    @Test
    void databricksBatchJobOnExistingCluster() throws Exception {
        // "a.jar,b.jar" is split on commas, and "x y" on spaces.
        Program program = run(databricks("batch-job", "--jars", "a.jar,b.jar", "--parameters", "x y"));
        assertEquals(0, program.exitCode(), program.output());
        String jobId = program.value("jobId");
        // Only asserts that a runId was printed; the value is not needed.
        program.value("runId");
        assertTrue(program.output().contains("runState=SUCCESS"));
        assertTrue(program.output().contains("Driver log is available at dbfs:/cluster-logs/cluster-1/driver/stderr"));
        // The main jar comes first in libraries, followed by the --jars entries in their given
        // order.
        assertServed("\"name\":\"batch-job\",\"existing_cluster_id\":\"cluster-1\",\"libraries\":[{\"jar\":\"dbfs:/app.jar\"},{\"jar\":\"a.jar\"},{\"jar\":\"b.jar\"}]");
        // Batch parameters travel with run-now as jar_params, not inside the job definition.
        assertServed("run-now {\"job_id\":" + jobId + ",\"jar_params\":[\"x\",\"y\"]}");
        // On a normal end the hook is removed, so the job stays.
        assertEquals(0, served("jobs/delete {\"job_id\":" + jobId + "}"));
    }

    @Test
    void databricksStreamingJob() throws Exception {
        // The word wait keeps the served run going, so this only ends because a streaming job
        // exits 0 once the run is RUNNING.
        Program program = run(databricks("streaming-job", "--jobType", "streaming", "--parameters", "wait x"));
        assertEquals(0, program.exitCode(), program.output());
        // Splitting on the text and subtracting one counts its occurrences; "a runState=RUNNING b
        // runState=RUNNING c" splits into three pieces, giving two.
        assertEquals(2, program.output().split("runState=RUNNING").length - 1, program.output());
        // For a streaming job the parameters go into the task itself, so the run-now call below
        // carries only the job id.
        assertServed("\"spark_jar_task\":{\"main_class_name\":\"com.example.Main\",\"parameters\":[\"wait\",\"x\"]}");
        assertServed("run-now {\"job_id\":" + program.value("jobId") + "}");
    }

    @Test
    void databricksCreateOnly() throws Exception {
        // A bad token must fail at job creation with the service's PERMISSION_DENIED code.
        Program wrongToken = run("--dbclusterid", "cluster-1", "--url", URL, "--token", "wrong", "--class", "K", "--jar", "J", "--jobName", "refused");
        assertEquals(1, wrongToken.exitCode());
        assertTrue(wrongToken.output().contains("PERMISSION_DENIED"), wrongToken.output());
        String jobId = createOnly("created-job");
        assertServed("\"name\":\"created-job\"");
        // Zero run-now lines prove that creating a job without parameters never starts it.
        assertEquals(0, served("run-now {\"job_id\":" + jobId + "}"));
    }

    @Test
    void startRunOfExistingDatabricksJob() throws Exception {
        String jobId = createOnly("started-job");
        // --startDatabricksRun starts a run of a stored job, and the program exits 0 as soon as
        // the run is RUNNING.
        Program program = run("--dbclusterid", "cluster-1", "--startDatabricksRun", jobId, "--url", URL, "--token", TOKEN);
        assertEquals(0, program.exitCode(), program.output());
        assertTrue(program.output().contains("runState=RUNNING"), program.output());
        assertServed("run-now {\"job_id\":" + jobId + "}");
    }

    @Test
    void databricksOneOffRunOnNewCluster() throws Exception {
        // The cluster_log_conf destination is what makes the program print a driver log path under
        // that S3 prefix.
        Path cluster = Files.writeString(dir.resolve("cluster.json"),
                "{\"spark_version\": \"13.3.x-scala2.12\", \"num_workers\": 1,\n \"cluster_log_conf\": {\"s3\": {\"destination\": \"s3://cluster-logs/runs\"}}}");
        Program program = run("--dbclusterjson", cluster.toString(), "--url", URL, "--token", TOKEN, "--jobName", "one-off", "--parameters", "--class com.example.Main app.jar a");
        assertEquals(0, program.exitCode(), program.output());
        String runId = program.value("runId");
        // The printed name is built as job-<jobId>-run-<runId> from the ids the service returns.
        assertTrue(program.value("jobName").matches("job-\\d+-run-" + runId), program.output());
        // The path is the log destination, then the served cluster id, then /driver/stderr.
        assertTrue(program.output().contains("Driver log is available at s3://cluster-logs/runs/standin-cluster-db" + runId + "/driver/stderr"), program.output());
        // On a new cluster the whole --parameters string is split on spaces into spark_submit_task
        // parameters.
        assertServed("\"spark_submit_task\":{\"parameters\":[\"--class\",\"com.example.Main\",\"app.jar\",\"a\"]}");
        // Unlike the existing-cluster case, leaving out --parameters still submits a run, with an
        // empty parameter list.
        assertEquals(0, run("--dbclusterjson", cluster.toString(), "--url", URL, "--token", TOKEN, "--jobName", "no-arguments").exitCode());
        assertServed("\"spark_submit_task\":{\"parameters\":[]}");
    }

    @Test
    void azureServicePrincipalSignIn() throws Exception {
        // Service-principal sign-in replaces --token with tenant, client and workspace flags.
        String[] signIn = {"--dbtenantid", "tenant-7", "--dbclientid", "client-7", "--dbsubscriptionid", "sub", "--dbresourcegroupname", "rg", "--dbworkspacename", "ws"};
        String[] noToken = {"--dbclusterid", "cluster-1", "--url", URL, "--class", "com.example.Main", "--jar", "dbfs:/app.jar", "--jobName", "signed-in"};
        // A wrong client secret must fail at sign-in, before any job is created, so no jobId is
        // printed.
        Program wrongSecret = run(concat(concat(noToken, signIn), "--dbclientsecret", "wrong", "--parameters", "a"));
        assertEquals(1, wrongSecret.exitCode(), wrongSecret.output());
        assertFalse(wrongSecret.output().contains("jobId="));

        Program program = run(concat(concat(noToken, signIn), "--dbclientsecret", "azure-secret", "--parameters", "a"));
        assertEquals(0, program.exitCode(), program.output());
        assertTrue(program.output().contains("runState=SUCCESS"), program.output());
        // The two tokens are fetched once each and reused for every later call.
        assertEquals(2, served("POST /tenant-7/oauth2/token grant_type=client_credentials&client_id=client-7&client_secret=azure-secret"));
    }

    @Test
    void azureManagedIdentitySignIn() throws Exception {
        // The job is created with the token, but the delete below has no --token, so the program
        // falls back to the managed-identity endpoint that the harness points at its server.
        String jobId = createOnly("identity-job");
        Program program = run("--deleteDatabricksJob", jobId, "--url", URL);
        assertEquals(0, program.exitCode(), program.output());
        assertServed("GET /metadata/identity/oauth2/token?api-version=2018-02-01&resource=2ff814a6-3304-4ab8-85cb-cd0e6f879c1d");
        assertServed("jobs/delete {\"job_id\":" + jobId + "}");
    }

    @Test
    void cancelDatabricksRun() throws Exception {
        // The parameter wait keeps the run pending on the server, so the program is still polling
        // when the cancel arrives.
        Program running = start(databricks("cancelled-job", "--parameters", "wait"));
        // Waiting for PENDING ensures the runId has been printed before it is read.
        String runId = running.await("runState=PENDING").value("runId");
        Program cancel = run("--cancelDatabricksRun", runId, "--url", URL, "--token", TOKEN);
        assertEquals(0, cancel.exitCode(), cancel.output());
        // The polling program sees the cancelled state and exits 1.
        assertEquals(1, running.exitCode(), running.output());
        assertTrue(running.output().contains("runState=CANCELED"), running.output());
    }

    @Test
    void deleteDatabricksRun() throws Exception {
        // The run is started from a job that createOnly has just made.
        Program started = run("--dbclusterid", "cluster-1", "--startDatabricksRun", createOnly("run-to-delete"), "--url", URL, "--token", TOKEN);
        String[] delete = {"--deleteDatabricksRun", started.value("runId"), "--url", URL, "--token", TOKEN};
        Program program = run(delete);
        assertEquals(0, program.exitCode(), program.output());
        // Deleting the same run again fails, because it no longer exists.
        assertEquals(1, run(delete).exitCode());
    }

    @Test
    void deleteDatabricksJob() throws Exception {
        String[] delete = {"--deleteDatabricksJob", createOnly("job-to-delete"), "--url", URL, "--token", TOKEN};
        Program program = run(delete);
        assertEquals(0, program.exitCode(), program.output());
        Program again = run(delete);
        assertEquals(1, again.exitCode());
        // The second delete reports the service's RESOURCE_DOES_NOT_EXIST code and exits 1.
        assertTrue(again.output().contains("RESOURCE_DOES_NOT_EXIST"), again.output());
    }

    @Test
    void livyBatch() throws Exception {
        Program wrongPassword = run(concat(LIVY, "--password", "wrong", "--jobName", "refused", "--parameters", "a"));
        assertEquals(1, wrongPassword.exitCode());
        // A wrong basic-auth password must surface the HTTP 401 status.
        assertTrue(wrongPassword.output().contains("401"), wrongPassword.output());

        // Each --conf is split at its first '=' only, so spark.b=x=y gives key spark.b with value
        // x=y; --files is split on commas.
        Program program = run(concat(LIVY, "--password", "spark-secret", "--conf", "spark.a=1", "--conf", "spark.b=x=y", "--files", "f1.txt,f2.txt",
                "--proxyUser", "alice", "--jobName", "livy-job", "--parameters", "a b"));
        assertEquals(0, program.exitCode(), program.output());
        // Only asserts that a batch id was printed.
        program.value("LIVY_BATCHID");
        assertTrue(program.output().contains("batchState=SUCCESS"), program.output());
        assertTrue(program.output().contains("proxyUser=alice"), program.output());
        assertTrue(program.output().contains("Job finished"), program.output());
        assertServed("\"name\":\"livy-job\",\"conf\":{\"spark.a\":\"1\",\"spark.b\":\"x=y\"},\"args\":[\"a\",\"b\"],\"files\":[\"f1.txt\",\"f2.txt\"],\"proxyUser\":\"alice\"}");

        // Without --parameters a Livy batch is still submitted, with empty conf and args.
        Program noArguments = run(concat(LIVY, "--password", "spark-secret", "--jobName", "livy-no-arguments"));
        assertEquals(0, noArguments.exitCode(), noArguments.output());
        assertServed("\"name\":\"livy-no-arguments\",\"conf\":{},\"args\":[]}");
    }

    @Test
    void deleteLivyBatch() throws Exception {
        // wait keeps the batch starting, so it can be deleted while the first program polls it.
        Program running = start(concat(LIVY, "--password", "spark-secret", "--jobName", "livy-deleted", "--parameters", "wait"));
        String batchId = running.await("batchState=STARTING").value("LIVY_BATCHID");
        Program program = run("--deleteLivyJob", batchId, "--url", URL + "/batches", "--userName", "spark", "--password", "spark-secret");
        assertEquals(0, program.exitCode(), program.output());
        assertTrue(program.output().contains("msg=deleted"), program.output());
        // After the delete the first program's next poll gets 404 and it exits 1.
        assertEquals(1, running.exitCode());
        assertTrue(running.output().contains("404"), running.output());
    }

    @Test
    void cdeAccessToken() throws Exception {
        // Reading a CDE token with a wrong password must exit 1.
        assertEquals(1, run("--url", CDE_TOKEN_URL, "--userName", "spark", "--password", "wrong").exitCode());
        String token = cdeToken();
        // The whole output must be one run of non-blank characters, with not even a trailing
        // newline, so cdeToken can pass it straight on as the token.
        assertTrue(token.matches("\\S+"), token);
    }

    @Test
    void cdeJob() throws Exception {
        Program program = run(cde(cdeToken(), "cde-job", "a b"));
        assertEquals(0, program.exitCode(), program.output());
        assertTrue(program.output().contains("runState=SUCCEEDED"), program.output());
        // sparkAppURL is only checked to be an http link.
        assertTrue(program.value("sparkAppURL").startsWith("http"), program.output());
        // The job name fills both the job and the spark name, and --cdeimagename becomes
        // runtimeImageResourceName.
        assertServed("POST /dex/api/v1/jobs {\"name\":\"cde-job\",\"spark\":{\"className\":\"com.example.Main\",\"file\":\"s3://bucket/app.jar\",\"name\":\"cde-job\",\"conf\":{},\"args\":[\"a\",\"b\"]},\"type\":\"spark\",\"runtimeImageResourceName\":\"spark-runtime\"}");
        // On a normal end the CDE job definition is kept; the trailing space stops longer job
        // names from matching.
        assertEquals(0, served("DELETE /dex/api/v1/jobs/cde-job "));
    }

    @Test
    void deleteCdeJob() throws Exception {
        String token = cdeToken();
        assertEquals(0, run(cde(token, "cde-deleted", "a")).exitCode());
        String[] delete = {"--deleteCDEJob", "cde-deleted", "--url", CDE_URL};
        // This time the token comes from the CDE_TOKEN environment variable rather than a flag.
        Program program = run(Map.of("CDE_TOKEN", token), delete);
        assertEquals(0, program.exitCode(), program.output());
        // Deleting the same job again exits 1.
        assertEquals(1, run(Map.of("CDE_TOKEN", token), delete).exitCode());
    }

    @Test
    void killCdeRun() throws Exception {
        String token = cdeToken();
        Program running = start(cde(token, "cde-killed", "wait"));
        String runId = running.await("runState=STARTING").value("runId");
        // Kills the run by calling CommandRunner.deleteCDEJobRun in the test JVM; the printed
        // runId must parse as a long.
        CommandRunner.deleteCDEJobRun(Long.parseLong(runId), CDE_URL, token);
        assertEquals(1, running.exitCode(), running.output());
        assertTrue(running.output().contains("runState=KILLED"), running.output());
    }

    @Test
    void emrStep() throws Exception {
        String[] step = {"--emrclusterid", "default", "--jobName", "emr-step", "--parameters", "spark-submit --class com.example.Main s3://bucket/app.jar a b"};
        // The extra variable overrides the harness's default AWS key, and the server then reports
        // no running cluster, so "default" cannot be resolved.
        Program noCluster = run(Map.of("AWS_ACCESS_KEY_ID", "another-account"), step);
        assertEquals(1, noCluster.exitCode());
        assertTrue(noCluster.output().contains("No running emr cluster"), noCluster.output());

        // With the default key, "default" resolves to the served cluster j-STANDIN1.
        Program program = run(step);
        assertEquals(0, program.exitCode(), program.output());
        assertTrue(program.output().contains("clusterId=j-STANDIN1"), program.output());
        assertTrue(program.output().contains("State: COMPLETED"), program.output());
        // The log location is the cluster's S3 log prefix, then the cluster id, then steps/ and
        // the step id.
        assertTrue(program.output().contains("Logs are available at s3://standin-logs/elasticmapreduce/j-STANDIN1/steps/" + program.value("stepId")), program.output());
        // The --parameters string is split on spaces into the Args of a command-runner.jar step.
        assertServed("\"HadoopJarStep\":{\"Jar\":\"command-runner.jar\",\"Args\":[\"spark-submit\",\"--class\",\"com.example.Main\",\"s3://bucket/app.jar\",\"a\",\"b\"]}");

        // A streaming step ends the program with exit 0 while the step is still RUNNING.
        Program streaming = run("--emrclusterid", "j-STANDIN1", "--jobType", "streaming", "--jobName", "emr-streaming", "--parameters", "x");
        assertEquals(0, streaming.exitCode(), streaming.output());
        assertTrue(streaming.output().contains("State: RUNNING"), streaming.output());
    }

    @Test
    void cancelEmrStep() throws Exception {
        Program running = start("--emrclusterid", "j-STANDIN1", "--jobName", "emr-cancelled", "--parameters", "wait");
        String stepId = running.await("State: PENDING").value("stepId");
        // Cancelling needs both the cluster id and the step id.
        Program program = run("--emrclusterid", "j-STANDIN1", "--cancelEMRStep", stepId);
        assertEquals(0, program.exitCode(), program.output());
        assertEquals(1, running.exitCode());
        assertTrue(running.output().contains("State: CANCELLED"), running.output());
    }

    @Test
    void emrOnEksJobRun() throws Exception {
        // Adds configuration overrides before the file's closing brace, with log settings that
        // must override the flags.
        Path file = Files.writeString(dir.resolve("vc.json"), VIRTUAL_CLUSTER_FILE.replace("}", ",\n"
                + "\"configurationOverrides\": {\"applicationConfiguration\": [{\"classification\": \"spark-defaults\", \"properties\": {\"k1\": \"v1\"}},"
                + " {\"classification\": \"spark-log4j\", \"properties\": {\"k2\": \"v2\"}}], \"monitoringConfiguration\": {\"persistentAppUI\": \"DISABLED\","
                + " \"cloudWatchMonitoringConfiguration\": {\"logGroupName\": \"group\", \"logStreamNamePrefix\": \"prefix\"},"
                + " \"s3MonitoringConfiguration\": {\"logUri\": \"s3://file-logs/\"}}}}"));
        // Under the other AWS key no virtual cluster is found and the program exits 1.
        Program noCluster = run(Map.of("AWS_ACCESS_KEY_ID", "another-account"), emrOnEks(file, "eks-none", "a"));
        assertEquals(1, noCluster.exitCode());
        assertTrue(noCluster.output().contains("No running emr virtual cluster"), noCluster.output());

        Program program = run(emrOnEks(file, "eks-job", "a b"));
        assertEquals(0, program.exitCode(), program.output());
        assertTrue(program.output().contains("jobState=COMPLETED"), program.output());
        // The logUri from the file is used rather than the one given by --logUri.
        assertTrue(program.output().contains("Logs are available at s3://file-logs/vc-standin1/jobs/" + program.value("jobID") + "/containers/"), program.output());
        assertServed("\"entryPoint\":\"s3://bucket/app.py\",\"entryPointArguments\":[\"a\",\"b\"],\"sparkSubmitParameters\":\"--conf spark.executor.cores=2\"");
        // Expects the two classifications to be sent as one entry that carries the last
        // classification name and both sets of properties.
        assertServed("\"applicationConfiguration\":[{\"classification\":\"spark-log4j\",\"properties\":{\"k1\":\"v1\",\"k2\":\"v2\"}}],"
                + "\"monitoringConfiguration\":{\"persistentAppUI\":\"DISABLED\",\"cloudWatchMonitoringConfiguration\":{\"logGroupName\":\"group\",\"logStreamNamePrefix\":\"prefix\"},"
                + "\"s3MonitoringConfiguration\":{\"logUri\":\"s3://file-logs/\"}}");
    }

    @Test
    void cancelEmrOnEksJobRun() throws Exception {
        Path file = Files.writeString(dir.resolve("vc.json"), VIRTUAL_CLUSTER_FILE);
        Program running = start(emrOnEks(file, "eks-cancelled", "wait"));
        String jobId = running.await("jobState=PENDING").value("jobID");
        // The EKS job run is cancelled by virtual cluster id plus job id.
        Program program = run("--emrclusterid", "vc-standin1", "--cancelEMREKSJob", jobId);
        assertEquals(0, program.exitCode(), program.output());
        assertEquals(1, running.exitCode());
        assertTrue(running.output().contains("jobState=CANCELLED"), running.output());
    }

    @Test
    void shutdownHooksCleanUpWhenEndedEarly() throws Exception {
        Path file = Files.writeString(dir.resolve("vc.json"), VIRTUAL_CLUSTER_FILE);
        // Each program is left waiting on its own service so that a SIGTERM reaches it mid-run.
        Program batch = start(databricks("hook-batch", "--parameters", "wait"));
        Program streaming = start(databricks("hook-streaming", "--jobType", "streaming", "--parameters", "wait"));
        Program cde = start(cde(cdeToken(), "hook-cde", "wait"));
        Program step = start("--emrclusterid", "j-STANDIN1", "--jobName", "hook-step", "--parameters", "wait");
        Program eks = start(emrOnEks(file, "hook-eks", "wait"));
        // Both Databricks programs are terminated only after PENDING is printed, so their ids are
        // already in the output.
        for (Program program : new Program[] {batch, streaming}) {
            program.await("runState=PENDING").terminate();
        }
        cde.await("runState=STARTING").terminate();
        step.await("State: PENDING").terminate();
        eks.await("jobState=PENDING").terminate();

        // On an early end, a batch job's hook deletes the whole job, while the streaming hook
        // below deletes only the run.
        assertServed("jobs/delete {\"job_id\":" + batch.value("jobId") + "}");
        assertServed("jobs/runs/delete {\"run_id\":" + streaming.value("runId") + "}");
        // The trailing spaces mark the end of the path, so only this test's job or run matches.
        assertServed("DELETE /dex/api/v1/jobs/hook-cde ");
        assertServed("CancelSteps {\"ClusterId\":\"j-STANDIN1\",\"StepIds\":[\"" + step.value("stepId") + "\"]}");
        assertServed("DELETE /virtualclusters/vc-standin1/jobruns/" + eks.value("jobID") + " ");
    }
}
