/*
 * Exposes the Call operation: the request list is passed to all configured scripts, and the last
 * script result is returned, or a ProviderException is thrown if any script failed.
 */
package com.mellano.fndmisc.digital.customization.spi;

import com.mellano.msnextlcust.ProviderException;
import com.mellano.msnextlcust.ProviderIllegalArgumentException;
import com.mellano.msnextlcust.spi.ProviderInterface;
import com.mellano.msnextlcust.spi.ProviderInterfaceMethod;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

class CallProvider extends AbstractProvider {

	/**
	 * Type string the factory matches to build this provider.
	 */
	private static final String TYPE = "digital-entity-customization-call";
	private static final String DEFAULT_METHOD_NAME = "call";

	protected CallProvider(String type, String instance, Map<String, Object> context, Map<String, Object> properties) {
		super(type, instance, context, properties);
		registerInterfaces(new CallOperationImpl());
	}

	static String getProviderType() {
		return TYPE;
	}

	@Override
	String getDefaultFunctionName() {
		return DEFAULT_METHOD_NAME;
	}

	@ProviderInterface(name = "Call")
	public final class CallOperationImpl implements D1ScriptingCustProviderAPI.Call {

		public CallOperationImpl() {
		}

		@ProviderInterfaceMethod
		public Object call(List<Object> request) {
			if (request.isEmpty()) {
				throw new ProviderIllegalArgumentException("Call operation expects arguments but not provided");
			}

			ExecutionContext context = invokeScripts(request);
			// Any recorded error fails the whole call even if a later script produced a result.
			// Reasons are joined with a comma and two spaces, for example "Call failed with the
			// following errors:op::s1: msg".
			Optional.ofNullable(context.getErrorReasons())
					.filter(errorReasons -> !errorReasons.isEmpty())
					.ifPresent(errorReasons -> {
						throw new ProviderException(
								"Call failed with the following errors:"
										+ errorReasons.stream()
										.map(Object::toString)
										.collect(Collectors.joining(",  ")), null);
					});

			return context.getResult();
		}

		@ProviderInterfaceMethod
		public boolean exists() {
			// True only for instances not configured as default.
			return !getOperationConfig().isDefaultInstance();
		}

	}
}
