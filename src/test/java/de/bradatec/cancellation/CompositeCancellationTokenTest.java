/*
 * Checks CompositeCancellationToken, whose state follows other tokens: an any-composite is
 * cancelled once one member is, an all-composite only when every member is. The tests cancel
 * members through their sources, then read the composite's state, its count of cancelled members
 * and how often its callbacks ran. They also check that a composite refuses a direct cancel, nests
 * inside another composite, and validates its arguments.
 */
package de.bradatec.cancellation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class CompositeCancellationTokenTest {

    @Test
    void anyAndAllOverThreeTokens() {
        CancellationTokenSource a = CancellationTokenSource.create();
        CancellationTokenSource b = CancellationTokenSource.create();
        CancellationTokenSource c = CancellationTokenSource.create();
        // Both composites follow the same three tokens, so a single cancel is seen by both.
        CompositeCancellationToken any = CompositeCancellationToken.any(a.getToken(), b.getToken(), c.getToken());
        CompositeCancellationToken all = CompositeCancellationToken.all(a.getToken(), b.getToken(), c.getToken());
        AtomicInteger anyRuns = new AtomicInteger();
        AtomicInteger allRuns = new AtomicInteger();
        any.onCancelled(t -> anyRuns.incrementAndGet());
        all.onCancelled(t -> allRuns.incrementAndGet());

        // After b alone, any is cancelled and its callback ran once, while all has counted one
        // member and has not fired.
        b.cancel();
        assertTrue(any.isCancelled());
        assertFalse(all.isCancelled());
        assertEquals(1, all.getCancelledTokenCount());
        assertEquals(1, anyRuns.get());
        assertEquals(0, allRuns.get());

        // Once a and c are also cancelled, all fires its callback once and counts 3; any, already
        // cancelled, does not run its callback again.
        a.cancel();
        c.cancel();
        assertTrue(all.isCancelled());
        assertEquals(3, all.getCancelledTokenCount());
        assertEquals(1, anyRuns.get());
        assertEquals(1, allRuns.get());
    }

    @Test
    void compositeRefusesDirectCancel() {
        CancellationTokenSource source = CancellationTokenSource.create();
        // A one-member anyOf; its cancel reports false, and neither the composite nor the source
        // it follows becomes cancelled.
        CompositeCancellationToken any = CompositeCancellationToken.anyOf(source.getToken());
        assertFalse(any.cancel());
        assertFalse(any.isCancelled());
        assertFalse(source.isCancelled());
    }

    @Test
    void compositeInsideComposite() {
        CancellationTokenSource a = CancellationTokenSource.create();
        CancellationTokenSource b = CancellationTokenSource.create();
        CancellationTokenSource c = CancellationTokenSource.create();
        CompositeCancellationToken outer = CompositeCancellationToken.any(
                CompositeCancellationToken.allOf(a.getToken(), b.getToken()), c.getToken());
        AtomicInteger runs = new AtomicInteger();
        outer.onCancelled(t -> runs.incrementAndGet());

        // Cancelling a alone leaves the inner all open, so the outer stays open; b then completes
        // the inner one, which cancels the outer and runs its callback once.
        a.cancel();
        assertFalse(outer.isCancelled());
        b.cancel();
        assertTrue(outer.isCancelled());
        assertEquals(1, runs.get());
    }

    @Test
    void argumentChecks() {
        CancellationToken token = CancellationToken.none();
        // Arrays.asList accepts a null element, unlike List.of, which would throw before the check
        // under test runs.
        List<CancellationToken> withNull = Arrays.asList(token, null);
        // Each of these is expected to throw IllegalArgumentException: a null array, empty
        // varargs, an empty list, a null list, a list holding null, and a null among any's
        // arguments.
        assertThrows(IllegalArgumentException.class, () -> CompositeCancellationToken.anyOf((CancellationToken[]) null));
        assertThrows(IllegalArgumentException.class, () -> CompositeCancellationToken.allOf());
        assertThrows(IllegalArgumentException.class, () -> CompositeCancellationToken.anyOf(List.of()));
        assertThrows(IllegalArgumentException.class, () -> CompositeCancellationToken.allOf((List<CancellationToken>) null));
        assertThrows(IllegalArgumentException.class, () -> CompositeCancellationToken.anyOf(withNull));
        assertThrows(IllegalArgumentException.class, () -> CompositeCancellationToken.any(null, token));
    }
}
