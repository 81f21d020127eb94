/*
 * Picks the provider class whose type string equals the requested type and builds it with the
 * given instance name, context and config.
 */
package com.mellano.fndmisc.digital.customization.spi;

import com.mellano.msnextlcust.spi.Provider;
import com.mellano.msnextlcust.spi.ProviderFactory;

import java.util.Map;

public class D1ScriptingCustProviderFactory implements ProviderFactory {

	@Override
	public Provider createProvider(String type, String instance, Map<String, Object> context,
								   Map<String, Object> config) {

		if (MappingProvider.getProviderType().equals(type)) {
			return new MappingProvider(type, instance, context, config);
		} else if (ValidateProvider.getProviderType().equals(type)) {
			return new ValidateProvider(type, instance, context, config);
		} else if (CallProvider.getProviderType().equals(type)){
			return new CallProvider(type, instance, context, config);
		}

		// Unknown types yield null rather than an exception, so callers must check the result.
		return null;
	}
}
