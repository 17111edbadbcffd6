/*
 * Unchecked exception extended by NoSuchClass, NoSuchField, NoSuchMethod and IllegalArgument
 * exceptions.
 */
package miuix.reflect;

public class ReflectionException extends RuntimeException {
}
