/*
 * Wraps a native QuickJS engine context held as a long handle, and offers compiling, evaluating
 * and running bytecode, plus binding Java interfaces to JavaScript objects in both directions.
 * create obtains the handle, the other public methods pass it to native calls, and close zeroes it
 * and frees the context, so close must come after all other use. get builds a dynamic proxy whose
 * calls go to a native object instance, while set hands a Java object and its interface methods to
 * the context by name. Both require a plain interface that extends nothing and has no overloaded
 * method names, since methods are keyed by name.
 */
package fi.selbenix.quickjs;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class QuickJs implements Closeable
{
    /**
     * Native context handle; 0 after close.
     */
    private long context;

    public static QuickJs create()
    {
        long result = createContext();
        // A zero handle means the native side could not create a context, reported as
        // OutOfMemoryError.
        if(result == 0)
        {
            throw new OutOfMemoryError("Cannot create QuickJs instance");
        }
        return new QuickJs(result);
    }

    private QuickJs(long context)
    {
        this.context = context;
    }

    @Override
    public void close()
    {
        long contextCopy = context;
        if(contextCopy != 0)
        {
            // The field is cleared before destroyContext, so a second close sees 0 and does
            // nothing.
            context = 0;
            destroyContext(contextCopy);
        }
    }

    @Override
    public void finalize()
    {
        // Only warns about a context that was never closed; it does not free it.
        if(context != 0)
        {
            Logger.getLogger(QuickJs.class.getName()).warning("QuickJs instance leaked!");
        }
    }

    public byte[] compile(String sourceCode, String filePath)
    {
        return compile(context, sourceCode, filePath);
    }

    public Object evaluate(String sourceCode)
    {
        // Uses "?" as the file path when none is given.
        return evaluate(context, sourceCode, "?");
    }

    public Object evaluate(String sourceCode, String filePath)
    {
        return evaluate(context, sourceCode, filePath);
    }

    public Object execute(byte[] bytecode)
    {
        return execute(context, bytecode);
    }

    /** Proxy a javascript object to a java interface. */
    public <T> T get(String name, Class<T> interfaceClass)
    {
        if(!interfaceClass.isInterface())
        {
            throw new UnsupportedOperationException("Only interfaces can be proxied. Received: " + interfaceClass);
        }

        if(interfaceClass.getInterfaces().length > 0)
        {
            throw new UnsupportedOperationException(interfaceClass + " must not extend other interfaces");
        }

        // Methods are keyed by name in getMethods order; a second method with the same name makes
        // put return the earlier one, which is rejected as an overload.
        Map<String, Method> methodMap = new LinkedHashMap<>();
        for(Method method : interfaceClass.getMethods())
        {
            if(methodMap.put(method.getName(), method) != null)
            {
                throw new UnsupportedOperationException(method.getName() + " is overloaded in " + interfaceClass);
            }
        }

        long instance = get(context, name, methodMap.values().toArray());
        if(instance == 0)
        {
            throw new OutOfMemoryError("Cannot create QuickJs proxy to " + name);
        }

        Object proxyInstance = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[] { interfaceClass }, new InvocationHandler()
        {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                // equals, hashCode and toString are answered by this handler rather than the
                // script, so toString gives the QuickJsProxy text below.
                if(method.getDeclaringClass() == Object.class)
                {
                    return method.invoke(this, args);
                }
                // Reads the context field at each call, so calls made after close pass the zeroed
                // handle.
                return call(context, instance, method, args);
            }

            @Override
            public String toString()
            {
                return "QuickJsProxy{name=" + name + ", type=" + interfaceClass.getName() + "}";
            }
        });

        return interfaceClass.cast(proxyInstance);
    }

    /** Exposes a java object as a javascript object. */
    public <T> void set(String name, Class<T> interfaceClass, T object)
    {
        if(!interfaceClass.isInterface())
        {
            throw new UnsupportedOperationException("Only interfaces can be bound. Received: " + interfaceClass);
        }

        if(interfaceClass.getInterfaces().length > 0)
        {
            throw new UnsupportedOperationException(interfaceClass + " must not extend other interfaces");
        }

        if(!interfaceClass.isInstance(object))
        {
            throw new IllegalArgumentException(object.getClass() + " is not an instance of " + interfaceClass);
        }

        Map<String, Method> methodMap = new LinkedHashMap<>();
        for(Method method : interfaceClass.getMethods())
        {
            if(methodMap.put(method.getName(), method) != null)
            {
                throw new UnsupportedOperationException(method.getName() + " is overloaded in " + interfaceClass);
            }
        }

        set(context, name, object, methodMap.values().toArray());
    }

    private native Object call(long context, long instance, Object method, Object[] args);

    private native byte[] compile(long context, String sourceCode, String filePath);

    private static native long createContext();

    private native void destroyContext(long context);

    private native Object evaluate(long context, String sourceCode, String filePath);

    private native Object execute(long context, byte[] bytecode);

    private native long get(long context, String name, Object[] methods);

    private native void set(long context, String name, Object object, Object[] methods);

    static
    {
        // Loads the native library when the class is initialised, before create or any native
        // method can run.
        QuickJsNativeLoader.load();
    }
}
