package coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Written for the joined build (missing from the first commit). Base of the decompiled
 * continuation twins of Kotlin suspend functions: a ContinuationImpl whose invokeSuspend is the
 * subclass's resumeStep.
 */
public abstract class ContinuationStep extends ContinuationImpl {
    public ContinuationStep(Continuation continuation) {
        super(continuation);
    }

    public abstract Object resumeStep(Object obj);

    @Override
    protected final Object invokeSuspend(Object obj) {
        return resumeStep(obj);
    }
}
