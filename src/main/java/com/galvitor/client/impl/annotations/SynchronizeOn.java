package com.galvitor.client.impl.annotations;

/**
 * Indicates the object instance on which the code needs to be synchronized.
 */
public @interface SynchronizeOn {
    /**
     * Name of the object whose monitor guards the annotated code.
     */
    String value();
}
