/*
 * Paces a loop to a fixed period in milliseconds. init makes the first deadline the current time,
 * and each wait sleeps until the next deadline, then moves the schedule on by exactly one period.
 */
package unnamed;

/*
 * Paces a loop to a fixed period, correcting the deadline when the reported drift gets too large
 */
public final class Pacer {

 
    private long timeMillis;

    private double deadline;

    private double offset;

    private double period;

    private int halfPeriod;

    private Object lock;


    Pacer() {
            this.lock = new Object();
    }

    final void init(double d) {
        timeMillis = System.currentTimeMillis();
        offset = (double)timeMillis - d;
        period = d;
        // For example, a period of 40 gives (int)(40.5 / 2) = 20.
        halfPeriod = (int)((period + 0.5) / 2.0);
    }

    final synchronized void reset() {
        timeMillis = 0;
        offset = 0; 
    }

    final void waitUntilDeadline() throws InterruptedException {
        deadline = offset + period;              
        long remaining = (long)deadline - System.currentTimeMillis();
        if(0 < remaining)
            synchronized(lock) { lock.wait(remaining); }
        // The schedule advances from the deadline, not from the current time, so a late caller
        // gets later deadlines sooner.
        offset = deadline;
    }

    final void waitAdjusted(int i) throws InterruptedException {
        // Rounds i / 1000 for non-negative i; for example, 1600 gives 2. With period 40 and i
        // 45000, j is 45, so this deadline moves 20 later.
        int j = (500 + i) / 1000;
        deadline = offset + period;
        if(j > period)
            deadline += halfPeriod;
        else
        if(j < -period)
            deadline -= halfPeriod;
        long remaining = (long)deadline - System.currentTimeMillis();
        if(0 < remaining)
            synchronized(lock) { lock.wait(remaining); }
        offset = deadline;
    }
}
