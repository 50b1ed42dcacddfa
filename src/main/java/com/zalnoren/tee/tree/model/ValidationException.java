/*
 * Carries a validation failure message plus an optional group of offending TreeNodes under a
 * label, which toString lists after the message.
 */
package com.zalnoren.tee.tree.model;

import com.zalnoren.tee.tree.TreeNode;

/**
 * ValidationExceptions are thrown when the consistency of {@link Model}s, {@link ModelNode}s 
 * and {@link Content}s is violated. 
 */
public class ValidationException extends Exception {

        /**
         * An auto generated serial version uid for this class.
         */
        private static final long serialVersionUID = 8934514425522748039L;
        
        /**
         * Label printed before the violator list; toString uses it only when violators is
         * non-null.
         */
        private final String violatorsName;
        private final TreeNode[] violators;

        public ValidationException() {
                this(null);
        }

        public ValidationException(String s) {
                this(s, null, null);
        }

        /**
         * Both shorter constructors end here with a null label and array, so their toString output
         * is the message alone.
         */
        public ValidationException(String s, String violatorsName, TreeNode[] violators) {
                super(s);
                this.violatorsName = violatorsName;
                this.violators = violators;
        }
        
        @Override
        public String toString() {
                final StringBuffer res = new StringBuffer();
                res.append(getMessage());
                // For a non-null array of two nodes labelled "kids", the output is the message, a
                // newline, "kids:", then each node on its own line after a tab.
                if (violators != null) {
                        res.append('\n').append(getViolatorsName()).append(':');
                        final TreeNode[] violators = getViolators();
                        for (int i = 0; i < violators.length; i++) {
                                res.append("\n\t").append(violators[i]);
                        }
                }
                        
                return res.toString();
        }
        
        public String getViolatorsName() {
                return violatorsName;
        }
        
        public TreeNode[] getViolators() {
                return violators;
        }
}
