package app.work;

/**
 * Adds nothing; workers come from WorkerFactory's reflective createWorker.
 */
public class DefaultWorkerFactory extends WorkerFactory {
    public DefaultWorkerFactory() {
    }
}
