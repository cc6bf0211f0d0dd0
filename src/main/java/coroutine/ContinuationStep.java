package coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Base of the continuation twins of Kotlin suspend functions: a ContinuationImpl whose
 * invokeSuspend is the subclass's resumeStep.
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
