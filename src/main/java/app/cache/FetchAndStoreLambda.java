package app.cache;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body behind a cache miss in CacheManager.interceptRequest: stores the URL in its cache
 * file.
 */
public final class FetchAndStoreLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String $url;
    public final File $file;

    public FetchAndStoreLambda(String str, File file, Continuation continuation) {
        super(2, continuation);
        this.$url = str;
        this.$file = file;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new FetchAndStoreLambda(this.$url, this.$file, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        FetchAndStoreLambda fetchAndStoreLambda = (FetchAndStoreLambda) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unitResult = Unit.INSTANCE;
        fetchAndStoreLambda.invokeSuspend(unitResult);
        return unitResult;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        CacheManager.download(this.$file, this.$url);
        return Unit.INSTANCE;
    }
}
