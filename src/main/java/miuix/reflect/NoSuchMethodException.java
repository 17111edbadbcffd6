/*
 * Unchecked; inside this package it shadows java.lang.NoSuchMethodException by simple name.
 */
package miuix.reflect;

public class NoSuchMethodException extends ReflectionException {
}
