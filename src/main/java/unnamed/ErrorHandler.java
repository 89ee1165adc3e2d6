package unnamed;

/** Told of every exception that escapes a task of the thread pool. */
public class ErrorHandler {

    public ErrorHandler() {
    }

    public void handleError(Class source, Runnable task, Throwable throwable) {
        System.err.println(source.getName() + ": " + throwable);
        throwable.printStackTrace();
    }
}
