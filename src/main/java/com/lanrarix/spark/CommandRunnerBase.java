/*
 * Shared HTTP plumbing for the command runners: it builds Apache HttpClient instances with either
 * basic or Kerberos (SPNEGO) authentication, executes requests, and parses JSON response bodies,
 * turning status codes of 400 or above into a RuntimeException. For Kerberos, getHttpClient
 * installs a JVM-wide JAAS Configuration built from two environment variables. executeRequest
 * later logs in through that configuration and runs the request inside Subject.doAs, so the
 * Kerberos client must be built before a Kerberos request is executed. The nested Thread
 * subclasses hold identifiers and credentials and, when run, call static delete or cancel methods
 * on CommandRunner, printing any failure.
 */
package com.lanrarix.spark;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class CommandRunnerBase
{
	/**
	 * Name passed to LoginContext; JaasConfiguration returns the same entry for every name, so
	 * this value only has to be used consistently.
	 */
	private static final String SASL_LOGIN_CONTEXT_NAME = "connectcommandruner-client";
	private static final Logger logger = LogManager.getLogger();

	protected static CloseableHttpClient getHttpClient(String userName, String password) throws Exception
	{
		return getHttpClient(false, userName, password);
	}

	/**
	 * No credentials provider is set, so the client sends no authentication of its own.
	 */
	protected static CloseableHttpClient getHttpClient() throws Exception
	{
		return getHttpClient(false, null, null);
	}

	/**
	 * isKerberos takes precedence: when true, userName and password are ignored; when false, a
	 * null userName yields a plain client.
	 */
	protected static CloseableHttpClient getHttpClient(boolean isKerberos, String userName, String password) throws Exception
	{
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		if(isKerberos)
		{
	    		// Either variable may be unset; JaasConfiguration uses the keytab only when both
	    		// are present and otherwise falls back to the ticket cache.
			String keytabFile = System.getenv("DMX_KERBEROS_KEYTAB");
			String principal = System.getenv("DMX_KERBEROS_PRINCIPAL");
			JaasConfiguration jaasConf = new JaasConfiguration(principal, keytabFile);	
			// Replaces the JVM-wide JAAS configuration, so it affects every LoginContext created
			// afterwards in this process, not just this client.
			Configuration.setConfiguration(jaasConf);
			CredentialsProvider defaultCredsProvider = new BasicCredentialsProvider();
			// An entry matching any host, port and realm is registered so the SPNEGO and Kerberos
			// schemes find credentials; the identity actually used comes from the JAAS login in
			// executeRequest.
			defaultCredsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("", ""));
			// Only these two schemes are registered, so this client answers no other
			// authentication challenge.
			Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
			    .register("Negotiate", new SPNegoSchemeFactory())
			    .register("Kerberos", new KerberosSchemeFactory())
			    .build();
		    httpClientBuilder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
		    httpClientBuilder.setDefaultCredentialsProvider(defaultCredsProvider);
		}
		else if (userName != null)
		{
			CredentialsProvider credsProvider = new BasicCredentialsProvider();		
			// AuthScope.ANY offers the same user and password to any host, port and realm that
			// challenges.
			credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
			httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
		}
		return httpClientBuilder.build();
	}

	protected static CloseableHttpResponse executeRequest(CloseableHttpClient httpClient, HttpRequestBase httpRequest) throws Exception
	{
		return executeRequest(httpClient, httpRequest, false);
	}

	/**
	 * The returned response is not closed here; the caller owns it and its entity. In Kerberos
	 * mode every call performs a fresh JAAS login before sending.
	 */
	protected static CloseableHttpResponse executeRequest(CloseableHttpClient httpClient, HttpRequestBase httpRequest, boolean isKerberos) throws Exception
	{
		CloseableHttpResponse response = null;
	    if (isKerberos)
	    {
			// The name is looked up in whichever JAAS configuration is current, so
			// getHttpClient(true, ...) must have installed JaasConfiguration beforehand.
			LoginContext lc = new LoginContext(SASL_LOGIN_CONTEXT_NAME, new DummyCallbackHandler());
		   	lc.login();
			Subject subject = lc.getSubject();

			CommandRunnerPrivilegedAction action = new CommandRunnerPrivilegedAction(httpClient, httpRequest);
			// Runs the request with the logged-in Subject in the access-control context so the
			// Kerberos schemes can use its credentials; doAs only returns Void, so the response or
			// exception is read back from the action.
			Subject.doAs(subject, action);
			response = action.getResponse();
	    }
	    else
	    {
			response = httpClient.execute(httpRequest);
	    }
	    return response;
	}

	/**
	 * Streams the body straight into the JSON reader, so an empty or non-object body fails inside
	 * readObject rather than yielding null, and that exception carries no body text.
	 */
	protected static JsonObject processHttpResponseStream(CloseableHttpResponse httpResponse) throws Exception
	{
		JsonObject jsonObject = null;
		HttpEntity httpEntity = httpResponse.getEntity();
		if (httpEntity == null)
		{
			// A response with no entity, such as a 204, is always an error here, whatever its
			// status code.
			throw new RuntimeException(httpResponse.getStatusLine().toString());
		}
		InputStream inputStream = httpEntity.getContent();	
		JsonReader reader = Json.createReader(inputStream);
		jsonObject = reader.readObject();
		// Drains any bytes left after the object so the connection can be reused, and only then
		// closes the reader.
		EntityUtils.consume(httpEntity);
		reader.close();		
		if (jsonObject == null)
		{
			throw new RuntimeException(httpResponse.getStatusLine().toString());
		}
		// Checked only after parsing, so an error body is logged as JSON while the exception
		// carries just the status line, e.g. "HTTP/1.1 500 Internal Server Error".
		if (httpResponse.getStatusLine().getStatusCode() >= 400)
		{
			if (jsonObject != null)
			{
				logger.error(jsonObject);
			}
			throw new RuntimeException(httpResponse.getStatusLine().toString());
		}
		return jsonObject;
	}


	/**
	 * Reads the whole body into a string first, so an empty body is accepted and parse errors can
	 * report the raw text; it returns null for an empty body with a status below 400.
	 */
	protected static JsonObject processHttpResponse(CloseableHttpResponse httpResponse) throws Exception
	{
		JsonObject jsonObject = null;
		HttpEntity httpEntity = httpResponse.getEntity();
		if (httpEntity == null)
		{
			throw new RuntimeException(httpResponse.getStatusLine().toString());
		}
		// Strips CRLF and LF line breaks, e.g. {"a":1} followed by CRLF becomes {"a":1}.
		String responseStr = EntityUtils.toString(httpEntity).replaceAll("\r?\n", "");
		if (!responseStr.isEmpty())
		{
			try
			{
				JsonReader reader = Json.createReader(new StringReader(responseStr));
				jsonObject = reader.readObject();
				reader.close();			
			}
			catch (Exception e)
			{
				// Joins the raw body with the parser error so a non-JSON reply stays visible;
				// because this runs before the status check, it replaces the status-line message.
				throw new RuntimeException(responseStr + "\n" + e);
			}
			if (jsonObject == null)
			{
				throw new RuntimeException(httpResponse.getStatusLine().toString());
			}
		}
		// A 404 with body {"error":"x"} logs that object and throws with the status line; a 404
		// with an empty body throws without logging.
		if (httpResponse.getStatusLine().getStatusCode() >= 400)
		{
			if (jsonObject != null)
			{
				logger.error(jsonObject);
			}
			throw new RuntimeException(httpResponse.getStatusLine().toString());
		}
		return jsonObject;
	}

	/**
	 * Returns a decimal string from 0 to bound-1, e.g. bound 100 gives "0" to "99"; bound must be
	 * positive, or Random.nextInt throws IllegalArgumentException.
	 */
	protected static String getRandomNumber(int bound)
	{
		Random random = new Random();
		return String.valueOf(random.nextInt(bound));
	}

	/**
	 * Supplies the same single Krb5LoginModule entry, marked REQUIRED, for any application name.
	 */
	private static class JaasConfiguration extends Configuration 
	{
		private final String principal;
		private final String keyTabFile;
		public JaasConfiguration(String principal, String keyTabFile)
		{
			this.principal = principal;
			this.keyTabFile = keyTabFile;
		}

		@Override 
		public AppConfigurationEntry[] getAppConfigurationEntry(String appName) 
		{
			Map<String, String> krbOptions = new HashMap<String, String>();
			// The two branches are exclusive: with both principal and keytab set only the keytab
			// options apply; if either is null only the ticket cache options apply.
			boolean loginUsingTicketCache = true;
			if(principal != null && keyTabFile != null)
			{
				// login using configured keytab and principal
				loginUsingTicketCache = false;
				krbOptions.put("doNotPrompt", "true");
				krbOptions.put("storeKey", "true");
				krbOptions.put("useKeyTab", "true");
				krbOptions.put("principal", principal);
				krbOptions.put("keyTab", keyTabFile);
			}
			
			if(loginUsingTicketCache)
			{
				// login using ticket cache
				krbOptions.put("doNotPrompt", "true");
				// The ticket cache path reloads the Kerberos configuration and renews the
				// ticket-granting ticket already held in the cache.
				krbOptions.put("refreshKrb5Config", "true");
				krbOptions.put("useTicketCache", "true");
				krbOptions.put("renewTGT", "true");
			}
			AppConfigurationEntry krb5LoginEntry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, krbOptions);
			return new AppConfigurationEntry[]{krb5LoginEntry};
		}
	}	

	/**
	 * Handles no callbacks; both option sets include doNotPrompt, so login succeeds or fails on
	 * the keytab or cache alone.
	 */
	private static class DummyCallbackHandler implements CallbackHandler
	{
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
		{
		}
	}

	/**
	 * PrivilegedAction.run cannot throw checked exceptions, so run stores either the response or
	 * the exception, and getResponse returns or rethrows it after doAs finishes.
	 */
	private static class CommandRunnerPrivilegedAction implements PrivilegedAction<Void>
	{
		private HttpRequestBase httpRequest; 
		private CloseableHttpClient httpClient;
		private CloseableHttpResponse response;
		private Exception exception;

		public CommandRunnerPrivilegedAction(CloseableHttpClient httpClient, HttpRequestBase httpRequest)
		{
			this.httpRequest = httpRequest;
			this.httpClient = httpClient;
			this.response = null;
			this.exception = null;
		}
		/**
		 * Meaningful only after run has executed; before that it returns null.
		 */
		public CloseableHttpResponse getResponse() throws Exception
		{
			if (exception != null)
			{
				throw exception;
			}
			return response;
		}
		public Void run()
		{
			try
			{
				response = httpClient.execute(httpRequest);
			}
			catch (Exception e)
			{
				exception = e;
			}
			return null;
		}
	}

	/**
	 * Which delete runs depends on the constructor: the run-id form leaves jobName null, the
	 * job-name form sets runId to -1, and run branches on runId >= 0.
	 */
	protected static class DeleteCDEJobHookHandler extends Thread
	{
		private final long runId;
		private final String jobName;
		private final String urlString;
		private final String token;

		public DeleteCDEJobHookHandler(long runId, String urlString, String token)
		{
			this.jobName = null;
			this.runId = runId;
			this.urlString = urlString;
			this.token = token;
		}

		public DeleteCDEJobHookHandler(String jobName, String urlString, String token)
		{
			this.runId = -1;
			this.jobName = jobName;
			this.urlString = urlString;
			this.token = token;
		}
	
		public void run()
		{
			try
			{
				if (runId >= 0)
				{
					CommandRunner.deleteCDEJobRun(runId, urlString, token);
				}
				else
				{
					CommandRunner.deleteCDEJob(jobName, urlString, token);
				}
			}
			catch (Exception exception)
			{
				// Failures are only printed, so a failed delete never escapes the thread.
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Holds the run id, URL, token and the Databricks tenant, client, subscription, resource group
	 * and workspace values, and passes them unchanged to CommandRunner.deleteDatabricksRun when
	 * the thread runs.
	 */
	protected static class DeleteDatabricksRunHookHandler extends Thread
	{
		private final long runId;
		private final String urlString;
		private final String token;
		private final String dbtenantid;
		private final String dbclientid;
		private final String dbclientsecret;
		private final String dbsubscriptionid;
		private final String dbresourcegroupname;
		private final String dbworkspacename;

		public DeleteDatabricksRunHookHandler(long runId, String urlString, String token,
											  String dbtenantid, String dbclientid, String dbclientsecret,
											  String dbsubscriptionid, String dbresourcegroupname,
											  String dbworkspacename)
		{
			this.runId = runId;
			this.urlString = urlString;
			this.token = token;
			this.dbtenantid = dbtenantid;
			this.dbclientid = dbclientid;
			this.dbclientsecret = dbclientsecret;
			this.dbsubscriptionid = dbsubscriptionid;
			this.dbresourcegroupname = dbresourcegroupname;
			this.dbworkspacename = dbworkspacename;
		}

		public void run()
		{
			try
			{
				CommandRunner.deleteDatabricksRun(runId, urlString, token,
												  dbtenantid, dbclientid, dbclientsecret,
												  dbsubscriptionid, dbresourcegroupname,
												  dbworkspacename);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Same shape as the run handler but keyed by job id and calling
	 * CommandRunner.deleteDatabricksJob; no sentinel id is used, so the delete is always
	 * attempted.
	 */
	protected static class DeleteDatabricksJobHookHandler extends Thread
	{
		private final long jobId;
		private final String urlString;
		private final String token;
		private final String dbtenantid;
		private final String dbclientid;
		private final String dbclientsecret;
		private final String dbsubscriptionid;
		private final String dbresourcegroupname;
		private final String dbworkspacename;

		public DeleteDatabricksJobHookHandler(long jobId, String urlString, String token,
											  String dbtenantid, String dbclientid, String dbclientsecret,
											  String dbsubscriptionid, String dbresourcegroupname,
											  String dbworkspacename)
		{
			this.jobId = jobId;
			this.urlString = urlString;
			this.token = token;
			this.dbtenantid = dbtenantid;
			this.dbclientid = dbclientid;
			this.dbclientsecret = dbclientsecret;
			this.dbsubscriptionid = dbsubscriptionid;
			this.dbresourcegroupname = dbresourcegroupname;
			this.dbworkspacename = dbworkspacename;
		}

		public void run()
		{
			try
			{
				CommandRunner.deleteDatabricksJob(jobId, urlString, token,
												  dbtenantid, dbclientid, dbclientsecret,
												  dbsubscriptionid, dbresourcegroupname,
												  dbworkspacename);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Calls CommandRunner.cancelEMRStep with the stored cluster and step ids; any exception is
	 * printed and swallowed.
	 */
	protected static class DeleteEMRStepHookHandler extends Thread
	{
		private final String clusterId;
		private final String stepId;

		public DeleteEMRStepHookHandler(String clusterId, String stepId)
		{
			this.clusterId = clusterId;
			this.stepId = stepId;
		}
	
		public void run()
		{
			try
			{
				CommandRunner.cancelEMRStep(clusterId, stepId);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Calls CommandRunner.cancelEMREKSJob with the stored cluster and job ids; any exception is
	 * printed and swallowed.
	 */
	protected static class DeleteEMREKSJobHookHandler extends Thread
	{
		private final String clusterId;
		private final String jobId;

		public DeleteEMREKSJobHookHandler(String clusterId, String jobId)
		{
			this.clusterId = clusterId;
			this.jobId = jobId;
		}
	
		public void run()
		{
			try
			{
				CommandRunner.cancelEMREKSJob(clusterId, jobId);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
	}
}
