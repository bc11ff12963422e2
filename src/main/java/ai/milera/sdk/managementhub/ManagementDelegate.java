package ai.milera.sdk.managementhub;

import ai.milera.sdk.api.WixiApiConsumer;

import android.os.Handler;

import java.util.concurrent.Callable;

/**
 * One step of a snap, run on the snap's pool; its callbacks reach the app through the handler.
 */
public abstract class ManagementDelegate<T> implements Callable<T> {

    protected final WixiApiConsumer apiConsumer;
    private final Handler handler;
    protected volatile boolean canceled;

    protected ManagementDelegate(WixiApiConsumer apiConsumer, Handler handler) {
        this.apiConsumer = apiConsumer;
        this.handler = handler;
    }

    /**
     * The result so far, read while the step is still running.
     */
    public abstract T getResult();

    public void cancel() {
        canceled = true;
    }

    protected void notifyCallback(Runnable runnable) {
        handler.post(runnable);
    }
}
