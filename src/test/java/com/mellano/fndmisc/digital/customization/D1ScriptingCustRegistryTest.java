/*
 * Runs each registry operation against scripts that really execute and checks either the result or
 * the exception that is thrown. The registry helper builds a ProviderRegistry holding a single
 * provider of a given type under the tag "order". config and body assemble that provider's
 * properties: they put the script under "s1" and, for inline bodies, prefix the version function.
 * Extra key/value pairs add provider settings such as "mapping", "default" or "args".
 */
package com.mellano.fndmisc.digital.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mellano.fndmisc.digital.customization.D1ScriptingCustRegistry.MappingPolicy;
import com.mellano.fndmisc.digital.customization.spi.D1ScriptingCustProviderAPI.Validation.ValidateResponse;
import com.mellano.msnextlcust.ProviderException;
import com.mellano.msnextlcust.ProviderIllegalArgumentException;
import com.mellano.msnextlcust.ProviderRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Each job of the library, through the registry as a caller builds it, the plug-in's factory as
 * the framework finds it, and scripts that really run.
 */
public class D1ScriptingCustRegistryTest {
    /**
     * The three provider types; a registry built for one type has no provider of the other two for
     * the tag.
     */
    private static final String MAPPING = "digital-entity-customization-mapping";
    private static final String VALIDATION = "digital-entity-customization-validation";
    private static final String CALL = "digital-entity-customization-call";
    private static final String TAG = "order";
    /**
     * Prefixed to every inline script body; the version it returns must be 1, as
     * invalidScriptConfigurationIsRejected shows.
     */
    private static final String VERSION = "function get_version() { return 1; }\n";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * An entity with customer-specific extensions.
     */
    public static class Entity {
        private String name;
        private HashMap<String, Object> extensions = new HashMap<>();

        public Entity() {
        }

        /**
         * Parses the JSON object text into the extensions map, so tests can state nested extension
         * values inline.
         */
        Entity(String name, String extensionsJson) throws Exception {
            this.name = name;
            this.extensions = MAPPER.readValue(extensionsJson, HashMap.class);
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public HashMap<String, Object> getExtensions() { return extensions; }
        public void setExtensions(Map<String, Object> extensions) { this.extensions = new HashMap<>(extensions); }
    }

    /**
     * more is read as alternating key/value pairs, so an odd length throws
     * ArrayIndexOutOfBoundsException. For example, ("mapping", Map.of(...)) adds one "mapping"
     * entry beside "scripts".
     */
    private static Map<String, Object> config(Map<String, Object> script, Object... more) {
        Map<String, Object> config = new HashMap<>();
        config.put("scripts", Map.of("s1", script));
        for (int i = 0; i < more.length; i += 2) {
            config.put((String) more[i], more[i + 1]);
        }
        return config;
    }

    private static Map<String, Object> body(String script, Object... more) {
        return config(Map.of("script-body", VERSION + script), more);
    }

    /**
     * Registers config as the only provider, of the given type under TAG, with URI prefix "test".
     * Any other type or tag has no properties, which several tests rely on.
     */
    private static D1ScriptingCustRegistry registry(String type, Map<String, Object> config) {
        Map<String, Object> context = new HashMap<>();
        context.put(ObjectMapper.class.getName(), new ObjectMapper());
        return D1ScriptingCustRegistry.builder()
                .withProviderRegistry(new ProviderRegistry("test", context, Map.of(type, Map.of(TAG, config))))
                .build();
    }

    @Test
    public void builderWithoutProviderRegistryThrows() {
        // The builder refuses to build when no ProviderRegistry has been supplied.
        assertThrows(D1ScriptingCustException.class, () -> D1ScriptingCustRegistry.builder().build());
    }

    @Test
    public void scriptedMappingCarriesBackOnlyTheExtensions() throws Exception {
        // The script returns a new object with a changed name and reports right's keys. The
        // assertions show that the same right instance comes back, that only extensions are
        // carried over, and that the script saw right with just the key "extensions".
        String script = "function map(context, left, right) {"
                + " return { name: 'changed', extensions: { code: left.extensions.code, seen: right.keySet().toString() } }; }";
        Entity right = new Entity("kept", "{}");
        Entity mapped = registry(MAPPING, body(script)).map(TAG, new Entity("left", "{\"code\":\"A\"}"), right, MappingPolicy.NOOP_IF_ABSENT);
        assertSame(right, mapped);
        assertEquals("kept", mapped.getName());
        assertEquals(Map.of("code", "A", "seen", "[extensions]"), mapped.getExtensions());
    }

    @Test
    public void scriptedMappingWithFullTargetReturnsTheScriptsResult() throws Exception {
        // With useFullTarget the script's whole object becomes the result: right's name "right"
        // plus "+" gives "right+".
        String script = "function map(context, left, right) { return { name: right.name + '+', extensions: { code: 'B' } }; }";
        Entity mapped = registry(MAPPING, body(script, "mapping", Map.of("useFullTarget", true)))
                .map(TAG, new Entity("left", "{}"), new Entity("right", "{}"), MappingPolicy.COPY_IF_ABSENT);
        assertEquals("right+", mapped.getName());
        assertEquals(Map.of("code", "B"), mapped.getExtensions());
    }

    @Test
    public void scriptedMappingWithoutResultOrWithErrorFails() throws Exception {
        // One script returns nothing and the other throws; both must surface as
        // ProviderIllegalArgumentException.
        for (String script : new String[] {"function map(context, left, right) { }", "function map() { throw 'bad'; }"}) {
            D1ScriptingCustRegistry registry = registry(MAPPING, body(script));
            assertThrows(ProviderIllegalArgumentException.class,
                    () -> registry.map(TAG, new Entity("l", "{}"), new Entity("r", "{}"), MappingPolicy.COPY_IF_ABSENT));
        }
    }

    @Test
    public void fullCopyPrunesExtensionsToTheSwaggerModel() throws Exception {
        // The Custom model in custom.yaml decides which extension fields survive. Here the
        // top-level junk, the junk inside list items and zip inside address are all dropped.
        Map<String, Object> config = Map.of("swaggerPath", new File("src/test/resources/custom.yaml").getAbsolutePath(),
                "mapping", Map.of("full-copy", true, "swaggercustom-field", "Custom"));
        Entity left = new Entity("left", "{\"code\":\"A\",\"junk\":1,\"address\":{\"city\":\"X\",\"zip\":\"9\"},"
                + "\"lines\":[{\"sku\":\"1\",\"junk\":2}]}");
        Entity mapped = registry(MAPPING, config).map(TAG, left, new Entity("right", "{}"), MappingPolicy.NOOP_IF_ABSENT);
        assertEquals(MAPPER.readValue("{\"code\":\"A\",\"address\":{\"city\":\"X\"},\"lines\":[{\"sku\":\"1\"}]}", Map.class),
                mapped.getExtensions());
    }

    @Test
    public void defaultMappingWithoutProviderOrWithDefaultProvider() throws Exception {
        // The first registry has no mapping provider for the tag. The second has a mapping
        // provider marked default whose script throws if it runs. Both must map the same way.
        D1ScriptingCustRegistry[] registries = {
                registry(CALL, body("")), registry(MAPPING, body("function map() { throw 'unused'; }", "default", true))};
        for (D1ScriptingCustRegistry registry : registries) {
            Entity left = new Entity("left", "{\"code\":\"A\"}");
            // COPY_IF_ABSENT copies left's extensions into an empty target.
            assertEquals(Map.of("code", "A"), registry.map(TAG, left, new Entity(), MappingPolicy.COPY_IF_ABSENT).getExtensions());
            Entity right = new Entity("right", "{}");
            // NOOP_IF_ABSENT returns the same target with its empty extensions left as they were.
            assertSame(right, registry.map(TAG, left, right, MappingPolicy.NOOP_IF_ABSENT));
            assertTrue(right.getExtensions().isEmpty());
        }
    }

    @Test
    public void scriptedValidationGivesOneReasonPerError() throws Exception {
        D1ScriptingCustRegistry registry = registry(VALIDATION,
                body("function validate(context, entity) { if (!entity.name) context.aggregateError('name is required'); }"));
        ValidateResponse failed = registry.validate(TAG, new Entity());
        // Each aggregateError becomes one reason, prefixed by the tag and the script name, here
        // "order::s1".
        assertEquals("[order::s1: name is required]", failed.getErrorReasons().toString());
        assertTrue(registry.validate(TAG, new Entity("named", "{}")).isSuccess());
    }

    @Test
    public void validationOfUnknownTagSucceedsAndOfNullEntityFails() {
        D1ScriptingCustRegistry registry = registry(VALIDATION, body("function validate(context, entity) { }"));
        // A tag with no validation provider counts as success, but a null entity throws
        // IllegalArgumentException.
        assertTrue(registry.validate("other", new Entity()).isSuccess());
        assertThrows(IllegalArgumentException.class, () -> registry.validate(TAG, null));
    }

    @Test
    public void scriptedCallResultIsConvertedToTheAskedType() {
        D1ScriptingCustRegistry registry = registry(CALL, body("function call(context, a, b) { return { name: a + b }; }"));
        // The script's object {name: "xy"} is converted into Entity, the result type the caller
        // asked for.
        assertEquals("xy", registry.call(TAG, Entity.class, "x", "y").getName());
    }

    @Test
    public void callFailsOnScriptErrorOrMissingArgumentsAndIsNullForUnknownTag() {
        D1ScriptingCustRegistry registry = registry(CALL, body("function call(context, a) { throw 'bad ' + a; }"));
        // A throw inside the script surfaces as ProviderException.
        assertThrows(ProviderException.class, () -> registry.call(TAG, String.class, 1));
        // No arguments are passed to a function that declares one, so the call is rejected as
        // illegal.
        assertThrows(ProviderIllegalArgumentException.class, () -> registry.call(TAG, String.class));
        // For a tag with no call provider the result is null rather than an exception.
        assertNull(registry.call("other", String.class, 1));
    }

    @Test
    public void scriptFromUrlRunsItsConfiguredFunction() {
        // script-url loads the script from a file URI, and function-name selects compute rather
        // than call.
        Map<String, Object> script = Map.of("script-url", new File("src/test/resources/compute.js").toURI().toString(),
                "function-name", "compute");
        assertEquals("go!", registry(CALL, config(script)).call(TAG, String.class, "go"));
    }

    @Test
    public void scriptsReadScriptArgsAndOperationArgs() {
        // context.getArgs reads the script's script-args and context.getHost().getArgs reads the
        // provider's args, so "S" + "O" + "a" gives "SOa".
        Map<String, Object> script = Map.of("script-body", VERSION
                + "function call(context, a) { return context.getArgs().get('s') + context.getHost().getArgs().get('o') + a; }",
                "script-args", Map.of("s", "S"));
        assertEquals("SOa", registry(CALL, config(script, "args", Map.of("o", "O"))).call(TAG, String.class, "a"));
    }

    @Test
    public void invalidScriptConfigurationIsRejected() {
        Map<String, Object> both = Map.of("script-body", VERSION, "script-url", "file:///none.js");
        // Giving both script-body and script-url fails as a ProviderException.
        assertThrows(ProviderException.class, () -> registry(CALL, config(both)).call(TAG, String.class, 1));
        Map<String, Object> version = Map.of("script-body", "function get_version() { return 2; }");
        // A get_version returning 2 rather than 1 is rejected as an illegal argument.
        assertThrows(ProviderIllegalArgumentException.class, () -> registry(CALL, config(version)).call(TAG, String.class, 1));
    }
}
