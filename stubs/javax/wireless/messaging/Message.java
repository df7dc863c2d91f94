// Stand-in for the phone's SMS API (javax.wireless.messaging), which no registry serves:
// only the members the game calls. A message that a MessageConnection sends.
package javax.wireless.messaging;

public interface Message {
}
