package app.provider;

import android.content.Context;

/**
 * Each get() builds a new Session from the three providers, so callers never share an instance
 * through this factory.
 */
public final class SessionFactory implements h1.b_2 {
    private final c4.a_2 contextProvider;
    private final c4.a_2 nameProvider;
    private final c4.a_2 sizeProvider;

    public SessionFactory(c4.a_2 contextProvider, c4.a_2 nameProvider, c4.a_2 sizeProvider) {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.sizeProvider = sizeProvider;
    }

    public static SessionFactory newFactory(c4.a_2 contextProvider, c4.a_2 nameProvider, c4.a_2 sizeProvider) {
        return new SessionFactory(contextProvider, nameProvider, sizeProvider);
    }

    public static Session createSession(Context context, String name, int size) {
        return new Session(context, name, size);
    }

    @Override
    public Session get() {
        // The size value is unboxed to int, so a provider returning null throws
        // NullPointerException here.
        return createSession((Context)contextProvider.get(), (String)nameProvider.get(), (Integer)sizeProvider.get());
    }
}
