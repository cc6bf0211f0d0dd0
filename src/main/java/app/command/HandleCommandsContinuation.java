/*
 * Resumes CommandHandler.handleCommands after a suspension. Its L$ and I$ fields can hold a
 * handler, a Context, a JSONArray, a String and two ints between steps. resumeStep stores the
 * resume value in result and sets the sign bit of label. It then re-enters handleCommands with
 * null arguments and itself.
 */
package app.command;

import android.content.Context;

import org.json.JSONArray;

import kotlin.coroutines.Continuation;

import coroutine.ContinuationStep;

public final class HandleCommandsContinuation extends ContinuationStep {
    public CommandHandler L$0;
    public Context L$1;
    public JSONArray L$2;
    public String L$3;
    public int I$0;
    public int I$1;
    public Object result;
    public int label;
    public final CommandHandler this$0;

    public HandleCommandsContinuation(CommandHandler commandHandler, Continuation continuation) {
        super(continuation);
        this.this$0 = commandHandler;
    }

    @Override
    public final Object resumeStep(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.handleCommands(null, null, this);
    }
}
