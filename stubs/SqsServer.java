/*
 * Stand-in for Amazon SQS: ElasticMQ, an SQS-compatible server, on localhost:9324.
 * Creates a queue for each name given, prints its URL and serves until stopped.
 */
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

public class SqsServer {

	public static void main(String[] queueNames) {
		SQSRestServerBuilder.withInterface("localhost").withPort(9324).start().waitUntilStarted();
		AmazonSQS sqs = new AmazonSQSClient(new BasicAWSCredentials("x", "x"));
		sqs.setEndpoint("http://localhost:9324");
		for (String name : queueNames) System.out.println(sqs.createQueue(name).getQueueUrl());
	}

}
