/*
 * Stand-in for the remote services that CommandRunner talks to, so that every job can be run on
 * this machine: it is none of those services, only a small replacement that answers the calls the
 * program makes, keeps its state in memory while it runs and listens on 127.0.0.1 only.
 *
 * On its HTTP port it stands in for:
 *   - Databricks' REST API 2.0 under /api/2.0/ (jobs, runs and clusters/get), taking the personal
 *     access token or the Azure AD tokens that this stand-in issued;
 *   - a Livy server under /batches, with basic authentication;
 *   - the CDE token endpoint at /gateway/authtkn/knoxtoken/api/v1/token (basic authentication) and
 *     the CDE jobs API under /dex/api/v1, taking only the tokens that it issued;
 *   - Azure AD's token endpoint /{tenant}/oauth2/token and the managed identity endpoint
 *     /metadata/identity/oauth2/token.
 * On its HTTPS port, with a self-signed key that keytool makes at start, it stands in for AWS EMR
 * (JSON 1.1, POST / with X-Amz-Target) and EMR on EKS (REST, /virtualclusters). Signatures of AWS
 * requests are not checked: only the access key id is read from their credential scope, as the
 * account, and the clusters and virtual clusters belong to the configured account alone.
 *
 * Every run (Databricks run, Livy batch, CDE run, EMR step, EMR on EKS job run) is running at its
 * first poll and ends at the next, in success, unless one of its application arguments is the
 * word 'fail': then it fails, with a message naming its arguments. A run with the argument 'wait'
 * is pending at its first poll and then runs until it is cancelled, killed or deleted.
 *
 * Settings, from the environment: STANDIN_HTTP_PORT (18080), STANDIN_HTTPS_PORT (18443),
 * STANDIN_USER and STANDIN_PASSWORD for Livy and the CDE token (spark, spark-secret),
 * STANDIN_DATABRICKS_TOKEN (dapi-standin), STANDIN_AZURE_CLIENT_SECRET (azure-secret),
 * STANDIN_AWS_ACCESS_KEY_ID (standin), STANDIN_EMR_CLUSTERS (j-STANDIN1) and
 * STANDIN_EKS_VIRTUAL_CLUSTERS (vc-standin1), the last two comma-separated.
 *
 * Start: java -cp target/spark-command-runner.jar stubs/ServiceStandIn.java
 * It prints one line for each request it serves: method, path, body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Sends each request, under one lock on the class, to a handler for its service, and these
 * handlers read and change shared in-memory maps. Unlike the real services, whose runs move on by
 * their own clock, a run here changes state only when a handler calls its poll method, so a run
 * that is never polled stays running.
 */
public class ServiceStandIn {
    static final int HTTP_PORT = Integer.parseInt(setting("STANDIN_HTTP_PORT", "18080"));
    static final int HTTPS_PORT = Integer.parseInt(setting("STANDIN_HTTPS_PORT", "18443"));
    static final String USER = setting("STANDIN_USER", "spark");
    static final String PASSWORD = setting("STANDIN_PASSWORD", "spark-secret");
    static final String DATABRICKS_TOKEN = setting("STANDIN_DATABRICKS_TOKEN", "dapi-standin");
    static final String AZURE_CLIENT_SECRET = setting("STANDIN_AZURE_CLIENT_SECRET", "azure-secret");
    static final String AWS_ACCESS_KEY_ID = setting("STANDIN_AWS_ACCESS_KEY_ID", "standin");
    static final List<String> EMR_CLUSTERS = Arrays.asList(setting("STANDIN_EMR_CLUSTERS", "j-STANDIN1").split(","));
    static final List<String> EKS_VIRTUAL_CLUSTERS = Arrays.asList(setting("STANDIN_EKS_VIRTUAL_CLUSTERS", "vc-standin1").split(","));

    static final String DATABRICKS_RESOURCE = "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d";
    static final String MANAGEMENT_RESOURCE = "https://management.core.windows.net/";
    static final String CDE_TOKEN_PATH = "/gateway/authtkn/knoxtoken/api/v1/token";
    static final String CDE_PATH = "/dex/api/v1/";

    /** The words in which each service reports a run that is pending, running, succeeded, failed or cancelled. */
    static final String[] DATABRICKS_STATES = {"PENDING", "RUNNING", "SUCCESS", "FAILED", "CANCELED"};
    static final String[] LIVY_STATES = {"starting", "running", "success", "dead", "killed"};
    static final String[] CDE_STATES = {"starting", "running", "succeeded", "failed", "killed"};
    static final String[] AWS_STATES = {"PENDING", "RUNNING", "COMPLETED", "FAILED", "CANCELLED"};

    static long nextId = 1;
    /** Tokens issued here: Azure AD tokens with the resource they are for, CDE tokens with "cde". */
    static final Map<String, String> issuedTokens = new HashMap<>();
    static final Map<Long, JsonObject> databricksJobs = new HashMap<>();
    static final Map<String, JsonObject> databricksClusterLogConfs = new HashMap<>();
    static final Map<String, JsonObject> cdeJobs = new HashMap<>();
    /** Every kind of run, keyed by its kind's prefix and its number, e.g. "db12", "livy3", "s-7". */
    static final Map<String, Run> runs = new HashMap<>();

    static class Run {
        final String id;
        final String name;
        final List<String> args;
        /** The job, cluster or virtual cluster that the run belongs to; for a Livy batch, its proxy user. */
        final String owner;
        /** The Databricks cluster that the run runs on. */
        String cluster;
        final List<String> log = new ArrayList<>();
        int polls = 0;
        /** The index into a service's state words: running until it ends. */
        int state = 1;

        Run(String prefix, String name, List<String> args, String owner) {
            this.id = prefix + nextId++;
            this.name = name;
            this.args = args;
            this.owner = owner;
            log.add("Submitted " + name + " with arguments " + args);
            runs.put(id, this);
        }

        /** Takes one poll and returns the state index into a service's state words. */
        int poll() {
            polls++;
            if (state == 1 && args.contains("wait")) {
                return polls == 1 ? 0 : 1;
            }
            if (state == 1 && polls > 1) {
                state = args.contains("fail") ? 3 : 2;
                log.add(state == 3 ? "Job failed with arguments " + args : "Job finished");
            }
            return state;
        }

        void cancel() {
            if (state < 2) {
                state = 4;
                log.add("Job cancelled");
            }
        }

        String message() {
            return log.get(log.size() - 1);
        }
    }

    record Reply(int status, String body, Map<String, String> headers) {
        Reply(int status, JsonObjectBuilder body) {
            this(status, body.build().toString(), new HashMap<>());
        }
    }

    static class Refusal extends RuntimeException {
        final Reply reply;

        Refusal(Reply reply) {
            this.reply = reply;
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/", exchange -> serve(exchange, false));
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        https.createContext("/", exchange -> serve(exchange, true));
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        System.out.println("Stand-in listening on http://127.0.0.1:" + HTTP_PORT + " and https://127.0.0.1:" + HTTPS_PORT);
    }

    static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    static SSLContext selfSignedContext() throws Exception {
        Path store = Files.createTempDirectory("standin").resolve("standin.p12");
        char[] password = "standin".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "standin")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the key");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static void serve(HttpExchange exchange, boolean isAws) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            synchronized (ServiceStandIn.class) {
                String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (target == null ? "" : " " + target) + " " + oneLine(body));
                try {
                    reply = isAws ? serveAws(exchange, target, body) : serveHttp(exchange, body);
                } catch (Refusal refusal) {
                    reply = refusal.reply;
                } catch (RuntimeException malformed) {
                    reply = new Reply(400, Json.createObjectBuilder().add("message", "malformed request: " + malformed));
                }
            }
            byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", isAws && exchange.getRequestURI().getPath().equals("/") ? "application/x-amz-json-1.1" : "application/json");
            reply.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    static String oneLine(String body) {
        try {
            return read(body).toString();
        } catch (Exception e) {
            return body.replaceAll("\r?\n", " ");
        }
    }

    static JsonObject read(String body) {
        return Json.createReader(new StringReader(body)).readObject();
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    static JsonArrayBuilder array(List<String> values) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        values.forEach(builder::add);
        return builder;
    }

    static List<String> strings(JsonValue value) {
        List<String> values = new ArrayList<>();
        if (value instanceof JsonArray) {
            for (JsonValue one : (JsonArray) value) {
                values.add(((JsonString) one).getString());
            }
        }
        return values;
    }

    static JsonObject object(JsonObject parent, String key) {
        JsonValue value = parent == null ? null : parent.get(key);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    static Reply ok(JsonObjectBuilder body) {
        return new Reply(200, body);
    }

    static Refusal refuse(int status, JsonObjectBuilder body) {
        return new Refusal(new Reply(status, body));
    }

    static Run run(String id, String kind, Refusal missing) {
        Run run = runs.get(id);
        if (run == null || !run.id.startsWith(kind)) {
            throw missing;
        }
        return run;
    }

    // ---------------------------------------------------------------- HTTP port

    static Reply serveHttp(HttpExchange exchange, String body) {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/api/2.0/")) {
            checkDatabricksAuth(exchange);
            return databricks(path.substring("/api/2.0/".length()), query, body.isEmpty() ? null : read(body));
        } else if (path.equals("/batches") || path.startsWith("/batches/")) {
            checkBasicAuth(exchange, "Livy");
            return livy(exchange.getRequestMethod(), path.split("/"), query, body);
        } else if (path.equals(CDE_TOKEN_PATH)) {
            checkBasicAuth(exchange, "CDE");
            String token = "cde-" + UUID.randomUUID();
            issuedTokens.put(token, "cde");
            return ok(Json.createObjectBuilder().add("access_token", token).add("token_type", "Bearer")
                    .add("expires_in", System.currentTimeMillis() + 3600000));
        } else if (path.startsWith(CDE_PATH)) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !"cde".equals(issuedTokens.get(auth.replaceFirst("^Bearer ", "")))) {
                throw refuse(401, Json.createObjectBuilder().add("status", "error").add("message", "invalid or missing token"));
            }
            return cde(exchange.getRequestMethod(), path.substring(CDE_PATH.length()).split("/"), body);
        } else if (path.matches("/[^/]+/oauth2/token")) {
            Map<String, String> values = form(body);
            // Azure AD also checks the client_id against the tenant named in the path. This stub
            // checks only the grant type and the one configured client secret, so any client id
            // and any tenant get a token.
            if (!"client_credentials".equals(values.get("grant_type")) || !AZURE_CLIENT_SECRET.equals(values.get("client_secret"))) {
                throw refuse(401, Json.createObjectBuilder().add("error", "invalid_client").add("error_description", "Invalid client secret provided."));
            }
            return azureToken(values.get("resource"));
        } else if (path.equals("/metadata/identity/oauth2/token")) {
            // The real instance metadata endpoint also needs an api-version query parameter. This
            // stub ignores it and any client_id, and it gives a token to any request that has
            // Metadata: true and a resource.
            if (!"true".equals(exchange.getRequestHeaders().getFirst("Metadata"))) {
                throw refuse(400, Json.createObjectBuilder().add("error", "invalid_request").add("error_description", "Required metadata header not specified"));
            }
            return azureToken(query.get("resource"));
        }
        throw refuse(404, Json.createObjectBuilder().add("message", "no such resource: " + path));
    }

    static Reply azureToken(String resource) {
        if (resource == null || resource.isEmpty()) {
            throw refuse(400, Json.createObjectBuilder().add("error", "invalid_resource").add("error_description", "No resource was named."));
        }
        String token = "aad-" + UUID.randomUUID();
        issuedTokens.put(token, resource);
        return ok(Json.createObjectBuilder().add("access_token", token).add("expires_in", "3599")
                .add("token_type", "Bearer").add("resource", resource));
    }

    static void checkBasicAuth(HttpExchange exchange, String realm) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            Map<String, String> challenge = new HashMap<>();
            challenge.put("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            throw new Refusal(new Reply(401, Json.createObjectBuilder().add("msg", "Unauthorized").build().toString(), challenge));
        }
    }

    static void checkDatabricksAuth(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            throw refuse(401, databricksError("UNAUTHENTICATED", "No access token was sent."));
        }
        String bearer = auth.replaceFirst("^Bearer ", "");
        if (bearer.equals(DATABRICKS_TOKEN)) {
            return;
        }
        String management = exchange.getRequestHeaders().getFirst("X-Databricks-Azure-SP-Management-Token");
        if (!DATABRICKS_RESOURCE.equals(issuedTokens.get(bearer)) || management == null || !MANAGEMENT_RESOURCE.equals(issuedTokens.get(management))
                || exchange.getRequestHeaders().getFirst("X-Databricks-Azure-Workspace-Resource-Id") == null) {
            throw refuse(403, databricksError("PERMISSION_DENIED", "Invalid access token."));
        }
    }

    static JsonObjectBuilder databricksError(String code, String message) {
        return Json.createObjectBuilder().add("error_code", code).add("message", message);
    }

    // ---------------------------------------------------------------- Databricks

    static Reply databricks(String call, Map<String, String> query, JsonObject body) {
        switch (call) {
            case "jobs/create": {
                JsonObject task = object(body, "spark_jar_task");
                // The Databricks Jobs API also takes other task kinds and a new_cluster. This stub
                // refuses any job that lacks a spark_jar_task or an existing_cluster_id.
                if (task == null || !body.containsKey("existing_cluster_id")) {
                    throw refuse(400, databricksError("INVALID_PARAMETER_VALUE", "A spark_jar_task and an existing_cluster_id are needed."));
                }
                long jobId = nextId++;
                databricksJobs.put(jobId, body);
                // Databricks reports the log settings the cluster really has. This stub records a
                // fixed dbfs:/cluster-logs destination for the named cluster, whatever that
                // cluster has, and replaces any earlier entry for it.
                databricksClusterLogConfs.put(body.getString("existing_cluster_id"),
                        Json.createObjectBuilder().add("dbfs", Json.createObjectBuilder().add("destination", "dbfs:/cluster-logs")).build());
                return ok(Json.createObjectBuilder().add("job_id", jobId));
            }
            case "jobs/run-now": {
                long jobId = body.getJsonNumber("job_id").longValue();
                JsonObject job = databricksJob(jobId);
                List<String> args = body.containsKey("jar_params") ? strings(body.get("jar_params")) : strings(object(job, "spark_jar_task").get("parameters"));
                Run run = new Run("db", job.getString("name", "job-" + jobId), args, String.valueOf(jobId));
                run.cluster = job.getString("existing_cluster_id");
                // In Databricks, number_in_job counts the runs of one job. Here it is the run id
                // itself: for run "db5" both fields are 5, so it never restarts at 1 for a new
                // job.
                return ok(Json.createObjectBuilder().add("run_id", databricksRunId(run)).add("number_in_job", databricksRunId(run)));
            }
            case "jobs/runs/submit": {
                JsonObject cluster = object(body, "new_cluster");
                JsonObject task = object(body, "spark_submit_task");
                // The real runs/submit also takes an existing_cluster_id and other task kinds.
                // This stub accepts only a new_cluster together with a spark_submit_task.
                if (cluster == null || task == null) {
                    throw refuse(400, databricksError("INVALID_PARAMETER_VALUE", "A new_cluster and a spark_submit_task are needed."));
                }
                long jobId = nextId++;
                Run run = new Run("db", body.getString("run_name", "Untitled"), strings(task.get("parameters")), String.valueOf(jobId));
                // A submitted run gets a new cluster of its own, with the spec's log destination.
                run.cluster = "standin-cluster-" + run.id;
                JsonObject logConf = object(cluster, "cluster_log_conf");
                databricksClusterLogConfs.put(run.cluster, logConf == null ? JsonValue.EMPTY_JSON_OBJECT : logConf);
                return ok(Json.createObjectBuilder().add("run_id", databricksRunId(run)));
            }
            case "jobs/runs/get": {
                // This call only reads the state and never calls poll. A Databricks run therefore
                // moves on only through get-output, and a client that only calls runs/get sees
                // RUNNING forever, where Databricks would report the run's real progress.
                Run run = databricksRun(Long.parseLong(query.getOrDefault("run_id", "-1")));
                return ok(databricksRunInfo(run, DATABRICKS_STATES[run.state]));
            }
            case "jobs/runs/get-output": {
                Run run = databricksRun(Long.parseLong(query.getOrDefault("run_id", "-1")));
                JsonObjectBuilder output = Json.createObjectBuilder().add("metadata", databricksRunInfo(run, DATABRICKS_STATES[run.poll()]));
                if (run.state == 3) {
                    output.add("error", run.message());
                }
                return ok(output);
            }
            case "clusters/get": {
                String clusterId = query.get("cluster_id");
                // Databricks returns the whole cluster description. This stub knows only the
                // clusters that jobs/create or runs/submit named, returns only their id and
                // recorded log settings, and refuses any other cluster id with 400.
                JsonObject logConf = databricksClusterLogConfs.get(clusterId);
                if (logConf == null) {
                    throw refuse(400, databricksError("INVALID_PARAMETER_VALUE", "Cluster " + clusterId + " does not exist"));
                }
                return ok(Json.createObjectBuilder().add("cluster_id", clusterId).add("cluster_log_conf", logConf));
            }
            case "jobs/delete": {
                long jobId = body.getJsonNumber("job_id").longValue();
                databricksJob(jobId);
                databricksJobs.remove(jobId);
                return ok(Json.createObjectBuilder());
            }
            case "jobs/runs/cancel": {
                databricksRun(body.getJsonNumber("run_id").longValue()).cancel();
                return ok(Json.createObjectBuilder());
            }
            case "jobs/runs/delete": {
                runs.remove(databricksRun(body.getJsonNumber("run_id").longValue()).id);
                return ok(Json.createObjectBuilder());
            }
            default:
                throw refuse(404, databricksError("ENDPOINT_NOT_FOUND", "No API found for " + call));
        }
    }

    static JsonObject databricksJob(long jobId) {
        JsonObject job = databricksJobs.get(jobId);
        if (job == null) {
            throw refuse(400, databricksError("RESOURCE_DOES_NOT_EXIST", "Job " + jobId + " does not exist."));
        }
        return job;
    }

    static Run databricksRun(long runId) {
        return run("db" + runId, "db", refuse(400, databricksError("RESOURCE_DOES_NOT_EXIST", "Run " + runId + " does not exist.")));
    }

    static long databricksRunId(Run run) {
        return Long.parseLong(run.id.substring(2));
    }

    static JsonObjectBuilder databricksRunInfo(Run run, String state) {
        JsonObjectBuilder stateObject = Json.createObjectBuilder().add("state_message", run.message());
        if (run.state == 1) {
            stateObject.add("life_cycle_state", state);
        } else {
            stateObject.add("life_cycle_state", "TERMINATED").add("result_state", state);
        }
        return Json.createObjectBuilder()
                .add("job_id", Long.parseLong(run.owner))
                .add("run_id", databricksRunId(run))
                .add("run_name", run.name)
                .add("state", stateObject)
                .add("cluster_instance", Json.createObjectBuilder().add("cluster_id", run.cluster));
    }

    // ---------------------------------------------------------------- Livy

    static Reply livy(String method, String[] path, Map<String, String> query, String body) {
        if (path.length == 2 && method.equals("POST")) {
            JsonObject batch = read(body);
            if (!batch.containsKey("file")) {
                throw refuse(400, Json.createObjectBuilder().add("msg", "requirement failed: File is required."));
            }
            Run run = new Run("livy", batch.getString("name", "batch"), strings(batch.get("args")), batch.getString("proxyUser", USER));
            run.log.add("Running " + batch.getString("className", "") + " from " + batch.getString("file") + " with conf " + batch.get("conf")
                    + (batch.containsKey("files") ? " and files " + strings(batch.get("files")) : ""));
            return new Reply(201, livyBatch(run, LIVY_STATES[0]));
        }
        // Livy answers GET /batches with a page of batches. This stub has no listing: "/batches"
        // and "/batches/" both split into two parts, so anything there but a POST is refused with
        // 405.
        if (path.length < 3) {
            throw refuse(405, Json.createObjectBuilder().add("msg", "method not allowed"));
        }
        Run run = run("livy" + path[2], "livy", refuse(404, Json.createObjectBuilder().add("msg", "Session '" + path[2] + "' not found.")));
        if (method.equals("DELETE")) {
            runs.remove(run.id);
            return ok(Json.createObjectBuilder().add("msg", "deleted"));
        } else if (path.length == 4 && path[3].equals("log")) {
            int from = Integer.parseInt(query.getOrDefault("from", "0"));
            int size = Integer.parseInt(query.getOrDefault("size", "100"));
            List<String> lines = run.log.subList(Math.min(from, run.log.size()), Math.min(from + size, run.log.size()));
            return ok(Json.createObjectBuilder().add("id", livyId(run)).add("from", from).add("total", run.log.size()).add("log", array(lines)));
        }
        // Livy's GET /batches/{id}/state returns only the id and the state. Here /state, and any
        // other path or method under a batch except DELETE and /log, falls through to the full
        // batch and counts as a poll.
        return ok(livyBatch(run, LIVY_STATES[run.poll()]));
    }

    static int livyId(Run run) {
        return Integer.parseInt(run.id.substring(4));
    }

    /** The batch with the last two lines of its log, as Livy shows the recent log. */
    static JsonObjectBuilder livyBatch(Run run, String state) {
        return Json.createObjectBuilder()
                .add("id", livyId(run))
                .add("name", run.name)
                .add("owner", USER)
                .add("proxyUser", run.owner)
                .add("state", state)
                .add("appId", "application_" + run.id)
                .add("appInfo", Json.createObjectBuilder().add("sparkUiUrl", "http://127.0.0.1:" + HTTP_PORT + "/ui/" + run.id))
                .add("log", array(run.log.subList(Math.max(0, run.log.size() - 2), run.log.size())));
    }

    // ---------------------------------------------------------------- CDE

    static Reply cde(String method, String[] path, String body) {
        if (path[0].equals("jobs") && path.length == 1 && method.equals("POST")) {
            JsonObject job = read(body);
            String name = job.getString("name", "");
            if (name.isEmpty() || object(job, "spark") == null) {
                throw refuse(400, Json.createObjectBuilder().add("status", "error").add("message", "a job needs a name and a spark definition"));
            }
            if (cdeJobs.containsKey(name)) {
                throw refuse(409, Json.createObjectBuilder().add("status", "error").add("message", "job with name " + name + " already exists"));
            }
            cdeJobs.put(name, job);
            return new Reply(201, "", new HashMap<>());
        } else if (path[0].equals("jobs") && path.length >= 2) {
            JsonObject job = cdeJobs.get(path[1]);
            if (job == null) {
                throw refuse(404, Json.createObjectBuilder().add("status", "error").add("message", "job " + path[1] + " not found"));
            }
            if (method.equals("DELETE")) {
                cdeJobs.remove(path[1]);
                return ok(Json.createObjectBuilder().add("name", path[1]).add("status", "deleted"));
            }
            // In CDE, a run is started by POST /jobs/{name}/run, and GET /jobs/{name} returns the
            // job's definition. This stub starts a new run for any method except DELETE on any
            // path below an existing job, and it takes the arguments only from the stored
            // definition, never from this request's body.
            Run run = new Run("cde", path[1], strings(object(job, "spark").get("args")), path[1]);
            return new Reply(201, Json.createObjectBuilder().add("id", Long.parseLong(run.id.substring(3))));
        } else if (path[0].equals("job-runs") && path.length >= 2) {
            Run run = run("cde" + path[1], "cde", refuse(404, Json.createObjectBuilder().add("status", "error").add("message", "job run " + path[1] + " not found")));
            if (path.length == 3 && path[2].equals("kill") && method.equals("POST")) {
                run.cancel();
                return new Reply(200, "", new HashMap<>());
            }
            int state = run.poll();
            JsonObjectBuilder reply = Json.createObjectBuilder().add("id", Long.parseLong(path[1])).add("job", run.name).add("type", "spark")
                    .add("status", CDE_STATES[state]);
            if (state > 0) {
                reply.add("spark", Json.createObjectBuilder().add("sparkAppID", "spark-" + run.id)
                        .add("sparkAppURL", "http://127.0.0.1:" + HTTP_PORT + "/hs/history/spark-" + run.id + "/jobs/"));
            }
            return ok(reply);
        }
        throw refuse(404, Json.createObjectBuilder().add("status", "error").add("message", "not found"));
    }

    // ---------------------------------------------------------------- AWS

    static Reply serveAws(HttpExchange exchange, String target, String body) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.contains("Credential=")) {
            throw awsError(403, target != null, "MissingAuthenticationTokenException", "Request is missing Authentication Token");
        }
        // Credential=<key>/<date>/<region>/<service>/aws4_request: read for the access key alone.
        boolean inAccount = AWS_ACCESS_KEY_ID.equals(auth.split("Credential=")[1].split("/")[0]);
        if (target != null) {
            return emr(target.replaceFirst("^ElasticMapReduce\\.", ""), read(body), inAccount);
        }
        return emrOnEks(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), body, inAccount);
    }

    static Refusal awsError(int status, boolean isJson11, String type, String message) {
        if (isJson11) {
            return refuse(status, Json.createObjectBuilder().add("__type", type).add("message", message));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("x-amzn-ErrorType", type);
        return new Refusal(new Reply(status, Json.createObjectBuilder().add("message", message).build().toString(), headers));
    }

    static Reply emr(String operation, JsonObject body, boolean inAccount) {
        switch (operation) {
            case "ListClusters": {
                List<String> states = strings(body.get("ClusterStates"));
                JsonArrayBuilder clusters = Json.createArrayBuilder();
                if (inAccount && (states.isEmpty() || states.contains("WAITING"))) {
                    EMR_CLUSTERS.forEach(id -> clusters.add(emrCluster(id)));
                }
                return ok(Json.createObjectBuilder().add("Clusters", clusters));
            }
            case "DescribeCluster": {
                String clusterId = emrClusterId(body.getString("ClusterId", ""), inAccount);
                // EMR reports the LogUri the cluster was started with, or none at all. This stub
                // gives every cluster the same fixed S3 path.
                return ok(Json.createObjectBuilder().add("Cluster", emrCluster(clusterId).add("LogUri", "s3n://standin-logs/elasticmapreduce/")));
            }
            case "AddJobFlowSteps": {
                String clusterId = emrClusterId(body.getString("JobFlowId", ""), inAccount);
                List<String> stepIds = new ArrayList<>();
                for (JsonValue value : body.getJsonArray("Steps")) {
                    JsonObject step = (JsonObject) value;
                    stepIds.add(new Run("s-", step.getString("Name", ""), strings(object(step, "HadoopJarStep").get("Args")), clusterId).id);
                }
                return ok(Json.createObjectBuilder().add("StepIds", array(stepIds)));
            }
            case "DescribeStep": {
                Run step = emrStep(body.getString("ClusterId", ""), body.getString("StepId", ""), inAccount);
                JsonObjectBuilder status = Json.createObjectBuilder().add("State", AWS_STATES[step.poll()])
                        .add("StateChangeReason", Json.createObjectBuilder().add("Message", step.message()));
                if (step.state == 3) {
                    status.add("FailureDetails", Json.createObjectBuilder().add("Reason", "Step failed").add("Message", step.message()));
                }
                return ok(Json.createObjectBuilder().add("Step", Json.createObjectBuilder().add("Id", step.id).add("Name", step.name)
                        .add("Config", Json.createObjectBuilder().add("Jar", "command-runner.jar").add("Args", array(step.args))).add("Status", status)));
            }
            case "CancelSteps": {
                String clusterId = body.getString("ClusterId", "");
                JsonArrayBuilder infos = Json.createArrayBuilder();
                for (String stepId : strings(body.get("StepIds"))) {
                    Run step = emrStep(clusterId, stepId, inAccount);
                    boolean cancellable = step.state < 2;
                    step.cancel();
                    infos.add(Json.createObjectBuilder().add("StepId", stepId).add("Status", cancellable ? "SUBMITTED" : "FAILED")
                            .add("Reason", cancellable ? "" : "The step has already ended."));
                }
                return ok(Json.createObjectBuilder().add("CancelStepsInfoList", infos));
            }
            default:
                throw awsError(400, true, "UnknownOperationException", operation);
        }
    }

    static JsonObjectBuilder emrCluster(String clusterId) {
        return Json.createObjectBuilder().add("Id", clusterId).add("Name", "stand-in " + clusterId)
                .add("Status", Json.createObjectBuilder().add("State", "WAITING"));
    }

    static String emrClusterId(String clusterId, boolean inAccount) {
        if (!inAccount || !EMR_CLUSTERS.contains(clusterId)) {
            throw awsError(400, true, "InvalidRequestException", "Cluster id '" + clusterId + "' is not valid.");
        }
        return clusterId;
    }

    static Run emrStep(String clusterId, String stepId, boolean inAccount) {
        Refusal missing = awsError(400, true, "InvalidRequestException", "Step id '" + stepId + "' is not valid.");
        Run step = run(stepId, "s-", missing);
        if (!step.owner.equals(emrClusterId(clusterId, inAccount))) {
            throw missing;
        }
        return step;
    }

    static Reply emrOnEks(String method, String[] path, String body, boolean inAccount) {
        // path: "", "virtualclusters"[, <id>, "jobruns"[, <run id>]]
        if (path.length == 2 && path[1].equals("virtualclusters") && method.equals("GET")) {
            JsonArrayBuilder clusters = Json.createArrayBuilder();
            if (inAccount) {
                EKS_VIRTUAL_CLUSTERS.forEach(id -> clusters.add(Json.createObjectBuilder().add("id", id).add("name", "stand-in " + id).add("state", "RUNNING")));
            }
            return ok(Json.createObjectBuilder().add("virtualClusters", clusters));
        }
        if (path.length < 4 || !path[1].equals("virtualclusters") || !path[3].equals("jobruns")) {
            throw awsError(404, false, "ResourceNotFoundException", "No such resource");
        }
        String clusterId = path[2];
        if (!inAccount || !EKS_VIRTUAL_CLUSTERS.contains(clusterId)) {
            throw awsError(404, false, "ResourceNotFoundException", "Virtual cluster " + clusterId + " doesn't exist.");
        }
        if (path.length == 4 && method.equals("POST")) {
            JsonObject request = read(body);
            JsonObject driver = object(object(request, "jobDriver"), "sparkSubmitJobDriver");
            if (!request.containsKey("executionRoleArn") || !request.containsKey("releaseLabel") || driver == null || !driver.containsKey("entryPoint")) {
                throw awsError(400, false, "ValidationException", "executionRoleArn, releaseLabel and jobDriver.sparkSubmitJobDriver.entryPoint are required.");
            }
            Run run = new Run("jr-", request.getString("name", ""), strings(driver.get("entryPointArguments")), clusterId);
            // The region and account id in this ARN are fixed. EMR on EKS puts the caller's own
            // region and account there.
            return ok(Json.createObjectBuilder().add("id", run.id).add("name", run.name).add("virtualClusterId", clusterId)
                    .add("arn", "arn:aws:emr-containers:us-east-1:000000000000:/virtualclusters/" + clusterId + "/jobruns/" + run.id));
        }
        Refusal missing = awsError(404, false, "ResourceNotFoundException", "Job run doesn't exist.");
        Run run = run(path.length > 4 ? path[4] : "", "jr-", missing);
        if (!run.owner.equals(clusterId)) {
            throw missing;
        }
        if (method.equals("DELETE")) {
            run.cancel();
            return ok(Json.createObjectBuilder().add("id", run.id).add("virtualClusterId", clusterId));
        }
        JsonObjectBuilder jobRun = Json.createObjectBuilder().add("id", run.id).add("name", run.name).add("virtualClusterId", clusterId)
                .add("state", AWS_STATES[run.poll()]).add("stateDetails", run.message());
        if (run.state == 3) {
            jobRun.add("failureReason", "USER_ERROR");
        }
        return ok(Json.createObjectBuilder().add("jobRun", jobRun));
    }
}
