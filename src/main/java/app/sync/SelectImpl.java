/*
 * Adapts MutexImpl.select to a three-argument function: it ignores the first argument and forwards
 * param and result with the stored impl and a null.
 */
package app.sync;

import app.function.TernaryFunction;

public final class SelectImpl implements TernaryFunction {
    public final MutexImpl impl;

    public SelectImpl(MutexImpl impl) {
        super();
        this.impl = impl;
    }

    @Override
    public final Object invoke(Object instance, Object param, Object result) {
        return MutexImpl.select(
                this.impl,
                null,
                param,
                result
        );
    }
}
