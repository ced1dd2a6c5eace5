/*
 * Provider that builds a DatabaseHelper through DatabaseModule.provideDatabase, using a Clock
 * taken from the wrapped provider. The result passes through Preconditions.checkNotNull with a
 * message about null returns.
 */
package app.scheduling;

import app.scoped.Preconditions;
import app.scoped.ScopedProvider;

import javax.inject.Provider;

import store.DatabaseHelper;

import time.Clock;

public final class DbHelperFactory implements ScopedProvider {
  private final Provider provider;

  public DbHelperFactory(Provider provider) {
    this.provider = provider;
  }

  public static DatabaseHelper provideDbHelper(Clock clock) {
    return (DatabaseHelper) Preconditions.checkNotNull(
        DatabaseModule.provideDatabase(clock),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DbHelperFactory create(Provider provider) {
    return new DbHelperFactory(provider);
  }

  @Override
  public DatabaseHelper get() {
    // Each call asks the provider for a Clock and the module for a helper.
    return provideDbHelper((Clock) provider.get());
  }
}
