/*
 * Registers the interceptor factory under the IoC name $aop_viReturn, so that Nutz AOP applies it
 * to methods marked @ViReturn. Each interceptor runs the target method and then replaces its
 * return value.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 为 @ViReturn 标记的方法织入返回值包装
 */
@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(chain -> {
            // The target runs first so that its return value is there to wrap; an exception it
            // throws propagates unwrapped.
            chain.doChain();
            Object re = chain.getReturn();
            chain.setReturnValue(re instanceof Result ? re : re == null ? Result.success() : Result.success(re));
        });
    }
}
