/*
 * Unchecked exception carrying a message and, optionally, the cause that triggered it.
 */
package cn.quatatec.rocketmq.spring.exception;

public class MessageSendException extends RuntimeException {
    public MessageSendException(String message) {super(message);}
    public MessageSendException(String message, Throwable cause) {super(message, cause);}
}
