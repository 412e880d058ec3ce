/*
 * A one-argument function returning one untyped Object result.
 */
package app.functional;

public interface Function1 {
    Object invoke(Object argument);
}
