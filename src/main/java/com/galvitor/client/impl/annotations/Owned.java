package com.galvitor.client.impl.annotations;

/**
 * Indicates that this Object owns the instance of the annotated field.
 */
public @interface Owned {
}
