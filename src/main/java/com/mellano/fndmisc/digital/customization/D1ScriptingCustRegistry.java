package com.mellano.fndmisc.digital.customization;

import com.mellano.fndmisc.digital.customization.spi.D1ScriptingCustProviderAPI;
import com.mellano.fndmisc.digital.customization.spi.D1ScriptingCustProviderAPI.Mapping;
import com.mellano.fndmisc.digital.customization.spi.D1ScriptingCustProviderAPI.Mapping.MappingInput;
import com.mellano.fndmisc.digital.customization.spi.D1ScriptingCustProviderAPI.Validation.ValidateResponse;
import com.mellano.msnextlcust.ProviderIllegalArgumentException;
import com.mellano.msnextlcust.ProviderNotFoundException;
import com.mellano.msnextlcust.ProviderRegistry;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Swagger;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.parser.SwaggerParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up customization providers by tag and caches them by URI, so each provider is resolved
 * once per registry instance. Every public entry point falls back to default behaviour when no
 * provider is found.
 */
public final class D1ScriptingCustRegistry {
    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(D1ScriptingCustRegistry.class);

    public enum MappingPolicy {
        COPY_IF_ABSENT, NOOP_IF_ABSENT
    }

    /**
     * provider types
     */
    private static final String MAPPING_PROVIDER_TYPE = "digital-entity-customization-mapping";
    private static final String VALIDATION_PROVIDER_TYPE = "digital-entity-customization-validation";
    private static final String CALL_PROVIDER_TYPE = "digital-entity-customization-call";

    /**
     * The registry for looking up D1Scripting customization providers
     */
    private ProviderRegistry registry = null;

    /**
     * An object mapper for transforming objects at runtime
     */
    private final ObjectMapper mapper;

    /**
     * Providers cache map
     */
    private final ConcurrentHashMap<String, Object> providersCache = new ConcurrentHashMap<>();

    /**
     * The 'extensions' field name
     */
    private static final String DEFAULT_EXTENSION_FIELD = "extensions";

    /**
     * Constructor
     * @param registry The given customization providers registry
     */
    private D1ScriptingCustRegistry(final ProviderRegistry registry) {
        this.registry = registry;
        // The ObjectMapper must already be in the registry context under its class name, or the
        // configure call below throws NullPointerException.
        this.mapper = (ObjectMapper) registry.getContext().get(ObjectMapper.class.getName());
        // This reconfigures the shared mapper taken from the context, so every other user of that
        // mapper also ignores unknown properties.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Map the given 'left' type to the type of the given 'right' raw object. The mapping might be to use as is or
     * take only a limited part from it, this can be specified in the Mapping#isUseFullTarget() method.
     * @param left The origin object
     * @param right The target object to map to
     * @param policy The mapping policy
     * @return The generated mapped object
     */
    public <L, R> R map(final String tag, final L left, final R right, final MappingPolicy policy) {
        // left and right must be non-null, since getClass is called on both even before any
        // provider lookup.
        logger.debug("Mapping [{}] '{}'->'{}'", tag, left.getClass(), right.getClass());
        R mappedRight;
        try{
            Mapping mapping = null;
            final Object provider = getProvider(D1ScriptingCustRegistry.MAPPING_PROVIDER_TYPE, tag, D1ScriptingCustProviderAPI.Mapping.class);
            // A cached not-found message is a String here, so mapping stays null and the default
            // mapping is used.
            if(provider instanceof D1ScriptingCustProviderAPI.Mapping){
                mapping = (D1ScriptingCustProviderAPI.Mapping) provider;
            }
            if(mapping != null && mapping.exists()) {
                mappedRight = executeCustomizedMapping(left, right, policy, mapping);
            } else {
                //no customization mapper
                mappedRight = executeDefaultMapping(left, right, policy);
            }
        } catch(ProviderNotFoundException e) {
            //no customization mapper
            mappedRight = executeDefaultMapping(left, right, policy);
        }
        return mappedRight;
    }

    /**
     * execute the customized mapping
     * @param left The origin object
     * @param right The target object to map to
     * @param policy The mapping policy
     * @param mapping The customized mapping
     * @param <L>
     * @param <R>
     * @return Mapped object
     */
    private <L, R> R executeCustomizedMapping(final L left, final R right, final MappingPolicy policy, final Mapping mapping) {
        final String extensionsFieldName = mapping.getExtensionsFieldName();
        //Validation at the input of mapping plugin against the given swagger file
        validateInputWithSwaggerSpecification(left,mapping, extensionsFieldName);
        R mappedRight;
        // With full copy, the provider's map method is never called. Only the extensions field is
        // copied from left onto right.
        if(!mapping.isFullCopy()){
            // The provider output is converted to right's runtime class. Unknown properties are
            // ignored because of the constructor's mapper setting.
            mappedRight = mapper.convertValue(mapping.map(new MappingInput(left, right, policy.name())), (Class<R>)right.getClass());
        } else {
            return copyExtensionsField(left, right, extensionsFieldName);
        }
        //check if to use full target object or use the given object and add fields from the specified full target
        return checkIfUseFullTarget(right, mapping, mappedRight, extensionsFieldName);
    }

    /**
     * @param right Target object
     * @param mapping Customized mapping
     * @param mappedRight Mapped object
     * @param extensionsFieldName The extensions field name
     * @param <R>
     * @return If mapping.isUseFullTarget() is true than return the full target object as is, else return
     *  a target object with the added field
     */
    private <R> R checkIfUseFullTarget(final R right, final Mapping mapping, final R mappedRight, final String extensionsFieldName) {
        if(mapping.isUseFullTarget()){
            return mappedRight;
        } else {
            return copyExtensionsField(mappedRight, right, extensionsFieldName);
        }
    }

    /**
     * Execute the default mapping
     * @param left The origin object
     * @param right The target object to map to
     * @param policy The mapping policy
     * @return Mapped object
     */
    private <L, R> R executeDefaultMapping(final L left, final R right, final MappingPolicy policy) {
        R result;
        switch (policy) {
            case COPY_IF_ABSENT:{
                // Uses the fixed field name "extensions", so both objects need getExtensions and
                // setExtensions(Map) methods.
                result = copyExtensionsField(left, right, DEFAULT_EXTENSION_FIELD);
                break;
            }
            case NOOP_IF_ABSENT:{
                result = right;
                break;
            }
            default:{
                // Only reachable if an enum constant is added without a case here. A null policy
                // throws NullPointerException at the switch instead.
                throw new ProviderIllegalArgumentException(String.format("Invalid input policy '%s'", policy));
            }
        }
        return result;
    }

    /**
     * Validating the input customization content with the input swagger specification
     * @param left The origin object
     * @param mapping Customized mapping
     * @param extensionsFieldName The extensions field name
     * @param <L>
     */
    private <L> void validateInputWithSwaggerSpecification(final L left, final Mapping mapping, final String extensionsFieldName) {
        final String swaggerCustomField = mapping.getSwaggerCustomField();
        String swaggerPath = mapping.getSwaggerPath();
        Map<String, Object> newExtensions;
        // Validation is skipped entirely unless both the path and the custom model name are
        // non-blank.
        if(!empty(swaggerPath) && !empty(swaggerCustomField)){
            try{
                // Collapses doubled slashes in the configured path before the parser reads it. For
                // example, "specs//api.yaml" becomes "specs/api.yaml".
                swaggerPath = swaggerPath.replaceAll("\\//", "/");
                // The getter must return a HashMap, and its result is pruned in place. A null map
                // leads to NullPointerException, which is caught below as a generic Exception.
                newExtensions = (HashMap)left.getClass().getMethod(getExtensionGetterSetterMethodName("get", extensionsFieldName)).invoke(left);
                final Swagger swagger = new SwaggerParser().read(swaggerPath);
                // Nested maps are pruned first, recursively. Then the top-level keys are cut down
                // to the properties of the named model.
                processSwaggerRefAttributes(newExtensions, swagger);
                final List<String> swaggerModel = extractModelFromRefObject(swaggerCustomField, swagger);
                // Keys not declared in the model are removed. If no definition matches the name,
                // the list is empty and every key is removed.
                newExtensions.keySet().retainAll(swaggerModel);
            } catch (final ReflectiveOperationException e) {
                throw new D1ScriptingCustException(e);
            } catch(final Exception e) {
                // The cause is concatenated into the message rather than chained, so its stack
                // trace is lost.
                throw new D1ScriptingCustException("Error while validating input based on swagger specification" + e);
            }
        }
    }

    /**
     * Validating the input customization content recursively against the Reference properties in swagger
     * @param newExtensions Map Object of extensions
     * @param swagger Swagger specification
     */
    private void processSwaggerRefAttributes(final Map<String, Object> newExtensions, final Swagger swagger) {

        // Values are pruned in place while the entry set is iterated. put on an existing key does
        // not change the map's structure, so iteration stays valid.
        for(final Map.Entry<String, Object> entry : newExtensions.entrySet()){
            List<String> swaggerModel;
            String swaggerCustomField = extractPropertyReferenceModel(entry.getKey(),swagger);
            //if swaggerCustomField is null then either the swagger specification does not have ref object or
            //the entry is part of descriminator property
            if (swaggerCustomField == null){
                // If no definition has a $ref property with this key, the key itself is tried as a
                // model name.
                swaggerCustomField = entry.getKey();
            }
            //Dealing with array of objects present in the extensions (Scenario - extensions{name:'X', value:'Y', getNodes:[{number:'A', value:'3'},{number:'B', value:'4'}]}
            if (entry.getValue() instanceof List){
                processListElement(swagger, entry);
            }
            if(entry.getValue() instanceof Map) {
                swaggerModel = extractModelFromRefObject(swaggerCustomField, swagger);
                //Discriminator Property validation
                if(swaggerModel == null || swaggerModel.isEmpty()){
                    swaggerModel = extractModelFromPropObject(entry.getKey(), swagger);
                }
                // An empty model list leaves the nested map untouched instead of clearing it,
                // unlike the top-level step.
                if (!swaggerModel.isEmpty()) {
                    ((Map<String, Object>) entry.getValue()).keySet().retainAll(swaggerModel);
                    newExtensions.put(entry.getKey(), entry.getValue());
                }
                // The recursion runs even when nothing was retained, so deeper maps are still
                // checked.
                processSwaggerRefAttributes((Map<String, Object>)entry.getValue(), swagger);
            }
        }
    }

    /**
     * Dealing with array of objects inside the given map entry - type List of extensions in the input
     * @param swagger Swagger Specifications
     * @param entry Map Entry
     */
    private void processListElement(final Swagger swagger, final Map.Entry<String, Object> entry) {
        // Each element is assumed to be a Map. Any other element type fails with
        // ClassCastException during the loop.
        final List<Map<String, Object>> listOfMaps =  (List) entry.getValue();
        for (Map<String, Object> map : listOfMaps) {
            final Map<String, Object> filteredMap = new HashMap<>();
            // Each element is wrapped under the list's key so the recursion resolves that key's
            // model. The element map itself is pruned in place.
            filteredMap.put(entry.getKey(),map);
            processSwaggerRefAttributes(filteredMap, swagger);
        }
    }

    /**
     * Validating the input customization content at the Reference property level against the Reference properties in swagger
     * @param referenceKey Reference property
     * @param swagger Swagger specification
     */
    private String extractPropertyReferenceModel(final String referenceKey, final Swagger swagger){
        final List<String> propertiesList = new ArrayList<>();
        final Map<String, Model> defMap = swagger.getDefinitions();
        // Only ModelImpl definitions are searched. Composed or array models are skipped.
        for (final Entry entry : defMap.entrySet()) {
            if(entry.getValue() instanceof ModelImpl){
                final ModelImpl impl = (ModelImpl)entry.getValue();
                final Map<String, Property> propertyMap = impl.getProperties();
                extractRefModelProperties(propertyMap,propertiesList,referenceKey);
            }
        }
        if(!propertiesList.isEmpty()) {
            // When several definitions reference the key, the first match in definition-map order
            // wins.
            return propertiesList.get(0);
        }
        return null;
    }

    /**
     * Get All ref model classes in the swagger file for properties match with given reference object key.
     * @param propertyMap set of swagger model class properties
     * @param propertiesList empty list of string
     * @param referenceKey Reference property
     */
    private void extractRefModelProperties(final Map<String, Property> propertyMap, final List<String> propertiesList, final String referenceKey) {
        if(propertyMap != null && !propertyMap.isEmpty()) {
            for (final Entry propEntry : propertyMap.entrySet()) {
                // The match is case-insensitive. A direct $ref stops the scan of this model;
                // nested object properties are searched only until then.
                if (propEntry.getValue() instanceof RefProperty && propEntry.getKey().toString().equalsIgnoreCase(referenceKey)) {
                    final RefProperty refProperty  = (RefProperty) propEntry.getValue();
                    propertiesList.add(refProperty.getSimpleRef());
                    return;
                }
                if(propEntry.getValue() instanceof ObjectProperty) {
                    extractRefModel(propEntry, propertiesList, referenceKey);
                }
            }
        }
    }

    /**
     * Get All ref model classes in the swagger file for properties match with given reference object key.
     * @param propEntry properties of swagger model class
     * @param propertiesList empty list of string
     * @param referenceKey Reference property
     */
    private void extractRefModel(Entry propEntry, List<String> propertiesList, String referenceKey) {
        final ObjectProperty objProperty = (ObjectProperty) propEntry.getValue();
        // getProperties is assumed non-null for inline objects.
        for (final Entry objPropEntry : objProperty.getProperties().entrySet()) {
            if(objPropEntry.getValue() instanceof RefProperty && objPropEntry.getKey().toString().equalsIgnoreCase(referenceKey)) {
                final RefProperty refProperty  = (RefProperty) objPropEntry.getValue();
                propertiesList.add(refProperty.getSimpleRef());
                // Stops at the first match at this level, but matches from deeper recursion may
                // already have been added earlier in the loop.
                break;
            }
            if(objPropEntry.getValue() instanceof ObjectProperty) {
                extractRefModel(objPropEntry, propertiesList, referenceKey);
            }
        }
    }

    /**
     * Get List of properties of given key class name
     * @param swaggerCustomField Model Class Name
     * @return List of Field Names in Model Class
     */
    private List<String> extractModelFromRefObject(final String swaggerCustomField, final Swagger swagger){
        return swagger
                .getDefinitions()
                .entrySet()
                .stream()
                .filter(e -> e.getKey().equalsIgnoreCase(swaggerCustomField))
                .map(e -> e.getValue().getProperties().keySet())
                .flatMap(x -> x.stream())
                .collect(Collectors.toList());
    }

    /**
     * Get List of All matching property class name e.g. Discriminator Property
     * @param customPropertyField swagger specification
     * @return List of Field Names for the given Model Class
     */
    private List<String> extractModelFromPropObject(final String customPropertyField, final Swagger swagger){
        final List<String> propertiesList = new ArrayList<>();
        final Map<String, Model> defMap = swagger.getDefinitions();
        for (final Entry entry : defMap.entrySet()) {
            if(entry.getValue() instanceof ModelImpl){
                final ModelImpl impl = (ModelImpl)entry.getValue();
                final Map<String, Property> propertyMap = impl.getProperties();
                extractProperties(customPropertyField,propertyMap,propertiesList);
            }
        }
        return propertiesList;

    }
    /**
     * Get All model classes in the swagger file for properties match with given custom object key.
     * @param propertyMap set of swagger model class attributes
     * @param propertiesList empty list of String
     * @param customPropertyField Property in discriminator class
     */
    private void extractProperties(final String customPropertyField, final Map<String, Property> propertyMap, final List<String> propertiesList) {
        if(propertyMap != null && !propertyMap.isEmpty()) {
            for (final Entry propEntry : propertyMap.entrySet()) {
                if (propEntry.getValue() instanceof ObjectProperty) {
                    extractObjectProperties(customPropertyField, propertiesList, propEntry);
                }
            }
        }
    }

    /**
     * Traverse through properties until it hits matching property name (discriminator property)
     * @param customPropertyField property in discriminator class
     * @param propertiesList empty list of string
     * @param objPropEntry matching discriminator property object
     */
    private void extractObjectProperties(final String customPropertyField, final List<String> propertiesList, final Entry objPropEntry) {
        final ObjectProperty objProperty = (ObjectProperty) objPropEntry.getValue();
        // When the object itself is named like the field, its direct property names are the
        // result.
        if(objPropEntry.getKey().toString().equalsIgnoreCase(customPropertyField)) {
            for (final Entry entry : objProperty.getProperties().entrySet()) {
                propertiesList.add(entry.getKey().toString());
            }
            return;
        }
        // When a child carries the field name, all sibling property names are added, and nested
        // objects are searched as well. Duplicates are possible.
        if(objProperty.getProperties().containsKey(customPropertyField)) {
            for (final Entry entry : objProperty.getProperties().entrySet()) {
                if(entry.getValue() instanceof ObjectProperty) {
                    extractObjectProperties(customPropertyField, propertiesList, entry);
                }
                propertiesList.add(entry.getKey().toString());
            }
            return;
        } else {
            for (final Entry entry : objProperty.getProperties().entrySet()) {
                if(entry.getValue() instanceof ObjectProperty) {
                    extractObjectProperties(customPropertyField, propertiesList, entry);
                }
            }
        }
    }

    private boolean empty(final String s) { return (s == null || s.trim().isEmpty()); }

    /**
     * Copy extensions field from left to right using reflection
     * @param left
     * @param right
     * @param extensionsFieldName The extensions field name
     * @param <L>
     * @param <R>
     * @return The result after extensions copy
     */
    private <L, R> R copyExtensionsField(final L left, final R right, final String extensionsFieldName) {
        try {
            // The getter and setter are resolved on runtime classes. The setter must take exactly
            // a java.util.Map.
            final Object newExtensions = left.getClass().getMethod(getExtensionGetterSetterMethodName("get", extensionsFieldName)).invoke(left);
            right.getClass().getMethod(getExtensionGetterSetterMethodName("set", extensionsFieldName), Map.class).invoke(right, newExtensions);
            return right;
        } catch (final ReflectiveOperationException e) {
            throw new D1ScriptingCustException(e);
        }
    }

    /**
     * Run Validation plug-ins for the given class
     * @param tag The customization tag
     * @param obj the input object
     * @param <T>
     * @return Validation result
     */
    public <T> ValidateResponse validate(String tag, final T obj) {
        try {
            // The provider is fetched twice, but the second call comes from the cache. A cached
            // not-found message fails this instanceof test and ends in an empty ValidateResponse.
            if(getProvider(D1ScriptingCustRegistry.VALIDATION_PROVIDER_TYPE, tag, D1ScriptingCustProviderAPI.Validation.class) instanceof D1ScriptingCustProviderAPI.Validation){
                final D1ScriptingCustProviderAPI.Validation validationProvider
                        = getProvider(D1ScriptingCustRegistry.VALIDATION_PROVIDER_TYPE, tag, D1ScriptingCustProviderAPI.Validation.class);
                if(validationProvider.exists()){
                    return validationProvider.validate(obj);
                }
            }
        }catch (ProviderNotFoundException e){
            return new ValidateResponse();
        }
        return new ValidateResponse();
    }

    /**
     * Call a used defined function to several arguments and get the result
     * @param tag The customization tag
     * @param type the type of result
     * @param args the input arguments
     * @param <T>
     * @return Result of the function
     */
    public <T> T call(String tag, final Class<T> type, final Object... args){
        try {
            // Same pattern as validate: a cached not-found String fails the instanceof test, so
            // call returns null rather than throwing.
            if(getProvider(D1ScriptingCustRegistry.CALL_PROVIDER_TYPE, tag, D1ScriptingCustProviderAPI.Call.class) instanceof D1ScriptingCustProviderAPI.Call){
                final D1ScriptingCustProviderAPI.Call callProvider
                        = getProvider(D1ScriptingCustRegistry.CALL_PROVIDER_TYPE, tag, D1ScriptingCustProviderAPI.Call.class);
                if(callProvider.exists()){
                    // The provider's result is converted by Jackson into the requested type. A
                    // null type or an incompatible shape surfaces as a Jackson conversion error.
                    return mapper.convertValue(callProvider.call(Arrays.asList(args)), type);
                }
            }
        }catch (ProviderNotFoundException e){
            return null;
        }
        return null;
    }

    /**
     * Get provider from cache if exists
     * @param type
     * @param tag
     * @param clz
     * @param <T>
     * @return
     */
    private <T> T getProvider(final String type, final String tag, final Class<T> clz) {
        final URI uri = constructOperationURI(type, tag, clz);
        try {
            // computeIfAbsent stores the provider under its URI string. When the lookup throws
            // ProviderNotFoundException, nothing is stored by computeIfAbsent itself, so the catch
            // below caches the message string instead.
            return (T) providersCache.computeIfAbsent(uri.toString(), k -> registry.get(uri, clz));
        } catch(ProviderNotFoundException exception) {
            // Caching the message means later calls get a String back rather than throwing again.
            // That is why callers test the result with instanceof before casting.
            providersCache.put(uri.toString(), exception.getMessage());
            throw exception;
        }
    }

    /**
     * Construct providers URI
     * @param type
     * @param tag
     * @param interfacee
     * @return
     */
    private URI constructOperationURI(final String type, final String tag, final Class<?> interfacee) {
        // tag and type are inserted unescaped, so characters that are illegal in a URI make
        // URI.create throw IllegalArgumentException.
        return URI.create(String.format("service://%s/v1/%s/%s/%s", registry.getUriPrefix(), type, tag, interfacee.getSimpleName()));
    }

    /**
     * Construct the name of the methods to read extensions from a mapping object
     * @param prefixMethodName The base method name (e.g. 'set' or 'get')
     * @param fieldName The 'extensions' field name
     * @return The name of the method to use to read extensions (e.g. 'setFoo' for field named 'foo')
     */
    private String getExtensionGetterSetterMethodName(final String prefixMethodName, final String fieldName) {
        // fieldName must be non-empty, or charAt throws. For example, ("get", "extensions") gives
        // "getExtensions".
        return prefixMethodName + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    /**
     * Get a new builder
     * @return New builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Customization registry builder
     */
    public static final class Builder {
        /**
         * The registry for looking up D1Scripting customization providers
         */
        private ProviderRegistry registry;

        /**
         * CTor
         */
        private Builder() {}

        /**
         * Provide a registry for searching for customization providers
         * @param registry The given registry to search providers in
         * @return Builder for 'chain' calls
         */
        public Builder withProviderRegistry(ProviderRegistry registry) {
            this.registry = registry;
            return this;
        }

        /**
         * Build a new registry
         * @return A new customization registry
         */
        public D1ScriptingCustRegistry build() {
            // Fails fast here rather than with a NullPointerException in the constructor.
            if(registry == null)
                throw new D1ScriptingCustException(String.format("Could not instantiate '%s', '%s' was not provided" ,
                        D1ScriptingCustRegistry.class.getSimpleName(), ProviderRegistry.class.getSimpleName()));
            return new D1ScriptingCustRegistry(registry);
        }
    }
}
