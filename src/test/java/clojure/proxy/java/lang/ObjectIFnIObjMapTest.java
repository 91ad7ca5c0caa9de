/*
 * Tests a proxy class that answers Object, Clojure fn, metadata and java.util.Map calls by looking
 * up a Clojure fn under the method's name and calling it with the proxy as first argument. Each
 * test evaluates Clojure source into a name-to-fn map, installs it, then calls the proxy from Java
 * or from compiled Clojure code. Installing replaces the whole mapping, updating merges over it,
 * unmapped Object methods fall back to Object's behavior, and unmapped Map methods such as get or
 * size throw UnsupportedOperationException.
 */
package clojure.proxy.java.lang;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IPersistentVector;
import clojure.lang.ISeq;
import clojure.lang.PersistentHashMap;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

// each test hands a fresh proxy its fns, then calls it as Clojure and Java callers do
class ObjectIFnIObjMapTest {

    // evaluates Clojure source, e.g. a map literal of method names to fns
    private static Object eval(String source) {
        // Reading first turns the text into a form, so eval compiles any fn literals into callable
        // fn objects.
        return Clojure.var("clojure.core", "eval").invoke(Clojure.read(source));
    }

    private static Object$IFn$IObj$Map proxy(String fnMap) {
        Object$IFn$IObj$Map p = new Object$IFn$IObj$Map();
        // The cast fails unless the source evaluates to a persistent map.
        p.__initClojureFnMappings((IPersistentMap) eval(fnMap));
        return p;
    }

    @Test
    void fnMappingsAreSetMergedAndReplaced() {
        Object$IFn$IObj$Map p = new Object$IFn$IObj$Map();
        IPersistentMap first = (IPersistentMap) eval("{\"get\" (fn [_ k] :old) \"size\" (fn [_] 1)}");
        p.__initClojureFnMappings(first);
        // The same instance comes back, so the proxy keeps the given map rather than a copy.
        assertSame(first, p.__getClojureFnMappings());

        // Merging replaces only get, so the earlier size fn still answers 1.
        p.__updateClojureFnMappings((IPersistentMap) eval("{\"get\" (fn [_ k] :new)}"));
        assertEquals(Clojure.read(":new"), p.get("k"));
        assertEquals(1, p.size());

        // Installing again drops every earlier entry: only get is left, so size now throws.
        p.__initClojureFnMappings((IPersistentMap) eval("{\"get\" (fn [_ k] :again)}"));
        assertEquals(1, p.__getClojureFnMappings().count());
        assertThrows(UnsupportedOperationException.class, p::size);
    }

    @Test
    void objectMethodsUseTheirFnsOrFallBack() {
        // Clojure number literals are Longs: hashCode narrows them to int
        Object$IFn$IObj$Map p = proxy("{\"toString\" (fn [_] \"mapped\") \"equals\" (fn [_ o] (= 7 o))"
                + " \"hashCode\" (fn [_] 42) \"clone\" (fn [this] this)}");
        // The equals fn compares 7 with its argument, so even p.equals(p) is false; the Long 42
        // from hashCode comes back as int 42.
        assertEquals("mapped", p.toString());
        assertTrue(p.equals(7L));
        assertFalse(p.equals(p));
        assertEquals(42, p.hashCode());
        assertSame(p, p.clone());

        // With no fns, toString, equals and hashCode match Object's identity-based defaults.
        Object$IFn$IObj$Map plain = proxy("{}");
        assertEquals(Object$IFn$IObj$Map.class.getName() + "@" + Integer.toHexString(System.identityHashCode(plain)),
                plain.toString());
        assertTrue(plain.equals(plain));
        assertFalse(plain.equals(proxy("{}")));
        assertEquals(System.identityHashCode(plain), plain.hashCode());
        assertThrows(CloneNotSupportedException.class, plain::clone);
    }

    @Test
    void callsAsAFnReachTheirFns() {
        // A one-slot array lets the anonymous AFn record the argument it was given.
        Object[] ran = new Object[1];
        Object$IFn$IObj$Map p = proxy("{\"invoke\" (fn [& args] (vec args)) \"applyTo\" (fn [_ s] (vec s))"
                + " \"call\" (fn [_] :called)}");
        // Its return value has nowhere to go, since run returns nothing.
        p.__updateClojureFnMappings(PersistentHashMap.create("run", new AFn() {
            public Object invoke(Object self) {
                ran[0] = self;
                return "dropped";
            }
        }));

        // The variadic invoke fn gets the proxy first, so invoke() gives [p] and invoke("a") gives
        // [p "a"].
        assertEquals(List.of(p), p.invoke());
        assertEquals(List.of(p, "a"), p.invoke("a"));
        // Clojure calls the proxy at arity 20 directly, and past that with the extras as one array
        String args = "0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19";
        // Twenty arguments yield 21 elements: p at index 0, then 0 through 19.
        List<?> got = (List<?>) ((IFn) eval("(fn [p] (p " + args + "))")).invoke(p);
        assertSame(p, got.get(0));
        assertEquals(eval("(range 20)"), got.subList(1, 21));
        // Twenty-two arguments yield p, twenty numbers, and one array holding :x and :y at index
        // 21.
        IPersistentVector more = (IPersistentVector) ((IFn) eval("(fn [p] (p " + args + " :x :y))")).invoke(p);
        assertEquals(22, more.count());
        assertArrayEquals(new Object[]{Clojure.read(":x"), Clojure.read(":y")}, (Object[]) more.nth(21));

        assertEquals(List.of(1L, 2L), p.applyTo((ISeq) eval("(list 1 2)")));
        assertEquals(Clojure.read(":called"), p.call());
        p.run();
        assertSame(p, ran[0]);
    }

    @Test
    void metadataComesFromItsFns() {
        Object$IFn$IObj$Map p = proxy("{\"meta\" (fn [_] {:tag 1}) \"withMeta\" (fn [this m] this)}");
        assertEquals(eval("{:tag 1}"), p.meta());
        assertSame(p, p.withMeta((IPersistentMap) eval("{:other 2}")));
    }

    @Test
    void mapMethodsReachTheirFnsOverTheFnsOwnMap() {
        // Every fn closes over the one HashMap from the let, which holds the proxy's entries.
        Object$IFn$IObj$Map p = proxy("(let [m (java.util.HashMap.)]"
                + " {\"put\" (fn [_ k v] (.put m k v)) \"get\" (fn [_ k] (.get m k)) \"remove\" (fn [_ k] (.remove m k))"
                + " \"putAll\" (fn [_ o] (.putAll m o)) \"clear\" (fn [_] (.clear m)) \"size\" (fn [_] (long (.size m)))"
                + " \"isEmpty\" (fn [_] (.isEmpty m)) \"containsKey\" (fn [_ k] (.containsKey m k))"
                + " \"containsValue\" (fn [_ v] (.containsValue m v)) \"keySet\" (fn [_] (.keySet m))"
                + " \"values\" (fn [_] (.values m)) \"entrySet\" (fn [_] (.entrySet m))})");
        Map<Object, Object> map = p;
        assertTrue(map.isEmpty());
        // put returns the previous value: null the first time, then 1.
        assertNull(map.put("a", 1));
        assertEquals(1, map.put("a", 2));
        map.putAll(Map.of("b", 3));
        assertEquals(2, map.get("a"));
        assertEquals(2, map.size());
        assertTrue(map.containsKey("b"));
        assertTrue(map.containsValue(3));
        assertFalse(map.containsValue(1));
        assertEquals(Set.of("a", "b"), map.keySet());
        // Sorting removes HashMap's unspecified order before comparing.
        assertEquals(List.of(2, 3), map.values().stream().sorted().toList());
        assertEquals(new HashMap<>(Map.of("a", 2, "b", 3)).entrySet(), map.entrySet());
        assertEquals(3, map.remove("b"));
        map.clear();
        assertTrue(map.isEmpty());
    }

    @Test
    void unmappedInterfaceMethodThrowsWithItsName() {
        // The proxy never received a map, yet the call still throws with the method name as its
        // message.
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                () -> new Object$IFn$IObj$Map().get("k"));
        assertEquals("get", e.getMessage());
    }
}
