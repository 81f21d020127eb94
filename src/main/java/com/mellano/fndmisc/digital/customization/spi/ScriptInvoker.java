/*
 * Compiles a named script once with a javax.script engine chosen by name, then lets callers run
 * functions it defines. The constructor picks the engine, installs any caller objects as
 * engine-scope bindings, and evaluates the body so its top-level functions exist. invoke then
 * calls one of them by name through the Invocable view of that same engine.
 */
package com.mellano.fndmisc.digital.customization.spi;

import com.mellano.msnextlcust.ProviderException;

import java.util.Map;
import java.util.Optional;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScriptInvoker {

    private final Logger logger = LoggerFactory.getLogger(ScriptInvoker.class);
    private final ScriptEngine engine;
    private String name;

    ScriptInvoker(final String name, final String scriptEngine, final String scriptBody, final Map<String, Object> bindingsObjects) {
        this.name = name;
        // The guard stops String.format, which runs eagerly, from building the full script text
        // when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Script flow: '%s' with script-body: `%s`.", name, scriptBody));
        }
        final ScriptEngineManager manager = new ScriptEngineManager();
        engine = manager.getEngineByName(scriptEngine);

        // Bindings are installed before eval so top-level script code can already read these
        // objects; a null map leaves the engine's default bindings in place.
        Optional.ofNullable(bindingsObjects).ifPresent(value -> {
            Bindings bindings = engine.createBindings();
            bindings.putAll(bindingsObjects);
            engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        });

        try {
            engine.eval(scriptBody);
        } catch (final ScriptException e) {
            // Evaluation errors are rethrown as ProviderException, keeping the script name and the
            // original ScriptException as the cause.
            throw new ProviderException(String.format("Failed to evaluate script: '%s': '%s'", name, e), e);
        }

    }

    Object invoke(final String functionName, final Object... args) throws ScriptException, NoSuchMethodException {
        logger.debug("Executing JavaScript function {}::{} with following arguments '{}'", name, functionName, args);
        return ((Invocable) engine).invokeFunction(functionName, args);
    }

    ScriptEngine getEngine() {
        return engine;
    }

    @Override
    public String toString() {
        return name;
    }
}
