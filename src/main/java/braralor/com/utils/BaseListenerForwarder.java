/*
 * Fans one call out to many listeners through a proxy: each call on the object from Forwarder
 * lands in invoke. invoke walks the inherited listener list, calling those the bound predicate
 * accepts. It holds the same isOping spin flag that addLsnr, remLsnr and broadcast take.
 */
package braralor.com.utils;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseListenerForwarder<Lsnr> extends BaseListenerList<Lsnr> implements InvocationHandler {

    private Lsnr          fwder = null;
    private Pred<Lsnr>  pred  = null;

    public BaseListenerForwarder(Lsnr interfaceTemplateObject) {
        if(interfaceTemplateObject == null){
            throw new IllegalArgumentException("BaseListenerForwarder must init with a none-null listener...");
        }
        fwder = Bind(interfaceTemplateObject);
    }

    @SuppressWarnings("unchecked")
    private Lsnr Bind(Lsnr template){
        List<Class<?>> interfaces = new ArrayList<Class<?>>(Arrays.asList(template.getClass().getInterfaces()));
        interfaces.addAll(Arrays.asList(template.getClass().getClasses()));

        // The proxy implements only the interfaces the template's own class declares directly, so
        // Lsnr must be one of those for callers to use the result.
        Object proxy = Proxy.newProxyInstance(template.getClass().getClassLoader(), template.getClass().getInterfaces(), this);
        return (Lsnr)proxy;
    }
    public Lsnr Forwarder(){
        return  fwder;
    }

    public BaseListenerForwarder<Lsnr>    BindPred(Pred<Lsnr> p){
        pred = p;
        return this;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object ret = null;
        while (!isOping.compareAndSet(false, true));
        try {
            for (int idx = 0; idx < lsnrs.size(); idx++) {
                try {
                    Lsnr lsnr = lsnrs.get(idx);
                    // With no predicate bound, no listener is called.
                    if (pred != null && pred.p(lsnr)) {
                        // Each accepted listener overwrites ret, so the caller gets the last
                        // accepted listener's return value; a listener's exception arrives wrapped
                        // by method.invoke and is only logged below.
                        ret = method.invoke(lsnr, args);
                    }
                } catch (Throwable e) {
                    Log.w("BaseListenerForwarder", "BaseListenerForwarder broadcast caught exception: " + e);
                    e.printStackTrace();
                }
            }
        } finally {
            isOping.set(false);
        }
        // A primitive result that no listener gave is its zero value (0, false), not null.
        if (ret == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class)
            ret = Array.get(Array.newInstance(method.getReturnType(), 1), 0);
        return  ret;
    }
}
