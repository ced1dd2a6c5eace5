/*
 * Provider for EventStore that gathers a Context, an EventWriter, a DatabaseHelper and a Clock
 * from four providers on each get. It passes them to EventStoreModule.createEventStore, and the
 * result goes through Preconditions.checkNotNull with a message about null returns.
 */
package app.scheduling;

import android.content.Context;

import app.scoped.Preconditions;
import app.scoped.ScopedProvider;

import javax.inject.Provider;

import store.DatabaseHelper;
import store.EventStore;

import app.provider.EventWriter;

import time.Clock;

public final class EventStoreFactory implements ScopedProvider {
  private final Provider contextProvider;

  /**
   * Supplies the EventWriter that is passed to the module as its config argument.
   */
  private final Provider configProvider;

  private final Provider dbHelperProvider;

  private final Provider clockProvider;

  public EventStoreFactory(
      Provider contextProvider,
      Provider configProvider,
      Provider dbHelperProvider,
      Provider clockProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.dbHelperProvider = dbHelperProvider;
    this.clockProvider = clockProvider;
  }

  public static EventStoreFactory create(
      Provider contextProvider,
      Provider configProvider,
      Provider dbHelperProvider,
      Provider clockProvider) {
    return new EventStoreFactory(
        contextProvider,
        configProvider,
        dbHelperProvider,
        clockProvider);
  }

  public static EventStore provideEventStore(
      Context context,
      EventWriter config,
      DatabaseHelper dbHelper,
      Clock clock) {
    return (EventStore) Preconditions.checkNotNull(
        EventStoreModule.createEventStore(context, config, dbHelper, clock),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public EventStore get() {
    // Each provider is asked once per call, in the order context, config, database helper and
    // clock, matching the parameters of provideEventStore.
    return provideEventStore(
            (Context) contextProvider.get(),
            (EventWriter) configProvider.get(),
            (DatabaseHelper) dbHelperProvider.get(),
            (Clock) clockProvider.get());
  }
}
