/*
 * Declares a single conversion from a log4j event to a MongoDB DBObject.
 */
package org.renrovia;

import com.mongodb.DBObject;

import org.apache.log4j.spi.LoggingEvent;

public interface LoggingEventBsonifier {

	DBObject bsonify(LoggingEvent loggingEvent);

}
