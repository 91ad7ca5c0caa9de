/*
 * Implements a Map that is also a Clojure function and metadata carrier by looking up, on every
 * call, a function stored under the Java method's name in a persistent map and invoking it with
 * the proxy itself as the first argument. The map is installed with __initClojureFnMappings and
 * extended with __updateClojureFnMappings, and each method reads the field once per call. When no
 * function is registered, clone, toString, equals and hashCode fall back to Object's behaviour,
 * while every other method throws UnsupportedOperationException carrying the method name. Results
 * are cast to the declared Java type, so a function returning the wrong kind fails at the cast.
 */
package clojure.proxy.java.lang;

import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.ISeq;
import clojure.lang.RT;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

// proxy whose methods dispatch to the fns in __clojureFnMap, keyed by method name
public class Object$IFn$IObj$Map implements IProxy, IObj, IFn, Map{

    /**
     * Volatile so that a map installed or extended on one thread is seen by callers on other
     * threads; since the map is persistent, swapping the reference is the only way the mappings
     * change.
     */
    private volatile IPersistentMap __clojureFnMap;

    public void __initClojureFnMappings(IPersistentMap m) {
        // Replaces the whole mapping. Until this runs the field is null, RT.get on it yields null,
        // and every lookup behaves as if no function were registered.
        __clojureFnMap = m;
    }

    public void __updateClojureFnMappings(IPersistentMap m) {
        // cons of a map onto a persistent map adds all its entries, with keys in m replacing
        // existing ones: {"size" f} cons {"size" g, "get" h} gives size→g and get→h. A new map is
        // built and stored, so callers already holding the old one are unaffected. Requires
        // __initClojureFnMappings first, because cons is called on the current field.
        __clojureFnMap = (IPersistentMap)__clojureFnMap.cons(m);
    }
    
    public IPersistentMap __getClojureFnMappings() {
        // Returns the current persistent map; callers cannot change the proxy's behaviour through
        // it, only through the two mapping methods.
        return __clojureFnMap;
    }

    public Object clone() {
        // The try block exists because super.clone declares the checked
        // CloneNotSupportedException, which this signature does not declare.
        try{
            Object fn = RT.get(__clojureFnMap,"clone");
            if(fn != null) return ((IFn) fn).invoke(this);
            return super.clone();
        }catch (Throwable t){
            // sneakyThrow never returns; the throw keyword only lets the compiler see that this
            // branch ends, and the original throwable propagates unwrapped.
            throw sneakyThrow(t);
        }
    }

    public String toString() {
        Object fn = RT.get(__clojureFnMap,"toString");
        // A registered function must return a String or null; anything else fails with
        // ClassCastException here.
        if(fn != null) return (String)((IFn) fn).invoke(this);
        return super.toString();
    }

    public boolean equals(Object other) {
        Object fn = RT.get(__clojureFnMap,"equals");
        // The result is unboxed, so the function must return a Boolean; a null result throws
        // NullPointerException.
        if(fn != null) return (Boolean)((IFn) fn).invoke(this,other);
        return super.equals(other);
    }

    public int hashCode() {
        Object fn = RT.get(__clojureFnMap,"hashCode");
        // Going through Number accepts Long, the usual Clojure integer, and intValue keeps only
        // the low 32 bits: 4294967297 becomes 1.
        if(fn != null) return ((Number)((IFn) fn).invoke(this)).intValue();
        return super.hashCode();
    }

    public IObj withMeta(IPersistentMap meta) {
        Object fn = RT.get(__clojureFnMap,"withMeta");
        if(fn != null) return (IObj)((IFn) fn).invoke(this,meta);
        // No Object fallback exists for metadata, so without a withMeta function the proxy carries
        // no metadata at all.
        throw new UnsupportedOperationException("withMeta");
    }

    public IPersistentMap meta() {
        Object fn = RT.get(__clojureFnMap,"meta");
        if(fn != null) return (IPersistentMap)((IFn) fn).invoke(this);
        // Same rule as withMeta: meta must be registered or the call throws.
        throw new UnsupportedOperationException("meta");
    }

    public Object applyTo(ISeq seq) {
        Object fn = RT.get(__clojureFnMap,"applyTo");
        // The seq is passed as one argument, not spread, so the function receives (this seq) and
        // must unpack it itself.
        if(fn != null) return ((IFn) fn).invoke(this,seq);
        throw new UnsupportedOperationException("applyTo");
    }

    public Object invoke(Object p0) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        // All invoke arities share the single "invoke" entry; the function is called with one more
        // argument than the Java call, e.g. invoke(a, b) becomes f(this, a, b), so it must accept
        // each arity callers use.
        if(fn != null) return ((IFn) fn).invoke(this,p0);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke() {
        Object fn = RT.get(__clojureFnMap,"invoke");
        // With no arguments the registered function still gets the proxy, so its arity here is
        // one.
        if(fn != null) return ((IFn) fn).invoke(this);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11,Object p12) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11,p12);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11,Object p12,Object p13) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11,p12,p13);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11,Object p12,Object p13,Object p14) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11,p12,p13,p14);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11,Object p12,Object p13,Object p14,Object p15) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11,p12,p13,p14,p15);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11,Object p12,Object p13,Object p14,Object p15,Object p16) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11,p12,p13,p14,p15,p16);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11,Object p12,Object p13,Object p14,Object p15,Object p16,Object p17) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11,p12,p13,p14,p15,p16,p17);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11,Object p12,Object p13,Object p14,Object p15,Object p16,Object p17,Object p18) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11,p12,p13,p14,p15,p16,p17,p18);
        throw new UnsupportedOperationException("invoke");
    }

    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11,Object p12,Object p13,Object p14,Object p15,Object p16,Object p17,Object p18,Object p19) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11,p12,p13,p14,p15,p16,p17,p18,p19);
        throw new UnsupportedOperationException("invoke");
    }

    /**
     * Catches calls with more than 20 arguments; Java gathers everything past p19 into the p20
     * array before this body runs.
     */
    public Object invoke(Object p0,Object p1,Object p2,Object p3,Object p4,Object p5,Object p6,Object p7,Object p8,Object p9,Object p10,Object p11,Object p12,Object p13,Object p14,Object p15,Object p16,Object p17,Object p18,Object p19,Object... p20) {
        Object fn = RT.get(__clojureFnMap,"invoke");
        if(fn != null) return ((IFn) fn).invoke(this,p0,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11,p12,p13,p14,p15,p16,p17,p18,p19,p20);
        throw new UnsupportedOperationException("invoke");
    }

    public Object call() {
        Object fn = RT.get(__clojureFnMap,"call");
        // call and run are dispatched by their own names, not through "invoke", so a proxy used as
        // a task needs its own entries for them.
        if(fn != null) return ((IFn) fn).invoke(this);
        throw new UnsupportedOperationException("call");
    }

    public void run() {
        Object fn = RT.get(__clojureFnMap,"run");
        // The function's result is discarded because run returns void; only its side effects
        // matter.
        if(fn != null) { ((IFn) fn).invoke(this); return; }
        throw new UnsupportedOperationException("run");
    }

    public Object get(Object key) {
        Object fn = RT.get(__clojureFnMap,"get");
        // Map methods follow the same pattern: the function for "get" receives (this key) and its
        // result is returned as is, null included.
        if(fn != null) return ((IFn) fn).invoke(this,key);
        throw new UnsupportedOperationException("get");
    }

    public Object put(Object key,Object value) {
        Object fn = RT.get(__clojureFnMap,"put");
        // Any mutation happens only inside the registered function; the proxy holds no entries of
        // its own, so put, remove and clear mean whatever those functions do.
        if(fn != null) return ((IFn) fn).invoke(this,key,value);
        throw new UnsupportedOperationException("put");
    }

    public void clear() {
        Object fn = RT.get(__clojureFnMap,"clear");
        if(fn != null) { ((IFn) fn).invoke(this); return; }
        throw new UnsupportedOperationException("clear");
    }

    public Collection values() {
        Object fn = RT.get(__clojureFnMap,"values");
        // The function must return a java.util.Collection; Clojure vectors and lists satisfy this,
        // a lazy seq cast here does too.
        if(fn != null) return (Collection)((IFn) fn).invoke(this);
        throw new UnsupportedOperationException("values");
    }

    public int size() {
        Object fn = RT.get(__clojureFnMap,"size");
        // Like hashCode, the count is narrowed with intValue, so a function returning a Long above
        // Integer.MAX_VALUE yields a wrapped value.
        if(fn != null) return ((Number)((IFn) fn).invoke(this)).intValue();
        throw new UnsupportedOperationException("size");
    }

    public Set entrySet() {
        Object fn = RT.get(__clojureFnMap,"entrySet");
        // The returned set must be a java.util.Set; Clojure persistent sets implement it.
        if(fn != null) return (Set)((IFn) fn).invoke(this);
        throw new UnsupportedOperationException("entrySet");
    }

    public void putAll(Map map) {
        Object fn = RT.get(__clojureFnMap,"putAll");
        // Called with (this map); the argument is passed through unchanged, and nothing is
        // returned to the caller.
        if(fn != null) { ((IFn) fn).invoke(this,map); return; }
        throw new UnsupportedOperationException("putAll");
    }

    public Object remove(Object key) {
        Object fn = RT.get(__clojureFnMap,"remove");
        if(fn != null) return ((IFn) fn).invoke(this,key);
        throw new UnsupportedOperationException("remove");
    }

    public Set keySet() {
        Object fn = RT.get(__clojureFnMap,"keySet");
        // keySet and entrySet are looked up independently, so keeping them consistent with get and
        // size is up to the registered functions.
        if(fn != null) return (Set)((IFn) fn).invoke(this);
        throw new UnsupportedOperationException("keySet");
    }

    public boolean isEmpty() {
        Object fn = RT.get(__clojureFnMap,"isEmpty");
        // A nil result from the function throws NullPointerException on unboxing rather than
        // counting as false.
        if(fn != null) return (Boolean)((IFn) fn).invoke(this);
        throw new UnsupportedOperationException("isEmpty");
    }

    public boolean containsValue(Object value) {
        Object fn = RT.get(__clojureFnMap,"containsValue");
        // Same unboxing rule: the function must return true or false, not a truthy value such as a
        // number.
        if(fn != null) return (Boolean)((IFn) fn).invoke(this,value);
        throw new UnsupportedOperationException("containsValue");
    }

    public boolean containsKey(Object key) {
        Object fn = RT.get(__clojureFnMap,"containsKey");
        // containsKey does not fall back to get, so a proxy with only a "get" function still
        // throws here.
        if(fn != null) return (Boolean)((IFn) fn).invoke(this,key);
        throw new UnsupportedOperationException("containsKey");
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
            throws T{
        // The cast to T is unchecked and erased to Throwable at run time, so a checked exception
        // is thrown without being wrapped or declared; the RuntimeException return type is never
        // actually produced and only serves the throw at call sites.
        throw (T)t;
    }
}
