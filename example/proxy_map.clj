;; Example: the proxy as a java.util.Map over an atom, and as a fn that looks keys up.
(import 'clojure.proxy.java.lang.Object$IFn$IObj$Map)

(def store (atom {}))
(def p (Object$IFn$IObj$Map.))

(init-proxy p {"put"    (fn [this k v] (let [old (get @store k)] (swap! store assoc k v) old))
               "get"    (fn [this k] (get @store k))
               "size"   (fn [this] (count @store))
               "invoke" (fn [this k] (.get this k))
               "meta"   (fn [this] {:backed-by :atom})})

(println "put :a ->" (.put p :a 1))
(println "put :b ->" (.put p :b 2))
(println "put :a again ->" (.put p :a 10))
(println "get :a ->" (get p :a))
(println "count ->" (count p))
(println "(p :b) ->" (p :b))
(println "meta ->" (meta p))
(println "str before toString is mapped ->" (str p))
(update-proxy p {"toString" (fn [this] (str "proxy over " @store))})
(println "str after update-proxy ->" (str p))
(println "mapped names ->" (sort (keys (proxy-mappings p))))
(try (.isEmpty p)
     (catch UnsupportedOperationException e
       (println "isEmpty unmapped -> UnsupportedOperationException:" (.getMessage e))))
