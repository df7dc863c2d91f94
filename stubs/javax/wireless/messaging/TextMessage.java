// Stand-in for the phone's SMS API (javax.wireless.messaging), which no registry serves:
// only the members the game calls. A message that carries text.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
