/*
 * Unchecked exception with only message and optional cause constructors, so throwing sites need no
 * declaration.
 */
package cn.quatatec.rocketmq.spring.exception;

public class ConsumerRegisterException extends RuntimeException {
    public ConsumerRegisterException(String message) {super(message);}
    public ConsumerRegisterException(String message, Throwable cause) {super(message, cause);}
}
