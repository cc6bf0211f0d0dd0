/*
 * Coroutine body that runs CacheManager.INSTANCE.trimToLimit once on the scope that launches it.
 * create builds a fresh instance bound to the given continuation. invoke builds one and calls
 * invokeSuspend directly with Unit. invokeSuspend first rethrows a failed incoming result and then
 * trims, without ever suspending.
 */
package app.cache;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class CacheTrimAfterReadLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Arity 2 matches Function2's two arguments, the scope receiver and the continuation.
     */
    public CacheTrimAfterReadLambda(int i2, Continuation continuation) {
        super(i2, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new CacheTrimAfterReadLambda(2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CacheTrimAfterReadLambda cacheTrimAfterReadLambda = (CacheTrimAfterReadLambda) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unitResult = Unit.INSTANCE;
        cacheTrimAfterReadLambda.invokeSuspend(unitResult);
        return unitResult;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        CacheManager.INSTANCE.trimToLimit();
        return Unit.INSTANCE;
    }
}
