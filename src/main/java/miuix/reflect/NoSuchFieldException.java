/*
 * Unchecked; inside this package it shadows java.lang.NoSuchFieldException by simple name.
 */
package miuix.reflect;

public class NoSuchFieldException extends ReflectionException {
}
