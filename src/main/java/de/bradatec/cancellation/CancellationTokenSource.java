package de.bradatec.cancellation;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A controller for creating and managing {@link CancellationToken} instances.
 * <p>
 * Properties of this source:
 * <ul>
 *   <li>Implements AutoCloseable for proper resource management</li>
 *   <li>Thread-safe cancellation operations</li>
 *   <li>Supports immediate and deferred cancellation</li>
 *   <li>Provides the producer side of the cancellation pattern</li>
 * </ul>
 * </p>
 * 
 * <h3>Usage Examples</h3>
 * <pre>{@code
 * // Basic usage
 * try (CancellationTokenSource cts = CancellationTokenSource.create()) {
 *     CancellationToken token = cts.getToken();
 *     
 *     // Cancel immediately
 *     cts.cancel();
 *     
 *     // Cancel after delay
 *     cts.cancelAfter(Duration.ofSeconds(30));
 *     
 *     // Check if cancelled
 *     if (cts.isCancelled()) {
 *         // Handle cancellation
 *     }
 * }
 * 
 * // Factory methods
 * CancellationTokenSource timeout = CancellationTokenSource.create(Duration.ofMinutes(5));
 * CancellationTokenSource immediate = CancellationTokenSource.create();
 * }</pre>
 */
public class CancellationTokenSource implements AutoCloseable {
    
    // Shared scheduler for timeout operations
    private static final ScheduledExecutorService SHARED_SCHEDULER = 
        new ScheduledThreadPoolExecutor(1, r -> {
            // One named thread serves the timeouts of every source in the JVM, so the scheduled
            // cancel tasks run one after another.
            Thread t = new Thread(r, "CancellationTokenSource-Scheduler");
            // A daemon thread lets the JVM exit while timeouts are still pending.
            t.setDaemon(true); // Does not keep the JVM alive
            return t;
        });
    
    /**
     * Created once per source and handed out as is, so every caller of getToken() sees the same
     * token.
     */
    private final MutableCancellationToken token;
    /**
     * Volatile so that cancel() and close() on other threads see the current schedule when they
     * clear it.
     */
    private volatile ScheduledFuture<?> scheduledCancellation;
    /**
     * Volatile so that a close on one thread makes checkNotClosed fail on the others.
     */
    private volatile boolean closed = false;
    
    /**
     * Creates a new cancellation token source.
     */
    private CancellationTokenSource() {
        this.token = new MutableCancellationToken(this);
    }
    
    /**
     * Creates a new cancellation token source that can be cancelled.
     * 
     * @return a new CancellationTokenSource instance
     */
    public static CancellationTokenSource create() {
        return new CancellationTokenSource();
    }
    
    /**
     * Creates a new cancellation token source that will be automatically 
     * cancelled after the specified duration.
     * 
     * @param delay the delay after which cancellation will occur
     * @return a new CancellationTokenSource instance
     * @throws IllegalArgumentException if delay is null or negative
     */
    public static CancellationTokenSource create(Duration delay) {
        if (delay == null) {
            throw new IllegalArgumentException("Delay cannot be null");
        }
        if (delay.isNegative()) {
            throw new IllegalArgumentException("Delay cannot be negative");
        }
        
        CancellationTokenSource source = new CancellationTokenSource();
        // Scheduling happens before the source is returned, so the timer runs from creation time,
        // not from first use.
        source.cancelAfter(delay);
        return source;
    }
    
    /**
     * Gets the cancellation token associated with this source.
     * The returned token can be safely passed to other threads.
     * 
     * @return the cancellation token
     * @throws IllegalStateException if this source has been closed
     */
    public CancellationToken getToken() {
        // Refuses the token after close(), although a token obtained earlier keeps working.
        checkNotClosed();
        return token;
    }
    
    /**
     * Immediately cancels the associated cancellation token.
     * This operation is idempotent and thread-safe.
     * 
     * @return true if cancellation was newly requested, false if already cancelled
     * @throws IllegalStateException if this source has been closed
     */
    public boolean cancel() {
        checkNotClosed();
        // Drops the pending timer first so the scheduler does not later call cancel() on a source
        // that is already cancelled or closed.
        cancelScheduledCancellation();
        return token.cancelInternal();
    }
    
    /**
     * Schedules cancellation to occur after the specified delay.
     * If cancellation has already been requested, this method has no effect.
     * If called multiple times, subsequent calls replace the previous schedule.
     * 
     * @param delay the duration to wait before cancelling
     * @throws IllegalArgumentException if delay is null or negative
     * @throws IllegalStateException if this source has been closed
     */
    public void cancelAfter(Duration delay) {
        if (delay == null) {
            throw new IllegalArgumentException("Delay cannot be null");
        }
        if (delay.isNegative()) {
            throw new IllegalArgumentException("Delay cannot be negative");
        }
        // The arguments are validated before the closed check, so a bad delay reports
        // IllegalArgumentException even on a closed source.
        checkNotClosed();
        
        // Only the current state is checked; a cancel racing with this call can still leave a new
        // timer scheduled, which then finds the token cancelled and does nothing.
        if (token.isCancelled()) {
            // Already cancelled, no need to schedule
            return;
        }
        
        // Cancel any existing scheduled cancellation
        cancelScheduledCancellation();
        
        // Schedule new cancellation
        scheduledCancellation = SHARED_SCHEDULER.schedule(
            this::cancel, 
            delay.toMillis(), 
            TimeUnit.MILLISECONDS
        );
    }
    
    /**
     * Gets a value indicating whether cancellation has been requested.
     * 
     * @return true if cancellation has been requested, false otherwise
     * @throws IllegalStateException if this source has been closed
     */
    public boolean isCancelled() {
        // Throws after close() even though the token itself stays readable.
        checkNotClosed();
        return token.isCancelled();
    }
    
    /**
     * Gets a value indicating whether this source has been closed.
     * 
     * @return true if this source has been closed, false otherwise
     */
    public boolean isClosed() {
        // The only query that still works after close().
        return closed;
    }
    
    /**
     * Closes this cancellation token source and cleans up resources.
     * After calling this method, most operations will throw IllegalStateException.
     * 
     * <p>Note: Calling close() does not cancel the token. If you want to cancel
     * the token, call cancel() explicitly before close().</p>
     */
    @Override
    public void close() {
        // The flag is set before the timer is dropped, so a timer that fires in between fails on
        // checkNotClosed rather than cancelling.
        closed = true;
        cancelScheduledCancellation();
    }
    
    /**
     * Cancels any scheduled cancellation operation.
     */
    private void cancelScheduledCancellation() {
        // Reads the volatile field once so that a concurrent reset to null cannot cause a null
        // dereference.
        ScheduledFuture<?> scheduled = scheduledCancellation;
        if (scheduled != null) {
            // false: a cancel already running on the scheduler thread is not interrupted.
            scheduled.cancel(false);
            scheduledCancellation = null;
        }
    }
    
    /**
     * Checks that this source has not been closed.
     */
    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("CancellationTokenSource has been closed");
        }
    }
    
    /**
     * Internal implementation of CancellationToken that can be cancelled by this source.
     */
    private static class MutableCancellationToken extends CancellationToken {
        
        MutableCancellationToken(CancellationTokenSource source) {
            super(source);
        }
        
        @Override
        protected boolean cancelInternal() {
            // Overridden only to make the protected method reachable from the enclosing source
            // class.
            return super.cancelInternal();
        }
    }
    
    // Static factory methods for common patterns
    
    /**
     * Creates a cancellation token source that cancels automatically at the specified time.
     * This is a convenience method that provides an alternative to the Duration-based factory method.
     * 
     * @param cancelAt the time when cancellation should occur
     * @return a new CancellationTokenSource instance
     * @throws IllegalArgumentException if cancelAt is null or in the past
     */
    public static CancellationTokenSource createWithTimeout(Instant cancelAt) {
        if (cancelAt == null) {
            throw new IllegalArgumentException("Cancel time cannot be null");
        }
        
        Instant now = Instant.now();
        // An instant equal to now is accepted and gives a zero delay, which cancels almost at
        // once.
        if (cancelAt.isBefore(now)) {
            throw new IllegalArgumentException("Cancel time cannot be in the past");
        }
        
        // Measured against the same now used in the check, so the delay is never negative here.
        Duration delay = Duration.between(now, cancelAt);
        return create(delay);
    }
    
    /**
     * Creates a cancellation token source that cancels automatically after the specified timeout
     * in milliseconds from now.
     * 
     * @param timeoutMs the timeout in milliseconds
     * @return a new CancellationTokenSource instance
     * @throws IllegalArgumentException if timeoutMs is negative
     */
    public static CancellationTokenSource createWithTimeoutMs(long timeoutMs) {
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("Timeout cannot be negative");
        }
        // Zero is allowed and schedules cancellation right away.
        return create(Duration.ofMillis(timeoutMs));
    }
    
    /**
     * Creates a composite cancellation token that will be cancelled when either
     * this source's token or the other token is cancelled (OR logic).
     * 
     * @param other the other token to combine with this source's token
     * @return a composite token that will be cancelled when either token is cancelled
     * @throws IllegalArgumentException if other is null
     * @throws IllegalStateException if this source has been closed
     */
    public CancellationToken combineWith(CancellationToken other) {
        if (other == null) {
            throw new IllegalArgumentException("Other token cannot be null");
        }
        checkNotClosed();
        // getToken() repeats the closed check; the composite keeps listening to this token even
        // after close().
        return CompositeCancellationToken.anyOf(getToken(), other);
    }
}
