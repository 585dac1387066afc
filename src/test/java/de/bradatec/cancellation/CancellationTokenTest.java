/*
 * Checks CancellationToken on its own: throwing once cancelled, callbacks registered before,
 * during and after cancellation, the views that expose a token as a Supplier or follow a Supplier
 * or CompletableFuture, the fixed none and cancelled tokens, and argument checks. Most tests take
 * a token from a CancellationTokenSource, cancel through the source and observe the token.
 */
package de.bradatec.cancellation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

class CancellationTokenTest {

    @Test
    void throwIfCancelledThrowsOnlyOnceCancelled() {
        CancellationTokenSource source = CancellationTokenSource.create();
        CancellationToken token = source.getToken();
        // Before cancellation both overloads return without throwing.
        token.throwIfCancelled();
        token.throwIfCancelled("not yet");

        source.cancel();
        // Without a message, the default text is expected to be exactly this string.
        assertEquals("Operation was cancelled",
                assertThrows(CancellationException.class, token::throwIfCancelled).getMessage());
        // Caught as the JDK's type too, as CompletableFuture callers do.
        assertEquals("stopped", assertThrows(java.util.concurrent.CancellationException.class,
                () -> token.throwIfCancelled("stopped")).getMessage());
    }

    @Test
    void callbacksRunOnceOnCancelAndAtOnceAfterIt() {
        CancellationTokenSource source = CancellationTokenSource.create();
        CancellationToken token = source.getToken();
        AtomicInteger runs = new AtomicInteger();
        // A callback that throws must not stop later callbacks; the counter below still reaches 1
        // after cancel.
        token.onCancelled(t -> {
            throw new IllegalStateException("bad callback");
        });
        token.onCancelled(t -> runs.incrementAndGet());
        assertEquals(0, runs.get());

        source.cancel();
        // The repeated cancel must not run the callbacks again, so runs stays at 1.
        source.cancel();
        assertEquals(1, runs.get());

        // Registering on an already cancelled token runs the callback at once on this thread,
        // taking runs to 2.
        token.onCancelled(t -> runs.incrementAndGet());
        assertEquals(2, runs.get());
        assertThrows(IllegalArgumentException.class, () -> token.onCancelled(null));
    }

    @Test
    void callbackRunsOnceWhenCancelRacesRegistration() {
        // Cancels on the second isCancelled() call, which falls between offer() and the second
        // check in onCancelled.
        CancellationToken token = new CancellationToken("racing") {
            // Counts isCancelled calls on this token so that the second call can trigger the
            // cancel.
            private int calls;

            @Override
            public boolean isCancelled() {
                // On the first call the token is still open, so the callback is queued. The cancel
                // on the second call then races that queued callback, and the test expects it to
                // run exactly once, neither lost nor run twice.
                if (++calls == 2) {
                    cancel();
                }
                // The parent reads the real state, which the cancel just before has already set.
                return super.isCancelled();
            }
        };
        AtomicInteger runs = new AtomicInteger();
        token.onCancelled(t -> runs.incrementAndGet());
        assertEquals(1, runs.get());
    }

    @Test
    void supplierViews() {
        CancellationTokenSource source = CancellationTokenSource.create();
        // The Supplier reads the token's current state on each get rather than keeping a snapshot.
        Supplier<Boolean> supplier = source.getToken().asSupplier();
        assertFalse(supplier.get());
        source.cancel();
        assertTrue(supplier.get());

        AtomicReference<Boolean> state = new AtomicReference<>(null);
        // The supplier starts out returning null, and the token reads null as not cancelled.
        CancellationToken token = CancellationToken.fromSupplier(state::get);
        assertFalse(token.isCancelled());
        state.set(Boolean.TRUE);
        assertTrue(token.isCancelled());
        // A supplier-backed token cannot be cancelled directly, so cancel reports false.
        assertFalse(token.cancel());

        CancellationToken failing = CancellationToken.fromSupplier(() -> {
            throw new IllegalStateException("supplier failed");
        });
        // A supplier that throws is read as not cancelled instead of passing the exception to the
        // caller.
        assertFalse(failing.isCancelled());
    }

    @Test
    void futureView() {
        CompletableFuture<String> followed = new CompletableFuture<>();
        CancellationToken following = CancellationToken.fromCompletableFuture(followed);
        AtomicInteger runs = new AtomicInteger();
        // The callback is registered before the future is cancelled, so it is run by cancelling
        // the future, with no call on the token.
        following.onCancelled(t -> runs.incrementAndGet());
        assertFalse(following.isCancelled());
        followed.cancel(true);
        assertTrue(following.isCancelled());
        assertEquals(1, runs.get());

        CompletableFuture<String> future = new CompletableFuture<>();
        CancellationToken cancelling = CancellationToken.fromCompletableFuture(future);
        cancelling.onCancelled(t -> runs.incrementAndGet());
        // Cancelling this token also cancels the future it wraps and runs the second callback, so
        // runs reaches 2.
        assertTrue(cancelling.cancel());
        assertTrue(future.isCancelled());
        assertEquals(2, runs.get());
    }

    @Test
    void fixedTokens() {
        CancellationToken none = CancellationToken.none();
        AtomicInteger runs = new AtomicInteger();
        // none() never becomes cancelled: cancel reports false, throwIfCancelled returns, and a
        // callback registered on it does not run.
        assertFalse(none.cancel());
        assertFalse(none.isCancelled());
        none.throwIfCancelled();
        none.onCancelled(t -> runs.incrementAndGet());
        assertEquals(0, runs.get());

        // cancelled() is cancelled from the start, so a callback registered on it runs at once,
        // taking runs from 0 to 1.
        CancellationToken cancelled = CancellationToken.cancelled();
        assertTrue(cancelled.isCancelled());
        assertThrows(CancellationException.class, cancelled::throwIfCancelled);
        cancelled.onCancelled(t -> runs.incrementAndGet());
        assertEquals(1, runs.get());
    }

    @Test
    void argumentChecks() {
        assertThrows(IllegalArgumentException.class, () -> CancellationToken.fromSupplier(null));
        assertThrows(IllegalArgumentException.class, () -> CancellationToken.fromCompletableFuture(null));
        // none() still rejects a null callback, even though it would never run one.
        assertThrows(IllegalArgumentException.class, () -> CancellationToken.none().onCancelled(null));
    }
}
