/*
 * Checks CancellationTokenSource through its public methods: cancelling on demand, timed
 * cancellation by duration, instant or milliseconds, rescheduling with cancelAfter, closing,
 * combining with another token, and argument checks. Timed checks do not sleep. They wait on a
 * token's callbacks through awaitCancelled, and a fresh source with a later timer serves as the
 * clock to show that a dropped timer did not fire.
 */
package de.bradatec.cancellation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class CancellationTokenSourceTest {

    /** Waits, within a bound of seconds, for the token's callbacks to run. */
    static void awaitCancelled(CancellationToken token) throws InterruptedException {
        // One count is enough because the token is cancelled once. CancellationTokenTest shows
        // that a callback registered after cancellation runs at once, so the latch opens even if
        // the timer fired before this registration.
        CountDownLatch latch = new CountDownLatch(1);
        token.onCancelled(t -> latch.countDown());
        // The five-second bound stops a timer that never fires from hanging the test; the
        // assertion then fails with the given message.
        assertTrue(latch.await(5, TimeUnit.SECONDS), "token was not cancelled in time");
    }

    @Test
    void cancelOnDemand() {
        CancellationTokenSource source = CancellationTokenSource.create();
        CancellationToken token = source.getToken();
        assertFalse(source.isCancelled());
        assertFalse(token.isCancelled());

        // The first cancel reports true because it changed the state; a second call on an already
        // cancelled source reports false and leaves it cancelled.
        assertTrue(source.cancel());
        assertFalse(source.cancel());
        assertTrue(source.isCancelled());
        assertTrue(token.isCancelled());
    }

    @Test
    void timedCancellation() throws InterruptedException {
        // Each of the three factories gets a 20 ms deadline, and each token must be cancelled
        // within awaitCancelled's bound.
        awaitCancelled(CancellationTokenSource.create(Duration.ofMillis(20)).getToken());
        awaitCancelled(CancellationTokenSource.createWithTimeout(Instant.now().plusMillis(20)).getToken());
        awaitCancelled(CancellationTokenSource.createWithTimeoutMs(20).getToken());
    }

    @Test
    void cancelAfterReplacesEarlierSchedule() throws InterruptedException {
        CancellationTokenSource source = CancellationTokenSource.create();
        // The second cancelAfter is expected to replace the first, so the source should now cancel
        // only after an hour.
        source.cancelAfter(Duration.ofMillis(20));
        source.cancelAfter(Duration.ofHours(1));

        // The shared scheduler has one thread and runs timers in order, so once this later timer
        // has fired, the dropped 20 ms one would have fired too.
        awaitCancelled(CancellationTokenSource.create(Duration.ofMillis(40)).getToken());
        // Had the 20 ms timer survived, the source would be cancelled by now.
        assertFalse(source.isCancelled());
    }

    @Test
    void closedSourceRefusesUseAndDropsItsTimer() throws InterruptedException {
        CancellationTokenSource source = CancellationTokenSource.create(Duration.ofMillis(20));
        CancellationToken token = source.getToken();
        // Closing is expected to drop the pending 20 ms timer; the token taken before close can
        // still be read.
        source.close();

        assertTrue(source.isClosed());
        // Each of these calls on a closed source is expected to throw IllegalStateException, while
        // isClosed still answers.
        assertThrows(IllegalStateException.class, source::getToken);
        assertThrows(IllegalStateException.class, source::cancel);
        assertThrows(IllegalStateException.class, source::isCancelled);
        assertThrows(IllegalStateException.class, () -> source.cancelAfter(Duration.ofMillis(1)));
        assertThrows(IllegalStateException.class, () -> source.combineWith(CancellationToken.none()));

        // Waiting for a 40 ms timer on a fresh source gives the dropped 20 ms timer time to fire,
        // as in the test above.
        awaitCancelled(CancellationTokenSource.create(Duration.ofMillis(40)).getToken());
        assertFalse(token.isCancelled());
    }

    @Test
    void combineWithFollowsEitherToken() {
        CancellationTokenSource source = CancellationTokenSource.create();
        CancellationTokenSource other = CancellationTokenSource.create();
        CancellationToken combined = source.combineWith(other.getToken());
        assertFalse(combined.isCancelled());

        // Cancelling only the other token cancels the combined token but does not flow back into
        // the source.
        other.cancel();
        assertTrue(combined.isCancelled());
        assertFalse(source.isCancelled());
    }

    @Test
    void argumentChecks() {
        CancellationTokenSource source = CancellationTokenSource.create();
        // Null and negative arguments are both expected to raise IllegalArgumentException, not
        // NullPointerException.
        Duration negative = Duration.ofMillis(-1);
        assertThrows(IllegalArgumentException.class, () -> CancellationTokenSource.create(null));
        assertThrows(IllegalArgumentException.class, () -> CancellationTokenSource.create(negative));
        assertThrows(IllegalArgumentException.class, () -> source.cancelAfter(null));
        assertThrows(IllegalArgumentException.class, () -> source.cancelAfter(negative));
        assertThrows(IllegalArgumentException.class, () -> CancellationTokenSource.createWithTimeout(null));
        // A deadline one second in the past is refused rather than treated as an immediate cancel.
        assertThrows(IllegalArgumentException.class,
                () -> CancellationTokenSource.createWithTimeout(Instant.now().minusSeconds(1)));
        assertThrows(IllegalArgumentException.class, () -> CancellationTokenSource.createWithTimeoutMs(-1));
        assertThrows(IllegalArgumentException.class, () -> source.combineWith(null));
    }
}
