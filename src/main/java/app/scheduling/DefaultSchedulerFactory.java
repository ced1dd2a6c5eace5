/*
 * Provider for DefaultScheduler that holds one provider per constructor argument. On each get it
 * asks every provider for its value, casts it to the expected type and builds a new scheduler.
 * create and newInstance are static shortcuts for the two constructors. newInstance suits callers
 * that already hold the five dependencies.
 */
package app.scheduling;

import app.scoped.ScopedProvider;

import javax.inject.Provider;

import backends.BackendRegistry;

import java.util.concurrent.Executor;

import store.EventStore;

import app.provider.EventWriter;

import transactions.TransactionRunner;

public final class DefaultSchedulerFactory implements ScopedProvider {
  private final Provider executorProvider;

  private final Provider backendRegistryProvider;

  private final Provider eventStoreProvider;

  private final Provider eventWriterProvider;

  private final Provider transactionRunnerProvider;

  public DefaultSchedulerFactory(
      Provider executorProvider,
      Provider backendRegistryProvider,
      Provider eventStoreProvider,
      Provider eventWriterProvider,
      Provider transactionRunnerProvider) {
    this.executorProvider = executorProvider;
    this.backendRegistryProvider = backendRegistryProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.eventWriterProvider = eventWriterProvider;
    this.transactionRunnerProvider = transactionRunnerProvider;
  }

  public static DefaultSchedulerFactory create(
      Provider executorProvider,
      Provider backendRegistryProvider,
      Provider eventStoreProvider,
      Provider eventWriterProvider,
      Provider transactionRunnerProvider) {
    return new DefaultSchedulerFactory(
        executorProvider,
        backendRegistryProvider,
        eventStoreProvider,
        eventWriterProvider,
        transactionRunnerProvider);
  }

  /**
   * Builds a new scheduler on every call; nothing is cached.
   */
  public static DefaultScheduler newInstance(
      Executor executor,
      BackendRegistry backendRegistry,
      EventStore eventStore,
      EventWriter eventWriter,
      TransactionRunner transactionRunner) {
    return new DefaultScheduler(
        executor,
        backendRegistry,
        eventStore,
        eventWriter,
        transactionRunner);
  }

  @Override
  public DefaultScheduler get() {
    // The providers are raw, so a provider that returns a value of another type fails here with a
    // ClassCastException.
    return newInstance(
        (Executor) executorProvider.get(),
        (BackendRegistry) backendRegistryProvider.get(),
        (EventStore) eventStoreProvider.get(),
        (EventWriter) eventWriterProvider.get(),
        (TransactionRunner) transactionRunnerProvider.get());
  }
}
