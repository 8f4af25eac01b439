/* Stand-in for the platform scheduler's message sender. */
package kd.bos.schedule.api;

public interface MessageSender {

    void send(MessageInfo message);
}
