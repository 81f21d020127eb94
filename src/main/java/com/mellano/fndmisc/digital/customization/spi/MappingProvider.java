/*
 * Implements the Mapping operation, which combines a left object's extension data with a right
 * object. A default instance does this in code according to the request's policy. Any other
 * instance hands left and right to its scripts and returns what they produce. Mapping settings are
 * read from the config once into the operation object, and the extension field name decides which
 * part of right the scripts see.
 */
package com.mellano.fndmisc.digital.customization.spi;

import com.mellano.msnextlcust.ProviderIllegalArgumentException;
import com.mellano.msnextlcust.spi.ProviderInterface;
import com.mellano.msnextlcust.spi.ProviderInterfaceMethod;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

class MappingProvider extends AbstractProvider {
	private static final String TYPE = "digital-entity-customization-mapping";

	private static final String DEFAULT_METHOD_NAME = "map";

	/**
	 * Lets Jackson convert arbitrary input objects into string-keyed maps.
	 */
	private static final TypeReference<Map<String, Object>> mapTypeReference = new TypeReference<Map<String, Object>>() {
	};

	protected MappingProvider(String type, String instance, Map<String, Object> context, Map<String, Object> properties) {
		super(type, instance, context, properties);
		registerInterfaces(new MappingOperationImpl(getOperationConfig()));

	}

	@ProviderInterface(name = "Mapping")
	public class MappingOperationImpl implements D1ScriptingCustProviderAPI.Mapping {

		String extensionFieldName = null;
		boolean fullCopy;
		boolean useFullTarget;
		String swaggerCustomField = null;

		/**
		 * Without a mapping section, the extension field is "extensions", both flags stay false
		 * and swaggerCustomField stays null.
		 */
		MappingOperationImpl(ProviderConfigEntry operationConfig) {

			if (operationConfig.getMapping() != null) {
				extensionFieldName = operationConfig.getMapping().getExtensionField();
				fullCopy = operationConfig.getMapping().isFullCopy();
				useFullTarget = operationConfig.getMapping().isUseFullTarget();
				swaggerCustomField = operationConfig.getMapping().getSwaggerCustomField();

			} else {
				extensionFieldName = ProviderConfigEntry.DEFAULT_EXTENSION_FIELD;
			}

		}

		@ProviderInterfaceMethod
		public Object map(MappingInput mappingInput) {

			logger.debug("map tag '{}' default '{}'", tag, getOperationConfig().isDefaultInstance());
			Object left = Optional.ofNullable(mappingInput.getLeft())
					.orElseThrow(() ->
							new ProviderIllegalArgumentException(
									String.format("Mapping operation '%s' is missing left argument", tag)));
			Object right = Optional.ofNullable(mappingInput.getRight())
					.orElseThrow(() -> new ProviderIllegalArgumentException(String
							.format("Mapping operation '%s' is missing right argument", tag)));
			Object result = null;
			// Default instances never run scripts; a null policy makes the switch throw a
			// NullPointerException.
			if (getOperationConfig().isDefaultInstance()) {
				//default mapping case
				switch (mappingInput.getPolicy()) {

					case COPY_IF_ABSENT:
						Map<String, Object> leftMap = mapper.convertValue(left, mapTypeReference);
						Map<String, Object> rightMap = mapper.convertValue(right, mapTypeReference);
						// Overwrites right's extension field with left's value whether or not
						// right had one, storing null when left lacks it. For example, left {id:1,
						// extensions:{a:1}} and right {id:2, extensions:{b:2}} give {id:2,
						// extensions:{a:1}}.
						rightMap.put(extensionFieldName, leftMap.get(extensionFieldName));
						result = rightMap;
						break;
					case NOOP_IF_ABSENT:
						//nothing to do
						result = right;
						break;
					default:
						throw new ProviderIllegalArgumentException(
								String.format("Invalid input policy '%s'", mappingInput.getPolicy()));

				}
			} else {
				ExecutionContext context;
				// With useFullTarget set, scripts get right unchanged. Otherwise they get right as
				// a map reduced to the extension field, so {id:2, extensions:{b:2}} becomes
				// {extensions:{b:2}}.
				if (useFullTarget) {
					context = invokeScripts(Arrays.asList(left, right));
				}
				else {
					Map<String, Object> rightReducedMap = mapper.convertValue(right, mapTypeReference);
					retainExtensionField(rightReducedMap);
					context = invokeScripts(Arrays.asList(left, rightReducedMap));
				}
				// Any script error fails the mapping with all reasons joined, even when a result
				// was produced.
				Optional.ofNullable(context.getErrorReasons())
						.filter(errorReasons -> !errorReasons.isEmpty()).ifPresent(errorReasons -> {
					throw new ProviderIllegalArgumentException(String
							.format("Mapping failed with the following errors: %s", errorReasons.stream()
									.map(Object::toString).collect(Collectors.joining(",  "))));
				});

				// A null result after all scripts ran is an error naming the last script run,
				// since the context still points at it.
				result = Optional.ofNullable(context.getResult())
						.orElseThrow(() -> new ProviderIllegalArgumentException(String
								.format("Failure in mapping operation: '%s', mapping function in script id: '%s' does not return the 'right' object",
										tag, context.getScriptInvokerEntry().getId())));

			}
			return result;
		}

		private void retainExtensionField(Map<String, Object> rightReducedMap) {
			// Drops every key except the extension field; if right lacks that field, the map ends
			// up empty.
			rightReducedMap.keySet().removeIf(key -> !key.equals(extensionFieldName));
		}

		@ProviderInterfaceMethod
		public boolean isUseFullTarget() {
			return useFullTarget;
		}

		@ProviderInterfaceMethod
		public boolean isFullCopy() {
			return fullCopy;
		}

		@ProviderInterfaceMethod
		public String getExtensionsFieldName() {
			return extensionFieldName;
		}

		@ProviderInterfaceMethod
		public String getSwaggerPath() {
			// Reads the static value shared by all providers, so it reflects the most recent
			// mapping provider built with a swaggerPath.
			return AbstractProvider.swaggerPath;
		}

		@ProviderInterfaceMethod
		public boolean exists() {
			return !getOperationConfig().isDefaultInstance();
		}

		@ProviderInterfaceMethod
		public String getSwaggerCustomField() {
			return swaggerCustomField;

		}

	}

	@Override
	String getDefaultFunctionName() {
		return DEFAULT_METHOD_NAME;
	}

	static String getProviderType() {
		return TYPE;

	}
}
