package de.bradatec.cancellation;

/**
 * Thrown by {@link CancellationToken#throwIfCancelled()} and
 * {@link CancellationToken#throwIfCancelled(String)} once cancellation has been requested.
 * <p>
 * Extends the unchecked {@link java.util.concurrent.CancellationException}, the one that
 * CompletableFuture throws, so a caller catching either type catches this one.
 * </p>
 */
public class CancellationException extends java.util.concurrent.CancellationException {

    /**
     * Creates a new cancellation exception with the specified message.
     *
     * @param message the exception message
     */
    public CancellationException(String message) {
        // The message is kept as given; the no-argument throwIfCancelled uses "Operation was
        // cancelled".
        super(message);
    }
}
