/*
 * Wires one scripted provider of each kind (mapping, validation and call) under the tag "order"
 * into a ProviderRegistry, builds the D1ScriptingCustRegistry on it and prints what each operation
 * returns. The properties map is keyed first by provider type, then by tag, then by that
 * provider's own properties. ProviderRegistry.get reads providers from this map, so main builds it
 * and the shared context before the builder runs.
 */
package example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mellano.fndmisc.digital.customization.D1ScriptingCustRegistry;
import com.mellano.fndmisc.digital.customization.D1ScriptingCustRegistry.MappingPolicy;
import com.mellano.msnextlcust.ProviderRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the caller's part: configures one mapping, one validation and one call provider, builds
 * the customization registry around them and prints what each operation returns.
 */
public class Example {

    /**
     * A small entity with customer-specific extensions.
     */
    public static class Order {
        private String id;
        /**
         * Starts as an empty map, so callers can put entries through getExtensions without a
         * setter call first, as main does for left.
         */
        private HashMap<String, Object> extensions = new HashMap<>();

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public HashMap<String, Object> getExtensions() { return extensions; }
        /**
         * Copies the given map into a new HashMap, so the field stays mutable even when an
         * immutable map is passed in.
         */
        public void setExtensions(Map<String, Object> extensions) { this.extensions = new HashMap<>(extensions); }
        @Override
        public String toString() { return "Order{id=" + id + ", extensions=" + extensions + "}"; }
    }

    private static Map<String, Object> provider(String script) {
        // Each config holds one script under the name "s1". Its body is prefixed with a
        // get_version function returning 1; the tests expect a get_version returning 2 to be
        // rejected.
        return Map.of("scripts", Map.of("s1", Map.of("script-body",
                "function get_version() { return 1; }\n" + script)));
    }

    public static void main(String[] args) {
        Map<String, Map<String, Map<String, Object>>> properties = Map.of(
                "digital-entity-customization-mapping", Map.of("order", provider(
                        "function map(context, left, right) {"
                        + " right.extensions = { code: left.extensions.code.toUpperCase() }; return right; }")),
                "digital-entity-customization-validation", Map.of("order", provider(
                        "function validate(context, order) {"
                        + " if (!order.extensions.code) context.aggregateError('code is required'); }")),
                "digital-entity-customization-call", Map.of("order", provider(
                        "function call(context, price, quantity) { return price * quantity; }")));
        Map<String, Object> context = new HashMap<>();
        // The shared context carries a Jackson ObjectMapper keyed by its fully qualified class
        // name.
        context.put(ObjectMapper.class.getName(), new ObjectMapper());
        D1ScriptingCustRegistry registry = D1ScriptingCustRegistry.builder()
                .withProviderRegistry(new ProviderRegistry("customization", context, properties))
                .build();

        Order left = new Order();
        left.getExtensions().put("code", "abc");
        Order right = new Order();
        right.setId("42");
        // The mapping script reads left's code and writes it upper-cased into right's extensions,
        // so "abc" comes back as "ABC".
        System.out.println("map:      " + registry.map("order", left, right, MappingPolicy.COPY_IF_ABSENT));
        System.out.println("valid:    " + registry.validate("order", left).getErrorReasons());
        // An empty Order has no code, so the script calls aggregateError and one reason is
        // printed; for left the list is empty.
        System.out.println("invalid:  " + registry.validate("order", new Order()).getErrorReasons());
        // The arguments 6 and 7 reach the script as price and quantity, and their product 42 is
        // returned as an Integer.
        System.out.println("call:     " + registry.call("order", Integer.class, 6, 7));
    }
}
