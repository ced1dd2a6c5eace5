/*
 * Marker interface: a Provider type that adds no methods of its own.
 */
package app.scoped;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {
}
