/*
 * Base for the script-backed providers. The constructor turns the raw properties into a
 * ProviderConfigEntry and loads each configured script into a ScriptInvoker, taking the inline
 * body or fetching it from a URL. It rejects the configuration when any script's get_version does
 * not return 1. Subclasses register their operation objects and call invokeScripts, which runs
 * every loaded script against one fresh ExecutionContext. That context comes back holding the last
 * result and any collected errors. A subclass must supply the function name used when a script
 * entry names none.
 */
package com.mellano.fndmisc.digital.customization.spi;

import com.mellano.msnextlcust.ProviderException;
import com.mellano.msnextlcust.ProviderIllegalArgumentException;
import com.mellano.msnextlcust.spi.AbstractReflectionProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractProvider extends AbstractReflectionProvider {

	private static final String GET_VERSION_METHOD_NAME = "get_version";
	private static final int EXPECTED_SCRIPT_VERSION = 1;

	private ProviderConfigEntry operationConfig;
	/**
	 * Filled once by the constructor; it stays empty when no scripts are configured, which makes
	 * invokeScripts throw.
	 */
	private List<ScriptInvokerEntry> invokerEntries = new LinkedList<>();
	private Host host;
	final ObjectMapper mapper;
	final Logger logger;
	final String tag;
	/**
	 * Static, so shared by all instances: each mapping provider built with a non-empty swaggerPath
	 * overwrites it, and every MappingOperationImpl reads the latest value.
	 */
	protected static String swaggerPath;

	abstract String getDefaultFunctionName();

	protected AbstractProvider(String type, String instance, Map<String, Object> context,
			Map<String, Object> properties) {
		super(type, instance, context, properties);
		mapper = (ObjectMapper) context.get(ObjectMapper.class.getName());
		operationConfig = mapper.convertValue(properties, ProviderConfigEntry.class);
		//for debugging purpose we want to identify the source of the incoming log messages
		tag = instance;
		logger = LoggerFactory.getLogger(String.format("%s.%s", getClass().getName(), tag));
		if (operationConfig.getScripts() != null && !operationConfig.getScripts().isEmpty()) {
			host = new Host(operationConfig.getArgs());
			Map<String, Object> bindings = new HashMap<>();
			// This one bindings map is handed to every script invoker.
			bindings.put("logger", logger);
			operationConfig.getScripts()
					.forEach((id, script) ->
							invokerEntries
									.add(new ScriptInvokerEntry(new ScriptInvoker(id, script.getScriptEngine(),
																				  fetchScript(script), bindings),
																Optional.ofNullable(script.getFunctionName())
																		.orElse(getDefaultFunctionName()),
																id, script.getScriptArgs())));
			if (invokerEntries.isEmpty()) {
				throw new ProviderIllegalArgumentException(
						String.format("Operation: '%s' has no script configuration, at least one expected", tag));
			}
			// Each script's get_version must return 1. One message per mismatching script is
			// joined with a comma and newline, so all of them are reported in one exception.
			final String invalidScriptsVersion = invokerEntries.stream()
					.parallel()
					.filter(this::hasInvalidScriptVersion)
					.map(entry -> String.format("Operation tag '%s' has invalid script version at script-id: '%s'. expected script version is: '%s'",
							tag, entry.getId(), EXPECTED_SCRIPT_VERSION))
					.collect(Collectors.joining(",\n"));
			if (!isEmpty(invalidScriptsVersion)) {
				throw new ProviderIllegalArgumentException(invalidScriptsVersion);
			}
		}
		if (type.equals(MappingProvider.getProviderType()) && !StringUtils.isEmpty(operationConfig.getSwaggerPath())) {
			setSwaggerPath(operationConfig.getSwaggerPath());
		}
	}

	private static void setSwaggerPath(String swaggerPathValue){
		swaggerPath=swaggerPathValue;
	}
	ProviderConfigEntry getOperationConfig() {
		return operationConfig;
	}

	/**
	 * The context is prepended to the caller's args, so each script function receives it first;
	 * for example, args [left, right] become [context, left, right].
	 */
	ExecutionContext invokeScripts(List<Object> args) {
		if (invokerEntries.isEmpty()) {
			throw new ProviderIllegalArgumentException(
					String.format("Operation: '%s' has no script configuration, at least one expected", tag));
		}
		ExecutionContext context = new ExecutionContext(tag, host);
		final List<Object> contextWithArgs = Stream.concat(Stream.of(context), args.stream()).collect(Collectors.toList());
		// Each success overwrites the result, so the last successful script wins. A failure,
		// AssertionError included, is recorded under that script's id and later scripts still run;
		// with A returning x and B throwing, the result is x plus one error reason.
		for (ScriptInvokerEntry invokerEntry : invokerEntries) {
			context.setScriptInvokerEntry(invokerEntry);
			try {
				context.setResult(invokerEntry.getInvoker().invoke(invokerEntry.getFunctionName(),
																   contextWithArgs.toArray()));
			} catch (AssertionError | Exception e) {
				context.aggregateError(e);

			}
		}
		return context;

	}

	/**
	 * The returned value must unbox as an Integer; lookup or evaluation failures become a
	 * ProviderException and abort construction.
	 */
	private boolean hasInvalidScriptVersion(ScriptInvokerEntry entry) {
		try {
			return (int) entry.getInvoker().invoke(GET_VERSION_METHOD_NAME, Collections.emptyList()) != EXPECTED_SCRIPT_VERSION;
		} catch (NoSuchMethodException | ScriptException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Setting both script-body and script-url is rejected. A non-empty URL is fetched; otherwise
	 * the body is returned, which is null when neither is set.
	 */
	private String fetchScript(ProviderConfigEntry.ScriptConfigEntry scriptConfigEntry) {
		if ((scriptConfigEntry.getScriptBody() != null) && (scriptConfigEntry.getScriptUrl() != null)) {
			throw new ProviderException("Configuration error. Please specify one of script-body or script-url.", null);

		}
		if (!isEmpty(scriptConfigEntry.getScriptUrl())) {
			return readURL(scriptConfigEntry.getScriptUrl());

		}
		return scriptConfigEntry.getScriptBody();

	}

	/**
	 * Reads the whole stream in 1024-byte chunks and decodes it as UTF-8; any I/O failure becomes
	 * an UncheckedIOException naming the URL.
	 */
	private String readURL(String urlString) {
		String scriptBody = null;
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (InputStream is = new URL(urlString).openStream()) {
				byte[] byteChunk = new byte[1024];
				int n;
				while ((n = is.read(byteChunk)) > 0)
					baos.write(byteChunk, 0, n);
			}
			scriptBody = baos.toString(StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			throw new UncheckedIOException(String.format("Cannot fetch URL '%s'", urlString), e);
		}
		return scriptBody;
	}

	/**
	 * Only null and the exact empty string count as empty; a blank string such as a space does
	 * not.
	 */
	private boolean isEmpty(Object str) {
		return str == null || "".equals(str);
	}

	/**
	 * Binds a loaded script to the function to call, its config id used in error reasons, and its
	 * script-args, which ExecutionContext.getArgs exposes.
	 */
	static class ScriptInvokerEntry {
		private ScriptInvoker invoker;
		private String functionName;
		private String id;
		private Map<String, Object> args;

		ScriptInvokerEntry(ScriptInvoker invoker, String functionName, String id, Map<String, Object> args) {
			this.invoker = invoker;
			setFunctionName(functionName);
			this.id = id;
			this.args = args;
		}

		ScriptInvoker getInvoker() {
			return invoker;
		}

		void setInvoker(ScriptInvoker invoker) {
			this.invoker = invoker;
		}

		String getId() {
			return id;
		}

		void setId(String id) {
			this.id = id;
		}

		Map<String, Object> getArgs() {
			return args;
		}

		void setArgs(Map<String, Object> args) {
			this.args = args;
		}

		public String getFunctionName() {
			return functionName;
		}

		public void setFunctionName(String functionName) {
			this.functionName = functionName;
		}
	}
}
