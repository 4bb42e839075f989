package org.renrovia;

/*
 * log4mongo's bsonifier, under our interface
 */
public class LoggingEventBsonifierImpl extends org.log4mongo.LoggingEventBsonifierImpl implements LoggingEventBsonifier {
}
