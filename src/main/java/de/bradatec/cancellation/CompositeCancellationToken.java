package de.bradatec.cancellation;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A composite cancellation token that combines multiple CancellationToken instances
 * using logical operations (AND/OR logic).
 * <p>
 * This class provides support for combining multiple cancellation sources:
 * <ul>
 *   <li>OR logic: cancelled when ANY of the constituent tokens are cancelled</li>
 *   <li>AND logic: cancelled when ALL of the constituent tokens are cancelled</li>
 * </ul>
 * </p>
 * <p>
 * Example usage:
 * <pre>{@code
 * CancellationToken token1 = cts1.getToken();
 * CancellationToken token2 = cts2.getToken();
 * CancellationToken token3 = cts3.getToken();
 * 
 * // OR logic - cancelled when ANY token is cancelled
 * CancellationToken anyToken = CompositeCancellationToken.anyOf(token1, token2, token3);
 * 
 * // AND logic - cancelled when ALL tokens are cancelled  
 * CancellationToken allToken = CompositeCancellationToken.allOf(token1, token2, token3);
 * 
 * // Use with convenience methods
 * CancellationToken combined = CompositeCancellationToken.any(token1, token2);
 * }</pre>
 * </p>
 */
public class CompositeCancellationToken extends CancellationToken {
    
    /**
     * Enumeration of logical operations supported by composite tokens.
     */
    public enum LogicalOperation {
        /** OR logic - cancelled when ANY constituent token is cancelled */
        ANY,
        /** AND logic - cancelled when ALL constituent tokens are cancelled */
        ALL
    }
    
    /**
     * A copy of the caller's collection, so later changes to that collection do not affect this
     * composite.
     */
    private final List<CancellationToken> tokens;
    private final LogicalOperation operation;
    /**
     * Set once registerListeners has run; volatile for the double-checked read in
     * ensureListenersRegistered.
     */
    private volatile boolean listenerRegistered = false;
    
    /**
     * Creates a new composite cancellation token with the specified operation and tokens.
     * 
     * @param operation the logical operation to apply
     * @param tokens the tokens to combine
     */
    private CompositeCancellationToken(LogicalOperation operation, Collection<CancellationToken> tokens) {
        // The label is built from tokens before validation in the constructor, so the factories
        // must reject a null collection first.
        super("Composite-" + operation + "-" + tokens.size() + "tokens");
        
        this.operation = operation;
        // The list must be assigned before registerListeners, because a token that is already
        // cancelled calls back at once and the evaluation reads this list.
        this.tokens = new CopyOnWriteArrayList<>(tokens);
        
        // Register listeners on all constituent tokens
        registerListeners();
    }
    
    /**
     * Creates a composite token that will be cancelled when ANY of the provided tokens are cancelled (OR logic).
     * 
     * @param tokens the tokens to combine with OR logic
     * @return a new composite token that will be cancelled when any input token is cancelled
     * @throws IllegalArgumentException if tokens is null, empty, or contains null elements
     */
    public static CompositeCancellationToken anyOf(CancellationToken... tokens) {
        if (tokens == null || tokens.length == 0) {
            throw new IllegalArgumentException("At least one token must be provided");
        }
        // Arrays.asList keeps the array's elements; null elements are caught by validateTokens.
        return anyOf(Arrays.asList(tokens));
    }
    
    /**
     * Creates a composite token that will be cancelled when ANY of the provided tokens are cancelled (OR logic).
     * 
     * @param tokens the tokens to combine with OR logic
     * @return a new composite token that will be cancelled when any input token is cancelled
     * @throws IllegalArgumentException if tokens is null, empty, or contains null elements
     */
    public static CompositeCancellationToken anyOf(Collection<CancellationToken> tokens) {
        // Rejects null and empty input: an empty ALL would always match and an empty ANY never
        // would.
        validateTokens(tokens);
        return new CompositeCancellationToken(LogicalOperation.ANY, tokens);
    }
    
    /**
     * Creates a composite token that will be cancelled when ALL of the provided tokens are cancelled (AND logic).
     * 
     * @param tokens the tokens to combine with AND logic
     * @return a new composite token that will be cancelled when all input tokens are cancelled
     * @throws IllegalArgumentException if tokens is null, empty, or contains null elements
     */
    public static CompositeCancellationToken allOf(CancellationToken... tokens) {
        if (tokens == null || tokens.length == 0) {
            throw new IllegalArgumentException("At least one token must be provided");
        }
        return allOf(Arrays.asList(tokens));
    }
    
    /**
     * Creates a composite token that will be cancelled when ALL of the provided tokens are cancelled (AND logic).
     * 
     * @param tokens the tokens to combine with AND logic
     * @return a new composite token that will be cancelled when all input tokens are cancelled
     * @throws IllegalArgumentException if tokens is null, empty, or contains null elements
     */
    public static CompositeCancellationToken allOf(Collection<CancellationToken> tokens) {
        validateTokens(tokens);
        return new CompositeCancellationToken(LogicalOperation.ALL, tokens);
    }
    
    /**
     * Validates the input token collection.
     * 
     * @param tokens the tokens to validate
     * @throws IllegalArgumentException if validation fails
     */
    private static void validateTokens(Collection<CancellationToken> tokens) {
        if (tokens == null || tokens.isEmpty()) {
            throw new IllegalArgumentException("At least one token must be provided");
        }
        
        for (CancellationToken token : tokens) {
            if (token == null) {
                // Checked up front so that no null reaches the stream in evaluateLogicalOperation
                // or onCancelled in registerListeners.
                throw new IllegalArgumentException("Token collection cannot contain null elements");
            }
        }
    }
    
    @Override
    public boolean isCancelled() {
        // Computed live from the constituents rather than from the inherited flag. For ALL over
        // three tokens with two cancelled, this stays false until the third is cancelled.
        return evaluateLogicalOperation();
    }
    
    @Override
    public void onCancelled(Consumer<CancellationToken> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        
        // Register the callback with the parent class
        super.onCancelled(callback);
        
        // Ensure listener registration for the new callback to work
        ensureListenersRegistered();
    }
    
    /**
     * Registers listeners on all constituent tokens to detect when the composite should be cancelled.
     */
    private void registerListeners() {
        for (CancellationToken token : tokens) {
            // Each constituent calls back on cancellation, or at once if it is already cancelled.
            token.onCancelled(this::onConstituentTokenCancelled);
        }
        // Set after the loop, so callbacks that arrive during registration see false.
        listenerRegistered = true;
    }
    
    /**
     * Ensures that listeners are registered. This is used when callbacks are added
     * after the composite token has been created.
     */
    private void ensureListenersRegistered() {
        if (!listenerRegistered) {
            // The lock and the second check keep two late registrations from adding duplicate
            // listeners.
            synchronized (this) {
                if (!listenerRegistered) {
                    registerListeners();
                }
            }
        }
    }
    
    /**
     * Called when any constituent token is cancelled.
     * Evaluates whether the logical operation condition is met and cancels this token if so.
     * 
     * @param cancelledToken the token that was cancelled
     */
    private void onConstituentTokenCancelled(CancellationToken cancelledToken) {
        // Re-evaluates every constituent, because for ALL a single cancellation does not settle
        // the outcome.
        if (evaluateLogicalOperation()) {
            // Bypass the overridden cancel(), which refuses direct cancellation
            super.cancel();
        }
    }
    
    /**
     * Evaluates the logical operation condition based on current token states.
     * 
     * @return true if the logical condition is satisfied
     */
    private boolean evaluateLogicalOperation() {
        switch (operation) {
            case ANY:
                // Short-circuits at the first cancelled token; constituents are read in list
                // order.
                return tokens.stream().anyMatch(CancellationToken::isCancelled);
            case ALL:
                // Short-circuits at the first token that is not cancelled. Each call rereads every
                // token, including suppliers or futures behind them.
                return tokens.stream().allMatch(CancellationToken::isCancelled);
            default:
                throw new IllegalStateException("Unknown operation: " + operation);
        }
    }
    
    // ===== Accessor Methods =====
    
    /**
     * Gets the logical operation used by this composite token.
     * 
     * @return the logical operation (ANY or ALL)
     */
    public LogicalOperation getOperation() {
        return operation;
    }
    
    /**
     * Gets an unmodifiable copy of the constituent tokens.
     * 
     * @return an unmodifiable list of the constituent tokens
     */
    public List<CancellationToken> getTokens() {
        // Returns a copy, so callers cannot change the list this composite evaluates.
        return List.copyOf(tokens);
    }
    
    /**
     * Gets the number of constituent tokens.
     * 
     * @return the number of constituent tokens
     */
    public int getTokenCount() {
        return tokens.size();
    }
    
    /**
     * Gets the number of constituent tokens that are currently cancelled.
     * 
     * @return the number of cancelled constituent tokens
     */
    public int getCancelledTokenCount() {
        // Counts live states, so successive calls can differ while constituents are being
        // cancelled.
        return tokens.stream().mapToInt(token -> token.isCancelled() ? 1 : 0).sum();
    }
    
    // ===== Override cancel() to prevent direct cancellation =====
    
    /**
     * Composite cancellation tokens cannot be cancelled directly.
     * They are cancelled automatically when their logical condition is met.
     * 
     * @return false always
     */
    @Override
    public boolean cancel() {
        // Composite tokens cannot be cancelled directly
        // They are cancelled automatically by their logical operation
        return false;
    }
    
    // ===== Convenience Static Methods =====
    
    /**
     * Creates a composite token that will be cancelled when ANY of the provided tokens are cancelled.
     * This is a convenience method equivalent to {@link #anyOf(CancellationToken...)}.
     * 
     * @param token1 the first token
     * @param token2 the second token
     * @param additionalTokens additional tokens
     * @return a new composite token
     * @throws IllegalArgumentException if any token is null
     */
    public static CompositeCancellationToken any(CancellationToken token1, CancellationToken token2, 
                                                CancellationToken... additionalTokens) {
        // additionalTokens is not checked here; a null among them is rejected by validateTokens,
        // and a null varargs array fails at arraycopy.
        if (token1 == null || token2 == null) {
            throw new IllegalArgumentException("Tokens cannot be null");
        }
        
        // Sized for the two fixed tokens plus the extras; with three extras the array has 5 slots
        // and the extras start at index 2.
        CancellationToken[] allTokens = new CancellationToken[2 + additionalTokens.length];
        allTokens[0] = token1;
        allTokens[1] = token2;
        System.arraycopy(additionalTokens, 0, allTokens, 2, additionalTokens.length);
        
        return anyOf(allTokens);
    }
    
    /**
     * Creates a composite token that will be cancelled when ALL of the provided tokens are cancelled.
     * This is a convenience method equivalent to {@link #allOf(CancellationToken...)}.
     * 
     * @param token1 the first token
     * @param token2 the second token
     * @param additionalTokens additional tokens
     * @return a new composite token
     * @throws IllegalArgumentException if any token is null
     */
    public static CompositeCancellationToken all(CancellationToken token1, CancellationToken token2, 
                                                CancellationToken... additionalTokens) {
        if (token1 == null || token2 == null) {
            throw new IllegalArgumentException("Tokens cannot be null");
        }
        
        // Same layout as in any(): the two fixed tokens come first, then the extras from index 2.
        CancellationToken[] allTokens = new CancellationToken[2 + additionalTokens.length];
        allTokens[0] = token1;
        allTokens[1] = token2;
        System.arraycopy(additionalTokens, 0, allTokens, 2, additionalTokens.length);
        
        return allOf(allTokens);
    }
    
    @Override
    public String toString() {
        // Each field is computed separately, so on a changing token the counts and the flag may
        // disagree.
        return String.format("CompositeCancellationToken{operation=%s, tokens=%d, cancelled=%d, isCancelled=%s}",
                           operation, getTokenCount(), getCancelledTokenCount(), isCancelled());
    }
}
