import de.bradatec.cancellation.CancellationException;
import de.bradatec.cancellation.CancellationToken;
import de.bradatec.cancellation.CancellationTokenSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs short steps of work until a timeout, given in milliseconds, cancels them:
 * {@code java -cp target/classes examples/CancellationExample.java 300}
 */
public class CancellationExample {

    public static void main(String[] args) throws InterruptedException {
        // args[0] must be present and parse as a long, or this throws before any source exists; a
        // negative value makes createWithTimeoutMs throw IllegalArgumentException.
        long timeoutMs = Long.parseLong(args[0]);
        try (CancellationTokenSource timeout = CancellationTokenSource.createWithTimeoutMs(timeoutMs);
             CancellationTokenSource manual = CancellationTokenSource.create()) {
            // Cancelled by the timeout, or by whoever holds the second source.
            CancellationToken token = timeout.combineWith(manual.getToken());
            // Count of 1: the callback counts it down once when the combined token is cancelled.
            CountDownLatch callbackRan = new CountDownLatch(1);
            token.onCancelled(t -> {
                System.out.println("onCancelled callback ran");
                callbackRan.countDown();
            });

            int steps = 0;
            try {
                while (true) {
                    // Checked before each step, so work stops within about one 10 ms step of
                    // cancellation; a 300 ms timeout gives roughly 30 steps.
                    token.throwIfCancelled("Work cancelled after " + timeoutMs + " ms");
                    Thread.sleep(10); // one short step of work
                    steps++;
                }
            } catch (CancellationException e) {
                // The callback runs on the scheduler's daemon thread; wait so its line is not lost
                // when the JVM exits.
                callbackRan.await(1, TimeUnit.SECONDS);
                // Counts only steps that finished before the check threw.
                System.out.println("Steps run: " + steps);
                System.out.println("Caught: " + e.getMessage());
            }
        }
    }
}
