/*
 * Log4j appender that turns each logging event into a MongoDB-style document, Base64-encodes its
 * text and sends it as a message to an Amazon SQS queue. The setters run first, then
 * activateOptions builds the client and resolves the queue URL, and append drops events until that
 * has succeeded. Each event is cut short if too long, converted by the bsonifier, optionally
 * tagged with a job id under a metadata sub-document, and sent with up to numRetries attempts. A
 * counter caps how many lines are sent, and one warning message is sent when the cap is reached.
 */
package org.renrovia;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class SqsAppender extends AppenderSkeleton {

	private String accessKey = null;
	private String secretAccessKey = null;
	private String queueName= null;
	private String queueUrl = null;
	private String endpoint = null;

	private static final int DEFAULT_NUM_RETRIES = 3;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 180000;  //In milliseconds
	private static final int DEFAULT_SOCKET_TIMEOUT = 180000;  	//ibid.

	private static final String MAX_LOG_LINES_ERROR_MESSAGE = "Maximum log length reached.  Further log messages will not be saved.";

	// Longer messages are cut short and end with the truncation string
	private static final int 		MESSAGE__MAX_LENGTH = 20000;	
	private static final String 	MESSAGE__TRUNCATION_STR = "...";
	/**
	 * Room left for text before the marker: 20000 - 3 = 19997 characters.
	 */
	private static final int 		MESSAGE__MAX_LENGTH_WITH_TRUNCATION_STR = 
			MESSAGE__MAX_LENGTH - MESSAGE__TRUNCATION_STR.length();

	/**
	 * Total attempts per send or queue lookup, not extra tries after the first: with 3, at most
	 * three calls are made.
	 */
	private int numRetries = DEFAULT_NUM_RETRIES;
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

	/**
	 * Set only after the queue URL lookup in activateOptions succeeds, and append checks it before
	 * anything else.
	 */
	private boolean initialized = false;

	private LoggingEventBsonifier bsonifier = new LoggingEventBsonifierImpl();
	private AmazonSQS sqs = null;

	/*
	 * Optionally tag the records in the log with some kind of id, like the id of a job
	 */
	private String jobId = null;
	public String getJobId()           { return jobId; }
	public void setJobId(String jobId) { this.jobId = jobId; }

	private String jobIdPropertyName = "job_id";
	public String getJobIdPropertyName()       { return jobIdPropertyName; }
	public void setJobIdPropertyName(String v) { this.jobIdPropertyName = v; }

	//For keeping track of how many log lines have been emitted, so that we can limit it to
	//a certain max number of lines
	private int currentLogLines = 0;
	/**
	 * Any negative value, including the default -1, means no cap.
	 */
	private int maxLogLines = -1;
	public int getMaxLogLines()         { return maxLogLines; }
	public void setMaxLogLines(int max) { this.maxLogLines = max; }


	@Override
	protected void append(LoggingEvent loggingEvent) {

		if (!initialized) return;
		if (sqs==null) return;

		if (loggingEvent.getMessage()!=null && loggingEvent.getMessage().toString().length() > MESSAGE__MAX_LENGTH) {
			// A 25000-character message becomes its first 19997 characters plus "...", exactly
			// 20000; every other field is copied into the new event.
			loggingEvent = new LoggingEvent(
					loggingEvent.getFQNOfLoggerClass(),
					loggingEvent.getLogger(),
					loggingEvent.getTimeStamp(),
					loggingEvent.getLevel(),
					loggingEvent.getMessage().toString().substring(0, MESSAGE__MAX_LENGTH_WITH_TRUNCATION_STR) + MESSAGE__TRUNCATION_STR,
					loggingEvent.getThreadName(),
					loggingEvent.getThrowableInformation(),
					loggingEvent.getNDC(),
					loggingEvent.getLocationInformation(),
					loggingEvent.getProperties()
					);
		}

		/*
		 * message has to be sent as a single string, so construct the json of
		 * the loggingEvent 
		 */
		SendMessageRequest sendMessageRequest = getSendMessageRequestForEvent(loggingEvent);

		/*
		 * publish message to sqs; a failure on the last try is dropped
		 */
		for (int i=0; i<numRetries; i++) {
			try {

				// With maxLogLines 2, events one and two are sent, the third sends only the
				// warning, and later events send nothing, because the counter keeps rising past
				// the cap.
				if (maxLogLines>=0 && currentLogLines>=maxLogLines) {
					if (currentLogLines==maxLogLines) {
						sqs.sendMessage( getMaxLogLinesMessageRequest());
					}
				} else {
					sqs.sendMessage(sendMessageRequest);
				}

				// Reached only when no exception was thrown, so events past the cap still count,
				// which keeps the warning from going out twice.
				currentLogLines++;
				break;

			} catch (AmazonClientException e) {
				// If the last attempt fails, the exception is swallowed and the event is lost
				// without reaching the caller.
				if (i<numRetries-1) continue;
			}
		}
	}

	private SendMessageRequest getSendMessageRequestForEvent(LoggingEvent loggingEvent) {
		DBObject document = bsonifier.bsonify(loggingEvent);

		if (jobId!=null) {
			BasicDBObject metadata = new BasicDBObject();
			metadata.put(jobIdPropertyName, jobId);
			document.put("metadata", metadata);
		}
		// The document's string form is Base64-encoded before sending, and queueUrl comes from
		// activateOptions.
		String messageBody = encodeMessageBody(document.toString());

		return new SendMessageRequest(queueUrl, messageBody);
	}

	private SendMessageRequest getMaxLogLinesMessageRequest() {
		// Goes through the same path as normal events, so the warning also carries the job
		// metadata and the Base64 encoding.
		LoggingEvent evt = new LoggingEvent(
				this.getClass().toString(),
				Logger.getLogger(SqsAppender.class),
				Level.WARN,
				MAX_LOG_LINES_ERROR_MESSAGE,
				null
				);
		return getSendMessageRequestForEvent(evt);
	}

	@Override
	public void close() {}

	@Override
	public boolean requiresLayout() {
		// Events are serialized by the bsonifier, so no layout is used.
		return false;
	}

	@Override
	public void activateOptions() {
		/*
		 * build AmazonSQS client
		 */
		AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretAccessKey);
		ClientConfiguration clientConfiguration = new ClientConfiguration();
		clientConfiguration.setConnectionTimeout(connectionTimeout);
		clientConfiguration.setSocketTimeout(socketTimeout);
		sqs = new AmazonSQSClient(credentials, clientConfiguration);
		if (endpoint!=null) sqs.setEndpoint(endpoint);

		//Look up the queue url, retrying on connection errors
		for (int i=0; i<numRetries; i++) {
			try {
				queueUrl = sqs.getQueueUrl(new GetQueueUrlRequest(queueName)).getQueueUrl();
				break;
			} catch (AmazonClientException e) {
				// If every attempt fails, the last exception propagates, initialized stays false
				// and append drops all events.
				if (i<numRetries-1) continue;
				else throw e;
			}
		}

		initialized = true;
	}

	public void setAccessKey(String value) {
		// These asserts run only when the JVM has assertions enabled; otherwise null or blank
		// values are stored as given.
		assert value != null                 : "access key must not be null";
		assert value.trim().length() > 0     : "access key must not be empty or blank";
		this.accessKey = value;
	}

	public void setSecretAccessKey(String value) {
		assert value != null                  : "secret access key must not be null";
		assert value.trim().length() > 0      : "secret access key must not be empty or blank";
		this.secretAccessKey = value;
	}

	public void setQueueName(String value) {
		assert value != null                  : "queue name must not be null";
		assert value.trim().length() > 0      : "queue name must not be empty or blank";
		this.queueName = value;
	}

	/*
	 * The number of times we'll try to reach SQS
	 */
	public void setNumRetries(int x)     { this.numRetries = x; }
	public void setConnectionTimeout(int ms) { this.connectionTimeout=ms; }
	public void setSocketTimeout(int ms)     { this.socketTimeout=ms; }
	public void setEndpoint(String value)    { this.endpoint=value; }

	private static String encodeMessageBody(String messageBody) {
		Base64 codec = new Base64();
		byte[] encodedBody = codec.encode(messageBody.getBytes(StandardCharsets.UTF_8));
		try {
			// Base64 output is ASCII, so reading it as UTF-8 gives the same characters, and UTF-8
			// is always supported in Java.
			return new String(encodedBody,0,encodedBody.length,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("Couldn't encode message: " + messageBody);
			e.printStackTrace();
			return null;
		}
	}

}
