/*
 * Resumes TelemetryWorker.doWork after a suspension. resumeStep saves the resume value in result,
 * sets the sign bit of label and calls doWork again with itself. L$0 is one untyped slot for
 * carried state.
 */
package app.command;

import com.calredex.kiosk.telemetry.TelemetryWorker;

import kotlin.coroutines.Continuation;

import coroutine.ContinuationStep;

public final class TelemetryUploadContinuation extends ContinuationStep {
    public Object L$0;
    public Object result;
    public int label;
    public final TelemetryWorker this$0;

    public TelemetryUploadContinuation(TelemetryWorker telemetryWorker, Continuation continuation) {
        super(continuation);
        this.this$0 = telemetryWorker;
    }

    @Override
    public final Object resumeStep(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.doWork(this);
    }
}
