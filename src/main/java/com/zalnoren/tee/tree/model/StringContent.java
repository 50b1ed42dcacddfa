package com.zalnoren.tee.tree.model;

import java.io.Serializable;

public class StringContent extends Content implements Serializable {
        
        /**
                 * An auto generated serial version uid.
                 */
        private static final long serialVersionUID = -8674931744957868950L;

        /**
         * Bounds are inclusive. The defaults 0 and Integer.MAX_VALUE mean no restriction.
         */
        private int minLength;
        private int maxLength = Integer.MAX_VALUE;

         /**
                 * Constructs a Content object of a <code>String</code> type to describe 
                 * allowed {@link TreeNode} data content. The constructed object defines 
                 * conditions about the allowed length of the {@link Object}s that 
                 * are pointed by {@link TreeNode}s with this {@link Content}.
                 * <p/>
                 * The specified length boundaries are inclusive.
                 * 
                 * @param minLength the minimum length of the objects for this content. 
                 *         A <code>null</code> value results into the default setting which is 
                 *         <code>0</code>.
                 * @param maxLength the maximum length of the objects for this content. 
                 *         A <code>null</code> value results into the default setting which means 
                 *         no limit.
                 * @param defaultContent a default data Object to be set for this Content, or 
                 *         <code>null</code> if none is to be set.
                 * @param allowsNull whether this content is allowed to be not available for the
                 *         owners.
                 * @throws ValidationException in case the length boundaries or the default data are 
                 *         invalid.
                 */
        public StringContent(Integer minLength, Integer maxLength, String defaultContent, 
                                boolean allowsNull) throws ValidationException {
                // A null bound falls back to its default. For example, (null, 5) gives [0, 5], and
                // (3, 3) allows exactly length 3.
                final int min = minLength != null ? minLength.intValue() : 0;
                final int max = maxLength != null ? maxLength.intValue() : Integer.MAX_VALUE;
                // Rejects a negative minimum and an inverted range, such as (3, 2) or (-1, null).
                if (min < 0 || min > max) {
                        // The raw Integer arguments are printed, so a missing bound shows as null.
                        throw new ValidationException("Invalid length boundaries min=" 
                                        + minLength + " max=" + maxLength);
                }
                setMinLength(min);
                setMaxLength(max);
                setContentType(String.class);
                setAllowsNull(allowsNull);
                // With a null default, setDefaultContent is never called.
                if (defaultContent != null) {
                        setDefaultContent(defaultContent);
                }
        }
        
        @Override
        public String toString() {
                StringBuffer res = new StringBuffer();
                res.append("StringContent[ minLen=").append(getMinLength());
                res.append(" maxLen=").append(getMaxLength());
                // A missing default prints as "null" inside the quotes.
                res.append(" def=\"").append(getDefaultContent()).append("\" ]");
                return res.toString();
        }
        /**
         * Returns the maximum length for the {@link String}s of this content.
         * 
         *  @return the maximum length for the {@link String}s.
         */
        public int getMaxLength() {
                return maxLength;
        }
        /**
         * Returns the minimum length for the {@link String}s of this content.
         * 
         *  @return the minimum length for the {@link String}s.
         */
        public int getMinLength() {
                return minLength;
        }
        
        /**
         * Sets a minimum length for the {@link String}s of this content
         * 
         * @param minLength the minLength for the {@link String}s.
         */
        protected void setMinLength(int minLength) {
                this.minLength = minLength;
        }
        
        /**
         * Sets a maximum length for the {@link String}s of this content
         * 
         * @param maxLength the maxLength for the {@link String}s.
         */
        protected void setMaxLength(int maxLength) {
                this.maxLength = maxLength;
        }
        
        
        /**
         * Checks whether the {@link String} length is in the range specified by 
         * {@link #getMinLength()}/{@link #getMaxLength()}.
         * 
         * @param content the object which length is to be verified for this StringContent.
         * @param objectName the name of the object (used in the resulting exceptions)
         */
        @Override
        protected boolean validateItem(Object content, String objectName) 
                        throws ValidationException {
                if (!super.validateItem(content, objectName)) {
                        // When the base check returns false, the length check is skipped and false
                        // is passed on.
                        return false;
                }
                final int len = ((String)content).length();
                // With min 2 and max 4, "ab" and "abcd" pass. "a" throws rather than returning
                // false, so a length violation is never reported through the return value.
                if (len >= getMinLength() && len <= getMaxLength()) {
                        return true;
                } else {
                        throw new ValidationException(objectName + " length must be within [" 
                                        + getMinLength() + ", " + getMaxLength() + "]");
                }
        }

}
