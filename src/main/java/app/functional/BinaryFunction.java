/*
 * A function combining two Object arguments into one untyped Object result.
 */
package app.functional;

public interface BinaryFunction {
    Object apply(Object first, Object second);
}
