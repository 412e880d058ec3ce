/*
 * A no-argument function returning one untyped Object result.
 */
package app.functional;

public interface Producer {
    Object invoke();

}
