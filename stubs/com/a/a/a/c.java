/*
 * Stand-in for com.a.a.a.c, the obfuscated field-name annotation of a JSON
 * library that the maker shrank into the app and that can't be had. It names
 * the JSON field of a bean field in its one element a(); nothing here reads
 * it, it only lets the update module's beans compile.
 */
package com.a.a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface c {
	String a();
}
