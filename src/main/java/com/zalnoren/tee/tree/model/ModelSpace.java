/*
 * Keeps one static table of Model objects keyed by model name, shared by the whole class and
 * filled by add, read by get and getModels, and emptied by remove. Each call goes through a
 * Hashtable, whose own methods are synchronized.
 */
package com.zalnoren.tee.tree.model;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A registry for {@link Model} identified by a unique identifier. Only one 
 * {@link Model} can be registered with this name.
 */
public final class ModelSpace {
        
        /**
         * The current registered models by their names.
         */
        private static Hashtable registry = new Hashtable();
        
        /**
         * Only static members are used, so no instance is ever made.
         */
        private ModelSpace() {
        }
        
        public static void add(Model model) {
                if (model == null) {
                        throw new NullPointerException(
                                        "Can't add null to the registry");
                }
                String name = model.getName();
                if (name == null || name.length() == 0) {
                        throw new IllegalArgumentException(
                                        "Model name is null or an empty String");
                }
                // A model whose name is already present replaces the earlier entry, and the
                // previous model is dropped from the registry.
                registry.put(name, model);
        }
        
        public static Model remove(String name) {
                return (Model)registry.remove(name);
        }
        
        public static Model get(String name) {
                return (Model)registry.get(name);
        }
        
        public static Model[] getModels() {
                Model[] res;
                // Holding the table's lock keeps add and remove from running between size() and
                // the enumeration, so the array length matches the number of elements filled.
                synchronized (registry) {
                        res = new Model[registry.size()];
                        int index = 0;
                        Enumeration en = registry.elements();
                        while (en.hasMoreElements()) {
                                res[index++] = (Model)en.nextElement();
                        }
                }
                return res;
        }
}
