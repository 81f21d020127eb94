/*
 * Jackson target for one provider instance's properties, with unknown keys ignored. The "default"
 * key sets defaultInstance, scripts are keyed by script id, and args feed the Host. The optional
 * mapping section and the per-script entries use hyphenated keys, and their defaults apply when a
 * key is absent.
 */
package com.mellano.fndmisc.digital.customization.spi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
class ProviderConfigEntry {
	final static String DEFAULT_EXTENSION_FIELD = "extensions";
	/**
	 * Engine name used for scripts that omit script-engine.
	 */
	final static String DEFAULT_SCRIPT_ENGINE = "JavaScript";

	@JsonProperty("default")
	private boolean defaultInstance;

	@JsonProperty("swaggerPath")
	private String swaggerPath;

	/**
	 * Starts empty; a configured null replaces it, which AbstractProvider treats the same as no
	 * scripts.
	 */
	private Map<String, ScriptConfigEntry> scripts;

	private MappingInfo mapping;

	/**
	 * Passed whole to the Host that AbstractProvider builds, and only when scripts exist.
	 */
	private Map<String, Object> args;

	ProviderConfigEntry() {
		scripts = new HashMap<>();
		args = new HashMap<>();
	}

	public void setScripts(Map<String, ScriptConfigEntry> scripts) {
		this.scripts = scripts;
	}

	public void setDefaultInstance(boolean defaultInstance) {
		this.defaultInstance = defaultInstance;
	}

	public void setMapping(MappingInfo mapping) {
		this.mapping = mapping;
	}

	public boolean isDefaultInstance() {
		return defaultInstance;
	}

	public void setArgs(Map<String, Object> args) {
		this.args = args;
	}

	public Map<String, ScriptConfigEntry> getScripts() {
		return scripts;
	}

	public MappingInfo getMapping() {
		return mapping;
	}

	public Map<String, Object> getArgs() {
		return args;
	}

	public String getSwaggerPath() {
		return swaggerPath;
	}

	public void setSwaggerPath(String swaggerPath) {
		this.swaggerPath = swaggerPath;
	}

	/**
	 * Settings read once by MappingOperationImpl; absent keys keep the defaults below, which are
	 * false flags and the "extensions" field.
	 */
	public static class MappingInfo {
		@JsonProperty("full-copy")
		private boolean fullCopy = false;

		/**
		 * When true, scripts receive the whole right object instead of only its extension field.
		 */
		@JsonProperty("useFullTarget")
		private boolean useFullTarget = false;

		@JsonProperty("extension-field")
		private String extensionField = DEFAULT_EXTENSION_FIELD;

		/**
		 * Only stored here and exposed through getSwaggerCustomField.
		 */
		@JsonProperty("swaggercustom-field")
		private String swaggerCustomField;

		public void setFullCopy(boolean fullCopy) {
			this.fullCopy = fullCopy;
		}

		public String getSwaggerCustomField() {
			return swaggerCustomField;
		}

		public void setSwaggerCustomField(String swaggerCustomField) {
			this.swaggerCustomField = swaggerCustomField;
		}

		public void setExtensionField(String extensionField) {
			this.extensionField = extensionField;
		}


		public boolean isFullCopy() {
			return fullCopy;
		}

		public boolean isUseFullTarget() {
			return useFullTarget;
		}

		public void setUseFullTarget(boolean useFullTarget) {
			this.useFullTarget = useFullTarget;
		}

		public String getExtensionField() {
			return extensionField;
		}
	}

	/**
	 * One script entry. Setting both script-url and script-body is rejected by fetchScript.
	 * function-name falls back to the provider's default, and script-args reach the script through
	 * ExecutionContext.getArgs.
	 */
	public static class ScriptConfigEntry {
		@JsonProperty("script-url")
		private String scriptUrl;
		@JsonProperty("script-body")
		private String scriptBody;
		@JsonProperty("script-engine")
		private String scriptEngine = DEFAULT_SCRIPT_ENGINE;
		@JsonProperty("function-name")
		private String functionName;
		@JsonProperty("script-args")
		private Map<String, Object> scriptArgs;

		public ScriptConfigEntry() {
			scriptArgs = new HashMap<>();
		}

		public void setScriptUrl(String scriptUrl) {
			this.scriptUrl = scriptUrl;
		}

		public void setScriptBody(String scriptBody) {
			this.scriptBody = scriptBody;
		}

		public void setScriptEngine(String scriptEngine) {
			this.scriptEngine = scriptEngine;
		}

		public void setFunctionName(String functionName) {
			this.functionName = functionName;
		}

		public void setScriptArgs(Map<String, Object> scriptArgs) {
			this.scriptArgs = scriptArgs;
		}

		public String getScriptUrl() {
			return scriptUrl;
		}

		public String getScriptBody() {
			return scriptBody;
		}

		public String getScriptEngine() {
			return scriptEngine;
		}

		public String getFunctionName() {
			return functionName;
		}

		public Map<String, Object> getScriptArgs() {
			return scriptArgs;
		}
	}
}
