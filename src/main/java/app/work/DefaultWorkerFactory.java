package app.work;

/**
 * Adds nothing; workers come from WorkerFactory's reflective createWorker2.
 */
public class DefaultWorkerFactory extends WorkerFactory {
    public DefaultWorkerFactory() {
    }
}
