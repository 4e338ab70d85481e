/*
 * The app's own names for ConstraintTrackingWorker's package-private lock, constraints-unmet flag
 * and outer future, which ActionRunnable case 22 (the worker's inner-future listener) reads.
 */
package androidx.work.impl.workers

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture

val ConstraintTrackingWorker.lock: Any get() = mLock

val ConstraintTrackingWorker.areConstraintsUnmet: Boolean get() = mAreConstraintsUnmet

val ConstraintTrackingWorker.future: SettableFuture<ListenableWorker.Result> get() = mFuture
