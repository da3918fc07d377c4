package com.galvitor.client.exceptions;

/**
 * Thrown when the cluster configuration, such as a line of mapr-clusters.conf, cannot be read or
 * parsed.
 */
public class InvalidConfigurationException extends MapRClientException {

    private static final long serialVersionUID = 4718829614306128457L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
