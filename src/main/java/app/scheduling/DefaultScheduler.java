/*
 * Schedules an event asynchronously. On the executor it looks up the backend named in the
 * transport context, lets that backend decorate the event, then persists the event and records an
 * attempt inside one transaction. The callback gets null on success, an IllegalArgumentException
 * when no backend has that name, or the exception thrown by any step.
 */
package app.scheduling;

import callbacks.Callback;

import events.EventData;
import events.TransportContext;
import events.TransportRuntime;

import backends.BackendRegistry;
import backends.TransportBackend;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import store.EventStore;

import app.provider.EventWriter;

import transactions.TransactionRunner;

public class DefaultScheduler implements Scheduler {

    /**
     * The logger uses the runtime class's name, so these warnings appear under that logger rather
     * than this class.
     */
    private static final Logger LOG = Logger.getLogger(TransportRuntime.class.getName());

    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final EventStore eventStore;
    private final EventWriter eventWriter;
    private final TransactionRunner transactionRunner;

    public DefaultScheduler(
            Executor executor,
            BackendRegistry backendRegistry,
            EventStore eventStore,
            EventWriter eventWriter,
            TransactionRunner transactionRunner) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.eventStore = eventStore;
        this.eventWriter = eventWriter;
        this.transactionRunner = transactionRunner;
    }

    @Override
    public void schedule(TransportContext transportContext, EventData eventData, Callback callback) {
        executor.execute(
                () -> {
                    try {
                        TransportBackend backend = backendRegistry.get(transportContext.backendName());

                        // An unknown backend name is reported to the callback instead of being
                        // thrown, and nothing is written.
                        if (backend == null) {
                            String errorMsg = String.format("Transport backend '%s' is not registered", transportContext.backendName());
                            LOG.warning(errorMsg);

                            callback.onResult(new IllegalArgumentException(
                                    errorMsg            ));
                            return;
                        }

                        EventData finalEventData = backend.decorate(eventData);

                        // Persisting and recording the attempt run in the same transaction runner
                        // call, with an attempt count of 1.
                        transactionRunner.execute(
                                () -> {
                                    eventWriter.persist(transportContext, finalEventData);
                                    eventStore.recordAttempt(transportContext, 1);
                                    return null;
                                });

                        // Reached only after the transaction call returns without throwing.
                        callback.onResult(null);
                    } catch (Exception e) {
                        LOG.warning("Error scheduling event " + e.getMessage());
                        callback.onResult(e);
                    }
                });
    }
}
