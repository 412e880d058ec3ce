/*
 * Supplies request codes as boxed Integers drawn from a random source each time invoke runs. It
 * keeps no record of codes already returned, so callers must check for collisions themselves.
 */
package app.activity.result;

import app.functional.Producer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RequestCodeGenerator extends Lambda implements Producer, Function0 {
    /**
     * Holds no state, so one shared instance serves every caller; the arity of 0 matches the
     * no-argument invoke.
     */
    public static final RequestCodeGenerator INSTANCE = new RequestCodeGenerator(0);

    @Override
    public final Object invoke() {
        // Random request code in [65536, Integer.MAX_VALUE]
        return Integer.valueOf(kotlin.random.Random.Default.nextInt(2147418112) + 65536);
    }

    public RequestCodeGenerator(int arity) {
        super(arity);
    }
}
