/*
 * Binds an interface to a class looked up by name through the interface's own class loader. It
 * returns dynamic proxies that forward each interface call to the public method with the same name
 * and parameter types on that class. construct makes an instance, using either the no-argument
 * constructor or one matched to the arguments' runtime classes. getStatic binds to a null target,
 * so calls reach static methods. A method whose return type is the bound interface gets its result
 * wrapped in a second proxy, which keeps builder-style chains bound.
 */
package cz.dorvezo.libsoftphone.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class InterfaceBinder<T> {
    private final Class<T> mInterface;
    private final ClassLoader mClassLoader;
    private final Class<?> mClass;

    public InterfaceBinder(Class<T> iface, String className) throws ClassNotFoundException {
        mInterface = iface;
        mClassLoader = iface.getClassLoader();
        // A null loader means the interface came from the bootstrap loader; no lookup is possible
        // then, so construction fails as if the class were missing.
        if (mClassLoader == null) {
            throw new ClassNotFoundException();
        }
        mClass = mClassLoader.loadClass(className);
    }

    public T construct() throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        return buildBinding(mClass.getDeclaredConstructor().newInstance());
    }

    public T construct(Object ...constructorArgs) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        if (constructorArgs == null)
            throw new IllegalAccessException("null in constructor arguments is not supported");
        // Parameter types are the exact runtime classes of the arguments. A constructor declared
        // with a supertype or a primitive (for example int receiving an Integer) does not match,
        // so getDeclaredConstructor throws NoSuchMethodException.
        Class<?>[] argTypes = new Class[constructorArgs.length];
        for (int i = 0; i < argTypes.length; i++) {
            Object c = constructorArgs[i];
            if (c == null) {
                throw new IllegalAccessException("null in constructor arguments is not supported");
            }
            argTypes[i] = c.getClass();
        }
        return buildBinding(mClass.getDeclaredConstructor(argTypes).newInstance(constructorArgs));
    }

    public T getStatic() {
        return buildBinding(null);
    }

    private T buildBinding(Object instance) {
        //noinspection unchecked
        return (T) Proxy.newProxyInstance(mClassLoader, new Class[]{mInterface}, (proxy, method, args) -> {
            if (method.getReturnType() == mInterface) {
                //for builders, we create another proxy for the builder object to return created class
                Object builder = mClass.getMethod(method.getName(), method.getParameterTypes()).invoke(instance, args);
                return Proxy.newProxyInstance(mClassLoader, new Class[]{mInterface}, (builderProxy, builderMethod, builderArgs) ->
                        mClass.getMethod(builderMethod.getName(), builderMethod.getParameterTypes()).invoke(builder, builderArgs));
            }
            // With the null target from getStatic, only static methods can be invoked
            // successfully.
            return mClass.getMethod(method.getName(), method.getParameterTypes()).invoke(instance, args);
        });
    }
}
