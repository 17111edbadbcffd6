/*
 * Unchecked exception, since it extends ReflectionException, a RuntimeException subclass.
 */
package miuix.reflect;

public class NoSuchClassException extends ReflectionException {
}
