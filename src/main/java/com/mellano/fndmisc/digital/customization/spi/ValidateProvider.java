/*
 * Registers a validation provider whose single interface hands an entity to the configured scripts
 * and wraps their error reasons in a ValidateResponse. The script function name defaults to
 * "validate". exists reports whether the operation config is something other than the default
 * instance.
 */
package com.mellano.fndmisc.digital.customization.spi;

import com.mellano.msnextlcust.spi.ProviderInterface;
import com.mellano.msnextlcust.spi.ProviderInterfaceMethod;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

class ValidateProvider extends AbstractProvider {

    private static final String TYPE = "digital-entity-customization-validation";
    private static final String DEFAULT_METHOD_NAME = "validate";

    protected ValidateProvider(final String type, final String instance, final Map<String, Object> context, final Map<String, Object> config) {
        super(type, instance, context, config);
        registerInterfaces(new ValidateProviderImpl());
    }

    static String getProviderType() {
        return TYPE;
    }

    @Override
    String getDefaultFunctionName() {
        return DEFAULT_METHOD_NAME;
    }

    @ProviderInterface(name = "Validation")
    public class ValidateProviderImpl implements D1ScriptingCustProviderAPI.Validation {

        @ProviderInterfaceMethod
        @Override
        public ValidateResponse validate(final Object entity) {
            logger.debug("Validation is skipped={} for in operation '{}'", getOperationConfig().isDefaultInstance(), tag);
            // A null entity throws IllegalArgumentException; otherwise the entity goes to the
            // scripts as a one-element list, and only the error reasons of their combined result
            // are kept.
            return Optional.ofNullable(entity)
                    .map(e -> new ValidateResponse(invokeScripts(Collections.singletonList(e))
                            .getErrorReasons()))
                    .orElseThrow(() -> new IllegalArgumentException("Validation operation expects one argument but was not provided"));
        }

        @ProviderInterfaceMethod
        @Override
        public boolean exists() {
            // Returns false for a default-instance operation config; validate does not consult
            // this and still runs the scripts.
            return !getOperationConfig().isDefaultInstance();
        }
    }
}
