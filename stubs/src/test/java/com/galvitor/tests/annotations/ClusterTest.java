package com.galvitor.tests.annotations;

/**
 * Stand-in for an outside test harness: the JUnit category of tests that need a running cluster.
 */
public interface ClusterTest {
}
