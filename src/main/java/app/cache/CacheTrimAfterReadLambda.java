package app.cache;

import W0.g_2;

import b1.p_2;

import h0.B_2;

import h1.t_2;

/**
 * Coroutine step that only runs CacheManager.trimToLimit. Trims from here and from writes take
 * turns on that method's lock.
 */
public final class CacheTrimAfterReadLambda extends g_2 implements p_2 {
    public CacheTrimAfterReadLambda(int i2, U0.d_2 continuation) {
        super(i2, continuation);
    }

    @Override // W0.g_2
    public final U0.d_2 f(U0.d_2 continuation, Object obj) {
        return new CacheTrimAfterReadLambda(2, continuation);
    }

    @Override // b1.p_2
    public final Object d(Object obj, Object obj2) {
        CacheTrimAfterReadLambda cacheTrimAfterReadLambda = (CacheTrimAfterReadLambda) f((U0.d_2) obj2, (t_2) obj);
        Q0.g_2 unitResult = Q0.g_2.a;
        cacheTrimAfterReadLambda.j(unitResult);
        return unitResult;
    }

    @Override // W0.g_2
    public final Object j(Object obj) {
        B_2.E(obj);
        CacheManager.INSTANCE.trimToLimit();
        return Q0.g_2.a;
    }
}
