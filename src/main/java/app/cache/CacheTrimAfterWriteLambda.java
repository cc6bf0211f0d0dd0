/*
 * Coroutine body that runs CacheManager.INSTANCE.trimToLimit once; CacheManager.download launches
 * it after a finished file is renamed into place. create builds a fresh instance bound to the
 * continuation, and invoke runs invokeSuspend directly with Unit. invokeSuspend rethrows a failed
 * incoming result before trimming.
 */
package app.cache;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class CacheTrimAfterWriteLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Arity 2 matches Function2's two arguments, the scope receiver and the continuation.
     */
    public CacheTrimAfterWriteLambda(int i2, Continuation continuation) {
        super(i2, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new CacheTrimAfterWriteLambda(2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CacheTrimAfterWriteLambda cacheTrimAfterWriteLambda = (CacheTrimAfterWriteLambda) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unitResult = Unit.INSTANCE;
        cacheTrimAfterWriteLambda.invokeSuspend(unitResult);
        return unitResult;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        CacheManager.INSTANCE.trimToLimit();
        return Unit.INSTANCE;
    }
}
