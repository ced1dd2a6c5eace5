/*
 * Builds a Session from three injected providers: get pulls a context, a name and a size and
 * passes them to the static createSession, which just calls the Session constructor. The static
 * methods build the factory or a Session without an instance.
 */
package app.provider;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionFactory implements Factory {
    private final Provider contextProvider;
    private final Provider nameProvider;
    private final Provider sizeProvider;

    public SessionFactory(Provider contextProvider, Provider nameProvider, Provider sizeProvider) {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.sizeProvider = sizeProvider;
    }

    public static SessionFactory newFactory(Provider contextProvider, Provider nameProvider, Provider sizeProvider) {
        return new SessionFactory(contextProvider, nameProvider, sizeProvider);
    }

    public static Session createSession(Context context, String name, int size) {
        return new Session(context, name, size);
    }

    @Override
    public Session get() {
        // Each cast assumes its provider yields the matching type, else ClassCastException; the
        // Integer size is unboxed to int, so a null size throws NullPointerException.
        return createSession((Context)contextProvider.get(), (String)nameProvider.get(), (Integer)sizeProvider.get());
    }
}
