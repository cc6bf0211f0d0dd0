/*
 * Resumes CommandHandler.handleCommand after a suspension. resumeStep stores the value it was
 * resumed with in result and sets the sign bit of label. It then calls handleCommand again,
 * passing itself and null for the other arguments.
 */
package app.command;

import kotlin.coroutines.Continuation;

import coroutine.ContinuationStep;

public final class HandleCommandContinuation extends ContinuationStep {
    public Object result;
    public int label;
    public final CommandHandler this$0;

    public HandleCommandContinuation(CommandHandler commandHandler, Continuation continuation) {
        super(continuation);
        this.this$0 = commandHandler;
    }

    @Override
    public final Object resumeStep(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleCommand(null, null, null, this);
    }
}
