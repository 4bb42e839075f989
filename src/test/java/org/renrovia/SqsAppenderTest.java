/*
 * Checks the appender configured as org.renrovia.SqsAppender end to end, against an ElasticMQ
 * server started once for the class. Before each test, a fresh queue and a fresh capture of the
 * SDK's request log are set up. Each test builds the appender from generated properties and logs
 * through the "job" logger. It then drains the queue, decoding each body from Base64 and UTF-8
 * into a JSON document whose fields it asserts. Request counts are read from the captured log
 * text.
 */
package org.renrovia;

import static org.junit.Assert.*;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SqsAppenderTest {

	private static String endpoint;
	private static AmazonSQS sqs;

	private String queueName;
	private String queueUrl;
	private StringWriter requestLog;

	@BeforeClass
	public static void startServer() {
		// The server picks a free port, and the endpoint is built only after waitUntilStarted
		// reports the bound address.
		SQSRestServer server = SQSRestServerBuilder.withInterface("localhost").withDynamicPort().start();
		endpoint = "http://localhost:" + server.waitUntilStarted().localAddress().getPort();
		sqs = new AmazonSQSClient(new BasicAWSCredentials("x", "x"));
		sqs.setEndpoint(endpoint);
	}

	@Before
	public void createQueue() {
		// The reset removes appenders left by earlier tests, including the request-log appender,
		// so that appender has to be added again after this call, never before it.
		LogManager.resetConfiguration();
		// Each test gets its own queue name, so messages left by another test never reach
		// received().
		queueName = "q" + System.nanoTime();
		queueUrl = sqs.createQueue(queueName).getQueueUrl();
		// the SDK's request log, to count what the appender asks of SQS
		Logger requests = Logger.getLogger("com.amazonaws.request");
		requests.setLevel(Level.DEBUG);
		// Assigning a new writer here means requestLog only ever holds this test's requests.
		requests.addAppender(new WriterAppender(new SimpleLayout(), requestLog = new StringWriter()));
	}

	// the appender set up as in a log4j.properties, with these settings of its own
	private Logger configure(String... settings) throws Exception {
		// The base settings come first and the test's own settings after them. Properties.load
		// keeps the last value for a repeated key, so a setting such as QueueName=missing replaces
		// the default.
		StringBuilder lines = new StringBuilder("log4j.logger.job=INFO, sqs\nlog4j.appender.sqs=org.renrovia.SqsAppender\n");
		for (String[] group : new String[][] {{"AccessKey=key", "SecretAccessKey=secret", "QueueName=" + queueName, "Endpoint=" + endpoint}, settings})
			for (String s : group) lines.append("log4j.appender.sqs.").append(s).append('\n');
		Properties properties = new Properties();
		properties.load(new StringReader(lines.toString()));
		PropertyConfigurator.configure(properties);
		return Logger.getLogger("job");
	}

	private List<DBObject> received() throws Exception {
		List<DBObject> documents = new ArrayList<>();
		List<Message> batch;
		// Receives up to ten messages per call and stops at the first empty batch.
		while (!(batch = sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)).getMessages()).isEmpty())
			for (Message m : batch) documents.add(BasicDBObject.parse(new String(Base64.decodeBase64(m.getBody()), "UTF-8")));
		return documents;
	}

	// how many requests the SDK sent to this path of the server
	private int requests(String path) { return requestLog.toString().split(" " + path + "\n", -1).length - 1; }

	@Test
	public void shipsEachEventAsItsJsonDocument() throws Exception {
		Logger log = configure();
		log.info("héllo");
		log.error("failed", new IllegalStateException("boom"));
		log.info(null);
		List<DBObject> documents = received();
		assertEquals(3, documents.size());
		assertEquals("héllo", documents.get(0).get("message"));
		assertEquals("INFO", documents.get(0).get("level"));
		assertEquals("job", ((DBObject) documents.get(0).get("loggerName")).get("fullyQualifiedClassName"));
		assertEquals("failed", documents.get(1).get("message"));
		assertEquals("ERROR", documents.get(1).get("level"));
		assertEquals("boom", ((DBObject) ((List<?>) documents.get(1).get("throwables")).get(0)).get("message"));
		assertNull(documents.get(2).get("message"));
	}

	@Test
	public void cutsLongMessages() throws Exception {
		Logger log = configure();
		// This pads 7 with zeros to width 20000. A 20000-character message must arrive whole. One
		// of 20001 characters must be cut to its first 19997 characters plus "...", which is again
		// 20000.
		String longest = String.format("%020000d", 7);
		log.info(longest);
		log.info(longest + "8");
		List<DBObject> documents = received();
		assertEquals(longest, documents.get(0).get("message"));
		assertEquals(longest.substring(0, 19997) + "...", documents.get(1).get("message"));
	}

	@Test
	public void tagsRecordsWithTheJobId() throws Exception {
		// Each configure call replaces the appender, so three records with different settings land
		// in the same queue. Without JobIdPropertyName the key is job_id, and without JobId there
		// is no metadata field.
		configure("JobId=42").info("default name");
		configure("JobId=43", "JobIdPropertyName=run").info("own name");
		configure().info("no job");
		List<DBObject> documents = received();
		assertEquals(new BasicDBObject("job_id", "42"), documents.get(0).get("metadata"));
		assertEquals(new BasicDBObject("run", "43"), documents.get(1).get("metadata"));
		assertFalse(documents.get(2).containsField("metadata"));
	}

	@Test
	public void capsTheLinesSent() throws Exception {
		Logger log = configure("MaxLogLines=2");
		for (int i = 0; i < 4; i++) log.info("line " + i);
		List<DBObject> documents = received();
		assertEquals(3, documents.size());
		assertEquals("line 1", documents.get(1).get("message"));
		assertEquals("WARN", documents.get(2).get("level"));
		assertEquals("Maximum log length reached.  Further log messages will not be saved.", documents.get(2).get("message"));
	}

	@Test
	public void retriesThenGivesUp() throws Exception {
		// a queue that isn't there: NumRetries lookups, then the error
		try {
			configure("QueueName=missing", "NumRetries=2");
			fail("lookup of a missing queue succeeded");
		} catch (AmazonClientException expected) {}
		// NumRetries=2 must give exactly two lookup requests to the root path in all.
		assertEquals(2, requests("/"));

		// a send that fails on every try is dropped
		Logger log = configure("NumRetries=2");
		sqs.deleteQueue(queueUrl);
		// Clearing the buffer after deleteQueue means only the sends for "dropped" are counted.
		requestLog.getBuffer().setLength(0);
		log.info("dropped");
		assertEquals(2, requests(new URL(queueUrl).getPath()));
		sqs.createQueue(queueName);
		log.info("sent");
		List<DBObject> documents = received();
		// Only "sent" arrives, so the failed record was not kept for later.
		assertEquals(1, documents.size());
		assertEquals("sent", documents.get(0).get("message"));

		// an appender whose options were never activated sends nothing
		Logger.getLogger("inactive").addAppender(new SqsAppender());
		requestLog.getBuffer().setLength(0);
		Logger.getLogger("inactive").info("not sent");
		assertEquals("", requestLog.toString());
	}

	@Test(timeout = 30000)
	public void appliesTheSocketTimeout() throws Exception {
		// The socket is bound to a free port but never reads or replies. With a 200 ms socket
		// timeout and one try, configure must throw well before the 30 second test timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			configure("Endpoint=http://localhost:" + silent.getLocalPort(), "SocketTimeout=200", "NumRetries=1");
			fail("a server that never answers was reached");
		} catch (AmazonClientException expected) {}
	}

}
