/*
 * Submits a Spark job to one of several remote services and waits for it: Databricks (a job on an
 * existing cluster, or a one-off run on a new cluster), a Livy batch endpoint, a CDE jobs
 * endpoint, an EMR cluster step, or an EMR on EKS virtual cluster. main reads the flags into local
 * values and JSON builders, then runs exactly one path, picked by the first option that is set.
 * Each path builds its request through the shared factory and sends it either with the HTTP
 * helpers inherited from CommandRunnerBase or with an AWS SDK client. It then polls at a fixed
 * interval until a terminal state, and that state becomes the process exit code. Paths that create
 * remote work register a shutdown hook that carries the new ids, and main unregisters it before
 * its own System.exit. Azure AD tokens are cached in static fields, and factory must be set by
 * main before any builder method runs.
 */
package com.lanrarix.spark;

import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import com.amazonaws.services.elasticmapreduce.model.CancelStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.ClusterState;
import com.amazonaws.services.elasticmapreduce.model.ClusterSummary;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterResult;
import com.amazonaws.services.elasticmapreduce.model.DescribeStepRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeStepResult;
import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.ListClustersRequest;
import com.amazonaws.services.elasticmapreduce.model.ListClustersResult;
import com.amazonaws.services.elasticmapreduce.model.Step;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.model.StepStatus;
import com.amazonaws.services.emrcontainers.AmazonEMRContainers;
import com.amazonaws.services.emrcontainers.AmazonEMRContainersClientBuilder;
import com.amazonaws.services.emrcontainers.model.CancelJobRunRequest;
import com.amazonaws.services.emrcontainers.model.CloudWatchMonitoringConfiguration;
import com.amazonaws.services.emrcontainers.model.Configuration;
import com.amazonaws.services.emrcontainers.model.ConfigurationOverrides;
import com.amazonaws.services.emrcontainers.model.DescribeJobRunRequest;
import com.amazonaws.services.emrcontainers.model.DescribeJobRunResult;
import com.amazonaws.services.emrcontainers.model.JobDriver;
import com.amazonaws.services.emrcontainers.model.JobRun;
import com.amazonaws.services.emrcontainers.model.ListVirtualClustersRequest;
import com.amazonaws.services.emrcontainers.model.ListVirtualClustersResult;
import com.amazonaws.services.emrcontainers.model.MonitoringConfiguration;
import com.amazonaws.services.emrcontainers.model.S3MonitoringConfiguration;
import com.amazonaws.services.emrcontainers.model.SparkSubmitJobDriver;
import com.amazonaws.services.emrcontainers.model.StartJobRunRequest;
import com.amazonaws.services.emrcontainers.model.StartJobRunResult;
import com.amazonaws.services.emrcontainers.model.VirtualCluster;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static and the class is driven only through main, so the static fields are
 * process-wide state shared by the submit methods, the hook registration and the final exit.
 */
public class CommandRunner extends CommandRunnerBase {
    private static final Logger logger = LogManager.getLogger();
    /**
     * The status handed to System.exit at the end of main: 0 for success or for a streaming job
     * seen running, 1 for a failed, cancelled or unknown state or for any exception.
     */
    static int exitCode = 0;
    /**
     * Created once at the start of main with pretty printing on, and used by every builder call,
     * so the public delete and cancel methods throw NullPointerException if called before main has
     * set it.
     */
    static JsonBuilderFactory factory = null;

    /**
     * At most one of these is set per process, by the submit path that created the remote work;
     * main reads them in order to unregister that hook before exiting.
     */
    private static DeleteDatabricksJobHookHandler deleteDBJobHookHandler = null;
    private static DeleteDatabricksRunHookHandler deleteDBRunHookHandler = null;
    private static DeleteCDEJobHookHandler deleteCDEJobHookHandler = null;
    private static DeleteEMRStepHookHandler deleteEMRStepHookHandler = null;
    private static DeleteEMREKSJobHookHandler deleteEMREKSJobHookHandler = null;

    /**
     * Cached Azure AD access tokens for the two audiences, each with its expires_in lifetime in
     * seconds and the epoch second it was fetched; getADTokens4DB refreshes each pair on its own,
     * and the zero start values force a fetch on first use.
     */
    private static String s_adToken4DB = null;
    private static String s_adToken4Management = null;
    private static int s_dbExpireSecs = 0;
    private static int s_mnExpireSecs = 0;
    private static long s_dbRetrieveTimeEpochSecs = 0;
    private static long s_mnRetrieveTimeEpochSecs = 0;

    /**
     * Parses all flags in a single left-to-right pass, then runs one action chosen by a fixed
     * priority among the options that were set. Any exception, whether from a bad flag value, an
     * HTTP call or an SDK call, prints its stack trace and sets exit code 1. The registered hook
     * is removed in every case before the final exit.
     */
    public static void main(String[] args) {
        try {
            int i = 0;

            // With no arguments the usage text is logged and the process exits with 1 before
            // anything else is set up.
            if (args.length == 0) {
                usage();
                System.exit(1);
            }

            // -1 marks each numeric id flag as absent; dispatch tests for greater than -1, so an
            // id of 0 still counts as given.
            int batchId = -1;
            long deleteDatabricksJobID = -1;
            long deleteDatabricksRunID = -1;
            long startDatabricksRunID = -1;
            long cancelDatabricksRunID = -1;

            String cdeJobName = null;
            String className = null;
            String jarFileName = null;

            String urlString = null;
            String dbclusterid = null;
            String dbclusterjson = null;
            String cdeimagename = null;
            String token = null;
            String dbtenantid = null;
            String dbclientid = null;
            String dbclientsecret = null;
            String dbsubscriptionid = null;
            String dbresourcegroupname = null;
            String dbworkspacename = null;

            String parameters = null;

            String sparkjobid = null;

            boolean isStreamingMode = false;
            String proxyUser = null;
            String userName = null;
            String password = null;

            String emrclusterid = null;
            String logUri = null;
            String emrEKSclusterjson = null;
            String emrStepId = null;
            String emrEKSJobId = null;

            // The factory is made before parsing because the --parameters, --conf, --files, --jar
            // and -run branches already build JSON while arguments are being read.
            Map<String, Object> config = new HashMap<>();
            config.put(JsonGenerator.PRETTY_PRINTING, true);
            factory = Json.createBuilderFactory(config);

            JsonObjectBuilder confBuilder = factory.createObjectBuilder();
            JsonArrayBuilder argBuilder = null;
            // Job arguments land in argBuilder, a JSON array for Databricks, Livy and CDE, or in
            // argsToAppend, a plain list for the EMR and EMR on EKS paths; which one depends on
            // flags seen before --parameters.
            List<String> argsToAppend = new ArrayList<>();
            String sparkSubmitParameters = null;
            JsonArrayBuilder filesBuilder = null;
            // Always created, so the Databricks job definition always has a libraries array, empty
            // when no --jar or --jars was given.
            JsonArrayBuilder jarsBuilder = factory.createArrayBuilder();

            boolean isArgAvailable = false;
            // Value flags read their value with args[++i], so a flag given as the last word throws
            // ArrayIndexOutOfBoundsException, which the outer catch turns into exit code 1. Words
            // that match no flag are ignored unless -run has been seen earlier.
            while (i < args.length) {
                if (args[i].equals("--jobid")) {
                    // --jobid makes the name unique by appending an underscore and the result of
                    // getRandomNumber(1000), e.g. 'load' becomes 'load_' followed by that number;
                    // --jobName keeps the name as given, and whichever of the two comes last wins.
                    sparkjobid = args[++i].trim() + "_" + getRandomNumber(1000);
                } else if (args[i].equals("--jobName")) {
                    sparkjobid = args[++i].trim();
                } else if (args[i].equals("--jobType")) {
                    String sparkjobtype = args[++i].trim();
                    // Any other job type, or none, means batch mode, where polling waits for a
                    // terminal state instead of stopping once the job is running.
                    if ("streaming".equalsIgnoreCase(sparkjobtype)) {
                        isStreamingMode = true;
                    }
                } else if (args[i].equals("--cdeimagename")) {
                    cdeimagename = args[++i].trim();
                } else if (args[i].equals("--emrclusterid")) {
                    emrclusterid = args[++i].trim();
                } else if (args[i].equals("--emreksclusterjson")) {
                    emrEKSclusterjson = args[++i].trim();
                } else if (args[i].equals("--logUri")) {
                    logUri = args[++i].trim();
                } else if (args[i].equals("--dbclusterid")) {
                    dbclusterid = args[++i].trim();
                } else if (args[i].equals("--dbclusterjson")) {
                    dbclusterjson = args[++i].trim();
                } else if (args[i].equals("--token")) {
                    token = args[++i].trim();
                } else if (args[i].equals("--dbtenantid")) {
                    dbtenantid = args[++i].trim();
                } else if (args[i].equals("--dbclientid")) {
                    dbclientid = args[++i].trim();
                } else if (args[i].equals("--dbclientsecret")) {
                    dbclientsecret = args[++i].trim();
                } else if (args[i].equals("--dbsubscriptionid")) {
                    dbsubscriptionid = args[++i].trim();
                } else if (args[i].equals("--dbresourcegroupname")) {
                    dbresourcegroupname = args[++i].trim();
                } else if (args[i].equals("--dbworkspacename")) {
                    dbworkspacename = args[++i].trim();
                } else if (args[i].equals("--parameters")) {
                    parameters = args[++i].trim();
                    // Splits on single spaces and drops the empty pieces, so 'a  b' gives two
                    // arguments; an argument that itself contains spaces is still split apart.
                    String[] argsList = parameters.split(" ");
                    argBuilder = factory.createArrayBuilder();
                    for (String argOne : argsList) {
                        argOne = argOne.trim();
                        if (!argOne.isEmpty()) {
                            // The choice uses only flags already parsed, so --emrclusterid or
                            // --emreksclusterjson must come before --parameters for the arguments
                            // to reach the EMR paths.
                            if (emrclusterid == null && emrEKSclusterjson == null) {
                                argBuilder.add(argOne);
                            } else {
                                argsToAppend.add(argOne);
                            }
                        }
                    }
                    // --parameters ends parsing: words after it are never read, so it must be the
                    // last flag on the command line.
                    break;
                } else if (args[i].equals("--url")) {
                    urlString = args[++i].trim();
                } else if (args[i].equals("--deleteLivyJob")) {
                    // A non-numeric id throws NumberFormatException, which the outer catch turns
                    // into exit code 1.
                    batchId = Integer.valueOf(args[++i].trim());
                } else if (args[i].equals("--cancelDatabricksRun")) {
                    cancelDatabricksRunID = Long.valueOf(args[++i].trim());
                } else if (args[i].equals("--startDatabricksRun")) {
                    startDatabricksRunID = Long.valueOf(args[++i].trim());
                } else if (args[i].equals("--deleteDatabricksRun")) {
                    deleteDatabricksRunID = Long.valueOf(args[++i].trim());
                } else if (args[i].equals("--deleteDatabricksJob")) {
                    deleteDatabricksJobID = Long.valueOf(args[++i].trim());
                } else if (args[i].equals("--deleteCDEJob")) {
                    cdeJobName = args[++i].trim();
                } else if (args[i].equals("--cancelEMRStep")) {
                    emrStepId = args[++i].trim();
                } else if (args[i].equals("--cancelEMREKSJob")) {
                    emrEKSJobId = args[++i].trim();
                } else if (args[i].equals("--sparkSubmitParameters")) {
                    sparkSubmitParameters = args[++i].trim();
                } else if (args[i].equals("--class")) {
                    className = args[++i].trim();
                } else if (args[i].equals("--conf")) {
                    String confValue = args[++i].trim();
                    if (!confValue.isEmpty()) {
                        // Splits at the first '=' only, so 'spark.x=a=b' becomes key 'spark.x'
                        // with value 'a=b'; a value with no '=' has no second element and throws,
                        // ending with exit code 1.
                        String[] confValuePair = confValue.split("=", 2);
                        confBuilder.add(confValuePair[0], confValuePair[1]);
                    }
                } else if (args[i].equals("--files")) {
                    String filesValue = args[++i].trim();
                    if (!filesValue.isEmpty()) {
                        filesBuilder = factory.createArrayBuilder();
                        // Entries are split on commas but not trimmed, unlike --jars; an empty
                        // value leaves filesBuilder null, so no files key is sent.
                        String[] filesValuePair = filesValue.split(",");
                        for (int j = 0; j < filesValuePair.length; j++) {
                            filesBuilder.add(filesValuePair[j]);
                        }
                    }
                } else if (args[i].equals("--jar")) {
                    // --jar both records the main jar, which is used as the Livy 'file' and as the
                    // EMR on EKS entry point, and adds it to the Databricks libraries; a second
                    // --jar replaces jarFileName, but both stay in the list.
                    jarFileName = args[++i].trim();
                    JsonObjectBuilder oneJarBuilder = factory.createObjectBuilder();
                    oneJarBuilder.add("jar", jarFileName);
                    jarsBuilder.add(oneJarBuilder);
                } else if (args[i].equals("--jars")) {
                    String jarsValue = args[++i].trim();
                    if (!jarsValue.isEmpty()) {
                        // Each comma-separated entry is trimmed and wrapped as a {"jar": path}
                        // object, the form the Databricks libraries list takes.
                        String[] jarsValuePair = jarsValue.split(",");
                        for (int j = 0; j < jarsValuePair.length; j++) {
                            JsonObjectBuilder oneJarBuilder = factory.createObjectBuilder();
                            oneJarBuilder.add("jar", jarsValuePair[j].trim());
                            jarsBuilder.add(oneJarBuilder);
                        }
                    }
                } else if (args[i].equals("--proxyUser")) {
                    proxyUser = args[++i].trim();
                } else if (args[i].equals("--userName")) {
                    userName = args[++i].trim();
                } else if (args[i].equals("--password")) {
                    password = args[++i].trim();
                } else if (args[i].equals("-run")) {
                    // -run starts a fresh argument array that begins with '-run' itself; every
                    // later word that matches no flag is appended to it, while recognised flags
                    // keep their own meaning.
                    isArgAvailable = true;
                    argBuilder = factory.createArrayBuilder();
                    argBuilder.add("-run");
                } else if (isArgAvailable) {
                    String argOne = args[i].trim();
                    if (!argOne.isEmpty()) {
                        argBuilder.add(argOne);
                    }
                }

                i++;
            }

            // Dispatch order matters. A Databricks cluster id beats every other option; after it
            // come the cluster JSON file, the EMR cluster id, the EMR on EKS JSON file, a class
            // name for Livy or CDE, the Databricks cancel and delete ids, the CDE delete, the Livy
            // batch delete, and finally token retrieval.
            if (dbclusterid != null) {
                CloseableHttpClient httpClient = getHttpClient();

                // --startDatabricksRun runs an already existing job in streaming mode, so only
                // job_id is sent and polling stops once RUNNING has been seen twice.
                if (startDatabricksRunID > -1) {
                    exitCode = runDatabricksJob(true, startDatabricksRunID, urlString, token, null, null, null, null, null, null, argBuilder, httpClient);
                } else {
                    // With no job arguments the job is only created, in streaming mode so that no
                    // cleanup hook is attached, and it is left in place; its id is logged inside
                    // createDatabricksJob.
                    if (argBuilder == null) {
                        createDatabricksJob(true, dbclusterid, urlString, className, token, null, null, null, null, null, null, sparkjobid, factory.createArrayBuilder(), jarsBuilder, httpClient);
                        exitCode = 0;
                    } else {
                        // Create then run: the job id returned by create is the input to run-now,
                        // and the exit code comes from the run's final state.
                        long databricksJobID = createDatabricksJob(isStreamingMode, dbclusterid, urlString, className, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid,
                                dbresourcegroupname, dbworkspacename, sparkjobid, argBuilder, jarsBuilder, httpClient);
                        exitCode = runDatabricksJob(isStreamingMode, databricksJobID, urlString, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname,
                                dbworkspacename, argBuilder, httpClient);
                    }
                }
            } else if (dbclusterjson != null) {
                exitCode = submitJob(dbclusterjson, urlString, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename, sparkjobid, argBuilder);
            } else if (emrclusterid != null) {
                if (emrStepId != null) {
                    // The cancel calls return as soon as the API call does; exitCode stays 0
                    // unless the call throws.
                    cancelEMRStep(emrclusterid, emrStepId);
                }
                else if (emrEKSJobId != null) {
                    cancelEMREKSJob(emrclusterid, emrEKSJobId);
                }
                else {
                    exitCode = submitJobToEMR(emrclusterid, isStreamingMode, sparkjobid, argsToAppend);
                }
            } else if (emrEKSclusterjson != null) {
                exitCode = submitJobToSparkRunningOnEKS(emrEKSclusterjson, isStreamingMode, sparkjobid, sparkSubmitParameters, jarFileName, logUri, argsToAppend);
            } else if (className != null) {
                // Livy and CDE share one Spark payload: className, file, name, conf and args, with
                // files and proxyUser added only when they were given.
                JsonObjectBuilder sparkJobBuilder = factory.createObjectBuilder()
                        .add("className", className)
                        .add("file", jarFileName)
                        .add("name", sparkjobid)
                        .add("conf", confBuilder)
                        .add("args", argBuilder == null ? factory.createArrayBuilder() : argBuilder);
                if (filesBuilder != null) {
                    sparkJobBuilder.add("files", filesBuilder);
                }
                if (proxyUser != null) {
                    sparkJobBuilder.add("proxyUser", proxyUser);
                }

                // With a runtime image name, the payload is nested under 'spark' in a CDE job
                // definition named after the job; otherwise the flat payload is posted directly to
                // the Livy batches URL.
                if (cdeimagename != null) {
                    JsonObject value = factory.createObjectBuilder()
                            .add("name", sparkjobid)
                            .add("spark", sparkJobBuilder)
                            .add("type", "spark")
                            .add("runtimeImageResourceName", cdeimagename)
                            .build();

                    exitCode = submitToCDE(sparkjobid, value, urlString, token);
                } else {
                    JsonObject value = sparkJobBuilder.build();

                    StringEntity params = new StringEntity(value.toString());
                    HttpPost httpRequest = new HttpPost(urlString);
                    httpRequest.setEntity(params);

                    // submitToLivyServer adds the JSON content-type header before sending, and
                    // batchId is still -1 here, so the new batch id is taken from the response.
                    exitCode = submitToLivyServer(httpRequest, batchId, urlString, userName, password);
                }
            } else if (cancelDatabricksRunID > -1) {
                cancelDatabricksRun(cancelDatabricksRunID, urlString, token);
            } else if (deleteDatabricksRunID > -1) {
                deleteDatabricksRun(deleteDatabricksRunID, urlString, token, null, null, null, null, null, null);
            } else if (deleteDatabricksJobID > -1) {
                deleteDatabricksJob(deleteDatabricksJobID, urlString, token, null, null, null, null, null, null);
            } else if (cdeJobName != null) {
                // The CDE delete takes its token from the CDE_TOKEN environment variable, not from
                // --token.
                deleteCDEJob(cdeJobName, urlString, System.getenv("CDE_TOKEN"));
            } else if (batchId > -1) {
                // Deleting a Livy batch targets <url>/<batchId>; submitToLivyServer is reused so
                // that the response is handled and printed the same way.
                HttpDelete httpRequest = new HttpDelete(urlString + "/" + String.valueOf(batchId));
                exitCode = submitToLivyServer(httpRequest, batchId, urlString, userName, password);
            } else {
                // With no action flag, --url is treated as the token endpoint, and the token is
                // written to standard output with no newline so a calling script can capture it
                // exactly.
                System.out.print(getCDEToken(urlString, userName, password));
            }
        } catch (Exception e) {
            e.printStackTrace();
            exitCode = 1;
        }

        // Drop the registered cleanup hook before exiting.
        if (deleteDBJobHookHandler != null) {
            // Unregistering the hook before System.exit keeps it from running on this normal exit,
            // so it only runs if the process is ended early, for example by a signal. The else-if
            // chain works because at most one handler is ever set.
            Runtime.getRuntime().removeShutdownHook(deleteDBJobHookHandler);
        } else if (deleteDBRunHookHandler != null) {
            Runtime.getRuntime().removeShutdownHook(deleteDBRunHookHandler);
        } else if (deleteCDEJobHookHandler != null) {
            Runtime.getRuntime().removeShutdownHook(deleteCDEJobHookHandler);
        } else if (deleteEMRStepHookHandler != null) {
            Runtime.getRuntime().removeShutdownHook(deleteEMRStepHookHandler);
        } else if (deleteEMREKSJobHookHandler != null) {
            Runtime.getRuntime().removeShutdownHook(deleteEMREKSJobHookHandler);
        }

        System.exit(exitCode);
    }

    private static void usage() {
        logger.info("Usage:java com.syncsort.dmexpress.CommandRunner  -jar <localtion of the jar> -args <hadoop args> -region <region where stream is running e.g. us-east-2>");
    }

    /**
     * Scans the top-level keys, ignoring case, for IDParameter and returns its value as a long; if
     * the key occurs more than once, the last occurrence wins. When the key is absent, the whole
     * response is logged and -1 is returned, and callers compare the result with 0 before
     * registering hooks or fetching logs. A value that is not a number throws ClassCastException.
     */
    private static long getJobOrRunId(JsonObject jsonObject, String IDParameter) throws Exception {
        long runOrJobId = -1;

        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (!entry.getKey().equalsIgnoreCase(IDParameter)) {
                continue;
            }

            runOrJobId = ((JsonNumber) jsonValue).longValue();
        }

        if (runOrJobId == -1) {
            logger.info(jsonObject);
        }

        return runOrJobId;
    }

    /**
     * Reads the whole file as UTF-8 and strips CR/LF line breaks before parsing, so the content
     * must be a single JSON object; a top-level array or malformed JSON makes readObject throw.
     */
    private static JsonObject getJsonFromFile(String fileName) throws Exception {
        String jsonObjectStr = new String(Files.readAllBytes(Paths.get(fileName)), "UTF-8");
        jsonObjectStr = jsonObjectStr.replaceAll("\r?\n", "");

        JsonReader reader = Json.createReader(new StringReader(jsonObjectStr));
        JsonObject jsonObject = reader.readObject();
        reader.close();

        return jsonObject;
    }

    /**
     * Makes a one-off Databricks run on a new cluster. It posts runs/submit with the cluster spec
     * read from the dbclusterjson file and a spark_submit_task whose parameters are the job
     * arguments, then polls every 30 seconds. No shutdown hook is registered on this path. The job
     * id is looked up only to log a combined name, e.g. job 12 with run 345 logs
     * jobName=job-12-run-345.
     */
    private static int submitJob(String dbclusterjson, String urlString, String token, String dbtenantid, String dbclientid, String dbclientsecret,
                                 String dbsubscriptionid, String dbresourcegroupname, String dbworkspacename, String jobName, JsonArrayBuilder argBuilder) throws Exception {
        // This local shadows the static exitCode; main assigns the returned value to the field.
        int exitCode = 0;

        JsonObjectBuilder sparkSubmitTask = factory.createObjectBuilder()
                .add("parameters", argBuilder == null ? factory.createArrayBuilder() : argBuilder);
        JsonObject value = factory.createObjectBuilder()
                .add("run_name", jobName)
                .add("new_cluster", getJsonFromFile(dbclusterjson))
                .add("spark_submit_task", sparkSubmitTask)
                .build();

        StringEntity params = new StringEntity(value.toString());

        String submitJobUrl = urlString + "/api/2.0/jobs/runs/submit";
        HttpPost httpRequest = new HttpPost(submitJobUrl);
        httpRequest.setEntity(params);
        addDatabricksHeader(httpRequest, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);

        CloseableHttpClient httpClient = getHttpClient();
        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        long runId = getJobOrRunId(jsonObject, "run_id");
        logger.info("runId=" + runId);

        long jobId = getJobIdFromRunId(urlString, runId, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename, httpClient);
        logger.info("jobName=job-" + jobId+"-run-" +runId);

        String resultState = null;
        Map<String, String> jobStateMap = new HashMap<String, String>();
        // jobStateMap lives across polls, so a cluster_id seen in any earlier response is still
        // there after the loop. Any state other than SUCCESS or the listed failures, such as a
        // life-cycle state reported before a result exists, means the run is still going.
        for (; ; ) {
            // Passing -1 as the job id turns off the job id cross-check in getJobState, since this
            // run was not started from a stored job.
            getJobState(false, urlString, runId, -1, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename, httpClient, jobStateMap);
            resultState = jobStateMap.get("result_state");
            logger.info("runState=" + resultState);

            if ("SUCCESS".equals(resultState)) {
                exitCode = 0;
                break;
            } else if (resultState == null || "FAILED".equals(resultState) || "TIMEDOUT".equals(resultState) || "CANCELED".equals(resultState)) {
                exitCode = 1;
                break;
            } else {
                Thread.sleep(30000);
            }
        }

        if (runId > 0) {
            // The log location is looked up from the cluster recorded while polling; a null result
            // means that cluster has no dbfs or s3 log destination, and nothing is printed.
            String jobLogLocation = getJobLog(urlString, jobStateMap.get("cluster_id"), token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename, httpClient);
            if (jobLogLocation != null) {
                // jobLogLocation already ends with the cluster id and '/', so these become paths
                // such as <destination>/<cluster>/driver/stderr.
                logger.info("Driver log is available at " + jobLogLocation + "driver/stderr");
                logger.info("Executor logs are available at " + jobLogLocation + "executor/<app_id>/<executor_id>/stderr");
            }
        }

        return exitCode;
    }

    /**
     * Creates a stored job bound to an existing cluster, listing every --jar and --jars entry as a
     * library. In streaming mode the job arguments are fixed in the job definition. In batch mode
     * they are left out here and sent per run as jar_params by runDatabricksJob, so both methods
     * must be called with the same mode. Returns the job id, or -1 when the response has none.
     */
    private static long createDatabricksJob(boolean isStreamingMode, String dbclusterid, String urlString, String className, String token, String dbtenantid, String dbclientid, String dbclientsecret,
                                            String dbsubscriptionid, String dbresourcegroupname, String dbworkspacename, String jobName, JsonArrayBuilder argBuilder, JsonArrayBuilder jarsBuilder,
                                            CloseableHttpClient httpClient) throws Exception {
        JsonObject jsonObject;

        JsonObjectBuilder sparkJarTask = null;
        if (isStreamingMode) {
            sparkJarTask = factory.createObjectBuilder()
                    .add("main_class_name", className)
                    .add("parameters", argBuilder);
        } else {
            sparkJarTask = factory.createObjectBuilder()
                    .add("main_class_name", className);
        }

        jsonObject = factory.createObjectBuilder()
                .add("name", jobName)
                .add("existing_cluster_id", dbclusterid)
                .add("libraries", jarsBuilder)
                .add("spark_jar_task", sparkJarTask)
                .build();

        StringEntity params = new StringEntity(jsonObject.toString());

        String createJobUrl = urlString + "/api/2.0/jobs/create";
        HttpPost httpRequest = new HttpPost(createJobUrl);
        httpRequest.setEntity(params);
        addDatabricksHeader(httpRequest, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        jsonObject = processHttpResponse(httpResponse);

        long jobId = getJobOrRunId(jsonObject, "job_id");
        logger.info("jobId=" + jobId);

        logger.info("jobName=" + jobName);

        // Register shutdown hook to cleanup
        if (!isStreamingMode) {
            // Only batch mode gets a job-level hook; in streaming mode runDatabricksJob attaches a
            // run-level hook instead. A job id of 0 or -1 registers nothing.
            if (jobId > 0) {
                deleteDBJobHookHandler = new DeleteDatabricksJobHookHandler(jobId, urlString, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);
                Runtime.getRuntime().addShutdownHook(deleteDBJobHookHandler);
            }
        }

        return jobId;
    }

    /**
     * Starts a run of jobId through run-now and polls it every 20 seconds. Batch mode sends the
     * job arguments as jar_params, while streaming mode sends only job_id because the arguments
     * are already stored in the job. Returns 0 for SUCCESS, or in streaming mode once RUNNING has
     * been seen twice; returns 1 for FAILED, TIMEDOUT, CANCELED or a missing state.
     */
    private static int runDatabricksJob(boolean isStreamingMode, long jobId, String urlString, String token, String dbtenantid, String dbclientid, String dbclientsecret, String dbsubscriptionid,
                                        String dbresourcegroupname, String dbworkspacename, JsonArrayBuilder argBuilder, CloseableHttpClient httpClient) throws Exception {
        // This local shadows the static exitCode; the caller stores the returned value.
        int exitCode = 0;

        JsonObject jsonObject;

        JsonObject value = null;
        if (isStreamingMode) {
            value = factory.createObjectBuilder()
                    .add("job_id", jobId)
                    .build();
        } else {
            value = factory.createObjectBuilder()
                    .add("job_id", jobId)
                    .add("jar_params", argBuilder)
                    .build();
        }

        StringEntity params = new StringEntity(value.toString());

        String runJobUrl = urlString + "/api/2.0/jobs/run-now";
        HttpPost httpRequest = new HttpPost(runJobUrl);
        httpRequest.setEntity(params);

        addDatabricksHeader(httpRequest, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        jsonObject = processHttpResponse(httpResponse);

        long runId = getJobOrRunId(jsonObject, "run_id");
        logger.info("runId=" + runId);
        // In streaming mode the run, not the job definition, is what the hook is given; batch mode
        // already has the job-level hook from createDatabricksJob.
        if (isStreamingMode) {
            if (runId > 0) {
                deleteDBRunHookHandler = new DeleteDatabricksRunHookHandler(runId, urlString, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);
                Runtime.getRuntime().addShutdownHook(deleteDBRunHookHandler);
            }
        }

        String runState = null;
        Map<String, String> jobStateMap = new HashMap<String, String>();
        int runningCount = 0;
        for (; ; ) {
            // jobId is passed so that each poll confirms the response belongs to this job and run;
            // a mismatch throws and ends the process with exit code 1.
            getJobState(isStreamingMode, urlString, runId, jobId, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename, httpClient, jobStateMap);
            runState = jobStateMap.get("result_state");
            logger.info("runState=" + runState);

            if ("SUCCESS".equals(runState)) {
                exitCode = 0;
                break;
            } else if (runState == null || "FAILED".equals(runState) || "TIMEDOUT".equals(runState) || "CANCELED".equals(runState)) {
                exitCode = 1;
                break;
            } else if (isStreamingMode && "RUNNING".equals(runState)) {
                if (runningCount > 0) {
                    exitCode = 0;
                    break;
                } else {
                    runningCount++;
                }
            } else {
                // Reached for every non-terminal state, including RUNNING in batch mode.
                Thread.sleep(20000);
            }
        }

        if (runId > 0) {
            String jobLogLocation = getJobLog(urlString, jobStateMap.get("cluster_id"), token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename, httpClient);
            if (jobLogLocation != null) {
                logger.info("Driver log is available at " + jobLogLocation + "driver/stderr");
                logger.info("Executor logs are available at " + jobLogLocation + "executor/<app_id>/<executor_id>/stderr");
            }
        }

        return exitCode;
    }

    /**
     * Posts jobs/delete for jobId with the same header logic as the submit path, where a null
     * token switches to Azure AD tokens built from the other arguments. A fresh HTTP client is
     * used and the response content is discarded. Because it builds JSON through factory, main
     * must have run first.
     */
    public static void deleteDatabricksJob(long jobId, String urlString, String token, String dbtenantid, String dbclientid, String dbclientsecret,
                                           String dbsubscriptionid, String dbresourcegroupname, String dbworkspacename) throws Exception {
        JsonObject value = factory.createObjectBuilder()
                .add("job_id", jobId)
                .build();

        StringEntity params = new StringEntity(value.toString());

        String deleteJobUrl = urlString + "/api/2.0/jobs/delete";
        HttpPost httpRequest = new HttpPost(deleteJobUrl);
        httpRequest.setEntity(params);
        addDatabricksHeader(httpRequest, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);

        CloseableHttpClient httpClient = getHttpClient();
        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        processHttpResponse(httpResponse);
    }

    /**
     * Cancels a run by id. All Azure AD arguments are passed as null, so with a null token
     * getADTokens4DB gets no tenant or secret and takes the managed-identity branch.
     */
    public static void cancelDatabricksRun(long runId, String urlString, String token) throws Exception {
        JsonObject value = factory.createObjectBuilder()
                .add("run_id", runId)
                .build();

        StringEntity params = new StringEntity(value.toString());

        String cancelJobUrl = urlString + "/api/2.0/jobs/runs/cancel";
        HttpPost httpRequest = new HttpPost(cancelJobUrl);
        httpRequest.setEntity(params);
        addDatabricksHeader(httpRequest, token, null, null, null, null, null, null);

        CloseableHttpClient httpClient = getHttpClient();
        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        processHttpResponse(httpResponse);
    }

    /**
     * Same request shape as cancelDatabricksRun but posts runs/delete, and it takes the Azure AD
     * arguments so it can authenticate the same way the run was created.
     */
    public static void deleteDatabricksRun(long runId, String urlString, String token, String dbtenantid, String dbclientid, String dbclientsecret,
                                           String dbsubscriptionid, String dbresourcegroupname, String dbworkspacename) throws Exception {
        JsonObject value = factory.createObjectBuilder()
                .add("run_id", runId)
                .build();

        StringEntity params = new StringEntity(value.toString());

        String deleteJobUrl = urlString + "/api/2.0/jobs/runs/delete";
        HttpPost httpRequest = new HttpPost(deleteJobUrl);
        httpRequest.setEntity(params);
        addDatabricksHeader(httpRequest, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);

        CloseableHttpClient httpClient = getHttpClient();
        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        processHttpResponse(httpResponse);
    }

    /**
     * Supports two kinds of authentication. With a token it sends a plain bearer header. With a
     * null token it gets the cached or freshly fetched Azure AD tokens, sends the workspace token
     * as the bearer, the management token in its own header, and the workspace resource path, e.g.
     * subscription 'sub1', group 'rg1' and workspace 'ws1' give
     * /subscriptions/sub1/resourceGroups/rg1/providers/Microsoft.Databricks/workspaces/ws1. Null
     * parts are formatted as the text 'null'.
     */
    private static void addDatabricksHeader(HttpRequestBase httpRequest, String token, String dbtenantid, String dbclientid, String dbclientsecret,
                                            String dbsubscriptionid, String dbresourcegroupname, String dbworkspacename) throws Exception {
        if (token == null) {
            String[] adTokens = new String[2];
            getADTokens4DB(dbtenantid, dbclientid, dbclientsecret, adTokens);

            httpRequest.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + adTokens[0]);
            httpRequest.addHeader("X-Databricks-Azure-SP-Management-Token", adTokens[1]);

            String workspaceResourceId = String.format("/subscriptions/%s/resourceGroups/%s/providers/Microsoft.Databricks/workspaces/%s", dbsubscriptionid, dbresourcegroupname, dbworkspacename);
            httpRequest.addHeader("X-Databricks-Azure-Workspace-Resource-Id", workspaceResourceId);
        } else {
            httpRequest.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        }

        httpRequest.addHeader("content-type", "application/json");
        httpRequest.addHeader("User-Agent", "PreciselyConnect");
    }

    /**
     * Refreshes each cached token when fewer than 90 seconds of its lifetime remain, then returns
     * both in adTokens as [databricks token, management token]. E.g. fetched at time T with
     * expires_in 3599: at T+3509 the test is 3509+90=3599 > 3599, which is false, so the cache is
     * reused; at T+3510 it is 3600 > 3599 and a new token is fetched.
     */
    private static void getADTokens4DB(String dbtenantid, String dbclientid, String dbclientsecret, String[] adTokens) throws Exception {
        long currentTimeEpochSecs = System.currentTimeMillis() / 1000;

        if ((currentTimeEpochSecs - s_dbRetrieveTimeEpochSecs + 90) > s_dbExpireSecs) {
            String[] adTokenInfo = new String[2];
            getADToken4SpecifiedAudience(dbtenantid, dbclientid, dbclientsecret, "databricks", adTokenInfo);
            s_adToken4DB = adTokenInfo[0];
            s_dbExpireSecs = Integer.parseInt(adTokenInfo[1]);
            s_dbRetrieveTimeEpochSecs = currentTimeEpochSecs;
        }

        if ((currentTimeEpochSecs - s_mnRetrieveTimeEpochSecs + 90) > s_mnExpireSecs) {
            String[] adTokenInfo = new String[2];
            getADToken4SpecifiedAudience(dbtenantid, dbclientid, dbclientsecret, "management", adTokenInfo);
            s_adToken4Management = adTokenInfo[0];
            s_mnExpireSecs = Integer.parseInt(adTokenInfo[1]);
            s_mnRetrieveTimeEpochSecs = currentTimeEpochSecs;
        }

        adTokens[0] = s_adToken4DB;
        adTokens[1] = s_adToken4Management;
    }

    /**
     * Fetches one access token for the given audience and stores access_token and expires_in in
     * adTokenInfo. 'databricks' maps to a fixed resource identifier, and every other audience uses
     * the management resource, which is kept already URL-encoded because it is pasted unchanged
     * into a form body or query string.
     */
    private static void getADToken4SpecifiedAudience(String dbtenantid, String dbclientid, String dbclientsecret, String audience, String[] adTokenInfo) throws Exception {
        String adResource;
        if (audience.equals("databricks")) {
            adResource = "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d";
        } else {
            adResource = "https%3A%2F%2Fmanagement.core.windows.net%2F";
        }

        JsonObject jsonObject = null;
        // Tenant and secret both present selects the client-credentials grant, posted as a form to
        // the tenant's token endpoint; otherwise a managed-identity token is requested with GET.
        if (dbtenantid != null && dbclientsecret != null) { // sp credential
            String endpoint = String.format(System.getenv().getOrDefault("AZURE_AUTHORITY_HOST", "https://login.microsoftonline.com") + "/%s/oauth2/token", dbtenantid);
            URL url = new URL(endpoint);

            String postData = String.format("grant_type=client_credentials&client_id=%s&client_secret=%s&resource=%s", dbclientid, dbclientsecret, adResource);
            byte[] postDataBytes = postData.getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            conn.getOutputStream().write(postDataBytes);

            InputStream inputStream = conn.getInputStream();
            JsonReader reader = Json.createReader(inputStream);
            jsonObject = reader.readObject();
        } else { // use system assigned or user assigned managed identity
            String endpoint = String.format(System.getenv().getOrDefault("AZURE_POD_IDENTITY_AUTHORITY_HOST", "http://169.254.169.254") + "/metadata/identity/oauth2/token?api-version=2018-02-01&resource=%s", adResource);
            if (dbclientid != null) {
                endpoint += "&client_id=" + dbclientid;
            }
            HttpRequestBase httpRequest = new HttpGet(endpoint);

            // The managed-identity metadata endpoint needs the Metadata: true header on every
            // token request.
            httpRequest.addHeader("Metadata", "true");

            CloseableHttpClient httpClient = getHttpClient();
            CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
            jsonObject = processHttpResponse(httpResponse);
        }

        // expires_in is read with getString, so it must arrive as a JSON string; getADTokens4DB
        // then parses it with Integer.parseInt.
        adTokenInfo[0] = jsonObject.getString("access_token");
        adTokenInfo[1] = jsonObject.getString("expires_in");
    }

    /**
     * Sends a Livy batch create (POST) or delete (DELETE) with an HTTP client built from the user
     * name and password, then logs the response fields. After a create that returned an id, it
     * polls the batch every 20 seconds until SUCCESS, which gives 0, or DEAD, ERROR, KILLED or no
     * state, which gives 1. The batch log is paged out only when the result is 1.
     */
    private static int submitToLivyServer(HttpRequestBase httpRequest, int batchId, String urlString, String userName, String password) throws Exception {
        CloseableHttpClient httpClient = getHttpClient(userName, password);

        httpRequest.addHeader("content-type", "application/json");
        httpRequest.addHeader("X-Requested-By", userName);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        int exitCode = 0;
        // Every top-level field except id is printed. The id is captured only when no batchId was
        // supplied, meaning a new submission, and the loop stops there, so fields after id are not
        // printed. For a delete, batchId is already set and the id is neither captured nor
        // printed.
        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (!entry.getKey().equalsIgnoreCase("id")) {
                printJsonValue(entry.getKey(), jsonValue);
                continue;
            }

            if (batchId == -1) {
                batchId = ((JsonNumber) jsonValue).intValue();
                logger.info("LIVY_BATCHID=" + batchId);
                break;
            }
        }

        // Reached only after a new submission (a POST); a delete prints its response and returns 0,
        // and -1 means the create response had no id, so nothing is polled and 0 is returned.
        if (batchId >= 0 && httpRequest instanceof HttpPost) { // batch mode
            String batchState = null;

            int offset = 0;
            final int maxLines = 100;

            for (; ; ) {
                // States arrive trimmed and upper-cased from printBatchJobStateAndLog, so for example
                // 'dead' comes back as DEAD; a response with no state returns null and ends with
                // 1.
                batchState = printBatchJobStateAndLog(urlString, batchId, httpClient);
                if ("SUCCESS".equals(batchState)) {
                    exitCode = 0;
                    break;
                } else if (batchState == null || "DEAD".equalsIgnoreCase(batchState) || "ERROR".equals(batchState) || "KILLED".equals(batchState)) {
                    exitCode = 1;
                    break;
                } else {
                    Thread.sleep(20000);
                }
            }

            if (exitCode != 0) {
                // Pages through the batch log 100 lines at a time, starting from offset 0, until
                // printBatchJobLog returns -1.
                do {
                    offset = printBatchJobLog(urlString, batchId, offset, maxLines, httpClient);
                } while (offset != -1);
            }
        }

        return exitCode;
    }

    /**
     * Logs a value as key=value. Array elements are logged under the same key, and object members
     * each under their own key, so nesting is flattened. Empty strings are skipped. Numbers are
     * logged as longs, so 2.5 prints as 2. true, false and null print as their JSON text.
     */
    private static void printJsonValue(String key, JsonValue jsonValue) {
        switch (jsonValue.getValueType()) {
            case ARRAY: {
                JsonArray logArray = (JsonArray) jsonValue;
                for (JsonValue logEntry : logArray) {
                    printJsonValue(key, logEntry);
                }
                break;
            }

            case STRING: {
                String jsonString = ((JsonString) jsonValue).getString();
                if (jsonString != null && !jsonString.isEmpty()) {
                    logger.info(key + "=" + jsonString);
                }
                break;
            }

            case NUMBER: {
                long jsonInt = ((JsonNumber) jsonValue).longValue();
                logger.info(key + "=" + jsonInt);
                break;
            }

            case OBJECT: {
                JsonObject appInfoObject = (JsonObject) jsonValue;
                for (Map.Entry<String, JsonValue> appInfoEntry : appInfoObject.entrySet()) {
                    printJsonValue(appInfoEntry.getKey(), appInfoEntry.getValue());
                }
                break;
            }

            default:
                logger.info(key + "=" + jsonValue.toString());
                break;
        }
    }

    /**
     * Logs each non-null top-level member through printJsonValue.
     */
    private static void printJsonObject(JsonObject jsonObject) {
        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            printJsonValue(entry.getKey(), jsonValue);
        }
    }

    /**
     * Reads <url>/<batchId>/state and returns the state trimmed and upper-cased, or null when the
     * field is absent; a response id that differs from batchId throws.
     */
    private static String printBatchJobState(String urlString, int batchId, CloseableHttpClient httpClient) throws Exception {
        HttpGet httpRequest = new HttpGet(urlString + "/" + String.valueOf(batchId) + "/state");

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        String batchState = null;

        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("id")) {
                int responseBatchId = ((JsonNumber) jsonValue).intValue();
                if (batchId != responseBatchId) {
                    throw new RuntimeException("Request batchid=" + batchId + " doesn't match with response batchid=" + responseBatchId);
                }
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("state")) {
                batchState = ((JsonString) jsonValue).getString().trim().toUpperCase();
            }

        }

        return batchState;
    }

    /**
     * Reads the whole batch resource at <url>/<batchId> rather than the /state sub-resource, so
     * one call returns the state, the recent log lines and all other fields. Log lines go to
     * standard output and the other fields are logged. Returns the upper-cased state, or null.
     */
    private static String printBatchJobStateAndLog(String urlString, int batchId, CloseableHttpClient httpClient) throws Exception {
        HttpGet httpRequest = new HttpGet(urlString + "/" + String.valueOf(batchId));

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        String batchState = null;

        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("id")) {
                int responseBatchId = ((JsonNumber) jsonValue).intValue();
                if (batchId != responseBatchId) {
                    throw new RuntimeException("Request batchid=" + batchId + " doesn't match with response batchid=" + responseBatchId);
                }
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("state")) {
                batchState = ((JsonString) jsonValue).getString().trim().toUpperCase();
                logger.info("batchState=" + batchState);
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("log")) {
                JsonArray logArray = (JsonArray) jsonValue;
                for (JsonValue logEntry : logArray) {
                    String logValue = ((JsonString) logEntry).getString();
                    System.out.println(logValue);
                }
                continue;
            }

            printJsonValue(entry.getKey(), jsonValue);
        }

        return batchState;
    }

    /**
     * Adds a trailing slash only when one is missing: 'dbfs:/logs' becomes 'dbfs:/logs/', and
     * 'dbfs:/logs/' is returned unchanged.
     */
    private static String appendFilePathWithEndingSlash(String filePath) {
        if (filePath.endsWith("/")) {
            return filePath;
        } else {
            return (filePath + "/");
        }
    }

    /**
     * Reads the cluster's settings through clusters/get and builds the log folder from the first
     * dbfs or s3 destination under cluster_log_conf, e.g. destination 'dbfs:/logs' and cluster
     * 'c1' give 'dbfs:/logs/c1/'. Returns null when no such destination is configured.
     */
    private static String getJobLog(String urlString, String cluster_id, String token, String dbtenantid, String dbclientid, String dbclientsecret,
                                    String dbsubscriptionid, String dbresourcegroupname, String dbworkspacename, CloseableHttpClient httpClient) throws Exception {

        String jobLog = null;

        URIBuilder builder = new URIBuilder(urlString + "/api/2.0/clusters/get").setParameter("cluster_id", cluster_id);
        HttpGet httpRequest = new HttpGet(builder.build());
        addDatabricksHeader(httpRequest, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("cluster_log_conf")) {
                JsonObject logConfObject = (JsonObject) jsonValue;
                for (Map.Entry<String, JsonValue> logConfEntry : logConfObject.entrySet()) {
                    JsonValue logConfValue = logConfEntry.getValue();

                    // Only the dbfs and s3 log kinds are looked at; any other kind leaves the
                    // result null.
                    if (logConfEntry.getKey().equalsIgnoreCase("dbfs") || logConfEntry.getKey().equalsIgnoreCase("s3")) {
                        JsonObject destinationObject = (JsonObject) logConfValue;
                        for (Map.Entry<String, JsonValue> destinationEntry : destinationObject.entrySet()) {
                            JsonValue destinationValue = destinationEntry.getValue();

                            if (destinationEntry.getKey().equalsIgnoreCase("destination")) {
                                jobLog = appendFilePathWithEndingSlash(((JsonString) destinationValue).getString().trim());
                                return jobLog + cluster_id + "/";
                            }
                        }
                    }
                }
            }
        }

        return jobLog;
    }

    /**
     * Calls runs/get-output for runId and writes result_state into jobStateMap, plus cluster_id
     * when the response has cluster_instance. The state is the upper-cased result_state, or the
     * life_cycle_state while no result exists yet, or null when there is no state object; callers
     * treat null as failure. Any state message or error text is logged, and job or run ids that do
     * not match throw.
     */
    private static void getJobState(boolean isStreamingMode, String urlString, long runId, long jobId, String token, String dbtenantid, String dbclientid, String dbclientsecret,
                                    String dbsubscriptionid, String dbresourcegroupname, String dbworkspacename, CloseableHttpClient httpClient, Map<String, String> jobStateMap) throws Exception {
        URIBuilder builder = new URIBuilder(urlString + "/api/2.0/jobs/runs/get-output").setParameter("run_id", String.valueOf(runId));
        HttpGet httpRequest = new HttpGet(builder.build());
        addDatabricksHeader(httpRequest, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        String runState = null;
        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("metadata")) {
                JsonObject metadataObject = (JsonObject) jsonValue;
                for (Map.Entry<String, JsonValue> metadataEntry : metadataObject.entrySet()) {
                    JsonValue metadataValue = metadataEntry.getValue();

                    if (metadataEntry.getKey().equalsIgnoreCase("job_id")) {
                        long responseJobId = ((JsonNumber) metadataValue).longValue();
                        // A jobId of 0 or less skips this check; submitJob relies on that by
                        // passing -1.
                        if (jobId > 0 && jobId != responseJobId) {
                            throw new RuntimeException("Request jobid=" + jobId + " doesn't match with response jobid=" + responseJobId);
                        }
                        continue;
                    }

                    if (metadataEntry.getKey().equalsIgnoreCase("run_id")) {
                        long responseRunId = ((JsonNumber) metadataValue).longValue();
                        if (runId != responseRunId) {
                            throw new RuntimeException("Request runid=" + runId + " doesn't match with response runid=" + responseRunId);
                        }
                        continue;
                    }

                    // The run name is logged only in streaming mode.
                    if (isStreamingMode && metadataEntry.getKey().equalsIgnoreCase("run_name")) {
                        String runName = ((JsonString) metadataValue).getString().trim();
                        logger.info("runName=" + runName);
                        continue;
                    }

                    if (metadataEntry.getKey().equalsIgnoreCase("state")) {
                        JsonObject stateObject = (JsonObject) metadataValue;
                        String lifeState = null;
                        for (Map.Entry<String, JsonValue> stateEntry : stateObject.entrySet()) {
                            JsonValue stateValue = stateEntry.getValue();

                            if (stateEntry.getKey().equalsIgnoreCase("life_cycle_state")) {
                                lifeState = ((JsonString) stateValue).getString().trim().toUpperCase();
                            } else if (stateEntry.getKey().equalsIgnoreCase("result_state")) {
                                runState = ((JsonString) stateValue).getString().trim().toUpperCase();
                            } else if (stateEntry.getKey().equalsIgnoreCase("state_message")) {
                                String msg = ((JsonString) stateValue).getString().trim();
                                if (!msg.isEmpty()) {
                                    logger.info("message=" + msg);
                                }
                            }
                        }
                        // result_state wins over life_cycle_state whatever the key order, because
                        // this fallback is applied only after the whole state object has been
                        // read.
                        if (runState == null) {
                            runState = lifeState;
                        }
                        continue;
                    }

                    if (metadataEntry.getKey().equalsIgnoreCase("cluster_instance")) {
                        JsonObject clusterInstanceObject = (JsonObject) metadataValue;
                        for (Map.Entry<String, JsonValue> clusterInstanceEntry : clusterInstanceObject.entrySet()) {
                            JsonValue instanceValue = clusterInstanceEntry.getValue();

                            if (clusterInstanceEntry.getKey().equalsIgnoreCase("cluster_id")) {
                                jobStateMap.put("cluster_id", ((JsonString) instanceValue).getString().trim());
                                break;
                            }
                        }
                    }
                }

                continue;
            }

            if (entry.getKey().equalsIgnoreCase("error")) {
                String error = ((JsonString) jsonValue).getString().trim();
                if (!error.isEmpty()) {
                    logger.info("message=" + error);
                }
            }
        }

        // Written on every call, so a poll with no state object replaces the previous value with
        // null.
        jobStateMap.put("result_state", runState);
    }

    /**
     * Reads runs/get for runId and returns the first top-level job_id, or -1 when it is missing;
     * the result is used only in the logged run name.
     */
    private static long getJobIdFromRunId(String urlString, long runId, String token, String dbtenantid, String dbclientid, String dbclientsecret,
                                          String dbsubscriptionid, String dbresourcegroupname, String dbworkspacename, CloseableHttpClient httpClient) throws Exception {

        URIBuilder builder = new URIBuilder(urlString + "/api/2.0/jobs/runs/get").setParameter("run_id", String.valueOf(runId));
        HttpGet httpRequest = new HttpGet(builder.build());
        addDatabricksHeader(httpRequest, token, dbtenantid, dbclientid, dbclientsecret, dbsubscriptionid, dbresourcegroupname, dbworkspacename);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        long jobId = -1;

        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("job_id")) {
                jobId = ((JsonNumber) jsonValue).longValue();
                break;
            }
        }

        return jobId;
    }

    /**
     * Fetches one page of the Livy batch log, from offset with up to maxLines lines, prints each
     * line to standard output and returns the next offset. An empty log array sets the offset to
     * -1, which ends the caller's loop. Id or from values that do not match the request throw.
     */
    private static int printBatchJobLog(String urlString, int batchId, int offset, int maxLines, CloseableHttpClient httpClient) throws Exception {
        URIBuilder builder = new URIBuilder(urlString + "/" + String.valueOf(batchId) + "/log").setParameter("from", String.valueOf(offset)).setParameter("size", String.valueOf(maxLines));
        HttpGet httpRequest = new HttpGet(builder.build());

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("id")) {
                int responseBatchId = ((JsonNumber) jsonValue).intValue();
                if (batchId != responseBatchId) {
                    throw new RuntimeException("Request batchid=" + batchId + " doesn't match with response batchid=" + responseBatchId);
                }
            } else if (entry.getKey().equalsIgnoreCase("from")) {
                int responseOffset = ((JsonNumber) jsonValue).intValue();
                if (offset != responseOffset) {
                    throw new RuntimeException("Request offset=" + offset + " doesn't match with response offset=" + responseOffset);
                }
            } else if (entry.getKey().equalsIgnoreCase("total")) {
                int responseTotal = ((JsonNumber) jsonValue).intValue();
                // total counts every line of the log, so the next page starts one page on, e.g.
                // offset 0 with total 250 gives 100, then 200, then 250.
                offset = Math.min(offset + maxLines, responseTotal);
            } else if (entry.getKey().equalsIgnoreCase("log")) {
                JsonArray logArray = (JsonArray) jsonValue;

                if (logArray.size() == 0) {
                    offset = -1;
                    continue;
                }

                for (JsonValue logEntry : logArray) {
                    String logValue = ((JsonString) logEntry).getString();
                    System.out.println(logValue);
                }
            }
        }

        return offset;
    }

    /**
     * Every CDE request carries the JSON content type and the bearer token, which is used exactly
     * as passed, with no caching or refresh.
     */
    private static void addCDEHeader(HttpRequestBase httpRequest, String cdetoken) {
        httpRequest.addHeader("content-type", "application/json");
        httpRequest.addHeader("Authorization", "Bearer " + cdetoken);
        httpRequest.addHeader("User-Agent", "PreciselyConnect");
    }

    /**
     * GETs the token URL with an HTTP client built from the user name and password and returns the
     * first top-level access_token. It throws when none is present, which main turns into exit
     * code 1.
     */
    private static String getCDEToken(String cdetokenurl, String userName, String password) throws Exception {
        String cdetoken = null;

        CloseableHttpClient httpClient = getHttpClient(userName, password);
        HttpGet httpRequest = new HttpGet(cdetokenurl);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponseStream(httpResponse);

        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("access_token")) {
                cdetoken = ((JsonString) jsonValue).getString();
                break;
            }
        }

        if (cdetoken == null) {
            throw new RuntimeException("Unable to get cdetoken using " + cdetokenurl);
        }
        return cdetoken;
    }

    /**
     * Reads /job-runs/<runId>, checks that the id matches, and records the upper-cased status and,
     * when it is not empty, spark.sparkAppURL in jobStateMap. Status is written on every call, as
     * null when absent, while sparkAppURL is only ever added, so once seen it stays for later
     * polls.
     */
    private static void printCDEJobState(String urlString, long runId, String token, CloseableHttpClient httpClient, Map<String, String> jobStateMap) throws Exception {
        String jobStateUrl = urlString + "/job-runs/" + String.valueOf(runId);
        HttpGet httpRequest = new HttpGet(jobStateUrl);
        addCDEHeader(httpRequest, token);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        String jobState = null;

        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase("id")) {
                long responseRunId = ((JsonNumber) jsonValue).longValue();
                if (runId != responseRunId) {
                    throw new RuntimeException("Request runId=" + runId + " doesn't match with response runId=" + responseRunId);
                }
            } else if (entry.getKey().equalsIgnoreCase("status")) {
                jobState = ((JsonString) jsonValue).getString().trim().toUpperCase();
            } else if (entry.getKey().equalsIgnoreCase("spark")) {
                JsonObject sparkObject = (JsonObject) jsonValue;
                for (Map.Entry<String, JsonValue> sparkObjectEntry : sparkObject.entrySet()) {
                    JsonValue sparkValue = sparkObjectEntry.getValue();
                    if (sparkObjectEntry.getKey().equalsIgnoreCase("sparkAppURL")) {
                        String appUrl = ((JsonString) sparkValue).getString().trim();
                        if (!appUrl.isEmpty()) {
                            jobStateMap.put("sparkAppURL", appUrl);
                        }
                        break;
                    }
                }
            }
        }

        jobStateMap.put("status", jobState);
    }

    /**
     * Fetches the driver stderr log of a run and logs every string in every top-level array; each
     * non-null top-level value must be an array of strings, or the cast throws.
     */
    private static void printCDEJobLog(String urlString, long runId, String token, CloseableHttpClient httpClient) throws Exception {
        URIBuilder builder = new URIBuilder(urlString + "/job-runs/" + String.valueOf(runId) + "/logs").setParameter("type", "driver/stderr").setParameter("follow", "true");
        HttpGet httpRequest = new HttpGet(builder.build());
        addCDEHeader(httpRequest, token);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        for (Map.Entry<String, JsonValue> entry : jsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();

            if (jsonValue == null) {
                continue;
            }

            JsonArray logArray = (JsonArray) jsonValue;
            for (JsonValue logEntry : logArray) {
                String logValue = ((JsonString) logEntry).getString();
                logger.info(logValue);
            }
        }
    }

    /**
     * Creates the CDE job from value, starts a run of it by name, then polls the run every 20
     * seconds. The hook is registered right after creation, so it holds the job name even if the
     * run never starts. The same entity is posted to both endpoints, which works because
     * StringEntity is repeatable. Returns 0 on SUCCEEDED and 1 on FAILED, KILLED or no status; a
     * missing run id skips polling and returns 0.
     */
    private static int submitToCDE(String sparkjobid, JsonObject value, String urlString, String cdetoken) throws Exception {
        int exitCode = 0;

        CloseableHttpClient httpClient = getHttpClient();
        StringEntity params = new StringEntity(value.toString());

        HttpPost httpPost;
        CloseableHttpResponse httpResponse;
        String createJobUrl = urlString + "/jobs";
        httpPost = new HttpPost(createJobUrl);
        httpPost.setEntity(params);
        addCDEHeader(httpPost, cdetoken);

        httpResponse = executeRequest(httpClient, httpPost);
        processHttpResponse(httpResponse);

        logger.info("jobName=" + sparkjobid);
        deleteCDEJobHookHandler = new DeleteCDEJobHookHandler(sparkjobid, urlString, cdetoken);
        Runtime.getRuntime().addShutdownHook(deleteCDEJobHookHandler);

        String runJobUrl = urlString + "/jobs/" + sparkjobid + "/run";
        httpPost = new HttpPost(runJobUrl);
        httpPost.setEntity(params);
        addCDEHeader(httpPost, cdetoken);

        httpResponse = executeRequest(httpClient, httpPost);
        JsonObject jsonObject = processHttpResponse(httpResponse);

        long runId = getJobOrRunId(jsonObject, "id");
        logger.info("runId=" + runId);

        if (runId >= 0) {
            String jobState = null;
            String sparkAppURL = null;
            Map<String, String> jobStateMap = new HashMap<String, String>();
            for (; ; ) {
                printCDEJobState(urlString, runId, cdetoken, httpClient, jobStateMap);
                jobState = jobStateMap.get("status");
                logger.info("runState=" + jobState);

                sparkAppURL = jobStateMap.get("sparkAppURL");
                if (sparkAppURL != null) {
                    logger.info("sparkAppURL=" + sparkAppURL);
                }


                // status is already upper-cased by printCDEJobState, so the exact and
                // case-insensitive comparisons here behave the same.
                if ("SUCCEEDED".equals(jobState)) {
                    exitCode = 0;
                    break;
                } else if (jobState == null || "FAILED".equalsIgnoreCase(jobState) || "KILLED".equals(jobState)) {
                    exitCode = 1;
                    break;
                } else {
                    Thread.sleep(20000);
                }
            }
        }

        return exitCode;
    }

    /**
     * Sends DELETE <url>/jobs/<jobName> with a new HTTP client; the parsed response is not used.
     */
    public static void deleteCDEJob(String jobName, String urlString, String cdetoken) throws Exception {
        CloseableHttpClient httpClient = getHttpClient();

        String deleteJobUrl = urlString + "/jobs/" + jobName;
        HttpDelete httpRequest = new HttpDelete(deleteJobUrl);
        addCDEHeader(httpRequest, cdetoken);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpRequest);
        processHttpResponse(httpResponse);
    }

    /**
     * Posts to /job-runs/<runId>/kill with no request body and a new HTTP client.
     */
    public static void deleteCDEJobRun(long runId, String urlString, String cdetoken) throws Exception {
        CloseableHttpClient httpClient = getHttpClient();

        HttpPost httpPost = new HttpPost(urlString + "/job-runs/" + runId + "/kill");
        addCDEHeader(httpPost, cdetoken);

        CloseableHttpResponse httpResponse = executeRequest(httpClient, httpPost);
        processHttpResponse(httpResponse);
    }

    public static void cancelEMRStep(String clusterId, String stepId) throws Exception {
        //set ttl to 60 seconds
        Security.setProperty("networkaddress.cache.ttl", "60");
        // The DNS cache setting above is a JVM-wide security property and stays in force for the
        // rest of the process. The client is built from the SDK's default region and credential
        // chain, so both must be available in the environment.
        AmazonElasticMapReduce client = AmazonElasticMapReduceClientBuilder
                .standard()
                .build();
        CancelStepsRequest cancelStepRequest = new CancelStepsRequest()
                .withClusterId(clusterId)
                .withStepIds(stepId);
        client.cancelSteps(cancelStepRequest);
    }

    public static void cancelEMREKSJob(String clusterId, String jobId) throws Exception {
        //set ttl to 60 seconds
        Security.setProperty("networkaddress.cache.ttl", "60");
        // Here clusterId is the virtual cluster id and jobId is the job run id; the client uses
        // the SDK's default region and credentials.
        AmazonEMRContainers client = AmazonEMRContainersClientBuilder
                .standard()
                .build();
        CancelJobRunRequest cancelJobRequest = new CancelJobRunRequest()
                .withVirtualClusterId(clusterId)
                .withId(jobId);
        client.cancelJobRun(cancelJobRequest);
    }

    /**
     * Adds one step to an EMR cluster that runs command-runner.jar with argsToAppend as its whole
     * command line, registers a hook holding the cluster and step ids, and polls the step every 20
     * seconds. Returns 0 on COMPLETED or, in streaming mode, on RUNNING; returns 1 on FAILED,
     * CANCELLED or no state, or when 'default' finds no active cluster.
     */
    private static int submitJobToEMR(String emrclusterId, boolean isStreamingMode, String jobName, List<String> argsToAppend) throws Exception {
        int exitCode = 0;

        //set ttl to 60 seconds
        Security.setProperty("networkaddress.cache.ttl", "60");
        AmazonElasticMapReduce client = AmazonElasticMapReduceClientBuilder
                .standard().build();

        // 'default' picks the first RUNNING or WAITING cluster from the first page of results;
        // with none, it returns 1 before any step is added.
        if (emrclusterId.equals("default")) {
            ListClustersResult clusterResult = client
                    .listClusters(new ListClustersRequest()
                            .withClusterStates(ClusterState.RUNNING, ClusterState.WAITING));
            List<ClusterSummary> clusters = clusterResult.getClusters();

            if (clusters.size() == 0) {
                logger.error("No running emr cluster");
                return 1;
            }

            emrclusterId = clusters.get(0).getId();
        }
        logger.info("clusterId=" + emrclusterId);
        DescribeClusterResult clusterResult = client
                .describeCluster(new DescribeClusterRequest()
                        .withClusterId(emrclusterId));
        // The cluster's log URI is read before the step is added and is used only for the path
        // printed at the end; it may be null.
        String s3LogUri = clusterResult.getCluster().getLogUri();

        HadoopJarStepConfig hadoopStepConfig = new HadoopJarStepConfig()
                .withJar("command-runner.jar")
                .withArgs(argsToAppend);

        // CONTINUE keeps the cluster and any later steps going when this step fails.
        StepConfig customStep = new StepConfig()
                .withName(jobName)
                .withActionOnFailure("CONTINUE")
                .withHadoopJarStep(hadoopStepConfig);

        logger.info("stepName=" + jobName);

        AddJobFlowStepsResult jobFlowResult = client
                .addJobFlowSteps(new AddJobFlowStepsRequest()
                        .withJobFlowId(emrclusterId).withSteps(customStep)
                );

        List<String> stepIds = jobFlowResult.getStepIds();
        // Only one step is submitted, so its id is the first one returned.
        String stepId = stepIds.get(0);
        logger.info("stepId=" + stepId);
        deleteEMRStepHookHandler = new DeleteEMRStepHookHandler(emrclusterId, stepId);
        Runtime.getRuntime().addShutdownHook(deleteEMRStepHookHandler);

        String stepState = null;
        String previousStepState = "";
        Step hadoopStep = null;
        StepStatus hadoopStepStatus = null;
        DescribeStepRequest stepRequest = new DescribeStepRequest()
                .withClusterId(emrclusterId).withStepId(stepId);

        // The full status is logged only when the state changes; repeated polls in the same state
        // log just the state name.
        for (; ; ) {
            DescribeStepResult stepResult = client.describeStep(stepRequest);
            hadoopStep = stepResult.getStep();
            hadoopStepStatus = hadoopStep.getStatus();
            stepState = hadoopStepStatus.getState();

            if ("COMPLETED".equals(stepState)) {
                exitCode = 0;
                logger.info(hadoopStepStatus.toString());
                break;
            } else if (stepState == null || "FAILED".equals(stepState) || "CANCELLED".equals(stepState)) {
                exitCode = 1;
                logger.error(hadoopStepStatus.toString());
                break;
            } else {
                if (isStreamingMode && "RUNNING".equals(stepState)) {
                    exitCode = 0;
                    logger.info(hadoopStepStatus.toString());
                    break;
                } else if (stepState.equals(previousStepState)) {
                    logger.info("stepState=" + stepState);
                } else {
                    previousStepState = stepState;
                    logger.info(hadoopStepStatus.toString());
                }
                Thread.sleep(20000);
            }
        }

        if (s3LogUri != null) {
            String updatedS3LogUri = s3LogUri.replaceFirst("s3n:", "s3:");
            logger.info("Logs are available at " + updatedS3LogUri + emrclusterId + "/steps/" + stepId);
        }

        return exitCode;
    }

    /**
     * Starts a Spark job run on an EMR on EKS virtual cluster. Settings come from the JSON file at
     * emrclusterjson, whose values can replace --logUri and the monitoring defaults; the job runs
     * jarFileName with argsToAppend and the given spark-submit parameters. After starting, a hook
     * holding the virtual cluster and run ids is registered, and the run is polled every 20
     * seconds. Returns 0 on COMPLETED or, in streaming mode, RUNNING; 1 on FAILED, CANCELLED, no
     * state, or no running virtual cluster.
     */
    private static int submitJobToSparkRunningOnEKS(String emrclusterjson, boolean isStreamingMode, String jobName, String sparkSubmitParameters, String jarFileName, String logUri,
                                                    List<String> argsToAppend) throws Exception {
        int exitCode = 0;

        String virtualClusterId = null;
        String executionRoleArn = null;
        String releaseLabel = null;
        // Defaults that stay in effect when the file's monitoringConfiguration leaves these keys
        // out.
        String persistentAppUI = "ENABLED";
        String logGroupName = "TQBD-EMR-EKS";
        String logStreamNamePrefix = jobName;

        List<Configuration> applicationConfigurations = new ArrayList<Configuration>();

        //set ttl to 60 seconds
        Security.setProperty("networkaddress.cache.ttl", "60");
        // An unreadable file or malformed JSON throws here, before any AWS call, and ends with
        // exit code 1.
        JsonObject emrClusterjsonObject = getJsonFromFile(emrclusterjson);
        // Keys are matched ignoring case and unknown keys are skipped; a value of the wrong JSON
        // type throws ClassCastException.
        for (Map.Entry<String, JsonValue> entry : emrClusterjsonObject.entrySet()) {
            JsonValue jsonValue = entry.getValue();
            String key = entry.getKey();

            if (jsonValue == null) {
                continue;
            }

            if (key.equalsIgnoreCase("virtualClusterId")) {
                virtualClusterId = ((JsonString) jsonValue).getString().trim();
            } else if (key.equalsIgnoreCase("executionRoleArn")) {
                executionRoleArn = ((JsonString) jsonValue).getString().trim();
            } else if (key.equalsIgnoreCase("releaseLabel")) {
                releaseLabel = ((JsonString) jsonValue).getString().trim();
            } else if (key.equalsIgnoreCase("configurationOverrides")) {
                JsonObject configObject = (JsonObject) jsonValue;
                for (Map.Entry<String, JsonValue> configEntry : configObject.entrySet()) {
                    String keyConfig = configEntry.getKey();
                    JsonValue jsonValueConfig = configEntry.getValue();
                    if (keyConfig.equalsIgnoreCase("applicationConfiguration")) {
                        JsonArray appConfigArray = (JsonArray) jsonValueConfig;
                        // All entries of the applicationConfiguration array are merged into one
                        // Configuration: properties accumulate, and a later classification
                        // replaces an earlier one. E.g. entries classified 'a' and then 'b' give a
                        // single configuration classified 'b' that holds both property sets.
                        Configuration applicationConfiguration = new Configuration();

                        for (JsonValue appConfigEntry : appConfigArray) {
                            JsonObject appConfigObject = (JsonObject) appConfigEntry;
                            for (Map.Entry<String, JsonValue> appEntry : appConfigObject.entrySet()) {
                                String appKeyConfig = appEntry.getKey();
                                JsonValue appValueConfig = appEntry.getValue();
                                if (appKeyConfig.equalsIgnoreCase("classification")) {
                                    applicationConfiguration.setClassification(((JsonString) appValueConfig).getString());
                                } else if (appKeyConfig.equalsIgnoreCase("properties")) {
                                    JsonObject propertyObject = (JsonObject) appValueConfig;
                                    for (Map.Entry<String, JsonValue> propertyEntry : propertyObject.entrySet()) {
                                        applicationConfiguration.addPropertiesEntry(propertyEntry.getKey(), ((JsonString) propertyEntry.getValue()).getString());
                                    }
                                }
                            }
                        }
                        applicationConfigurations.add(applicationConfiguration);
                    } else if (keyConfig.equalsIgnoreCase("monitoringConfiguration")) {
                        JsonObject monitoringObject = (JsonObject) jsonValueConfig;
                        for (Map.Entry<String, JsonValue> monitoringEntry : monitoringObject.entrySet()) {
                            String monitoringKey = monitoringEntry.getKey();
                            JsonValue monitoringValue = monitoringEntry.getValue();

                            if (monitoringKey.equalsIgnoreCase("persistentAppUI")) {
                                persistentAppUI = ((JsonString) monitoringValue).getString().trim();
                            } else if (monitoringKey.equalsIgnoreCase("cloudWatchMonitoringConfiguration")) {
                                JsonObject cloudWatchObject = (JsonObject) monitoringValue;
                                for (Map.Entry<String, JsonValue> cloudWatchEntry : cloudWatchObject.entrySet()) {
                                    String cloudWatchKey = cloudWatchEntry.getKey();
                                    JsonValue cloudWatchValue = cloudWatchEntry.getValue();

                                    if (cloudWatchKey.equalsIgnoreCase("logGroupName")) {
                                        logGroupName = ((JsonString) cloudWatchValue).getString().trim();
                                    } else if (cloudWatchKey.equalsIgnoreCase("logStreamNamePrefix")) {
                                        logStreamNamePrefix = ((JsonString) cloudWatchValue).getString().trim();
                                    }
                                }
                            } else if (monitoringKey.equalsIgnoreCase("s3MonitoringConfiguration")) {
                                JsonObject s3Object = (JsonObject) monitoringValue;
                                for (Map.Entry<String, JsonValue> s3ObjectEntry : s3Object.entrySet()) {
                                    String s3Key = s3ObjectEntry.getKey();
                                    JsonValue s3Value = s3ObjectEntry.getValue();

                                    if (s3Key.equalsIgnoreCase("logUri")) {
                                        // A logUri in the file takes precedence over the --logUri
                                        // flag.
                                        logUri = ((JsonString) s3Value).getString().trim();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        AmazonEMRContainers client = AmazonEMRContainersClientBuilder
                .standard().build();

        // Without a virtualClusterId in the file, the first RUNNING virtual cluster from the first
        // page of results is used; if there is none, it returns 1 before any job is started.
        if (virtualClusterId == null) {
            ListVirtualClustersResult clusterResult = client
                    .listVirtualClusters(new ListVirtualClustersRequest()
                            .withStates("RUNNING"));
            List<VirtualCluster> clusters = clusterResult.getVirtualClusters();

            if (clusters.size() == 0) {
                logger.error("No running emr virtual cluster");
                return 1;
            }

            virtualClusterId = clusters.get(0).getId();
        }
        logger.info("virtualClusterId=" + virtualClusterId);

        SparkSubmitJobDriver sparkSubmitjobDriver = new SparkSubmitJobDriver()
                .withEntryPoint(jarFileName)
                .withEntryPointArguments(argsToAppend)
                .withSparkSubmitParameters(sparkSubmitParameters);
        JobDriver jobDriver = new JobDriver().withSparkSubmitJobDriver(sparkSubmitjobDriver);

        S3MonitoringConfiguration s3MonitoringConf = new S3MonitoringConfiguration().withLogUri(logUri);
        CloudWatchMonitoringConfiguration cloudWatchMonitoringConf = new CloudWatchMonitoringConfiguration()
                .withLogGroupName(logGroupName)
                .withLogStreamNamePrefix(logStreamNamePrefix);
        MonitoringConfiguration monitoringConf = new MonitoringConfiguration()
                .withCloudWatchMonitoringConfiguration(cloudWatchMonitoringConf)
                .withS3MonitoringConfiguration(s3MonitoringConf)
                .withPersistentAppUI(persistentAppUI);
        ConfigurationOverrides jobConf = new ConfigurationOverrides().withMonitoringConfiguration(monitoringConf);

        // applicationConfiguration is set only when the file supplied at least one entry.
        if (!applicationConfigurations.isEmpty()) {
            jobConf.setApplicationConfiguration(applicationConfigurations);
        }

        StartJobRunRequest jobRunRequest = new StartJobRunRequest()
                .withName(jobName)
                .withVirtualClusterId(virtualClusterId)
                .withExecutionRoleArn(executionRoleArn)
                .withReleaseLabel(releaseLabel)
                .withJobDriver(jobDriver)
                .withConfigurationOverrides(jobConf);

        logger.info("jobName=" + jobName);

        StartJobRunResult jobRunResult = client.startJobRun(jobRunRequest);

        // The describe request uses the ids returned by the start call rather than the local
        // virtualClusterId.
        DescribeJobRunRequest descJobRunRequest = new DescribeJobRunRequest()
                .withId(jobRunResult.getId())
                .withVirtualClusterId(jobRunResult.getVirtualClusterId());
        String jobID = jobRunResult.getId();
        logger.info("jobID=" + jobID);
        deleteEMREKSJobHookHandler = new DeleteEMREKSJobHookHandler(virtualClusterId, jobID);
        Runtime.getRuntime().addShutdownHook(deleteEMREKSJobHookHandler);

        for (; ; ) {
            DescribeJobRunResult descJobRunResult = client.describeJobRun(descJobRunRequest);
            JobRun jobRun = descJobRunResult.getJobRun();

            String jobState = jobRun.getState();
            logger.info("jobState=" + jobState);

            String jobStateDetails = jobRun.getStateDetails();
            if (jobStateDetails != null) {
                logger.info("jobStateDetails=" + jobStateDetails);
            }

            if ("COMPLETED".equals(jobState)) {
                exitCode = 0;
                break;
            } else if (jobState == null || "CANCELLED".equals(jobState)) {
                exitCode = 1;
                break;
            } else if ("FAILED".equals(jobState)) {
                String failureReason = jobRun.getFailureReason();
                if (failureReason != null) {
                    logger.error("failureReason=" + failureReason);
                }

                exitCode = 1;
                break;
            } else if (isStreamingMode && "RUNNING".equals(jobState)) {
                exitCode = 0;
                break;
            } else {
                Thread.sleep(20000);
            }
        }

        // Printed for every outcome; logUri is concatenated as it stands, so it must end with '/'
        // to form a proper path.
        logger.info("Logs are available at " + logUri + virtualClusterId + "/jobs/" + jobID + "/containers/");

        return exitCode;
    }
}
