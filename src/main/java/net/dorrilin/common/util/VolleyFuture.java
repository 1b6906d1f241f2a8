package net.dorrilin.common.util;

import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that is also the listener of one Volley request. get() blocks, so it must only be
 * called off the main thread, where Volley delivers. An error is thrown as an ExecutionException
 * whose cause is the VolleyError (e.g. AuthFailureError for 401/403).
 */
public class VolleyFuture<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener {
    private Request<?> request;
    private boolean resultReceived = false;
    private boolean cancelled = false;
    private T result;
    private VolleyError error;

    public VolleyFuture() {
    }

    public synchronized void setRequest(Request<?> request) {
        this.request = request;
        // A cancel() that comes before the request is attached still cancels it here.
        if (cancelled && request != null) {
            request.cancel();
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // A finished future cannot be cancelled.
        if (isDone()) {
            return false;
        }
        cancelled = true;
        if (request != null) {
            request.cancel();
        }
        // A cancelled request is never delivered, so waiters are woken here.
        notifyAll();
        return true;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return doGet(0);
        } catch (TimeoutException e) {
            // doGet(0) waits without limit, so a timeout cannot happen here.
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // At least 1 ms, because 0 would mean waiting forever. For example, get(0, SECONDS) or
        // get(500, MICROSECONDS) waits 1 ms.
        return doGet(Math.max(1, TimeUnit.MILLISECONDS.convert(timeout, unit)));
    }

    /**
     * The result, or null when the request failed, was cancelled or the wait was interrupted.
     */
    @Nullable
    public T getOrNull() {
        try {
            return get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller before returning null.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | CancellationException ignored) {
        }
        return null;
    }

    private synchronized T doGet(long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException {
        // The loop waits again after spurious wakeups, counting down to the same deadline.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!isDone()) {
            if (timeoutMs == 0) {
                wait(0);
            } else {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                wait(left);
            }
        }
        // Cancellation is checked before error, so it wins if both are set.
        if (cancelled) {
            throw new CancellationException();
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return resultReceived || error != null || cancelled;
    }

    @Override
    public synchronized void onResponse(T response) {
        // A separate flag, because a successful result may itself be null.
        resultReceived = true;
        result = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        // No flag is needed here: isDone counts a non-null error as finished.
        this.error = error;
        notifyAll();
    }
}
