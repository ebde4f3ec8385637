// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.aep;

import com.neeve.event.IEventHandler;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Set;

// Dispatches a message to each public one-parameter method, of the handler objects, that accepts it.
public final class AepEventDispatcher {

    private final Set<Object> _handlers;

    private AepEventDispatcher(Set<Object> handlers) { _handlers = handlers; }

    public static AepEventDispatcher create(Set<Object> handlers, IEventHandler defaultHandler, Properties props) {
        return new AepEventDispatcher(handlers);
    }

    public void dispatchToEventHandlers(Object message) {
        for (Object handler : _handlers) {
            for (Method method : handler.getClass().getMethods()) {
                if (method.getDeclaringClass() != Object.class && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(message)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(handler, message);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
    }
}
