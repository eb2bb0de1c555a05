/*
 * Marker annotation for classes, kept at runtime so reflection can test for it; it has no
 * elements.
 */
package com.bradaren.framework.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GetAction {
	
}
