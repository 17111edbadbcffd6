/*
 * Unchecked; within this package the simple name means this class, not java.lang's.
 */
package miuix.reflect;

public class IllegalArgumentException extends ReflectionException {
}
