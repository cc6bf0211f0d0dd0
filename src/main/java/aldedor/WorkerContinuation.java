/*
 * Holds the suspended state of AldeDorWorker.doWork between suspension points: its fields keep the
 * locals and the step reached. invokeSuspend stores the resumed value, sets the top bit of
 * resultFlags and calls doWork again with this same object.
 */
package aldedor;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlin.jvm.internal.Ref;

import com.calredex.kiosk.pop.AldeDorWorker;

import java.util.List;

/** Estado de la corrutina de AldeDorWorker entre suspensiones. */
public final class WorkerContinuation extends ContinuationImpl {
    public Object result;
    public int resultFlags;
    public int step;
    public final AldeDorWorker worker;
    public List items;
    public Ref.ObjectRef pending;
    public int phase;
    public AldeDorWorker currentWorker;
    public WorkerContinuation(AldeDorWorker aldeDorWorker, Continuation continuation) { super(continuation); this.worker = aldeDorWorker; }
    @Override
    public final Object invokeSuspend(Object obj) { this.result = obj; this.resultFlags |= Integer.MIN_VALUE; return worker.doWork(this); }
}
