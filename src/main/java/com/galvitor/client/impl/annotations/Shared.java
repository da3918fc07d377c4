package com.galvitor.client.impl.annotations;

/**
 * Indicates that the annotated field is shared by multiple instances.
 */
public @interface Shared {
}
