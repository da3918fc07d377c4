package com.galvitor.tests;

/**
 * Stand-in for an outside test harness: the plain base class of the tests.
 */
public class BaseTest {
}
