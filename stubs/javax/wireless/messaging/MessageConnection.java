package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the messaging API (JSR 120), which no registry serves: the connection that
 * Connector.open("sms://...") would give. The emulator has no sms connection, so opening one
 * fails and no message is sent.
 */
public interface MessageConnection extends Connection {
	
	String TEXT_MESSAGE = "text";
	
	Message newMessage(String type);
	
	void send(Message message) throws IOException;
}
