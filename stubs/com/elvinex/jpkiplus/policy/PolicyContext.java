/*
 * Stand-in for J/PKI Plus's policy context: the situation a policy rule is
 * looked up for. A rule element with a context="..." attribute applies only in
 * the context of that name; a rule without one applies in every context.
 */
package com.elvinex.jpkiplus.policy;

public interface PolicyContext
{
	String getName();
}
