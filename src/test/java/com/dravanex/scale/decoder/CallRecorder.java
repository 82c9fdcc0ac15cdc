package com.dravanex.scale.decoder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: a decoder callback that records every call (method name and arguments) so a test
 * can check what the decoder reported. Boolean queries answer false, numbers 0, objects null.
 */
public final class CallRecorder implements InvocationHandler {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();

    public static <T> T create(Class<T> type, CallRecorder recorder) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, recorder));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "CallRecorder";
        }
        calls.add(new Call(method.getName(), args));
        Class<?> r = method.getReturnType();
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == long.class) return 0L;
        if (r == double.class) return 0d;
        return null;
    }

    public List<Call> named(String name) {
        List<Call> out = new ArrayList<>();
        for (Call c : calls) {
            if (c.name.equals(name)) out.add(c);
        }
        return out;
    }

    /** The arguments of the only call of that name; fails when there is none or several. */
    public Object[] only(String name) {
        List<Call> list = named(name);
        if (list.size() != 1) {
            throw new AssertionError(name + " called " + list.size() + " times; calls: " + names());
        }
        return list.get(0).args;
    }

    public List<String> names() {
        List<String> out = new ArrayList<>();
        for (Call c : calls) out.add(c.name);
        return out;
    }

    /** The states passed to onMeasureStateChange, in order. */
    public List<Integer> states() {
        List<Integer> out = new ArrayList<>();
        for (Call c : named("onMeasureStateChange")) out.add((Integer) c.args[0]);
        return out;
    }
}
