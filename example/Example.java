import org.apache.log4j.Logger;

/*
 * Logs each argument at INFO; example/log4j.properties sends it to the queue
 */
public class Example {

	public static void main(String[] args) {
		Logger log = Logger.getLogger(Example.class);
		// Each argument becomes one INFO event, in order; no arguments log nothing.
		for (String arg : args) log.info(arg);
	}

}
