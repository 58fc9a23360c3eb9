// Stand-in for the Firebase Realtime Database client annotation IgnoreExtraProperties.
// Here it only marks classes; the stand-in's object mapping ignores unknown keys for every class.
// It is not the real Firebase client.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
