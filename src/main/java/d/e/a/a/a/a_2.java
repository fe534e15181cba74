package d.e.a.a.a;

/**
 * Counts the open requests of one batch, and runs the batch's completion once none is open.
 */
public class a_2 {

    private int open;
    private Runnable completion;

    public synchronized void a() {
        open++;
    }

    public synchronized void b() {
        open--;
        runIfDone();
    }

    /**
     * Runs the completion once the last open request is done, or at once when none is open.
     */
    public synchronized void c(Runnable completion) {
        this.completion = completion;
        runIfDone();
    }

    private void runIfDone() {
        if (open <= 0 && completion != null) {
            Runnable done = completion;
            completion = null;
            done.run();
        }
    }
}
