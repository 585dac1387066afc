package de.bradatec.cancellation;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A cancellation token that propagates notification that operations should be canceled.
 * <p>
 * Properties of this token:
 * <ul>
 *   <li>Thread-safe cancellation state</li>
 *   <li>One-way state transition (false → true only)</li>
 *   <li>Supports both immediate and deferred cancellation</li>
 *   <li>Interoperable with Supplier&lt;Boolean&gt; and CompletableFuture</li>
 * </ul>
 * </p>
 * 
 * <p>This is the consumer view of cancellation state. For creating
 * cancellation tokens, use {@link CancellationTokenSource}.</p>
 */
public class CancellationToken {
    
    /**
     * Flips from false to true once and never back; compareAndSet on it decides which single
     * caller runs the listeners.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Holds callbacks registered before cancellation; poll() removes each one as it is run, so a
     * callback queued here is run at most once by notifyListeners.
     */
    private final ConcurrentLinkedQueue<Consumer<CancellationToken>> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Kept only for getSource(); the subclasses here pass a label string, a supplier, a future or
     * the owning source.
     */
    private final Object source;
    
    /**
     * Creates a new cancellation token with the specified source.
     * 
     * @param source the object that created this token (e.g., CancellationTokenSource)
     */
    protected CancellationToken(Object source) {
        this.source = source;
    }
    
    /**
     * Gets a value indicating whether cancellation has been requested.
     * 
     * @return true if cancellation has been requested, false otherwise
     */
    public boolean isCancelled() {
        // Subclasses override this to read state from elsewhere, so callers should use this method
        // rather than the field.
        return cancelled.get();
    }
    
    /**
     * Throws a {@link CancellationException} if cancellation has been requested.
     * 
     * @throws CancellationException if cancellation has been requested
     */
    public void throwIfCancelled() {
        // Goes through isCancelled() so that overriding subclasses decide the outcome.
        if (isCancelled()) {
            throw new CancellationException("Operation was cancelled");
        }
    }
    
    /**
     * Throws a {@link CancellationException} with the specified message if cancellation has been requested.
     * 
     * @param message the exception message
     * @throws CancellationException if cancellation has been requested
     */
    public void throwIfCancelled(String message) {
        if (isCancelled()) {
            throw new CancellationException(message);
        }
    }
    
    /**
     * Registers a callback to be executed when cancellation occurs.
     * If the token has already been cancelled, the callback is executed immediately.
     * 
     * @param callback the callback to execute upon cancellation (cannot be null)
     * @throws IllegalArgumentException if callback is null
     */
    public void onCancelled(Consumer<CancellationToken> callback) {
        // Checked up front so a null never reaches the queue, where it could not be stored or
        // polled.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        
        // Fast path: once cancelled, the queue is no longer drained, so a late callback has to be
        // run here directly.
        if (isCancelled()) {
            // If already cancelled, execute immediately
            try {
                callback.accept(this);
            } catch (Exception e) {
                // Ignore exceptions from callbacks to prevent one bad callback from breaking others
            }
        } else {
            // Double-check pattern: register then check again to handle race conditions
            listeners.offer(callback);
            
            // Check again after registration in case of race condition
            if (isCancelled() && listeners.remove(callback)) {
                // The second check covers a cancel that ran notifyListeners between the first
                // check and offer(). Only the side that takes the callback out of the queue runs
                // it, so it runs once whether notifyListeners polled it first or not.
                try {
                    callback.accept(this);
                } catch (Exception e) {
                    // Ignore exceptions from callbacks to prevent one bad callback from breaking others
                }
            }
        }
    }
    
    /**
     * Returns a Supplier that reflects the cancellation state.
     * This provides interoperability with existing code that expects Supplier&lt;Boolean&gt;.
     * 
     * @return a Supplier that returns true when cancellation has been requested
     */
    public Supplier<Boolean> asSupplier() {
        // The supplier reads live state on every get(); it does not capture the value at the time
        // of the call.
        return this::isCancelled;
    }
    
    /**
     * Requests cancellation. This method is intended for use by CancellationTokenSource.
     * Subclasses may override this method to implement custom cancellation behavior.
     * 
     * @return true if cancellation was newly requested, false if already cancelled
     */
    public boolean cancel() {
        // Public entry point; subclasses can override either this or cancelInternal, and the
        // composite token overrides only this one.
        return cancelInternal();
    }
    
    /**
     * Internal method to request cancellation. This method handles the core cancellation logic.
     * Subclasses should override this method to implement custom cancellation behavior while
     * maintaining the same threading contract.
     * 
     * @return true if cancellation was newly requested, false if already cancelled
     */
    protected boolean cancelInternal() {
        // Only the thread that wins the false-to-true swap notifies, so concurrent cancel calls
        // fire the listeners once and only the winner gets true.
        if (cancelled.compareAndSet(false, true)) {
            // Runs on the cancelling thread, so slow callbacks delay the return of cancel().
            notifyListeners();
            return true;
        }
        return false;
    }
    
    /**
     * Notifies all registered listeners of the cancellation.
     */
    private void notifyListeners() {
        Consumer<CancellationToken> listener;
        // Draining with poll() lets a callback registered during notification still be picked up
        // if it lands in the queue before it becomes empty.
        while ((listener = listeners.poll()) != null) {
            try {
                // Each failure is contained so that the remaining listeners still run; errors that
                // are not Exceptions still propagate.
                listener.accept(this);
            } catch (Exception e) {
                // Ignore exceptions from callbacks to prevent one bad callback from breaking others
            }
        }
    }
    
    /**
     * Gets the source object that created this token.
     * This is typically a CancellationTokenSource or similar controlling object.
     * 
     * @return the source object
     */
    protected Object getSource() {
        return source;
    }
    
    /**
     * Static factory method to create a token that is never cancelled.
     * This is useful when you need a token but don't want cancellation functionality.
     * 
     * @return a CancellationToken that is never cancelled
     */
    public static CancellationToken none() {
        // Shared singleton; callbacks registered on it are dropped, so it holds no state per
        // caller.
        return NeverCancelledToken.INSTANCE;
    }
    
    /**
     * Static factory method to create a token that is already cancelled.
     * 
     * @return a CancellationToken that is already cancelled
     */
    public static CancellationToken cancelled() {
        // Shared singleton, created already in the cancelled state.
        return PreCancelledToken.INSTANCE;
    }
    
    /**
     * Converts a Supplier&lt;Boolean&gt; to a CancellationToken.
     * 
     * @param cancelSupplier the supplier to convert
     * @return a CancellationToken that reflects the supplier's state
     */
    public static CancellationToken fromSupplier(Supplier<Boolean> cancelSupplier) {
        if (cancelSupplier == null) {
            throw new IllegalArgumentException("Cancel supplier cannot be null");
        }
        // The supplier is polled on every isCancelled() call, and registered callbacks are not run
        // when it starts returning true.
        return new SupplierBackedToken(cancelSupplier);
    }
    
    /**
     * Converts a CompletableFuture to a CancellationToken.
     * 
     * @param future the future to convert
     * @return a CancellationToken that reflects whether the future has been cancelled
     */
    public static CancellationToken fromCompletableFuture(CompletableFuture<?> future) {
        if (future == null) {
            throw new IllegalArgumentException("Future cannot be null");
        }
        // State follows future.isCancelled(); a future that completes normally or with an error
        // does not count as cancelled.
        return new FutureBackedToken(future);
    }
    
    /**
     * Special token used by CancellationToken.none() that is never cancelled.
     */
    private static class NeverCancelledToken extends CancellationToken {
        static final NeverCancelledToken INSTANCE = new NeverCancelledToken();
        
        private NeverCancelledToken() {
            // Never passes through cancelInternal, so the listener queue stays empty.
            super("NeverCancelled");
        }
        
        @Override
        public boolean isCancelled() {
            return false;
        }
        
        @Override
        public void throwIfCancelled() {
            // Never throws
        }
        
        @Override
        public void throwIfCancelled(String message) {
            // Never throws
        }
        
        @Override
        public void onCancelled(Consumer<CancellationToken> callback) {
            // Still rejects null so that none() behaves like other tokens on bad input.
            if (callback == null) {
                throw new IllegalArgumentException("Callback cannot be null");
            }
            // Never calls the callback since it can never be cancelled
        }
        
        @Override
        protected boolean cancelInternal() {
            // This refusal also makes the inherited cancel() return false.
            return false; // Cannot be cancelled
        }
    }
    
    /**
     * Special token used by CancellationToken.cancelled() that is already cancelled.
     */
    private static class PreCancelledToken extends CancellationToken {
        static final PreCancelledToken INSTANCE = new PreCancelledToken();
        
        private PreCancelledToken() {
            super("PreCancelled");
            // Calls the base logic directly because this subclass does not override it. With no
            // listeners yet, this only sets the flag.
            super.cancelInternal(); // Already cancelled
        }
        
        @Override
        public void onCancelled(Consumer<CancellationToken> callback) {
            if (callback == null) {
                throw new IllegalArgumentException("Callback cannot be null");
            }
            // Execute immediately since already cancelled
            try {
                // Skips the queue entirely, since the token is cancelled from construction on.
                callback.accept(this);
            } catch (Exception e) {
                // Ignore exceptions from callbacks
            }
        }
    }
    
    /**
     * Token implementation backed by a Supplier&lt;Boolean&gt;.
     */
    private static class SupplierBackedToken extends CancellationToken {
        private final Supplier<Boolean> cancelSupplier;
        
        SupplierBackedToken(Supplier<Boolean> cancelSupplier) {
            super(cancelSupplier);
            this.cancelSupplier = cancelSupplier;
        }
        
        @Override
        public boolean isCancelled() {
            try {
                // A null or false result means not cancelled; only Boolean.TRUE counts.
                return Boolean.TRUE.equals(cancelSupplier.get());
            } catch (Exception e) {
                // If supplier throws, treat as not cancelled
                return false;
            }
        }
        
        @Override
        protected boolean cancelInternal() {
            // Cannot cancel a supplier-backed token directly
            return false;
        }
    }
    
    /**
     * Token implementation backed by a CompletableFuture.
     */
    private static class FutureBackedToken extends CancellationToken {
        private final CompletableFuture<?> future;
        
        FutureBackedToken(CompletableFuture<?> future) {
            super(future);
            this.future = future;
            // Runs the queued callbacks once the future is cancelled, through this token or directly.
            future.whenComplete((result, error) -> {
                if (future.isCancelled()) {
                    super.cancelInternal();
                }
            });
        }
        
        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }
        
        @Override
        protected boolean cancelInternal() {
            // Passes cancellation on to the underlying future; true only if this call moved the
            // future to cancelled.
            return future.cancel(true);
        }
    }
}
