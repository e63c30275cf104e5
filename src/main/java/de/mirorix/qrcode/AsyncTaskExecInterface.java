/*
 * Abstracts how an AsyncTask is started with its typed arguments.
 */
package de.mirorix.qrcode;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {
    <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
