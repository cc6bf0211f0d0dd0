package app.cache;

import W0.g_2;

import b1.p_2;

import h0.B_2;

import h1.t_2;

/**
 * Coroutine step that runs CacheManager.trimToLimit once. download launches it only after a file
 * has been renamed into the cache.
 */
public final class CacheTrimAfterWriteLambda extends g_2 implements p_2 {
    public CacheTrimAfterWriteLambda(int i2, U0.d_2 continuation) {
        super(i2, continuation);
    }

    @Override // W0.g_2
    public final U0.d_2 f(U0.d_2 continuation, Object obj) {
        // Each launch gets a new instance bound to the given continuation.
        return new CacheTrimAfterWriteLambda(2, continuation);
    }

    @Override // b1.p_2
    public final Object d(Object obj, Object obj2) {
        CacheTrimAfterWriteLambda cacheTrimAfterWriteLambda = (CacheTrimAfterWriteLambda) f((U0.d_2) obj2, (t_2) obj);
        Q0.g_2 unitResult = Q0.g_2.a;
        cacheTrimAfterWriteLambda.j(unitResult);
        return unitResult;
    }

    @Override // W0.g_2
    public final Object j(Object obj) {
        B_2.E(obj);
        CacheManager.INSTANCE.trimToLimit();
        return Q0.g_2.a;
    }
}
