// Stand-in for the phone's SMS API (javax.wireless.messaging), which no registry serves:
// only the members the game calls. Connector.open("sms://...") would return it; the host
// registers no sms: connection, so nothing is ever sent.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
