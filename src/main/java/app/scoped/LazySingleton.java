/*
 * Wraps a Provider so its value is created once and then served from a cached field. get uses
 * double-checked locking on the volatile value field, and the UNINITIALIZED sentinel marks the
 * not-yet-created state so that a null result is cached too. reconcile catches re-entrant creation
 * that yields a different object.
 */
package app.scoped;

import javax.inject.Provider;

/**
 * Caches the instance returned by its delegate. The delegate is called at most once, under a lock,
 * and is released afterwards.
 */
public final class LazySingleton implements Provider {
    /**
     * A private sentinel, distinct from any value a delegate can return, null included.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Object value = UNINITIALIZED;

    private volatile Provider delegate;

    private LazySingleton(Provider provider) {
        this.delegate = provider;
    }

    /**
     * An existing LazySingleton is returned unchanged, so wrapping twice adds no second cache.
     */
    public static Provider of(Provider provider) {
        Preconditions.checkNotNull(provider);
        if (provider instanceof LazySingleton) {
            return provider;
        }

        return new LazySingleton(provider);
    }

    /**
     * If provided is already set, a re-entrant call created a value first: the same object is
     * accepted and a different one throws. Otherwise reconciled is returned.
     */
    public static Object reconcile(Object provided, Object reconciled) {
        if (provided != UNINITIALIZED) {
            if (provided != reconciled) {
                throw new IllegalStateException("Scoped provider was invoked recursively returning "
                        + "different results: " + provided + " & " + reconciled
                        + ". This is likely due to a circular dependency.");
            }
        }

        return reconciled;
    }

    @Override
    public Object get() {
        Object provided = this.value;
        if (provided == UNINITIALIZED) {
            synchronized (this) {
                provided = this.value;
                if (provided == UNINITIALIZED) {
                    // The lock is reentrant, so if the delegate calls back into get on this
                    // provider, the inner call stores its value first and reconcile then compares
                    // it with this one.
                    provided = this.delegate.get();
                    this.value = reconcile(this.value, provided);
                    // Once value is set, the sentinel check never reaches the delegate again, so
                    // clearing it lets it and whatever it holds be garbage collected.
                    this.delegate = null;
                }
            }
        }

        return provided;
    }
}
