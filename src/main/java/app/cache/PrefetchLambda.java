package app.cache;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body behind CacheManager.prefetch: downloads each cacheable URL that has no copy on
 * disk yet.
 */
public final class PrefetchLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ArrayList $urls;

    public PrefetchLambda(ArrayList arrayList, Continuation continuation) {
        super(2, continuation);
        this.$urls = arrayList;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new PrefetchLambda(this.$urls, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        PrefetchLambda prefetchLambda = (PrefetchLambda) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unitResult = Unit.INSTANCE;
        prefetchLambda.invokeSuspend(unitResult);
        return unitResult;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Iterator it = this.$urls.iterator();
        while (it.hasNext()) {
            String url = (String) it.next();
            if (CacheManager.isCacheable(url) && !CacheManager.isCached(url)) {
                CacheManager.download(CacheManager.fileFor(url), url);
            }
        }
        return Unit.INSTANCE;
    }
}
